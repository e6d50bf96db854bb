package com.e1c.mobile.videocalls;

import android.util.Log;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/** Base of the call's SDP observers: a subclass handles its success, failures are logged. */
public abstract class BaseSdpObserver implements SdpObserver {
    public final int kind;

    public BaseSdpObserver(int kind) {
        this.kind = kind;
    }

    @Override
    public void onCreateSuccess(SessionDescription description) {
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) {
        Log.e("SdpObserver", "create failed: " + error);
    }

    @Override
    public void onSetFailure(String error) {
        Log.e("SdpObserver", "set failed: " + error);
    }
}
