package com.ixvirio.offloader;

import com.ixvirio.hotspot.HotspotSettingsVisibility;

/**
 * Settings visibility for the Offloader application. Every key listed here is hidden except
 * "ixvirio_help".
 */
public class OffloaderSettingsVisibility extends HotspotSettingsVisibility {

   public OffloaderSettingsVisibility() {
      super();
   }
      
   /**
    * Populate the visibility map with the preference keys and whether each
    * setting is shown for the Offloader application.
    */   
   protected void populateData() {
      mVisibility.put("wifi_hotspot_enable_easywifi", new Boolean(false));      
      mVisibility.put("home_network_wizard", new Boolean(false));
      mVisibility.put("wifi_hotspot_report_locations", new Boolean(false));
      mVisibility.put("auto_connect", new Boolean(false));
      mVisibility.put("notifications_enabled", new Boolean(false));
      mVisibility.put("hnd_enabled", new Boolean(false));
      mVisibility.put("terms_of_service", new Boolean(false));
      mVisibility.put("wifi_hotspot_personal_accounts", new Boolean(false));
      // This is the only entry set to true, so help is the only listed setting shown.
      mVisibility.put("ixvirio_help",new Boolean(true));
      mVisibility.put("ixvirio_about", new Boolean(false));
      mVisibility.put("radio_control", new Boolean(false));
      mVisibility.put("blackhole_avoidance", new Boolean(false));
      mVisibility.put("hysteresis", new Boolean(false));
      mVisibility.put("eval_learning_mode", new Boolean(false));
   }  
}
