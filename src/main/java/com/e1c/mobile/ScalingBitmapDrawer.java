/*
 * Draws a bitmap, optionally cropped and optionally as a nine-patch, into a width by height area
 * using one of fourteen placement modes, shifted by an offset. setBitmap prepares the drawable and
 * its intrinsic size. draw computes the destination in the static tempRect, sets the static paint
 * for an optional color filter, then tiles, scales or copies. For plain bitmaps drawn at another
 * size, or larger than the area, a scaled or cropped copy is kept in scaledCache and reused by
 * later draws with the same geometry. tempRect and paint are static and shared by every instance.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

import java.nio.ByteBuffer;

public final class ScalingBitmapDrawer
{
    /**
     * Scratch destination rectangle, filled by each draw call and shared by all instances.
     */
    public static final Rect tempRect = new Rect();
    /**
     * draw sets this paint's color filter and bitmap filtering whenever a filter is given.
     */
    public static final Paint paint = new Paint();

    /**
     * Size of the bitmap after any crop in setBitmap; the placement modes treat it as the natural
     * size.
     */
    public int intrinsicHeight;
    public int intrinsicWidth;
    public ByteBuffer patchData; // nine-patch chunk; when set the bitmap is drawn as a NinePatch
    public Rect padding; // part of the source bitmap to use, or null for the whole bitmap
    public boolean isBitmapMode; // true: drawable is a Bitmap, false: a NinePatch
    public Object drawable; // Bitmap or NinePatch
    /**
     * Scaled or cropped copy of the bitmap for reuse across draws; setBitmap drops it.
     */
    public Bitmap scaledCache;
    public int cacheLeft, cacheTop; // where a cropped scaledCache starts in the bitmap; -1 for a scaled copy

    static
    {
        paint.setDither(false);
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Installs a new source bitmap. It crops the bitmap to padding when padding differs from the
     * full bitmap, wraps it as a NinePatch when patchData is set, and records the resulting size.
     * padding and patchData are read only here, so they must be set before this call.
     */
    public final void setBitmap(Bitmap bitmap)
    {
        // Any cached copy belongs to the previous bitmap, so it is dropped even when the new
        // bitmap is null.
        scaledCache = null;

        if(bitmap != null)
        {
            // Cropping is skipped when padding is null or covers exactly the whole bitmap. For
            // example, padding 0,0,100,50 on a 100 by 50 bitmap uses the bitmap as is.
            if(padding != null && (padding.left != 0 || padding.top != 0 || padding.right != bitmap.getWidth() || padding.bottom != bitmap.getHeight()))
            {
                // Crop the source bitmap to the given area, limited to the bitmap bounds
                int right = Math.min(padding.right, bitmap.getWidth());
                int bottom = Math.min(padding.bottom, bitmap.getHeight());
                // Left and top are clamped into 0..right and 0..bottom. For example, padding
                // -5,10,200,8 on a 100 by 50 bitmap gives left 0, right 100, top 8 and bottom 8,
                // so the height is 0.
                int left = Math.min(Math.max(0, padding.left), right);
                int top = Math.min(Math.max(0, padding.top), bottom);
                int width = right - left;
                int height = bottom - top;
                if(width <= 0 || height <= 0)
                {
                    // An empty crop leaves nothing to draw; the intrinsic size keeps its earlier
                    // values, and draw returns at once.
                    drawable = null;
                    return;
                }
                bitmap = Bitmap.createBitmap(bitmap, left, top, width, height);
            }
            if(patchData != null)
            {
                // patchData.array() requires a ByteBuffer backed by an accessible array.
                drawable = new NinePatch(bitmap, patchData.array(), null);
                isBitmapMode = false;
            } else
            {
                drawable = bitmap;
                isBitmapMode = true;
            }
            // The intrinsic size is taken after cropping, so every placement uses the cropped
            // size.
            intrinsicWidth = bitmap.getWidth();
            intrinsicHeight = bitmap.getHeight();
        } else
        {
            drawable = null;
        }
    }

    /**
     * Places the drawable in a width by height area according to scaleMode and shifts the result
     * by offset on both axes. colorFilter, when given, applies to this draw only through the
     * shared paint.
     */
    public final void draw(Canvas canvas, int width, int height, int scaleMode, PorterDuffColorFilter colorFilter, int offset) {
        // Nothing is drawn without a drawable or for an area with no width or height.
        if (drawable == null || width <= 0 || height <= 0) {
            return;
        }

        double localWidth = width;
        double localHeight = height;

        switch (scaleMode) {
            case 0: // Stretch
                tempRect.set(0, 0, width, height);
                break;

            case 1: // Fit, keeping proportions
                // Fit example: a 200 by 100 bitmap in a 100 by 100 area gives scale 0.5, a 100 by
                // 50 image and the rect 0,25,100,75.
                double fitScale = Math.min(localWidth / intrinsicWidth, localHeight / intrinsicHeight);
                double fitWidth = fitScale * intrinsicWidth;
                double fitHeight = fitScale * intrinsicHeight;
                tempRect.left = (int) Math.round((localWidth - fitWidth) / 2.0);
                tempRect.top = (int) Math.round((localHeight - fitHeight) / 2.0);
                tempRect.right = (int) Math.round((localWidth + fitWidth) / 2.0);
                tempRect.bottom = (int) Math.round((localHeight + fitHeight) / 2.0);
                break;

            case 2: // Fill, keeping proportions, centered
                // Fill example: the same 200 by 100 bitmap in a 100 by 100 area gives scale 1 and
                // the rect -50,0,150,100, which overflows the area on both sides.
                double cropCenterScale = Math.max(localWidth / intrinsicWidth, localHeight / intrinsicHeight);
                double cropCenterScaledWidth = cropCenterScale * intrinsicWidth;
                double cropCenterScaledHeight = cropCenterScale * intrinsicHeight;
                tempRect.left = (int) Math.round((localWidth - cropCenterScaledWidth) / 2.0);
                tempRect.top = (int) Math.round((localHeight - cropCenterScaledHeight) / 2.0);
                tempRect.right = (int) Math.round((localWidth + cropCenterScaledWidth) / 2.0);
                tempRect.bottom = (int) Math.round((localHeight + cropCenterScaledHeight) / 2.0);
                break;

            case 3: // Center
                // The fixed-size modes keep the intrinsic size, so the rect starts at negative
                // coordinates when the bitmap is larger than the area.
                tempRect.left = (int) Math.round((localWidth - intrinsicWidth) / 2.0);
                tempRect.top = (int) Math.round((localHeight - intrinsicHeight) / 2.0);
                tempRect.right = tempRect.left + intrinsicWidth;
                tempRect.bottom = tempRect.top + intrinsicHeight;
                break;

            case 4: // Top center
                tempRect.left = (int) Math.round((localWidth - intrinsicWidth) / 2.0);
                tempRect.top = 0;
                tempRect.right = tempRect.left + intrinsicWidth;
                tempRect.bottom = intrinsicHeight;
                break;

            case 5: // Bottom center
                tempRect.left = (int) Math.round((localWidth - intrinsicWidth) / 2.0);
                // The top edge goes negative when the bitmap is taller than the area.
                tempRect.top = height - intrinsicHeight;
                tempRect.right = tempRect.left + intrinsicWidth;
                tempRect.bottom = height;
                break;

            case 6: // Left center
                tempRect.left = 0;
                tempRect.top = (int) Math.round((localHeight - intrinsicHeight) / 2.0);
                tempRect.right = intrinsicWidth;
                tempRect.bottom = tempRect.top + intrinsicHeight;
                break;

            case 7: // Right center
                tempRect.left = width - intrinsicWidth;
                tempRect.top = (int) Math.round((localHeight - intrinsicHeight) / 2.0);
                tempRect.right = width;
                tempRect.bottom = tempRect.top + intrinsicHeight;
                break;

            case 8: // Top left
                tempRect.set(0, 0, intrinsicWidth, intrinsicHeight);
                break;

            case 9: // Top right
                tempRect.set(width - intrinsicWidth, 0, width, intrinsicHeight);
                break;

            case 10: // Bottom left
                tempRect.set(0, height - intrinsicHeight, intrinsicWidth, height);
                break;

            case 11: // Bottom right
                tempRect.set(width - intrinsicWidth, height - intrinsicHeight, width, height);
                break;

            // Tile mode leaves tempRect as it is here; the loops below set it per tile for
            // nine-patches.
            case 12: // Tile, drawn below
                break;

            case 13: // Fill, keeping proportions, aligned to the bottom
                // Uses the same scale and horizontal centering as mode 2, but puts the bottom edge
                // on the area's bottom, so vertical overflow is cut at the top. For example, a 100
                // by 200 bitmap in a 100 by 100 area gives scale 1 and the rect 0,-100,100,100.
                double cropFillScale = Math.max(localWidth / intrinsicWidth, localHeight / intrinsicHeight);
                double cropFillScaledWidth = cropFillScale * intrinsicWidth;
                tempRect.left = (int) Math.round((localWidth - cropFillScaledWidth) / 2.0);
                tempRect.right = (int) Math.round((localWidth + cropFillScaledWidth) / 2.0);
                tempRect.bottom = height;
                tempRect.top = (int) Math.round(localHeight - cropFillScale * intrinsicHeight);
                break;

            default:
                break;
        }

        Paint drawPaint;
        // The shared paint carries the filter. Without a filter, drawing uses a null paint, and a
        // nine-patch drops the paint that an earlier filtered draw gave it.
        if (colorFilter != null) {
            drawPaint = paint;
            drawPaint.setColorFilter(colorFilter);
            if (isBitmapMode) {
                drawPaint.setFilterBitmap(true);
            } else {
                drawPaint.setFilterBitmap(false);
                ((NinePatch)drawable).setPaint(drawPaint);
            }
        } else {
            drawPaint = null;
            if (!isBitmapMode) {
                ((NinePatch)drawable).setPaint(null);
            }
        }

        if (scaleMode == 12) {
            // Tiles start at offset and repeat every intrinsic size while they begin before the
            // area's far edge plus offset, so the last row and column may extend past the area.
            // For example, width 100, intrinsicWidth 30 and offset 0 draw at x 0, 30, 60 and 90.
            int rowEnd = (int) localHeight + offset;
            for (int y = offset; y < rowEnd; y += intrinsicHeight) {
                int columnEnd = (int) localWidth + offset;
                for (int x = offset; x < columnEnd; x += intrinsicWidth) {
                    if (isBitmapMode) {
                        canvas.drawBitmap((Bitmap)drawable, x, y, drawPaint);
                    } else {
                        tempRect.set(x, y, x + intrinsicWidth, y + intrinsicHeight);
                        ((NinePatch)drawable).draw(canvas, tempRect);
                    }
                }
            }
        } else if (!tempRect.isEmpty()) {
            // The placement was computed from 0,0, so the whole rect is shifted by offset here;
            // empty rects were skipped just above.
            tempRect.offset(offset, offset);

            if (isBitmapMode) {
                int drawnWidth = tempRect.width();
                int drawnHeight = tempRect.height();

                // The scaled copy is reused while the drawn size stays the same, and a crop while it
                // starts at the same place too.
                if (this.intrinsicWidth != drawnWidth || this.intrinsicHeight != drawnHeight) {
                    // Scaled drawing through a cached scaled copy
                    if (scaledCache != null && (scaledCache.getWidth() != drawnWidth || scaledCache.getHeight() != drawnHeight || cacheLeft != -1)) {
                        // cacheLeft -1 marks the cache as a scaled copy. A crop left by the other
                        // branch is therefore never reused here, even when its size matches.
                        scaledCache = null;
                    }

                    try {
                        if (scaledCache == null) {
                            // The bitmap is scaled once, with filtering, and later draws of the
                            // same size copy the cache without rescaling.
                            scaledCache = Bitmap.createScaledBitmap((Bitmap)drawable, drawnWidth, drawnHeight, true);
                            cacheLeft = -1;
                        }
                        canvas.drawBitmap(scaledCache, tempRect.left, tempRect.top, drawPaint);

                    } catch (Exception e) {
                        // Any exception from creating or drawing is printed and this draw is
                        // skipped; the cache may remain null.
                        e.printStackTrace();
                    }
                } else if (drawnWidth > width && drawnHeight > height) {
                    // Draw only the visible part of a bitmap larger than the area
                    int clipLeft = Math.max(tempRect.left, 0);
                    // Applies only when both sides exceed the area. Example: a 300 by 200 bitmap
                    // centered in 100 by 100 has the rect -100,-50,200,150 and clip origin 0,0,
                    // and the crop starts at 100,50 in the bitmap with size 100 by 100.
                    int clipTop = Math.max(tempRect.top, 0);
                     if (scaledCache != null && (scaledCache.getWidth() != width - clipLeft || scaledCache.getHeight() != height - clipTop
                             || cacheLeft != clipLeft - tempRect.left || cacheTop != clipTop - tempRect.top)) {
                         scaledCache = null;
                     }
                     try {
                         // A bitmap that starts at or past the area's far edge would need an empty
                         // crop, so nothing is created and nothing is drawn.
                         if (scaledCache == null && width > clipLeft && height > clipTop) {
                              scaledCache = Bitmap.createBitmap((Bitmap)drawable, clipLeft - tempRect.left, clipTop - tempRect.top, width - clipLeft, height - clipTop);
                              // The crop origin is recorded so that a later draw with the same
                              // size but a different position builds a new crop.
                              cacheLeft = clipLeft - tempRect.left;
                              cacheTop = clipTop - tempRect.top;
                         }
                         if (scaledCache != null) {
                             canvas.drawBitmap(scaledCache, clipLeft, clipTop, drawPaint);
                         }
                     } catch (Exception e) {
                         e.printStackTrace();
                     }
                } else {
                    // At intrinsic size and not larger than the area on both sides, the bitmap is
                    // drawn directly without a copy.
                    canvas.drawBitmap((Bitmap)drawable, tempRect.left, tempRect.top, drawPaint);
                }
            } else {
                ((NinePatch)drawable).draw(canvas, tempRect);
            }
        }
    }
}
