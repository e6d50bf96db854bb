/*
 * Forwards a call session's events and its remote stream changes to native code, and each call
 * carries the engine handle that was fixed at construction.
 */
package com.e1c.mobile.videocalls;

import org.webrtc.MediaStream;

/** Passes a call session's events and remote stream to the engine. */
public final class CallEventDispatcher implements CallEventSink {
    public final long nativeHandle;

    public CallEventDispatcher(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    public void dispatchEvent(CallEvent event) {
        onCallEvent(nativeHandle, event);
    }

    /**
     * The stream and its size reach the engine together, keyed by the call id.
     */
    public void updateRemoteStream(int callId, MediaStream stream, int width, int height) {
        onRemoteStreamUpdated(nativeHandle, callId, stream, width, height);
    }

    public void removeRemoteStream(int callId) {
        onRemoteStreamRemoved(nativeHandle, callId);
    }

    private static native void onCallEvent(long nativeHandle, CallEvent event);

    private static native void onRemoteStreamUpdated(long nativeHandle, int callId, MediaStream stream, int width, int height);

    private static native void onRemoteStreamRemoved(long nativeHandle, int callId);
}
