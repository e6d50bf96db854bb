/*
 * Service that can promote itself to the foreground with a silent notification announcing an
 * ongoing call with screen sharing.
 */
package com.e1c.mobile.videocalls;

import android.app.Notification;
import android.os.Build;

import com.e1c.mobile.CallSupportHelper;
import com.e1c.mobile.common.NotificationUtils;

import ua.com.qtee.tc.R;

public class VoIPScreenSharingService extends VoIPBaseService {

    /**
     * A fixed id, so repeated startForeground calls replace the same notification.
     */
    private static final int SCREEN_SHARING_NOTIFICATION = 1879048196;

    public void startForeground() {
        startForeground(SCREEN_SHARING_NOTIFICATION, buildScreenNotification());
    }

    private Notification buildScreenNotification() {
        String lTitle = getString(R.string.LOC_ECS_CALL);
        String lBody = getString(R.string.LOC_ECS_CALL_SHARING);
        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle(lTitle)
                .setContentText(lBody)
                .setSound(null, null);

        // Android 8 and later put the notification on a channel through CallSupportHelper; older
        // versions have no channels and use low priority instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CallSupportHelper.setCallChannelId(builder);
        } else {
            builder.setPriority(Notification.PRIORITY_LOW);
        }

        NotificationUtils.setupNotification(this, builder);

        return builder.build();
    }
}
