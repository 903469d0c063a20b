package com.ixvirio.hotspot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.Locale;

/**
 * Intelligent network selection: chooses between the best CVN Wi-Fi network and the mobile
 * network by their QoS scores, weighted by the connectivity preference (the slider, 0 prefers
 * Wi-Fi, 1 prefers mobile): Wi-Fi wins when wifiQoS * (1 - preference) >= mobileQoS * preference.
 * Choosing Wi-Fi connects to the best network; choosing mobile leaves a measured CVN Wi-Fi
 * network (blacklisting it for a while). In passive mode decisions are only recorded. Each new
 * decision goes to the evaluation-mode history.
 * <p>
 * As a policy override it gives the scan list the Wi-Fi hysteresis of the slider position
 * ("scan-list-hysteresis-valid-limit", see HysteresisHelper).
 */
public class IntelligentNetworkManager implements HotspotPolicy.PolicyOverride {
	private static final String TAG = "IntelligentNetworkManager";
	public static final int BEARER_NONE = -1;
	public static final int BEARER_WIFI = 0;
	public static final int BEARER_MOBILE = 1;
	/** The user's slider choice, in the "hotspotservice" preferences. */
	static final String PREF_CONNECTIVITY_PREFERENCE = "connectivity-preference";
	static final String KEY_HYSTERESIS_LIMIT = "scan-list-hysteresis-valid-limit";
	static final String ACTION_CONNECT_TO = "com.ixvirio.hotspot.HotspotService.ConnectTo";
	/** A connection to the same access point is not asked for again within this time. */
	static final long CONNECT_RETRY_MS = 60 * 1000L;

	private final HotspotService mService;
	private final SwitchReporter mSwitchReporter = new SwitchReporter(this);
	private volatile double mDefaultPreference = 0.5;
	private volatile int mLastBearer = BEARER_NONE;
	private volatile String mLastDecision = null;
	private volatile Date mLastDecisionTime = null;
	private String mLastDecisionKey = null;
	private String mLastConnectTarget = null;
	private long mLastConnectTime = 0;

	public IntelligentNetworkManager(HotspotService service) {
		mService = service;
	}

	/**
	 * Rereads the default preference: the value of the connectivity-prefer-* key that
	 * "intelligent-network-selection-mode-default" names (balanced when it names none).
	 */
	public void updatePolicy() {
		HotspotPolicy p = mService.getHotspotPolicy();
		if (p == null) return;
		double balanced = p.getValueDouble("connectivity-prefer-balanced", 0.5);
		String modeKey = p.getValueString("intelligent-network-selection-mode-default");
		mDefaultPreference = (modeKey == null) ? balanced : p.getValueDouble(modeKey, balanced);
		Hotspot.hotspotLog(TAG, "default connectivity preference " + mDefaultPreference);
	}

	public Object getValue(String key) {
		if (!KEY_HYSTERESIS_LIMIT.equals(key)) return null;
		Context c = mService.getContext();
		return (c == null) ? null : HysteresisHelper.getValidScanLimit(c);
	}

	public SwitchReporter switchReporter() {
		return mSwitchReporter;
	}

	private SharedPreferences prefs() {
		return mService.getContext().getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
	}

	/** The user's preference when set, else the policy's default. */
	public double connectivityPreference() {
		String v = prefs().getString(PREF_CONNECTIVITY_PREFERENCE, null);
		if (v != null) {
			try {
				return Double.parseDouble(v);
			} catch (NumberFormatException e) {
				Hotspot.hotspotLog(TAG, "bad stored preference " + v);
			}
		}
		return mDefaultPreference;
	}

	/** Stores the user's preference (the slider's connectivity-prefer-* value), exactly. */
	public void setConnectivityPreference(double preference) {
		Hotspot.hotspotLog(TAG, "connectivity preference " + preference);
		prefs().edit().putString(PREF_CONNECTIVITY_PREFERENCE, Double.toString(preference)).commit();
	}

	/** BEARER_WIFI, BEARER_MOBILE, or BEARER_NONE before the first evaluation. */
	public int getLastBearerChosen() {
		return mLastBearer;
	}

	public String lastDecision() {
		return mLastDecision;
	}

	public Date lastDecisionTime() {
		return mLastDecisionTime;
	}

	private boolean isCvn(ScanEntry e) {
		return e.isManaged() || mService.isCarrierPreferred(e.ssid);
	}

	/**
	 * The strongest active CVN access point that is neither blacklisted nor the one that failed
	 * its QoS check, or null.
	 */
	public ScanEntry bestWiFiNetwork() {
		ScanList sl = mService.getScanList();
		String failed = HotspotService.getFailedQosBssid(mService.getContext());
		for (ScanEntry e : sl.getActive()) {
			if (!isCvn(e) || sl.isBlacklisted(e.ssid, e.bssid) || sl.isPermanentlyBlacklisted(e.ssid, e.bssid)
					|| (e.bssid != null && e.bssid.equals(failed))) {
				continue;
			}
			return e;
		}
		return null;
	}

	/**
	 * Connected: the measured score (the link score of the RSSI until the first check). Not
	 * connected: the link score of the best network, 0 without one.
	 */
	public double currentWifiQoS() {
		HotspotQoE qoe = mService.getHotspotQoE();
		if (HotspotRadioControl.isWifiConnected(mService.getContext(), null)) {
			double s = HotspotQoE.getCurrentQosScore(HotspotQoE.WIFI);
			return (s > 0 || qoe == null) ? s : HotspotQoE.linkScore(qoe.currentWifiRssi());
		}
		ScanEntry best = bestWiFiNetwork();
		return (best == null) ? 0.0 : HotspotQoE.linkScore(best.rssi);
	}

	/** The mobile score of the current signal and traffic. */
	public double currentMobileQoS() {
		HotspotQoE qoe = mService.getHotspotQoE();
		return (qoe == null) ? HotspotQoE.getCurrentQosScore(HotspotQoE.MOBILE) : qoe.mobileScore();
	}

	/** Decides between Wi-Fi and mobile now and acts on it (see the class comment). */
	public synchronized void evaluateNetwork() {
		Context ctx = mService.getContext();
		if (ctx == null) return;
		HotspotStatistics stats = mService.getHotspotStatistics();
		if (stats != null) {
			for (ScanEntry e : mService.getScanList().getActive()) {
				if (isCvn(e)) stats.addSeenCvnNetwork(e.ssid, e.bssid);
			}
		}

		double pref = connectivityPreference();
		boolean onWifi = HotspotRadioControl.isWifiConnected(ctx, null);
		ScanEntry best = onWifi ? null : bestWiFiNetwork();
		double wifi = currentWifiQoS();
		double mobile = currentMobileQoS();
		boolean act = !mService.passiveMode();
		boolean chooseWifi = (onWifi || best != null) && wifi * (1 - pref) >= mobile * pref;

		SSID ssid = null;
		String decision;
		String key;
		if (chooseWifi && onWifi) {
			ssid = currentSsid();
			decision = "Stay on Wi-Fi";
			key = "wifi:" + (ssid == null ? null : ssid.getString());
		} else if (chooseWifi) {
			ssid = best.ssid;
			decision = "Connect to Wi-Fi " + best.ssid;
			key = "wifi:" + best.ssid.getString();
			if (act) connect(ctx, best);
		} else if (onWifi) {
			ssid = currentSsid();
			ScanEntry current = (ssid == null) ? null : mService.getScanList().entry(ssid);
			boolean measured = HotspotQoE.getCurrentQosScore(HotspotQoE.WIFI) > 0;
			if (current != null && isCvn(current) && measured) {
				decision = "Leave Wi-Fi " + ssid + " for mobile";
				if (act) mService.blacklistCurrentConnection(false);
			} else {
				decision = "Stay on Wi-Fi " + (ssid == null ? "" : ssid.toString()) + " (not a measured CVN network)";
				chooseWifi = true;
			}
			key = (chooseWifi ? "wifi:" : "mobile:") + (ssid == null ? null : ssid.getString());
		} else {
			decision = (best == null) ? "Stay on mobile: no Wi-Fi network" : "Stay on mobile";
			key = "mobile";
		}
		decision += String.format(Locale.US, " (Wi-Fi QoS %.3f, mobile QoS %.3f, preference %.2f)", wifi, mobile, pref);
		Hotspot.hotspotLog(TAG, decision);

		mLastBearer = chooseWifi ? BEARER_WIFI : BEARER_MOBILE;
		mLastDecision = decision;
		mLastDecisionTime = new Date();
		if (!key.equals(mLastDecisionKey)) {
			mLastDecisionKey = key;
			if (mService.isEvalModeEnabled()) {
				EvalModeManager.processReason(ctx, EvalModeReason.REASON_UNKNOWN, ssid,
						mLastDecisionTime.getTime(), pref);
			}
		}
	}

	private SSID currentSsid() {
		String hex = mService.getCurrentSsid();
		return (hex == null) ? null : new SSID(hex, mService.getCurrentBssid());
	}

	/** Asks the service to connect to the access point (its ConnectTo action). */
	private void connect(Context ctx, ScanEntry e) {
		String target = e.ssid.getString() + "/" + e.bssid;
		long now = System.currentTimeMillis();
		if (target.equals(mLastConnectTarget) && now - mLastConnectTime < CONNECT_RETRY_MS) return;
		mLastConnectTarget = target;
		mLastConnectTime = now;
		Intent i = new Intent(ACTION_CONNECT_TO);
		i.setPackage(ctx.getPackageName());
		i.putExtra("ssid", e.ssid.getString());
		i.putExtra("bssid", e.bssid);
		i.putExtra("blacklist", false);
		ctx.startService(i);
	}
}
