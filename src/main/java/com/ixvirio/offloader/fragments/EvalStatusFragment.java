/*
 * Shows an evaluation status screen: three status rows (general, mobile and Wi-Fi) filled by an
 * EvalStatusAdapter over an EvalStatusModel, and a scan list backed by an EvalScanlistAdapter over
 * an EvalScanlistModel. Both models are created lazily and handed this fragment as their
 * Modelable, and update(hint) refreshes whichever part the hint's bits select, on the UI thread.
 * While the fragment is resumed, a broadcast receiver turns eval, scanlist and scanning-state
 * intents into model refreshes. The receiver is registered at the end of onResume and unregistered
 * in onPause, so those two calls must stay paired. The options menu offers upload of the eval log
 * and the settings screen.
 */
package com.ixvirio.offloader.fragments;

import static com.ixvirio.hotspot.Hotspot.hotspotLog;
import static com.ixvirio.hotspot.Hotspot.hotspotLogStackTrace;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvirio.EvalContentProvider.EvalMsgType;
import com.ixvirio.offloader.AsyncTasks.UploadAsyncTask;
import com.ixvirio.offloader.EvalModel;
import com.ixvirio.offloader.EvalScanlistAdapter;
import com.ixvirio.offloader.EvalScanlistModel;
import com.ixvirio.offloader.EvalStatusAdapter;
import com.ixvirio.offloader.EvalStatusModel;
import com.ixvirio.offloader.Modelable;
import com.ixvirio.offloader.R;

public class EvalStatusFragment extends Fragment implements Modelable {
	public static final transient String TAG = "EvalStatusFragment";
	
	//Status and scanlist adapters and View items.
	transient EvalStatusAdapter mStatusAdapter = null;
	transient EvalScanlistAdapter mScanlistAdapter = null;
	transient ListView mScanListView = null;
	/**
	 * Label that reads "Not Scanning" while scanning is off; it is only looked up in onResume, so
	 * it stays null until the first resume.
	 */
	transient TextView mDisabled = null;
	private EvalStatusModel mStatusModel = null;
	private EvalScanlistModel mScanlistModel = null;
	/**
	 * The three status row views, filled by the status adapter at positions 0, 1 and 2 in
	 * updateStatusLines.
	 */
	private View mGeneralStatus = null;
	private View mMobileStatus = null;	
	private View mWifiStatus = null;
	
	/**
	 * Settings reuses Menu.FIRST as its id, which is the id onCreateOptionsMenu removes before
	 * rebuilding the menu.
	 */
	private static final transient int MENU_ID_SETTINGS = Menu.FIRST;
	private static final transient int MENU_ID_UPLOAD = Menu.FIRST + 1;
	
	public static final EvalStatusFragment newInstance() {		
	        // Instantiate a new fragment.
	        final EvalStatusFragment fragment = new EvalStatusFragment();

	        return fragment;
	}

	/**
	 * Creates the model on first use and keeps it for the fragment's life, so onCreateView,
	 * onResume and update all work on one instance.
	 */
	private final EvalStatusModel getStatusModel() {
	    if (mStatusModel == null) {
	        mStatusModel = new EvalStatusModel();
	    }
	       
	    return mStatusModel;	    
	}
	
	/**
	 * Needs an attached activity for the application context; its first call is from onCreateView,
	 * where getActivity() is already set.
	 */
	private final EvalScanlistModel getScanlistModel() {
         if (mScanlistModel == null) {
             mScanlistModel = new EvalScanlistModel(getActivity().getApplicationContext());
         }
            
         return mScanlistModel;      
     }
	
	/**
	 * The receiver for eval and scanlist broadcasts.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

	    // Actions are compared ignoring case. An eval update refreshes both the status and the
	    // scan list, a scanlist update refreshes only the list, and a scanning-state change also
	    // sets the label. The first test sits outside the if/else chain, so it is checked for
	    // every intent.
	    @Override
	    public void onReceive(final Context context, final Intent intent) {
	    	
	        // Process the broadcast type only.
	    	if (intent.getAction().equalsIgnoreCase("com.ixvirio.curator.Action.SCANLIST_UPDATED")) {
	    		hotspotLog(TAG, Log.INFO, "received a scanlist update");
	    		processScanlistUpdate(context, intent);
	    	}
	    	if (intent.getAction().equalsIgnoreCase("com.ixvirio.hotspot.EvalModeManager.EvalUpdate")) {
	    	   hotspotLog(TAG, Log.INFO, "received a eval update");
	           processEvalContent(context, intent);
	           processScanlistUpdate(context, intent);
	    	}
	    	else if (intent.getAction().equalsIgnoreCase("com.ixvirio.hotspot.EvalModeManager.EvalScanning")) {
	    		hotspotLog(TAG, Log.INFO, "Received a request for a Scanlist TASK STARTING OR STOPPING");
	    		processScanlistActivated(context, intent);
	    	}
	    	
	    }
	};
	
	
	/**
	 * Reads the started flag, which is false when the extra is absent, then sets the label and
	 * refreshes the list; failures are logged and not passed back to the receiver.
	 */
	private final void processScanlistActivated(final Context context, final Intent intent) {
		try {
		boolean started = intent.getBooleanExtra("eval-scanning-started", false);
		hotspotLog(TAG, Log.INFO, "Received a scanlist change notification");
		setScanning(started);
		getScanlistModel().scanlistChanged(this);
		}
		catch (Exception ex) {
			hotspotLogStackTrace(TAG, ex);
		}
	}
	private final void processScanlistUpdate(final Context context, final Intent intent) {
		try {
		hotspotLog(TAG, Log.INFO, "Received a scanlist change notification");

		getScanlistModel().scanlistChanged(this);
		}
		catch (Exception ex) {
			hotspotLogStackTrace(TAG, ex);
		}
	}
	
	/**
	 * The inner catch is needed because NoClassDefFoundError is an Error, which the outer catch of
	 * Exception would not stop.
	 */
	private void processEvalContent (final Context context, final Intent intent) {
		try {		
		
	       int type = intent.getIntExtra("eval-msg-type", -1);
	       EvalMsgType.fromValue(type); 
	           
	       try {
	    hotspotLog(TAG, Log.INFO, "Sending state change to EvalStatusModel" + ((context == null) ? "Null context" : "valid context"));
            mStatusModel.statusChanged(context, this);           
	       }
	       catch (NoClassDefFoundError newst) {
	               hotspotLog(TAG, Log.INFO, "EvalStatusModel unavailable - not sent to EvalStatusModel");
	       }
		} catch (Exception ex) {
			hotspotLogStackTrace(TAG, ex);
		}
	}
	
    /**
     * The scan-list adapter is attached to the list view, while the status adapter has no view of
     * its own; it writes into the three row views when updateStatusLines runs.
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Use a simple XML layout as the view of this fragment.
    	
    	Context ctx = getActivity();
    	EvalScanlistModel scanlistModel = getScanlistModel();
    	EvalStatusModel statusModel = getStatusModel();
    		
    	final View v = inflater.inflate(R.layout.offloader_eval_status_screen, container, false);
    	
    	//Create the adapters that holds and manages  status and scanlist data.
    	mStatusAdapter = new EvalStatusAdapter(statusModel);
    	
    	mScanlistAdapter= new EvalScanlistAdapter(ctx, scanlistModel);
    	mScanListView = (ListView) v.findViewById(R.id.eval_scan_list);
    	mScanListView.setAdapter(mScanlistAdapter);    	  
        
    	// Get the status views
    	mGeneralStatus = v.findViewById(R.id.eval_general_status);
    	mMobileStatus = v.findViewById(R.id.eval_mobile_status);
    	mWifiStatus = v.findViewById(R.id.eval_wifi_status);
    	
        return v;
    }
    
	public final void onCreate(final Bundle savedInstanceState) {
	    hotspotLog(TAG, Log.INFO, "onCreated called with" + ((savedInstanceState == null)  ? "NULL" : "BUNDLE"));
         super.onCreate(savedInstanceState);
         setHasOptionsMenu(true);
     }
   /**
    * The label text is empty while scanning and "Not Scanning" otherwise; exceptions are logged
    * and not rethrown.
    */
   public final void setScanning(boolean active) {
	   try {
		   if (active) {
			   mDisabled.setText("");
		   }
		   else {
			   mDisabled.setText("Not Scanning");
		   }
	   } catch (Exception ex) {
						hotspotLogStackTrace(TAG, ex);
	   }
   }
    
    
  @Override
  public final void onActivityCreated(final Bundle savedInstanceState) {
	  
	  super.onActivityCreated(savedInstanceState);
      hotspotLog(TAG, Log.INFO, "onActivityCreated called with" + ((savedInstanceState == null)  ? "NULL" : "BUNDLE"));
	  
  }
  /**
   * Rebuilds the adapters and looks the views up through the activity, whose hierarchy now holds
   * this fragment's view. Both models are then refreshed before drawing. The update calls sit
   * after the try block, so the screen is redrawn even if the refresh threw.
   */
  @Override
  public void onResume() {
	  super.onResume();

	   hotspotLog(TAG, Log.INFO, "onResume started");
 	   Activity mActivity = getActivity();

 	   if (isAdded()) hotspotLog(TAG, Log.INFO, "is added");
 	   if (isDetached()) hotspotLog(TAG, Log.INFO, "is detached");
 	   if (isHidden()) hotspotLog(TAG, Log.INFO, "is hidden");
 	   
 	   // Get updated Adapers!
 	   try {
	    	  	mScanlistAdapter= new EvalScanlistAdapter(mActivity.getApplicationContext(), getScanlistModel());
	    	  	mScanListView = (ListView) mActivity.findViewById(R.id.eval_scan_list);
	    	  	mScanListView.setAdapter(mScanlistAdapter);

	    	    mStatusAdapter = new EvalStatusAdapter(getStatusModel());
	    	    // mDisabled for screen is an empty lable to contain resources when scanning is paused/ false
	    	    mDisabled = (TextView) mActivity.findViewById(R.id.eval_scanlist_disabled_label);
	    	
	    	    
	    	  	getScanlistModel().scanlistChanged(this);    // make sure scanlist up to date.
	    	  	getStatusModel().statusChanged(mActivity, this);
	    	  	
	    	  	// Make sure status and scanlist info is up to date
	    	  	updateScanlistLines();
	    	  	updateStatusLines();
	} catch (Exception ex) {
			hotspotLogStackTrace(TAG, ex);
	}
 	   
 	  update(EvalModel.EVAL_SCANLIST);
 	  update(EvalModel.EVAL_STATUS);

 	   hotspotLog(TAG, Log.INFO, "onResume of EvalStatusFragment: " + this.toString());
 	   
         final IntentFilter intentFilter = new IntentFilter();
         intentFilter.addAction("com.ixvirio.hotspot.EvalModeManager.EvalUpdate");
         intentFilter.addAction("com.ixvirio.curator.Action.SCANLIST_UPDATED");
         intentFilter.addAction("com.ixvirio.hotspot.EvalModeManager.EvalScanning");
         
         getActivity().registerReceiver(mReceiver, intentFilter);

 	   hotspotLog(TAG, Log.INFO, "onResume of EvalStatusFragment receiver registered ");	   
  }

   	@Override
    public void onPause() {
		super.onPause();
	    hotspotLog(TAG, Log.INFO, "onPause of EvalStatusFragment: " + this.toString());
	    if (mReceiver != null) {
	    	// Must only run after onResume registered the receiver; unregistering a receiver that
	    	// is not registered throws IllegalArgumentException.
	    	getActivity().unregisterReceiver(mReceiver);
	    	hotspotLog(TAG, Log.INFO, "onPause of EvalStatusFragment receiver unregistered ");
	    }
    }
    
   	@Override
    public void onStop() {
    	super.onStop();
        hotspotLog(TAG, Log.INFO, "onStop of EvalStatusFragment: " + this);

    }

   	/**
   	 * Clears whatever the menu holds, then adds Upload (order 1) ahead of Settings (order 2).
   	 */
   	protected final void setupOptionsMenu(final Menu menu) {
		menu.clear();
		//setup menu items if required.
		menu.add(Menu.NONE, MENU_ID_UPLOAD, 1, getResources().getString(R.string.upload_logs)).setIcon(
				R.drawable.timepicker_up_pressed);
		menu.add(Menu.NONE, MENU_ID_SETTINGS, 2, R.string.menu_settings).setIcon(
                R.drawable.settings);
	}
	
	/**
	 * Creates the menu items
	 */
    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        
        final Activity act = getActivity();
        if (act != null) {
            act.setTitle(getResources().getString(R.string.eval_status_fragment_title));
        }
        
        if (menu != null) {
            // The clear in setupOptionsMenu removes this item as well; removing an id that is
            // absent does nothing.
            menu.removeItem(Menu.FIRST);
        }
        
        setupOptionsMenu(menu);

    }
	
	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		// Settings starts an activity whose class name comes from a string resource, inside this
		// app's package. Upload runs UploadAsyncTask with the single file name. Any other id
		// returns false, so the activity or other fragments can handle it.
		super.onOptionsItemSelected(item);
		boolean consumed = true;
		
		final int id = item.getItemId();
		
		if (id == MENU_ID_SETTINGS) {
		    final Intent myIntent = new Intent();
            myIntent.setClassName(getActivity().getPackageName(), getString(R.string.settings_activity_class));
            startActivity(myIntent);
		}
		else if (id == MENU_ID_UPLOAD) {
			//use the upload async task to upload the ds_eval_mode.txt file.
			final UploadAsyncTask uat = new UploadAsyncTask(this);
			uat.execute(new String[]{ "ds_eval_mode.txt"});
		}
		else {
			consumed = false;
		}

		return (consumed);
	}
	
	/**
	 * The hint is treated as a bit mask. Each EvalModel flag whose bits are all set in it triggers
	 * its own refresh, so one call can refresh both parts. When getActivity() is null, the call
	 * only logs an error.
	 */
	public final void update(final int hint) {
	    try {
            final Activity act = getActivity();
            
            if (act != null) {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            
                            hotspotLog (TAG, Log.INFO, "update with hint " + 
                                           ((hint == EvalModel.EVAL_STATUS) ? ("EVAL_STATUS") : ("UNKNOWN")) + 
                                           ((hint == EvalModel.EVAL_SCANLIST) ? ("EVAL_SCANLIST") : ("UNKNOWN")));
        
                            if ((hint & EvalModel.EVAL_STATUS) == EvalModel.EVAL_STATUS) {
                                updateStatusLines();
                            }
                            
                            if ((hint & EvalModel.EVAL_SCANLIST) == EvalModel.EVAL_SCANLIST) {
                                updateScanlistLines();
                            }
                        }
                        catch (Throwable th) {
                            hotspotLogStackTrace(TAG, th);
                        }
                    }
                });
            }
            else {
                hotspotLog(TAG, Log.ERROR, "Activity gone awol in update");
            }
	    }
	    catch (Exception ex) {
	        hotspotLogStackTrace(TAG, ex);
	    }
	}

    /**
     * Positions 0, 1 and 2 of the status adapter map to the general, mobile and Wi-Fi rows.
     * runOnUiThread runs the work at once when already on the UI thread, so calls made from update
     * add no delay.
     */
    private final void updateStatusLines() {
    	
    	Activity act = getActivity();

	    	if (act != null) {   
		    	act.runOnUiThread(new Runnable() {
		    		@Override
					public void run() {
		    			mStatusAdapter.updateView(act, 0, mGeneralStatus);
		    			mStatusAdapter.updateView(act, 1, mMobileStatus);
		    			mStatusAdapter.updateView(act, 2, mWifiStatus);
		    		}
		        });
	    	}
    }
	
    /**
     * Only notifies the adapter; the rows come from the scanlist model, so callers refresh that
     * model first, as onResume does.
     */
    private final void updateScanlistLines() {
    	
    	Activity act = getActivity();

	    	if (act != null) {   
		    	act.runOnUiThread(new Runnable() {
		    		@Override
					public void run() {
		    			mScanlistAdapter.notifyDataSetChanged();
		    		}
		        });
	    	}
    }
	
}
