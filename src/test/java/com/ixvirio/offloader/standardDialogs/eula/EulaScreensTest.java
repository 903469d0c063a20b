/*
 * Exercises the introduction screen, the global terms page and its two variants, and the terms
 * reminder notification, reading texts straight from dialog views and the WebView. setUp clears
 * the static dialog fields of HotspotGlobalEULADisplay and HotspotIntroActivity, because these
 * outlive an activity and would carry an earlier test's dialog into the next one. The terms
 * WebView is filled a moment after the screen opens, so loadedTerms polls for that load and then
 * calls onPageFinished itself; after that the tests expect the spinner gone and the page visible.
 */
package com.ixvirio.offloader.standardDialogs.eula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.ixvirio.hotspot.BoundService;
import com.ixvirio.hotspot.HotspotNotificationManager;
import com.ixvirio.hotspot.HotspotService;
import com.ixvirio.hotspot.LicensedService;
import com.ixvirio.offloader.HotspotResources;
import com.ixvirio.offloader.R;
import com.ixvirio.offloader.ViewPagerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The introduction, the global terms screens and their dialogs. */
@RunWith(RobolectricTestRunner.class)
public class EulaScreensTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Resets the service state before the resources load, as the other screen tests do.
		LicensedService.reset();
		HotspotResources.init(ctx);
		// dialogs that an earlier test left up
		HotspotGlobalEULADisplay.dialog = null;
		HotspotGlobalEULADisplay.dialogUp = false;
		HotspotGlobalEULADisplay.mProgress = null;
		HotspotIntroActivity.dialog = null;
		HotspotIntroActivity.dialogUp = false;
	}

	private static <T extends Activity> T open(Class<T> c, Intent i) {
		T a = Robolectric.buildActivity(c, i).setup().get();
		// Idling runs the work the screen posts while opening, such as showing its dialog.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The custom view of the dialog on screen. */
	private static View dialogView() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Asserting that the dialog shows makes a test fail if the latest dialog is one already
		// dismissed.
		assertTrue(d.isShowing());
		// Returns the custom view the dialog was given, where the terms messages live.
		return shadowOf(d).getView();
	}

	@Test
	public void introductionContinuesToTheTermsDialog() {
		Activity a = open(HotspotSignupRegistrationCompleteActivity.class, null);
		// The message is looked up from the decor view rather than through the activity.
		assertEquals(ctx.getString(R.string.introduction_msg), text(a.getWindow().getDecorView(), R.id.offloader_introduction_msg));

		a.findViewById(R.id.signup_registration_completed_continue_button).performClick();

		assertEquals(ctx.getString(R.string.global_tc_app_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		View v = dialogView();
		assertEquals(ctx.getString(R.string.tnc_read_terms_msg), text(v, R.id.tc_read_terms_msg));
		// The accept text is the title and the text joined by a newline; the decline text below
		// joins them with two spaces.
		assertEquals(ctx.getString(R.string.global_tc_accept_title) + "\n" + ctx.getString(R.string.global_tc_accept_text),
				text(v, R.id.buttonTcAccept));
		assertEquals(ctx.getString(R.string.global_tc_decline_title) + "  " + ctx.getString(R.string.global_tc_decline_text),
				text(v, R.id.tc_decline_msg));
	}

	@Test
	public void introductionFromAboutOnlyTellsAboutTheApp() {
		Activity a = open(HotspotSignupRegistrationCompleteActivity.class,
				new Intent(ctx, HotspotSignupRegistrationCompleteActivity.class).putExtra("fromAbout", true));

		assertEquals(ctx.getText(R.string.about).toString(), text(a.getWindow().getDecorView(), R.id.offloader_introduction_msg));
		// Opened from About, the screen keeps the button's space but hides it, so it never leads
		// to the terms.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.signup_registration_completed_continue_button).getVisibility());
	}

	/** Waits for the terms page the screen loads a moment after it opens, and finishes its load. */
	private static WebView loadedTerms(Activity a, int webview) {
		WebView wv = (WebView) a.findViewById(webview);
		// Polls until the screen has loaded its HTML with a base URL, which happens after a delay.
		BoundService.until(() -> shadowOf(wv).getLastLoadDataWithBaseURL() != null);
		// The null URL is passed on purpose; the test only needs the client's finished step to
		// run.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, null);
		return wv;
	}

	@Test
	public void eulaScreenShowsTheTermsWithAcceptAndDecline() {
		DisplayGlobalEULAActivity a = open(DisplayGlobalEULAActivity.class, null);
		// The latest dialog at this point is the loading spinner.
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the spinner while the page loads

		WebView wv = loadedTerms(a, R.id.eula_webview);

		// The page loads the global terms string as HTML.
		assertEquals(ctx.getString(R.string.global_tc_text), shadowOf(wv).getLastLoadDataWithBaseURL().data);
		assertEquals(View.VISIBLE, wv.getVisibility());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, a.findViewById(R.id.eula_bottom).getVisibility());
		assertEquals(ctx.getString(R.string.accept), ((Button) a.findViewById(R.id.eula_accept)).getText().toString());

		// Decline opens a dialog offering Maybe later and the option to accept now.
		a.findViewById(R.id.eula_decline).performClick();

		View v = dialogView();
		assertEquals(ctx.getString(R.string.global_tc_maybe_later_title) + "\n" + ctx.getString(R.string.global_tc_maybe_later_text),
				text(v, R.id.tc_maybe_later));
		assertEquals(ctx.getString(R.string.global_tc_maybe_now_title) + "\n" + ctx.getString(R.string.global_tc_maybe_now_text),
				text(v, R.id.tc_maybe_now));
	}

	@Test
	public void eulaScreenHidesItsButtonsOnceTheTermsAreAccepted() {
		// Stores the accepted state straight under the service's preference key, with no service
		// running.
		ctx.getSharedPreferences("hotspotservice", 0).edit()
				.putInt(HotspotService.SETTINGS_GLOBAL_TC_ACCEPTED, HotspotService.GLOBAL_TC_ACCEPTED).commit();

		DisplayGlobalEULAActivity a = open(DisplayGlobalEULAActivity.class, null);
		loadedTerms(a, R.id.eula_webview);

		assertEquals(View.GONE, a.findViewById(R.id.eula_bottom).getVisibility());
	}

	@Test
	public void globalTermsScreenFindsItsViewsByName() {
		// Covers the terms activity that exposes its bottom view and Decline button through
		// getters.
		HotspotDisplayGlobalTCActivity a = open(HotspotDisplayGlobalTCActivity.class, null);

		WebView wv = loadedTerms(a, R.id.eula_webview);

		assertEquals(ctx.getString(R.string.global_tc_text), shadowOf(wv).getLastLoadDataWithBaseURL().data);
		assertEquals(View.VISIBLE, a.getBottomView().getVisibility());
		assertEquals(ctx.getString(R.string.decline), a.getDeclineButton().getText().toString());
	}

	@Test
	public void twoStepsTermsScreenShowsItsDialogThatLeadsToTheTerms() {
		Activity a = open(HotspotDisplayGlobalTCTwoStepsActivity.class, null);

		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ctx.getString(R.string.global_tc_app_name), shadowOf(d).getTitle());
		View v = dialogView();
		// The two-step dialog shows the notify text and hides the accept message.
		assertEquals(ctx.getString(R.string.global_tc_notify_text), text(v, R.id.tc_ssid_msg));
		assertEquals(View.GONE, v.findViewById(R.id.tc_accept_msg).getVisibility());
		assertEquals(ctx.getString(R.string.accept), d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(ctx.getString(R.string.decline), d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		// The read-terms text opens the full terms page.
		v.findViewById(R.id.tc_read_terms_msg).performClick();

		assertEquals(DisplayGlobalEULAActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void termsReminderOpensAScreenWhoseAcceptWorksWithoutTheIntro() throws Exception {
		// A running service is needed before the notification manager can post the reminder.
		LicensedService.create();
		HotspotNotificationManager.getInstance().showGlobalEULA();
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		// the tap on the reminder, in a process where the intro never ran
		shadowOf(nm).getNotification(HotspotNotificationManager.GLOBAL_TC_NOTIFICATION_ID).contentIntent.send();
		// Sending the content intent records its activity start, which is then read back.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(HotspotDisplayGlobalTCTwoStepsActivity.class.getName(), started.getComponent().getClassName());
		// Opened with the same intent the reminder carried, without the intro ever having run.
		Activity a = open(HotspotDisplayGlobalTCTwoStepsActivity.class, started);
		// Accept is the positive button of the two-step dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Read from preferences directly; 0 is the fallback if nothing was stored.
		assertEquals(HotspotService.GLOBAL_TC_ACCEPTED, ctx.getSharedPreferences("hotspotservice", 0)
				.getInt(HotspotService.SETTINGS_GLOBAL_TC_ACCEPTED, 0));
		assertEquals(ViewPagerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
