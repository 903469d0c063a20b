/*
 * Sends hotspot analytics to Flurry through FlurryAgent. The constructor initialises the agent
 * with an API key read by name through ResourceHelper, opens a session and sets coarse, low-power
 * location criteria. Every logging method does nothing while mSession is false, and startSession
 * and endSession switch that flag together with the Flurry session.
 */
package com.ixvirio.offloader;

import android.content.Context;
import android.location.Criteria;

import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.HotspotAnalytics;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import com.flurry.android.FlurryAgent;

import java.util.Map;

public class FlurryHotspotAnalytics implements HotspotAnalytics {

	private Context mContext = null;
	private boolean mSession = false;

	private static final String TAG = "FlurryHotspotAnalytics";

	public FlurryHotspotAnalytics(Context c) {
		mContext = c;
		FlurryAgent.init(c, ResourceHelper.getString(c,"flurry_api_key"));
		startSession();
		
		// location criteria
		Criteria flurryCriteria = new Criteria();
		flurryCriteria.setPowerRequirement(Criteria.POWER_LOW);
		flurryCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
		flurryCriteria.setSpeedRequired(false);
		flurryCriteria.setBearingRequired(false);
		flurryCriteria.setAltitudeRequired(false);
		flurryCriteria.setCostAllowed(false);
		FlurryAgent.setLocationCriteria(flurryCriteria);
		
	}

	@Override
	public void sendEvent(String event) {
		if (mSession) {
			FlurryAgent.logEvent(event);
			Hotspot.hotspotLog(TAG, "sendEvent " + event);
		}
	}

	@Override
	public void sendEvent(String event, Map<String, String> parameters) {
		sendEvent(event,parameters,false);
	}

	/**
	 * The event goes to Flurry before the debug string is built. A timed event stays open until
	 * endTimedEvent is called with the same name, and a null parameter map throws in the loop
	 * after the event was already logged.
	 */
	public void sendEvent(String event, Map<String, String> parameters, boolean timed) {
		if (mSession) {
			FlurryAgent.logEvent(event,parameters,timed);
			String dbgStr = "sendEvent "+event;
			// display parameters being sent
			for (Map.Entry<String, String> stringStringEntry : parameters.entrySet()) {
				dbgStr = dbgStr +" "+ stringStringEntry.getKey() + "=" +
						stringStringEntry.getValue();
			}
			Hotspot.hotspotLog(TAG,dbgStr);
		}
	}
	
	public void endTimedEvent(String event) {
		if (mSession) {
			FlurryAgent.endTimedEvent(event);
		}
	}

	@Override
	public void sendEvent(Map<String, String> parameters) {
		if (mSession) {
			FlurryAgent.logEvent("MISC",parameters);
			String dbgStr = "sendEvent MISC";
			// display parameters being sent
			for (Map.Entry<String, String> stringStringEntry : parameters.entrySet()) {
				dbgStr = dbgStr +" "+ stringStringEntry.getKey() + "=" +
						stringStringEntry.getValue();
			}
			Hotspot.hotspotLog(TAG,dbgStr);
		}
	}

	@Override
	public void eventsSent() {
	}

	@Override
	public void startSession() {
		// Turns off the Flurry SDK's own logging before the session opens.
		FlurryAgent.setLogEnabled(false);
		FlurryAgent.onStartSession(mContext);
		mSession = true;
	}

	@Override
	public void endSession() {
		Hotspot.hotspotLog(TAG, "endSession");
		FlurryAgent.onEndSession(mContext);
		mSession = false;
	}
}
