package com.ixvirio.hotspot;

import android.content.Context;

/**
 * Periodic home network detection (HND) check, scheduled at the scan list interval while the
 * policy's "net-detect-enabled" is set. A home network notice that is still pending when HND has
 * been turned off, or the EULA is not accepted, is cancelled, and the task is not rescheduled.
 */
public class HotspotHNDTask extends HotspotScheduler.HotspotSchedulableTask {
	private static final String TAG = "HotspotHNDTask";

	public static final String TYPE = "com.ixvirio.hotspot.HotspotHNDTask";

	public HotspotHNDTask(HotspotService hotspotService) {
		super(hotspotService);
		mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
	}

	public HotspotHNDTask(HotspotScheduler.HotspotSchedulerItem item, HotspotService hotspotService) {
		super(item, hotspotService);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
		return new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
	}

	/**
	 * One scan list interval after the base schedule time; INVALID_SCHEDULE_TIME when HND is off.
	 */
	@Override
	public long getNextScheduleTime() {
		Context ctx = mHotspotService.getContext();
		HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
		if (ctx == null) {
			Hotspot.hotspotLog(TAG, "null context");
			return INVALID_SCHEDULE_TIME;
		}
		if (hotspotPolicy == null) {
			Hotspot.hotspotLog(TAG, "null policy");
			return INVALID_SCHEDULE_TIME;
		}
		if (!hotspotPolicy.getValueBoolean("net-detect-enabled")) {
			Hotspot.hotspotLog(TAG, "HND disabled");
			return INVALID_SCHEDULE_TIME;
		}
		int millisec = hotspotPolicy.getValueInteger("scan-list-schedule-interval") * 1000;
		if (millisec <= 0) {
			Hotspot.hotspotLog(TAG, "invalid schedule interval");
			return INVALID_SCHEDULE_TIME;
		}
		long ts = getBaseScheduleTime() + millisec;
		Hotspot.hotspotLog(TAG, "next scheduled time: " + ts);
		return ts;
	}

	@Override
	public void execute() {
		Hotspot.hotspotLog(TAG, "called execute for " + TYPE);
		mHotspotService.getHotspotScheduler().addRunningTask(TYPE);
		try {
			HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
			if (hotspotPolicy == null) {
				Hotspot.hotspotLog(TAG, "null policy");
				return;
			}
			boolean hndOn = hotspotPolicy.getValueBoolean("net-detect-enabled")
					&& mHotspotService.getGlobalTCAccepted();
			if (!hndOn && HND.getInstance().getStore().isNotificationPending()) {
				Hotspot.hotspotLog(TAG, "HND off, cancelling the pending notification");
				HND.getInstance().cancelHNDNotificationAndDialog();
			}
		} catch (Throwable t) {
			Hotspot.hotspotLog(TAG, "Throwable in HND thread: " + t.toString());
			Hotspot.hotspotLogStackTrace(TAG, t);
		} finally {
			mHotspotService.getHotspotScheduler().removeRunningTask(TYPE);
		}
	}
}
