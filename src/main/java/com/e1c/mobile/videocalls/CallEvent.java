package com.e1c.mobile.videocalls;

/** An event of a call session for the engine (23 failed, 29 and 30 local SDP, 31 ICE, 33 quality). */
public final class CallEvent {
    public int type;
    public int callId;
    public String sdp;
    public String sdpMid;
    public int sdpMLineIndex;
    public QualityState quality;
}
