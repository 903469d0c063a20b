package com.ixvirio.hotspot;

import android.content.Context;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SchedulerForRadioControl {

    /**
     * Maximum size of a preferred AP list.
     */

    private static final int MAX_PREFERRED_LIST_SIZE = 100;
    
    /**
     * Handle to the scheduler object
     */
    private ScheduledExecutorService scheduler = null; 

    /**
     * Frequency at which the scan will be done
     */
    int mFrequency;

    /**
     * Debug tag.
     */
    private final String TAG = "SchedulerForRadioControl";
    /**
     * Handle to the scheduled future object
     */
    ScheduledFuture mFutureTask = null;
    /**
     * Handle to the core service object
     */
    HotspotService mHotspotService = null;

    /**
     * Creates the scheduler; starts its executor when start is true.
     */    
    public SchedulerForRadioControl(boolean start) {
        // With start false there is no future yet, so stop() does nothing and the executor stays
        // null until reset() creates it.
        if (!start)
            stop();
        else
            start();
    }
    
    public void start() {
	    // One thread, so runs never overlap; a run that takes longer than the period delays the
	    // next one.
	    scheduler = Executors.newScheduledThreadPool(1);
    }

    /**
     * Executes the main function of this class
     */
    private final void execute() {
        Date currts = new Date();
        Hotspot.hotspotLog(TAG, "called execute for SchedulerForRadioControl");
        HotspotService service = HotspotService.getInstance();
        if (service == null || service.cvnDisabled()) {
            return;
        }
        // Exceptions are caught here because one escaping a scheduleAtFixedRate task would cancel
        // every later run.
        try { 
            mHotspotService = HotspotService.getInstance();               
            Context ctx = mHotspotService.getContext();
            HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
            HotspotRadioControl hotspotRadioControl = mHotspotService.getHotspotRadioControl();
            WiFiManager wm = mHotspotService.getWiFiManager();
            if (ctx == null) {
                Hotspot.hotspotLog(TAG,
                        "X-Radio PeriodicRadioControl Trigger: null context");
                return;
            }
            if (hotspotPolicy == null) {
                Hotspot.hotspotLog(TAG,
                        "X-Radio PeriodicRadioControl Trigger: null policy");
                return;
            }
            if (HotspotRadioControl.isAirplaneMode(ctx)) {
                Hotspot.hotspotLog(TAG,
                        "X-Radio PeriodicRadioControl Trigger: Airplane Mode, returning");
                return;
            }
            if (wm.isWifiApEnabled()) {
                Hotspot.hotspotLog(TAG,
                        "X-Radio PeriodicRadioControl Trigger: Access Point Mode enabled, returning");
                return;
            }
            if (wm.isWifiEnabled()) {
                Hotspot.hotspotLog(TAG,
                        "X-Radio PeriodicRadioControl Trigger: WiFi already enabled, returning");
                return;
            }
            if (hotspotRadioControl.isWithinWifiDisabledTimeoutPeriod()) {
                long backoff = hotspotRadioControl.getWifiDisabledTimeoutPeriod();
                Hotspot.hotspotLog(TAG,
                        "X-Radio PeriodicRadioControl Trigger: Within user disabled wifi backoff period, backing off until: " +
                                (new Date(backoff)));
                return;
            }
            if (hotspotRadioControl.isWithinWifiAppDisabledTimeoutPeriod()) {
                long backoff = hotspotRadioControl.getWifiAppDisabledTimeoutPeriod();
                Hotspot.hotspotLog(TAG,
                        "X-Radio PeriodicRadioControl Trigger: Within application disabled wifi backoff period, backing off until: " +
                                (new Date(backoff)));
                return;
            }
            
            // The proximity check runs only once more than the hysteresis limit of the initial
            // scans are used up. For example, with 5 initial scans and a limit of 1, it runs when
            // 3 or fewer remain.
            if (HotspotRadioControl.getExternalTriggerNeedsScanningResponse())
            {
                // if we are waiting for a scan to finish, check to see if we have responded to it
                if ((hotspotRadioControl.remainingExternalTriggerScans() +
                        hotspotPolicy.getValueInteger("scan-list-hysteresis-valid-limit")) < 
                            hotspotRadioControl.initialExternalTriggerScans())
                {
                    // do a more in depth scan list check to see if an AP is in proximity.
                    ScanList result = new ScanList(mHotspotService);
                    // With no active AP the pending connect response is cleared as well. The
                    // scanning response below is cleared either way.
                    if (result.getActive().size() == 0) { // ap is not in proximity
                        Hotspot.hotspotLog(TAG,"X-Radio No AP found");
                        HotspotRadioControl.setExternalTriggerNeedsConnectingResponse(false);
                    }

                    // scanning response is no longer needed
                    HotspotRadioControl.setExternalTriggerNeedsScanningResponse(false);
                }
            }
            
            // do radio control checks
            hotspotRadioControl.doPeriodicCheck();
        } catch (Throwable t) {
            Hotspot.hotspotLog(TAG, "Throwable in scan list thread: " + t.toString());
            Hotspot.hotspotLogStackTrace(TAG, t);
        }
    }
    
    /**
     * Resets the scheduler. This has the effect of canceling the
     * current scheduled scan and executing it again after "frequency" milliseconds
     * @param frequency
     */
    public void reset(int frequency, boolean runNow) {
        if (scheduler == null)
            start();
        // Clamped so the period is at least 10 s and always positive. For example, 5000 becomes
        // 10000.
        mFrequency = frequency < 10000 ? 10000 : frequency;
        Hotspot.hotspotLog(TAG, 4, "reset(frequency=" + mFrequency);
        // Cancels the previous future before a new one replaces mFutureTask, so only one schedule
        // runs at a time.
        stop();
        Runnable updateRunnable = new Runnable() {
            public void run() {
                execute();
            }
        };
        
        // runNow gives an initial delay of 0; otherwise the first run waits one full period.
        mFutureTask = scheduler.scheduleAtFixedRate(updateRunnable, 
                runNow == true ? 0 : mFrequency, mFrequency, TimeUnit.MILLISECONDS);
    }
    
    /**
     * Stops the scheduler
     */
    public void stop() {
        if (mFutureTask != null) {
            // Passing true interrupts a run that is in progress.
            mFutureTask.cancel(true);
        }
    }
}
