/*
 * Once WebRTC has created a session description, applies it as the local description of the
 * session's peer connection. A SetSuccessObserver receives the same description and a kind so it
 * can report the SDP after it is set: kind 0 stays 0 and any other kind becomes 1.
 */
package com.e1c.mobile.videocalls;

import org.webrtc.SessionDescription;

public final class CreateSuccessObserver extends BaseSdpObserver {
    public final int kind;
    public final CallSession call;

    public CreateSuccessObserver(CallSession session, int kind) {
        super(6);
        this.kind = kind;
        call = session;
    }

    @Override
    public void onCreateSuccess(SessionDescription description) {
        switch (kind) {
            case 0:
                call.peerConnection.setLocalDescription(new SetSuccessObserver(this, description, 0), description);
                break;
            default:
                call.peerConnection.setLocalDescription(new SetSuccessObserver(this, description, 1), description);
        }
    }

}
