/*
 * Builds its settings screen in code rather than from XML, bound to the "hotspotservice"
 * preferences. Unchecking the warning is reported to AnalyticsReporter and also removes any
 * warning currently posted. Clicking the clear entry empties BlackholeDB.
 */
package com.ixvirio.hotspot.bha;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.ixvirio.hotspot.AnalyticsReporter;
import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.HotspotSettings;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

/**
 * Settings screen for blackhole avoidance, opened from HotspotSettings.showBhaActivity: whether
 * the warning is shown (kept in the "hotspotservice" preferences, where Blackhole reads it) and a
 * button that forgets the choices remembered for networks.
 */
public class BlackholeSettingsActivity extends PreferenceActivity
		implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	private static final String TAG = "BlackholeSettingsActivity";

	private AnalyticsReporter mAnalyticsReporter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before the preferences are created so the checkbox reads and writes the
		// file Blackhole.warningAllowed checks, not the default preferences.
		getPreferenceManager().setSharedPreferencesName("hotspotservice");
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);

		CheckBoxPreference warn = new CheckBoxPreference(this);
		warn.setKey(HotspotSettings.KEY_BLACKHOLE_NOTIFICATION_ENABLED);
		warn.setTitle(ResourceHelper.getString(this, "blackhole_notification_enabled_title"));
		// True matches the fallback in Blackhole.warningAllowed, so an unset key means the warning
		// is shown in both places.
		warn.setDefaultValue(true);
		warn.setOnPreferenceChangeListener(this);
		screen.addPreference(warn);

		Preference clear = new Preference(this);
		clear.setKey(HotspotSettings.KEY_BLACKHOLE_CLEAR_SIGNIN);
		clear.setTitle(ResourceHelper.getString(this, "blackhole_clear_signin_title"));
		clear.setOnPreferenceClickListener(this);
		screen.addPreference(clear);

		setPreferenceScreen(screen);
		mAnalyticsReporter = new AnalyticsReporter(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The cast holds because only the checkbox registers this listener, and it passes a
		// Boolean.
		boolean enabled = ((Boolean) newValue).booleanValue();
		Hotspot.hotspotLog(TAG, "onPreferenceChange: " + preference.getKey() + ",value=" + enabled);
		mAnalyticsReporter.settingPressed(preference.getKey(), enabled);
		// Turning the warning off also removes one on show.
		if (!enabled)
			Blackhole.getInstance().hideNotification();
		// Returning true lets the checkbox store the new value.
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// A null SSID with OP_DELETE removes every row, so n is the number of networks forgotten,
		// for example 3 when three had a stored choice.
		int n = new BlackholeDB(this).manipulateBlackholeDB(null, 0, BlackholeDB.OP_DELETE);
		Hotspot.hotspotLog(TAG, "Forgot the choices for " + n + " networks");
		return true;
	}
}
