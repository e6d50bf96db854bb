/*
 * Runs one call at a time for the engine. The static entry points start this service with the
 * call's extras, and onStartCommand records the call id and caller name, then either asks telecom
 * for a connection or shows the incoming notification. Answer and decline act only while
 * VideoCalls holds INCOMING_REPORTED for the id. Connecting or connected reports bind
 * VoIPOngoingService to keep the call in the foreground, and endCall tears everything down through
 * finishCall. Static callers and VoIPConnectionService reach the running service through
 * sSharedInstance.
 */
package com.e1c.mobile.videocalls;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.e1c.mobile.App;
import com.e1c.mobile.CallConnection;
import com.e1c.mobile.CallSupportHelper;
import com.e1c.mobile.Utils;
import com.e1c.mobile.common.NotificationUtils;

import intents.IntentHandler;

/**
 * Runs the call that the engine reports through VideoCalls: shows an incoming call, answers and
 * declines it, keeps VoIPOngoingService in the foreground while a call goes on, and routes the
 * call's audio.
 */
public class VoIPService extends Service implements IntentHandler {

    /** The device runs calls through a self-managed telecom connection (API 26 and the feature). */
    public static boolean CONNECTION_SERVICE_AVAILABLE = false;

    /**
     * These keys are shared by the start intents and the action intents; the caller name also goes
     * to the incoming call screen.
     */
    static final String EXTRA_CALL_ID = "callId";
    static final String EXTRA_CALLER_NAME = "userName";
    static final String EXTRA_INCOMING = "incoming";
    /**
     * The incoming and ongoing notifications have different ids, so cancelling the incoming one
     * leaves the ongoing one in place.
     */
    private static final int INCOMING_NOTIFICATION = 1879048195;
    static final int ONGOING_NOTIFICATION = 1879048194;

    /**
     * Set at the end of onCreate and cleared in onDestroy only while it is still this service; it
     * is null whenever no service is running.
     */
    private static VoIPService sSharedInstance;

    /**
     * The one call this service tracks; reports for any other id are ignored, and finishCall
     * resets it to null.
     */
    String callId;
    String callerName;
    /** The call's telecom connection, made by VoIPConnectionService where telecom is used. */
    CallConnection connection;
    private PhoneAccountHandle phoneAccount;
    private MultiEventReceiver actionReceiver;
    private ForegroundStarter ongoingConnection;
    private AudioDeviceManager audioDeviceManager;

    public static VoIPService getSharedInstance() {
        return sSharedInstance;
    }

    public static void reportNewIncomingCall(Context context, String callId, String callerName) {
        // The state is set first, because answerCall and declineCall act only on
        // INCOMING_REPORTED.
        VideoCalls.setCallState(callId, CallState.INCOMING_REPORTED);
        startCall(context, callId, callerName, true);
    }

    public static void startOutgoingCall(Context context, String callId, String callerName) {
        startCall(context, callId, callerName, false);
    }

    private static void startCall(Context context, String callId, String callerName, boolean incoming) {
        // startService creates the service if needed, and onStartCommand then receives these
        // extras.
        context.startService(new Intent(context, VoIPService.class)
                .putExtra(EXTRA_CALL_ID, callId)
                .putExtra(EXTRA_CALLER_NAME, callerName)
                .putExtra(EXTRA_INCOMING, incoming));
    }

    public static void endCall(String callId, String callState) {
        // The engine's state for the id is cleared in every case, but the service finishes only
        // when the id is the call it holds.
        VideoCalls.setCallState(callId, null);
        VoIPService service = sSharedInstance;
        if (service != null && callId.equals(service.callId))
            service.finishCall();
    }

    public static Notification createOngoingNotification(VoIPService service) {
        Notification.Builder builder = service.createCallNotificationBuilder();
        CallSupportHelper.setCallChannelId(builder);
        NotificationUtils.setupNotification(service, builder);
        return builder.build();
    }

    /** What the incoming and the ongoing call's notifications share: the caller, the app, ongoing. */
    private Notification.Builder createCallNotificationBuilder() {
        return new Notification.Builder(this)
                .setContentTitle(callerName)
                .setContentText(Utils.getAppName(this))
                .setCategory(Notification.CATEGORY_CALL)
                .setOngoing(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stays false until the first creation; a self-managed connection needs API 26 and the
        // connection service feature.
        CONNECTION_SERVICE_AVAILABLE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CONNECTION_SERVICE);
        if (CONNECTION_SERVICE_AVAILABLE) {
            // The handle ties the account to VoIPConnectionService, and it must be registered
            // before addNewIncomingCall or placeCall use it.
            phoneAccount = new PhoneAccountHandle(new ComponentName(this, VoIPConnectionService.class), "calls");
            getSystemService(TelecomManager.class).registerPhoneAccount(
                    TelecomHelper.createPhoneAccountBuilder(phoneAccount, Utils.getAppName(this))
                            .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED).build());
        }
        // Both channels exist before any notification is posted to them through
        // CallSupportHelper's channel setters; the incoming one has high importance, the ongoing
        // one low.
        new ChannelConfigurator("1c_inc_call_channel", "Incoming calls", NotificationManager.IMPORTANCE_HIGH, true, 0)
                .register(this);
        new ChannelConfigurator("1c_call_channel", "Calls", NotificationManager.IMPORTANCE_LOW, true, 1)
                .register(this);
        // The filter holds the same action names that createActionIntent builds, and
        // RECEIVER_NOT_EXPORTED limits delivery to this app's broadcasts.
        IntentFilter filter = new IntentFilter();
        for (CallAction action : CallAction.values())
            filter.addAction(actionName(action));
        actionReceiver = new MultiEventReceiver(2, this);
        registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        sSharedInstance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without a call id leaves the current call untouched.
        if (intent != null && intent.hasExtra(EXTRA_CALL_ID)) {
            callId = intent.getStringExtra(EXTRA_CALL_ID);
            callerName = intent.getStringExtra(EXTRA_CALLER_NAME);
            boolean incoming = intent.getBooleanExtra(EXTRA_INCOMING, false);
            // With telecom, the incoming screen comes later through
            // CallConnection.onShowIncomingCallUi; without it, an incoming call is shown right
            // away and an outgoing one shows nothing here.
            if (CONNECTION_SERVICE_AVAILABLE)
                requestConnection(incoming);
            else if (incoming)
                showIncomingCall();
        }
        // If the process is killed, the service is not restarted, so the call is not resumed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Audio is restored before the receiver is unregistered and the shared instance is
        // dropped.
        setAudioState(false);
        unregisterReceiver(actionReceiver);
        if (sSharedInstance == this)
            sSharedInstance = null;
        super.onDestroy();
    }

    /** The system then asks VoIPConnectionService for the call's connection. */
    private void requestConnection(boolean incoming) {
        Bundle extras = new Bundle();
        TelecomManager telecom = getSystemService(TelecomManager.class);
        if (incoming) {
            // The system then calls onCreateIncomingConnection; the extras stay empty.
            telecom.addNewIncomingCall(phoneAccount, extras);
        } else {
            // The account handle in the extras routes the outgoing call to this app's self-managed
            // account instead of the phone's dialer.
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccount);
            telecom.placeCall(Uri.fromParts(PhoneAccount.SCHEME_SIP, callId, null), extras);
        }
    }

    private void disconnect(DisconnectCause cause) {
        // The field is cleared after destroy, so a second call, or a device without telecom, does
        // nothing.
        if (connection != null) {
            connection.setDisconnected(cause);
            connection.destroy();
            connection = null;
        }
    }

    public void showIncomingCall() {
        Intent screen = new Intent(this, VoIPIncomingCallActivity.class)
                .putExtra(EXTRA_CALLER_NAME, callerName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // One pending intent serves as both content and full-screen intent, and UPDATE_CURRENT
        // refreshes its extras, so the screen shows the latest caller name.
        PendingIntent show = PendingIntent.getActivity(this, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = createCallNotificationBuilder()
                .setSmallIcon(getApplicationInfo().icon)
                .setContentIntent(show)
                .setFullScreenIntent(show, true);
        CallSupportHelper.setIncomingCallChannelId(builder);
        getSystemService(NotificationManager.class).notify(INCOMING_NOTIFICATION, builder.build());
    }

    public void reportCallConnectingStarted(String callId) {
        if (callId.equals(this.callId))
            startOngoing();
    }

    public void reportCallConnected(String callId) {
        // The state is recorded even for an id this service does not hold; only the steps after
        // the check are limited to the current call.
        VideoCalls.setCallState(callId, CallState.CALL_IN_PROGRESS);
        if (!callId.equals(this.callId))
            return;
        // Null without telecom, where there is no connection to mark active.
        if (connection != null)
            connection.setActive();
        startOngoing();
    }

    public void updateCallerInfo(String callId, String callerName) {
        if (!callId.equals(this.callId))
            return;
        this.callerName = callerName;
        // The notification is reposted only while VoIPOngoingService is bound; otherwise only the
        // stored name changes, and later notifications read it.
        if (ongoingConnection != null && ongoingConnection.service != null)
            getSystemService(NotificationManager.class).notify(ONGOING_NOTIFICATION, createOngoingNotification(this));
    }

    /** Keeps VoIPOngoingService in the foreground with the ongoing notification. */
    private void startOngoing() {
        // The incoming notification goes first; the binding happens once per call, since
        // ongoingConnection stays set until finishCall.
        getSystemService(NotificationManager.class).cancel(INCOMING_NOTIFICATION);
        if (ongoingConnection == null) {
            ongoingConnection = new ForegroundStarter(0, this);
            bindService(new Intent(this, VoIPOngoingService.class), ongoingConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * The order matters: the foreground notification is removed before unbinding, and callId is
     * cleared so that later reports for the old call are ignored; stopSelf leads to onDestroy,
     * which restores the audio.
     */
    private void finishCall() {
        getSystemService(NotificationManager.class).cancel(INCOMING_NOTIFICATION);
        VoIPIncomingCallActivity screen = VoIPIncomingCallActivity.getSharedInstance();
        if (screen != null)
            screen.finish();
        if (ongoingConnection != null) {
            if (ongoingConnection.service != null)
                ongoingConnection.service.stopForeground(true);
            unbindService(ongoingConnection);
            ongoingConnection = null;
        }
        disconnect(TelecomHelper.createLocalDisconnectCause());
        callId = null;
        stopSelf();
    }

    public void setAudioState(boolean enabled) {
        if (enabled) {
            if (audioDeviceManager == null) {
                // The manager takes the connection present now, and the teardown below reads it to
                // decide who restores the audio.
                audioDeviceManager = new AudioDeviceManager(this, connection);
                audioDeviceManager.start();
            }
            return;
        }
        AudioDeviceManager manager = audioDeviceManager;
        if (manager == null)
            return;
        // The field is cleared before teardown, so a repeated disable finds null and returns.
        audioDeviceManager = null;
        if (manager.wiredReceiver != null)
            unregisterReceiver(manager.wiredReceiver);
        BluetoothScoManager bluetooth = manager.bluetoothManager;
        bluetooth.stopScoAudio();
        if (bluetooth.scoReceiver != null)
            unregisterReceiver(bluetooth.scoReceiver);
        if (bluetooth.headset != null)
            bluetooth.adapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetooth.headset);
        // The saved mode, microphone mute, speakerphone and focus are restored only when no
        // telecom connection manages the call's audio.
        if (!CONNECTION_SERVICE_AVAILABLE || manager.connection == null) {
            AudioManager audioManager = manager.audioManager;
            audioManager.setMode(manager.savedMode);
            audioManager.setMicrophoneMute(manager.savedMicMute);
            audioManager.setSpeakerphoneOn(manager.savedSpeakerphone);
            audioManager.abandonAudioFocus(manager.focusListener);
        }
    }

    /** The answer action that the incoming call screen opens the app with. */
    public void processAnswerIntent(Intent intent) {
        // A null intent, or any action other than answer, is ignored.
        if (intent == null || !actionName(CallAction.eAnswerCall).equals(intent.getAction()))
            return;
        answerCall(intent.getStringExtra(EXTRA_CALL_ID));
    }

    /** The decline action that the incoming call screen broadcasts. */
    @Override
    public void handleIntent(Intent intent) {
        if (actionName(CallAction.eDeclineCall).equals(intent.getAction()))
            declineCall(intent.getStringExtra(EXTRA_CALL_ID));
    }

    public void answerCall(String callId) {
        // Only the first answer counts: a second tap finds INCOMING_ANSWER_PRESSED and returns;
        // the telecom connection becomes active later, in reportCallConnected.
        if (VideoCalls.findCallState(callId) != CallState.INCOMING_REPORTED)
            return;
        getSystemService(NotificationManager.class).cancel(INCOMING_NOTIFICATION);
        VideoCalls.setCallState(callId, CallState.INCOMING_ANSWER_PRESSED);
        VideoCalls.notifyAnswerCall(callId);
    }

    public void declineCall(String callId) {
        if (VideoCalls.findCallState(callId) != CallState.INCOMING_REPORTED)
            return;
        getSystemService(NotificationManager.class).cancel(INCOMING_NOTIFICATION);
        // The telecom connection ends as rejected before the state changes and the engine is told.
        disconnect(TelecomHelper.createDisconnectCause(DisconnectCause.REJECTED));
        VideoCalls.setCallState(callId, CallState.INCOMING_DECLINE_PRESSED);
        VideoCalls.notifyEndCall(callId);
    }

    private String actionName(CallAction action) {
        // For example, it gives "<package>.action.eDeclineCall", the form used both for the
        // receiver filter and for the intents.
        return getPackageName() + ".action." + action.name();
    }

    /** Broadcast to this app only: VoIPService receives it. */
    public Intent createActionIntent(CallAction action) {
        // setPackage keeps the broadcast inside this app, and the call id is the one held when the
        // intent is built.
        return new Intent(actionName(action)).setPackage(getPackageName()).putExtra(EXTRA_CALL_ID, callId);
    }

    /** Opens the app, which passes the action on to processAnswerIntent. */
    public Intent createAppActionIntent(CallAction action) {
        // With App already running, SINGLE_TOP delivers the intent to onNewIntent, which passes it
        // to VideoCalls.processAnswerIntent.
        return new Intent(this, App.class).setAction(actionName(action)).putExtra(EXTRA_CALL_ID, callId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
}
