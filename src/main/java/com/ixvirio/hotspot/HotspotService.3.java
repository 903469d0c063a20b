package com.ixvirio.hotspot;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {

    private static Context mContext = null;
    private static HotspotService mServiceContext = null;

    private Thread mServiceThread = null;
    private HotspotBroadcastReceiver mBroadcastReceiver;
    private Hotspot mHotspot = null;

    private HotspotConnectionHistory mHotspotConnectionHistory = null;
    private HotspotScheduler mHotspotScheduler = null;
    private HotspotRadioControl mHotspotRadioControl = null;

    private VpnControllerPwf mVpnControllerPwf = null;

    private boolean mServiceStopRequested = false;
    private WiFiManager mWm = null;
    private IntelligentNetworkManager mIntelligentNetworkManager = null;
    private HysteresisHelper mWifiConnectivityOverride = null;

    public boolean mEulaNoticeDisplayed = false;
    /* Control for synchronization/waiting threads for outstanding events */
    private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
    private HotspotConnectivityStateStore mConnStore = null;
    private HotspotOftSeenStore mOftSeenStore = null;

    private boolean stopFlag = false;
    private HotspotAnalytics mAnalytics = null;

    private HotspotPolicy mHotspotPolicy = null;

    private Geocoder mGeocoder = null;
    private Thread mMessageQueueThread = null;
    HotspotMQueue mMq = null;

    private final PhoneStateListener mPhoneStateListener;

    private void completeOnCreate() {
        boolean isConnected = false;
        boolean isAutoConnect = false;

        SharedPreferences sp = this.getSharedPreferences("hotspotservice",
                Context.MODE_PRIVATE);

        mConnStore = new HotspotConnectivityStateStore(mContext);
        // Drops the store if it fails to open, so onDestroy skips dbClose. Every other use must
        // check for null.
        if (!mConnStore.dbOpen()) {
            mConnStore = null;
        }
        mOftSeenStore = HND.getInstance().getStore();

        // The stored "eula-notice-displayed" flag is reset to false only when the notification is
        // clearable and still needed.
        if (ResourceHelper.getBoolean(mContext, "eula_notification_clearable")
                && HotspotNotificationManager.getInstance().eulaNotifyNeeded()) {
            this.mEulaNoticeDisplayed = false;
            SharedPreferences.Editor spe = sp.edit();
            spe.putBoolean("eula-notice-displayed", mEulaNoticeDisplayed);
            spe.commit();
        }

        mGeocoder = new Geocoder(mContext);

        isConnected = HotspotRadioControl.isWifiConnected(mContext, null);
        isAutoConnect = autoConnectEnabled();

        // Scanning is scheduled only when WiFi is on, not connected, and autoconnect is enabled. A
        // null WiFi manager falls through to the else branch.
        if (mWm != null && mWm.isWifiEnabled() && !isConnected && isAutoConnect) {
            Hotspot.hotspotLog("HotspotService", "onCreate scheduling scanning");
            /* Run the first scan right away */
            scheduleScanTask(true);
        } else {
            // When already connected, the scan is initialized directly instead of being scheduled.
            if (isConnected) {
                initWifiScan();
            }
            String conn = (isConnected) ? "connected" : "disconnected";
            String autoConnect = (isAutoConnect) ? "enabled" : "disabled";
            Hotspot.hotspotLog("HotspotService",
                "onCreate not scheduling scanning (wifi " + conn + ", autoconnect " +
                autoConnect + ")");

        }
    }

    /**
     * Passes no old policy, so the current pages are broadcast whenever they are non-empty.
     */
    private final void updateUI() {
        // A passive value above zero, or a disabled state, selects the passive page set. Zero or a
        // negative value selects the normal pages.
        if (cvnDisabled() || mHotspotPolicy.getValueInteger("passive") > 0) {
            updateUI(null, "passive-pages");
        } else {
            updateUI(null, "normal-pages");
        }
    }

    private final void updateUI(HotspotPolicy oldPolicy) {
        if (cvnDisabled() || mHotspotPolicy.getValueInteger("passive") > 0) {
            updateUI(oldPolicy, "passive-pages");
        } else {
            updateUI(oldPolicy, "normal-pages");
        }
    }

    /*
     * Broadcasts the view pager pages of the current policy when they differ
     * from those of the old policy.
     */
    private final void updateUI(HotspotPolicy oldPolicy, String keyViewPagerPages) {
        Hotspot.hotspotLog("HotspotService", "Pager = " + keyViewPagerPages);
        Hotspot.hotspotLog("HotspotService", "Getting KEY_VIEW_PAGER for oldPolicy... "
                + ((oldPolicy == null) ? "No old policy" : "old policy set"));
        ArrayList<String> oldPagesList = ((oldPolicy == null) ? new ArrayList<String>()
                : oldPolicy.getArrayOfStringsFromDict("view-pager-pages", keyViewPagerPages));
        Hotspot.hotspotLog("HotspotService", "KEY_VIEW_PAGER for oldPolicy contains" + oldPagesList.size());

        Hotspot.hotspotLog("HotspotService", "Getting KEY_VIEW_PAGER for mHotspotPolicy... ");
        ArrayList<String> pagesList = mHotspotPolicy.getArrayOfStringsFromDict("view-pager-pages",
                keyViewPagerPages);
        Hotspot.hotspotLog("HotspotService", "KEY_VIEW_PAGER for policy contains" + pagesList.size());

        // List equality is order-sensitive, so reordering the same pages also triggers a
        // broadcast. With no old policy the old list is empty: any non-empty page list is
        // broadcast, and an empty one sends nothing.
        if (!oldPagesList.equals(pagesList)) {
            String[] pageNames = new String[pagesList.size()];
            pageNames = pagesList.toArray(pageNames);

            Intent i = new Intent("com.ixvirio.hotspot.HotspotService.UpdateUIViewPages");
            // Restricts delivery to receivers in this application's own package.
            i.setPackage(mContext.getPackageName());
            i.putExtra("view-pager-pages", pageNames);
            mContext.sendBroadcast(i);
            Hotspot.hotspotLog("HotspotService", "Config update - sent SERVICE_UPDATE_UI_VIEW_PAGES");
        } else {
            Hotspot.hotspotLog("HotspotService", "Config update - KEY_VIEW_PAGER remains unchanged");
        }
    }

    private void handleDefaultStartupValues() {
        int passive = mHotspotPolicy.getValueInteger("passive");
        boolean disabled = cvnDisabled();
        Hotspot.hotspotLog("HotspotService", "Pager mode passive=" +
                passive + " disabled=" + disabled);
        updateUI();
    }

    /**
     * Create a VPN instance if not already present and the VPN policy is enabled.
     */
    private void initVPNController() {
        // Creates the controller at most once. Later calls keep the existing instance even if the
        // policy changes.
        if (mVpnControllerPwf == null && isVpnPolicyEnabled()) {
            mVpnControllerPwf = new VpnControllerPwf(mContext);
            mVpnControllerPwf.vpnCreate();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        Hotspot.hotspotLog("HotspotService", "onDestroy");
        Blackhole.getInstance().destroy();

        TelephonyManager tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // LISTEN_NONE removes every registration held by this listener.
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        } else {
            Hotspot.hotspotLog("HotspotService", "Null Telephony Manager");
        }

        if (mBroadcastReceiver != null) {
            mBroadcastReceiver.unregister();
            mBroadcastReceiver = null;
        }

        if (mServiceThread != null) {
            // The service thread is not joined here. It is told to stop through the flag and then
            // woken so it can see the request.
            mServiceStopRequested = true;
            signalWaitObject();
        }

        if (mConnStore != null) {
            mConnStore.dbClose();
            mConnStore = null;
        }

        if (mOftSeenStore != null) {
            mOftSeenStore.dbClose();
            mOftSeenStore = null;
        }

        if (mWm != null) {
            mWm.terminate();
            mWm = null;
        }

        if (mAnalytics != null) {
            mAnalytics.endSession();
        }

        if (mHotspot != null) {
            // State is saved before deinit, while the hotspot instance is still usable.
            mHotspot.hotspotSaveState();
            mHotspot.hotspotDeinit();
        }

        if (mHotspotConnectionHistory != null) {
            mHotspotConnectionHistory.close();
            mHotspotConnectionHistory = null;
        }

        if (mHotspotScheduler != null) {
            // The alarm is cancelled before the schedule is saved and the scheduler dropped.
            cancelSchedulerAlarm();
            mHotspotScheduler.saveSchedule(true);
            mHotspotScheduler = null;
        }

        if (mHotspotRadioControl != null) {
            mHotspotRadioControl = null;
        }

        if (mMessageQueueThread != null) {
            mMessageQueueThread.interrupt();
        }

        if (mIntelligentNetworkManager != null) {
            mIntelligentNetworkManager = null;
        }

        if (mWifiConnectivityOverride != null) {
            mWifiConnectivityOverride = null;
        }

        if (mHotspotPolicy != null) {
            mHotspotPolicy = null;
        }

        if (mVpnControllerPwf != null) {
            mVpnControllerPwf.endVpnService();
        }

        // The static reference is cleared last, after every component above has been shut down.
        mServiceContext = null;

        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onStart(android.content.Intent, int)
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        try {
            // The guards run in this order: service not initialized, then stop requested, then
            // null intent. Each one drops the intent without queueing it.
            if (mHotspot == null) {
                Hotspot.hotspotLog("HotspotService", "onStart: service not initialized");
                return;
            }

            if (stopFlag) {
                Hotspot.hotspotLog("HotspotService", "onStart: stopFlag set");
                return;
            }

            if (intent == null) {
                Hotspot.hotspotLog("HotspotService", "onStart: null intent");
                return;
            }

            /*
             * Only accept intents which are for this application.
             */
            String intentPackage = intent.getPackage();
            // A null package counts as foreign. Only intents explicitly targeted at this
            // application's package reach the queue.
            if (intentPackage == null || !intentPackage.equals(getPackageName())) {
                Hotspot.hotspotLog("HotspotService", "onStart: foreign intent received");
                return;
            }

            /*
             * Apart from the EULA screen state action, intents are dropped and
             * the notifications hidden when the carrier is not allowed.
             */
            String action = intent.getAction();
            // The carrier check runs only for a non-null action other than the EULA screen state.
            // Intents with no action skip it and are queued.
            if (action != null
                && !action.equals("com.ixvirio.hotspot.HotspotService.EulaScreenState")) {
                if (!HotspotRadioControl.isCarrierAllowed(this)) {
                    HotspotNotificationManager.getInstance().hideNotification(true);
                    HotspotNotificationManager.getInstance().hideTCNotification();
                    HotspotNotificationManager.getInstance().hidePostLoginNotification();
                    return;
                }
            }

            // Marks this call as having an outstanding event while the message is handed to the
            // queue. The finally block below decrements the counter on every exit from this
            // method.
            mOutstandingThreads.incrementAndGet();
            HotspotMQueue.HotspotMQueueMsg msg = new HotspotMQueue.HotspotMQueueMsg();
            msg.arg1 = startId;
            msg.obj = intent;
            // The start id travels in arg1 and the intent in obj, so the queue consumer can match
            // its work to this start request.
            msg.what = 0;
            mMq.enqueue(msg);
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "onStart: " + e.toString());
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        } finally {
            mOutstandingThreads.decrementAndGet();
        }
    }
}
