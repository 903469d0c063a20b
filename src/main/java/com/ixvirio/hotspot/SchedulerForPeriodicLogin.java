package com.ixvirio.hotspot;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Executor-based timer for the periodic login, the counterpart of SchedulerForScanList. The
 * service uses HotspotPeriodicLoginTask on the HotspotScheduler and only stops this one.
 */
public class SchedulerForPeriodicLogin {

    /**
     * Handle to the scheduler object
     */
    private ScheduledExecutorService scheduler;

    /**
     * Frequency of the periodic login in milliseconds
     */
    int mFrequency;

    /**
     * Debug tag.
     */
    private final String TAG = "SchedulerForPeriodicLogin";

    /**
     * Handle to the scheduled future object
     */
    ScheduledFuture mFutureTask;

    /**
     * Creates the scheduler; starts its executor when start is true.
     */
    public SchedulerForPeriodicLogin(boolean start) {
        if (!start)
            stop();
        else
            start();
    }

    public void start() {
        scheduler = Executors.newScheduledThreadPool(1);
    }

    /**
     * Requests a periodic login once signup is complete, as HotspotPeriodicLoginTask does.
     */
    private void execute() {
        Hotspot.hotspotLog(TAG, "called execute for SchedulerForPeriodicLogin");
        HotspotService service = HotspotService.getInstance();
        if (service == null || service.cvnDisabled()) {
            return;
        }
        try {
            Context ctx = service.getContext();
            if (!HotspotService.isSignupComplete(ctx)) {
                Hotspot.hotspotLog(TAG, "client is not registered skipping periodic login");
                return;
            }
            service.mDoingPeriodicAliveCheck = true;
            service.setHotspotLogin("Periodic Login");
            HotspotService.signalWaitObject();
        } catch (Throwable t) {
            Hotspot.hotspotLog(TAG, "Throwable in periodic login thread: " + t.toString());
            Hotspot.hotspotLogStackTrace(TAG, t);
        }
    }

    /**
     * Cancels the current schedule and logs in every frequency milliseconds, first now if runNow
     * is set.
     */
    public void reset(int frequency, boolean runNow) {
        if (scheduler == null)
            start();
        mFrequency = frequency;
        Hotspot.hotspotLog(TAG, "reset(frequency=" + frequency);
        stop();
        Runnable updateRunnable = new Runnable() {
            public void run() {
                execute();
            }
        };
        mFutureTask = scheduler.scheduleAtFixedRate(updateRunnable,
                runNow ? 0 : frequency, frequency, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the scheduler
     */
    public void stop() {
        if (mFutureTask != null) {
            mFutureTask.cancel(true);
        }
    }
}
