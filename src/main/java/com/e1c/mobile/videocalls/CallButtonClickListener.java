/*
 * Click listener for the incoming-call screen's buttons: id 0 declines the call and any other id
 * answers it, both through static hooks on the activity.
 */
package com.e1c.mobile.videocalls;

import android.view.View;

public final class CallButtonClickListener implements View.OnClickListener {
  public final int buttonId;
  public final VoIPIncomingCallActivity activity;
  public CallButtonClickListener(VoIPIncomingCallActivity activity, int buttonId) {
    this.buttonId = buttonId;
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    // Only 0 is tested, so 1, 2 or any other value all take the answer path.
    switch (this.buttonId) {
      case 0: {
        VoIPIncomingCallActivity.declineFromButton(activity, view);
        return;
      }
      default: {
        VoIPIncomingCallActivity.answerFromButton(activity, view);
        return;
      }
    }
  }
}
