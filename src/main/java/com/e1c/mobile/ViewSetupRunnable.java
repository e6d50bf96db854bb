/*
 * Deferred UI task with two jobs chosen by kind; its four Object fields are cast differently for
 * each kind. Kind 0 takes a CaptureActivity, a captured Bitmap, CaptureOptions and a byte array.
 * It stops the camera preview, rebuilds the root layout with a zoomable view of the capture under
 * an overlay of controls, both turned by the preview rotation, and starts a CaptureImageTask on
 * the bitmap. Any other kind closes an open submenu of a cascading popup and, for an enabled item
 * with a submenu, performs that item's action on the menu model.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;

import menu.CascadingPopup;
import menu.MenuItemModel;
import menu.MenuModel;
import menu.SubmenuInfo;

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
            CaptureActivity captureactivity = (CaptureActivity)owner;
            // The preview is paused and the camera released before removeAllViews clears every
            // child of rootLayout.
            captureactivity.cameraView.onPause();
            captureactivity.releaseCamera();
            captureactivity.rootLayout.removeAllViews();
            Bitmap bitmap = (Bitmap)payload;
            CaptureOptions captureoptions = (CaptureOptions)this.info;
            // The image frame is added before the overlay frame, so the overlay draws above the
            // image in the FrameLayout.
            captureactivity.imageFrame = new AspectFrameLayout(captureactivity);
            FrameLayout.LayoutParams imageFrameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            imageFrameParams.gravity = Gravity.CENTER;
            captureactivity.rootLayout.addView(captureactivity.imageFrame, imageFrameParams);
            captureactivity.imageView = new ZoomImageView(captureactivity);
            FrameLayout.LayoutParams imageViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            imageViewParams.gravity = Gravity.CENTER;
            // Only a non-null aspect sets the frame's aspectRatio and requests a new layout;
            // otherwise aspectRatio keeps its default.
            if(captureoptions.aspect != null)
            {
                captureactivity.imageFrame.aspectRatio = captureoptions.aspectRatio;
                captureactivity.imageFrame.requestLayout();
            }
            captureactivity.imageFrame.addView(captureactivity.imageView, imageViewParams);
            ZoomImageView zoomimageview = captureactivity.imageView;
            zoomimageview.pendingZoom = null;
            BitmapDrawable bitmapdrawable = new BitmapDrawable(zoomimageview.getContext().getResources(), bitmap);
            // Targeting the bitmap's own density keeps BitmapDrawable from rescaling it, so its
            // intrinsic size equals the bitmap's pixel size.
            bitmapdrawable.setTargetDensity(bitmapdrawable.getBitmap().getDensity());
            bitmapdrawable.setAutoMirrored(captureoptions.mirrored);
            zoomimageview.setImageDrawable(bitmapdrawable);
            zoomimageview.resetZoom();
            zoomimageview.fitImageToView();
            zoomimageview.invalidate();
            // The image frame and the overlay frame get the same static previewRotation, so the
            // controls stay aligned with the image.
            captureactivity.imageFrame.setRotation(CaptureActivity.previewRotation);
            captureactivity.overlayFrame = new AspectFrameLayout(captureactivity);
            FrameLayout.LayoutParams overlayFrameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            overlayFrameParams.gravity = Gravity.CENTER;
            captureactivity.rootLayout.addView(captureactivity.overlayFrame, overlayFrameParams);
            captureactivity.addOverlayControls(captureactivity.overlayFrame);
            captureactivity.addOverlayButtons(captureactivity.overlayFrame, false);
            captureactivity.overlayFrame.setRotation(CaptureActivity.previewRotation);
            captureactivity.processTask = new CaptureImageTask(captureactivity, captureactivity.cameraView, bitmap, captureoptions, (byte[])extra);
            captureactivity.processTask.execute(new Void[0]);
            break;
        default:
            // The popup is read from owner's field c; owner must be of that type for the cast to
            // succeed.
            CascadingPopup popup = (CascadingPopup)((androidx.emoji2.text.n_2)owner).c;
            MenuItemModel item = (MenuItemModel)info;
            SubmenuInfo submenuInfo = (SubmenuInfo)payload;
            if(submenuInfo != null)
            {
                // shouldCloseImmediately is raised only around close(false) and lowered right
                // after, so it affects just this close.
                popup.shouldCloseImmediately = true;
                submenuInfo.menu.close(false);
                popup.shouldCloseImmediately = false;
            }
            // The open submenu is closed in every case, but action 4 runs only for an enabled item
            // that has a submenu.
            if(item.isEnabled() && item.hasSubMenu())
                ((MenuModel)extra).performItemAction(item, null, 4);
            break;
        }
    }
}
