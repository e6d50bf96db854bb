/*
 * Runs when a service connection becomes ready and promotes that service to the foreground. Kind 0
 * expects target to be the VoIPService and posts the ongoing call notification. Any other kind
 * expects a screen sharing service with a ScreenCaptureController as target.
 */
package com.e1c.mobile.videocalls;

import com.e1c.mobile.Utils;

public final class ForegroundStarter extends VoIPServiceConnection {
    public final int kind;
    public final Object target;

    public ForegroundStarter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onServiceReady(VoIPBaseService service) {
        switch (kind) {
            case 0:
                Utils.log("ONGOING service is connected");
                service.startForeground(VoIPService.ONGOING_NOTIFICATION, VoIPService.createOngoingNotification((VoIPService) target));
                break;
            default:
                // Foreground is started before capture begins, and a null service skips both;
                // capture uses the controller's stored size with 0 as the frame rate argument.
                VoIPScreenSharingService screenSharingService = (VoIPScreenSharingService) service;
                if (screenSharingService != null) {
                    screenSharingService.startForeground();
                    ScreenCaptureController controller = (ScreenCaptureController) target;
                    controller.capturer.startCapture(controller.captureSize.width, controller.captureSize.height, 0);
                }
                break;
        }
    }
}
