/*
 * Reports that a locally created session description was applied by dispatching a CallEvent with
 * its SDP text to the session's event sink. Kind 0 sends type 29 and any other kind sends type 30.
 * In both cases the parent must be a CreateSuccessObserver, whose session supplies the call id.
 */
package com.e1c.mobile.videocalls;

import org.webrtc.SessionDescription;

public final class SetSuccessObserver extends BaseSdpObserver {
    public final int kind;
    public final BaseSdpObserver parent;
    public final SessionDescription description;

    public SetSuccessObserver(BaseSdpObserver parent, SessionDescription description, int kind) {
        super(6);
        this.kind = kind;
        this.parent = parent;
        this.description = description;
    }

    @Override
    public void onSetSuccess() {
        // The branches differ only in event type; the SDP comes from the description captured at
        // construction, not from the peer connection.
        switch (kind) {
            case 0:
                CallSession session = ((CreateSuccessObserver) parent).call;
                CallEvent event = new CallEvent();
                event.type = 29;
                event.callId = session.id;
                event.sdp = description.description;
                ((CallEventDispatcher) session.eventSink).dispatchEvent(event);
                break;
            default:
                CallSession session2 = ((CreateSuccessObserver) parent).call;
                CallEvent event2 = new CallEvent();
                event2.type = 30;
                event2.callId = session2.id;
                event2.sdp = description.description;
                ((CallEventDispatcher) session2.eventSink).dispatchEvent(event2);
        }
    }

}
