package com.ixvirio.hotspot;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {

    // Handle to context
    private static Context mContext = null;

    // Hotspot object holds on to all the necessary variables and services.
    private Hotspot mHotspot = null;

    // connection history to use for radio control
    private HotspotConnectionHistory mHotspotConnectionHistory = null;

    // Hotspot radio control
    private HotspotRadioControl mHotspotRadioControl = null;

    // Intent received to wifi disable
    private boolean mIntentDisabledWifi =  false;

    // For getting session data:
    private HotspotSessionReporter mSessionReporter;

    private NetworkInfo mNetworkStateChangeInfo;

    // Set when the network state has changed
   private static AtomicBoolean mNetworkStateChange = new AtomicBoolean(false);
    private static AtomicBoolean mMobileStateChange = new AtomicBoolean(false);

    // WiFi manager
    private WiFiManager mWm = null;

    // Whether the EULA screen is currently displayed.
    protected boolean mEulaScreenDisplayed = false;

    // Set to true when an eula notice is generated. Cleared on a reboot.
    public boolean mEulaNoticeDisplayed = false;

    // OFT Seen store:
    private HotspotOftSeenStore mOftSeenStore = null;

    // Data which is filled in when terms and conditions are displayed:
    private String mTCSsid = null;
    private String mTCBssid = null;
    private Bundle mTCBundle = null;

    // This is true if a passive mode report is due.
    private boolean mDoingPassiveModeReport = false;


    // Start ID of the most recently handled intent.
    private AtomicInteger mStartId = new AtomicInteger(0);

    private AnalyticsReporter mAnalyticsReporter = null;

    private int numAPStateChangeReceived = 1;

    // Hotspot policy parameters.
    private HotspotPolicy mHotspotPolicy = null;

    // Handles an incoming service intent, dispatching its action to the matching
    // hotspot, radio control and notification logic.
    protected void onHandleIntent(Intent onServiceIntent, int startId) {

        try {
            SharedPreferences connPrefs = getSharedPreferences("hotspotservice", 0);
            mEulaNoticeDisplayed = connPrefs.getBoolean("eula-notice-displayed", false);

            String action = onServiceIntent.getAction();

	    /*
	     * Make sure EULA is shown if the user has not already accepted it
	     * and no EULA notice has been displayed.
	     */ 
	    if (!getGlobalTCAccepted() && !mEulaNoticeDisplayed) {
		    HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();

		    hnm.showGlobalEULA();
	    }

            if (action == null) {
                Hotspot.hotspotLog("HotspotService", "null action");
                action = "com.ixvirio.hotspot.HotspotService.Login";
            }

            if (handleAggregateReport()) {
                hotspotAggregateReport();
            }

            Hotspot.hotspotLog("HotspotService", "onStart: " + action);

            if (action.equals("com.ixvirio.hotspot.HotspotService.SchedulerAlarmFired")) {
                runSchedulerNow(false);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.Login")) {
                if (onServiceIntent.getBooleanExtra("upgrade", false)) {
                    mHotspot.hotspotDisconnect(true);
                }
                boolean bypassBlacklist = onServiceIntent.getBooleanExtra("manual_login", false);
                setBypassBlacklist(bypassBlacklist);

                Hotspot.hotspotLog("HotspotService",
				     "external login set bypassBlacklist to " + bypassBlacklist);

                setHotspotLogin("Service Login");
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.Logout")) {
                setHotspotLogout();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.DisconnectOccurred")) {
                setDisconnectOccurred();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.StartProfileUpdate")) {
                setProfileUpdate();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.LocationAvail")) {
                setLocationAvail();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.NetworkState")) {
                mNetworkStateChange.set(true);
		mMobileStateChange.set(true);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.WifiNetworkState")) {
		    mNetworkStateChangeInfo = (NetworkInfo)onServiceIntent.getParcelableExtra("networkInfo");
                Hotspot.hotspotLog("HotspotService", "Setting mNetworkStateChange to true");
                mNetworkStateChange.set(true);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.WiFiState")) {
                // Report that the radio state has changed
                int wifiState = onServiceIntent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                              WifiManager.WIFI_STATE_UNKNOWN);

                HotspotConnectivityManager.getInstance().setWiFiState(wifiState);

                // Run the scheduler if the state of WiFi has changed:
                runSchedulerNow(true);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.ClearBlacklist")) {
                clearBlacklist();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.BlacklistCurrent")) {
                boolean doCustoMAC = onServiceIntent.getBooleanExtra("permanent", false);
                blacklistCurrentConnection(doCustoMAC);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.AddBlacklist")) {
                String ssidToBlacklist = onServiceIntent.getStringExtra("ssid");
                String bssidToBlacklist = onServiceIntent.getStringExtra("bssid");
                boolean blacklistBySSID = onServiceIntent.getBooleanExtra("permanent", false);
                Hotspot.hotspotLog("HotspotService",
				     "Processing intent SERVICE_ADD_BLACKLIST");
                if (ssidToBlacklist == null && bssidToBlacklist == null) {
                    // Blacklist the current network if no SSID or BSSID is provided:
                    blacklistCurrentConnection(blacklistBySSID);
                } else {
                    if (blacklistBySSID) {
                        doDisableNetwork(ssidToBlacklist, bssidToBlacklist);
                    } else {
                        Hotspot.hotspotLog("HotspotService",
					     "Black listing because requested to do so by an intent");
                        addToBlacklist(ssidToBlacklist, bssidToBlacklist);
                    }
                }
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.ConnectTo")) {
                String ssid = onServiceIntent.getStringExtra("ssid");
                String bssid = onServiceIntent.getStringExtra("bssid");
                boolean bypassBlacklist = onServiceIntent.getBooleanExtra("blacklist", false);

                doConnectTo(ssid, bssid, bypassBlacklist);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.DisableNetwork")) {
                String ssid = onServiceIntent.getStringExtra("ssid");
                String bssid = onServiceIntent.getStringExtra("bssid");
                doDisableNetwork(ssid, bssid);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.DeleteBlacklist")) {
                String ssidToDelFromBlacklist = onServiceIntent.getStringExtra("ssid");
                String bssidToDelFromBlacklist = onServiceIntent.getStringExtra("bssid");
                deleteFromBlacklist(ssidToDelFromBlacklist, bssidToDelFromBlacklist);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.DisplayTC")) {
                if ((mTCSsid != null) && (mTCBssid != null) && (mTCBundle != null)) {
                    Hotspot.hotspotLog("HotspotService",
			   "Black listing because displaying T&C");
                    addToBlacklist(mTCSsid, mTCBssid);

                    HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();

                    int statusbarIcon = ResourceHelper.getId(mContext, "status_alert");

	            String mText = selectMessage("old_hotspot_tc_notification",
				              "R.string.hotspot_tc_notification");
                    // Display a notification saying that terms and conditions are available.
                    hnm.displayTCNotification(mText,
				HotspotUtil.unhexString(mTCSsid), statusbarIcon, mTCBundle);
                }
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.UserActivity")) {
                // Enable easywifi networks locally if asked to wake the service:
                boolean wakeService = onServiceIntent.getBooleanExtra("wake_service", false);
                if (wakeService) {
                    mHotspot.hotspotEasywifiNetworkEnableLocally();
                }


                if (hasNumberChanged()) {
                    doHotspotRegister(153);
                    setSignupComplete(false);
                }

                checkRCWifiTiggers();

                if ((mWm == null || !mWm.isWifiEnabled())
                        && (mHotspotRadioControl.isRadioControlPeriodicCheckEnabled())) {
                    mHotspotRadioControl.schedulePeriodicRadioControlCheck();
                }

                WifiInfo wi = mWm.getConnectionInfo();
                    if (wi != null) {
                        if (wi.getSupplicantState() == SupplicantState.DISCONNECTED) {
                            reconnect();
                        }
                    }
	
                runSchedulerNow(true);

            } else if (action.equals("com.ixvirio.hotspot.HotspotService.EulaScreenState")) {
                mEulaScreenDisplayed = onServiceIntent.getBooleanExtra("displayed", false);

                // Persist the status of the EULA being seen across reboots:
                SharedPreferences connPrefs1 = getSharedPreferences("hotspotservice", 0);
                SharedPreferences.Editor prefedit = connPrefs1.edit();
                prefedit.putBoolean("eula-screen-displayed",mEulaScreenDisplayed);
                prefedit.commit();

                // Cancel the EULA Alarm, since either the screen has been displayed or it is 
                // no longer available.
                cancelEULANoticeAlarm();

                if (mEulaScreenDisplayed) {
                    // Remove the global T&C notification when the EULA is displayed:
                    HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();
                    hnm.hideGlobalTCNotification();
                } else {
                    int etcs = getGlobalTCState();

                    if (etcs != 1) {
			HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();
			hnm.showGlobalEULA();
                    } else {
			// Reset hotspot communication statistics:
			mSessionReporter.resetStats();
			// Enable easywifi access points:
			mHotspot.hotspotEasywifiNetworkEnableLocally();

			// show the notification icon, this function checks if a notification needs to
			// be shown:
			if(etcs != -1) {
			    HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();
			    hnm.showNotification();
			} else {
			    Hotspot.hotspotLog("HotspotService","Not notifying user as they have declined the eula explicitly - state:" + etcs);
			}	

			checkAutoSignup();

			if ((mWm == null || !mWm.isWifiEnabled()) &&
			    (mHotspotRadioControl.isRadioControlPeriodicCheckEnabled())) {
			    mHotspotRadioControl.schedulePeriodicRadioControlCheck();
			}
                    }

                    if (etcs == 1) {
                        mAnalyticsReporter.setValue("tos", System.currentTimeMillis());
                    }

                }
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.ReportAlarmFired")) {
                Hotspot.hotspotLog("HotspotService", "Passive mode: need to send a report");
                mDoingPassiveModeReport = true;
                setTestNetwork();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.SystemShutdown")) {
                mSessionReporter.onShutDown();
                mHotspotRadioControl.onShutDown();
                resetState();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.BootCompleted")) {
                resetState();
                setFirstScanProcessed(false);
                setReportFailures(1);

		ScanList sl = getScanList();
		sl.clear();
		trimPreferredList(-1,true);

                if (getGlobalTCAccepted() &&
                    getRegState() != 150) {
                    SharedPreferences sp = mContext.getSharedPreferences("hotspot",0);
                    SharedPreferences.Editor spe = sp.edit();

                    saveString(spe, "registration-status", null);
                    spe.commit();
                }

                if (getGlobalTCAccepted() && mOftSeenStore.isNotificationPending()) {
                    HND.getInstance().cancelHNDNotificationAndDialog();
                }

                boolean setting = ResourceHelper.getBoolean(mContext, "use_adaptive_auto_connect_setting");

                if (setting) {
                    SharedPreferences autoPref = getSharedPreferences("hotspotservice", 0);
                    SharedPreferences.Editor prefEd = autoPref.edit();
                    prefEd.putBoolean("auto-connect", true);
                    prefEd.commit();
                }

                Hotspot.hotspotLog("HotspotService",
                "Boot complete: clearing blacklist");
                // Clear the blacklist on a reboot.
                clearBlacklist();

            
		   // Reboot radio control alarms if the user has 
		   // agreed to the terms and conditions:
		   if (getGlobalTCAccepted()) {
		      mHotspotRadioControl.rebootRadioMonitorAlarm();
		   }

                // Clear Radio Control timeout period on reboot:
                mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();

                // Clear Connect and disconnect Event History period on reboot:
                if (mHotspotConnectionHistory != null) {
                // Clear Connection History at boot up:
                mHotspotConnectionHistory.clearWifiEnableAttemptPeriod();
 	        }

               // Check if radio control is enabled and if wifi is already enabled:
               if (((getGlobalTCAccepted() && mHotspotPolicy.getValueBoolean("wifi-control-manual-disabling-filters-all"))
                        || mHotspotPolicy.getValueBoolean("wifi-control-trigger-disable-battery-low") || mHotspotRadioControl.isRadioControlUserDisablingEnabled())
                        && (mWm == null || !mWm.isWifiEnabled())) {
                   // Schedule a repeating alarm for radio control that periodically checks
                   // if it should enable wifi:
                   if ((mHotspotRadioControl.isRadioControlPeriodicCheckEnabled())) { 
                      // Try to enable Wifi; if enable fails, schedule an alarm to periodically check:
                       if(!mHotspotRadioControl.triggerEnableWifi(2,false)) {
                           mHotspotRadioControl.schedulePeriodicRadioControlCheck();
                       }
                   }
               }

               // Trigger enabling wifi at reboot, if enable at reboot has been enabled:
               if (getGlobalTCAccepted() && 
	             mHotspotPolicy.getValueBoolean("wifi-control-enable-at-reboot")
		     && mHotspotRadioControl.isRadioControlOn()) {
			mHotspotRadioControl.triggerEnableWifi(8, false);
		}

                // Schedule a repeating alarm for radio control that periodically checks
                // if it should enable wifi:
                if (getGlobalTCAccepted() && (mWm == null || !mWm.isWifiEnabled()) &&
                   (mHotspotRadioControl.isRadioControlPeriodicCheckEnabled())) {
                    mHotspotRadioControl.schedulePeriodicRadioControlCheck();
                }

                // Reset the EULA display state on reboot.
                mEulaScreenDisplayed = false;
                mEulaNoticeDisplayed = false;

                SharedPreferences connPrefs1 = getSharedPreferences("hotspotservice", 0);
                SharedPreferences.Editor prefedit = connPrefs1.edit();
                // Store the state of the eula being seen in a shared preference:
                prefedit.putBoolean("eula-screen-displayed",mEulaScreenDisplayed);
                prefedit.putBoolean("eula-notice-displayed",mEulaNoticeDisplayed);
                prefedit.commit();

                // Reschedule the reminder alarm to accept the EULA:
                rebootEULANoticeAlarm();

            } else if (action.equals("com.ixvirio.hotspot.HotspotService.OftSeenHotspotNoticeCleared")) {
                Hotspot.hotspotLog("HotspotService",
                "SERVICE_OFT_SEEN_HOTSPOT_NOTICE_CLEARED: resetting notification ");
                mOftSeenStore.setNotificationPending(null, null, false);
                mOftSeenStore.setLastSentIntent(mOftSeenStore.getPendingNotificationSSID(), mOftSeenStore.getPendingNotificationBSSID(), System.currentTimeMillis());
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.EULANoticeCleared")) {
                scheduleEULANoticeAlarm();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.PowerConnected")) {
                if ((mWm == null || !mWm.isWifiEnabled()) && (mHotspotRadioControl.isRadioControlOn())){
                    Hotspot.hotspotLog("HotspotService", "X-Radio: Power connected, attempting to enable WiFi");

                    if(mHotspotRadioControl.triggerEnableWifi(2, false)) {

                      if(mHotspotPolicy.getValueBoolean("wifi-control-use-connection-timeout-at-power-connect-disconnect")) {
                        mHotspotRadioControl.initializeRadioControlPowerDisconnectedScans();
                      }

                      // Set wifiEnabledAtPowerEvent so that we can disable WiFi Later.
                      mHotspotRadioControl.setWifiEnabledAtPowerEvent(true);

                      if (mHotspotRadioControl.isRadioControlUSBChargerEnabled()) 
                        mHotspotRadioControl.initializeRadioControlScans();
                    }
                }
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.PowerDisconnected")) {
                if ((mWm == null || mWm.isWifiEnabled()) && mHotspotRadioControl.isRadioControlOn()){
                    if (HotspotRadioControl.isWifiAppEnabled(mContext) &&
                        mHotspotRadioControl.wifiEnabledAtPowerEvent() &&
                        !HotspotRadioControl.isWifiConnected(mContext, null)) {
                        Hotspot.hotspotLog("HotspotService", "X-Radio: Power disconnected: Wifi was enabled by app and power event");

                        if(mHotspotPolicy.getValueBoolean("wifi-control-check-battery-level-on-power-disconnect")) {
                            Intent batteryIntent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                            if (level >= 0 && scale > 0) {
                            double levelPercentCharged = ((double)level /  (double)scale) * 100;
                            if (levelPercentCharged <= mHotspotPolicy.getValueInteger("radio-control-battery-level-threshold")){
                                Hotspot.hotspotLog("HotspotService", "X-Radio: Power disconnected, disabling WiFi, battery level below threshold");
                                mHotspotRadioControl.setWifiDisabledAtPowerEvent(true);
                                mHotspotRadioControl.triggerDisableWifi();
                                // Reset wifi enabled by app and power event
                                mHotspotRadioControl.setWifiEnabledAtPowerEvent(false);
   
                                if (mHotspotPolicy.getValueBoolean("wifi-control-use-connection-timeout-at-power-connect-disconnect")) {
                                    mHotspotRadioControl.cancelRadioControlPowerDisconnectedScans();
                                }                                  
                                mHotspotRadioControl.cancelRadioControlScans();
                            } else {
                                Hotspot.hotspotLog("HotspotService", "X-Radio: Power disconnected, not disabling WiFi, battery level above threshold");
                            }  
                            }
                        } else {
                            Hotspot.hotspotLog("HotspotService", "X-Radio: Power disconnected");
                            Hotspot.hotspotLog("HotspotService", String.format ("X-Radio: %s is false, not disabling wifi", "wifi-control-check-battery-level-on-power-disconnect"));
                            // Reset wifi enabled at power event
                            mHotspotRadioControl.setWifiEnabledAtPowerEvent(false);

                            if (mHotspotPolicy.getValueBoolean("wifi-control-use-connection-timeout-at-power-connect-disconnect")) {
                                  mHotspotRadioControl.cancelRadioControlPowerDisconnectedScans();
                            }     
 
                            mHotspotRadioControl.cancelRadioControlScans();
                        }
                    } else {
                        Hotspot.hotspotLog("HotspotService", "X-Radio: Power disconnected: Wifi was connected or was not enabled by app or was not enabled at power connected");
                    }
                }
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.TriggerEnableWifi")) {
                if (mHotspotRadioControl.isRadioControlOn()) {
                    if (mHotspotRadioControl.triggerEnableWifi(onServiceIntent.getIntExtra("type", -1), onServiceIntent.getBooleanExtra("external", false))) {
                            if (mHotspotRadioControl.isRadioControlStateOutServiceEnabled() ||
                                mHotspotRadioControl.isRadioControlSignalStrengthEnabled()) {
                                mHotspotRadioControl.initializeRadioControlScans();
                            } 
                    }
                    
                }
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.TriggerDisableWifi")) {
                if (mHotspotRadioControl.isRadioControlOn()) {
                    mIntentDisabledWifi = true;
                    mHotspotRadioControl.triggerDisableWifi();
                }
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.StartExternalTriggerTimer")) {
                // Number of scans the external trigger stays active for:
                int totalScans = mHotspotPolicy.getValueInteger("scan-list-hysteresis-valid-limit") 
                                 + mHotspotPolicy.getValueInteger("scan-list-hysteresis-missed-limit") -1;
                mHotspotRadioControl.setRemainingExternalTriggerScans(totalScans);
                mHotspotRadioControl.setInitialExternalTriggerScans(totalScans);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.SignalStrength")) {
                if (mHotspotRadioControl.isRadioControlOn()) { 
                    ConnectivityManager cm =
                                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    if (ni != null && 
                        ni.getType() == ConnectivityManager.TYPE_WIMAX) {
                        // Active network is WiMAX.
                        checkServiceThread();
                        signalWaitObject();
                        // Do not remove return statement below
                        return;
                    }

                    boolean isGSM = false, isLTE = false;
                    TelephonyManager tm = null;
                    try {
                        tm = new TelephonyManager(mContext);
                        isGSM = tm.isNetworkTypeGSM();
                        isLTE = tm.isNetworkTypeLTE();
                    } catch (ClassNotFoundException e) {
                        checkServiceThread();
                        signalWaitObject();
                        // Do not remove return statement below
                        return;
                    } catch (TelephonyManager.NetworkTypeUnknownException e) {
                        // Fall back to the phone type:
                        try {
                            isGSM = tm.isPhoneTypeGSM();
                        } catch (TelephonyManager.PhoneTypeUnknownException e1) {
                            checkServiceThread();
                            signalWaitObject();
                            // Do not remove return statement below
                            return;
                        }
                    } catch (Throwable t) {
                        // Network does not support TelephonyManager API.
                        // Fall back to using technology type information.
                        Object tObj = getSystemService(android.content.Context.TELEPHONY_SERVICE);
                        if (tObj != null) {
                            android.telephony.TelephonyManager realtm =
                                            (android.telephony.TelephonyManager)tObj;
                            switch(realtm.getNetworkType()) {
                                case 3: // UMTS
                                    // fallthrough
                                case 1: // GPRS
                                    // fallthrough
                                case 2: // EDGE
                                    // fallthrough
                                case 10: // HSPA
                                    // fallthrough
                                case 9: // HSUPA
                                    // fallthrough
                                case 8: // HSDPA
                                    // fallthrough
                                case 15: // HSPA+
                                    isGSM = true;
                                    isLTE = false;
                                    break;
                                case 13: // LTE
                                    isLTE = true;
				    isGSM = true;
                                    break;
                                default:
                                    isGSM = false;
                                    isLTE = false;
                            }
                        }
                    }
                    int signalStrength = 0;
                    if (isLTE) {
                        Hotspot.hotspotLog("HotspotService", "X-Radio Received signal strength for LTE device");
                        signalStrength = onServiceIntent.getIntExtra("LteRsrp", -1);
                    } else if (isGSM) {
                        Hotspot.hotspotLog("HotspotService", "X-Radio Received signal strength for GSM device");
                        signalStrength = onServiceIntent.getIntExtra("GsmSignalStrength", -1);
                    } else {
                        Hotspot.hotspotLog("HotspotService", "X-Radio Received signal strength for CDMA device");
                        signalStrength = onServiceIntent.getIntExtra("CdmaDbm", -1);
                    }
                    if (!(mHotspotRadioControl.isCellService(mContext, mHotspotPolicy))) {
                        // Cell Service not available.
                        if (mHotspotRadioControl.triggerEnableWifi(
                            3, false) &&
                            (mHotspotRadioControl.isRadioControlStateOutServiceEnabled() ||
                             mHotspotRadioControl.isRadioControlSignalStrengthEnabled())) {
                            mHotspotRadioControl.initializeRadioControlScans();
                        }
                    } else if (isLTE) {
                        if (signalStrength < mHotspotPolicy.getValueInteger
                                               ("radio-control-lte-rsrp-signal-threshold")){
                            Hotspot.hotspotLog("HotspotService", "X-Radio Signal is less than threshold");
                            mHotspotRadioControl.doPeriodicCheck();
                        }
                    } else if (signalStrength < mHotspotPolicy.getValueInteger
                                ("radio-control-signal-strength-threshold")){
                        // GSM / CDMA: Check for Signal Strength
	                Hotspot.hotspotLog("HotspotService", "X-Radio Signal is less than threshold");
                        mHotspotRadioControl.doPeriodicCheck();
                    }
                }
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.RadioControlPoorSignalAlarmFired")) {
                if (mHotspotRadioControl.isRadioControlOn()) {
                    int alarmType = onServiceIntent.getIntExtra("type", -1);
                    switch (alarmType) {
                        case 4:
                            // fallthrough
                        case 5:
                            if (mHotspotRadioControl.checkTelephonySignal()) {
                                if (mHotspotRadioControl.triggerEnableWifi(alarmType, false)) { 
                                    if (mHotspotRadioControl.isRadioControlStateOutServiceEnabled() ||
                                        mHotspotRadioControl.isRadioControlSignalStrengthEnabled()) {
                                        mHotspotRadioControl.initializeRadioControlScans();
                                    }
                                }
                            } else {
                                mHotspotRadioControl.triggerWifiIfNoCellService(mContext);
                            }
                            break;
                        case 3:
                            mHotspotRadioControl.triggerWifiIfNoCellService(mContext);
                            break;
                        default:
                            Hotspot.hotspotLog("HotspotService", "X-Radio Poor Signal Alarm Fired, unknown type");
                    }
                    // Mark the alarm as no longer scheduled/in progress
                    mHotspotRadioControl.signalLowAlarmTriggered();
                }
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.APState")) {
                if (numAPStateChangeReceived != 0) {
                    numAPStateChangeReceived = 0;
                    return; 
                } else {
                    numAPStateChangeReceived = 1;
                }
                boolean apEnabled = onServiceIntent.getBooleanExtra("enabled", false);
                if (!apEnabled) {
                    /*
                     * If tethering is turned off then start the radio control if it is turned on
                     */
                     if (!(HotspotRadioControl.isAirplaneMode(mContext))){
                        if (mHotspotRadioControl.isRadioControlOn()) {
                            mHotspotRadioControl.setRadioControl(true);
                        }
                     }
                }
                else {
                    /*
                     * If tethering is turned on then stop the radio control if it is turned on
                     */
                    if (mHotspotRadioControl.isRadioControlOn()) {
                        mHotspotRadioControl.setRadioControl(false);
                    }
                }
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.AirplaneModeChange")) {
                boolean airplaneModeState = onServiceIntent.getBooleanExtra("state", false);
                if (airplaneModeState) {
                    /*
                     * If airplane mode is turned on then stop the radio control if it is turned on
                     */
                    if (mHotspotRadioControl.isRadioControlOn()) {
                        mHotspotRadioControl.setRadioControl(false);
                    }
                }
                else {
                    /*
                     * If airplane mode is turned off then start the radio control if it is turned on
                     */

                    if (mHotspotRadioControl.isRadioControlOn()) {
                        mHotspotRadioControl.setRadioControl(true);
                    }
                }
            }
            mStartId.set(startId);
     
            checkServiceThread();
            signalWaitObject();


        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
    }


}
