/*
 * Robolectric tests call the static VideoCalls entry points the way the engine does. They cover
 * call-state changes, incoming and ongoing call notifications and screens, notices sent to the
 * engine, audio routing with wired and Bluetooth headsets, and a battery receiver. Each test
 * starts with Engine.calls and VideoCalls.callStates cleared and a running App activity. tearDown
 * destroys any VoIPService still shared. Engine calls go through reflection in engine.
 * startedService builds each service the app started from the next started-service intent, because
 * Robolectric only records startService requests.
 */
package com.e1c.mobile.videocalls;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.TextView;

import com.e1c.mobile.App;

import engine.Engine;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import power.PowerStateListener;
import ua.com.qtee.tc.R;

@RunWith(RobolectricTestRunner.class)
public class VideoCallsTest {
    Application application;
    ActivityController<App> app;
    NotificationManager notifications;

    @Before
    public void setUp() {
        Engine.calls.clear();
        VideoCalls.callStates.clear();
        application = RuntimeEnvironment.getApplication();
        app = Robolectric.buildActivity(App.class).setup();
        notifications = application.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        if (VoIPService.getSharedInstance() != null)
            VoIPService.getSharedInstance().onDestroy();
    }

    /** Calls VideoCalls' static method as the engine does through JNI, private ones included. */
    static Object engine(String name, Object... args) throws Exception {
        // Takes the first declared method with a matching name and parameter count; argument types
        // are not compared, and invoke unboxes values such as true for primitive parameters.
        for (Method method : VideoCalls.class.getDeclaredMethods())
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        // Reached only when nothing matched, so a misspelled name fails the test.
        throw new NoSuchMethodException(name);
    }

    /** Android's part: create the service that the app started. */
    VoIPService startedService() {
        Intent start = shadowOf(application).getNextStartedService();
        // The next started service must be VoIPService; its intent is then used to create the
        // service and deliver one start command.
        assertEquals(VoIPService.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildService(VoIPService.class, start).create().startCommand(0, 1).get();
    }

    /**
     * Turns each recorded engine call into its toString form, such as onEndCall[c1], so it can be
     * compared with expected lists.
     */
    List<String> engineCalls() {
        List<String> found = new ArrayList<>();
        for (Engine.Call call : Engine.calls)
            found.add(call.toString());
        return found;
    }

    @Test
    public void callStatesMoveAsReportedAndKeepActivityOverLockScreen() throws Exception {
        VideoCalls.setCallState("a", CallState.INCOMING_REPORTED);
        // Once an incoming call is reported, the App activity shows over the lock screen.
        assertTrue(shadowOf(app.get()).getShowWhenLocked());
        engine("reportIncomingCallAnswer", "a");
        assertEquals("CallInProgress", engine("getCallState", "a"));
        engine("reportIncomingCallDecline", "a");
        // Answer moves a reported call to CallInProgress, and a decline that comes later leaves an
        // in-progress call unchanged.
        assertEquals(CallState.CALL_IN_PROGRESS, VideoCalls.findCallState("a"));
        // Unknown ids read as NotFound.
        assertEquals("NotFound", engine("getCallState", "b"));
        VideoCalls.setCallState("a", CallState.INCOMING_DECLINE_PRESSED);
        // In the decline-pressed state the activity no longer shows over the lock screen.
        assertFalse(shadowOf(app.get()).getShowWhenLocked());
        assertArrayEquals(new String[] {"a"}, (String[]) engine("getCalls"));
        engine("reportIncomingCallAnswer", "a");
        assertEquals(CallState.INCOMING_DECLINE_PRESSED, VideoCalls.findCallState("a"));
        engine("reportIncomingCallDecline", "a");
        // In that state an answer report is ignored, while a decline report removes the call,
        // leaving getCalls empty.
        assertArrayEquals(new String[0], (String[]) engine("getCalls"));
    }

    /**
     * Reports an incoming call, builds the started service and opens the incoming-call screen from
     * the full-screen intent of the first notification, which must be on the incoming-call
     * channel.
     */
    VoIPIncomingCallActivity ring(String callId, String name) throws Exception {
        engine("reportNewIncomingCall", callId, name);
        startedService();
        Notification incoming = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("1c_inc_call_channel", incoming.getChannelId());
        Intent screen = shadowOf(incoming.fullScreenIntent).getSavedIntent();
        return Robolectric.buildActivity(VoIPIncomingCallActivity.class, screen).setup().get();
    }

    @Test
    public void incomingCallIsAnsweredFromItsScreen() throws Exception {
        VoIPIncomingCallActivity screen = ring("c1", "Caller A");
        assertEquals("Caller A", ((TextView) screen.findViewById(R.id.caller_name)).getText().toString());
        assertEquals("Mobile", ((TextView) screen.findViewById(R.id.app_name)).getText().toString());
        NotificationChannel ringing = notifications.getNotificationChannel("1c_inc_call_channel");
        assertFalse(ringing.shouldVibrate());
        assertFalse(ringing.shouldShowLights());
        assertTrue(ringing.canBypassDnd());
        // The ringing channel neither vibrates nor flashes, may bypass Do Not Disturb and is
        // public on the lock screen.
        assertEquals(Notification.VISIBILITY_PUBLIC, ringing.getLockscreenVisibility());
        // The ongoing-call channel plays no sound.
        assertNull(notifications.getNotificationChannel("1c_call_channel").getSound());

        screen.findViewById(R.id.call_accept_btn).performClick();
        assertTrue(screen.isFinishing());
        app.newIntent(shadowOf(screen).getNextStartedActivity()); // the answer action opens App
        assertEquals(CallState.INCOMING_ANSWER_PRESSED, VideoCalls.findCallState("c1"));
        assertEquals(List.of("onAnswerCall[c1]"), engineCalls());
        // Accept finishes the screen and starts App; once App receives that intent, the answer
        // state is set, onAnswerCall is sent and all notifications are gone.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void incomingCallIsDeclinedFromItsScreen() throws Exception {
        VoIPIncomingCallActivity first = ring("c1", "Caller A");
        VoIPIncomingCallActivity screen = Robolectric.buildActivity(VoIPIncomingCallActivity.class,
                first.getIntent()).setup().get();
        assertTrue(first.isFinishing());
        first.onDestroy(); // the screen that the new one finished goes after it came
        // Destroying the first screen after the second opened must not clear the shared instance,
        // which now points to the second.
        assertSame(screen, VoIPIncomingCallActivity.getSharedInstance());
        screen.findViewById(R.id.call_decline_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CallState.INCOMING_DECLINE_PRESSED, VideoCalls.findCallState("c1"));
        // Idling runs the decline's posted work before the state and the engine calls are checked.
        assertEquals(List.of("onEndCall[c1]"), engineCalls());
        assertTrue(screen.isFinishing());
        app.newIntent(new Intent(app.get(), App.class)); // another intent changes nothing
        assertEquals(CallState.INCOMING_DECLINE_PRESSED, VideoCalls.findCallState("c1"));
    }

    @Test
    public void ongoingCallRunsInForegroundUntilEnded() throws Exception {
        engine("startOutgoingCall", "c2", "Caller B");
        VoIPService service = startedService();
        VoIPOngoingService ongoing = Robolectric.buildService(VoIPOngoingService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, VoIPOngoingService.class), ongoing.onBind(null));
        engine("reportCallConnectingStarted", "c2");
        engine("reportCallConnected", "c2");
        shadowOf(Looper.getMainLooper()).idle();
        // The call is in progress once the engine reports it connecting and then connected and the
        // main looper has delivered the binding to VoIPOngoingService.
        assertEquals(CallState.CALL_IN_PROGRESS, VideoCalls.findCallState("c2"));
        Notification notification = shadowOf(ongoing).getLastForegroundNotification();
        assertEquals("1c_call_channel", notification.getChannelId());
        // The ongoing service runs in the foreground with a notification on the ongoing-call
        // channel, titled with the caller's name.
        assertEquals("Caller B", notification.extras.getString(Notification.EXTRA_TITLE));

        engine("updateCallerInfo", "c2", "Caller B2");
        // Renaming the caller re-posts notification 1879048194 with the new title.
        assertEquals("Caller B2", shadowOf(notifications).getNotification(1879048194)
                .extras.getString(Notification.EXTRA_TITLE));

        engine("endCall", "c2", "EndStarted");
        assertEquals(CallState.NOT_FOUND, VideoCalls.findCallState("c2"));
        assertTrue(shadowOf(ongoing).isForegroundStopped());
        assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());
        // Ending the call removes its state, takes the ongoing service out of the foreground,
        // leaves exactly one unbound connection and stops VoIPService itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void noticesReachEngineOnlyWhileAppExists() throws Exception {
        VideoCalls.notifyAnswerCall("c");
        VideoCalls.notifyEndCall("c");
        VideoCalls.notifyStartCall("c");
        VideoCalls.notifyTryConnectEcs("c");
        engine("setMicroEnabled", "c", true);
        app.pause().stop().destroy();
        VideoCalls.notifyEndCall("c");
        VideoCalls.notifyStartCall("c");
        engine("setMicroEnabled", "c", false);
        // After App is destroyed, notifyEndCall and notifyStartCall send nothing, yet
        // setMicroEnabled still reaches the engine, as the expected list shows.
        assertEquals(List.of("onAnswerCall[c]", "onEndCall[c]", "onStartCall[c]", "onTryConnectEcs[c]",
                "onMicroEnabled[c, true]", "onMicroEnabled[c, false]"), engineCalls());
    }

    @Test
    public void audioFollowsHeadsetsAndIsRestored() throws Exception {
        AudioManager audio = application.getSystemService(AudioManager.class);
        audio.setMicrophoneMute(true);
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        // Before audio starts, the mic is muted, SCO is available off call and a headset proxy is
        // present with BLUETOOTH_CONNECT granted.
        VoIPService service = Robolectric.buildService(VoIPService.class).create().get();

        engine("setAudioState", true);
        shadowOf(Looper.getMainLooper()).idle();
        AudioDeviceManager manager = ReflectionHelpers.getField(service, "audioDeviceManager");
        BluetoothScoManager bluetooth = manager.bluetoothManager;
        bluetooth.profileListener.onServiceConnected(BluetoothProfile.HEADSET, headset); // as Android, after start
        assertEquals(1, manager.selectedDevice);
        assertTrue(audio.isSpeakerphoneOn());
        assertFalse(audio.isMicrophoneMute());
        // Starting audio selects device 1, turns the speaker on, unmutes the mic and enters
        // MODE_IN_COMMUNICATION.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        application.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, manager.selectedDevice);
        // Plugging a wired headset (state 1) selects device 2 and turns the speaker off.
        assertFalse(audio.isSpeakerphoneOn());
        application.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Unplugging it (state 0) goes back to device 1.
        assertEquals(1, manager.selectedDevice);

        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(headset).addConnectedDevice(device);
        application.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, 2).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, bluetooth.state);
        // A headset connection change with EXTRA_STATE 2 for a connected device moves the SCO
        // manager to state 3 and turns SCO on.
        assertTrue(audio.isBluetoothScoOn());
        application.sendBroadcast(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, 12));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, bluetooth.state);
        // An audio-state change with EXTRA_STATE 12 moves the SCO manager to state 5 and selects
        // device 4.
        assertEquals(4, manager.selectedDevice);

        engine("setAudioState", false);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(audio.isMicrophoneMute());
        assertFalse(audio.isSpeakerphoneOn());
        // Stopping audio puts back the normal mode and the mic mute seen before start, and turns
        // the speaker and SCO off.
        assertFalse(audio.isBluetoothScoOn());
        // Of the MultiEventReceivers, only those of kind 2 may stay registered.
        assertTrue(shadowOf(application).getRegisteredReceivers().stream()
                .noneMatch(r -> r.getBroadcastReceiver() instanceof MultiEventReceiver
                        && ((MultiEventReceiver) r.getBroadcastReceiver()).kind != 2));
    }

    @Test
    public void scoTimeoutStopsConnectingLinkAndRetriesOnce() {
        VoIPService service = Robolectric.buildService(VoIPService.class).create().get();
        AudioDeviceManager manager = new AudioDeviceManager(service, null);
        BluetoothScoManager bluetooth = manager.bluetoothManager;
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
        // Headset and state are set directly, without the profile proxy, so updateDevice sees a
        // connected device at state 1 and starts an attempt, which puts the state at 3.
        bluetooth.headset = headset;
        bluetooth.state = 1;
        manager.updateDevice();
        assertEquals(3, bluetooth.state);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // timeout: stop, second try
        assertEquals(3, bluetooth.state);
        // The state is still 3 after the first timeout, because a second attempt started and
        // scoAttempts counts two.
        assertEquals(2, bluetooth.scoAttempts);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // timeout: no third try
        assertEquals(2, bluetooth.state);
        // After the second timeout the state drops to 2 and the selection falls back to device 1.
        assertEquals(1, manager.selectedDevice);
    }

    @Test
    public void batteryChangeReachesPowerListener() {
        List<String> events = new ArrayList<>();
        // A MultiEventReceiver of kind 3 passes battery changes to the PowerStateListener.
        MultiEventReceiver receiver = new MultiEventReceiver(3, new PowerStateListener() {
            public void onPowerConnected() { events.add("connected"); }
            public void onPowerDisconnected() { events.add("disconnected"); }
        });
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        receiver.onReceive(application, battery.putExtra("plugged", 1));
        receiver.onReceive(application, battery.putExtra("plugged", 0));
        receiver.onReceive(application, new Intent(Intent.ACTION_BATTERY_CHANGED));
        receiver.onReceive(application, new Intent(Intent.ACTION_POWER_CONNECTED).putExtra("plugged", 1));
        // plugged 1 gives connected; plugged 0 and a missing extra each give disconnected, even
        // twice in a row; ACTION_POWER_CONNECTED adds nothing despite its extra.
        assertEquals(List.of("connected", "disconnected", "disconnected"), events);
    }
}
