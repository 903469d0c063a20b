package com.ixvirio.offloader.standardDialogs.portalTnC;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.HotspotUtil;
import com.ixvirio.hotspot.actions.HotspotTCActions;
import com.ixvirio.hotspot.responses.HotspotTCResponses;
import com.ixvirio.offloader.R;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

/**
 * The Activity that displays the T&C dialog to the user.
 */
public class HotspotDisplayTCActivity extends Activity implements
		HotspotTCResponses {

	/**
	 * The Log TAG for this class
	 */
	private static final String TAG = "HotspotDisplayTCActivity";

	/**
	 * The bundle from the service holding the url, message, ssid and bssid
	 */
	private Bundle mBundle = null;

	/**
	 * The AlertDialog we use to display the Terms and Conditions dialog
	 */
	private AlertDialog mAlert = null;

	/**
	 * Has the user selected to read the T&C's
	 */
	private boolean readingTerms = false;

	/**
	 * Has the user made the select on the dialog so onPause should not fire we
	 * know we have killed the dialog
	 */
	private boolean choiceMade = false;

	/**
	 * Reads the bundle passed by the Hotspot Service and starts the T&C
	 * actions for the given SSID.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The dialog is never built here; it is shown only when the actions call back through
		// onConnect after doStart.
		super.onCreate(savedInstanceState);

		Hotspot.hotspotLog(TAG, Log.INFO, "On Create called for TC Activity");

		Intent i = getIntent();
		mBundle = i.getBundleExtra("bundle");
		// Without the bundle the actions are never started, so onConnect never arrives and no
		// dialog appears.
		if (mBundle == null) {
			Hotspot.hotspotLog(TAG, "Empty bundle...");
			// We have an error, just go away
			finish();
		} else {
			mUrl = mBundle.getString("url");
			mMsg = mBundle.getString("msg");
			mSsid = mBundle.getString("ssid");

			String bssid = mBundle.getString("bssid");
			Hotspot.hotspotLog(TAG, Log.INFO, "Instantiating actions for "
					+ mSsid);
			// This activity is passed as both the context and the response listener that receives
			// onConnect.
			HotspotTCActions.getInstance().doStart(this, this, mSsid, bssid);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling also fires the cancel listener, which calls onFinishActivity; the isFinishing
		// check there keeps finish from running twice.
		if (mAlert != null)
			mAlert.cancel();
	}

	@Override
	public void onConnect() {
		Hotspot.hotspotLog(TAG, "On connect called from the service");
		showTCMessage();
	}

	@Override
	public void onDisconnect() {
		// Nothing to do
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both flags are cleared on every resume, so coming back from the terms text activity
		// re-arms the pause handling below.
		readingTerms = false;
		choiceMade = false;
	}

	/**
	 * We've been paused so we launch the service again in handle T&C mode and
	 * finish. We only do this if the user has not selected to do anything with
	 * the dialog.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// A pause with no choice made hands the T&C back to the service and closes this activity.
		// Opening the terms text sets readingTerms first, so that pause is skipped.
		if (!readingTerms && !choiceMade) {
			Intent i = new Intent("com.ixvirio.hotspot.HotspotService.DisplayTC");
			// Restricts the implicit service intent to this app's own package.
			i.setPackage(getPackageName());
			startService(i);
			finish();
		}
	}

	/**
	 * The message we display
	 */
	private String mMsg = null;

	/**
	 * The URL that the T&C relates to
	 */
	private String mUrl = null;

	/**
	 * The SSID that we are connecting to
	 */
	private String mSsid = null;

	/**
	 * Diagnostic only: logs every view id in the inflated layout as hex, depth first.
	 */
	private void recurseGroup(View vg) {
		if (vg instanceof ViewGroup) {
			int c = ((ViewGroup) vg).getChildCount();
			Hotspot.hotspotLog(TAG, "child count = " + c);
			for (int i = 0; i < c; i++) {
				View cv = ((ViewGroup) vg).getChildAt(i);
				Hotspot.hotspotLog(TAG, "found (" + i + ") = "
						+ Integer.toHexString(cv.getId()));
				recurseGroup(cv);
			}
		} else {
			Hotspot.hotspotLog(TAG, "No children for "
					+ Integer.toHexString(vg.getId()) + " in dialog "
					+ Integer.toHexString(R.layout.hotspot_tc_dialog));
		}
	}

	/**
	 * The method to display the T&C dialog to the user.
	 * 
	 * @return always false
	 */
	private boolean showTCMessage() {

		Hotspot.hotspotLog(TAG, "SHOW TC MESSAGE FROM ACTIVITY");
		// getId returns -1 when the resource name is missing, and throws NumberFormatException if
		// its stored value is not a number.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setIcon(ResourceHelper.getId(this.getBaseContext(),
						"easywifi"));

		LayoutInflater inflater = LayoutInflater.from(this.getBaseContext());
		View v = inflater.inflate(R.layout.hotspot_tc_ssid_dialog, null);

		if (v == null)
			Hotspot.hotspotLog(TAG, Log.INFO, "Bad view");

		Hotspot.hotspotLog(TAG, "ssid "
				+ Integer.toHexString(R.id.hotspot_tc_ssid_msg));
		Hotspot.hotspotLog(TAG, "accept "
				+ Integer.toHexString(R.id.hotspot_tc_ssid_accept_msg));
		Hotspot.hotspotLog(TAG, "read "
				+ Integer.toHexString(R.id.hotspot_tc_ssid_read_terms_msg));

		recurseGroup(v);

		TextView tvSsid = (TextView) v.findViewById(R.id.hotspot_tc_ssid_msg);
		TextView tvAcceptMsg = (TextView) v
				.findViewById(R.id.hotspot_tc_ssid_accept_msg);
		TextView tvReadTerms = (TextView) v
				.findViewById(R.id.hotspot_tc_ssid_read_terms_msg);

		if (tvReadTerms == null)
			Hotspot.hotspotLog(TAG, Log.INFO, "Bad view read terms");
		else
			tvReadTerms.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Must be set before startActivity, because starting the new activity pauses
					// this one.
					readingTerms = true;
					Intent i = new Intent();
					i
							.setClassName(
									getPackageName(),
									"com.ixvirio.offloader.standardDialogs.portalTnC.HotspotTCTextActivity");
					i.putExtra("url", mUrl);
					startActivity(i);
				}
			});

		if (tvSsid == null)
			Hotspot.hotspotLog(TAG, Log.INFO, "Bad view ssid");
		else
			tvSsid.setText(HotspotUtil.unhexString(mSsid));

		if (tvAcceptMsg == null)
			Hotspot.hotspotLog(TAG, Log.INFO, "Bad view AcceptMsg");
		else if (mMsg != null)
			tvAcceptMsg.setText(mMsg);

		String title = (Build.VERSION.SDK_INT > 9 ? ResourceHelper.getString(
				this, "wifi_available_here")
				: ResourceHelper.getString(this,
						"old_wifi_available_here"));
		builder
				.setTitle(title)
				.setView(v)
				.setCancelable(true)
				.setPositiveButton(
						ResourceHelper.getString(
								getApplicationContext(),
								"accept"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								HotspotTCActions.getInstance().doAccept();
							}
						})
				.setNegativeButton(
						ResourceHelper.getString(
								getApplicationContext(),
								"decline"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								HotspotTCActions.getInstance().doDecline();
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Only a cancel (back key or outside touch, allowed by setCancelable) ends the
					// activity here; the buttons dismiss the dialog and hand the result to the
					// actions.
					public void onCancel(DialogInterface dialog) {
						onFinishActivity();
					}
				});
		try {
			mAlert = builder.create();
			mAlert.show();
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception displaying dialog: "
					+ e.toString());
			if (!isFinishing())
				finish();
		}
		return false;
	}

	@Override
	public void onFinishActivity() {
		if (!isFinishing())
			finish();
	}
}
