/*
 * Runs on a schedule to start a Wi-Fi scan, process its results and possibly auto-connect, and
 * keeps a running total of time spent in shared preferences. The scheduler takes the next run time
 * from getNextScheduleTime, which adds the policy's scan interval to the base schedule time.
 * execute marks the task as running and does the work unless a profile update is running or CVN is
 * disabled. It removes the running mark on every path. The wall-clock time of each run that enters
 * the try block is added to the stored total.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class HotspotScanListTask extends HotspotScheduler.HotspotSchedulableTask {
    private static final String TAG = "HotspotScanListTask";

    private static final int MAX_PREFERRED_LIST_SIZE = 100;

    public static final String ACCUMULATED_TIME = "hotspot-scanlist-task-acc-time";

    public static final String TYPE = "com.ixvirio.hotspot.HotspotScanListTask";
    
    /**
     * Builds a fresh scheduler item timed from the current policy; the other constructor restores
     * the task from an existing item instead.
     */
    public HotspotScanListTask(HotspotService hotspotService) {
        super(hotspotService);

        mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
    }
    
    public HotspotScanListTask(HotspotScheduler.HotspotSchedulerItem item, HotspotService hotspotService) {
        super(item, hotspotService);
    }

    public String getType() {
        return TYPE;
    }

    /**
     * Commits synchronously to the hotspotservice preferences and does nothing when no service
     * instance exists.
     */
    public static void setAccumulatedTime(long duration) {
        final HotspotService service = HotspotService.getInstance();
        if (service != null) {
            final SharedPreferences prefs =  
                service.getContext().getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefedit = prefs.edit();
            prefedit.putLong(ACCUMULATED_TIME, duration);
            prefedit.commit();           
        }
    }

    /**
     * Returns 0 both when nothing is stored yet and when no service instance exists.
     */
    public static long getAccumulatedTime() {
        final HotspotService service = HotspotService.getInstance();
        if (service != null) {
            return service.getContext().getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).
                getLong(ACCUMULATED_TIME, 0);
        }
        else {
            return 0;
        }     
    }

    public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem () {

        HotspotScheduler.HotspotSchedulerItem item =
                new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());

        return item;
    }

    /**
     * Returns INVALID_SCHEDULE_TIME on a null context or policy, or on an interval that is missing
     * or not positive. The policy value is in seconds: an interval of 60 gives 60000 ms, so the
     * result is the base schedule time plus 60000.
     */
    public long getNextScheduleTime() {
        
        long reaction = INVALID_SCHEDULE_TIME;
        
        Context ctx = mHotspotService.getContext();
        HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
        
        if (ctx == null) {
            Hotspot.hotspotLog(TAG, "null context");
        }
        else if (hotspotPolicy == null) {
            Hotspot.hotspotLog(TAG, "null policy");
        }
        else {
        
            int millisec = hotspotPolicy.getValueInteger("scan-list-schedule-interval", 0) * 1000;
            if (millisec <= 0) {
                Hotspot.hotspotLog(TAG, "invalid schedule interval");
            }
            else {
                reaction = (long) (getBaseScheduleTime() + millisec);
                Hotspot.hotspotLog(TAG, "next scheduled time: " + reaction);
            }
        }

        return reaction;
    }
    
    public int priority() {
        return HIGHEST_PRIORITY;
    }

    public void execute() {

        Date currts = new java.util.Date();

        Hotspot.hotspotLog(TAG, "called execute for " + getType());

        // The task is marked as running before any check. Each branch below removes the mark, and
        // the early returns inside the try do so through the finally block.
        mHotspotService.getHotspotScheduler().addRunningTask(getType());

        boolean profileUpdate = mHotspotService.isProfileUpdateRunning();

        if (!profileUpdate && !mHotspotService.cvnDisabled()) {
            
            try {
                Context ctx = mHotspotService.getContext();
                HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
                
                if (ctx == null) {
                    Hotspot.hotspotLog(TAG, "null context");
                    return;
                }           
                if (hotspotPolicy == null) {
                    Hotspot.hotspotLog(TAG, "null policy");
                    return;
                } 
    
                SharedPreferences prefs = ctx.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
                long scanTime = prefs.getLong("next-scan-time", -1);
                // A scan starts only when no next-scan-time is stored (-1) or that time has been
                // reached; otherwise the processing below runs without a new scan.
                if (scanTime == -1 || scanTime <= System.currentTimeMillis()) {
                	
            		WiFiManager mWiFiManager = HotspotRadioControl.selectWiFiManager(ctx);
            		if (mWiFiManager != null) {
            			mWiFiManager.startScan();
            		}
                }
    
                // setScanResultsUnavail below clears this mark once processing ends; a throw in
                // between skips that call.
                mHotspotService.setScanResultsAvail();
    
                // setFirstScanProcessed(true) runs before the notice is shown, so later runs skip
                // this block while that flag stays set.
                if (!mHotspotService.getGlobalTCAccepted() && 
                    !mHotspotService.mEulaNoticeDisplayed &&
                    hotspotPolicy.getValueBoolean("show-eula-on-first-scan") &&
                    !mHotspotService.isFirstScanProcessed()) {
                    mHotspotService.setFirstScanProcessed(true);
                    // display the global EULA notification.
                    HotspotNotificationManager.getInstance().showGlobalEULA();
                }
                
                // Trim preferred list to max supported size
                mHotspotService.trimPreferredList(MAX_PREFERRED_LIST_SIZE, false);
                // Clean up expired blacklist entries.
                mHotspotService.clearExpiredBlacklistEntries();
                
                // Process the scan list
                mHotspotService.doProcessScanResults();
                
                mHotspotService.setScanResultsUnavail();	            

                // as SchedulerForScanList: evaluate the network for a possible auto-connect
                if (!mHotspotService.cvnDisabled() && mHotspotService.autoConnectEnabled()) {
                    mHotspotService.getIntelligentNetworkManager().evaluateNetwork();
                } else {
                    Hotspot.hotspotLog(TAG, "evaluateNetwork(): CVN is disabled or AutoConnect is disabled");
                }
           } 
           catch (Throwable ex) { 
               // Any Throwable, errors included, is logged and not rethrown, so execute returns
               // normally from this branch.
               Hotspot.hotspotLog(TAG, "Throwable in scan list thread: " + ex.toString());
               Hotspot.hotspotLogStackTrace(TAG, ex);
           }     
           finally {
               Date now = new java.util.Date();
               long timeused = getAccumulatedTime();
               // Adds this run's elapsed milliseconds to the total: a stored 1500 and a run of 200
               // ms give 1700.
               setAccumulatedTime(timeused + (now.getTime() - currts.getTime()));
               mHotspotService.getHotspotScheduler().removeRunningTask(getType());
           }
        }
        else {
            // Only a profile update is logged; a disabled CVN skips the run with no log entry.
            if (profileUpdate){
                Hotspot.hotspotLog(TAG, 6, ">>>>>>>>> Scan list not run because profile is being updated <<<<<<<<");
            }
            mHotspotService.getHotspotScheduler().removeRunningTask(getType());
        }
    }
}
