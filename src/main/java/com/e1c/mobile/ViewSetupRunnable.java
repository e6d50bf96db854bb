package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;

import menu.CascadingPopup;
import menu.MenuItemModel;
import menu.MenuModel;
import menu.SubmenuInfo;

/**
 * Kind 0 shows a captured image in a CaptureActivity. Any other kind handles a popup menu item
 * with an optional open submenu.
 */
public final class ViewSetupRunnable
    implements Runnable
{
    public final Object owner;
    public final Object payload;
    public final Object info;
    public final Object extra;
    public final int kind;

    public ViewSetupRunnable(Object owner, Object payload, Object info, Object extra, int kind)
    {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.info = info;
        this.extra = extra;
    }

    @Override
    public final void run()
    {
        switch(this.kind)
        {
        case 0:
            // Replace the camera preview with the captured image and start processing it
            CaptureActivity activity = (CaptureActivity)owner;
            // The camera is paused and released before its views are removed.
            activity.cameraView.onPause();
            activity.releaseCamera();
            activity.rootLayout.removeAllViews();
            Bitmap bitmap = (Bitmap)payload;
            CaptureOptions options = (CaptureOptions)this.info;
            activity.imageFrame = new AspectFrameLayout(activity);
            FrameLayout.LayoutParams imageFrameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            imageFrameParams.gravity = Gravity.CENTER;
            activity.rootLayout.addView(activity.imageFrame, imageFrameParams);
            activity.imageView = new ZoomImageView(activity);
            FrameLayout.LayoutParams imageViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            imageViewParams.gravity = Gravity.CENTER;
            // Aspect ratio is applied only when the options carry an aspect. Otherwise the frame
            // keeps its default.
            if(options.aspect != null)
            {
                activity.imageFrame.aspectRatio = options.aspectRatio;
                activity.imageFrame.requestLayout();
            }
            activity.imageFrame.addView(activity.imageView, imageViewParams);
            ZoomImageView zoomView = activity.imageView;
            zoomView.pendingZoom = null;
            BitmapDrawable drawable = new BitmapDrawable(zoomView.getContext().getResources(), bitmap);
            // Uses the bitmap's own density, so it is not rescaled for the screen density.
            drawable.setTargetDensity(drawable.getBitmap().getDensity());
            drawable.setAutoMirrored(options.mirrored);
            zoomView.setImageDrawable(drawable);
            zoomView.resetZoom();
            zoomView.fitImageToView();
            zoomView.invalidate();
            // Image and overlay get the same previewRotation, so the controls line up with the
            // image.
            activity.imageFrame.setRotation(CaptureActivity.previewRotation);
            activity.overlayFrame = new AspectFrameLayout(activity);
            FrameLayout.LayoutParams overlayFrameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            overlayFrameParams.gravity = Gravity.CENTER;
            activity.rootLayout.addView(activity.overlayFrame, overlayFrameParams);
            activity.addOverlayControls(activity.overlayFrame);
            activity.addOverlayButtons(activity.overlayFrame, false);
            activity.overlayFrame.setRotation(CaptureActivity.previewRotation);
            // The task gets the same bitmap, options and extra bytes, and starts only after the
            // views are built.
            activity.processTask = new CaptureImageTask(activity, activity.cameraView, bitmap, options, (byte[])extra);
            activity.processTask.execute(new Void[0]);
            break;
        default:
            // The popup is read from the owner's field c.
            CascadingPopup popup = (CascadingPopup)((androidx.emoji2.text.n_2)owner).c;
            MenuItemModel item = (MenuItemModel)info;
            SubmenuInfo submenuInfo = (SubmenuInfo)payload;
            if(submenuInfo != null)
            {
                // Set only around closing the submenu, then cleared.
                popup.shouldCloseImmediately = true;
                submenuInfo.menu.close(false);
                popup.shouldCloseImmediately = false;
            }
            // Only enabled items with a submenu trigger the action.
            if(item.isEnabled() && item.hasSubMenu())
                ((MenuModel)extra).performItemAction(item, null, 4);
            break;
        }
    }
}
