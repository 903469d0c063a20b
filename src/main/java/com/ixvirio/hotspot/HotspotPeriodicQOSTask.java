package com.ixvirio.hotspot;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.HotspotScheduler.HotspotSchedulableTask;
import com.ixvirio.hotspot.HotspotScheduler.HotspotSchedulerItem;

import java.util.Date;

/**
 * Scheduled task that computes QoS traffic stats and runs a QoS check on the current network. Its
 * time spent is accumulated under its own preference key.
 */
public class HotspotPeriodicQOSTask extends HotspotSchedulableTask {
	private static final String TAG = "HotspotPeriodicQOSTask";
	
	// Keys for shared prefs
	public static final String ACCUMULATED_TIME = 	"hotspot-periodicqos-task-acc-time";
	
	static final int QOS_MODE_CVN_ONLY = 0;
	static final int QOS_MODE_LONG_PERIOD = 1;
	static final int QOS_MODE_SHORT_PERIOD = 2;
	
	public static final String TYPE ="com.ixvirio.hotspot.HotspotPeriodicQOSTask";
	@Override
	public String getType() { return(TYPE); }
	
	/**
     * QoS specific Constants
     */
	static final long QOS_MIN_INTERVAL_DELTA =  1 * 1000; // delta specified in msec - 1 seconds delta
    static final long QOS_MIN_INTERVAL_GRANULARITY = 60 * 1000; // delta specified in msec - 60 seconds delta

	/**
	 * Constructor should only be called when adding a scheduled task 
	 * @param s - HotspotService instance
	 */
	public HotspotPeriodicQOSTask(HotspotService s) { 
		super(s);
		
		// Use the job to create same type and next scheduler time
		mSchedulerItem = new HotspotSchedulerItem(getType(), getNextScheduleTime());
	}

	/**
	 * Constructor should only be called when adding a scheduled task 
	 * @param i - HotspotSchedulerItem of this task
	 * @param s - HotspotService instance
	 */
	public HotspotPeriodicQOSTask(HotspotSchedulerItem i, HotspotService s) {
		super(i,s);
	}
	
	/**
	 * Set accumulated time into shared preferences for this task
	 */
	public static void setAccumulatedTime(long t) {
		HotspotService hs = HotspotService.getInstance();
		if(hs == null){
			return;
		}
		SharedPreferences prefs = hs.getContext().getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(ACCUMULATED_TIME, t);
		prefedit.commit();
	}
	
	/**
	 * Get accumulated time from shared preferences for this task
	 */
	public static long getAccumulatedTime() {
		HotspotService hs = HotspotService.getInstance();
		if(hs == null){
			return(0);
		}
		SharedPreferences prefs = hs.getContext().getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		long t = prefs.getLong(ACCUMULATED_TIME, 0);
		return(t);
	}
	

	/**
	 * Builds a fresh item of the same type. If the policy or interval is unusable,
	 * INVALID_SCHEDULE_TIME passes straight into the item.
	 */
	public HotspotSchedulerItem getNextSchedulerItem(){
		HotspotSchedulerItem item = new HotspotSchedulerItem(getType(),getNextScheduleTime());
		return item;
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
			Hotspot.hotspotLog(TAG, "null context");
			return(INVALID_SCHEDULE_TIME);
		}
		if(hotspotPolicy == null) {
			Hotspot.hotspotLog(TAG, "null policy");
			return(INVALID_SCHEDULE_TIME);
		} else {
			int millisec;
			// Only QOS_MODE_LONG_PERIOD reuses keepalive-period. Every other value, including
			// CVN_ONLY, SHORT_PERIOD or an unknown mode, uses qos-test-interval, e.g. 60 s gives
			// 60000 ms.
			int mode = hotspotPolicy.getValueInteger("periodic-qos-mode");
			
			if(mode == QOS_MODE_LONG_PERIOD){
				millisec = hotspotPolicy.getValueInteger("keepalive-period") * 1000;
			} else{
				millisec = hotspotPolicy.getValueInteger("qos-test-interval") * 1000;
			}
			
			// A zero or negative interval in either mode gives INVALID_SCHEDULE_TIME, so the task
			// is not rescheduled from this value.
			if(millisec <= 0) {
				Hotspot.hotspotLog(TAG, "invalid interval");
				return(INVALID_SCHEDULE_TIME);
			}

			long scheduletimestamp = getBaseScheduleTime() + millisec;
			Hotspot.hotspotLog(TAG, "next scheduled time: " + scheduletimestamp);
			return(scheduletimestamp);
		}
	}

	public int priority() { return(HIGH_PRIORITY); }
	
	@Override
	public void execute() {
		// Accumulated time
		Date currts = new Date();

		Hotspot.hotspotLog(TAG, "called execute for " + TYPE);

		// Add the running operation
		mHotspotService.getHotspotScheduler().addRunningTask(TYPE);
		
		// The running task is registered before the try, so the finally block removes it even on
		// the early null-context or null-policy returns.
		try {
			Hotspot.hotspotLog(TAG, "Qos Test");
	        
	        Context ctx = mHotspotService.getContext();
	        HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
	        mHotspotService.getHotspotRadioControl();
	        mHotspotService.getHotspotSessionReporter();
	        HotspotQoE hq = mHotspotService.getHotspotQoE();
			
			if(ctx == null) {
				Hotspot.hotspotLog(TAG, "null context");
				return;
			}
			if(hotspotPolicy == null) {
				Hotspot.hotspotLog(TAG, "null policy");
				return;
			}

			// SSID and BSSID are read once, so the stats and the check refer to the same network.
			// The stats are computed before the check runs.
			String ssid = mHotspotService.getCurrentSsid();
			String bssid = mHotspotService.getCurrentBssid();
			hq.calcQoSTrafficStats(ssid, bssid);
			hq.doQoSCheck(ssid, bssid);
		} catch(Throwable t) {
			Hotspot.hotspotLog(TAG, "Throwable in QoS test thread: " + t.toString());
			Hotspot.hotspotLogStackTrace(TAG, t);
			return;
		} finally {
			// Elapsed time is added to the stored total on every exit path, including after a
			// throwable.
			Date now = new Date();
			long timeused = getAccumulatedTime();
			timeused += now.getTime() - currts.getTime();
			setAccumulatedTime(timeused);
			
			// Remove the running operation
			mHotspotService.getHotspotScheduler().removeRunningTask(TYPE);
		}
	}
}
