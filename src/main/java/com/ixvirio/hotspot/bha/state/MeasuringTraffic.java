/*
 * Samples wifi traffic after a failed login: the constructor saves a TrafficStats snapshot and its
 * time in the shared context and schedules a wake-up alarm that broadcasts the traffic-timer
 * action, which StateReceiver routes to trafficTimerFinished. That handler compares a fresh
 * snapshot with the saved one and goes to Idle when throughput is high enough or the counters went
 * down, or disables wifi and goes to Active when throughput is too low. A login success or a
 * disconnect abandons the measurement, and a present user moves to WarningUser.
 */
package com.ixvirio.hotspot.bha.state;

import static com.ixvirio.hotspot.Hotspot.hotspotLog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ixvirio.hotspot.EvalModeManager;
import com.ixvirio.hotspot.HotspotRadioControl;
import com.ixvirio.hotspot.HotspotService;
import com.ixvirio.hotspot.TrafficStats;
import com.ixvirio.hotspot.bha.StateContext;

public class MeasuringTraffic extends State {
	private final static String TAG = MeasuringTraffic.class.getCanonicalName();
	
	public MeasuringTraffic(StateContext ctx) {
		super(ctx);
	
		hotspotLog(TAG, "BHA - Measuring Traffic State.");
		Context context = mCtx.getContext();
		mCtx.setTrafficStats(new TrafficStats(context));
		mCtx.setTrafficStatsTs(System.currentTimeMillis());
		
		int waitPeriodMs = getWaitPeriodMs();
		long alarmTime = System.currentTimeMillis() + waitPeriodMs;
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent doAlarm = new Intent("com.ixvirio.hotspot.bha.TRAFFIC_TIMER");
		doAlarm.setPackage(context.getPackageName());	
		// FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending timer intent, so a
		// new measurement cancels an alarm left over from a previous one.
		am.set(AlarmManager.RTC_WAKEUP, alarmTime, PendingIntent.getBroadcast(context, 0, doAlarm, PendingIntent.FLAG_CANCEL_CURRENT));
		hotspotLog(TAG, "BHA - traffic timer started.  Waiting " + waitPeriodMs + "ms.");
		HotspotService service = HotspotService.getInstance();
		if (null != service && service.isEvalModeEnabled()) {
			EvalModeManager.processBlackhole("BHA_STATE_CHANGE", 
				2,
				mCtx.getContext());
		}
	}

	@Override
	public State loginSuccess() {
		hotspotLog(TAG, 3, "Handled loginSuccess: " + this.getClass().getCanonicalName());
		return new Idle(mCtx);
	}
	
	@Override
	public State loginFailed() {
		return this;
	}
	
	@Override
	public State wifiDisconnect() {
		hotspotLog(TAG, 3, "Handled wifiDisconnect: " + this.getClass().getCanonicalName());
		return new Inactive(this.mCtx);
	}
	
	@Override
	public State userPresent() {
		hotspotLog(TAG, 3, "Handled userPresent: " + this.getClass().getCanonicalName());
		return new WarningUser(this.mCtx);
	}

	@Override
	public State trafficTimerFinished() {
		hotspotLog(TAG, 3, "Handled trafficTimerFinished: " + this.getClass().getCanonicalName());
		
		TrafficStats trafficStatsPrev = mCtx.getTrafficStats();
		long trafficStatsTsPrev = mCtx.getTrafficStatsTs();
		// A timer that arrives before a full wait period has passed since the snapshot, or when no
		// snapshot is saved, keeps this state.
		if (trafficStatsPrev == null || System.currentTimeMillis() - trafficStatsTsPrev < getWaitPeriodMs()) {
			hotspotLog(TAG, "BHA - traffic timer received before measurement period elapsed, ignoring it.");
			return this;
		}
		TrafficStats trafficStatsCurr = new TrafficStats(mCtx.getContext());
		long trafficStatsTsCurr = System.currentTimeMillis();
		long wRxPrev = trafficStatsPrev.getWifiRxBytes();
		long wTxPrev = trafficStatsPrev.getWifiTxBytes();
		long wRxCurr = trafficStatsCurr.getWifiRxBytes();
		long wTxCurr = trafficStatsCurr.getWifiTxBytes();
		long wRxDiff = (wRxCurr - wRxPrev);
		long wTxDiff = (wTxCurr - wTxPrev);
		State newState = this;
		HotspotService service = HotspotService.getInstance();
		if (wRxDiff < 0 || wTxDiff < 0) { //values went down, data reset?
			hotspotLog(TAG, "Traffic level corrupt (data reset?).  Assume sufficient traffic.");
			if (null != service && service.isEvalModeEnabled()) {
				EvalModeManager.processBlackhole("BHA_ACTION", 
					6,
					mCtx.getContext());
			}
			// A negative delta cannot be measured, so it is treated like sufficient traffic.
			newState = new Idle(mCtx);
		}
		else {
			// Bytes in both directions become kilobits over the elapsed seconds; for example,
			// 60000 received plus 4000 sent bytes is 64000*8/1024 = 500 kbit, which over 40 s
			// gives 12.5 kbps, below the default threshold of 100.
			double totalKiloBits = (((double)wRxDiff + wTxDiff)*8)/1024;
			double totalSeconds = ((double)(trafficStatsTsCurr - trafficStatsTsPrev))/1000;
			double kbps = totalKiloBits / totalSeconds;
			Integer lowDataThresholdValue = mCtx.getPolicy().getValueInteger("qos-low-data-traffic-threshold");
			// When the policy has no threshold, 100 kbps is used.
			double lowDataThreshold = lowDataThresholdValue == null?100:lowDataThresholdValue;
			if (kbps >= lowDataThreshold) {
				hotspotLog(TAG, "Traffic level of " + kbps + " is sufficient: taking no action.");
				if (null != service && service.isEvalModeEnabled()) {
					EvalModeManager.processBlackhole("BHA_ACTION", 
						6,
						mCtx.getContext());
				}
				newState = new Idle(mCtx);
			}
			else if (service != null) {
				HotspotRadioControl hotspotRadioControl = service.getHotspotRadioControl();
				if (hotspotRadioControl.triggerDisableWifi()) {
					hotspotLog(TAG, "Traffic level of " + kbps + " not sufficient: disabled wifi.");
					if (service.isEvalModeEnabled()) {
						EvalModeManager.processBlackhole("BHA_ACTION", 
							7,
							mCtx.getContext());
					}
				}
				else {
					hotspotLog(TAG, "Traffic level of " + kbps + " not sufficient but failed to disable wifi.");
				}
				// Active is entered whether or not disabling wifi succeeded.
				newState = new Active(mCtx);
			}	
		}
		
		return newState;
	}
	
	@Override
	public boolean isMeasuringTraffic() {
		return true;
	}

	private int getWaitPeriodMs() {
		// Policy interval in seconds, converted to ms, plus a 10 s margin; an interval of 30 gives
		// 40000 ms.
		return mCtx.getPolicy().getValueInteger("stats-update-interval") * 1000 + 10000;
	}
}
