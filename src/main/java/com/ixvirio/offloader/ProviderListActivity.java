package com.ixvirio.offloader;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.ixvirio.hotspot.EasyWiFiManager;
import com.ixvirio.hotspot.EasyWiFiManagerCallbacks;
import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.SimpleProgressDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This activity forms the provider directory screen.
 */
public class ProviderListActivity extends ListActivity {

	private ProviderEntry selectedProvider = null;
	private EditText mSearchBox = null;
	private String mSearchQuery = null;
	private ArrayAdapter<ProviderEntry> mArrayAdapter = null;
	private EasyWiFiManager mEasyWiFi = null;
	private SimpleProgressDialog mProgress = null;
	private Object waitObj = new Object();
	private volatile int mCancelCount = 0;

	/**
	 * The onCreate is used to set up and initialize the interface elements on first creation of
	 * this activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must come before setContentView, so this check runs twice: here for
		// the request and again below for the icon. Both conditions must stay identical, or the
		// icon is set on a feature that was never requested. The left icon applies only before
		// Honeycomb.
		if (this.getResources().getBoolean(R.bool.display_app_logo_in_title_all_platforms) && 
					Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			requestWindowFeature(Window.FEATURE_LEFT_ICON);
		}
		
		setContentView(R.layout.provider_list);

		if (this.getResources().getBoolean(R.bool.display_app_logo_in_title_all_platforms) && 
				Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.easywifi);
		}
		
		// Setup stops here until the EasyWiFi service connects. The search UI and the first list
		// load need mEasyWiFi to answer providerList, so they run from serviceConnected.
		mEasyWiFi = new EasyWiFiManager(this, new EasyWiFiManagerCallbacks() {

			@Override
			public void serviceConnected() {
				onCreateContinued();
			}

			@Override
			public void serviceDisconnected() {
			}
		});
	}

	/**
	 * Runs only after the service is connected. It wires the Enter key and the button to the same
	 * search, then loads the list for whatever the box currently holds.
	 */
	public void onCreateContinued() {
		// grab a reference to the search box and set up a convenience hint
		mSearchBox = (EditText) findViewById(R.id.provider_list_search_box);
		mSearchBox.setHint(getString(R.string.enter_search_query));
		
		// set up a listener for the enter key: hide the soft keyboard and run the search
		mSearchBox.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acts only on key release, so one Enter press starts one search rather than one
				// on down and another on up.
				if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
					InputMethodManager iman = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					iman.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					doListUpdate();
					return true;
				}
				return false;
			}
		});
		
		Button searchButton = (Button) findViewById(R.id.provider_list_search_button);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doListUpdate();
			}
		});
		
		doListUpdate();
	}

	/**
	 * The onDestroy is used to perform termination procedures.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mEasyWiFi != null) {
			mEasyWiFi.close();
		}
	}

	/**
	 * The onPause hides the progress dialog.
	 */
	@Override
	public void onPause() {
		super.onPause();
		hideProgress();
	}

	/**
	 * Keeps the provider fetch off the UI thread. The worker touches views only through
	 * runOnUiThread.
	 */
	private void doListUpdate() {
		new Thread() {
			@Override
			public void run() {
				_doListUpdate();
			}
		}.start();
	}

	/**
	 * Shows the progress dialog, fetches the provider list for the current search query
	 * and loads it into the list.
	 */
	private void _doListUpdate() {
		
		// The UI thread shows the progress dialog, reads the query, sets a flag and then notifies.
		// The worker below waits until that flag is set, so a notify that came before the wait
		// began is not missed, and it uses the query read for this search.
		try{
			final boolean[] queryRead = new boolean[1];
			final String[] query = new String[1];
			final int[] cancelCountAtStart = new int[1];
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// disable the UI and show a nice spinning progress indicator while our provider list is being loaded
					showProgress();
					cancelCountAtStart[0] = mCancelCount;
					// grab the search string
					mSearchQuery = mSearchBox.getText().toString();
					query[0] = mSearchQuery;
					Hotspot.hotspotLog("HotspotProviderList", "mSearch = " + mSearchQuery);
					synchronized(waitObj){
						queryRead[0] = true;
						waitObj.notifyAll();
					}
				}
			});
			
			// wait for the search string to be read on the UI thread
			try {
				synchronized(waitObj){
					while (!queryRead[0]) {
						waitObj.wait(1000);
					}
				}
			} catch (Exception e) {
				Hotspot.hotspotLog("HotspotProviderList", "Exception " + e);
			}

			// mCancelCount is raised when the user cancels the progress dialog. It is compared
			// before and after the fetch, so a cancelled search neither updates the list nor
			// touches the dialog.
			if (mCancelCount == cancelCountAtStart[0]){
				final ArrayList<ProviderEntry> providers = parseProviderList(query[0]);
				if (mCancelCount == cancelCountAtStart[0]){
					// update the list
					if (providers != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (mCancelCount != cancelCountAtStart[0]) {
									return;
								}
								// The first result set creates the adapter. Later searches replace
								// its contents in place.
								if (mArrayAdapter != null) {
									mArrayAdapter.clear();
									for (ProviderEntry e : providers) {
										mArrayAdapter.add(e);
									}
									mArrayAdapter.notifyDataSetChanged();
								} else {
									mArrayAdapter = new ArrayAdapter<ProviderEntry>(ProviderListActivity.this, android.R.layout.simple_list_item_1,
											providers);
									setListAdapter(mArrayAdapter);
								}
							}
						});
					}
					// hide the progress dialog
					hideProgress();
				}
			}
		}catch (Exception e){
			// We want to make sure we don't show an exception if activity context has changed.
			Hotspot.hotspotLog("HotspotProviderList", "Exception " + e);
			hideProgress();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ProviderEntry prov = (ProviderEntry) l.getItemAtPosition(position);
		selectedProvider = prov;

		// provId -1 marks the placeholder "no results" row, so tapping it does nothing.
		if (prov.provId == -1) {
			// dummy list item - e.g. no providers found
		} else {
			// String extras are omitted when null. authType, provId and hasCredential are always
			// sent, and editing=false opens the screen in add mode.
			Intent i = new Intent();
			i.setClassName(getPackageName(), ProviderAddActivity.class.getName());
			if (prov.name != null)
				i.putExtra("name", prov.name);
			if (prov.description != null)
				i.putExtra("description", prov.description);
			if (prov.type != null)
				i.putExtra("type", prov.type);
			if (prov.help != null)
				i.putExtra("help", prov.help);
			if (prov.usernameLabel != null)
				i.putExtra("usernameLabel", prov.usernameLabel);
			if (prov.tncLabel != null)
				i.putExtra("tncLabel", prov.tncLabel);
			if (prov.tncUrl != null)
				i.putExtra("tncUrl", prov.tncUrl);
			i.putExtra("authType", prov.authType);
			i.putExtra("provId", prov.provId);
			i.putExtra("hasCredential", prov.hasCredential);
			i.putExtra("editing", false);

			startActivity(i);
		}
	}

	/**
	 * This method just provides a simple accessor for the current contents of the selectedProvider variable.
	 * 
	 * @return the currently selected provider entry
	 */
	public ProviderEntry getSelectedProvider() {
		return selectedProvider;
	}

	/**
	 * Never returns null or an empty list: a null or empty service result gives one placeholder
	 * entry with provId -1. Missing numeric or boolean keys leave 0 or false. A value of another
	 * type throws ClassCastException, which the catch in _doListUpdate logs before hiding the dialog.
	 */
	private ArrayList<ProviderEntry> parseProviderList(String query) {
		List provs = mEasyWiFi.providerList(query);
		ArrayList<ProviderEntry> providers = new ArrayList<ProviderEntry>();
		if (provs != null && provs.size() != 0) {
			int provSize = provs.size();
			for (int i = 0; i < provSize; i++) {
				Map prov = (Map) provs.get(i);
				ProviderEntry entry = new ProviderEntry();
				entry.name = (String) prov.get("name");
				entry.description = (String) prov.get("description");
				entry.type = (String) prov.get("type");
				entry.help = (String) prov.get("help");
				entry.usernameLabel = (String) prov.get("usernameLabel");
				entry.tncLabel = (String) prov.get("tncLabel");
				entry.tncUrl = (String) prov.get("tncUrl");
				if (prov.get("authType") != null)
					entry.authType = (Integer) prov.get("authType");
				if (prov.get("provId") != null)
					entry.provId = (Integer) prov.get("provId");
				if (prov.get("hasCredential") != null)
					entry.hasCredential = (Boolean) prov.get("hasCredential");
				providers.add(entry);
			}
		} else {
			// no results found - so let's add a dummy entry to display this
			ProviderEntry entry = new ProviderEntry();
			entry.name = getString(R.string.no_results_found);
			entry.provId = -1;
			providers.add(entry);
		}
		return providers;
	}

	public static class ProviderEntry {
		String name;
		String description;
		String type;
		String help;
		String usernameLabel;
		String tncLabel;
		String tncUrl;
		int authType;
		int provId;
		boolean hasCredential;

		/**
		 * Supplies the row text shown by simple_list_item_1.
		 */
		public String toString() {
			return name;
		}
	}
	
	/**
	 * Must run on the UI thread. It creates a dialog only when none is showing. Cancelling drops
	 * the reference, so the next search creates a fresh dialog, and marks the current query
	 * interrupted.
	 */
	private void showProgress(){
		if (mProgress == null) {
			mProgress =  SimpleProgressDialog.show(this, null,
					null, true, true, new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							mProgress = null;
							
							mCancelCount++;
							
						}
					});
		}
	}
	
	/**
	 * Posted to the UI thread so the worker can call it. finally clears mProgress even when
	 * dismiss fails because the window is gone.
	 */
	private void hideProgress(){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
		
				if (mProgress != null) {
					try {
						mProgress.dismiss();
						return;
					} catch (IllegalArgumentException e) {
						/* guard against dialog no longer attached */

					}
					finally {
						mProgress = null;
					}
				}
			}
		});	
	}
}
