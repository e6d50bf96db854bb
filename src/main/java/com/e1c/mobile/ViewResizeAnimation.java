/*
 * Animates the height of the ResizableView's view between endSize and startSize while keeping its
 * width; interpolatedTime 0 gives endSize and 1 gives startSize. When the target is anchored at
 * the bottom, each frame also moves the view vertically against anchorY and lets the target update
 * its position. Both modes set the same height and differ only in that vertical placement.
 */
package com.e1c.mobile;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class ViewResizeAnimation extends Animation
{
    public final ResizableView target;
    public final int startSize;
    public final int endSize;
    public final float anchorY;
    public final int mode;

    public ViewResizeAnimation(ResizableView target, int startSize, int endSize, float anchorY, int mode)
    {
        this.mode = mode;
        this.target = target;
        this.startSize = startSize;
        this.endSize = endSize;
        this.anchorY = anchorY;
    }

    @Override
    public final void applyTransformation(float interpolatedTime, Transformation transformation) {
        switch (mode) {
            case 0: {
                // Interpolate the height from endSize towards startSize
                View view = target.view;
                // Example: start 200, end 100 and time 0.25 give a height of 125.
                ResizableView.setSize(view, view.getLayoutParams().width, (int) (interpolatedTime * (startSize - endSize)) + endSize);

                if (target.anchorBottom) {
                    // Mode 0 moves the view up by its growth over endSize. For example, anchorY
                    // 500, endSize 100 and height 160 give Y 440.
                    float heightDiff = view.getHeight() - endSize;

                    // Keep the view attached to the anchor
                    view.setY(anchorY - heightDiff);

                    target.updatePosition();
                }
                return;
            }
            default: {
                View view = target.view;
                ResizableView.setSize(view, view.getLayoutParams().width, endSize + (int) (interpolatedTime * (startSize - endSize)));

                if (target.anchorBottom) {
                    float height = view.getHeight();
                    // Other modes put the bottom edge at anchorY. For example, anchorY 500 and
                    // height 160 give Y 340.
                    view.setY(anchorY - height);
                    target.updatePosition();
                }
                return;
            }
        }
    }
}
