package com.ixvirio.hotspot;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.HotspotScheduler.HotspotSchedulableTask;
import com.ixvirio.hotspot.HotspotScheduler.HotspotSchedulerItem;

import java.util.Date;

/**
 * Scheduled task that starts a periodic login, but only once signup is complete. It also keeps a
 * running total of the time spent in execute, stored in shared preferences under its own key.
 */
public class HotspotPeriodicLoginTask extends HotspotSchedulableTask {
	private static final String TAG = "HotspotPeriodicLoginTask";
	
	// Keys for shared prefs
	public static final String ACCUMULATED_TIME = 	"hotspot-periodiclogin-task-acc-time";

	// Have an argument to this task to determine if it should skip the QoS check or not
	public static final String SKIP_QOS_PARAM = "skip-qos";
	
	static final int QOS_MODE_CVN_ONLY = 0;
	static final int QOS_MODE_LONG_PERIOD = 1;
	static final int QOS_MODE_SHORT_PERIOD = 2;
	
	public static final String TYPE ="com.ixvirio.hotspot.HotspotPeriodicLoginTask";
	@Override
	public String getType() { return(TYPE); }

	
	/**
	 * Constructor should only be called when adding a scheduled task 
	 * @param s - HotspotService instance
	 */
	public HotspotPeriodicLoginTask(HotspotService s) { 
		// The next run time comes from policy. If the context, the policy or keepalive-period is
		// unusable, the item gets INVALID_SCHEDULE_TIME.
		super(s);
		
		// Use the job to create same type and next scheduler time
		mSchedulerItem = new HotspotSchedulerItem(getType(), getNextScheduleTime());
	}

	/**
	 * Constructor should only be called when adding a scheduled task 
	 * @param i - HotspotSchedulerItem of this task
	 * @param s - HotspotService instance
	 */
	public HotspotPeriodicLoginTask(HotspotSchedulerItem i, HotspotService s) {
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
		// The "hotspotservice" file is shared with other tasks, so each task's distinct
		// ACCUMULATED_TIME key keeps the totals apart.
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
	 * Returns null. This task reschedules itself through schedulePeriodicLogin inside execute
	 * instead.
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
			Hotspot.hotspotLog(TAG, "null context");
			return(INVALID_SCHEDULE_TIME);
		}
		if(hotspotPolicy == null) {
			Hotspot.hotspotLog(TAG, "null policy");
			return(INVALID_SCHEDULE_TIME);
		} else {
			// The policy value is in seconds, so 300 becomes 300000 ms. Zero or a negative value
			// gives INVALID_SCHEDULE_TIME.
			int millisec = hotspotPolicy.getValueInteger("keepalive-period", 0) * 1000;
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
		// The running task is registered before the try, so the finally block removes it on every
		// exit: the unregistered-client return, a normal finish or a throwable.
		try {
			Hotspot.hotspotLog(TAG, "Periodic Login");
			Context ctx = mHotspotService.getContext();
			if(!HotspotService.isSignupComplete(ctx)) {
				Hotspot.hotspotLog(TAG, "client is not registered skipping periodic login");
				return;
			}

			// Both flags are set on the service before the login is requested, and the next
			// periodic login is scheduled right after.
			mHotspotService.mDoingPeriodicAliveCheck = true;
			// Set the QoS parameter for the later QoS check
			mHotspotService.mDoQoSCheckAtLoginComplete = !mSchedulerItem.getParameterAsBoolean(SKIP_QOS_PARAM);
			mHotspotService.setHotspotLogin("Periodic Login");
			mHotspotService.schedulePeriodicLogin();
			HotspotService.signalWaitObject();
		} catch(Throwable t) {
			Hotspot.hotspotLog(TAG, "Throwable in scan list thread: " + t.toString());
			Hotspot.hotspotLogStackTrace(TAG, t);
			return;
		} finally {
			// Wall-clock time is added on every exit path. With no service instance the read gives
			// 0 and the write is dropped.
			Date now = new Date();
			long timeused = getAccumulatedTime();
			timeused += now.getTime() - currts.getTime();
			setAccumulatedTime(timeused);
			
			// Remove the running operation
			mHotspotService.getHotspotScheduler().removeRunningTask(TYPE);
		}
	}
}
