package com.ixvirio.offloader;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shown instead of the app when the device's carrier is not one the app serves (the class that
 * invalid_carrier_splash_screen_activity_class names).
 */
public class InvalidCarrierSplashScreenActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invalid_carrier_splash_screen);
	}
}
