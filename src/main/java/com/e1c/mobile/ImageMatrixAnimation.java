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

    public ImageMatrixAnimation(ZoomImageView paramZoomImageView, float paramFloat1, float paramFloat2, float paramFloat3, boolean paramBoolean) {
        this.view = paramZoomImageView;
        // State is set here and reset to 0 only when the animation completes.
        ZoomImageView.setState(view, 4);
        this.startTime = System.currentTimeMillis();
        this.startScale = view.currentZoom;
        this.endScale = paramFloat1;
        this.smooth = paramBoolean;
        // The pivot is kept in image coordinates, so the same image point is tracked while the
        // scale changes.
        view.viewToImagePoint(paramFloat2, paramFloat3, false, this.scratchPoint);
        this.pivotX = this.scratchPoint.x;
        this.pivotY = this.scratchPoint.y;
        view.imageToViewPoint(this.pivotX, this.pivotY, this.startPoint);
        // The center is taken once; later changes to the view size are not seen.
        this.centerPoint = new PointF(view.viewWidth / 2.0F, view.viewHeight / 2.0F);
    }

    @Override
    public final void run() {
        ZoomImageView zoomView = view;
        long l = System.currentTimeMillis();
        // Linear time fraction, capped at 1 after 500 ms.
        float f = Math.min(1.0f, ((float)(l - this.startTime)) / 500.0f);
        float progress = this.interpolator.getInterpolation(f);
        double d = this.startScale;
        // The factor is relative to the current zoom. Start 1, end 3, progress 0.5 and current 1.5
        // give target 2 and factor about 1.33.
        zoomView.scaleImage((((double)progress) * (this.endScale - d) + d) / zoomView.currentZoom, this.pivotX, this.pivotY, this.smooth);
        PointF pointF = this.startPoint;
        float f5 = pointF.x;
        PointF pointF2 = this.centerPoint;
        float dXMove = androidx.lifecycle.d0_2.d(pointF2.x, f5, progress, f5);
        float f6 = pointF.y;
        float dYMove = androidx.lifecycle.d0_2.d(pointF2.y, f6, progress, f6);
        zoomView.imageToViewPoint(this.pivotX, this.pivotY, this.scratchPoint);
        Matrix matrix = zoomView.matrix;
        // Moves the image so the pivot's current view position lands on dXMove, dYMove.
        matrix.postTranslate(dXMove - scratchPoint.x, dYMove - scratchPoint.y);
        zoomView.fixTranslation();
        zoomView.setImageMatrix(matrix);

        // Reposted each frame until progress reaches 1.
        if (progress < 1.0f) {
            zoomView.postOnAnimation(this);
            return;
        }
        ZoomImageView.setState(zoomView, 0);
    }
}
