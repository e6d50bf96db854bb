package com.e1c.mobile.videocalls;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.e1c.mobile.CallSupportHelper;

/**
 * A notification channel of the calls: built, set up by the subclass and registered before a
 * notification uses it.
 */
public abstract class ChannelConfigBase {
    public final String id;
    public final String name;
    public final int importance;
    /** Notifications of a readable channel show their content on the lock screen. */
    public final boolean readable;

    public ChannelConfigBase(String id, String name, int importance, boolean readable) {
        this.id = id;
        this.name = name;
        this.importance = importance;
        this.readable = readable;
    }

    public abstract NotificationChannel configure(NotificationChannel channel);

    public final NotificationChannel register(Context context) {
        NotificationChannel channel = CallSupportHelper.createNotificationChannel(id, name, importance);
        if (readable)
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel = configure(channel);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        return channel;
    }
}
