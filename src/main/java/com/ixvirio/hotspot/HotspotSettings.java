/*
 * Exposes Wi-Fi hotspot settings to a UI by routing each getter and setter to one of several
 * stores: the "hotspotservice" shared preferences, the HotspotPolicy taken from the HotspotService
 * singleton, an EasyWiFiManager created here, or the service's radio control. Most setters first
 * report the change to the analytics reporter and then write the value. The HotspotService
 * instance must already exist at construction, because the constructor pulls the reporter and
 * policy from it. When the EasyWiFiManager reports a connection, the connected flag is set and the
 * overridable settingsChanged hook runs; print logs nothing before that. Several show methods look
 * up activity class names in resources and start them.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.ixvirio.hotspot.bha.BlackholeSettingsActivity;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

/* ------------------------------------------------------------------------------------------- */
/***
 * This is the settings class intended to be utilized by the UI.
 * It supports numerous settings for various Wi-Fi network discovery, assessment, selection, and connection values.
 */
public class HotspotSettings {
    //=========================================================================
    //  Local and Instance Data
    private static final String TAG = "HotspotSettings";
    /**
     * Used for preferences, resource lookups, the clipboard service and starting activities.
     */
    private Context mContext;
    /**
     * Fetched once from the service at construction; every setter that reports a change uses this
     * cached instance.
     */
    private AnalyticsReporter mAnalyticsReporter = null;

    //=========================================================================
    //  Local and Instance Data
    public static final String SETTINGS_BUNDLE = "settings-bundle";
    /**
     * The "hotspotservice" preferences file, opened in private mode (0); it holds
     * report-locations, signup-complete and the shutdown list.
     */
    private final SharedPreferences mSP;
    /**
     * One editor shared by all writes here; values put through it reach the file only when commit
     * is called on it.
     */
    private final SharedPreferences.Editor mSPE;
    /**
     * Holds the cvn-disabled, notifications-enabled, net-detect-enabled and eval-learning-mode
     * values read and written below.
     */
    private HotspotPolicy mPolicy;
    
    /**
     * These keys name the settings in the UI, are passed as setting names to the analytics
     * reporter, and key the defaults in HotspotSettingsVisibility.
     */
    public static final String KEY_ABOUT = "ixvirio_about";
    public static final String KEY_AUTO_CONNECT = "auto_connect";
    public static final String KEY_PERSONAL_ACCOUNTS = "wifi_hotspot_personal_accounts";
    public static final String KEY_EASYWIFI_ENABLE = "wifi_hotspot_enable_easywifi";
    public static final String KEY_IXVIRIO_TNCS = "terms_of_service";
    public static final String KEY_IXVIRIO_VERSION = "ixvirio_version";
    public static final String KEY_HELP = "ixvirio_help";
    public static final String KEY_HOME_NETWORK = "home_network_wizard";
    public static final String KEY_NOTIFICATIONS_ENABLED = "notifications_enabled";
    public static final String KEY_REPORT_LOCATION_ENABLE = "wifi_hotspot_report_locations";
    public static final String KEY_HND_ENABLED = "hnd_enabled";
    public static final String KEY_EVAL_LEARNING_MODE = "eval_learning_mode";
    public static final String KEY_RADIO_CONTROL = "radio_control";
    public static final String KEY_BLACKHOLE_AVOIDANCE = "blackhole_avoidance";
    public static final String KEY_BLACKHOLE_NOTIFICATION_ENABLED = "blackhole_notification_enabled";
    public static final String KEY_BLACKHOLE_CLEAR_SIGNIN = "blackhole_clear_signin";
    public static final String KEY_HYSTERESIS = "hysteresis";
    public static final String KEY_VENUE_MESSAGE = "venue_message_pref";
    public static final String KEY_IXVIRIO_UUID = "ixvirio_uuid";
    
    public static final String DISABLED_BY_PEER = "disabled-by-peer";
    private EasyWiFiManager mEasyWiFi;
    /**
     * Starts false and changes only through the EasyWiFiManager callbacks below.
     */
    private boolean mServiceConnected;
    
    /**
     * Preference key for a space-separated list of millisecond timestamps, newest first, built by
     * addAutoConnectShutdown.
     */
    public static final String AUTO_CONNECT_SHUTDOWNS = "auto_connect_shutdowns";

    //=========================================================================
    //  Constructor
    public HotspotSettings(Context context)
    {
        mContext = context;
        mAnalyticsReporter = HotspotService.getInstance().getAnalyticsReporter();
        // Mode 0 is private mode; getUuidPrefString opens the same file again.
        mSP = mContext.getSharedPreferences("hotspotservice", 0);
        mSPE = mSP.edit();
        mPolicy = HotspotService.getInstance().getHotspotPolicy();
        // By default, assume the service is not connected. When it is connected,
        // then allow the service to refresh the settings.
        mEasyWiFi = new EasyWiFiManager(
            HotspotService.getInstance(),
            new EasyWiFiManagerCallbacks() {
                // The flag is set before settingsChanged runs, so an override that calls
                // serviceConnected() or print sees it as true.
                public void serviceConnected() {
                    mServiceConnected = true;
                    settingsChanged();
                }
                public void serviceDisconnected() {
                    mServiceConnected = false;
                }
            }
        );
    }
    
    //=========================================================================
    //  Overridable Methods
    public void settingsChanged()
    {
    }

    //=========================================================================
    //  Instance Methods
    public void disableAllSettings () 
    {
        // Turns off the CVN, location reporting, notifications, network detection, radio control
        // and learning mode; auto-connect and hysteresis are left unchanged, and each setter still
        // reports to analytics.
        Hotspot.hotspotLog(TAG, "disabled all settings");
        setCvnEnabled(false);
        setLocationReportingEnabled(false);
        setNotificationsEnabled(false);
        setHndEnabled(false);
        setRadioControlEnabled(false);
        setEvalLearningModeEnabled(false);
        mSPE.putBoolean("report-locations", false);
    }
    
    public boolean serviceConnected()
    {
        return mServiceConnected;
    }
    
    public void setCvnEnabled (boolean enabled) {
        // Is the CVN enabled/disabled by the mobile user/operator?
        mAnalyticsReporter.settingPressed(KEY_EASYWIFI_ENABLE, enabled);
        Hotspot.hotspotLog(TAG, "cvn enabled :" + enabled);
        // The policy stores the inverse: passing true writes cvn-disabled=false, and passing false
        // writes cvn-disabled=true.
        mPolicy.setValueBoolean("cvn-disabled", enabled == false);
        // The manager is also told whether signup is complete, read from preferences with a
        // default of false.
        mEasyWiFi.setEasyWiFiNetworkEnabled(enabled, isSignupComplete());

        if (enabled) {
            Hotspot.hotspotLog(TAG, "enabling the cvn");
        } else {
            Hotspot.hotspotLog(TAG, "disabling the cvn");
            // Disabling also empties the preferred list through the same call that
            // emptyPreferredList makes.
            mEasyWiFi.emptyPreferredList(-1, true);
        }
    }
    public boolean isCvnEnabled() {
        // Reads the state back from the manager rather than from the cvn-disabled policy value
        // written in setCvnEnabled.
        return mEasyWiFi.getEasyWiFiNetworkEnabled();
    }
    public void emptyPreferredList() {
        mEasyWiFi.emptyPreferredList(-1, true);
    }
    public void setHysteresisType(boolean on) {
        HysteresisHelper.overrideHysteresis(mContext, on);
    }
    public boolean isAutoConnectEnabled() {
        return HotspotService.getInstance().autoConnectEnabled();
    }
    public void setAutoConnectEnabled(boolean enabled) {
        mAnalyticsReporter.settingPressed(KEY_AUTO_CONNECT, enabled);
        HotspotService.getInstance().setAutoConnectEnabled(enabled);
    }
    public void setLocationReportingEnabled(boolean enabled) {
        mAnalyticsReporter.settingPressed(KEY_REPORT_LOCATION_ENABLE, enabled);
        // commit writes synchronously, so isLocationReportingEnabled sees the new value straight
        // away.
        mSPE.putBoolean("report-locations", enabled);
        mSPE.commit();
    }
    public boolean isLocationReportingEnabled() {
        // Reports true until a value has been written.
        return mSP.getBoolean("report-locations", true);
    }
    // Prepends the current time to the space-separated list of recorded shutdowns.
    public void addAutoConnectShutdown() {
        // Example: with a stored "1000 500" and a current time of 2000, the result is "2000 1000
        // 500"; on the first call the value is null and only "2000" is stored.
        String alreadyThere = mSP.getString(AUTO_CONNECT_SHUTDOWNS, null);
        if (alreadyThere != null) {
            mSPE.putString(AUTO_CONNECT_SHUTDOWNS, System.currentTimeMillis() + " " + alreadyThere);
        } else {
            // Concatenating with the empty string turns the long timestamp into text.
            mSPE.putString(AUTO_CONNECT_SHUTDOWNS, "" + System.currentTimeMillis());
        }
        mSPE.commit();
    }
    private boolean isSignupComplete() {
        return (mSP.getBoolean("signup-complete", false));
    }
    public void showHelpActivity() {
        // When the resource lookup returns null, nothing is launched.
        String helpActivity = ResourceHelper.getString(mContext, "help_activity_class");
        if (helpActivity != null) {
            Intent myIntent = new Intent();
            // The target is resolved in the service's package, while the home network and EULA
            // launches use the context's package.
            myIntent.setClassName(HotspotService.getInstance().getPackageName(), helpActivity);
            mContext.startActivity(myIntent);
        }
    }
    public void showPersonalAccounts() {
        String accountsActivity = ResourceHelper.getString(mContext, "personal_accounts_activity_class");
        if (accountsActivity != null) {
            Intent i = new Intent();
            i.setClassName(HotspotService.getInstance().getPackageName(), accountsActivity);
            mContext.startActivity(i);
        }
    }

    public void copyUuidToClipboard() {
        ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text may be empty; only getUuidPrefString replaces an empty UUID with a status
        // string.
        cm.setText(mEasyWiFi.uuid());
        Toast.makeText(mContext, ResourceHelper.getString(mContext, "uuid_copied_to_clipboard"), Toast.LENGTH_SHORT).show();
    }

    public boolean isNotificationsEnabled() {
        return mPolicy.getValueBoolean("notifications-enabled");
    }
    
    public void setNotificationsEnabled(boolean enabled) {
        mAnalyticsReporter.settingPressed(KEY_NOTIFICATIONS_ENABLED, enabled);
        // The policy value is written first, and the service notification is then hidden or shown
        // to match it.
        mPolicy.setValueBoolean("notifications-enabled", enabled);
        if (!enabled) {
            mEasyWiFi.hideServiceNotification();
        } else {
            mEasyWiFi.showServiceNotification();
        }
    }
    public void setHndEnabled(boolean enabled) {
        mAnalyticsReporter.settingPressed(KEY_HND_ENABLED, enabled);
        mPolicy.setValueBoolean("net-detect-enabled", enabled);
    }
    
    public void setEvalLearningModeEnabled(boolean enabled){
        mAnalyticsReporter.settingPressed(KEY_EVAL_LEARNING_MODE, enabled);
        mPolicy.setValueBoolean("eval-learning-mode", enabled);
    }
    
    public boolean isHndEnabled ()
    {
        return mPolicy.getValueBoolean("net-detect-enabled");
    }
    
    public boolean isEvalLearningModeEnabled(){
        return mPolicy.getValueBoolean("eval-learning-mode");
        
    }

    public void showHomeNetworkActivity() {
        String myActivity = ResourceHelper.getString(mContext, "home_network_activity_class");
        if (myActivity != null) {
            Intent myIntent = new Intent();
            myIntent.setClassName(mContext.getPackageName(), myActivity);
            mContext.startActivity(myIntent);
        }
    }

    public void showEulaActivity() {
        String myActivity = ResourceHelper.getString(mContext, "global_eula_class");
        if (myActivity != null) {
            Intent myIntent = new Intent();
            myIntent.setClassName(mContext.getPackageName(), myActivity);
            mContext.startActivity(myIntent);
        }
    }

    /***
     * This method launches the IntroSequence Activity in 'about' mode.
     */
    public void about() {
        Intent myIntent = new Intent();
        String aboutActivity = ResourceHelper.getString(mContext, "intro_sequence_activity_class");
        myIntent.putExtra("fromAbout", true);
        // Starts the class named by intro_sequence_activity_class with the fromAbout extra set to
        // true.
        myIntent.setClassName(mContext.getPackageName(), aboutActivity);
        mContext.startActivity(myIntent);
    }

    public boolean isRadioControlEnabled() {
        // Reads the live radio control state from the service's Hotspot rather than any stored
        // preference.
        return HotspotService.getInstance().getHotspot().getHotspotRadioControl().isRadioControlOn();
    }
    
    public void setRadioControlEnabled(boolean enabled) {
        mAnalyticsReporter.settingPressed(KEY_RADIO_CONTROL, enabled); 
        HotspotService.getInstance().getHotspot().getHotspotRadioControl().turnRadioControl(enabled);
    }
    
    public void showVenueMessagePrefActivity() {
        // Uses a direct class reference, so no resource lookup or null check is involved, unlike
        // the resource-driven launches above.
        Intent launchPreferencesIntent = new Intent().setClass(mContext, VenueMessageSettingsActivity.class);
        mContext.startActivity(launchPreferencesIntent);
    }
    public void showBhaActivity() {
        Intent launchPreferencesIntent = new Intent().setClass(mContext, BlackholeSettingsActivity.class);
        mContext.startActivity(launchPreferencesIntent);
    }
    
    /***
     * Returns the UUID for display in the preferences. When no UUID is available, an
     * "unavailable" status is returned instead, marked when passive mode is on.
     * @return
     */
    public String getUuidPrefString()
    {
        String ret = mEasyWiFi.uuid();
        // This resource default applies only when the "passive" preference has never been written.
        Boolean passiveMode = ResourceHelper.getBoolean(mContext, "passive_mode_default");
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", 0);
        String passive = "";
        
        if ( prefs.getBoolean("passive", passiveMode))
        { 
            passive = " passive";
        }
        // Example: an empty UUID with passive on gives the status_unavailable string followed by "
        // passive"; a non-empty UUID is returned unchanged whatever the passive setting.
        if (ret.length() == 0)
        {
            ret = ResourceHelper.getString(mContext, "status_unavailable") + passive;
        }
        return ret;
    }
    public String getVersion() {
        return mEasyWiFi.version();
    }
    public void forceLogin() {
        mEasyWiFi.login();
    }
    
    public boolean isUserSettable(String which)
    {
        // Delegates entirely to the policy, which decides per key whether the user may change it.
        return mPolicy.isUserSettable(which);
    }
    public void print() {
        // Print nothing until the service has been started up for us.
        if (!mServiceConnected) return;

        Hotspot.hotspotLog(TAG, "isCvnEnabled: " + isCvnEnabled());
        Hotspot.hotspotLog(TAG, "isAutoConnectEnabled: " + isAutoConnectEnabled());
        Hotspot.hotspotLog(TAG, "isLocationReportingEnabled: " + isLocationReportingEnabled());
        Hotspot.hotspotLog(TAG, "isNotificationsEnabled: " + isNotificationsEnabled());
        Hotspot.hotspotLog(TAG, "isHndEnabled: " + isHndEnabled());
        Hotspot.hotspotLog(TAG, "isEvalLearningModeEnabled: " + isEvalLearningModeEnabled());
        // Radio control is read through the service chain, so this line assumes the Hotspot and
        // its radio control exist once the manager has connected.
        Hotspot.hotspotLog(TAG, "isRadioControlEnabled: " + isRadioControlEnabled());
    }
}
