/*
 * Keeps persistent byte counters for Wi-Fi and mobile traffic and turns them into per-session and
 * aggregate figures that it hands to an AnalyticsReporter. getUpdatedCounterValues is the core
 * step, and most reporting methods call it first: it adds the bytes a TrafficStats object has
 * counted since the last stored raw reading to running totals kept in the private "offload-bundle"
 * SharedPreferences file. Wi-Fi session figures are differences between those totals and a start
 * snapshot taken by updateSessionStartValues or sessionEnded. Mobile figures are differences from
 * a last-report mark, credited to an unknown, 3G or 4G bucket chosen by m4g. Totals, trackers,
 * snapshots and aggregates survive across instances, while mSecure, m4g and mRegistered live only
 * in memory.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.content.SharedPreferences;

public class HotspotSessionReporter {
	private static final String TAG = "HotspotSessionReporter";
	/**
	 * Name of the private SharedPreferences file that holds every counter below; each long getter
	 * reads its key with default 0, so a key that was never written acts as zero.
	 */
	private static final String OFFLOAD_BUNDLE = "offload-bundle";
	private static final String OFFLOAD_WIFI_DATA_RX = "wifi-data-rx";
	/**
	 * Keys ending in -tracker hold the last raw TrafficStats reading seen, not a total;
	 * getUpdatedCounterValues subtracts them from the next reading to find the new bytes.
	 */
	private static final String OFFLOAD_WIFI_DATA_RX_TRACKER = "wifi-data-rx-tracker";
	/**
	 * Secure and open keys accumulate Wi-Fi session differences, split by mSecure whenever a
	 * session is closed or aggregated.
	 */
	private static final String OFFLOAD_SECURE_WIFI_DATA_RX = "wifi-secure-data-rx";
	private static final String OFFLOAD_OPEN_WIFI_DATA_RX = "wifi-open-data-rx";
	private static final String OFFLOAD_WIFI_DATA_TX = "wifi-data-tx";
	private static final String OFFLOAD_WIFI_DATA_TX_TRACKER = "wifi-data-tx-tracker";
	private static final String OFFLOAD_SECURE_WIFI_DATA_TX = "wifi-secure-data-tx";
	private static final String OFFLOAD_OPEN_WIFI_DATA_TX = "wifi-open-data-tx";
	/**
	 * Stored as one comma-joined string of name, BSSID and security; see setWifiSessionStartSsid
	 * and getWifiSessionStartSsid.
	 */
	private static final String OFFLOAD_WIFI_SESSION_START_SSID = "wifi-session-start-ssid";
	private static final String OFFLOAD_WIFI_SESSION_START_TIME = "wifi-session-start-time";
	/**
	 * Snapshot of the Wi-Fi totals at session start; session figures are the current totals minus
	 * these values.
	 */
	private static final String OFFLOAD_WIFI_SESSION_START_DATA_RX = "wifi-session-start-data-rx";
	private static final String OFFLOAD_MOBILE_SESSION_START_DATA_RX = "mobile-session-start-data-rx";
	private static final String OFFLOAD_MOBILE_SESSION_START_DATA_TX = "mobile-session-start-data-tx";
	private static final String OFFLOAD_WIFI_SESSION_START_DATA_TX = "wifi-session-start-data-tx";
	/**
	 * Mobile totals already credited to an aggregate bucket; getSessionUpdateMobileRx and
	 * getSessionUpdateMobileTx credit only what lies above these marks.
	 */
	private static final String OFFLOAD_MOBILE_DATA_TX_LAST_REPORT = "mobile-data-tx-last-report";
	private static final String OFFLOAD_MOBILE_DATA_RX_LAST_REPORT = "mobile-data-rx-last-report";
	private static final String OFFLOAD_MOBILE_DATA_TX = "mobile-data-tx";
	private static final String OFFLOAD_MOBILE_DATA_RX = "mobile-data-rx";
	private static final String OFFLOAD_MOBILE_DATA_TX_TRACKER = "mobile-data-tx-tracker";
	private static final String OFFLOAD_MOBILE_DATA_RX_TRACKER = "mobile-data-rx-tracker";
	/**
	 * Mobile bytes credited per network type as chosen by m4g; only clearAggregateSessionStats
	 * sets them back to zero.
	 */
	private static final String OFFLOAD_MOBILE_DATA_RX_AGGREGATE_4G = "mobile-data-rx-aggregate-4g";
	private static final String OFFLOAD_MOBILE_DATA_TX_AGGREGATE_4G = "mobile-data-tx-aggregate-4g";
	private static final String OFFLOAD_MOBILE_DATA_RX_AGGREGATE_3G = "mobile-data-rx-aggregate-3g";
	private static final String OFFLOAD_MOBILE_DATA_TX_AGGREGATE_3G = "mobile-data-tx-aggregate-3g";
	private static final String OFFLOAD_MOBILE_DATA_RX_AGGREGATE_UNK = "mobile-data-rx-aggregate-unk";
	private static final String OFFLOAD_MOBILE_DATA_TX_AGGREGATE_UNK = "mobile-data-tx-aggregate-unk";
	/**
	 * Number of accepted session starts on open and on secure networks, raised by
	 * updateSessionStartValues.
	 */
	private static final String OFFLOAD_WIFI_CONNECTIONS = "wifi-connections";
	private static final String OFFLOAD_SECURE_WIFI_CONNECTIONS = "secure-wifi-connections";
	/**
	 * Static lock, so native session-end calls started through mobileSessionEnded on any instance
	 * run one at a time.
	 */
	static Object syncObj = new Object();
	private Context mContext = null;
	/**
	 * Security of the current Wi-Fi session; held only in memory, so a new instance treats the
	 * session as open until updateSessionStartValues or setSecurityType sets it.
	 */
	private boolean mSecure = false;
	/**
	 * When false, the four getSessionUpdate methods return 0 at once, without refreshing or
	 * crediting any stored counter.
	 */
	private boolean mRegistered = false;
	/**
	 * Network type used for mobile crediting: null means unknown, true 4G, false 3G. It stays null
	 * until updateSessionStartValues or setMobile4G assigns it.
	 */
	private Boolean m4g = null;
	private AnalyticsReporter mAnalyticsReporter = null;
	
	private native void mobileSessionEndedNative();
	
	/**
	 * No counters are read here; stored values from earlier instances are picked up lazily,
	 * because every getter goes to SharedPreferences on each call.
	 */
	public HotspotSessionReporter(Context context, boolean registered, AnalyticsReporter ar) {
		mContext = context;
		mRegistered = registered;
		mAnalyticsReporter = ar;
	}
	
	/**
	 * Runs the native call on a new thread while holding syncObj, so the caller returns at once
	 * and overlapping calls through this method run the native code one after another.
	 */
	void mobileSessionEnded() {
		Hotspot.hotspotLog(TAG, "mobileSessionEnded");
		Thread th = new Thread() {
			public void run() {
				synchronized (syncObj) {
					mobileSessionEndedNative();
				}
			}
		};
		th.start();
	}
	
	/**
	 * Folds pending bytes into the stored totals before shutdown; Wi-Fi bytes are added only if
	 * Wi-Fi is connected at that moment, since Wi-Fi is not forced.
	 */
	void onShutDown () {
		Hotspot.hotspotLog(TAG, "onShutDown");
		getUpdatedCounterValues(false);
	}
	
	/**
	 * Snapshot of the four running totals returned by getUpdatedCounterValues; the m fields are
	 * mobile and the w fields Wi-Fi, as the getters show.
	 */
	public class UpdatedCounters {
		long mRx;
		long mTx;
		long wRx;
		long wTx;
		public  UpdatedCounters(long mRx, long mTx, long wRx, long wTx) {
			this.mRx = mRx;
			this.mTx = mTx;
			this.wRx = wRx;
			this.wTx = wTx;
		}
		/**
		 * Prints Wi-Fi before mobile, each pair as (rx, tx).
		 */
		public String toString() {
			return ("WIFI:(" + wRx+ ", " + wTx + "); MOBILE:"+ "(" + mRx + ", " + mTx + ")");
		}
		public long getWifiRx() {
			return wRx;
		}
		public long getWifiTx() {
			return wTx;
		}
		public long getMobileRx() {
			return mRx;
		}
		public long getMobileTx() {
			return mTx;
		}
	}
	
	/*
	 * Get latest values for TrafficStats (calculating by adding previous delta and adjusting to current delta)
	 */
	public UpdatedCounters getUpdatedCounterValues(boolean forceWifi) {
		// Reads the stored totals and trackers, takes fresh raw readings, adds reading minus
		// tracker to each total, then stores the readings as the new trackers. Example: Wi-Fi rx
		// total 1000, tracker 500 and reading 800 give a total of 1300 and a tracker of 800.
		TrafficStats mStats = new TrafficStats(mContext);
		boolean conn = HotspotRadioControl.isWifiConnected(mContext, null);
		long mRx = getMobileRxValue();
		long mTx = getMobileTxValue();
		long wRx = getWifiRxValue();
		long wTx = getWifiTxValue();
		long  mRxt = getMobileRxValueTracker();
		long  mTxt = getMobileTxValueTracker();
		long  wRxt = getWifiRxValueTracker();
		long  wTxt = getWifiTxValueTracker();
		
		long mobileReceived = mStats.getMobileRxBytes();
		long mobileSent = mStats.getMobileTxBytes();
		long wifiReceived = mStats.getWifiRxBytes();
		long wifiSent = mStats.getWifiTxBytes();
		Hotspot.hotspotLog(TAG, "CURRENT STATS VALUES " + mobileReceived + " " + mobileSent + " " + wifiReceived + " " + wifiSent);
		Hotspot.hotspotLog(TAG, "SAVED STATS VALUES " + mRx + " " + mTx + " " + wRx + " " + wTx);
		// A reading below its tracker means the raw counter restarted from zero, so the tracker is
		// treated as 0 and the whole reading counts as new. Example: tracker 500 and reading 200
		// add 200 rather than -300.
		if (mobileReceived < mRxt) {
			Hotspot.hotspotLog(TAG, "mobileReceived < mRxt: " + mobileReceived + " " + mRxt);	
			mRxt = 0;
		}
		if (mobileSent < mTxt) {
			Hotspot.hotspotLog(TAG, "mobileSent < mTxt: " + mobileSent + " " + mTxt);
			mTxt = 0;
		}
		if (wifiReceived < wRxt) {
			Hotspot.hotspotLog(TAG, "wifiReceived < wRxt: " + wifiReceived + " " + wRxt);	
			wRxt = 0;
		}
		if (wifiSent < wTxt) {
			Hotspot.hotspotLog(TAG, "wifiSent < wTxt: " + wifiSent + " " + wTxt);
			wTxt = 0;
		}
		
		mRx += (mobileReceived - mRxt);
		mTx += (mobileSent - mTxt);
		// Wi-Fi bytes are added only while connected or when forced; the Wi-Fi trackers are still
		// moved to the new readings below, so bytes seen while disconnected are not counted by any
		// later call.
		if (conn || forceWifi) {
			wRx += (wifiReceived - wRxt);
			wTx += (wifiSent - wTxt);
			setWifiRxValue(wRx);
			setWifiTxValue(wTx);
		}
		
		// Each setter clamps negatives to 0 and commits synchronously, so every later read, in
		// this call or another method, sees these values.
		setMobileRxValue(mRx);
		setMobileTxValue(mTx);
		// Trackers are saved even after a restart case above, so the next call measures from the
		// readings taken here.
		setMobileRxValueTracker(mobileReceived);
		setMobileTxValueTracker(mobileSent);
		setWifiRxValueTracker(wifiReceived);
		setWifiTxValueTracker(wifiSent);
		Hotspot.hotspotLog(TAG, "ADJUSTED STATS VALUES " + mRx + " " + mTx + " " + wRx + " " + wTx);
		// When Wi-Fi was not added, wRx and wTx are the stored totals unchanged.
		return new UpdatedCounters(mRx, mTx, wRx, wTx);
	}
	
	/**
	 * Every long getter below reads its key from the offload-bundle file with default 0; every
	 * long setter except setWifiSessionStartTime clamps a negative count to 0 and writes it with
	 * commit, which finishes the write before returning.
	 */
	private long getWifiRxValue() {
		long val = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		val = prefs.getLong(OFFLOAD_WIFI_DATA_RX, val);
		return val;
	}
	private void setWifiRxValue(long count) {	
		if (count < 0)
			count = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(OFFLOAD_WIFI_DATA_RX, count);
		prefedit.commit();
	}
	private long getWifiTxValue() {
		long val = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		val = prefs.getLong(OFFLOAD_WIFI_DATA_TX, val);
		return val;
	}
	private void setWifiTxValue(long count) {
		if (count < 0)
			count = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(OFFLOAD_WIFI_DATA_TX, count);
		prefedit.commit();
	}  
	private long getSecureWifiRxValue() {
		long val = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		val = prefs.getLong(OFFLOAD_SECURE_WIFI_DATA_RX, val);
		return val;
	}
	private void setSecureWifiRxValue(long count) {	
		if (count < 0)
			count = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(OFFLOAD_SECURE_WIFI_DATA_RX, count);
		prefedit.commit();
	}
	private long getSecureWifiTxValue() {
		long val = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		val = prefs.getLong(OFFLOAD_SECURE_WIFI_DATA_TX, val);
		return val;
	}
	private void setSecureWifiTxValue(long count) {
		if (count < 0)
			count = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(OFFLOAD_SECURE_WIFI_DATA_TX, count);
		prefedit.commit();
	}
	private long getOpenWifiRxValue() {
		long val = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		val = prefs.getLong(OFFLOAD_OPEN_WIFI_DATA_RX, val);
		return val;
	}
	private void setOpenWifiRxValue(long count) {	
		if (count < 0)
			count = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(OFFLOAD_OPEN_WIFI_DATA_RX, count);
		prefedit.commit();
	}
	private long getOpenWifiTxValue() {
		long val = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		val = prefs.getLong(OFFLOAD_OPEN_WIFI_DATA_TX, val);
		return val;
	}
	private void setOpenWifiTxValue(long count) {
		if (count < 0)
			count = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(OFFLOAD_OPEN_WIFI_DATA_TX, count);
		prefedit.commit();
	}
	private long getWifiRxValueTracker() {
		long val = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		val = prefs.getLong(OFFLOAD_WIFI_DATA_RX_TRACKER, val);
		return val;
	}
	private void setWifiRxValueTracker(long count) {	
		if (count < 0)
			count = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(OFFLOAD_WIFI_DATA_RX_TRACKER, count);
		prefedit.commit();
	}
	private long getWifiTxValueTracker() {
		long val = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		val = prefs.getLong(OFFLOAD_WIFI_DATA_TX_TRACKER, val);
		return val;
	}
	private void setWifiTxValueTracker(long count) {
		if (count < 0)
			count = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(OFFLOAD_WIFI_DATA_TX_TRACKER, count);
		prefedit.commit();
	}
	private long getMobileRxValue() {
		long val = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		val = prefs.getLong(OFFLOAD_MOBILE_DATA_RX, val);
		return val;
	}
	private void setMobileRxValue(long count) {	
		if (count < 0)
			count = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(OFFLOAD_MOBILE_DATA_RX, count);
		prefedit.commit();
	}
	private long getMobileTxValue() {
		long val = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		val = prefs.getLong(OFFLOAD_MOBILE_DATA_TX, val);
		return val;
	}
	private void setMobileTxValue(long count) {	
		if (count < 0)
			count = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(OFFLOAD_MOBILE_DATA_TX, count);
		prefedit.commit();
	}
	
	
	
	private long getMobileRxValueTracker() {
		long val = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		val = prefs.getLong(OFFLOAD_MOBILE_DATA_RX_TRACKER, val);
		return val;
	}
	private void setMobileRxValueTracker(long count) {	
		if (count < 0)
			count = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(OFFLOAD_MOBILE_DATA_RX_TRACKER, count);
		prefedit.commit();
	}
	private long getMobileTxValueTracker() {
		long val = 0;		
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		val = prefs.getLong(OFFLOAD_MOBILE_DATA_TX_TRACKER, val);
		return val;
	}
	private void setMobileTxValueTracker(long count) {
		if (count < 0)
			count = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(OFFLOAD_MOBILE_DATA_TX_TRACKER, count);
		prefedit.commit();
	} 
	
	private long getWifiSessionStartRxValue() {
		long val = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		val = prefs.getLong(OFFLOAD_WIFI_SESSION_START_DATA_RX, val);
		return val;
	}
	/**
	 * Logs the value before it is clamped, so a negative value shows up in the log even though 0
	 * is stored.
	 */
	private void setWifiSessionStartRxValue(long count) {	
		Hotspot.hotspotLog(TAG, "setWifiSessionStartRxValue = " + count);
		if (count < 0)
			count = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(OFFLOAD_WIFI_SESSION_START_DATA_RX, count);
		prefedit.commit();
	}
	private long getWifiSessionStartTxValue() {
		long val = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		val = prefs.getLong(OFFLOAD_WIFI_SESSION_START_DATA_TX, val);
		return val;
	}
	private void setWifiSessionStartTxValue(long count) {
		Hotspot.hotspotLog(TAG, "setWifiSessionStartTxValue = " + count);
		if (count < 0)
			count = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(OFFLOAD_WIFI_SESSION_START_DATA_TX, count);
		prefedit.commit();
	}
	
	


	private long getWifiSessionStartTime() {
		long val = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		val = prefs.getLong(OFFLOAD_WIFI_SESSION_START_TIME, val);
		return val;
	}
	/**
	 * Not clamped; sessionEnded writes 0 here to mark that no session is open, and
	 * getSessionEndHeader prints whatever is stored.
	 */
	private void setWifiSessionStartTime(long when) {
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(OFFLOAD_WIFI_SESSION_START_TIME, when);
		prefedit.commit();
	}
	/**
	 * Encodes the SSID as name, BSSID and security joined by commas, writing "null" when security
	 * is unknown; a null SSID stores null, which getWifiSessionStartSsid reads back as no session.
	 */
	private void setWifiSessionStartSsid(SSID ssid) {	
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		if (ssid != null) {
			Boolean secure = ssid.secure();
			String value = String.format(
				"%s,%s,%s",
				ssid.getString(),
				ssid.getBssid(),
				secure == null ? "null" : (secure ? "true" : "false"));
			
			prefedit.putString(OFFLOAD_WIFI_SESSION_START_SSID,value);
		} else {
			prefedit.putString(OFFLOAD_WIFI_SESSION_START_SSID,null);
		}
		prefedit.commit();
	}
	/**
	 * Decodes the stored string; only a value that splits into exactly three comma-separated parts
	 * gives an SSID, so a name that itself contains a comma yields null. A third part other than
	 * "true" or "false" leaves security unset.
	 */
	private SSID getWifiSessionStartSsid() {
		
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		String s = prefs.getString(OFFLOAD_WIFI_SESSION_START_SSID, null);
		SSID ssid = null;
		if (s != null) {
			String parts[] = s.split(",");
			if (parts.length == 3) {
				ssid = new SSID(parts[0], parts[1]);
				if (parts[2].equals("true"))
					ssid.setSecurity(true);
				else if (parts[2].equals("false"))
					ssid.setSecurity(false);
			}
		}
		return ssid;
	}
	private long getMobileSessionStartRxValue() {
		long val = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		val = prefs.getLong(OFFLOAD_MOBILE_SESSION_START_DATA_RX, val);
		return val;
	}
	private void setMobileSessionStartRxValue(long count) {	
		Hotspot.hotspotLog(TAG, "setMobileSessionStartRxValue = " + count);
		if (count < 0)
			count = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(OFFLOAD_MOBILE_SESSION_START_DATA_RX, count);
		prefedit.commit();
	}
	private long getMobileSessionStartTxValue() {
		long val = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		val = prefs.getLong(OFFLOAD_MOBILE_SESSION_START_DATA_TX, val);
		return val;
	}
	private void setMobileSessionStartTxValue(long count) {
		Hotspot.hotspotLog(TAG, "setMobileSessionStartTxValue = " + count);
		if (count < 0)
			count = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(OFFLOAD_MOBILE_SESSION_START_DATA_TX, count);
		prefedit.commit();
	}
	private long getMobileRxValueLastReport() {
		long val = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		val = prefs.getLong(OFFLOAD_MOBILE_DATA_RX_LAST_REPORT, val);
		return val;
	}
	private void setMobileRxValueLastReport(long count) {	
		if (count < 0)
			count = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(OFFLOAD_MOBILE_DATA_RX_LAST_REPORT, count);
		prefedit.commit();
	}
	private long getMobileTxValueLastReport() {
		long val = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		val = prefs.getLong(OFFLOAD_MOBILE_DATA_TX_LAST_REPORT, val);
		return val;
	}
	private void setMobileTxValueLastReport(long count) {
		if (count < 0)
			count = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(OFFLOAD_MOBILE_DATA_TX_LAST_REPORT, count);
		prefedit.commit();
	}
	public long getMobileRxValueAggregateUnknown() {
		long val = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		val = prefs.getLong(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_UNK, val);
		return val;
	}
	private void setMobileRxValueAggregateUnknown(long count) {	
		if (count < 0)
			count = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_UNK, count);
		prefedit.commit();
	}
	public long getMobileTxValueAggregateUnknown() {
		long val = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		val = prefs.getLong(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_UNK, val);
		return val;
	}
	private void setMobileTxValueAggregateUnknown(long count) {
		if (count < 0)
			count = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_UNK, count);
		prefedit.commit();
	}
	public long getMobileRxValueAggregate3G() {
		long val = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		val = prefs.getLong(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_3G, val);
		return val;
	}
	private void setMobileRxValueAggregate3G(long count) {	
		if (count < 0)
			count = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_3G, count);
		prefedit.commit();
	}
	public long getMobileTxValueAggregate3G() {
		long val = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		val = prefs.getLong(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_3G, val);
		return val;
	}
	private void setMobileTxValueAggregate3G(long count) {
		if (count < 0)
			count = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_3G, count);
		prefedit.commit();
	}
	public long getMobileRxValueAggregate4G() {
		long val = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		val = prefs.getLong(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_4G, val);
		return val;
	}
	private void setMobileRxValueAggregate4G(long count) {	
		if (count < 0)
			count = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_4G, count);
		prefedit.commit();
	}
	public long getMobileTxValueAggregate4G() {
		long val = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		val = prefs.getLong(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_4G, val);
		return val;
	}
	private void setMobileTxValueAggregate4G(long count) {
		if (count < 0)
			count = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_4G, count);
		prefedit.commit();
	}
	
	/**
	 * Opens a new Wi-Fi session when forced, when none is stored, or when compareTo under MODE_ALL
	 * reports that the new SSID differs from the stored one; otherwise nothing changes. A null
	 * SSID is logged and ignored.
	 */
	public void updateSessionStartValues(long when, SSID ssid, boolean secure, boolean force, boolean is4g) {
		if (ssid == null) {
			Hotspot.hotspotLog(TAG, "ssid AND bssid null, bypassing updateSessionStartValues");
			return;
		}
		SSID pSsid = getWifiSessionStartSsid();
		if ((force) || (pSsid == null || !ssid.compareTo(pSsid, SSID.MODE_ALL))) {
			/* Get the latest stats info */
			getUpdatedCounterValues(true);
			// The forced update just before this credits Wi-Fi bytes even if the connection is not
			// yet reported, so the snapshot taken next includes them and the new session starts
			// from a difference of zero.
			setWifiSessionStartSsid(ssid);
			setWifiSessionStartTime(when);
			/* Get the values at time of session start */
			setWifiSessionStartTxValue(getWifiTxValue());
			setWifiSessionStartRxValue(getWifiRxValue());
			mSecure = secure;
			// Pending mobile bytes are credited before m4g changes below, so they land in the
			// bucket of the previous network type.
			getSessionUpdateMobileRx();
			getSessionUpdateMobileTx();
			m4g = is4g;
			// Each accepted session start is counted once, as secure or open according to the
			// secure argument.
			if (mSecure) {
				setSecureWifiConnections(getSecureWifiConnections() + 1);
			} else {
				setWifiConnections (getWifiConnections() + 1);
			}
		}
	}
	/**
	 * Closes the Wi-Fi session: credits its difference to the secure or open bucket by mSecure,
	 * then moves the start snapshot to the current totals so the next difference starts at zero.
	 * Example: rx total 9000 and snapshot 4000 add 5000 to the chosen bucket.
	 */
	public void sessionEnded() { 	
		getUpdatedCounterValues(true);
		// A difference can be negative if resetStats ran after the snapshot; the bucket setters
		// then clamp the resulting sum at 0.
		long rxdiff = getWifiRxValue() - getWifiSessionStartRxValue();
		long txdiff = getWifiTxValue() - getWifiSessionStartTxValue();	
		
		//clear the session start ssid and time
		setWifiSessionStartSsid(null);
		setWifiSessionStartTime(0);
		if (mSecure) {
			setSecureWifiTxValue(getSecureWifiTxValue() + txdiff);
			setSecureWifiRxValue(getSecureWifiRxValue() + rxdiff);
		} else {
			setOpenWifiTxValue(getOpenWifiTxValue() + txdiff);
			setOpenWifiRxValue(getOpenWifiRxValue() + rxdiff);
		}
		
		//set the session start values to current
		setWifiSessionStartTxValue(getWifiTxValue());
		setWifiSessionStartRxValue(getWifiRxValue());
	}
	
	/**
	 * Builds "startTime name bssid rxdiff txdiff" separated by spaces, using "(null)" for both
	 * SSID fields when no session is stored. Wi-Fi is not forced, so new Wi-Fi bytes count only if
	 * currently connected; beyond refreshing the totals, nothing is changed.
	 */
	public String getSessionEndHeader() {
		getUpdatedCounterValues(false);
		
		long rxdiff = getWifiRxValue() - getWifiSessionStartRxValue();
		long txdiff = getWifiTxValue() - getWifiSessionStartTxValue();
		SSID ssid = getWifiSessionStartSsid();
		String h = "";
		h += getWifiSessionStartTime() + " " + (ssid != null ? ssid.toString() : "(null)") + " " + (ssid != null ? ssid.getBssid() : "(null)") + " " + rxdiff + 
			" " + txdiff;
		return h;
	}
	
	/**
	 * Returns the rx and tx session differences joined by a space; unlike getSessionUpdateRx,
	 * these are not clamped and do not depend on mRegistered.
	 */
	public String getSessionUpdateHeader() {
		getUpdatedCounterValues(false);
		
		long rxdiff = getWifiRxValue() - getWifiSessionStartRxValue();
		long txdiff = getWifiTxValue() - getWifiSessionStartTxValue();
		return (rxdiff + " " + txdiff);
	}
	
	/**
	 * Credits the current Wi-Fi session difference to the secure or open bucket, sends the Wi-Fi
	 * aggregates and connection counts to the analytics reporter, then credits and sends mobile
	 * bytes.
	 */
	public void updateAggregateTrafficStats(boolean cvnDisabled) {
		getUpdatedCounterValues(false);
		
		long rxdiff = getWifiRxValue() - getWifiSessionStartRxValue();
		long txdiff = getWifiTxValue() - getWifiSessionStartTxValue();
		
		
		if (mSecure) {
			setSecureWifiTxValue(getSecureWifiTxValue() + txdiff);
			setSecureWifiRxValue(getSecureWifiRxValue() + rxdiff);
		} else {
			setOpenWifiTxValue(getOpenWifiTxValue() + txdiff);
			setOpenWifiRxValue(getOpenWifiRxValue() + rxdiff);
		}
		
		// Kept for their refresh of the stored totals; when mRegistered is false they return at
		// once and refresh nothing.
		getSessionUpdateRx(); //result unused
		getSessionUpdateTx(); //result unused
		
		// Values sent are the stored open and secure rx and tx aggregates and the two connection
		// counts, read after the crediting just above.
		mAnalyticsReporter.setValue("srorx", getOpenWifiRxValue());
		mAnalyticsReporter.setValue("srotx", getOpenWifiTxValue());
		mAnalyticsReporter.setValue("srsrx", getSecureWifiRxValue());
		mAnalyticsReporter.setValue("srstx", getSecureWifiTxValue());
		mAnalyticsReporter.setValue("sroct", getWifiConnections());
		mAnalyticsReporter.setValue("srsct", getSecureWifiConnections());
		
		// Folds the newest mobile bytes into the aggregates that are read next.
		getSessionUpdateMobileRx();
		getSessionUpdateMobileTx();
		// When cvnDisabled, only the mobile bytes since the last accepted report, of every network
		// type, are sent, and no per-network aggregates are sent.
		if (cvnDisabled) {
			// Example: unknown 100, 3G 200 and 4G 300 send 600 under the single rx key.
			mAnalyticsReporter.setValue("srmurx", getMobileRxValueAggregateUnknown() + getMobileRxValueAggregate3G() + getMobileRxValueAggregate4G());
			mAnalyticsReporter.setValue("srmutx", getMobileTxValueAggregateUnknown() + getMobileTxValueAggregate3G() + getMobileTxValueAggregate4G());
		} else {
			mAnalyticsReporter.setValue("srmurx", getMobileRxValueAggregateUnknown());
			mAnalyticsReporter.setValue("srmutx", getMobileTxValueAggregateUnknown());	
			mAnalyticsReporter.setValue("srm3rx", getMobileRxValueAggregate3G());
			mAnalyticsReporter.setValue("srm3tx", getMobileTxValueAggregate3G());
			mAnalyticsReporter.setValue("srm4rx", getMobileRxValueAggregate4G());
			mAnalyticsReporter.setValue("srm4tx", getMobileTxValueAggregate4G());	
		}
	}
	
	/**
	 * Zeroes only the aggregates and connection counts; running totals, trackers, session
	 * snapshots and last-report marks are kept, so session differences carry on unchanged.
	 */
	public void clearAggregateSessionStats() {
		//clear the aggregate counters
		setOpenWifiRxValue(0);
		setOpenWifiTxValue(0);
		setSecureWifiRxValue(0);
		setSecureWifiTxValue(0);
		setSecureWifiConnections(0);
		setWifiConnections(0);
		setMobileRxValueAggregateUnknown(0);
		setMobileTxValueAggregateUnknown(0);
		setMobileRxValueAggregate3G(0);
		setMobileTxValueAggregate3G(0);
		setMobileRxValueAggregate4G(0);
		setMobileTxValueAggregate4G(0);
	}
	
	/**
	 * Wi-Fi rx bytes of the current session, clamped at 0, refreshing the totals without forcing
	 * Wi-Fi; returns 0 without any update when not registered.
	 */
	public long getSessionUpdateRx() {			
		long val = 0;
		if (!mRegistered) 
			return 0;
		getUpdatedCounterValues(false);	
		val = getWifiRxValue() - getWifiSessionStartRxValue();
		if (val < 0)
			val = 0;
		return val;
	}
	
	/**
	 * Same as getSessionUpdateRx for transmitted bytes.
	 */
	public long getSessionUpdateTx() {
		long val = 0;
		if (!mRegistered) 
			return 0;
		getUpdatedCounterValues(false);
		val = getWifiTxValue() - getWifiSessionStartTxValue();
		if (val < 0)
			val = 0;		
		return val;
	}
	
	/**
	 * Credits mobile rx bytes gained since the last report to the bucket chosen by m4g and returns
	 * them. Example: total 5000 and mark 3000 give 2000, move the mark to 5000 and add 2000; an
	 * immediate second call credits 0.
	 */
	public long getSessionUpdateMobileRx() {
		long val = 0;
		if (!mRegistered) 
			return 0;
		getUpdatedCounterValues(false);
		val = getMobileRxValue() - getMobileRxValueLastReport();
		// A total below the mark means the total was reset, as resetStats does, so the whole total
		// counts as new and becomes the mark. Example: total 800 and mark 3000 credit 800.
		if (val < 0) {
			//only to alter lastreport
			val = getMobileRxValue();
			setMobileRxValueLastReport(val);
		} else if (val > 0) {
			//only to alter lastreport
			setMobileRxValueLastReport(getMobileRxValueLastReport() + val);
		}
		// Null means no network type has been set on this instance, so the bytes go to the unknown
		// bucket.
		if (m4g == null) {
			setMobileRxValueAggregateUnknown(getMobileRxValueAggregateUnknown() + val);
		} else if (m4g) {
			setMobileRxValueAggregate4G(getMobileRxValueAggregate4G() + val);
		} else {
			setMobileRxValueAggregate3G(getMobileRxValueAggregate3G() + val);
		}
		return val;
	}
	
	/**
	 * Mirror of getSessionUpdateMobileRx for transmitted bytes, with the same reset handling and
	 * bucket choice.
	 */
	public long getSessionUpdateMobileTx() {
		long val = 0;
		if (!mRegistered) 
			return 0;
		getUpdatedCounterValues(false);
		val = getMobileTxValue() - getMobileTxValueLastReport();
		if (val < 0) {
			//only to alter lastreport
			val = getMobileTxValue();
			setMobileTxValueLastReport(val);
		} else if (val > 0) {
			//only to alter lastreport
			setMobileTxValueLastReport(getMobileTxValueLastReport() + val);
		}
		if (m4g == null) {
			setMobileTxValueAggregateUnknown(getMobileTxValueAggregateUnknown() + val);
		} else if (m4g) {
			setMobileTxValueAggregate4G(getMobileTxValueAggregate4G() + val);
		} else {
			setMobileTxValueAggregate3G(getMobileTxValueAggregate3G() + val);
		}
		return val;
	}
	
	
	/**
	 * Zeroes the four running totals and sets each tracker to the current raw reading, so the next
	 * update counts only bytes after this point. Session snapshots and last-report marks are left
	 * as they are, so the next mobile crediting can take the reset branch.
	 */
	public void resetStats() {
		TrafficStats mStats = new TrafficStats(mContext);
		setWifiRxValue(0);
		setWifiTxValue(0);
		setMobileRxValue(0);
		setMobileTxValue(0);
		setWifiRxValueTracker(mStats.getWifiRxBytes());
		setWifiTxValueTracker(mStats.getWifiTxBytes());
		setMobileRxValueTracker(mStats.getMobileRxBytes());
		setMobileTxValueTracker(mStats.getMobileTxBytes());
	}
	
	private void setWifiConnections(long count) {	
		if (count < 0)
			count = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(OFFLOAD_WIFI_CONNECTIONS, count);
		prefedit.commit();
	}
	private long getWifiConnections() {
		long val = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		val = prefs.getLong(OFFLOAD_WIFI_CONNECTIONS, val);
		return val;
		
	}
	private void setSecureWifiConnections(long count) {	
		if (count < 0)
			count = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(OFFLOAD_SECURE_WIFI_CONNECTIONS, count);
		prefedit.commit();
	}
	private long getSecureWifiConnections() {
		long val = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		val = prefs.getLong(OFFLOAD_SECURE_WIFI_CONNECTIONS, val);
		return val;
	}
	/**
	 * Changes only which bucket later crediting uses; no counter is touched.
	 */
	public void setSecurityType(boolean bsecure) {
		mSecure = bsecure;
	}
	/**
	 * Credits pending mobile bytes under the old type before switching, so when registered, bytes
	 * up to now go to the old type's bucket and only later bytes go to the new one.
	 */
	public void setMobile4G(boolean is4g) {
		Hotspot.hotspotLog(TAG, "setMobile4G " +  is4g);
		getSessionUpdateMobileRx();
		getSessionUpdateMobileTx();
		m4g = is4g;
	}
	/**
	 * Takes effect on the next getSessionUpdate call; nothing is recomputed here.
	 */
	public void setRegistration(boolean registered) {
		mRegistered = registered;
	}
}
