package com.ixvirio.hotspot;

import java.util.Locale;

/**
 * Keeps the latest switch between Wi-Fi and mobile in each direction, for the login's switch
 * headers (X-DS-SWITCHM for the switch to mobile, X-DS-SWITCHW for the switch to Wi-Fi). A report
 * reads "reason=RECONNECT,time=1700000000,cpref=0.50,wqos=0.620,mqos=0.400": why, when (epoch
 * seconds), the connectivity preference and the Wi-Fi and mobile QoS scores at that moment.
 * Getting a report hands it over, so each switch is reported once.
 */
public class SwitchReporter {
	private static final String TAG = "SwitchReporter";

	public enum Switch { TO_MOBILE, TO_WIFI }

	public enum Reason { OS_DISCONNECT, RECONNECT, LOGIN_FAILURE, REMEMBERED_NETWORK }

	private final IntelligentNetworkManager mManager;
	private String mLastReportLte = null;
	private String mLastReportWiFi = null;

	SwitchReporter(IntelligentNetworkManager manager) {
		mManager = manager;
	}

	/** Records a switch, replacing the earlier unreported one in the same direction. */
	public synchronized void recordEvent(Switch to, Reason reason) {
		String report = String.format(Locale.US, "reason=%s,time=%d,cpref=%.2f,wqos=%.3f,mqos=%.3f",
				reason.name(), System.currentTimeMillis() / 1000, mManager.connectivityPreference(),
				HotspotQoE.getCurrentQosScore("wifi"), HotspotQoE.getCurrentQosScore("mobile"));
		Hotspot.hotspotLog(TAG, to + ": " + report);
		if (to == Switch.TO_MOBILE) mLastReportLte = report;
		else mLastReportWiFi = report;
	}

	public synchronized boolean switchToLtePresent() {
		return mLastReportLte != null;
	}

	public synchronized boolean switchToWifiPresent() {
		return mLastReportWiFi != null;
	}

	/** The unreported switch to mobile, or null; it is then cleared. */
	public synchronized String getLastReportLte() {
		String r = mLastReportLte;
		mLastReportLte = null;
		return r;
	}

	/** The unreported switch to Wi-Fi, or null; it is then cleared. */
	public synchronized String getLastReportWiFi() {
		String r = mLastReportWiFi;
		mLastReportWiFi = null;
		return r;
	}
}
