package com.e1c.mobile.videocalls;

import org.webrtc.SessionDescription;

/**
 * Runs once the local description is set. kind 0 dispatches event 29 and any other kind event 30;
 * both carry the SDP text.
 */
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

    /**
     * parent must be a CreateSuccessObserver. The cast fails otherwise.
     */
    @Override
    public void onSetSuccess() {
        switch (kind) {
            case 0:
                CallSession session = ((CreateSuccessObserver) parent).call;
                CallEventSink eventSink = session.eventSink;
                int id = session.id;
                CallEvent event = new CallEvent();
                event.type = 29;
                event.callId = id;
                event.sdp = description.description;
                ((CallEventDispatcher) eventSink).dispatchEvent(event);
                break;
            default:
                CallSession session2 = ((CreateSuccessObserver) parent).call;
                CallEventSink eventSink2 = session2.eventSink;
                int id2 = session2.id;
                CallEvent event2 = new CallEvent();
                event2.type = 30;
                event2.callId = id2;
                event2.sdp = description.description;
                ((CallEventDispatcher) eventSink2).dispatchEvent(event2);
        }
    }

}
