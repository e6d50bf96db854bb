package com.e1c.mobile;

import android.util.SparseArray;

import com.e1c.mobile.videocalls.CallSession;

/** The call sessions that run, by session id, and the call id string of each. */
public final class CallRegistry {
    private static final CallRegistry instance = new CallRegistry();

    public final SparseArray<CallSession> sessions = new SparseArray<>();
    public final SparseArray<String> sessionInfo = new SparseArray<>();

    public static CallRegistry getInstance() {
        return instance;
    }
}
