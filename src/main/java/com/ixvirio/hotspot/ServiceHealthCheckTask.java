/*
 * Scheduled task that counts this process's open file descriptors and logs a ranked dump of them
 * once the count reaches a policy threshold. Its next run time is the base schedule time plus a
 * policy interval, or INVALID_SCHEDULE_TIME when the context, policy or interval is missing. Each
 * execute registers itself with the service scheduler as running, then in its finally block adds
 * its elapsed time to a total kept in shared preferences and unregisters.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class ServiceHealthCheckTask extends HotspotScheduler.HotspotSchedulableTask {

    /**
     * Debug tag.
     */
    private static final String TAG = "ServiceHealthCheckTask";
    public static final String ACCUMULATED_TIME = "service-healthcheck-task-acc-time";

    // Task type
    public static final String TYPE = "com.ixvirio.hotspot.ServiceHealthCheckTask";

    /**
     * Creates the task with a freshly computed scheduler item.
     */
    public ServiceHealthCheckTask(HotspotService hotspotService) {
        super(hotspotService);
        // The first run is the policy interval after the base time; an unusable interval leaves
        // INVALID_SCHEDULE_TIME in the item.
        mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
    }

    /**
     * Rebuilds the task around an existing scheduler item instead of computing a new run time.
     */
    public ServiceHealthCheckTask(HotspotScheduler.HotspotSchedulerItem item,
            HotspotService hotspotService) {
        super(item, hotspotService);
    }

    public String getType() {
        return TYPE;
    }

    /**
     * Does nothing when there is no service instance; commit writes the value before returning.
     */
    public static void setAccumulatedTime(long ts) {
        // persist the accumulated time in a shared preference
        HotspotService service = HotspotService.getInstance();
        if (service != null) {
            SharedPreferences prefs = service.getContext()
                .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefedit = prefs.edit();
            prefedit.putLong(ACCUMULATED_TIME, ts);
            prefedit.commit();
        }
    }

    /**
     * Returns 0 when there is no service instance or no total has been stored yet.
     */
    public static long getAccumulatedTime() {
        long used = 0;
        HotspotService service = HotspotService.getInstance();
        if (service != null) {
            used = service.getContext()
                    .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE)
                    .getLong(ACCUMULATED_TIME, 0);
        }
        return used;
    }

    public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
        HotspotScheduler.HotspotSchedulerItem item = new HotspotScheduler.HotspotSchedulerItem(
                getType(), getNextScheduleTime());
        return item;
    }

    public long getNextScheduleTime() {
        long ts = 0;
        Context ctx = mHotspotService.getContext();
        HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
        int millisec = 0;
        if (ctx == null) {
            Hotspot.hotspotLog(TAG, "null context");
            ts = INVALID_SCHEDULE_TIME;
        } else if (hotspotPolicy == null) {
            Hotspot.hotspotLog(TAG, "null policy");
            ts = INVALID_SCHEDULE_TIME;
        } else if ((millisec = hotspotPolicy.getValueInteger("service-healthcheck-interval", 0) * 1000) <= 0) {
            Hotspot.hotspotLog(TAG, "invalid schedule interval");
            ts = INVALID_SCHEDULE_TIME;
        } else {
            ts = getBaseScheduleTime() + millisec; // in msec
            Hotspot.hotspotLog(TAG, "next scheduled time: " + ts);
        }
        return ts;
    }

    // indicates the priority of the task
    public int priority() {
        return NORMAL_PRIORITY;
    }

    /**
     * Executes the main function of this class
     */
    public void execute() {
        Date currts = new Date();
        Hotspot.hotspotLog(TAG, "called execute for " + TYPE);
        // Registered before the try so the finally block's removeRunningTask always pairs with it,
        // early returns included.
        mHotspotService.getHotspotScheduler().addRunningTask(TYPE);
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

            ServiceHealthCheck.FileDescriptorCounter fdc;
            // A null threshold falls back to the counter's default of 700.
            Integer highThreshold=hotspotPolicy.getValueInteger("service-healthcheck-fdcounter-high-threshold");
            if(highThreshold==null) {
                fdc=ServiceHealthCheck.FileDescriptorCounter.countFiles();
            }
            else {
                fdc=ServiceHealthCheck.FileDescriptorCounter.countFiles(highThreshold);
            }
            // Null only when listing the fd directory threw; a directory that lists as null
            // instead gives a count of -1, which is not high for any non-negative threshold.
            if (fdc==null) {
                Hotspot.hotspotLog(TAG,"Unable to generate fd count!");
            }
            else {
                Hotspot.hotspotLog(TAG,"FD count - " + fdc.getCount());
                if(fdc.isCountHigh()) {
                    // Initial capacity only; the builder grows if the dump is longer.
                    StringBuilder sb=new StringBuilder(51200); // 50k
                    sb.append("FD count high!  Dumping FDs:\n");
                    fdc.printWeightedCount(sb);
                    Hotspot.hotspotLog(TAG, sb.toString());
                }
            }
        } catch (Throwable t) {
            Hotspot.hotspotLog(TAG, "Throwable in scan list thread: " + t.toString());
            Hotspot.hotspotLogStackTrace(TAG, t);

        } finally {
            // Runs on early returns and thrown errors too, so every call adds its time, e.g. a
            // stored 1200 ms plus a 300 ms run stores 1500.
            Date now = new Date();
            long timeused = getAccumulatedTime()
                    + (now.getTime() - currts.getTime());
            setAccumulatedTime(timeused);
            mHotspotService.getHotspotScheduler().removeRunningTask(TYPE);
        }
    }
}
