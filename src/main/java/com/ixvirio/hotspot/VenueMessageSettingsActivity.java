/*
 * Settings screen for venue messages, backed by the VenueMessage settings bundle. onCreate loads
 * the preference layout, removes entries the policy does not let the user set, and registers this
 * activity as change listener. It also writes the stored values or their defaults back, so
 * VenueMessage's readers always find explicit values. onPreferenceChange saves each change.
 * Turning the feature off hides the post-login notification; turning it on replays the last info
 * when the device is still on the network it was shown for.
 */
package com.ixvirio.hotspot;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.RingtonePreference;
import android.view.Window;

import com.ixvirio.resourcecontentprovider.ResourceHelper;

public class VenueMessageSettingsActivity extends PreferenceActivity 
    implements Preference.OnPreferenceChangeListener {
   private static final String TAG = "VenueMessageSettingsActivity";

   private AnalyticsReporter mAnalyticsReporter;
   @Override
   public void onCreate(Bundle savedInstanceState) {
	   Boolean displayLogo = ResourceHelper.getBoolean(this,
			"hotspot_display_app_logo_in_title_all_platforms");
	   // Requested before super.onCreate, because window features must be requested before content
	   // is set. This applies only below Honeycomb.
	   if (displayLogo && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		   requestWindowFeature(Window.FEATURE_LEFT_ICON);
      super.onCreate(savedInstanceState);

      int menu =  ResourceHelper.getId(this, "venue_message_menu");
      addPreferencesFromResource(menu);
      // Must follow addPreferencesFromResource, so that findPreference can locate the entries to
      // remove.
      adjustLayout();
      
      final SharedPreferences prefs = 
    	  getSharedPreferences(VenueMessage.SETTINGS_BUNDLE, Activity.MODE_PRIVATE);        

      final SharedPreferences.Editor spe = prefs.edit();
      
      final CheckBoxPreference cbpref = (CheckBoxPreference) findPreference(VenueMessage.KEY_VENUE_MESSAGE_ENABLED);
      if (cbpref != null)
      {
          cbpref.setOnPreferenceChangeListener(this);
      }
      // Writes back the stored value, or true if none is stored, so the bundle holds an explicit
      // value from the first launch on.
      spe.putBoolean(VenueMessage.KEY_VENUE_MESSAGE_ENABLED, prefs.getBoolean(VenueMessage.KEY_VENUE_MESSAGE_ENABLED, true));
      spe.commit();
      
      final RingtonePreference lstpref = (RingtonePreference) findPreference(VenueMessage.KEY_VENUE_MESSAGE_SOUND);
      if (lstpref != null)
      {
         lstpref.setOnPreferenceChangeListener(this);
      }
      // Falls back to the system notification sound URI when no sound has been saved yet.
      spe.putString(VenueMessage.KEY_VENUE_MESSAGE_SOUND, prefs.getString(VenueMessage.KEY_VENUE_MESSAGE_SOUND, 
    		  prefs.getString(VenueMessage.KEY_VENUE_MESSAGE_SOUND, "content://settings/system/notification_sound")));
      spe.commit();
      
      /* initialize Analytics Library */ 
		mAnalyticsReporter = new AnalyticsReporter(this);
   }
 

   @Override
  protected void onResume() {
         super.onResume();
  }

   @Override
  protected void onPause() {
         super.onPause();
  }
   
   private void showSetting(String setKey, boolean show) {
       Preference pref = findPreference(setKey);
      }
   
   /**
    * 
    * Adjust the layout of preferences depending on the policy
    * Some of the preferences may need to be visible or hidden
    * 
    */
   private void adjustLayout()
   {
	   HotspotService service = HotspotService.getInstance();
	   // Without a running service, a fresh HotspotPolicy built from this activity decides
	   // visibility.
	   HotspotPolicy p = (service != null) ? service.getHotspotPolicy() : new HotspotPolicy(this);
	   // venue-feature-enabled controls the enable checkbox, and venue-message-quiet controls the
	   // sound picker.
	   boolean enableSettingVisible = p.isUserSettable("venue-feature-enabled");
	   boolean soundSettingVisible = p.isUserSettable("venue-message-quiet");
	   
	   if (!enableSettingVisible) {
		   Preference pref = (Preference) findPreference(VenueMessage.KEY_VENUE_MESSAGE_ENABLED );
		   getPreferenceScreen().removePreference(pref);
	   }

	   if (!soundSettingVisible) {
		   Preference pref = (Preference) findPreference(VenueMessage.KEY_VENUE_MESSAGE_SOUND );
		   getPreferenceScreen().removePreference(pref);
	   }
   }
   
   /**
    * Mirrors each accepted change into the venue bundle that VenueMessage reads. Returning true
    * accepts the change.
    */
   @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue)
   {
       final SharedPreferences prefs = 
     	  getSharedPreferences(VenueMessage.SETTINGS_BUNDLE, Activity.MODE_PRIVATE);        

       final SharedPreferences.Editor spe = prefs.edit();
       
       String key = preference.getKey();
       Hotspot.hotspotLog(TAG, "onPreferenceChange: " + key + ",value=" + newValue.toString());
       
       if (key.equals(VenueMessage.KEY_VENUE_MESSAGE_ENABLED))
       {
           boolean bNewValue = ((Boolean) newValue).booleanValue();
           mAnalyticsReporter.settingPressed(key, bNewValue);
    	   spe.putBoolean(VenueMessage.KEY_VENUE_MESSAGE_ENABLED, bNewValue);
    	   spe.commit();
   	       
   	       if (!bNewValue)
   	       {
   	    	   VenueMessage.hideNotificationIcon();
   	       }
   	       else if (VenueMessage.lastSsidMatchesCurrent() && VenueMessage.lastBssidMatchesCurrent())
   	       {
   	    	  VenueMessage.replayLastPostLoginInfo();
   	       }
        }
        else if (key.equals(VenueMessage.KEY_VENUE_MESSAGE_SOUND))
        {
     	    // The chosen ringtone is saved as its URI string, which VenueMessage later parses with
     	    // Uri.parse.
     	    spe.putString(VenueMessage.KEY_VENUE_MESSAGE_SOUND, newValue.toString());
     	    spe.commit();
        }
       
       return true;
   }
}
