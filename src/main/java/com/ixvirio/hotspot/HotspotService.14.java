package com.ixvirio.hotspot;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.os.Environment;
import android.telephony.TelephonyManager;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

 public class HotspotService extends Service {

     private static Context mContext = null;

     public static String appLogFileName = "";

     private HotspotPolicy mHotspotPolicy = null;

     /** Wifi control class */
     private HotspotRadioControl mHotspotRadioControl = null;

     private WiFiManager mWm = null;

     private IntelligentNetworkManager mIntelligentNetworkManager = null;

     private HotspotQoE mHotspotQoE = null;

     public boolean mEulaNoticeDisplayed = false;

     private String mCurrentSsid = null;
     private String mCurrentBssid = null;

     public boolean mDoingPeriodicAliveCheck = false;

     private Thread mReportThread = null;

     HotspotPostLoginInfo mPostLoginInfo = new HotspotPostLoginInfo();



     /****************************************************************************
     * onCreate initialization methods
     ****************************************************************************/
     /**
      * This is used to restore persistent state saved by the service - for
      * example the current network.
      */
     private void restoreStateOnCreate() {
         try
         {
             // All restore steps share one try, so any exception makes resetState() reset every
             // item, including ones already restored. mHotspotRadioControl must be set before this
             // runs.
             restoreCurrentNetwork();
             restoreTCNetwork();
             mPostLoginInfo.restorePostLoginInfo();
             mHotspotRadioControl.restoreRssiRange();
             HotspotNotificationManager.getInstance().restoreNotificationInfo();
             restoreLocationBssid();
             restoreCurrentStatus();
             restoreClearBlacklist();
         }
         catch(Exception ex)
         {
             Hotspot.hotspotLog("HotspotService", "Exception restoring saved state in onCreate: "+ex.toString());
             resetState();
         }
         
     }

     /**
      * This is used to reset any initial persistent state to default, in the
      * event that there is a problem restoring the state.
      */
     private void resetState() {
         try
         {
             // A single try covers all steps, so an exception stops the remaining resets and
             // leaves the earlier ones applied. It is only logged, never rethrown.
             setCurrentNetwork( (String)null, (String)null );
             mPostLoginInfo = new HotspotPostLoginInfo();
             mHotspotRadioControl.setRssiRange(1, 1);
             HotspotNotificationManager.getInstance().setNotificationInfo(null, 0, 0);
             setLocationBssid(null);
             setBypassBlacklist(false);
             setManualConnect(false);
             mHotspotRadioControl.setRemainingScreenUnlockScans(-1);
             mHotspotRadioControl.setRemainingExternalTriggerScans(-1);
             mHotspotRadioControl.setInitialExternalTriggerScans(-1);
             mHotspotRadioControl.setRemainingPowerDisconnectScans(-1);
             mHotspotRadioControl.setRemainingRadioControlScans(-1);
             mHotspotRadioControl.setWifiEnabledAtPowerEvent(false);
             mHotspotQoE.resetQos();
             setCurrentStatus(-1);
         }
         catch(Exception ex)
         {
             Hotspot.hotspotLog("HotspotService", "Exception resetting state: "+ex.toString());
         }
     }

     /****************************************************************************
      * Configured networks management
      ****************************************************************************/
     /**
      * Handle a credential delete request
      * @param cpid Id of credentials to be deleted
      */
      private void handleCredentialDelete(int cpid) {
          HotspotDB hotspotDB = openHotspotDB(false, true);
          if (hotspotDB != null) {
              try {
                  ArrayList<HotspotProfile> profiles = hotspotDB.getProfilesForCpid(cpid);
                  // A null or empty profile list returns without deleting anything. The finally
                  // block still closes the database.
                  if((profiles == null) || (profiles.size() < 1)) {
                      return;
                  }
                  // Every profile for this cpid is deleted before the matching wifi networks are
                  // removed, using the list read above.
                  hotspotDB.deleteProfile(null, cpid);
                  for (HotspotProfile prof: profiles) {
                      // The second argument is true when the profile carries a PSK or a WEP key.
                      removeNetwork(new SSID(prof.ssid), (prof.psk != null) || (prof.wepkey != null));
                  }
              } catch (Exception e) {
                  Hotspot.hotspotLog("HotspotService", "Exception in handleCredentialDelete: " + e.toString());
              } finally {
                  hotspotDB.dbClose();
              }
          }
      }

    public static String getFailedQosBssid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        return prefs.getString("failed-qos-bssid", null);
    }

    public static void setFailedQosBssid(Context context, String bssid) {
        SharedPreferences prefs = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putString("failed-qos-bssid", bssid);
        // commit() writes synchronously; a null bssid is stored as a null string.
        prefedit.commit();
    }

    /**
     * Checks whether an aggregate report is due. Schedules the first report
     * time if none has been stored yet.
     * @return true if the scheduled report time has been reached
     */
    private boolean handleAggregateReport() {
        boolean reportDue = false;
        // Reports are considered only when not in airplane mode or while wifi is connected, with
        // no report thread running and the global TC state equal to 1.
        if ((!HotspotRadioControl.isAirplaneMode(mContext) || HotspotRadioControl.isWifiConnected(mContext, null))
                && mReportThread == null && getGlobalTCState() == 1) {
            SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            long reportTime = prefs.getLong("next-aggregate-report", 0L);
            if (reportTime == 0L) {
                // A stored 0 means no report is scheduled. This call only schedules one and
                // returns false. For example, the default 86400 s interval puts the report
                // 86,400,000 ms after now.
                reportTime = System.currentTimeMillis() + getReportingInterval(getReportFailures() > 0) * 1000L;
                SharedPreferences.Editor prefedit = prefs.edit();
                prefedit.putLong("next-aggregate-report", reportTime);
                prefedit.commit();
            } else if (reportTime <= System.currentTimeMillis()) {
                // the report is due whatever the CVN setting is
                cvnDisabled();
                reportDue = true;
            }
        }
        return reportDue;
    }

    private void setReportFailures(int value) {
        SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt("report-failures", value);
        spe.commit();
    }

    private int incReportFailures() {
        SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        // The count is read and written in two steps without a lock, so concurrent callers can
        // lose an increment.
        int failures = sp.getInt("report-failures", 0) + 1;
        spe.putInt("report-failures", failures);
        spe.commit();
        return failures;
    }

    private int getReportFailures() {
        SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        return sp.getInt("report-failures", 0);
    }

    /**
     * Get the delay until the next report, in seconds. A failed report is
     * retried after the failure delay until the retry count is used up.
     */
    private long getReportingInterval(boolean failed) {
        int failures = 0;
        if (failed) {
            // Passing true increments the stored failure count as a side effect, so every call
            // with failed set counts as one more failure.
            failures = incReportFailures();
        }
        long delay;
        // Example with the default retries of 10: failure counts 1 to 10 give the 300 s failure
        // delay. The 11th failure fails the test (11 < 11), so it falls back to the normal
        // interval and resets the count to 0.
        if (failed && failures < mHotspotPolicy.getValueInteger("reporting-retries", 10) + 1) {
            delay = mHotspotPolicy.getValueInteger("reporting-failure-delay", 300);
        } else {
            delay = mHotspotPolicy.getValueInteger("reporting-interval", 86400);
            setReportFailures(0);
        }
        // longer than 30 days is not accepted
        if (delay > 2592000L) {
            delay = mHotspotPolicy.getValueInteger("reporting-failure-delay", 300);
        }
        return delay;
    }

    int getNumNetworks(boolean secure) {
        int count = 0;
        // A null list of configured networks counts as zero.
        List<WifiConfiguration> networks = mWm.getConfiguredNetworks();
        if (networks != null) {
            for (WifiConfiguration cfg : networks) {
                if (isSecureConfiguration(cfg) == secure) {
                    count++;
                }
            }
        }
        return count;
    }

    public void printCommaSeparatedLTEStats() {
        // Logs only on LTE with a non-empty current SSID. Stats are logged for open networks, or
        // for secure ones during a periodic alive check.
        if (mIntelligentNetworkManager != null && HotspotRadioControl.isLTENetwork() && mCurrentSsid != null
                && mCurrentSsid.length() != 0) {
            boolean secure = false;
            try {
                // If the security can't be determined, the network is treated as not secure and
                // the stats are logged.
                secure = isSecure(mCurrentSsid, mCurrentBssid);
            } catch (SecurityUnknownException e) {
            }
            if (!secure || mDoingPeriodicAliveCheck) {
                int lteCqi = LteStrengthMonitor.getLteCqi();
                int lteRsrp = LteStrengthMonitor.getLteRsrp();
                int lteRsrq = LteStrengthMonitor.getLteRsrq();
                double lteRssnr = LteStrengthMonitor.getLteRssnr();
                int lteRssi = LteStrengthMonitor.getLteRssi();
                int asuLevel = LteStrengthMonitor.getLteAsuLevel();
                // LTE RSRP in dBm is ASU minus 140; for example, ASU 50 gives -90 dBm.
                int calcRsrp = asuLevel - 140;
                int calcCqi = LteStrengthMonitor.getCalculatedLteCqi();
                double filtCqi = LteStrengthMonitor.getFilteredLteCqi();
                double filtRsrq = LteStrengthMonitor.getFilteredLteRsrq();
                Hotspot.hotspotLog("LTE-Diagnostics", "CQI," + lteCqi + ",RSRP," + lteRsrp + ",RSRQ," + lteRsrq
                        + ",RSSNR," + lteRssnr + ",RSSI," + lteRssi + ",calcRSRP," + calcRsrp + ",calcCQI," + calcCqi
                        + ",filtCQI," + filtCqi + ",filtRSRQ," + filtRsrq);
            }
        }
    }

    private int removeNetwork(WifiConfiguration cfg) {
        return removeNetwork(cfg, false);
    }

    private int removeNetwork(WifiConfiguration cfg, boolean logQoe) {
        // Logs before removal. With logQoe set, the current wifi QoS score is included. The result
        // of mWm.removeNetwork is passed through.
        Hotspot.hotspotLog("HotspotService", "Removed network netId = " + cfg.networkId + " ssid = " + cfg.SSID
                + (logQoe ? " QoE: " + HotspotQoE.getCurrentQosScore("wifi") : ""));
        return mWm.removeNetwork(cfg.networkId);
    }

    /****************************************************************************
     * Log file methods
     ****************************************************************************/
    private String atSDRoot(String fileName) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + fileName;
    }

    void moveLogInSDRoot(String fromName, String toName) {
        File from = new File(atSDRoot(fromName));
        File to = new File(atSDRoot(toName));
        // Only moves when the target name is free, so an existing archive is never overwritten.
        if (from.exists() && !to.exists()) {
            if (from.renameTo(to)) {
                from.delete();
            }
        }
    }

    /**
     * On a version change, keeps the old logs under a time stamped name.
     */
    void initLog() {
        String lastVersion = getLastVersion();
        // An empty stored version, as on first run, counts as a version change.
        if (lastVersion.isEmpty() || !lastVersion.equals(Hotspot.nativeHotspotVersion())) {
            long timestamp = System.currentTimeMillis() / 1000L;
            String suffix = "_" + timestamp + ".txt";
            // The old name is archived before convertLogFileName() sets the new one. replace()
            // changes every ".txt" in the name. A name without ".txt" maps to itself, so the
            // target exists and nothing is moved.
            moveLogInSDRoot(getLogFileName(), getLogFileName().replace(".txt", suffix));
            moveLogInSDRoot("ds_eval_mode.txt", "ds_eval_mode.txt".replace(".txt", suffix));
            setLastVersion(Hotspot.nativeHotspotVersion());
        }
        convertLogFileName();
    }

    protected void convertLogFileName() {
        String app = ResourceHelper.getString(mContext, "app_name");
        String logName;
        if (app != null) {
            // For example, "My App" becomes "my_app". toLowerCase() uses the default locale.
            logName = app.toLowerCase().replace(" ", "_");
        } else {
            logName = "error_in_config";
        }
        setLogFileName(logName);
        Hotspot.hotspotLog("HotspotService", "convertLogFileName: normal log file name: " + logName);
    }

    public void setLogFileName(String logFilename) {
        // The native layer gets the name before the static field is updated.
        Hotspot.nativeHotspotSetLogFileName(logFilename);
        appLogFileName = logFilename;
        Hotspot.hotspotLog("HotspotService", "setLogFileName: " + logFilename);
    }

    void setLastVersion(String version) {
        putShared("LAST_VERSION", version);
    }

    String getLastVersion() {
        return getShared("LAST_VERSION","");
    }

    protected boolean isInProfileDbAlt(SSID ssid, String bssid) {
        boolean ret = false;
        try {
            ret = isInProfileDb(ssid, bssid);
        } catch (SecurityUnknownException ex) {
            // When the security is unknown, the check is retried only for the current SSID and
            // BSSID, using the security of the live connection. Any other network reports false.
            // bssid must not be null here.
            if (ssid.equals(mCurrentSsid) && bssid.equals(mCurrentBssid)) {
                try {
                    boolean secure = isCurrentConnectionSecure();
                    ret = isInProfileDb(ssid, secure);
                } catch (SecurityUnknownException e) {
                    Hotspot.hotspotLog("HotspotService", "isInProfileDbAlt @ CVN check - Failed to get security info for " + ssid.toString());
                }
            } else {
                Hotspot.hotspotLog("HotspotService", "isInProfileDbAlt @ CVN check - not current network " + ssid.toString());
            }
        }
        return ret;
    }

    /**
     * Check whether the active network is a mobile LTE network
     * @return true if the active network is mobile LTE
     */
    public boolean isMobile4G(Context context) {
        boolean isMobile4G = false;
        ConnectivityManager cMgr = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo active = cMgr.getActiveNetworkInfo();

        if (active != null) {
            // Only a mobile network with the LTE subtype counts; no active network gives false.
            if ((active.getType() == ConnectivityManager.TYPE_MOBILE) &&
                (active.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE))
                isMobile4G = true;
        }
        return isMobile4G;
    }

    /****************************************************************************
     * Shared preference access
     ****************************************************************************/
    public long getShared(final String key, final long defaultVal) {
        // Every accessor here uses the "hotspotservice" file, which is also used by the report and
        // QoS helpers above.
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        return sp.getLong(key, defaultVal);
    }

    public boolean getShared(final String key, final boolean defaultVal) {
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        return sp.getBoolean(key, defaultVal);
    }

    public String getShared(final String key, final String defaultVal) {
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        return sp.getString(key, defaultVal);
    }

    public void putShared(final String key, final long value) {
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putLong(key, value);
        spe.commit();
    }

    public SharedPreferences.Editor putShared(final String key, final boolean value) {
        return putShared(key, value, null, true);
    }

    /**
     * With spe0 given, the value goes into the caller's editor. If commitNow is true, the editor
     * is committed and null is returned. Otherwise the editor is returned uncommitted for
     * batching, and the caller must commit it.
     */
    public SharedPreferences.Editor putShared(final String key, final boolean value, SharedPreferences.Editor spe0, final boolean commitNow) {
        SharedPreferences.Editor spe;
        if (spe0 != null) {
            spe0.putBoolean(key, value);
            if (commitNow) {
                spe0.commit();
                spe = null;
            } else {
                spe = spe0;
            }
        } else {
            SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            spe = sp.edit();
            spe.putBoolean(key, value);
            if (commitNow) {
                spe.commit();
                spe = null;
            }
        }
        return spe;
    }

    public SharedPreferences.Editor putShared(final String key, final int value) {
        return putShared(key, value, null, true);
    }

    /**
     * Same editor rules as the boolean overload. The int, long, boolean and String values share
     * one preference file, so a key must always be read with the type it was stored with.
     */
    public SharedPreferences.Editor putShared(final String key, final int value, SharedPreferences.Editor spe0, final boolean commitNow) {
        SharedPreferences.Editor spe;
        if (spe0 != null) {
            spe0.putInt(key, value);
            if (commitNow) {
                spe0.commit();
                spe = null;
            } else {
                spe = spe0;
            }
        } else {
            SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            spe = sp.edit();
            spe.putInt(key, value);
            if (commitNow) {
                spe.commit();
                spe = null;
            }
        }
        return spe;
    }

    public SharedPreferences.Editor putShared(final String key, final String value) {
        return putShared(key, value, null, true);
    }

    /**
     * Same editor rules as the boolean overload, but a null value is stored as is rather than
     * removing the key.
     */
    public SharedPreferences.Editor putShared(final String key, final String value, SharedPreferences.Editor spe0, final boolean commitNow) {
        SharedPreferences.Editor spe;
        if (spe0 != null) {
            spe0.putString(key, value);
            if (commitNow) {
                spe0.commit();
                spe = null;
            } else {
                spe = spe0;
            }
        } else {
            SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            spe = sp.edit();
            spe.putString(key, value);
            if (commitNow) {
                spe.commit();
                spe = null;
            }
        }
        return spe;
    }

    /**
     * Unlike putShared, a null value removes the key.
     */
    public SharedPreferences.Editor saveString(final String key, final String value, SharedPreferences.Editor spe0, final boolean commitNow) {
        SharedPreferences.Editor spe;
        if (spe0 != null) {
            saveString(spe0, key, value);
            if (commitNow) {
                spe0.commit();
                spe = null;
            } else {
                spe = spe0;
            }
        } else {
            SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            spe = sp.edit();
            saveString(spe, key, value);
            if (commitNow) {
                spe.commit();
                spe = null;
            }
        }
        return spe;
    }

    private void saveString(SharedPreferences.Editor spe, final String key, final String value) {
        if (value == null) {
            spe.remove(key);
        } else {
            spe.putString(key, value);
        }
    }

    public final void setEulaNoticeDisplayed(boolean value) {
        mEulaNoticeDisplayed = value;
    }

    public final boolean isEulaNoticeDisplayed() {
        return mEulaNoticeDisplayed;
    }

    public void postServiceNotification(String to, int icon, int timeout) {
        HotspotNotificationManager.getInstance().postNotification(to, icon, timeout);
    }

    private void setVpnRegistered(boolean isVpnRegistered) {
        SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("com.ixvirio.hotspot.hotspotservice.VPN_REGISTERED", isVpnRegistered);
        spe.commit();
    }

    public boolean getVpnRegistered () {
        SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        return sp.getBoolean("com.ixvirio.hotspot.hotspotservice.VPN_REGISTERED",false);
    }

    public void initWifiScan() {
        WiFiManager wm = HotspotRadioControl.selectWiFiManager(mContext);
        // No scan is started when no WiFiManager is available.
        if (wm != null) {
            Hotspot.hotspotLog("HotspotService", "initWifiScan: doing one-off scan to get latest results ");
            wm.startScan();
        }
    }

    @SuppressLint("NewApi")
    private class NetCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            Hotspot.hotspotLog("HotspotService", "NetCallback:onAvailable()");
            // The network is stored before notify, so a woken waiter sees it through network().
            mNetwork = network;
            synchronized (mSync) {
                mSync.notify();
            }
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            Hotspot.hotspotLog("HotspotService", "NetCallback:onCapabilitiesChanged()");
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            Hotspot.hotspotLog("HotspotService", "NetCallback:onLinkPropertiesChanged(): " + linkProperties.toString());
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
            Hotspot.hotspotLog("HotspotService", "NetCallback:onLosing()");
        }

        @Override
        public void onLost(Network network) {
            Hotspot.hotspotLog("HotspotService", "NetCallback:onLost()");
        }

        /** Waits up to one second for a network to become available. */
        public void block() throws InterruptedException {
            synchronized (mSync) {
                // Returns after one second even if no network arrived. A notify sent before the
                // wait starts is not remembered, so callers must check network() afterwards.
                mSync.wait(1000);
            }
        }

        public Network network() {
            return mNetwork;
        }

        Network mNetwork;
        private Object mSync = new Object();
    }

}
