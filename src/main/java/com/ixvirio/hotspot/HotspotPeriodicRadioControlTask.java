package com.ixvirio.hotspot;

import android.content.Context;

import com.ixvirio.hotspot.HotspotScheduler.HotspotSchedulableTask;
import com.ixvirio.hotspot.HotspotScheduler.HotspotSchedulerItem;

import java.util.Date;

/**
 * Polls radio control while Wi-Fi is off. It cancels itself under airplane mode, access point mode
 * or Wi-Fi on, and otherwise defers to the end of any Wi-Fi-disabled backoff.
 */
public class HotspotPeriodicRadioControlTask extends HotspotSchedulableTask {
	private static final String TAG = "HotspotPeriodicRadioControlTask";
	
	public static final String TYPE ="com.ixvirio.hotspot.HotspotPeriodicRadioControlTask";
	@Override
	public String getType() { return(TYPE); }

	
	/**
	 * Constructor should only be called when adding a scheduled task 
	 * @param s - HotspotService instance
	 */
	public HotspotPeriodicRadioControlTask(HotspotService s) { 
		super(s);
		
		// Use the job to create same type and next scheduler time
		mSchedulerItem = new HotspotSchedulerItem(getType(), getNextScheduleTime());
	}

	/**
	 * Constructor should only be called when adding a scheduled task 
	 * @param i - HotspotSchedulerItem of this task
	 * @param s - HotspotService instance
	 */
	public HotspotPeriodicRadioControlTask(HotspotSchedulerItem i, HotspotService s) {
		super(i,s);
	}
	
	/**
	 * Returns null. The next run is set inside execute, by rescheduleItem or by
	 * schedulePeriodicRadioControlCheck.
	 */
	public HotspotSchedulerItem getNextSchedulerItem(){
		return null;	
	}
	
	/**
	 * ask each task to get the next schedule time
	 * this needs to be implemented by each task individually per the requirements.
	 * this allows the task to be self contained and different "types" of tasks
	 * to have different operations
	 */
	public long getNextScheduleTime() {
		// Find when we're supposed to run this task next
		Context ctx = mHotspotService.getContext();
		HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
				
		if(ctx == null) {
			Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: null context");
			return(INVALID_SCHEDULE_TIME);
		}
		if(hotspotPolicy == null) {
			Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: null policy");
			return(INVALID_SCHEDULE_TIME);
		} else {
			// The policy value is in seconds, so 30 becomes 30000 ms. Zero or a negative value
			// gives INVALID_SCHEDULE_TIME.
			int millisec = hotspotPolicy.getValueInteger("radio-control-policy-poll-period", 0) * 1000;
			if(millisec <= 0) {
				Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: invalid interval");
				return(INVALID_SCHEDULE_TIME);
			}

			long scheduletimestamp = getBaseScheduleTime() + millisec;
			Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: next scheduled time: " + scheduletimestamp);
			return(scheduletimestamp);
		}
	}

	/**
	 * Unlike the login and QoS tasks, this task keeps no accumulated time.
	 */
	@Override
	public void execute() {
		Hotspot.hotspotLog(TAG, "called execute for " + TYPE);

		// Add the running operation
		mHotspotService.getHotspotScheduler().addRunningTask(TYPE);
		try {
			Context ctx = mHotspotService.getContext();
			HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
			HotspotRadioControl hotspotRadioControl = mHotspotService.getHotspotRadioControl();
			WiFiManager wm = mHotspotService.getWiFiManager();

			if (ctx == null) {
				Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: null context");
				return;
			}
			if (hotspotPolicy == null) {
				Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: null policy");
				return;
			}
			// The three cancelling checks come before the backoff checks. In these states the item
			// is cancelled, never rescheduled.
			if (HotspotRadioControl.isAirplaneMode(ctx)) {
				// This task is no longer required until airplane mode is disabled
				mHotspotService.getHotspotScheduler().cancelScheduleItem(TYPE);
				Hotspot.hotspotLog(TAG,"X-Radio PeriodicRadioControl Trigger: Airplane Mode, returning");
				return;
			}
			if (wm.isWifiApEnabled()) {
				// This task is no longer required until access point mode is disabled
				mHotspotService.getHotspotScheduler().cancelScheduleItem(TYPE);
				Hotspot.hotspotLog(TAG,"X-Radio PeriodicRadioControl Trigger: Access Point Mode enabled, returning");
				return;
			}
			if (wm.isWifiEnabled()) {
				// This task is no longer required while wifi is enabled
				mHotspotService.getHotspotScheduler().cancelScheduleItem(TYPE);
				Hotspot.hotspotLog(TAG,"X-Radio PeriodicRadioControl Trigger: WiFi already enabled, returning");
				return;
			}
			// The user backoff is checked before the application backoff. The returned value is
			// used as an absolute time, both for the logged Date and for rescheduleItem.
			if (hotspotRadioControl.isWithinWifiDisabledTimeoutPeriod()) {
				// We are inside the backoff period, retry when it ends
				long rescheduletime = hotspotRadioControl.getWifiDisabledTimeoutPeriod();
				Hotspot.hotspotLog(TAG,"X-Radio PeriodicRadioControl Trigger: Within user disabled wifi backoff period, backing off until: "+ (new Date(rescheduletime)));
				// Reschedule it
				mHotspotService.getHotspotScheduler().rescheduleItem(TYPE,rescheduletime);
				return;
			}

			if (hotspotRadioControl.isWithinWifiAppDisabledTimeoutPeriod()) {
				// We are inside the backoff period, retry when it ends
				long rescheduletime = hotspotRadioControl.getWifiAppDisabledTimeoutPeriod();
				Hotspot.hotspotLog(TAG,"X-Radio PeriodicRadioControl Trigger: Within application disabled wifi backoff period, backing off until: "+ (new Date(rescheduletime)));
				// Reschedule it
				mHotspotService.getHotspotScheduler().rescheduleItem(TYPE,rescheduletime);
				return;
			}
			
			// Make sure to wait enough time for the AP to respond
			if(HotspotRadioControl.getExternalTriggerNeedsScanningResponse()) {
				// Enough scans have passed once remaining scans plus the hysteresis limit fall
				// below the initial count, e.g. 2 + 1 = 3 < 5. An empty active list clears the
				// connecting flag, and the scanning flag is cleared either way.
				int scanandhysteresiscount = hotspotRadioControl.remainingExternalTriggerScans() + hotspotPolicy.getValueInteger("scan-list-hysteresis-valid-limit");
				if(scanandhysteresiscount < hotspotRadioControl.initialExternalTriggerScans()) {
					ScanList result = new ScanList(mHotspotService);
					if(result.getActive().size() == 0) {
						Hotspot.hotspotLog(TAG,"X-Radio No AP found");
						HotspotRadioControl.setExternalTriggerNeedsConnectingResponse(false);
					}
					HotspotRadioControl.setExternalTriggerNeedsScanningResponse(false);
				}
			}
			
			// Do the checks
			hotspotRadioControl.doPeriodicCheck();
			
			// Schedule the next periodic check
			hotspotRadioControl.schedulePeriodicRadioControlCheck();
		} catch (Throwable t) {
			Hotspot.hotspotLog(TAG, "Throwable in scan list thread: " + t.toString());
			Hotspot.hotspotLogStackTrace(TAG, t);
			return;
		} finally {
			// Remove the running operation
			mHotspotService.getHotspotScheduler().removeRunningTask(TYPE);
		}
	}
}
