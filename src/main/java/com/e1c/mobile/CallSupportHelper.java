/*
 * Static helpers with no state that pass one framework call, or one constructor, through for the
 * app's call and notification code. They cover telecom audio routing, not-exported broadcast
 * receiver registration, job constraints, notification channels and channel IDs, a call-log query
 * and a vibration effect. Each method acts only on its arguments, and the caller owns every object
 * passed in or returned.
 */
package com.e1c.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.provider.CallLog;
import android.telecom.CallAudioState;
import android.telecom.Connection;

/**
 * Static pass-through wrappers around framework calls.
 */
public abstract class CallSupportHelper {

    public static void doNothing() {
        // Intentionally empty
    }

    /**
     * The four route helpers differ only in the CallAudioState route constant passed to
     * setAudioRoute.
     */
    public static void routeToSpeaker(Connection connection) {
        connection.setAudioRoute(CallAudioState.ROUTE_SPEAKER);
    }

    public static void routeToEarpiece(Connection connection) {
        connection.setAudioRoute(CallAudioState.ROUTE_EARPIECE);
    }

    public static void routeToWiredHeadset(Connection connection) {
        connection.setAudioRoute(CallAudioState.ROUTE_WIRED_HEADSET);
    }

    public static void routeToBluetooth(Connection connection) {
        connection.setAudioRoute(CallAudioState.ROUTE_BLUETOOTH);
    }

    public static void registerReceiver(App appContext, BroadcastReceiver receiver, IntentFilter filter) {
        // The flags overload needs API 26. RECEIVER_NOT_EXPORTED keeps other apps from sending to
        // these receivers.
        appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Same not-exported registration as registerReceiver, but the parameter is typed to
     * HeadsetReceiver.
     */
    public static void registerCallReceiver(App appContext, HeadsetReceiver receiver, IntentFilter filter) {
        appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * This method and registerPrimaryCallReceiver take the same parameter types and make the same
     * call.
     */
    public static void registerSecondaryReceiver(App appContext, CallReceiver receiver, IntentFilter filter) {
        appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void registerPrimaryCallReceiver(App appContext, CallReceiver receiver, IntentFilter filter) {
        appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * When required is true, JobScheduler holds the job until storage is not low; false drops that
     * constraint.
     */
    public static void setStorageNotLowRequired(JobInfo.Builder builder, boolean required) {
        builder.setRequiresStorageNotLow(required);
    }

    /**
     * Same pattern as the storage helper, for the battery-not-low constraint.
     */
    public static void setBatteryNotLowRequired(JobInfo.Builder builder, boolean required) {
        builder.setRequiresBatteryNotLow(required);
    }

    public static void setChannelSound(NotificationChannel channel, AudioAttributes attributes) {
        // A null sound URI means the channel plays no sound.
        channel.setSound(null, attributes);
    }

    public static void setCallChannelId(Notification.Builder builder) {
        // A channel with this ID must already be created, or notifications on it are not shown on
        // API 26+.
        builder.setChannelId("1c_call_channel");
    }

    public static void setMissedCallChannelId(Notification.Builder builder) {
        // Each channel-ID setter writes a fixed ID, and that ID must match the ID of a channel
        // that was created and registered.
        builder.setChannelId("1c_missed_call_channel");
    }

    public static void setIncomingCallChannelId(Notification.Builder builder) {
        builder.setChannelId("1c_inc_call_channel");
    }

    public static void setAudioChannelId(Notification.Builder builder) {
        builder.setChannelId("1c_mobile_audio_channel");
    }

    /**
     * The ID is the one setAudioChannelId writes, so audio notifications land on this channel once
     * it is registered.
     */
    public static NotificationChannel createAudioChannel() {
        return new NotificationChannel("1c_mobile_audio_channel", "Acme Audio Channel", NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * Most channel settings take effect only if made before the channel is registered with
     * NotificationManager.
     */
    public static void enableDndBypass(NotificationChannel channel) {
        channel.setBypassDnd(true);
    }

    public static void silenceChannel(NotificationChannel channel) {
        // Unlike setChannelSound, this also clears the audio attributes.
        channel.setSound(null, null);
    }

    public static void disableLights(NotificationChannel channel) {
        channel.enableLights(false);
    }

    public static void disableVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        // Importance is expected to be a NotificationManager.IMPORTANCE_* value, such as
        // IMPORTANCE_DEFAULT in createAudioChannel.
        return new NotificationChannel(id, name, importance);
    }

    /**
     * A null projection returns all columns, and queryArgs can carry selection and sort arguments.
     * The last argument is a null CancellationSignal, so the query cannot be cancelled.
     */
    public static Cursor queryCallLog(ContentResolver resolver, String[] projection, Bundle queryArgs) {
        // The Bundle query overload needs API 26. The query may return null.
        return resolver.query(CallLog.Calls.CONTENT_URI, projection, queryArgs, null);
    }

    /**
     * DEFAULT_AMPLITUDE leaves the strength to the device.
     */
    public static VibrationEffect createDefaultVibration() {
        // A 400 ms pulse.
        return VibrationEffect.createOneShot(400L, VibrationEffect.DEFAULT_AMPLITUDE);
    }
}
