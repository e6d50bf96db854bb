/*
 * Runs on each global layout of the capture activity, and acts only in multi-window mode. It maps
 * the display rotation through Utils.rotationToOrientation and turns the root layout by a matching
 * negative angle. The activity's currentOrientation holds the last value seen, so the layout is
 * rotated only when that value changes.
 */
package com.e1c.mobile;

import android.view.ViewTreeObserver;

// Counter-rotates the root layout when the display orientation changes in multi-window mode
public final class RotationLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final CaptureActivity activity;

    public RotationLayoutListener(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGlobalLayout() {
        if (activity.isInMultiWindowMode()) {
            int orientation = Utils.rotationToOrientation(App.sActivity.getWindowManager().getDefaultDisplay().getRotation());
            if (activity.currentOrientation != orientation) {
                // Mapping applied: 0 gives -90 degrees, 1 gives 0, 8 gives -270 and 9 gives -180.
                // Any other value leaves the rotation as it was but is still stored.
                if (orientation != 0) {
                    if (orientation != 1) {
                        if (orientation != 8) {
                            if (orientation == 9) {
                                activity.rootLayout.setRotation(-180.0f);
                            }
                        } else {
                            activity.rootLayout.setRotation(-270.0f);
                        }
                    } else {
                        activity.rootLayout.setRotation(0.0f);
                    }
                } else {
                    activity.rootLayout.setRotation(-90.0f);
                }
                activity.currentOrientation = orientation;
            }
        }
    }
}
