package com.ixvirio.hotspot;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Top level processes and core modules are managed here
 * 
 */
public class HotspotService extends Service {

    private static Context mContext = null;
    private static int mCurrentStatus = -1;
    private HotspotSessionReporter mSessionReporter;

    private Hotspot mHotspot = null;
    private HotspotRadioControl mHotspotRadioControl = null;
    private Handler mHandler = null;
    private VpnControllerPwf mVpnControllerPwf = null;
    public boolean mDoQoSCheckAtLoginComplete = false;

    private WiFiManager mWm = null;
    private boolean mDisconnectOccurred = false;

    private HotspotStatistics mHotspotStatistics = null;

    private IntelligentNetworkManager mIntelligentNetworkManager = null;
    private HotspotQoE mHotspotQoE = null;
    /**
     * Counts outstanding threads
     */
    private AtomicInteger mOutstandingThreads = new AtomicInteger(0);

    private HotspotOftSeenStore mOftSeenStore = null;

    private String mCurrentSsid = null;
    private String mCurrentBssid = null;
    private String mTCSsid = null;
    private String mTCBssid = null;
    private long mAliveCheckStart = 0L;
    public boolean mDoingPeriodicAliveCheck = false;
    private boolean mDoingPassiveModeReport = false;

    private boolean mLoginRunning = false;
    private Timer mAliveCheckTimer = null;
    private Thread mAliveCheckThread = null;

    private HotspotAnalytics mAnalytics = null;
    private HotspotPolicy mHotspotPolicy = null;

    private HashMap<String, String> mAliveCheckHeaders = null;

    /*
     * Handles a hotspot state change reported with the given intent.
     */
    private void handleHotspotState(int newstate, Intent intent) {
        int status = -1;

        try {

            cancelConnectionTimer();

            String ssid = intent.getStringExtra("ssid");
            String bssid = intent.getStringExtra("bssid");
            HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();

            SSID _ssid = null;
            String printable_ssid = "null";
            if (ssid != null && bssid != null) {
                _ssid = new SSID(ssid);
                try {
                    _ssid.setSecurity(isSecure(ssid, bssid));
                } catch (Exception e) {
                    _ssid.setSecurity(false);
                }
                printable_ssid = _ssid.toString();
            }
            Hotspot.hotspotLog("HotspotService", "handleHotspotState: ssid=" + ssid + "; bssid="
                    + bssid);

            long aliveCheckLatency = -1;
            // If auto-connect is disabled, ignore changes in state.
            if (!autoConnectEnabled()) {
                Hotspot.hotspotLog("HotspotService", "handleHotspotState: curator is disabled "
                        + "ignoring: ssid=" + printable_ssid + "; bssid=" + bssid + "; state="
                        + newstate);
                return;
            }

            ScanList sl = getScanList();

            switch (newstate) {
            case 0:
                if (isEvalModeEnabled()) {
                    EvalModeManager.processHotspotAction("LOGIN_STARTED", _ssid, mContext);
                }
                status = 0;
                setCurrentNetwork(ssid, bssid);
                int updating_icon = ResourceHelper.getId(mContext, "status_anim_updating");
                String logging_in_msg = ResourceHelper.getString(mContext, "wifi_logging_in");
                if (_ssid != null && !isInPermanentBlacklist(_ssid) && !mDoingPeriodicAliveCheck
                        && !passiveMode()) {
                    postServiceNotification(logging_in_msg, updating_icon, 0);
                    // resets the QoS score on a new login
                    mHotspotQoE.resetQosScore();
                }

                // Unset disconnectOccured for the new login
                mDisconnectOccurred = false;

                break;
            case 1:
                if (isEvalModeEnabled()) {
                    EvalModeManager.processHotspotAction("LOGIN_FAILED", _ssid, mContext);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    reportPortalConnected(true);
                }

                int upload_logs_server_mode_on_login_failure = mHotspotPolicy
                        .getValueInteger("upload-logs-server-mode", 0);

                if (upload_logs_server_mode_on_login_failure == 1
                        || upload_logs_server_mode_on_login_failure == 2)
                    Hotspot.setRequireUploadLogToServer(mContext, true);
                else
                    Hotspot.setRequireUploadLogToServer(mContext, false);

                if (_ssid != null)
                    mHotspotStatistics.addFailedNetwork(_ssid, bssid, 1);
                mLoginRunning = false;
                mDoQoSCheckAtLoginComplete = false;
                status = 3;
                if (!mDisconnectOccurred) {
                    String tmptmp = "";
                    if (_ssid != null)
                        tmptmp = printable_ssid;
                    else
                        tmptmp = ResourceHelper.getString(mContext,
                                "wifi_login_failed_suffix_no_ssid");
                    tmptmp = String.format(
                            ResourceHelper.getString(mContext, "wifi_login_failed"), tmptmp);
                    int aid = ResourceHelper.getId(mContext, "status_broken_target");
                    postServiceNotification(tmptmp, aid, 1);
                }

                boolean inProfile = false;
                try {
                    if (_ssid != null) {
                        ScanEntry se = sl.entry(_ssid, bssid);
                        if (se != null) {
                            inProfile = se.isManaged();
                        } else {
                            inProfile = isInProfileDb(ssid, bssid);
                        }
                    }

                } catch (SecurityUnknownException e) {
                    Hotspot.hotspotLog("HotspotService", "Failed to get security info for "
                            + printable_ssid);
                }

                if (inProfile && (!passiveMode())) {
                    Hotspot.hotspotLog("HotspotService", "LOGIN_FAILED: Canceling periodic login");
                    cancelPeriodicLogin();
                } else {
                    Hotspot.hotspotLog("HotspotService", "LOGIN_FAILED: Scheduling periodic login");
                    schedulePeriodicLogin();
                }

                Hotspot.hotspotLog("HotspotService", "LOGIN FAILED - mDisconnectOccurred "
                        + mDisconnectOccurred + " bypassBlacklist " + bypassBlacklist());
                if ((mDisconnectOccurred == false)
                        || ((mDisconnectOccurred == true) && (isConfigDisabled(mCurrentSsid, false)))) {
                    if (intent.getBooleanExtra("blacklisted", false)) {
                        // Curator policies have determined that the user
                        // should be denied access to this network.
                        if (!isInPermanentBlacklist(ssid, bssid))
                            _disableNetwork(ssid, bssid, false);
                    } else if (!bypassBlacklist() && (inProfile || isCarrierPreferred(ssid))) {
                        // Don't blacklist if disable is initiated from user.
                        Hotspot.hotspotLog("HotspotService",
                                "Adding to blacklist as disconnect occured (LOGIN FAILED)");
                        addToBlacklist(ssid, bssid);
                    }

                    // Record a switch to mobile as the background login failed.
                    if (mDoingPeriodicAliveCheck) {
                        mIntelligentNetworkManager.switchReporter().recordEvent(
                                SwitchReporter.Switch.TO_MOBILE, SwitchReporter.Reason.LOGIN_FAILURE);
                    }
                }

                setBypassBlacklist(false);
                mHotspotQoE.resetQos();
                if (mCurrentStatus == 1) {
                    // We need to disconnect quite aggressively.
                    mHotspot.hotspotDisconnect(false);
                    mSessionReporter.sessionEnded();
                }
                if (mCurrentStatus == 7
                        || mCurrentStatus == 6) {
                    mDoingPeriodicAliveCheck = false;
                    return;
                }
                break;
            case 4:
                if (isEvalModeEnabled()) {
                    EvalModeManager.processHotspotAction("LOGIN_SUCCESSFUL", _ssid, mContext);
                }
                if (HotspotRadioControl.isWifiConnected(mContext, null) && _ssid != null) {
                    sl.setPortal(_ssid, bssid);
                }
                //$FALL-THROUGH$
            case 3:
                if (isEvalModeEnabled() && newstate == 3) {
                    EvalModeManager.processHotspotAction("LOGIN_NONE_REQUIRED", _ssid, mContext);
                }
                // Notify the auto credential handler that the network is up.
                try {
                    HotspotAutoCredentialHandler.getInstance().handleNetworkUp();
                } catch (Exception e) {
                    Hotspot.hotspotLogStackTrace("HotspotService", e);
                }

                mLoginRunning = false;
                mAliveCheckHeaders = null;
                HotspotHttp.clearAliveCheckHeaders();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    reportPortalConnected(true);
                }

                if (!HotspotRadioControl.isWifiConnected(mContext, null)) {
                    Hotspot.hotspotLog("HotspotService", "No longer connected - ignoring");
                    Hotspot.hotspotLog("HotspotService",
                            "LOGIN: Canceling periodic login (wifi not connected)");
                    cancelPeriodicLogin();
                    passiveQosTest();
                    mDoingPeriodicAliveCheck = false;
                    if (mCurrentSsid != null || mCurrentBssid != null) {
                        Hotspot.hotspotLog(
                                "HotspotService",
                                "Missed a disconnect: current SSID/BSSID still set to: "
                                        + HotspotUtil.unhexString(mCurrentSsid) + "/"
                                        + mCurrentBssid);
                        setCurrentNetwork(null, null);
                    }

                    if (mCurrentStatus != 7
                            && mCurrentStatus != 6) {
                        status = 6;
                        break;
                    }
                    return;
                }
                mHotspot.hotspotSaveState();

                setCurrentNetwork(ssid, bssid);

                ScanEntry se = sl.entry(_ssid, bssid);
                if (_ssid != null) {
                    sl.setLastConnect(_ssid, bssid);
                    Hotspot.hotspotLog("HotspotService",
                            "getting network entry - Login required ssid not null - from scanlist");
                    if (se == null) {
                        // not sure how/if this can happen
                        Hotspot.hotspotLog("HotspotService",
                                "Connected to a network that is not in scan list?");
                        mHotspotStatistics.addLoginNetwork(_ssid, false);
                    } else {
                        mHotspotStatistics.addLoginNetwork(_ssid, se.isManaged());
                    }
                }

                // don't schedule periodic alive checks and passive mode reports
                // while we are doing an alive check or passive mode is enabled.
                if (!bypassBlacklist() && (!mDoingPeriodicAliveCheck) && (!passiveMode())) {
                    mHotspotQoE.resetQosReportTime();
                    // Clean previous Wi-Fi stats
                    mHotspotQoE.resetWiFiStats();

                    // Count Wi-Fi connections made while the Wi-Fi app is enabled.
                    if (HotspotRadioControl.isWifiAppEnabled(mContext)) {
                        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice",
                                Context.MODE_PRIVATE);
                        SharedPreferences.Editor prefedit = prefs.edit();
                        prefedit.putInt("wifi-connection-count",
                                prefs.getInt("wifi-connection-count", 0) + 1);
                        prefedit.commit();
                    }

                    Hotspot.hotspotLog("HotspotService", "LOGIN: Scheduling periodic login");
                    schedulePeriodicLogin();
                } else {
                    Hotspot.hotspotLog("HotspotService", "LOGIN: Not scheduling periodic login");
                }

                if (mTCSsid != null && mTCBssid != null) {
                    Hotspot.hotspotLog("HotspotService", "Removing " + mTCSsid + "/" + mTCBssid
                            + " from blacklist");
                    deleteFromBlacklist(mTCSsid, mTCBssid);
                }
                setTCNetwork(null, null, null, 0);
                if (!mDoingPeriodicAliveCheck) {
                    new HotspotLoginGPSTask(bssid, this).executeWithThread();
                }
                hnm.hideTCNotification();
                status = 1;

                if (!cvnDisabled()) {
                    handleConnectionHistoryConnectionStateChange(null);
                }

                if (!passiveMode()) {
                    String full_message = ResourceHelper.getString(mContext, "wifi_logged_in");
                    String message = null;
                    int aid;
                    if (se != null && se.isManaged()) {
                        message = ResourceHelper.getString(mContext, "wifi_logged_in_cvn_suffix");
                        aid = ResourceHelper.getId(mContext, "status_full_moon");
                    } else {
                        if (printable_ssid == null || printable_ssid.isEmpty()) {
                            message = ResourceHelper.getString(mContext,
                                    "wifi_logged_in_non_cvn_suffix");
                        } else {
                            message = printable_ssid;
                        }
                        aid = ResourceHelper.getId(mContext, "status_online");
                    }
                    full_message = String.format(full_message, message);

                    postServiceNotification(full_message, aid, 2);
                }

                if (_ssid != null) {
                    deleteFromBlacklist(_ssid, bssid);
                    VenueMessage.refreshPostLoginMessage(_ssid, bssid, mDoingPeriodicAliveCheck);
                    HashMap<String, String> haparms = new HashMap<String, String>();
                    haparms.put("ssid", ssid);
                    try {
                        mAnalytics.sendEvent("wifi connected", haparms);
                    } catch (NullPointerException npe) {
                        // just in case
                        Hotspot.hotspotLogStackTrace("HotspotService", npe);
                    }
                }
                try {
                    mAnalytics.eventsSent();
                    mAliveCheckHeaders = null;
                    HotspotHttp.clearAliveCheckHeaders();
                } catch (NullPointerException npe) {
                    // just in case
                    Hotspot.hotspotLogStackTrace("HotspotService", npe);
                }

                if (isVpnPolicyEnabled() && mVpnControllerPwf != null) {
                    if (getVpnRegistered()) {
                        if (isVpnNetworkAllowed(new SSID(ssid), bssid)) {
                            Hotspot.hotspotLog("HotspotService",
                                    "Vpn: calling vpnInitialiseAndConnect() for network "
                                            + HotspotUtil.unhexString(ssid));
                            mVpnControllerPwf.vpnInitialiseAndConnect();
                        } else {
                            mVpnControllerPwf.vpnDisconnect();
                        }
                    } else {
                        Hotspot.hotspotLog("HotspotService",
                                "Vpn: WARNING: Attemting to connect to VPN without being registered");
                    }
                }

                // If database exists, try to update else create the database
                if (HotspotDB.databaseFileExists(this))
                    setProfileUpdate();
                else
                    HotspotDB.setupDatabase(this);

                break;
            case 5:
                status = 3;
                int ab_id = ResourceHelper.getId(mContext, "status_online");
                String ab_msg = ResourceHelper.getString(mContext, "wifi_logout_failed") + " "
                        + printable_ssid;
                postServiceNotification(ab_msg, ab_id, 2);
                break;
            case 6:
                status = 4;
                int blue_id = ResourceHelper.getId(mContext, "status_anim_updating");
                String blue_msg = ResourceHelper.getString(mContext, "wifi_logged_out") + " "
                        + printable_ssid;
                postServiceNotification(blue_msg, blue_id, 1);
                setCurrentNetwork(null, null);
                mHotspotQoE.resetQos();
                break;
            case 7:
                status = 5;
                int frown_id = ResourceHelper.getId(mContext, "status_anim_updating");
                String frown_msg = ResourceHelper.getString(mContext, "wifi_logged_out") + " "
                        + printable_ssid;
                postServiceNotification(frown_msg, frown_id, 1);
                break;
            case 2:
                if (isEvalModeEnabled()) {
                    EvalModeManager.processHotspotAction("LOGIN_NO_ACCOUNT", _ssid, mContext);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    reportPortalConnected(true);
                }

                int upload_logs_server_mode_login_no_account = mHotspotPolicy
                        .getValueInteger("upload-logs-server-mode", 0);

                if (upload_logs_server_mode_login_no_account == 1
                        || upload_logs_server_mode_login_no_account == 2)
                    Hotspot.setRequireUploadLogToServer(mContext, true);
                else
                    Hotspot.setRequireUploadLogToServer(mContext, false);

                if (_ssid != null)
                    mHotspotStatistics.addFailedNetwork(_ssid, bssid, 2);
                mLoginRunning = false;
                mDoQoSCheckAtLoginComplete = false;
                status = 2;
                inProfile = false;
                try {
                    if (_ssid != null) {
                        ScanEntry se2 = sl.entry(_ssid, bssid);
                        if (se2 != null) {
                            inProfile = se2.isManaged();
                        } else {
                            inProfile = isInProfileDb(ssid, bssid);
                        }
                    }
                } catch (SecurityUnknownException e) {
                    Hotspot.hotspotLog("HotspotService", "Failed to get security info for "
                            + printable_ssid);
                }

                if (!mDisconnectOccurred) {
                    if (inProfile && (!passiveMode())) {
                        Hotspot.hotspotLog("HotspotService",
                                "LOGIN_NO_ACCOUNT: Canceling periodic login");
                        cancelPeriodicLogin();
                    } else {
                        Hotspot.hotspotLog("HotspotService",
                                "LOGIN_NO_ACCOUNT: Scheduling periodic login");
                        schedulePeriodicLogin();
                    }
                }

                int aid = ResourceHelper.getId(mContext, "status_broken_target");
                String message = String.format(ResourceHelper.getString(mContext, "wifi_no_account"),
                        printable_ssid);

                postServiceNotification(message, aid, 1);
                if (!bypassBlacklist()) {
                    Hotspot.hotspotLog("HotspotService", "Black listing because login no account");
                    addToBlacklist(ssid, bssid);
                }
                setBypassBlacklist(false);
                setCurrentNetwork(null, null);
                mHotspotQoE.resetQos();
                if (mCurrentStatus == 1) {
                    // We need to disconnect quite aggressively.
                    mHotspot.hotspotDisconnect(false);
                    mSessionReporter.sessionEnded();
                }
                break;
            case 10:
                status = 8;
                break;
            case 11: {
                if (isEvalModeEnabled()) {
                    EvalModeManager.processHotspotAction("LOGIN_NEED_TC_ACCEPT", _ssid, mContext);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    reportPortalConnected(true);
                }

                String mMsgToPass = null;
                String mUrlToPass = null;
                Hotspot.hotspotLog("HotspotService", "LOGIN_NEED_TC_ACCEPT");
                status = 3;
                mLoginRunning = false;

                if (!isSignupComplete(mContext)) {
                    Hotspot.hotspotLog("HotspotService", "Blacklist T&C network before signup is "
                            + "complete");
                    addToBlacklist(ssid, bssid);
                    break;
                }

                // Place the message in a bundle to pass along.
                Bundle b = new Bundle();
                b.putString("ssid", ssid);
                b.putString("bssid", bssid);

                mHandler.post(new Runnable() {
                    public void run() {
                        String mMsg = selectMessage("old_wifi_available_check_notice",
                                "wifi_available_check_notice");
                        Toast.makeText(mContext, mMsg, Toast.LENGTH_LONG).show();
                    }
                });

                String raw_data = _getTC(printable_ssid, bssid);
                if (raw_data != null) {
                    StringTokenizer tok = new StringTokenizer(raw_data, "\u0001");
                    try {
                        mMsgToPass = tok.nextToken();
                        if (tok.hasMoreTokens())
                            mUrlToPass = tok.nextToken();
                        if (mMsgToPass != null)
                            b.putString("msg", mMsgToPass);
                        if (mUrlToPass != null)
                            b.putString("url", mUrlToPass);
                    } catch (NoSuchElementException e) {
                        Hotspot.hotspotLog("HotspotService", "invalid message from DNS: "
                                + raw_data);
                    } catch (Exception e) {
                        Hotspot.hotspotLog("HotspotService", "Exception processing DNS message: "
                                + raw_data + " => " + e.toString());
                    }
                }

                setTCNetwork(ssid, bssid, b, 0);
                Hotspot.hotspotLog("HotspotService",
                        "Calling postServiceNotification with bundle " + b);
                int ma_id = ResourceHelper.getId(mContext, "terms_icon");
                String ma_msg = selectMessage("old_hotspot_tc_notification",
                        "hotspot_tc_notification");
                hnm.displayTCNotification(ma_msg, _ssid.toString(), ma_id, b);

                if (isInBlacklist(_ssid)) {
                    int wnc_icon = ResourceHelper.getId(mContext, "status_offline");
                    String wnc_message = ResourceHelper.getString(mContext, "wifi_not_connected");
                    postServiceNotification(wnc_message, wnc_icon, 0);
                    setCurrentNetwork(null, null);
                    break;
                }
                _disableNetwork(ssid, bssid, true);

            }
                break;
            case 8:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    reportPortalConnected(true);
                }
                mAliveCheckThread = null;
                mAliveCheckHeaders = null;
                HotspotHttp.clearAliveCheckHeaders();
                if (mAliveCheckTimer != null) {
                    mAliveCheckTimer.cancel();
                    mOutstandingThreads.decrementAndGet();
                    mAliveCheckTimer = null;
                }

                WifiInfo wi = mWm.getConnectionInfo();
                if (HotspotRadioControl.isWifiConnected(mContext, wi)) {
                    status = 1;
                    aliveCheckLatency = System.currentTimeMillis() - mAliveCheckStart;
                } else {
                    status = 7;
                }

                if (isCurrentConnectionBlacklisted()) {
                    Hotspot.hotspotLog("HotspotService", "Network is alive - clear its blacklist");
                    deleteFromBlacklist(new SSID(wi), null);
                }

                // Show the logged in notification again once the alive check passed.
                if (ssid != null && status == 1 && getGlobalTCAccepted() && !passiveMode()
                        && mHotspot.hotspotEasywifiNetworkIsEnabled() && autoConnectEnabled()) {
                    boolean alive_in_profile = false;
                    try {
                        if (_ssid != null) {
                            ScanEntry alive_se = sl.entry(_ssid, bssid);
                            if (alive_se != null) {
                                alive_in_profile = alive_se.isManaged();
                            } else {
                                alive_in_profile = isInProfileDb(ssid, bssid);
                            }
                        }
                    } catch (SecurityUnknownException e) {
                        Hotspot.hotspotLog("HotspotService", "Failed to get security info for "
                                + printable_ssid);
                    }

                    String alive_full_message = ResourceHelper.getString(mContext, "wifi_logged_in");
                    String alive_suffix = null;
                    int alive_icon;
                    if (alive_in_profile) {
                        alive_suffix = ResourceHelper.getString(mContext, "wifi_logged_in_cvn_suffix");
                        alive_icon = ResourceHelper.getId(mContext, "status_full_moon");
                    } else {
                        if (printable_ssid == null || printable_ssid.isEmpty()) {
                            alive_suffix = ResourceHelper.getString(mContext,
                                    "wifi_logged_in_non_cvn_suffix");
                        } else {
                            alive_suffix = printable_ssid;
                        }
                        alive_icon = ResourceHelper.getId(mContext, "status_online");
                    }
                    alive_full_message = String.format(alive_full_message, alive_suffix);

                    postServiceNotification(alive_full_message, alive_icon, 2);
                }

                try {
                    mAnalytics.eventsSent();
                } catch (Exception e) {
                    Hotspot.hotspotLog("HotspotService", 6, "Reflection failed for analytics ");
                }
                break;
            case 9:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    reportPortalConnected(true);
                }
                mAliveCheckThread = null;
                if (mAliveCheckTimer != null) {
                    mAliveCheckTimer.cancel();
                    mOutstandingThreads.decrementAndGet();
                    mAliveCheckTimer = null;
                }

                status = 3;
                if (!mDisconnectOccurred) {
                    if (HotspotRadioControl.isWifiConnected(mContext, null)) {
                        if (!bypassBlacklist()) {
                            addToBlacklist(ssid, bssid);
                            Hotspot.hotspotLog("HotspotService",
                                    "Adding to blacklist as disconnect occured (TEST_FAILED)");
                        }
                    }
                }

                if (!mDoingPassiveModeReport) {
                }
                break;
            default:
                break;
            }

            Intent i = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
            i.putExtra("periodic", mDoingPeriodicAliveCheck);
            // if we're cleanly connected to the network then
            // cancel any re-connect that we had regarding the
            // unblocking the screen.
            if (status == 1) {
                mOftSeenStore.setLastConnected(ssid, bssid);

                if (mHotspotRadioControl.isRadioControlScreenLockingEnabled()
                        && mHotspotRadioControl.remainingScreenUnlockScans() != -1) {
                    Hotspot.hotspotLog("HotspotService",
                            "X-Radio Cancelling screen unlock timeout scan sequence");
                    mHotspotRadioControl
                            .setRemainingScreenUnlockScans(-1);
                }

                boolean doExternalTrigger = false;
                if (mHotspotRadioControl.remainingExternalTriggerScans() != -1) {
                    doExternalTrigger = true;
                }
                if (doExternalTrigger == true) {
                    Hotspot.hotspotLog("HotspotService",
                            "X-Radio Cancelling external trigger timeout scan sequence");
                    mHotspotRadioControl
                            .setRemainingExternalTriggerScans(-1);
                    if (HotspotRadioControl.getExternalTriggerNeedsConnectingResponse()) {
                        /*
                         * We've been asked to re-connect to the access point, well it's all done so reset our responses.
                         */
                        HotspotRadioControl.setExternalTriggerNeedsScanningResponse(false);
                        HotspotRadioControl.setExternalTriggerNeedsConnectingResponse(false);
                    }
                }
                /*
                 * Check if we need to do a WiFi calling sequence?
                 */
                if (mDoingPeriodicAliveCheck == false) {
                    /*
                     * Only do the WiFi calling sequence when we aren't doing a periodic alive.
                     */
                    i.putExtra("doWiFiCallingSequence", true);
                    i.putExtra("external",
                            doExternalTrigger);
                }

                if (mHotspotPolicy
                        .getValueBoolean("wifi-control-use-connection-timeout-at-power-connect-disconnect")
                        && mHotspotRadioControl.remainingPowerDisconnectScans() != -1) {
                    Hotspot.hotspotLog("HotspotService",
                            "X-Radio Cancelling power disconnected timeout scan sequence");
                    mHotspotRadioControl
                            .setRemainingPowerDisconnectScans(-1);
                }

                if (mHotspotRadioControl.remainingRadioControlScans() != -1) {
                    Hotspot.hotspotLog("HotspotService",
                            "X-Radio Cancelling timeout scan sequence");
                    mHotspotRadioControl.cancelRadioControlScans();
                }
            }
            if (newstate == 8 || newstate == 9)
                mDoingPassiveModeReport = false;

            setCurrentStatus(status);

            boolean isManaged = false;
            if (mCurrentSsid != null && mCurrentBssid != null) {
                try {
                    /*
                     * We know the state the SSID is in now so we know it's security - call this just in case it isn't available.
                     */
                    ScanEntry se2 = sl.entry(new SSID(mCurrentSsid, mCurrentBssid));
                    if (se2 != null) {
                        isManaged = se2.isManaged();
                    } else {
                        isManaged = isInProfileDb(mCurrentSsid, mCurrentBssid);
                    }

                } catch (SecurityUnknownException e) {
                    /*
                     * All we are trying to do here is generate a sticky broadcast message anyway so we don't really care if we can't get the security.
                     */
                }
            }

            if (mDoingPeriodicAliveCheck == false && (isManaged == true)
                    && ((newstate == 4) || (newstate == 3))) {
                /*
                 * Let's use this access point to get some QoS results.
                 */
                Hotspot.hotspotLog("HotspotService", "scheduling periodic (active) QoS");
                activeQosTest();
            }

            i.putExtra("status", status);
            i.putExtra("manualconnect", manualConnect());
            i.putExtra("passive", passiveMode());
            if (mCurrentSsid != null) {
                i.putExtra("ssid", mCurrentSsid);
            }
            if (mCurrentBssid != null) {
                i.putExtra("bssid", mCurrentBssid);
            }

            if (mCurrentSsid != null && mCurrentBssid != null
                    && (newstate == 4 || newstate == 3)) {
                i.putExtra("cvn", isManaged);
            }
            if (aliveCheckLatency > -1) {
                i.putExtra("alivelatency", aliveCheckLatency);
            }

            if (status == 1) {
                mOftSeenStore.setLastConnected(ssid, bssid);
            }
            mContext.sendStickyBroadcast(i);
            Hotspot.hotspotLog("HotspotService", "Hotspot Status: " + i);

            // Need to be careful about alive checks in the NO_ACCOUNT state, but
            // for now this is better than what we had.
            if (newstate == 4 || newstate == 3
                    || newstate == 11 || newstate == 1) {
                mDoingPeriodicAliveCheck = false;
            }

            verifyProfileDb();
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService",
                    "Exception in handleHotspotState: " + e.toString());
            Hotspot.hotspotLogStackTrace("HotspotService", e);
            // Changin state to default on exception case
            if (newstate != 0 && mCurrentStatus == 0)
                setCurrentStatus(-1);
        } finally {
            if (newstate != 0 && newstate != 6
                    && newstate != 10) {
                try {
                    mOutstandingThreads.decrementAndGet();
                    checkServiceThread();
                    signalWaitObject();
                } catch (Exception e) {
                    Hotspot.hotspotLogStackTrace("HotspotService", e);
                }
            }
        }
    }

}
