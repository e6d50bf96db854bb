/*
 * MediaProjection callback that overrides nothing, so every event keeps the base class's empty
 * default.
 */
package com.e1c.mobile.videocalls;

import android.media.projection.MediaProjection;

public final class ScreenCaptureCallback extends MediaProjection.Callback {
  public ScreenCaptureCallback() {
  }
}
