/*
 * Turns peer connection callbacks for one CallSession into session updates and CallEvent
 * dispatches. Remote streams are stored on the session and reported with a 0 by 0 size, and
 * StatsCallback reports real dimensions later. State changes trigger onConnected, stream removal
 * or a failure event, and each local ICE candidate is forwarded as an event.
 */
package com.e1c.mobile.videocalls;

import com.e1c.mobile.CallRegistry;
import com.e1c.mobile.DataChannelHandler;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

public final class PeerObserver extends BasePeerObserver {
    public final CallSession call;

    public PeerObserver(CallSession session) {
        call = session;
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        DataChannelHandler handler = call.dataChannelHandler;
        // A data channel opened by the peer is dropped when the session has no handler.
        if (handler != null) {
            handler.setDataChannel(dataChannel);
        }

    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        call.remoteStream = mediaStream;
        ((CallEventDispatcher) call.eventSink).updateRemoteStream(call.id, mediaStream, 0, 0);
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        call.remoteStream = null;
        ((CallEventDispatcher) call.eventSink).removeRemoteStream(call.id);
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
        // Only CONNECTED, CLOSED and FAILED are acted on; other states are ignored.
        if (newState.equals(PeerConnection.PeerConnectionState.CONNECTED)) {
            call.onConnected();
        } else if (newState.equals(PeerConnection.PeerConnectionState.CLOSED)) {
            ((CallEventDispatcher) call.eventSink).removeRemoteStream(call.id);
        } else if (newState.equals(PeerConnection.PeerConnectionState.FAILED)) {
            CallEvent event = new CallEvent();
            event.type = 23;
            event.callId = call.id;
            // On FAILED the session is removed from both registry maps before event 23 is
            // dispatched, so listeners see it already unregistered.
            CallRegistry.getInstance().sessions.remove(call.id);
            CallRegistry.getInstance().sessionInfo.remove(call.id);
            ((CallEventDispatcher) call.eventSink).dispatchEvent(event);
        }
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        // Each candidate becomes event 31 carrying the sdp, mid and m-line index.
        CallEvent event = new CallEvent();
        event.type = 31;
        event.callId = call.id;
        event.sdp = iceCandidate.sdp;
        event.sdpMid = iceCandidate.sdpMid;
        event.sdpMLineIndex = iceCandidate.sdpMLineIndex;
        ((CallEventDispatcher) call.eventSink).dispatchEvent(event);
    }

}
