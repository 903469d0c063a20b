package com.ixvirio.hotspot;

import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * In-memory statistics the diagnostics screens show: CVN networks seen, logins, failed networks,
 * QoE scores and throughput tests. Each list keeps the latest MAX_ENTRIES entries and is returned
 * newest first.
 */
public class HotspotStatistics {
	private static final String TAG = "HotspotStatistics";
	static final int MAX_ENTRIES = 50;

	/** Reason codes of addFailedNetwork. */
	public static final int REASON_LOGIN_FAILED = 1;
	public static final int REASON_LOGIN_NO_ACCOUNT = 2;

	private final ArrayList<HotspotStatisticEntry> mSeenCvnNetworks = new ArrayList<HotspotStatisticEntry>();
	private final ArrayList<HotspotStatisticEntry> mLoginNetworks = new ArrayList<HotspotStatisticEntry>();
	private final ArrayList<HotspotStatisticEntry> mFailedNetworks = new ArrayList<HotspotStatisticEntry>();
	private final ArrayList<HotspotStatisticEntry> mQoeScores = new ArrayList<HotspotStatisticEntry>();
	private final ArrayList<HotspotStatisticEntry> mThroughputTests = new ArrayList<HotspotStatisticEntry>();

	/** Wi-Fi byte counters at the last scan, and the bytes moved since the last throughput test. */
	private long mLastWifiTx = -1, mLastWifiRx = -1;
	private long mWifiTxSinceTest = 0, mWifiRxSinceTest = 0;

	/**
	 * One statistic: the network it is about (ssid may be null for a mobile network) and named
	 * fields such as time, managed, reason, qoescore, qoealgo, detail, networktype, bytesread and
	 * duration.
	 */
	public static class HotspotStatisticEntry {
		private final SSID mSsid;
		private final String mBssid;
		private final HashMap<String, Object> mFields = new HashMap<String, Object>();

		public HotspotStatisticEntry(SSID ssid, String bssid) {
			mSsid = ssid;
			mBssid = bssid;
			mFields.put("time", System.currentTimeMillis());
		}

		public SSID getSsid() { return mSsid; }

		public String getBssid() { return mBssid; }

		public HotspotStatisticEntry setField(String name, Object value) {
			mFields.put(name, value);
			return this;
		}

		/** 0 when the field is absent. */
		public long getFieldAsLong(String name) {
			Object o = mFields.get(name);
			return (o instanceof Number) ? ((Number) o).longValue() : 0L;
		}

		public int getFieldAsInteger(String name) {
			Object o = mFields.get(name);
			return (o instanceof Number) ? ((Number) o).intValue() : 0;
		}

		public double getFieldAsDouble(String name) {
			Object o = mFields.get(name);
			return (o instanceof Number) ? ((Number) o).doubleValue() : 0.0;
		}

		public boolean getFieldAsBoolean(String name) {
			Object o = mFields.get(name);
			return (o instanceof Boolean) && ((Boolean) o).booleanValue();
		}

		/** null when the field is absent. */
		public String getFieldAsString(String name) {
			Object o = mFields.get(name);
			return (o == null) ? null : o.toString();
		}
	}

	public HotspotStatistics() {
	}

	private static void add(ArrayList<HotspotStatisticEntry> list, HotspotStatisticEntry e) {
		synchronized (list) {
			list.add(e);
			while (list.size() > MAX_ENTRIES) list.remove(0);
		}
	}

	private static List<HotspotStatisticEntry> newestFirst(ArrayList<HotspotStatisticEntry> list) {
		ArrayList<HotspotStatisticEntry> copy = new ArrayList<HotspotStatisticEntry>();
		synchronized (list) {
			for (int i = list.size() - 1; i >= 0; i--) copy.add(list.get(i));
		}
		return copy;
	}

	/** A login could not complete: reason 1 = login failed, 2 = no account for the network. */
	public void addFailedNetwork(SSID ssid, String bssid, int reason) {
		add(mFailedNetworks, new HotspotStatisticEntry(ssid, bssid).setField("reason", reason));
	}

	public void addLoginNetwork(SSID ssid, boolean managed) {
		add(mLoginNetworks, new HotspotStatisticEntry(ssid, ssid == null ? null : ssid.getBssid())
				.setField("managed", managed));
	}

	/** A CVN (managed) network seen in a scan; a network already listed only gets a new time. */
	void addSeenCvnNetwork(SSID ssid, String bssid) {
		synchronized (mSeenCvnNetworks) {
			for (int i = 0; i < mSeenCvnNetworks.size(); i++) {
				if (mSeenCvnNetworks.get(i).getSsid().equals(ssid)) {
					mSeenCvnNetworks.remove(i);
					break;
				}
			}
		}
		add(mSeenCvnNetworks, new HotspotStatisticEntry(ssid, bssid));
	}

	void addQoeScore(SSID ssid, String bssid, double score, String algorithm, String detail) {
		add(mQoeScores, new HotspotStatisticEntry(ssid, bssid).setField("qoescore", score)
				.setField("qoealgo", algorithm).setField("detail", detail));
	}

	void addThroughputTest(SSID ssid, String bssid, String networkType, long bytesRead, long durationMs,
			String detail) {
		add(mThroughputTests, new HotspotStatisticEntry(ssid, bssid).setField("networktype", networkType)
				.setField("bytesread", bytesRead).setField("duration", durationMs).setField("detail", detail));
	}

	public List<HotspotStatisticEntry> getSeenCvnNetworks() { return newestFirst(mSeenCvnNetworks); }

	public List<HotspotStatisticEntry> getLoginNetworks() { return newestFirst(mLoginNetworks); }

	public List<HotspotStatisticEntry> getFailedNetworks() { return newestFirst(mFailedNetworks); }

	public List<HotspotStatisticEntry> getQoeScore() { return newestFirst(mQoeScores); }

	public List<HotspotStatisticEntry> getThroughputTests() { return newestFirst(mThroughputTests); }

	public static String failedReasonCodeToDescription(int reason) {
		switch (reason) {
		case REASON_LOGIN_FAILED:
			return "Login failed";
		case REASON_LOGIN_NO_ACCOUNT:
			return "Login no account";
		default:
			return "Unknown (" + reason + ")";
		}
	}

	/**
	 * Wi-Fi transmit counter (total bytes) taken after a scan. The growth since the previous
	 * sample counts as background traffic for the next throughput test; a counter that went down
	 * (interface reset) starts over.
	 */
	public synchronized void recordWiFiTx(long totalBytes) {
		if (mLastWifiTx >= 0 && totalBytes >= mLastWifiTx) mWifiTxSinceTest += totalBytes - mLastWifiTx;
		mLastWifiTx = totalBytes;
	}

	public synchronized void recordWiFiRx(long totalBytes) {
		if (mLastWifiRx >= 0 && totalBytes >= mLastWifiRx) mWifiRxSinceTest += totalBytes - mLastWifiRx;
		mLastWifiRx = totalBytes;
	}

	/** Wi-Fi background traffic since the last test, as "rx=..,tx=.." bytes, then restarts it. */
	synchronized String takeBackgroundTraffic() {
		String s = "background rx=" + mWifiRxSinceTest + " tx=" + mWifiTxSinceTest;
		mWifiRxSinceTest = 0;
		mWifiTxSinceTest = 0;
		return s;
	}

	/** Puts the periodic throughput test on the scheduler, replacing a pending one. */
	public void scheduleThroughputTest() {
		HotspotService hs = HotspotService.getInstance();
		if (hs == null || hs.getHotspotScheduler() == null) return;
		NetworkThroughputTestTask task = new NetworkThroughputTestTask(hs);
		long when = task.getNextScheduleTime();
		if (when != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
			hs.getHotspotScheduler().rescheduleItem(task.getSchedulerItem(), when);
			Hotspot.hotspotLog(TAG, "throughput test scheduled for " + when);
		}
	}

	public void cancelThroughputTest() {
		HotspotService hs = HotspotService.getInstance();
		if (hs == null || hs.getHotspotScheduler() == null) return;
		hs.getHotspotScheduler().cancelScheduleItem(NetworkThroughputTestTask.TYPE);
		Hotspot.hotspotLog(TAG, "throughput test cancelled");
	}

	/**
	 * Downloads from the test URL (policy "network-throughput-test-url", else the alive server)
	 * for at most "network-throughput-test-size" bytes or "network-throughput-test-timeout"
	 * seconds, over the current bearer, and records bytes and duration.
	 */
	public static class NetworkThroughputTestTask extends HotspotScheduler.HotspotSchedulableTask {
		public static final String TYPE = NetworkThroughputTestTask.class.getName();
		static final int DEFAULT_INTERVAL = 3600;	// seconds
		static final int DEFAULT_SIZE = 1024 * 1024;	// bytes
		static final int DEFAULT_TIMEOUT = 10;		// seconds

		public NetworkThroughputTestTask(HotspotService s) {
			super(s);
			mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
		}

		public NetworkThroughputTestTask(HotspotScheduler.HotspotSchedulerItem i, HotspotService s) {
			super(i, s);
		}

		/** Runs one test now on its own thread, whatever the policy says. */
		public static void doOneTimeTest() {
			final HotspotService hs = HotspotService.getInstance();
			if (hs == null) return;
			new Thread() {
				public void run() {
					runTest(hs);
				}
			}.start();
		}

		@Override
		public String getType() { return TYPE; }

		@Override
		public int priority() { return NORMAL_PRIORITY; }

		@Override
		public long getNextScheduleTime() {
			HotspotPolicy p = mHotspotService.getHotspotPolicy();
			if (p == null) return INVALID_SCHEDULE_TIME;
			int secs = p.getValueInteger("network-throughput-test-interval", DEFAULT_INTERVAL);
			if (secs <= 0) secs = DEFAULT_INTERVAL;
			return getBaseScheduleTime() + secs * 1000L;
		}

		@Override
		public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
			return new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
		}

		@Override
		public void execute() {
			mHotspotService.getHotspotScheduler().addRunningTask(TYPE);
			try {
				HotspotPolicy p = mHotspotService.getHotspotPolicy();
				if (p != null && p.getValueBoolean("network-throughput-test-enabled")) runTest(mHotspotService);
			} catch (Throwable t) {
				Hotspot.hotspotLogStackTrace(TAG, t);
			} finally {
				mHotspotService.getHotspotScheduler().removeRunningTask(TYPE);
			}
		}

		static void runTest(HotspotService hs) {
			Context ctx = hs.getContext();
			HotspotPolicy p = hs.getHotspotPolicy();
			HotspotStatistics stats = hs.getHotspotStatistics();
			if (ctx == null || p == null || stats == null) return;
			String url = p.getValueString("network-throughput-test-url");
			if (url == null) url = hs.getAliveServiceUrl();
			if (url == null) {
				Hotspot.hotspotLog(TAG, "no throughput test url");
				return;
			}
			int maxBytes = p.getValueInteger("network-throughput-test-size", DEFAULT_SIZE);
			int timeoutMs = p.getValueInteger("network-throughput-test-timeout", DEFAULT_TIMEOUT) * 1000;

			boolean onWifi = HotspotRadioControl.isWifiConnected(ctx, null);
			SSID ssid = null;
			String bssid = null;
			String networkType = "WIFI";
			if (onWifi && hs.getCurrentSsid() != null) {
				bssid = hs.getCurrentBssid();
				ssid = new SSID(hs.getCurrentSsid(), bssid);
			} else {
				android.telephony.TelephonyManager tm =
						(android.telephony.TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
				networkType = (tm == null) ? "UNKNOWN" : TelephonyManager.networkTypeToName(tm.getNetworkType());
			}

			long bytes = 0;
			long start = System.currentTimeMillis();
			String detail = stats.takeBackgroundTraffic();
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(timeoutMs);
				conn.setReadTimeout(timeoutMs);
				conn.setUseCaches(false);
				InputStream in = conn.getInputStream();
				byte[] buf = new byte[8192];
				int n;
				while (bytes < maxBytes && System.currentTimeMillis() - start < timeoutMs
						&& (n = in.read(buf)) != -1) {
					bytes += n;
				}
				in.close();
			} catch (Exception e) {
				detail += ", " + e;
				Hotspot.hotspotLog(TAG, "throughput test: " + e);
			} finally {
				if (conn != null) conn.disconnect();
			}
			long duration = System.currentTimeMillis() - start;
			Hotspot.hotspotLog(TAG, "throughput test " + networkType + ": " + bytes + " bytes in " + duration + " ms");
			stats.addThroughputTest(ssid, bssid, networkType, bytes, duration, detail);
		}
	}
}
