package com.ixvirio.hotspot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;

/**
 * Manifest receiver for the app's own alarm and notification broadcasts and for the system
 * events the service reacts to. Each one is passed to HotspotService as the service action
 * onHandleIntent handles, with the extras it reads; the HND broadcasts and the update request go
 * to the notification manager, the HND flow receiver and the browser instead.
 */
public class HotspotIntentReceiver extends BroadcastReceiver {
	private static final String TAG = "HotspotIntentReceiver";

	/**
	 * Hidden platform broadcasts: the soft AP state (extra "wifi_state", 12 enabling, 13
	 * enabled) and the sticky signal strength.
	 */
	private static final String WIFI_AP_STATE_CHANGED = "android.net.wifi.WIFI_AP_STATE_CHANGED";
	private static final int WIFI_AP_STATE_ENABLING = 12;
	private static final int WIFI_AP_STATE_ENABLED = 13;
	private static final String SIG_STR = "android.intent.action.SIG_STR";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null) {
			Hotspot.hotspotLog(TAG, "null action");
			return;
		}
		Hotspot.hotspotLog(TAG, "received " + action);
		try {
			Intent svc = null;
			if (action.equals(HotspotService.SERVICE_SCHEDULER_ALARM_EVENT)
					|| action.equals(HotspotService.DO_SCAN)) {
				svc = new Intent(HotspotService.SERVICE_SCHEDULER_ALARM_FIRED);
			} else if (action.equals(HotspotService.DO_LOGIN)) {
				svc = new Intent(HotspotService.SERVICE_LOGIN);
			} else if (action.equals(HotspotService.DO_MANUAL_LOGIN)) {
				svc = new Intent(HotspotService.SERVICE_LOGIN);
				svc.putExtra("manual_login", true);
			} else if (action.equals(HotspotService.DO_LOGOUT)) {
				svc = new Intent(HotspotService.SERVICE_LOGOUT);
			} else if (action.equals(HotspotService.DO_EULA_NOTICE_CLEARED)) {
				svc = new Intent(HotspotService.SERVICE_EULA_NOTICE_CLEARED);
			} else if (action.equals(HotspotRadioControl.POOR_SIGNAL_ALARM)) {
				svc = new Intent(HotspotService.SERVICE_POOR_SIGNAL_ALARM_FIRED);
				svc.putExtra("type", intent.getIntExtra("type", -1));
			} else if (action.equals(HotspotService.DO_ENABLE_WIFI_CONNECTION_ALARM)) {
				// The window for Wi-Fi enabled by the app to connect has ended: the alarm is no
				// longer pending, and Wi-Fi still unconnected is turned off.
				SharedPreferences.Editor edit = context.getSharedPreferences("hotspotservice",
						Context.MODE_PRIVATE).edit();
				edit.putLong(HotspotService.SETTINGS_RADIO_CONTROL_MONITOR_ALARM_TIME, -1);
				edit.commit();
				if (HotspotRadioControl.isWifiAppEnabled(context)
						&& !HotspotRadioControl.isWifiConnected(context, null)) {
					svc = new Intent(HotspotService.SERVICE_TRIGGER_DISABLE_WIFI);
				}
			} else if (action.equals(HotspotService.DO_OFT_SEEN_HOTSPOT_FLOW)) {
				Intent flow = new Intent(HotspotService.SERVICE_OFT_SEEN_HOTSPOT);
				flow.putExtras(intent);
				flow.setPackage(context.getPackageName());
				context.sendBroadcast(flow);
			} else if (action.equals(HotspotService.OFT_SEEN_HOTSPOT)) {
				HotspotNotificationManager.getInstance().displayHNDNotification(intent,
						intent.getStringExtra("ssid"));
			} else if (action.equals(HotspotService.DO_UPDATE)) {
				String url = intent.getStringExtra("url");
				if (url != null) {
					Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(view);
				}
			} else if (action.equals(HotspotService.DO_NOTHING)) {
				// the notification only opens the status bar
			} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
				svc = new Intent(HotspotService.SERVICE_BOOT_COMPLETED);
			} else if (action.equals(Intent.ACTION_SHUTDOWN)) {
				svc = new Intent(HotspotService.SERVICE_SYSTEM_SHUTTING_DOWN);
			} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				svc = new Intent(HotspotService.SERVICE_WIFI_STATE);
				svc.putExtra(WifiManager.EXTRA_WIFI_STATE,
						intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
			} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				svc = new Intent(HotspotService.SERVICE_WIFI_NETWORK_STATE_CHANGE);
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				svc.putExtra("networkInfo", info);
			} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				svc = new Intent(HotspotService.SERVICE_NETWORK_STATE_CHANGE);
			} else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
				svc = new Intent(HotspotService.SERVICE_POWER_CONNECTED);
			} else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
				svc = new Intent(HotspotService.SERVICE_POWER_DISCONNECTED);
			} else if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
				svc = new Intent(HotspotService.SERVICE_AIRPLANE_MODE_CHANGE);
				svc.putExtra("state", intent.getBooleanExtra("state", false));
			} else if (action.equals(WIFI_AP_STATE_CHANGED)) {
				// Enabling and disabling each broadcast twice; the service acts on the first of
				// each pair, so enabling already counts as enabled.
				int state = intent.getIntExtra("wifi_state", -1);
				svc = new Intent(HotspotService.SERVICE_AP_STATE);
				svc.putExtra("enabled", state == WIFI_AP_STATE_ENABLING || state == WIFI_AP_STATE_ENABLED);
			} else if (action.equals(Intent.ACTION_USER_PRESENT)) {
				svc = new Intent(HotspotService.SERVICE_USER_ACTIVITY);
			} else if (action.equals(SIG_STR)) {
				svc = new Intent(HotspotService.SERVICE_SIGNAL_STRENGTH);
				svc.putExtra("LteRsrp", intent.getIntExtra("LteRsrp", -1));
				svc.putExtra("GsmSignalStrength", intent.getIntExtra("GsmSignalStrength", -1));
				svc.putExtra("CdmaDbm", intent.getIntExtra("CdmaDbm", -1));
			} else {
				Hotspot.hotspotLog(TAG, "unhandled action " + action);
			}

			if (svc != null) {
				// HotspotService.onStart drops intents not addressed to this package.
				svc.setPackage(context.getPackageName());
				context.startService(svc);
			}
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace(TAG, e);
		}
	}
}
