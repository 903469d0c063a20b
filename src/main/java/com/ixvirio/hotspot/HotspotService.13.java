package com.ixvirio.hotspot;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class HotspotService 
	extends Service
{	
	/**
	 * Static, because setScanAlarm uses it without an instance.
	 */
	private static Context mContext = null;
	
	private int EWFN_CPID;
		
	private Hotspot mHotspot = null;
	/**
	 * Static, so the value is shared by every instance. restoreCurrentStatus also falls back to
	 * -1.
	 */
	private static int mCurrentStatus = -1;  // Explicitly set to undefined state.
	
	private HotspotScheduler mHotspotScheduler = null;
	/** the hotspot radio control instance */
	private HotspotRadioControl mHotspotRadioControl = null;

	private boolean mInitialQoSTest = false;
	
	private WiFiManager mWm = null;
	
	/**
	 * Guards profile updates. handleCpidChange releases it by setting it back to false.
	 */
	private AtomicBoolean mProfileUpdateRunning = new AtomicBoolean(false);
	
	/** Hotspot quality checker */
	private HotspotQoE mHotspotQoE = null;
	
	/** whether the blacklist is to be cleared */
	private boolean mClearBlacklist = false;
	
	private String mCurrentSsid = null;
	private String mCurrentBssid = null;
	
	private String mLocationBssid = null;
	
	private String mTCSsid = null;
	private String mTCBssid = null;
	private Bundle mTCBundle = null;
	/**
	 * Persisted with the other TC fields. It restores to 0 when absent.
	 */
	private int mTCScanStrikes = 0;

	private HotspotPolicy mHotspotPolicy = null;
	
	SchedulerForPeriodicLogin mPeriodicLoginScheduler;
	
	private void setEULANoticeAlarm(long alarmTime)
	{
		AlarmManager am = (AlarmManager)getSystemService(Service.ALARM_SERVICE);
		Intent doAlarm = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
		doAlarm.setPackage(this.getPackageName());
		// The alarm is delivered to this service with "displayed" set to false.
		doAlarm.putExtra("displayed", false);

		am.set(AlarmManager.RTC, alarmTime, PendingIntent.getService(mContext, 0, doAlarm, 0)); 
	}
	
	private void cancelEULANoticeAlarm()
	{
		SharedPreferences settings = getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor settingsEdit = settings.edit();
		// -1 marks that no EULA notification is pending.
		settingsEdit.putLong("next-eula-notification-time", -1);
		settingsEdit.commit();
	
		AlarmManager am = (AlarmManager)getSystemService(Service.ALARM_SERVICE);
		Intent doAlarm = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
		doAlarm.setPackage(this.getPackageName());
		// Intent matching ignores extras, so this cancels the alarm set in setEULANoticeAlarm even
		// though that one carries "displayed". The action, package and request code 0 must stay
		// the same in both methods.
		am.cancel(PendingIntent.getService(mContext, 0, doAlarm, 0));
	}	
	
	/**
	 * Set the scheduler alarm to repeat at the policy-defined period (seconds).
	 */
	public void setSchedulerRepeatingAlarm()
	{
		Hotspot.hotspotLog("HotspotService", "setSchedulerRepeatingAlarm() called");
		// The policy value is in seconds and defaults to 60, so the period is 60000 ms.
		long period = mHotspotPolicy.getValueInteger("scheduler-alarm-period", 60) * 1000;
		
		Hotspot.hotspotLog("HotspotService", "setSchedulerRepeatingAlarm() period = "+period);
		if (period == -1)
		{
			Hotspot.hotspotLog("HotspotService", "failed to obtain scheduler alarm period");
		}
		else
		{
			cancelSchedulerAlarm();
			long now = System.currentTimeMillis();
			// Truncating to a whole second keeps the first alarm on a second boundary, e.g. now =
			// 12345 ms gives 12000 + 60000 = 72000 ms.
			long alarmTime = (now / 1000) * 1000 + period; // Truncate to whole second.
			AlarmManager am = (AlarmManager)getSystemService(Service.ALARM_SERVICE);
			Intent doAlarm = new Intent("com.ixvirio.hotspot.SchedulerAlarmEvent");
			doAlarm.setPackage(this.getPackageName());
			doAlarm.setAction("com.ixvirio.hotspot.SchedulerAlarmEvent");
			// FLAG_CANCEL_CURRENT drops any earlier PendingIntent for this action before the new
			// one is made. The alarm then fires every period ms after the first. RTC alarms do not
			// wake a sleeping device.
			am.setRepeating(AlarmManager.RTC, alarmTime, period, PendingIntent.getBroadcast(mContext, 0, doAlarm, PendingIntent.FLAG_CANCEL_CURRENT)); 
			Hotspot.hotspotLog("HotspotService", "setSchedulerRepeatingAlarm() scheduled");
		}
	}
	
	/**
	 * Set the scheduler alarm to fire once in <period> seconds.  It is up to the alarm 
	 * handler to reset the alarm to get another one.
	 */
	public void setSchedulerAlarm() {
		Hotspot.hotspotLog("HotspotService", "setSchedulerAlarm() called");
		long period = mHotspotPolicy.getValueInteger("scheduler-alarm-period", 60) * 1000;

		Hotspot.hotspotLog("HotspotService", "setSchedulerAlarm() period = "+period);
		if (period == -1)
		{
			Hotspot.hotspotLog("HotspotService", "failed to obtain scheduler alarm period");
		}
		else
		{
			cancelSchedulerAlarm();
			long now = System.currentTimeMillis();
			// Same truncation as the repeating alarm, e.g. now = 12345 ms and a 60 s period fire
			// at 72000 ms.
			long alarmTime = (now / 1000) * 1000 + period; // Truncate to whole second.
			AlarmManager am = (AlarmManager)getSystemService(Service.ALARM_SERVICE);
			Intent doAlarm = new Intent("com.ixvirio.hotspot.SchedulerAlarmEvent");
			doAlarm.setPackage(this.getPackageName());
			doAlarm.setAction("com.ixvirio.hotspot.SchedulerAlarmEvent");
			// One-shot alarm: nothing fires again unless the handler calls setSchedulerAlarm or
			// setSchedulerRepeatingAlarm.
			am.set(AlarmManager.RTC, alarmTime, PendingIntent.getBroadcast(mContext, 0, doAlarm, PendingIntent.FLAG_CANCEL_CURRENT)); 
			Hotspot.hotspotLog("HotspotService", String.format("setSchedulerAlarm() scheduled for @ %s", new Date(alarmTime)));
		}
	}
	
	private void cancelSchedulerAlarm() {
		
		AlarmManager am = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
		Intent doAlarm = new Intent("com.ixvirio.hotspot.SchedulerAlarmEvent");
		doAlarm.setPackage(this.getPackageName());
		doAlarm.setAction("com.ixvirio.hotspot.SchedulerAlarmEvent");
		am.cancel(PendingIntent.getService(mContext, 0, doAlarm, 0));
	}
	
	public boolean isFirstScanProcessed() {
		boolean firstScanProcessed = false;
		SharedPreferences settings = getSharedPreferences(
				"hotspotservice", MODE_PRIVATE);
		firstScanProcessed = settings.getBoolean("first-scan-processed", false);
		return firstScanProcessed;
	}
	
	public void setFirstScanProcessed(boolean processed) {
		SharedPreferences settings = getSharedPreferences(
				"hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor settingsEdit = settings.edit();
		settingsEdit.putBoolean("first-scan-processed", processed);
		settingsEdit.commit();
	}

	/**
	 * Determine if the CPID has changed.
	 * 
	 * The CPID value is stored in the "hotspotservice" shared preferences.
	 * 
	 * If the value cannot be found, set the preference to 
	 * the current value.  That means that the CPID hasn't changed.
	 */
	private boolean cpidChanged() {
		boolean changed = false;
		SharedPreferences prefs = getSharedPreferences("hotspotservice", MODE_PRIVATE);
		int cpid = prefs.getInt("cpid", -1);
		// First run: store the current CPID and report no change, so nothing is deleted.
		if (cpid == -1) {
			cpid = EWFN_CPID;
			SharedPreferences.Editor prefedit = prefs.edit();
			prefedit.putInt("cpid", EWFN_CPID);
			prefedit.commit();
		}
		if (cpid != EWFN_CPID) {
			changed = true;
		}
		return changed;
	}

	/**
	 * CPID has changed.  Remove the old CPID configuration and
	 * set the new one.
	 */
	private void handleCpidChange() {
		// The lock is released in finally, so it is freed even on the early return and on
		// exceptions.
		if (this.acquireProfileUpdateLock()) {
			try {
				SharedPreferences prefs = getSharedPreferences("hotspotservice",
						MODE_PRIVATE);
				int cpid = prefs.getInt("cpid", -1);
				// With no stored CPID there is nothing old to remove.
				if (cpid == -1) {
					return;
				}
				// && short-circuits: the enable call runs only if the delete succeeded. The stored
				// CPID and the external DB change only when both succeed, so a failure keeps the
				// old CPID and the change is detected again on the next check.
				if (mHotspot.hotspotCredentialDelete(cpid)
						&& mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID,
								false)) {
					Hotspot
							.hotspotLog("HotspotService",
									"handleCpidChange() EWFN CPID changed "
											+ cpid + " -> " + EWFN_CPID);
					SharedPreferences.Editor prefedit = prefs.edit();
					prefedit.putInt("cpid", EWFN_CPID);
					prefedit.commit();
					HotspotDB.deleteExternalDb(mContext, true);
					Hotspot.hotspotLog("HotspotService",
									"handleCpidChange() Removed old external DB");
				}
			} catch (Exception e) {
				Hotspot.hotspotLog("HotspotService", e.toString());
			} finally {
				mProfileUpdateRunning.set(false);
			}
		}
		else {
			Hotspot.hotspotLog("HotspotService", "handleCpidChange() failed to acquire lock");
		}
	}
	
	public WifiConfiguration getConfiguredNetwork(SSID ssid, boolean secure) {
		WifiConfiguration configuredNetwork;
		if (ssid != null) {
			List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
			if (nets != null) {
				// Both sides are compared in the form returned by HotspotUtil.hexSSID. The
				// security type must also equal secure, so an open and a secure configuration with
				// the same SSID are told apart. The first match wins.
				String hexSSID = ssid.getString();
				for (Iterator<WifiConfiguration> iterator = nets.iterator(); iterator
						.hasNext();) {
					configuredNetwork = iterator.next();
					if (configuredNetwork != null) {
						if (configuredNetwork.SSID != null) {
							if (hexSSID.equals(HotspotUtil
									.hexSSID(configuredNetwork.SSID))
									&& (isSecureConfiguration(configuredNetwork) == secure)) {
								return configuredNetwork;
							}
						}
					}
				}
			}
		}
		// Null when ssid is null, the configured list is null, or nothing matches.
		return null;
	}
	
	private WifiConfiguration getConfiguredNetwork(int id) {
		WifiConfiguration configuredNetwork;
		// Negative ids return null without querying the Wi-Fi manager.
		if (id >= 0) {
			List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
			if (nets != null) {
				for (Iterator<WifiConfiguration> iterator = nets.iterator(); iterator
						.hasNext();) {
					configuredNetwork = iterator.next();
					if (configuredNetwork != null) {
						if (configuredNetwork.networkId == id) {
							return configuredNetwork;
						}
					}
				}
			}
		}
		return null;
	}
	
	private boolean isSecureConfigInRange() {
		boolean inRange = false;
		// True at the first secure scan entry that has a secure saved configuration. Null results
		// give false.
		List<ScanEntry> results = getFilteredScanResults();
		WifiConfiguration cfg;
		if (results != null) {
			for (ScanEntry se : results) {
				if (HotspotRadioControl.hasSecureCapabilities(se.capabilities)) {
					cfg = getConfiguredNetwork(se.ssid, true);
					if (cfg != null) {
						inRange = true;
						break;
					}
				}
			}
		}
		return inRange;
	}
	
	private boolean isConfigDisabled(String ssid, boolean secure) {
		boolean disabled = false;
		WifiConfiguration cfg = null;
		// A null ssid, or no matching configuration, counts as not disabled.
		if (ssid != null) {
			cfg = getConfiguredNetwork(new SSID(ssid), secure);
			if (cfg != null) {
				disabled = (cfg.status == WifiConfiguration.Status.DISABLED) ? true : false;
			}
		}
		return disabled;
	}
	
	public void schedulePeriodicQosTest() {
		schedulePeriodicQosTest(mCurrentSsid, mCurrentBssid);
	}

	public void schedulePeriodicQosTest(String ssid, String bssid) {

		try {

			// mode and interval are read only for the log line below.
			int mode = mHotspotPolicy.getValueInteger("periodic-qos-mode");
			int interval = mHotspotPolicy.getValueInteger("qos-test-interval");

			// Periodic login scheduling is stopped before the QoS task is scheduled.
			mPeriodicLoginScheduler.stop();
			
			HotspotPeriodicQOSTask task = new HotspotPeriodicQOSTask( this);
			long scheduleTime = task.getNextScheduleTime();
			if (scheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
				mHotspotScheduler.rescheduleItem("com.ixvirio.hotspot.HotspotPeriodicQOSTask", scheduleTime);
				Hotspot.hotspotLog("HotspotService", String.format("QoS Mode: %d; Interval: %d", mode, interval));
			} else {
				Hotspot.hotspotLog("HotspotService", "invalid schedule time for HotspotPeriodicQOSTask");
			}
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "Exception checking network status in schedulePeriodicQosTest: " + e.toString());
		}
	}
	
	/**
	 * Schedule the periodic login task at its next schedule time.
	 */
	public void schedulePeriodicLogin() {
		Hotspot.hotspotLog("HotspotService", "called schedulePeriodicLogin");

		try {
			HotspotPeriodicLoginTask task = new HotspotPeriodicLoginTask(this);
			long scheduleTime = task.getNextScheduleTime();
			if (scheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
				HotspotScheduler.HotspotSchedulerItem item = task.getSchedulerItem();
				mHotspotScheduler.rescheduleItem(item, scheduleTime);
			} else {
				Hotspot.hotspotLog("HotspotService",	"invalidate schedule time for HotspotPeriodicLoginTask");
			}
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService",	"Exception checking network status in schedulePeriodicLoginTask: " + e.toString());
		}
	}
	
	public void cancelPeriodicLogin()
	{
		Hotspot.hotspotLog("HotspotService", "canceling periodic login");

		// Cancel any scheduled periodic login.
		mHotspotScheduler.cancelScheduleItem("com.ixvirio.hotspot.HotspotPeriodicLoginTask");
	}

	public void activeQosTest() {
		Hotspot.hotspotLog("HotspotService", "switching to active QoE");
		mHotspotQoE.setActive();
		mHotspotQoE.resetQosFailures();
		
		// Schedule the periodic QoS task if it is not already scheduled.
		if (!mHotspotScheduler
				.scheduleItemExists("com.ixvirio.hotspot.HotspotPeriodicQOSTask")) {
			schedulePeriodicQosTest();
		}
		
		// Clearing the single-run flag lets a later singleQosTest schedule again.
		setSingleQosRun(false);
	}

	public void passiveQosTest() {
		Hotspot.hotspotLog("HotspotService", "switching to passive QoE");
		mHotspotQoE.setPassive();
		mHotspotQoE.resetQosFailures();
		
		// Schedule the periodic QoS task if it is not already scheduled.
		if (!mHotspotScheduler
				.scheduleItemExists("com.ixvirio.hotspot.HotspotPeriodicQOSTask")) {
			schedulePeriodicQosTest();
		}
		setSingleQosRun(false);
	}

	public void singleQosTest() {
		// Only the first call after the flag is set schedules. Later calls cancel the QoS task
		// until active or passive mode clears the flag.
		if (singleQosTestRun()) {
			Hotspot.hotspotLog("HotspotService", "Ignoring single QoS: already run");
			cancelQosTest();
		} else {
			Hotspot.hotspotLog("HotspotService", "Scheduling single QoS test");
			mHotspotQoE.setPassive();
			mHotspotQoE.resetQosFailures();

			// Schedule the periodic QoS task if it is not already scheduled.
			if (!mHotspotScheduler
					.scheduleItemExists("com.ixvirio.hotspot.HotspotPeriodicQOSTask")) {
				schedulePeriodicQosTest();
			}
			// The flag is persisted, so a single run is remembered across service restarts.
			setSingleQosRun(true);
		}
	}
	
	private void setSingleQosRun(boolean state) {
		SharedPreferences prefs = getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putBoolean("single-qos", state);
		prefedit.commit();
	}

	public boolean singleQosTestRun() {
		boolean state = false;
		SharedPreferences prefs = getSharedPreferences("hotspotservice", MODE_PRIVATE);
		state = prefs.getBoolean("single-qos", false);
		return state;
	}


	public void cancelQosTest() {
		Hotspot.hotspotLog("HotspotService", "canceling qos test");

		mHotspotScheduler.cancelScheduleItem("com.ixvirio.hotspot.HotspotPeriodicQOSTask");
		mHotspotQoE.resetQosFailures();

	}

	/**
	 * Static, so it depends on mContext having been set first.
	 */
	private static void setScanAlarm(long alarmTime) {

		Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_SCAN");
		doAlarm.setPackage(mContext.getPackageName());
		PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, doAlarm, 0);
		AlarmManager am = (AlarmManager) mContext
				.getSystemService(Service.ALARM_SERVICE);
		am.set(AlarmManager.RTC, alarmTime, pi);
	}
		
	private void resetScanCounters() {

		mHotspotRadioControl.setRemainingScreenUnlockScans(-1);
		mHotspotRadioControl.setRemainingExternalTriggerScans(-1);
		mHotspotRadioControl.setInitialExternalTriggerScans(-1);
		mHotspotRadioControl.cancelRadioControlScans();
		mHotspotRadioControl.cancelRadioControlPowerDisconnectedScans();
	}
	
	/**
	 * Fields and preferences are written together so restoreCurrentNetwork can rebuild the same
	 * state.
	 */
	private void setCurrentNetwork( String ssid, String bssid) { 
		mCurrentSsid = ssid;
		mCurrentBssid = bssid;
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		saveString(spe, "current-ssid", mCurrentSsid);
		saveString(spe, "current-bssid", mCurrentBssid);
		spe.commit();
	}
	
	private void restoreCurrentNetwork() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		mCurrentSsid = sp.getString("current-ssid", null);
		mCurrentBssid = sp.getString("current-bssid", null);
	}
	
	public SSID getTCSsid() { 
		// A TC network exists only when both SSID and BSSID are known.
		return ((mTCSsid != null) && (mTCBssid != null))?
				new SSID(mTCSsid, mTCBssid) : null;
	}
	
	final void setTCNetwork( String ssid, String bssid, Bundle bundle, int scanStrikes ) { 
		mTCSsid = ssid;
		mTCBssid = bssid;
		mTCBundle = bundle;
		mTCScanStrikes = scanStrikes;
		
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		saveString( spe, "tc-ssid", mTCSsid );
		saveString( spe, "tc-bssid", mTCBssid );
		spe.putInt( "tc-scan-strikes", mTCScanStrikes);
		// A null bundle removes the stored message and URL, so restoreTCNetwork cannot bring back
		// stale ones.
		if (bundle != null) {
			saveString( spe, "tc-msg", bundle.getString("msg"));
			saveString( spe, "tc-url", bundle.getString("url"));
		} else {
			spe.remove("tc-msg");
			spe.remove("tc-url");
		}
		spe.commit();
	}
	
	private void restoreTCNetwork() {
				
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		mTCSsid = sp.getString("tc-ssid", null);
		mTCBssid = sp.getString("tc-bssid", null);
		mTCScanStrikes = sp.getInt("tc-scan-strikes", 0);

		// The bundle is rebuilt only when both SSID and BSSID were stored. Otherwise mTCBundle
		// keeps its current value.
		if ((mTCSsid != null) && (mTCBssid != null)) {
			Bundle b = new Bundle();
			b.putString("ssid", mTCSsid);
			b.putString("bssid", mTCBssid);
			String msg = sp.getString("tc-msg", null); 
			if (msg != null) b.putString("msg", msg);  
			String url = sp.getString("tc-url", null); 
			if (url != null) b.putString("url", url);  
			mTCBundle = b;
		}
	}
	
	public void setLocationBssid(String bssid) {
		mLocationBssid = bssid;
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		saveString(spe, "location-bssid", bssid);
		spe.commit(); 
	}
	
	public String getLocationBssid() {
		return mLocationBssid;
	}
	
	public void restoreLocationBssid() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		mLocationBssid = sp.getString("location-bssid", null);
	}
	
	public void setLastUpdateTime(long time) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putLong("last-update-time", time);
		spe.commit(); 
	}
	
	public long lastUpdateTime() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		return sp.getLong("last-update-time", 0);
	}
	
	private void setBypassBlacklist(boolean bypass) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		// The key spelling must stay identical to the one in bypassBlacklist, or stored values are
		// lost.
		spe.putBoolean("bypass-blackist", bypass);
		spe.commit(); 
	}
	
	boolean bypassBlacklist() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		return sp.getBoolean("bypass-blackist", false);
	}
	
	private void setReenableAbc(boolean reenable) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("reenable-abc", reenable);
		spe.commit(); 
	}
	
	boolean reenableAbc() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		return sp.getBoolean("reenable-abc", false);
	}
	
	private void setManualConnect(boolean manual) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("manual-connect", manual);
		spe.commit(); 
	}
	
	public boolean manualConnect() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		return sp.getBoolean("manual-connect", false);
	}
	
	public void setPassiveMode(boolean passive) {

		// The preference is saved before native passive mode is set. passiveMode reads the
		// preference, not the native state.
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("passive", passive);
		spe.commit(); 
		mHotspot.hotspotSetPassiveMode(passive);
	}
	
	public boolean passiveMode() {

		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		// A policy value of -1 uses the resource default, a value above 0 means passive, and 0 or
		// any other negative value means not passive. A stored preference always overrides this
		// default.
		int mode = mHotspotPolicy.getValueInteger("passive");
		boolean _default = false;
		if (mode == -1) {			
			_default = ResourceHelper.getBoolean(mContext, "passive_mode_default");
		} else if (mode > 0){
			_default = true;
		} 
		return sp.getBoolean("passive", _default);
	}
		
	public boolean cvnDisabled() {
		return mHotspotPolicy.getValueBoolean("cvn-disabled");
	}
	
	public boolean getInitialQosTest() {
		return mInitialQoSTest;
	}
	
	public void setInitialQosTest(boolean flag) {
		mInitialQoSTest = flag;
	}
	

	public int getCurrentStatus() {
		return mCurrentStatus;
	}

	public void setCurrentStatus(int value) {
		mCurrentStatus = value;
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt( "current-status", value );
		spe.commit();
	}
	
	private void restoreCurrentStatus() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		mCurrentStatus = sp.getInt( "current-status", -1);
	}
	
	private void setClearBlacklist(boolean value) {
		mClearBlacklist = value;
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean( "clear-blacklist", value );
		spe.commit();
	}
	
	private void restoreClearBlacklist() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		mClearBlacklist = sp.getBoolean( "clear-blacklist", false );
	}
}
