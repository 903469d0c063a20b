package com.ixvirio.offloader;

import android.content.Context;

import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.TelephonyManager;

/**
 * Maps a connectivity preference to its weight from the policy.
 * 
 */
public class ConnectivityPreference {
    /**
     * Tag passed to Hotspot.hotspotLog for this class's messages.
     */
    private static final String TAG="ConnectivityPreference";


    /**
     * Connectivity Preference
     *
     */
    public static enum Cpref {
        PREFER_WIFI, BALANCED, PREFER_MOBILE
    };


    /**
     * getConnectivityPreference - return the policy weight for a given preference.
     * 
     * @param cp - Cpref Enumeration 
     * @return double - value for given Cpref enumeration
     */
    public static double getConnectivityPreference(Cpref cp){

        // Used only if cp matches no case; a null cp throws NullPointerException at the switch
        // instead.
        double p = 0.5;
        
        switch( cp ){
        case PREFER_WIFI:
            // Each policy key falls back to its default: 0.25 for wifi, 0.5 for balanced and 0.75
            // for mobile.
            p=OffloaderUtils.getDoubleFromPolicy("connectivity-prefer-wifi", 0.25);
            break;
        case BALANCED:
            p=OffloaderUtils.getDoubleFromPolicy("connectivity-prefer-balanced", 0.5);
            break;
        case PREFER_MOBILE:
            p=OffloaderUtils.getDoubleFromPolicy("connectivity-prefer-mobile", 0.75);
            
        }
        
        return p;

    }


    /**
     * get desired getConnectivityPreference 
     * @param c - current application context
     * @param cp - preference enumeration 
     * @return double of connectivity Preference
     */
    public static double getConnectivityPreference(Context c,Cpref cp) {


        
        // Stays false when the roaming state cannot be read, so an unknown state counts as not
        // roaming.
        boolean roaming = false;
        try {
            TelephonyManager tm = new TelephonyManager( c );
            roaming = tm.isNetworkRoaming();   
        } catch (TelephonyManager.RoamingStateUnknownException e) {
            Hotspot.hotspotLog(TAG,"RoamingStateUnknownException: we will assume we are not roaming.");
        } catch(ClassNotFoundException e ){
            Hotspot.hotspotLog(TAG,"ClassNotFoundException: we will assume we are not roaming.");
        }

        // The roaming state and this policy value do not affect the result
        OffloaderUtils.getBooleanFromPolicy("connectivity-roaming-override", false);

        return getConnectivityPreference(cp);
        
    }

}
