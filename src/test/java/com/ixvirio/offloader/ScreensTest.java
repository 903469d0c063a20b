/*
 * Opens the pager with its landing and slider pages, and the two evaluation fragments, under
 * Robolectric, and checks their views against the app's strings, colours and layouts. Each test
 * resets LicensedService and initialises the resources. Tests that need the engine create a
 * service first and set its state (network type, preference, scan list or log file) before the
 * screen is built. open and host build a screen, idle the main looper and return it, so the views
 * are complete when the assertions read them; AccountScreensTest uses open as well.
 */
package com.ixvirio.offloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import com.ixvirio.EvalContentProvider.EvalProviderHelper;
import com.ixvirio.hotspot.HotspotService;
import com.ixvirio.hotspot.LicensedService;
import com.ixvirio.offloader.fragments.EvalActivityFragment;
import com.ixvirio.offloader.fragments.EvalStatusFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

/** The pager with its pages (landing and slider), and the two evaluation pages. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		LicensedService.reset();
		HotspotResources.init(ctx);
	}

	/**
	 * Builds the activity through create, start and resume, then idles the main looper so that
	 * posted work has run before the caller reads views.
	 */
	static <T extends Activity> T open(Class<T> c) {
		T a = Robolectric.buildActivity(c).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	static String text(View v, int id) {
		// The id must name a TextView in v; a missing id throws a NullPointerException and another
		// view type throws a ClassCastException.
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Hosts the fragment in a plain FragmentActivity's content view. executePendingTransactions
	 * applies the commit at once, so the fragment's view exists when getView() is called.
	 */
	private static View host(Fragment f) {
		FragmentActivity a = open(FragmentActivity.class);
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		a.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		return f.getView();
	}

	private String button(View page, int i) {
		// Buttons are the children of slider_buttons in order, with index 0 first.
		return ((TextView) ((ViewGroup) page.findViewById(R.id.slider_buttons)).getChildAt(i)).getText().toString();
	}

	@Test
	public void pagerOpensOnTheLandingPageWithTheSliderBesideIt() {
		// no service to bind: the slider shows its modes but can't be moved
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(ctx, HotspotService.class));
		// Views are looked up from the decor view, so the landing page and the slider page beside
		// it are both searched.
		View a = open(ViewPagerActivity.class).getWindow().getDecorView();

		ViewPager pager = (ViewPager) a.findViewById(R.id.view_pager);
		// meter_page names no class, so the pages from it on are dropped
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		assertEquals(ctx.getString(R.string.offloader_static_screen_msg), text(a, R.id.offloader_static_screen_text));
		// On page 0 there is nothing to the left, so only the right arrow shows.
		assertEquals(View.GONE, a.findViewById(R.id.vpi_left_arrow).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.vpi_right_arrow).getVisibility());

		ViewGroup buttons = (ViewGroup) a.findViewById(R.id.slider_buttons);
		// Without a service there are two modes, and best performance, at index 1, is the selected
		// one.
		assertEquals(2, buttons.getChildCount());
		assertEquals(ctx.getString(R.string.slider_prefer_wifi_text), button(a, 0));
		assertEquals(ctx.getString(R.string.slider_best_performance_text), button(a, 1));
		assertTrue(buttons.getChildAt(1).isSelected());
		assertFalse(a.findViewById(R.id.slider_seekbar).isEnabled());
		assertFalse(a.findViewById(R.id.slider_checkbox).isEnabled());
		TextView shown = (TextView) ((TextSwitcher) a.findViewById(R.id.slider_description)).getCurrentView();
		// The description shown is the mode's text with the read-more message appended.
		assertEquals(ctx.getString(R.string.slider_description_best_performance) + ctx.getString(R.string.slider_read_more_msg),
				shown.getText().toString());
	}

	@Test
	public void landingPageLeavesAMenuItemItDoesNotOwnUnhandled() {
		ViewPagerActivity a = open(ViewPagerActivity.class);
		// clickMenuItem returns false when the activity does not handle the item, here the id
		// Menu.FIRST + 100.
		assertFalse(shadowOf(a).clickMenuItem(Menu.FIRST + 100));
	}

	@Test
	public void sliderOnLteShowsThreeModesAtTheServicesPreference() throws Exception {
		HotspotService service = LicensedService.create();
		// LTE together with auto-connect adds a third mode, prefer LTE, enables the seek bar and
		// leaves the checkbox ticked.
		shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		service.setAutoConnectEnabled(true);

		View a = open(ViewPagerActivity.class).getWindow().getDecorView();

		assertEquals(3, ((ViewGroup) a.findViewById(R.id.slider_buttons)).getChildCount());
		assertEquals(ctx.getString(R.string.slider_prefer_lte_text), button(a, 2));
		assertTrue(a.findViewById(R.id.slider_seekbar).isEnabled());
		// the policy's default, balanced: the middle of three stops
		assertEquals(50, ((SeekBar) a.findViewById(R.id.slider_seekbar)).getProgress());
		assertTrue(((CheckBox) a.findViewById(R.id.slider_checkbox)).isChecked());
	}

	@Test
	public void evalStatusPageShowsTheLatestStatusInItsRows() {
		// A single Wi-Fi stats event with no service created. The page must show its quality as
		// high, the general row as initializing with its progress bar visible, mobile as inactive,
		// and an empty scan list.
		EvalProviderHelper.addWifiStatsEvent(ctx, System.currentTimeMillis(), "Cafe", 0.8, 1000, 0.5, true, true);

		View v = host(new EvalStatusFragment());

		View general = v.findViewById(R.id.eval_general_status);
		assertEquals(ctx.getString(R.string.eval_label_initializing), text(general, R.id.eval_list_view_title));
		assertEquals(View.VISIBLE, general.findViewById(R.id.eval_list_view_progress_bar).getVisibility());
		View wifi = v.findViewById(R.id.eval_wifi_status);
		assertEquals(ctx.getString(R.string.eval_label_wifi), text(wifi, R.id.eval_list_view_label));
		assertEquals(ctx.getString(R.string.eval_label_quality) + ": " + ctx.getString(R.string.eval_label_high),
				text(wifi, R.id.eval_list_view_line1));
		assertEquals(ctx.getString(R.string.eval_label_inactive),
				text(v.findViewById(R.id.eval_mobile_status), R.id.eval_list_view_connection));
		assertEquals(0, ((ListView) v.findViewById(R.id.eval_scan_list)).getCount());
	}

	@Test
	public void evalStatusScanListShowsEachNetworksStatusUnderItsName() throws Exception {
		HotspotService service = LicensedService.create();
		List<ScanResult> scan = Arrays.asList(ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:66", "[ESS]", -40, 2412));
		// The same scan is fed as many times as the policy's scan-list-hysteresis-valid-limit, so
		// the network is expected to appear as a row.
		for (int i = 0; i < service.getHotspotPolicy().getValueInteger("scan-list-hysteresis-valid-limit"); i++)
			service.getScanList().update(scan);

		ListView list = (ListView) host(new EvalStatusFragment()).findViewById(R.id.eval_scan_list);
		// getView with a null convertView builds row 0 straight from the adapter, without laying
		// out the list.
		View row = list.getAdapter().getView(0, null, list);

		assertEquals("Cafe", text(row, R.id.eval_scanlist_view_title));
		// The status lines are joined with a newline, first whether the network is in the CVN,
		// then its security.
		assertEquals("Not in the CVN\nOpen", text(row, R.id.eval_scanlist_view_status));
		assertTrue(text(row, R.id.eval_scanlist_view_detail).startsWith("First seen "));
	}

	@Test
	public void evalStatusPageColoursTheGeneralRowByThePreference() throws Exception {
		HotspotService service = LicensedService.create();
		EvalProviderHelper.addWifiStatsEvent(ctx, System.currentTimeMillis(), "Cafe", 0.8, 1000, 0.1, true, true);
		double[] prefs = { 0.9, 0.5 }; // mobile, balanced
		int[] colours = { R.color.eval_mobile, R.color.eval_balanced };
		for (int i = 0; i < prefs.length; i++) {
			// Each preference gets a freshly hosted page, so the colour reflects the value just
			// set: 0.9 must give the mobile colour and 0.5 the balanced one.
			service.getIntelligentNetworkManager().setConnectivityPreference(prefs[i]);
			View general = host(new EvalStatusFragment()).findViewById(R.id.eval_general_status);
			assertEquals(ctx.getColor(colours[i]),
					((TextView) general.findViewById(R.id.eval_list_view_connection)).getCurrentTextColor());
		}
	}

	/** Upload logs mails the engine and eval logs zipped; with one missing it mails nothing and says so. */
	@Test
	public void evalActivityPageUploadMailsTheLogsOnlyWhenBothAreZipped() throws Exception {
		HotspotService service = LicensedService.create();
		// AsyncTask work runs on the calling thread, so zipping and mailing finish within
		// clickMenuItem and the idle after it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		File root = Environment.getExternalStorageDirectory();
		// The engine log is written and the eval log removed, so the first upload has one file
		// missing and must send nothing.
		Files.write(new File(root, service.getLogFileName()).toPath(), "engine".getBytes());
		new File(root, "ds_eval_mode.txt").delete();
		EvalActivityFragment page = new EvalActivityFragment();
		host(page);

		// Menu.FIRST + 1 is the page's upload-logs item.
		shadowOf(page.getActivity()).clickMenuItem(Menu.FIRST + 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(page.getActivity()).getNextStartedActivity());
		assertEquals("Logs not sent!", ShadowToast.getTextOfLatestToast());

		Files.write(new File(root, "ds_eval_mode.txt").toPath(), "eval".getBytes());
		shadowOf(page.getActivity()).clickMenuItem(Menu.FIRST + 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The started activity wraps the mail intent in EXTRA_INTENT; its stream is the zip, which
		// must hold both logs.
		Intent mail = shadowOf(page.getActivity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(2, new ZipFile(zip.getPath()).size());
	}

	@Test
	public void evalActivityPageListsTheHistory() throws Exception {
		LicensedService.create(); // its rows name the preference through the service
		// One decision event; its title, reason and network name fill the row, and the connection
		// column must show the Wi-Fi text.
		EvalProviderHelper.addDecisionEvent(ctx, System.currentTimeMillis(), "Wi-Fi chosen", "Better quality", "Cafe", 0.1, true);

		ListView list = (ListView) host(new EvalActivityFragment()).findViewById(R.id.eval_history_list);

		assertEquals(1, list.getCount());
		View row = list.getChildAt(0);
		assertEquals("Wi-Fi chosen", text(row, R.id.eval_list_view_title));
		assertEquals("Better quality", text(row, R.id.eval_list_view_line1));
		assertEquals("Cafe", text(row, R.id.eval_list_view_detail2));
		assertEquals(ctx.getString(R.string.eval_wifi_text), text(row, R.id.eval_list_view_connection));
	}
}
