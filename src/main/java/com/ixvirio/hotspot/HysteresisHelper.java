package com.ixvirio.hotspot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * The Wi-Fi hysteresis the service applies: how many consecutive scans must see an access point
 * before the scan list offers it for connection ("scan-list-hysteresis-valid-limit"). The slider
 * position decides it (CuratorService saves the settings for the position and broadcasts
 * HYSTERESIS_UPDATE, which handleHysteresisState takes in); where the position allows it, the
 * user's settings choice (overrideHysteresis) replaces the slider's on/off. With hysteresis the
 * limit is the position's hysteresis value, without it one scan is enough. The
 * IntelligentNetworkManager hands the limit to the policy.
 * <p>
 * The settings live in the "hotspotservice" preferences, so the screens and the service see the
 * same values.
 */
public class HysteresisHelper {
	private static final String TAG = "HysteresisHelper";
	static final String PREFS = "hotspotservice";
	/** Preferences keys; WifiHysteresis saves the slider's settings under the first three. */
	public static final String KEY_HAS_HYSTERESIS = "wifi-hysteresis-has";
	public static final String KEY_HYSTERESIS_VALUE = "wifi-hysteresis-value";
	public static final String KEY_CONFIGURABLE = "wifi-hysteresis-configurable";
	public static final String KEY_USER_OVERRIDE = "wifi-hysteresis-user";

	/** Extras of com.ixvirio.hotspot.hotspotService.action.HYSTERESIS_UPDATE (CuratorService). */
	static final String EXTRA_HAS_HYSTERESIS = "com.ixvirio.offloader.curatorService.extra.HAS_HYSTERESIS";
	static final String EXTRA_HYSTERESIS_VALUE = "com.ixvirio.offloader.curatorService.extra.HYSTERESIS_VALUE";
	static final String EXTRA_OVERRIDE_ALLOWED = "com.ixvirio.offloader.curatorService.extra.OVERRIDE_ALLOWED";

	/** The scan limit used when hysteresis is off. */
	static final int NO_HYSTERESIS_LIMIT = 1;

	private static SharedPreferences prefs(Context c) {
		return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** Stores value under key, or removes the key for null. */
	public static void save(Context c, String key, Object value) {
		SharedPreferences.Editor e = prefs(c).edit();
		if (value == null) e.remove(key);
		else if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
		else e.putInt(key, ((Number) value).intValue());
		e.commit();
	}

	private static Boolean getBoolean(SharedPreferences sp, String key) {
		return sp.contains(key) ? Boolean.valueOf(sp.getBoolean(key, false)) : null;
	}

	/**
	 * Takes in the settings for the slider position (HAS_HYSTERESIS, HYSTERESIS_VALUE,
	 * OVERRIDE_ALLOWED); an absent extra clears its setting. The next scan uses the new limit.
	 */
	public static void handleHysteresisState(Intent intent) {
		HotspotService hs = HotspotService.getInstance();
		Bundle b = intent.getExtras();
		if (hs == null || b == null) return;
		Context c = hs.getContext();
		Object has = b.get(EXTRA_HAS_HYSTERESIS);
		Object value = b.get(EXTRA_HYSTERESIS_VALUE);
		Object allowed = b.get(EXTRA_OVERRIDE_ALLOWED);
		save(c, KEY_HAS_HYSTERESIS, has instanceof Boolean ? has : null);
		save(c, KEY_HYSTERESIS_VALUE, value instanceof Number ? value : null);
		save(c, KEY_CONFIGURABLE, allowed instanceof Boolean ? allowed : null);
		Hotspot.hotspotLog(TAG, "hysteresis has=" + has + " value=" + value + " configurable=" + allowed
				+ " -> scan limit " + getValidScanLimit(c));
	}

	/** The user's choice from the settings: true turns hysteresis on, false off. */
	public static void overrideHysteresis(Context context, boolean on) {
		Hotspot.hotspotLog(TAG, "user hysteresis " + on);
		save(context, KEY_USER_OVERRIDE, on);
	}

	/** Whether the user may choose; defaultValue while no slider setting is known. */
	public static boolean isConfigurable(Context context, Boolean defaultValue) {
		Boolean b = getBoolean(prefs(context), KEY_CONFIGURABLE);
		return (b != null) ? b : (defaultValue != null && defaultValue);
	}

	/**
	 * Whether hysteresis is on: the user's choice where the position is configurable, else the
	 * slider's setting; defaultValue while neither is known.
	 */
	public static boolean hasHysteresis(Context context, boolean defaultValue) {
		Boolean b = effectiveHasHysteresis(prefs(context));
		return (b != null) ? b : defaultValue;
	}

	private static Boolean effectiveHasHysteresis(SharedPreferences sp) {
		Boolean user = getBoolean(sp, KEY_USER_OVERRIDE);
		if (user != null && Boolean.TRUE.equals(getBoolean(sp, KEY_CONFIGURABLE))) return user;
		return getBoolean(sp, KEY_HAS_HYSTERESIS);
	}

	/**
	 * The scan limit the settings give: the hysteresis value when hysteresis is on, 1 when it is
	 * off; null while nothing is known or hysteresis is on without a value, so the policy's own
	 * limit applies.
	 */
	public static Integer getValidScanLimit(Context context) {
		SharedPreferences sp = prefs(context);
		Boolean has = effectiveHasHysteresis(sp);
		if (has == null) return null;
		if (!has) return NO_HYSTERESIS_LIMIT;
		int value = sp.getInt(KEY_HYSTERESIS_VALUE, 0);
		return (value > 0) ? Integer.valueOf(value) : null;
	}
}
