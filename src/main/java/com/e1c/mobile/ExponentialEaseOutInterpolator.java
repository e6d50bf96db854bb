package com.e1c.mobile;

import android.view.animation.Interpolator;

// Exponential curve (base 100), normalized so that 0 maps to 0 and 1 maps to 1
public final class ExponentialEaseOutInterpolator implements Interpolator
{
    public static final float NORMALIZER = 1.0f / (float)(1.0 - Math.pow(100, -1.0f));

    @Override
    public final float getInterpolation(float input) {
        // Input 0 gives 0, 1 gives 1, and 0.5 gives about 0.09, so most of the change comes late.
        return 1.0f - (float)(1.0 - Math.pow(100, -(1.0f - input))) * NORMALIZER;
    }
}
