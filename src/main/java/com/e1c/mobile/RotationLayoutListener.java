package com.e1c.mobile;

import android.view.ViewTreeObserver;

// Counter-rotates the root layout when the display orientation changes in multi-window mode
public final class RotationLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final CaptureActivity activity;

    public RotationLayoutListener(CaptureActivity paramCaptureActivity) {
        activity = paramCaptureActivity;
    }

    @Override
    public final void onGlobalLayout() {
        CaptureActivity captureActivity = activity;
        // Acts only in multi-window mode; otherwise the layout is never rotated here.
        if (captureActivity.isInMultiWindowMode()) {
            boolean flag = Utils.sInitialized;
            // Reads the rotation from App.sActivity's display, not from this activity.
            int i = Utils.rotationToOrientation(App.sActivity.getWindowManager().getDefaultDisplay().getRotation());
            int j = captureActivity.currentOrientation;
            // Rotates only on a change; currentOrientation holds the last value seen.
            if (j != i) {
                // The values 0, 1, 8 and 9 are landscape, portrait, reverse landscape and reverse
                // portrait. Any other value is stored without rotating.
                if (i != 0) {
                    if (i != 1) {
                        if (i != 8) {
                            if (i == 9) {
                                captureActivity.rootLayout.setRotation(-180.0f);
                            }
                        } else {
                            captureActivity.rootLayout.setRotation(-270.0f);
                        }
                    } else {
                        captureActivity.rootLayout.setRotation(0.0f);
                    }
                } else {
                    captureActivity.rootLayout.setRotation(-90.0f);
                }
                captureActivity.currentOrientation = i;
            }
        }
    }
}
