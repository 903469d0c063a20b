/*
 * Shows the hotspot settings as a preference screen and keeps each entry in step with a
 * HotspotSettings object and the hotspot service. onCreate builds that object, whose
 * settingsChanged callback calls refreshSettings, then loads the menu resource and removes the
 * entries that the visibility map hides. onResume registers a status broadcast receiver and
 * listeners on the "hotspot" and "hotspotservice" preference files, then refreshes everything;
 * onPause undoes those registrations. Clicks on entries that have this activity as their listener
 * go to onPreferenceClick, which dispatches by key. Turning auto connect off saves six values to a
 * private preference file and disables them, and turning it back on restores them.
 */
package com.ixvirio.offloader.standardDialogs.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Window;
import android.widget.Toast;

import com.ixvirio.hotspot.AnalyticsReporter;
import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.HotspotDB;
import com.ixvirio.hotspot.HotspotPolicy;
import com.ixvirio.hotspot.HotspotRadioControl;
import com.ixvirio.hotspot.HotspotService;
import com.ixvirio.hotspot.HotspotSettings;
import com.ixvirio.hotspot.HotspotSettingsVisibility;
import com.ixvirio.hotspot.HysteresisHelper;
import com.ixvirio.hotspot.StrictMode;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.util.ArrayList;

public class HotspotSettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
    private static final String TAG = "HotspotSettingsActivity";

    /**
     * Last connectivity state seen in status broadcasts. It starts false, so entries that depend
     * on connectivity stay disabled until an online or cellular status arrives.
     */
    private boolean mNetworkStatus = false;
    private IntentFilter mIntentFilter;

    private HotspotSettings mSettings;
    /**
     * Maps preference keys to whether they are shown; a caller may set it before onCreate,
     * otherwise onCreate fills in the defaults.
     */
    protected HotspotSettingsVisibility mSettingsVisibility;
	private AnalyticsReporter mAnalyticsReporter = null;
	/**
	 * A single instance, so the same object that onResume registers on both preference files can
	 * be unregistered in onPause.
	 */
	private PreferencesChangeListener prefChangeListener = new PreferencesChangeListener();
	private static boolean useLTELayout = true;
	/**
	 * Holds the values that disableAllSettings saves; the presence of the easywifi key in this
	 * file marks that auto connect has switched everything off.
	 */
	private SharedPreferences mSavedSettingsSP;
	private static final String SAVED_SETTINGS_BUNDLE = "saved_settings_bundle";
	
	/**
	 * Monitor connectivity state for us.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Relaxes thread policy before handling the broadcast; a missing StrictMode class is
			// ignored and handling goes on.
			try {
				(new StrictMode()).permitAll();
			} catch (ClassNotFoundException e) {
				// Ignore; StrictMode may not be present.
			}
			String action = intent.getAction();
			// A refresh happens only when the state changes. For example, ONLINE arriving while
			// mNetworkStatus is false refreshes and sets the flag, and a second ONLINE does
			// nothing. Statuses outside the four listed leave both the flag and the screen
			// unchanged.
			boolean refreshSettings = false;

			if (action.equals("com.ixvirio.hotspot.HOTSPOT_STATUS")) {
				int status = intent.getIntExtra("status", -1);
				if (status == HotspotService.HOTSPOT_STATUS_ONLINE || status == HotspotService.HOTSPOT_STATUS_CELLULAR) {
					// Only care about changes from not-connected to connected.
					if(!mNetworkStatus) {
						refreshSettings = true;
					}
					mNetworkStatus = true;
				} else if (status == HotspotService.HOTSPOT_STATUS_NO_CONNECTIVITY || status == HotspotService.HOTSPOT_STATUS_FAILED) {
					// Only care about changes from connected to not-connected.
					if (mNetworkStatus) {
						refreshSettings = true;
					}
					mNetworkStatus = false;
				}
			} 

			if (refreshSettings) {
				refreshConnectivityRelatedSettings();
			}
		}
	};


	/**
	 * Lock shared by disableAllSettings and reenableSettings, which run on worker threads started
	 * from the auto connect click, so a save cannot interleave with a restore.
	 */
	private Object mSyncObject = new Object();

	
	/**
	 * Returns early until the service is connected; the settingsChanged callback set up in
	 * onCreate calls this again later. The per-entry refreshes are posted to the UI thread because
	 * this method is also reached from worker threads.
	 */
	private void refreshSettings() {

		if(!mSettings.serviceConnected()) {
			// Initialize once we have connected to the service
			return;
		}

		runOnUiThread(new Runnable()
		{
		    public void run()
		    {
				refreshConnectivityRelatedSettings();
				refreshIxvirioUuid();
				refreshIxvirioVersion();
				refreshIxvirioAbout();
				refreshIxvirioTnCs();
				refreshHelp();
				refreshAutoConnectEnable();
				refreshEvalLearningModeEnabled();
				refreshNotificationsEnabled();
				refreshHNDEnabled();
				refreshHomeNetwork();
				refreshRadioControl();		
				refreshVenueMenu();
				refreshBlackHoleAvoidance();
				refreshHysteresisEnabled();
		    }
		});

		// Keeps the entries greyed out whenever a saved snapshot exists, so they stay disabled
		// even after the activity is recreated.
		greyOutSettings(globalSwitchDisabled());
	}

	
	/**
	 * Keys greyed out by the global switch. Hysteresis, blackhole avoidance and venue message are
	 * greyed here but are not among the values that disableAllSettings saves and reenableSettings
	 * restores.
	 */
	private ArrayList<String> getSettingsList(){
		ArrayList<String> list = new ArrayList<String>();

		list.add("wifi_hotspot_enable_easywifi");
		list.add("wifi_hotspot_report_locations");
		list.add("hysteresis");
		list.add("notifications_enabled");
		list.add("hnd_enabled");
		list.add("eval_learning_mode");
		list.add("radio_control");
		list.add("blackhole_avoidance");
		list.add("venue_message_pref");
	
		return list;
	}

	
	/**
	 * The lookup runs on the caller's thread and only setEnabled is posted to the UI thread. A
	 * null result, for an entry that adjustLayout removed, is skipped.
	 */
	private void greyOutSetting(String key, boolean greyOut) {
		final Preference p = findPreference(key);
		if (p != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					p.setEnabled(!greyOut);
				}
			});
		}
	}

	private void greyOutSettings(boolean disable) {
		for (String k : getSettingsList()) {
			greyOutSetting(k, disable);
		}
	}

	/**
	 * The six current values are committed before mSettings.disableAllSettings runs. If the order
	 * were reversed, the snapshot would record the already disabled values and the later restore
	 * would have nothing useful to bring back.
	 */
	private void disableAllSettings() {
		synchronized(mSyncObject) {

			Hotspot.hotspotLog(TAG, "save settings to sp");

			SharedPreferences.Editor spe = mSavedSettingsSP.edit();

			// Save old settings
			spe.putBoolean("wifi_hotspot_enable_easywifi", mSettings.isCvnEnabled());
			spe.putBoolean("wifi_hotspot_report_locations", mSettings.isLocationReportingEnabled());
			spe.putBoolean("notifications_enabled", mSettings.isNotificationsEnabled());
			spe.putBoolean("hnd_enabled", mSettings.isHndEnabled());
			spe.putBoolean("eval_learning_mode", mSettings.isEvalLearningModeEnabled());
			spe.putBoolean("radio_control", mSettings.isRadioControlEnabled());
			spe.commit();

			// Actually disable the settings
			mSettings.disableAllSettings();

			// Grey them all out
			greyOutSettings(true);
			refreshSettings();

		}
	}

	/**
	 * Each missing key defaults to true; with an empty snapshot, all six settings come back
	 * enabled. Clearing the file afterwards removes the marker, so globalSwitchDisabled returns
	 * false from then on.
	 */
	private void reenableSettings() {
		synchronized(mSyncObject) {
			mSettings.setCvnEnabled(mSavedSettingsSP.getBoolean("wifi_hotspot_enable_easywifi", true));
			mSettings.setLocationReportingEnabled(mSavedSettingsSP.getBoolean("wifi_hotspot_report_locations", true));
			mSettings.setNotificationsEnabled(mSavedSettingsSP.getBoolean("notifications_enabled", true));
			mSettings.setHndEnabled(mSavedSettingsSP.getBoolean("hnd_enabled", true));
			mSettings.setEvalLearningModeEnabled(mSavedSettingsSP.getBoolean("eval_learning_mode", true));
			mSettings.setRadioControlEnabled(mSavedSettingsSP.getBoolean("radio_control", true));
			
			greyOutSettings(false);
			
			// Clear out settings from shared prefs
			SharedPreferences.Editor spe = mSavedSettingsSP.edit();
			spe.clear();
			spe.commit();
			
			refreshSettings();

		}
	}


	private boolean globalSwitchDisabled() {
		return mSavedSettingsSP.contains("wifi_hotspot_enable_easywifi");
	}

	
	/**
	 * Refreshes only the three entries whose enabled state depends on mNetworkStatus. It is called
	 * from the receiver on a transition and from the full refresh.
	 */
	private void refreshConnectivityRelatedSettings() {
		if(!mSettings.serviceConnected()) {
			// Initialize once we have connected to the service
			return;
		}

		refreshEasywifiEnable();
		refreshPersonalAccounts();
		refreshReportLocationEnable();
	}

	/**
	 * Overrides which settings are shown by this activity. Only has an effect
	 * when called before onCreate.
	 * 
	 * @param settingsVisibility
	 */
	public void setSettingsVisibility(HotspotSettingsVisibility settingsVisibility) {
		mSettingsVisibility = settingsVisibility;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Every change the settings object reports triggers a full refresh of the screen.
		mSettings = new HotspotSettings(this) {
			@Override
			public void settingsChanged() {
				refreshSettings();
			}
		};
		
		mSavedSettingsSP = getSharedPreferences(SAVED_SETTINGS_BUNDLE, MODE_PRIVATE);		

		if (mSettingsVisibility == null) {
			// Default to showing all the settings
			setSettingsVisibility(new HotspotSettingsVisibility());
		}
	
    		// A false visibility value forces hysteresis hidden. Otherwise HysteresisHelper
    		// decides whether it can be configured, and the result is written back so that
    		// adjustLayout and the refresh methods see it.
    		Boolean defaultHysteresis= (Boolean)mSettingsVisibility.get("hysteresis");
    		Boolean currentHysteresis;
    		if(defaultHysteresis==false){
    			currentHysteresis = false ;
    			Hotspot.hotspotLog(TAG,"Creating settings menu - Hysteresis not to be presented to user");
    		}else{
    			currentHysteresis= HysteresisHelper.isConfigurable(getBaseContext(), defaultHysteresis);
    			Hotspot.hotspotLog(TAG,"Creating settings menu" + currentHysteresis+ ","+defaultHysteresis );
    		}
    		mSettingsVisibility.set("hysteresis", currentHysteresis);
    		// This runs before the menu resource is loaded, so no hysteresis entry is found yet
    		// and the null check inside leaves the call without effect.
    		refreshHysteresisEnabled();
            
        // Visibility of the easywifi entry is replaced by whether "cvn-disabled" is user settable,
        // overriding any value the caller supplied.
        mSettingsVisibility.set("wifi_hotspot_enable_easywifi",mSettings.isUserSettable("cvn-disabled"));
        // adds the app logo to the title if enabled as user-customization
		Boolean displayLogo= ResourceHelper.getBoolean(this , "hotspot_display_app_logo_in_title_all_platforms");
		// The window feature must be requested before the content view is set, which is why this
		// comes before super.onCreate. Both this step and the icon set after loading apply only
		// below SDK 11.
		if(displayLogo&&Build.VERSION.SDK_INT<11)	
			requestWindowFeature(Window.FEATURE_LEFT_ICON);

		super.onCreate(savedInstanceState);


        // Close this activity if the carrier is not allowed
		if(!HotspotRadioControl.isCarrierAllowed(this)){
			// finish does not end onCreate, so the rest of the setup still runs for this instance.
			finish();
		}


		// The menu must be loaded before adjustLayout, because adjustLayout removes entries from
		// it.
		addPreferencesFromResource(ResourceHelper.getId(this, "hotspot_menu"));
		
		if(displayLogo&&Build.VERSION.SDK_INT<11)	
			getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, ResourceHelper.getId(this, "easywifi"));
		

		adjustLayout();		
		// Only the hotspot status action is listened for; the filter is registered in onResume.
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.ixvirio.hotspot.HOTSPOT_STATUS");
		
		mAnalyticsReporter = new AnalyticsReporter(this);
	}

	/**
	 * Removes each hidden entry from the top-level screen. Because removed entries can no longer
	 * be found, the refresh methods check visibility before calling findPreference.
	 */
	private void adjustLayout() {
		if (!mSettingsVisibility.get("wifi_hotspot_enable_easywifi")) {
			Preference p = findPreference("wifi_hotspot_enable_easywifi");
			getPreferenceScreen().removePreference(p);
		}
		if (!mSettingsVisibility.get("home_network_wizard")) {
			Preference p = findPreference("home_network_wizard");
			getPreferenceScreen().removePreference(p);
		}
		if (!mSettingsVisibility.get("wifi_hotspot_report_locations")) {
			Preference p = findPreference("wifi_hotspot_report_locations");
			getPreferenceScreen().removePreference(p);
		}
		if (!mSettingsVisibility.get("auto_connect")) {
			Preference p = findPreference("auto_connect");
			getPreferenceScreen().removePreference(p);
		}
		if (!mSettingsVisibility.get("notifications_enabled")) {
			Preference p = findPreference("notifications_enabled");
			getPreferenceScreen().removePreference(p);
		}
		if (!mSettingsVisibility.get("hnd_enabled")) {
			Preference p = findPreference("hnd_enabled");
			getPreferenceScreen().removePreference(p);
		}
		if (!mSettingsVisibility.get("eval_learning_mode")) {
			Preference p = findPreference("eval_learning_mode");
			getPreferenceScreen().removePreference(p);
		}
		
		if (!mSettingsVisibility.get("terms_of_service")) {
			Preference p = findPreference("terms_of_service");
			getPreferenceScreen().removePreference(p);
		}
		if (!mSettingsVisibility.get("wifi_hotspot_personal_accounts")) {
			Preference p = findPreference("wifi_hotspot_personal_accounts");
			getPreferenceScreen().removePreference(p);
		}
		
		if (!mSettingsVisibility.get("ixvirio_help")) {
			Preference p = findPreference("ixvirio_help");
			getPreferenceScreen().removePreference(p);
		}

		if (!mSettingsVisibility.get("ixvirio_about")) {
			Preference p = findPreference("ixvirio_about");
			getPreferenceScreen().removePreference(p);
		}
		
		if (!mSettingsVisibility.get("radio_control")) {
			Preference p = findPreference("radio_control");
			getPreferenceScreen().removePreference(p);
		}
		if (!mSettingsVisibility.get("blackhole_avoidance")) {
			Preference p = findPreference("blackhole_avoidance");
			getPreferenceScreen().removePreference(p);
		}

		
        // The running service's policy decides the hysteresis extras and whether the venue entry
        // stays.
        HotspotPolicy mHotspotPolicy=HotspotService.getInstance().getHotspotPolicy();
        		
		if (!mSettingsVisibility.get("hysteresis")) {
			Preference p = findPreference("hysteresis");
			getPreferenceScreen().removePreference(p);
			Hotspot.hotspotLog(TAG, "removing hysteresis");
		}else{ //"hysteresis" is visible in settings		
			mHotspotPolicy.getValueInteger("intelligent-network-selection-mode-choice");
			useLTELayout = true;
		}
		
        // The venue entry is removed only when neither venue flag is user settable;
        // refreshVenueMenu relies on this same condition.
        if(!(mHotspotPolicy.isUserSettable("venue-feature-enabled")|| mHotspotPolicy.isUserSettable("venue-message-quiet"))) {
            Preference p = findPreference("venue_message_pref");
            getPreferenceScreen().removePreference(p);
            Hotspot.hotspotLog(TAG, "removing Venue Message");
        }
	}


	@Override
	protected void onResume() {
		super.onResume();

		// Registering here and unregistering in onPause keeps the receiver and listeners active
		// only while the screen is in the foreground. The refresh at the end picks up changes made
		// while the screen was paused.
		registerReceiver(mReceiver, mIntentFilter);

		SharedPreferences prefs = getSharedPreferences("hotspot", Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);
		
		prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);

		refreshSettings();
	}


	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences prefs = getSharedPreferences("hotspot", Context.MODE_PRIVATE);
		prefs.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
		prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		prefs.unregisterOnSharedPreferenceChangeListener(prefChangeListener);

		unregisterReceiver(mReceiver);
	}

	/**
	 * Returns true in every case, so each click counts as handled; an unknown key does nothing.
	 */
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		SharedPreferences sp = getSharedPreferences("hotspotservice", 0);
		sp.edit();

		Hotspot.hotspotLog(TAG,"On pref click");
	        			
		if (HotspotService.getInstance() !=  null) { 
			HotspotService.getInstance().getHotspotPolicy();
		} else {
			Hotspot.hotspotLog(TAG,"Warning:  hotspot service not running");
		}
		
		if (key.equals("wifi_hotspot_enable_easywifi")) {	
			// The new state comes from mSettings, not from the checkbox. The entry is greyed out
			// while a worker thread applies the change, and the same thread re-enables it once the
			// change is done.
			final boolean newState = !mSettings.isCvnEnabled();
			greyOutSetting("wifi_hotspot_enable_easywifi", true);
			new Thread() {
				@Override
				public void run() {
					mSettings.setCvnEnabled(newState);
					greyOutSetting("wifi_hotspot_enable_easywifi", false);
				}
			}.start();
			CheckBoxPreference pref = (CheckBoxPreference) findPreference("wifi_hotspot_enable_easywifi");
			pref.setChecked(newState);

		}else if (key.equals("auto_connect")) {
			CheckBoxPreference autoConnectPref = (CheckBoxPreference) findPreference("auto_connect");
			// The work runs on a worker thread because disableAllSettings and reenableSettings
			// commit preferences and call the settings object under the lock. The toast is shown
			// only when enabling, and the adaptive shutdown is recorded on the UI thread only when
			// disabling while the resource flag is set.
			final boolean newState = !mSettings.isAutoConnectEnabled();
			new Thread() {
				@Override
				public void run() {
					greyOutSetting("auto_connect", true);

					mSettings.setAutoConnectEnabled(newState);

					if (newState == false) {
						// The user disabled auto connect, so save and
						// disable all the other settings as well.
						disableAllSettings();
					} else {
						// The user enabled auto connect, so restore the
						// saved settings.
						reenableSettings();
					}
					greyOutSetting("auto_connect", false);
				}
			}.start();

			if (newState == true)
				Toast.makeText(this, ResourceHelper.getString(this, "app_name") + " is being enabled...", Toast.LENGTH_SHORT).show();
			//
			// Adaptive Auto Connect
			//
			if (ResourceHelper.getBoolean(getBaseContext(),"use_adaptive_auto_connect_setting") && (newState == false)) {
				mSettings.addAutoConnectShutdown();				
			}
		}else if (key.equals("wifi_hotspot_report_locations")) {
			CheckBoxPreference cbPref = (CheckBoxPreference) preference;
			// Same toggle pattern: flip the stored value, then force the checkbox to match it.
			final boolean newState = !mSettings.isLocationReportingEnabled();
			mSettings.setLocationReportingEnabled(newState);
			cbPref.setChecked(newState);
		}
		else if (key.equals("hysteresis")) {
			Hotspot.hotspotLog(TAG,"on preference click for hysteresis for preference key=" + preference.getKey());
			
			CheckBoxPreference cbPref = (CheckBoxPreference) preference;
			// The checkbox state is read as it stands when the listener runs. An unchecked box
			// means hysteresis on, which matches refreshHysteresisEnabled setting checked to the
			// opposite of hasHysteresis.
			if(!cbPref.isChecked()){
				Hotspot.hotspotLog(TAG,"Set None, we have hysteresis, motion detection is enabled");
				mSettings.setHysteresisType(true);
			} else {
				Hotspot.hotspotLog(TAG,"Set Agressive, we do not have hysteresis, motion detection is disabled");
				mSettings.setHysteresisType(false);
			}
		}
		else if (key.equals("ixvirio_help")) {
			mSettings.showHelpActivity();
		}else if (key.equals("wifi_hotspot_personal_accounts")) {
			mSettings.showPersonalAccounts();
		}else if (key.equals("ixvirio_uuid")) {
			mSettings.copyUuidToClipboard();
		}else if (key.equals("notifications_enabled")) {
			final boolean newState = !mSettings.isNotificationsEnabled();
			mSettings.setNotificationsEnabled(newState);
			CheckBoxPreference cbPref = (CheckBoxPreference) preference;
			cbPref.setChecked(newState);
		}else if (key.equals("hnd_enabled")) {
	    	   // The checkbox is set before the setting here; the net effect matches the other
	    	   // toggles.
	    	   boolean val = mSettings.isHndEnabled();
	    	   CheckBoxPreference cbPref = (CheckBoxPreference) preference;
	    	   cbPref.setChecked(!val);
	    	   mSettings.setHndEnabled(!val);
	       }else if(key.equals("eval_learning_mode")){
	    	   boolean val = mSettings.isEvalLearningModeEnabled();
	    	   CheckBoxPreference cbPref = (CheckBoxPreference) preference;
	    	   cbPref.setChecked(!val);
	    	   mSettings.setEvalLearningModeEnabled(!val);
	       }else if (key.equals("home_network_wizard")) {
			mSettings.showHomeNetworkActivity();
		}else if (key.equals("terms_of_service")) {
			mSettings.showEulaActivity();
		}else if (key.equals("ixvirio_about")) {
			mSettings.about();
		}else if(key.equals("radio_control")){
			CheckBoxPreference cbPref = (CheckBoxPreference) preference;
			final boolean newState = !mSettings.isRadioControlEnabled();
			mSettings.setRadioControlEnabled(newState);
			cbPref.setChecked(newState);
		} else if (key.equals("venue_message_pref")) {
			mSettings.showVenueMessagePrefActivity();
		} else if(key.equals("blackhole_avoidance")){
			mSettings.showBhaActivity();
		}
		 
		return true;
	}

	

	/**
	 * No visibility check is made because adjustLayout never removes the UUID entry. A click
	 * copies the UUID to the clipboard.
	 */
	private void refreshIxvirioUuid() {
		Preference wifiIxvirioUuidPref = findPreference("ixvirio_uuid");
		wifiIxvirioUuidPref.setSummary(mSettings.getUuidPrefString());
		// Add the handler for Ixvirio UUID
		wifiIxvirioUuidPref.setOnPreferenceClickListener(this);
		
	}
	

	private void refreshIxvirioVersion() {
		Preference p = findPreference("ixvirio_version");
		p.setSummary(mSettings.getVersion());
	}

	private void refreshIxvirioAbout() {
		// Hidden entries were removed by adjustLayout, so findPreference would return null without
		// this check.
		if(mSettingsVisibility.get("ixvirio_about")){
		Preference p = findPreference("ixvirio_about");
		p.setOnPreferenceClickListener(this);
		}
	}

	private void refreshIxvirioTnCs() {
		if(mSettingsVisibility.get("terms_of_service")){
		Preference p = findPreference("terms_of_service");
		p.setOnPreferenceClickListener(this);
	}
	}

	private void refreshHelp() {
		if(mSettingsVisibility.get("ixvirio_help")){
		// Add the click handler for the help page
		Preference helpPref = findPreference("ixvirio_help");
		helpPref.setOnPreferenceClickListener(this);}
	}

	
	private void refreshEasywifiEnable() {
		if(mSettingsVisibility.get("wifi_hotspot_enable_easywifi")){
			CheckBoxPreference wifiEasywifiEnablePref = (CheckBoxPreference) findPreference("wifi_hotspot_enable_easywifi");
			// Enabled only while the network is up and auto connect is on. Otherwise the listener
			// is detached so that clicks do nothing, while the checked state still shows
			// isCvnEnabled.
			if (mNetworkStatus == true && mSettings.isAutoConnectEnabled()) {
				wifiEasywifiEnablePref.setEnabled(true);
				wifiEasywifiEnablePref.setOnPreferenceClickListener(this);
			} else {
				wifiEasywifiEnablePref.setEnabled(false);
				wifiEasywifiEnablePref.setOnPreferenceClickListener(null);
			}
			wifiEasywifiEnablePref.setChecked(mSettings.isCvnEnabled());
		}
	}
	

	private void refreshReportLocationEnable() {
		Hotspot.hotspotLog(TAG,"refresh report locations");
		if(mSettingsVisibility.get("wifi_hotspot_report_locations")){
			CheckBoxPreference wifiReportLocationPref = (CheckBoxPreference) findPreference("wifi_hotspot_report_locations");
			// Uses the same gating as the easywifi entry.
			if (mNetworkStatus == true && mSettings.isAutoConnectEnabled()) {
				wifiReportLocationPref.setEnabled(true);
				wifiReportLocationPref.setOnPreferenceClickListener(this);
			}

			else {
				wifiReportLocationPref.setEnabled(false);
				wifiReportLocationPref.setOnPreferenceClickListener(null);
			}
			SharedPreferences sp = getSharedPreferences("hotspotservice", 0);
			wifiReportLocationPref.setChecked(mSettings.isLocationReportingEnabled());
		}
	}

	private void refreshPersonalAccounts() {
		if(mSettingsVisibility.get("wifi_hotspot_personal_accounts")){
			Preference pref = findPreference("wifi_hotspot_personal_accounts");

			// Offline, the entry is disabled with its normal summary. Online, it is enabled only
			// when HotspotDB reports space; if not, the summary switches to the storage-full
			// resource text.
			if (mNetworkStatus == true) {
				if (HotspotDB.isSpaceAvailable(this, 0)) {
					pref.setSummary(
							ResourceHelper.getString(this,"wifi_hotspot_personal_accounts_summary"));
					pref.setEnabled(true);
					pref.setOnPreferenceClickListener(this);
				} else {
					pref.setSummary(ResourceHelper.getString(this,"sdcard_full_or_not_present"));
					pref.setEnabled(false);
					pref.setOnPreferenceClickListener(null);
				}
			} else {
				pref.setSummary(
						ResourceHelper.getString(this,"wifi_hotspot_personal_accounts_summary"));
				pref.setEnabled(false);
				pref.setOnPreferenceClickListener(null);
			}
		}
	}

	/**
	 * Maps stored keys to checkboxes: "easywifi-enabled" defaults to false, "auto-connect" to the
	 * resource default and "radio-control-enabled" to true. Because it is registered on both
	 * files, a key from either file updates the box.
	 */
	private class PreferencesChangeListener implements
	SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
		{
			if(mSettingsVisibility.get("wifi_hotspot_enable_easywifi")&&key.equals("easywifi-enabled")) {	
				CheckBoxPreference wifiEasywifiEnablePref = (CheckBoxPreference) findPreference("wifi_hotspot_enable_easywifi");
				wifiEasywifiEnablePref.setChecked(sharedPreferences.getBoolean(key, false));
			}else if(mSettingsVisibility.get("auto_connect")&&key.equals("auto-connect")) { 				
				Boolean check= ResourceHelper.getBoolean(getBaseContext(),"auto_connect_default");
				CheckBoxPreference autoConnectEnablePref = (CheckBoxPreference) findPreference("auto_connect");
				autoConnectEnablePref.setChecked(sharedPreferences.getBoolean(key,check));
			}else if(mSettingsVisibility.get("radio_control")&&key.equals("radio-control-enabled")) {
				CheckBoxPreference radioControlEnablePref = (CheckBoxPreference) findPreference("radio_control");
				radioControlEnablePref.setChecked(sharedPreferences.getBoolean(key,true));
	    }
}
	}
	
	
	/**
	 * Reads auto connect directly from the "hotspotservice" file, with the resource value as the
	 * default when the key is absent.
	 */
	private void refreshAutoConnectEnable() {
		if(mSettingsVisibility.get("auto_connect")){
			CheckBoxPreference p = (CheckBoxPreference) findPreference("auto_connect");
			p.setOnPreferenceClickListener(this);
			SharedPreferences sp = getSharedPreferences("hotspotservice", 0);
			p.setChecked(sp.getBoolean("auto-connect", 
					ResourceHelper.getBoolean(getBaseContext(),"auto_connect_default")));

		}
	}

	private void refreshNotificationsEnabled() {
		if(mSettingsVisibility.get("notifications_enabled")){
			// Wired up only when the service exists and its policy lets the user set
			// notifications; otherwise the box keeps its current state and has no listener.
			if((HotspotService.getInstance()!= null) && HotspotService.getInstance().getHotspotPolicy().isUserSettable("notifications-enabled")){
			CheckBoxPreference p = (CheckBoxPreference) findPreference("notifications_enabled");
			p.setOnPreferenceClickListener(this);
			p.setChecked(mSettings.isNotificationsEnabled());
		}
		}
	}
	
	private void refreshHysteresisEnabled() {
		if(mSettingsVisibility.get("hysteresis")){
			HotspotService.getInstance();
			CheckBoxPreference p = (CheckBoxPreference) findPreference("hysteresis");
			
			Hotspot.hotspotLog(TAG,"refresh hysteresis");
			if(p!=null){
				if (mSettingsVisibility.get("hysteresis")) {
					Hotspot.hotspotLog(TAG,"refresh hysteresis ENABLED");
					p.setEnabled(true);					
					// Checked means no hysteresis, and the box's current checked state is passed
					// to HysteresisHelper.
					p.setChecked(!HysteresisHelper.hasHysteresis(getBaseContext(), p.isChecked()));					
					p.setOnPreferenceClickListener(this);
				} else {
					Hotspot.hotspotLog(TAG,"refresh hysteresis DISABLED");
					p.setEnabled(false);
				}
			}
		}
	}
	
	/**
	 * Wired up only when the policy lets the user set "net-detect-enabled".
	 */
	private void refreshHNDEnabled() {
		if(mSettingsVisibility.get("hnd_enabled")
			&& HotspotService.getInstance().getHotspotPolicy().isUserSettable("net-detect-enabled")) {
			CheckBoxPreference p = (CheckBoxPreference) findPreference("hnd_enabled");
			p.setOnPreferenceClickListener(this);
			p.setChecked(mSettings.isHndEnabled());
		}
	}
	
	
	/**
	 * Wired up only when the policy lets the user set "eval-learning-mode".
	 */
	private void refreshEvalLearningModeEnabled() {
		if(mSettingsVisibility.get("eval_learning_mode")
			&& HotspotService.getInstance().getHotspotPolicy().isUserSettable("eval-learning-mode")) {
			CheckBoxPreference p = (CheckBoxPreference) findPreference("eval_learning_mode");
			p.setOnPreferenceClickListener(this);
			p.setChecked(mSettings.isEvalLearningModeEnabled());
		}
	}
	
	private void refreshHomeNetwork() {
		if(mSettingsVisibility.get("home_network_wizard")){
				Preference p = findPreference("home_network_wizard");
				p.setOnPreferenceClickListener(this);			
		}
	}
	
	
	private void refreshRadioControl() {
		// Gated on the policy's "notifications-enabled" flag together with radio control
		// visibility.
		if(mSettingsVisibility.get("radio_control")&&HotspotService.getInstance().getHotspotPolicy().isUserSettable("notifications-enabled")){
			CheckBoxPreference p = (CheckBoxPreference) findPreference("radio_control");
			p.setOnPreferenceClickListener(this);
			p.setChecked(mSettings.isRadioControlEnabled());
		}
	}
	
	/**
	 * No visibility check is made. The listener is attached under the same policy condition that
	 * kept the entry in adjustLayout.
	 */
	private void refreshVenueMenu() {    	
			Preference p = findPreference("venue_message_pref");            	
        	HotspotPolicy mHotspotPolicy=HotspotService.getInstance().getHotspotPolicy();
        	if(mHotspotPolicy.isUserSettable("venue-feature-enabled")||
        			mHotspotPolicy.isUserSettable("venue-message-quiet"))  {
            	p.setOnPreferenceClickListener(this);
            }                     
    }
	
	/*
	 * Adaptive Black Hole Avoidance
	 */
	private void refreshBlackHoleAvoidance() {
		// Only attaches the click handler, which opens the blackhole avoidance activity.
		if(mSettingsVisibility.get("blackhole_avoidance")){
			Preference p = findPreference("blackhole_avoidance");
			p.setOnPreferenceClickListener(this);			
		}
	}
}
