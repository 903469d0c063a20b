package com.ixvirio.hotspot;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Visibility flags for the settings screen, keyed by the HotspotSettings KEY_ constants.
 * ConcurrentHashMap lets set and get run on different threads.
 */
public class HotspotSettingsVisibility
{
    //=========================================================================
    //  Local and Instance Data
    private static final String TAG = "HotspotSettingsVisibility";
    
    //=========================================================================
    //  Local and Instance Data
    // We use a HashMap mapping of preferences here
    // Map key = the preference key we are specifying
    // Map value = boolean that describes if we should set an entity as visible or not
    // true = visible
    // false = invisible

    protected final ConcurrentHashMap<String, Boolean> mVisibility;
    
    //=========================================================================
    //  Constructor
    public HotspotSettingsVisibility()
    {
        mVisibility = new ConcurrentHashMap<String, Boolean>();
        // Called from the constructor. An override therefore runs before the subclass's own field
        // initializers and should touch only mVisibility.
        populateData();
    }
    
    //=========================================================================
    //  Overridable Methods
    protected void populateData()
    {
        //set the defaults for the settings
        mVisibility.put(HotspotSettings.KEY_EASYWIFI_ENABLE, new Boolean(true));
        mVisibility.put(HotspotSettings.KEY_HOME_NETWORK, new Boolean(true));
        mVisibility.put(HotspotSettings.KEY_REPORT_LOCATION_ENABLE, new Boolean(true));
        mVisibility.put(HotspotSettings.KEY_AUTO_CONNECT, new Boolean(true));
        mVisibility.put(HotspotSettings.KEY_NOTIFICATIONS_ENABLED, new Boolean(true));
        mVisibility.put(HotspotSettings.KEY_HND_ENABLED, new Boolean(true));
        mVisibility.put(HotspotSettings.KEY_EVAL_LEARNING_MODE, new Boolean(true));
        // Terms of service and About start hidden. Every other key listed here starts visible.
        mVisibility.put(HotspotSettings.KEY_IXVIRIO_TNCS, new Boolean(false));
        mVisibility.put(HotspotSettings.KEY_PERSONAL_ACCOUNTS, new Boolean(true));

        mVisibility.put(HotspotSettings.KEY_HELP, new Boolean(true));
        mVisibility.put(HotspotSettings.KEY_ABOUT, new Boolean(false));

        mVisibility.put(HotspotSettings.KEY_RADIO_CONTROL, new Boolean(true));
        mVisibility.put(HotspotSettings.KEY_BLACKHOLE_AVOIDANCE, new Boolean(true));
        mVisibility.put(HotspotSettings.KEY_HYSTERESIS, new Boolean(true));
        mVisibility.put(HotspotSettings.KEY_BLACKHOLE_NOTIFICATION_ENABLED, new Boolean(true));
        mVisibility.put(HotspotSettings.KEY_BLACKHOLE_CLEAR_SIGNIN, new Boolean(true));
        
    }
    
    //=========================================================================
    //  Instance Methods
    public boolean get(String key)
    {
        Boolean visible = mVisibility.get (key);
        return visible != null && visible.booleanValue();
    }
    
    //  A null value removes the key from the map
    public void set(String key, Boolean value)
    {
        Hotspot.hotspotLog( TAG, "Setting" + key + " to " + value);
        // ConcurrentHashMap rejects null keys and values, so a null key does nothing and a null
        // value deletes the entry.
        if (value == null) {
            if (key != null)
                mVisibility.remove(key);
        } else {
            if (key != null)
                mVisibility.put(key, value);
        }
    }
    
}
