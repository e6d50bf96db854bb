package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Stand-ins for WebRTC's peer connection and screen capturer, whose native library does not load
 * on this JVM: they record the calls the app makes in the engine's log (Engine.calls), and the
 * test answers in WebRTC's place through the observer or callback recorded.
 */
public class WebRtc
{
    @Implements(PeerConnection.class)
    public static class ShadowPeerConnection
    {
        @Implementation
        protected void setLocalDescription(SdpObserver observer, SessionDescription description)
        {
            Engine.record("PeerConnection.setLocalDescription", observer, description);
        }

        @Implementation
        protected void getStats(RTCStatsCollectorCallback callback)
        {
            Engine.record("PeerConnection.getStats", callback);
        }
    }

    @Implements(ScreenCapturerAndroid.class)
    public static class ShadowScreenCapturerAndroid
    {
        @Implementation
        protected void startCapture(int width, int height, int frameRate)
        {
            Engine.record("ScreenCapturerAndroid.startCapture", width, height, frameRate);
        }

        @Implementation
        protected void stopCapture()
        {
            Engine.record("ScreenCapturerAndroid.stopCapture");
        }

        @Implementation
        protected void dispose()
        {
            Engine.record("ScreenCapturerAndroid.dispose");
        }
    }
}
