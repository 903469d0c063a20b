/*
 * Shows the evaluation history in a list and refreshes it whenever the evaluation model reports a
 * change. The fragment is itself the Modelable handed to EvalHistoryModel, which calls update to
 * make the adapter redraw on the UI thread. Between onResume and onPause it clears and
 * reinitialises the history model and listens for broadcasts. An eval update broadcast makes it
 * tell the model that the status changed. A static mActivity keeps the last resumed activity, so
 * update can still post to the UI thread when getActivity returns null.
 */
package com.ixvirio.offloader.fragments;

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

import com.ixvirio.EvalContentProvider.EvalMsgType;
import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.offloader.AsyncTasks.UploadAsyncTask;
import com.ixvirio.offloader.EvalHistoryAdapter;
import com.ixvirio.offloader.EvalHistoryModel;
import com.ixvirio.offloader.EvalModel;
import com.ixvirio.offloader.Modelable;
import com.ixvirio.offloader.R;

/**
 * A simple {@link Fragment} subclass. Use the {@link EvalActivityFragment#newInstance}
 * factory method to create an instance of this fragment.
 */

public class EvalActivityFragment extends Fragment implements Modelable {

	transient ListView mHistoryView = null;
	EvalHistoryAdapter mHistoryAdapter = null;
    public final static transient String TAG = "EvalActivityFragment";
    /**
     * Static, so shared by every instance: set in onActivityCreated and onResume, cleared in
     * onPause, and used by update as a fallback when getActivity returns null.
     */
    public static transient Activity mActivity = null;

	/**
	 * These two ids, Menu.FIRST and Menu.FIRST + 1, are what onCreateOptionsMenu removes and
	 * onOptionsItemSelected matches.
	 */
	private static final transient int MENU_ID_SETTINGS = Menu.FIRST;
	private static final transient int MENU_ID_UPLOAD = Menu.FIRST + 1;
	
    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment EvalActivityFragment.
     */
    public static EvalActivityFragment newInstance() {
        EvalActivityFragment fragment = new EvalActivityFragment();

        return fragment;
    }
  
    private final Modelable getModel() {
    	return this;
    }

	/**
	 * Registered in onResume for three actions, but only the eval update action is acted on; scan
	 * list and scanning broadcasts arrive and are ignored. The action comparison ignores case.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("com.ixvirio.hotspot.EvalModeManager.EvalUpdate")) {
				Hotspot.hotspotLog(TAG, Log.INFO, "received a eval update");
	            processEvalContent(context, intent);        	
			}
		}
	};

    /**
     * A missing message type extra gives -1. If EvalMsgType.fromValue throws for the value, the
     * exception is logged and the model is not notified.
     */
    private void processEvalContent(Context context, Intent intent)
    {
        int msgType = -1;

        try {

        	msgType = intent.getIntExtra("eval-msg-type", -1);
        	EvalMsgType.fromValue(msgType);

        	try {
            	Hotspot.hotspotLog(TAG, Log.INFO, "Sending state change to EvalHistoryStatusModel" +
            			(context == null ? "Null context" : "valid context"));
        		// NoClassDefFoundError is an Error, not an Exception, so the outer catch would not
        		// see it; this catch logs it and drops the broadcast.
        		EvalHistoryModel.getInstance(context).statusChanged(context, getModel());
			} catch (NoClassDefFoundError e) {
				Hotspot.hotspotLog(TAG, Log.INFO, "EvalHistoryModel unavailable");
			}
        } catch (Exception e) {
        	Hotspot.hotspotLogStackTrace(TAG, e);
        }
    }

    public EvalActivityFragment() {
        // Required empty public constructor
    }

	@Override
	public void onSaveInstanceState(Bundle savedState) {

		super.onSaveInstanceState(savedState);
	}

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
    	Context ctx = getActivity();
        EvalHistoryModel.init(ctx);
        View v = inflater.inflate(R.layout.offloader_eval_activity_screen, container, false);
        mHistoryAdapter = new EvalHistoryAdapter(ctx);
        mHistoryView = (ListView) v.findViewById(R.id.eval_history_list);
		mHistoryView.setAdapter(mHistoryAdapter);
		// The adapter is also the list's scroll listener, so scroll events reach it directly.
		mHistoryView.setOnScrollListener(mHistoryAdapter);
        return v;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Hotspot.hotspotLog(TAG, Log.INFO, "On create eval activity fragment ");
		super.onCreate(savedInstanceState);
		Context ctx = getActivity();
        EvalHistoryModel.init(ctx);
		
		// tell the fragment manager that this fragment supports the options menu
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = getActivity();
		Context ctx = getActivity();
        EvalHistoryModel.init(ctx);
	}
	
	protected final void setupOptionsMenu(final Menu menu) {
		// Clearing drops every item already in the menu, including any the activity added. Order 1
		// for settings and 2 for upload puts settings first.
		menu.clear();
		menu.add(Menu.NONE, MENU_ID_UPLOAD, 2, getResources().getString(R.string.upload_logs)).setIcon(R.drawable.timepicker_up_pressed);
		menu.add(Menu.NONE, MENU_ID_SETTINGS, 1, R.string.menu_settings).setIcon(R.drawable.settings);
	}
	
	@Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		getActivity().setTitle(getResources().getString(R.string.eval_activity_fragment_title));
		if (menu != null) {
			menu.removeItem(MENU_ID_UPLOAD);
			menu.removeItem(MENU_ID_SETTINGS);
		}
		setupOptionsMenu(menu);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true only for the items this fragment handles.
		super.onOptionsItemSelected(item);
    	int id = item.getItemId();
    	// Settings is opened by a class name read from a string resource, inside this app's
    	// package.
    	if (id == MENU_ID_SETTINGS) {
			Intent myIntent = new Intent();
			myIntent.setClassName(getActivity().getPackageName(), getString(R.string.settings_activity_class));
			startActivity(myIntent);
    	}
    	if (id == MENU_ID_UPLOAD) {
			// The upload of the eval mode log file runs on an AsyncTask, so the menu handler
			// returns without waiting for it.
			new UploadAsyncTask(this).execute("ds_eval_mode.txt");
    	}
		return id == MENU_ID_SETTINGS || id == MENU_ID_UPLOAD;
    }

	@Override
	public void onResume() {
		super.onResume();
		mActivity = getActivity();
	    // The history is cleared and the model reinitialised with the application context before
	    // the refresh, so the list is rebuilt on each resume.
	    EvalHistoryModel.getInstance().clear();
        EvalHistoryModel.init(getActivity().getApplicationContext());
		update(EvalModel.EVAL_HISTORY);
		
		Hotspot.hotspotLog(TAG, Log.INFO, "onResume of EvalActivityFragment" + this.toString());
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.ixvirio.hotspot.EvalModeManager.EvalUpdate");
			intentFilter.addAction("com.ixvirio.curator.Action.SCANLIST_UPDATED");
			intentFilter.addAction("com.ixvirio.hotspot.EvalModeManager.EvalScanning");

			// The receiver is registered on the activity, not through LocalBroadcastManager, and
			// must be unregistered in onPause to match.
			getActivity().registerReceiver(mReceiver, intentFilter);

			Hotspot.hotspotLog(TAG, Log.INFO, "onResume of EvalActivityFragment receiver registered ");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The model is cleared and the static activity reference dropped, so nothing keeps this
		// activity after pause.
		EvalHistoryModel.getInstance().clear();
		mActivity = null;
		if (mReceiver != null) {
			getActivity().unregisterReceiver(mReceiver);
			Hotspot.hotspotLog(TAG, Log.INFO, "onPause of EvalActivityFragment receiver unregistered ");
		}
		Hotspot.hotspotLog(TAG, Log.INFO, "onPause of EvalActivityFragment" + this.toString());
	}

	/************************ MODEL INTERFACE BEGIN ********************************************* */
	@Override
	public void update(final int hint)
	{
		// Falls back to the static mActivity when the fragment is detached; if both are null the
		// update is only logged.
		Activity act = getActivity();
		if (act == null) {
			act = mActivity;
		}
		if (null != act) {
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// The log names the hint only when it equals EVAL_HISTORY exactly, while
						// the test below checks the bit. A hint combining EVAL_HISTORY with other
						// bits therefore logs UNKNOWN but still refreshes the list.
						Hotspot.hotspotLog(TAG, Log.INFO, "update with hint " + (hint == EvalModel.EVAL_HISTORY ? "EVAL_HISTORY" : "UNKNOWN") );						
						if ((hint & EvalModel.EVAL_HISTORY) == EvalModel.EVAL_HISTORY) {
							updateHistoryLines();
						}
					} catch (Throwable t) {
						Hotspot.hotspotLogStackTrace(TAG, t);
					}
				}
			});
		} else {
			Hotspot.hotspotLog(TAG, Log.ERROR, "Activity gone awol in update");
		}
	}
	
    private void updateHistoryLines()
    {
    	try {
    		Activity act = getActivity();
    		if (act != null) {
    			// When called from update this already runs on the UI thread, where runOnUiThread
    			// executes the Runnable immediately. Any exception it throws, such as from a null
    			// adapter, is then discarded by the empty catch without logging.
    			act.runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					mHistoryAdapter.notifyDataSetChanged();
    				}
    			});
    		}
    	} catch (Exception e) {
    	}
    }    
	/************************ MODEL INTERFACE END ********************************************* */
}
