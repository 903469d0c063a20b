package com.ixvirio.hotspot;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hotspot service.
 */
public class HotspotService extends Service {

	private Hotspot mHotspot = null;
	private WiFiManager mWm = null;
	private boolean mDisconnectOccurred = false;
	private AtomicBoolean mProfileUpdateRunning = new AtomicBoolean(false);
	private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
	private Timer mConnectToTimer = null;
	private String mTCSsid = null;
	private String mTCBssid = null;
	private boolean mRegistrationResultPending = false;
	private static Context mContext = null;
	private final UpdateDbMonitor updateDbMonitor;
	private static int mCurrentStatus = -1;
	private HotspotPolicy mHotspotPolicy = null;
	private final Object UPDATE_LOCK;

	/**
	 * Is the indicated SSID/BSSID in the permanent blacklist
	 * 
	 * @param ssid
	 *            the SSID
	 * @param bssid
	 *            A MAC address
	 * @return true if the AP is permanently blacklisted false otherwise
	 */
	public boolean isInPermanentBlacklist(SSID ssid, String bssid) {
		boolean res;
		try {
			ScanList sl = getScanList();
			res = sl.isPermanentlyBlacklisted(ssid, bssid);
		} catch (Exception e) {
			res = false;
		}

		return res;
	}

	public boolean isInPermanentBlacklist(SSID ssid) {
		boolean res;
		try {
			ScanList sl = getScanList();
			res = sl.isPermanentlyBlacklisted(ssid, ssid.getBssid());
		} catch (Exception e) {
			res = false;
		}

		return res;
	}

	/**
	 * Clear expired blacklist entries.
	 */
	public void clearExpiredBlacklistEntries() {
		Hotspot.hotspotLog("HotspotService", "Clearing expired blacklist entries");
		ScanList sl = getScanList();
		sl.clearExpiredBlacklisting();
	}

	/**
	 * Clear the blacklist.
	 * 
	 * @return the result of clearing the scan list blacklist
	 */
	public boolean clearBlacklist() {
		Hotspot.hotspotLog("HotspotService", "Clearing blacklist");
		ScanList sl = getScanList();
		boolean res = sl.clearBlacklist();

		// When clearing the blacklist the T&C notification is removed and the
		// T&C state is cleared as well.
		Hotspot.hotspotLog("HotspotService", "clearBlacklist");

		clearTCState();

		enableAllNetworkEntries();

		return res;
	}

	/**
	 * Test whether the current connection is blacklisted. If not connected to
	 * wifi, this will return false.
	 * 
	 * @return true if connected to a blacklisted AP false otherwise
	 */
	public boolean isCurrentConnectionBlacklisted() {
		boolean result;
		if (bypassBlacklist() || passiveMode()) {
			Hotspot.hotspotLog("HotspotService", String.format("isCurrentConnectionBlacklisted (passive mode): false"));
			return false;
		}

		WifiInfo mWifiInfo = mWm.getConnectionInfo();

		if (!HotspotRadioControl.isWifiConnected(mContext, mWifiInfo)) {
			Hotspot.hotspotLog("HotspotService",
					String.format("isCurrentConnectionBlacklisted (wifi connected): false"));
			return false;
		}

		SSID ssid = new SSID(mWifiInfo);
		if (ssid == null) {
			Hotspot.hotspotLog("HotspotService", String.format("isCurrentConnectionBlacklisted (ssid): false"));
			return false;
		}

		String bssid = ssid.getBssid();
		if (bssid == null) {
			Hotspot.hotspotLog("HotspotService", String.format("isCurrentConnectionBlacklisted (bssid): false"));
			return false;
		}
		result = isInBlacklist(ssid, bssid);
		Hotspot.hotspotLog("HotspotService", String.format("isCurrentConnectionBlacklisted: %b", result));
		return result;
	}

	private void cancelConnectionTimer() {
		if (mConnectToTimer != null) {
			try {
				Hotspot.hotspotLog("HotspotService", "connectTo() canceling previous timer");
				mConnectToTimer.cancel();
			} catch (Exception e) {
			} finally {
				mConnectToTimer = null;
				mOutstandingThreads.decrementAndGet();
			}
		}
	}

	private void startConnectionTimer(final String ssid, final String bssid) {
		cancelConnectionTimer();

		Hotspot.hotspotLog("HotspotService", "connectTo() Starting timer for " + ssid);
		mConnectToTimer = new Timer();
		mConnectToTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					WifiInfo inf = mWm.getConnectionInfo();
					if (!HotspotRadioControl.isWifiConnected(mContext, inf)) {
						Hotspot.hotspotLog("HotspotService", "connectTo() timed out for " + ssid);
						mDisconnectOccurred = true;

						Intent i = new Intent("com.ixvirio.hotspot.LOGIN_FAILED");
						i.setPackage(mContext.getPackageName());
						i.putExtra("ssid", ssid);
						i.putExtra("bssid", bssid);
						handleHotspotState(1, i);
						Hotspot.hotspotLog("HotspotService", "Black listing because login failed");
						addToBlacklist(ssid, bssid);
					} else {
						Hotspot.hotspotLog("HotspotService", "connectTo() made a connection to " + new SSID(inf));
					}
				} catch (Throwable t) {
					Hotspot.hotspotLog("HotspotService", "Throwable in connection timeout timer: " + t.toString());
					Hotspot.hotspotLogStackTrace("HotspotService", t);
				} finally {
					if (mConnectToTimer != null) {
						mConnectToTimer.cancel();
						mConnectToTimer = null;
					}

					mOutstandingThreads.decrementAndGet();
					signalWaitObject();
				}
			}
		}, 30000);

		mOutstandingThreads.incrementAndGet();
	}

	// Runs _connectTo on a background thread
	private void doConnectTo(final String ssid, final String bssid, final boolean bypassBlacklist) {
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					Hotspot.hotspotLog("HotspotService", "Starting connectTo thread");
					_connectTo(ssid, bssid, bypassBlacklist);
				} catch (Throwable t) {
					Hotspot.hotspotLog("HotspotService", "Throwable in connectTo thread: " + t.toString());
					Hotspot.hotspotLogStackTrace("HotspotService", t);
				} finally {
					mOutstandingThreads.decrementAndGet();
					signalWaitObject();
				}
			}

		};
		mOutstandingThreads.incrementAndGet();
		t.start();
	}

	private void _connectTo(final String ssid, final String bssid, final boolean bypassBlacklist) {
		Hotspot.hotspotLog("HotspotService", "connectTo " + ssid + " " + bssid);

		if (ssid == null) {
			Hotspot.hotspotLog("HotspotService", "connectTo ssid is null!");
			return;
		}

		if (bssid == null) {
			Hotspot.hotspotLog("HotspotService", "connectTo bssid is null!");
			return;
		}

		List<WifiConfiguration> configuredNets = mWm.getConfiguredNetworks();

		if (configuredNets == null) {
			Hotspot.hotspotLog("HotspotService", "connectTo configuredNets is null!");
			return;
		}

		setBypassBlacklist(bypassBlacklist);
		startConnectionTimer(ssid, bssid);

		if ((mTCSsid != null) && (mTCBssid != null) && ssid.equals(mTCSsid) && bssid.equals(mTCBssid)) {
			Hotspot.hotspotLog("HotspotService", "hideTCNotification 1");
			HotspotNotificationManager.getInstance().hideTCNotification();
		}

		// IF WE'RE TRYING TO CONNECT TO A BLACKLISTED AP
		if (isInBlacklist(ssid, bssid)) {
			Hotspot.hotspotLog("HotspotService", "connectTo removing from blacklist");
			deleteFromBlacklist(ssid, bssid);
		}

		// IF ALREADY CONFIGURED, JUST CONNECT
		if (isNetworkConfigured(ssid)) {

			for (WifiConfiguration cfg : configuredNets) {
				if (cfg == null) {
					continue;
				}
				if (cfg.SSID == null) {
					continue;
				}
				String cfgSsid = cfg.SSID;
				String cmpSsid = HotspotUtil.hexSSID(cfgSsid);
				if (ssid.equals(cmpSsid)) {
					Hotspot.hotspotLog("HotspotService", "AC auto connect start connecting to " + ssid + " " + bssid);
					mWm.enableNetwork(cfg.networkId, true);
					break;
				}
			}
		}

		else {
			// Not configured yet: add a network entry for it
			HotspotProfile prof = new HotspotProfile();
			prof.ssid = ssid;

			HotspotRadioControl.addNetworkEntry(mContext, prof, true);

			Hotspot.hotspotLog("HotspotService", "connectTo: network not configured");
		}

	}

	/**
	 * Runs _disableNetwork on a background thread, without keeping the T&C
	 * notification.
	 */
	private void doDisableNetwork(final String ssid, final String bssid) {
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					Hotspot.hotspotLog("HotspotService", "Starting disableNetwork thread");
					_disableNetwork(ssid, bssid, false);
				} catch (Throwable t) {
					Hotspot.hotspotLog("HotspotService", "Throwable in disable network thread: " + t.toString());
					Hotspot.hotspotLogStackTrace("HotspotService", t);
				} finally {
					mOutstandingThreads.decrementAndGet();
					signalWaitObject();
				}
			}
		};
		mOutstandingThreads.incrementAndGet();
		t.start();
	}

	private void _disableNetwork(String ssid, String bssid, boolean keepTCNotification) {
		getScanList().setBlacklistedPermanently(new SSID(ssid), bssid);

		List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
		if (nets == null) {
			Hotspot.hotspotLog("HotspotService", "No configured nets!?");
			return;
		}

		if ((!keepTCNotification) && (mTCSsid != null)) {
			if ((ssid != null) && mTCSsid.equals(ssid)) {
				Hotspot.hotspotLog("HotspotService", "hideTCNotification 2");
				HotspotNotificationManager.getInstance().hideTCNotification();
				setTCNetwork(null, null, null, 0);
			}
		}

		boolean disconnected = false;
		for (WifiConfiguration cfg : nets) {
			if (cfg == null) {
				continue;
			}
			if (cfg.SSID == null) {
				continue;
			}
			String cfgSsid = cfg.SSID;
			String cmpssid = HotspotUtil.hexSSID(cfgSsid);
			if (ssid.equals(cmpssid)) {
				removeNetwork(cfg, true);
				disconnected = true;
			}
		}

		if (disconnected) {
			reconnect();
		}
	}

	String _getTC(String ssid, String bssid) {
		return mHotspot.hotspotGetTC(ssid.getBytes(), bssid.replaceAll(":", ""));
	}

	boolean _acceptTC(String _ssid, String _bssid) {
		String bssid = _bssid.replaceAll(":", "");
		SSID ssid = new SSID(_ssid, bssid);

		setTCNetwork(null, null, null, 0);
		boolean success = mHotspot.hotspotAcceptTC(ssid.getBytes(), bssid);

		if (success) {
			deleteFromBlacklist(ssid, null);

			HotspotNotificationManager.getInstance().hideNotification(true);

			// Only mark entry as inserted if it was successfully used.
			ScanList sl = getScanList();
			Hotspot.hotspotLog("HotspotService", "Setting inserted SSID to " + ssid.toString());
			sl.markInserted(ssid);
		}

		return success;
	}

	private void doHotspotRegister(int currentState) {
		Hotspot.hotspotLog("HotspotService", 4, "doHotspotRegister" + currentState);
		if (!mRegistrationResultPending) {
			mRegistrationResultPending = true;
			mHotspot.hotspotRegister(currentState);
			mOutstandingThreads.incrementAndGet();
		}
	}

	private void doAutoSignup() {
		if (getGlobalTCAccepted() == false) {
			if (getRegState() == 153) {
				doHotspotRegister(153);
			}
		} else {
			Hotspot.hotspotLog("HotspotService", "Begin signup");

			HotspotDB.deleteExternalDb(mContext);

			Hotspot.hotspotLog("HotspotService", "doAccountSetup 1");
			doHotspotRegister(153);
		}
	}

	private String getMacAddress(Context c) {
		String s = null;
		try {
			WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo inf = wm.getConnectionInfo();
			if (inf != null) {
				String macAddress = inf.getMacAddress();

				if (macAddress != null) {
					s = macAddress.replaceAll(":", "");
				}
			}
		} catch (Exception e) {
		}
		return s;
	}

	private static String getPhoneNumber(Context c) {
		String s = null;
		try {
			TelephonyManager tm = new TelephonyManager(c);
			s = tm.getLine1Number();
		} catch (Exception e) {
		}
		return s;
	}

	private static String getHashedPhoneNumber(Context c) {
		String s = null;
		try {
			TelephonyManager tm = new TelephonyManager(c);
			Hotspot.hotspotLog("HotspotService", "getHashedPhoneNumber: returning hashed Num");
			s = HotspotUtil.md5(tm.getLine1Number());
		} catch (Exception e) {
		}
		return s;
	}

	public boolean getRoaming(Context c) {
		boolean res = false;
		try {
			TelephonyManager tm = new TelephonyManager(c);
			res = tm.isNetworkRoaming();
		} catch (Exception e) {
			res = false;
		}
		return res;
	}

	private static String getDeviceId(Context c) {
		String s = null;
		try {
			TelephonyManager tm = new TelephonyManager(c);
			s = tm.getDeviceId();
		} catch (Exception e) {
		}
		return s;
	}

	private static String getAutoSignupUsernameFromPhoneNumber(String pn) {
		return pn;
	}

	// MD5 of the phone number, truncated to 8 characters
	private static String getAutoSignupPasswordFromPhoneNumber(String pn) {
		return HotspotUtil.md5(pn).substring(0, 8);
	}

	// just return the MAC Address.
	private static String getAutoSignupUsernameFromMacAddress(String mac) {
		return mac;
	}

	// MD5 of the MAC address, truncated to 8 characters
	private static String getAutoSignupPasswordFromMacAddress(String mac) {
		return HotspotUtil.md5(mac).substring(0, 8);
	}

	private String getAutoSignupUsername(Context c) {
		String s = null;
		String pn = null;
		int encryptOption = ResourceHelper.getInteger(c, "msisdn");
		Hotspot.hotspotLog("HotspotService", "getAutoSignupUsername: encryptOption = " + encryptOption);

		if (encryptOption == 1) {
			pn = getHashedPhoneNumber(c);
		} else {
			pn = getPhoneNumber(c);
		}

		if ((pn != null) && (pn.length() > 0)) {
			s = getAutoSignupUsernameFromPhoneNumber(pn);
		} else if (!ResourceHelper.getBoolean(mContext, "require_phone_number")) {
			String mac = getMacAddress(c);
			if (mac != null)
				s = getAutoSignupUsernameFromMacAddress(mac);
		}

		return s;
	}

	private String getAutoSignupPassword(Context c) {
		String s = null;
		String pn = null;
		int encryptOption = ResourceHelper.getInteger(c, "msisdn");
		Hotspot.hotspotLog("HotspotService", "getAutoSignupPassword: encryptOption = " + encryptOption);

		if (encryptOption == 1) {
			pn = getHashedPhoneNumber(c);
		} else {
			pn = getPhoneNumber(c);
		}

		if ((pn != null) && (pn.length() > 0)) {
			s = getAutoSignupPasswordFromPhoneNumber(pn);
		} else if (!ResourceHelper.getBoolean(mContext, "require_phone_number")) {
			String mac = getMacAddress(c);
			if (mac != null)
				s = getAutoSignupPasswordFromMacAddress(mac);
		}

		return s;
	}

	public static boolean isSignupComplete(Context ctx) {
		boolean complete = ctx.getSharedPreferences("hotspot", 0).getBoolean("signup-complete", false);
		return complete;
	}

	private void setSignupComplete(boolean complete) {
		SharedPreferences sp = getSharedPreferences("hotspot", 0);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("signup-complete", complete);
		spe.commit();
		Hotspot.hotspotLog("HotspotService", "set sign up complete = " + complete);
	}

	private int getRegState() {
		String regStatus = getSharedPreferences("hotspot", 0).getString("registration-status", "unknown");
		int regState = 153;
		if ((regStatus != null) && regStatus.equals("pending")) {
			Hotspot.processRegistrations();
			regState = 151;
		} else if ((regStatus != null) && regStatus.equals("complete")) {
			regState = 150;
		}
		Hotspot.hotspotLog("HotspotService", "regStatus: " + regStatus + "; regState: " + regState);
		return regState;
	}

	/**
	 * Test whether Global T&C's have been accepted. If Global Terms aren't
	 * required, this will return true.
	 * 
	 * @return true if global T&C accepted false otherwise
	 */
	public boolean getGlobalTCAccepted() {
		boolean res = true;
		if (ResourceHelper.getBoolean(mContext, "global_tc_required")) {
			int globalTcState = getSharedPreferences("hotspotservice", 0).getInt("global-tc-accepted", 0);
			res = (globalTcState == 1);
		}

		return res;
	}

	protected int getGlobalTCState() {
		return ResourceHelper.getBoolean(mContext, "global_tc_required") ? getSharedPreferences("hotspotservice", 0)
				.getInt("global-tc-accepted", 0)
				: 1;
	}

	public void doDbUpdateCheck() {
		if (passiveMode() || !isSignupComplete(mContext) || cvnDisabled() || !autoConnectEnabled()) {
			Hotspot.hotspotLog("HotspotService", "Aborting doDbUpdateCheck()");
			return;
		}

		try {
			if (updateDbMonitor.tryUpdate()) {
				// Cellular download check for the initial DB.
				synchronized (UPDATE_LOCK) {
					if (mCurrentStatus == 1) {
						Hotspot.hotspotLog("HotspotService", "Setting up external database...");
						boolean extDownloaded = false;
						extDownloaded = HotspotDB.handleExternalDbSetup(mHotspot, mContext);

						Hotspot.hotspotLog("HotspotService", "Setting up internal database...");
						boolean intDownloaded = false;
						intDownloaded = HotspotDB.handleInternalDbUpdate(mContext);

						if (extDownloaded || intDownloaded) {
							if (!acquireProfileUpdateLock()) {
								return;
							}

							try {
								// External before Internal
								if (extDownloaded)
									HotspotDB.renameExternalDb(mContext);
								if (intDownloaded)
									HotspotDB.renameInternalDb(mContext);
							} finally {
								mProfileUpdateRunning.set(false);
							}
						}
					} else if (mHotspotPolicy.getValueBoolean("initial-db-download-on-cellular") &&
							(mCurrentStatus == 7 ||
									(HotspotRadioControl.isWifiConnected(mContext, null) == false))) {
						Hotspot.hotspotLog("HotspotService", "Attempting external database setup over cellular");

						if (HotspotDB.handleExternalDbSetup(mHotspot, mContext)) {
							if (!acquireProfileUpdateLock()) {
								return;
							}

							try {
								HotspotDB.renameExternalDb(mContext);
							} finally {
								mProfileUpdateRunning.set(false);
							}
						}
					}

				}
			}
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "Throwable in profile db update check: " + e.toString());
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		} finally {
			updateDbMonitor.finished();
		}
	}

	/**
	 * Clear T&C state for the given SSID and BSSID if it matches what's stored.
	 */
	private void clearTCStateIfMatch(String ssid, String bssid) {
		Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch " + ssid + " " + bssid);

		if ((ssid == null) || (bssid == null)) {
			if (ssid != null) {
				if ((mTCSsid != null) && mTCSsid.equals(ssid)) {
					Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch removing T&Cs with bssid null");
					HotspotNotificationManager.getInstance().hideTCNotification();
					deleteFromBlacklist(mTCSsid, mTCBssid);
					setTCNetwork(null, null, null, 0);
				}
			}
			return;
		}

		if ((mTCSsid != null) && (mTCBssid != null) && mTCSsid.equals(ssid) && mTCBssid.equals(bssid)) {
			Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch removing T&Cs");
			HotspotNotificationManager.getInstance().hideTCNotification();
			deleteFromBlacklist(mTCSsid, mTCBssid);
			setTCNetwork(null, null, null, 0);
		}
	}

	/**
	 * Clear T&C state. This means that if the user has an AP selected for T&C
	 * acceptance, the acceptance is rescinded.
	 */
	public void clearTCState() {
		Hotspot.hotspotLog("HotspotService", "clearTCState");
		HotspotNotificationManager.getInstance().hideTCNotification();
		if (mTCSsid != null && mTCBssid != null)
			deleteFromBlacklist(mTCSsid, mTCBssid);

		setTCNetwork(null, null, null, 0);
	}

	private void updatePassiveModeReportTime(long t) {
		SharedPreferences prefs = getSharedPreferences("hotspotservice", 0);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong("next-aggregate-report", t);
		prefedit.commit();
	}

	private void rebootEULANoticeAlarm() {
		SharedPreferences prefs = getSharedPreferences("hotspotservice", 0);

		long alarmTime = prefs.getLong("next-eula-notification-time", -1);

		if (alarmTime != -1) {
			setEULANoticeAlarm(alarmTime);
		}
	}

	private void scheduleEULANoticeAlarm() {
		long alarmTime = System.currentTimeMillis()
				+ ResourceHelper.getInteger(mContext, "eula_notify_frequency") * 1000;

		SharedPreferences prefs = getSharedPreferences("hotspotservice", 0);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong("next-eula-notification-time", alarmTime);
		prefedit.commit();

		setEULANoticeAlarm(alarmTime);
	}

}
