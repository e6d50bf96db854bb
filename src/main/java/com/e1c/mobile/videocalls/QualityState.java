package com.e1c.mobile.videocalls;

/** The received video's quality: level 1 good, 2 reduced, 3 poor (0 not known yet); frozen. */
public final class QualityState {
    public int level;
    public boolean frozen;
}
