/*
 * Plain holder for an image's base, minimum and maximum scale and its scale type.
 */
package com.e1c.mobile;

import android.widget.ImageView;

public final class ImageScaleState
{
    public float baseScale;
    public float minScale;
    public float maxScale;
    public ImageView.ScaleType scaleType;
}
