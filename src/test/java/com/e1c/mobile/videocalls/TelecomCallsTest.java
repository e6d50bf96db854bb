/*
 * A Robolectric test sends calls through Android's self-managed telecom path. Setup switches on
 * the connection-service feature, registers a VoIPConnectionService with the shadow TelecomManager
 * and lets every call request through. Each call starts the way the engine starts it, through
 * VideoCallsTest.engine. The call helper then builds VoIPService from the intent the app started
 * and returns the CallConnection that telecom created for it. The test takes an incoming call
 * through ringing, answer, audio routing and local hang-up, then checks a rejected call and an
 * outgoing call that telecom disconnects.
 */
package com.e1c.mobile.videocalls;

import static com.e1c.mobile.videocalls.VideoCallsTest.engine;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;

import com.e1c.mobile.App;
import com.e1c.mobile.CallConnection;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TelecomCallsTest {
    Application application;

    @Before
    public void setUp() {
        Engine.calls.clear();
        // Both records are static, so they are emptied before each test.
        VideoCalls.callStates.clear();
        application = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(App.class).setup();
        // Declares the connection-service feature; call then asserts that VoIPService found the
        // telecom path available.
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CONNECTION_SERVICE, true);
        ShadowTelecomManager telecom = shadowOf(application.getSystemService(TelecomManager.class));
        telecom.setConnectionService(Robolectric.buildService(VoIPConnectionService.class).create().get());
        // With ALLOW_ALL, the shadow telecom accepts incoming and outgoing call requests, so a
        // connection is created for each call.
        telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
    }

    /** Android's part: the service that the app started, and the connection telecom made for its call. */
    CallConnection call(String method, String callId, String name) throws Exception {
        engine(method, callId, name);
        Intent start = shadowOf(application).getNextStartedService();
        VoIPService service = Robolectric.buildService(VoIPService.class, start).create().startCommand(0, 1).get();
        assertTrue(VoIPService.CONNECTION_SERVICE_AVAILABLE);
        CallConnection connection = ReflectionHelpers.getField(service, "connection");
        // The caller's name and the call id, which is the scheme-specific part of the address,
        // must both reach the connection.
        assertEquals(name, connection.getCallerDisplayName());
        assertEquals(callId, connection.getAddress().getSchemeSpecificPart());
        return connection;
    }

    @Test
    public void callsGoThroughSelfManagedConnection() throws Exception {
        CallConnection incoming = call("reportNewIncomingCall", "c1", "Caller A");
        assertEquals(Connection.STATE_RINGING, incoming.getState());
        NotificationManager notifications = application.getSystemService(NotificationManager.class);
        // Nothing is posted while the call only rings; a notification on the incoming-call channel
        // appears only once telecom asks the connection to show its UI.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        incoming.onShowIncomingCallUi();
        assertEquals("1c_inc_call_channel", shadowOf(notifications).getAllNotifications().get(0).getChannelId());
        incoming.onAnswer();
        assertEquals(CallState.INCOMING_ANSWER_PRESSED, VideoCalls.findCallState("c1"));
        // Answering through the connection sets the call state and makes onAnswerCall the first
        // engine call.
        assertEquals("onAnswerCall", Engine.calls.get(0).name);

        AudioManager audio = application.getSystemService(AudioManager.class);
        audio.setSpeakerphoneOn(true);
        // Values set before audio starts; after the service is destroyed they must still be as set
        // here.
        audio.setMicrophoneMute(true);
        engine("setAudioState", true);
        VoIPService service = VoIPService.getSharedInstance();
        AudioDeviceManager manager = ReflectionHelpers.getField(service, "audioDeviceManager");
        // With a telecom call present, the audio device manager works through that connection.
        assertSame(incoming, manager.connection);
        assertEquals(1, manager.selectedDevice);           // routed through the connection:
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode()); // the audio manager is left alone

        engine("endCall", "c1", "EndStarted");
        assertEquals(Connection.STATE_DISCONNECTED, incoming.getState());
        assertEquals(DisconnectCause.LOCAL, incoming.getDisconnectCause().getCode());
        // Ending the call from the engine disconnects the connection with a LOCAL cause and
        // destroys it.
        assertTrue(shadowOf(incoming).isDestroyed());
        service.onDestroy();                               // Android's part, after stopSelf
        assertTrue(audio.isSpeakerphoneOn());              // nothing unsaved is written back
        assertTrue(audio.isMicrophoneMute());

        CallConnection rejected = call("reportNewIncomingCall", "c3", "Caller C");
        rejected.onReject();
        assertEquals(CallState.INCOMING_DECLINE_PRESSED, VideoCalls.findCallState("c3"));
        assertEquals("onEndCall[c3]", Engine.calls.get(1).toString());
        // A reject from telecom sets the decline state, makes onEndCall the second engine call and
        // disconnects with REJECTED.
        assertEquals(DisconnectCause.REJECTED, rejected.getDisconnectCause().getCode());

        CallConnection outgoing = call("startOutgoingCall", "c2", "Caller B");
        assertEquals(Connection.STATE_DIALING, outgoing.getState());
        engine("reportCallConnected", "c2");
        // The outgoing connection dials until the engine reports the call connected, and then
        // becomes active.
        assertEquals(Connection.STATE_ACTIVE, outgoing.getState());
        outgoing.onDisconnect();
        // A disconnect from telecom removes the call state entirely and sends onEndCall as the
        // third engine call.
        assertEquals(CallState.NOT_FOUND, VideoCalls.findCallState("c2"));
        assertEquals("onEndCall[c2]", Engine.calls.get(2).toString());
        assertEquals(Connection.STATE_DISCONNECTED, outgoing.getState());
    }
}
