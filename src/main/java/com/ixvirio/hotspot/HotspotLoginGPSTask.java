package com.ixvirio.hotspot;

import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Run after a login: when the policy allows GPS ("connection-history-location-use-gps"), listens
 * to the GPS provider with the service's location listener for one fix window, so the service can
 * report the location of the hotspot it logged in to. The service stops the updates itself once a
 * fix is accurate enough; otherwise they stop when the window ends.
 */
public class HotspotLoginGPSTask extends HotspotScheduler.HotspotSchedulableTask {
	private static final String TAG = "HotspotLoginGPSTask";

	public static final String TYPE = "com.ixvirio.hotspot.HotspotLoginGPSTask";

	/**
	 * How long GPS is listened to, in ms: the age beyond which the service discards a fix.
	 */
	private static final long GPS_FIX_WINDOW = 60000;

	private final String mBssid;

	public HotspotLoginGPSTask(String bssid, HotspotService hotspotService) {
		super(hotspotService);
		mBssid = bssid;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	/**
	 * A one-shot task: it is run with executeWithThread, never queued.
	 */
	@Override
	public long getNextScheduleTime() {
		return INVALID_SCHEDULE_TIME;
	}

	@Override
	public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
		return null;
	}

	@Override
	public void execute() {
		Hotspot.hotspotLog(TAG, "called execute for " + TYPE + ", bssid " + mBssid);
		mHotspotService.getHotspotScheduler().addRunningTask(TYPE);
		LocationManager lm = mHotspotService.getLocationManager();
		LocationListener listener = mHotspotService.getLocationListener();
		boolean listening = false;
		try {
			HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
			if (hotspotPolicy == null || !hotspotPolicy.getValueBoolean("connection-history-location-use-gps")) {
				Hotspot.hotspotLog(TAG, "GPS not available for use");
				return;
			}
			if (lm == null || !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				Hotspot.hotspotLog(TAG, "GPS provider not enabled");
				return;
			}
			mHotspotService.setLocationBssid(mBssid);
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener,
					mHotspotService.getServiceLooper());
			listening = true;
			Thread.sleep(GPS_FIX_WINDOW);
		} catch (InterruptedException e) {
			Hotspot.hotspotLog(TAG, "interrupted");
		} catch (Throwable t) {
			Hotspot.hotspotLog(TAG, "Throwable in login GPS thread: " + t.toString());
			Hotspot.hotspotLogStackTrace(TAG, t);
		} finally {
			if (listening) {
				lm.removeUpdates(listener);
			}
			mHotspotService.getHotspotScheduler().removeRunningTask(TYPE);
		}
	}
}
