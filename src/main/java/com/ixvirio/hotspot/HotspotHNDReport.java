package com.ixvirio.hotspot;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counters of the home network detection (HND) for the aggregate report, and the network last
 * added through the HND, whose first connection is counted as "hnd-connections". Everything is
 * kept in the "hotspotservice" preferences; the counter names are the preference keys and the
 * aggregate report keys.
 */
public class HotspotHNDReport {
	private static final String TAG = "HotspotHNDReport";

	private static final String[] COUNTERS = { "hnd-connections", "yes-tapped", "no-tapped", "later-tapped",
			"notification-tapped" };
	private static final String PREF_HND_SSID = "hnd-ssid";
	private static final String PREF_HND_BSSID = "hnd-bssid";

	/** The counter values last put into the aggregate report, or null if none since the last clear. */
	private static int[] sReported;

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
	}

	public static synchronized void incCounter(Context context, String counter) {
		SharedPreferences sp = prefs(context);
		int value = sp.getInt(counter, 0) + 1;
		sp.edit().putInt(counter, value).commit();
		Hotspot.hotspotLog(TAG, "X-HND-Reporting " + counter + " = " + value);
	}

	/** Remembers the network the user has just added through the HND (hex SSID). */
	public static void addNetwork(Context context, String hexSsid, String bssid) {
		prefs(context).edit().putString(PREF_HND_SSID, hexSsid).putString(PREF_HND_BSSID, bssid).commit();
	}

	/** The hex SSID of the network added through the HND, or null. */
	public static String getHndSsid(Context context) {
		return prefs(context).getString(PREF_HND_SSID, null);
	}

	public static void clearNetwork(Context context) {
		prefs(context).edit().remove(PREF_HND_SSID).remove(PREF_HND_BSSID).commit();
	}

	/** Takes the reported values off the counters, once the aggregate report holding them has been accepted. */
	public static synchronized void clearHndCounters(Context context) {
		SharedPreferences sp = prefs(context);
		SharedPreferences.Editor editor = sp.edit();
		for (int i = 0; i < COUNTERS.length; i++) {
			int left = (sReported != null) ? sp.getInt(COUNTERS[i], 0) - sReported[i] : 0;
			if (left > 0) {
				editor.putInt(COUNTERS[i], left);
			} else {
				editor.remove(COUNTERS[i]);
			}
		}
		sReported = null;
		editor.commit();
	}

	/** Puts the counters into the service's aggregate report. */
	public static void updateHndAggregateReport(Context context) {
		HotspotService service = HotspotService.getInstance();
		AnalyticsReporter reporter = (service != null) ? service.getAnalyticsReporter() : null;
		if (reporter == null) {
			return;
		}
		SharedPreferences sp = prefs(context);
		int[] reported = new int[COUNTERS.length];
		synchronized (HotspotHNDReport.class) {
			for (int i = 0; i < COUNTERS.length; i++) {
				reported[i] = sp.getInt(COUNTERS[i], 0);
			}
			sReported = reported;
		}
		for (int i = 0; i < COUNTERS.length; i++) {
			reporter.setValue(COUNTERS[i], reported[i]);
		}
	}
}
