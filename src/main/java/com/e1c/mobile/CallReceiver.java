package com.e1c.mobile;

import android.content.BroadcastReceiver;

/**
 * A receiver of call events, registered through CallSupportHelper's call receiver helpers; its
 * caller hands it in.
 */
public abstract class CallReceiver extends BroadcastReceiver {
}
