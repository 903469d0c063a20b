package com.ixvirio.hotspot;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SchedulerForScanList {

    /**
     * Maximum size of a preferred AP list.
     */

    private static final int MAX_PREFERRED_LIST_SIZE = 100;
    
    /**
     * Handle to the scheduler object
     */
    private ScheduledExecutorService scheduler;

    /**
     * Frequency at which the scan will be done
     */
    int mFrequency;

    /**
     * Debug tag.
     */
    private final String TAG = "SchedulerForScanList";
    /**
     * Handle to the scheduled future object
     */
    ScheduledFuture mFutureTask;

    /**
     * Creates the scheduler; starts its executor when start is true.
     */
    public SchedulerForScanList(boolean start) {
    	// With start false the executor stays null, and reset() needs start() to have run first.
    	if (!start)
    		stop();
    	else
    		start();
    }
    
    public void start() {
	    scheduler = Executors.newScheduledThreadPool(1);        
    }
    /**
     * Executes the main function of this class
     */
    public void execute() {
        Hotspot.hotspotLog(TAG, "called execute for ScanListScheduler");
        HotspotService service = HotspotService.getInstance();
        if (service == null || service.cvnDisabled()) {
            return;
        }
        try { 
            Context ctx = HotspotService.getInstance().getContext();
            HotspotPolicy hotspotPolicy = HotspotService.getInstance().getHotspotPolicy();
            if (ctx == null) {
                Hotspot.hotspotLog(TAG, "null context");
                return;
            }
            if (hotspotPolicy == null) {
                Hotspot.hotspotLog(TAG, "null policy");
                return;
            } 
 
            // Request a scan unless the stored scan time says otherwise.
            SharedPreferences prefs = ctx.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            long last_scan = prefs.getLong("next-scan-time", -1);
            if (last_scan == -1 || last_scan <= System.currentTimeMillis()) {
                WiFiManager wm = HotspotRadioControl.selectWiFiManager(ctx);
                if (wm != null) {
                    Hotspot.hotspotLog(TAG, "Requesting a scan now");
                    wm.startScan();
                }
            }
            // The available and unavailable marks bracket the preference trimming, blacklist
            // cleanup and scan processing below.
            HotspotService.getInstance().setScanResultsAvail();
            /* show the global EULA if this is the first execution of the scanlist
             * scheduler.
             */
            if (!HotspotService.getInstance().getGlobalTCAccepted() && 
            		!HotspotService.getInstance().mEulaNoticeDisplayed &&
                    hotspotPolicy.getValueBoolean("show-eula-on-first-scan") && 
                    !HotspotService.getInstance().isFirstScanProcessed() ) { 
                // Set before the EULA is shown, so later runs fail the last condition and do not
                // show it again.
                HotspotService.getInstance().setFirstScanProcessed(true);
                HotspotNotificationManager.getInstance().showGlobalEULA();
            }
            // Keeps at most MAX_PREFERRED_LIST_SIZE (100) preferred entries.
            HotspotService.getInstance().trimPreferredList(MAX_PREFERRED_LIST_SIZE,false);
            HotspotService.getInstance().clearExpiredBlacklistEntries();
            HotspotService.getInstance().doProcessScanResults();
            HotspotService.getInstance().setScanResultsUnavail();
            /* if cvn is enabled and auto connect is enabled,evaluate
             * network for a possible auto-connect
             */
            if (!HotspotService.getInstance().cvnDisabled() &&
                    HotspotService.getInstance().autoConnectEnabled()) {
                HotspotService.getInstance().getIntelligentNetworkManager().evaluateNetwork();
            } else {
                Hotspot.hotspotLog(TAG, "evaluateNetwork(): CVN is disabled or" +
                        " AutoConnect is disabled");
            }

            HotspotService.getInstance().printCommaSeparatedLTEStats();
            
            // collect traffic statistics
            HotspotStatistics hs = HotspotService.getInstance().getHotspotStatistics();
            TrafficStats ts = new TrafficStats(HotspotService.getInstance().getContext());
            long wifiTxBytes = ts.getWifiTxBytes();
            long wifiRxBytes = ts.getWifiRxBytes();
            hs.recordWiFiTx(wifiTxBytes);
            hs.recordWiFiRx(wifiRxBytes);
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
        // No minimum is applied here. scheduleAtFixedRate throws IllegalArgumentException when the
        // period is zero or negative.
        mFrequency = frequency;
        Log.d(TAG, "reset(frequency=" + frequency);
        stop();
        Runnable updateRunnable = new Runnable() {
            public void run() {
                execute();
            }
        };
        
        // runNow gives an initial delay of 0; otherwise the first run waits one full period.
        mFutureTask = scheduler.scheduleAtFixedRate(updateRunnable, 
                runNow == true ? 0 : frequency, frequency, TimeUnit.MILLISECONDS);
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
