package com.ixvirio.hotspot;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

/**
 * Key/value store for the aggregate report. Values are kept in their own preferences file, so
 * every instance (the service's, the settings screens') adds to the same report until the service
 * sends it as the X-DS-AGGREGATE header and clears it.
 */
public class AnalyticsReporter {
	private static final String TAG = "AnalyticsReporter";
	/** Preferences file that holds only the report's values. */
	static final String PREFS_NAME = "analyticsreporter";
	private static final Object LOCK = new Object();

	private final SharedPreferences mPrefs;

	public AnalyticsReporter(Context context) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** Sets key to value, replacing any earlier value. */
	public void setValue(String key, long value) {
		synchronized (LOCK) {
			mPrefs.edit().putLong(key, value).commit();
		}
	}

	/** Adds one to key; an absent key counts as 0. */
	public void incValue(String key) {
		synchronized (LOCK) {
			mPrefs.edit().putLong(key, mPrefs.getLong(key, 0L) + 1).commit();
		}
	}

	/** Sets each absent key to 0; keys that hold a value keep it. */
	public void setToZeroIfNotPresent(String... keys) {
		synchronized (LOCK) {
			SharedPreferences.Editor e = mPrefs.edit();
			for (String key : keys) {
				if (!mPrefs.contains(key)) e.putLong(key, 0L);
			}
			e.commit();
		}
	}

	/**
	 * Records a settings change made by the user: the setting's key holds 1 when it was turned on
	 * and 0 when it was turned off.
	 */
	public void settingPressed(String key, boolean enabled) {
		Hotspot.hotspotLog(TAG, "settingPressed " + key + "=" + enabled);
		setValue(key, enabled ? 1L : 0L);
	}

	/** The values as one JSON object, keys in sorted order, e.g. {"mode":1,"qosw":3}. */
	public String getJSON() {
		JSONObject json = new JSONObject();
		synchronized (LOCK) {
			for (Map.Entry<String, ?> e : new TreeMap<String, Object>(mPrefs.getAll()).entrySet()) {
				try {
					json.put(e.getKey(), e.getValue());
				} catch (JSONException ex) {
					Hotspot.hotspotLog(TAG, "getJSON: " + ex);
				}
			}
		}
		return json.toString();
	}

	/** Removes every value, after the report has been accepted. */
	public void clear() {
		synchronized (LOCK) {
			mPrefs.edit().clear().commit();
		}
	}
}
