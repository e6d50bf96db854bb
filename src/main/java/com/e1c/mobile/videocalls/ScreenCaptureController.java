/*
 * Runs a WebRTC screen capturer tied to a bound VoIPScreenSharingService. startScreenCapture
 * stores the capturer and size, then binds the service through a ForegroundStarter.
 * stopScreenCapture stops, disposes and forgets the capturer, then unbinds. Stop does nothing
 * while no capturer is stored, so it must follow a start.
 */
package com.e1c.mobile.videocalls;

import android.content.Context;
import android.content.Intent;

import com.e1c.mobile.App;

import capture.CapturerBase;

import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.Size;
import org.webrtc.VideoCapturer;

public final class ScreenCaptureController extends CapturerBase {
  public ScreenCaptureController() {
    super(1);
    this.connection = new ForegroundStarter(1, this);
    this.pendingId = -1;
  }

  public ScreenCapturerAndroid capturer;
  public Size captureSize;
  public int pendingId;
  public final ForegroundStarter connection;

  /** Capture starts once VoIPScreenSharingService runs in the foreground (ForegroundStarter kind 1). */
  public final void startScreenCapture(ScreenCapturerAndroid capturer, Size size) {
    this.capturer = capturer;
    this.captureSize = size;
    // App.sActivity must be set, as the application context is taken from it; BIND_AUTO_CREATE
    // creates the service if it is not running.
    Context context = App.sActivity.getApplicationContext();
    context.bindService(new Intent(context, VoIPScreenSharingService.class), this.connection, Context.BIND_AUTO_CREATE);
  }

  public final void stopScreenCapture() {
    VideoCapturer videoCapturer = this.capturer;
    if (videoCapturer == null) {
      return;
    }

    try {
      videoCapturer.stopCapture();
      this.capturer.dispose();
      this.capturer = null;
      App.sActivity.getApplicationContext().unbindService(this.connection);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }
}
