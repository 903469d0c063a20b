/*
 * Periodic scheduler task that asks the session reporter to refresh its counter values and keeps a
 * running total of the time spent doing so. The next run time is the base schedule time plus the
 * policy's "stats-update-interval" seconds, with a fallback of 30 seconds when that value is not
 * positive; a null context or policy gives INVALID_SCHEDULE_TIME instead. execute registers itself
 * as running with the scheduler before its work and removes itself in a finally block. That block
 * also adds the elapsed milliseconds to a total in the "hotspotservice" preferences, including
 * after an early return or an exception.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/***
 * HotspotStatsUpdateTask used to perform the schedulable task of periodically updating the session
 * counter values.
 */
public class HotspotStatsUpdateTask extends HotspotScheduler.HotspotSchedulableTask {

    private static final String TAG = "HotspotStatsUpdateTask";
    /**
     * Identifies the task both in scheduler items and in the scheduler's running-task registry.
     */
    public static final String TYPE = "com.ixvirio.hotspot.HotspotStatsUpdateTask";

    //how frequently the statistics update it, this is the default if the policy is not defined
    private static final int STATS_UPDATE_INTERVAL = 30;  //in seconds
    
    /**
     * Preference key holding the total milliseconds spent inside execute across all runs.
     */
    public static final String ACCUMULATED_TIME = "hotspot-statsupdate-task-acc-time";
    
    public HotspotStatsUpdateTask(HotspotService hotspotService) {
        super(hotspotService);
        // getNextScheduleTime reads mHotspotService, so it depends on the super constructor having
        // set that field first.
        mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem (getType(), getNextScheduleTime());
    }
    
    public HotspotStatsUpdateTask(HotspotScheduler.HotspotSchedulerItem item, HotspotService hotspotService)
    {
        // Used when the scheduler already holds an item, so no new schedule time is computed here.
        super(item, hotspotService);
    }
    
    //Set the accumulated time for this task
    public static void setAccumulatedTime(long ts)
    {
        // If the service instance is null, the value is silently not stored.
        HotspotService mHotspotService = HotspotService.getInstance();
        if (mHotspotService != null) {
            SharedPreferences prefs = mHotspotService.getContext().getSharedPreferences ("hotspotservice", 0);
            SharedPreferences.Editor prefedit = prefs.edit();
            prefedit.putLong(ACCUMULATED_TIME, ts);
            prefedit.commit();
        }
    }
    
    public static long getAccumulatedTime() {
        HotspotService mHotspotService = HotspotService.getInstance();
        if (mHotspotService != null) {
            SharedPreferences prefs = mHotspotService.getContext().getSharedPreferences ("hotspotservice", 0);
            // Defaults to 0 when nothing is stored, and the method also returns 0 when there is no
            // service.
            return prefs.getLong(ACCUMULATED_TIME, 0);
        }
        
        return 0;
    }

    public String getType()
    {
        return TYPE;
    }

    /**
     * The next item we are scheduling for another iteration
     */
    @Override
    public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
        
        HotspotScheduler.HotspotSchedulerItem item = new HotspotScheduler.HotspotSchedulerItem(getType (), getNextScheduleTime());
        return item;
    }
    
    /**
     * Schedule the stats update task
     */
    @Override
    public long getNextScheduleTime ()
    {
        
        Context ctx = mHotspotService.getContext();
        HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
        long nextts;
        int millisec;
        
        if (ctx == null) {
            Hotspot.hotspotLog(TAG, "null context");
            nextts =  INVALID_SCHEDULE_TIME;
        }
        else if (hotspotPolicy == null) {
            Hotspot.hotspotLog(TAG, "null policy");
            nextts =  INVALID_SCHEDULE_TIME;
        } 
        else {
            
            //get the stats update interval
            millisec =  hotspotPolicy.getValueInteger("stats-update-interval", 0) * 1000;
            
            // Example: a policy value of 60 gives 60000 ms, while 0, a missing value or a negative
            // value falls back to 30000 ms; values above 2147483 seconds overflow the int
            // multiplication.
            if (millisec <= 0) {
                Hotspot.hotspotLog(TAG, "using default interval");
                millisec =  (STATS_UPDATE_INTERVAL * 1000);
            }
            
            nextts =  getBaseScheduleTime() + millisec;
            Hotspot.hotspotLog(TAG, "next scheduled time: " + nextts);
        }
        
        return nextts;
    
    }
    
    public void execute() {
        
        Date currts = new Date();
        Context ctx;
        HotspotPolicy hotspotPolicy;
        HotspotSessionReporter hotspotSessionReport;
        
        Hotspot.hotspotLog(TAG, "called execute for " + TYPE);
        
        // Registered before the try block so that the finally block always has a matching removal.
        mHotspotService.getHotspotScheduler().addRunningTask(TYPE);
        
        try {
            
            ctx = mHotspotService.getContext();
            hotspotPolicy = mHotspotService.getHotspotPolicy();
            mHotspotService.getHotspotRadioControl();
            hotspotSessionReport = mHotspotService.getHotspotSessionReporter();
            
            // If a context isn't found, then move directly to the finally
            // clause.
            if (ctx == null) {
                Hotspot.hotspotLog(TAG, "null context");
                // A return inside try still runs the finally block, so the elapsed time is
                // recorded and the task is deregistered.
                return; // move to finally block
            }

            if (hotspotPolicy == null) {
                Hotspot.hotspotLog(TAG, "null policy");
                return; // move to finally block
            }
            hotspotSessionReport.getUpdatedCounterValues(false);
        } 
        catch (Throwable t)
        {
            // Catching Throwable keeps any failure from escaping execute; the finally block still
            // runs afterwards.
            Hotspot.hotspotLog(TAG, "Throwable in scan list thread: " + t.toString());
            Hotspot.hotspotLogStackTrace(TAG, t);
        } 
        finally 
        {
            Date now = new Date();
            // Example: a stored total of 5000 ms and a run of 120 ms leaves 5120 ms stored.
            long timeused = HotspotStatsUpdateTask.getAccumulatedTime();
            HotspotStatsUpdateTask.setAccumulatedTime(timeused + (now.getTime() - currts.getTime()));
            
            mHotspotService.getHotspotScheduler().removeRunningTask(TYPE);
        }
        
        
    }
}
