/*
 * Drives the data usage screen, the hotspot usage screen and the diagnostic tool's tab activities
 * under Robolectric, and checks what each one shows from counters in shared preferences and from
 * broadcasts. show() builds a usage screen, waits for its first refresh, writes known counters,
 * sends the screen's status broadcast and runs the main looper so the redraw happens before any
 * assertion. page() builds one diagnostic tab activity on its own and reads the text at the bottom
 * of its layout. setUp resets the service state before each test, and tearDown winds down any
 * screen a test kept.
 */
package com.ixvirio.offloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixvirio.hotspot.BoundService;
import com.ixvirio.hotspot.LicensedService;

import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTabHost;

/** The two usage screens and the diagnostic tool with its tabs. */
@RunWith(RobolectricTestRunner.class)
public class UsageScreensTest {
	/**
	 * Preferences are written and broadcasts sent through this application context, which is the
	 * same one the Robolectric-built screens get.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Kept so tearDown can stop the refresh timer of whichever screen a test opened; it stays null
	 * in tests that build their activities without it.
	 */
	private ActivityController<? extends Activity> screen;

	@Before
	public void setUp() throws Exception {
		// The reset comes before the resources are loaded, so every test starts from the same
		// service state.
		LicensedService.reset();
		HotspotResources.init(ctx);
	}

	/** Stops the refresh timer of the usage screen. */
	@After
	public void tearDown() {
		// The null check matters because several tests never assign screen; pause, stop and
		// destroy follow the lifecycle order the controller expects.
		if (screen != null)
			screen.pause().stop().destroy();
	}

	/**
	 * Opens a usage screen and, once its timer has taken the device's own counters, has it show
	 * these, as the service's broadcast makes it: 3000 bytes received on Wi-Fi and 1000 on the
	 * cellular network, 7 Wi-Fi sessions.
	 */
	private Activity show(Class<? extends Activity> c, String action, Predicate<Activity> refreshed) {
		screen = Robolectric.buildActivity(c).setup();
		// The predicate runs against the live activity until its first refresh has happened, and
		// only after that are the counters below written and announced.
		BoundService.until(() -> refreshed.test(screen.get()));
		// The transmit counters are zero, so only received bytes count; commit() stores
		// synchronously, so the values are in place before the broadcast is sent.
		ctx.getSharedPreferences("offload-bundle", 0).edit().putLong("wifi-data-rx", 3000).putLong("wifi-data-tx", 0)
				.putLong("mobile-data-rx", 1000).putLong("mobile-data-tx", 0).commit();
		ctx.getSharedPreferences("hotspotservice", 0).edit().putInt("wifi-connection-count", 7).commit();
		// Each screen listens for its own action string, which the caller passes in.
		ctx.sendBroadcast(new Intent(action));
		// Idling the main looper delivers the broadcast and runs the redraw it causes before the
		// views are read.
		shadowOf(Looper.getMainLooper()).idle();
		return screen.get();
	}

	/**
	 * Throws ClassCastException if the id does not belong to a TextView.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void dataUsageScreenShowsTheCounters() {
		// A non-empty timestamp is taken as the sign that the first refresh has run.
		Activity a = show(DataUsageScreenActivity.class, "com.ixvirio.hotspot.HOTSPOT_STATUS",
				s -> text(s, R.id.timestamp).length() > 0);

		String percent = " " + a.getString(R.string.data_usage_screen_percent);
		assertEquals(a.getString(R.string.data_usage_screen_data_usage) + " (KB)", text(a, R.id.data_usage));
		// 3000 bytes / 1024 = 2.9296 KB, shown as 2.93.
		assertEquals("2.93", text(a, R.id.data_usage_wifi_received));
		// 3000 bytes on Wi-Fi out of 3000 + 1000 received in total is 75, followed by a space and
		// the percent string.
		assertEquals("75" + percent, text(a, R.id.data_usage_offload_received));
		// The label and the session count are joined with no separator.
		assertEquals(a.getString(R.string.data_usage_screen_total_wifi_sessions) + "7", text(a, R.id.total_wifi_sessions));
		assertTrue(text(a, R.id.timestamp).startsWith(a.getString(R.string.since)));
	}

	@Test
	public void hotspotUsageScreenFillsItsPage() {
		// The wait ends once the WebView has been given HTML to load.
		Activity a = show(HotspotUsageScreenActivity.class, "com.ixvirio.hotspot.HotspotService.CurrentQosScore",
				s -> shadowOf((WebView) s.findViewById(R.id.offload_webview)).getLastLoadData() != null);

		String page = shadowOf((WebView) a.findViewById(R.id.offload_webview)).getLastLoadData().data;
		// The page itself is the failure message, so a failing run prints the whole HTML that
		// still contains "[[".
		assertFalse(page, page.contains("[["));
		assertTrue(page.contains("<td>2.93</td>"));
		assertTrue(page.contains(a.getString(R.string.total_wifi_sessions) + ": 7"));
		// The test sets no QoS score, so the expected value is zero with three decimals.
		assertTrue(page.contains(a.getString(R.string.qos_score) + " = 0.000"));
	}

	/**
	 * Returns the activity class named by the intent behind the tab with this tag.
	 */
	private static String tab(ShadowTabHost host, String tag) {
		return shadowOf(host.getSpecByTag(tag)).getContentAsIntent().getComponent().getClassName();
	}

	/**
	 * Builds the tab activity outside the TabHost, so it must open on its own.
	 */
	private static String page(Class<? extends Activity> tab) {
		Activity a = Robolectric.buildActivity(tab).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Assumes a layout in which the content's first child is a LinearLayout whose last child
		// is a ScrollView that wraps the text.
		LinearLayout layout = (LinearLayout) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		ScrollView scroll = (ScrollView) layout.getChildAt(layout.getChildCount() - 1);
		return ((TextView) scroll.getChildAt(0)).getText().toString();
	}

	@Test
	public void diagToolHasItsSixTabsAndOpensOnTheDevice() {
		TabHost tabs = (TabHost) ScreensTest.open(DiagToolActivity.class).findViewById(android.R.id.tabhost);
		ShadowTabHost host = shadowOf(tabs);
		// The Info tab is the one selected when the tool opens.
		assertEquals("Inf", tabs.getCurrentTabTag());
		assertEquals(DiagToolActivity.InfoActivity.class.getName(), tab(host, "Inf"));
		assertEquals(DiagToolActivity.ABCActivity.class.getName(), tab(host, "ABC"));
		assertEquals(DiagToolActivity.HistoryActivity.class.getName(), tab(host, "Hist"));
		assertEquals(DiagToolActivity.SchedulerViewActivity.class.getName(), tab(host, "Scd"));
		assertEquals(DiagToolActivity.LogViewActivity.class.getName(), tab(host, "Log"));
		assertEquals(DiagToolActivity.ValidationViewActivity.class.getName(), tab(host, "Val"));

		// the Info tab shows the device page: an LTE phone with its last signal report
		shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		// A sticky broadcast stays stored, so the Info activity built after it still receives the
		// LTE signal report when it registers.
		ctx.sendStickyBroadcast(new Intent("android.intent.action.SIG_STR").putExtra("LteRsrp", -95));
		String device = page(DiagToolActivity.InfoActivity.class);
		assertTrue(device, device.contains("Device: " + Build.MODEL));
		assertTrue(device, device.contains("Is LTE: true"));
		assertTrue(device, device.contains("Signal Strength (LteRsrp): -95"));
	}

	@Test
	public void diagSchedulerTabShowsTheServicesScheduler() throws Exception {
		// Creates the service first, so the scheduler tab has a running scheduler to describe.
		LicensedService.create();
		String scheduler = page(DiagToolActivity.SchedulerViewActivity.class);
		assertTrue(scheduler, scheduler.contains("Frequency: 60 secs"));
		assertTrue(scheduler, scheduler.contains("Tasks Scheduled:"));
	}

	@Test
	public void diagRunNowWithoutTheServiceLeavesTheAbcButtonsUsable() {
		// No service is created in this test (setUp only resets it), which is the case this test
		// covers.
		screen = Robolectric.buildActivity(DiagToolActivity.ABCActivity.class).setup();
		ViewGroup content = (ViewGroup) screen.get().findViewById(android.R.id.content);
		// The button row is the first child of the content's first child; Run Now sits at index 0.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals("Run Now", ((TextView) buttons.getChildAt(0)).getText().toString());

		buttons.getChildAt(0).performClick();

		for (int i = 0; i < 3; i++) // Run Now, Blacklist, Clear BL
			assertTrue(buttons.getChildAt(i).isEnabled());
	}
}
