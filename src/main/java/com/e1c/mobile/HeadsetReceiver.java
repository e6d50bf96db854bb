package com.e1c.mobile;

import android.content.BroadcastReceiver;

/**
 * A receiver of headset events, registered through CallSupportHelper.registerCallReceiver; its
 * caller hands it in.
 */
public abstract class HeadsetReceiver extends BroadcastReceiver {
}
