/*
 * Feeds Android broadcasts into the blackhole state machine: each recognised action becomes one
 * call on the current State taken from the shared StateContext, and any non-null State returned is
 * stored back as the current one. register() must run before events arrive; it listens for screen,
 * user-present, wifi network and traffic-timer actions on the app context and for login and
 * notification results on the local broadcast bus, and unregister() removes both. Any exception
 * while handling an intent is logged rather than thrown out of onReceive.
 */
package com.ixvirio.hotspot.bha;

import static com.ixvirio.hotspot.Hotspot.hotspotLog;
import static com.ixvirio.hotspot.Hotspot.hotspotLogStackTrace;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;

import com.ixvirio.hotspot.SSID;
import com.ixvirio.hotspot.bha.state.State;

public class StateReceiver extends BroadcastReceiver {
	private static final String TAG = StateReceiver.class.getCanonicalName();
	
	private StateContext mCtx;
	
	public StateReceiver(StateContext ctx) {
		mCtx = ctx;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			processIntent(context, intent);
		}
		catch (Exception ex) {
			hotspotLog(TAG, "Exception trying to process intent in bha.StateReceiver.onReceive()");
			hotspotLogStackTrace(TAG, ex);
		}
	}
	
	private void processIntent(Context context, Intent intent) {
		String action = intent.getAction();
		hotspotLog(TAG, "BHA StateReceiver received intent: " + action);	
	
		State currState = mCtx.getBlackholeState();
		// Stays null for unrecognised actions and ignored events, which leaves the current state
		// unchanged.
		State newState = null;
		if (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_USER_PRESENT)) {
			newState = currState.userPresent();
		}
		else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			DetailedState state = ni.getDetailedState();
			// Only CONNECTED and DISCONNECTED drive transitions; any other detailed state leaves
			// the state as it is.
			if (state.equals(DetailedState.CONNECTED)) {
				WifiManager wm = mCtx.getWifiManager();
				WifiInfo wi = wm.getConnectionInfo();
				String ssidName = wi.getSSID();
				String bssidName = wi.getBSSID();
				// A connected event without SSID or BSSID cannot build an SSID, so it is dropped.
				if (ssidName == null || bssidName == null) {
					hotspotLog(TAG, "BHA got connected event, but bssid or ssid was null, ignoring it.");
				}
				else {
					SSID ssid = new SSID(wi);
					newState = currState.wifiConnect(ssid);
				}
			}
			else if (state.equals(DetailedState.DISCONNECTED)) {
				newState = currState.wifiDisconnect();
			}
		}
		else {
			// Every remaining action, the alarm-driven traffic timer included, must carry this
			// app's package; the timer intent sets it before it is scheduled.
			String intentPackage = intent.getPackage();

			// Only intents addressed to this package are accepted
			if (intentPackage == null || !intentPackage.equals(context.getPackageName())) {
				hotspotLog(TAG, String.format("bha.StateReceiver.processIntent(): foreign intent (%s), returning", intent.getAction()));
				return;
			}

			if (action.equals("com.ixvirio.hotspot.LOGIN_SUCCESSFUL") || action.equals("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED")) {
				newState = currState.loginSuccess();
			}
			else if (action.equals("com.ixvirio.hotspot.LOGIN_FAILED") || action.equals("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT")) {
				newState = currState.loginFailed();
			}
			else if (action.equals("com.ixvirio.hotspot.bha.NOTIFICATION_RESULT")) { 
				// A missing extra is passed on as 0 flags.
				int resultFlags = intent.getIntExtra("resultFlags", 0);
				newState = currState.notificationEngaged(resultFlags);
			}
			else if (action.equals("com.ixvirio.hotspot.bha.TRAFFIC_TIMER")) { 
				newState = currState.trafficTimerFinished();
			}
		}

		if (newState != null) {
			mCtx.setBlackholeState(newState);
		}
	}
	
	public StateReceiver register() {
		Context ctx = mCtx.getContext();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction("com.ixvirio.hotspot.bha.TRAFFIC_TIMER");
		
		// The traffic timer is delivered by AlarmManager as a system broadcast, so it belongs on
		// the context registration, not the local one.
		ctx.registerReceiver(this, filter);

		filter = new IntentFilter();
		filter.addAction("com.ixvirio.hotspot.LOGIN_SUCCESSFUL");
		filter.addAction("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED");
		filter.addAction("com.ixvirio.hotspot.LOGIN_FAILED");
		filter.addAction("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT");
		filter.addAction("com.ixvirio.hotspot.bha.NOTIFICATION_RESULT");

		// Login and notification results are only received through LocalBroadcastManager.
		LocalBroadcastManager.getInstance(ctx).registerReceiver(this, filter);

		return this;
	}
	
	public void unregister() {
		Context ctx = mCtx.getContext();
		ctx.unregisterReceiver(this);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(this);
	}
}
