package com.ixvirio.hotspot;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {

    private static Context mContext = null;
    private static HotspotService mServiceContext = null;

    private Hotspot mHotspot = null;
    private HotspotConnectionHistory mHotspotConnectionHistory = null;
    private HotspotScheduler mHotspotScheduler = null;
    private HotspotRadioControl mHotspotRadioControl = null;
    private VpnControllerPwf mVpnControllerPwf = null;
    private WiFiManager mWm = null;
    private LocationManager mLm = null;
    private AtomicBoolean mProfileUpdateRunning = new AtomicBoolean(false);
    private HotspotStatistics mHotspotStatistics = null;
    private IntelligentNetworkManager mIntelligentNetworkManager = null;
    private HysteresisHelper mWifiConnectivityOverride = null;
    private HotspotQoE.WifiQoEOverride mWifiQoEOverride = null;
    private HotspotQoE mHotspotQoE = null;
    private AtomicInteger mOutstandingThreads = new AtomicInteger(0);

    /*
     * Current connection state and tcnetwork state
     */
    private String mCurrentSsid = null;
    private String mCurrentBssid = null;
    private String mTCSsid = null;
    private String mTCBssid = null;

    /*
     * Thread and flag for auto-signup
     */
    private Thread mAutoSignupThread = null;
    private boolean mRegistrationResultPending = false;

    /** flag to indicate a periodic alive check is running */
    public boolean mDoingPeriodicAliveCheck = false;

    /** Analytics */
    private HotspotAnalytics mAnalytics = null;
    private AnalyticsReporter mAnalyticsReporter = null;
    private HotspotSessionReporter mSessionReporter;

    /* policy stuff */
    private HotspotPolicy mHotspotPolicy = null;
    private HashMap<String, String> mAliveCheckHeaders = null;

    /* locationListener */
    private LocationListener mLocListener;

    public static HotspotService getInstance() {
        return mServiceContext;
    }

    public Hotspot getHotspot() {
        return mHotspot;
    }

    public HotspotPolicy getHotspotPolicy() {
        return mHotspotPolicy;
    }

    public HotspotAnalytics getHotspotAnalytics() {
        // The analytics object is created on first use, from the static instance rather than this.
        if (mAnalytics == null) {
            mAnalytics = HotspotUtil.selectHotspotAnalytics(getInstance());
        }

        return mAnalytics;
    }

    public AnalyticsReporter getAnalyticsReporter() {
        return mAnalyticsReporter;
    }

    public AtomicInteger getOutstandingThreads() {
        return mOutstandingThreads;
    }

    public WiFiManager getWiFiManager() {
        // selectWiFiManager is synchronized and checks mWm again, so concurrent first callers
        // select only once. The result can still be null.
        if (mWm == null) {
            selectWiFiManager();
        }
        return mWm;
    }

    public HotspotScheduler getHotspotScheduler() {
        return mHotspotScheduler;
    }

    public HotspotSessionReporter getHotspotSessionReporter() {
        return mSessionReporter;
    }

    public final Context getContext() {
        return mContext;
    }

    public HashMap<String,String> getAliveCheckHeaders() {
        return mAliveCheckHeaders;
    }

    public void setAliveCheckHeaders(HashMap<String,String> aliveCheckHeaders) {
        mAliveCheckHeaders = aliveCheckHeaders;
    }

    public Looper getServiceLooper() {
        return getMainLooper();
    }

    public LocationManager getLocationManager(){
        return mLm;

    }

    public LocationListener getLocationListener() {
        return mLocListener;
    }

    public HotspotRadioControl getHotspotRadioControl() {
        return mHotspotRadioControl;
    }

    public VpnControllerPwf getVpnPwfController() {
        return mVpnControllerPwf;
    }

    public HotspotConnectionHistory getHotspotConnectionHistory() {
        return mHotspotConnectionHistory;
    }

    public IntelligentNetworkManager getIntelligentNetworkManager() {
        return mIntelligentNetworkManager;
    }

    public HotspotQoE getHotspotQoE() {
        return mHotspotQoE;
    }

    public HotspotQoE.WifiQoEOverride getWifiQoEOverride() {
        return mWifiQoEOverride;
    }

    public HysteresisHelper getWifiConnectivityOverride() {
        return mWifiConnectivityOverride;
    }

    public String getAliveServiceUrl() {
        String domain = ResourceHelper.getString(mContext, "DEVAPI");
        return (domain == null) ? null : "http://alive." + domain + "/";
    }

    public String getCurrentBssid() {
        return mCurrentBssid;
    }

    public String getCurrentSsid() {
        return mCurrentSsid;
    }

    public HotspotStatistics getHotspotStatistics() {
        return mHotspotStatistics;
    }

    public String getLogFileName() {
        // Only spaces are replaced, so "My App" becomes "my_app.txt".
        String filename = ResourceHelper.getString(mContext, "app_name").toLowerCase().replace(" ", "_") + ".txt";
        return filename;
    }

    public void setHotspotServiceCreationTime(long ts) {
        // Both values live in the "hotspotservice" preferences in private mode. commit() writes
        // synchronously, and the getters return 0 before the first write.
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong("hotspot-service-creation-time", ts);
        prefedit.commit();
    }

    public long getHotspotServiceCreationTime() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", 0);
        return prefs.getLong("hotspot-service-creation-time", 0);
    }

    public void setHotspotServiceAccumulatedWaitTime(long ts) {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", 0);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong("hotspot-service-accumulated-wait-time", ts);
        prefedit.commit();
    }

    public long getHotspotServiceAccumulatedWaitTime() {
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", 0);
        return prefs.getLong("hotspot-service-accumulated-wait-time", 0);
    }

    /**
     * Schedule the stats update, throughput test, HND and service health
     * check tasks when auto-connect is enabled.
     */
    private void bootStrapSchedulerTasks() {

        // Nothing is scheduled unless auto-connect is enabled. A task whose next time is
        // INVALID_SCHEDULE_TIME is left unscheduled.
        if (autoConnectEnabled()) {

            HotspotScheduler.HotspotSchedulableTask task = new HotspotStatsUpdateTask(this);
            if (task != null) {
                long scheduleTime = task.getNextScheduleTime();
                if (scheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
                    HotspotScheduler.HotspotSchedulerItem item = task.getSchedulerItem();
                    mHotspotScheduler.rescheduleItem(item, scheduleTime);
                    Hotspot.hotspotLog("HotspotService", "bootStrapSchedulerTasks scheduling " + task.getType() + " for " + item.getScheduledTime());
                }
            }

            // The throughput test is scheduled by the statistics object, not directly on the
            // scheduler.
            if (mHotspotPolicy.getValueBoolean("network-throughput-test-enabled")){
                mHotspotStatistics.scheduleThroughputTest();
            }

            task = new HotspotHNDTask(this);
            if (task != null) {
                long scheduleTime = task.getNextScheduleTime();
                if (scheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
                    HotspotScheduler.HotspotSchedulerItem item = task.getSchedulerItem();
                    mHotspotScheduler.rescheduleItem(item, scheduleTime);
                    Hotspot.hotspotLog("HotspotService", "bootStrapSchedulerTasks scheduling " + task.getType() + " for " + item.getScheduledTime());
                }
            }

            task = new ServiceHealthCheckTask(this);
            if (task != null) {
                long scheduleTime = task.getNextScheduleTime();
                if (scheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
                    HotspotScheduler.HotspotSchedulerItem item = task.getSchedulerItem();
                    mHotspotScheduler.rescheduleItem(item, scheduleTime);
                    Hotspot.hotspotLog("HotspotService", "bootStrapSchedulerTasks scheduling " + task.getType() + " for " + item.getScheduledTime());
                }
            }
        }
    }

    private void doStatsUpdate() {
        /*
         * We record here the connection security type
         */
        try {
            // If the security type cannot be determined, the counters are not updated either.
            boolean secure = isCurrentConnectionSecure();
            mSessionReporter.setSecurityType(secure);
            mSessionReporter.getUpdatedCounterValues(false);
        }
        catch (SecurityUnknownException e) {
            Hotspot.hotspotLog("HotspotService", "Failed to get security type for current network; skipping");
        }
    }

    public void runSchedulerNow() {
        runSchedulerNow(false);
    }

    /**
     * Run the scheduler now in this thread
     */
    public void runSchedulerNow(boolean forceScanProcessing) {
        // This does nothing unless the global T&C are accepted and the scheduler is idle. The run
        // times are updated before the queue is evaluated.
        if (getGlobalTCAccepted() && !mHotspotScheduler.isRunning()) {
            Hotspot.hotspotLog("HotspotService", "Running the scheduler now");
            mHotspotScheduler.setPreviousSchedulerRunTime();
            mHotspotScheduler.setNextSchedulerRunTime();
            // The scan task is rescheduled to now, so it is due in the evaluation just below.
            if (forceScanProcessing) {
                HotspotScanListTask scantask = new HotspotScanListTask(this);
                long now = System.currentTimeMillis();
                HotspotScheduler.HotspotSchedulerItem item = scantask.getSchedulerItem();
                mHotspotScheduler.rescheduleItem(item, now);
            }
            mHotspotScheduler.evaluateTaskQueue();
            // The alarm is set after evaluation, so it reflects the queue as this run left it.
            setSchedulerAlarm();
        }
    }

    /*
     * Select the wifiManager if not already set.
     */
    private synchronized boolean selectWiFiManager() {
        // The result is true when mWm was already set, and false only if both lookups fail.
        boolean rc = true;
        if (mWm != null) {
            Hotspot.hotspotLog("HotspotService", "wifi manager already set");
        }
        else {
            // The reflection lookup is tried again once after the Android wifi service is queried.
            // The Android WifiManager is only logged and is never stored in mWm.
            mWm = HotspotRadioControl.selectWiFiManager(mContext);

            if (mWm == null) {
                // Check the android wifi service, then try the reflection lookup once more.
                Hotspot.hotspotLog("HotspotService", "Could not get WiFi Manager via reflection - checking via android api");
                Object wObj = getSystemService(Context.WIFI_SERVICE);
                if (wObj != null) {
                    WifiManager wmgr = (WifiManager) wObj;

                    Hotspot.hotspotLog("HotspotService", 4, "wifi state is :" + wmgr.getWifiState());
                    Hotspot.hotspotLog("HotspotService", 4, "not using real wifi manager - will probably die horridly now" +
                            " - but will give refection one more chance");
                    mWm = HotspotRadioControl.selectWiFiManager(mContext);
                } else {
                    Hotspot.hotspotLog("HotspotService", "There really is no WiFi Manager");
                }
            }

            if (mWm == null) {
                rc = false;
            }
        }
        return rc;
    }

    /*
     * Get hotspot profile for ssid provided
     */
    private HotspotProfile getProfile(HotspotDB db, SSID ssid, boolean secure) {

        boolean isBlacklisted = false;
        // Statically blacklisted SSIDs never reach the database, and null is returned for them.
        isBlacklisted = HotspotUtil.isStaticallyBlacklisted(mContext, ssid.toString());

        if (isBlacklisted) {
            return null;
        }
        return db.getProfile(ssid, secure);
    }

    /*
     * Open hotspot profile database (helper)
     */
    private synchronized HotspotDB openHotspotDB(boolean forceRebuild) {
        // Exceptions from dbOpen propagate from here. The public overload below catches them and
        // returns null.
        HotspotDB db = new HotspotDB(mContext, forceRebuild);

        if (forceRebuild) {
            db.dbOpen(0);
        } else {
            db.dbOpen();
        }

        return db;
    }

    /*
     * Open hotspot profile database (helper)
     */
    private HotspotDB openHotspotDB() {
        return openHotspotDB(false);
    }

    /*
     * Open hotspot profile database
     * This function returns NULL if opening the database fails
     * Use this function if you want to handle errors
     */
    public synchronized HotspotDB openHotspotDB(boolean forceRebuild, boolean writeableDB) {
        HotspotDB db = new HotspotDB(mContext, forceRebuild);

        try {
            // A rebuild always uses the dbOpen(0) path, even when writeableDB is false.
            if (writeableDB || forceRebuild) {
                db.dbOpen(0);
            } else {
                db.dbOpen();
            }
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "openHotspotDB: " + e.toString());
            db = null;
        }

        return db;
    }

    /*
     * If using downloaded profile database, ensure it is present
     */
    public void verifyProfileDb() {
        Hotspot.hotspotLog("HotspotService", "verifyProfileDb()");
        // The database object is only queried here, never opened.
        HotspotDB db = new HotspotDB(this);

        if (db.usingExternal() && !HotspotDB.isExternalDbAvailable(mContext)) {
            repairDb(db);
        }
    }

    /*
     * Try and repair a database which seems broken
     */
    public void repairDb(HotspotDB db) {

        if (db == null) {
            Hotspot.hotspotLog("HotspotService", "NULL database passed to repair; ignoring");
            return;
        }

        Hotspot.hotspotLog("HotspotService", "repairDb()");
        /*
         * Don't touch the database if the initial one is corrupt, if it is
         * currently downloading, or if the external one is not available.
         */
        if (db.initialDbCorrupt()) {
            return;
        }
        if (HotspotDB.isDownloadingProfileDB()) {
            return;
        }
        if (db.usingExternal() && !HotspotDB.isExternalDbAvailable(mContext)) {
            return;
        }

        // mProfileUpdateRunning is reset in the finally below whatever the outcome, so a failed
        // repair never blocks later profile updates.
        if (acquireProfileUpdateLock()) {
            try {
                Hotspot.hotspotLog("HotspotService", "Profile database corrupt/missing, rebuilding");
                // The handle is closed before the backup restore, delete or rebuild touches the
                // database files. It is replaced by the handle opened below.
                db.dbClose();

                if (db.usingExternal()) {
                    // If the backup cannot be restored, the external file is deleted. The plain
                    // open that follows then works on whatever remains.
                    if (!HotspotDB.restoreBackup(mContext)) {
                        HotspotDB.deleteExternalDb(mContext);
                    }

                    db = openHotspotDB();
                }
                else {
                    db = openHotspotDB(true); // Rebuild DB and open
                }

                // Errors are cleared, an update check runs and the scan list's managed flags are
                // refreshed, all against the rebuilt database.
                db.clearErrors(); // Clear errors

                doDbUpdateCheck();
                ScanList sl = getScanList();
                sl.updateManagedFlags();
            } catch (Throwable t) {
                Hotspot.hotspotLog("HotspotService", "Throwable setting up initial db: " + t.toString());
                Hotspot.hotspotLogStackTrace("HotspotService", t);
                /*
                 * Here, we just swallow it.
                 */
            } finally {
                mProfileUpdateRunning.set(false);
            }
        }
        else {
            Hotspot.hotspotLog("HotspotService", "Failed to acquire lock on profileDb - assume it is being updated0");
        }
    }

    /*
     * Log into a hotspot
     */
    private boolean doHotspotLogin() {
        boolean rc = true;
        Date now = new Date();


        Hotspot.hotspotLog("HotspotService", String.format("doHotspotLogin @ %s", now.toString()));
        // Nothing happens and false is returned until the global T&C have been accepted.
        if (!getGlobalTCAccepted()) {
            Hotspot.hotspotLog("HotspotService", String.format("Need to Accept Global TC"));
            return false;
        }

        WifiInfo inf = mWm.getConnectionInfo();
        // A null SSID or BSSID makes the result false without attempting login.
        if ((inf.getSSID() == null) || (inf.getBSSID() == null) ) {
            Hotspot.hotspotLog("HotspotService", "Not doing login for null ssid or bssid");
            rc = false;
        } else {
            SSID ssid = new SSID(inf);


            // A pending T&C network blocks login only while we are back on the same SSID and that
            // network is still in the scan list. Otherwise the pending entry is dropped: it is
            // taken off the blacklist and the T&C state is cleared.
            if ((mTCSsid != null) && (mTCBssid != null)) {
                ScanList sl = getScanList();
                SSID tc = new SSID(mTCSsid, mTCBssid);
                // Only the SSID is compared here. The BSSID takes part only through the scan-list
                // lookup.
                if (ssid.getString().equals(mTCSsid)
                        && sl.isInScanList(tc)) {
                    Hotspot.hotspotLog("HotspotService", "Not doing login for reconnect to T&C network - wait for acceptance");
                    return false;
                }
                deleteFromBlacklist(mTCSsid, mTCBssid);
                setTCNetwork(null, null, null, 0);
            }

            /*
             * Handle the aggregate report before changing the connection status!
             */
            if (handleAggregateReport()) {
            	hotspotAggregateReport();
            }


            /*
             * Mark session as terminated if we have reconnected!
             * However, don't record it when rechecking if still in portal..
             */
            if (!mDoingPeriodicAliveCheck) {
                mHotspot.hotspotDisconnect(false);
                mSessionReporter.sessionEnded();

                boolean secure = false;
                try {
                    // If the security type is unknown, the new session is recorded as not secure.
                    secure = isCurrentConnectionSecure();
                }
                catch (SecurityUnknownException e) {
                    Hotspot.hotspotLog("HotspotService", "Failed to get security type for report");
                }
                // Session start is in seconds: 1700000000123 ms gives 1700000000.
                mSessionReporter.updateSessionStartValues(
                        System.currentTimeMillis() / 1000, ssid, secure, false, isMobile4G(mContext));
            }

            /*
             * Send in alive check headers here for reporting
             */
            HotspotHttp.clearAliveCheckHeaders();
            if (mAliveCheckHeaders != null) {
                for (Map.Entry<String,String> e : mAliveCheckHeaders.entrySet()) {
                    HotspotHttp.addAliveCheckHeader(e.getKey(), e.getValue());
                }
            }

            Hotspot.hotspotLog("HotspotService", "mDoingPeriodicAliveCheck = " + mDoingPeriodicAliveCheck);

            /*
             * Send in upload for switch reports, only of we are not doing periodic alive check.
             */
            if (!mDoingPeriodicAliveCheck) {
                // get the switch reporter
                SwitchReporter swr = mIntelligentNetworkManager.switchReporter();

                // check if there is a switch report present for Mobile and Wi-Fi.
                if (!swr.switchToLtePresent()) {
                    // if missing add it
                    swr.recordEvent(SwitchReporter.Switch.TO_MOBILE, SwitchReporter.Reason.OS_DISCONNECT); }

                if (!swr.switchToWifiPresent()) {
                    // if missing add it
                    swr.recordEvent(SwitchReporter.Switch.TO_WIFI, SwitchReporter.Reason.RECONNECT);
                }

                // get the switches
                String switchReportL = swr.getLastReportLte();
                String switchReportW = swr.getLastReportWiFi();

                // apply them if they exist
                if (switchReportL != null && !switchReportL.isEmpty()) {
                   HotspotHttp.addAliveCheckHeader("X-DS-SWITCHM", switchReportL);
                }
                if (switchReportW != null && !switchReportW.isEmpty()) {
                    HotspotHttp.addAliveCheckHeader("X-DS-SWITCHW", switchReportW);
                }
            }

            /*
             * Provide roaming status always!
             */
            HotspotHttp.addAliveCheckHeader("X-DS-ROAMING", getRoaming(mContext) ? "1" : "0");

            /*
             * Provide LTE quality information, if on an LTE network
             */
            if (HotspotRadioControl.isLTENetwork()) {
                String qual = mHotspotQoE.buildLteQualityString();
                if (qual != null)
                    HotspotHttp.addAliveCheckHeader("X-DS-LTE", qual);
            }

            // This must stay last: it uses the alive-check headers assembled above.
            mHotspot.hotspotLogin(inf);
        }
        return rc;
    }

    private void handleNumberUpgrade() {
        SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", 0);
        String savedpn = sp.getString("phonenumber", null);
        // A stored plaintext number is dropped. Its hash is kept only if it matches the current
        // number, and both changes go out in one commit.
        if (savedpn != null) {
            String currentpn = getPhoneNumber(mContext);
            SharedPreferences.Editor spe = saveString("phonenumber", null, null, false);
            if ((currentpn != null) && (currentpn.equals(savedpn))) {
                saveString("pnhash", HotspotUtil.md5(currentpn), spe, false);
            }
            spe.commit();
        }
    }

    /**
     * The result is always false in airplane mode. Otherwise it is true when the hash is new or
     * differs, and true when neither hash exists but signup is incomplete. A new or differing hash
     * is stored as a side effect.
     */
    private boolean hasNumberChanged() {
        boolean rc = false;
        if (!HotspotRadioControl.isAirplaneMode(mContext)) {
            /* Switch to hashed phone number if present */
            handleNumberUpgrade();
            SharedPreferences sp = getSharedPreferences("hotspotservice", 0);
            String savedpn = sp.getString("pnhash", null);
            String currentpn = HotspotUtil.md5(getPhoneNumber(mContext));

            // Both are null on a device with no number. Only an incomplete signup counts as a
            // change then.
            if ((savedpn == null) && (currentpn == null)) {
                /* No saved phone number, no current phone number. */
                if (!isSignupComplete(mContext)) {
                    rc = true;
                } else {
                    rc = false;
                }
            }
            else if ((savedpn != null) && (currentpn == null)) {
                /* Saved phone number, no current phone number. */
                rc = false;
            }
            else if ((savedpn == null) && (currentpn != null)) {
                /* No saved phone number, but a current phone number. */
                /* Save currentpn */
                SharedPreferences.Editor spe = sp.edit();
                spe.putString("pnhash", currentpn);
                spe.commit();
                rc = true;
            }
            else if (savedpn.equals(currentpn)) {
                /* Saved phone number equals current phone number. */
                rc = false;
            }
            else {
                /* Saved phone number but is not equal to current phone number. */
                /* Save currentpn */
                SharedPreferences.Editor spe = sp.edit();
                spe.putString("pnhash", currentpn);
                spe.commit();
                rc = true;
            }
        }
        return rc;
    }

    /*
     *    If signup is not complete and auto-signup is enabled, start the
     *    auto-signup thread; otherwise handle a changed cpid.
     */
    synchronized private void checkAutoSignup() {

        // No signup or cpid handling happens in airplane mode.
        if (HotspotRadioControl.isAirplaneMode(mContext)) {
            /* We're in airplane mode. */
            return;
        }

        // Only one auto-signup thread runs at a time, and none starts while a registration result
        // is pending. The cpid check is reached only when no signup is started here.
        if (!isSignupComplete(mContext) && ResourceHelper.getBoolean(mContext, "auto_signup")
                && (mAutoSignupThread == null) && !mRegistrationResultPending) {
            /*
             * Run the signup on its own thread.
             */
            mAutoSignupThread = new Thread() {
                @Override
                public void run() {
                    try {
                        Hotspot.hotspotLog("HotspotService", "Auto-signup started");
                        doAutoSignup();
                        Hotspot.hotspotLog("HotspotService", "Auto-signup completed");
                    } catch (Throwable t) {
                        Hotspot.hotspotLog("HotspotService", "Throwable in auto-signup thread: " + t.toString());
                        Hotspot.hotspotLogStackTrace("HotspotService", t);
                    } finally {
                        /* Regardless of success or failure, clear the flag. */
                        mAutoSignupThread = null;
                        mOutstandingThreads.decrementAndGet();
                        signalWaitObject();
                    }
                }
            };
            // The count goes up before start(). If it went up after, the thread could decrement
            // first and the counter would dip below the true number of running threads.
            mOutstandingThreads.incrementAndGet();
            mAutoSignupThread.start();
        }
        else if (cpidChanged()) {
            handleCpidChange();
        }
    }

    private void reportPortalConnected (boolean userClearedPortal) {
        // This applies only on API levels above 21.
        if (Build.VERSION.SDK_INT > 21) {
            /*
             * Report the default bearer as bad so that the system re-evaluates
             * it and clears the sign in notification.
             */
            Network net = getDefaultBearer();
            if (net != null) {
                Hotspot.hotspotLog("HotspotService", "Post-login attempt to clear sign in notification");
                Hotspot.hotspotLog("HotspotService", "Reporting " + net.toString() + " as bad (to trigger re-evaluation)");
                ConnectivityManager cm =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                cm.reportBadNetwork(net);
                setDefaultBearer(cm, null);
            }
        }
    }

}
