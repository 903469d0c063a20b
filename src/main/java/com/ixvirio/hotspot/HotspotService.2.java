package com.ixvirio.hotspot;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Android service that owns the native Hotspot object and runs intents and broadcasts on one
 * message-queue thread. The static mServiceContext is set only when onCreate gets past WiFi
 * manager selection.
 */
public class HotspotService extends Service {
    // Static reference to the running service
    private static HotspotService mServiceContext = null;

    // Context
    private static Context mContext = null;

    // The native hotspot service
    private Hotspot mHotspot = null;

    // Connection history database
    private HotspotConnectionHistory mHotspotConnectionHistory = null;

    // Our scheduler
    private HotspotScheduler mHotspotScheduler = null;

    private HotspotRadioControl mHotspotRadioControl = null;

    private Handler mHandler = null;

    // Session reporter
    private HotspotSessionReporter mSessionReporter;
    
    // QoS check at login complete flag
    public boolean mDoQoSCheckAtLoginComplete = false;

    // Location Manager
    private LocationManager mLm = null;

    // Statistics hook
    private HotspotStatistics mHotspotStatistics = null;

    // Our Intelligent Network Manager object
    private IntelligentNetworkManager mIntelligentNetworkManager = null;

    private HotspotQoE.WifiQoEOverride mWifiQoEOverride = null;
    // Our hotspot QOE detector object
    private HotspotQoE mHotspotQoE = null;

    // Outstanding thread count
    private AtomicInteger mOutstandingThreads = new AtomicInteger(0);

    // Eval mode availability
    private boolean mEvalModeAvailable = false;

    // Shutdown flag
    private boolean stopFlag = false;

    // Current Service Start Id
    private AtomicInteger mStartId = new AtomicInteger(0);

    // Android Analytics
    private HotspotAnalytics mAnalytics = null;

    // EasyWiFi network id
    private int EWFN_CPID;

    // broadcast receiver
    private HotspotBroadcastReceiver mBroadcastReceiver;


    // Analytics reporter
    private AnalyticsReporter mAnalyticsReporter = null;

    // policy map
    private HotspotPolicy mHotspotPolicy = null;

    // message queue managment
    private Thread mMessageQueueThread = null;
    HotspotMQueue mMq = null;
    private boolean mServiceLooperRun = true;

    //
    // Listen to telephony interface changes
    //
    private final PhoneStateListener mPhoneStateListener;

    /**
     * Sends the policy's hysteresis table (as flat XML) and the default slider fraction in one
     * broadcast. It must run after mHotspotPolicy and mContext are set.
     */
    private final void updateSliderPolicy() {

        Hotspot.hotspotLog("HotspotService", "Update slider config");

        // Read the hysteresis values from the policy
        final String hysteresisKey = "wifi-hysteresis";
        HashMap<String, HashMap<String,Object>> hysteresisMap = mHotspotPolicy.getDictOfDicts(hysteresisKey);

        // Convert the map to a string
        final String KEY_HYSTERESIS_ROOT = "WifiHysteresis";
        String hysteresisValues = mHotspotPolicy.encodeFlatXml(hysteresisMap, KEY_HYSTERESIS_ROOT);

        // Get the desired slider position from the policy
        final String KEY_INTELLIGENT_NETWORK_SELECTION_MODE_DEFAULT = "intelligent-network-selection-mode-default";
        final double DEFAULT_INTELLIGENT_NETWORK_SELECTION_FRACTION = 0.0;
        String defaultInintelligentNetworkMode = mHotspotPolicy.getValueString(KEY_INTELLIGENT_NETWORK_SELECTION_MODE_DEFAULT);
        // Two-step lookup. The value of the mode-default key is itself used as the key for the
        // fraction. If the mode default is "X", the slider gets the double stored under "X", or
        // 0.0 when that key is absent.
        Double defaultInintelligentNetworkModeFraction =
                mHotspotPolicy.getValueDouble(defaultInintelligentNetworkMode, DEFAULT_INTELLIGENT_NETWORK_SELECTION_FRACTION);

        // Log some information
        Hotspot.hotspotLog("HotspotService", "Update slider config KEY_WIFI_HYSTERESIS:" + hysteresisValues);
        Hotspot.hotspotLog("HotspotService", "Update slider config KEY_INTELLIGENT_NETWORK_SELECTION_MODE_DEFAULT:" + defaultInintelligentNetworkMode);
        Hotspot.hotspotLog("HotspotService", "Update slider config " + defaultInintelligentNetworkMode + ":" + defaultInintelligentNetworkModeFraction);

        // Package up all the information in an intent and broadcast it
        Intent intent =  new Intent("com.ixvirio.curator.Action.SLIDER_POLICY_UPDATED");
        // Limits delivery of the broadcast to this app's own package.
        intent.setPackage(mContext.getPackageName());
        // Pass the extended data
        intent.putExtra("com.ixvirio.offloader.curatorService.extra.HYSTERESIS_CONFIGURATION", hysteresisValues);
        intent.putExtra("com.ixvirio.offloader.curatorService.extra.SLIDER_POSITION", defaultInintelligentNetworkModeFraction);
        // Send the intent
        mContext.sendBroadcast(intent);

        Hotspot.hotspotLog("HotspotService", "Update slider config:intent sent");
    }

    /**
     * Body of the message-queue thread. completeOnCreate runs here first, on this thread. The loop
     * ends only on a type 2 stop message whose id matches the latest start id, so a stop that is
     * overtaken by a newer start is ignored.
     */
    private void serviceMessageLooper() {
        Intent intent;
        HotspotMQueue.HotspotMQueueMsg msg;
        int startId = -1;

        completeOnCreate();

        do {
            try {
                msg = mMq.dequeue(-1);
                Hotspot.hotspotLog("HotspotService", "serviceMessageLooper: msg=" + msg);
                if (msg == null) {
                    Hotspot.hotspotLog("HotspotService", "serviceMessageLooper: empty message?");
                } else if (msg.what == 0) {
                    // Service start intent
                    intent = (Intent) msg.obj;
                    onHandleIntent(intent, msg.arg1);
                    // Balances the outstanding count for start intents. Broadcasts do the same
                    // below, but stop messages do not touch the counter.
                    mOutstandingThreads.decrementAndGet();
                } else if (msg.what == 1) {
                    // Broadcast event
                    intent = (Intent) msg.obj;
                    mBroadcastReceiver.handleIntent(mContext, intent);
                    mOutstandingThreads.decrementAndGet();
                } else if (msg.what == 2) {
                    // Stop request
                    startId = msg.arg1;
                    // A stop request carrying an older start id leaves the loop running. For
                    // example, with mStartId at 5, a stop for id 4 is dropped.
                    if (startId == mStartId.get()) {
                        mServiceLooperRun = false;
                    }
                } else {
                    Hotspot.hotspotLog("HotspotService",
                            "ServiceHandler: unknown messsage type: " + msg.what);
                }
                // Runs after every message that completes without an exception, including null and
                // unknown ones. If a handler throws, this is skipped for that message.
                checkAutoSignup();
            } catch (Exception e) {
                Hotspot.hotspotLog("HotspotService", "serviceMessageLooper: " + e.toString());
            }
        } while (mServiceLooperRun);

        Hotspot.hotspotLog("HotspotService", "calling stopSelf");
        // stopSelf(int) stops the service only if startId is still the most recent start id given
        // to the service. startId here is the id from the stop message that ended the loop.
        stopSelf(startId);
    }

    //
    // Credential add
    //
    public boolean serviceCredentialAdd(int cpid, String username, String password) {
        boolean ret = false;

        ret = mHotspot.hotspotCredentialAdd(cpid, username, password);

        return ret;
    }

    //
    // Credential delete
    //
    public boolean serviceCredentialDelete(int cpid) {
        // The native delete runs first. handleCredentialDelete runs whatever it returns, and the
        // native result is what the caller sees.
        boolean ret = mHotspot.hotspotCredentialDelete(cpid);

        handleCredentialDelete(cpid);

        return ret;
    }

    //
    // Credential list
    //
    public List<Map<String, Object>> serviceCredentialList() {
        DSServerRequest server = new DSServerRequest(mContext, mHotspot);

        if (server == null) {
            return null;
        }

        return server.credentialList();
    }

    /**
     * Returns null instead of an error when the native service is missing or no WiFi manager can
     * be selected. Callers must treat null as "do not use".
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return the binder stub. In order to keep the interface as simple
        // as possible, we don't return with an error status. Instead we
        // return null implying user should not use this interface
        //
        IHotspotService.Stub o = null;

        if (mHotspot == null) {
            Hotspot.hotspotLog("HotspotService", "onBind: service not initialized");
        } else if (!selectWiFiManager()) {
            Hotspot.hotspotLog("HotspotService", "onBind: unable to obtain wifi manager");
        } else {
            // Each successful bind raises the outstanding count. onUnbind releases it.
            mOutstandingThreads.incrementAndGet();
            o = new IHotspotService.Stub() {

                public String uuid() {
                    return mHotspot.hotspotUuid();
                }

                public String version() {
                    return mHotspot.hotspotVersion();
                }

                //
                // Retrieve login status
                //
                public boolean canLogout() {
                    return mHotspot.hotspotCanLogout();
                }

                //
                // Login to hotspot
                //
                public void login() {
                    Hotspot.hotspotLog("HotspotService", "api login");
                    // State is set before the wait object is signalled, so the woken thread sees
                    // the login request. checkServiceThread follows.
                    setHotspotLogin("Login API");
                    HotspotService.signalWaitObject();
                    checkServiceThread();
                }

                //
                // Send test
                //
                public void testNetwork() {
                    setTestNetwork();
                    HotspotService.signalWaitObject();
                    checkServiceThread();
                }

                //
                // Logout of hotspot
                //
                public void logout() {
                    setHotspotLogout();
                    HotspotService.signalWaitObject();
                    checkServiceThread();
                }

                //
                // Check whether the account exists
                //
                public int accountExists(String emailAddress, String password) {
                    return mHotspot.hotspotAccountExists(emailAddress, password);
                }

                //
                // Add this device to the user account
                //
                public boolean accountAddDevice() {
                    return mHotspot.hotspotAccountAddDevice();
                }

                //
                // Create user account
                //
                public int accountCreate(String username, String password, boolean opt) {
                    return mHotspot.hotspotAccountCreate(username, password, opt);
                }

                //
                // Edit user account
                //
                public int accountEdit(int smsCapable) {
                    return mHotspot.hotspotAccountEdit(smsCapable);
                }

                //
                // Add credential
                //
                public boolean credentialAdd(int cpid, String username, String password) {
                    return serviceCredentialAdd(cpid, username, password);
                }

                //
                // Delete credential
                //
                public boolean credentialDelete(int cpid) {
                    return serviceCredentialDelete(cpid);
                }

                //
                // Update credential
                //
                public boolean credentialEdit(int cpid, String username, String password) {
                    return mHotspot.hotspotCredentialEdit(cpid, username, password);
                }

                //
                // Location search
                //
                public List<HashMap<String, Object>> locationSearch(String bssid, double latitude,
                        double longitude, double minLat, double minLong, double maxLat,
                        double maxLong, int minScore, int pageSize, int pageNum, boolean extended,
                        int width, int height, int clusterDistance) {
                    DSServerRequest server = new DSServerRequest(mContext, mHotspot);

                    return server.locationSearch(bssid, latitude, longitude, minLat, minLong, maxLat,
                            maxLong, minScore, pageSize, pageNum, extended, width, height,
                            clusterDistance);
                }

                //
                // Meta data
                //
                public HashMap<String, Object> metaData(String bssid, int venueId) {
                    DSServerRequest server = new DSServerRequest(mContext, mHotspot);

                    return server.metaData(bssid, venueId);
                }

                //
                // Meta data upload
                //
                public float metaDataUpload(String bssid, int venueId, String name,
                        String location, int rating, List<String> tags, String comment,
                        String reportIssue, String reportMessage, int reportCommentId) {
                    DSServerRequest server = new DSServerRequest(mContext, mHotspot);

                    return server.metaDataUpload(bssid, venueId, name, location, rating, tags,
                            comment, reportIssue, reportMessage, reportCommentId);
                }

                //
                // Return hotspot message
                //
                public String hotspotMessage() {
                    return mHotspot.hotspotHotspotMessage();
                }

                //
                // Get EasyWiFi Network status
                //
                public boolean getEasyWiFiNetworkEnabled() {
                    return mHotspot.hotspotEasywifiNetworkIsEnabled();
                }

                //
                // Enable/Disable EasyWiFi Network
                //
                public boolean setEasyWiFiNetworkEnabled(boolean enable, boolean blocking) {
                    // Disabling always reports true, because the result of the disable call is not
                    // returned.
                    boolean ret = true;

                    if (enable) {
                        // EWFN_CPID is read from the "ewfn-cpid" policy value in onCreate.
                        ret = mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, blocking);
                    } else {
                        mHotspot.hotspotEasywifiNetworkDisable();
                    }

                    return ret;
                }

                //
                // Is AndroidOffloading on?
                //
                public boolean isRadioControlEnabled() {
                    return mHotspotRadioControl.isRadioControlOn();
                }

                //
                // Enable/Disable AndroidOffloading
                //
                public void setRadioControlEnabled(boolean enabled) {
                    mHotspotRadioControl.turnRadioControl(enabled);
                }

                //
                // Get community message status
                //
                public boolean getCommunityMessageEnabled() {
                    return mHotspot.hotspotCommunityMessageIsEnabled();
                }

                //
                // Enable/Disable community message
                //
                public boolean setCommunityMessageEnabled(boolean enable) {
                    // The account flag is edited first (1 to enable, 0 to disable). The local
                    // community message state changes only when that edit returns 0; otherwise
                    // false is returned and nothing changes.
                    boolean ret = false;

                    if (enable) {
                        int err = mHotspot.hotspotAccountEdit(1);

                        if (err == 0) {
                            ret = mHotspot.hotspotCommunityMessageEnable();
                        }
                    } else {
                        int err = mHotspot.hotspotAccountEdit(0);

                        if (err == 0) {
                            ret = mHotspot.hotspotCommunityMessageDisable();
                        }
                    }

                    return ret;
                }

                public boolean registrationIsComplete() {
                    // 150 is the registration-complete state
                    boolean ret = (getRegState() == 150);

                    return ret;
                }

                public boolean mapIsBroken() {
                    return mHotspot.hotspotMapIsBroken();
                }

                //
                // Return the list of history items
                //
                public List<Map<String, Object>> history() {
                    DSServerRequest server = new DSServerRequest(mContext, mHotspot);

                    return server.history();
                }

                //
                // Return the list of credentials
                //
                public List<Map<String, Object>> credentialList() {
                    return serviceCredentialList();
                }

                //
                // Return the list of providers matching the query
                //
                public List<Map<String, Object>> providerList(String provider) {
                    DSServerRequest server = new DSServerRequest(mContext, mHotspot);

                    return server.providerList(provider);
                }

                //
                // Hide our service notification
                //
                public void hideServiceNotification() {
                    HotspotNotificationManager hsnm = HotspotNotificationManager.getInstance();
                    hsnm.hideNotification(false);
                }

                //
                // Show our service notification
                //
                public void showServiceNotification() {
                    HotspotNotificationManager hsnm = HotspotNotificationManager.getInstance();
                    hsnm.showNotification();
                }

                //
                // Post service notification
                //
                public void postServiceNotification(String msg, int icon, int action) {
                    HotspotNotificationManager hsnm = HotspotNotificationManager.getInstance();
                    hsnm.postNotification(msg, icon, action);
                }

                //
                // Set location fix
                //
                public void setLocationFix(Location L) {
                    setFix(L);
                }

                //
                // Clear location fix
                //
                public void clearLocationFix() {
                    setFix(null);
                }

                //
                // Is blacklisted
                //
                public boolean isBlacklisted(String ssid, String bssid) {
                    // A new ScanList is built on every call.
                    boolean bl = false;
                    ScanList sl = getScanList();

                    bl = sl.isBlacklisted(new SSID(ssid), bssid);

                    return bl;
                }

                //
                // Set Registration Status
                //
                public void setRegistration(int regState) {
                    mHotspot.hotspotSetRegistration(regState);
                }

                public void register(int regState) {
                    doHotspotRegister(regState);
                }

                public void connectTo(String ssid, String bssid, boolean bypassBL) {
                    // Set the manual connect state to true blocking
                    // automatic connects
                    setManualConnect(true);

                    // Do connect
                    doConnectTo(ssid, bssid, bypassBL);
                }

                public void disableNetwork(String ssid, String bssid) {
                    doDisableNetwork(ssid, bssid);
                }

                public String getTC(String ssid, String bssid) {
                    return _getTC(ssid, bssid);
                }

                public boolean acceptTC(String ssid, String bssid) {
                    return _acceptTC(ssid, bssid);
                }

                // Returns false for an invalid SSID. It also returns false when the entry's
                // security cannot be determined, which is only logged.
                public boolean isInProfileDB(String ssid, String bssid) {
                    boolean inProfileDB = false;
                    ScanList sl = getScanList();
                    SSID ssidObj = new SSID(ssid, bssid);
                    if (ssidObj.isValid()) {
                        ScanEntry se = sl.entry(ssidObj);
                        try {
                            boolean secure = se.isSecure();
                            inProfileDB = isInProfileDb(ssidObj, secure);
                        } catch (SecurityUnknownException e) {
                            Hotspot.hotspotLog("HotspotService",
                                    "Unable to determine security for " + ssid.toString());
                        }
                    }

                    return inProfileDB;
                }

                public void emptyPreferredList(int maxEntries, boolean keepCurrent) {
                    trimPreferredList(maxEntries, keepCurrent);
                }
            };
        }

        return o;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Release the outstanding count taken in onBind()
        if (mHotspot == null) {
            Hotspot.hotspotLog("HotspotService", "onUnbind: no hotspot object");
        } else {
            // Releases the count taken when a stub was handed out in onBind.
            mOutstandingThreads.decrementAndGet();
        }

        // onRebind() is not requested
        return false;
    }

    /**
     * Each call returns a fresh ScanList bound to this service.
     */
    public ScanList getScanList() {
        return new ScanList(this);
    }

    /**
     * Initialization order matters. The policy must exist before radio control, the scheduler,
     * EWFN_CPID and Hotspot, which all read it. If no WiFi manager is found, stopFlag is set and
     * nothing else is initialized.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Store context
        mContext = getApplicationContext();

        initLog();

        // Initialize stop flag
        stopFlag = false;

        // Initialize Do QoE check at login complete flag
        mDoQoSCheckAtLoginComplete = false;

        // Query the API support level
        mEvalModeAvailable = isEvalModeSupported();

        // Initialize WiFi manager
        if (!selectWiFiManager()) {
            Hotspot.hotspotLog("HotspotService", "onCreate unable to set WiFiManager: stopFlag set");
            // stopFlag records that creation was abandoned. mServiceContext is left unset on this
            // path.
            stopFlag = true;
            stopSelf();
        } else {

            //
            // Store value of 'this' reference in this singleton object
            //
            mServiceContext = this;

            // Creation time is in milliseconds since the epoch. Accumulated wait time restarts at
            // zero for every new service instance.
            setHotspotServiceCreationTime(new Date().getTime());
            setHotspotServiceAccumulatedWaitTime(0);
            // Created before every other component, because they read policy values during
            // construction.
            mHotspotPolicy = new HotspotPolicy(this);

            // Analytics reporter
            mAnalyticsReporter = new AnalyticsReporter(this);

            // Radio control
            mHotspotRadioControl = new HotspotRadioControl(this, mAnalyticsReporter);

            // Session Reporter
            mSessionReporter = new HotspotSessionReporter(this, isSignupComplete(this),
                    mAnalyticsReporter);

            // Create/restore a scheduler
            mHotspotScheduler = new HotspotScheduler(this);
            // Store EasyWiFi Network ID
            EWFN_CPID = mHotspotPolicy.getValueInteger("ewfn-cpid");

            // disable android wifi watchdog when running as a system app
            ApplicationInfo applicationInfo = mContext.getApplicationInfo();
            boolean systemApp = false;
            if (applicationInfo != null) {
                // System app means the FLAG_SYSTEM bit is set in the application flags. Only then
                // is the platform WiFi watchdog disabled.
                systemApp = (0 != (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM));
                if (systemApp) {
                    HotspotRadioControl.disableWifiWatchdog(mContext);
                }
            }

            // Restore saved service state
            restoreStateOnCreate();

            // Read passive mode flag
            boolean passiveMode = passiveMode();

            // Only IllegalStateException is caught here. The RuntimeException for a missing
            // license or API domain is not caught and propagates out of onCreate.
            try {
                
                String apiServer = ResourceHelper.getString(mContext, "DEVAPI");
                String webApiServer = ResourceHelper.getString(mContext, "WEBAPI");
                String dnsServer = ResourceHelper.getString(mContext, "DNSDOMAIN");
                String curationServer = ResourceHelper.getString(mContext, "CURATIONDOMAIN");
                String profileServer = ResourceHelper.getString(mContext, "PROFILE");
                String mapServer = ResourceHelper.getString(mContext, "MAPAPI");
                String echoServer = ResourceHelper.getString(mContext, "ECHO");
                String license = ResourceHelper.getString(mContext, "LICENSE");

                // Pipe-joined server list handed to the native layer. With domains a, b, c, d this
                // is "https|a|b|c|d". The profile, map and echo servers are only logged.
                String server = "https|" + apiServer + "|" + webApiServer + "|"
                        + dnsServer + "|" + curationServer;

                // Only license and API domain are checked. A null web API, DNS or curation value
                // would appear as the text "null" in the server string.
                if (license == null || license.isEmpty() || apiServer == null || apiServer.isEmpty()) {
                    throw new RuntimeException("license or server domain absent. Have you placed the config file in assets/config?");
                }
                mHotspot = new Hotspot(mContext, license, mHotspotPolicy, mHotspotRadioControl,
                        server, passiveMode);
                Hotspot.hotspotLog("HotspotService", "onCreate called");
                Hotspot.hotspotLog("HotspotService", 
                                    String.format(
                                                  "Configured Servers:\n\n" +
                                                  "Domain: %s\n"+
                                                  "WSAPI: %s\n" +
                                                  "DNS: %s\n" +
                                                  "Curation: %s\n" +
                                                  "Profile: %s\n" +
                                                  "Map: %s\n" +
                                                  "Echo: %s\n", 
                                                  apiServer, webApiServer, dnsServer, curationServer, 
                                                  profileServer, mapServer, echoServer
                                                  )
                );
                
            } catch (IllegalStateException e) {
                Hotspot.hotspotLog("HotspotService", "IllegalStateException creating Hotspot object: "
                        + e);
                // On failure mHotspot stays null, so onBind returns null. The rest of onCreate is
                // skipped, and no message thread or queue is created.
                mHotspot = null;
                stopSelf();
                return;
            }

            // Setup the analytics class
            mAnalytics = HotspotUtil.selectHotspotAnalytics(mContext);

            // initialize the radio control RSSI range from policy if unset
            if (mHotspotRadioControl.getRssiMin() == 1 && mHotspotRadioControl.getRssiMax() == 1) {
                int rssiMin = mHotspotPolicy.getValueInteger("rssi-limit-min");
                int rssiMax = mHotspotPolicy.getValueInteger("rssi-limit-max");
                mHotspotRadioControl.setRssiRange(rssiMin, rssiMax);
            }

            // Pointer at shared service location manager
            mLm = (LocationManager) getSystemService(LOCATION_SERVICE);

            // Set API passive mode
            setPassiveMode(passiveMode);

            // If in passive mode, turn off radio control
            if (passiveMode) {
                Hotspot.hotspotLog("HotspotService", "Passive mode");
                mHotspotRadioControl.turnRadioControl(false);
            }

            // Get an instance of broadcast receiver
            mBroadcastReceiver = new HotspotBroadcastReceiver();

            // register the broadcast receivers
            mBroadcastReceiver.register();

            // create the message queue
            mMq = new HotspotMQueue();

            // Kick the message queue thread
            mMessageQueueThread = new Thread(new Runnable() {
                public void run() {
                    serviceMessageLooper();
                }
            });
            // The looper thread starts here and runs completeOnCreate in parallel with the
            // remainder of this method.
            mMessageQueueThread.start();

            if (mHotspotRadioControl.isRadioControlLocationHistoryEnabled()) {
                // enable the connection history
                Hotspot.hotspotLog("HotspotService", "enabling HotspotConnectionHistory");
                // The same policy value is passed as both capacity arguments.
                mHotspotConnectionHistory = new HotspotConnectionHistory(
                        mServiceContext,
                        mHotspotPolicy.getValueInteger("connection-history-capacity"),
                        mHotspotPolicy.getValueInteger("connection-history-capacity"), false,
                        false, Hotspot.deviceId);

                // If CVN is disabled then notify connection history of the current state
                if (cvnDisabled()) {
                    // A null state is passed so connection history records the current state while
                    // CVN is disabled.
                    handleConnectionHistoryConnectionStateChange(null);
                }

                // Attempt and backoff periods are cleared on every service creation.
                mHotspotConnectionHistory.clearWifiEnableAttemptPeriod();
                mHotspotConnectionHistory.clearWifiEnableBackoffPeriod();
            } else {
                // disable the database and remove it
                if (mHotspotConnectionHistory != null) {
                    // With location history off, the database is marked disabled and removed
                    // rather than kept.
                    mHotspotConnectionHistory.setDisabled(true);
                    mHotspotConnectionHistory.removeDatabase();
                } else {
                    HotspotConnectionHistory.removeDatabase(mServiceContext);
                }
            }

            // Log the CVN state
            if (!cvnDisabled()) {
                Hotspot.hotspotLog("HotspotService", "CVN enabled");
            } else {
                Hotspot.hotspotLog("HotspotService", "CVN disabled");
            }

            Hotspot.hotspotLog("HotspotService", mHotspotPolicy.dumpDefaultClientPolicy());

            // Initialize VPN controller
            initVPNController();

            // Update hotspot layer with default values
            handleDefaultStartupValues();

            // Update the slider policy
            updateSliderPolicy();

            if (mHotspotPolicy.getValueBoolean("connection-history-location-use-gps")) {
                Hotspot.hotspotLog("HotspotService", "GPS available for use");
            } else {
                Hotspot.hotspotLog("HotspotService", "GPS NOT available for use");
            }

            // Create a handler
            mHandler = new Handler();

            // Instantiate HotspotStatistics hook
            mHotspotStatistics = new HotspotStatistics();

            // Instantiate HotspotQoE hook
            mHotspotQoE = new HotspotQoE(this);

            // Instantiate the WifiQoEOverride and add it to hotspotPolicy
            mWifiQoEOverride = new HotspotQoE.WifiQoEOverride();
            // Each override loads its own policy values before being registered on the policy.
            mWifiQoEOverride.updatePolicy();
            mHotspotPolicy.addOverride(mWifiQoEOverride);


            // Instantiate the IntelligentNetworkManager
            mIntelligentNetworkManager = new IntelligentNetworkManager(this);
            mIntelligentNetworkManager.updatePolicy();
            // Registered after updatePolicy for the same reason as the QoE override above.
            mHotspotPolicy.addOverride(mIntelligentNetworkManager);

            // Record the previous scheduler run time
            mHotspotScheduler.setPreviousSchedulerRunTime();

            // Set the next alarm for our scheduler
            setSchedulerAlarm();

            // Set the next service start time
            mHotspotScheduler.setNextSchedulerRunTime();

            // bootstrap the scheduler tasks
            bootStrapSchedulerTasks();

            //
            // Start listen to telephony interface changes
            //
            TelephonyManager tele = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tele != null) {
                // Only call state changes are listened for.
                tele.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            } else {
                Hotspot.hotspotLog("HotspotService", "Null Telephony Manager");
            }

            // Initialize the blackhole
            Blackhole bh = Blackhole.getInstance();
            // The blackhole is initialized last, after the policy and all its overrides are in
            // place.
            bh.init(mContext, mHotspotPolicy);
        }
    }
}
