/*
 * Checks where StartActivity sends the user: to the intro on first start, to the primary pager
 * screen once the terms are accepted, and to an invalid-carrier screen for a SIM of another
 * operator. Before each test, setUp sets the SIM operator to 310260, ahead of any activity being
 * built. start() builds StartActivity and returns the class name of the activity it launched.
 */
package com.ixvirio.offloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.ixvirio.offloader.standardDialogs.eula.HotspotSignupRegistrationCompleteActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	private static void sim(String operator) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(operator);
	}

	private static String start() {
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Reads the first activity started; if StartActivity launched nothing, this throws.
		return shadowOf(start).getNextStartedActivity().getComponent().getClassName();
	}

	@Before
	public void simOfTheAppsCarrier() {
		sim("310260");
	}

	@Test
	public void firstStartOpensTheIntro() {
		assertEquals(HotspotSignupRegistrationCompleteActivity.class.getName(), start());
	}

	/** Continue, then Accept in the terms dialog; the next start goes to the primary screen. */
	@Test
	public void afterTheTermsAreAcceptedTheStartOpensThePrimaryScreen() {
		start(); // the first start, which also registers the resources
		Activity intro = Robolectric.buildActivity(HotspotSignupRegistrationCompleteActivity.class).setup().get();
		intro.findViewById(R.id.signup_registration_completed_continue_button).performClick();
		// Accept sits in the terms dialog that Continue opened, which is reached as the latest
		// dialog shown.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonTcAccept).performClick();
		Intent next = shadowOf(intro).getNextStartedActivity();

		assertEquals(ViewPagerActivity.class.getName(), next.getComponent().getClassName());
		// A second start now skips the intro, so the acceptance lasts across starts.
		assertEquals(ViewPagerActivity.class.getName(), start());
	}

	@Test
	public void aSimOfAnotherCarrierOpensTheInvalidCarrierScreen() {
		// Replaces the operator set in setUp before the activity is built.
		sim("311480");
		assertEquals(InvalidCarrierSplashScreenActivity.class.getName(), start());
	}
}
