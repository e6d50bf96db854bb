/*
 * Gives a notification builder the app's icon and a content intent that opens App.
 */
package com.e1c.mobile.common;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.e1c.mobile.App;

public class NotificationUtils {

    /** The app's icon, and a tap that brings the app to the front. */
    public static void setupNotification(Context context, Notification.Builder builder) {
        builder.setSmallIcon(context.getApplicationInfo().icon);
        // SINGLE_TOP delivers the tap to a running App through onNewIntent instead of stacking
        // another; request code 0 with UPDATE_CURRENT reuses one pending intent.
        Intent intent = new Intent(context, App.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
