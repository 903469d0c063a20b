/*
 * Picks the app's first screen and reports to HotspotService that the start screen is showing. If
 * configured, it first shows a splash layout while a background thread waits the configured number
 * of seconds; it then posts the routing step to the UI thread. Routing goes to the invalid-carrier
 * screen, to the intro sequence until global terms are accepted, or to the primary activity. If no
 * primary activity is configured, a notice dialog is shown instead. The flag `interrupted`, which
 * onPause and onStop set, keeps a splash that ends after the user has left from routing anywhere.
 */
package com.ixvirio.offloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.HotspotRadioControl;

/***
 * Is the first activity launched to provide a splash screen of your choosing.
 ***/

public class StartActivity extends Activity {
	private static final String TAG = "StartActivity";
	private static final String START_ACTIVITY_BUNDLE = "start-activity-bundle";
	private static final String FIRST_RUN="first-run";
	private Thread mSplashThread;
	/**
	 * Read by the splash thread after its wait, so leaving the screen during the splash stops it
	 * from launching the next screen.
	 */
	private boolean interrupted=false;

	private void init(){
		Context ctx = getBaseContext();
		HotspotResources.init(ctx);
	}
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Hotspot.hotspotLog(TAG, "On Create");
		
		init();
		
		// The same intent is sent again from onResume, so the service hears displayed=true on each
		// return to this screen.
		Intent i = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
		i.setPackage(getPackageName());
		i.putExtra("displayed", true);
		startService(i);
		
		if (getResources().getBoolean(R.bool.have_application_splash_screen) == true) {
			Hotspot.hotspotLog(TAG, "Displaying Application Splash screen");
			setContentView(R.layout.splash);

			interrupted=false;
			mSplashThread =  new Thread() {
				@Override
				public void run() {
					try {
						synchronized(this) {
							// We wait on ourself so that onDestroy can notify us
							// and end the splash delay early.
							wait(getResources().getInteger(R.integer.application_splash_screen_timeout) * 1000);
						}
					}
					catch(InterruptedException ex){
					}
					// With a timeout of 3, the wait lasts up to 3000 ms; if onPause runs at 1 s,
					// this check fails and nothing is routed.
					if (!interrupted) {
						// The next screen, or the notice dialog, is shown from the UI thread.
						runOnUiThread(new Runnable() {
							public void run() {
								postApplicationSplashScreen();
							}
						});
					}
					// Clearing the field lets onDestroy skip the notify once the thread has
					// finished.
					mSplashThread = null;
				}
			};
			mSplashThread.start();
		} else {
			postApplicationSplashScreen();
		}
	}

	private void postApplicationSplashScreen() {
		// The carrier check comes before the terms check. A disallowed carrier opens the
		// configured class in its own task, kept out of recents, and this activity ends.
		if (!HotspotRadioControl.isCarrierAllowed(this)) {
			Hotspot.hotspotLog(TAG, "Displaying Invalid Carrier Splash screen");
			Intent myIntent = new Intent();
			myIntent.setClassName(getPackageName(), getResources().getString(
					R.string.invalid_carrier_splash_screen_activity_class));
			myIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK
					| Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(myIntent);
			finish();
		} else {
			// show the intro sequence until the global terms and conditions are accepted
			if (!getGlobalTCAccepted()) {
				showIntroSequence();
			} else {
				startPrimaryActivity();
			}
		}

	}

	private void startPrimaryActivity() {
		String iClassName = getResources().getString(R.string.signup_primary_activity_class);
		Hotspot.hotspotLog(TAG, "Starting primary activity");
		// An empty class name in resources selects the headless notice dialog below.
		if (iClassName != null && iClassName.length() != 0) {
			Intent myIntent = new Intent();
			myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			myIntent.setClassName(getPackageName(), iClassName);
			startActivity(myIntent);
			finish();
		} else {
			// no primary activity configured: show a notice dialog instead
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.easywifi);
			builder.setTitle(getResources().getString(R.string.app_name));
			builder.setMessage(getResources().getString(R.string.headless_dialog_msg));
			builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
			// Reads true when the key has never been stored, so displayed=false is sent once;
			// setFirstRun(false) then suppresses it on later runs.
			if (isFirstRun()){
				Intent i = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
				i.setPackage(getPackageName());
				i.putExtra("displayed", false);
				i.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startService(i);
				setFirstRun(false);
			}
		}
	}

	private void showIntroSequence() {
		Hotspot.hotspotLog(TAG, "Going through Intro Sequence");
		Intent myIntent = new Intent();
		myIntent.setClassName(getPackageName(),
				getResources().getString(R.string.intro_sequence_activity_class));
		startActivity(myIntent);
		finish();
	}

	private boolean getGlobalTCAccepted() {
		// True when terms are not required, or when the stored value is exactly 1; a missing key
		// reads as 0, which counts as not accepted.
		return ((getResources().getBoolean(R.bool.global_tc_required) == false)
				|| (getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).getInt(
								"global-tc-accepted", 0)  == 1));
	}

	@Override
	public void onPause() {
		super.onPause();
		interrupted=true;
		// Any pause ends this activity, so it is never resumed from the back stack.
		if (!isFinishing()) {
			finish();			
		}
		Hotspot.hotspotLog(TAG, Log.INFO, "Start activity paused");
	}

	@Override
	public void onStop() {
		super.onStop();
		interrupted=true;
		if (!isFinishing()) {
			finish();			
		}
		Hotspot.hotspotLog(TAG, Log.INFO, "Start activity stopped");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Wakes the splash wait early. By now onPause has set `interrupted`, so the thread skips
		// routing and exits.
		if (mSplashThread != null) {
			synchronized(mSplashThread) {
				mSplashThread.notify();
			}
		}
		Hotspot.hotspotLog(TAG, Log.INFO, "Start activity destroyed");
	}

	@Override
	public void onResume() {
		Hotspot.hotspotLog(TAG, Log.INFO, "On resume");
		super.onResume();
		
		init();
		Intent i = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
		i.setPackage(getPackageName());
		i.putExtra("displayed", true);
		startService(i);
	}
	
	private boolean isFirstRun(){
		return getSharedPreferences(START_ACTIVITY_BUNDLE, Activity.MODE_PRIVATE).getBoolean(FIRST_RUN, true);
	}
	
	private void setFirstRun(boolean isIt){
		SharedPreferences prefs = getSharedPreferences(START_ACTIVITY_BUNDLE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putBoolean(FIRST_RUN, isIt);
		// commit writes synchronously, so the flag is stored before the dialog is acted on.
		prefedit.commit();
	}
}
