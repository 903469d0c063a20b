package com.ixvirio.hotspot;
import android.app.Service;
import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import java.util.HashMap;
import java.util.Timer;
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
	private static int mCurrentStatus = -1;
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
			case TelephonyManager.CALL_STATE_IDLE: {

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

}
