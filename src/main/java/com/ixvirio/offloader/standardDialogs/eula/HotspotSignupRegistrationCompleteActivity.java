/*
 * Intro screen whose Continue button shows a GlobalTCTwoStepsDialog stored in the shared static
 * dialog field. When started with the "fromAbout" extra, it shows the about text and hides the
 * button instead. In that mode it also sends no notices to HotspotService. Otherwise onResume
 * reports the EULA screen as displayed, and onPause reports it as not displayed unless the
 * activity is finishing. onDestroy reports not displayed while mContinue is false. Both onResume
 * and onPause first dismiss the dialog when dialogUp is set, and dismissPopup lets other code
 * close it without an instance.
 */
package com.ixvirio.offloader.standardDialogs.eula;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.offloader.R;

public class HotspotSignupRegistrationCompleteActivity extends
		HotspotIntroActivity {
	private static final String TAG = "HotspotSignupRegistrationCompleteActivity";
	/**
	 * Cleared on each onResume. While it is false, onDestroy sends the not-displayed notice.
	 */
	private boolean	mContinue;

	private boolean fromAbout = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each create puts a new dialog into the static field, replacing whatever another instance
		// had stored there.
		dialog = new GlobalTCTwoStepsDialog();
		if (getResources().getBoolean(
				R.bool.display_app_logo_in_title_all_platforms)
				&& android.os.Build.VERSION.SDK_INT < 11) {
			requestWindowFeature(Window.FEATURE_LEFT_ICON);
		}
		setContentView(R.layout.offloader_initial_screen);
		if (getResources().getBoolean(
				R.bool.display_app_logo_in_title_all_platforms)
				&& android.os.Build.VERSION.SDK_INT < 11) {
			getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
					R.drawable.easywifi);
		}
		// Defaults to false, giving the normal signup flow when the extra is absent.
		fromAbout = getIntent().getBooleanExtra("fromAbout", false);

		final Button continueButton = (Button) findViewById(R.id.signup_registration_completed_continue_button);

		if (!fromAbout) {
			continueButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// dialogUp is set before display, so a later onResume or onPause knows to
					// dismiss it.
					dialogUp = true;
					dialog.display(HotspotSignupRegistrationCompleteActivity.this);
				}
			});
		} else {
			TextView intro = (TextView) findViewById(R.id.offloader_introduction_msg);
			intro.setText(getResources().getText(R.string.about));
			continueButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Unlike dismissPopup, this clears dialogUp only when a dialog exists.
	 */
	public void clearDialog() {
		if (dialog != null) {
			dialogUp = false;
			dialog.dismissAlert();
			Hotspot.hotspotLog(TAG, "dismissing alert TCTwoStepsDialog");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!fromAbout) {
			Intent i = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
			i.setPackage(this.getPackageName());
			i.putExtra("displayed", true);
			// A dialog still up from before is dismissed before the screen is reported as
			// displayed.
			if (dialogUp)
				clearDialog();
			startService(i);
			mContinue = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Skipped while finishing, leaving the report to onDestroy, which sends it only while
		// mContinue is false.
		if (!isFinishing() && !fromAbout) {
			Intent i = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
			i.setPackage(this.getPackageName());
			if (dialogUp)
				clearDialog();
			i.putExtra("displayed", false);
			startService(i);
		}
	}

	public void onDestroy() {
		super.onDestroy();
		if (!mContinue && !fromAbout) {
			Intent i = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
			i.setPackage(this.getPackageName());
			i.putExtra("displayed", false);
			startService(i);
		}
	}

	/**
	 * Static, so other code can close the dialog without an instance. dialogUp is cleared even
	 * when no dialog exists.
	 */
	public static void dismissPopup() {
		Hotspot.hotspotLog(TAG, "dismissing alert TCTwoStepsDialog statically " + (dialogUp ? "Dialog is up" : ""));
		if (dialog != null) {
			dialog.dismissAlert();
			Hotspot.hotspotLog(TAG, "dismissed alert TCTwoStepsDialog statically");
			}
			dialogUp = false;

	}
}
