/*
 * Full-screen prompt for an incoming call that shows the app name and caller name. Its two buttons
 * trigger decline or answer actions on the running VoIPService. A static field holds the live
 * instance: creating a new screen finishes the previous one, and destroying a screen clears the
 * field only if it still points to that screen. Both actions do nothing when
 * VoIPService.getSharedInstance returns null, leaving the screen open.
 */
package com.e1c.mobile.videocalls;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.e1c.mobile.Utils;

import ua.com.qtee.tc.R;

public class VoIPIncomingCallActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voip_inc_call_layout);

		TextView lblName = findViewById(R.id.app_name);
		ApplicationInfo applicationInfo = this.getApplicationInfo();
		int stringId = applicationInfo.labelRes;
		// labelRes is 0 when the label is a plain string, so nonLocalizedLabel is used; otherwise
		// the resource is resolved in the current locale.
		lblName.setText(stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : this.getString(stringId));

		// The old screen is finished before this one is recorded, keeping at most one prompt open.
		if(sSharedInstance != null) {
			sSharedInstance.finish();
		}

		sSharedInstance = this;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// A newer screen may already have taken the place of this one.
		if(sSharedInstance == this) {
			sSharedInstance = null;
		}
	}

	@Override
	public void onStart() {
		Utils.logMessage("VoipIncomingCallActivity onStart");
		super.onStart();

		Intent intent = getIntent();

		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// A missing caller-name extra shows an empty name; with no extras at all, the name
			// view keeps its layout text.
			String username = bundle.getString(VoIPService.EXTRA_CALLER_NAME, "");
			final TextView textView = findViewById(R.id.caller_name);
			textView.setText(username);

			Utils.log("->", username);
		}
		// Listeners are set in onStart, so they are attached again each time the screen returns to
		// the foreground.
		findViewById(R.id.call_decline_btn).setOnClickListener(new CallButtonClickListener(this, 0));
		findViewById(R.id.call_accept_btn).setOnClickListener(new CallButtonClickListener(this, 1));
	}

	private void declineCall(View aBtnView)
	{
		VoIPService lVoIPService = VoIPService.getSharedInstance();
		if(lVoIPService != null) {
			Intent declineIntent = lVoIPService.createActionIntent(CallAction.eDeclineCall);
			// The decline intent goes out as a broadcast, and the task is removed too, so the
			// prompt also leaves the recent-apps list.
			this.sendBroadcast(declineIntent);
			finishAndRemoveTask();
		}
	}

	private void answerCall(View aBtnView)
	{
		VoIPService lVoIPService = VoIPService.getSharedInstance();
		if(lVoIPService != null) {
			// Answering opens the app's own activity with the answer action and finishes only this
			// screen, keeping the task.
			startActivity(lVoIPService.createAppActionIntent(CallAction.eAnswerCall));
			this.finish();
		}
	}

	public static VoIPIncomingCallActivity getSharedInstance() {
		return sSharedInstance;
	}
	
	public static void declineFromButton(VoIPIncomingCallActivity aActivity, View aBtnView) {
		aActivity.declineCall(aBtnView);
	}
	
	public static void answerFromButton(VoIPIncomingCallActivity aActivity, View aBtnView) {
		aActivity.answerCall(aBtnView);
	}
	
	private static VoIPIncomingCallActivity sSharedInstance;
}
