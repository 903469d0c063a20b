package com.ixvirio.hotspot;

import android.content.Context;
import android.content.Intent;

/**
 * Periodic home network detection (HND) check, scheduled at the scan list interval while the
 * policy's "net-detect-enabled" is set. It learns the secured networks of the scan list that the
 * phone has no configuration for, and offers one that was seen often enough as a home network. A
 * home network notice that is still pending when HND has been turned off, or the EULA is not
 * accepted, is cancelled, and the task is not rescheduled.
 */
public class HotspotHNDTask extends HotspotScheduler.HotspotSchedulableTask {
	private static final String TAG = "HotspotHNDTask";

	public static final String TYPE = "com.ixvirio.hotspot.HotspotHNDTask";

	/** Runs of the task that must see a network before it is offered. */
	static final int SEEN_COUNT_TO_OFFER = 10;
	/** A network the user was offered is not offered again within this time. */
	static final long OFFER_AGAIN_AFTER = 24 * 60 * 60 * 1000L;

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
		int millisec = hotspotPolicy.getValueInteger("scan-list-schedule-interval", 0) * 1000;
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
			if (hndOn) {
				learnFromScanList(HND.getInstance().getStore());
			}
		} catch (Throwable t) {
			Hotspot.hotspotLog(TAG, "Throwable in HND thread: " + t.toString());
			Hotspot.hotspotLogStackTrace(TAG, t);
		} finally {
			mHotspotService.getHotspotScheduler().removeRunningTask(TYPE);
		}
	}

	/**
	 * Stores each secured, unconfigured network of the scan list with its security (1 WEP, 2 WPA)
	 * and counts the sighting; offers the first one ready, unless a notice is pending.
	 */
	private void learnFromScanList(HotspotOftSeenStore store) {
		for (ScanEntry e : mHotspotService.getScanList().getActive()) {
			int security = HND.securityLevel(e.capabilities);
			if (security == 0 || e.isPreferred()) {
				continue;
			}
			String hexSsid = e.ssid.getString();
			store.setSecurity(hexSsid, e.bssid, security);
			store.incSeenCount(hexSsid, e.bssid);
			if (!store.isNotificationPending() && store.isReadyToOffer(hexSsid, e.bssid, SEEN_COUNT_TO_OFFER,
					HotspotUtil.timeNow() - OFFER_AGAIN_AFTER)) {
				Hotspot.hotspotLog(TAG, "offering home network " + HotspotUtil.unhexString(hexSsid));
				store.setNotificationPending(hexSsid, e.bssid, true);
				// popup mode 0 posts the notice, 1 opens the dialog at once
				Intent i = new Intent(HND.popupMode() == 0 ? HotspotService.OFT_SEEN_HOTSPOT
						: HotspotService.SERVICE_OFT_SEEN_HOTSPOT);
				i.putExtra("ssid", hexSsid);
				i.putExtra("bssid", e.bssid);
				i.setPackage(mHotspotService.getPackageName());
				mHotspotService.sendBroadcast(i);
			}
		}
	}
}
