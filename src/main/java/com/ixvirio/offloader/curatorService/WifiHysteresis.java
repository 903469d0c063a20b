package com.ixvirio.offloader.curatorService;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.HysteresisHelper;

import java.util.HashMap;

/**
 * The hysteresis settings of a slider position, from the HysteresisPolicy stop nearest to it. A
 * position the table has no stop for keeps the settings saved before (null when there are none).
 * The save methods store the settings where HysteresisHelper reads them; null removes one.
 */
public class WifiHysteresis {
	private final Context mContext;
	private final HysteresisPolicy mPolicy;

	public WifiHysteresis(Context context, HysteresisPolicy policy) {
		mContext = context;
		mPolicy = policy;
	}

	private String attr(Double position, String name) {
		HashMap<String, String> e = (position == null) ? null : mPolicy.entryFor(position);
		return (e == null) ? null : e.get(name);
	}

	private boolean known(Double position) {
		return position != null && mPolicy.entryFor(position) != null;
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
	}

	private Boolean saved(String key) {
		SharedPreferences sp = prefs();
		return sp.contains(key) ? Boolean.valueOf(sp.getBoolean(key, false)) : null;
	}

	public Boolean hasHysteresis(Double position) {
		if (!known(position)) return saved(HysteresisHelper.KEY_HAS_HYSTERESIS);
		return Boolean.valueOf(attr(position, HysteresisPolicy.ATTR_HAS_HYSTERESIS));
	}

	public Boolean isConfigurable(Double position) {
		if (!known(position)) return saved(HysteresisHelper.KEY_CONFIGURABLE);
		return Boolean.valueOf(attr(position, HysteresisPolicy.ATTR_CONFIGURABLE));
	}

	/** The number of consecutive scans, or null when the stop gives none. */
	public Integer getHysteresis(Double position) {
		if (!known(position)) {
			SharedPreferences sp = prefs();
			return sp.contains(HysteresisHelper.KEY_HYSTERESIS_VALUE)
					? Integer.valueOf(sp.getInt(HysteresisHelper.KEY_HYSTERESIS_VALUE, 0)) : null;
		}
		String v = attr(position, HysteresisPolicy.ATTR_HYSTERESIS);
		try {
			return (v == null) ? null : Integer.valueOf((int) Double.parseDouble(v.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static void saveGetHysteresis(Context context, Integer value) {
		HysteresisHelper.save(context, HysteresisHelper.KEY_HYSTERESIS_VALUE, value);
	}

	public static void saveHasHysteresis(Context context, Boolean value) {
		HysteresisHelper.save(context, HysteresisHelper.KEY_HAS_HYSTERESIS, value);
	}

	public static void saveIsConfigurable(Context context, Boolean value) {
		HysteresisHelper.save(context, HysteresisHelper.KEY_CONFIGURABLE, value);
	}
}
