/*
 * Shows a Wi-Fi dialog activity for a given SSID and lets other code close it again. showDialog
 * starts the activity with an "ssid" extra. onCreate stores that SSID, or "Unknown AP" when it is
 * missing, and publishes the instance in the static thisActivity so that the static hideDialog can
 * finish it. Pausing or a user-leave hint also dismisses the static mAlert, if set, and finishes
 * the activity. onDestroy clears thisActivity only when it still points at this instance.
 */
package com.ixvirio.offloader.standardDialogs.eval;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.Toast;

import com.ixvirio.hotspot.Hotspot;

public class EvalScanlistDialog extends Activity  {
	
    private String mCurrentSSID = null;
    private boolean mBlackListed;
    private static final String TAG = "EvalScanlistDialog";
    
    
    private static AlertDialog mAlert = null;
    
    public static Activity thisActivity = null;
  
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key "ssid" must match the key written by showDialog.
        mCurrentSSID = this.getIntent().getStringExtra("ssid"); 
        
        // Both branches end the same way: a missing extra only logs a warning and substitutes a
        // placeholder name.
        if (mCurrentSSID != null) {
        	Hotspot.hotspotLog(TAG, "onCreate - mCurrentSSID = " + mCurrentSSID);
        	showBHMessage();
        	thisActivity = this;
        }else {
        	Hotspot.hotspotLog(TAG, "WARNING: no SSID passed to Eval scanlist dialogue ");
            mCurrentSSID = "Unknown AP";
        	showBHMessage();
        	thisActivity = this;
        }
    }
    private String getCurrentSSID () {
        String ssid = "";
        Object wmObject = this.getSystemService (Context.WIFI_SERVICE);
        if (wmObject != null ) {
        	WifiManager wm = (WifiManager) wmObject;
        	WifiInfo wi = wm.getConnectionInfo ();
        	ssid = wi.getSSID ();
            Toast.makeText (this.getApplicationContext (), ssid, Toast.LENGTH_SHORT);
        }
        return ssid;
    }
    
    @Override
	public void onPause () {
    	super.onPause ();
        // Skipped while already finishing, for example after hideDialog, so finishUp does not run
        // twice.
        if (!isFinishing ()) {
        	finishUp();
        }
    }
    
    
    @Override
	public void onUserLeaveHint () {
        if (!isFinishing ()) {
         	finishUp();
        }
    }

    private void showBHMessage () {
    }

    @Override
	public void onDestroy () {
    	// Clears only its own registration, so a newer instance that has replaced it stays
    	// reachable by hideDialog.
    	if (thisActivity == this) {
    		thisActivity = null;
    	}
    	super.onDestroy ();
    }
    
    private void finishUp () {
    	if (mAlert != null) {
    		mAlert.dismiss ();
    	}
    	finish ();
    
    }

	public static void showDialog(Context context, String ssid) {
        Intent myIntent = new Intent(context, EvalScanlistDialog.class);     
        // NEW_TASK lets a non-Activity context start this; combined with CLEAR_TASK any existing
        // task for it is cleared first; EXCLUDE_FROM_RECENTS keeps it out of the recents list.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        		| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        myIntent.putExtra("ssid", ssid);
        
        context.startActivity(myIntent);
	}

	public static void hideDialog() {

    	// Does nothing when no instance is registered or it is already finishing.
    	if (thisActivity != null && !thisActivity.isFinishing()) {

			thisActivity.finish();

			if (mAlert != null) {

				mAlert.dismiss();
				
				Hotspot.hotspotLog(TAG, "clearBlackHoleDialog: dismissing alert ");
			}
		}
	}   
}
