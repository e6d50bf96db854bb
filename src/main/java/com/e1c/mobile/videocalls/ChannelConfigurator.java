/*
 * Adjusts a notification channel according to kind and returns the same channel object. Kind 0
 * sets a ring-stream sound with voice communication usage, turns off vibration and lights and lets
 * the channel bypass Do Not Disturb. Kind 1 silences the channel and turns off vibration. Any
 * other kind leaves the channel unchanged.
 */
package com.e1c.mobile.videocalls;

import android.app.NotificationChannel;
import android.media.AudioAttributes;
import android.media.AudioManager;

import com.e1c.mobile.CallSupportHelper;

public final class ChannelConfigurator extends ChannelConfigBase {
    public final int kind;

    public ChannelConfigurator(String id, String name, int importance, boolean readable, int kind) {
        super(id, name, importance, readable);
        this.kind = kind;
    }

    @Override
    public final NotificationChannel configure(NotificationChannel channel) {
        switch (kind) {
            case 0:
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setLegacyStreamType(AudioManager.STREAM_RING)
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .build();
                // A failure while setting the sound is swallowed, so the vibration, light and DND
                // settings below still apply.
                try {
                    CallSupportHelper.setChannelSound(channel, audioAttributes);
                } catch (Exception ignored) {
                }
                CallSupportHelper.disableVibration(channel);
                CallSupportHelper.disableLights(channel);
                CallSupportHelper.enableDndBypass(channel);
                break;
            case 1:
                CallSupportHelper.silenceChannel(channel);
                CallSupportHelper.disableVibration(channel);
                break;
        }
        return channel;
    }
}
