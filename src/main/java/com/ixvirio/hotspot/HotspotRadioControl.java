/*
 * Decides when the app switches the Wi-Fi radio on or off by itself, based on cellular coverage,
 * roaming, signal strength, power and location-history conditions. Policy bits in
 * "radio-control-enable-disable" switch each feature on, and a user switch in the "hotspotservice"
 * preferences can veto them. Periodic checks run through HotspotScheduler into doPeriodicCheck,
 * and poor conditions arm a POOR_SIGNAL_ALARM broadcast that carries a trigger type. Enabling
 * passes through the instance triggerEnableWifi gates before the private static triggerEnableWifi
 * or triggerExternalEnableWifi calls setWifiEnabled. Back-off timestamps, scan counters and the
 * last successful trigger type are kept in SharedPreferences, so they survive process restarts;
 * the static helpers need only a Context.
 */
package com.ixvirio.hotspot;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.text.format.Formatter;

import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Instances keep the statistics and the RSSI range in memory; back-offs, scan counters, alarm
 * times and Wi-Fi ownership flags go to SharedPreferences through the accessors below.
 */
public class HotspotRadioControl {
    /**
     * Broadcast action of the alarm armed by checkOutOfService, checkTelephonySignal and
     * mPhoneStateListenerCheck; its "type" extra holds TRIGGER_NO_COVERAGE, TRIGGER_LOW_SIGNAL_3G
     * or TRIGGER_LOW_SIGNAL_4G.
     */
    public static final String POOR_SIGNAL_ALARM = "com.ixvirio.hotspot.RADIO_CONTROL_POOR_SIGNAL_ALARM";

    /**
     * Each trigger value is also an index into TRIGGER_TYPE_NAME. The analytics switches in this
     * class name keys only for values 1 to 7, so reboot and blackhole avoidance triggers add no
     * analytics count there.
     */
    public static final int TRIGGER_USER_ACTIVITY = 1; // local user activity
    public static final int TRIGGER_POWER = 2; // power state changed
    public static final int TRIGGER_NO_COVERAGE = 3; // out of service
    public static final int TRIGGER_LOW_SIGNAL_3G = 4; // low signal (non-LTE)
    public static final int TRIGGER_LOW_SIGNAL_4G = 5; // low signal (LTE)
    public static final int TRIGGER_ROAMING = 6; // roaming
    public static final int TRIGGER_LOCATION = 7; // location history
    public static final int TRIGGER_REBOOT = 8; // reboot
    public static final int TRIGGER_BLACKHOLE_AVOIDANCE = 9; // blackhole avoidance

    /**
     * Position must equal the trigger constant, with slot 0 holding "User", so TRIGGER_ROAMING (6)
     * maps to "Roaming"; a new trigger must be appended here in the same order.
     */
    private static final String[] TRIGGER_TYPE_NAME = {
        "User",
        "User Activity",
        "Power",
        "No Coverage",
        "Low Signal 3G",
        "Low Signal 4G",
        "Roaming",
        "Location",
        "Reboot",
        "Blackhole Avoidance"
    };

    /**
     * Separate preferences file that holds only SETTINGS_TRIGGER_TYPE; every other key in this
     * class lives in the "hotspotservice" file.
     */
    private static final String SETTINGS_BUNDLE = "radio-control";

    /**
     * Keys in the "hotspotservice" preferences: the user's radio-control switch (read with default
     * true), the persisted "poor-signal alarm armed" flag, and the app-enabled, app-disabled and
     * user-disabled Wi-Fi flags.
     */
    private static final String SETTINGS_RADIO_CONTROL = "radio-control-enabled";
    private static final String SETTINGS_SIGNAL_POOR_ALARM = "signal-poor-alarm";
    private static final String SETTINGS_TRIGGER_TYPE = "trigger-type";
    private static final String SETTINGS_WIFI_APPLICATION_ENABLED = "wifi-app-enabled";
    private static final String SETTINGS_WIFI_APPLICATION_DISABLED = "wifi-app-disabled";
    private static final String SETTINGS_WIFI_USER_DISABLED = "wifi-user-disabled";

    /**
     * Scan counter keys; each getter reads -1 when the key is absent, and the reset and cancel
     * methods write -1 back.
     */
    private static final String POWER_DISCONNECT_SCANS = "power-disconnect-scans";
    private static final String RADIO_CONTROL_SCANS = "radio-control-scans";
    private static final String INITIAL_EXTERNAL_TRIGGER_SCANS = "initial-external-trigger-scans";
    private static final String EXTERNAL_TRIGGER_SCANS = "external-trigger-scans";
    private static final String SCREEN_UNLOCK_SCANS = "screen-unlock-scans";
    private static final String WIFI_ENABLED_AT_POWER_EVENT = "wifi-enabled-at-power-event";
    private static final String WIFI_DISABLED_AT_POWER_EVENT = "wifi-disabled-at-power-event";
    private static final String RSSI_MIN = "rssi-min";
    private static final String RSSI_MAX = "rssi-max";

    /**
     * Stores an absolute millisecond timestamp; isWithinWifiDisabledTimeoutPeriod compares it with
     * the current wall-clock time.
     */
    private static final String WIFI_DISABLED_TIMEOUT_UNTIL_TS_PREF =
        "HOTSPOTRADIOCONTROL_WIFI_DISABLED_TIMEOUT_UNTIL_TS";

    private static final String WIFI_APP_DISABLED_TIMEOUT_UNTIL_TS_PREF =
        "HOTSPOTRADIOCONTROL_WIFI_APP_DISABLED_TIMEOUT_UNTIL_TS";
    /**
     * Absolute end time, in milliseconds, of the window in which Wi-Fi stays on without an access
     * point connection; read with default -1, which is always in the past.
     */
    private static final String WIFI_ENABLE_CONNECTION_PERIOD_UNTIL_TS_PREF =
        "HOTSPOTRADIOCONTROL_WIFI_ENABLE_CONNECTION_PERIOD_UNTIL_TS";

    // bits of the "radio-control-enable-disable" policy value
    private static final int RADIO_CONTROL_STATE_OUT_SERVICE_FLAG = 0x1;
    /**
     * Flags combine as a bitmask, for example a policy value of 0x25 sets out-of-service (0x1),
     * roaming (0x4) and signal strength (0x20), which makes isRadioControlPeriodicCheckEnabled
     * true; any nonzero value lets isRadioControlOn consult the user switch.
     */
    private static final int RADIO_CONTROL_SCREEN_LOCK_CHECK_FLAG = 0x2;
    private static final int RADIO_CONTROL_ROAMING_CHECK_FLAG = 0x4;
    private static final int RADIO_CONTROL_USER_DISABLING_CHECK_FLAG = 0x8;
    private static final int RADIO_CONTROL_USB_CHARGER_CHECK_FLAG = 0x10;
    private static final int RADIO_CONTROL_SIGNAL_STRENGTH_CHECK_FLAG = 0x20;
    private static final int RADIO_CONTROL_LOCATION_HISTORY_FLAG = 0x40;

    /**
     * Equals Integer.MAX_VALUE, the LteRsrp reading that isCellService treats as no LTE service.
     */
    private static final int RADIO_CONTROL_LTE_OUT_OF_COVERAGE =  Integer.MAX_VALUE;

    // link security values
    private static final int SECURE = 1;
    /**
     * Return codes of getLinkSecurity: UNKNOWN when there is no context, manager or connection
     * info, or no scan entry matches; DISCONNECTED when the current link fails isWifiConnected.
     */
    private static final int UNSECURE = 0;
    private static final int DISCONNECTED = 2;
    private static final int UNKNOWN = 3;

    private static final String TAG = "HotspotRadioControl";
    /**
     * Class names compared with the top activity in isForegroundActivityWifiSettings; the second
     * is the generic settings sub-page host, so any settings sub-page on top matches it.
     */
    private static final String WIFI_SETTINGS_ACTIVITY_CLASS_2X =
        "com.android.settings.wifi.WifiSettings";
    private static final String WIFI_SETTINGS_ACTIVITY_CLASS_4X =
        "com.android.settings.SubSettings";

    /**
     * Static, so shared by every instance in the process, and never persisted; both flags are
     * false again after a process restart. triggerExternalEnableWifi sets them, and they are read
     * and cleared through the static accessors.
     */
    private static boolean mExternalTriggerNeedsConnectingResponse = false;
    private static boolean mExternalTriggerNeedsScanningResponse = false;

    /**
     * Provides the context, policy, scheduler, hotspot and Wi-Fi manager; nearly every instance
     * method dereferences it without a null check.
     */
    private HotspotService mHotspotService = null;

    // rssi range
    private int mRssiMin = 1;
    /**
     * Both bounds start at 1, the same value that resetState writes and restoreRssiRange uses when
     * nothing is stored; updateRssiRange widens them from samples.
     */
    private int mRssiMax = 1;

    // statistics
    //
    private Hashtable<Integer, Integer> mTriggerCounts = new Hashtable<Integer, Integer>(7);
    /**
     * Tables keyed by trigger type. mTriggerCounts counts enable attempts that got past every gate
     * in triggerEnableWifi, and mConnectionCounts counts only attempts whose enable succeeded.
     * Both live only in memory until resetStatistics clears them.
     */
    private Hashtable<Integer, Integer> mConnectionCounts = new Hashtable<Integer, Integer>(7);
    private int mLastTriggerType = 0;
    private int mLastConnectionType = 0;
    /**
     * These four counters change only through their setters and resetStatistics.
     */
    private int mWifiDisabledByAppCount = 0;
    private int mWifiDisabledByUserCount = 0;
    private int mWifiEnabledByAppCount = 0;
    private int mWifiEnabledByUserCount = 0;

    /**
     * Receives incValue keys for enables, disables, completed connections and user actions.
     */
    private AnalyticsReporter mAnalyticsReporter = null;

    /**
     * Field initializers run before this body, including the two PhoneStateListener fields and
     * mRadioControlScheduledTask. Nothing persisted is loaded here, so restoreRssiRange must be
     * called to pick up a stored RSSI range.
     */
    public HotspotRadioControl(HotspotService hotspotService, AnalyticsReporter analyticsReporter) {
        mHotspotService = hotspotService;
        mAnalyticsReporter = analyticsReporter;
    }

    /**
     * Two-level switch: the policy value must be nonzero (any bit set) and the user preference,
     * default true, must not be off. For example, with a policy value of 0 this returns false
     * whatever the preference holds.
     */
    public boolean isRadioControlOn() {
        if (mHotspotService.getHotspotPolicy().getValueInteger("radio-control-enable-disable") != 0) {
            SharedPreferences prefs = mHotspotService.getContext()
                    .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            return prefs.getBoolean(SETTINGS_RADIO_CONTROL, true);
        }
        return false;
    }

    /**
     * Turning off is always allowed; turning on needs a nonzero policy value. When the request is
     * refused nothing is written and false is returned; otherwise the result is that of
     * setRadioControl.
     */
    public boolean turnRadioControl(boolean enabled) {
        boolean result = false;

        // turning radio control on requires it to be enabled by policy
        //
        if (enabled == false
            || mHotspotService.getHotspotPolicy()
            .getValueInteger("radio-control-enable-disable") != 0) {
            // update enabled setting
            //
            SharedPreferences prefs = mHotspotService.getContext()
                    .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefedit = prefs.edit();
            prefedit.putBoolean(SETTINGS_RADIO_CONTROL, enabled);
            // commit writes synchronously, so a later isRadioControlOn call in the same flow
            // already sees the new value.
            prefedit.commit();

            result = setRadioControl(enabled);
        }

        return result;
    }

    public int getRssiMin() {
        return mRssiMin;
    }

    /**
     * Updates memory only; setRssiRange is the variant that also persists the value.
     */
    public void setRssiMin(int min) {
        mRssiMin = min;
    }

    public int getRssiMax() {
        return mRssiMax;
    }

    public void setRssiMax(int max) {
        mRssiMax = max;
    }

    /**
     * Bounds-checked lookup: any value outside 0 to 9 yields an empty string instead of an
     * exception, for example 9 gives "Blackhole Avoidance" and 10 gives "".
     */
    public String nameForTrigger(int trigger) {
        String name = "";
        if (trigger >= 0 && trigger < TRIGGER_TYPE_NAME.length) {
            name = TRIGGER_TYPE_NAME[trigger];
        }
        return name;
    }

    /**
     * Starts or stops the scheduled work behind radio control without checking isRadioControlOn;
     * callers decide whether it should run. Enabling may schedule the location-history
     * WifiEnablerTask and the periodic check, and disabling cancels both. The result is true on
     * every path.
     */
    public boolean setRadioControl(boolean enabled) {
        if (enabled) {
            // check if location history trigger is enabled
            //
            if (isRadioControlLocationHistoryEnabled()) {
                // The location-history task is scheduled only when none is pending, the device is
                // neither in airplane mode nor acting as an access point, auto-connect is on,
                // passive mode is off and the battery is not below the policy threshold.
                if (mHotspotService.getHotspotScheduler()
                        .scheduleItemExists(HotspotConnectionHistory.WifiEnablerTask.TYPE) == false
                    && isAirplaneMode(mHotspotService.getContext()) == false
                    && isAPMode(mHotspotService.getContext()) == false
                    && mHotspotService.autoConnectEnabled()
                    && mHotspotService.passiveMode() == false
                    && belowNecessaryBatteryLevel() == false) {
                    // check if connection history object is all set to be scheduled
                    //
                    HotspotConnectionHistory connHistory =
                        mHotspotService.getHotspotConnectionHistory();
                    // The connection history must exist, be enabled and hold entries before a
                    // WifiEnablerTask is built from it.
                    if (connHistory != null
                        && connHistory.isDisabled() == false
                        && connHistory.isEmpty() == false
                        && mHotspotService.getHotspotScheduler()
                        .scheduleItemExists(HotspotConnectionHistory.WifiEnablerTask.TYPE) == false) {
                        // schedule connection history wifi enabler task
                        //
                        HotspotConnectionHistory.WifiEnablerTask task =
                            new HotspotConnectionHistory.WifiEnablerTask(true, mHotspotService);
                            // When the task reports INVALID_SCHEDULE_TIME nothing is scheduled and
                            // the case is only logged.
                            long scheduleTime = task.getNextScheduleTime();
                            if (scheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
                                HotspotScheduler.HotspotSchedulerItem item = task.getSchedulerItem();
                                // The history's enable-attempt period is cleared before the new
                                // item goes to the scheduler.
                                connHistory.clearWifiEnableAttemptPeriod();
                                mHotspotService.getHotspotScheduler()
                                        .rescheduleItem(item, scheduleTime);
                                Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: scheduling task for "
                                            + new Date(item.getScheduledTime()));
                            } else {
                                Hotspot.hotspotLog(TAG, "invalidate schedule time for WifiEnablerTask");
                            }
                    }
                }
            }

            // do we need to schedule other polling actions?
            //
            if (isRadioControlPeriodicCheckEnabled()) {
                // Polling is needed only for the three conditions doPeriodicCheck inspects;
                // location history, screen locking, user disabling and USB charger handling do not
                // require it.
                schedulePeriodicRadioControlCheck();
            }
        } else {
            // if scheduled location history is pending and disabled
            // unschedule it
            //
            if (mHotspotService.getHotspotScheduler()
                    .scheduleItemExists(HotspotConnectionHistory.WifiEnablerTask.TYPE)) {
                // Cancellation is by task type, so it removes whichever WifiEnablerTask is
                // pending, including one scheduled by triggerEnableWifi.
                mHotspotService.getHotspotScheduler()
                        .cancelScheduleItem(HotspotConnectionHistory.WifiEnablerTask.TYPE);
            }

            // cancel any polling actions
            //
            cancelPeriodicRadioControlCheck();
        }

        return true;
    }

    /**
     * Each flag accessor reads the policy again on every call, so a policy update takes effect
     * without restarting the service.
     */
    public boolean isRadioControlStateOutServiceEnabled() {
        int val = mHotspotService.getHotspotPolicy().getValueInteger("radio-control-enable-disable");
        return ((val & RADIO_CONTROL_STATE_OUT_SERVICE_FLAG) != 0);
    }

    public boolean isRadioControlLocationHistoryEnabled() {
        int val = mHotspotService.getHotspotPolicy().getValueInteger("radio-control-enable-disable");
        return ((val & RADIO_CONTROL_LOCATION_HISTORY_FLAG) != 0);
    }

    public boolean isRadioControlScreenLockingEnabled() {
        int val = mHotspotService.getHotspotPolicy().getValueInteger("radio-control-enable-disable");
        return ((val & RADIO_CONTROL_SCREEN_LOCK_CHECK_FLAG) != 0);
    }

    public boolean isRadioControlRoamingCheckEnabled() {
        int val = mHotspotService.getHotspotPolicy().getValueInteger("radio-control-enable-disable");
        return ((val & RADIO_CONTROL_ROAMING_CHECK_FLAG) != 0);
    }

    public boolean isRadioControlUserDisablingEnabled() {
        int val = mHotspotService.getHotspotPolicy().getValueInteger("radio-control-enable-disable");
        return ((val & RADIO_CONTROL_USER_DISABLING_CHECK_FLAG) != 0);
    }

    public boolean isRadioControlUSBChargerEnabled() {
        int val = mHotspotService.getHotspotPolicy().getValueInteger("radio-control-enable-disable");
        return ((val & RADIO_CONTROL_USB_CHARGER_CHECK_FLAG) != 0);
    }

    public boolean isRadioControlSignalStrengthEnabled() {
        int val = mHotspotService.getHotspotPolicy().getValueInteger("radio-control-enable-disable");
        return ((val & RADIO_CONTROL_SIGNAL_STRENGTH_CHECK_FLAG) != 0);
    }

    /**
     * True when any check that doPeriodicCheck performs is enabled; it gates both setRadioControl
     * and schedulePeriodicRadioControlCheck.
     */
    public boolean isRadioControlPeriodicCheckEnabled() {
        return (isRadioControlSignalStrengthEnabled()
              || isRadioControlStateOutServiceEnabled()
              || isRadioControlRoamingCheckEnabled());
    }

    /**
     * Starts the user back-off: policy minutes times 60000 ms added to the scheduler's base
     * schedule time, for example 30 minutes gives base plus 1,800,000 ms. A non-positive period
     * leaves any stored value untouched. The product is int arithmetic, so policy values above
     * 35791 minutes wrap around before the check.
     */
    public void setWifiDisabledTimeoutPeriod() {
        HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
        final int period =
            (hotspotPolicy.getValueInteger("radio-control-user-disabled-backoff"))
                * 60 * 1000;
        if (period <= 0) {
            Hotspot.hotspotLog(TAG, "X-Radio: Invalid user disabled back off period");
            return;
        }
        Hotspot.hotspotLog(TAG,
                    String.format("X-Radio: %s = %d",
                                  "radio-control-user-disabled-backoff",
                                  hotspotPolicy.getValueInteger("radio-control-user-disabled-backoff")));

        // The end time is measured from HotspotSchedulableTask.getBaseScheduleTime, while the
        // isWithin checks compare it with new Date().
        long ts = HotspotScheduler.HotspotSchedulableTask.getBaseScheduleTime();
        ts += period;

        SharedPreferences prefs = mHotspotService.getContext()
                .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong(WIFI_DISABLED_TIMEOUT_UNTIL_TS_PREF, ts);
        prefedit.commit();
        Hotspot.hotspotLog(TAG, "X-Radio: Setting user wifi re-enable backoff to: " + (new Date(ts)));
    }

    /**
     * Returns 0 when the key is absent, which every current time exceeds, so an unset back-off
     * counts as expired.
     */
    public long getWifiDisabledTimeoutPeriod() {
        SharedPreferences prefs = mHotspotService.getContext()
                .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        long ts = prefs.getLong(WIFI_DISABLED_TIMEOUT_UNTIL_TS_PREF, 0);
        return ts;
    }

    /**
     * After removal, reads return 0 again and the back-off is over.
     */
    public void clearWifiDisabledTimeoutPeriod() {
        SharedPreferences prefs = mHotspotService.getContext()
                .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.remove(WIFI_DISABLED_TIMEOUT_UNTIL_TS_PREF);
        prefedit.commit();
    }

    /**
     * The comparison is inclusive, so a current time equal to the stored end still counts as
     * inside the back-off.
     */
    public boolean isWithinWifiDisabledTimeoutPeriod() {
        Date now = new Date();
        long backoffuntil = getWifiDisabledTimeoutPeriod();
        if (now.getTime() <= backoffuntil) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same computation as the user back-off but with "radio-control-app-disabled-backoff";
     * triggerEnableWifi lets the power, user activity and blackhole avoidance triggers through
     * this back-off.
     */
    public void setWifiAppDisabledTimeoutPeriod() {
       HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
        final int period =
            (hotspotPolicy.getValueInteger("radio-control-app-disabled-backoff"))
                * 60 * 1000;
        if (period <= 0) {
            Hotspot.hotspotLog(TAG, "X-Radio: Invalid wifi app disabled time out period");
            return;
        }
        Hotspot.hotspotLog(TAG,
                    String.format("X-Radio: %s = %d",
                                  "radio-control-app-disabled-backoff",
                                  hotspotPolicy.getValueInteger("radio-control-app-disabled-backoff")));

        long ts = HotspotScheduler.HotspotSchedulableTask.getBaseScheduleTime();
        ts += period;

        SharedPreferences prefs = mHotspotService.getContext()
                .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong(WIFI_APP_DISABLED_TIMEOUT_UNTIL_TS_PREF, ts);
        prefedit.commit();
        Hotspot.hotspotLog(TAG, "X-Radio: Setting app wifi re-enable backoff to: " + (new Date(ts)));
    }

    public long getWifiAppDisabledTimeoutPeriod() {
        SharedPreferences prefs = mHotspotService.getContext()
                .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        long ts = prefs.getLong(WIFI_APP_DISABLED_TIMEOUT_UNTIL_TS_PREF, 0);
        return ts;
    }

    public void clearWifiAppDisabledTimeoutPeriod() {
        SharedPreferences prefs = mHotspotService.getContext()
                .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.remove(WIFI_APP_DISABLED_TIMEOUT_UNTIL_TS_PREF);
        prefedit.commit();
    }

    public boolean isWithinWifiAppDisabledTimeoutPeriod() {
        Date now = new Date();
        long backoffuntil = getWifiAppDisabledTimeoutPeriod();
        if (now.getTime() <= backoffuntil) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets how long Wi-Fi may stay on without an access point connection, from the same policy
     * minutes that scheduleRadioMonitorAlarm uses; for example 5 minutes gives base plus 300,000
     * ms. A non-positive period leaves the stored value as it was.
     */
    public void setWifiEnableConnectionPeriod() {
        final int period =
            (mHotspotService.getHotspotPolicy()
             .getValueInteger("radio-control-app-enable-wifi-connection-timeout"))
                * 60 * 1000;
        if (period <= 0) {
            Hotspot.hotspotLog(TAG, "X-Radio: Invalid wifi enable time out period");
            return;
        }
        long ts = HotspotScheduler.HotspotSchedulableTask.getBaseScheduleTime();
        ts += period;

        SharedPreferences prefs = mHotspotService.getContext()
                .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong(WIFI_ENABLE_CONNECTION_PERIOD_UNTIL_TS_PREF, ts);
        prefedit.commit();
        Hotspot.hotspotLog(TAG, "X-Radio: Leave wifi enabled (without AP connection) until: " + (new Date(ts)));
    }

    /**
     * Default -1 when unset, so isWithinWifiEnableConnectionPeriod reports false until a period
     * has been set.
     */
    public long getWifiEnableConnectionPeriod() {
        SharedPreferences prefs = mHotspotService.getContext()
                .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        long ts = prefs.getLong(WIFI_ENABLE_CONNECTION_PERIOD_UNTIL_TS_PREF, -1);
        return ts;
    }

    public void clearWifiEnableConnectionPeriod() {
        SharedPreferences prefs = mHotspotService.getContext()
                .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.remove(WIFI_ENABLE_CONNECTION_PERIOD_UNTIL_TS_PREF);
        prefedit.commit();
    }

    /**
     * Inclusive comparison, like the two back-off checks.
     */
    public boolean isWithinWifiEnableConnectionPeriod() {
        Date now = new Date();
        long backoffuntil = getWifiEnableConnectionPeriod();
        if (now.getTime() <= backoffuntil) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Re-arms the periodic check only when polling is enabled, auto-connect is on, passive mode is
     * off and the battery is sufficient; the in-process scheduled task is stopped first. If a user
     * or app back-off is still running, the scheduler item is moved to the end of the later
     * back-off instead of the task's own next time.
     */
    public void schedulePeriodicRadioControlCheck() {
        // make sure scheduled polling task is enabled
        // AND
        // autoconnect is enabled
        // AND
        // we are not in passive
        // AND
        // check if device is low on battery
        //
        if (isRadioControlPeriodicCheckEnabled()
            && mHotspotService.autoConnectEnabled()
            && mHotspotService.passiveMode() == false
            && belowNecessaryBatteryLevel() == false) {
            // cancel any current tasks
            //
            mRadioControlScheduledTask.stop();

            // get scheduled time of this action
            HotspotPeriodicRadioControlTask task = new HotspotPeriodicRadioControlTask(mHotspotService);
            // The task computes its own next run; INVALID_SCHEDULE_TIME leaves the scheduler
            // untouched.
            long scheduleTime = task.getNextScheduleTime();
            if (scheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
                HotspotScheduler.HotspotSchedulerItem item = task.getSchedulerItem();

                // Merges the two back-offs into the later end time. For example, a user back-off
                // ending at 10:30 and an app back-off ending at 10:45 give 10:45; if the user
                // value is 0 (unset), the app value is used as it is.
                long backoff = getWifiDisabledTimeoutPeriod();
                if (backoff <= 0) {
                    backoff = getWifiAppDisabledTimeoutPeriod();
                } else {
                    long appbackoff = getWifiAppDisabledTimeoutPeriod();
                    if (appbackoff > backoff)
                        backoff = appbackoff;
                }
                // A back-off whose end has already passed is discarded, so the task's normal
                // schedule time is used.
                if (backoff > 0) {
                    Date now = new Date();
                    if (now.getTime() > backoff) {
                        backoff = 0;
                    }
                }
                if (backoff <= 0) {
                    // No back-off in force: the item runs at the time the task computed.
                    mHotspotService.getHotspotScheduler().rescheduleItem(item, scheduleTime);
                } else {
                    // During a back-off the item is moved by its class-name key, the same string
                    // cancelPeriodicRadioControlCheck uses; the log line below still reports the
                    // task's computed time.
                    mHotspotService.getHotspotScheduler()
                            .rescheduleItem("com.ixvirio.hotspot.HotspotPeriodicRadioControlTask", backoff);
                }
                Hotspot.hotspotLog(TAG,
                        "X-Radio: Schedule periodic radio contro check, scheduled time is "
                            + (new Date(scheduleTime)));

            } else {
                Hotspot.hotspotLog(TAG,
                        "X-Radio: Invalidate schedule time for HotspotPeriodicRadioControlTask");
            }
        } else {
            Hotspot.hotspotLog(TAG, "X-Radio: Skipping schedule of periodic radio control check");
        }
    }

    /**
     * Cancels by the class-name key; it must stay identical to the one used when rescheduling
     * during a back-off.
     */
    public void cancelPeriodicRadioControlCheck() {
        Hotspot.hotspotLog(TAG, "cancelPeriodicRadioControlCheck");
        // cancel next scheduled polling task
        //
        mHotspotService.getHotspotScheduler().cancelScheduleItem("com.ixvirio.hotspot.HotspotPeriodicRadioControlTask");
    }

    /**
     * AlarmManager alarms do not survive a reboot, so the persisted alarm time is re-armed here;
     * -1 means no alarm is pending. An RTC alarm whose time has already passed fires right away.
     */
    public void rebootRadioMonitorAlarm() {
        SharedPreferences prefs = mHotspotService.getContext()
                .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        long alarmTime = prefs.getLong("radio-control-monitor-alarm-time", -1);
        if (alarmTime != -1) {
            setRadioMonitorAlarm(alarmTime);
        }
    }

    /**
     * Arms the connection-timeout alarm at the current time plus the policy minutes, for example
     * 10 minutes gives now plus 600,000 ms. The time is persisted before arming so
     * rebootRadioMonitorAlarm can restore it.
     */
    public void scheduleRadioMonitorAlarm() {
        Context context = mHotspotService.getContext();
        HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
        long alarmTime = System.currentTimeMillis()
             + ((hotspotPolicy.getValueInteger("radio-control-app-enable-wifi-connection-timeout"))
                 * 60 * 1000);
         SharedPreferences prefs = context.getSharedPreferences(
                    "hotspotservice", Context.MODE_PRIVATE);
         SharedPreferences.Editor prefedit = prefs.edit();
         prefedit.putLong("radio-control-monitor-alarm-time", alarmTime);
         prefedit.commit();
                        
         setRadioMonitorAlarm(alarmTime);
    }

    /**
     * RTC (non-wakeup) alarm, so a sleeping device handles it when it next wakes. The intent is
     * limited to this package, and because action, package and request code 0 are fixed, a new
     * call replaces any earlier alarm built the same way, including one from the static overload.
     */
    public void setRadioMonitorAlarm(long alarmTime) {
        Context context = mHotspotService.getContext();            
        Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_ENABLE_WIFI_CONNECTION_ALARM");
        doAlarm.setPackage(context.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, doAlarm, 0);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Hotspot.hotspotLog(TAG, "X-Radio Enable Wifi Connection Timeout - " + (alarmTime / 1000));
        am.set(AlarmManager.RTC, alarmTime, pi);
    }
                            
    /**
     * Clears only the persisted time used after reboot; the system alarm itself stays armed unless
     * cancelRadioMonitorAlarm is used.
     */
    public void resetRadioMonitorAlarm() {
        SharedPreferences prefs = mHotspotService.getContext()
                .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong("radio-control-monitor-alarm-time", -1);
        prefedit.commit();
    }

    /**
     * The PendingIntent must match the armed one exactly (same action, package and request code 0)
     * for cancel to find it; the persisted time is cleared as well.
     */
    public void cancelRadioMonitorAlarm() {
        Context context = mHotspotService.getContext();
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_ENABLE_WIFI_CONNECTION_ALARM");
        doAlarm.setPackage(context.getPackageName());
        am.cancel(PendingIntent.getBroadcast(context, 0, doAlarm, 0));
        resetRadioMonitorAlarm();
    }

    /**
     * Main entry for turning Wi-Fi on. The gates, in order: radio control on, blackhole avoidance
     * not active (unless that is the trigger), terms accepted, user back-off over, app back-off
     * over or bypassed, no airplane mode, no access point mode, and the wifi-disabling and
     * failure-delay times passed. Then it may schedule location history, counts the attempt and
     * delegates to the external or internal enabler. It returns true only when that enabler
     * succeeds.
     */
    public boolean triggerEnableWifi(int triggerType, boolean external) {
        Context context = mHotspotService.getContext();
        Hotspot hotspot = mHotspotService.getHotspot();
        HotspotConnectionHistory connHistory = mHotspotService.getHotspotConnectionHistory();
        WiFiManager wM = mHotspotService.getWiFiManager();


        boolean result = false;
        Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi - triggerType = " + triggerType);
        if (!isRadioControlOn()) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: Radio control is off, returning");
        } else {
            // While blackhole avoidance is running and its state is active, only the
            // TRIGGER_BLACKHOLE_AVOIDANCE trigger may proceed.
            Blackhole bha = Blackhole.getInstance();
            if (bha.isBlackholeAvoidanceRunning() && bha.getContext().getBlackholeState().isActive()
                    && triggerType != TRIGGER_BLACKHOLE_AVOIDANCE) {
                Hotspot.hotspotLog(TAG,
                        "X-Radio triggerEnableWifi: Blackhole Avoidance is active, returning");
            } else if (mHotspotService.getGlobalTCAccepted() == false) {
                Hotspot.hotspotLog(TAG,
                        "X-Radio triggerEnableWifi: EULA not accepted, returning");
            } else if (isWithinWifiDisabledTimeoutPeriod()) {
                // The user back-off blocks every trigger type, blackhole avoidance included.
                Hotspot.hotspotLog(TAG,
                        "X-Radio triggerEnableWifi: user disabled wifi, within back off period, returning");
            } else {
                // only power, user activity and blackhole avoidance triggers pass the app back off
                //
                if (isWithinWifiAppDisabledTimeoutPeriod()) {
                    // This is the only early return in this method; every other refusal falls
                    // through to the final return of false.
                    if (!(triggerType == TRIGGER_POWER
                            || triggerType == TRIGGER_USER_ACTIVITY || triggerType == TRIGGER_BLACKHOLE_AVOIDANCE)) {
                        Hotspot.hotspotLog(TAG,
                                "X-Radio triggerEnableWifi: app disabled wifi, within back off period, returning");
                        return false;
                    }
                    Hotspot.hotspotLog(TAG,
                            String.format("X-Radio triggerEnableWifi: app disabled wifi, within back off period, but trigger was %s, proceeding",
                                    nameForTrigger(triggerType)));
                }
                if (isAirplaneMode(context)) {
                    Hotspot.hotspotLog(TAG,
                            "X-Radio triggerEnableWifi: Airplane mode, returning");
                } else if (wM != null && wM.isWifiApEnabled()) {
                    Hotspot.hotspotLog(TAG,
                            "X-Radio triggerEnableWifi: Access Point enabled, returning");
                } else {
                    // The "user-wifi-disabling-alarm-time" and "enable-wifi-failure-delay" filters
                    // below are millisecond timestamps read with default -1, so an unset key never
                    // blocks.
                    SharedPreferences sp =
                        context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
                    // A non-external trigger stops when Wi-Fi is already on. An external trigger
                    // continues, because triggerExternalEnableWifi tells app-enabled Wi-Fi apart
                    // from user-enabled Wi-Fi.
                    if (external == false && wM != null && wM.isWifiEnabled()) {
                        Hotspot.hotspotLog(TAG,
                            "X-Radio triggerEnableWifi: non-external: Wifi already enabled, returning");
                    } else if (System.currentTimeMillis() < sp.getLong(
                            "user-wifi-disabling-alarm-time", -1)) {
                        Hotspot.hotspotLog(TAG,
                            "X-Radio triggerEnableWifi: filtered out by WIFI_DISABLING_ALARM_TIME, returning");
                    } else if (System.currentTimeMillis() < sp.getLong(
                            "enable-wifi-failure-delay", -1)) {
                        Hotspot.hotspotLog(TAG,
                            "X-Radio triggerEnableWifi: filtered out by WIFI_FAILURE_DELAY, returning");
                    } else {
                        // check if location history trigger is enabled
                        //
                        if (isRadioControlLocationHistoryEnabled()) {
                            // Same location-history scheduling as in setRadioControl, done while a
                            // trigger is allowed to proceed.
                            if (mHotspotService.getHotspotScheduler()
                                    .scheduleItemExists(HotspotConnectionHistory.WifiEnablerTask.TYPE) == false
                                && isAirplaneMode(context) == false
                                && isAPMode(context) == false
                                && mHotspotService.autoConnectEnabled()
                                && mHotspotService.passiveMode() == false
                                && belowNecessaryBatteryLevel() == false) {
                                // check if connection history object is all set to be scheduled
                                //
                                if (connHistory != null
                                    && connHistory.isDisabled() == false
                                    && connHistory.isEmpty() == false) {
                                    // schedule connection history wifi enabler task
                                    //
                                    HotspotConnectionHistory.WifiEnablerTask task =
                                        new HotspotConnectionHistory.WifiEnablerTask(true, mHotspotService);
                                    long scheduleTime = task.getNextScheduleTime();
                                    if (scheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
                                        HotspotScheduler.HotspotSchedulerItem item = task.getSchedulerItem();
                                        connHistory.clearWifiEnableAttemptPeriod();
                                        mHotspotService.getHotspotScheduler().rescheduleItem(item,
                                                scheduleTime);
                                    } else {
                                        Hotspot.hotspotLog(TAG,
                                                "invalidate schedule time for WifiEnablerTask");
                                    }

                                }
                            }
                        }

                        // log it
                        //
                        mTriggerCounts.put(triggerType, new Integer((mTriggerCounts.get(triggerType) != null) ? mTriggerCounts.get(triggerType)
                                .intValue() + 1 : 1));
                        // The attempt count in mTriggerCounts (a missing entry becomes 1, later
                        // values grow by one) and mLastTriggerType are both updated before the
                        // enable attempt, so they count attempts, not successes.
                        mLastTriggerType = triggerType;

                        // attempt to enable wifi
                        //
                        if (external) {
                            // The external path skips the stored trigger type and the per-trigger
                            // analytics recorded below.
                            result = triggerExternalEnableWifi(triggerType, context, hotspot);
                        } else {
                            result = triggerEnableWifi(triggerType, context, hotspot);
                            if (result) {
                                // Stores the trigger type of the successful enable, so
                                // wifiConnected can attribute the connection and
                                // triggerDisableWifi can clear it.
                                SharedPreferences prefs =
                                    context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
                                SharedPreferences.Editor prefedit = prefs.edit();
                                prefedit.putInt(SETTINGS_TRIGGER_TYPE, triggerType);

                                // Reboot and blackhole avoidance triggers fall through with no
                                // analytics key.
                                switch (triggerType) {
                                    case TRIGGER_USER_ACTIVITY:
                                        mAnalyticsReporter.incValue("rctua");
                                        break;
                                    case TRIGGER_POWER:
                                        mAnalyticsReporter.incValue("rctpwr");
                                        break;
                                    case TRIGGER_NO_COVERAGE:
                                        mAnalyticsReporter.incValue("rctcvg");
                                        break;
                                    case TRIGGER_LOW_SIGNAL_3G:
                                        mAnalyticsReporter.incValue("rctls3");
                                        break;
                                    case TRIGGER_LOW_SIGNAL_4G:
                                        mAnalyticsReporter.incValue("rctls4");
                                        break;
                                    case TRIGGER_ROAMING:
                                        mAnalyticsReporter.incValue("rctrmg");
                                        break;
                                    case TRIGGER_LOCATION:
                                        mAnalyticsReporter.incValue("rctloc");
                                        break;
                                }

                                // Committed after the switch so the trigger type is written
                                // whatever the analytics case.
                                prefedit.commit();
                            }
                        }

                        // Successes from either path add to mConnectionCounts and to the persisted
                        // "enable-wifi-count", which resetStatistics does not clear.
                        if (result) {
                            mConnectionCounts.put(triggerType, new Integer((mConnectionCounts.get(triggerType) != null) ? mConnectionCounts.get(triggerType)
                                    .intValue() + 1 : 1));
                            mLastConnectionType = triggerType;

                            SharedPreferences prefs =
                                context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
                            SharedPreferences.Editor prefedit = prefs.edit();
                            int enableCount = prefs.getInt("enable-wifi-count", 0);
                            prefedit.putInt("enable-wifi-count", enableCount + 1);
                            prefedit.commit();
                        }
                    }
                }
            }
        }

        return result;
    }


    /**
     * The analytics key for the earlier trigger is counted before, and regardless of, whether the
     * disable below actually happens.
     */
    public boolean triggerDisableWifi(int previousTriggerType) {
        switch (previousTriggerType) {
            case TRIGGER_USER_ACTIVITY:
                mAnalyticsReporter.incValue("rcdua");
                break;
            case TRIGGER_POWER:
                mAnalyticsReporter.incValue("rcdpwr");
                break;
            case TRIGGER_NO_COVERAGE:
                mAnalyticsReporter.incValue("rcdcvg");
                break;
            case TRIGGER_LOW_SIGNAL_3G:
                mAnalyticsReporter.incValue("rcdls3");
                break;
            case TRIGGER_LOW_SIGNAL_4G:
                mAnalyticsReporter.incValue("rcdls4");
                break;
            case TRIGGER_ROAMING:
                mAnalyticsReporter.incValue("rcdrmg");
                break;
            case TRIGGER_LOCATION:
                mAnalyticsReporter.incValue("rcdloc");
                break;
        }
        return triggerDisableWifi();
    }

    /**
     * Turns Wi-Fi off when radio control is on and the terms are accepted. On success it adds one
     * to the persisted "disable-wifi-count" and removes the stored trigger type, so a later
     * connection is not credited to the old trigger.
     */
    public boolean triggerDisableWifi() {
        boolean result = false;

        Context context = mHotspotService.getContext();
        Hotspot hotspot = mHotspotService.getHotspot();

        if (isRadioControlOn()) {
            Hotspot.hotspotLog(TAG, "X-Radio triggerDisableWifi");
            if (mHotspotService.getGlobalTCAccepted() == false) {
                Hotspot.hotspotLog(TAG,
                        "X-Radio triggerDisableWifi: EULA not accepted, returning");
            } else if (triggerDisableWifi(context, hotspot)) {
                // This branch runs only when the static disabler found Wi-Fi enabled and switched
                // it off.
                SharedPreferences prefs =
                    context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefedit = prefs.edit();
                int disableCount = prefs.getInt("disable-wifi-count", 0);
                prefedit.putInt("disable-wifi-count", disableCount + 1);
                prefedit.commit();

                prefs = context.getSharedPreferences(SETTINGS_BUNDLE,
                                Context.MODE_PRIVATE);
                prefedit = prefs.edit();
                prefedit.remove(SETTINGS_TRIGGER_TYPE);
                prefedit.commit();
                result = true;
            }
        }

        return result;
    }

    /**
     * Puts the external, initial external, radio-control and power-disconnected counters back to
     * -1; the screen-unlock counter is left unchanged, unlike in resetState.
     */
    public void resetScanCounters() {
        setRemainingExternalTriggerScans(-1);
        setInitialExternalTriggerScans(-1);
        cancelRadioControlScans();
        cancelRadioControlPowerDisconnectedScans();
    }

    /**
     * Sets the scan budget to the valid limit plus the missed limit minus one; for example, limits
     * of 3 and 2 give 4 remaining scans.
     */
    public void initializeRadioControlScans() {
        HotspotPolicy policy = mHotspotService.getHotspotPolicy();
        setRemainingRadioControlScans(policy.getValueInteger("scan-list-hysteresis-valid-limit")
                + policy.getValueInteger("scan-list-hysteresis-missed-limit") -1);
    }

    public void cancelRadioControlScans() {
        setRemainingRadioControlScans(-1);
    }

    /**
     * Same budget formula as initializeRadioControlScans, kept in a separate counter for
     * power-disconnect events.
     */
    public void initializeRadioControlPowerDisconnectedScans() {
        HotspotPolicy policy = mHotspotService.getHotspotPolicy();
        setRemainingPowerDisconnectScans(policy.getValueInteger("scan-list-hysteresis-valid-limit")
                + policy.getValueInteger("scan-list-hysteresis-missed-limit") - 1);
    }

    public void cancelRadioControlPowerDisconnectedScans() {
        setRemainingPowerDisconnectScans(-1);
    }

    /**
     * The scan-counter setters write synchronously with commit, and their getters return -1 for a
     * missing key.
     */
    public void setRemainingExternalTriggerScans(int value) {
        SharedPreferences sp = mHotspotService.getContext().getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt(EXTERNAL_TRIGGER_SCANS, value);
        spe.commit();
    }

    public int remainingExternalTriggerScans() {
        return mHotspotService.getContext().getSharedPreferences("hotspotservice",
                Context.MODE_PRIVATE).getInt(EXTERNAL_TRIGGER_SCANS, -1);
    }

    public void setInitialExternalTriggerScans(int value) {
        SharedPreferences sp = mHotspotService.getContext().getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt(INITIAL_EXTERNAL_TRIGGER_SCANS, value);
        spe.commit();
    }

    public int initialExternalTriggerScans() {
        return mHotspotService.getContext().getSharedPreferences("hotspotservice",
                Context.MODE_PRIVATE).getInt(INITIAL_EXTERNAL_TRIGGER_SCANS, -1);
    }

    public void setRemainingPowerDisconnectScans(int value) {
        SharedPreferences sp = mHotspotService.getContext().getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt(POWER_DISCONNECT_SCANS, value);
        spe.commit();
    }

    public int remainingPowerDisconnectScans() {
        return mHotspotService.getContext().getSharedPreferences("hotspotservice",
                Context.MODE_PRIVATE).getInt(POWER_DISCONNECT_SCANS, -1);
    }

    public void setRemainingRadioControlScans(int value) {
        SharedPreferences sp = mHotspotService.getContext().getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt(RADIO_CONTROL_SCANS, value);
        spe.commit();
    }

    public int remainingRadioControlScans() {
        return mHotspotService.getContext().getSharedPreferences("hotspotservice",
                Context.MODE_PRIVATE).getInt(RADIO_CONTROL_SCANS, -1);
    }

    /**
     * The power-event flags read false when never written.
     */
    public void setWifiEnabledAtPowerEvent(boolean enabled) {
        SharedPreferences sp = mHotspotService.getContext().getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean(WIFI_ENABLED_AT_POWER_EVENT, enabled);
        spe.commit();
    }

    public void setWifiDisabledAtPowerEvent(boolean disabled) {
        SharedPreferences sp = mHotspotService.getContext().getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean(WIFI_DISABLED_AT_POWER_EVENT, disabled);
        spe.commit();
    }

    public void setRemainingScreenUnlockScans(int value) {
        SharedPreferences sp = mHotspotService.getContext().getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt(SCREEN_UNLOCK_SCANS, value);
        spe.commit();
    }

    public int remainingScreenUnlockScans() {
        return mHotspotService.getContext().getSharedPreferences("hotspotservice",
                Context.MODE_PRIVATE).getInt(SCREEN_UNLOCK_SCANS, -1);
    }

    public boolean wifiEnabledAtPowerEvent() {
        return mHotspotService.getContext().getSharedPreferences("hotspotservice",
                Context.MODE_PRIVATE).getBoolean(WIFI_ENABLED_AT_POWER_EVENT, false);
    }

    public boolean wifiDisabledAtPowerEvent() {
        return mHotspotService.getContext().getSharedPreferences("hotspotservice",
                Context.MODE_PRIVATE).getBoolean(WIFI_DISABLED_AT_POWER_EVENT, false);
    }

    /**
     * Widens the range from one sample. Only one bound moves per call, and the span is capped at
     * 75 by lowering the maximum. For example, from 1..1 a sample of -60 gives -60..1; then -90
     * gives -90..1, span 91, so the maximum becomes -15. Values are persisted only when a bound
     * moved.
     */
    public void updateRssiRange(int rssi) {
        boolean changed = false;

        if (rssi < mRssiMin) {
            mRssiMin = rssi;
            changed = true;
        } else if (rssi > mRssiMax) {
            mRssiMax = rssi;
            changed = true;
        }
        // The cap also applies when no bound moved; in that case the adjusted maximum stays in
        // memory only.
        if (mRssiMax - mRssiMin > 75) {
            mRssiMax = mRssiMin + 75;
        }

        if (changed)
            setRssiRange(mRssiMin, mRssiMax);
    }

    /**
     * Stores both bounds as given, with no clamping or ordering check, and persists them.
     */
    public void setRssiRange(int min, int max) {
        mRssiMin = min;
        mRssiMax = max;
        SharedPreferences sp = mHotspotService.getContext().getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt(RSSI_MIN, min);
        spe.putInt(RSSI_MAX, max);
        spe.commit();
    }

    /**
     * Missing keys restore the initial 1..1 range.
     */
    public void restoreRssiRange() {
        SharedPreferences sp = mHotspotService.getContext().getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);
        mRssiMin = sp.getInt(RSSI_MIN, 1);
        mRssiMax = sp.getInt(RSSI_MAX, 1);
    }

    /**
     * Resets the persisted scan counters, the RSSI range and the power-event enabled flag; the
     * poor-signal alarm flag and the back-off timestamps are left as they are. Any exception is
     * logged and not thrown.
     */
    public void resetState() {
        try {
            setRssiRange(1, 1);
            setRemainingScreenUnlockScans(-1);
            setRemainingExternalTriggerScans(-1);
            setInitialExternalTriggerScans(-1);
            setRemainingPowerDisconnectScans(-1);
            setRemainingRadioControlScans(-1);
            setWifiEnabledAtPowerEvent(false);
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception resetting state: " + e.toString());
        }
    }

    /**
     * The enabled checks run independently, so one pass can arm the poor-signal alarm and also
     * start a roaming trigger; rescheduling is handled elsewhere.
     */
    public void doPeriodicCheck() {
        // out of service
        if (isRadioControlStateOutServiceEnabled()) {
            checkOutOfService();
        }
        // roaming
        if (isRadioControlRoamingCheckEnabled()) {
            checkRoaming();
        }
        // signal strength
        if (isRadioControlSignalStrengthEnabled()) {
            checkTelephonySignal();
        }
    }

    /**
     * Uses the project's TelephonyManager wrapper, built from a context, which can throw when its
     * class or the roaming state is unavailable; both cases yield false. When roaming, it asks the
     * service to enable Wi-Fi with TRIGGER_ROAMING through a package-limited startService intent
     * and returns true.
     */
    public boolean checkRoaming() {
        // check for roaming
        // trigger wifi if so
        //
        try {
            Context context = mHotspotService.getContext();
            TelephonyManager tm = new TelephonyManager(context);
            if (tm.isNetworkRoaming()) {
                Hotspot.hotspotLog(TAG, "X-Radio Enabling WiFi - roaming");
                Intent i = new Intent("com.ixvirio.hotspot.HotspotService.TriggerEnableWifi");
                i.putExtra("type", TRIGGER_ROAMING);
                i.setPackage(context.getPackageName());
                context.startService(i);
                return true;
            }
        } catch (ClassNotFoundException e) {
        } catch (TelephonyManager.RoamingStateUnknownException e2) {
        }
        return false;
    }

    /**
     * Out of service means isCellService returned false. The poor-signal alarm is armed only once,
     * guarded by the persisted flag, which stays set until signalLowAlarmTriggered or onShutDown
     * clears it. When isCellService returns true it also registers mPhoneStateListenerCheck, which
     * may arm the same alarm later.
     */
    public void checkOutOfService() {
        // check if we are out of service
        // trigger wifi if out of service for greater than polling period
        //
        HotspotPolicy policy = mHotspotService.getHotspotPolicy();
        Context context = mHotspotService.getContext();
        if (!isCellService(context, policy)) {
            Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE went STATE_OUT_OF_SERVICE");
            if (!isSignalPoorAlarmSet()) {
                setSignalPoorAlarm(true);

                AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                Intent doAlarm = new Intent(POOR_SIGNAL_ALARM);
                doAlarm.putExtra("type",
                        TRIGGER_NO_COVERAGE);
                doAlarm.setPackage(context.getPackageName());
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, doAlarm, 0);

                // The policy wait time is in seconds, for example 120 gives an alarm 120,000 ms
                // ahead.
                long waitTime = policy.getValueInteger("radio-control-policy-wait-time");
                Hotspot.hotspotLog(TAG, "X-Radio STATE_OUT_OF_SERVICE: setting alarm.  Alarm time is "
                            + waitTime + " seconds ahead");
                // waitTime is a long, so 1000 * waitTime is computed in long arithmetic and cannot
                // wrap for any int policy value.
                am.set(AlarmManager.RTC, System.currentTimeMillis() + 1000 * waitTime, pi);
            }
        }
    }

    /**
     * Reads the last sticky signal-strength broadcast and tests it against policy thresholds in
     * this order: LTE RSRP, GSM strength, CDMA dBm, CDMA Ec/Io, EVDO Ec/Io, EVDO dBm. It stops at
     * the first reading below its threshold and then arms the poor-signal alarm once. It returns
     * whether poor signal was found.
     */
    public boolean checkTelephonySignal() {
        Hotspot hotspot = mHotspotService.getHotspot();
        Context context = mHotspotService.getContext();
        boolean triggerWifi = false;
        HotspotPolicy policy = mHotspotService.getHotspotPolicy();

        // skip the check when the active network is WiMAX
        //
        ConnectivityManager cm =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        // An active WiMAX network skips the whole check and returns false.
        if (active != null && active.getType() == ConnectivityManager.TYPE_WIMAX) {
            return triggerWifi;
        }

        TelephonyManager tm = null;
        boolean isLTE = false;
        boolean isGSM = false;
        boolean isEVDO = false;
        // The network type decides which readings count. If the type is unknown, the phone type
        // decides GSM and LTE stays false; a missing wrapper class or an unknown phone type ends
        // the check with false.
        try {
            // check for cell network state
            //
            tm = new TelephonyManager(context);
            isLTE = tm.isNetworkTypeLTE();
            isGSM = tm.isNetworkTypeGSM ();
        } catch (ClassNotFoundException e) {
            return triggerWifi;
        } catch (TelephonyManager.NetworkTypeUnknownException e0) {
            try {
                isGSM = tm.isPhoneTypeGSM();
            } catch (TelephonyManager.PhoneTypeUnknownException e1) {
                return triggerWifi;
            }
        }

        /* Signal measurements:
         * LTE: RSRP
         * 2G: GSMSignalStrength
         * 3G: CDMARssi
         * 3G Ec/Io: CDMAEcio, EVDOEcio (neither may be valid)
         * 3G EVDO: EVDORssi
         * */

        Intent signalState = context.registerReceiver(null, new IntentFilter("android.intent.action.SIG_STR"));
        // registerReceiver with a null receiver returns the last sticky broadcast or null; an
        // empty Intent takes its place, so every extra then reads as -1.
        if (signalState == null) {
            signalState = new Intent();
        }
        int signalMesurementItem  = -1;

        // LTE networks read "LteRsrp"; every other network reads "GsmSignalStrength" into the same
        // variable.
        if(isLTE) {
            signalMesurementItem = signalState.getIntExtra("LteRsrp", -1);
            Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, LteRsrp is " + signalMesurementItem);
        } else {
            signalMesurementItem = signalState.getIntExtra("GsmSignalStrength", -1);
            Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, GsmSignalStrength is " + signalMesurementItem);
        }

        // On LTE, poor signal means either no cell service or RSRP below the policy threshold, for
        // example -118 against a threshold of -115. If isCellService already returns false, the
        // threshold is not read.
        if (isLTE && (!isCellService(context, policy) ||
                      signalMesurementItem < hotspot.getHotspotPolicy()
                               .getValueInteger("radio-control-lte-rsrp-signal-threshold"))) {
            Hotspot.hotspotLog(TAG, "X-Radio Signal measurement LteRsrp is less than threshold");
            triggerWifi = true;
        }
        if (!triggerWifi && !isLTE && isGSM) {
            // -1 (extra missing) and 99 (the GSM "not known or not detectable" value) are
            // excluded; otherwise, for example, a strength of 3 against a threshold of 5 counts as
            // poor.
            if (signalMesurementItem != -1 && signalMesurementItem != 99 &&
                signalMesurementItem < hotspot.getHotspotPolicy()
                         .getValueInteger("radio-control-gsm-signal-threshold")) {
                Hotspot.hotspotLog(TAG, "X-Radio Signal measurement GSMSignalStrength is less than threshold");
                triggerWifi = true;
            }
        }
        if (!triggerWifi) {
            // The CDMA dBm value is read and logged on every network, but it is compared only when
            // the network is neither LTE nor GSM.
            signalMesurementItem = signalState.getIntExtra("CdmaDbm", -1);
            Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, CDMARssi is " + signalMesurementItem);
            if (!isLTE && !isGSM) {
                if (signalMesurementItem != -1 &&
                    signalMesurementItem < hotspot.getHotspotPolicy()
                             .getValueInteger("radio-control-cdma-rssi-threshold")) {
                    Hotspot.hotspotLog(TAG, "X-Radio Signal measurement CDMARssi is less than threshold");
                    triggerWifi = true;
                }
            }
            if (!triggerWifi) {
                signalMesurementItem = signalState.getIntExtra("CdmaEcio", -1);
                Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, CDMAEcio is " + signalMesurementItem);
                // Ec/Io is compared after integer division by ten, which truncates toward zero:
                // -125 becomes -12, so against a threshold of -12 it does not count as poor.
                if (!isLTE && !isGSM &&
                    signalMesurementItem != -1 &&
                    (signalMesurementItem / 10) < hotspot.getHotspotPolicy()
                             .getValueInteger("radio-control-cdma-ecio-threshold")) {
                    Hotspot.hotspotLog(TAG, "X-Radio Signal measurement CDMAEcio is less than threshold");
                    triggerWifi = true;
                }
            }
            if (!triggerWifi) {
                signalMesurementItem = signalState.getIntExtra("EvdoEcio", -1);
                Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, EVDOEcio is " + signalMesurementItem);
                if (isEVDO &&
                    signalMesurementItem != -1 &&
                    (signalMesurementItem / 10) < hotspot.getHotspotPolicy()
                             .getValueInteger("radio-control-evdo-ecio-threshold")) {
                    Hotspot.hotspotLog(TAG, "X-Radio Signal measurement EVDOEcio is less than threshold");
                    triggerWifi = true;
                }
            }
            if (!triggerWifi) {
                signalMesurementItem = signalState.getIntExtra("EvdoDbm", -1);
                Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, EVDORssi is " + signalMesurementItem);
                if (isEVDO && signalMesurementItem != -1 && signalMesurementItem <
                                hotspot.getHotspotPolicy().
                                        getValueInteger("radio-control-evdo-rssi-threshold")) {
                    Hotspot.hotspotLog(TAG, "X-Radio Signal measurement EVDORssi is less than threshold");
                    triggerWifi = true;
                }
            }
        }

        // signal is poor: arm the poor signal alarm
        //
        if (triggerWifi) {
            // The persisted flag keeps repeated checks from re-arming the alarm while one is
            // pending.
            if (!isSignalPoorAlarmSet()) {
                setSignalPoorAlarm(true);

                AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                Intent doAlarm = new Intent(POOR_SIGNAL_ALARM);
                // The alarm's trigger type records whether poor signal was found on LTE or on
                // another network.
                int lowSignalType = isLTE ? TRIGGER_LOW_SIGNAL_4G : TRIGGER_LOW_SIGNAL_3G;
                doAlarm.putExtra("type",
                        lowSignalType);
                doAlarm.setPackage(context.getPackageName());
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, doAlarm, 0);

                long waitTime = hotspot.getHotspotPolicy().getValueInteger("radio-control-policy-wait-time");
                Hotspot.hotspotLog(TAG, "X-Radio STATE_OUT_OF_SERVICE: setting alarm.  Alarm time is "
                            + waitTime + " seconds ahead");
                am.set(AlarmManager.RTC, System.currentTimeMillis() + 1000 * waitTime, pi);
            }
        }
        return triggerWifi;
    }

    /**
     * Clears the armed flag, because the pending alarm is not relied on after shutdown and the
     * next detection must be able to arm a new one.
     */
    public void onShutDown() {
        setSignalPoorAlarm(false);
    }

    /**
     * Called once the alarm has fired, so the next poor-signal detection can arm a new alarm.
     */
    public void signalLowAlarmTriggered() {
        setSignalPoorAlarm(false);
    }

    /**
     * Persisted guard shared by checkOutOfService, checkTelephonySignal and
     * mPhoneStateListenerCheck; default false.
     */
    public boolean isSignalPoorAlarmSet() {
        SharedPreferences prefs = mHotspotService.getContext()
                .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        return prefs.getBoolean(SETTINGS_SIGNAL_POOR_ALARM, false);
    }

    public void setSignalPoorAlarm(boolean enabled) {
        SharedPreferences prefs = mHotspotService.getContext()
                .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putBoolean(SETTINGS_SIGNAL_POOR_ALARM, enabled);
        prefedit.commit();
    }

    /**
     * Counts mobile data as available even when not connected; a null context yields false.
     */
    public static boolean isCellDataAvailable(Context ctx) {

        boolean result = false;
        if (ctx != null) {
            ConnectivityManager cm =
                (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo inf = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (inf != null && inf.isAvailable()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Accessors for the process-wide external trigger flags; a new process starts with both false.
     */
    public static boolean getExternalTriggerNeedsConnectingResponse() {
        return mExternalTriggerNeedsConnectingResponse;
    }

    public static void setExternalTriggerNeedsConnectingResponse(boolean flag) {
        mExternalTriggerNeedsConnectingResponse = flag;
    }

    public static boolean getExternalTriggerNeedsScanningResponse() {
        return mExternalTriggerNeedsScanningResponse;
    }

    public static void setExternalTriggerNeedsScanningResponse(boolean flag) {
        mExternalTriggerNeedsScanningResponse = flag;
    }

    /**
     * Static variant for callers without a service instance: it builds its own HotspotPolicy from
     * the context, then stores and arms the same alarm as the instance method.
     */
    public static void scheduleRadioMonitorAlarm(Context context) {
        HotspotPolicy hotspotPolicy = new HotspotPolicy(context);
        long alarmTime = System.currentTimeMillis()
             + ((hotspotPolicy.getValueInteger("radio-control-app-enable-wifi-connection-timeout"))
                 * 60 * 1000);
         SharedPreferences prefs = context.getSharedPreferences(
            "hotspotservice", Context.MODE_PRIVATE);
         SharedPreferences.Editor prefedit = prefs.edit();
         prefedit.putLong("radio-control-monitor-alarm-time", alarmTime);
         prefedit.commit();
                        
         setRadioMonitorAlarm(context, alarmTime);
    }


    /**
     * Turns the platform Wi-Fi watchdog setting off. It first tries Settings.Global (API 17 and
     * later) through reflection, and on any failure writes the older Settings.Secure key. If that
     * fails too, for example without the permission to write secure settings, the error is
     * ignored.
     */
    public static void disableWifiWatchdog(Context context) {
        try {
            // Settings.Global not valid for API < 17
            //
            Class<?> clsGlobal = Class.forName("android.provider.Settings$Global");
            Field field = clsGlobal.getDeclaredField("WIFI_WATCHDOG_ON");
            String key = (String) field.get(null);

            Method m = clsGlobal.getDeclaredMethod("putInt", ContentResolver.class, String.class, int.class);
            m.invoke(null, context.getContentResolver(), key, 0);
        } catch (Exception e) {
            // try older Settings.Secure
            try {
                Settings.Secure.putInt(context.getContentResolver(), "wifi_watchdog_on", 0);
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Builds exactly the same PendingIntent as the instance setRadioMonitorAlarm, so either method
     * replaces or cancels the other's alarm.
     */
    public static void setRadioMonitorAlarm(Context context, long alarmTime) {
        // arm monitor alarm for future state check
        //
        Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_ENABLE_WIFI_CONNECTION_ALARM");
        doAlarm.setPackage(context.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, doAlarm, 0);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Hotspot.hotspotLog(TAG, "X-Radio Enable Wifi Connection Timeout - " + (alarmTime / 1000));
        am.set(AlarmManager.RTC, alarmTime, pi);
    }

    /**
     * Returns {SSID, BSSID, dotted IP} only while isWifiConnected holds, otherwise null. A null
     * WifiInfo is fetched from the system, and a missing WifiManager also gives null.
     */
    public static String[] getBasicWifiInfo(Context ctx, WifiInfo wi) {
        String result[] = null;

        if (wi == null) {
            WifiManager wm = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
            if (wm == null)
                return result;
            wi = wm.getConnectionInfo();
        }

        if (isWifiConnected(ctx, wi)) {
            int ip = wi.getIpAddress();
            String ipAddress = Formatter.formatIpAddress(ip);
            result = new String[] {
                wi.getSSID(), wi.getBSSID(), ipAddress
            };
        }

        return result;
    }

    /**
     * Counts Wi-Fi as connected only if, in order, the supplicant state is COMPLETED, BSSID and
     * SSID are non-null, the IP is nonzero and the stripped BSSID is not all zeros; below API 21
     * the active network must also be Wi-Fi. quiet suppresses the reason logs but not the
     * exception log, and any exception yields false.
     */
    public static boolean _isWifiConnected(Context ctx, WifiInfo wi, boolean quiet) {
        boolean result = false;

        if (wi == null) {
            // get connection information
            //
            WifiManager wm = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
            if (wm != null)
                wi = wm.getConnectionInfo();
        }

        try {
            if (wi != null) {
                SupplicantState ss = wi.getSupplicantState();
                if (ss == SupplicantState.COMPLETED) {
                    String bssid = wi.getBSSID();
                    if (bssid != null) {
                        String ssid = wi.getSSID();
                        if (ssid != null) {
                            int ip = wi.getIpAddress();
                            if (ip != 0) {
                                // The BSSID is compared after HotspotUtil.stripBssid, so the zero
                                // check matches only the stripped form.
                                String bssidStripped = HotspotUtil.stripBssid(bssid);
                                String bssidInvalid = "000000000000";
                                if (!bssidStripped.equals(bssidInvalid)) {
                                    // verify the active network is wifi
                                    //
                                    if (Build.VERSION.SDK_INT < 21) {
                                        // Below API 21 a link that is up while mobile data remains
                                        // the active network counts as not connected.
                                        ConnectivityManager cm =
                                            (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                                        NetworkInfo active = cm.getActiveNetworkInfo();
                                        if (active != null && active.getType() == ConnectivityManager.TYPE_WIFI) {
                                            result = true;
                                        } else {
                                            if (!quiet) {
                                                Hotspot.hotspotLog(
                                                            TAG, "isWifiConnected: active network not wifi "
                                                                + active);
                                            }
                                        }
                                    // no active network check on API 21 and later
                                    } else {
                                        // From API 21 on, no active-network check is made and the
                                        // link checks above are enough.
                                        result = true;
                                    }
                                } else {
                                    if (!quiet)
                                        Hotspot.hotspotLog(TAG, "isWifiConnected: bssid == " + bssidInvalid);
                                }
                            } else {
                                if (!quiet)
                                    Hotspot.hotspotLog(TAG, "isWifiConnected: ipaddr == 0");
                            }
                        } else {
                            if (!quiet)
                                Hotspot.hotspotLog(TAG, "isWifiConnected: ssid == null");
                        }
                    } else {
                        if (!quiet) {
                            Hotspot.hotspotLog(TAG, "isWifiConnected: bssid == null");
                        }
                    }
                } else {
                    if (!quiet) {
                        Hotspot.hotspotLog(
                                    TAG, "isWifiConnected: getSupplicantState == "
                                        + wi.getSupplicantState());
                    }
                }
            } else {
                if (!quiet) {
                    Hotspot.hotspotLog(TAG, "isWifiConnected: wi == null");
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "isWifiConnected: exception " + e);
        }

        return result;
    }

    /**
     * Same as _isWifiConnected with every failure reason logged.
     */
    public static boolean isWifiConnected(Context ctx, WifiInfo wi) {
        boolean result = _isWifiConnected(ctx, wi, false);
        return result;
    }

    /**
     * Builds a new AndroidWiFiManager on every call; nothing is cached.
     */
    public static WiFiManager selectWiFiManager(Context context) {
        WiFiManager wm = null;
        wm = new AndroidWiFiManager(context);
        return wm;
    }

    /**
     * Finds a configured network whose hexSSID form equals cmpSsid and whose status is DISABLED;
     * cmpSsid must already be in HotspotUtil.hexSSID form. The search stops at the first match.
     */
    public static boolean isNetworkDisabled(Context context, String cmpSsid) {
        boolean result = false;
        WiFiManager wm = selectWiFiManager(context);
        if (wm != null) {
            List<WifiConfiguration> configuredNets = wm.getConfiguredNetworks();
            if (configuredNets != null) {
                Iterator<WifiConfiguration> it = configuredNets.iterator();
                while (it.hasNext()) {
                    WifiConfiguration cfg = (WifiConfiguration) it.next();
                    if (cfg != null
                            && cfg.SSID != null &&
                            cfg.status == WifiConfiguration.Status.DISABLED) {
                        String ssid = HotspotUtil.hexSSID(cfg.SSID);
                        if (cmpSsid.equals(ssid)) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Enables only the first configured network that is both DISABLED and matches the SSID in
     * hexSSID form. enableNetwork is called with false so other networks stay enabled, and its
     * return value does not affect the result.
     */
    public static boolean enableNetworkEntry(Context context, SSID ssidToCompare) {

        boolean result = false;
        String cmpSsid = ssidToCompare.getString();

        WiFiManager wm = selectWiFiManager(context);

        if (wm != null) {
            List<WifiConfiguration> configuredNets = wm.getConfiguredNetworks();
            if (configuredNets != null) {
                Iterator<WifiConfiguration> it = configuredNets.iterator();
                while (it.hasNext()) {
                    WifiConfiguration cfg = it.next();
                    if (cfg != null) {
                        try {
                            if (cfg.SSID != null) {
                                String ssid = HotspotUtil.hexSSID(cfg.SSID);
                                if (cmpSsid.equals(ssid) && cfg.status == WifiConfiguration.Status.DISABLED) {
                                    Hotspot.hotspotLog(TAG, "Enabling " + ssid);
                                    wm.enableNetwork(cfg.networkId, false);
                                    result = true;
                                    break;
                                }
                            }
                        } catch (NullPointerException npe) {
                            // A null field in one configuration skips only that entry; the loop
                            // goes on with the rest.
                            Hotspot.hotspotLog(TAG, "Null pointer while enabling network entry (skipping)");
                        }
                    }
                }

                if (!result) {
                    Hotspot.hotspotLog(TAG, "Not enabling:" + cmpSsid);
                }
            }
        }

        return result;
    }

    /**
     * Adds an unsecured configuration (KeyMgmt.NONE) and tries to enable it. It returns the new
     * network id, or -1 when adding failed; an id is returned even when enabling failed, which is
     * only logged.
     */
    public static int addOpenNetworkEntry(Context context, SSID ssid, boolean disableOthers) {
        WifiConfiguration cfg = new WifiConfiguration();
        cfg.SSID = ssid.getString();
        cfg.hiddenSSID = false;

        cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        int networkId = -1;

        WiFiManager wm = selectWiFiManager(context);
        if (wm != null) {
            networkId = wm.addNetwork(cfg);
            Hotspot.hotspotLog(TAG, "addNetworkEntry: ssid=" + ssid + " networkId=" + networkId);
            // The wrapper's enableNetwork is treated as successful when it returns 0.
            if (networkId != -1 && (wm.enableNetwork(networkId, disableOthers) == 0)) {
                Hotspot.hotspotLog(TAG, "addNetworkEntry: enabling successful for ssid="
                                        + ssid + " networkId=" + networkId);
            } else {
                Hotspot.hotspotLog(TAG, "addNetworkEntry: failed to add and enable " + networkId
                                        + " for ssid " + ssid);
            }
        }

        return networkId;
    }

    /**
     * Builds a configuration from a profile: WPA-PSK when the psk is 16 to 126 characters long,
     * otherwise open, with a WEP key added when one is present. The SSID is copied from the
     * profile as it is. It returns the new network id or -1, with enabling handled as in
     * addOpenNetworkEntry.
     */
    public static int addNetworkEntry(Context context, HotspotProfile prof, boolean disableOthers) {

        String ssid = prof.ssid;

        WifiConfiguration cfg = new WifiConfiguration();
        cfg.SSID = ssid;
        cfg.hiddenSSID = prof.hidden;
        if ((prof.psk != null) && (prof.psk.length() >= 16) && (prof.psk.length() <= 126)) {
            Hotspot.hotspotLog(TAG, "addNetworkEntry: psk ssid=" + ssid);
            cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            // The stored key is whatever Hotspot.hotspotWPAPSK derives from the SSID and the
            // profile psk, not the raw psk.
            cfg.preSharedKey = Hotspot.hotspotWPAPSK(ssid, prof.psk);
        } else {
            cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            if ((prof.wepkey != null) && (prof.wepkey.length() > 0)) {

                Hotspot.hotspotLog(TAG, "addNetworkEntry: wep ssid=" + ssid);

                int i = prof.wepkey.length();
                // A key of 10, 26 or 58 characters that are all hex is passed unquoted as hex;
                // anything else is quoted as text, for example "abcde" becomes "\"abcde\"".
                if ((i == 10 || i == 26 || i == 58) &&
                    prof.wepkey.matches("[0-9A-Fa-f]*")) {
                    cfg.wepKeys[0] = prof.wepkey;
                } else {
                    cfg.wepKeys[0] = "\"" + prof.wepkey + "\"";
                }
                cfg.wepTxKeyIndex = 0;
                // Both open and shared-key authentication are allowed, so either form offered by
                // the access point is accepted.
                cfg.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                cfg.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            }
        }

        int networkId = -1;
        WiFiManager wm = selectWiFiManager(context);
        if (wm != null) {
            networkId = wm.addNetwork(cfg);
            Hotspot.hotspotLog(TAG, "addNetworkEntry: ssid=" + ssid + " networkId=" + networkId);
            if (networkId != -1 && (wm.enableNetwork(networkId, disableOthers) == 0)) {
                Hotspot.hotspotLog(TAG, "addNetworkEntry: enabling successful for ssid="
                                        + ssid + " networkId=" + networkId);
            } else {
                Hotspot.hotspotLog(TAG, "addNetworkEntry: failed to add and enable " + networkId
                                        + " for ssid " + ssid);
            }
        }

        return networkId;
    }


    /**
     * Returns the link speed (Mbps in WifiInfo) only while connected; a negative, unknown speed or
     * no connection gives 0.
     */
    public static int getWifiLinkSpeed(Context ctx) {
        int result = 0;

        WifiManager wm = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo inf = wm.getConnectionInfo();
        if (isWifiConnected(ctx, inf)) {
            int speed = inf.getLinkSpeed();
            if (speed >= 0)
                result = speed;
        }

        return result;
    }

    /**
     * Classifies the current link by finding the scan result with the same SSID (hexString form)
     * and BSSID, then testing its capability string. It returns UNKNOWN when no scan entry
     * matches.
     */
    public static int getLinkSecurity(Context context) {
        int result = HotspotRadioControl.UNKNOWN;
        if (context != null) {
            WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                WifiInfo inf = wm.getConnectionInfo();
                if (inf != null) {
                    if (isWifiConnected(context, inf)) {

                        result = HotspotRadioControl.UNKNOWN;

                        SSID ssid = new SSID(inf);
                        String bssid = inf.getBSSID();

                        // match current connection with scan list
                        List<ScanResult> results = wm.getScanResults();
                        if (results != null) {
                            Iterator<ScanResult> it = results.iterator();
                            while (it.hasNext()) {
                                ScanResult res = it.next();
                                String rs = HotspotUtil.hexString(res.SSID);
                                String rb = res.BSSID;
                                // The first entry matching both SSID and BSSID decides; other
                                // access points with the same SSID but different BSSIDs are
                                // ignored.
                                if (rs.equals(ssid.getString()) && rb.equals(bssid)) {
                                    if (hasSecureCapabilities(res.capabilities))
                                        result = HotspotRadioControl.SECURE;
                                    else
                                        result = HotspotRadioControl.UNSECURE;
                                    break;
                                }
                            }
                        }
                    } else {
                        result = HotspotRadioControl.DISCONNECTED;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Plain substring test: "[WPA2-PSK-CCMP][ESS]" contains "WPA" and is secure, while "[ESS]" is
     * not.
     */
    public static boolean hasSecureCapabilities(String capabilities) {
        return (capabilities.contains("WEP")
                || capabilities.contains("WPA") || capabilities.contains("RSN"));
    }

    /**
     * Substring test, for example "[WPA2-EAP-CCMP]" contains "EAP".
     */
    public static boolean hasEnterpriseSecureCapabilities(String capabilities) {
        return capabilities.contains("EAP");
    }

    /**
     * Blocking DNS lookup; any exception, including the one Android raises for network access on
     * the main thread, gives null.
     */
    public static String getIp(String hostname) {
        String ip = null;
        try {
            InetAddress addr = InetAddress.getByName(hostname);
            ip = addr.getHostAddress();
        } catch (Exception e) {
        }

        return ip;
    }

    /**
     * Carrier gate: airplane mode with signup complete is allowed. The list of allowed codes comes
     * from "sim-lock-carrier-codes" in the "hotspot" preferences, or from the CARRIER_CODES
     * resource when that key is absent; a blank list allows every carrier. The device carrier code
     * and then the CDMA home operator property are compared with each comma-separated code, and a
     * match passes on to isNetworkOperatorAllowed. No match returns false.
     */
    public static boolean isCarrierAllowed(Context context) {
        boolean result = true;

        if (isAirplaneMode(context) && HotspotService.isSignupComplete(context))
            return result;

        SharedPreferences prefs = context.getSharedPreferences(
                "hotspot", Context.MODE_PRIVATE);
        String carrierCodes = prefs.getString("sim-lock-carrier-codes", null);
        // A stored but blank list counts as a choice to allow all and does not fall back to the
        // resource.
        if (carrierCodes != null) {
            if (carrierCodes.length() == 0 || carrierCodes.trim().length() == 0)
                return result;
        } else {
            if (context.getResources() != null)
                carrierCodes = ResourceHelper.getString(context, "CARRIER_CODES");
            if (carrierCodes == null || carrierCodes.length() == 0 ||
                carrierCodes.trim().length() == 0)
                return result;
        }

        String deviceCarrierCode = "";
        try {
            TelephonyManager tm = new TelephonyManager(context);
            deviceCarrierCode = tm.getCarrierCode();
        } catch (ClassNotFoundException e) {
        }

        // Tokens are trimmed one by one, so "001001, 001002" matches a device code of "001002".
        StringTokenizer st = new StringTokenizer(carrierCodes.trim(), ",");

        while (st.hasMoreTokens()) {
            String carrierCode = st.nextToken().trim();
            if (deviceCarrierCode.equals(carrierCode))
                return isNetworkOperatorAllowed(context);
        }

        String deviceCarrierCode1 = HotspotUtil.getAndroidSystemProperty("ro.cdma.home.operator.numeric");
        if (deviceCarrierCode1 == null)
            deviceCarrierCode1 = "";
        // Second pass against the CDMA home operator system property; a missing property becomes
        // "" so the comparison cannot throw.
        st = new StringTokenizer(carrierCodes, ",");

        while (st.hasMoreTokens()) {
            String carrierCode = st.nextToken().trim();
            if (deviceCarrierCode1.equals(carrierCode))
                return isNetworkOperatorAllowed(context);
        }

        return false;
    }

    /**
     * Allows the operator when the NETWORK_NAMES resource is blank, while roaming, or when the
     * operator name is empty or could not be read; otherwise the name must equal one trimmed
     * comma-separated entry exactly.
     */
    private static boolean isNetworkOperatorAllowed(Context context) {
        boolean result = true;

        String networkNames = ResourceHelper.getString(context, "NETWORK_NAMES");

        if (networkNames == null || networkNames.length() == 0 ||
            networkNames.trim().length() == 0)
            return result;

        String deviceOperatorName = "";
        try {
            TelephonyManager tm = new TelephonyManager(context);
            if (tm.isNetworkRoaming()) {
                Hotspot.hotspotLog(TAG,
                    "isNetworkOperatorAllowed: currently roaming - bypassing check ");
                return result;
            }
            deviceOperatorName = tm.getNetworkName();
        } catch (ClassNotFoundException e) {
        } catch (TelephonyManager.RoamingStateUnknownException e) {
        }
        if ((deviceOperatorName != null) && !deviceOperatorName.isEmpty()) {
            StringTokenizer st = new StringTokenizer(networkNames.trim(), ",");
            while (st.hasMoreTokens()) {
                String networkName = st.nextToken().trim();
                if (deviceOperatorName.equals(networkName)) {
                    Hotspot.hotspotLog(TAG, "isNetworkOperatorAllowed: " +
                        "deviceOperatorName " + deviceOperatorName + " matches " + networkName);
                    return result;
                }
            }
            return false;
        }

        return result;
    }

    /**
     * Reads the airplane-mode setting from Settings.Global through reflection. Any failure,
     * including a missing Global class on old APIs or a setting that is not present, falls back to
     * Settings.System with default 0, and a second failure leaves the mode at 0 (off).
     */
    public static boolean isAirplaneMode(Context context) {
        int mode = 0;
        try {
            Class<?> clsGlobal = Class.forName("android.provider.Settings$Global");
            Field field = clsGlobal.getDeclaredField("AIRPLANE_MODE_ON");
            String key = (String) field.get(null);
            Method m = clsGlobal.getDeclaredMethod("getInt", ContentResolver.class, String.class);
            Integer value = (Integer)m.invoke(null, context.getContentResolver(), key);
            mode = value;
        } catch (Exception e) {
            try {
                mode = Settings.System.getInt(context.getContentResolver(),
                            "airplane_mode_on", 0);
            } catch (Exception e2) {
            }
        }

        return mode != 0;
    }

    /**
     * True only when the Wi-Fi wrapper reports access point mode enabled.
     */
    public static boolean isAPMode(Context context) {
        WiFiManager wm = null;
        wm = selectWiFiManager(context);
        if (wm == null) {
            Hotspot.hotspotLog(TAG,
                    "X-Radio isAPMode: selectWiFiManager failed, returning");
        } else {
            if (wm.isWifiApEnabled()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Uses the sticky battery broadcast: level divided by scale, as a double, times 100, for
     * example 128/255 gives about 50.2. It returns -1.0 when either extra is missing or invalid,
     * or when anything throws, such as a null sticky intent.
     */
    public static double batteryPercentCharged(Context context) {
        double result = -1.0;
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent intent = context.registerReceiver(null, filter);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            double scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level >= 0 && scale > 0)
                result = level / scale * 100;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * A connected charger means the level is never too low. Otherwise it is true only when both
     * values are known and the percentage is below the policy threshold, for example 14.0 against
     * 15.
     */
    public boolean belowNecessaryBatteryLevel() {
        Context context = mHotspotService.getContext();
        HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();

        boolean result = false;
        if (isPowerConnected(context) == false) {
            double percentCharged = batteryPercentCharged(context);
            double batteryThreshold =
                hotspotPolicy.getValueInteger("radio-control-battery-level-threshold");
            // -1 from either source means the level could not be determined, and the method then
            // reports sufficient battery.
            if (percentCharged == -1 || batteryThreshold == -1) {
                Hotspot.hotspotLog(TAG,
                        "X-Radio belowNecessaryBatteryLevel: unable to compute level, returning");
            } else if (percentCharged < batteryThreshold) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Only AC and USB count as connected power; any other plugged value, wireless included, gives
     * false, as does an exception.
     */
    public static boolean isPowerConnected(Context context) {
        boolean result = false;
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent intent = context.registerReceiver(null, filter);
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            switch (plugged) {
                case BatteryManager.BATTERY_PLUGGED_AC:
                case BatteryManager.BATTERY_PLUGGED_USB:
                    result = true;
                    break;
                default:
                    result = false;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Final enabler behind the instance gates. It repeats the blackhole and back-off checks, then
     * checks monitor mode, battery, access point mode, airplane mode, the USB charger flag for
     * power triggers, and whether Wi-Fi is already on, before calling setWifiEnabled(true). It
     * works on the radio-control object held by the Hotspot, not on this instance.
     */
    private static boolean triggerEnableWifi(int triggerType, Context context, Hotspot hotspot) {
        boolean result = false;
        Hotspot.hotspotLog(TAG, "triggerEnableWifi");

        HotspotPolicy hotspotPolicy = hotspot.getHotspotPolicy();
        HotspotRadioControl hotspotRadioControl = hotspot.getHotspotRadioControl();

        Blackhole bha = Blackhole.getInstance();
        if (bha.isBlackholeAvoidanceRunning() && bha.getContext().getBlackholeState().isActive()
                && triggerType != TRIGGER_BLACKHOLE_AVOIDANCE) {
            Hotspot.hotspotLog(TAG,
                    "X-Radio triggerEnableWifi: Blackhole Avoidance is active, returning");
        } else if (hotspotPolicy
                .getValueBoolean("wifi-control-enable-monitor-mode")
                && isMonitorMode(context)) {
            Hotspot.hotspotLog(TAG,
                    "X-Radio triggerEnableWifi: We are in monitor mode, returning");
        } else {
            WiFiManager wm = selectWiFiManager(context);
            if (wm == null) {
                Hotspot.hotspotLog(TAG,
                        "X-Radio triggerEnableWifi: selectWiFiManager failed, returning");
            } else {
                // The back-off checks are made again here against the Hotspot's radio-control
                // object.
                if (hotspotRadioControl.isWithinWifiDisabledTimeoutPeriod()) {
                    Hotspot.hotspotLog(TAG,
                                "X-Radio triggerEnableWifi: user disabled wifi, within back off period, returning");
                } else {
                    if (hotspotRadioControl.isWithinWifiAppDisabledTimeoutPeriod()) {
                        if (!(triggerType == TRIGGER_POWER
                             || triggerType == TRIGGER_USER_ACTIVITY
                             || triggerType == TRIGGER_BLACKHOLE_AVOIDANCE)) {
                            Hotspot.hotspotLog(TAG,
                                    "X-Radio triggerEnableWifi: app disabled wifi, within back off period, returning");
                            return false;
                        }
                        Hotspot.hotspotLog(TAG,
                                String.format("X-Radio triggerEnableWifi: app disabled wifi, within back off period, but trigger was %s, proceeding",
                                        hotspotRadioControl.nameForTrigger(triggerType)));
                    }

                    // check for enough battery
                    //
                    try {
                        // The battery check counts any nonzero plugged value as external power,
                        // unlike isPowerConnected; a failure while reading it is logged and the
                        // enable goes ahead.
                        Intent batteryState = context.registerReceiver(null,
                                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                        boolean plugged = batteryState.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
                        if (!plugged) {
                            int level = batteryState.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                            double scale = batteryState.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                            if (level >= 0 && scale > 0) {
                                double percentCharged = level / scale * 100;
                                Hotspot.hotspotLog(TAG,
                                        "X-Radio triggerEnableWifi: battery level is " + percentCharged);
                                // Unplugged and below the policy threshold, for example 12.5
                                // against 15, stops the enable.
                                if (percentCharged < hotspot.getHotspotPolicy()
                                        .getValueInteger("radio-control-battery-level-threshold")) {
                                    Hotspot.hotspotLog(TAG,
                                            "X-Radio triggerEnableWifi: battery level below threshold, returning");
                                    return false;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Hotspot.hotspotLogStackTrace(TAG, e);
                    }

                    if (wm.isWifiApEnabled()) {
                        Hotspot.hotspotLog(TAG,
                                "X-Radio triggerEnableWifi: Access Point enabled, returning");
                    } else if (isAirplaneMode(context)) {
                        Hotspot.hotspotLog(TAG,
                                "X-Radio triggerEnableWifi: Airplane mode, returning");
                    } else if (triggerType == TRIGGER_POWER
                            && !hotspotRadioControl.isRadioControlUSBChargerEnabled()) {
                        // A power trigger passes the app back-off above but is still refused when
                        // the USB charger flag is off.
                        Hotspot.hotspotLog(TAG,
                                "X-Radio triggerEnableWifi: Trigger type is POWER but not in USB Charger mode, returning");
                    } else if (wm.isWifiEnabled()) {
                        Hotspot.hotspotLog(TAG,
                                "X-Radio triggerEnableWifi: Wifi already enabled, returning");
                    } else {
                        // enable wifi
                        //
                        Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: enabling wifi");
                        if (wm.setWifiEnabled(true) == true) {
                            // Normal triggers open the connection window and mark Wi-Fi as
                            // app-enabled. Blackhole avoidance clears the window and marks it not
                            // app-enabled.
                            if (triggerType != TRIGGER_BLACKHOLE_AVOIDANCE) {
                                // schedule connection check
                                //
                                hotspotRadioControl.setWifiEnableConnectionPeriod();
                                Hotspot.hotspotLog(TAG,
                                    "X-Radio triggerEnableWifi: wifi attempt connection period set until: "
                                        + (new Date(hotspotRadioControl.getWifiEnableConnectionPeriod()))
                                        );
                                setWifiAppEnabled(context, true);
                                HotspotUtil.selectHotspotAnalytics(context).sendEvent("wifi on");
                            } else {
                                // Blackhole Avoidance: clear the connection period
                                hotspotRadioControl.clearWifiEnableConnectionPeriod();
                                setWifiAppEnabled(context, false);
                            }
                            // In evaluation mode, the flag noting that this component enabled
                            // Wi-Fi is also set.
                            if (HotspotService.getInstance().isEvalModeEnabled()) {
                                Hotspot.hotspotLog(TAG, "triggerEnableWifi: setting in EVAL mode");
                                EvalModeManager.setEnabledByWrcFlag(true);
                            }
                            result = true;
                        } else {
                            Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: enabling wifi failed");
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Enabler for external triggers. It skips the blackhole and back-off checks that the instance
     * triggerEnableWifi has already made. It refuses when Wi-Fi was turned on by the user rather
     * than the app, but proceeds when the app itself enabled it. On success it raises both
     * response flags, starts a scan and starts the external-trigger timer service.
     */
    public static boolean triggerExternalEnableWifi(int triggerType, Context context, Hotspot hotspot) {
        boolean result = false;
        Hotspot.hotspotLog(TAG, "triggerExternalEnableWifi");

        HotspotPolicy hotspotPolicy = hotspot.getHotspotPolicy();
        HotspotRadioControl hotspotRadioControl = hotspot.getHotspotRadioControl();

        if (hotspotPolicy.getValueBoolean("wifi-control-enable-monitor-mode")
                && isMonitorMode(context)) {
            Hotspot.hotspotLog(TAG,
                    "X-Radio triggerExternalEnableWifi: We are in monitor mode");
        } else {
            WiFiManager wm = selectWiFiManager(context);
            if (wm != null) {
                // check for enough battery
                //
                Intent batteryState = context.registerReceiver(null,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                // The battery check here is not wrapped in a try block, unlike in
                // triggerEnableWifi.
                boolean plugged = batteryState.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
                if (!plugged) {
                    int level = batteryState.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    double scale = batteryState.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    if (level >= 0 && scale > 0) {
                        double percentCharged = level / scale * 100;
                        Hotspot.hotspotLog(TAG,
                                "X-Radio triggerExternalEnableWifi: battery level is " + percentCharged);
                        if (percentCharged < hotspotPolicy.getValueInteger("radio-control-battery-level-threshold")) {
                            Hotspot.hotspotLog(TAG,
                                    "X-Radio triggerExternalEnableWifi: battery level below threshold");
                            return false;
                        }
                    }
                }

                if (wm.isWifiApEnabled()) {
                    Hotspot.hotspotLog(TAG,
                            "X-Radio triggerExternalEnableWifi: Access Point enabled");
                } else if (isAirplaneMode(context)) {
                    Hotspot.hotspotLog(TAG,
                            "X-Radio triggerExternalEnableWifi: Airplane mode");
                } else if (wm.isWifiEnabled() && !isWifiAppEnabled(context)) {
                    // Wi-Fi already on without the app-enabled flag is treated as the user's and
                    // left alone; when the app owns it, the enable, scan and timer run again.
                    Hotspot.hotspotLog(TAG,
                            "X-Radio triggerExternalEnableWifi: wifi already enabled by user");
                } else if (triggerType == TRIGGER_POWER && !hotspotRadioControl.isRadioControlUSBChargerEnabled()) {
                    Hotspot.hotspotLog(TAG,
                            "X-Radio triggerExternalEnableWifi: Trigger type is POWER but not in USB Charger mode, returning");
                } else {
                    Hotspot.hotspotLog(TAG,
                            "X-Radio triggerExternalEnableWifi: proceeding");
                    if (wm.setWifiEnabled(true) == true) {
                        if (triggerType != TRIGGER_BLACKHOLE_AVOIDANCE) {
                            // set the connection attempt period
                            //
                            hotspotRadioControl.setWifiEnableConnectionPeriod();
                            setWifiAppEnabled(context, true);
                        } else {
                            // Blackhole Avoidance: clear the connection period
                            hotspotRadioControl.clearWifiEnableConnectionPeriod();
                            setWifiAppEnabled(context, false);
                        }

                        // Both flags are raised before the scan and the timer start, so responses
                        // arriving from either find them set.
                        setExternalTriggerNeedsConnectingResponse(true);
                        setExternalTriggerNeedsScanningResponse(true);

                        wm.startScan();

                        Intent i = new Intent("com.ixvirio.hotspot.HotspotService.StartExternalTriggerTimer");
                        i.setPackage(context.getPackageName());
                        context.startService(i);

                        result = true;
                    } else {
                        Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: enabling wifi failed");
                    }
                }
            }
        }

        return result;
    }


    /**
     * Turns Wi-Fi off unless monitor mode applies, and only if it is currently on. Wi-Fi is marked
     * app-disabled when any of three policies asks for it. The result of setWifiEnabled(false) is
     * not checked, so true means only that Wi-Fi was on when the disable was requested.
     */
    private static boolean triggerDisableWifi(Context context, Hotspot hotspot) {
        boolean result = false;
        Hotspot.hotspotLog(TAG, "triggerDisableWifi");
        HotspotPolicy hotspotPolicy = hotspot.getHotspotPolicy();
        if (hotspotPolicy.getValueBoolean("wifi-control-enable-monitor-mode")
            && isMonitorMode(context)) {
            Hotspot.hotspotLog(TAG,
                    "X-Radio triggerDisableWifi: We are in monitor mode, returning");
        } else {
            // disable wifi
            //
            WiFiManager wm = selectWiFiManager(context);
            if (wm != null && wm.isWifiEnabled()) {
                Hotspot.hotspotLog(TAG, "X-Radio triggerDisableWifi: disabling wifi");
                // Wi-Fi is marked app-disabled when the manual-disabling-filters policy, the
                // battery-low policy or the user-disabling flag is on.
                if (hotspotPolicy.getValueBoolean("wifi-control-manual-disabling-filters-all")
                    || hotspotPolicy.getValueBoolean("wifi-control-trigger-disable-battery-low")
                    || hotspot.getHotspotRadioControl().isRadioControlUserDisablingEnabled()) {
                    setWifiAppDisabled(context, true);
                }
                HotspotUtil.selectHotspotAnalytics(context).sendEvent("wifi off");
                if (HotspotService.getInstance().isEvalModeEnabled()) {
                    Hotspot.hotspotLog(TAG, "triggerDisableWifi: setting in EVAL mode");
                    EvalModeManager.setDisabledByWrcFlag(true);
                }
                wm.setWifiEnabled(false);
                result = true;
            }
        }

        return result;

    }

    /**
     * Looks up the service singleton and reports false when it, its context or the network type is
     * unavailable.
     */
    public static boolean isLTENetwork() {
        boolean result = false;
        HotspotService service = HotspotService.getInstance();
        if (service != null) {
            Context context = service.getContext();
            if (context != null) {
                try {
                    TelephonyManager tm = new TelephonyManager(context);
                    result = tm.isNetworkTypeLTE();
                } catch (Exception e) {
                }
            }
        }

        return result;
    }

    /**
     * Falls back to the phone type when the network type is unknown; any other failure leaves
     * false.
     */
    public static boolean isGSMNetwork() {
        boolean result = false;

        HotspotService service = HotspotService.getInstance();
        if (service != null) {
            Context context = service.getContext();
            if (context != null) {
                TelephonyManager tm = null;
                try {
                    // check for cell network state
                    //
                    tm = new TelephonyManager(context);
                    result = tm.isNetworkTypeGSM ();
                } catch (ClassNotFoundException e) {
                } catch (TelephonyManager.NetworkTypeUnknownException e0) {
                    try {
                        result = tm.isPhoneTypeGSM();
                    } catch (TelephonyManager.PhoneTypeUnknownException e1) {
                    }
                }
            }
        }

        return result;
    }

    /**
     * Availability only; isCellDataConnected additionally requires an established connection.
     */
    public static boolean isCellDataAvailable() {
        boolean result = false;

        HotspotService service = HotspotService.getInstance();
        if (service != null) {
            Context context = service.getContext();
            if (context != null) {
                ConnectivityManager cm =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo inf = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (inf != null && inf.isAvailable()) {
                    result = true;
                }
            }
        }
        return result;
    }

    public static boolean isCellDataConnected() {
        boolean result = false;

        HotspotService service = HotspotService.getInstance();
        if (service != null) {
            Context context = service.getContext();
            if (context != null) {
                ConnectivityManager cm =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo inf = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (inf != null && inf.isAvailable()) {
                    if (inf.isConnected()) {
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Monitor mode means the "passive" preference is on, or "auto-connect" is off, each with a
     * resource default when unset; for example, passive off and auto-connect off gives true.
     */
    public static boolean isMonitorMode(Context context) {
        SharedPreferences sp =
            context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        boolean serverSet = sp.getBoolean("passive",
                ResourceHelper.getBoolean(context, "passive_mode_default"));
        boolean clientSet = sp.getBoolean("auto-connect",
                ResourceHelper.getBoolean(context, "auto_connect_default"));
        return (serverSet || !clientSet);
    }

    /**
     * Ownership flags that default to false: app-enabled lets triggerExternalEnableWifi re-enable
     * Wi-Fi the app turned on; app-disabled and user-disabled are set by callers.
     */
    public static boolean isWifiAppEnabled(Context c) {
        SharedPreferences sp =
                c.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        return sp.getBoolean(SETTINGS_WIFI_APPLICATION_ENABLED, false);
    }

    public static void setWifiAppEnabled(Context c, boolean enabled) {
        SharedPreferences prefs =
                c.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putBoolean(SETTINGS_WIFI_APPLICATION_ENABLED, enabled);
        prefedit.commit();
    }

    public static boolean isWifiAppDisabled(Context c) {
        SharedPreferences sp =
                c.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        return sp.getBoolean(SETTINGS_WIFI_APPLICATION_DISABLED, false);
    }

    public static void setWifiAppDisabled(Context c, boolean disabled) {
        SharedPreferences prefs =
                c.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putBoolean(SETTINGS_WIFI_APPLICATION_DISABLED, disabled);
        prefedit.commit();
    }

    public static boolean isWifiUserDisabled(Context c) {
        SharedPreferences sp =
                c.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        return sp.getBoolean(SETTINGS_WIFI_USER_DISABLED, false);
    }

    public static void setWifiUserDisabled(Context c, boolean set) {
        SharedPreferences prefs =
                c.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putBoolean(SETTINGS_WIFI_USER_DISABLED, set);
        prefedit.commit();
    }

    /**
     * Compares the top activity of the first running task with the two Wi-Fi settings class names.
     */
    public static boolean isForegroundActivityWifiSettings(Context context) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
        String activityClassName = taskInfo.get(0).topActivity.getClassName();
        return activityClassName.equals(WIFI_SETTINGS_ACTIVITY_CLASS_2X)
                || activityClassName.equals(WIFI_SETTINGS_ACTIVITY_CLASS_4X);
    }


    /**
     * True when mobile data cannot carry traffic: no mobile network, or one neither available nor
     * connecting, or airplane mode, the mobile_data setting off (default 1), a GSM phone with no
     * SIM, or roaming with data_roaming off. Failures of the telephony wrapper leave the result
     * false.
     */
    public static boolean isWifiOnlyMode(Context context) {
        boolean result = false;
        if (context != null) {
            ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo inf = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (inf != null && (inf.isAvailable() || inf.isConnectedOrConnecting())) {
                if (isAirplaneMode(context))
                    result = true;
                else if (Settings.Secure.getInt(context.getContentResolver(),
                        "mobile_data", 1) != 1) {
                    result = true;
                } else {
                    try {
                        TelephonyManager tm = new TelephonyManager(context);
                        if (tm.isPhoneTypeGSM () && tm.isSimAbsent())
                            result = true;
                        else if (tm.isNetworkRoaming()
                                && Settings.System.getInt(context.getContentResolver(),
                                        "data_roaming", 0) == 0)
                            result = true;
                        } catch (ClassNotFoundException e) {
                        } catch (TelephonyManager.SimStateUnknownException e) {
                        } catch (TelephonyManager.PhoneTypeUnknownException e) {
                        } catch (TelephonyManager.RoamingStateUnknownException e) {
                        }
                }
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Registers the one-shot trigger listener; Android delivers the current service state on
     * registration, so the callback follows promptly and unregisters itself.
     */
    public void triggerWifiIfNoCellService(Context context) {
        try {
            android.telephony.TelephonyManager atm =
                    (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // android telephony manager can be null
            //
            if (atm != null) {
                atm.listen(mPhoneStateListenerTrigger, PhoneStateListener.LISTEN_SERVICE_STATE);
            } else {
                Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE : Null Telephony Manager");
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
    }

    /**
     * Quick coverage test from the sticky signal broadcast. LTE with RSRP Integer.MAX_VALUE, or
     * -120 on a non-GSM phone, and a GSM strength of -99 mean no service. Otherwise it registers
     * the one-shot mPhoneStateListenerCheck, which may arm the poor-signal alarm later, and
     * returns true; a missing wrapper class or an unknown phone type returns false.
     */
    public boolean isCellService(Context context, HotspotPolicy policy) {
        boolean isLTE = false;
        boolean isGSM = false;
        TelephonyManager tm = null;
        try {
            // check for cell network state
            //
            tm = new TelephonyManager(context);
            isLTE = tm.isNetworkTypeLTE();
            isGSM = tm.isNetworkTypeGSM ();
        } catch (ClassNotFoundException e) {
            return false;
        } catch(TelephonyManager.NetworkTypeUnknownException e0) {
            try {
                isGSM = tm.isPhoneTypeGSM();
            } catch (TelephonyManager.PhoneTypeUnknownException e1) {
                return false;
            }
        }

        /* Signal measurements:
               * LTE: RSRP
               * 2G: GSMSignalStrength
                    * */

        Intent signalState = context.registerReceiver(null, new IntentFilter("android.intent.action.SIG_STR"));
        // A missing sticky broadcast becomes an empty Intent, so every extra reads -1 and none of
        // the no-service values match.
        if (signalState == null) {
            signalState = new Intent();
        }
        int signalMesurementItem  = -1;
        if(isLTE) {
            signalMesurementItem = signalState.getIntExtra("LteRsrp", -1);
            Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, LteRsrp is " + signalMesurementItem);

            if (isGSM) {
                // LTE on a GSM-family phone treats only Integer.MAX_VALUE as no service; other
                // phones also treat -120 that way.
                if (signalMesurementItem == Integer.MAX_VALUE) {
                    return false;
                }
            } else {
                if (signalMesurementItem == Integer.MAX_VALUE || signalMesurementItem == -120) {
                    return false;
                }
            }
        }

        // Runs for GSM phones even after an LTE reading passed, replacing that reading with the
        // GSM strength.
        if (isGSM) {
            signalMesurementItem = signalState.getIntExtra("GsmSignalStrength", -1);
            Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, GsmSignalStrength is " + signalMesurementItem);

            if (signalMesurementItem == -99)
                return false;
        }

        try {
            android.telephony.TelephonyManager atm =
                    (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (atm != null) {
                atm.listen(mPhoneStateListenerCheck, PhoneStateListener.LISTEN_SERVICE_STATE);
            } else {
                Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE : Null Telephony Manager");
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }

        // True means no no-service marker was found; a service-state listener has also been
        // registered.
        return true;
    }

    /**
     * Consumes the trigger type stored by a successful internal enable: its connection key is
     * counted and the type removed, so each enable is credited at most once. A missing type (-1)
     * does nothing, and types with no case are removed without a count.
     */
    public void wifiConnected(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SETTINGS_BUNDLE,
                        Context.MODE_PRIVATE);
        int triggerType = prefs.getInt(SETTINGS_TRIGGER_TYPE, -1);
        Hotspot.hotspotLog(TAG, "wifiConnected - triggerType = " + triggerType);
        if (triggerType != -1) {
            SharedPreferences.Editor prefedit = prefs.edit();
            switch (triggerType) {
                case TRIGGER_USER_ACTIVITY:
                    mAnalyticsReporter.incValue("rccua");
                    break;
                case TRIGGER_POWER:
                    mAnalyticsReporter.incValue("rccpwr");
                    break;
                case TRIGGER_NO_COVERAGE:
                    mAnalyticsReporter.incValue("rcccvg");
                    break;
                // Both low-signal triggers share one connection analytics key.
                case TRIGGER_LOW_SIGNAL_3G:
                case TRIGGER_LOW_SIGNAL_4G:
                    mAnalyticsReporter.incValue("rcclsg");
                    break;
                case TRIGGER_ROAMING:
                    mAnalyticsReporter.incValue("rccrmg");
                    break;
                case TRIGGER_LOCATION:
                    mAnalyticsReporter.incValue("rccloc");
                    break;
            }

            prefedit.remove(SETTINGS_TRIGGER_TYPE);
            prefedit.commit();
        }
    }

    /**
     * Only records the analytics key; the context argument is not used.
     */
    public void userDisabledWifi(Context context) {
        mAnalyticsReporter.incValue("rcudct");
    }

    /**
     * One-shot listener from triggerWifiIfNoCellService: on the first service-state callback it
     * unregisters itself, then enables Wi-Fi at once if the state is out of service or powered
     * off, with no alarm delay.
     */
    private final PhoneStateListener mPhoneStateListenerTrigger = new PhoneStateListener() {
        public void onServiceStateChanged(ServiceState serviceState) {
            android.telephony.TelephonyManager atm =
                    (android.telephony.TelephonyManager)mHotspotService.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (atm != null) {
                // Unregistering first makes this a single check, not a continuous watch.
                atm.listen(this, PhoneStateListener.LISTEN_NONE);
            } else {
                Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE : Null Telephony Manager");
            }

            if (serviceState != null) {
                int state = serviceState.getState();
                boolean outOfService =
                    (state == ServiceState.STATE_OUT_OF_SERVICE
                    || state == ServiceState.STATE_POWER_OFF);
                if (outOfService) {
                    // trigger wifi for locations with no cell coverage
                    //
                    if (triggerEnableWifi(TRIGGER_NO_COVERAGE, false)
                        && (isRadioControlStateOutServiceEnabled() || isRadioControlSignalStrengthEnabled())) {
                        // The scan budget is started only when the enable succeeded and
                        // out-of-service or signal-strength polling is enabled; the flags are not
                        // read when the enable fails.
                        initializeRadioControlScans();
                    }
                }
            }
        }

        // Only LISTEN_SERVICE_STATE is requested, so these remaining callbacks are not delivered
        // and are left empty.
        public void onCallForwardingIndicatorChanged(boolean cfi) {
        }

        public void onCallStateChanged(int state, String incomingNumber) {
        }

        public void onCellLocationChanged(CellLocation location) {
        }

        public void onDataActivity(int direction) {
        }

        public void onDataConnectionStateChanged(int state) {
        }

        public void onMessageWaitingIndicatorChanged(boolean mwi) {
        }

        public void onSignalStrengthChanged(int asu) {
        }
    };


    /**
     * One-shot listener registered by isCellService: it unregisters itself, then arms the
     * poor-signal alarm for out-of-service or power-off states in the same way as
     * checkOutOfService; in-service and emergency-only states are only logged.
     */
    private final PhoneStateListener mPhoneStateListenerCheck = new PhoneStateListener() {
        public void onServiceStateChanged(ServiceState serviceState) {
            Context context = mHotspotService.getContext();
            HotspotPolicy policy = mHotspotService.getHotspotPolicy();

            // unset state change handler
            //
            android.telephony.TelephonyManager atm =
                    (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // android telephony manager can be null
            //
            if (atm != null) {
                atm.listen(this, PhoneStateListener.LISTEN_NONE);
            } else {
                Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE : Null Telephony Manager");
            }

            if (serviceState != null) {

                // check if we are out of service
                // trigger wifi if out of service for greater than polling period
                //
                int state = serviceState.getState();
                boolean outOfService =
                    (state == ServiceState.STATE_OUT_OF_SERVICE
                    || state == ServiceState.STATE_POWER_OFF);
                if (outOfService) {

                    Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE went STATE_OUT_OF_SERVICE");

                    // The same persisted guard as the other arming paths, so checkOutOfService and
                    // this listener together arm at most one alarm until the flag is cleared.
                    if (!isSignalPoorAlarmSet()) {
                        setSignalPoorAlarm(true);

                        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                        Intent doAlarm = new Intent(POOR_SIGNAL_ALARM);
                        doAlarm.putExtra("type", TRIGGER_NO_COVERAGE);
                        doAlarm.setPackage(context.getPackageName());
                        PendingIntent pi = PendingIntent.getBroadcast(context, 0, doAlarm, 0);

                        long waitTime = policy.getValueInteger("radio-control-policy-wait-time");
                        Hotspot.hotspotLog(TAG, "X-Radio STATE_OUT_OF_SERVICE: setting alarm.  Alarm time is "
                                    + waitTime + " seconds ahead");
                        am.set(AlarmManager.RTC, System.currentTimeMillis() + 1000 * waitTime, pi);
                    }
                } else if (state == ServiceState.STATE_IN_SERVICE) {
                    Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE went STATE_IN_SERVICE");
                } else if (state == ServiceState.STATE_EMERGENCY_ONLY) {
                    Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE went STATE_EMERGENCY_ONLY");
                }
            }
        }

        public void onCallForwardingIndicatorChanged(boolean cfi) {
        }

        public void onCallStateChanged(int state, String incomingNumber) {
        }

        public void onCellLocationChanged(CellLocation location) {
        }

        public void onDataActivity(int direction) {
        }

        public void onDataConnectionStateChanged(int state) {
        }

        public void onMessageWaitingIndicatorChanged(boolean mwi) {
        }

        public void onSignalStrengthChanged(int asu) {
        }
    };
    /**
     * Passed to SchedulerForRadioControl at construction. These field initializers run in
     * declaration order before the constructor body.
     */
    final boolean mNewScheduler = false;
    /**
     * Stopped at the start of schedulePeriodicRadioControlCheck before the scheduler item is
     * rescheduled.
     */
    SchedulerForRadioControl mRadioControlScheduledTask = new SchedulerForRadioControl(mNewScheduler);

    /**
     * Clears only the in-memory statistics; the persisted enable-wifi-count and disable-wifi-count
     * remain.
     */
    public void resetStatistics() {
        mTriggerCounts.clear();
        mConnectionCounts.clear();
        mLastTriggerType = 0;
        mLastConnectionType = 0;
        mWifiDisabledByAppCount = 0;
        mWifiDisabledByUserCount = 0;
        mWifiEnabledByAppCount = 0;
        mWifiEnabledByUserCount = 0;
    }

    /**
     * Returns the live table itself, so changes made by the caller alter the statistics kept here.
     */
    public Hashtable<Integer, Integer> getTriggerCounts() {
        return mTriggerCounts;
    }

    public Hashtable<Integer, Integer> getConnectionCounts() {
        return mConnectionCounts;
    }

    public int getLastTriggerType() {
        return mLastTriggerType;
    }

    public void setLastTriggerType(int t) {
        mLastTriggerType = t;
    }

    public int getLastConnectionType() {
        return mLastConnectionType;
    }

    public void setLastConnectionType(int t) {
        mLastConnectionType = t;
    }

    public int getWifiDisabledByAppCount() {
        return mWifiDisabledByAppCount;
    }

    public void setWifiDisabledByAppCount(int c) {
        mWifiDisabledByAppCount = c;
    }

    public int getWifiDisabledByUserCount() {
        return mWifiDisabledByUserCount;
    }

    public void setWifiDisabledByUserCount(int c) {
        mWifiDisabledByUserCount = c;
    }

    public int getWifiEnabledByAppCount() {
        return mWifiEnabledByAppCount;
    }

    public void setWifiEnabledByAppCount(int c) {
        mWifiEnabledByAppCount = c;
    }

    public int getWifiEnabledByUserCount() {
        return mWifiEnabledByUserCount;
    }

    /**
     * Each call also counts one "rcuect" analytics event whatever the value; resetStatistics sets
     * the field directly and adds no event.
     */
    public void setWifiEnabledByUserCount(int c) {
        mAnalyticsReporter.incValue("rcuect");
        mWifiEnabledByUserCount = c;
    }
}
