/*
 * Opens HotspotSettingsActivity and OffloaderSettingsActivity with a created service and checks
 * which preferences each keeps, their summaries, and what tapping help, the home network wizard
 * and the learning-mode box leads to. setUp creates the service and has BoundService answer with a
 * map of uuid and version, which the screens show as summaries. Every test that expects a screen
 * to stay open calls onAllowedCarrier first; settingsCloseOnACarrierNotAllowed leaves it out and
 * expects HotspotSettingsActivity to finish.
 */
package com.ixvirio.offloader.standardDialogs.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvirio.hotspot.BoundService;
import com.ixvirio.hotspot.HotspotPolicy;
import com.ixvirio.hotspot.HotspotService;
import com.ixvirio.hotspot.LicensedService;
import com.ixvirio.offloader.HelpActivity;
import com.ixvirio.offloader.HomeNetworkActivity;
import com.ixvirio.offloader.OffloaderSettingsActivity;
import com.ixvirio.offloader.R;
import com.ixvirio.offloader.standardDialogs.hnd.HNDDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;

/** The settings screen, as the hotspot library shows it and as the Offloader trims it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		LicensedService.create();
		// These two values come back as the ixvirio_uuid and ixvirio_version summaries.
		Map<String, Object> service = new HashMap<String, Object>();
		service.put("uuid", "0123-abcd");
		service.put("version", "5.1.248");
		BoundService.answering(service);
	}

	private static void onAllowedCarrier() {
		// The SIM operator is set before a screen opens, since the settings screens finish when it
		// is missing.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setSimOperator("310260");
	}

	private static PreferenceActivity open(Class<? extends PreferenceActivity> c) {
		PreferenceActivity a = Robolectric.buildActivity(c).setup().get();
		// Idling runs the work the screen posts while opening, before its preferences are read.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/**
	 * Lists only the keys at the top level of the screen; preferences nested inside a category are
	 * not included.
	 */
	private static List<String> keys(PreferenceActivity a) {
		PreferenceScreen screen = a.getPreferenceScreen();
		List<String> keys = new ArrayList<String>();
		for (int i = 0; i < screen.getPreferenceCount(); i++)
			keys.add(screen.getPreference(i).getKey());
		return keys;
	}

	@Test
	public void settingsShowTheServicesIdentityAndTheUserSettings() {
		onAllowedCarrier();

		PreferenceActivity a = open(HotspotSettingsActivity.class);

		// containsAll lets the screen carry further keys without failing the test.
		assertTrue(keys(a).containsAll(Arrays.asList("auto_connect", "notifications_enabled", "ixvirio_help")));
		// The library screen drops About and Terms of service.
		assertNull(a.findPreference("ixvirio_about"));
		assertNull(a.findPreference("terms_of_service"));
		assertEquals("0123-abcd", a.findPreference("ixvirio_uuid").getSummary());
		assertEquals("5.1.248", a.findPreference("ixvirio_version").getSummary());
	}

	@Test
	public void offloaderSettingsShowOnlyHelpAndTheAppsIdentity() {
		onAllowedCarrier();

		PreferenceActivity a = open(OffloaderSettingsActivity.class);

		List<String> keys = keys(a);
		// these two the policy shows when the user may set them, whatever the app's visibility
		keys.removeAll(Arrays.asList("venue_message_pref", "wifi_hotspot_enable_easywifi"));
		// After the two policy-controlled keys are removed, exactly these three remain, in this
		// order.
		assertEquals(Arrays.asList("ixvirio_help", "ixvirio_uuid", "ixvirio_version"), keys);
		assertEquals("5.1.248", a.findPreference("ixvirio_version").getSummary());
	}

	@Test
	public void settingsCloseOnACarrierNotAllowed() {
		// No operator was set, so the screen finishes at once.
		assertTrue(open(HotspotSettingsActivity.class).isFinishing());
	}

	/** Taps the setting; the screen it opens. */
	private static Intent tap(PreferenceActivity a, String key) {
		Preference p = a.findPreference(key);
		// Calls the click listener directly; a preference with no listener throws
		// NullPointerException here.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		// Returns the activity the tap started, or null if it started none.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void helpOpensTheHelpScreenFromBothSettingsScreens() {
		onAllowedCarrier();
		// The same help key is checked on both screens.
		for (Class<? extends PreferenceActivity> settings : Arrays.asList(HotspotSettingsActivity.class,
				OffloaderSettingsActivity.class)) {
			Intent help = tap(open(settings), "ixvirio_help");
			assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		}
		Activity a = Robolectric.buildActivity(HelpActivity.class).setup().get();
		ViewGroup scroll = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		// The help screen shows the help string in the first child of a scrolling container.
		assertEquals(ctx.getString(R.string.help_text), ((TextView) scroll.getChildAt(0)).getText().toString());
	}

	@Test
	public void homeNetworkWizardRunsTheHomeNetworkDialogForTheTappedNetwork() {
		onAllowedCarrier();
		// Tapping the wizard returns its intent, which is later used to build the activity.
		Intent wizard = tap(open(HotspotSettingsActivity.class), "home_network_wizard");
		assertEquals(HomeNetworkActivity.class.getName(), wizard.getComponent().getClassName());
		// The scan results are set before the wizard is built, so it lists them when it opens.
		shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:66", "[ESS]", -40, 2412),
				ShadowScanResult.newInstance("Home", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2412),
				ShadowScanResult.newInstance("Flat", "00:11:22:33:44:77", "[WPA2-PSK-CCMP][ESS]", -60, 2412)));
		HomeNetworkActivity a = Robolectric.buildActivity(HomeNetworkActivity.class, wizard).setup().get();
		ListView list = a.getListView();
		assertEquals(2, list.getAdapter().getCount()); // the open network is not one

		// Position 1 is the second listed secured network, Flat.
		list.performItemClick(null, 1, 1);

		Intent dialog = shadowOf(a).getNextStartedActivity();
		assertEquals(HNDDialog.class.getName(), dialog.getComponent().getClassName());
		assertEquals("466c6174", dialog.getStringExtra("ssid")); // "Flat"
		// The bssid keeps its colon form.
		assertEquals("00:11:22:33:44:77", dialog.getStringExtra("bssid"));
		// The recorded intent is built into the dialog by hand, as Robolectric does not start
		// activities itself.
		Robolectric.buildActivity(HNDDialog.class, dialog).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After yes, the password field shows in the latest dialog.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.hotspot_etEnterPassword).isShown());
	}

	@Test
	public void evalLearningModeBoxShowsAndTogglesItsOwnSetting() {
		onAllowedCarrier();
		// The policy of the running service, whose values the box reads and writes.
		HotspotPolicy policy = HotspotService.getInstance().getHotspotPolicy();
		policy.setValueBoolean("eval-learning-mode", true);
		policy.setValueBoolean("net-detect-enabled", false);
		// The values are set before the screen opens, so the box starts from them.
		PreferenceActivity a = open(HotspotSettingsActivity.class);
		CheckBoxPreference box = (CheckBoxPreference) a.findPreference("eval_learning_mode");
		assertTrue(box.isChecked());

		// The tap goes through the box's own listener, which clears both the policy value and the
		// check mark.
		tap(a, "eval_learning_mode");

		assertFalse(policy.getValueBoolean("eval-learning-mode"));
		assertFalse(box.isChecked());
	}
}
