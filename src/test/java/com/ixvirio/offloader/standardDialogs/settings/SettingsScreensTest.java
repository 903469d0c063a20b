package com.ixvirio.offloader.standardDialogs.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;

import com.ixvirio.hotspot.BoundService;
import com.ixvirio.hotspot.LicensedService;
import com.ixvirio.offloader.OffloaderSettingsActivity;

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

/** The settings screen, as the hotspot library shows it and as the Offloader trims it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		LicensedService.create();
		Map<String, Object> service = new HashMap<String, Object>();
		service.put("uuid", "0123-abcd");
		service.put("version", "5.1.248");
		BoundService.answering(service);
	}

	private static void onAllowedCarrier() {
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setSimOperator("310260");
	}

	private static PreferenceActivity open(Class<? extends PreferenceActivity> c) {
		PreferenceActivity a = Robolectric.buildActivity(c).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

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

		assertTrue(keys(a).containsAll(Arrays.asList("auto_connect", "notifications_enabled", "ixvirio_help")));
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
		assertEquals(Arrays.asList("ixvirio_help", "ixvirio_uuid", "ixvirio_version"), keys);
		assertEquals("5.1.248", a.findPreference("ixvirio_version").getSummary());
	}

	@Test
	public void settingsCloseOnACarrierNotAllowed() {
		assertTrue(open(HotspotSettingsActivity.class).isFinishing());
	}
}
