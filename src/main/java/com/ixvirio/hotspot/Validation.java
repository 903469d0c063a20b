/*
 * Counts failed validation checks per Id in a static map: perform increments a counter only when a
 * check fails, and the getters expose the counts keyed by enum or by its name. An Id that never
 * failed has no entry rather than a zero.
 */
package com.ixvirio.hotspot;

import java.util.HashMap;
import java.util.Map;

/**
 * Central collection point for validation check results.  Validation failures are
 * summed and their values can be accessed via {@link #getValidationMap}.  
 *
 */
public class Validation {
    
    /**
     * Plain HashMap without synchronization; getValidationMap returns this live map itself.
     */
    private static Map<Id, Long> mValidationMap = new HashMap<Id, Long>();
    private static final String TAG = "Validation";
    
    public enum Id {
        NULL_IMEI,

        WIFI_RX_EXCESSIVE,
        WIFI_TX_EXCESSIVE,

        MOBILE_INTERFACE_NOT_PRESENT,
        MOBILE_INTERFACE_ALL_ZEROS
    }

    //Private ctor
    private Validation() {}
    
    static void perform(Id id, boolean testPassed) {
        if (!testPassed)
            incrementCounter(id);
    }
    
    public static Map<Id, Long> getValidationMap() {
        return mValidationMap;
    }
    
    public static Map<String, Long> getStringValidationMap() {
        Map<String, Long> str_map = new HashMap<String, Long>();
        
        // Keys become enum constant names, for example "MOBILE_INTERFACE_ALL_ZEROS".
        for (Map.Entry<Id, Long> id_entry: mValidationMap.entrySet()) {
            str_map.put(id_entry.getKey().toString(), id_entry.getValue());
        }
        
        return str_map;
    }
    
    private static void incrementCounter(Id id) {
        // null means this is the first failure; it is logged as "null time(s)" and stored as 1.
        Long value = mValidationMap.get(id);
        Hotspot.hotspotLog(TAG, "Validation FAILED for " + id + " - occured "+ value + " time(s) before.");
        if (value == null)
            mValidationMap.put(id, new Long(1));
        else
            mValidationMap.put(id, new Long(value + 1));
    }
    
}
