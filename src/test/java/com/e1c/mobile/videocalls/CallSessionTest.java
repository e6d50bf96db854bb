/*
 * Robolectric tests drive a CallSession and its WebRTC callbacks directly, then check what reached
 * the engine by reading the calls recorded in Engine.calls, where the newest call is last. Each
 * test starts with a cleared record, a set-up App activity and a session with call id 7. That
 * session's event dispatcher carries ENGINE, and its data-channel consumer appends to channels.
 * The tests cover peer-observer events and teardown, local SDP handling, stats-driven size and
 * quality reports, screen capture through a bound sharing service, and a database helper factory.
 */
package com.e1c.mobile.videocalls;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.e1c.mobile.App;
import com.e1c.mobile.CallRegistry;
import com.e1c.mobile.DatabaseCallback;

import engine.Engine;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.Size;

@RunWith(RobolectricTestRunner.class)
public class CallSessionTest {
    /**
     * Engine handle given to CallEventDispatcher; the assertions expect it back as the first
     * argument of the remote-stream callbacks.
     */
    static final long ENGINE = 42;
    /**
     * Receives every DataChannel the session passes to its consumer through channels::add, so a
     * test can see which channels were forwarded.
     */
    final List<DataChannel> channels = new ArrayList<>();
    /**
     * A single stream object that the assertions compare against the recorded arguments.
     */
    final MediaStream stream = new MediaStream(0);
    Application application;
    CallSession session;

    @Before
    public void setUp() {
        // Engine.calls is static and outlives a test, so it is emptied first; otherwise counts and
        // get(0) lookups would see an earlier test's calls.
        Engine.calls.clear();
        application = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(App.class).setup();
        session = new CallSession(7, "c7", new CallEventDispatcher(ENGINE), channels::add);
        // Gives the session a PeerConnection whose calls, such as getStats and
        // setLocalDescription, appear in Engine.calls.
        session.peerConnection = new PeerConnection(() -> 0L);
    }

    /**
     * Returns the arguments of the latest recorded call with this name; if there was no such call,
     * get(-1) throws and the test fails.
     */
    static List<Object> args(String name) {
        List<Engine.Call> calls = Engine.calls(name);
        return calls.get(calls.size() - 1).args;
    }

    /**
     * Collects, in call order, the CallEvent passed as the second argument of each recorded
     * onCallEvent.
     */
    static List<CallEvent> events() {
        List<CallEvent> events = new ArrayList<>();
        for (Engine.Call call : Engine.calls("onCallEvent"))
            events.add((CallEvent) call.args.get(1));
        return events;
    }

    @Test
    public void peerEventsReachEngine() {
        PeerObserver observer = new PeerObserver(session);
        observer.onIceCandidate(new IceCandidate("audio", 1, "candidate:1"));
        CallEvent ice = events().get(0);
        // A candidate becomes an event of type 31 for call 7, with the candidate string in sdp
        // plus its mid and line index.
        assertEquals(List.of(31, 7, "candidate:1", "audio", 1),
                List.of(ice.type, ice.callId, ice.sdp, ice.sdpMid, ice.sdpMLineIndex));
        observer.onAddStream(stream);
        // A new stream is reported with a 0 x 0 size; a real size only arrives later, through
        // StatsCallback.
        assertEquals(List.of(ENGINE, 7, stream, 0, 0), args("onRemoteStreamUpdated"));
        observer.onRemoveStream(stream);
        // Removing the stream clears session.remoteStream as well as telling the engine.
        assertNull(session.remoteStream);
        assertEquals(List.of(ENGINE, 7), args("onRemoteStreamRemoved"));

        observer.onConnectionChange(PeerConnection.PeerConnectionState.CONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // CONNECTED starts stats polling, and two getStats calls have been made after one second
        // of main-looper time.
        assertEquals(2, Engine.calls("PeerConnection.getStats").size());
        observer.onConnectionChange(PeerConnection.PeerConnectionState.CLOSED);
        // CLOSED sends a second onRemoteStreamRemoved but, as the next line shows, the session
        // stays registered under id 7.
        assertEquals(2, Engine.calls("onRemoteStreamRemoved").size());
        assertSame(session, CallRegistry.getInstance().sessions.get(7));

        DataChannel channel = new DataChannel(0);
        observer.onDataChannel(channel);
        // An incoming data channel goes to the session's consumer; the next line only requires
        // that a session with a null consumer takes one without throwing.
        assertEquals(List.of(channel), channels);
        new PeerObserver(new CallSession(8, "c8", session.eventSink, null)).onDataChannel(channel);

        observer.onConnectionChange(PeerConnection.PeerConnectionState.FAILED);
        // FAILED removes the session from both CallRegistry maps and sends an event of type 23.
        assertNull(CallRegistry.getInstance().sessions.get(7));
        assertNull(CallRegistry.getInstance().sessionInfo.get(7));
        assertEquals(23, events().get(1).type);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three more seconds pass with no further getStats call, so the failure also stopped the
        // polling.
        assertEquals(2, Engine.calls("PeerConnection.getStats").size());
    }

    @Test
    public void localDescriptionIsSetThenReported() {
        for (int kind : new int[] {0, 1}) {
            SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, "v=0 " + kind);
            new CreateSuccessObserver(session, kind).onCreateSuccess(offer);
            // Both kinds, 0 and 1, hand the created description to setLocalDescription; the
            // observer passed there is then told of success, as WebRTC would tell it.
            assertSame(offer, args("PeerConnection.setLocalDescription").get(1));
            ((SdpObserver) args("PeerConnection.setLocalDescription").get(0)).onSetSuccess(); // WebRTC's answer
            // The event is read after onSetSuccess has run; kind 0 is reported as type 29 and kind
            // 1 as type 30, with the offer's SDP text.
            CallEvent event = events().get(kind);
            assertEquals(List.of(29 + kind, 7, "v=0 " + kind), List.of(event.type, event.callId, event.sdp));
        }
    }

    /**
     * Builds a report holding one RTCStats entry with the given type and the members the stats
     * tests vary: kind, trackIdentifier, frameWidth, frameHeight and framesPerSecond.
     */
    static RTCStatsReport report(String type, String kind, long width, long height, double fps) {
        Map<String, Object> members = new HashMap<>();
        members.put("kind", kind);
        members.put("trackIdentifier", "track");
        members.put("frameWidth", width);
        members.put("frameHeight", height);
        members.put("framesPerSecond", fps);
        return new RTCStatsReport(0, Map.of("s", new RTCStats(0, type, "s", members)));
    }

    @Test
    public void statsGiveReceivedSizeAndQuality() {
        // The requested 1280 x 720 at 30 fps is the baseline that received video is rated against.
        session.requestedSize.width = 1280;
        session.requestedSize.height = 720;
        session.requestedSize.frameRate = 30;
        session.remoteStream = stream;
        StatsCallback stats = new StatsCallback(session);
        stats.onStatsDelivered(report("inbound-rtp", "video", 640, 360, 30));
        // The first inbound video report at 640 x 360 updates the remote stream's size and gives
        // quality level 2.
        assertEquals(List.of(ENGINE, 7, stream, 640, 360), args("onRemoteStreamUpdated"));
        assertEquals(2, events().get(0).quality.level);
        stats.onStatsDelivered(report("inbound-rtp", "video", 640, 360, 30));
        stats.onStatsDelivered(report("inbound-rtp", "audio", 0, 0, 0));
        stats.onStatsDelivered(report("outbound-rtp", "video", 0, 0, 0));
        // A repeated identical report, an audio report and an outbound report add no event, so
        // only one event exists.
        assertEquals(1, events().size());
        stats.onStatsDelivered(report("inbound-rtp", "video", 1280, 720, 30));
        // The full requested size at 30 fps rates level 1; the next report keeps 640 x 360 but
        // halves the frame rate and rates level 3.
        assertEquals(1, events().get(1).quality.level);
        stats.onStatsDelivered(report("inbound-rtp", "video", 640, 360, 15));
        assertEquals(3, events().get(2).quality.level);
        for (int i = 0; i < 8; i++)
            stats.onStatsDelivered(report("inbound-rtp", "video", 640, 360, 0));
        // Eight reports at 0 fps add just one event, and that event is marked frozen.
        assertEquals(4, events().size());
        assertTrue(events().get(3).quality.frozen);
        assertEquals(List.of(ENGINE, 7, stream, 640, 360), args("onRemoteStreamUpdated")); // kept at 0 fps
        // Three size updates in all: the first 640 x 360, then 1280 x 720, then back to 640 x 360;
        // the change in frame rate alone and the frozen reports add none.
        assertEquals(3, Engine.calls("onRemoteStreamUpdated").size());
    }

    @Test
    public void screenCaptureStartsOnceSharingServiceIsInForeground() {
        VoIPScreenSharingService sharing = Robolectric.buildService(VoIPScreenSharingService.class).create().get();
        // When the controller binds to this component, Robolectric hands it the binder of the
        // already created sharing service.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, VoIPScreenSharingService.class), sharing.onBind(null));
        ScreenCaptureController controller = new ScreenCaptureController();
        controller.startScreenCapture(new ScreenCapturerAndroid(new Intent(), new ScreenCaptureCallback()), new Size(720, 1280));
        assertTrue(Engine.calls("ScreenCapturerAndroid.startCapture").isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(sharing).getLastForegroundNotification();
        assertEquals("Call", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sharing the screen", notification.extras.getString(Notification.EXTRA_TEXT));
        // The capturer is started with the requested 720 x 1280 size and a third argument of 0.
        assertEquals(List.of(720, 1280, 0), args("ScreenCapturerAndroid.startCapture"));

        controller.stopScreenCapture();
        controller.stopScreenCapture();
        // Stopping twice stops and disposes the capturer only once, and the controller's
        // connection ends up unbound.
        assertEquals(1, Engine.calls("ScreenCapturerAndroid.stopCapture").size());
        assertEquals(1, Engine.calls("ScreenCapturerAndroid.dispose").size());
        assertTrue(shadowOf(application).getUnboundServiceConnections().contains(controller.connection));
    }

    @Test
    public void databaseHelperOpensInNoBackupFolder() {
        List<String> created = new ArrayList<>();
        DatabaseCallback callback = new DatabaseCallback(1) {
            public void onCreate(SupportSQLiteDatabase db) { created.add("created"); }
            public void onUpgrade(SupportSQLiteDatabase db, int from, int to) { }
        };
        // Built from an Application, StatsCallback acts as a SupportSQLiteOpenHelper factory whose
        // helpers keep the database in the no-backup folder.
        StatsCallback factory = new StatsCallback(application);
        SupportSQLiteOpenHelper helper = factory.create(
                SupportSQLiteOpenHelper.Configuration.builder(application).name("calls.db").callback(callback).build());
        // Opening the database for writing is what creates the file and fires onCreate.
        helper.getWritableDatabase();
        assertEquals(List.of("created"), created);
        assertTrue(new File(application.getNoBackupFilesDir(), "calls.db").exists());
        // An empty database name is rejected with IllegalArgumentException when the helper is
        // created.
        assertThrows(IllegalArgumentException.class, () -> factory.create(
                SupportSQLiteOpenHelper.Configuration.builder(application).name("").callback(callback).build()));
    }
}
