/*
 * Runs one zoom animation of a ZoomImageView frame by frame. The constructor puts the view in
 * state 4 and records the start zoom, the target zoom and the image point under the focus. Each
 * run rescales toward the eased zoom, then translates so that image point moves along its path.
 * Run reposts itself with postOnAnimation until progress reaches 1, then returns the view to state
 * 0.
 */
package com.e1c.mobile;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.animation.AccelerateDecelerateInterpolator;

// Animates zoom to the target scale over 500 ms while moving the pivot towards the view center
public final class ImageMatrixAnimation implements Runnable{
    public final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
    public final PointF startPoint = new PointF();
    public final PointF scratchPoint = new PointF();
    public final double startScale;
    public final double endScale;
    public final long startTime;
    public final PointF centerPoint;
    public final ZoomImageView view;
    public final float pivotX;
    public final float pivotY;
    public final boolean smooth;

    public ImageMatrixAnimation(ZoomImageView view, float targetScale, float focusX, float focusY, boolean smooth) {
        this.view = view;
        ZoomImageView.setState(view, 4);
        this.startTime = System.currentTimeMillis();
        this.startScale = view.currentZoom;
        this.endScale = targetScale;
        this.smooth = smooth;
        // The focus is converted to image coordinates so the pivot stays on the same image content
        // while the scale changes. startPoint is that pivot's view position before any frame runs.
        view.viewToImagePoint(focusX, focusY, false, this.scratchPoint);
        this.pivotX = this.scratchPoint.x;
        this.pivotY = this.scratchPoint.y;
        view.imageToViewPoint(this.pivotX, this.pivotY, this.startPoint);
        this.centerPoint = new PointF(view.viewWidth / 2.0F, view.viewHeight / 2.0F);
    }

    @Override
    public final void run() {
        long now = System.currentTimeMillis();
        // Elapsed time is clamped to the 500 ms duration. For example, 250 ms gives 0.5, and any
        // frame after 500 ms gives 1.
        float fraction = Math.min(1.0f, (now - this.startTime) / 500.0f);
        float progress = this.interpolator.getInterpolation(fraction);
        // scaleImage takes a relative factor, so the wanted absolute zoom is divided by the
        // current one. For example, start 1, end 3 and progress 0.5 want zoom 2; at current zoom
        // 1.5 the factor is about 1.33.
        view.scaleImage((progress * (this.endScale - this.startScale) + this.startScale) / view.currentZoom, this.pivotX, this.pivotY, this.smooth);
        float dXMove = androidx.lifecycle.d0_2.d(centerPoint.x, startPoint.x, progress, startPoint.x);
        float dYMove = androidx.lifecycle.d0_2.d(centerPoint.y, startPoint.y, progress, startPoint.y);
        // The pivot's view position is measured again after scaling, so the translation below
        // lands it exactly on dXMove, dYMove.
        view.imageToViewPoint(this.pivotX, this.pivotY, this.scratchPoint);
        Matrix matrix = view.matrix;
        matrix.postTranslate(dXMove - scratchPoint.x, dYMove - scratchPoint.y);
        view.fixTranslation();
        view.setImageMatrix(matrix);

        // Progress reaches 1 only once fraction does, because the accelerate-decelerate curve maps
        // 1 to 1. Until then another frame is scheduled.
        if (progress < 1.0f) {
            view.postOnAnimation(this);
            return;
        }
        ZoomImageView.setState(view, 0);
    }
}
