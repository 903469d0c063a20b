/*
 * Wraps a native hotspot library in one Java object. The constructor gathers device details
 * (device ID, IMEI or MEID, ICCID, Wi-Fi MAC, model, carrier, locale and saved library state) and
 * passes them to native init, then keeps the returned handle for every later native instance call.
 * Login, logout, registration and network tests run on new threads, hold the static lock syncObj
 * around their native calls, and report start and outcome as local broadcasts tagged with the
 * app's package. Native result codes map to broadcast actions, and notice codes trigger
 * processNotifications, which decodes a bitmask into follow-up work. Persistent flags live in one
 * private SharedPreferences bundle, and failed registrations wait in a static delay queue until
 * they are flushed.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Pair;
import android.webkit.WebView;

import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class Hotspot {

  private static final String TAG = "Hotspot";
  private static final boolean WHITELISTING_ENABLED = false;


  // Intents that can be broadcast
  public static final String ACTION_MESSAGE = "com.ixvirio.hotspot.MESSAGE";
  public static final String ACTION_REGISTRATION_CHANGE = "com.ixvirio.hotspot.REGISTRATION_CHANGE";
  public static final String ACTION_CONFIG_UPDATE = "com.ixvirio.hotspot.CONFIG_UPDATE";
  public static final String ACTION_SIGNUP_COMPLETE = "com.ixvirio.hotspot.SIGNUP_COMPLETE";
  public static final String ACTION_SOFTWARE_UPDATE = "com.ixvirio.hotspot.SOFTWARE_UPDATE";
  public static final String ACTION_SERVER_REGISTER_NOTIFY = "com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY";
  public static final String ACTION_ENABLE_DISABLE_CHANGE = "com.ixvirio.hotspot.ENABLE_DISABLE_CHANGE";
  public static final String ACTION_GREY_SHADE_CHANGE = "com.ixvirio.hotspot.GREY_SHADE_CHANGE";
  public static final String ACTION_PASSIVE_MODE_CHANGE = "com.ixvirio.hotspot.PASSIVE_MODE_CHANGE";
  public static final String ACTION_RSSI_LIMITS_CHANGE = "com.ixvirio.hotspot.RSSI_LIMITS_CHANGE";
  public static final String ACTION_POLICY_POLL_PERIOD_CHANGE = "com.ixvirio.hotspot.POLICY_POLL_PERIOD_CHANGE";

  /**
   * Actions sent by hotspotTestNetwork. ALIVE_STARTED carries ssid, bssid and starttime. The
   * closing ALIVE or NOT_ALIVE carries ssid and bssid when they are known, and endtime only when
   * the native test returned without throwing.
   */
  public static final String ALIVE_STARTED = "com.ixvirio.hotspot.ALIVE_STARTED";
  public static final String ALIVE = "com.ixvirio.hotspot.ALIVE";
  public static final String NOT_ALIVE = "com.ixvirio.hotspot.NOT_ALIVE";

  /**
   * Actions sent by the background login thread. Every intent except LOGIN_STARTED gets ssid and
   * bssid extras in the finally block, and LOGIN_FAILED from a blacklisted network also carries
   * blacklisted=true.
   */
  public static final String LOGIN_STARTED = "com.ixvirio.hotspot.LOGIN_STARTED";
  public static final String LOGIN_SUCCESSFUL = "com.ixvirio.hotspot.LOGIN_SUCCESSFUL";
  public static final String LOGIN_NONE_REQUIRED = "com.ixvirio.hotspot.LOGIN_NONE_REQUIRED";
  public static final String LOGIN_NO_ACCOUNT = "com.ixvirio.hotspot.LOGIN_NO_ACCOUNT";
  public static final String LOGIN_FAILED = "com.ixvirio.hotspot.LOGIN_FAILED";
  public static final String LOGIN_NEED_TC_ACCEPT = "com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT";

  public static final String LOGOUT_STARTED = "com.ixvirio.hotspot.LOGOUT_STARTED";
  /**
   * Receivers match on the string value, and this value ends in LOGOUT_COMPLETED, not
   * LOGOUT_SUCCESSFUL.
   */
  public static final String LOGOUT_SUCCESSFUL = "com.ixvirio.hotspot.LOGOUT_COMPLETED";
  public static final String LOGOUT_FAILED = "com.ixvirio.hotspot.LOGOUT_FAILED";


  // Keys for the shared preferences storage
  public static final String SETTINGS_BUNDLE = "hotspot";
  /**
   * All keys below live in the private preferences file named by SETTINGS_BUNDLE, which every
   * reader and writer in this class opens with MODE_PRIVATE.
   */
  public static final String SETTINGS_EASYWIFI_ENABLED = "easywifi-enabled";
  public static final String SETTINGS_SIGNUP_COMPLETE = "signup-complete";
  public static final String SETTINGS_SOFTWARE_UPDATE_URL = "software-update-url";
  public static final String SETTINGS_SIM_LOCK_CARRIER_CODES = "sim-lock-carrier-codes";
  public static final String SETTINGS_REGISTRATION_STATUS = "registration-status";
  /**
   * The constructor reads this key before asking the telephony helper, so a stored value takes
   * precedence over the radio's own identifier. Nothing in this class writes it.
   */
  public static final String SETTINGS_DEVICE_ID = "device-id";
  public static final String SETTINGS_UPLOAD_LOGS_SERVER = "upload-logs-server";
  /**
   * Holds the string returned by nativeHotspotGetLibraryState. hotspotSaveState writes it and the
   * constructor passes it back to nativeHotspotInit, so native state survives a new instance.
   */
  public static final String SETTINGS_LIBRARY_STATE = "library-state";

  /**
   * When local credential storage is on, the native layer receives one of these prefixes joined
   * with the cpid instead of the real values. For cpid 7 the username becomes "%03u7" and the
   * password "%03p7".
   */
  static final String LOCAL_CRED_USERNAME_STORAGE_PREFIX = "%03u";
  static final String LOCAL_CRED_PASSWORD_STORAGE_PREFIX = "%03p";

  /**
   * uploadLogsToServerIfRequired compares the policy value "upload-logs-server-mode" with
   * MODE_ALWAYS. With a policy default of 0, neither mode applies.
   */
  static final int HOTSPOT_UPLOAD_LOGS_SERVER_MODE_ON_CLIENT_ERROR = 1;
  static final int HOTSPOT_UPLOAD_LOGS_SERVER_MODE_ALWAYS = 2;

  // Keys for intent broadcasts
  // ACTION_MESSAGE
  //      url: URL of message
  //      text: message text

  // ACTION_REGISTRATION_CHANGE
  //      registered: "pending" or "complete"

  // ACTION_SOFTWARE_UPDATE
  //      url: URL of software


  // WPAPSK generation
  // static native String exposed from native C code
  public static String hotspotWPAPSK(String ssid, String passphrase){
    // The method is static, so it needs only the loaded native library and no constructed instance
    // or handle.
    return nativeHotspotWPAPSK(ssid, passphrase);
  }



  /**
   * Static, so the most recently built instance decides it for the whole process. It gates logcat
   * output only; native logging in hotspotLog depends on the level alone.
   */
  private static boolean loggingEnabled = false;


  /**
   * Built once per process by the first constructor that finds it null. Later instances reuse it,
   * and hotspotGetUserAgent returns it unchanged.
   */
  static String USER_AGENT = null;

  /**
   * Static and shared by all instances. Each constructor resets deviceId to null and then refills
   * it, so the last constructed instance wins.
   */
  static String deviceId;
  static String wifiMac;

  /* status values */
  static final int WIFI_NETWORK_PROVIDER_UNKNOWN = -1;
  /**
   * Status codes decoded by WiFiNetwork.toString. Any value not listed there, including 0 and -1,
   * prints as UNKNOWN.
   */
  static final int WIFI_NETWORK_CONNECT_UNKNOWN = 0;
  static final int WIFI_NETWORK_CONNECT_AVAIL = 1;
  static final int WIFI_NETWORK_CONNECT_PORTAL = 2;
  static final int WIFI_NETWORK_CONNECT_WITH_TERMS = 3;
  static final int WIFI_NETWORK_CONNECT_UNAVAIL = 4;

  /* security values */
  static final int WIFI_NETWORK_SECURITY_OPEN = 0;
  static final int WIFI_NETWORK_SECURITY_WEP = 1;
  static final int WIFI_NETWORK_SECURITY_WPA = 2;
  static final int WIFI_NETWORK_SECURITY_OTHER = 3;

  /**
   * One static lock for every instance. Login, logout, registration and network-test threads hold
   * it for the whole native call, so these operations run one at a time across the process.
   */
  static Object syncObj = new Object();

  private Context mContext = null;
  private HotspotPolicy mHotspotPolicy = null;
  private HotspotRadioControl mHotspotRadioControl = null;

  /**
   * Opaque handle from nativeHotspotInit. The constructor rejects 0, so every other method can
   * pass a non-zero handle to native code.
   */
  private int nativeHandle = 0;

  /**
   * Notice codes set the low bit of the base code: 50|1 is 51 and 10|1 is 11. Login and
   * test-network treat these as "result plus pending notifications" and call processNotifications
   * before reporting.
   */
  static final int DS_CONNECT_OK_NOTICE = (50|1);
  static final int DS_CONNECT_ALIVE_NOTICE = (10|1);
  static final int DS_CONNECT_NOTICE = 54;
  static final int DS_CONNECT_OK = 50;
  static final int DS_CONNECT_ALIVE = 10;
  static final int DS_CONNECT_OK_NO_LOGIN_NOTICE = 53;
  static final int DS_CONNECT_OK_NO_LOGIN = 52;
  /**
   * Failure results of nativeHotspotLogin. hotspotLogin maps 102 to 105 onto LOGIN_NO_ACCOUNT, 106
   * onto LOGIN_NEED_TC_ACCEPT, and 107 and every unlisted code, such as 100 or 255, onto
   * LOGIN_FAILED.
   */
  static final int DS_CONNECT_LOGIN_FAILED = 100;
  static final int DS_CONNECT_NO_CREDENTIALS = 102;
  static final int DS_CONNECT_NEED_USERNAME = 103;
  static final int DS_CONNECT_NEED_PASSWORD = 104;
  static final int DS_CONNECT_NEED_BOTH = 105;
  static final int DS_CONNECT_NEED_TC_ACCEPT = 106;
  static final int DS_CONNECT_BLACKLISTED = 107;
  static final int DS_CONNECT_ERROR = 255;
  /**
   * Registration states, used both as input to nativeHotspotInit and as results of
   * nativeHotspotRegisterDevice. Any result other than 150 or 151 counts as a failed registration.
   */
  static final int DS_CONNECT_REG_COMPLETE = 150;
  static final int DS_CONNECT_REG_PENDING = 151;
  static final int DS_CONNECT_REG_UNKNOWN = 153;

  /**
   * Bit flags in the value from nativeHotspotNotifications, tested independently. For example 68
   * is 64|4, which triggers both a config update and a message broadcast. The whole value -1 means
   * error and skips every flag.
   */
  private static final int DS_CONNECT_N_SOFTWARE = 8;
  private static final int DS_CONNECT_N_MESSAGE = 4;
  private static final int DS_CONNECT_N_REGISTER = 1;
  private static final int DS_CONNECT_N_ERROR = -1;
  private static final int DS_CONNECT_N_CORE_LOG = 32;
  private static final int DS_CONNECT_N_CONFIG = 64;
  private static final int DS_CONNECT_N_LOCAL_TEMPLATES = 2048;


  /**
   * Source of RegistrarDelayed.uuid. Each queued entry gets the next integer, so a higher uuid
   * means a later enqueue.
   */
  static AtomicInteger uuidSeed = new AtomicInteger(0);
  /**
   * Static queue of registration-change broadcasts that could not be sent yet. It is shared by all
   * instances and drained by processRegistrations and allowRegistation.
   */
  private static DelayQueue<RegistrarDelayed> registrationRequests = new DelayQueue<Hotspot.RegistrarDelayed>();

  /**
   * Queue entry that becomes ready delay milliseconds after it was created and remembers the
   * intent and context needed to broadcast it later.
   */
  class RegistrarDelayed implements Delayed {
        /**
         * Assigned once at construction, so compareTo orders entries by creation order and never
         * by remaining delay.
         */
        final int uuid = uuidSeed.getAndIncrement();
        private final long origin = System.currentTimeMillis();
        private final long delay;
        /**
         * The first element is the intent to broadcast and the second is the context used to look
         * up the LocalBroadcastManager.
         */
        final Pair<Intent, Context> memento;

        public RegistrarDelayed(Pair<Intent, Context> memento, long delayTime) {
                delay = delayTime;
                this.memento = memento;
        }

        /**
         * Returns other.uuid minus this.uuid, which puts the newest entry at the queue head. For
         * uuids 7 and 3, compareTo gives 3 - 7 = -4, so 7 sorts first. poll only checks the delay
         * of that head entry.
         */
        public int compareTo(Delayed another) {
                return ((RegistrarDelayed) another).uuid - uuid;
        }

        /**
         * Remaining time equals the delay minus the milliseconds elapsed since origin, converted
         * to the caller's unit. With delay 3500 and 1000 ms elapsed this gives 2500 ms, and any
         * value of 0 or less makes the entry ready.
         */
        public long getDelay(TimeUnit unit) {
                return unit.convert((delay -
                        (System.currentTimeMillis() - origin)),
                        TimeUnit.MILLISECONDS);
        }
  }

  /**
   * Shared random source for registration back-off jitter.
   */
  private static Random rng = new Random();

  /**
   * Queues a broadcast that becomes ready after min plus a random value from 0 to max-1
   * milliseconds. max must be positive or Random.nextInt throws IllegalArgumentException. With min
   * 3000 and max 1000 the wait falls between 3000 and 3999 ms.
   */
  public final void addDelayedRegistration(Pair<Intent, Context> registration, long min, int max) {
        registrationRequests.add(new RegistrarDelayed(registration, (min + rng.nextInt(max))));
  }

  /**
   * Ignores delays: it broadcasts only the head entry, which is the newest queued one, and then
   * discards all other queued entries without sending them.
   */
  public static final void allowRegistation() {
        RegistrarDelayed it = registrationRequests.peek();
        if (it != null) {
                LocalBroadcastManager.getInstance(it.memento.second).sendBroadcast(it.memento.first);
                registrationRequests.clear();
        }
  }

  /**
   * Broadcasts every entry that poll releases and stops at the first null, which occurs when the
   * queue is empty or the head (newest) entry has not yet expired. Older expired entries stay
   * queued behind an unexpired head.
   */
  static final boolean processRegistrations() {
        hotspotLog(TAG, "Attempting to registerHospot");
        while (true) {
                RegistrarDelayed it = registrationRequests.poll();
                if (it == null)
                        break;
                LocalBroadcastManager.getInstance(it.memento.second).sendBroadcast(it.memento.first);
                hotspotLog(TAG, "flushing registerHospot");
        }
        // Returns true only while fewer than five entries remain queued. hotspotRegister uses this
        // as a gate, so with five or more pending entries no new native registration is attempted.
        return (registrationRequests.size() < 5);
  }

  /**
   * Delegates with isLightWeightService false.
   */
  public Hotspot(Context context, String license, HotspotPolicy hotspotPolicy, HotspotRadioControl hotspotRadioControl, String hotspotServers){
          this(context, license, hotspotPolicy, hotspotRadioControl, hotspotServers, false);
  }

  /**
   * Gathers identifiers, normalises IMEI and MEID, picks a deviceId, and initialises the native
   * library. It throws IllegalStateException when no deviceId can be found or native init returns
   * 0. Both context and policy are handed to native code as plain objects.
   */
  public Hotspot(Context context, String license, HotspotPolicy hotspotPolicy, HotspotRadioControl hotspotRadioControl, String hotspotServers, boolean isLightWeightService){
	  mContext = context;
          mHotspotRadioControl = hotspotRadioControl;
          mHotspotPolicy = hotspotPolicy;

	  // Get operator name and deviceId, which may be IMEI or MEID depending on radio type
	  String phoneOperator = null;
	  deviceId = null;
	  String phoneICCID = null;
	  String phoneIMEI = null;
	  String phoneMEID = null;

          // Overwrites the static logging flag for every instance, so the last constructed
          // instance decides it.
          loggingEnabled = ResourceHelper.getBoolean(context, "LOGGING");

	  TelephonyManager telephonyManager = null;
	  try {
		  // A ClassNotFoundException from this helper skips the rest of the block. In that case
		  // deviceId stays null here and later falls back to the Wi-Fi MAC.
		  telephonyManager = new TelephonyManager(context);
                  phoneOperator = telephonyManager.getNetworkOperatorName();
                  phoneICCID = telephonyManager.getICCID();
                  if (phoneICCID != null) {
                          // An empty ICCID is stored as null, so the native layer never receives
                          // an empty "iccid" value.
                          if (phoneICCID.length() == 0) phoneICCID = null;
                  }

                  SharedPreferences prefs = mContext.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
                  // A stored device ID wins over the radio's own ID, which is read only when the
                  // preference is absent.
                  deviceId = prefs.getString(SETTINGS_DEVICE_ID, null);
                  if (deviceId == null) {
                          deviceId = telephonyManager.getDeviceId();
                  }

                  // Initial sorting by radio type. The prefix and length checks below can still
                  // move the value between IMEI and MEID.
                  if (telephonyManager.isNetworkTypeGSM()){
                          phoneIMEI = deviceId;
                  } else {
                          phoneMEID = deviceId;
                  }
	  } catch (ClassNotFoundException e) {
	  } catch (TelephonyManager.NetworkTypeUnknownException e) {
		  // Network type unknown - check phone type instead
		  try {
			  // Reached when the network type is unknown. deviceId was already assigned before
			  // isNetworkTypeGSM threw, so only the phone type decides which field receives it.
			  if (telephonyManager.isPhoneTypeGSM()){
				  phoneIMEI = deviceId;
			  } else {
				  phoneMEID = deviceId;
			  }
		  } catch (TelephonyManager.PhoneTypeUnknownException e2) {
		  }
	  }

          // "0" and empty strings count as no identifier. This also keeps substring(0,1) below
          // from seeing an empty string.
          if (phoneIMEI != null && (phoneIMEI.equals("0") || phoneIMEI.length() == 0))
                  phoneIMEI = null;
          if (phoneMEID != null && (phoneMEID.equals("0") || phoneMEID.length() == 0))
                  phoneMEID = null;

	  // A value starting with a hex letter A-F, or longer than 16 characters, is treated as an
	  // MEID. For example "A10000..." becomes an MEID, while a 15-digit value starting with 3
	  // stays an IMEI.
	  if (phoneIMEI != null) {
		  if (phoneIMEI.substring(0,1).matches("[A-Fa-f]")) {
			  phoneMEID = phoneIMEI;
			  phoneIMEI = null;
		  } else if (phoneIMEI.length() > 16) {
			  phoneMEID = phoneIMEI;
			  phoneIMEI = null;
		  }
	  }
	  // The reverse rule: an MEID that starts with something other than A-F and is 16 characters
	  // or fewer is moved to IMEI. After both checks, at most one of the two fields holds the
	  // value.
	  if (phoneMEID != null) {
		  if (!phoneMEID.substring(0,1).matches("[A-Fa-f]") && phoneMEID.length() <= 16) {
			  phoneIMEI = phoneMEID;
			  phoneMEID = null;
		  }
	  }

          // Initialize wifiMac so we can fall back to it if the deviceId is invalid
          WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
          WifiInfo wifiInfo = wifiManager.getConnectionInfo();
          // Removes colons and lowercases the address, so "AA:BB:CC:DD:EE:FF" becomes
          // "aabbccddeeff". wifiMac is static and keeps its previous value if no address is
          // available now.
          if (wifiInfo != null && wifiInfo.getMacAddress() != null)
                  wifiMac = wifiInfo.getMacAddress().replaceAll(":", "").toLowerCase();

          //  In case the deviceId isn't available, use the wifiMac as the deviceId
          if (deviceId == null)
                  deviceId = wifiMac;

          // Raised only when neither preferences, telephony nor Wi-Fi produced an identifier.
          if (deviceId == null)
                  throw new IllegalStateException("Cannot proceed: no deviceId");


          SharedPreferences prefs = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
          // Only a stored "complete" maps to REG_COMPLETE at startup. "pending" and anything else
          // are passed as REG_UNKNOWN, unlike getRegState, which also recognises "pending".
          String regStatus = prefs.getString(SETTINGS_REGISTRATION_STATUS, "unknown");
          int regState = DS_CONNECT_REG_UNKNOWN;
          if (regStatus != null && regStatus.equals("complete")) {
                  regState = DS_CONNECT_REG_COMPLETE;
          }
          Locale current = Locale.getDefault();
          // Parallel arrays: the name at index i describes the value at index i, and any value
          // except the model may be null.
          String[] phonePropNames = {"model", "carrier", "mac", "meid", "imei", "iccid"};
          String[] phoneProps = {
                    Build.MODEL,/*phoneModel*/
                    phoneOperator,/*phoneOperator*/
                    wifiMac,/*wifiMac*/
                    phoneMEID,/*phoneMEID*/
                    phoneIMEI,/*phoneIMEI*/
                    phoneICCID /*phoneICCID*/
          };

          // -1 is passed when no policy object was supplied. Otherwise the policy's
          // "max-grey-shade" is used.
          int max_grey_shade = -1;
          if (hotspotPolicy != null) {
                  max_grey_shade = hotspotPolicy.getValueInteger("max-grey-shade");
          }

          // The data directory is the app's private file path "ixvirio". The saved library state
          // from the previous session is read from the same preferences bundle.
          nativeHandle = nativeHotspotInit(
                                           license,
                                           context.getFileStreamPath("ixvirio").toString(),
                                           deviceId,
                                           regState,
                                           phonePropNames,
                                           phoneProps,
                                           context,
                                           hotspotPolicy,
                                           (current!=null)?current.toString():null,
                                           prefs.getString(SETTINGS_LIBRARY_STATE, null),
                                           max_grey_shade,
                                           hotspotServers,
                                           isLightWeightService
                                           );
          
          hotspotLog(TAG, "deviceId: " + deviceId + " nativeHandle: " + nativeHandle);

          // A zero handle means native init failed. Throwing here guarantees that no object with
          // an unusable handle is returned.
          if (nativeHandle == 0) {
            throw new IllegalStateException("nativeHotspotInit: no handle returned");
          }

          // A fixed token is appended to the WebView's default user-agent string.
          if (USER_AGENT == null) {
            USER_AGENT = new WebView(context).getSettings().getUserAgentString() + " examplecarrier_wispr1";
          }
  }

  /**
   * Asks native code for pending notification flags and acts on each set bit in a fixed order:
   * register notice, message, log upload, config update, templates, then software update. It is
   * called after notice result codes and does not take syncObj itself.
   */
  private void processNotifications(){
          int retval = nativeHotspotNotifications(nativeHandle);
          hotspotLog(TAG, "processNotifications = " + retval);
          // -1 is reserved for error. Any other value, including 0, is treated as a bitmask.
          if (retval != DS_CONNECT_N_ERROR){
                  if ((retval & DS_CONNECT_N_REGISTER) != 0){
                          hotspotLog(TAG, "Re-registering device");
                          // Only announces that the server asked for re-registration. Receivers
                          // are expected to act on it, and nothing here calls the registration
                          // code.
                          Intent messageIntent = new Intent(ACTION_SERVER_REGISTER_NOTIFY);
                          messageIntent.setPackage(mContext.getPackageName());
                          LocalBroadcastManager.getInstance(mContext).sendBroadcast(messageIntent);
	         }
                 if ((retval & DS_CONNECT_N_MESSAGE) != 0) {
                         hotspotLog(TAG, "Message is pending");
                         // URL and text come from separate native calls, and each extra is added
                         // only when its value is non-null.
                         String url = nativeHotspotMessageURL(nativeHandle);
                         String text = nativeHotspotMessage(nativeHandle);
                         Intent messageIntent = new Intent(ACTION_MESSAGE);
                         if (url != null) messageIntent.putExtra("url", url);
                         if (text != null) messageIntent.putExtra("text", text);
                         messageIntent.setPackage(mContext.getPackageName());
                         LocalBroadcastManager.getInstance(mContext).sendBroadcast(messageIntent);
                 }
                 if ((retval & DS_CONNECT_N_CORE_LOG) != 0) {
                         hotspotLog(TAG, "Notification to send logs to server is pending");
                         // Forced upload: it runs regardless of the stored flag or the policy
                         // mode.
                         uploadLogsToServerIfRequired(true);
	         }
                 if ((retval & DS_CONNECT_N_CONFIG) != 0) {
                         hotspotLog(TAG, "Configuration update pending");
                         doConfigUpdate();
                         hotspotLog(TAG, "Configuration update done");
                 }
                 if ((retval & DS_CONNECT_N_LOCAL_TEMPLATES) != 0) {
                         nativeHotspotUpdateTemplates(nativeHandle);
                 }
                 if ((retval & DS_CONNECT_N_SOFTWARE) != 0) {
                         // The software-update URL is cached in preferences. Native code is asked
                         // only when nothing is stored, and the fetched value is written back, so
                         // later notices reuse the first URL received.
                         SharedPreferences prefs = mContext.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
                         String url = prefs.getString(SETTINGS_SOFTWARE_UPDATE_URL, null);
                         if (url == null) {
                                 url = nativeHotspotSoftwareUpdateURL(nativeHandle);
                                 SharedPreferences.Editor prefedit = prefs.edit();
                                 prefedit.putString(SETTINGS_SOFTWARE_UPDATE_URL, url);
                                 prefedit.commit();
                         }
                         if (url != null) {
                                 Intent messageIntent = new Intent(ACTION_SOFTWARE_UPDATE);
                                 messageIntent.putExtra("url", url);
                                 messageIntent.setPackage(mContext.getPackageName());
                                 LocalBroadcastManager.getInstance(mContext).sendBroadcast(messageIntent);
                         } else {
                                 hotspotLog(TAG, "No update URL found");
                         }
                 }
          }
  }

  /**
   * Replaces the Java policy object only. The object handed to native init in the constructor is
   * not passed again here.
   */
  public void reloadHotspotPolicy(){
          mHotspotPolicy = new HotspotPolicy(mContext);
  }
  public HotspotPolicy getHotspotPolicy(){
          return mHotspotPolicy;
  }

  public HotspotRadioControl getHotspotRadioControl(){
          return mHotspotRadioControl;
  }

  /**
   * Set by a failed doConfigUpdate and consumed by doConfigUpdateOnFailure. The atomic
   * compare-and-set lets only one caller perform the retry.
   */
  private AtomicBoolean mConfigUpdateFailed = new AtomicBoolean(false);
  /**
   * Retries a config update only if the last one failed, clearing the flag first. It returns true
   * when there was nothing to retry, and otherwise the result of the retry.
   */
  Boolean doConfigUpdateOnFailure() {
        if (mConfigUpdateFailed.compareAndSet(true, false)) {
                return doConfigUpdate();
        }
        return true;
  }

  /**
   * Negative native results mark a failure for a later retry. On success it copies the policy's
   * sim-lock carrier codes into preferences and broadcasts ACTION_CONFIG_UPDATE. The success path
   * requires a non-null policy object.
   */
  Boolean doConfigUpdate() {
          hotspotLog(TAG, "doConfigUpdate called");
          LocalBroadcastManager mbc = LocalBroadcastManager.getInstance(mContext);

          //  Fetch updated configuration settings from server
          int retval = nativeHotspotConfigUpdate(nativeHandle);
          if (retval < 0){
                  hotspotLog(TAG, "doConfigUpdate failed");
                  mConfigUpdateFailed.set(true);
                  return false;
          } else {
                  SharedPreferences prefs = mContext.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
                  SharedPreferences.Editor prefedit = prefs.edit();
                  // The policy value is read after the native update returns, so the stored codes
                  // match the freshly updated policy.
                  prefedit.putString(SETTINGS_SIM_LOCK_CARRIER_CODES, getHotspotPolicy().getValueString("sim-lock-carrier-codes"));
                  prefedit.commit();

                  Intent messageIntent = new Intent(ACTION_CONFIG_UPDATE);
                  messageIntent.setPackage(mContext.getPackageName());
                  mbc.sendBroadcast(messageIntent);
          }

          return true;
  }

  /**
   * Snapshots native state into preferences so the next constructor can restore it through
   * nativeHotspotInit.
   */
  void hotspotSaveState(){
          String state = nativeHotspotGetLibraryState(nativeHandle);
          SharedPreferences prefs = mContext.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
          SharedPreferences.Editor prefedit = prefs.edit();
          prefedit.putString(SETTINGS_LIBRARY_STATE, state);
          prefedit.commit();    
  }
  
  void uploadLogsToServerIfRequired(boolean bForce){
          hotspotLog(TAG, "checking to see if we need to upload logs to server");
          // Uploads when forced, when a previous request was persisted, or when the policy mode is
          // ALWAYS (2).
          if (bForce || requireUploadLogToServer(mContext) || getHotspotPolicy().getValueInteger("upload-logs-server-mode", 0) == HOTSPOT_UPLOAD_LOGS_SERVER_MODE_ALWAYS) {
            if (nativeHotspotLogUpload(nativeHandle) == 0) {
                    hotspotLog(TAG, "uploaded logs to server");
                    // Logs are cleared and the pending flag reset only after a successful upload
                    // (native 0). On failure the flag is left as it was, so a persisted request is
                    // retried next time.
                    nativeHotspotLogClear(nativeHandle);
                    setRequireUploadLogToServer(mContext, false);
            } else {
                    hotspotLog(TAG, "upload logs to server failure");
            }
          }
  }

  
  /*
   * Log in to a hotspot on a background thread.
   */
  public void hotspotLogin(final SSID ssid, final String bssid) {
          // Runs entirely on a new thread and returns immediately. LOGIN_STARTED is sent under the
          // lock, and the final intent is sent from the finally block after the lock is released.
          new Thread() {
                 
                  public void run() {
                          Intent messageIntent = null;
                          try {
                                  // Holding syncObj across the native login keeps it from
                                  // overlapping logout, registration or tests run by other
                                  // threads.
                                  synchronized (syncObj) {
                                          messageIntent = new Intent(LOGIN_STARTED);
                                          messageIntent.putExtra("ssid", ssid.getString());
                                          messageIntent.putExtra("bssid", bssid);
                                          messageIntent.setPackage(mContext.getPackageName());
                                          LocalBroadcastManager.getInstance(mContext).sendBroadcast(messageIntent);

                                          //  Process notifications before sending login notices
                                          hotspotLog(TAG, "Calling login for SSID: "+ssid.toString()+" BSSID: "+bssid);
                                          int retval = nativeHotspotLogin(nativeHandle, ssid.getBytes(), bssid);
                                                  
                                          // Only 51, 54 and 53 trigger notification processing.
                                          // Plain 50 and 52 go straight to the outcome mapping.
                                          if (retval == DS_CONNECT_OK_NOTICE ||
                                              retval == DS_CONNECT_NOTICE ||
                                              retval == DS_CONNECT_OK_NO_LOGIN_NOTICE) 
                                          {
                                            processNotifications();
                                          }

                                          messageIntent = null;
                                          // Success codes also give a pending log upload a chance
                                          // to run, unforced, before the result is broadcast. For
                                          // example 51 gives notifications, then an upload check,
                                          // then LOGIN_SUCCESSFUL, and 54 has no case here so it
                                          // gives LOGIN_FAILED.
                                          switch (retval) {
                                                  case DS_CONNECT_OK_NOTICE:
                                                  case DS_CONNECT_OK:
                                                          uploadLogsToServerIfRequired(false);
                                                          messageIntent = new Intent(LOGIN_SUCCESSFUL);
                                                          break;
                                                  case DS_CONNECT_OK_NO_LOGIN_NOTICE:
                                                  case DS_CONNECT_OK_NO_LOGIN:
                                                          uploadLogsToServerIfRequired(false);
                                                          messageIntent = new Intent(LOGIN_NONE_REQUIRED);
                                                          break;
                                                  case DS_CONNECT_NO_CREDENTIALS:
                                                  case DS_CONNECT_NEED_USERNAME:
                                                  case DS_CONNECT_NEED_PASSWORD:
                                                  case DS_CONNECT_NEED_BOTH:
                                                          messageIntent = new Intent(LOGIN_NO_ACCOUNT);
                                                          break;
                                                  case DS_CONNECT_NEED_TC_ACCEPT:
                                                          messageIntent = new Intent(LOGIN_NEED_TC_ACCEPT);
                                                          break;
                                                  case DS_CONNECT_BLACKLISTED:
                                                          hotspotLog(TAG, "server blacklisted network " + ssid);
                                                          messageIntent = new Intent(LOGIN_FAILED);
                                                          messageIntent.putExtra("blacklisted", true);
                                                          break;
                                                  default:
                                                          messageIntent = new Intent(LOGIN_FAILED);
                                                          break;
                                          }
                                  }
                          } catch (Throwable t){
                                  hotspotLog(TAG, "Throwable in hotspotLogin: " + t.toString());
                                  // Any throwable, including one from processNotifications or the
                                  // upload, turns into LOGIN_FAILED, so listeners always get a
                                  // closing intent after LOGIN_STARTED.
                                  messageIntent = new Intent(LOGIN_FAILED);
                          } finally {
                                  // Attaches ssid and bssid to whichever result intent was chosen,
                                  // so receivers can match the outcome to the network that was
                                  // asked about.
                                  if (messageIntent != null) {
                                          messageIntent.putExtra("ssid", ssid.getString());
                                          messageIntent.putExtra("bssid", bssid);
                                          messageIntent.setPackage(mContext.getPackageName());
                                          hotspotLog(TAG, "login intent broadcast = " + messageIntent);
                                          LocalBroadcastManager.getInstance(mContext).sendBroadcast(messageIntent);
                                  }
                          }
                  }
          }.start();
  }

  /**
   * Maps the stored status string to a registration code. A stored "pending" also flushes ready
   * queued broadcasts as a side effect.
   */
  private int getRegState() {
          SharedPreferences prefs = mContext.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
          String regStatus = prefs.getString(SETTINGS_REGISTRATION_STATUS, "unknown");
          int regState = DS_CONNECT_REG_UNKNOWN;

          // The null checks are defensive, since getString is given the non-null default
          // "unknown".
          if(regStatus != null && regStatus.equals("pending")){
                  processRegistrations();
                  regState = DS_CONNECT_REG_PENDING;
          } else if (regStatus != null && regStatus.equals("complete")) {
                  regState = DS_CONNECT_REG_COMPLETE;
          }
          return regState;
  }

  /**
   * Must run under syncObj. A device that is not pending is re-registered with force true, and a
   * pending one is registered with force false. The state argument is only logged.
   */
  private void _hotspotRegister(int state) {
          synchronized (syncObj) {
                  hotspotLog(TAG, "hotspotRegister: state = " + state);
                  int retval = DS_CONNECT_REG_PENDING;
                  // getRegState is called inside the lock, so its queue flush runs before the
                  // native registration call.
                  if (getRegState() != DS_CONNECT_REG_PENDING) {
                          hotspotLog(TAG, "hotspotRegister: re-registering device");
                          retval = nativeHotspotRegisterDevice(nativeHandle, true);
                  } else {
                          hotspotLog(TAG, "hotspotRegister: registering device");
                          retval = nativeHotspotRegisterDevice(nativeHandle, false);
                  }
                  hotspotLog(TAG, "hotspotRegister: new state = " + retval);
                  Intent messageIntent = new Intent(ACTION_REGISTRATION_CHANGE);
                  String regStatus = "unknown";
                  // Back-off values for a failed attempt: a base wait of 3000 ms plus 0 to 999 ms
                  // of jitter.
                  long regRandMax = 1000;
                  long regMinWait = 3000;

                  if (retval == DS_CONNECT_REG_PENDING) {
                          regStatus = "pending";
                          messageIntent.putExtra("registered", regStatus);
                  } else if (retval == DS_CONNECT_REG_COMPLETE) {
                          regStatus = "complete";
                          messageIntent.putExtra("registered", regStatus);
                  } else {
                          hotspotLog(TAG, "hotspotRegister: registration failed");
                          messageIntent.setPackage(mContext.getPackageName());
                          // A failed registration queues an ACTION_REGISTRATION_CHANGE intent
                          // without a "registered" extra, to be sent later by processRegistrations
                          // or allowRegistation. Nothing is broadcast now, and the status is not
                          // written to preferences here.
                          addDelayedRegistration(new Pair<Intent, Context>(
                                                                           messageIntent, mContext), regMinWait, Long.valueOf(regRandMax).intValue());
                          return;
                  }
                  messageIntent.setPackage(mContext.getPackageName());
                  LocalBroadcastManager.getInstance(mContext).sendBroadcast(messageIntent);
          }
  }

  /**
   * Runs on a new thread. It first flushes ready queued broadcasts and then registers only if
   * fewer than five remain. Throwables are logged and swallowed, so callers get no failure signal.
   */
  public void hotspotRegister(final int state) {
          new Thread() {
                  public void run() {
                          try {
                                  if (processRegistrations()) {
                                          _hotspotRegister(state);
                                  }
                          } catch (Throwable t) {
                                  hotspotLog(TAG, "Throwable in hotspotRegister thread: " + t.toString());
                          }
                  }
          }.start();
  }

  /*
   * Log in to the hotspot described by the given connection info.
   */
  public void hotspotLogin(WifiInfo wifiInfo) {
          // Builds the SSID wrapper and a normalised BSSID from the current connection, then
          // delegates to the threaded login.
          SSID ssid = new SSID(wifiInfo);
          String bssid = HotspotUtil.stripBssid(wifiInfo.getBSSID());
          hotspotLog(TAG, "SSID=<" + ssid.getString() + ">");
          hotspotLogin(ssid, bssid);
  }
  
  /*
   * Log out of a hotspot on a background thread.
   */
  public void hotspotLogout(WifiInfo wifiInfo){
          // SSID and BSSID are captured on the calling thread before the worker starts.
          final SSID ssid = new SSID(wifiInfo);
          final String bssid = HotspotUtil.stripBssid(wifiInfo.getBSSID());
          new Thread() {
                  public void run() {
                          synchronized (syncObj) {
                                  Intent messageIntent = null;
                                  try {
                                          // The same intent object carries both the started and
                                          // the final broadcast. Only its action changes
                                          // afterward, so the final intent keeps the ssid and
                                          // bssid extras.
                                          messageIntent = new Intent(LOGOUT_STARTED);
                                          messageIntent.putExtra("ssid", ssid.getString());
                                          messageIntent.putExtra("bssid", bssid);
                                          messageIntent.setPackage(mContext.getPackageName());
                                          LocalBroadcastManager.getInstance(mContext).sendBroadcast(messageIntent);
                                          hotspotLog(TAG, "Calling logout");
                                          // A native result of 0 means success. Every other value
                                          // maps to LOGOUT_FAILED.
                                          if (nativeHotspotLogout(nativeHandle) == 0) {
                                                  messageIntent.setAction(LOGOUT_SUCCESSFUL);
                                          } else {
                                                  messageIntent.setAction(LOGOUT_FAILED);
                                          }
                                  } catch (Throwable t){
                                          hotspotLog(TAG, "Throwable in hotspotLogout thread: " + t.toString());
                                          // A new intent is used here, so a logout failure caused
                                          // by a throwable carries no ssid or bssid extras.
                                          messageIntent = new Intent(LOGOUT_FAILED);
                                  } finally {
                                          if (messageIntent != null) {
                                                  messageIntent.setPackage(mContext.getPackageName());
                                                  LocalBroadcastManager.getInstance(mContext).sendBroadcast(messageIntent);
                                          }
                                  }
                          }       
                  }
          }.start();
  }
  
  public boolean hotspotCanLogout(){
          synchronized (syncObj) {
                  return nativeHotspotCanLogout(nativeHandle);
          }
  }
  
  public boolean hotspotConnectivityExists(){
          synchronized (syncObj) {
                  // Returns false without calling native code when the "WEBAPI" resource is
                  // missing. Otherwise native code checks connectivity against that server string.
                  String strWSAPI = ResourceHelper.getString(mContext, "WEBAPI");
                  if (strWSAPI == null)
                          return false;
                  return nativeHotspotConnectivityExists(nativeHandle, strWSAPI);
          }
  }
  
  public String hotspotUuid(){
          return nativeHotspotUuid(nativeHandle);
  }
  
  public String hotspotHotspotMessage(){
          synchronized (syncObj) {
                  return nativeHotspotHotspotMessage(nativeHandle);
          }
  }

  // Fetch the native library version
  public String hotspotVersion(){
          return nativeHotspotVersion();
  }

  public String hotspotRegUrl(){
          synchronized (syncObj) {
                  return nativeHotspotRegUrl(nativeHandle);
          }
  }  

  public String hotspotGetSig(){
          synchronized (syncObj) {
                  return nativeHotspotGetSig(nativeHandle);
          }
  }

  public String hotspotGetUserAgent(){
          return USER_AGENT;
  }
  
  
  // Easywifi network management.
  // Enable easywifi network.
  public void hotspotEasywifiNetworkEnableLocally() {
          SharedPreferences prefs = mContext.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
          SharedPreferences.Editor prefedit = prefs.edit();
          prefedit.putBoolean(SETTINGS_EASYWIFI_ENABLED, true);
          prefedit.commit();
  }

  /**
   * The local enabled flag is set only when native enabling succeeds, so preferences never claim
   * enabled after a native failure.
   */
  public boolean hotspotEasywifiNetworkEnable(int rssi, boolean isStatic) {
          boolean retval;
          synchronized (syncObj) {
                  retval = nativeHotspotEasywifiNetworkEnable(nativeHandle, rssi, isStatic);
          }
          if (retval) hotspotEasywifiNetworkEnableLocally();
          return retval;
  }

  
  // Disable easywifi network locally.
  public void hotspotEasywifiNetworkDisable() {
          // Clears only the local flag. No native call is made, so native state is unchanged.
          SharedPreferences prefs = mContext.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
          SharedPreferences.Editor prefedit = prefs.edit();
          prefedit.putBoolean(SETTINGS_EASYWIFI_ENABLED, false);
          prefedit.commit();
  }

  // Returns the locally stored easywifi enabled flag
  public boolean hotspotEasywifiNetworkIsEnabled() {
          SharedPreferences prefs = mContext.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
          return prefs.getBoolean(SETTINGS_EASYWIFI_ENABLED, false);
  }
    
  public boolean hotspotCommunityMessageEnable() {
          synchronized (syncObj) {
                  return nativeHotspotCommunityMessageEnable(nativeHandle);
          }
  }
  
  public boolean hotspotCommunityMessageDisable() {
          synchronized (syncObj) {
                  return nativeHotspotCommunityMessageDisable(nativeHandle);
          }
  }

  public boolean hotspotCommunityMessageIsEnabled() {
          synchronized (syncObj) {
                  return nativeHotspotCommunityMessageIsEnabled(nativeHandle);
          }
  }
  
  /**
   * A null SSID is passed to native code as a null byte array, and bssid is passed as given.
   */
  public void hotspotLocationUpdate(double latitude, double longitude, double altitude, float accuracy, 
                              String scanList, SSID ssid, String bssid) {
          synchronized (syncObj) {
                  byte [] ssidBytes = null;
                  if (ssid != null) {
                          ssidBytes = ssid.getBytes();
                  }
                  nativeHotspotLocationUpdate(nativeHandle, latitude, longitude, altitude, accuracy, scanList, ssidBytes, bssid);
          }
  }

  /* Miscellaneous */
  public int hotspotAccountExists(String username, String password) {
          synchronized (syncObj) {
                  return nativeHotspotAccountExists(nativeHandle, username, password);
          }
  }
  
  public boolean hotspotAccountAddDevice(){
          synchronized (syncObj) {
                  return nativeHotspotAccountAddDevice(nativeHandle);
          }
  }
  
  public int hotspotAccountCreate(String username, String password, boolean useExisting) {
          synchronized (syncObj) {
                  return nativeHotspotAccountCreate(nativeHandle, username, password, useExisting);
          }
  }
  
  public int hotspotAccountEdit(int mode) {
          synchronized (syncObj) {
                  return nativeHotspotAccountEdit(nativeHandle, mode);
          }
  }

  /**
   * Starts and returns the worker thread so callers can join it. The SSID and BSSID are read on
   * the calling thread from the current connection.
   */
  public Thread hotspotTestNetwork(Context context) {
          hotspotLog(TAG, "testNetwork (this:" + this + ") (nativeHandle:" + nativeHandle + ")");

          WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
          WifiInfo wifiInfo = wifiManager.getConnectionInfo();

          final SSID ssid = new SSID(wifiInfo);
          // A missing BSSID stays null, and no normalisation is attempted on it.
          final String bssid = wifiInfo.getBSSID() != null ? HotspotUtil.stripBssid(wifiInfo.getBSSID()) : null;

          Thread thr = new Thread() {
                  public void run() {
          synchronized (syncObj) {
                          Intent messageIntent = new Intent(ALIVE_STARTED);
                          // An empty SSID is left out of the extras instead of being sent as an
                          // empty string.
                          if (ssid.length() > 0) {
                                  messageIntent.putExtra("ssid", ssid.getString());
                          }
                          if (bssid != null) {
                                  messageIntent.putExtra("bssid", bssid);
                          }
                          messageIntent.putExtra("starttime", System.currentTimeMillis());
                          messageIntent.setPackage(mContext.getPackageName());
                          LocalBroadcastManager.getInstance(mContext).sendBroadcast(messageIntent);

                          try {
                                  byte[] ssidBytes = null;
                                  // SSID bytes and BSSID are sent only when both are present. If
                                  // either is missing, native code receives null for both.
                                  if (ssid.length() > 0 && bssid != null) {
                                          ssidBytes = ssid.getBytes();
                                  }
                                  String bssidToAsk = null;
                                  if (bssid != null && ssid.length() > 0) {
                                          bssidToAsk = bssid;
                                  }
                                  hotspotLog(TAG, "Calling test network for SSID: "+ssid+" BSSID: "+bssidToAsk);
                                  int retval = nativeHotspotTestNetwork(nativeHandle, ssidBytes, bssidToAsk);
                                  switch (retval) {
                                          // Deliberate fall-through: notice code 11 processes
                                          // notifications and then reports ALIVE exactly like
                                          // plain code 10. Every other code reports NOT_ALIVE.
                                          case DS_CONNECT_ALIVE_NOTICE:
                                                  processNotifications();
                                          case DS_CONNECT_ALIVE:
                                                  messageIntent = new Intent(ALIVE);
                                                  break;
                                          default:
                                                  messageIntent = new Intent(NOT_ALIVE);
                                                  break;
                                  }
                                  // Only the normal path records endtime. A throwable yields
                                  // NOT_ALIVE without it.
                                  messageIntent.putExtra("endtime", System.currentTimeMillis());
                          } catch (Throwable t){
                                  hotspotLog(TAG, "Throwable in hotspotTestNetwork thread: " + t.toString());
                                  messageIntent = new Intent(NOT_ALIVE);
                          } finally {
                                  // The final intent always exists here because ALIVE_STARTED was
                                  // assigned before the try, so the closing broadcast is always
                                  // sent.
                                  if (ssid.length() > 0) {
                                          messageIntent.putExtra("ssid", ssid.getString());
                                          if (bssid != null) {
                                                  messageIntent.putExtra("bssid", bssid);
                                          }
                                  }
                                  hotspotLog(TAG, "test network intent broadcast = " + messageIntent);
                                  messageIntent.setPackage(mContext.getPackageName());
                                  LocalBroadcastManager.getInstance(mContext).sendBroadcast(messageIntent);                                
                          }       
          }       
                  }
          };
          thr.start();
          return thr;
  }
  
  public boolean hotspotMapIsBroken(){
          return nativeHotspotMapIsBroken(nativeHandle);
  }

/**
 * Logs at ERROR level. Because ERROR is at or above the native threshold, these messages always
 * reach the native log, whatever loggingEnabled is.
 */
public static synchronized void hotspotLog(String tag, String source) {
  hotspotLog(tag, Log.ERROR, source);
}

/**
 * Static synchronized, so all log calls in the process are serialised on the class lock. Logcat
 * output depends on loggingEnabled, and native output depends only on the level.
 */
public static synchronized void hotspotLog(String tag, int level, String source) {
  long theTime = System.currentTimeMillis();
  if (loggingEnabled == true) {
    switch (level) {
      case Log.VERBOSE: Log.v(tag, "@"+theTime+": "+source); break;
      case Log.DEBUG: Log.d(tag, "@"+theTime+": "+source); break;
      case Log.INFO: Log.i(tag, "@"+theTime+": "+source); break;
      case Log.WARN: Log.w(tag, "@"+theTime+": "+source); break;
      case Log.ERROR: Log.e(tag, "@"+theTime+": "+source); break;
      case Log.ASSERT: Log.wtf(tag, "@"+theTime+": "+source); break;
      default: break;
    }
  }
  String [] dbgForms = {" Any", " Any", " Verbose", " Debug", " Info", " Warn", " Error", " Assert"};
  // Android's INFO level is 4. DEBUG (3) and VERBOSE (2) messages reach logcat only when logging
  // is enabled and never reach the native log.
  final int e = 4; // Only Info and above go to the native log
  if (level >= e) nativeHotspotLog(tag + " [" + theTime + "] " + source);
}

/**
 * Logs the open file-descriptor count, or -1 when the counter returns null.
 */
public static void hotspotLogFdCount(String tag) {
        ServiceHealthCheck.FileDescriptorCounter fds = ServiceHealthCheck.FileDescriptorCounter.countFiles();
        int nfds = (fds == null ? -1 : fds.getCount());
        hotspotLog(tag, "FD Count: " + nfds);
}

/**
 * Always writes to the native log with the descriptor count included. Logcat output, at error
 * level, still depends on loggingEnabled.
 */
public static synchronized void hotspotLogExt(String tag, String source) {
  long theTime = System.currentTimeMillis();
        ServiceHealthCheck.FileDescriptorCounter fds = ServiceHealthCheck.FileDescriptorCounter.countFiles();
        int nfds = (fds == null ? -1 : fds.getCount());
        if (loggingEnabled == true) {
                Log.e(tag, "@"+theTime+" nfds="+nfds+": "+source);
        }
        nativeHotspotLog(tag + " [" + theTime + "] nfds="+nfds+": " + source);
}

/**
 * Renders the full stack trace into a string and logs it at ERROR level, so it also reaches the
 * native log.
 */
public static void hotspotLogStackTrace(String tag, Exception e){
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        hotspotLog(tag, "Trace: " + sw.toString());
}

public static void hotspotLogStackTrace(String tag, Throwable e){
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        hotspotLog(tag, "Trace: " + sw.toString());
}

/**
 * Stores the real credentials through HotspotScriptStore under the given cpid.
 */
private void saveCredentials(int cpid, String username, String password) {
        new HotspotScriptStore(mContext).credStoreCredSet(username, password, cpid);
}

private void deleteCredentials(int cpid) {
        new HotspotScriptStore(mContext).credStoreCredDelete(cpid);
}

/**
 * When the "store_personal_creds_locally" resource is true, the real values are saved locally and
 * native code receives placeholders built from the prefix and the cpid. Otherwise native code
 * receives the real values.
 */
public boolean hotspotCredentialAdd(int cpid, String username, String password) {
          synchronized (syncObj) {
          if (ResourceHelper.getBoolean(mContext, "store_personal_creds_locally")) {
            saveCredentials(cpid, username, password);
                  // The parameters are reassigned so the native call below sends the placeholders
                  // and never the real credentials.
                  username = LOCAL_CRED_USERNAME_STORAGE_PREFIX + cpid;
                  password = LOCAL_CRED_PASSWORD_STORAGE_PREFIX + cpid;
          }
          return nativeHotspotCredentialAdd(nativeHandle, cpid, username, password);
	  }
  }

  /**
   * The local copy is removed only when local storage is enabled. The native delete runs in both
   * cases, and its result is returned.
   */
  public boolean hotspotCredentialDelete(int cpid) {
          synchronized (syncObj) {
          if (ResourceHelper.getBoolean(mContext, "store_personal_creds_locally")) {
            deleteCredentials(cpid);
          }
          return nativeHotspotCredentialDelete(nativeHandle, cpid);
          }
  }

  public boolean hotspotCredentialEdit(int cpid, String username, String password) {
          synchronized (syncObj) {
          if (ResourceHelper.getBoolean(mContext, "store_personal_creds_locally")) {
            saveCredentials(cpid, username, password);
                  username = LOCAL_CRED_USERNAME_STORAGE_PREFIX + cpid;
                  password = LOCAL_CRED_PASSWORD_STORAGE_PREFIX + cpid;
          }
          return nativeHotspotCredentialEdit(nativeHandle, cpid, username, password);
          }
  }

  /**
   * Passes the state straight to native code. Unlike _hotspotRegister, it does not touch
   * preferences or send a broadcast.
   */
  public void hotspotSetRegistration(int state) {
          synchronized (syncObj) {
          nativeHotspotSetRegistration(nativeHandle, state);
          }
  }
  
  /**
   * This and the two methods below call native code without taking syncObj.
   */
  public String hotspotGetTC(byte[] ssid, String bssid) {
                  return nativeHotspotGetTC(nativeHandle, ssid, bssid);
  }
          
  public boolean hotspotAcceptTC(byte[] ssid, String bssid) {
          return nativeHotspotAcceptTC(nativeHandle, ssid, bssid);
  }
  
  public String hotspotGetPostLoginMessage(byte[] ssid, String bssid) {
                  return nativeHotspotGetPostLoginMessage(nativeHandle, ssid, bssid);
  }

  /**
   * Joins the values as "[a,b,...]", for example {1.5, 2.0} gives "[1.5,2.0]". An empty array
   * gives just "]", because the opening bracket is written only with the first element.
   */
  private String €TEST€_doubleArrayToString(double[] values) {
                  StringBuilder btsb = new StringBuilder("");
                  char delim = '[';
                  for (double btd : values) {
                          btsb.append(delim).append(btd);
                          delim = ',';
                  }
                  return btsb.append(']').toString();
  }

  /**
   * Score is a loss factor times the inverted coefficient of variation. Loss factor is
   * exp(-(pings-responses)^3 / (pings/2)^2), so 10 pings with 8 responses gives exp(-8/25), about
   * 0.726, and full responses give 1.
   */
  private double €TEST€_calculateCongestionScore(int pings,int responses, double small_stddev, double small_avg) {
                  double pSquared = Math.pow((pings / 2.0), 2);
                  double ls = (double) (pings - responses);
                  double pLoss2 = ls * ls * ls;
                  // If responses exceed pings, the cubed difference is negative and the factor
                  // rises above 1. With zero pings and zero responses the ratio is 0/0, which is
                  // NaN.
                  double packetLoss = Math.exp(-1 * (pLoss2 / pSquared));
                  hotspotLog(TAG, "lossfactor=" + packetLoss);
                  double dev_times_10 = 1.0 - (small_stddev / small_avg);
                  // Clamps to 0 when the deviation exceeds the mean. A zero mean makes the ratio
                  // infinite or NaN, and Math.max passes NaN through.
                  double invertedCV = Math.max(dev_times_10, 0);
                  hotspotLog(TAG, "invertion of coefficient of variation =" + invertedCV);
                  // Example from the poor-pings sample: the loss factor is 1 and the inverted CV
                  // is 1 - 161.3018/230.8318, about 0.301, so the score is about 0.301.
                  double congestionScore = invertedCV * packetLoss;
                  return congestionScore;
  }

  /**
   * Builds a result with no samples and zero averages for both ping sizes.
   */
  private EchoResults €TEST€_createNoPings() {

          // ping round-trip samples
          double []prSmallArray = new double[0];
          double []prBigArray = new double[0];

          // The constructor arguments are passed as literals and are not derived from any samples.
          EchoResults er = new EchoResults(10, 0.0, 0.0, 1.0);
          er.setBigPings(0.0, 0.0, prBigArray);
          er.setSmallPings(0.0, 0.0, prSmallArray);
          hotspotLog(TAG, "Bandwidth bad " );
          return er;
  }

  /**
   * Builds a fixed result from ten hard-coded samples per ping size. Only the congestion score is
   * computed, and the other statistics are literals matching the commented averages and
   * deviations.
   */
  private EchoResults €TEST€_createPoorPings() {

          // ping round-trip samples
          double []prSmallArray = new double[10];
          double []prBigArray = new double[10];


          // big ping samples
          prBigArray[0] = 309.928;
          prBigArray[1] = 86.738;
          prBigArray[2] = 200.134;
          prBigArray[3] = 200.214;
          prBigArray[4] = 198.125;
          prBigArray[5] = 199.463;
          prBigArray[6] = 199.619;
          prBigArray[7] = 87.335;
          prBigArray[8] = 86.080;
          prBigArray[9] = 90.883;
          //average of samples = 165.8519
          //standard deviation = 71.29741910679516

          // small ping samples
          prSmallArray[0] = 296.262;
          prSmallArray[1] = 234.375;
          prSmallArray[2] = 196.521;
          prSmallArray[3] = 521.642;
          prSmallArray[4] = 521.224;
          prSmallArray[5] = 196.901;
          prSmallArray[6] = 85.722;
          prSmallArray[7] = 85.004;
          prSmallArray[8] = 84.986;
          prSmallArray[9] = 85.681;

          //average of samples = 230.8318
          //standard deviation = 161.30181375161288

          double sml_stdev       = 161.30181375161288;
          double sml_mean        = 230.8318;
          // Ten pings with ten responses give a loss factor of 1, so the score equals the inverted
          // CV, about 0.301.
          double congestionScore = €TEST€_calculateCongestionScore(10,10,sml_stdev, sml_mean);

          // fake echo results
          EchoResults er = new EchoResults(10,
                congestionScore,
                374744.4319432851,
                0.524391112287491
                );

          // This mean is the commented 165.8519 written with floating-point rounding noise.
          er.setBigPings(165.85189999999997,
                71.29741910679516,
                prBigArray
                );

          er.setSmallPings(230.8318,
                161.30181375161288,
                prSmallArray
                );
          hotspotLog(TAG, "Bandwidth poor " );
          return er;
  }

  /**
   * Same construction as the poor case, but with much smaller samples.
   */
  private EchoResults €TEST€_createGreatPings() {

          // ping round-trip samples
          double []prSmallArray = new double[10];
          double []prBigArray = new double[10];

          // big ping samples
          prBigArray[0] = 30.928;
          prBigArray[1] = 86.738;
          prBigArray[2] = 20.134;
          prBigArray[3] = 20.214;
          prBigArray[4] = 19.125;
          prBigArray[5] = 19.463;
          prBigArray[6] = 19.619;
          prBigArray[7] = 87.335;
          prBigArray[8] = 86.080;
          prBigArray[9] = 90.883;
          //average of samples = 48.0519
          //standard deviation = 34.3681411143

          // small ping samples
          prSmallArray[0] = 0.262;
          prSmallArray[1] = 0.275;
          prSmallArray[2] = 0.121;
          prSmallArray[3] = 0.142;
          prSmallArray[4] = 0.224;
          prSmallArray[5] = 0.101;
          prSmallArray[6] = 0.122;
          prSmallArray[7] = 0.004;
          prSmallArray[8] = 0.186;
          prSmallArray[9] = 0.281;
          //average of samples = 0.1718
          //standard deviation = 0.08991082

          double sml_stdev       = 0.08991082;
          double sml_mean        = 0.1718;
          // 0.08991082 / 0.1718 is about 0.523, so the score is about 0.477.
          double congestionScore = €TEST€_calculateCongestionScore(10,10,sml_stdev, sml_mean);

          // fake echo results
          EchoResults er = new EchoResults(10,
                congestionScore,
                374744.4319432851,
                0.524391112287491
                );

          er.setBigPings(48.0519,
                34.3681411143,
                prBigArray
                );

          er.setSmallPings(sml_mean,
                sml_stdev,
                prSmallArray
                );
          hotspotLog(TAG, "Bandwidth good " );
          return er;
  }

  /**
   * Delegates to native code without syncObj. The native side builds and returns the EchoResults
   * object.
   */
  public EchoResults hotspotPingTest(String ipaddr, int posixpings, int pingtimeout, boolean get_bandwidth) {
          hotspotLog(TAG, "Invoking native Ping Test function for " + posixpings + " pings, timeout " + pingtimeout + ", bandwidth " + get_bandwidth);
          return nativeHotspotPingTest(nativeHandle, ipaddr, posixpings, pingtimeout, get_bandwidth);
  }

  public double hotspotGetQosScore(double ping_score, double ping_weight, double rssi_aggregate_score, double rssi_tower_max_score, double rssi_score_weight) {
          return nativeHotspotGetQosScore(nativeHandle, ping_score, ping_weight, rssi_aggregate_score, rssi_tower_max_score, rssi_score_weight);
  }

  public double hotspotGetQosScoreV2(double ping_score, double rssi_aggregate_score) {
          return nativeHotspotGetQosScoreV2(nativeHandle, ping_score, rssi_aggregate_score);
  }

  public double hotspotGetQosLinkScore(int rssidBm) {
          return nativeHotspotGetQosLinkScore(nativeHandle, rssidBm);
  }

  /**
   * Runs synchronously on the caller's thread under syncObj, even though the log text says thread.
   * Throwables are logged and swallowed, and the native result is dropped.
   */
  public void hotspotQoSReport(Context context, String payload) {
          hotspotLog(TAG, "hotspotQoSReport (this:" + this + ") (nativeHandle:" + nativeHandle + ")");

          WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
          WifiInfo wifiInfo = wifiManager.getConnectionInfo();

          SSID ssid = new SSID(wifiInfo);
          String bssid = wifiInfo.getBSSID() != null ? HotspotUtil.stripBssid(wifiInfo.getBSSID()) : null;

          synchronized (syncObj) {
                  try {
                          byte[] ssidBytes = null;
                          // The same rule as the network test: SSID bytes and BSSID are sent only
                          // when both exist.
                          if (ssid.length() > 0 && bssid != null) {
                                  ssidBytes = ssid.getBytes();
                          }
                          String bssidToAsk = null;
                          if (bssid != null && ssid.length() > 0) {
                                  bssidToAsk = bssid;
                          }
                          hotspotLog(TAG, "Calling QoSReport for payload: "+payload);
                          nativeHotspotQoSReport(nativeHandle, ssidBytes, bssidToAsk, payload);
                  } catch (Throwable t){
                          hotspotLog(TAG, "Throwable in hotspotQoSReport thread: " + t.toString());
                  }
          }       
  }
  
  /**
   * Sends the aggregate report under syncObj and returns the native code at once. Notice code 11
   * also starts a separate thread to process notifications, and that thread neither holds syncObj
   * nor is awaited.
   */
  public int hotspotAggregateReport(final Context context, final boolean recordTraffic) {
          synchronized (syncObj) {
                  hotspotLog(TAG, "hotspotAggregateReport (this:" + this + ") (nativeHandle:" + nativeHandle + ")");
                  int reply = nativeHotspotAggregateReport(nativeHandle, recordTraffic);
                  if (reply == DS_CONNECT_ALIVE_NOTICE) {

                          /* process the notifications we've received as part of aggregation report sending. */
                          Thread thr = new Thread() {
                                  public void run() {
                                          processNotifications();
                                  }
                          };
                          thr.start();
                  }
                  return reply;
          }       
  }
          
  /**
   * Values above 10000 or below 0 are replaced by 0.0, so 12000 gives 0.0. NaN fails both
   * comparisons and is returned unchanged.
   */
  public double hotspotGetPingAvg(){
          double retVal = nativeHotspotGetPingAvg(nativeHandle);
          if (retVal > 1e4 || retVal < 0) {
                  hotspotLog(TAG, "Ping Avg was a bit large .... " + retVal);
          retVal = 0.0;
          }
          return retVal;
  }
  
  public double hotspotGetPingStddev(){
          return nativeHotspotGetPingStddev(nativeHandle);
  }
  
  public int hotspotGetPingNpings(){
          return nativeHotspotGetPingNpings(nativeHandle);
  }
  
  public int hotspotGetPingNsuccess(){
          return nativeHotspotGetPingNsuccess(nativeHandle);
  }
  
  
  public String hotspotGetLibraryState(){
          return nativeHotspotGetLibraryState(nativeHandle);
  }

  public int hotspotReRegisterDevice() {
          synchronized (syncObj) {
          return nativeHotspotRegisterDevice(nativeHandle, true);
          }
  }

  /**
   * softDisconnect is passed to native code as its invalidate argument.
   */
  public void hotspotDisconnect(boolean softDisconnect) {
          synchronized (syncObj) {
          nativeHotspotDisconnect(nativeHandle, softDisconnect);
          }
  }
  
  /**
   * Releases native resources under the lock. The stored handle is left as it was.
   */
  public void hotspotDeinit() {
          synchronized (syncObj) {
          nativeHotspotDeinit(nativeHandle);
          }
  }
  
  /**
   * This and setPassiveMode reach native code without taking syncObj.
   */
  public void hotspotSetMaxGreyShade(int shade) {
          nativeSetMaxGreyShade(nativeHandle, shade);
  }

  public void hotspotSetPassiveMode(boolean flag) {
	  	hotspotLog(TAG, "Setting passive mode = " + flag);
          nativeSetPassiveMode(nativeHandle, flag);
  }

  static {
    // Runs once when the class loads. A library file at the fixed data path is loaded by absolute
    // path, and otherwise the named library is looked up on the library path.
    try {
        File file = new File("/data/data/com.ixvirio.offloader/lib/libdevicescape-jni.so");
        if(file.exists()){
            System.load("/data/data/com.ixvirio.offloader/lib/libdevicescape-jni.so");
                // This log call already needs the native library, since INFO reaches
                // nativeHotspotLog. It runs only after a successful load.
                hotspotLog(TAG, Log.INFO, "Loading shared library from location:"+"/data/data/com.ixvirio.offloader/lib/libdevicescape-jni.so");
        }else {
            System.loadLibrary("ixvirio-jni");
            hotspotLog(TAG, Log.INFO, "Loading shared library from library path");
        }
      } catch (UnsatisfiedLinkError e) {
              // A load failure is logged to logcat only. Any later native method call then throws
              // UnsatisfiedLinkError.
              Log.e(TAG, "failed to load native library");
      }
  }
  
  /**
   * Persists whether a log upload is owed. A successful upload clears it back to false.
   */
  public static void setRequireUploadLogToServer(Context ctx, boolean doit) {
        SharedPreferences prefs = ctx.getSharedPreferences(Hotspot.SETTINGS_BUNDLE, Context.MODE_PRIVATE);
          SharedPreferences.Editor prefedit = prefs.edit();
          prefedit.putBoolean(SETTINGS_UPLOAD_LOGS_SERVER, doit);
          prefedit.commit();
  }

  /**
   * Defaults to false when the flag was never written.
   */
  public static boolean requireUploadLogToServer(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(Hotspot.SETTINGS_BUNDLE, Context.MODE_PRIVATE);
          boolean doUpload= prefs.getBoolean(SETTINGS_UPLOAD_LOGS_SERVER, false);
          return doUpload;
  }

  public boolean hotspotAccountAddVpn(String username, String password){
          synchronized (syncObj) {
                  return nativeHotspotAccountAddVpn(nativeHandle, username, password);
          }
  }
  
  public String hotspotGetUserCode(){
          synchronized (syncObj) {
                  return nativeHotspotGetUserCode(nativeHandle);
          }
  }

  /**
   * Description of a Wi-Fi network.
   */
  public static class WiFiNetwork {
          /**
           * SSID is stored hex-encoded: getHexSsid returns it as stored and getSsid decodes it.
           * secure and status hold the WIFI_NETWORK_SECURITY_ and WIFI_NETWORK_CONNECT_ codes.
           */
          String ssid;
          String bssid;
          int secure;
          int status;
          int providerId;

          /**
           * Builds a one-line summary. Any unlisted security or status code prints as OTHER or
           * UNKNOWN instead of a number.
           */
          @Override
          public String toString() {
                  String s = "ssid=" + ssid;
                  s += " bssid=" + bssid;
                  switch(secure){
                          case WIFI_NETWORK_SECURITY_OPEN: s += " secure=OPEN"; break;
                          case WIFI_NETWORK_SECURITY_WEP: s += " secure=WEP"; break;
                          case WIFI_NETWORK_SECURITY_WPA: s += " secure=WPA"; break;
                      default: s += " secure=OTHER"; break;
                  }
                  switch(status){
                          case WIFI_NETWORK_CONNECT_AVAIL: s += " status=AVAIL"; break;
                          case WIFI_NETWORK_CONNECT_PORTAL: s += " status=PORTAL"; break;
                          case WIFI_NETWORK_CONNECT_WITH_TERMS: s += " status=WITH_TERMS"; break;
                          case WIFI_NETWORK_CONNECT_UNAVAIL: s += " status=UNAVAIL"; break;
                      default: s += " status=UNKNOWN"; break;
                  }
                  s += " providerId=" + providerId;
                  return s;
          }
    
    
          public String getHexSsid() {
                  return ssid;
          }

          /**
           * Decodes the hex SSID through HotspotUtil.unhexString on each call.
           */
          public String getSsid() {
                  return HotspotUtil.unhexString(ssid);
          }

          public String getBssid(){
                  return bssid;
          }

          public int getSecure(){
                  return secure;
          }

          public int getStatus(){
                  return status;
          }
  }

//
//      These methods are pretty-much 1:1 with the Java methods
//
  private native void nativeHotspotLocationUpdate(int nativeHandle, double latitude, double longitude, double altitude,
          float horizontalAccuracy, String scanList, byte []ssid, String bssid);

  private native void nativeHotspotSetRegistration(int nativeHandle, int type);
  /**
   * forceReregister is true for re-registration. The result is 150, 151 or a failure code, and
   * _hotspotRegister treats any other value as failure.
   */
  private native int nativeHotspotRegisterDevice(int nativeHandle, boolean forceReregister);
  private native boolean nativeHotspotCanLogout(int nativeHandle);
  /**
   * Returns one of the DS_CONNECT_ result codes that hotspotLogin maps to broadcast actions.
   */
  private native int nativeHotspotLogin(int nativeHandle, byte []ssid, String bssid);
  /**
   * A return of 0 means logout succeeded.
   */
  private native int nativeHotspotLogout(int nativeHandle);
  private native boolean nativeHotspotConnectivityExists(int nativeHandle, String checkServer);
  private native String nativeHotspotMessage(int nativeHandle);
  private native String nativeHotspotGetSig(int nativeHandle);
  private native String nativeHotspotMessageURL(int nativeHandle);
  private native boolean nativeHotspotMapIsBroken(int nativeHandle);

  private native boolean nativeHotspotEasywifiNetworkEnable(int nativeHandle, int rssi, boolean staticLogin);
  private native boolean nativeHotspotCommunityMessageEnable(int nativeHandle);
  private native boolean nativeHotspotCommunityMessageDisable(int nativeHandle);
  private native boolean nativeHotspotCommunityMessageIsEnabled(int nativeHandle);

  private native String nativeHotspotUuid(int nativeHandle);
  private native String nativeHotspotRegUrl(int nativeHandle);
  static native String nativeHotspotVersion();
  private static native String nativeHotspotWPAPSK(String hexssid, String psk);
  private native boolean nativeHotspotAccountAddDevice(int nativeHandle);
  private native boolean nativeHotspotAccountAddVpn(int nativeHandle, String username, String password);
  private native int nativeHotspotAccountExists(int nativeHandle, String username, String password);
  private native int nativeHotspotAccountCreate(int nativeHandle, String username, String password, boolean add_requested);
  private native int nativeHotspotAccountEdit(int nativeHandle, int requestType);
  private native double nativeHotspotGetPingAvg(int nativeHandle);
  private native double nativeHotspotGetPingStddev(int nativeHandle);
  private native int nativeHotspotGetPingNpings(int nativeHandle);
  private native int nativeHotspotGetPingNsuccess(int nativeHandle);
  private native EchoResults nativeHotspotPingTest(int nativeHandle, String gatewayIP, int number, int timeout, boolean get_bandwidth);
  private native double nativeHotspotGetQosScore(int nativeHandle, double ping_score, double ping_weight, double rssi_aggregate_score, double rssi_tower_max_score, double rssi_score_weight);
  private native double nativeHotspotGetQosScoreV2(int nativeHandle, double ping_score, double rssi_aggregate_score);
  private native double nativeHotspotGetQosLinkScore(int nativeHandle, int rssidBm);
  private native int nativeHotspotQoSReport(int nativeHandle, byte []ssid, String bssid, String payload);
  private native int nativeHotspotAggregateReport(int nativeHandle, boolean isDataTrafficActive);
  private native int nativeHotspotTestNetwork(int nativeHandle, byte[] ssid, String bssid);
  private native String nativeHotspotHotspotMessage(int nativeHandle);
  private native String nativeHotspotSoftwareUpdateURL(int nativeHandle);

  /**
   * A return of 0 means the upload succeeded, and only then are logs cleared.
   */
  private native int nativeHotspotLogUpload(int nativeHandle);
  private native void nativeHotspotLogClear(int nativeHandle);
  /**
   * A negative return means the config update failed and marks it for retry.
   */
  private native int nativeHotspotConfigUpdate(int nativeHandle);
  private native boolean nativeHotspotUpdateTemplates(int nativeHandle);

  /**
   * Returns a bitmask of DS_CONNECT_N_ flags, or -1 on error.
   */
  private native int nativeHotspotNotifications(int nativeHandle);       


  private native boolean nativeHotspotAcceptTC(int nativeHandle, byte []ssid, String bssid);
  private native String nativeHotspotGetTC(int nativeHandle, byte []ssid, String bssid);
  private native String nativeHotspotGetPostLoginMessage(int nativeHandle, byte []ssid, String bssid);

  /**
   * Returns the handle used by all instance calls, and 0 means init failed. The two property
   * arrays must have equal length and matching order.
   */
  private native int nativeHotspotInit(
                                    String userId,
                                    String dataDir,
                                    String deviceId,
                                    int registrationState,
                                    String[] phonePropNames,
                                    String[] phoneProps,
                                    Object context,
                                    Object policy,
                                    String locale,
                                    String libraryState,
                                    int initialMaxGreyShade,
                                    String servers,
                                    boolean isLightWeightLibrary
                                    );

  private native boolean nativeHotspotCredentialAdd(int nativeHandle, int cpid, String username, String password);
  private native boolean nativeHotspotCredentialDelete(int nativeHandle, int cpid);
  private native boolean nativeHotspotCredentialEdit(int nativeHandle, int cpid, String username, String password);
  private native void nativeHotspotDisconnect(int nativeHandle, boolean invalidate);
  private native void nativeHotspotDeinit(int nativeHandle);
  
  private native String nativeHotspotGetLibraryState(int nativeHandle);
  private native String nativeHotspotGetUserCode(int nativeHandle);
  
  private native void nativeSetMaxGreyShade(int nativeHandle, int maxGreyShade);
  private native void nativeSetPassiveMode(int nativeHandle, boolean flag);
          
  /**
   * Static like nativeHotspotLog, so both work before any instance exists.
   */
  static native void nativeHotspotSetLogFileName(String filename);
  static private native void nativeHotspotLog(String text);
}
