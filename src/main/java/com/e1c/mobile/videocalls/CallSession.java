package com.e1c.mobile.videocalls;

import android.os.Handler;
import android.os.Looper;

import com.e1c.mobile.CallRegistry;
import com.e1c.mobile.DataChannelHandler;

import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/**
 * One call's peer connection and what is known of its remote video; registered in CallRegistry
 * while it runs.
 */
public final class CallSession {
    private static final long STATS_PERIOD_MS = 1000;

    public final int id;
    public final CallEventSink eventSink;
    public final DataChannelHandler dataChannelHandler;
    /** Set by the session's creator once the connection is made with a PeerObserver of this session. */
    public PeerConnection peerConnection;
    public MediaStream remoteStream;
    public double freezeScore;
    /** 1: the remote size is always reported as 0x0. */
    public int videoMode;
    public VideoSize receivedSize = new VideoSize();
    public VideoSize requestedSize = new VideoSize();
    public QualityState quality = new QualityState();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable requestStats = new Runnable() {
        @Override
        public void run() {
            if (CallRegistry.getInstance().sessions.get(id) != CallSession.this)
                return;
            peerConnection.getStats(new StatsCallback(CallSession.this));
            handler.postDelayed(this, STATS_PERIOD_MS);
        }
    };

    public CallSession(int id, String callId, CallEventSink eventSink, DataChannelHandler dataChannelHandler) {
        this.id = id;
        this.eventSink = eventSink;
        this.dataChannelHandler = dataChannelHandler;
        CallRegistry.getInstance().sessions.put(id, this);
        CallRegistry.getInstance().sessionInfo.put(id, callId);
    }

    /** Asks for the connection's stats now and every second while the session is registered. */
    public void onConnected() {
        handler.removeCallbacks(requestStats);
        requestStats.run();
    }
}
