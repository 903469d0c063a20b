/*
 * Base activity that keeps an alert dialog and its shown flag in static fields shared by all
 * subclasses.
 */
package com.ixvirio.offloader.standardDialogs.eula;

import android.app.Activity;

import com.ixvirio.hotspot.HotspotAlertDialog;

public abstract class HotspotIntroActivity extends Activity {
	protected static HotspotAlertDialog dialog; 
	protected static boolean dialogUp = false;	

}
