/*
 * Converts a slider position plus a hysteresis configuration string into Wi-Fi hysteresis
 * settings, then stores them and announces them within the process. A caller queues work with
 * startActionSliderUpdate. onHandleIntent then runs on the IntentService worker thread and
 * recovers the position and configuration from the extras. handleActionSliderUpdate builds a
 * HysteresisPolicy and a WifiHysteresis from the configuration, and startActionHysteresisUpdate
 * evaluates that hysteresis at the position. It saves the three results through WifiHysteresis and
 * sends them in a LocalBroadcastManager broadcast, so only receivers registered with that manager
 * in this process see them.
 */
package com.ixvirio.offloader.curatorService;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ixvirio.hotspot.Hotspot;

/**
 * An {@link IntentService} that turns slider position updates into hysteresis
 * settings and broadcasts them locally.
 */
public class CuratorService extends IntentService {
	public static final String ACTION_SLIDER_UPDATE = "com.ixvirio.offloader.curatorService.action.SLIDER_UPDATE";
	/**
	 * Action of the outgoing local broadcast; its namespace differs from the other constants, so
	 * receivers must match this exact string.
	 */
	public static final String ACTION_HYSTERESIS_UPDATE = "com.ixvirio.hotspot.hotspotService.action.HYSTERESIS_UPDATE";

	public static final String SLIDER_POSITION = "com.ixvirio.offloader.curatorService.extra.SLIDER_POSITION";
	public static final String HYSTERESIS_CONFIGURATION = "com.ixvirio.offloader.curatorService.extra.HYSTERESIS_CONFIGURATION";

	private static final String TAG = "CuratorService";
	/**
	 * The extra keys of the outgoing broadcast are private, so a receiver elsewhere must repeat
	 * these exact strings to read the override flag, the has-hysteresis flag and the value.
	 */
	private static final String OVERRIDE_ALLOWED = "com.ixvirio.offloader.curatorService.extra.OVERRIDE_ALLOWED";
	private static final String HAS_HYSTERESIS = "com.ixvirio.offloader.curatorService.extra.HAS_HYSTERESIS";
	private static final String HYSTERESIS_VALUE = "com.ixvirio.offloader.curatorService.extra.HYSTERESIS_VALUE";

	/**
	 * Starts this service to perform the slider update with the given
	 * parameters. If the service is already performing a task this action
	 * will be queued.
	 *
	 * @see IntentService
	 */
	public static void startActionSliderUpdate(Context context, Double param1,
			String config) {
		Intent intent = new Intent(context, CuratorService.class);
		intent.setAction(ACTION_SLIDER_UPDATE);
		Log.d(TAG, "creating intent ACTION_SLIDER_UPDATE" + param1 + ","
				+ config);
		// The position is stored as a Double extra; onHandleIntent also accepts it when it arrives
		// as a String.
		intent.putExtra(SLIDER_POSITION, param1);
		intent.putExtra(HYSTERESIS_CONFIGURATION, config);
		context.startService(intent);
	}

	/**
	 * Evaluates hystensis at the given position and saves all three results through WifiHysteresis
	 * before broadcasting, so the saved values match what the broadcast carries.
	 */
	public static void startActionHysteresisUpdate(Context context, Double position, WifiHysteresis hystensis) {

		Intent i = new Intent(ACTION_HYSTERESIS_UPDATE);
		i.setPackage(context.getPackageName());
		Boolean hasHysteresis = hystensis.hasHysteresis(position);
		Boolean isConfigurable = hystensis.isConfigurable(position);
		Integer hysteresisValue = hystensis.getHysteresis(position);			
		WifiHysteresis.saveGetHysteresis(context, hysteresisValue);
		WifiHysteresis.saveHasHysteresis(context, hasHysteresis);
		WifiHysteresis.saveIsConfigurable(context, isConfigurable);
		Log.d(TAG, "Sending intent:" + HYSTERESIS_CONFIGURATION
							+ hasHysteresis + hysteresisValue + isConfigurable);
		i.putExtra(HAS_HYSTERESIS, hasHysteresis);
		i.putExtra(HYSTERESIS_VALUE, hysteresisValue);
		i.putExtra(OVERRIDE_ALLOWED, isConfigurable);
		i.setPackage(context.getPackageName());
		// Delivered only to receivers registered with LocalBroadcastManager in this process, not
		// to receivers registered through Context.registerReceiver.
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	public CuratorService() {
		super("CuratorService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, one intent at a time; a null intent or any
		// other action is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_SLIDER_UPDATE.equals(action)) {

				Bundle b = intent.getExtras();
				if (b == null) {
					Hotspot.hotspotLog("CuratorService", "null - no extras");

				} else {
					// getDoubleExtra falls back to 0.5 when the extra is missing or is not a
					// double. For example, a position sent as the String "0.7" first yields 0.5,
					// and the loop below replaces it with 0.7.
					Double param1 = intent.getDoubleExtra(SLIDER_POSITION,
							0.5);
					String param2 = intent.getStringExtra(HYSTERESIS_CONFIGURATION);
					// the position may arrive as a Double or as a String
					for (String key : b.keySet()) {
						Hotspot.hotspotLog("CuratorService", "extra : " + key);

						// Keys are compared case-insensitively. A String position is parsed with
						// Double.valueOf, so a non-numeric string throws NumberFormatException,
						// which this method does not catch.
						if (key.equalsIgnoreCase(SLIDER_POSITION)) {
							Object o = b.get(key);
	Log.d(TAG, "o="+String.valueOf(o)+ ":"+(o == null ? null : o.getClass()));
							if (o instanceof Double)
								param1 = b.getDouble(SLIDER_POSITION);
							if (o instanceof String)
								param1 = Double.valueOf(b.getString(SLIDER_POSITION));
						}
						// Only a String configuration is taken; with any other type, or none,
						// param2 stays null and the update is skipped with an error log.
						if (key.equalsIgnoreCase(HYSTERESIS_CONFIGURATION)) {
							Object o = b.get(key);
							Hotspot.hotspotLog("CuratorService", "o="+String.valueOf(o)+ ":"+(o == null ? null : o.getClass()));
							if (o instanceof String)
								param2 = b.getString(HYSTERESIS_CONFIGURATION);
						}
					}
					if (param1 == null)
						Log.e(TAG, "Invalid position");
					else if (param2 == null)
						Log.e(TAG, "Invalid configuration");
					else
						handleActionSliderUpdate(param1, param2);

				}
			}
		}
	}

	/**
	 * Handle the slider update in the provided background thread with the
	 * provided parameters.
	 */
	private void handleActionSliderUpdate(Double param1, String param2) {

		Log.d(TAG, "position = " + param1);
		Log.d(TAG, "configuration = "+ param2);

		// A new policy and WifiHysteresis are built from the configuration string on every update,
		// so nothing carries over between intents.
		HysteresisPolicy policy = new HysteresisPolicy(param2);
		Log.d(TAG, "Policy="+param2);

		WifiHysteresis hysteresis = new WifiHysteresis(getBaseContext(),policy);
		startActionHysteresisUpdate(getBaseContext(), param1, hysteresis);
		
	}

}
