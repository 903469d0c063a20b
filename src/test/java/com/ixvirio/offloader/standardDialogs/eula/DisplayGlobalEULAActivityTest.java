/*
 * Checks that the global terms screens store the user's answer in the running HotspotService, and
 * which screen follows each answer. setUp creates the service and clears its "hotspotservice"
 * preferences, so every test starts with no answer stored. answer() reads the stored state through
 * getGlobalTCState, and nextScreen() takes the next activity the application started, or null when
 * none was started. The tests go through the terms page's own buttons and through the intro's
 * two-step dialog.
 */
package com.ixvirio.offloader.standardDialogs.eula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ixvirio.hotspot.HotspotService;
import com.ixvirio.hotspot.LicensedService;
import com.ixvirio.offloader.R;
import com.ixvirio.offloader.ViewPagerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The global T&C screens: the answer goes where HotspotService reads it, then the next screen opens. */
@RunWith(RobolectricTestRunner.class)
public class DisplayGlobalEULAActivityTest {

	/**
	 * The created service whose stored answer every assertion reads.
	 */
	private HotspotService service;

	@Before
	public void setUp() throws Exception {
		service = LicensedService.create();
		// Clearing the preferences keeps an earlier accepted answer from opening the page
		// read-only.
		service.getSharedPreferences("hotspotservice", 0).edit().clear().commit();
	}

	private int answer() throws Exception {
		// The call result arrives as an Object and is unboxed to the int state constant.
		return (Integer) LicensedService.call(service, "getGlobalTCState");
	}

	private static Intent nextScreen() {
		// Each call takes one recorded start, so a second call sees the next start or null.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		// Idling runs whatever the click posted, such as dismissing the dialog or starting the
		// next screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void acceptOnTheTermsPageStoresAcceptedAndOpensTheNextScreen() throws Exception {
		DisplayGlobalEULAActivity page = Robolectric.buildActivity(DisplayGlobalEULAActivity.class).setup().get();
		// Nothing is accepted before the click, because setUp cleared the preferences.
		assertFalse(service.getGlobalTCAccepted());

		page.findViewById(R.id.eula_accept).performClick();

		assertEquals(HotspotService.GLOBAL_TC_ACCEPTED, answer());
		assertTrue(service.getGlobalTCAccepted());
		assertEquals(ViewPagerActivity.class.getName(), nextScreen().getComponent().getClassName());
		// After accepting, the page opens the pager and finishes itself.
		assertTrue(page.isFinishing());
		// once accepted, the page opens read-only
		page = Robolectric.buildActivity(DisplayGlobalEULAActivity.class).setup().get();
		// eula_bottom holds the buttons; it is hidden once the terms are accepted.
		assertEquals(View.GONE, page.findViewById(R.id.eula_bottom).getVisibility());
	}

	@Test
	public void declineOnTheTermsPageAsksAgainAndMaybeLaterDeclines() throws Exception {
		DisplayGlobalEULAActivity page = Robolectric.buildActivity(DisplayGlobalEULAActivity.class).setup().get();

		page.findViewById(R.id.eula_decline).performClick();

		// On the terms page, Decline first asks for confirmation and stores nothing yet.
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		assertEquals(HotspotService.GLOBAL_TC_UNKNOWN, answer());
		// its close icon goes back to the page, still unanswered
		click(confirm, R.id.tc_confirm_close);
		assertFalse(confirm.isShowing());
		assertFalse(page.isFinishing());
		// Closing the confirmation starts no screen.
		assertNull(nextScreen());

		// asked again, Maybe later declines and leaves the page
		page.findViewById(R.id.eula_decline).performClick();
		confirm = ShadowDialog.getLatestDialog();
		// A fresh confirmation dialog opens for the second Decline.
		click(confirm, R.id.tc_maybe_later);

		assertEquals(HotspotService.GLOBAL_TC_DECLINED, answer());
		assertFalse(confirm.isShowing());
		// Maybe later stores the decline and finishes the page without starting another screen.
		assertTrue(page.isFinishing());
		assertNull(nextScreen());
	}

	@Test
	public void declineInTheIntroDialogStoresDeclinedThenAcceptNowAccepts() throws Exception {
		// The intro's continue button shows the two-step terms dialog.
		Activity intro = Robolectric.buildActivity(HotspotSignupRegistrationCompleteActivity.class).setup().get();
		intro.findViewById(R.id.signup_registration_completed_continue_button).performClick();
		Dialog twoSteps = ShadowDialog.getLatestDialog();

		// In this dialog the decline text stores DECLINED at once, before any confirmation.
		click(twoSteps, R.id.tc_decline_msg);

		assertEquals(HotspotService.GLOBAL_TC_DECLINED, answer());
		assertFalse(service.getGlobalTCAccepted());
		assertTrue(twoSteps.isShowing()); // under the confirmation
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		assertNull(nextScreen());

		// Accepting from the confirmation replaces the stored decline with ACCEPTED, opens the
		// pager and finishes the intro.
		click(confirm, R.id.tc_maybe_now);

		assertEquals(HotspotService.GLOBAL_TC_ACCEPTED, answer());
		assertEquals(ViewPagerActivity.class.getName(), nextScreen().getComponent().getClassName());
		assertTrue(intro.isFinishing());
	}
}
