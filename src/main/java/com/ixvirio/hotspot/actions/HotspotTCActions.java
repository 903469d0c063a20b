/*
 * Drives the terms-and-conditions screen. doStart stores the ssid, bssid, context and UI callback,
 * then opens an EasyWiFiManager whose serviceConnected callback runs onCreateContinued. That
 * method cancels the TC notification, asks the app's service to connect to the requested network
 * if the current Wi-Fi SSID differs, then posts onConnect to the main thread. doAccept and
 * doDecline send service intents and close the activity, and doStop closes the manager. All state
 * sits in one shared instance, so each doStart overwrites the previous values.
 */
package com.ixvirio.hotspot.actions;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixvirio.hotspot.EasyWiFiManager;
import com.ixvirio.hotspot.EasyWiFiManagerCallbacks;
import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.HotspotNotificationManager;
import com.ixvirio.hotspot.SSID;
import com.ixvirio.hotspot.responses.HotspotTCResponses;

public final class HotspotTCActions {

	private static HotspotTCActions mInstance = new HotspotTCActions();
	private EasyWiFiManager mEasyWiFi = null;
	Context mContext = null;
	HotspotTCResponses mResponse;

	private static final String TAG = "HotspotTCActions";
	private String mSsid = null;
	private String mBssid = null;
	
	public static HotspotTCActions getInstance() {
		if(mInstance == null)
			mInstance = new HotspotTCActions();
		return mInstance;
	}
	
	private HotspotTCActions() {}

	public void doStart(Context c, HotspotTCResponses response, String ssid, String bssid) {
		mSsid = ssid;
		mBssid = bssid;
		
		mContext  = c;
		mResponse = response;
		
		// onCreateContinued runs only once the manager's service connects, so the UI's onConnect
		// is not delivered before then.
		mEasyWiFi = new EasyWiFiManager(c, new EasyWiFiManagerCallbacks() {
			@Override
			public void serviceConnected() {
				onCreateContinued();
			}
			
			@Override
			public void serviceDisconnected() {		
				
			}			
		});
		
	
	}	
	
	public void onCreateContinued() {
		/* Cancel TC Notification */
		Object object = mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (object != null) {
			NotificationManager notificationManager = (NotificationManager) object;
			notificationManager.cancel(HotspotNotificationManager.TC_NOTIFICATION_ID);

			
			try {
				Object obj = mContext.getSystemService(Context.WIFI_SERVICE);
				if (obj != null) {
					WifiManager wm = (WifiManager) obj;
					SSID current = new SSID(wm.getConnectionInfo());
			
					// if the connection is different from the connection requested
					//we reconnect to that requested network
					if (current.getString().equalsIgnoreCase(mSsid) == false) {
						connectTo(mSsid, mBssid);
					}
				}
			} catch (Exception ex) {
				connectTo(mSsid, mBssid);
			}
		}
		
		// Posting to the main looper makes onConnect run on the UI thread, whatever thread calls
		// onCreateContinued; it is posted even when the notification service is null.
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				Log.d("UI thread", "I am the UI thread");
				mResponse.onConnect();
			}
		});
		
	}
	
	private void connectTo(String ssid, String bssid) {
		Hotspot.hotspotLog(TAG,"Connecting to " + ssid);

		Intent intent = new Intent("com.ixvirio.hotspot.HotspotService.ConnectTo");
		// setPackage limits delivery of the intent to this app's own package.
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("ssid", ssid);
		intent.putExtra("bssid", bssid);
		intent.putExtra("blacklist", false); // no blacklist
		mContext.startService(intent);				
	}
		
	public boolean doDecline() {
		// mContext is set only by doStart, so null means doStart has not run, and decline then
		// does nothing.
		if ( mContext == null )
			return false;
		
		Intent intent = new Intent("com.ixvirio.hotspot.HotspotService.DisableNetwork");
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("ssid", mSsid);
		intent.putExtra("bssid", mBssid);
		mContext.startService(intent);		
		
		mResponse.onFinishActivity();
		return true;
				
	}
	
	public boolean doAccept() {
		Hotspot.hotspotLog(TAG, "TC acceptance in progress");
		if (mContext == null) {
			Hotspot.hotspotLog(TAG, "TC acceptance failed - have you called doStart");
			return false;
		}
		// Whether acceptTC succeeds or fails, the activity is closed and true is returned; true
		// only signals that doStart has run.
		if (mEasyWiFi.acceptTC(mSsid, mBssid)) {
			Hotspot.hotspotLog(TAG, "TC acceptance success - trigger a new login");
			Intent intent = new Intent("com.ixvirio.hotspot.HotspotService.Login");
			intent.setPackage(mContext.getPackageName());
			mContext.startService(intent);			
			
		} else {
			Hotspot.hotspotLog(TAG, "TC acceptance failure");
		}
		
		mResponse.onFinishActivity();
		return true;
	}
	
	public void doStop() {
		// The null check covers doStop being called before doStart.
		if (mEasyWiFi != null)
			mEasyWiFi.close();
		
	}

	
}
