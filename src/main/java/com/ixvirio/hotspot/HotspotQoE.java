package com.ixvirio.hotspot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Locale;

/**
 * Quality of experience (QoS score, 0 to 1) of the Wi-Fi connection and of the mobile network.
 * <p>
 * Wi-Fi: the link score of the RSSI (-100 dBm gives 0, -55 dBm and above give 1), times the
 * congestion score of a ping test of the gateway in active mode. Mobile: on LTE the filtered CQI
 * (of 15), else the filtered RSRQ (-20 to -3 dB), else the RSRP (-120 to -80 dBm); on other
 * networks the GSM signal strength (of 31 ASU); 0 without cell data. A bearer carrying at least
 * "qos-low-data-traffic-threshold" kbit/s scores 1, as its traffic proves the link.
 * <p>
 * The periodic QoS task calls calcQoSTrafficStats (data rates since the last call) and then
 * doQoSCheck. A Wi-Fi score below "qos-failure-threshold" is a failure; after
 * "qos-failure-limit" failures in a row the access point is kept as the failed-QoS BSSID, which
 * network selection avoids.
 */
public class HotspotQoE {
	private static final String TAG = "HotspotQoE";
	static final String WIFI = "wifi";
	static final String MOBILE = "mobile";
	private static final int W = 0, M = 1;

	static final int RSSI_MIN = -100;
	static final int RSSI_MAX = -55;
	static final int DEFAULT_LOW_TRAFFIC_KBPS = 100;
	static final double DEFAULT_FAILURE_THRESHOLD = 0.2;
	static final int DEFAULT_FAILURE_LIMIT = 3;
	static final int DEFAULT_REPORT_INTERVAL = 3600;	// seconds
	static final int PING_COUNT = 10;
	static final int PING_TIMEOUT = 1000;			// ms
	static final String PREF_TEST_COUNT = "qos-test-count-";

	private static volatile float sWifiScore = 0f;
	private static volatile float sMobileScore = 0f;

	private final HotspotService mService;
	private volatile boolean mActive = false;
	private volatile int mQosFailures = 0;
	private volatile long mNextReportTime = 0;

	/** Traffic samples per bearer (bytes rx+tx, time) and the data rate between the last two. */
	private final long[] mBytes = { -1, -1 };
	private final long[] mTime = { 0, 0 };
	private final double[] mKbps = { 0, 0 };
	private String mSampleSsid = null, mSampleBssid = null;

	public HotspotQoE(HotspotService service) {
		mService = service;
	}

	/** The latest score of "wifi" or "mobile"; 0 before the first check. */
	public static float getCurrentQosScore(String bearer) {
		return MOBILE.equals(bearer) ? sMobileScore : sWifiScore;
	}

	public void setActive() {
		mActive = true;
	}

	public void setPassive() {
		mActive = false;
	}

	boolean isActive() {
		return mActive;
	}

	int getQosFailures() {
		return mQosFailures;
	}

	/** Ends the measurement of the current Wi-Fi network: its score, failures and traffic. */
	public void resetQos() {
		resetQosScore();
		resetQosFailures();
		resetWiFiStats();
	}

	public void resetQosScore() {
		sWifiScore = 0f;
	}

	public void resetQosFailures() {
		mQosFailures = 0;
	}

	/** The next check sends a QoS report. */
	public void resetQosReportTime() {
		mNextReportTime = 0;
	}

	public synchronized void resetWiFiStats() {
		reset(W);
		mSampleSsid = null;
		mSampleBssid = null;
	}

	public synchronized void resetMobileStats() {
		reset(M);
	}

	private void reset(int i) {
		mBytes[i] = -1;
		mTime[i] = 0;
		mKbps[i] = 0;
	}

	/** Number of checks made of "wifi" or "mobile", kept across restarts. */
	public int getQosTestCount(String bearer) {
		return prefs().getInt(PREF_TEST_COUNT + bearer, 0);
	}

	private void incQosTestCount(String bearer) {
		SharedPreferences sp = prefs();
		sp.edit().putInt(PREF_TEST_COUNT + bearer, sp.getInt(PREF_TEST_COUNT + bearer, 0) + 1).commit();
	}

	private SharedPreferences prefs() {
		return mService.getContext().getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
	}

	/** Data rate of "wifi" or "mobile" in kbit/s between the last two traffic samples. */
	public synchronized double getQoSCalcDataTraffic(String bearer) {
		return mKbps[MOBILE.equals(bearer) ? M : W];
	}

	/** Samples the byte counters; a new Wi-Fi network starts its rate over. */
	public synchronized void calcQoSTrafficStats(String ssid, String bssid) {
		TrafficStats ts = new TrafficStats(mService.getContext());
		long now = System.currentTimeMillis();
		if (!same(ssid, mSampleSsid) || !same(bssid, mSampleBssid)) {
			reset(W);
			mSampleSsid = ssid;
			mSampleBssid = bssid;
		}
		sample(W, ts.getWifiRxBytes() + ts.getWifiTxBytes(), now);
		sample(M, ts.getMobileRxBytes() + ts.getMobileTxBytes(), now);
	}

	private static boolean same(String a, String b) {
		return (a == null) ? b == null : a.equals(b);
	}

	private void sample(int i, long bytes, long now) {
		// Counters that went down (interface reset) only give a new baseline.
		if (mBytes[i] >= 0 && bytes >= mBytes[i] && now > mTime[i]) {
			mKbps[i] = ((bytes - mBytes[i]) * 8 / 1024.0) / ((now - mTime[i]) / 1000.0);
		}
		mBytes[i] = bytes;
		mTime[i] = now;
	}

	private int lowTrafficThreshold() {
		HotspotPolicy p = mService.getHotspotPolicy();
		return (p == null) ? DEFAULT_LOW_TRAFFIC_KBPS
				: p.getValueInteger("qos-low-data-traffic-threshold", DEFAULT_LOW_TRAFFIC_KBPS);
	}

	/** Link score of an RSSI: 0 at -100 dBm, 1 at -55 dBm and above. */
	static double linkScore(int rssi) {
		return clamp((rssi - RSSI_MIN) / (double) (RSSI_MAX - RSSI_MIN));
	}

	private static double clamp(double v) {
		return v < 0 ? 0 : (v > 1 ? 1 : v);
	}

	/** Signal bars 0 to 4 of a Wi-Fi RSSI, over the same -100 to -55 dBm range. */
	public int convertWifiRssiToSignalBars(int rssi) {
		if (rssi <= RSSI_MIN) return 0;
		if (rssi >= RSSI_MAX) return 4;
		return (rssi - RSSI_MIN) * 4 / (RSSI_MAX - RSSI_MIN);
	}

	/** RSSI of the current Wi-Fi connection, or RSSI_MIN when there is none. */
	int currentWifiRssi() {
		WiFiManager wm = mService.getWiFiManager();
		WifiInfo wi = (wm == null) ? null : wm.getConnectionInfo();
		return (wi == null) ? RSSI_MIN : wi.getRssi();
	}

	/** Wi-Fi score of an RSSI and an optional ping test, with the measured data rate. */
	synchronized double wifiScore(int rssi, EchoResults ping) {
		if (mKbps[W] >= lowTrafficThreshold()) return 1.0;
		double score = linkScore(rssi);
		if (ping != null && ping.getPings() > 0) score *= clamp(ping.getCongestionScore());
		return score;
	}

	/** Mobile score from the current signal and the measured data rate. */
	synchronized double mobileScore() {
		if (!HotspotRadioControl.isCellDataAvailable()) return 0.0;
		if (mKbps[M] >= lowTrafficThreshold()) return 1.0;
		if (HotspotRadioControl.isLTENetwork()) {
			if (LteStrengthMonitor.usingCqi()) return clamp(LteStrengthMonitor.getFilteredLteCqi() / 15.0);
			if (LteStrengthMonitor.usingRsrq()) return clamp((LteStrengthMonitor.getFilteredLteRsrq() + 20) / 17.0);
			if (LteStrengthMonitor.usingRsrp()) return clamp((LteStrengthMonitor.getLteRsrp() + 120) / 40.0);
			return LteStrengthMonitor.getLteLevel() / 4.0;
		}
		Intent ss = LteStrengthMonitor.signalStrength(mService.getContext());
		int asu = (ss == null) ? -1 : ss.getIntExtra("GsmSignalStrength", -1);
		return (asu >= 0 && asu <= 31) ? asu / 31.0 : 0.0;
	}

	/** Pings the Wi-Fi gateway through the engine; null when it gives no result. */
	private EchoResults pingGateway(Context ctx) {
		WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = (wm == null) ? null : wm.getDhcpInfo();
		Hotspot hotspot = mService.getHotspot();
		if (dhcp == null || dhcp.gateway == 0 || hotspot == null) return null;
		int g = dhcp.gateway;
		String ip = (g & 0xff) + "." + ((g >> 8) & 0xff) + "." + ((g >> 16) & 0xff) + "." + ((g >> 24) & 0xff);
		try {
			return hotspot.hotspotPingTest(ip, PING_COUNT, PING_TIMEOUT, false);
		} catch (Throwable t) {
			Hotspot.hotspotLog(TAG, "ping test failed: " + t);
			return null;
		}
	}

	/**
	 * Scores the Wi-Fi network ssid/bssid (when connected) and the mobile network, counts the
	 * checks, records them (statistics, evaluation mode), sends the QoS report when due and lets
	 * network selection act on the new scores.
	 */
	public void doQoSCheck(String ssid, String bssid) {
		Context ctx = mService.getContext();
		HotspotPolicy p = mService.getHotspotPolicy();
		boolean eval = mService.isEvalModeEnabled();
		String algorithm = mActive ? "active" : "passive";

		if (ssid != null && HotspotRadioControl.isWifiConnected(ctx, null)) {
			int rssi = currentWifiRssi();
			EchoResults ping = mActive ? pingGateway(ctx) : null;
			double score = wifiScore(rssi, ping);
			sWifiScore = (float) score;
			incQosTestCount(WIFI);
			SSID s = new SSID(ssid, bssid);
			double kbps = getQoSCalcDataTraffic(WIFI);
			String detail = String.format(Locale.US, "rssi=%d dBm, traffic=%.1f kbps", rssi, kbps)
					+ ((ping == null) ? "" : String.format(Locale.US, ", congestion=%.3f", ping.getCongestionScore()));
			Hotspot.hotspotLog(TAG, "Wi-Fi QoS " + s + ": " + score + " (" + algorithm + ", " + detail + ")");
			HotspotStatistics stats = mService.getHotspotStatistics();
			if (stats != null) stats.addQoeScore(s, bssid, score, algorithm, detail);

			double threshold = (p == null) ? DEFAULT_FAILURE_THRESHOLD
					: p.getValueDouble("qos-failure-threshold", DEFAULT_FAILURE_THRESHOLD);
			int limit = (p == null) ? DEFAULT_FAILURE_LIMIT : p.getValueInteger("qos-failure-limit", DEFAULT_FAILURE_LIMIT);
			if (score < threshold) {
				if (++mQosFailures >= limit) {
					Hotspot.hotspotLog(TAG, "QoS failed " + mQosFailures + " times on " + bssid);
					HotspotService.setFailedQosBssid(ctx, bssid);
				}
			} else {
				mQosFailures = 0;
			}
			if (eval) EvalModeManager.addWifiStatsEvent(ctx, s, score, kbps);
		}

		double mobile = mobileScore();
		sMobileScore = (float) mobile;
		incQosTestCount(MOBILE);
		if (eval) {
			android.telephony.TelephonyManager tm =
					(android.telephony.TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				EvalModeManager.addMobileStatsEvent(ctx, TelephonyManager.networkTypeToName(tm.getNetworkType()),
						mobile, getQoSCalcDataTraffic(MOBILE));
			}
		}

		if (ssid != null && System.currentTimeMillis() >= mNextReportTime && mService.getHotspot() != null
				&& HotspotRadioControl.isWifiConnected(ctx, null)) {
			int interval = (p == null) ? DEFAULT_REPORT_INTERVAL : p.getValueInteger("qos-report-interval", DEFAULT_REPORT_INTERVAL);
			mNextReportTime = System.currentTimeMillis() + interval * 1000L;
			mService.getHotspot().hotspotQoSReport(ctx, String.format(Locale.US,
					"{\"wifi\":%.3f,\"mobile\":%.3f,\"wifikbps\":%.1f,\"mobilekbps\":%.1f,\"mode\":\"%s\"}",
					sWifiScore, sMobileScore, getQoSCalcDataTraffic(WIFI), getQoSCalcDataTraffic(MOBILE), algorithm));
		}

		IntelligentNetworkManager inm = mService.getIntelligentNetworkManager();
		if (inm != null && !mService.cvnDisabled() && mService.autoConnectEnabled()) inm.evaluateNetwork();
	}

	/**
	 * The LTE measurements for the X-DS-LTE header, e.g.
	 * "rsrp=-95,rsrq=-10,rssnr=12.0,cqi=9,level=3,qos=0.600"; null without LTE measurements.
	 */
	public String buildLteQualityString() {
		int rsrp = LteStrengthMonitor.getLteRsrp();
		boolean cqi = LteStrengthMonitor.usingCqi();
		if (rsrp == 0 && !cqi && LteStrengthMonitor.getLteRsrq() == 0) return null;
		return String.format(Locale.US, "rsrp=%d,rsrq=%d,rssnr=%.1f,cqi=%d,level=%d,qos=%.3f", rsrp,
				LteStrengthMonitor.getLteRsrq(), LteStrengthMonitor.getLteRssnr(),
				cqi ? (int) Math.round(LteStrengthMonitor.getFilteredLteCqi()) : 0,
				LteStrengthMonitor.getLteLevel(), mobileScore());
	}

	/**
	 * Policy override of the Wi-Fi QoE: while the current Wi-Fi network has failed its QoS check,
	 * "qos-test-interval" becomes "qos-failure-retest-interval" (half the normal interval when
	 * the policy has none), so a poor network is measured again sooner.
	 */
	public static class WifiQoEOverride implements HotspotPolicy.PolicyOverride {
		static final String KEY = "qos-test-interval";
		private volatile boolean mLoading = false;
		private volatile Integer mRetestInterval = null;

		public WifiQoEOverride() {
		}

		public void updatePolicy() {
			HotspotService hs = HotspotService.getInstance();
			HotspotPolicy p = (hs == null) ? null : hs.getHotspotPolicy();
			if (p == null) return;
			mLoading = true;
			try {
				int base = p.getValueInteger(KEY, 0);
				int retest = p.getValueInteger("qos-failure-retest-interval", base / 2);
				mRetestInterval = (retest > 0) ? Integer.valueOf(retest) : null;
			} finally {
				mLoading = false;
			}
		}

		public Object getValue(String key) {
			if (mLoading || !KEY.equals(key)) return null;
			HotspotService hs = HotspotService.getInstance();
			HotspotQoE qoe = (hs == null) ? null : hs.getHotspotQoE();
			return (qoe != null && qoe.getQosFailures() > 0) ? mRetestInterval : null;
		}
	}
}
