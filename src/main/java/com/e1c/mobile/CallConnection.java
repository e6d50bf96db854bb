package com.e1c.mobile;

import android.telecom.Connection;

import com.e1c.mobile.videocalls.CallState;
import com.e1c.mobile.videocalls.VideoCalls;
import com.e1c.mobile.videocalls.VoIPService;

/**
 * The call's self-managed telecom connection: what the system asks of the call (answer, reject,
 * hang up, show the incoming call) goes to VoIPService as the app's own screens would.
 */
public class CallConnection extends Connection {
    public final VoIPService service;
    public final String callId;

    public CallConnection(VoIPService service, String callId) {
        this.service = service;
        this.callId = callId;
        setConnectionProperties(PROPERTY_SELF_MANAGED);
        setAudioModeIsVoip(true);
    }

    @Override
    public void onShowIncomingCallUi() {
        service.showIncomingCall();
    }

    @Override
    public void onAnswer() {
        service.answerCall(callId);
    }

    @Override
    public void onReject() {
        service.declineCall(callId);
    }

    @Override
    public void onDisconnect() {
        VoIPService.endCall(callId, CallState.END_STARTED.toString());
        VideoCalls.notifyEndCall(callId);
    }
}
