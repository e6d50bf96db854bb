package com.e1c.mobile;

import org.webrtc.DataChannel;

/** Takes the data channel that the peer opens; the session's creator hands it in. */
public interface DataChannelHandler {
    void setDataChannel(DataChannel dataChannel);
}
