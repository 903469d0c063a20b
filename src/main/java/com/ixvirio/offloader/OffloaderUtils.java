/*
 * Keeps an ordered list of page class-name strings in the "hotspotservice" SharedPreferences file,
 * and reads two policy values with fallbacks. updateViewPagesPreferences resolves each page id to
 * a string resource through getClassNameStringFromResource. Only when every id resolves does
 * savePagesArray clear the old entries and write the new ones; getNumPages and loadPagesArray read
 * them back. The list is stored as a size key plus one key per index, so writers and readers must
 * agree on that layout. A static flag tells callers the list was updated until they clear it.
 */
package com.ixvirio.offloader;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.HotspotPolicy;
import com.ixvirio.hotspot.HotspotService;

public class OffloaderUtils {
	
	private static final String TAG = "OffloaderUtils";
	/**
	 * Prefix for every stored page key: the count lives under the prefix plus "_size", and entry i
	 * under the prefix plus "_" and i.
	 */
	private static final String pagesPreferences = "pages-Preferences";
	
    /**
     * Raised by updateViewPagesPreferences even when the reload fails, and reset only through
     * clearPagesPrefsChanged.
     */
    private static boolean pagesPrefsChanged = false;
    public static boolean getPagesPrefsChanged() { return pagesPrefsChanged; }
    public static void clearPagesPrefsChanged() { pagesPrefsChanged = false; }
    
	private static int injectedCount = 0;

	/**
	 * A false result from reloadPagesClassNames means nothing was saved and the old list stays in
	 * place; the change flag is raised either way.
	 */
	public static void updateViewPagesPreferences(Context context, String[] newPages) {
    	boolean combined = reloadPagesClassNames(context, newPages);
    	if (combined == false)
    		Hotspot.hotspotLog(TAG, "updateViewPagesPreferences called");
    	pagesPrefsChanged = true;
	}
	
	public static String getClassNameStringFromResource(Context context, String ownerId) {
    	String stripped_name = ownerId.replace("-", "_");    // resource names cannot contain '-', so it is replaced with '_'
    	// Looks the name up first in this app's package and, when getIdentifier returns 0, in the
    	// package named by the client_package string; e.g. "my-page" is searched as string
    	// resource "my_page".
    	int resid = context.getResources().getIdentifier(stripped_name, "string", context.getPackageName());
    	if (resid == 0)
    		resid = context.getResources().getIdentifier(stripped_name, "string", context.getResources().getString(R.string.client_package));

    	if (resid != 0) {
        	Hotspot.hotspotLog(TAG, "getClassNameStringFromResource() resourceKey = " + stripped_name + ", found in resources");
        	String const_classnames = context.getResources().getString(resid);
	    	return const_classnames;
    	} else
    	{
        	Hotspot.hotspotLog(TAG, "WARNING!!! getClassNameStringFromResource() resourceKey = " + stripped_name + ", NOT found in resources");
    		// This null is what makes reloadPagesClassNames abandon the whole batch.
    		return null;
    	}
	}
	
	/**
	 * All or nothing: resolves the ids in order and returns false at the first one with no
	 * resource, before anything is written. An empty array saves a list of size 0 and returns
	 * true.
	 */
	public static boolean reloadPagesClassNames(Context context, String[] classnames) {
		String[] combined_classnames = new String[classnames.length];
    	for (int i = 0; i < classnames.length; i++) {
    		Hotspot.hotspotLog(TAG, "reloadPagesClassNames i = " + i + " page = " + classnames[i]);
    		String thisName = getClassNameStringFromResource(context, classnames[i]);
    		if (thisName == null)
				return false;			// something went wrong - fail now
    		combined_classnames[i] = thisName;
    	}
    	savePagesArray(context, combined_classnames);
    	return true;
	}
	
    // saves an array of strings into SharedPreferences
    public static void savePagesArray(Context context, String[] array) {
    	SharedPreferences sp = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        // Clearing first matters when the new list is shorter: with 5 old entries and 3 new ones,
        // keys _3 and _4 would otherwise outlive the new size.
        clearPagesArray(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt(pagesPreferences + "_size", array.length);
        for (int i = 0; i < array.length; i++) {
            spe.putString(pagesPreferences + "_" + i, array[i]);
        	Hotspot.hotspotLog(TAG, "savePagesArray saving : " + array[i]);
        }
        // clearPagesArray committed the removal separately, so this second commit is what makes
        // the new entries and size visible.
        spe.commit();
    }
    
    /**
     * Returns 0 when no count was saved or the read throws.
     */
    public static final int getNumPages(Context context) {
		int listSize = 0;
        try {
        	SharedPreferences sp = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        	listSize = sp.getInt(pagesPreferences + "_size", 0);
        	Hotspot.hotspotLog(TAG, 4, "loadPagesArray size = " + listSize);
        } catch (Exception x) {
        	Hotspot.hotspotLogStackTrace(TAG, x);
        	listSize = 0;
        }
		return listSize;
    }

    // loads a string array from SharedPreferences
    public static String[] loadPagesArray(Context context) {
		int listSize = getNumPages(context);
        // The array length equals the stored count; an index with no stored string, or any index
        // after an exception stops the loop, stays null.
        String[] array = new String[listSize];
        try {
	    	SharedPreferences sp = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
	        for (int i = 0; i < listSize; i++) {
	            array[i] = sp.getString(pagesPreferences + "_" + i, null);
	            Hotspot.hotspotLog(TAG, 4, "loadPagesArray found :" + array[i]);
	        }
        } catch (Exception x) {
        	Hotspot.hotspotLogStackTrace(TAG, x);
        }
        
        return array;
    }

    // Removes the stored page entries and their count.
    public static void clearPagesArray(Context context) {
        
    	SharedPreferences sp = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        // The old count is needed to know which indexed keys to remove before the size key itself.
        int size = sp.getInt(pagesPreferences + "_size", 0);
        Hotspot.hotspotLog(TAG, "clearPagesArray size = " + size);
        
        String[] array = new String[size];
        SharedPreferences.Editor spe = sp.edit();
        for (int i = 0; i < size; i++)
            spe.remove(pagesPreferences + "_" + i);
        spe.remove(pagesPreferences + "_size").commit();

    }
    
    public static int getPagesPrefSize(Context context) {
		SharedPreferences pagePreferences = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        int prefSize = pagePreferences.getInt(pagesPreferences + "_size", 0);
        
    	Hotspot.hotspotLog(TAG, "loadPagesArray size = " + prefSize);
        
        // Unlike getNumPages, this adds injectedCount to the stored count.
        return prefSize + injectedCount;
    }   
    
    /******************************************************************
     * 
     * Convenience function to get a boolean setting from the policy 
     * 
     */
    public static final boolean getBooleanFromPolicy(String key, boolean defaultValue) {
    	// Falls back to defaultValue when there is no service instance, no policy, or any
    	// exception on the way.
    	try {
	    	HotspotService hotspotService = HotspotService.getInstance();
			if (null != hotspotService) {
				HotspotPolicy policy = hotspotService.getHotspotPolicy();
				if (null != policy)
					return policy.getValueBoolean(key, defaultValue);
			}
    	} catch (Exception e) {
    	}
		return defaultValue;
    }
    
    /******************************************************************
     * 
     * Convenience function to get a double from the policy.
     * 
     */
    public static final double getDoubleFromPolicy(String key, double defaultValue) {
    	
    	// Same fallback rules as getBooleanFromPolicy, for a double value.
    	try {
	    	HotspotService hotspotService = HotspotService.getInstance();
			if (null != hotspotService) {
				HotspotPolicy policy = hotspotService.getHotspotPolicy();
				if (null != policy)
					return policy.getValueDouble(key, defaultValue);
			}
    	} catch (Exception e) {
    	}
		
		return defaultValue;
	}
    
}
