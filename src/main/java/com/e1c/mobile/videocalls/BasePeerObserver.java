/*
 * Lets a peer-connection observer override only the callbacks it uses: signaling, ICE state and
 * track callbacks get bodies here, either empty or forwarding to the interface defaults. Callbacks
 * not defined here, such as onIceCandidate, onAddStream and onDataChannel, are left to the
 * subclass, and PeerObserver supplies them.
 */
package com.e1c.mobile.videocalls;

import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.IceCandidate;
import org.webrtc.IceCandidateErrorEvent;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;

/**
 * Gives every observer callback a default, so subclasses override only what they need.
 */
public abstract class BasePeerObserver implements PeerConnection.Observer {

    /**
     * Signaling state changes are dropped, and PeerObserver does not override this.
     */
    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {}

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {}

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {}

    /**
     * Gathering progress is ignored, so each gathered candidate reaches the subclass only through
     * onIceCandidate.
     */
    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {

    }

    /**
     * PeerObserver does not override this, so withdrawn candidates produce no event.
     */
    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

    }

    /**
     * These forward to the PeerConnection.Observer interface defaults instead of doing nothing.
     */
    @Override
    public void onIceCandidateError(IceCandidateErrorEvent event) {
        PeerConnection.Observer.super.onIceCandidateError(event);
    }

    @Override
    public void onRemoveTrack(RtpReceiver receiver) {
        PeerConnection.Observer.super.onRemoveTrack(receiver);
    }

    @Override
    public void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
        PeerConnection.Observer.super.onSelectedCandidatePairChanged(event);
    }

    @Override
    public void onStandardizedIceConnectionChange(PeerConnection.IceConnectionState state) {
        PeerConnection.Observer.super.onStandardizedIceConnectionChange(state);
    }

    @Override
    public void onTrack(RtpTransceiver transceiver) {
        PeerConnection.Observer.super.onTrack(transceiver);
    }

    /**
     * Renegotiation requests and track additions are ignored unless a subclass overrides them.
     */
    @Override
    public void onRenegotiationNeeded() {}

    /**
     * PeerObserver does not override this, so remote media reaches the session only through
     * onAddStream.
     */
    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {}

}
