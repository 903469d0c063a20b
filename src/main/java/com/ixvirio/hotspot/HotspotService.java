package com.ixvirio.hotspot;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.widget.Toast;
import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Android Service that holds the hotspot engine and its helper objects, the location and
 * phone-state listeners, and the constants for the actions, extras and stored settings it uses.
 */
public class HotspotService extends Service
{
	public static final String CURRENT_STATUS = "current-status";
	public static final String LAST_UPDATE_TIME = "last-update-time";
	public static final String HOTSPOT_SERVICE_CREATION_TIME = "hotspot-service-creation-time";
	public static final String HOTSPOT_SERVICE_ACCUMULATED_WAIT_TIME = "hotspot-service-accumulated-wait-time";

	/**
	 * Three-way answer. 0 means no answer yet and must stay apart from both accepted (1) and
	 * declined (-1).
	 */
	public static final int GLOBAL_TC_UNKNOWN = 0;
	public static final int GLOBAL_TC_ACCEPTED = 1;
	public static final int GLOBAL_TC_DECLINED = -1;
	
	/**
	 * Keys for state kept about a pending terms-and-conditions prompt, which also has its SSID,
	 * BSSID and bundle held in the mTC fields.
	 */
	private static final String TC_SCAN_STRIKES = "tc-scan-strikes";
	private static final String TC_SSID = "tc-ssid";
	private static final String TC_BSSID = "tc-bssid";
	private static final String TC_MSG = "tc-msg";
	private static final String TC_URL = "tc-url";
	private static final String MANUAL_CONNECT = "manual-connect";
	public static final String LOCATION_BSSID = "location-bssid";

	private static final String SINGLE_QOS = "single-qos";

	private static final String REENABLE_ABC = "reenable-abc";

	private static final String LOGGED_IN_RESULT = "result";

	private static final int ALIVE_CHECK_TIMEOUT = 30;
	private static final int MAX_FIX_AGE = 60000;
	private static final int MAX_REPORTING_INTERVAL = 2592000;

	/** Login, logout and test result codes **/
	private static final int LOGIN_STARTED = 0;
	private static final int LOGIN_FAILED = 1;
	private static final int LOGIN_NO_ACCOUNT = 2;
	private static final int LOGIN_NONE_REQUIRED = 3;
	private static final int LOGIN_SUCCESSFUL = 4;
	private static final int LOGOUT_FAILED = 5;
	private static final int LOGOUT_STARTED = 6;
	private static final int LOGOUT_SUCCESSFUL = 7;
	private static final int TEST_SUCCESSFUL = 8;
	private static final int TEST_FAILED = 9;
	private static final int TEST_STARTED = 10;
	/**
	 * These result codes share one range, so each must keep a distinct value. This one takes 11,
	 * the next free value after the test codes, instead of sitting beside the other login codes.
	 */
	private static final int LOGIN_NEED_TC_ACCEPT = 11;

	public static final String DO_REPORT_ALARM = "com.ixvirio.hotspot.DO_REPORT_ALARM";
	public static final String DO_ENABLE_WIFI_CONNECTION_ALARM = "com.ixvirio.hotspot.DO_ENABLE_WIFI_CONNECTION_ALARM";

	/**
	 * Same key string as SETTINGS_CONNECTION_COUNT, so both constants name one stored value.
	 * Changing either string alone splits them into two keys.
	 */
	public static final String OFFLOAD_WIFI_CONNECTION_COUNT = "wifi-connection-count";
	/**
	 * This action and its two extras carry prefixes unlike the other constants here. The values
	 * must match the sender's strings exactly, whatever prefix they use.
	 */
	public static final String SLIDER_POLICY_UPDATED = "com.ixvirio.curator.Action.SLIDER_POLICY_UPDATED";
	private static final String SLIDER_POLICY_UPDATED_POS = "com.ixvirio.offloader.curatorService.extra.SLIDER_POSITION";
	private static final String SLIDER_POLICY_UPDATED_CONFIG = "com.ixvirio.offloader.curatorService.extra.HYSTERESIS_CONFIGURATION";

	private static final String TAG = "HotspotService";
	/**
	 * Name of the settings store; the SETTINGS_ constants below are keys within it.
	 */
	public static final String SETTINGS_BUNDLE = "hotspotservice";
	public static final String SETTINGS_CPID = "cpid";
	public static final String SETTINGS_PHONE_NUMBER = "phonenumber";
	public static final String SETTINGS_PHONE_NUMBER_HASH = "pnhash";
	public static final String SETTINGS_ENABLE_WIFI_FAILURE_DELAY = "enable-wifi-failure-delay";
	public static final String SETTINGS_AUTO_CONNECT = "auto-connect";
	public static final String SETTINGS_PASSIVE_MODE = "passive";
	public static final String SETTINGS_NOTIFICATIONS = "notifications-enabled";
	public static final String SETTINGS_RADIO_CONTROL = "radio-control-enabled";
	public static final String SETTINGS_TRY_NEW_NETWORKS = "try_new_networks";
	public static final String SETTINGS_CONNECTION_COUNT = "wifi-connection-count";
	public static final String SETTINGS_HND_SERVER = "hnd-server-enabled";
	public static final String SETTINGS_HND_CLIENT = "hnd-client-enabled";
	public static final String SETTINGS_REPORT_LOCATIONS = "report-locations";
	public static final String SETTINGS_LAST_AGGREGATE_REPORT = "last-aggregate-report";
	public static final String SETTINGS_NEXT_AGGREGATE_REPORT = "next-aggregate-report";
	public static final String SETTINGS_RADIO_CONTROL_MONITOR_ALARM_TIME = "radio-control-monitor-alarm-time";
	public static final String SETTINGS_USER_WIFI_DISABLING_ALARM_TIME = "user-wifi-disabling-alarm-time";
	public static final String SETTINGS_EULA_SCREEN_DISPLAYED = "eula-screen-displayed";
	public static final String SETTINGS_EULA_NOTICE_DISPLAYED = "eula-notice-displayed";
	public static final String SETTINGS_NEXT_EULA_NOTIFICATION_TIME = "next-eula-notification-time";
	public static final String SETTINGS_FAILED_QOS_BSSID = "failed-qos-bssid";
	public static final String SETTINGS_GLOBAL_TC_ACCEPTED = "global-tc-accepted";
	public static final String SETTINGS_LAST_QOS_COUNT_WIFI = "last-qos-count-wifi";
	public static final String SETTINGS_LAST_QOS_COUNT_MOBILE = "last-qos-count-mobile";
	public static final String SETTINGS_FIRST_SCAN_PROCESSED = "first-scan-processed";
	public static final String SETTINGS_NEXT_SCAN_TIME = "next-scan-time";
	public static final String SETTINGS_DISABLE_WIFI_COUNT = "disable-wifi-count";
	public static final String SETTINGS_ENABLE_WIFI_COUNT = "enable-wifi-count";

	/**
	 * Status codes run from 0 to 8, with -1 for error. They form a separate range from the private
	 * result codes above, and the same number means different things in each: 4 is
	 * LOGIN_SUCCESSFUL there but HOTSPOT_STATUS_LOGGING_OUT here.
	 */
	public static final int HOTSPOT_STATUS_LOGGING_IN = 0;
	public static final int HOTSPOT_STATUS_ONLINE = 1;
	public static final int HOTSPOT_STATUS_NO_ACCOUNT = 2;
	public static final int HOTSPOT_STATUS_FAILED = 3;
	public static final int HOTSPOT_STATUS_LOGGING_OUT = 4;
	public static final int HOTSPOT_STATUS_LOGGED_OUT = 5;
	public static final int HOTSPOT_STATUS_NO_CONNECTIVITY = 6;
	public static final int HOTSPOT_STATUS_CELLULAR = 7;
	public static final int HOTSPOT_STATUS_TEST_STARTED = 8;
	public static final int HOTSPOT_STATUS_ERROR = -1;

	/**
	 * These action strings are compared as exact values. Changing a value breaks the match with
	 * any sender or receiver, even if the constant name stays the same.
	 */
	public static final String HOTSPOT_STATUS = "com.ixvirio.hotspot.HOTSPOT_STATUS";

	public static final String DO_SCAN = "com.ixvirio.hotspot.DO_SCAN";

	public static final String DO_LOGIN = "com.ixvirio.hotspot.DO_LOGIN";

	public static final String DO_MANUAL_LOGIN = "com.ixvirio.hotspot.DO_MANUAL_LOGIN";

	public static final String DO_LOGOUT = "com.ixvirio.hotspot.DO_LOGOUT";

	public static final String DO_UPDATE = "com.ixvirio.hotspot.DO_UPDATE";

	public static final String DO_NOTHING = "com.ixvirio.hotspot.DO_NOTHING";

	public static final String DO_DISPLAY_TC = "com.ixvirio.hotspot.DO_DISPLAY_TC";

	public static final String DO_EULA_NOTICE_CLEARED = "com.ixvirio.hotspot.DO_EULA_NOTICE_CLEARED";

	public static final String DO_OFT_SEEN_HOTSPOT_FLOW = "com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_FLOW";

	public static final String DO_OFT_SEEN_HOTSPOT_NOTICE_CLEARED = "com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_NOTICE_CLEARED";

	public static final String DO_BLACKHOLE_SIGNIN = "com.ixvirio.hotspot.DO_BLACKHOLE_SIGNIN";

	public static final String SERVICE_BOOT_COMPLETED = "com.ixvirio.hotspot.HotspotService.BootCompleted";
	public static final String SERVICE_SYSTEM_SHUTTING_DOWN = "com.ixvirio.hotspot.HotspotService.SystemShutdown";
	public static final String SERVICE_AIRPLANE_MODE_CHANGE = "com.ixvirio.hotspot.HotspotService.AirplaneModeChange";
	public static final String SERVICE_WIFI_STATE = "com.ixvirio.hotspot.HotspotService.WiFiState";
	public static final String SERVICE_UPDATE_PROFILE = "com.ixvirio.hotspot.HotspotService.StartProfileUpdate";
	public static final String SERVICE_UPDATE_UI_VIEW_PAGES = "com.ixvirio.hotspot.HotspotService.UpdateUIViewPages";
	public static final String SERVICE_EULA_SCREEN_STATE = "com.ixvirio.hotspot.HotspotService.EulaScreenState";
	public static final String SERVICE_SCHEDULER_ALARM_EVENT = "com.ixvirio.hotspot.SchedulerAlarmEvent";
	public static final String SERVICE_SCHEDULER_ALARM_FIRED = "com.ixvirio.hotspot.HotspotService.SchedulerAlarmFired";
	public static final String SERVICE_DISCONNECTED = "com.ixvirio.hotspot.HotspotService.DisconnectOccurred";
	public static final String SERVICE_LOGIN = "com.ixvirio.hotspot.HotspotService.Login";
	public static final String SERVICE_LOGOUT = "com.ixvirio.hotspot.HotspotService.Logout";
	public static final String SERVICE_LOCATION = "com.ixvirio.hotspot.HotspotService.LocationAvail";
	public static final String SERVICE_USER_ACTIVITY = "com.ixvirio.hotspot.HotspotService.UserActivity";
	public static final String SERVICE_REPORT_ALARM_FIRED = "com.ixvirio.hotspot.HotspotService.ReportAlarmFired";
	public static final String SERVICE_BLACKLIST_CURRENT = "com.ixvirio.hotspot.HotspotService.BlacklistCurrent";
	public static final String SERVICE_CLEAR_BLACKLIST = "com.ixvirio.hotspot.HotspotService.ClearBlacklist";
	public static final String SERVICE_ADD_BLACKLIST = "com.ixvirio.hotspot.HotspotService.AddBlacklist";
	public static final String SERVICE_DELETE_BLACKLIST = "com.ixvirio.hotspot.HotspotService.DeleteBlacklist";
	public static final String SERVICE_CONNECT_TO = "com.ixvirio.hotspot.HotspotService.ConnectTo";
	public static final String SERVICE_SCANLIST_CHANGED = "com.ixvirio.hotspot.SCANLIST_CHANGED";
	public static final String SERVICE_INVALID_CARRIER = "com.ixvirio.hotspot.HotspotService.InvalidCarrier";
	public static final String SERVICE_TRIGGER_DISABLE_WIFI = "com.ixvirio.hotspot.HotspotService.TriggerDisableWifi";
	public static final String SERVICE_TRIGGER_ENABLE_WIFI = "com.ixvirio.hotspot.HotspotService.TriggerEnableWifi";
	public static final String SERVICE_NETWORK_STATE_CHANGE = "com.ixvirio.hotspot.HotspotService.NetworkState";
	public static final String SERVICE_CELL_SERVICE_STATE = "com.ixvirio.hotspot.HotspotService.CellServiceState";
	public static final String SERVICE_WIFI_NETWORK_STATE_CHANGE = "com.ixvirio.hotspot.HotspotService.WifiNetworkState";
	public static final String SERVICE_POWER_CONNECTED = "com.ixvirio.hotspot.HotspotService.PowerConnected";
	public static final String SERVICE_POWER_DISCONNECTED = "com.ixvirio.hotspot.HotspotService.PowerDisconnected";
	public static final String SERVICE_AP_STATE = "com.ixvirio.hotspot.HotspotService.APState";
	public static final String SERVICE_START_EXTERNAL_TRIGGER_TIMER = "com.ixvirio.hotspot.HotspotService.StartExternalTriggerTimer";
	public static final String SERVICE_POOR_SIGNAL_ALARM_FIRED = "com.ixvirio.hotspot.HotspotService.RadioControlPoorSignalAlarmFired";
	public static final String SERVICE_SIGNAL_STRENGTH = "com.ixvirio.hotspot.HotspotService.SignalStrength";
	public static final String SERVICE_EULA_NOTICE_CLEARED = "com.ixvirio.hotspot.HotspotService.EULANoticeCleared";
	public static final String SERVICE_OFT_SEEN_HOTSPOT = "com.ixvirio.hotspot.HotspotService.TriggerOftSeenHotspotFlow";
	public static final String SERVICE_OFT_SEEN_HOTSPOT_NOTICE_CLEARED = "com.ixvirio.hotspot.HotspotService.OftSeenHotspotNoticeCleared";
	public static final String SERVICE_DISABLE_NETWORK = "com.ixvirio.hotspot.HotspotService.DisableNetwork";
	public static final String SERVICE_CURRENT_QOS_SCORE = "com.ixvirio.hotspot.HotspotService.CurrentQosScore";
	public static final String OFT_SEEN_HOTSPOT = "com.ixvirio.hotspot.OFT_SEEN_HOTSPOT";
	public static final String SERVICE_DISPLAY_TC = "com.ixvirio.hotspot.HotspotService.DisplayTC";
	public static final String SERVICE_DISABLE_WIFI_QA_MODE = "com.ixvirio.hotspot.qa.TRIGGER_DISABLE_WIFI";
	private static final String VPN_REGISTERED = "com.ixvirio.hotspot.hotspotservice.VPN_REGISTERED";

	private static final String CURRENT_SSID = "current-ssid";
	private static final String CURRENT_BSSID = "current-bssid";
	private static final String BYPASS_BLACKLIST = "bypass-blackist";
	private static final String REPORT_FAILURES = "report-failures";
	private static final String CLEAR_BLACKLIST = "clear-blacklist";

	private static Context mContext = null;
	private static HotspotService mServiceContext = null;
	public static String appLogFileName = "";
	/**
	 * Static monitor object, shared by every instance of the service.
	 */
	private static Object mThreadWaitObj = new Object();
	/**
	 * Starts at -1, the value of HOTSPOT_STATUS_ERROR, so the status reads as an error until a
	 * real one is set. Because the field is static, every instance of the service shares it.
	 */
	private static int mCurrentStatus = HOTSPOT_STATUS_ERROR;
	/**
	 * Static and atomic: all instances share these flags, and they can be set and read from
	 * different threads without a lock.
	 */
	private static AtomicBoolean mNetworkStateChange = new AtomicBoolean(false);
	private static AtomicBoolean mMobileStateChange = new AtomicBoolean(false);
	/**
	 * Final as well as static, so the flag object itself is never replaced; only its value
	 * changes.
	 */
	private static final AtomicBoolean wasSignalled = new AtomicBoolean(false);

	private int EWFN_CPID;
	private NetworkInfo mNetworkStateChangeInfo;
	private HotspotSessionReporter mSessionReporter;

	private Thread mServiceThread = null;

	// The main functional interface to the hotspot engine
	private Hotspot mHotspot = null;

	/** Helper classes **/
	private HotspotConnectionHistory mHotspotConnectionHistory = null;
	private HotspotScheduler mHotspotScheduler = null;
	private HotspotRadioControl mHotspotRadioControl = null;

	/** used to respond to alerts from the OS **/
	private HotspotBroadcastReceiver mBroadcastReceiver;

	private Handler mHandler = null;
	private VpnControllerPwf mVpnControllerPwf = null;

	/** Service states **/
	private boolean mDoHotspotLogin = false;
	private boolean mDoHotspotLogout = false;
	private boolean mScanResultsAvail = false;
	private AtomicBoolean mLocationAvail = new AtomicBoolean(false);
	private boolean mServiceStopRequested = false;

	private boolean mTestNetwork = false;
	private boolean mIntentDisabledWifi = false;

	private boolean mInitialQoSTest = false;
	public boolean mDoQoSCheckAtLoginComplete = false;

	/** wm is an instance of Wi-Fi manager **/
	private WiFiManager mWm = null;

	private LocationManager mLm = null;

	private Timer mLocTimer = null;

	public final static int LOCATION_UPDATE_MIN_TIME = 30000;
	public final static int LOCATION_UPDATE_MIN_DISTANCE = 10;
	private Location mLastFix = null;
	private boolean mDisconnectOccurred = false;

	/**
	 * Atomic so threads can read and change this flag without a lock.
	 */
	private AtomicBoolean mProfileUpdateRunning = new AtomicBoolean(false);

	private HotspotStatistics mHotspotStatistics = null;

	private IntelligentNetworkManager mIntelligentNetworkManager = null;

	/** used to overriding the networking connectivity **/
	private HysteresisHelper mWifiConnectivityOverride = null;
	private HotspotQoE.WifiQoEOverride mWifiQoEOverride = null;
	private HotspotQoE mHotspotQoE = null;

	protected boolean mEulaScreenDisplayed = false;
	public boolean mEulaNoticeDisplayed = false;

	/**
	 * Atomic so threads can change this count without a lock.
	 */
	private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
	private Timer mConnectToTimer = null;

	private HotspotConnectivityStateStore mConnStore = null;
	private HotspotOftSeenStore mOftSeenStore = null;
	private boolean mClearBlacklist = false;

	private boolean mProcessingFix = false;

	private String mCurrentSsid = null;
	private String mCurrentBssid = null;
	private String mLocationBssid = null;

	private String mTCSsid = null;
	private String mTCBssid = null;
	private Bundle mTCBundle = null;

	private int mTCScanStrikes = 0;
	private Thread mAutoSignupThread = null;
	private boolean mRegistrationResultPending = false;
	private long mAliveCheckStart = 0;
	public boolean mDoingPeriodicAliveCheck = false;
	private boolean mDoingPassiveModeReport = false;
	private boolean mEvalModeAvailable = false;
	private boolean stopFlag = false;
	/**
	 * Atomic so threads can read and change this value without a lock.
	 */
	private AtomicInteger mStartId = new AtomicInteger(0);
	private boolean mLoginRunning = false;
	private Timer mAliveCheckTimer = null;
	private Thread mAliveCheckThread = null;
	private Thread mReportThread = null;
	private HotspotAnalytics mAnalytics = null;
	private AnalyticsReporter mAnalyticsReporter = null;
	HotspotPostLoginInfo mPostLoginInfo = new HotspotPostLoginInfo();

	private int numAPStateChangeReceived = 1;

	private HotspotPolicy mHotspotPolicy = null;
	private Geocoder mGeocoder = null;
	private Thread mMessageQueueThread = null;
	HotspotMQueue mMq = null;
	private boolean mServiceLooperRun = true;

	private HashMap<String, String> mAliveCheckHeaders = null;

	/**
	 * Message codes; each must keep a distinct value so a message's purpose can be told from its
	 * code alone.
	 */
	static final int ON_START_MSG = 0;
	static final int ON_RECEIVE_MSG = 1;
	static final int STOP_LOOPER_MSG = 2;

	static final int MSG_QUEUE_MAX_WAIT = 1000;

	/**
	 * QoS modes, numbered 0 to 2; each value must stay distinct.
	 */
	static final int QOS_MODE_CVN_ONLY = 0;
	static final int QOS_MODE_LONG_PERIOD = 1;
	static final int QOS_MODE_SHORT_PERIOD = 2;

	static boolean mIsScanning = true;

	private final boolean mNewScheduler = false;

	private NetCallback mNetworkCallback = null;

	/**
	 * Only CALL_STATE_IDLE is handled; every other call state leaves the switch after the log line
	 * above. Each idle event starts its own thread, so several hang-ups in a row each cause a
	 * separate scheduler run.
	 */
	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			Hotspot.hotspotLog(TAG, "Received Phone State change");
			switch (state) {
			case android.telephony.TelephonyManager.CALL_STATE_IDLE: {

				Hotspot.hotspotLog(TAG, "Received Phone Hang Up");

				// updating signal strength based on phone hang up

				Thread t = new Thread() {
					public void run() {
						try {
							Thread.sleep(1000);
							Hotspot.hotspotLog(TAG,
									"Updating Signal Strength Based On Phone Hang Up");
							runSchedulerNow();
						} catch (Exception e) {
							Hotspot.hotspotLogStackTrace(TAG, e);
						}

					}

				};

				t.start();

				break;
			}
			}
		}
	};

	/**
	 * Passes each new fix straight to setFix.
	 */
	private LocationListener mLocListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location l) {
			setFix(l);
		}

		// Status changes and provider enabling are ignored; a fix only arrives through
		// onLocationChanged.
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
			// A disabled provider clears the fix by passing null, so setFix must accept null as
			// well as a real location.
			setFix(null);
		}

	};

	SchedulerForScanList mScanListScheduler = new SchedulerForScanList(false);

	private final UpdateDbMonitor updateDbMonitor = new UpdateDbMonitor();

	/**
	 * A private lock object, so no code outside this class can synchronize on it and contend for
	 * it.
	 */
	private final Object UPDATE_LOCK = new Object();

	SchedulerForPeriodicLogin mPeriodicLoginScheduler = new SchedulerForPeriodicLogin(false);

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
                } else if (msg.what == ON_START_MSG) {
                    // Service start intent
                    intent = (Intent) msg.obj;
                    onHandleIntent(intent, msg.arg1);
                    // Balances the outstanding count for start intents. Broadcasts do the same
                    // below, but stop messages do not touch the counter.
                    mOutstandingThreads.decrementAndGet();
                } else if (msg.what == ON_RECEIVE_MSG) {
                    // Broadcast event
                    intent = (Intent) msg.obj;
                    mBroadcastReceiver.handleIntent(mContext, intent);
                    mOutstandingThreads.decrementAndGet();
                } else if (msg.what == STOP_LOOPER_MSG) {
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
                    boolean ret = (getRegState() == Hotspot.DS_CONNECT_REG_COMPLETE);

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
            android.telephony.TelephonyManager tele = (android.telephony.TelephonyManager) mContext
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

        android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) mContext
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
        boolean counted = false;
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
            // queue. Once queued, the message looper releases the count; the finally block below
            // releases it only if queueing did not complete.
            mOutstandingThreads.incrementAndGet();
            counted = true;
            HotspotMQueue.HotspotMQueueMsg msg = new HotspotMQueue.HotspotMQueueMsg();
            msg.arg1 = startId;
            msg.obj = intent;
            // The start id travels in arg1 and the intent in obj, so the queue consumer can match
            // its work to this start request.
            msg.what = ON_START_MSG;
            mMq.enqueue(msg);
            counted = false;
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "onStart: " + e.toString());
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        } finally {
            if (counted) {
                mOutstandingThreads.decrementAndGet();
            }
        }
    }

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
				              "hotspot_tc_notification");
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
                    doHotspotRegister(Hotspot.DS_CONNECT_REG_UNKNOWN);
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
                    getRegState() != Hotspot.DS_CONNECT_REG_COMPLETE) {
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
            HotspotDB opened = null;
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

                    db = opened = openHotspotDB();
                }
                else {
                    db = opened = openHotspotDB(true); // Rebuild DB and open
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
                if (opened != null) {
                    opened.dbClose();
                }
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

    /*
     * Handles a hotspot state change reported with the given intent.
     */
    private void handleHotspotState(int newstate, Intent intent) {
        int status = HOTSPOT_STATUS_ERROR;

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
            case LOGIN_STARTED:
                if (isEvalModeEnabled()) {
                    EvalModeManager.processHotspotAction("LOGIN_STARTED", _ssid, mContext);
                }
                status = HOTSPOT_STATUS_LOGGING_IN;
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
            case LOGIN_FAILED:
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
                status = HOTSPOT_STATUS_FAILED;
                if (!mDisconnectOccurred) {
                    String failedMsg = "";
                    if (_ssid != null)
                        failedMsg = printable_ssid;
                    else
                        failedMsg = ResourceHelper.getString(mContext,
                                "wifi_login_failed_suffix_no_ssid");
                    failedMsg = String.format(
                            ResourceHelper.getString(mContext, "wifi_login_failed"), failedMsg);
                    int failedIcon = ResourceHelper.getId(mContext, "status_broken_target");
                    postServiceNotification(failedMsg, failedIcon, 1);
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
                if (mCurrentStatus == HOTSPOT_STATUS_ONLINE) {
                    // We need to disconnect quite aggressively.
                    mHotspot.hotspotDisconnect(false);
                    mSessionReporter.sessionEnded();
                }
                if (mCurrentStatus == HOTSPOT_STATUS_CELLULAR
                        || mCurrentStatus == HOTSPOT_STATUS_NO_CONNECTIVITY) {
                    mDoingPeriodicAliveCheck = false;
                    return;
                }
                break;
            case LOGIN_SUCCESSFUL:
                if (isEvalModeEnabled()) {
                    EvalModeManager.processHotspotAction("LOGIN_SUCCESSFUL", _ssid, mContext);
                }
                if (HotspotRadioControl.isWifiConnected(mContext, null) && _ssid != null) {
                    sl.setPortal(_ssid, bssid);
                }
                //$FALL-THROUGH$
            case LOGIN_NONE_REQUIRED:
                if (isEvalModeEnabled() && newstate == LOGIN_NONE_REQUIRED) {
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

                    if (mCurrentStatus != HOTSPOT_STATUS_CELLULAR
                            && mCurrentStatus != HOTSPOT_STATUS_NO_CONNECTIVITY) {
                        status = HOTSPOT_STATUS_NO_CONNECTIVITY;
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
                status = HOTSPOT_STATUS_ONLINE;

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
            case LOGOUT_FAILED:
                status = HOTSPOT_STATUS_FAILED;
                int logoutFailedIcon = ResourceHelper.getId(mContext, "status_online");
                String logoutFailedMsg = ResourceHelper.getString(mContext, "wifi_logout_failed") + " "
                        + printable_ssid;
                postServiceNotification(logoutFailedMsg, logoutFailedIcon, 2);
                break;
            case LOGOUT_STARTED:
                status = HOTSPOT_STATUS_LOGGING_OUT;
                int loggedOutIcon = ResourceHelper.getId(mContext, "status_anim_updating");
                String loggedOutMsg = ResourceHelper.getString(mContext, "wifi_logged_out") + " "
                        + printable_ssid;
                postServiceNotification(loggedOutMsg, loggedOutIcon, 1);
                setCurrentNetwork(null, null);
                mHotspotQoE.resetQos();
                break;
            case LOGOUT_SUCCESSFUL:
                status = HOTSPOT_STATUS_LOGGED_OUT;
                int logoutDoneIcon = ResourceHelper.getId(mContext, "status_anim_updating");
                String logoutDoneMsg = ResourceHelper.getString(mContext, "wifi_logged_out") + " "
                        + printable_ssid;
                postServiceNotification(logoutDoneMsg, logoutDoneIcon, 1);
                break;
            case LOGIN_NO_ACCOUNT:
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
                status = HOTSPOT_STATUS_NO_ACCOUNT;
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

                int noAccountIcon = ResourceHelper.getId(mContext, "status_broken_target");
                String message = String.format(ResourceHelper.getString(mContext, "wifi_no_account"),
                        printable_ssid);

                postServiceNotification(message, noAccountIcon, 1);
                if (!bypassBlacklist()) {
                    Hotspot.hotspotLog("HotspotService", "Black listing because login no account");
                    addToBlacklist(ssid, bssid);
                }
                setBypassBlacklist(false);
                setCurrentNetwork(null, null);
                mHotspotQoE.resetQos();
                if (mCurrentStatus == HOTSPOT_STATUS_ONLINE) {
                    // We need to disconnect quite aggressively.
                    mHotspot.hotspotDisconnect(false);
                    mSessionReporter.sessionEnded();
                }
                break;
            case TEST_STARTED:
                status = HOTSPOT_STATUS_TEST_STARTED;
                break;
            case LOGIN_NEED_TC_ACCEPT: {
                if (isEvalModeEnabled()) {
                    EvalModeManager.processHotspotAction("LOGIN_NEED_TC_ACCEPT", _ssid, mContext);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    reportPortalConnected(true);
                }

                String mMsgToPass = null;
                String mUrlToPass = null;
                Hotspot.hotspotLog("HotspotService", "LOGIN_NEED_TC_ACCEPT");
                status = HOTSPOT_STATUS_FAILED;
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
                int tcIcon = ResourceHelper.getId(mContext, "terms_icon");
                String tcMsg = selectMessage("old_hotspot_tc_notification",
                        "hotspot_tc_notification");
                hnm.displayTCNotification(tcMsg, _ssid.toString(), tcIcon, b);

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
            case TEST_SUCCESSFUL:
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
                    status = HOTSPOT_STATUS_ONLINE;
                    aliveCheckLatency = System.currentTimeMillis() - mAliveCheckStart;
                } else {
                    status = HOTSPOT_STATUS_CELLULAR;
                }

                if (isCurrentConnectionBlacklisted()) {
                    Hotspot.hotspotLog("HotspotService", "Network is alive - clear its blacklist");
                    deleteFromBlacklist(new SSID(wi), null);
                }

                // Show the logged in notification again once the alive check passed.
                if (ssid != null && status == HOTSPOT_STATUS_ONLINE && getGlobalTCAccepted() && !passiveMode()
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
            case TEST_FAILED:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    reportPortalConnected(true);
                }
                mAliveCheckThread = null;
                if (mAliveCheckTimer != null) {
                    mAliveCheckTimer.cancel();
                    mOutstandingThreads.decrementAndGet();
                    mAliveCheckTimer = null;
                }

                status = HOTSPOT_STATUS_FAILED;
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
            if (status == HOTSPOT_STATUS_ONLINE) {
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
            if (newstate == TEST_SUCCESSFUL || newstate == TEST_FAILED)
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
                    && ((newstate == LOGIN_SUCCESSFUL) || (newstate == LOGIN_NONE_REQUIRED))) {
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
                    && (newstate == LOGIN_SUCCESSFUL || newstate == LOGIN_NONE_REQUIRED)) {
                i.putExtra("cvn", isManaged);
            }
            if (aliveCheckLatency > -1) {
                i.putExtra("alivelatency", aliveCheckLatency);
            }

            if (status == HOTSPOT_STATUS_ONLINE) {
                mOftSeenStore.setLastConnected(ssid, bssid);
            }
            mContext.sendStickyBroadcast(i);
            Hotspot.hotspotLog("HotspotService", "Hotspot Status: " + i);

            // Need to be careful about alive checks in the NO_ACCOUNT state, but
            // for now this is better than what we had.
            if (newstate == LOGIN_SUCCESSFUL || newstate == LOGIN_NONE_REQUIRED
                    || newstate == LOGIN_NEED_TC_ACCEPT || newstate == LOGIN_FAILED) {
                mDoingPeriodicAliveCheck = false;
            }

            verifyProfileDb();
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService",
                    "Exception in handleHotspotState: " + e.toString());
            Hotspot.hotspotLogStackTrace("HotspotService", e);
            // Changin state to default on exception case
            if (newstate != LOGIN_STARTED && mCurrentStatus == HOTSPOT_STATUS_LOGGING_IN)
                setCurrentStatus(HOTSPOT_STATUS_ERROR);
        } finally {
            if (newstate != LOGIN_STARTED && newstate != LOGOUT_STARTED
                    && newstate != TEST_STARTED) {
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
	
	private boolean doHotspotLogout()
    {
		try
        {
			Hotspot.hotspotLog("HotspotService", "doHotspotLogout");

			
			if ( mHotspot.hotspotCanLogout() ) {
				mHotspot.hotspotLogout(mWm.getConnectionInfo());
				return true;
			}
        } catch ( Exception e ) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }

		return false;
    }


	
	private void buildLocationReport(List<ScanEntry> results ) {
		
		
		
		if ( results != null ) {
			SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
				
			// Reporting is on unless "report-locations" is set false. The fix must carry an
			// accuracy within the policy's "gps-min-accuracy" limit; Location accuracy is in
			// metres.
			if ( sp.getBoolean("report-locations", true) &&
				 mLastFix.hasAccuracy() && 
				 (mLastFix.getAccuracy() <= mHotspotPolicy.getValueInteger("gps-min-accuracy")) ) {

				String scanlist = "";

				// Once a fix is good enough, location updates stop and the location timer is
				// cancelled. The outstanding-thread count drops by one because that timer will no
				// longer run.
				mLm.removeUpdates(mLocListener);

				if ( mLocTimer != null ) {
					try {
						mLocTimer.cancel();
						mOutstandingThreads.decrementAndGet();
					} catch ( Exception e ) {
						Hotspot.hotspotLog("HotspotService", "Exception canceling location timer: " + e.toString());
					}
					mLocTimer = null;
				}

				int numResults = results.size();
				

				for ( int i = 0; i < numResults; i++ ) {
					
					ScanEntry r = results.get(i);
					int secure = 0;
					// Entries are joined with ":" and the last gets no separator. For example, two
					// entries give "a,b,-60,1:c,d,-70,0".
					boolean lastone = ((i + 1)== numResults);
					String last = ":";
					if ( lastone ) last = "";
					
					if ( HotspotRadioControl.hasSecureCapabilities(r.capabilities) ) {
						secure = 1;
					}
					
					try {					
						scanlist += r.ssid.getString() + "," + r.bssid + "," + r.rssi + "," + secure + last;
						
					}catch ( NullPointerException e ) {
						Hotspot.hotspotLog("HotspotService", "Null pointer processing scan list entry (skipping)");
					}
				}
				
				try {
					long lastUpdate = lastUpdateTime();
					// Location reports are throttled to one per five minutes (5 * 60000 = 300000
					// ms). A stored time of 0 means no report has been sent yet, so the first one
					// goes out at once.
					if ( (lastUpdate == 0) || (System.currentTimeMillis() > lastUpdate + (5 * 60000)) ) {
						Hotspot.hotspotLog("HotspotService", "location report from " + mLastFix + " with list " + scanlist + 
								   " ssid " + mCurrentSsid + " bssid " + mCurrentBssid );
						mHotspot.hotspotLocationUpdate(mLastFix.getLatitude(),
													   mLastFix.getLongitude(),
													   mLastFix.getAltitude(),
													   mLastFix.getAccuracy(),
													   scanlist,
													   new SSID(mCurrentSsid),
													   mCurrentBssid);
						setLastUpdateTime(System.currentTimeMillis());
					}
				}
				catch ( Exception e ) {
					Hotspot.hotspotLog("HotspotService", "location report exception: " + e);
				}
			}
		}
	}



	private List<ScanEntry> getFilteredScanResults() {
		Hotspot.hotspotLog("HotspotService", "getFilteredScanResults() called");
		ScanList sl = getScanList();
		return sl.getActive();
	}
	
	public ScanEntry currentNetworkEntry() {
		
		
		ScanEntry entry = null;

		// Both SSID and BSSID must be known; otherwise null is returned.
		if ( (mCurrentSsid != null) && (mCurrentBssid != null) ) {
			ScanList sl = getScanList();
			Hotspot.hotspotLog("HotspotService", "current network entry - returning value from scanlist hexssid=" +
									  mCurrentSsid + " , bssid=" +
									  mCurrentBssid);
			entry = sl.entry( new SSID(mCurrentSsid), mCurrentBssid);
		}
		
		return entry;
	}


	
	
	private void checkRCWifiTiggers() {

		
		// A missing WifiManager is treated the same as Wi-Fi being off.
		if ( mHotspotRadioControl.isRadioControlScreenLockingEnabled() && (mWm == null || !mWm.isWifiEnabled()) ) {
			Hotspot.hotspotLog("HotspotService", "X-Radio Enabled WiFi - user activity");		
			if ( mHotspotRadioControl.triggerEnableWifi(1,false) ) {
				// Sets the remaining screen-unlock scans to the valid limit plus the missed limit,
				// minus one. For example, limits of 3 and 2 give 4.
				mHotspotRadioControl.setRemainingScreenUnlockScans(mHotspotPolicy.getValueInteger("scan-list-hysteresis-valid-limit") + mHotspotPolicy.getValueInteger("scan-list-hysteresis-missed-limit")-1);
				mHotspotRadioControl.initializeRadioControlScans();
			}
		}
	}

	
	public void doProcessScanResults() {
		Hotspot.hotspotLog("HotspotService", "doProcessScanResults: called");
		
		try {
			List<ScanResult> results  = mWm.getScanResults();
			if ( results != null ) {
				ScanList sl = getScanList();
				sl.update(results);

			}
		} catch ( Exception e ) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}

	}


	
	private synchronized void hotspotAggregateReport() {
		mReportThread = new Thread() {
			public void run() {
				try {

					// Nothing is reported or rescheduled until the global terms are accepted.
					if(getGlobalTCAccepted()) 
					{
					    long reportDiff = 0;
					    int totalQoSCountWifi,totalQoSCountMobile;
					
					    int ret;

					    SharedPreferences prefs = getSharedPreferences("hotspotservice",MODE_PRIVATE);
						if ( prefs.getLong("last-aggregate-report",0) > 0 ) {
							// Seconds since the last successful report; 0 when none is recorded.
							// For example, 90000 ms gives 90.
							reportDiff = (System.currentTimeMillis() - prefs.getLong("last-aggregate-report",0))/1000;
						}
						mAnalyticsReporter.setValue("rdiff",reportDiff);

					// Alive-check headers are shared static state. Filling them and sending the
					// report happen under one lock so the report is sent with exactly these
					// headers.
					synchronized(Hotspot.syncObj) {
						HotspotHttp.clearAliveCheckHeaders();
						if ( mAliveCheckHeaders != null ) {
							for ( Map.Entry<String,String> e : mAliveCheckHeaders.entrySet() ) {
								HotspotHttp.addAliveCheckHeader(e.getKey(),e.getValue());
							}
						}
						
						if ( cvnDisabled() || !autoConnectEnabled() ) {
							// Mode is 0 when the service is off or auto-connect is disabled, 2 for
							// passive mode and 1 otherwise.
							mAnalyticsReporter.setValue("mode",0L);
						}				
						else {
							if ( passiveMode() ) 
								mAnalyticsReporter.setValue("mode",2L);
							else
								mAnalyticsReporter.setValue("mode",1L);
						}				

						mSessionReporter.updateAggregateTrafficStats(cvnDisabled());

						
						HotspotHNDReport.updateHndAggregateReport(mContext);


						if ( mHotspotConnectionHistory != null ) {
							mAnalyticsReporter.setValue("hscap",mHotspotConnectionHistory.currentCapacity());
							mAnalyticsReporter.setValue("hsscap",mHotspotConnectionHistory.currentCapacityWithSecurity());
						}
						
						totalQoSCountWifi = mHotspotQoE.getQosTestCount("wifi");						
						totalQoSCountMobile = mHotspotQoE.getQosTestCount("mobile");

						// QoS counts are sent as deltas against the totals saved at the last
						// successful report. The totals are saved only on success, so tests done
						// before a failed report are counted in the next one.
						mAnalyticsReporter.setValue("qosw",totalQoSCountWifi - prefs.getInt("last-qos-count-wifi",0));
						mAnalyticsReporter.setValue("qosm",totalQoSCountMobile - prefs.getInt("last-qos-count-mobile",0));
						
						// The preference is scaled to a whole percentage and truncated. For
						// example, 0.756 becomes 75.
						mAnalyticsReporter.setValue("cpref",(long) (100.0 *
							getIntelligentNetworkManager().connectivityPreference()));						
						
						
						// Zero-fills these keys so every report carries the full set even when
						// nothing was recorded.
						mAnalyticsReporter.setToZeroIfNotPresent("rctua","rctpwr","rctcvg","rctls3","rctls4","rctrmg","rctloc");
						mAnalyticsReporter.setToZeroIfNotPresent("rcdua","rcdpwr","rcdcvg","rcdls3","rcdls4","rcdrmg","rcdloc");
						mAnalyticsReporter.setToZeroIfNotPresent("rccua","rccpwr","rcccvg","rcclsg","rccrmg","rccloc");
						mAnalyticsReporter.setToZeroIfNotPresent("ndnts","ndntt","ndnty","ndntn","ndntl","ndccnt");

						HotspotHttp.addAliveCheckHeader("X-DS-AGGREGATE",mAnalyticsReporter.getJSON());						
						ret = mHotspot.hotspotAggregateReport(mContext, false);
						}

						long delay;

						// On failure the headers are dropped but the analytics values are kept, so
						// the next attempt resends them. The retry uses the failure interval.
						if ( ret < 0 ) {
							HotspotHttp.clearAliveCheckHeaders();
							Hotspot.hotspotLog("HotspotService", "Aggregate report failed");
							delay = getReportingInterval(true);
						}
						else {
							// Counters and session stats are cleared only after the server
							// accepted the report.
							mAnalyticsReporter.clear();
							HotspotHttp.clearAliveCheckHeaders();
							HotspotHNDReport.clearHndCounters(mContext);
							mSessionReporter.clearAggregateSessionStats();
							mAliveCheckHeaders = null;
							
					    	// With the service disabled, a fresh session baseline starts now, in
					    	// seconds. Security is taken as open when it cannot be read.
					    	if ( cvnDisabled() ) {
								boolean secure;
								try {
									secure = isCurrentConnectionSecure();
								} catch ( SecurityUnknownException e ) {
									Hotspot.hotspotLog("HotspotService", "Failed to get security info");
									secure = false;
								}

								mSessionReporter.updateSessionStartValues((System.currentTimeMillis()/1000),
								new SSID(mCurrentSsid,mCurrentBssid,secure),
								secure,true, isMobile4G(mContext));
							}
							
							
							SharedPreferences.Editor prefedit = prefs.edit();
							prefedit.putLong("last-aggregate-report",System.currentTimeMillis());
							prefedit.putInt("last-qos-count-mobile",totalQoSCountMobile);
							prefedit.putInt("last-qos-count-wifi",totalQoSCountWifi);
							prefedit.commit();

							delay = getReportingInterval(false);

							setTestNetwork();

						}

						Hotspot.hotspotLog("HotspotService", "Schedule for delay " + delay);
						// The delay is in seconds; it is converted to milliseconds for the stored
						// passive-mode time.
						updatePassiveModeReportTime(System.currentTimeMillis() + (delay * 1000));
						
					}
				} catch ( Throwable t ) {

					Hotspot.hotspotLogStackTrace("HotspotService", t);
				}
				finally
				{
				    // Always runs, even on failure: it balances the increment made before start(),
				    // wakes any waiter and allows a later report thread.
				    mOutstandingThreads.decrementAndGet();
				    signalWaitObject();
				    mReportThread = null;
				}
			}
		};
		
		// The count is raised before start() so the thread's finally block can never decrement it
		// first.
		mOutstandingThreads.incrementAndGet();
		mReportThread.start();
	}


		
	/***
	 * Run the alive check on the current network, sending the aggregate
	 * report first when one is due. The check thread is interrupted after
	 * 30 seconds.
	 ***/
	private void hotspotTestNetwork() {
		try {

			// Only one alive check runs at a time; a check in progress makes this call a no-op.
			if ( mAliveCheckThread != null )
				return ;
				
			// The aggregate report runs on its own thread, alongside the alive check.
			if ( handleAggregateReport() ) {
				hotspotAggregateReport();
			}

			if ( mAliveCheckThread == null ) {

				
				mAliveCheckThread = mHotspot.hotspotTestNetwork(mContext);
				
				mAliveCheckTimer = new Timer();
				
				// After 30000 ms the check thread is interrupted if still set. The task always
				// cancels its timer, decrements the count raised below and clears the thread, so a
				// new check becomes possible.
				mAliveCheckTimer.schedule(new TimerTask() {
						public void run() {
							try  {
							if ( mAliveCheckThread != null ) {
								Hotspot.hotspotLog("HotspotService", "Interrupting alive check thread");
								mAliveCheckThread.interrupt();
							}
							
							} catch (Exception e) {
							}
							finally
							{
							    if ( mAliveCheckTimer != null )
								{
						      	  mAliveCheckTimer.cancel();
								}
						        mOutstandingThreads.decrementAndGet();
						        signalWaitObject();
						        mAliveCheckThread = null;
							}
						}
					}, 30000L);
				mOutstandingThreads.incrementAndGet();
			}
		} catch ( Exception e ) {
			
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}
	}


	
	

	public boolean isNetworkAlreadyEnabled( SSID ssid, boolean secure ) {
		
		
		boolean found = false;
		
		List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
		if ( nets != null ) {
			for ( WifiConfiguration cfg : nets ) {
				
				// Networks whose configuration is DISABLED do not count here. isNetworkConfigured
				// does count them.
				if ( (cfg != null) &&
					 (cfg.SSID != null) &&
					 (cfg.status != WifiConfiguration.Status.DISABLED) ) {
					
					// A match needs both the hex SSID and the same security type.
					if ( ssid.equals(HotspotUtil.hexSSID(cfg.SSID)) && isSecureConfiguration(cfg) == secure ) {
						return true;
					}
				}
			}
		}
		
		return found;
	}

	
	
	public boolean isNetworkConfigured( SSID ssid, boolean secure ) {
		
		
		boolean found = false;
		
		try {			
			List<WifiConfiguration> nets = mWm.getConfiguredNetworks();			
			if ( nets != null ) {
				for ( WifiConfiguration cfg : nets ) {
					
					if ( (cfg != null) &&
						 (cfg.SSID != null) ) {
						
						if ( ssid.equals(HotspotUtil.hexSSID(cfg.SSID)) && isSecureConfiguration(cfg) == secure ) {
							return true;
						}
					}
				}
			}
		}
		catch ( Exception e ) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}
		
		return found;
	}


	/**
	 * Compares only the hex SSID, ignoring security; cmpSsid must already be in hex form.
	 */
	boolean isNetworkConfigured(String cmpSsid) {
		boolean found = false;
		
		try {			
			List<WifiConfiguration> mConfiguredNets = mWm.getConfiguredNetworks();
			if ( mConfiguredNets != null ) {
				for ( WifiConfiguration cfg : mConfiguredNets ) {
					
					if ( (cfg != null) &&
						 (cfg.SSID != null) ) {
						
						String ssid = HotspotUtil.hexSSID(cfg.SSID);
						
						if ( cmpSsid.equals(ssid) ) {
							return true;
						}
					}
				}
			}
		}
		catch ( Exception e ) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}
		
		return found;
	}

	private void enableAllNetworkEntries() {
		try {
			List<WifiConfiguration> mConfiguredNets = mWm.getConfiguredNetworks();
			if ( mConfiguredNets != null ) {
				for ( WifiConfiguration cfg : mConfiguredNets ) {
					// Only DISABLED entries are touched. Passing false leaves the other networks
					// enabled.
					if ( cfg.status == WifiConfiguration.Status.DISABLED ) {
						Hotspot.hotspotLog("HotspotService", "enabledAll: enabling " + cfg.networkId + " (" + cfg.SSID + ")");
						mWm.enableNetwork(cfg.networkId, false);
					}
				}
			}	
		}
		catch ( Exception e ) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}
	}
	
	/*
	 * acquireProfileUpdateLock
	 * 
	 * Acquire the lock that serializes profile updates.
	 * 
	 * returns true if the lock could be acquired (no profile update was running)
	 * false otherwise.
	 */
	
	public final boolean acquireProfileUpdateLock() {
		// Only one caller can move the flag from false to true, so only that caller gets true.
		return mProfileUpdateRunning.compareAndSet(false, true);
	}

	/*
	 * releaseProfileUpdateLock
	 * 
	 * Release the profile update lock - this will allow others to start a profile
	 * update.
	 * 
	 * Note: Should only be called by the party that acquired the lock!
	 */
	
	public final void releaseProfileUpdateLock() {
		mProfileUpdateRunning.set(false);
	}

	/*
	 * isProfileUpdateRunning
	 * 
	 * Returns true if there is a profile update running, false otherwise
	 */
	
	public boolean isProfileUpdateRunning() {
		return mProfileUpdateRunning.get();
	}
	
	public boolean isSecure(String ssid, String bssid) throws SecurityUnknownException {
	    return isSecure(new SSID(ssid), bssid);
	}
	
	public boolean isSecure(SSID ssid, String bssid) throws SecurityUnknownException {
		try {
			ScanList sl = getScanList();
			Hotspot.hotspotLog("HotspotService", "verifying if " + ssid + "/" + bssid + " is secure");
			
			// If it is Carrier Preferred we assume it is not secure
			if (isCarrierPreferred(ssid)) {
				Hotspot.hotspotLog("HotspotService", android.util.Log.INFO,
						"Network "+ ssid + "Carrier Preferred - " + "assumed open");
				return false;
			}

			ScanEntry se = sl.entry(ssid, bssid);
			if ( se != null ) {
				return se.isSecure();
			}
			else {
				Hotspot.hotspotLog("HotspotService", "isSecure(" + ssid.toString() + ", " + bssid + ") - network not found");
			}
		}
		catch ( Exception e ) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}

		// Reached when the network is not in the scan list or the lookup threw. The system service
		// is asked instead, and it may throw SecurityUnknownException.
		return isSecureFromSystemService(ssid.toString());
	}


	public void blacklistCurrentConnection(boolean permanent) {		
		try {
			Hotspot.hotspotLog("HotspotService", "blacklistCurrentConnection(" + permanent + ")");
			WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
			WifiInfo inf = wm.getConnectionInfo();
			
			if ( HotspotRadioControl.isWifiConnected(mContext, inf) ) {				
				SSID ssid = new SSID(inf);
				String bssid = inf.getBSSID();
				// BSSID colons are stripped, for example "00:11:22:33:44:55" becomes
				// "001122334455". A null BSSID is passed through as null.
				if(bssid != null) {
					bssid = bssid.replaceAll(":", "");
				}
				// A permanent blacklist disables the network; otherwise it is only added to the
				// blacklist.
				if ( permanent ) {
					doDisableNetwork(ssid.getString(), bssid);
				}
				else {
					addToBlacklist(ssid, bssid);
				}
			}
		} catch ( Exception e ) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}
	}

	
	public boolean autoConnectEnabled() {
		
		
		SharedPreferences sp = getSharedPreferences("hotspotservice",
													MODE_PRIVATE);
		// Auto-connect is on unless explicitly stored as false.
		return sp.getBoolean("auto-connect",true);
		
	}

	public void setAutoConnectEnabled(boolean state) {
		
		
		boolean oldFlag = autoConnectEnabled();
		boolean newFlag = state;
		SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("auto-connect", state);
		spe.commit();
		/* start it up or turn it off as needed */

		handleAutoConnectChange(oldFlag,newFlag);
	}

	
	protected String selectMessage(int old, int recent) {
		// API level 9 and below use the old resource.
		return getString(Build.VERSION.SDK_INT<=9? old : recent);
	}

	
	protected String selectMessage(String old, String recent) {
		return ResourceHelper.getString(mContext, Build.VERSION.SDK_INT<=9? old : recent);
	}

	private void handleAutoConnectChange(boolean oldFlag, boolean newFlag) {
		try {
			if ( oldFlag == true ) {
				/* set the service to disabled - we need to do a few things to clean up */
				if ( newFlag == false ) {
					// Every scheduled task except the stats update is cancelled.
					mHotspotScheduler.cancelAllScheduleItemExcluding(new String[] { 
							"com.ixvirio.hotspot.HotspotStatsUpdateTask" });
					trimPreferredList(-1, false);
					HotspotNotificationManager.getInstance().hideNotification(true);
					HotspotNotificationManager.getInstance().hideTCNotification();
					HotspotNotificationManager.getInstance().hidePostLoginNotification();
				}
			}
			else {
				/*
				 * user has turned it on
				 */
				if ( newFlag == true ) {
					
					/*
					 * make sure to boot up scheduler either way
					 */
					bootStrapSchedulerTasks();
					
					int icon;
					String message;

					
					// The preference is read again after bootstrapping; the method returns if it
					// was turned off in the meantime.
					if ( autoConnectEnabled() == false ) {
						Hotspot.hotspotLog("HotspotService", "handleAutoConnectChange: curator is disabled, returning");
						return ;
					}

					
					/* make sure the wifi is actually turned on, and if not bring up a notification */
					if ( mWm != null && mWm.isWifiEnabled() ) {
						if ( HotspotRadioControl.isWifiConnected(mContext,null) == false ) {
							Hotspot.hotspotLog("HotspotService", "handleAutoConnectChange scheduling scanning");
							/* kick off the scanning now */
							scheduleScanTask(true);

							icon = ResourceHelper.getId(mContext, "status_offline");
							message = selectMessage("old_wifi_not_connected", "wifi_not_connected");
							postServiceNotification(message, icon, 0);
						}
						else {
							doHotspotLogin();
							String ssidString;
							// mCurrentSsid holds hex, so it is decoded for display; "N/A" is shown
							// when no SSID is known.
							if (mCurrentSsid != null) {
								ssidString = HotspotUtil.unhexString(mCurrentSsid);
							}
							else {
								ssidString = "N/A";
							}
							icon = ResourceHelper.getId(mContext, "status_offline");
							message = ResourceHelper.getString(mContext, "wifi_logged_in");

							ScanList sl = getScanList();
							ScanEntry se = sl.entry(new SSID(mCurrentSsid, mCurrentBssid));
							boolean isManaged = false;
							if (se != null) {
							    isManaged = se.isManaged();
							}
							// Managed networks show a fixed suffix instead of their SSID.
							String suffix = isManaged ? ResourceHelper.getString(mContext, "wifi_logged_in_cvn_suffix") : ssidString;
							message = String.format(message, suffix);
							postServiceNotification(message, icon, 2);
							Hotspot.hotspotLog("HotspotService", "handleAutoConnectChange: Scheduling periodic login");
							schedulePeriodicLogin();
						}
					} // if
				} // if
			} // else
		} catch ( Exception e ) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}
	} // handleAutoConnectChange
    
	
	/**
	 * Handles a state change that indicates that there is no longer any network connectivity
	 */
  	private void handleNetworkNotConnected() {
  		// Any exception aborts the remaining steps. It is logged, and status may stay unchanged.
  		try {
		   Hotspot.hotspotLog("HotspotService",  "handleNetworkNotConnected rescheduling scanning");
		   scheduleScanTask(true);
			// A registration state of 151 drops the stored registration-status and marks signup
			// incomplete.
			if (getRegState() == Hotspot.DS_CONNECT_REG_PENDING) {
				SharedPreferences prefs = getSharedPreferences("hotspot", 0);
				SharedPreferences.Editor prefedit = prefs.edit();
				prefedit.remove("registration-status");
				prefedit.commit();
				setSignupComplete(false);
			}
			Intent i = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
			i.putExtra("status", HOTSPOT_STATUS_NO_CONNECTIVITY);
			boolean manual = manualConnect();
			i.putExtra("manualconnect", manual);
			Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + manual);
			// Sticky, so a receiver registering later still gets this last status.
			mContext.sendStickyBroadcast(i);
			Hotspot.hotspotLog("HotspotService", "No connectivity");
			HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();
	  		int icon = ResourceHelper.getId(mContext, "status_offline");
	  		String message = selectMessage("old_wifi_not_connected", "wifi_not_connected");
			postServiceNotification(message, icon, 0);
			hnm.hideNotification(HotspotNotificationManager.POST_LOGIN_NOTIFICATION_ID);
			hnm.hidePostLoginNotification();
			trimPreferredList(-1, true);
			setCurrentNetwork(null, null);
			mHotspotQoE.resetQos();
			// The session is ended only while status is 1. Status becomes 6 further down, so a
			// repeated no-connectivity event does not end the same session twice.
			if (mCurrentStatus == HOTSPOT_STATUS_ONLINE) {
				// We have an active session but no connectivity
				// so we need to terminate active session and report it ended
				mHotspot.hotspotDisconnect(false);
				mSessionReporter.sessionEnded();
			}
			setDisconnectOccurred();
			// Radio-control bookkeeping runs only when Wi-Fi is on, the app's Wi-Fi feature is
			// enabled and radio control is active.
			if(mWm.isWifiEnabled() && HotspotRadioControl.isWifiAppEnabled(mContext) && mHotspotRadioControl.isRadioControlOn()) {
				if (!HotspotRadioControl.isWifiConnected(mContext, null)) {
					Hotspot.hotspotLog("HotspotService", "X-Radio: wifi AP disconnected");
					// store the time when wi-fi was enabled after
					// it was disabled
					if (mHotspotRadioControl.getWifiEnableConnectionPeriod() == -1L) {
						mHotspotRadioControl.setWifiEnableConnectionPeriod();
					}
				}
				// -1 means the scan counters are not initialised, so they are set up once and left
				// alone afterwards.
				if (mHotspotRadioControl.remainingRadioControlScans() == -1) {
					// -1 means values not initialized, so initialize them
					mHotspotRadioControl.initializeRadioControlScans();
				}
			}
			// This must stay after the status-1 check above, or the active session would never be
			// torn down.
			setCurrentStatus(HOTSPOT_STATUS_NO_CONNECTIVITY);
			
			if(isVpnPolicyEnabled())
				mVpnControllerPwf.vpnDisconnect();
  		} catch(Exception e) {
  			Hotspot.hotspotLogStackTrace("HotspotService", e);
  		}
	}
  	
	/**
	 * Handle network connect to WiFi
	 */
	private void handleNetworkConnectToWifi(WifiInfo inf) throws NullPointerException {
        // reset the scanning parameters since we are connected to WiFi
		mHotspotRadioControl.wifiConnected(mContext);
		mHotspotRadioControl.clearWifiEnableConnectionPeriod();
		if(mHotspotRadioControl.isRadioControlLocationHistoryEnabled()) {
            if(cvnDisabled()) {
                handleConnectionHistoryConnectionStateChange(inf, /* connecting= */ true);
            }
			// check whether the Wi-Fi radio should be disabled
			doWifiRadioDisableCheck();
			// dismiss the HND notification and any accompanying dialog
    		HND.getInstance().cancelHNDNotificationAndDialog();
		}
		SSID ssid = new SSID(inf);
        String hndSsid = HotspotHNDReport.getHndSsid(mContext);
        if(hndSsid != null && ssid.equals(hndSsid) ) {
			Hotspot.hotspotLog("HotspotService", "Found HND Network for Reporting - Incr HND SETTINGS_HND_CONNECTIONS count");
            HotspotHNDReport.incCounter(mContext, "hnd-connections");
        }
		ScanList sl = getScanList();
		SSID inserted = sl.insertedSsid();
		// A network this app inserted is removed once the device is on a different SSID. It is
		// left alone if it is the one now connected.
		if (inserted != null && !inserted.equals(ssid)) {
			Hotspot.hotspotLog("HotspotService", "handleNetworkConnectToWifi: Removing inserted network " + inserted.toString());
			removeNetwork(inserted, (boolean) inserted.secure());
		}
		
		Hotspot.hotspotLog("HotspotService", "current network entry - not in scanlist - process scan results");
		// Scan results are reprocessed only when the connected SSID/BSSID pair is missing from the
		// scan table.
		if (sl.entry(ssid, ssid.getBssid()) == null) {
			// current network is not in curator scan table, so re-scan
			Hotspot.hotspotLog("HotspotService", "Connected network not in scan table; updating now");
			doProcessScanResults();
		}

        // A switch is reported only for networks found neither in the profile database nor in the
        // carrier-preferred set.
        boolean isInCvn =
                isInProfileDbAlt(ssid, ssid.getBssid())
                || getInstance().isCarrierPreferred(ssid);

        if(!isInCvn) {
            mIntelligentNetworkManager.switchReporter().recordEvent(SwitchReporter.Switch.TO_WIFI, SwitchReporter.Reason.REMEMBERED_NETWORK);
        }

		// clear HND report network info
		HotspotHNDReport.clearNetwork(mContext);

		// cvn is disabled
		if(cvnDisabled()) 
		{
			
			// the connected network changed, so end the old session and start a new one
			if ((ssid.getBssid() != null && mCurrentBssid != null && !mCurrentBssid.equals(ssid.getBssid())) 
					|| (mCurrentSsid != null && !ssid.equals(mCurrentSsid)))
			{
				mSessionReporter.sessionEnded();
				mCurrentBssid = ssid.getBssid();
				mCurrentSsid = ssid.getString();
				boolean secure;
				try {
					secure = isCurrentConnectionSecure();
				} catch (SecurityUnknownException e) {
					secure = false;
					Hotspot.hotspotLog("HotspotService", "Failed to get security for current network");
				}
				// The start time is in whole seconds, for example 1,500,000,000,999 ms becomes
				// 1,500,000,000 s.
				mSessionReporter.updateSessionStartValues(System.currentTimeMillis()/1000L,
						new SSID(mCurrentSsid, mCurrentBssid, secure),
						secure, false, isMobile4G(mContext));
			}
		}

		// If event is for current Wi-Fi network, ignore event
		if (ssid.getBssid() != null && mCurrentBssid != null && mCurrentBssid.equals(ssid.getBssid()) 
				&& mCurrentSsid != null && ssid.equals(mCurrentSsid))
		{
			Hotspot.hotspotLog("HotspotService", "Ignoring connection event for current Wi-Fi network");
		} 
		else 
		{
			// The permanent blacklist is checked first. A temporarily blacklisted network gets
			// bypass set before its login, and a network with a null BSSID that is not blacklisted
			// starts no login.
			try {
				if (isInPermanentBlacklist(ssid)) {
					int icon = ResourceHelper.getId(mContext, "status_offline");
					String message = selectMessage("old_wifi_not_connected", "wifi_not_connected");
					postServiceNotification(message, icon, 0);
					Hotspot.hotspotLog("HotspotService", "Network State Change, Login, Permanent Blacklist");
					setCurrentNetwork(ssid.getString(), ssid.getBssid());
					setHotspotLogin("Permanent Blacklist");
				} else if (isInBlacklist(ssid, ssid.getBssid())) {
					setBypassBlacklist(true);
					setCurrentNetwork(ssid.getString(), ssid.getBssid());
					setHotspotLogin("Blacklist");
				} else if (ssid.getBssid() != null) {
					setCurrentNetwork(ssid.getString(), ssid.getBssid());
					setBypassBlacklist(false);
					Hotspot.hotspotLog("HotspotService", "conn event login - " + bypassBlacklist());
					setHotspotLogin("Connectivity Event");
				}
			} catch (Exception e) {
				Hotspot.hotspotLog("HotspotService", "Exception handling WiFi event: " + e.toString());
			}
		}
	}
	
	/**
	 * Handle network disconnect from WiFi 
	 */
	private void handleNetworkDisconnectFromWifi(WifiInfo inf) throws NullPointerException {
		Hotspot.hotspotLog("HotspotService", "WIFI NETWORK DISCONNECT");
		if (!HotspotRadioControl.isWifiConnected(mContext, null)) 
		{
			Hotspot.hotspotLog("HotspotService", "handleNetworkDisconnectFromWifi rescheduling scanning now");
			scheduleScanTask(true);
		}
		// A pending profile update task would target the network just left, so it is cancelled and
		// the login flag is reset.
		mHotspotScheduler.cancelScheduleItem("com.ixvirio.hotspot.HotspotProfileUpdateTask");
		mLoginRunning = false;
		passiveQosTest();
		HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();
		String message = selectMessage("old_wifi_not_connected", "wifi_not_connected");
		int icon = ResourceHelper.getId(mContext, "status_offline");
		postServiceNotification(message, icon, 0);
		hnm.hidePostLoginNotification();
		ScanList sl = getScanList();
		SSID inserted = sl.insertedSsid();
		// Compared with mCurrentSsid, which still holds the network just left. The inserted entry
		// is removed only if it was that network.
		if (inserted != null && inserted.equals(mCurrentSsid)) 
		{
			Hotspot.hotspotLog("HotspotService", "handleNetworkDisconnectFromWifi: removing inserted network " + inserted.toString());
			removeNetwork(inserted, (boolean)inserted.secure());
		}
		setCurrentNetwork(null, null);
		mHotspotQoE.resetQos();
		trimPreferredList(-1, true);
		if (mCurrentStatus == HOTSPOT_STATUS_ONLINE) 
		{
			mHotspot.hotspotDisconnect(false);
			mSessionReporter.sessionEnded();
		}
		setDisconnectOccurred();
		Intent i = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
		i.putExtra("status", HOTSPOT_STATUS_NO_CONNECTIVITY);
		boolean manual = manualConnect();
		i.putExtra("manualconnect", manual);
		Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + manual);
		mContext.sendStickyBroadcast(i);
		Hotspot.hotspotLog("HotspotService", "No connectivity (cellular maybe reconnecting)");
		if (mWm.isWifiEnabled())
		{
			mHotspotScheduler.cancelScheduleItem(HotspotConnectionHistory.LocationTask.TYPE);
			if(HotspotRadioControl.isWifiAppEnabled(mContext) && mHotspotRadioControl.isRadioControlOn() && !HotspotRadioControl.isWifiConnected(mContext, null)) 
			{
				Hotspot.hotspotLog("HotspotService", "X-Radio: wifi AP disconnected");
				// store the time when wi-fi was enabled after
				// it was disabled
				if (mHotspotRadioControl.getWifiEnableConnectionPeriod() == -1L) 
					mHotspotRadioControl.setWifiEnableConnectionPeriod();
			}
			if (mHotspotRadioControl.remainingRadioControlScans() == -1)
				mHotspotRadioControl.initializeRadioControlScans();
		}
		setCurrentStatus(HOTSPOT_STATUS_NO_CONNECTIVITY);
	}
	
	/**
	 * Handle other network connect 
	 * Some network other than WiFi is connected
	 */
  	private void handleNetworkConnectOther(WifiInfo inf, int type) throws NullPointerException {
		Hotspot.hotspotLog("HotspotService", "handleNetworkConnectOther rescheduling scanning now");
		scheduleScanTask(true);
		// Scanning is rescheduled even when this returns early.
		if (HotspotConnectivityManager.getInstance().getState() != NetworkInfo.State.CONNECTED)
			return; // nothing to do until the network is connected
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = cm.getActiveNetworkInfo();
		// Status 7 is broadcast once, only when the active network has the given type and the
		// status is not already 7.
		if (active != null && active.getType() == type && mCurrentStatus != HOTSPOT_STATUS_CELLULAR) 
		{
			Intent i = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
			i.putExtra("status", HOTSPOT_STATUS_CELLULAR);
			setCurrentStatus(HOTSPOT_STATUS_CELLULAR);
			mContext.sendStickyBroadcast(i);
		}

		mSessionReporter.setMobile4G(isMobile4G(mContext));
		
		if(isVpnPolicyEnabled()) 
			mVpnControllerPwf.vpnDisconnect();

		Hotspot.hotspotLog("HotspotService", "Cellular network");
		// Wi-Fi session state is torn down only when Wi-Fi is not connected. The blacklist bypass
		// below is cleared in every case.
		if (!HotspotRadioControl.isWifiConnected(mContext, inf))
		{
			HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();

			String  message = selectMessage("old_wifi_not_connected", "wifi_not_connected");
			int icon = ResourceHelper.getId(mContext, "status_offline");
			postServiceNotification(message, icon, 0);

			hnm.hidePostLoginNotification();
			mHotspotQoE.resetQos();

			if (mCurrentStatus == HOTSPOT_STATUS_ONLINE) 
			{
				// We have an active session but no connectivity
				// so we need to terminate active session and report it ended
				mHotspot.hotspotDisconnect(false);
				mSessionReporter.sessionEnded();
			}
			setDisconnectOccurred();
			if (mCurrentSsid != null) 
			{
				ScanList sl = getScanList();
				SSID inserted = sl.insertedSsid();
				if (inserted != null && inserted.equals(mCurrentSsid)) 
				{
					Hotspot.hotspotLog("HotspotService", "handleNetworkConnectOther: Removing inserted network" + inserted.toString());
					removeNetwork(inserted, (boolean)inserted.secure());
				}
			}
			setCurrentNetwork(null, null);
		}
		setBypassBlacklist(false);
		Hotspot.allowRegistation();
  	}

  	/**
  	 * Get the Network object for the active WiFi connection
  	 * This is needed for Lollipop and later for circumstances where we are connected 
  	 * to the radio but the network is still "restricted" due to captive portal, 
  	 * in this case there is no default bearer and we need a specific network object 
  	 * to use for connections to the captive portal
  	 */
  	@SuppressLint("NewApi")
  	private Network getWiFiNetwork(ConnectivityManager cm) 
  	{
  		Network network = null;
  		// One callback is kept across calls. It is dropped when setDefaultBearer clears the
  		// default or when no network arrives, so the next call then builds a fresh one.
  		if (mNetworkCallback == null)
  		{
  			Hotspot.hotspotLog("HotspotService", "getWiFiNetwork: Creating callback");
  			try {
  				mNetworkCallback = new NetCallback();
  			} 
  			catch(Exception e)
  			{
  				Hotspot.hotspotLog("HotspotService", 6, "Failed oto creat Network callback");
  				Hotspot.hotspotLogStackTrace("HotspotService", e);
  				return network;
  			}
  		}
  		else
  			Hotspot.hotspotLog("HotspotService", "getWiFiNetwork: Re-using old callback");
  		// SDK_INT > 20 is the same test as >= 21, the level where NetworkRequest and
  		// requestNetwork exist.
  		if (Build.VERSION.SDK_INT > 20) {
  			NetworkRequest request = new NetworkRequest.Builder().
  				addTransportType(NetworkCapabilities.TRANSPORT_WIFI).
  				build();
  			cm.requestNetwork(request, mNetworkCallback);
  		}
  		try {
  			// Waits on the callback for a Network. An interrupt is logged and whatever network()
  			// holds is still returned, and the caller treats null as failure.
  			mNetworkCallback.block();
  		} catch (InterruptedException e) {
   			Hotspot.hotspotLog("HotspotService", "Interrupted waiting for Network object");
		}
  		network = mNetworkCallback.network();
  		if (network == null && Build.VERSION.SDK_INT > 20) {
  			cm.unregisterNetworkCallback(mNetworkCallback);
  			mNetworkCallback = null;
  		}
  		return network;
  	}
  	
  	@SuppressLint("NewApi")
	private Network getDefaultBearer()
  	{
  		Network bearer = null;
  		if (Build.VERSION.SDK_INT > 20) {
  			bearer = ConnectivityManager.getProcessDefaultNetwork();
  		}
  		return bearer;
  	}
  	
  	@SuppressLint("NewApi")
	private boolean setDefaultBearer(ConnectivityManager cm, Network net)
  	{
  		boolean result = false;
  		// Below API 21 this always reports false. With a null net and no default set, nothing
  		// changes and the result is true.
  		if (Build.VERSION.SDK_INT < 21) return result;
  		result = true;
  		if (net != null) {
  			result = ConnectivityManager.setProcessDefaultNetwork(net);
  			if (result) Hotspot.hotspotLog("HotspotService", "Set default bearer to " + net.toString());
  			else Hotspot.hotspotLog("HotspotService", "Failed to set default bearer to " + net.toString());
  		} else if (ConnectivityManager.getProcessDefaultNetwork() != null) {
  			result = ConnectivityManager.setProcessDefaultNetwork(null);
  			if (result) Hotspot.hotspotLog("HotspotService", "Cleared default bearer");
  			else Hotspot.hotspotLog("HotspotService", "Failed to clear default bearer");
  			cm.unregisterNetworkCallback(mNetworkCallback);
  			mNetworkCallback = null;
  		} else Hotspot.hotspotLog("HotspotService", "No default bearer set; ignoring");
  		return result;
  	}
  	
    
	/**
	 * Handle notification that there has been a change to the network 
	 */
  	private void handleNetworkStateChange() {
  		try {
  			if (android.os.Build.VERSION.SDK_INT >= 21) {
  				/* Lollipop and later */
  				Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: @start of lollipop stuff ");
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo.DetailedState state;
                boolean portal = false;
				// A captive portal shows up as this broadcast reporting CONNECTED while the Wi-Fi
				// NetworkInfo still reports DISCONNECTED. Only that pairing sets portal.
				if (mNetworkStateChangeInfo != null) {
					Hotspot.hotspotLog("HotspotService", "mNetworkStateChangeInfo = " + mNetworkStateChangeInfo.toString());
					state = mNetworkStateChangeInfo.getDetailedState();
					NetworkInfo.DetailedState wifiState = wifi.getDetailedState();
                    if(wifiState.equals(NetworkInfo.DetailedState.DISCONNECTED) &&
                       state.equals(NetworkInfo.DetailedState.CONNECTED)) {
                        // handle case when capative portal exists
                        portal = true;
                    }
				} else {
					Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: mNetworkStateChangeInfo is null - getting from wifi info ");
					state = wifi.getDetailedState();
				}
				WifiInfo wi;
                Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: Found WiFi in state: " + state.toString() + "; portal = " + portal);
				boolean wifiConnected = true;
				if (state.equals(NetworkInfo.DetailedState.CONNECTED)) {
					Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: Handling WiFi connected");
					if (portal) {
                        // the WiFi Network is connected, but is restricted due to captive portal
                        // to use it we need a Network object
						Network wifiNet = getWiFiNetwork(cm);
						// Without a Network object the portal cannot be reached, so the connection
						// is blacklisted and handling stops before handleNetworkConnectToWifi
						// runs.
						if (wifiNet == null) {
							Hotspot.hotspotLog("HotspotService", "Failed to get Network object; blacklisting");
							blacklistCurrentConnection(false);
							return;
						}
						setDefaultBearer(cm, wifiNet);
					}
					wi = mWm.getConnectionInfo();
					handleNetworkConnectToWifi(wi);
					Hotspot.allowRegistation();
				} else if (state.equals(NetworkInfo.DetailedState.CONNECTING)) {
					Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: WiFi is connecting");
				} else if (state.equals(NetworkInfo.DetailedState.DISCONNECTED)) {
					wifiConnected = false;
					// While a mobile state change is flagged, the Wi-Fi disconnect handling and
					// bearer clearing are skipped. The flag is cleared right after either way, so
					// it suppresses one pass only.
					if (!mMobileStateChange.get()) {
						Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: Handling WiFi disconnected");
						wi = mWm.getConnectionInfo();
						handleNetworkDisconnectFromWifi(wi);
						mNetworkStateChangeInfo = null;
						// clear default bearer
						setDefaultBearer(cm, null);
					}
				}
				mMobileStateChange.set(false);
				// Only DISCONNECTED clears wifiConnected. A CONNECTING state therefore also skips
				// the mobile check below.
				if (!wifiConnected) {
					if (mobile.isConnected()) {
						Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: Handling connected mobile network");
						wi = mWm.getConnectionInfo();
						handleNetworkConnectOther(wi, ConnectivityManager.TYPE_MOBILE);
					} else {
						Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: Ignoring disconnected mobile network");
					}
				} else {
					Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: ignoring mobile state (wifi connected)");
				}
  			} else {
				/* Pre-lollipop */
  				boolean connected = HotspotConnectivityManager.getInstance().isConnected();
  				Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: mNoConnectivity=" + !connected + " mNetworkInfo=" 
  						+ HotspotConnectivityManager.getInstance().getInfoAsString());
  				// Only the pre-Lollipop path checks autoConnectEnabled. The path above does not.
  				if (!autoConnectEnabled()) {
  					Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: curator is disabled, returning");
  					return;
  				}
  				if (!connected) {
  					handleNetworkNotConnected();
  				} else {
  					WifiInfo inf = mWm.getConnectionInfo();
  					if (HotspotConnectivityManager.getInstance().getType() == ConnectivityManager.TYPE_WIFI) {
  						if(HotspotConnectivityManager.getInstance().getState() == NetworkInfo.State.CONNECTED && 
								HotspotRadioControl.isWifiConnected(mContext, inf)) {
  							handleNetworkConnectToWifi(inf);
  						} else if (HotspotConnectivityManager.getInstance().getState() == NetworkInfo.State.DISCONNECTED) {
							handleNetworkDisconnectFromWifi(inf);
						}
  						Hotspot.allowRegistation();
  					} else {
  						int type = HotspotConnectivityManager.getInstance().getType();
						// these connection types are not handled as another network
						if(type != ConnectivityManager.TYPE_MOBILE_SUPL && type != ConnectivityManager.TYPE_MOBILE_HIPRI
								&& type != ConnectivityManager.TYPE_BLUETOOTH && type != ConnectivityManager.TYPE_DUMMY
								&& type != ConnectivityManager.TYPE_ETHERNET) {
							handleNetworkConnectOther(inf, type);
					    }
  					}
  				}
			}
  		} catch (Exception e) {
  			Hotspot.hotspotLog("HotspotService", "Exception in handleNetworkStateChange: " + e.toString());
  			Hotspot.hotspotLogStackTrace("HotspotService", e);
  		}
	}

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
					.scheduleItemExists(HotspotConnectionHistory.LocationTask.TYPE)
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
		this.mHotspotScheduler.cancelScheduleItem(HotspotConnectionHistory.WifiEnablerTask.TYPE);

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
					.cancelScheduleItem(HotspotConnectionHistory.WifiEnablerTask.TYPE);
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
				.cancelScheduleItem(HotspotConnectionHistory.LocationTask.TYPE);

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

	private void handleWiFiStateChange() {
		/*
		 * Only react when the connectivity manager has flagged a wifi state
		 * change; the flag is cleared here.
		 */
		if(HotspotConnectivityManager.getInstance().wifiStateChanged.getAndSet(false) == true)
		{
			Hotspot.hotspotLog("HotspotService", "handleWiFiStateChange : state = " + HotspotConnectivityManager.getInstance().getWifiState());
			//Ignore wifi state changes if curator is disabled
			if (!autoConnectEnabled()) {
				Hotspot.hotspotLog("HotspotService", "handleWiFiStateChange: curator is disabled, returning");
			} else {
				switch (HotspotConnectivityManager.getInstance().getWifiState()) {
				case WifiManager.WIFI_STATE_DISABLED:
					handleWifiDisabled();
					break;
				case WifiManager.WIFI_STATE_ENABLED:
					handleWifiEnabled();
					break;
				}
	
				String wifiState = Settings.Secure.getString(getContentResolver(), Settings.Secure.WIFI_ON);
				// Wi-Fi counts as off if the secure setting reads "0" or the Wi-Fi manager reports
				// it disabled. Then the T&C network's blacklist entry and notifications are
				// cleared.
				if (((wifiState != null) && wifiState.equals("0"))
						|| (!mWm.isWifiEnabled())) {
					if (mTCSsid != null && mTCBssid != null) {
						deleteFromBlacklist(mTCSsid, mTCBssid);
					}
					setTCNetwork(null, null, null, 0);
	
					HotspotNotificationManager.getInstance().hideNotification(true);
					HotspotNotificationManager.getInstance().hideTCNotification();
					HotspotNotificationManager.getInstance().hidePostLoginNotification();
					setClearBlacklist(true);
				}
			}
		}
	}

	private void serviceThread() {
		boolean moreWork = false;
		HotspotMQueue.HotspotMQueueMsg msg = null;

		int startId = 0;

		doStatsUpdate();

		// this loop is the heart of hotspot service, where all the
		// locations updates
		// and user input is processed and enforced
		do {
			startId = mStartId.get();
			moreWork = false;

			try {
				// compareAndSet reads and clears the flag in one step, so a change flagged while
				// handleNetworkStateChange runs stays set and is handled on the next pass.
				if (mNetworkStateChange.compareAndSet(true, false)) {
					handleNetworkStateChange();
				}

				if (mDoHotspotLogout) {
					mDoHotspotLogout = false;
					Hotspot.hotspotLog("HotspotService", "Logout");
					if (doHotspotLogout()) {
						mOutstandingThreads.incrementAndGet();
					}
				}

				// mLoginRunning keeps a second login from starting while one is active. The
				// request flag is cleared whether or not the start succeeded, so a failed start is
				// not retried until setHotspotLogin is called again.
				if (mDoHotspotLogin && mLoginRunning == false) {
					mLoginRunning = true;
					Hotspot.hotspotLog("HotspotService", "Login");
					if (!doHotspotLogin()) {
						Hotspot.hotspotLog("HotspotService", "Failed to start the login process");
						mLoginRunning = false;
					} else {
						mOutstandingThreads.incrementAndGet();
					}
					mDoHotspotLogin = false;
				}

				// While a registration result is pending, the test request stays set, which keeps
				// moreWork true, and it runs on a later pass. Once taken, the request is dropped
				// if the T&C has not been accepted.
				if (mTestNetwork && !mRegistrationResultPending) {
					mTestNetwork = false;
					if (getGlobalTCAccepted()) {
						Hotspot.hotspotLog("HotspotService", "Test");
						hotspotTestNetwork();
						mOutstandingThreads.incrementAndGet();
					}
				}

				// process a pending location fix on its own thread
				if (mLocationAvail.compareAndSet(true, false)) {
					Hotspot.hotspotLog("HotspotService", "Location update requested");
					// At most one processFix thread runs at a time. A request that arrives while
					// one is running is consumed here without starting another.
					if (!mProcessingFix) {
						mProcessingFix = true;
						
						Thread t = new Thread() {
							public void run() {
								try {
									Hotspot.hotspotLog("HotspotService", "Location update running");
									processFix();
									Hotspot.hotspotLog("HotspotService", "location update thread completed");
								}
								catch (Throwable t) {
									Hotspot.hotspotLog("HotspotService", "Throwable in location update thread: " + t.toString());
									Hotspot.hotspotLogStackTrace("HotspotService", t);
								}
								finally {
									mProcessingFix = false;
									mOutstandingThreads.decrementAndGet();
									signalWaitObject();
								}

							}
						};

						// Count the worker before start() so the wait below cannot see zero
						// outstanding threads and block with no timeout before the worker's
						// finally decrements and signals.
						mOutstandingThreads.incrementAndGet();
						t.start();
					}
				}

				handleWiFiStateChange();
			} catch (Exception e) {
				Hotspot.hotspotLog("HotspotService", "serviceThread: Exception " + e);
				Hotspot.hotspotLogStackTrace("HotspotService", e);
				// Any exception ends the loop and the thread. checkServiceThread starts a new one
				// because isAlive() is then false.
				break;
			}
			// Pending work makes the wait below a 1 s poll instead of an unbounded wait.
			if (mScanResultsAvail || mDoHotspotLogout || mDoHotspotLogin
					|| mTestNetwork || mLocationAvail.get()
					|| mNetworkStateChange.get() || HotspotConnectivityManager.getInstance().wifiStateChanged.get()) {
				moreWork = true;
			}
			try {
				/*
				 * Wait until signalled; poll every second while work or
				 * worker threads are still outstanding.
				 */
				synchronized (mThreadWaitObj) {
					// signalWaitObject sets wasSignalled before notify(), so a signal that arrives
					// while this pass is busy is not lost. Consuming it here skips the wait once.
					if (!wasSignalled.getAndSet(false)) {
						// Wait without a timeout only when nothing is flagged and no worker is
						// counted. Each worker's finally decrements and signals to end that wait.
						if (!moreWork && mOutstandingThreads.get() <= 0) {
							mThreadWaitObj.wait();
						} else {
							Hotspot.hotspotLog("HotspotService", "serviceThread: blocking 1s");
							mThreadWaitObj.wait(1000);
						}
					}
				}

			} catch (Exception e) {
				Hotspot.hotspotLog("HotspotService", "serviceThread: Exception " + e);
			} finally {
				if (startId != mStartId.get()) {
				}
			}

		} while (!mServiceStopRequested);

		// Runs after a stop request or an exception break. It enqueues a message carrying the
		// startId read at the start of the last pass.
		msg = new HotspotMQueue.HotspotMQueueMsg();
		msg.what = STOP_LOOPER_MSG;
		msg.arg1 = startId;
		mMq.enqueue(msg);
	}

	/**
	 * synchronized so that two concurrent callers cannot both see a dead thread and start two
	 * service loops.
	 */
	private synchronized void checkServiceThread() {
		if (mServiceThread == null || !mServiceThread.isAlive()) {
			mServiceThread = new Thread() {
				public void run() {
					try {
						serviceThread();
					} catch (Throwable t) {
						Hotspot.hotspotLog("HotspotService", "Throwable from service thread: " + t.toString());
						Hotspot.hotspotLogStackTrace("HotspotService", t);
					}
				}
			};
			mServiceThread.start();
		}
	}

	/**
	 * Static, so it can be called from any worker. The flag is set under the same lock the loop
	 * waits on.
	 */
	public static void signalWaitObject() {
		synchronized (mThreadWaitObj) {
			wasSignalled.set(true);
			mThreadWaitObj.notify();
		}
	}

	public void setHotspotLogin(String reason) {
		String msg;

		Date now = new Date();
		msg = String.format("setHotspotLogin @ %s : %s", now.toString(), reason);
		Hotspot.hotspotLog("HotspotService", msg);

		// Instead of logging in, hide the notification when CVN is disabled, auto-connect is off,
		// or passive mode is on with policy "passive" equal to 2.
		if (cvnDisabled() 
				|| !autoConnectEnabled()
				|| (passiveMode()
						&& mHotspotPolicy. getValueInteger("passive") == 2)) {
			
			HotspotNotificationManager.getInstance().hideNotification(true);
			
		} else {
			mDoHotspotLogin = true;
		}
	}

	private void setHotspotLogout() {
		if (!cvnDisabled()) {
			mDoHotspotLogout = true;
		}
	}

	private void setTestNetwork() {
		if (getRegState() != Hotspot.DS_CONNECT_REG_PENDING) {
			mTestNetwork = true;
		}
	}

	private void setDisconnectOccurred() {
		Hotspot.hotspotLog("HotspotService", "setDisconnectOccurred: Canceling periodic login");
		cancelPeriodicLogin();

		if (!cvnDisabled()) {
			if (mHotspotQoE != null) {
				mHotspotQoE.resetQosScore();
			}
			mDisconnectOccurred = true;
		}
	}

	/*
	 * scan result related public methods
	 */
	public boolean scanResultsAvail() {
		return mScanResultsAvail;
	}

	public void setScanResultsAvail() {
		mScanResultsAvail = true;
	}

	public void setScanResultsUnavail() {
		mScanResultsAvail = false;
	}

	private void setProfileUpdate() {
		if (!cvnDisabled()) {
			if (autoConnectEnabled()) {
				Hotspot.hotspotLog("HotspotService", String.format("scheduling profile update"));

				HotspotProfileUpdateTask.scheduleIfNecessary();
			}
		}
	}

	private void setLocationAvail() {
		if (!cvnDisabled()) {
			mLocationAvail.set(true);
		}
	}

	private void processFix() {
		if (mLastFix != null) {
			long age = System.currentTimeMillis() - mLastFix.getTime();
			// Fixes older than 60 s are discarded. For example, a fix taken 90 s ago has age 90000
			// > 60000 and is not reported.
			if (age > 60000L) {
				Hotspot.hotspotLog("HotspotService", "discarding old fix " + age + "ms");
			} else {
				Hotspot.hotspotLog("HotspotService", "have recent fix " + age + "ms");
				buildLocationReport(getFilteredScanResults());
			}
		}
	}


	/**
	 * Accepts a new location unless it is within 10 meters of the last fix,
	 * and resolves the policy name for it on a separate thread.
	 */
	public void setFix(Location l) {
		Hotspot.hotspotLog("HotspotService", "set fix " + l);
		
			if (l == null) {
				mLastFix = null;
				signalWaitObject();
				return;
			}
			if (mLastFix != null) {
				float dist = l.distanceTo(mLastFix);
				// Written as !(dist >= 10) so a NaN distance is also treated as too close. A move
				// of 9.5 m is ignored, but the loop is still woken.
				if (!(dist >= 10.0f)) {
					signalWaitObject();
					return;
				}
			}
			mLastFix = l;

			Thread t = new Thread() {
				public void run() {
					try {
						List<Address> addrs = mGeocoder.getFromLocation(
								mLastFix.getLatitude(), mLastFix.getLongitude(),
								1);
						// Only one result is requested. Zero results fall back to the "default"
						// policy name.
						if (addrs.size() != 1) {
							mHotspotPolicy.setPolicyName("default");
							Hotspot.hotspotLog("HotspotService",
									"setting policy name: default");
						} else {
							Address a = (Address) addrs.get(0);
							mHotspotPolicy.setPolicyName(a.getLocality()
									+ ", " + a.getAdminArea());
							Hotspot.hotspotLog("HotspotService",
									"setting policy name: " + a.getLocality()
											+ ", " + a.getAdminArea());
						}
					} catch (Exception e) {
						Hotspot.hotspotLog("HotspotService",
								"geocoder exception: " + e);
					} finally {
						// Location processing is flagged after the geocoder attempt whether it
						// succeeded or threw.
						if(mLastFix != null) {
							setLocationAvail();
						}
						mOutstandingThreads.decrementAndGet();
						signalWaitObject();
					}
				}
			};
			
			// Counted before start() for the same reason as the location thread in serviceThread.
			mOutstandingThreads.incrementAndGet();
			t.start();
		
	}

	private final Intent processCompleteRegistrationState() {
		Intent intent;
		mSessionReporter.setRegistration(true);

		/* save the device id in preferences */
		SharedPreferences sp = mContext.getSharedPreferences("hotspot", 0);
		SharedPreferences.Editor se = sp.edit();
		se.putString("device-id", HotspotService.getDeviceId(mContext));
		se.commit();

		mHotspot.hotspotDisconnect(false);

		setSignupComplete(true);

		/*
		 * download the config plist, retrying up to 3 times
		 */
		Thread t = new Thread() {
			// At most 3 download attempts. After each failure it sleeps 120 s, so the worst case
			// is 3 failures plus 3 sleeps, about 6 min. Hotspot.syncObj is held only during
			// doConfigUpdate, not during the sleep. An interrupt ends the retries.
			private void update(int attempt) throws InterruptedException {

				if (attempt <= 0) {
					Hotspot.hotspotLog("HotspotService", "Exceeded [3] attempts to download the plist");
				} else {
					synchronized (Hotspot.syncObj) {
						if (mHotspot.doConfigUpdate()) {
							//Success case: doConfigUpdate is successful
							return;
						}
					}
					sleep(120000L);
					Hotspot.hotspotLog("HotspotService", "Attempting to re-down load plist");
					update(attempt - 1);
				}
			}

			@Override
			public void run() {
				try {
					update(3);
				} catch (InterruptedException e) {
					Hotspot.hotspotLogStackTrace("HotspotService", e);
				} finally {
					mOutstandingThreads.decrementAndGet();
					signalWaitObject();
				}
			}
		};

		mOutstandingThreads.incrementAndGet();
		t.start();


		if (mRegistrationResultPending) {
			mRegistrationResultPending = false;
			mOutstandingThreads.decrementAndGet();
			signalWaitObject();
		}

		runSchedulerNow(true);

		intent = new Intent("com.ixvirio.hotspot.deviceRegistered");
		return intent;
	}

	private void registrationStateChanged(String newRegistrationStatus) {
		String uname;
		String password;
		String pn;
		Intent intent = null;

		String registered = newRegistrationStatus;

		Hotspot.hotspotLog("HotspotService", "Now Registered: " + registered);

		/* record registered state in preferences */
		SharedPreferences prefs = getSharedPreferences("hotspot", 0);
		SharedPreferences.Editor prefedit = prefs.edit();
		saveString(prefedit, "registration-status", registered);
		prefedit.commit();

		// A null status releases the pending registration only while blackhole avoidance is
		// running and its state is neither inactive nor idle.
		if (registered == null) {
			Blackhole bha = Blackhole.getInstance();

			if((bha.isBlackholeAvoidanceRunning())) {
				com.ixvirio.hotspot.bha.state.State blackholeState = bha.getContext().getBlackholeState();
				if(!blackholeState.isInactive() && !blackholeState.isIdle() ) {
					mSessionReporter.setRegistration(false);
					setSignupComplete(false);
					mRegistrationResultPending = false;
					mOutstandingThreads.decrementAndGet();
					signalWaitObject();
				}
			}
		} else if (registered.equals("complete")) {
			intent = processCompleteRegistrationState();
		} else if (registered.equals("unknown")) {
			mSessionReporter.setRegistration(false);

			intent = new Intent("com.ixvirio.hotspot.deviceUnregistered");
			setSignupComplete(false);

			mRegistrationResultPending = false;

			mOutstandingThreads.decrementAndGet();
			signalWaitObject();
		} else if (registered.equals("pending")) {
			mSessionReporter.setRegistration(false);
			{
				/*
				 * account setup only continues once the EULA is accepted
				 */
				if (getGlobalTCAccepted() == false) {
					// Each exit that ends a pending registration clears the flag, decrements
					// mOutstandingThreads and signals, all three together. Otherwise the service
					// loop keeps polling every second.
					Hotspot.hotspotLog("HotspotService", "doAutoSignup: EULA not accepted, stop at pending");
					mRegistrationResultPending = false;
					mOutstandingThreads.decrementAndGet();
					signalWaitObject();
					return;
				}
			}

			uname = getAutoSignupUsername(mContext);
			if (uname == null) {
				Hotspot.hotspotLog("HotspotService", "doAutoSignup: bad username");
				mRegistrationResultPending = false;
				mOutstandingThreads.decrementAndGet();
				signalWaitObject();
				return;
			}

			uname = uname + ResourceHelper.getString(mContext, "auto_signup_username_suffix");

			password = getAutoSignupPassword(mContext);
			if (password == null) {
				Hotspot.hotspotLog("HotspotService", "doAutoSignup: bad password");
				mRegistrationResultPending = false;
				mOutstandingThreads.decrementAndGet();
				signalWaitObject();
				return;
			}
			Hotspot.hotspotLog("HotspotService", "doAccountSetup - registration pending - resume account setup");

			// Creation is attempted only when the existence check returns nonzero. It fails only
			// if both calls return nonzero.
			if ((mHotspot.hotspotAccountExists(uname, password) != 0)
					&& (mHotspot.hotspotAccountCreate(uname, password, false) != 0)) {
				/* adding or creating account failure */
				Hotspot.hotspotLog("HotspotService", "createNewAccount failure");
				mRegistrationResultPending = false;
				mOutstandingThreads.decrementAndGet();
				signalWaitObject();
				return;
			}

			Hotspot.hotspotLog("HotspotService", "doAccountSetup 2");
			if (mHotspot.hotspotAccountAddDevice() == false) {
				/* adding device failure */
				Hotspot.hotspotLog("HotspotService", "addDeviceToAccount failure");
				mRegistrationResultPending = false;
				mOutstandingThreads.decrementAndGet();
				signalWaitObject();
				return;
			}

			Hotspot.hotspotLog("HotspotService", "doAccountSetup 3");
			if (!cvnDisabled()) {
				if (mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, false) == false) {
					/* adding CPID failure */
					Hotspot.hotspotLog("HotspotService", "enableEasywifiForAccount failure");
					mRegistrationResultPending = false;
					mOutstandingThreads.decrementAndGet();
					signalWaitObject();
					return;
				}
			}
			else {
				Hotspot.hotspotLog("HotspotService", "CVN disabled by policy, do not add CPID");
			}

			if( isVpnPolicyEnabled() ) {
				// registerForVpn does its own pending and count cleanup when it returns false. A
				// failed VPN add on the server still returns true, so setup continues.
				if( !registerForVpn() ) {
					return;
				}
			}
			Hotspot.hotspotLog("HotspotService", "doAccountSetup 4");

			// The check on the flag releases the count at most once for this registration.
			if (mRegistrationResultPending) {
				mRegistrationResultPending = false;
				mOutstandingThreads.decrementAndGet();
				signalWaitObject();
			}
			doHotspotRegister(this.getRegState());

			setSignupComplete(true);

			mSessionReporter.resetStats();
			boolean secure = false;
			try {
				secure = this.isCurrentConnectionSecure();
			}
			catch (SecurityUnknownException e) {
				Hotspot.hotspotLog("HotspotService", "Failed to get security info for current network");
			}
			
			mSessionReporter.updateSessionStartValues(
					System.currentTimeMillis() / 1000,
					new SSID(mCurrentSsid, mCurrentBssid, secure),
					secure,
					false, isMobile4G(mContext));

			// Login is triggered only when the status is neither 1 nor 7 and Wi-Fi is connected.
			if (mCurrentStatus != HOTSPOT_STATUS_ONLINE
					&& mCurrentStatus != HOTSPOT_STATUS_CELLULAR) {
				WifiInfo mWifiInfo = mWm.getConnectionInfo();
				if (HotspotRadioControl.isWifiConnected(mContext, mWifiInfo)) {
					setHotspotLogin("Account Setup");
				}
			}

			Hotspot.hotspotLog("HotspotService", "doAccountSetup success!");


			// save a hash of the phone number if it is available
			pn = getPhoneNumber(mContext);
			if (pn != null) {
				SharedPreferences.Editor spe = getSharedPreferences("hotspotservice", 0).edit();
				// Only an MD5 hash of the phone number is stored.
				spe.putString("pnhash", HotspotUtil.md5(pn));
				spe.commit();
			}

			intent = new Intent("com.ixvirio.hotspot.SIGNUP_COMPLETE");
			intent.putExtra("status", true);

			if (HotspotRadioControl.isWifiConnected(mContext, null) == false) {
				HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();

				String message = ResourceHelper.getString(mContext, "wifi_not_connected");
				int icon = ResourceHelper.getId(mContext, "status_offline");
				postServiceNotification(message, icon, 0);

				hnm.hideTCNotification();
				hnm.hidePostLoginNotification();
			} else {
				if (HotspotDB.databaseFileExists(this) == false) {
					Hotspot.hotspotLog("HotspotService", "doAccountSetup: starting profile database download");
					HotspotDB.setupDatabase(this);
				}
			}

			/*
			 * let the auto credential handler complete its initial setup
			 */
			HotspotAutoCredentialHandler.getInstance().handleInitialSetup();

			Hotspot.hotspotLog("HotspotService", "Checking profile db status (post registration)");

			try {
				doDbUpdateCheck();
			} catch (Exception e){
				Hotspot.hotspotLogStackTrace("HotspotService", e);
			}
		}
		if (intent != null) {
			//Deliver only to receivers in this package
			intent.setPackage(mContext.getPackageName());
			mContext.sendBroadcast(intent);
		}
	}

	private boolean registerForVpn() {
		boolean rStatus = true;

		String vpnUsername = null;
		String vpnPassword = null;
		String urlEncodedVpnUsername = null;

		Hotspot.hotspotLog("HotspotService", "doAccountSetup 3(b) - VPN");
		String userCode = mHotspot.hotspotGetUserCode();
		
		/*
		 * If failed to get userCode, then setup failure
		 */
		if (userCode == null) {
			Hotspot.hotspotLog("HotspotService", "enableEasywifiForAccount failure");
			Hotspot.hotspotLog("HotspotService", "hotspotGetUserCode failed");
			mRegistrationResultPending = false;
			mOutstandingThreads.decrementAndGet();
			signalWaitObject();
			rStatus = false;
		} else {
			//userCode is obtained successfully, create vpnUserName and vpnPassword
			Hotspot.hotspotLog("HotspotService", "VPN: userCode = " + userCode);
			vpnUsername = generateVPNUsername(userCode);
			vpnPassword = generateVPNPassword();

			Hotspot.hotspotLog("HotspotService", "VPN: vpnUsername = " + vpnUsername);
			try {
				// URL-encoding turns '@' into "%40". The encoded name goes to the account call,
				// and the raw name goes to the VPN controller. If encoding throws, the value stays
				// null.
				urlEncodedVpnUsername = URLEncoder.encode(vpnUsername, "UTF-8");
			} 
			catch (Exception e ) {
				e.printStackTrace();
			}
			
			Hotspot.hotspotLog("HotspotService", "VPN: urlEncodedVpnUsername = " + urlEncodedVpnUsername);

			if( mHotspot.hotspotAccountAddVpn(urlEncodedVpnUsername, vpnPassword) == false )
			{
				Hotspot.hotspotLog("HotspotService", "WARNING: hotspotAccountAddVpn failed");
			}
			else
			{
				mVpnControllerPwf.vpnInitialiseAndRegister(vpnUsername, vpnPassword);
				setVpnRegistered(true);
			}
		}
		return rStatus;
	}
	
	private String generateVPNUsername(String userCode)
	{
		// Derived from the user code, so the same code always yields the same VPN username.
		String vpnUsername = HotspotUtil.md5(userCode) + "@safetynet.lan";
		return vpnUsername;
	}

	private String generateVPNPassword()
	{
		long rand = HotspotUtil.generateRandom(12);
		// The password is the decimal string of the value returned by
		// HotspotUtil.generateRandom(12).
		String vpnPassword = Long.toString(rand);
		return vpnPassword;
	}

    private boolean isVpnNetworkAllowed(SSID ssid, String bssid) throws SecurityUnknownException {
        String networkTypeStr = getVpnPolicyNetworkType();
        Hotspot.hotspotLog("HotspotService", "networkTypeStr = " + networkTypeStr);
        
        boolean allow = false;        
        // The recognised policy values are "all", "cvn", "open" and "open-or-cvn". Any other value
        // denies.
        if (networkTypeStr.equals("all")) {
            allow = true;
        } else if (networkTypeStr.equals("cvn") && isInProfileDbAlt(ssid, bssid)) {
            allow = true;
        } else if (networkTypeStr.equals("open") && !isSecure(ssid, bssid)) {
            allow = true;
        } else if (networkTypeStr.equals("open-or-cvn")) {
            if (!isSecure(ssid, bssid) || (isInProfileDbAlt(ssid, bssid))) {
                allow = true;
            }
        }
        return allow;
    }
    
    private boolean isVpnPolicyEnabled() {
        return mHotspotPolicy.getValueBoolean("safetynet-enabled");
    }
    
	/** Check to see if EvalMode classes are available. */
	public boolean isEvalModeSupported() {
		boolean available = false;
		
		try {
			// Only the presence of this class is probed. Any failure to load it means no eval
			// mode.
			Class.forName("com.ixvirio.EvalContentProvider.EvalMsgType");
			available = true;
		} catch (Exception e) {
			//An exception here means the EvalMode classes are missing,
			//so this is not an eval client.
			Hotspot.hotspotLog("HotspotService", "This client does not support EvalMode.");
		} 
		
		return available;
	}

	/**
	 * Checks to make sure that eval mode is available, and policy is correct.
	 * 
	 * @return <code>true<code> if eval mode in on, <code>false<code> otherwise.
	 */
	public boolean isEvalModeEnabled() {
		// Eval mode needs the classes present, the policy flag set and the global terms accepted.
		boolean eulaAccept = getGlobalTCAccepted();
		return mEvalModeAvailable &&
			   (mHotspotPolicy.getValueBoolean("eval-mode-on")) &&
			   (eulaAccept);
	}
	
	private String getVpnPolicyNetworkType() {
	    return mHotspotPolicy.getValueString("safetynet-network-type");
	}

	public int getEWFNCPID() {
		return EWFN_CPID;
	}

	public boolean isInProfileDb(String ssid, String bssid) throws SecurityUnknownException {
		Hotspot.hotspotLog("HotspotService", "Warning: Calling isInProfileDb(String,String) with string SSID");

		// A string SSID also passes when it is carrier preferred.
		return isInProfileDb(new SSID(ssid), bssid) ||
			   getInstance().isCarrierPreferred(ssid);
	}

	/**
	 * Whether the SSID with the given security is in the profile database
	 * or carrier preferred.
	 * 
	 * @param ssid the SSID
	 * @param secure the network security
	 */
	public final boolean isInCvn(SSID ssid, boolean secure) {
		boolean rc = false;

		// Invalid SSIDs and any exception answer false.
		if (ssid.isValid()) {
			try {
				if (getInstance().isInProfileDb(ssid, secure) ||
					getInstance().isCarrierPreferred(ssid)) {
					rc = true;
				}
			} catch (Exception e) {
			}
		}

		return rc;
	}

	public boolean isInProfileDb(SSID ssid) throws SecurityUnknownException {
		// Uses the SSID's stored security when known. Otherwise security is derived from its
		// BSSID.
		if (!ssid.isValid()) {
			return false;
		} else if (ssid.secure() != null) {
			return isInProfileDb(ssid, ssid.secure().booleanValue());
		}
		return isInProfileDb(ssid, ssid.getBssid());
	}

	public boolean isInProfileDb(SSID ssid, String bssid) throws SecurityUnknownException {
		boolean result;
	  	if (!ssid.isValid()) {
			result = false;
		}
		else {
	  		// A SecurityUnknownException from here propagates to the caller.
	  		boolean secure = isSecure(ssid, bssid);
	  		if (isInProfileDb(ssid, secure)) {
	  			result = true;
	  		}
	  		else {
	    		result = getInstance().isCarrierPreferred(ssid);
	  		}
		}
    	return result;
  	}
	
	private boolean isInProfileDb(String hexSsid) {
		// A bare hex SSID is looked up as an open network.
		return isInProfileDb(hexSsid, false);
	}

	/**
	 * Check with EWFN whether this SSID/security is preferred for auto-connect.
	 * 
	 * @return true if this is preferred for auto-connect (note that it may or may not
	 * actually be configured on the phone.  false otherwise
	 */
	boolean isInProfileDb(String hexSsid, boolean secure) {
		Hotspot.hotspotLog("HotspotService", "Warning: isInProfileDb(String,boolean) called with String ssid");
		return isInProfileDb(new SSID(hexSsid), secure);
	}
	/**
	 * Check with EWFN whether this SSID/security is preferred for auto-connect.
	 * 
	 * @return true if this is preferred for auto-connect (note that it may or may not
	 * actually be configured on the phone.  false otherwise
	 */
	private boolean isInProfileDb(SSID ssid, boolean secure) {
		// A profile counts by these rules, in order: no profile is false; with the network enabled
		// any profile is true; a profile carrying EWFN_CPID is false; any other nonzero cpid is
		// true; cpid 0 is true only when the database is external. Any exception leaves false.
		boolean result = false;

		if (ssid.isValid()) {
			// While a profile update runs, the database is not opened and every lookup answers
			// false.
			if (mProfileUpdateRunning.get()) {
				Hotspot.hotspotLog("HotspotService", "profile database is unavailable");
			}
			else {
				HotspotDB db = openHotspotDB();
				if (db != null) {
					try {
						HotspotProfile prof = getProfile(db, ssid, secure);
						if (prof == null) {
							result = false;
						}
						else if (mHotspot.hotspotEasywifiNetworkIsEnabled()) {
							result = true;
						}
						else if (prof.cpid == EWFN_CPID) {
							result = false;
						}
						else if (prof.cpid != 0) {
							result = true;
						}
						else if (db.usingExternal()) {
							result = true;
						}
					} catch (Exception e) {
						Hotspot.hotspotLog("HotspotService", "isInProfileDb(" + ssid.toString() + ", " + secure + "): " + e);
					} finally {
						// Closed in finally so the database is released on every path, including
						// exceptions from getProfile.
						db.dbClose();
					}
				}
			}
		}
		return result;
	}
	private void reconnect() {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				try {
					Hotspot.hotspotLog("HotspotService", "Issuing WifiManager reconnect call");
					mWm.reconnect();
				} catch (Exception e) {
					Hotspot.hotspotLog("HotspotService", "Exception issuing reconnect: " + e.toString());
				} finally {
					// Cancelling the per-call Timer ends its background thread after its single
					// run.
					timer.cancel();
		
			        // Decremented in finally so it balances the increment even when reconnect
			        // throws. Waiters are signalled only after the count drops.
			        mOutstandingThreads.decrementAndGet();
			        signalWaitObject();
				}
			}
		}, 1000L);
        // Counts the pending reconnect. The task runs 1000 ms later and decrements it.
        mOutstandingThreads.incrementAndGet();
	}
	
	public void addToBlacklist(String ssid, String bssid) {
		Hotspot.hotspotLog ("HotspotService", "Warning: deprecated addToBlacklist(String,String) called");
		addToBlacklist(new SSID(ssid), bssid);
	}
	
	public void addToBlacklist(SSID ssid, String bssid) {
		// Invalid SSIDs and passive mode leave both the blacklist and the configured networks
		// untouched.
		if (!ssid.isValid() || passiveMode()) {
			Hotspot.hotspotLog("HotspotService", 4, "Not blacklisting "+ ssid);
			return;
		}
		// Unknown security or a missing BSSID falls back to open.
		boolean secure = false;
		if (bssid != null) {
			try {
				secure = isSecure(ssid, bssid);
			} catch (SecurityUnknownException e) {
				Hotspot.hotspotLog("HotspotService", "Unable to determine security for addToBlacklist, assuming open");
			}
		} else {
			Hotspot.hotspotLog("HotspotService", "No BSSID provided, assuming SSID blacklist is for open");
		}
		ssid.setSecurity(secure);
		ScanList sl = getScanList();
		try {
			Hotspot.hotspotLog("HotspotService", "addToBlacklist " + ssid.toString() + " " + bssid);
			String hexSSID = ssid.getString();
			// A permanently blacklisted network skips the temporary blacklist but still falls
			// through to removal.
			if ((isInPermanentBlacklist(ssid)) || (isInPermanentBlacklist(ssid, bssid))) {
				Hotspot.hotspotLog("HotspotService", "addToBlacklist for permanently blacklisted ssid, continue removal");
			} else if (!manualConnect() && (isInProfileDb(hexSSID, secure) || isCarrierPreferred(hexSSID))) {
			    sl.setBlacklisted(ssid, bssid);
				Hotspot.hotspotLog("HotspotService", "addToBlacklist: after sl.setBlacklisted");
			} else {
				if (secure) {
					Hotspot.hotspotLog("HotspotService", "Not blacklisting network");
				}
				if (manualConnect()) {
					Hotspot.hotspotLog("HotspotService", "Not blacklisting: manual connection requested");
				}
				return;
			}
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "addToBlacklist: exception: " + e.toString());
		}
		// An exception in the checks above still reaches removal.
		removeNetwork(ssid, secure);
		
		// Eval mode is notified only after the network has been removed.
		if (isEvalModeEnabled()) {
        	Hotspot.hotspotLog("HotspotService", "adding BLACKLISTING_HS to eval mode");
        	EvalModeManager.processFeatureAction("BLACKLISTING_HS", ssid, mContext);
        }
	}
	
	private int getSecurity(WifiConfiguration config) {
		// Returns 4 for WPA-PSK, 2 for EAP or 802.1X, 1 for a WEP key in slot 0 and 0 otherwise.
		// Callers treat any value above 0 as secure.
		int security = 1;
		
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
			security = 4;
		} else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
			security = 2;
		} else {
			security = (config.wepKeys[0] != null) ? 1 : 0;
		}
		
		return security;
	}
	
	private boolean isSecureFromSystemService() throws SecurityUnknownException {
		return isSecureFromSystemService(null);
	}
	
	private boolean isSecureFromSystemService(String ssidString) throws SecurityUnknownException {
		try {
			Hotspot.hotspotLog("HotspotService", "Trying to get current network from System Service WiFi manager");
			Object o = getSystemService(WIFI_SERVICE);
			if (o != null && o instanceof WifiManager) {
				WifiManager wm = (WifiManager) o;
				// A null argument means the currently connected network.
				String ssid = ssidString != null ? ssidString : wm.getConnectionInfo().getSSID();
				Hotspot.hotspotLog("HotspotService", "Searching for ssid " + ssid);
				List<WifiConfiguration> netList = wm.getConfiguredNetworks();
				if (netList != null) {
				    // Configured networks are consulted before scan results, and the first exact
				    // SSID match decides.
				    for (WifiConfiguration wc : netList) {
				    	if (wc.SSID.compareTo(ssid) == 0) {
				    		final String[] SEC = new String[] { "NONE", "WEP", "EAP", "PSK" };
				    		int currentSecurity = getSecurity(wc);
				    		Hotspot.hotspotLog("HotspotService", "The ssid " + ssid + 
				    			    " is in network list " + 
				    				" -  security =" + ((currentSecurity > 0 && currentSecurity < 4) ? SEC[currentSecurity] : SEC[0]));
				    		return (currentSecurity > 0);
				    	}
				    }
				}
				
				List<ScanResult> scList = wm.getScanResults();
				if (scList != null) {
					for(ScanResult sr : scList) {
						Hotspot.hotspotLog("HotspotService", "scan list ssid '" + sr.SSID + "'");
						
						if (sr.SSID.compareTo(ssid) == 0) {
							try {
								Hotspot.hotspotLog("HotspotService", sr.capabilities);
								// Checked in the order PSK, EAP, WEP. Any other capability string
								// counts as open.
								if (sr.capabilities.contains("PSK")) {
									Hotspot.hotspotLogExt("HotspotService", (sr.SSID + " is secure - WPA[2]/PSK"));
									return true;
								}
								else if (sr.capabilities.contains("EAP")) {
									Hotspot.hotspotLogExt("HotspotService", (sr.SSID + " is secure - EAP"));
									return true;								
								}
								else if (sr.capabilities.contains("WEP")) {
									Hotspot.hotspotLogExt("HotspotService", (sr.SSID + " is secure - WEP"));
									return true;
								}
								else {
									Hotspot.hotspotLogExt("HotspotService", ("Insecure"));
									return false;
								}
							}
							finally {
								// This runs on every return inside the try, so a matching scan
								// result always refreshes the scan list with this scan before the
								// answer is given.
								ScanList sl = getScanList();
								sl.update(scList);
							}
						}
					}
				}
				Hotspot.hotspotLog("HotspotService", "The ssid '" + ssid + "' not in list");	
			}
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}
		// Reached when the SSID is neither configured nor scanned, or when any step threw.
		throw new SecurityUnknownException();
	}
	
	/** Returns true if the currently connected Wifi network is secured */
	public boolean isCurrentConnectionSecure() throws SecurityUnknownException {
		boolean result = false;
		Hotspot.hotspotLog("HotspotService", "verifying if current connection is secure");
		if (mCurrentSsid != null) {
			SSID current = new SSID(mCurrentSsid);
			// Carrier-preferred networks are reported open without looking at scan data.
			if (isCarrierPreferred(current)) {
			    Hotspot.hotspotLog("HotspotService", 4, "Carrier Preferred - assumed open");
			} else {
				// Security cannot be looked up without a BSSID.
				if (mCurrentSsid == null || mCurrentBssid == null)
					throw new SecurityUnknownException();
				
				ScanList sl = getScanList();
				// The scan list is tried first, then the configured network marked CURRENT, then
				// the system service.
				ScanEntry se = sl.entry(new SSID(mCurrentSsid, mCurrentBssid), mCurrentBssid);
				if (se != null) {
					result = se.isSecure();
				}
				else {
					List<WifiConfiguration> nets = mWm.getConfiguredNetworks();				
					// When the configured list is null, nothing more is tried and false is
					// returned.
					if (nets != null) {
						for (WifiConfiguration cfg : nets) {
							if ((cfg != null) && (cfg.SSID != null) && (cfg.status == WifiConfiguration.Status.CURRENT)) {
								return isSecureConfiguration(cfg);
							}
						}
						Hotspot.hotspotLog("HotspotService", "Failed to discover whether current connection secure");
						result = isSecureFromSystemService();
					}
				}
			}
		}
		return result;
	}

	/**
	 * This code trims the preferredNetworkList so that only the minimum
	 * number of profiles suitable for any possible ssid/bssid is present.
	 * In reality, it just deletes open networks that are in the profile
	 * database and are not carrier preferred.
	 * @param maxNetworkCount Trims the preferred network list if current number of
	 *         entries is greater than this number. If -1 is passed then
	 *         preferred network list will be trimmed regardless of the size.
	 * @param removeCurrent whether the current network may be removed in passive
	 *         or CVN-disabled mode
	 */
	public void trimPreferredList(int maxNetworkCount, boolean removeCurrent) {
		List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
		
		if (nets != null) {						
			// -1 trims regardless of size. Otherwise only lists larger than maxNetworkCount are
			// trimmed.
			if ((maxNetworkCount == -1) || (nets.size() > maxNetworkCount)) {
				Hotspot.hotspotLog("HotspotService", "trimPreferredList: " + 
						 nets.size() + " entries");
			    
			    for (WifiConfiguration cfg : nets) {
			    	if ((cfg != null) && (cfg.SSID != null)) {
			    		// Only open networks that are in the profile database and not carrier
			    		// preferred are removed.
			    		if (!isSecureConfiguration(cfg) &&
			    			(isInProfileDb(HotspotUtil.hexSSID(cfg.SSID)) && !isCarrierPreferred(HotspotUtil.hexSSID(cfg.SSID)))) {			    		
			    			// The connected network is kept unless the caller allows removal and
			    			// the service is passive or CVN is disabled.
			    			if (cfg.status == WifiConfiguration.Status.CURRENT) {
			    				if (removeCurrent && (passiveMode() || cvnDisabled())) {
			    					removeNetwork(cfg);
			    				}
			    			} else {
				    			removeNetwork(cfg);
			    			}
			    		}
			    	}
			    }
			}
		}
	}

	public boolean isCarrierPreferred(String ssid) {
		Hotspot.hotspotLog("HotspotService", "Warning: isCarrierPreferred called with String ssid");
		return isCarrierPreferred(new SSID(ssid));
	}
	
	public boolean isCarrierPreferred(SSID ssid) {
		boolean result = false;
		String carrierPreferred = mHotspotPolicy.getValueString("preferred-partners-networks");
	
		if (carrierPreferred != null && carrierPreferred.trim().length() != 0) {
			// The policy value is a comma list with each entry trimmed, so " a, b " yields "a" and
			// "b". An empty or missing value matches nothing.
			String[] ssids = carrierPreferred.trim().split(",");
			for (int i = 0; i < ssids.length; i++) {
				if (ssid.equals(ssids[i].trim())) {
					result = true;
					break;
				}
			}
		}

		return result;
	}
	
	private static boolean isSecureConfiguration(WifiConfiguration cfg) {
		// Secure unless open key management is allowed. Even then, a pre-shared key or any WEP key
		// makes it secure.
		boolean result = true;

		if (cfg.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
			result = cfg.preSharedKey != null;

			for (String key : cfg.wepKeys) {
				if (key != null) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	public void removeCurrentNetwork() {
		WifiInfo wi = mWm.getConnectionInfo();
		if (wi != null) {
			Hotspot.hotspotLog("HotspotService", "Removed network netId = " + wi.getNetworkId() + " ssid = " + wi.getSSID());
			mWm.removeNetwork(wi.getNetworkId());
			// The reconnect fires 1000 ms later, after the network has been removed.
			reconnect();
			getScanList().clearInserted();
		}
	}
	
	public void removeNetwork(SSID ssid) {
		if (ssid != null) {
			// Unknown security is treated as open.
			Boolean secure = ssid.secure();
			if (secure != null) {
				boolean secured = secure.booleanValue();
				removeNetwork(ssid, secured);
			} else {
				Hotspot.hotspotLog("HotspotService", "Warning: removing network without security (assuming open)");
				removeNetwork(ssid, false);
			}
		}
	}

	public void removeNetwork(SSID ssid, boolean secure) {
		removeNetwork(ssid, secure, false);
	}
	public void removeNetwork(SSID ssid, boolean secure, boolean wildcard) {
		if (ssid != null) {
			List<WifiConfiguration> nets = mWm.getConfiguredNetworks();			
			if (nets == null) {
				Hotspot.hotspotLog("HotspotService", "removeNetwork: No configured nets!?");
			} else {
				// A reconnect is scheduled only when the given SSID and security match the current
				// connection.
				boolean needReconnect = false;
				WifiInfo mWifiInfo = mWm.getConnectionInfo();
				if(HotspotRadioControl.isWifiConnected(mContext, mWifiInfo)) {
		        	SSID connSSID = new SSID(mWifiInfo);
		        	
		            // With an empty connected SSID the method returns before removing anything.
		            if(connSSID == null || connSSID.length() == 0){
		                return;
		            }
		            
		            String connBSSID = mWifiInfo.getBSSID();
		            // Colons are stripped before the security lookup, so "aa:bb:cc:dd:ee:ff"
		            // becomes "aabbccddeeff".
		            connBSSID = connBSSID.replaceAll(":", "");
					try {
						if(ssid.equals(connSSID) && secure == isSecure(connSSID, connBSSID)) {
							Hotspot.hotspotLog("HotspotService", "Disconnecting in removeNetwork");
							needReconnect = true;
						}
					} catch (SecurityUnknownException e) {
						Hotspot.hotspotLog("HotspotService", "SecurityUnknownException in removeNetwork");
					}
				}
				
				for (WifiConfiguration cfg : nets) {
					if ((cfg != null) && (cfg.SSID != null)) {
						String ssid_str = HotspotUtil.hexSSID(cfg.SSID);
						// Wildcard mode matches any configured hex SSID that starts with the given
						// one. Both modes also require the same security.
						if (wildcard) {
							if (ssid_str.startsWith(ssid.getString()) && secure == isSecureConfiguration(cfg)) {
								removeNetwork(cfg);
								Hotspot.hotspotLog("HotspotService", "wildcard: removeNetwork(" + ssid_str + ")");
							}							
						} else {
							if ((ssid.equals(ssid_str)) && secure == isSecureConfiguration(cfg)) {
								removeNetwork(cfg);
								Hotspot.hotspotLog("HotspotService", "removeNetwork(" + ssid.toString() + ")");
							}
						}
					}
				}
				// If the removed SSID is the inserted one, it is cleared from the scan list.
				ScanList sl = getScanList();
				SSID inserted = sl.insertedSsid();
				if (inserted != null && inserted.equals(ssid)) {
					sl.clearInserted();
				}
				if (needReconnect) {
					Hotspot.hotspotLog("HotspotService", String.format("removeNetwork: reconnecting"));
					reconnect();
				}
			}
		}
	}
	
	private void reapplyBlacklist() {
		SSID ssid = null;
		String bssid = null;
		boolean disconnected = false;
		// The connection is read before taking the lock, and the reconnect is scheduled after the
		// lock is released.
		WifiInfo mWifiInfo = mWm.getConnectionInfo();
		
    	if (HotspotRadioControl.isWifiConnected(mContext, mWifiInfo)) {
    		bssid = mWifiInfo.getBSSID();
    		ssid = new SSID(mWifiInfo);
    	}
    	
    	synchronized (this) {
    		List<ScanEntry> scanlist = getFilteredScanResults();
    		if (scanlist == null) {
    			return;
    		}
    		
    		for (ScanEntry res : scanlist) {
    			if (res != null && res.ssid != null && isInBlacklist(res.ssid, res.bssid)) {
            		Hotspot.hotspotLog("HotspotService", " reapplyBlacklist disabling " + res.ssid.toString());
            		// Blacklisted entries are always removed as open networks.
            		removeNetwork(res.ssid, false);
                
            		Hotspot.hotspotLog("HotspotService", "Removed network: " + res.ssid.toString() + 
            				" secure: " + false +
            				" QoE: " + HotspotQoE.getCurrentQosScore("wifi"));
                
            		// A reconnect is triggered only when the removed entry is the current
            		// connection by both SSID and BSSID.
            		if (ssid != null && bssid != null && bssid.equals(res.bssid) && ssid.equals(res.ssid)) {
            			Hotspot.hotspotLog("HotspotService", "disconnect from blacklisted network");
            			disconnected = true;
            		}
    			}
    		}
    	}
		if (disconnected) {
			reconnect();
		}
	}
	public void deleteFromBlacklist(String ssid, String bssid) {
		try {
			deleteFromBlacklist(new SSID(ssid), bssid);
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "Exception in deleteFromBlacklist(String,String): " + e.toString());
		}
	}
	public void deleteFromBlacklist(SSID ssid) {
		try {
			getScanList().clearBlacklist(ssid, ssid.getBssid());
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "Exception in deleteFromBlacklist(SSID): " + e.toString());
		}
	}
	public void deleteFromBlacklist(SSID ssid, String bssid) {
		try {
			// A null BSSID falls back to the one carried by the SSID.
			if (bssid == null) {
				bssid = ssid.getBssid();
			}
			getScanList().clearBlacklist(ssid, bssid);
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "Exception in deleteFromBlacklist(SSID,String): " + e.toString());
		}
	}
	public boolean isInBlacklist(SSID ssid) {
		boolean result = false;
		// Any exception, including one from a null SSID, answers false.
		try {
			result = getScanList().isBlacklisted(ssid, ssid.getBssid());
		} catch (@SuppressWarnings("unused") Exception e) {
		}
		return result;
	}
	public boolean isInBlacklist(String ssid, String bssid) {
		boolean result = false;
		try {
			result = getScanList().isBlacklisted(new SSID(ssid), bssid);
		} catch (@SuppressWarnings("unused") Exception e) {
		}
		return result;
	}
	public boolean isInBlacklist(SSID ssid, String bssid) {
		boolean result = false;
		try {
			result = getScanList().isBlacklisted(ssid, bssid);
		} catch (@SuppressWarnings("unused") Exception e) {
		}
		return result;
	}
	public boolean isInPermanentBlacklist(String ssid, String bssid) {
		boolean result = false;
		try {
			result = getScanList().isPermanentlyBlacklisted(new SSID(ssid), bssid);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Is the indicated SSID/BSSID in the permanent blacklist
	 * 
	 * @param ssid
	 *            the SSID
	 * @param bssid
	 *            A MAC address
	 * @return true if the AP is permanently blacklisted false otherwise
	 */
	public boolean isInPermanentBlacklist(SSID ssid, String bssid) {
		boolean res;
		try {
			ScanList sl = getScanList();
			res = sl.isPermanentlyBlacklisted(ssid, bssid);
		} catch (Exception e) {
			res = false;
		}

		return res;
	}

	public boolean isInPermanentBlacklist(SSID ssid) {
		boolean res;
		try {
			ScanList sl = getScanList();
			res = sl.isPermanentlyBlacklisted(ssid, ssid.getBssid());
		} catch (Exception e) {
			res = false;
		}

		return res;
	}

	/**
	 * Clear expired blacklist entries.
	 */
	public void clearExpiredBlacklistEntries() {
		Hotspot.hotspotLog("HotspotService", "Clearing expired blacklist entries");
		ScanList sl = getScanList();
		sl.clearExpiredBlacklisting();
	}

	/**
	 * Clear the blacklist.
	 * 
	 * @return the result of clearing the scan list blacklist
	 */
	public boolean clearBlacklist() {
		Hotspot.hotspotLog("HotspotService", "Clearing blacklist");
		ScanList sl = getScanList();
		boolean res = sl.clearBlacklist();

		// When clearing the blacklist the T&C notification is removed and the
		// T&C state is cleared as well.
		Hotspot.hotspotLog("HotspotService", "clearBlacklist");

		clearTCState();

		enableAllNetworkEntries();

		return res;
	}

	/**
	 * Test whether the current connection is blacklisted. If not connected to
	 * wifi, this will return false.
	 * 
	 * @return true if connected to a blacklisted AP false otherwise
	 */
	public boolean isCurrentConnectionBlacklisted() {
		boolean result;
		if (bypassBlacklist() || passiveMode()) {
			Hotspot.hotspotLog("HotspotService", String.format("isCurrentConnectionBlacklisted (passive mode): false"));
			return false;
		}

		WifiInfo mWifiInfo = mWm.getConnectionInfo();

		if (!HotspotRadioControl.isWifiConnected(mContext, mWifiInfo)) {
			Hotspot.hotspotLog("HotspotService",
					String.format("isCurrentConnectionBlacklisted (wifi connected): false"));
			return false;
		}

		SSID ssid = new SSID(mWifiInfo);
		if (ssid == null) {
			Hotspot.hotspotLog("HotspotService", String.format("isCurrentConnectionBlacklisted (ssid): false"));
			return false;
		}

		String bssid = ssid.getBssid();
		if (bssid == null) {
			Hotspot.hotspotLog("HotspotService", String.format("isCurrentConnectionBlacklisted (bssid): false"));
			return false;
		}
		result = isInBlacklist(ssid, bssid);
		Hotspot.hotspotLog("HotspotService", String.format("isCurrentConnectionBlacklisted: %b", result));
		return result;
	}

	private void cancelConnectionTimer() {
		if (mConnectToTimer != null) {
			try {
				Hotspot.hotspotLog("HotspotService", "connectTo() canceling previous timer");
				mConnectToTimer.cancel();
			} catch (Exception e) {
			} finally {
				mConnectToTimer = null;
				mOutstandingThreads.decrementAndGet();
			}
		}
	}

	private void startConnectionTimer(final String ssid, final String bssid) {
		cancelConnectionTimer();

		Hotspot.hotspotLog("HotspotService", "connectTo() Starting timer for " + ssid);
		mConnectToTimer = new Timer();
		mConnectToTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					WifiInfo inf = mWm.getConnectionInfo();
					if (!HotspotRadioControl.isWifiConnected(mContext, inf)) {
						Hotspot.hotspotLog("HotspotService", "connectTo() timed out for " + ssid);
						mDisconnectOccurred = true;

						Intent i = new Intent("com.ixvirio.hotspot.LOGIN_FAILED");
						i.setPackage(mContext.getPackageName());
						i.putExtra("ssid", ssid);
						i.putExtra("bssid", bssid);
						// handleHotspotState releases one count on exit for this state.
						mOutstandingThreads.incrementAndGet();
						handleHotspotState(LOGIN_FAILED, i);
						Hotspot.hotspotLog("HotspotService", "Black listing because login failed");
						addToBlacklist(ssid, bssid);
					} else {
						Hotspot.hotspotLog("HotspotService", "connectTo() made a connection to " + new SSID(inf));
					}
				} catch (Throwable t) {
					Hotspot.hotspotLog("HotspotService", "Throwable in connection timeout timer: " + t.toString());
					Hotspot.hotspotLogStackTrace("HotspotService", t);
				} finally {
					if (mConnectToTimer != null) {
						mConnectToTimer.cancel();
						mConnectToTimer = null;
						mOutstandingThreads.decrementAndGet();
					}

					signalWaitObject();
				}
			}
		}, 30000);

		mOutstandingThreads.incrementAndGet();
	}

	// Runs _connectTo on a background thread
	private void doConnectTo(final String ssid, final String bssid, final boolean bypassBlacklist) {
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					Hotspot.hotspotLog("HotspotService", "Starting connectTo thread");
					_connectTo(ssid, bssid, bypassBlacklist);
				} catch (Throwable t) {
					Hotspot.hotspotLog("HotspotService", "Throwable in connectTo thread: " + t.toString());
					Hotspot.hotspotLogStackTrace("HotspotService", t);
				} finally {
					mOutstandingThreads.decrementAndGet();
					signalWaitObject();
				}
			}

		};
		mOutstandingThreads.incrementAndGet();
		t.start();
	}

	private void _connectTo(final String ssid, final String bssid, final boolean bypassBlacklist) {
		Hotspot.hotspotLog("HotspotService", "connectTo " + ssid + " " + bssid);

		if (ssid == null) {
			Hotspot.hotspotLog("HotspotService", "connectTo ssid is null!");
			return;
		}

		if (bssid == null) {
			Hotspot.hotspotLog("HotspotService", "connectTo bssid is null!");
			return;
		}

		List<WifiConfiguration> configuredNets = mWm.getConfiguredNetworks();

		if (configuredNets == null) {
			Hotspot.hotspotLog("HotspotService", "connectTo configuredNets is null!");
			return;
		}

		setBypassBlacklist(bypassBlacklist);
		startConnectionTimer(ssid, bssid);

		if ((mTCSsid != null) && (mTCBssid != null) && ssid.equals(mTCSsid) && bssid.equals(mTCBssid)) {
			Hotspot.hotspotLog("HotspotService", "hideTCNotification 1");
			HotspotNotificationManager.getInstance().hideTCNotification();
		}

		// IF WE'RE TRYING TO CONNECT TO A BLACKLISTED AP
		if (isInBlacklist(ssid, bssid)) {
			Hotspot.hotspotLog("HotspotService", "connectTo removing from blacklist");
			deleteFromBlacklist(ssid, bssid);
		}

		// IF ALREADY CONFIGURED, JUST CONNECT
		if (isNetworkConfigured(ssid)) {

			for (WifiConfiguration cfg : configuredNets) {
				if (cfg == null) {
					continue;
				}
				if (cfg.SSID == null) {
					continue;
				}
				String cfgSsid = cfg.SSID;
				String cmpSsid = HotspotUtil.hexSSID(cfgSsid);
				if (ssid.equals(cmpSsid)) {
					Hotspot.hotspotLog("HotspotService", "AC auto connect start connecting to " + ssid + " " + bssid);
					mWm.enableNetwork(cfg.networkId, true);
					break;
				}
			}
		}

		else {
			// Not configured yet: add a network entry for it
			HotspotProfile prof = new HotspotProfile();
			prof.ssid = ssid;

			HotspotRadioControl.addNetworkEntry(mContext, prof, true);

			Hotspot.hotspotLog("HotspotService", "connectTo: network not configured");
		}

	}

	/**
	 * Runs _disableNetwork on a background thread, without keeping the T&C
	 * notification.
	 */
	private void doDisableNetwork(final String ssid, final String bssid) {
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					Hotspot.hotspotLog("HotspotService", "Starting disableNetwork thread");
					_disableNetwork(ssid, bssid, false);
				} catch (Throwable t) {
					Hotspot.hotspotLog("HotspotService", "Throwable in disable network thread: " + t.toString());
					Hotspot.hotspotLogStackTrace("HotspotService", t);
				} finally {
					mOutstandingThreads.decrementAndGet();
					signalWaitObject();
				}
			}
		};
		mOutstandingThreads.incrementAndGet();
		t.start();
	}

	private void _disableNetwork(String ssid, String bssid, boolean keepTCNotification) {
		getScanList().setBlacklistedPermanently(new SSID(ssid), bssid);

		List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
		if (nets == null) {
			Hotspot.hotspotLog("HotspotService", "No configured nets!?");
			return;
		}

		if ((!keepTCNotification) && (mTCSsid != null)) {
			if ((ssid != null) && mTCSsid.equals(ssid)) {
				Hotspot.hotspotLog("HotspotService", "hideTCNotification 2");
				HotspotNotificationManager.getInstance().hideTCNotification();
				setTCNetwork(null, null, null, 0);
			}
		}

		boolean disconnected = false;
		for (WifiConfiguration cfg : nets) {
			if (cfg == null) {
				continue;
			}
			if (cfg.SSID == null) {
				continue;
			}
			String cfgSsid = cfg.SSID;
			String cmpssid = HotspotUtil.hexSSID(cfgSsid);
			if (ssid.equals(cmpssid)) {
				removeNetwork(cfg, true);
				disconnected = true;
			}
		}

		if (disconnected) {
			reconnect();
		}
	}

	String _getTC(String ssid, String bssid) {
		return mHotspot.hotspotGetTC(ssid.getBytes(), bssid.replaceAll(":", ""));
	}

	boolean _acceptTC(String _ssid, String _bssid) {
		String bssid = _bssid.replaceAll(":", "");
		SSID ssid = new SSID(_ssid, bssid);

		setTCNetwork(null, null, null, 0);
		boolean success = mHotspot.hotspotAcceptTC(ssid.getBytes(), bssid);

		if (success) {
			deleteFromBlacklist(ssid, null);

			HotspotNotificationManager.getInstance().hideNotification(true);

			// Only mark entry as inserted if it was successfully used.
			ScanList sl = getScanList();
			Hotspot.hotspotLog("HotspotService", "Setting inserted SSID to " + ssid.toString());
			sl.markInserted(ssid);
		}

		return success;
	}

	private void doHotspotRegister(int currentState) {
		Hotspot.hotspotLog("HotspotService", 4, "doHotspotRegister" + currentState);
		if (!mRegistrationResultPending) {
			mRegistrationResultPending = true;
			mHotspot.hotspotRegister(currentState);
			mOutstandingThreads.incrementAndGet();
		}
	}

	private void doAutoSignup() {
		if (getGlobalTCAccepted() == false) {
			if (getRegState() == Hotspot.DS_CONNECT_REG_UNKNOWN) {
				doHotspotRegister(Hotspot.DS_CONNECT_REG_UNKNOWN);
			}
		} else {
			Hotspot.hotspotLog("HotspotService", "Begin signup");

			HotspotDB.deleteExternalDb(mContext);

			Hotspot.hotspotLog("HotspotService", "doAccountSetup 1");
			doHotspotRegister(Hotspot.DS_CONNECT_REG_UNKNOWN);
		}
	}

	private String getMacAddress(Context c) {
		String s = null;
		try {
			WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo inf = wm.getConnectionInfo();
			if (inf != null) {
				String macAddress = inf.getMacAddress();

				if (macAddress != null) {
					s = macAddress.replaceAll(":", "");
				}
			}
		} catch (Exception e) {
		}
		return s;
	}

	private static String getPhoneNumber(Context c) {
		String s = null;
		try {
			TelephonyManager tm = new TelephonyManager(c);
			s = tm.getLine1Number();
		} catch (Exception e) {
		}
		return s;
	}

	private static String getHashedPhoneNumber(Context c) {
		String s = null;
		try {
			TelephonyManager tm = new TelephonyManager(c);
			Hotspot.hotspotLog("HotspotService", "getHashedPhoneNumber: returning hashed Num");
			s = HotspotUtil.md5(tm.getLine1Number());
		} catch (Exception e) {
		}
		return s;
	}

	public boolean getRoaming(Context c) {
		boolean res = false;
		try {
			TelephonyManager tm = new TelephonyManager(c);
			res = tm.isNetworkRoaming();
		} catch (Exception e) {
			res = false;
		}
		return res;
	}

	private static String getDeviceId(Context c) {
		String s = null;
		try {
			TelephonyManager tm = new TelephonyManager(c);
			s = tm.getDeviceId();
		} catch (Exception e) {
		}
		return s;
	}

	private static String getAutoSignupUsernameFromPhoneNumber(String pn) {
		return pn;
	}

	// MD5 of the phone number, truncated to 8 characters
	private static String getAutoSignupPasswordFromPhoneNumber(String pn) {
		return HotspotUtil.md5(pn).substring(0, 8);
	}

	// just return the MAC Address.
	private static String getAutoSignupUsernameFromMacAddress(String mac) {
		return mac;
	}

	// MD5 of the MAC address, truncated to 8 characters
	private static String getAutoSignupPasswordFromMacAddress(String mac) {
		return HotspotUtil.md5(mac).substring(0, 8);
	}

	private String getAutoSignupUsername(Context c) {
		String s = null;
		String pn = null;
		int encryptOption = ResourceHelper.getInteger(c, "msisdn");
		Hotspot.hotspotLog("HotspotService", "getAutoSignupUsername: encryptOption = " + encryptOption);

		if (encryptOption == 1) {
			pn = getHashedPhoneNumber(c);
		} else {
			pn = getPhoneNumber(c);
		}

		if ((pn != null) && (pn.length() > 0)) {
			s = getAutoSignupUsernameFromPhoneNumber(pn);
		} else if (!ResourceHelper.getBoolean(mContext, "require_phone_number")) {
			String mac = getMacAddress(c);
			if (mac != null)
				s = getAutoSignupUsernameFromMacAddress(mac);
		}

		return s;
	}

	private String getAutoSignupPassword(Context c) {
		String s = null;
		String pn = null;
		int encryptOption = ResourceHelper.getInteger(c, "msisdn");
		Hotspot.hotspotLog("HotspotService", "getAutoSignupPassword: encryptOption = " + encryptOption);

		if (encryptOption == 1) {
			pn = getHashedPhoneNumber(c);
		} else {
			pn = getPhoneNumber(c);
		}

		if ((pn != null) && (pn.length() > 0)) {
			s = getAutoSignupPasswordFromPhoneNumber(pn);
		} else if (!ResourceHelper.getBoolean(mContext, "require_phone_number")) {
			String mac = getMacAddress(c);
			if (mac != null)
				s = getAutoSignupPasswordFromMacAddress(mac);
		}

		return s;
	}

	public static boolean isSignupComplete(Context ctx) {
		boolean complete = ctx.getSharedPreferences("hotspot", 0).getBoolean("signup-complete", false);
		return complete;
	}

	private void setSignupComplete(boolean complete) {
		SharedPreferences sp = getSharedPreferences("hotspot", 0);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("signup-complete", complete);
		spe.commit();
		Hotspot.hotspotLog("HotspotService", "set sign up complete = " + complete);
	}

	private int getRegState() {
		String regStatus = getSharedPreferences("hotspot", 0).getString("registration-status", "unknown");
		int regState = Hotspot.DS_CONNECT_REG_UNKNOWN;
		if ((regStatus != null) && regStatus.equals("pending")) {
			Hotspot.processRegistrations();
			regState = Hotspot.DS_CONNECT_REG_PENDING;
		} else if ((regStatus != null) && regStatus.equals("complete")) {
			regState = Hotspot.DS_CONNECT_REG_COMPLETE;
		}
		Hotspot.hotspotLog("HotspotService", "regStatus: " + regStatus + "; regState: " + regState);
		return regState;
	}

	/**
	 * Test whether Global T&C's have been accepted. If Global Terms aren't
	 * required, this will return true.
	 * 
	 * @return true if global T&C accepted false otherwise
	 */
	public boolean getGlobalTCAccepted() {
		boolean res = true;
		if (ResourceHelper.getBoolean(mContext, "global_tc_required")) {
			int globalTcState = getSharedPreferences("hotspotservice", 0).getInt("global-tc-accepted", 0);
			res = (globalTcState == 1);
		}

		return res;
	}

	protected int getGlobalTCState() {
		return ResourceHelper.getBoolean(mContext, "global_tc_required") ? getSharedPreferences("hotspotservice", 0)
				.getInt("global-tc-accepted", 0)
				: 1;
	}

	public void doDbUpdateCheck() {
		if (passiveMode() || !isSignupComplete(mContext) || cvnDisabled() || !autoConnectEnabled()) {
			Hotspot.hotspotLog("HotspotService", "Aborting doDbUpdateCheck()");
			return;
		}

		try {
			if (updateDbMonitor.tryUpdate()) {
				// Cellular download check for the initial DB.
				synchronized (UPDATE_LOCK) {
					if (mCurrentStatus == HOTSPOT_STATUS_ONLINE) {
						Hotspot.hotspotLog("HotspotService", "Setting up external database...");
						boolean extDownloaded = false;
						extDownloaded = HotspotDB.handleExternalDbSetup(mHotspot, mContext);

						Hotspot.hotspotLog("HotspotService", "Setting up internal database...");
						boolean intDownloaded = false;
						intDownloaded = HotspotDB.handleInternalDbUpdate(mContext);

						if (extDownloaded || intDownloaded) {
							if (!acquireProfileUpdateLock()) {
								return;
							}

							try {
								// External before Internal
								if (extDownloaded)
									HotspotDB.renameExternalDb(mContext);
								if (intDownloaded)
									HotspotDB.renameInternalDb(mContext);
							} finally {
								mProfileUpdateRunning.set(false);
							}
						}
					} else if (mHotspotPolicy.getValueBoolean("initial-db-download-on-cellular") &&
							(mCurrentStatus == HOTSPOT_STATUS_CELLULAR ||
									(HotspotRadioControl.isWifiConnected(mContext, null) == false))) {
						Hotspot.hotspotLog("HotspotService", "Attempting external database setup over cellular");

						if (HotspotDB.handleExternalDbSetup(mHotspot, mContext)) {
							if (!acquireProfileUpdateLock()) {
								return;
							}

							try {
								HotspotDB.renameExternalDb(mContext);
							} finally {
								mProfileUpdateRunning.set(false);
							}
						}
					}

				}
			}
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "Throwable in profile db update check: " + e.toString());
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		} finally {
			updateDbMonitor.finished();
		}
	}

	/**
	 * Clear T&C state for the given SSID and BSSID if it matches what's stored.
	 */
	private void clearTCStateIfMatch(String ssid, String bssid) {
		Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch " + ssid + " " + bssid);

		if ((ssid == null) || (bssid == null)) {
			if (ssid != null) {
				if ((mTCSsid != null) && mTCSsid.equals(ssid)) {
					Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch removing T&Cs with bssid null");
					HotspotNotificationManager.getInstance().hideTCNotification();
					deleteFromBlacklist(mTCSsid, mTCBssid);
					setTCNetwork(null, null, null, 0);
				}
			}
			return;
		}

		if ((mTCSsid != null) && (mTCBssid != null) && mTCSsid.equals(ssid) && mTCBssid.equals(bssid)) {
			Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch removing T&Cs");
			HotspotNotificationManager.getInstance().hideTCNotification();
			deleteFromBlacklist(mTCSsid, mTCBssid);
			setTCNetwork(null, null, null, 0);
		}
	}

	/**
	 * Clear T&C state. This means that if the user has an AP selected for T&C
	 * acceptance, the acceptance is rescinded.
	 */
	public void clearTCState() {
		Hotspot.hotspotLog("HotspotService", "clearTCState");
		HotspotNotificationManager.getInstance().hideTCNotification();
		if (mTCSsid != null && mTCBssid != null)
			deleteFromBlacklist(mTCSsid, mTCBssid);

		setTCNetwork(null, null, null, 0);
	}

	private void updatePassiveModeReportTime(long t) {
		SharedPreferences prefs = getSharedPreferences("hotspotservice", 0);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong("next-aggregate-report", t);
		prefedit.commit();
	}

	private void rebootEULANoticeAlarm() {
		SharedPreferences prefs = getSharedPreferences("hotspotservice", 0);

		long alarmTime = prefs.getLong("next-eula-notification-time", -1);

		if (alarmTime != -1) {
			setEULANoticeAlarm(alarmTime);
		}
	}

	private void scheduleEULANoticeAlarm() {
		long alarmTime = System.currentTimeMillis()
				+ ResourceHelper.getInteger(mContext, "eula_notify_frequency") * 1000L;

		SharedPreferences prefs = getSharedPreferences("hotspotservice", 0);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong("next-eula-notification-time", alarmTime);
		prefedit.commit();

		setEULANoticeAlarm(alarmTime);
	}
	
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
		am.cancel(PendingIntent.getBroadcast(mContext, 0, doAlarm, 0));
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
             setCurrentStatus(HOTSPOT_STATUS_ERROR);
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
                (active.getSubtype() == android.telephony.TelephonyManager.NETWORK_TYPE_LTE))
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
     * With editor given, the value goes into the caller's editor. If commitNow is true, the editor
     * is committed and null is returned. Otherwise the editor is returned uncommitted for
     * batching, and the caller must commit it.
     */
    public SharedPreferences.Editor putShared(final String key, final boolean value, SharedPreferences.Editor editor, final boolean commitNow) {
        SharedPreferences.Editor spe;
        if (editor != null) {
            editor.putBoolean(key, value);
            if (commitNow) {
                editor.commit();
                spe = null;
            } else {
                spe = editor;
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
    public SharedPreferences.Editor putShared(final String key, final int value, SharedPreferences.Editor editor, final boolean commitNow) {
        SharedPreferences.Editor spe;
        if (editor != null) {
            editor.putInt(key, value);
            if (commitNow) {
                editor.commit();
                spe = null;
            } else {
                spe = editor;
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
    public SharedPreferences.Editor putShared(final String key, final String value, SharedPreferences.Editor editor, final boolean commitNow) {
        SharedPreferences.Editor spe;
        if (editor != null) {
            editor.putString(key, value);
            if (commitNow) {
                editor.commit();
                spe = null;
            } else {
                spe = editor;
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
    public SharedPreferences.Editor saveString(final String key, final String value, SharedPreferences.Editor editor, final boolean commitNow) {
        SharedPreferences.Editor spe;
        if (editor != null) {
            saveString(editor, key, value);
            if (commitNow) {
                editor.commit();
                spe = null;
            } else {
                spe = editor;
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

	/**
	 * Receives local broadcasts and defers their handling to the message queue, so onReceive
	 * itself does no hotspot work.
	 */
	private class HotspotBroadcastReceiver extends BroadcastReceiver
    {
        /* Queue the received intent for processing on the message queue */
        @Override
        public void onReceive(Context context, Intent intent)
         {
    		try
    		{
    			// Counted before the enqueue; the intent travels as msg.obj with what set to ON_RECEIVE_MSG.
    			mOutstandingThreads.incrementAndGet();
    			HotspotMQueue.HotspotMQueueMsg msg = new HotspotMQueue.HotspotMQueueMsg();
    			msg.obj = intent;
    			msg.what = ON_RECEIVE_MSG;
    			mMq.enqueue(msg);
    		}
    		catch (Exception e)
    		{
    			Hotspot.hotspotLog("HotspotService", "Exception trying to queue intent in HotspotBroadcastReceiver.onReceive()");    			
    		}
         }

    	/**
    	 * Every exception from processing is logged here, so one bad intent never stops later ones
    	 * from being handled.
    	 */
    	private void handleIntent(Context context, Intent intent)
    	{
             try
             {
     		    Hotspot.hotspotLog("HotspotService", "recieved intent:" + intent.getAction() );
             	processIntent(context, intent);
             }
             catch (Exception e)
             {
     			Hotspot.hotspotLog("HotspotService", "Exception trying to process intent in HotspotBroadcastReceiver.onReceive()");    	
     			Hotspot.hotspotLogStackTrace("HotspotService", e);
             }    		
    		
    	}
    	
    	
    	private void processIntent(Context context, Intent intent)
    	{
    		String intentPackage = intent.getPackage();
    		// Only ACTION_SCREEN_ON, or an intent addressed to this app's own package, gets
    		// through; an intent with no package set is dropped as foreign.
    		if(!(intent.getAction().equals(Intent.ACTION_SCREEN_ON) || (intentPackage != null && intentPackage.equals(context.getPackageName()))))
    		{
        		Hotspot.hotspotLog("HotspotService", String.format("HotspotBroadcastReceiver: foreign intent (%s), returning", intent.getAction()));                
    		}
    		else
    		{    	            
    	        String action = intent.getAction();

    	        // Runs for every accepted intent: the global EULA is shown while T&C are not
    	        // accepted and the notice has not been displayed.
    	        HotspotService service = HotspotService.getInstance();
    	        if (service != null)
    	        {
    	        	int tcState = service.getGlobalTCState();
    	        	Hotspot.hotspotLog("HotspotService", "process Intent T&C State=" + tcState);
    	        	if (service.getGlobalTCAccepted() == false && service.mEulaNoticeDisplayed == false)
    	        	{
    	        		HotspotNotificationManager.getInstance().showGlobalEULA();       			
    	        	}
    	        }  

    	        // see if an aggregate report should be generated
    	        if (handleAggregateReport() == true)
    	        {
    	        	hotspotAggregateReport();
    	        }

    	        Hotspot.hotspotLog("HotspotService", "Received: " + action);
    	        if(action.equals(Intent.ACTION_SCREEN_ON)) 
    	        {
    	        	// if screen on, manually run the scheduler 
    	        	Hotspot.hotspotLog("HotspotService", "Received Screen ON");
    	        	runSchedulerNow(true);	        	
    	        }	
    	        else if (action.equals("com.ixvirio.hotspot.hotspotService.action.HYSTERESIS_UPDATE"))
                {
    	        	Hotspot.hotspotLog("HotspotService", "Received : ACTION_HYSTERESIS_UPDATE");
    	        	HysteresisHelper.handleHysteresisState(intent);                	
                }             
    	        else if (action.equals("com.ixvirio.hotspot.LOGIN_STARTED"))
    	        {
    	            // Each login or logout action maps to a fixed code from 0 to 11;
    	            // LOGIN_NEED_TC_ACCEPT uses 11 even though it sits between 3 and 4 here.
    	            handleHotspotState(LOGIN_STARTED, intent);
    	        }
    	        else if (action.equals("com.ixvirio.hotspot.LOGIN_FAILED"))
    	        {
    	            handleHotspotState(LOGIN_FAILED, intent);
    	        }
    	        else if (action.equals("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT"))
    	        {
    	            handleHotspotState(LOGIN_NO_ACCOUNT, intent);
    	        }
    	        else if (action.equals("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED"))
    	        {
    	            handleHotspotState(LOGIN_NONE_REQUIRED, intent);
    	        }
    	        else if (action.equals("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT"))
    	        {
    	            handleHotspotState(LOGIN_NEED_TC_ACCEPT, intent);
    	        }    	        
    	        else if (action.equals("com.ixvirio.hotspot.LOGIN_SUCCESSFUL"))
    	        {
    	            handleHotspotState(LOGIN_SUCCESSFUL, intent);
    	        }
    	        else if (action.equals("com.ixvirio.hotspot.LOGOUT_FAILED"))
    	        {
    	            handleHotspotState(LOGOUT_FAILED, intent);
    	        }
    	        else if (action.equals("com.ixvirio.hotspot.LOGOUT_STARTED"))
    	        {
    	            handleHotspotState(LOGOUT_STARTED, intent);
    	        }
    	        else if (action.equals("com.ixvirio.hotspot.LOGOUT_COMPLETED"))
    	        {
    	            handleHotspotState(LOGOUT_SUCCESSFUL, intent);
    	        }
    	        else if (action.equals("com.ixvirio.hotspot.ALIVE"))
    	        {
    	            handleHotspotState(TEST_SUCCESSFUL, intent);
    	        }
    	        else if (action.equals("com.ixvirio.hotspot.NOT_ALIVE"))
    	        {
    	            handleHotspotState(TEST_FAILED, intent);
    	        }
    	        else if (action.equals("com.ixvirio.hotspot.ALIVE_STARTED"))
    	        {
    	            handleHotspotState(TEST_STARTED, intent);
    	        }

    	        /*
    	         * The service has been unregistered, so unpair:
    	         */
    	        else if (action.equals("com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY"))
    	        {
    	        	// The empty device-id is committed before the state change is reported, so the
    	        	// new state is never reported while the old id is still stored.
    	        	setSignupComplete(false);
    	            SharedPreferences sp = mContext.getSharedPreferences("hotspot", 0);
    	            SharedPreferences.Editor spe = sp.edit();
    	            saveString(spe, "device-id", null);
    	            spe.commit();

    	            registrationStateChanged("unknown");
    	        }

    	        else if (action.equals("com.ixvirio.hotspot.REGISTRATION_CHANGE"))
    	        {
    	            // May be null; it is passed on unchanged.
    	            String registered = (String)intent.getStringExtra("registered");

    	            Hotspot.hotspotLog("HotspotService", "Registration state: "+((registered == null)?null:registered));
    	            registrationStateChanged(registered);  
    	            mAliveCheckStart = System.currentTimeMillis();
    	        }

    	        else if (action.equals("com.ixvirio.hotspot.SOFTWARE_UPDATE"))
    	        {
    	            int icon = ResourceHelper.getId(mContext, "status_alert");
    	            HotspotNotificationManager.getInstance().displayUpdateNotification(icon, intent);
    	        }
    	        else if (action.equals("com.ixvirio.hotspot.CONFIG_UPDATE"))
    	        {
    	            handlePolicyUpdates(context,intent);
    	        }
    		}
    	}

    	/**
    	 * Applies a reloaded policy by comparing each setting with the previous one and acting
    	 * only on those that changed.
    	 */
    	private void handlePolicyUpdates(Context context, Intent intent) 
    	{
    		// These reloads sit outside the try, so an exception here skips every step below,
    		// including the carrier check.
    		mHotspotPolicy.reloadPolicy();
    		mHotspot.reloadHotspotPolicy();
    		
    		try {
    			Hotspot.hotspotLog("HotspotService", "NEW CONFIG: " + mHotspotPolicy.toString());
    			// Every old-versus-new comparison below reads from this snapshot.
    			HotspotPolicy oldPolicy = new HotspotPolicy(mContext, true);
    			Hotspot.hotspotLog("HotspotService", "OLD CONFIG: " + oldPolicy.toString());

            	// force mobile interfaces to be rechecked
                TrafficStats.sMobileInterfacesInitialized = false;
                
                int new_cpid = mHotspotPolicy.getValueInteger("ewfn-cpid");
                if (new_cpid != EWFN_CPID)
                {
                	// Stored before cpidChanged() is called, so that check already sees the new
                	// value.
                	EWFN_CPID = new_cpid;
                	if (cpidChanged()) handleCpidChange();
                }

                if (mHotspotConnectionHistory != null)
                {
                    int capacity = mHotspotPolicy.getValueInteger("connection-history-capacity");
                    // A zero or negative capacity leaves the current history capacity as it is.
                    if (capacity > 0)
                        {
                        if (mHotspotConnectionHistory.getCapacity() != capacity)
                        	mHotspotConnectionHistory.setCapacity(capacity); 	
                   }
                }
                
                // pass the policy update on to the interested components
                mWifiQoEOverride.updatePolicy();
                mIntelligentNetworkManager.updatePolicy();

                HotspotNotificationManager nmgr = HotspotNotificationManager.getInstance();
                if (!nmgr.notificationsEnabled()) nmgr.hideNotification(true);
                
                if (mHotspotPolicy.getValueBoolean("network-throughput-test-enabled"))
        			mHotspotStatistics.scheduleThroughputTest();
        		else mHotspotStatistics.cancelThroughputTest();
                
                // Connection history
                if (mHotspotRadioControl.isRadioControlLocationHistoryEnabled())
                {      
        	        // History is created on first enable; the same policy value is passed for both
        	        // capacity arguments.
        	        if (mHotspotConnectionHistory == null)
        	        {
        	            Hotspot.hotspotLog("HotspotService","enabling HotspotConnectionHistory");
    		    		mHotspotConnectionHistory = new HotspotConnectionHistory(mServiceContext, 
    						mHotspotPolicy.getValueInteger("connection-history-capacity"), 
    						mHotspotPolicy.getValueInteger("connection-history-capacity"), false, false, Hotspot.deviceId);
    		    		if (cvnDisabled()) handleConnectionHistoryConnectionStateChange(null);
        	        }
        	        else 
        	        {
                        // A disabled history is reopened before the flag is cleared, so it is
                        // never marked enabled while closed.
                        if (mHotspotConnectionHistory.isDisabled())
                        {
                            mHotspotConnectionHistory.reopen(false);
                            mHotspotConnectionHistory.setDisabled(false);
                        }
        	        }
                }
                else if (!mHotspotRadioControl.isRadioControlLocationHistoryEnabled())
                {
                    // Without a history object, the static removal still deletes the stored
                    // database.
                    if (mHotspotConnectionHistory != null)
                    {
                		mHotspotConnectionHistory.setDisabled(true);
                		mHotspotConnectionHistory.removeDatabase();
                    }
                    else HotspotConnectionHistory.removeDatabase(mServiceContext);
                }
                
                // A new grey-shade limit also clears T&C state and the permanent blacklist.
                if(oldPolicy.getValueInteger("max-grey-shade") != mHotspotPolicy.getValueInteger("max-grey-shade").intValue()){
                	mHotspot.hotspotSetMaxGreyShade(mHotspotPolicy.getValueInteger("max-grey-shade"));
                	Hotspot.hotspotLog("HotspotService","Grey shade from server changed - clear permanent blacklist");
                	clearTCState();
                	getScanList().clearBlacklist();
                }
                if (oldPolicy.getValueInteger("passive") != mHotspotPolicy.getValueInteger("passive").intValue())
                {
                	int configmode = mHotspotPolicy.getValueInteger("passive");
                	boolean passiveModeDefault = ResourceHelper.getBoolean(context, "passive_mode_default");
                	boolean mode;
                	// A negative value falls back to the resource default, 0 means not passive,
                	// and any positive value means passive: -1 gives passive_mode_default, 0 gives
                	// false, 2 gives true.
                	if (configmode < 0) mode = passiveModeDefault;
                	else mode = (configmode > 0)? true: false;
                	setPassiveMode(mode);
                	Hotspot.hotspotLog("HotspotService", "X-Radio Passive mode changed to: " + mode);                		
                	// lets clean the preferred list
                	if (mode)
                	{
                	    mOftSeenStore.reset();
                		trimPreferredList(-1, true);
                		cancelQosTest();
                		HotspotNotificationManager.getInstance().hideNotification(true);
                		HotspotNotificationManager.getInstance().hideTCNotification();
                        HotspotNotificationManager.getInstance().hidePostLoginNotification();
                		updateUI(oldPolicy);
                	}
                	else
                	{
                		if (mHotspotPolicy.getValueBoolean("notifications-enabled"))
                		    HotspotNotificationManager.getInstance().showNotification();
                		updateUI(oldPolicy);
                		activeQosTest();
                	}
                	// Always set opposite to the passive mode just chosen.
                	mHotspotRadioControl.turnRadioControl(!mode); // radio control is on only outside passive mode
                }
                if (oldPolicy.getValueBoolean("cvn-disabled") != mHotspotPolicy.getValueBoolean("cvn-disabled"))
                {
                    // figure out effective state of cvn generated by config change
                    boolean newMode = true;
                    // CVN counts as enabled only when cvn-disabled is false and passive is 0 or
                    // less; cvn-disabled false with passive 1 still yields disabled.
                    if (!mHotspotPolicy.getValueBoolean("cvn-disabled") && (mHotspotPolicy.getValueInteger("passive") <= 0))
                    	newMode = false;
                	if (newMode)
                	{
                		trimPreferredList(-1, true);
                		Hotspot.hotspotLog("HotspotService","CVN now disabled by policy");
                		updateUI(oldPolicy);
                		SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
                	    // Deletes the credential for the cpid saved in the "hotspotservice"
                	    // preferences, or for the current EWFN_CPID if none is saved.
                	    mHotspot.hotspotCredentialDelete(prefs.getInt("cpid",EWFN_CPID));            
                	}
                	else
                	{
                		Hotspot.hotspotLog("HotspotService","CVN now enabled by policy");
                   		updateUI(oldPolicy);
                   		updateSliderPolicy();
                		if (!mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, false))
                		{
                		    Hotspot.hotspotLog("HotspotService","enableEasywifiForAccount failure");
                		    // Leaves the whole method, so the remaining policy steps, the carrier
                		    // check and the database update check are all skipped.
                		    return;
                		}
                	}
                }
                if ((oldPolicy.getValueInteger("rssi-limit-min") != mHotspotPolicy.getValueInteger("rssi-limit-min").intValue()) ||
                		(oldPolicy.getValueInteger("rssi-limit-max") != mHotspotPolicy.getValueInteger("rssi-limit-max").intValue()))
                {
                	mHotspotRadioControl.setRssiRange(mHotspotPolicy.getValueInteger("rssi-limit-min"), mHotspotPolicy.getValueInteger("rssi-limit-max"));
                	Hotspot.hotspotLog("HotspotService", "mRssiMin/mRssiMax changed: min is " + mHotspotRadioControl.getRssiMin() + 
                			" max is "+ mHotspotRadioControl.getRssiMax());
                }
                if ((oldPolicy.getValueInteger("radio-control-policy-poll-period") != mHotspotPolicy.getValueInteger("radio-control-policy-poll-period").intValue()))
                {
                	// Rescheduling happens only while Wi-Fi is off and the periodic check is
                	// enabled.
                	if (!mWm.isWifiEnabled() && mHotspotRadioControl.isRadioControlPeriodicCheckEnabled())
                		mHotspotRadioControl.schedulePeriodicRadioControlCheck();
                }
                if (oldPolicy.getValueInteger("radio-control-enable-disable") != mHotspotPolicy.getValueInteger("radio-control-enable-disable").intValue())
                {
                	// 0 turns radio control off and any other value turns it on; it runs after the
                	// passive-mode step, so when both change, this setting wins.
                	if (mHotspotPolicy.getValueInteger("radio-control-enable-disable") == 0)
                	{
                		if (mHotspotRadioControl.isRadioControlOn())
                			mHotspotRadioControl.turnRadioControl(false);
                	}
                	else
                	{
                		if (!mHotspotRadioControl.isRadioControlOn())
                			mHotspotRadioControl.turnRadioControl(true);
                	}
                }
                
                // partner pre-provisioning
                String pold = oldPolicy.getValueString("preferred-partners-networks");
                String pnew = mHotspotPolicy.getValueString("preferred-partners-networks");
                // If the new list is null, every old entry is removed; if only the old list is
                // null, nothing is removed.
                if ((pold==null) || (pnew==null))
                {
                	if (pold != null)
                	{
                        String nwconfigs[] = pold.trim().split(",");
                		for (String removessid : nwconfigs)
                        {
                    		Hotspot.hotspotLog("HotspotService", "removed from partner preferred networks " + removessid);
                    		removeNetwork(new SSID(removessid), false);
                        }                 		
                	}
                }
                else if (!pold.equals(pnew))
                {
                    // Entries are split on commas with no trimming of each entry, so "a, b" yields
                    // " b" and matching is exact; SSIDs only in the new list are not added here.
                    String oldlist[] = pold.trim().split(",");
                    String newlist[] = pnew.trim().split(",");
                	for (String removessid : oldlist)
                    {
                		boolean found = false;
                		for (String keepssid : newlist)
                		{
                			if (keepssid.equals(removessid))
                			{
                				found = true;
                				break;
                			}
                					
                		}
                		if (!found)
                		{
                			Hotspot.hotspotLog("HotspotService", "removed from partner preferred networks " + removessid);
                			removeNetwork(new SSID(removessid), false);
                		}
                    }
                }
                // Runs on every policy update, whether or not anything above changed.
                updateUI(oldPolicy);

		        boolean enabledOld = oldPolicy.getValueBoolean("safetynet-enabled");
		        boolean enabledNew = mHotspotPolicy.getValueBoolean("safetynet-enabled");
		        // VPN registration happens only when SafetyNet switches from off to on and no
		        // registration exists yet.
		        if (enabledNew && (enabledNew != enabledOld) && !getVpnRegistered())
		        {
		            initVPNController();
		            Hotspot.hotspotLog("HotspotService", "VPN: SafetyNet switched on by new policy - registering for VPN  ");
		            registerForVpn();
		        }
		        
                HotspotAutoCredentialHandler.getInstance().handlePolicyChange(oldPolicy);
                
                Blackhole.getInstance().updatePolicy();
            }
            catch (Exception e)
            {
                Hotspot.hotspotLog("HotspotService","update config error: " + e.toString());
    			Hotspot.hotspotLogStackTrace("HotspotService", e);
            }
            
            // Outside the try, so it still runs after an exception in the steps above.
            if (!HotspotRadioControl.isCarrierAllowed(mContext))
            {
            	HotspotNotificationManager.getInstance().hideNotification(true);
            	HotspotNotificationManager.getInstance().hideTCNotification();
                HotspotNotificationManager.getInstance().hidePostLoginNotification();
    	        Intent newIntent = new Intent("com.ixvirio.hotspot.HotspotService.InvalidCarrier");
    	        // Limited to this app's package.
    	        newIntent.setPackage(mContext.getPackageName());
    	        mContext.sendBroadcast(newIntent);    	        
            }        
            else
            {
            	try
            	{
            		doDbUpdateCheck();
            	}
            	catch (Exception e)
            	{
            		Hotspot.hotspotLogStackTrace("HotspotService", e);
            	}
            }
		}

        /**
         * Each action listed here must have a matching branch in processIntent, or it is received
         * and ignored.
         */
        public void register()
        {
            /* Register for broadcasts of interest */
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.ixvirio.hotspot.LOGIN_STARTED");
            filter.addAction("com.ixvirio.hotspot.LOGIN_FAILED");
            filter.addAction("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT");
            filter.addAction("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED");
            filter.addAction("com.ixvirio.hotspot.LOGIN_SUCCESSFUL");
            filter.addAction("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT");
            filter.addAction("com.ixvirio.hotspot.LOGOUT_FAILED");
            filter.addAction("com.ixvirio.hotspot.LOGOUT_STARTED");
            filter.addAction("com.ixvirio.hotspot.LOGOUT_COMPLETED");
            filter.addAction("com.ixvirio.hotspot.ALIVE");
            filter.addAction("com.ixvirio.hotspot.NOT_ALIVE");
            filter.addAction("com.ixvirio.hotspot.ALIVE_STARTED");
            filter.addAction("com.ixvirio.hotspot.REGISTRATION_CHANGE");
            filter.addAction("com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY");
            filter.addAction("com.ixvirio.hotspot.SOFTWARE_UPDATE");
            filter.addAction("com.ixvirio.hotspot.CONFIG_UPDATE");
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction("com.ixvirio.hotspot.hotspotService.action.HYSTERESIS_UPDATE");
         
            // LocalBroadcastManager delivers only intents sent through it in this process.
            LocalBroadcastManager.getInstance(mContext).registerReceiver(this, filter);
            mContext.registerReceiver(this, new IntentFilter(Intent.ACTION_SCREEN_ON));
        }

        public void unregister()
        {
        	LocalBroadcastManager.getInstance(mContext).unregisterReceiver(this);
        	mContext.unregisterReceiver(this);
        }
    }
}
