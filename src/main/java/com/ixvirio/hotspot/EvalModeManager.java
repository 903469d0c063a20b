/*
 * Records evaluation-mode activity: routing decisions, Wi-Fi on/off and connection-state changes,
 * feature and blackhole events, scanning start/stop, and Wi-Fi and mobile quality statistics. Each
 * public entry point first fills in missing inputs. The current SSID comes from the Wi-Fi
 * connection info, the connection preference from HotspotConnectivityActions, and CVN membership
 * from the running HotspotService. It then writes a row through EvalProviderHelper, and for
 * decisions and system changes it broadcasts an update tagged with the message type. Each event is
 * also turned into a text line by a build*LogString helper on top of buildLogString and appended
 * to a file. State is static and shared: the last decision reason is reused to describe later
 * network-state events, and two one-shot flags tag the next Wi-Fi enable or disable event.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixvirio.EvalContentProvider.EvalMsgType;
import com.ixvirio.EvalContentProvider.EvalProviderHelper;
import com.ixvirio.hotspot.actions.HotspotConnectivityActions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 
 * This class is only to be used when the service is in Evaluation mode For
 * storing events, stats, decision and reasons to the provider for the
 * application.
 * 
 */
public class EvalModeManager {
    /** For logging. */
    private static final String TAG = "EvalModeManager";
    /**
     * Action of the broadcast sent after each decision or system event.
     */
    public static final String EVAL_UPDATE = "com.ixvirio.hotspot.EvalModeManager.EvalUpdate";
    /**
     * Action of the broadcast sent when scanning starts or stops; the boolean extra
     * "eval-scanning-started" says which.
     */
    public static final String EVAL_SCANNING = "com.ixvirio.hotspot.EvalModeManager.EvalScanning";

    /**
     * Reason from the most recent addDecisionEvent call. processOsNetworkInfo passes it into the
     * description of each later connection-state event, so it stays REASON_UNKNOWN until the first
     * decision is recorded.
     */
    private static EvalModeReason mLastReason = EvalModeReason.REASON_UNKNOWN;
    private Context mContext = null;

    /**
     * One-shot flags set from outside through the setters at the end. processWifiOnOff reads the
     * matching flag when building the enable or disable description, then clears it, so a flag
     * applies to the next such event only.
     */
    private static boolean mEnabledByWrc = false;
    private static boolean mDisabledByWrc = false;

    /**
     * Replaces a null or "<Unknown>" SSID with the one from the current Wi-Fi connection, logging
     * the substitute. It then hands off to addDecisionEvent, which therefore receives a non-null
     * SSID.
     */
    public static void processReason(final Context mContext,
            final EvalModeReason reason, SSID ssid, final long when,
            final double pref) {
        if (ssid == null || ssid.toString().equals("<Unknown>")) {
            ssid = getCurrentSsid(mContext);
            Hotspot.hotspotLog(TAG,
                    "processReason: SSID was null from INM - value from android = "
                            + ssid.toString());
        }
        addDecisionEvent(mContext, reason, ssid, when, pref);
    }

    /**
     * Asks the running HotspotService whether the SSID, with its secure flag, is in the CVN.
     * Returns false when the service is not running or the lookup throws; a null SSID also fails
     * inside the try and yields false.
     */
    private static boolean isInCvn(SSID ssid) {
        boolean ret = false;
        if (HotspotService.getInstance() != null) {
            try {
                ret = HotspotService.getInstance().isInCvn(ssid,
                        ssid.secure());
            } catch (Exception e) {
                Hotspot.hotspotLogStackTrace(TAG, e);
            }
        } else {
            Hotspot.hotspotLog(TAG,
                    "isInCvn: HotspotService.getInstance() returned null ");
        }
        return ret;
    }

    /**
     * Stores a decision row with a decision string and a reason string that depends on the
     * preference and on whether mobile is on 4G. It then broadcasts a decision update, appends the
     * same data to the log file and remembers the reason.
     */
    public static void addDecisionEvent(final Context mContext,
            final EvalModeReason reason, SSID ssid, final long when,
            final double pref) {
        // The SSID text is fixed here, before the fallback below. The stored and logged SSID is
        // therefore the one passed in, or "<Unknown>" when null; only the CVN check uses the
        // substituted SSID.
        String ssidString;
        if (ssid != null) {
            ssidString = ssid.toString();
        } else {
            ssidString = "<Unknown>";
        }
        Hotspot.hotspotLog(TAG, "addDecisionEvent: " + reason + " on " + ssid);
        // fall back to the SSID from the android connection info when none
        // was passed in
        if (ssid == null || ssid.toString().equals("<Unknown>")) {
            ssid = getCurrentSsid(mContext);
            Hotspot.hotspotLog(TAG,
                    "addDecisionEvent: SSID was null from INM - value from android = "
                            + ssid.toString());
        }

        // isLte and isCvn are computed once and shared by the provider row and the log line, so
        // both record the same values.
        boolean isLte = HotspotConnectivityActions.getInstance()
                .getMobile4G();
        boolean isCvn = isInCvn(ssid);

        EvalProviderHelper.addDecisionEvent(mContext, when,
                EvalModeReason.getDecisionString(mContext, reason),
                EvalModeReason.getReasonForModeAndLte(mContext, reason, pref,
                        isLte), ssidString, pref, isCvn);
        // The broadcast follows the insert, so the row is already stored when the update intent
        // goes out.
        sendEvalIntent(EvalMsgType.EVAL_TYPE_DECISION, mContext);
        String log = buildReasonLogString(mContext, reason, ssidString, when,
                pref, isLte, isCvn);
        appendToEvalLog(log);
        mLastReason = reason;
    }

    /**
     * Broadcasts EVAL_SCANNING with the given state and appends "Scanning started" or "Scanning
     * stopped"; nothing goes to the provider. startedScanning must not be null because it is
     * unboxed.
     */
    public static void reportScanning(final Context mContext,
            Boolean startedScanning) {
        sendEvalScanningIntent(startedScanning, mContext);
        String str;
        if (startedScanning) {
            str = "Scanning started";
        } else {
            str = "Scanning stopped";
        }

        String log = buildScanningLogString(str);
        appendToEvalLog(log);
    }

    /**
     * Records one Wi-Fi statistics row for the given SSID, with the current preference, CVN
     * membership and whether Wi-Fi is connected. ssid must be non-null, since its text is read
     * directly.
     */
    public static void addWifiStatsEvent(final Context mContext, SSID ssid,
            final double qos, final double throughput) {
        double pref;
        long when;
        boolean isActive = false;
        // If the service instance is missing or the check throws, the exception is logged and the
        // row is stored as not active.
        try {
            isActive = HotspotRadioControl.isWifiConnected(HotspotService
                    .getInstance().getContext(), null);
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
        pref = getCurrentConnectionPref();
        when = System.currentTimeMillis();
        boolean isCvn = isInCvn(ssid);
        EvalProviderHelper.addWifiStatsEvent(mContext, when, ssid.toString(),
                qos, throughput, pref, isCvn, isActive);
        String log = buildWifiStatsLogString(qos, throughput, ssid.toString(),
                when, pref, isCvn);

        appendToEvalLog(log);

    }

    /**
     * Records one mobile statistics row labelled with the current Wi-Fi SSID and the carrier
     * description, then appends a log line; this path sends no broadcast.
     */
    public static void addMobileStatsEvent(final Context mContext,
            final String networkType, final double qos, final double throughput) {
        long when;
        double pref;
        boolean isActive = false;

        try {
            // mobile counts as active when wifi is not connected or when the
            // last bearer chosen was mobile
            isActive = !HotspotRadioControl.isWifiConnected(HotspotService
                    .getInstance().getContext(), null);
            // The |= keeps isActive true when Wi-Fi is down. If anything throws, isActive keeps
            // whatever was assigned before the failure, which is false if the first call threw.
            isActive |= HotspotService
                    .getInstance()
                    .getIntelligentNetworkManager()
                    .getLastBearerChosen() == 1;

        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
        SSID ssid;
        ssid = getCurrentSsid(mContext);
        pref = getCurrentConnectionPref();
        when = System.currentTimeMillis();
        String cellularNetworkDescription = HotspotConnectivityActions
                .getInstance().getCellularNetworkDescription();
        EvalProviderHelper.addMobileStatsEvent(mContext, when, ssid.toString(),
                cellularNetworkDescription, networkType, qos, throughput, pref,
                isActive);
        String log = buildMobileStatsLogString(qos, throughput,
                cellularNetworkDescription, networkType, when, pref);
        appendToEvalLog(log);

    }

    /**
     * Common sink for system events: the SSID text and the CVN flag come from the same SSID. It
     * stores the row, broadcasts a system-change update and appends a line with the preference,
     * title and description.
     */
    private static void addSystemEvent(String event, String action, long when,
            Context mContext, SSID ssid, double pref) {
        EvalProviderHelper.addSystemEvent(mContext, when, event, action,
                ssid.toString(), pref, isInCvn(ssid));
        sendEvalIntent(EvalMsgType.EVAL_TYPE_SYSTEM_CHANGE, mContext);
        String log = buildSystemLogString(event, action, ssid.toString(), when,
                pref);
        appendToEvalLog(log);

    }

    /**
     * For "Scanning started" the line reads "[yyyy/MM/dd-HH:mm:ss.SSS] (No SSID) , Scanning:
     * Scanning started", because the empty SSID selects the no-SSID branch.
     */
    private static String buildScanningLogString(String conString) {
        String retString = "";
        long when;
        when = System.currentTimeMillis();

        retString = buildLogString("", when);

        retString += ", Scanning: " + conString;

        return retString;
    }

    /**
     * Produces "[time] SSID: X, ConnPref: p, title, description", where event and action are the
     * title and description strings built by the callers.
     */
    private static String buildSystemLogString(String event, String action,
            String ssidString, long when, double pref) {
        String retString = "";

        retString = buildLogString(ssidString, when);

        retString += ", ConnPref: " + pref;

        retString += ", " + event + ", " + action;

        return retString;
    }

    /**
     * The line is "[time] SSID: X, Wi-Fi Quality: q, Wi-Fi Traffic: t"; pref is accepted but not
     * written.
     */
    private static String buildWifiStatsLogString(final double qos,
            final double throughput, String ssid, long when, double pref,
            boolean isCvn) {
        String retString = "";
        // isCvn is not logged

        retString = buildLogString(ssid, when);

        retString += ", Wi-Fi Quality: " + qos;
        retString += ", Wi-Fi Traffic: " + throughput;

        return retString;
    }

    /**
     * Passes a null SSID, so the line always shows "(No SSID)". Throughput gets a kbps suffix, and
     * pref and networkType are not written.
     */
    private static String buildMobileStatsLogString(final double qos,
            final double throughput, final String mobileOperator,
            final String networkType, final long when, final double pref) {
        String ret;

        ret = buildLogString(null, when);

        ret += ",  Mobile Operator: " + mobileOperator;

        ret += ",  Mobile Quality: " + qos;
        ret += ",  Mobile Traffic: " + throughput + " kbps ";
        return ret;
    }

    /**
     * Calls getDecisionString and getReasonForModeAndLte with the same arguments as
     * addDecisionEvent, so the log shows the same texts stored in the provider.
     */
    private static String buildReasonLogString(final Context mContext,
            final EvalModeReason reason, final String ssid, final long when,
            final double pref, boolean isLte, boolean isCvn) {
        String ret;
        ret = buildLogString(ssid, when);

        ret += ", ConnPref: " + pref + ", isLte: " + isLte + ", isInCvn: "
                + isCvn;
        ret += ", DECISION: "
                + EvalModeReason.getDecisionString(mContext, reason);
        ret += ", REASON: "
                + EvalModeReason.getReasonForModeAndLte(mContext, reason, pref,
                        isLte);
        return ret;
    }

    /**
     * Shared prefix of every log line: the time in brackets, then " SSID: name", or " (No SSID) "
     * for a null or empty SSID. For example: "[yyyy/MM/dd-HH:mm:ss.SSS] SSID: Home".
     */
    private static String buildLogString(String ssid, final long when) {
        String ret;
        final String datePattern = "yyyy/MM/dd-HH:mm:ss.SSS";
        String dateString = HotspotUtil.getDateString(when, datePattern);
        ret = "[" + dateString + "]";

        if (ssid != null && !ssid.equals("")) {
            ret += " SSID: " + ssid;
        } else {
            ret += " (No SSID) ";
        }
        return ret;
    }

    /**
     * Appends one line per call, opening and closing the writer each time. An IOException from
     * creating or writing the file is only printed, so a failed write does not abort the event
     * that triggered it.
     */
    private static void appendToEvalLog(String note) {
        File root = new File("sdcard/ds_eval_mode.txt");

        if (!root.exists()) {
            try {
                root.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(root, true));

            buf.append(note);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Setting the package limits delivery to receivers in this application, which read the type
     * from the "eval-msg-type" extra.
     */
    private static void sendEvalIntent(EvalMsgType msgType, Context mContext) {
        Intent evalIntent = new Intent(EvalModeManager.EVAL_UPDATE);
        evalIntent.setPackage(mContext.getPackageName());
        evalIntent.putExtra("eval-msg-type", msgType.getValue());
        mContext.sendBroadcast(evalIntent);
    }

    private static void sendEvalScanningIntent(Boolean start, Context mContext) {
        Intent evalIntent = new Intent(EvalModeManager.EVAL_SCANNING);
        evalIntent.setPackage(mContext.getPackageName());

        evalIntent.putExtra("eval-scanning-started", start.booleanValue());
        mContext.sendBroadcast(evalIntent);
    }

    /**
     * Handles Wi-Fi radio state changes. Only the enabled and disabled states are recorded; other
     * values, such as enabling or disabling, are ignored.
     */
    public static void processWifiOnOff(final int extra,
            final Context mContext) {
        // On enable, the steps are: a system event whose description depends on mEnabledByWrc,
        // then a scanning-started report, then the flag is cleared.
        if (extra == WifiManager.WIFI_STATE_ENABLED) {
            Hotspot.hotspotLog(TAG,
                    "processWifiOnOff @ WifiManager.WIFI_STATE_ENABLED, mEnabledByWrc = "
                            + mEnabledByWrc);
            addSystemEvent(EvalModeEvent.getTitleString(mContext,
                    EvalModeEvent.OS_WIFI_ENABLED), EvalModeEvent
                    .getWifiOnOffDescString(mContext,
                            EvalModeEvent.OS_WIFI_ENABLED, mEnabledByWrc),
                    System.currentTimeMillis(), mContext,
                    getCurrentSsid(mContext), getCurrentConnectionPref());
            reportScanning(mContext, true);
            mEnabledByWrc = false;

        } else {
            // On disable, the order is: event, flag cleared, scanning-stopped report, then
            // statistics rows. The statistics show zero Wi-Fi quality and traffic next to the
            // current mobile values.
            if (extra == WifiManager.WIFI_STATE_DISABLED) {

                Hotspot.hotspotLog(TAG,
                        "processWifiOnOff @ WifiManager.WIFI_STATE_DISABLED, mDisabledByWrc = "
                                + mDisabledByWrc);

                addSystemEvent(EvalModeEvent.getTitleString(mContext,
                        EvalModeEvent.OS_WIFI_DISABLED), EvalModeEvent
                        .getWifiOnOffDescString(mContext,
                                EvalModeEvent.OS_WIFI_DISABLED, mDisabledByWrc),
                        System.currentTimeMillis(), mContext,
                        getCurrentSsid(mContext), getCurrentConnectionPref());
                mDisabledByWrc = false;
                reportScanning(mContext, false);
                // fill in the stats tables even while the radio is off
                updateStatsOnNoWifi(mContext);
            }
        }
    }

    // isEnabled filters out event types that are not reported
    public static void processOsNetworkInfo(
            final NetworkInfo.DetailedState niDetailedState, final Context ctx) {
        // The detailed state is matched to an event by its name; a DISCONNECTED state gives
        // EvalModeEvent.DISCONNECTED.
        EvalModeEvent event = EvalModeEvent.valueOf(niDetailedState.toString());

        if (!EvalModeEvent.isEnabled(event)) {
            return;
        }

        addSystemEvent(
                EvalModeEvent.getTitleString(ctx, event),
                EvalModeEvent.getDescString(ctx, event, mLastReason),
                System.currentTimeMillis(), ctx, getCurrentSsid(ctx),
                getCurrentConnectionPref());
        // After the event row, a disconnection writes zero Wi-Fi stats plus current mobile stats,
        // and a connection writes -1.0 Wi-Fi stats plus current mobile stats. Other enabled states
        // add no stats.
        if (event == EvalModeEvent.DISCONNECTED) {
            updateStatsOnNoWifi(ctx);
        } else {
            if (event == EvalModeEvent.CONNECTED) {
                updateStatsOnWifiConnect(ctx);
            }
        }
    }

    /**
     * Maps the action name to an event and records it only when the event is enabled and ssidObj
     * is non-null. Unlike the other handlers, it does not fall back to the current SSID.
     */
    public static void processHotspotAction(final String action, SSID ssidObj,
            Context mContext) {
        // A null result means the action has no matching event, which is logged as a warning.
        EvalModeEvent eEnum = EvalModeEvent.valueOf(action);
        if (eEnum != null) {
            if (EvalModeEvent.isEnabled(eEnum)) {
                Hotspot.hotspotLog(TAG,
                        "processHotspotAction adding hotspot/system event: "
                                + eEnum);
                if (ssidObj != null) {
                    addSystemEvent(
                            EvalModeEvent.getTitleString(mContext, eEnum),
                            EvalModeEvent.getUniqueDesc(mContext, eEnum),
                            System.currentTimeMillis(), mContext, ssidObj,
                            getCurrentConnectionPref());
                }
            }
        } else {
            Hotspot.hotspotLog(TAG,
                    "processHotspotAction WARNING: no EvalModeEvent found for "
                            + action);
        }
    }

    /**
     * Records a blackhole event against the current Wi-Fi SSID; the description is built from the
     * event and the numeric bhaVal.
     */
    public static void processBlackhole(String bhName, int bhaVal,
            Context mContext) {
        EvalModeEvent eEnum = EvalModeEvent.valueOf(bhName);
        if (eEnum != null) {
            if (EvalModeEvent.isEnabled(eEnum)) {
                Hotspot.hotspotLog(TAG,
                        "processBlackhole adding Blackhole event: " + eEnum);
                addSystemEvent(EvalModeEvent.getTitleString(mContext, eEnum),
                        EvalModeEvent.getBlackholeString(mContext, eEnum,
                                bhaVal), System.currentTimeMillis(), mContext,
                        getCurrentSsid(mContext), getCurrentConnectionPref());
            }
        } else {
            Hotspot.hotspotLog(TAG,
                    "processBlackhole WARNING: no EvalModeEvent found for "
                            + bhName);
        }
    }

    /**
     * Works like processHotspotAction, but first substitutes the current SSID for a null or
     * "<Unknown>" one. The title is also built with that SSID.
     */
    public static void processFeatureAction(final String action, SSID ssid,
            Context mContext) {
        if (ssid == null || ssid.toString().equals("<Unknown>")) {
            ssid = getCurrentSsid(mContext);
        }
        EvalModeEvent eEnum = EvalModeEvent.valueOf(action);
        if (eEnum != null) {
            if (EvalModeEvent.isEnabled(eEnum)) {
                Hotspot.hotspotLog(TAG,
                        "processProfileAction adding Unique event: " + eEnum);
                addSystemEvent(EvalModeEvent.getTitleString(mContext, eEnum,
                        ssid), EvalModeEvent.getUniqueDesc(mContext, eEnum),
                        System.currentTimeMillis(), mContext, ssid,
                        getCurrentConnectionPref());
            }
        } else {
            Hotspot.hotspotLog(TAG,
                    "processUniqueAction WARNING: no EvalModeEvent found for "
                            + action);
        }
    }

    /**
     * Reads the current connection from WifiManager, wraps it in an SSID and returns it as
     * extended by SSID.AddSecurity. The result serves both as a record label and for CVN lookups.
     */
    public static SSID getCurrentSsid(final Context mContext) {
        final WifiManager mgr = (WifiManager) mContext
                .getSystemService(Context.WIFI_SERVICE);
        final WifiInfo info = mgr.getConnectionInfo();
        SSID ret = new SSID(info);
        return SSID.AddSecurity(mContext, ret);
    }

    /**
     * Queries HotspotConnectivityActions on every call, so each event carries the preference at
     * the moment it is recorded.
     */
    public static double getCurrentConnectionPref() {
        final double pref = HotspotConnectivityActions.getInstance()
                .doGetPreference();
        return pref;
    }

    /**
     * Wi-Fi values are 0.0. The mobile row is written only when a telephony service is available,
     * using the live cellular QoS and throughput.
     */
    private static void updateStatsOnNoWifi(final Context mContext) {
        final double qos = 0.0;
        final double throughput = 0.0;
        addWifiStatsEvent(mContext, getCurrentSsid(mContext), qos, throughput);
        Object tObj = mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tObj != null) {
            android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) tObj;

            final String networkType = TelephonyManager
                    .networkTypeToName(tm.getNetworkType());
            final double mQos = HotspotConnectivityActions.getInstance()
                    .getCellularQoS();
            final double mThroughput = HotspotConnectivityActions.getInstance()
                    .getCellularThroughput();
            addMobileStatsEvent(mContext, networkType, mQos, mThroughput);
        }
    }

    /**
     * Same as updateStatsOnNoWifi, except the Wi-Fi row uses -1.0 for both values instead of 0.0.
     * Connect rows therefore differ from disconnect rows in their stored values.
     */
    private static void updateStatsOnWifiConnect(final Context mContext) {
        final double qos = -1.0;
        final double throughput = -1.0;
        addWifiStatsEvent(mContext, getCurrentSsid(mContext), qos, throughput);
        Object tObj = mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tObj != null) {
            android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) tObj;

            final String networkType = TelephonyManager
                    .networkTypeToName(tm.getNetworkType());
            final double mQos = HotspotConnectivityActions.getInstance()
                    .getCellularQoS();
            final double mThroughput = HotspotConnectivityActions.getInstance()
                    .getCellularThroughput();
            addMobileStatsEvent(mContext, networkType, mQos, mThroughput);
        }
    }

    /*
     * records the suppressed throughput for wifi, or for mobile when on LTE
     */
    private static void updateStatsSuppressed(final Context mContext,
            boolean isWifi) {
        // For Wi-Fi, quality is -1.0 and throughput is the suppressed Wi-Fi figure. For mobile, a
        // row is written only on 4G and only when a telephony service is available.
        if (isWifi) {
            final double qos = -1.0;
            final double throughput = HotspotConnectivityActions.getInstance()
                    .getWifiSuppressedThroughput();
            addWifiStatsEvent(mContext, getCurrentSsid(mContext), qos,
                    throughput);
        } else {
            boolean isLte = HotspotConnectivityActions.getInstance()
                    .getMobile4G();
            if (isLte) {
                Object tObj = mContext
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (tObj != null) {
                    android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) tObj;

                    final String networkType = TelephonyManager
                            .networkTypeToName(tm.getNetworkType());

                    final double mQos = -1.0;
                    final double mThroughput = HotspotConnectivityActions
                            .getInstance().getMobileSuppressedThroughput();
                    addMobileStatsEvent(mContext, networkType, mQos, mThroughput);
                }
            }
        }
    }

    /**
     * Takes effect only if set before the next WIFI_STATE_ENABLED event, which reads the flag and
     * clears it.
     */
    public static void setEnabledByWrcFlag(boolean bool) {
        mEnabledByWrc = bool;
    }

    /**
     * Takes effect only if set before the next WIFI_STATE_DISABLED event, which reads the flag and
     * clears it.
     */
    public static void setDisabledByWrcFlag(boolean bool) {
        mDisabledByWrc = bool;
    }

}
