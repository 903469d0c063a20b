/*
 * Shows a terms-and-conditions alert dialog over an otherwise empty activity and records the
 * user's answer in the "hotspotservice" preferences under "global-tc-accepted": 1 for accept and
 * -1 for decline. Accepting can also open a follow-up activity whose class name comes from a
 * string resource. Cancelling writes no preference. The read-terms link opens a separate terms
 * activity and sets readingTerms. While readingTerms is set, onDestroy skips telling
 * HotspotService that the EULA screen is gone. In every other case onDestroy sends that notice and
 * cancels the dialog.
 */
package com.ixvirio.offloader.standardDialogs.eula;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

public class HotspotDisplayGlobalTCTwoStepsActivity extends Activity {
	private static final String TAG="HotspotDisplayGlobalTCTwoStepsActivity";
	private AlertDialog mAlert = null;
	/**
	 * Set when the read-terms link is tapped and cleared in onResume, so it is true only while the
	 * terms activity is in front.
	 */
	private boolean readingTerms = false;
	/**
	 * Cleared in onResume and checked with readingTerms in onDestroy, where only a false value
	 * lets the not-displayed notice go out.
	 */
	private boolean choiceMade = false;

	  @Override public void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);

		  AlertDialog.Builder  builder;
		  builder= new AlertDialog.Builder(this);
		  // Every resource here is looked up by name through ResourceHelper rather than through
		  // generated R constants.
		  builder.setIcon(ResourceHelper.getId(getApplicationContext(), "easywifi"));
			
          LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          View v = li.inflate(ResourceHelper.getId(this.getApplicationContext(), "tc_dialog"), null);
          TextView tvSsid = (TextView)v.findViewById(ResourceHelper.getId(this.getApplicationContext(),"tc_ssid_msg"));
          tvSsid.setText(ResourceHelper.getString(getApplicationContext(), "global_tc_notify_text"));
          TextView tvTerms = (TextView)v.findViewById(ResourceHelper.getId(this.getApplicationContext(),"tc_accept_msg"));
          // The accept message is hidden because the dialog's own buttons carry the choice.
          tvTerms.setVisibility(View.GONE);
          TextView tvRead = (TextView)v.findViewById(ResourceHelper.getId(this.getApplicationContext(),"tc_read_terms_msg"));
          tvRead.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
					// Set before startActivity so that if this activity is destroyed while the
					// terms are shown, onDestroy does not report the EULA screen as gone.
					readingTerms = true;
          		
					Intent i = new Intent();
                	// The class name is read from a string resource and resolved inside this app's
                	// own package.
                	i.setClassName(getPackageName(), ResourceHelper.getString(getApplicationContext(), "eula_accept_terms_activity"));
                	startActivity(i);
			}
		});
          builder.setTitle(ResourceHelper.getString(getApplicationContext(), "global_tc_app_name"));
		  builder.setView(v);
		  // Cancelable, so the back key goes to the cancel listener below, which finishes without
		  // storing any answer.
		  builder.setCancelable(true);
		  builder.setPositiveButton(ResourceHelper.getString(getApplicationContext(), "accept"),
				  new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int id) {
				  Hotspot.hotspotLog(TAG, "Global TC accept");
				  HotspotDisplayGlobalTCTwoStepsActivity.this.setResult(Activity.RESULT_OK);
				
					SharedPreferences sp = getSharedPreferences("hotspotservice", 0);

					// make a preferences editor that lets you store a value
					SharedPreferences.Editor spe = sp.edit();

					// store the value
					spe.putInt("global-tc-accepted", 1);

					// tell the preferences editor to commit the change
					spe.commit();	
					
					// Guards against starting the follow-up screen or finishing again when the
					// activity is already finishing, for example after onUserLeaveHint.
					if (!isFinishing()){
						String iClassName = ResourceHelper.getString(getApplicationContext(), "eula_accept_activity_class");
						// A null or empty class-name resource means no follow-up screen, and the
						// activity simply finishes.
						if (iClassName != null && iClassName.length() != 0) {
							Intent i = new Intent();
							// With CLEAR_TOP, if the target is already in the task, the activities
							// above it are removed and it comes to the front.
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							i.setClassName(getPackageName(), iClassName);
							startActivity(i);
						}
						HotspotDisplayGlobalTCTwoStepsActivity.this.finish();
					}

		          }
		  });
		  builder.setNegativeButton(ResourceHelper.getString(getApplicationContext(), "decline"),  
				  new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int id) {
				  Hotspot.hotspotLog(TAG, "Global TC decline");
		          HotspotDisplayGlobalTCTwoStepsActivity.this.setResult(Activity.RESULT_CANCELED);

					SharedPreferences sp = getSharedPreferences("hotspotservice", 0);

					// make a preferences editor that lets you store a value
					SharedPreferences.Editor spe = sp.edit();

					// store the value
					spe.putInt("global-tc-accepted", -1);

					// tell the preferences editor to commit the change
					spe.commit();	
					if (!isFinishing()){
						HotspotDisplayGlobalTCTwoStepsActivity.this.finish();
						}

		          }
		  });
		  // Cancelling stores nothing and sets no result, so the caller gets the default result.
		  builder.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				if (!isFinishing()){
					HotspotDisplayGlobalTCTwoStepsActivity.this.finish();
					}
			}
			  
		  });
		  mAlert = builder.create();
		  mAlert.show();
	  }

		@Override
       public void onUserLeaveHint()
       {
           // Leaving through a user action such as the home key ends this activity instead of
           // leaving the dialog waiting in the background.
           if (!isFinishing()) {
        	   this.finish();
           }
       }					  

	@Override
	public void onResume(){
			super.onResume();
			// Both flags are reset on every return to the front, so a later destroy sends the
			// notice again.
			readingTerms = false;
			choiceMade = false;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Tells HotspotService, through a start-service intent limited to this package, that the
		// EULA screen is no longer shown.
		if (!readingTerms && !choiceMade){
            Intent i = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
            i.setPackage(this.getPackageName());
            i.putExtra("displayed", false);
            startService(i);
		}
		// Cancels the dialog so its window does not outlive the destroyed activity.
		if (mAlert != null)
			mAlert.cancel();
	}	  

}
