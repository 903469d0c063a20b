package com.ixvirio.hotspot.bha;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Small helpers for the blackhole avoidance classes.
 */
public final class HiddenSnippets {

	private HiddenSnippets() {
	}

	/**
	 * @return the system WifiManager, taken from the application context so it does not hold on to
	 *         an activity
	 */
	public static WifiManager getWifiManager(Context ctx) {
		return (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}
}
