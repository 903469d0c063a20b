package com.flurry.android;

import android.content.Context;
import android.location.Criteria;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK, which can't be had here: only the members that
 * FlurryHotspotAnalytics calls. Nothing is sent anywhere; events go to the Android log while
 * logging is on.
 */
public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";
	private static boolean sLogEnabled = true;

	private FlurryAgent() {
	}

	public static void init(Context context, String apiKey) {
		log("init");
	}

	public static void setLocationCriteria(Criteria criteria) {
	}

	public static void setLogEnabled(boolean enabled) {
		sLogEnabled = enabled;
	}

	public static void onStartSession(Context context) {
		log("session started");
	}

	public static void onEndSession(Context context) {
		log("session ended");
	}

	public static void logEvent(String event) {
		log("event " + event);
	}

	public static void logEvent(String event, Map<String, String> parameters) {
		log("event " + event + " " + parameters);
	}

	public static void logEvent(String event, Map<String, String> parameters, boolean timed) {
		log("event " + event + " " + parameters + (timed ? " (timed)" : ""));
	}

	public static void endTimedEvent(String event) {
		log("end of timed event " + event);
	}

	private static void log(String message) {
		if (sLogEnabled) Log.i(TAG, message);
	}
}
