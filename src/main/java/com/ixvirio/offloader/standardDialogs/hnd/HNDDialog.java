/*
 * Prompts the user when a home Wi-Fi network has been detected and walks them through entering its
 * password, forwarding every choice to the HotspotHNDActions singleton. createDialog copies the
 * caller's extras, including ssid and bssid, into a new launch intent. onCreate either finishes
 * straight away when the screen is off or shows the initial dialog and then calls doStart with
 * this activity as the HotspotHNDResponses callback. Through that callback the actions object can
 * later call closeAllDialogs and finishActivity. Choosing Yes opens a password dialog whose
 * Connect handler validates the input and calls addNetwork. Both dialogs sit in static fields
 * shared by all instances.
 */
package com.ixvirio.offloader.standardDialogs.hnd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ixvirio.hotspot.HND;
import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.HotspotHNDReport;
import com.ixvirio.hotspot.HotspotService;
import com.ixvirio.hotspot.HotspotUtil;
import com.ixvirio.hotspot.SSID;
import com.ixvirio.hotspot.actions.HotspotHNDActions;
import com.ixvirio.hotspot.responses.HotspotHNDResponses;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

public class HNDDialog extends Activity implements HotspotHNDResponses {    

    private static final String TAG = HNDDialog.class.getSimpleName (); 	
    private SSID ssid = null;
    private String bssid;
    private Context mContext = null;
    /**
     * Passed to doStart so the actions object can call back into this activity.
     */
    private final HotspotHNDResponses mDisplayable = this;
    
    /**
     * Static, so closeAllDialogs can dismiss the dialogs; onDestroy drops the references only when
     * the dialog is no longer showing.
     */
    private static AlertDialog passwordDialog = null;
    private static AlertDialog alert = null;
       
    public static void createDialog (Context context, Intent intent) {
    	Intent myIntent = new Intent (context, HNDDialog.class);     
    	// Copying all extras is how ssid and bssid reach onCreate.
    	myIntent.putExtras (intent);
        myIntent.addFlags (
        		Intent.FLAG_ACTIVITY_NEW_TASK 
        		| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        		| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        context.startActivity (myIntent);
    }    

    @Override
    public void onCreate (Bundle savedInstanceState) {
    	super.onCreate (savedInstanceState);
    	mContext = this;
    	// Counted on every creation, before the screen check, so it is also counted when no dialog
    	// is shown.
    	HotspotHNDReport.incCounter (mContext, "notification-tapped");
    	Intent intent = this.getIntent ();
    	String hexSsid = intent.getStringExtra ("ssid");
    	bssid = intent.getStringExtra ("bssid");
    	ssid = new SSID (hexSsid, bssid);
   	           	
    	// With the screen off no dialog is built; the flow is handed straight to finishUp.
    	if (!HotspotUtil.isScreenOn (mContext)) {
    		HotspotHNDActions.getInstance ().finishUp (true, true, ssid, bssid);
    	}else {
    		AlertDialog.Builder builder = new AlertDialog.Builder (this);
    		builder.setIcon(ResourceHelper.getId (this, "easywifi"));
    		// The title is set only when the service exists and the policy value equals 1.
    		// drawHNDDialog may set the title again when popupMode is 1, and the later call wins.
    		// SDK levels above 9 use the newer strings; level 9 and below use the "old_" ones.
    		if (HotspotService.getInstance() != null
    			   && HotspotService.getInstance ().getHotspotPolicy().getValueInteger ("net-detect-direct-popup") == 1) {
    				builder.setTitle (getResources().getString (android.os.Build.VERSION.SDK_INT > 9 ? 
    						ResourceHelper.getId (mContext, "home_wifi_found") : ResourceHelper.getId (mContext, "old_home_wifi_found")));
    		}
    		drawHNDDialog (builder);
            
    		builder.setPositiveButton (ResourceHelper.getString (mContext, "yes"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	// doAccept is reported before the password dialog is built, even if
                	// getSecurityLevel later returns null and nothing is shown.
                	HotspotHNDActions.getInstance ().doAccept (ssid, bssid);
        	       
                	AlertDialog.Builder builder = new AlertDialog.Builder (HNDDialog.this);
                	builder.setIcon (ResourceHelper.getId (mContext, "easywifi"));
                	builder.setTitle (ssid.toString ());
                	builder.setMessage (ResourceHelper.getString (mContext, "please_enter_password"));
                	LayoutInflater li = (LayoutInflater)getSystemService (Context.LAYOUT_INFLATER_SERVICE);
                    View v = li.inflate (ResourceHelper.getId (mContext, "hotspot_showpassword_dialog"), null);
           			final EditText password = (EditText)v.findViewById (ResourceHelper.getId (mContext, "hotspot_etEnterPassword"));
           			final CheckBox showPasswdCB = (CheckBox) v.findViewById (ResourceHelper.getId (mContext, "hotspot_cbShowPwd"));

           			// OR-ing keeps the existing input class and adds password masking plus no
           			// suggestions.
           			password.setInputType(password.getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
           			password.setTransformationMethod(new PasswordTransformationMethod());
           			showPasswdCB.setOnClickListener(new View.OnClickListener() {
           			    @Override
           			    public void onClick(View v) {
           			      // Checked removes the transformation so plain text shows; both branches
           			      // move the cursor back to the end of the entered text.
           			      if (((CheckBox) v).isChecked()) {
           			          // checkbox is checked. Show the current password
           			    	password.setInputType(password.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
           			        password.setTransformationMethod(null);
           					password.setSelection(password.getText().length());             
           			      } else {
           			    	  password.setInputType(password.getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
           			    	  password.setTransformationMethod(new PasswordTransformationMethod());
           			    	  password.setSelection(password.getText().length());    
           			      }
           			    }
           			  });
           			
           			builder.setView (v);   			
           			// Given no listener; the checking handler is attached after show() to the view
           			// with id "hotspot_password_entry_button".
           			builder.setPositiveButton (ResourceHelper.getString (mContext, "connect"), null);
           			   
        			builder.setNegativeButton (ResourceHelper.getString (mContext, "cancel"), new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int whichButton) {
            				HotspotHNDActions.getInstance ().doCancel (ssid, bssid);  			
            			}
            		});
           			// Back on the password dialog is reported as doBackOnPassword, separately from
           			// the Cancel button's doCancel.
           			builder.setOnCancelListener (new DialogInterface.OnCancelListener () {

            			public void onCancel(DialogInterface dialog) {
            				HotspotHNDActions.getInstance ().doBackOnPassword (ssid, bssid);  			
            			}
                    });     			
           			// A null level means the password dialog is never shown. Level 2 needs at
           			// least 8 characters: "abc" gives the 8-character error, while at any other
           			// level any non-empty entry passes this check.
           			final Integer secureLevel = HotspotHNDActions.getInstance ().getSecurityLevel (ssid, bssid);   			
           			if (secureLevel != null) {
           				passwordDialog = builder.create ();
           				passwordDialog.setCanceledOnTouchOutside (false);
                        passwordDialog.show ();
                        passwordDialog.findViewById (ResourceHelper.getId (mContext, "hotspot_password_entry_button")).setOnClickListener (new View.OnClickListener () {
                        	public void onClick(View myView) {
                        		Hotspot.hotspotLog (TAG, "Hit Connect on the password entry dialog");
                        		// Trimmed, so an entry of only spaces has length 0 and gets the
                        		// "please make entry" error.
                        		String passwordStr = password.getText ().toString ().trim ();
                        		String tooShort = ResourceHelper.getString (mContext, "hotspot_too_short");
                        		String pleaseTryAgain = ResourceHelper.getString (mContext, "hotspot_please_try_again");  
                        		String pleaseMakeEntry = ResourceHelper.getString (mContext, "hotspot_please_make_entry");
                        		String password8chars = ResourceHelper.getString (mContext, "hotspot_password_must_be_8_chars");  

                        		// Every error path shows a separate dialog and leaves
                        		// passwordDialog open; only a successful addNetwork dismisses it
                        		// explicitly.
                        		if (passwordStr.length () == 0) {
                        			Hotspot.hotspotLog (TAG, "Password too short: 0 length");
          				          	showError (tooShort, pleaseMakeEntry);    
          				        }else if (secureLevel.intValue () == 2
          				        	&& (passwordStr.length () < 8)) {
                        			Hotspot.hotspotLog (TAG, "Password too short: < 8");
          				          	showError (tooShort, password8chars); 
          				        }else {
          				        	WifiManager wm = (WifiManager)HNDDialog.this.getSystemService (Context.WIFI_SERVICE);
          				        	// When the WifiManager is null, this check is skipped and
          				        	// addNetwork is tried anyway.
          				        	if (wm != null && !wm.isWifiEnabled ()) {
          				        		Hotspot.hotspotLog (TAG, "WiFi disabled");
          				        		showError ( (android.os.Build.VERSION.SDK_INT > 9) ? 
          				        				ResourceHelper.getString (mContext, "wifi_disabled")
          				        				:
          				        				ResourceHelper.getString (mContext, "old_wifi_disabled"),
          				        				(android.os.Build.VERSION.SDK_INT > 9) ? 
          				        						ResourceHelper.getString (mContext, "cant_add_wifi_radio_disabled")
          				        						:
          				        						ResourceHelper.getString (mContext, "old_cant_add_wifi_radio_disabled"));          				        		
          				        	}
          				        	else if (!HotspotHNDActions.getInstance ().addNetwork (ssid, bssid, passwordStr)) {
          				        		Hotspot.hotspotLog (TAG, "Incorrect password");
          				          		showError (ResourceHelper.getString (mContext, "incorrect_password"), pleaseTryAgain);           				        
          				        	}
          				        	else {
          				        		passwordDialog.dismiss ();
          				        		HotspotHNDActions.getInstance ().doSetupComplete (ssid, bssid);
          				        	}
          				        }
                        	}
                        });
           			}       			
                }
            });
    		
    		// The negative button is "no" calling doIgnore, or else "help" when
    		// help_setting_visible is true, or else there is no negative button at all.
    		if (ResourceHelper.getBoolean (getBaseContext(), "hnd_no_response_available")) {
            	builder.setNegativeButton (ResourceHelper.getString (mContext, "no"), new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int id) {
                		HotspotHNDActions.getInstance ().doIgnore (ssid, bssid);         		
                	}   
            	});           		
            }else {
            	if (ResourceHelper.getBoolean (mContext, "help_setting_visible")) {
                	builder.setNegativeButton (ResourceHelper.getString (mContext, "help"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	Hotspot.hotspotLog (TAG, "Hit help on the initial dialog");
                    	Intent myIntent = new Intent();
                    	// The help activity class name comes from a string resource and is
                    	// resolved in this app's package; the flow is then ended with finishUp.
                    	myIntent.setClassName (getPackageName (), 
                    			ResourceHelper.getString (mContext, "hnd_help_screen_class"));
                    	HNDDialog.this.startActivity (myIntent);        		
                    	HotspotHNDActions.getInstance ().finishUp (true, true, ssid, bssid);  			
                    }
                	});
            	}                
            }
            
            builder.setNeutralButton (ResourceHelper.getString (mContext, "later"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	HotspotHNDActions.getInstance ().doLater (ssid, bssid); 		
                }
            });
           // Back on the initial dialog is reported as doBackOnInitial.
           builder.setOnCancelListener (new DialogInterface.OnCancelListener () {

				public void onCancel(DialogInterface dialog) {
					HotspotHNDActions.getInstance ().doBackOnInitial (ssid, bssid); 			
				}
           });     
           
           // With outside taps disabled, onCancel is reached only through the back key.
           alert = builder.create ();
           alert.setCanceledOnTouchOutside (false);
           alert.show ();
           
           // Called only after the dialog is shown, registering this activity for closeAllDialogs
           // and finishActivity.
           HotspotHNDActions.getInstance ().doStart (mContext, mDisplayable);           
    	}       			
    }

    /**
     * Sets the icon, sets the title only when popupMode is 1, and builds the message as the
     * question string, a space, the SSID and "?", e.g. "<question> Home?" for the SSID "Home".
     */
    protected void drawHNDDialog (AlertDialog.Builder builder) {
        builder.setIcon(ResourceHelper.getId (mContext, "easywifi"));
        if (HND.popupMode() == 1) {
        	builder.setTitle ( (android.os.Build.VERSION.SDK_INT > 9) ? 
        			ResourceHelper.getString (mContext, "home_wifi_found") : ResourceHelper.getString (mContext, "old_home_wifi_found"));
        }
        builder.setMessage ((android.os.Build.VERSION.SDK_INT > 9) ? 
        			ResourceHelper.getString (mContext, "do_you_have_wifi_password") + " " + ssid.toString () + "?"
        			:
        			ResourceHelper.getString (mContext, "old_do_you_have_wifi_password")  + " " + ssid.toString () + "?");
    }

    @Override
    public void onDestroy () {
    	// doStop runs first; a still-showing dialog keeps its static reference so closeAllDialogs
    	// can still dismiss it.
    	HotspotHNDActions.getInstance ().doStop (); 
    	if (passwordDialog != null && !passwordDialog.isShowing ()) passwordDialog = null;
    	if (alert != null && !alert.isShowing ()) alert = null;
    	super.onDestroy (); 
    }
    
    @Override
    public void onUserLeaveHint () {
    	Hotspot.hotspotLog (TAG, "onUserLeaveHint");
    	// Passes false as the second finishUp argument, unlike onPause and the screen-off path,
    	// which pass true.
    	HotspotHNDActions.getInstance ().finishUp (true, false, ssid, bssid);    	
    }
    
    @Override
    public void onPause (){
    	super.onPause ();
    	Hotspot.hotspotLog (TAG, "onPause");
        // Skipped while finishing, so finishing this activity does not trigger finishUp again.
        if (!isFinishing ()) {
            HotspotHNDActions.getInstance ().finishUp (true, true, ssid, bssid);           
        }        
    }    

    private void showError (String title, String message) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder (this);
        alertBuilder.setIcon(ResourceHelper.getId (this, "easywifi"));
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(ResourceHelper.getString (mContext, "ok"), null);
        // This local variable shadows the static field, so error dialogs are not tracked and
        // closeAllDialogs does not dismiss them.
        AlertDialog alert = alertBuilder.create();
        alert.show();       
    }

	@Override
	public void closeAllDialogs ()  {
		Hotspot.hotspotLog (TAG, "closeAllDialogs ");
		if (passwordDialog != null) {
			passwordDialog.dismiss ();
		}
		if (alert != null) {
			alert.dismiss ();
			Hotspot.hotspotLog (TAG, "closeAllDialogs: alert dismissed ");
		}
	}

	@Override
	public void finishActivity () {
		this.finish ();
		Hotspot.hotspotLog (TAG, "finishActivity ");
	}
   
}
