package com.ixvirio.meter.controller;

import android.util.Log;

/**
 * Debug logger of the data meter, writing to logcat under the tag it was created with.
 */
public class DBLogger {

	private final String tag;

	private DBLogger(String tag) {
		this.tag = tag;
	}

	public static DBLogger getLogger(String tag) {
		return new DBLogger(tag);
	}

	public void d(String msg) {
		Log.d(tag, msg);
	}
}
