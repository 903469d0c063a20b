package com.ixvirio.hotspot;
import android.app.Service;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import java.util.Date;

/**
 * This service drives scan scheduling, the connection history and radio control from wifi events.
 * The handlers dereference mHotspotRadioControl, mHotspotQoE, mHotspotPolicy and mHotspotScheduler
 * unchecked, so these must be set first. mContext and mIsScanning are static and shared across
 * instances.
 */
public class HotspotService extends Service {
	// package environment context for hotspot library
	private static Context mContext = null;

	// Permanent provisions for scanning/not scanning
	static boolean mIsScanning = true;

	// Persistent connection history
	private HotspotConnectionHistory mHotspotConnectionHistory = null;

	// hotspot scheduler
	private HotspotScheduler mHotspotScheduler = null;

	// Radio (Wifi hardware) Controller
	private HotspotRadioControl mHotspotRadioControl = null;

	// pwf vpn controller
	private VpnControllerPwf mVpnControllerPwf = null;

	// Flag to indicate wifi disabling
	private boolean mIntentDisabledWifi = false;

	// WiFi Manager
	private WiFiManager mWm = null;

	// HotspotQoE
	private HotspotQoE mHotspotQoE = null;

	// clear blacklist flag
	private boolean mClearBlacklist = false;

	// login running flag
	private boolean mLoginRunning = false;

	// Policy Subsystem
	private HotspotPolicy mHotspotPolicy = null;

	// scheduler for info to use in scanlist
	SchedulerForScanList mScanListScheduler;

	/**
	 * check for conditions in which to disable the wifi radio based on factors
	 * set by the x-radio control functionality
	 */
	public void doWifiRadioDisableCheck() {
		// Each check returns early. The radio is considered only when control is on, wifi is
		// enabled by the app, there is no hotspot connection, the screen is off and power is not
		// connected.
		if (mHotspotRadioControl.isRadioControlOn() == false) {
			// x-radio control is not on
			return;
		}

		if (mWm == null || mWm.isWifiEnabled() == false) {
			// wifi is not enabled
			return;
		}

 		if (HotspotRadioControl.isWifiAppEnabled(mContext) == false) {
			// wifi was not enabled by application
			return;
		}

		if (HotspotRadioControl.isWifiConnected(mContext, null)) {
			// the device is connected to hotspot
			return;
		}

		if (HotspotUtil.isScreenOn(mContext) == true) {
			// the screen is on
			return;
		}

		if (HotspotRadioControl.isPowerConnected(mContext) == true) {
			// the device is still connected to power
			return;
		}

		// grab the current time, it may be used for logging
		boolean disableWifi = false;
		Date now = new Date();
		int triggerApplied = this.mHotspotRadioControl.getLastConnectionType();

		Hotspot.hotspotLog(
			"HotspotService",
			String.format("X-Radio wifi radio disable check for %s @ %s",
				       this.mHotspotRadioControl.nameForTrigger(triggerApplied),
				       now.toString()));

		// set the wifi enable connection period if it is undefined
		if (this.mHotspotRadioControl.getWifiEnableConnectionPeriod() == -1) {
			// A period of -1 means unset. Setting it before the switch makes the default branch
			// compare against a real window.
			Hotspot.hotspotLog("HotspotService", "X-Radio: undefined wifi enable connection period, setting");
			this.mHotspotRadioControl.setWifiEnableConnectionPeriod();
		}

		// Triggers 2 and 6 disable only on low battery, 7 defers to the connection history, 9
		// never disables, and any other value disables once the enable connection period has
		// passed.
		switch (triggerApplied) {
		case 2:
		case 6:
			// check the battery level to see if we should disable
			if (this.mHotspotRadioControl.belowNecessaryBatteryLevel()) {
				Hotspot.hotspotLog(
					"HotspotService",
					String.format("X-Radio: below necessary battery level @ %s",
						       now.toString()));
				disableWifi = true;
			}
			break;
		case 7:
			Hotspot.hotspotLog(
				"HotspotService",
				String.format("X-Radio: checking if location outside " +
					      "box for %s @ %s",
					      this.mHotspotRadioControl.nameForTrigger(triggerApplied),
					      now.toString()));
			if (this.mHotspotConnectionHistory != null) {
				// disable wifi if we're outside the box
				this.mHotspotConnectionHistory.disableWifiIfOutsideBox();
			}
			// This returns rather than breaks, so for trigger 7 the period is not cleared and
			// triggerDisableWifi is never called here; the history decides on its own.
			return;
		case 9:
			break;
		default:
			// disable wifi once we are outside of the connect window
			if (this.mHotspotRadioControl.isWithinWifiEnableConnectionPeriod() == false) {
				// The period is formatted as a Date, so it holds an absolute time in milliseconds,
				// not a duration.
				Hotspot.hotspotLog(
					"HotspotService",
					String.format("X-Radio: outside of wifi enable " +
					              "connection period %s, will disable wifi, @ %s",
					              new Date(this.mHotspotRadioControl.getWifiEnableConnectionPeriod()),
					              now.toString()));
				disableWifi = true;
			}
			break;
		}

		if (disableWifi) {
			// no connection made before end of wifi enable connection period, disable
			// wifi radio
			Hotspot.hotspotLog("HotspotService", 
				String.format("X-Radio: No connection made for trigger: %s, " + 
					      "disabling wifi",
					      this.mHotspotRadioControl.nameForTrigger(triggerApplied)));
			// Clearing first means the next check reads -1 and starts a fresh period.
			this.mHotspotRadioControl.clearWifiEnableConnectionPeriod();
			this.mHotspotRadioControl.triggerDisableWifi(triggerApplied);
		}	
	}

	/**
	 * handleConnectionHistoryConnectionStateChange
	 *
	 * process connection state event in the context of updating the persistent
	 * hotspot connection database
	 *
	 * @param ni (NetworkInfo) network connection state
	 */
	private void handleConnectionHistoryConnectionStateChange(NetworkInfo ni) {
		// The default of true lets a null NetworkInfo take the connected path. Non-wifi networks
		// return early.
		boolean connecting = true;
		// in all circumstances, null NetworkInfo will be interpreted as connected.
		if (ni != null) {
			if (ni.getType() != ConnectivityManager.TYPE_WIFI) {
				return;
			}
			if (ni.isConnectedOrConnecting()) {
				connecting = true;
			} else {
				connecting = false;
			}
		}
		// Disconnect events stop here, as do connect events when wifi is off or there is no
		// manager.
		if ((connecting) && (mWm != null) && (mWm.isWifiEnabled())) {
			WifiInfo wi = mWm.getConnectionInfo();
			handleConnectionHistoryConnectionStateChange(wi, true);
		}
	}

	/**
	 * handleConnectionHistoryConnectionStateChange
	 *
	 * process connection state event in the context of updating the persistent
	 * hotspot connection database
	 *
	 * @param wi (WifiInfo) wifi connection information
	 * @param connecting (boolean) indicates if event is for the connecting phase of a connection
	 */
	private void handleConnectionHistoryConnectionStateChange(
			WifiInfo wi, boolean connecting) {
		if (!autoConnectEnabled()) {
			Hotspot.hotspotLog(
				"HotspotService",
				"handleConnectionHistoryConnectionStateChange: curator is disabled, " + 
					       "returning");
			return;
		}

		if (this.mHotspotConnectionHistory == null
				|| this.mHotspotConnectionHistory.isDisabled()) {
			Hotspot.hotspotLog(
				"HotspotService",
				"handleConnectionHistoryConnectionStateChange: " + 
					       "connection history is disabled");
			// persistent connection database is disabled
			return;
		}

		if (this.autoConnectEnabled() == false || this.passiveMode()) {
			Hotspot.hotspotLog(
				"HotspotService",
				"handleConnectionHistoryConnectionStateChange: client is not " +
					      "autoconnecting or is in passive mode, not " +
					      "modifying connection history");
			return;
		}

		if (wi == null) {
			Hotspot.hotspotLog("HotspotService", 
				"handleConnectionHistoryConnectionStateChange: null WifiInfo");
			return;
		}

		// once the connection to the AP has been established we can use that
		// data
		if (!connecting || (wi.getSupplicantState() != SupplicantState.COMPLETED)) {
			return;
		}

		// BSSID and SSID together key the history. If either is null, nothing is recorded.
		SSID ssid = new SSID(wi);
		if (ssid.getBssid() == null || ssid.toString() == null)
			return;

		Date now = new Date();
		Hotspot.hotspotLog(
			"HotspotService",
			"handleConnectionHistoryConnectionStateChange: " + 
				      "processing connection event @ " + now
				      + " for BSSID = " + ssid.getBssid()
				      + " and SSID = " + ssid.toString());
		// A null entry and an empty entry both count as absent.
		HotspotConnectionHistory.HotspotLocation hsl = 
			this.mHotspotConnectionHistory.fetchHistoryEntry(
				ssid.getBssid(), ssid.toString());
		boolean doSecurityUpdate = false;
		String securityCap = "";

		// see if we need to get the security of the AP
		if (hsl == null || hsl.isEmpty()) {
			Hotspot.hotspotLog(
				"HotspotService",
				"handleConnectionHistoryConnectionStateChange: adding " + 
					      "new entry for BSSID = " + ssid.getBssid()
					      + " SSID = " + ssid.toString());
			hsl = this.mHotspotConnectionHistory.addHistoryEntry(
				ssid.getBssid(),
				ssid.toString(),
				this.mHotspotConnectionHistory.getSecurityCapability(ssid.getBssid(), ssid.toString()),
				now.getTime());
		} else if (hsl.mSecurity == null || hsl.mSecurity.trim().equals("")) {
			// grab the security capability, persistent entry will be
			// updated after we add the current connection count to the
			// history, see below
			securityCap = this.mHotspotConnectionHistory.getSecurityCapability(hsl.mBssid, hsl.mSsid);
			Hotspot.hotspotLog(
				"HotspotService",
				"handleConnectionHistoryConnectionStateChange: " + 
					       "security capability =  " + securityCap);
			doSecurityUpdate = true;
		}

		// This covers addHistoryEntry failing to produce an entry.
		if (hsl == null || hsl.isEmpty()) {
			Hotspot.hotspotLog(
				"HotspotService",
				"handleConnectionHistoryConnectionStateChange: " + 
					      "failed to find/create entry for BSSID = " + ssid.getBssid());
			return;
		}

		// This must come before the LocationTask below, which is built from getCurrentBssid().
		this.mHotspotConnectionHistory.setCurrentBssid(ssid.getBssid());

		// add connection to count for the entry
		hsl = this.mHotspotConnectionHistory.bumpHistoryEntryConnectionCount(
			ssid.getBssid(), ssid.toString());
		this.mHotspotConnectionHistory.purgeExceededLifetime();

		// The security is set on the entry returned by the count bump, so the write-back also
		// carries the new count.
		if (doSecurityUpdate) {
			hsl.mSecurity = securityCap;
			this.mHotspotConnectionHistory.updateHistoryEntry(hsl);
		}

		// check the location of the entry, only update the location if
		// it is invalid
		Location location = hsl.getLocation();
		// The location is refreshed only when missing, inaccurate or stale; a valid one just logs.
		if (location == null
				|| !this.mHotspotConnectionHistory
						.locationIsAccurate(location)
				|| this.mHotspotConnectionHistory.locationIsStale(location)) {

			if (location != null) {
				Hotspot.hotspotLog("HotspotService", 
					"handleConnectionHistoryConnectionStateChange: " +
					"connection history location invalid: " + 
					" provider = " + location.getProvider()
					+ ", time = " + location.getTime()
					+ " , accuracy = "
					+ location.getAccuracy()
					+ ", is accurate = "
					+ (this.mHotspotConnectionHistory.locationIsAccurate(location) ? "true"
							: "false") + ", is stale = "
					+ (this.mHotspotConnectionHistory.locationIsStale(location) ? "true"
							: "false"));
			} else {
				Hotspot.hotspotLog("HotspotService", 
					"handleConnectionHistoryConnectionStateChange: " +
					"null connection history location");
			}

			// see if this task is already scheduled
			if (this.mHotspotScheduler
					.scheduleItemExists("com.ixvirio.hotspot.HotspotConnectionHistory$LocationTask")
					|| this.mHotspotConnectionHistory.locationUpdateInProgress()) {
				// already processing a location update task for a hotspot
				Hotspot.hotspotLog("HotspotService",
						"handleConnectionHistoryConnectionStateChange: " +
						"already processing location update, skipping " +
						"requesting location update for hotspot");
			} else {
				// This branch is reached only when no LocationTask is scheduled or running, so at
				// most one location update is active. A stale entry is touched before the task is
				// built; a null location skips the touch.
				if (location != null && this.mHotspotConnectionHistory
						.locationIsStale(location)) {
					// touch the entry whose location is stale
					this.mHotspotConnectionHistory
							.touchHistoryEntry(hsl.mBssid,
									hsl.mSsid,
									true);
				}

				Hotspot.hotspotLog("HotspotService", 
					"handleConnectionHistoryConnectionStateChange: " + 
					"schedule location update for: " +
					this.mHotspotConnectionHistory.getCurrentBssid());

				HotspotConnectionHistory.LocationTask task = 
					new HotspotConnectionHistory.LocationTask(
						this.mHotspotConnectionHistory.getCurrentBssid(), this);
				task.executeWithThread();
			}
		} else {
			Hotspot.hotspotLog("HotspotService", 
				"handleConnectionHistoryConnectionStateChange: " + 
				       "nothing to do for: " + 
				       this.mHotspotConnectionHistory.getCurrentBssid());
		}
	}

	/**
	 * scheduleScanTask
	 *
	 * schedule scan task
	 */
	public void scheduleScanTask(boolean runImmediately) {
	    // Stop any subsequent updates
	    mScanListScheduler.stop();

	    // Any eval-mode reporting failure is logged and scheduling continues. mIsScanning changes
	    // only in eval mode; otherwise it keeps its last value, which starts as true.
	    try {
		       if (isEvalModeEnabled()) {
		           mIsScanning = true;
		           EvalModeManager.reportScanning(mContext, true);
		       }
	    } catch (Exception e) {
		       Hotspot.hotspotLogStackTrace("HotspotService", e);
	    }

		HotspotScanListTask scantask = new HotspotScanListTask(this);

		// With runImmediately set, the scan runs now and the next run is still scheduled below.
		if (runImmediately) {
			Hotspot.hotspotLog("HotspotService", "scheduleScanTask: running task now");
			scantask.executeWithThread();
		}

		long scheduleTime = scantask.getNextScheduleTime();
		if (scheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
			long now = System.currentTimeMillis();
			// A time at or before now is still scheduled; only a warning is logged.
			if (scheduleTime <= now) {
				Hotspot.hotspotLog(
					"HotspotService",
					"WARNING..... we are scheduling the scanlist task in the past: " +
					 new Date(scheduleTime));
			}

			HotspotScheduler.HotspotSchedulerItem item = scantask.getSchedulerItem();
			this.mHotspotScheduler.rescheduleItem(item, scheduleTime);
			Hotspot.hotspotLog("HotspotService", "scheduling scan processing for " + new Date(scheduleTime));
		} else {
			Hotspot.hotspotLog("HotspotService", "invalid schedule time for scan processing task");
		}
	}

	/**
	 * cancelScanTask
	 *
	 * cancel scan task
	 */
	public void cancelScanTask() {
	    Hotspot.hotspotLog("HotspotService", "canceling scan processing tasks");
	    // Cancelling is done by class-name string, so renaming HotspotScanListTask would stop this
	    // matching. The same applies to the LocationTask and WifiEnablerTask names.
	    this.mHotspotScheduler.cancelScheduleItem("com.ixvirio.hotspot.HotspotScanListTask");

		try {
			if (isEvalModeEnabled()) {
					mIsScanning = false;
					EvalModeManager.reportScanning(mContext, false);
			}
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}
	}

	/**
	 * isScanning
	 *
	 * returns indication for the disposition of scanning
	 */
	public boolean isScanning() {
		// This reflects scanning only when eval mode updates the flag.
		return (mIsScanning);
	}

	/**
	 * handleWifiEnabled
	 *
	 * wifi enabled event
	 */
	public void handleWifiEnabled() {
		// clear connected bssid
		setCurrentNetwork(null, null);

		// unset login running
		mLoginRunning = false;

		// reset WiFi and Mobile stats
		this.mHotspotQoE.resetWiFiStats();
		this.mHotspotQoE.resetMobileStats();
		this.mHotspotQoE.resetQosScore();

		// reset the intent disabled wifi flag
		this.mIntentDisabledWifi = false;

		// reset power event disable wifi flag
		this.mHotspotRadioControl.setWifiDisabledAtPowerEvent(false);

		// upon wifi enabling, we fully flush the scan list
		{
			// Clearing here means the scan started below begins from an empty list.
			ScanList sl = getScanList();
			sl.clear();
			trimPreferredList(-1, true);

		}
		// upon wifi enabling, if we blacklisted while wifi was disabled we
		// clear here.
		if (mClearBlacklist) {
			// With none of the three disabling features on, the blacklist is always cleared. With
			// any of them on, it is cleared only when the user, not the app, enabled wifi. The
			// flag is reset in every case.
			if ((this.mHotspotPolicy
					.getValueBoolean("wifi-control-manual-disabling-filters-all") == false)
					&& (this.mHotspotPolicy
							.getValueBoolean("wifi-control-trigger-disable-battery-low") == false)
					&& this.mHotspotRadioControl
							.isRadioControlUserDisablingEnabled() == false) {
				Hotspot.hotspotLog("HotspotService", "handleWifiEnabled: clearing blacklist (2)");
				clearBlacklist();
			} else if (HotspotRadioControl.isWifiAppEnabled(mContext) == false) {
				// only clear blacklists if we enable wifi via user
				Hotspot.hotspotLog("HotspotService", "handleWifiEnabled: clearing blacklist (1)");
				clearBlacklist();
			} else {
				Hotspot.hotspotLog("HotspotService", "handleWifiEnabled: not clearing blacklist (1)");
			}
			setClearBlacklist(false);
		} else {
			Hotspot.hotspotLog("HotspotService", "handleWifiEnabled: not clearing blacklist (2)");
		}

		// The app-enabled flag decides which counter grows and whether trigger state is reset.
		if (HotspotRadioControl.isWifiAppEnabled(mContext)) {
			this.mHotspotRadioControl
					.setWifiEnabledByAppCount(this.mHotspotRadioControl
							.getWifiEnabledByAppCount() + 1);
		} else {
			// wifi was enabled by the user, reset the trigger and
			// connection types for this connection event
			this.mHotspotRadioControl
					.setWifiEnabledByUserCount(this.mHotspotRadioControl
							.getWifiEnabledByUserCount() + 1);
			// A user enable resets the trigger and connection type to 0, which matches no case in
			// doWifiRadioDisableCheck, so the next check falls to the connection-period rule.
			this.mHotspotRadioControl
					.setLastTriggerType(0);
			this.mHotspotRadioControl
					.setLastConnectionType(0);
		}

		// cancel any scheduled checking of radio control triggers
		this.mHotspotRadioControl.cancelPeriodicRadioControlCheck();
		this.mHotspotScheduler.cancelScheduleItem("com.ixvirio.hotspot.HotspotConnectionHistory$WifiEnablerTask");

		// only schedule scan if wifi is not connected
		if (HotspotRadioControl.isWifiConnected(mContext, null) == false) {
			// An already connected device gets no scan. Otherwise a scan runs immediately.
			Hotspot.hotspotLog("HotspotService", "handleWifiEnabled scheduling scanning");
			// start (or continue) scanning
			scheduleScanTask(true);
		}

		// active qos test
		activeQosTest();

		// These are the same three features. Only a user enable clears the connection period, so
		// an app enable keeps the window it was given.
		if (this.mHotspotPolicy
				.getValueBoolean("wifi-control-manual-disabling-filters-all")
				|| this.mHotspotPolicy
						.getValueBoolean("wifi-control-trigger-disable-battery-low")
				|| this.mHotspotRadioControl
						.isRadioControlUserDisablingEnabled()) {
			if (HotspotRadioControl.isWifiAppEnabled(mContext) == false) {
				Hotspot.hotspotLog("HotspotService", "X-Radio Wifi enabled by user");

				// only flush the connection period when the user enabled wifi
				Hotspot.hotspotLog("HotspotService", "X-Radio clear wifi enable connection period");
				this.mHotspotRadioControl.clearWifiEnableConnectionPeriod();
			} else {
				Hotspot.hotspotLog("HotspotService", "X-Radio Wifi enabled by app");
			}

			// reset wifi disabled flags and timers
			HotspotRadioControl.setWifiAppDisabled(mContext, false);
			HotspotRadioControl.setWifiUserDisabled(mContext, false);
			this.mHotspotRadioControl.clearWifiDisabledTimeoutPeriod();
			this.mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();
		}

		if (this.mHotspotRadioControl.isRadioControlLocationHistoryEnabled()
				&& (this.mHotspotConnectionHistory != null)
				&& (this.mHotspotConnectionHistory.isDisabled() == false)) {
			// cancel any scheduled tasks to reenable the wifi radio
			this.mHotspotScheduler
					.cancelScheduleItem("com.ixvirio.hotspot.HotspotConnectionHistory$WifiEnablerTask");
			// reset the wifi enable backoff period and the wifi enable
			// attempt period
			this.mHotspotConnectionHistory.clearUnAcceptableLocationBackoffPeriod();
			this.mHotspotConnectionHistory.clearWifiEnableAttemptPeriod();
			this.mHotspotConnectionHistory.clearWifiEnableBackoffPeriod();
		}
	}

	/**
	 * handleWifiDisabled
	 *
	 * wifi disabled event
	 */
	public void handleWifiDisabled() {
		// reset qos and stats
		this.mHotspotQoE.resetQosScore();
		this.mHotspotQoE.resetQos();
		this.mHotspotQoE.resetWiFiStats();
		this.mHotspotQoE.resetMobileStats();
		cancelQosTest();

		// nuke connected bssid
		setCurrentNetwork(null, null);

		// Flush scan list
		{
			ScanList sl = getScanList();
			sl.clear();
		}

		// reset stuff associated with wifi enabled at power event
		this.mHotspotRadioControl.setWifiEnabledAtPowerEvent(false);

		// cancel any scheduled tasks to process location data for hotspots
		this.mHotspotScheduler
				.cancelScheduleItem("com.ixvirio.hotspot.HotspotConnectionHistory$LocationTask");

		// clean out feature flags
		Hotspot.hotspotLog("HotspotService", "X-Radio clear wifi enable connection period");
		// This is cleared on every disable, so the next disable check sets a fresh period.
		this.mHotspotRadioControl.clearWifiEnableConnectionPeriod();

		// clean up the HND
		HND.getInstance().cancelHNDNotificationAndDialog();

		// clean up the VPN state (if policy says so)
		if (isVpnPolicyEnabled() == true) {
			this.mVpnControllerPwf.vpnDisconnect();
		}

		Hotspot.hotspotLog("HotspotService", "WiFi disabled");
		setDisconnectOccurred();

		// Stop any subsequent updates
		Hotspot.hotspotLog("HotspotService", "canceling scan tasks (wifi disabled)");
		// This also reports scanning as stopped when eval mode is on.
		this.cancelScanTask();

		// if wifi AP is enabled, or AirPlane Mode, then don't do any of the
		// radio control computation.
		if (mWm != null && this.mWm.isWifiApEnabled()
				|| HotspotRadioControl.isAirplaneMode(mContext)) {
			// Hotspot AP mode or airplane mode returns before the counts, back-off timers, the
			// app-enabled reset and the enabler schedule below.
			return;
		}

		// track if either the app or the user disabled wifi no matter what
		// provisioning is setup as
		if (HotspotRadioControl.isWifiAppDisabled(mContext)) {
			// Every disable not flagged as app-disabled counts as a user disable, whether or not
			// radio control is on.
			this.mHotspotRadioControl
					.setWifiDisabledByAppCount(this.mHotspotRadioControl
							.getWifiDisabledByAppCount() + 1);
		} else {
			this.mHotspotRadioControl
					.setWifiDisabledByUserCount(this.mHotspotRadioControl
							.getWifiDisabledByUserCount() + 1);
		}

		if (this.mHotspotRadioControl.isRadioControlOn()) {
			if (HotspotRadioControl.isWifiAppDisabled(mContext) == false) {
				// user disabled wifi radio
				this.mHotspotRadioControl.userDisabledWifi(mContext);
				Hotspot.hotspotLog("HotspotService", "X-Radio Wifi disabled by user");

				// user disabled wifi, another application didn't disable
				HotspotRadioControl.setWifiUserDisabled(mContext, true);

				if (this.mHotspotRadioControl
						.isRadioControlUserDisablingEnabled()) {
					// clear app disabled timer
					this.mHotspotRadioControl
							.clearWifiAppDisabledTimeoutPeriod();
					// we only provision a timeout if wifi is disabled by
					// the user
					this.mHotspotRadioControl.setWifiDisabledTimeoutPeriod();
					Hotspot.hotspotLog(
						"HotspotService",
						"X-Radio User manually disabled wifi, " +
						      "will not enable until "
						      + new Date(
								this.mHotspotRadioControl
										.getWifiDisabledTimeoutPeriod()));
					// set scheduled periodic tasks
					this.mHotspotRadioControl
							.schedulePeriodicRadioControlCheck();

				} else {
					// cancel any scheduled tasks related to enabling a
					// wifi radio
					this.mHotspotRadioControl
							.cancelPeriodicRadioControlCheck();
				}
			} else {
				this.mHotspotRadioControl
						.clearWifiDisabledTimeoutPeriod();
				// This flag is cleared once it is consumed, so it spares only the current app
				// disable from back-off.
				if (this.mIntentDisabledWifi == false) {
					// don't back off wifi app based radio if wifi was
					// disabled due to power event.
					if (mHotspotRadioControl.wifiDisabledAtPowerEvent()) {
						// A power-event disable clears the app timeout and schedules no periodic
						// check, so no back-off is applied.
						this.mHotspotRadioControl
								.clearWifiAppDisabledTimeoutPeriod();
						Hotspot.hotspotLog(
							"HotspotService",
							"X-Radio Application disabled wifi based on power event, " +
							      "no back off applied");
					} else {
						// only increment periodic task if wifi is not
						// disabled at power event
						this.mHotspotRadioControl
								.setWifiAppDisabledTimeoutPeriod();
						Hotspot.hotspotLog(
							"HotspotService",
							"X-Radio Application disabled wifi, " +
							      "will not enable until "
							      + new Date(
									this.mHotspotRadioControl
											.getWifiAppDisabledTimeoutPeriod()));
						// set scheduled periodic tasks
						this.mHotspotRadioControl
								.schedulePeriodicRadioControlCheck();
					}
				} else {
					this.mHotspotRadioControl
							.clearWifiAppDisabledTimeoutPeriod();
					this.mIntentDisabledWifi = false;
				}
			}
		}

		// wifi is no longer app enabled by virtue of this method
		HotspotRadioControl.setWifiAppEnabled(mContext, false);
		if (HotspotRadioControl.isAirplaneMode(mContext) == false && !this.mWm.isWifiApEnabled()) {
			// reset the number of scans
			resetScanCounters();
		}

		// holds period to schedule an event to enable the wifi radio, if
		// task is already scheduled then it will be rescheduled
		long wifiDisabledTimeoutPeriod = 0;
		// The app-disabled timeout takes precedence. The user timeout applies only when user
		// disabling is enabled; otherwise the value stays 0.
		if (HotspotRadioControl.isWifiAppDisabled(mContext)) {
			// app disabled wifi radio
			wifiDisabledTimeoutPeriod = this.mHotspotRadioControl
					.getWifiAppDisabledTimeoutPeriod();
		} else if (this.mHotspotRadioControl
				.isRadioControlUserDisablingEnabled()) {
			wifiDisabledTimeoutPeriod = this.mHotspotRadioControl
					.getWifiDisabledTimeoutPeriod();
		}

		if (this.mHotspotRadioControl
				.isRadioControlLocationHistoryEnabled()
				&& (HotspotRadioControl.isAirplaneMode(mContext) == false)
				&& (HotspotRadioControl.isAPMode(mContext) == false)
				&& this.autoConnectEnabled()
				&& this.passiveMode() == false
				&& (this.mHotspotRadioControl
						.belowNecessaryBatteryLevel() == false)
				&& this.mHotspotConnectionHistory != null
				&& this.mHotspotConnectionHistory.isDisabled() == false
				&& this.mHotspotConnectionHistory.isEmpty() == false) {
			// The enabler task is scheduled only with location-history control on, no airplane or
			// AP mode, autoconnect on, passive mode off, enough battery, and an enabled, non-empty
			// history.
			HotspotConnectionHistory.WifiEnablerTask task = new HotspotConnectionHistory.WifiEnablerTask(
					true, this);
			long scheduleTime = task.getNextScheduleTime();
			if (scheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
				HotspotScheduler.HotspotSchedulerItem item = task
						.getSchedulerItem();
				// A positive timeout overrides the task's own time; the item is rescheduled by
				// type to that absolute time, as the log's Date shows. Zero or less falls back to
				// the task's schedule time.
				if (wifiDisabledTimeoutPeriod > 0) {
					// wifi disabling policy
					this.mHotspotScheduler.rescheduleItem(
							item.getType(), wifiDisabledTimeoutPeriod);
					Hotspot.hotspotLog("HotspotService",
							"X-Radio Location Trigger: " +
							"scheduling task for " + new Date(wifiDisabledTimeoutPeriod));
				} else {
					// trigger policy
					this.mHotspotScheduler.rescheduleItem(item,
							scheduleTime);
					Hotspot.hotspotLog("HotspotService",
							"X-Radio Location Trigger: " +
							"scheduling task for " + new Date(scheduleTime));
				}

				// Resetting these on each scheduling starts the enabler's attempt and back-off
				// from scratch after every disable.
				this.mHotspotConnectionHistory.clearWifiEnableAttemptPeriod();
				this.mHotspotConnectionHistory.clearWifiEnableBackoffPeriod();

			} else {
				Hotspot.hotspotLog("HotspotService", "invalidate schedule time for WifiEnablerTask");
			}
		}
	}

}
