/*
 * Final state after MeasuringTraffic judged traffic too low: entering it reports to eval mode, a
 * user-present event asks radio control to re-enable wifi and moves to Inactive whether or not
 * that succeeds, and a wifi connection records the SSID and returns to Idle.
 */
package com.ixvirio.hotspot.bha.state;

import static com.ixvirio.hotspot.Hotspot.hotspotLog;

import com.ixvirio.hotspot.EvalModeManager;
import com.ixvirio.hotspot.HotspotService;
import com.ixvirio.hotspot.SSID;
import com.ixvirio.hotspot.bha.StateContext;

public class Active extends State {
	private final static String TAG = Active.class.getCanonicalName();

	public Active(StateContext ctx) {
		super(ctx);
		
		hotspotLog(TAG, "BHA - Active State.");
		HotspotService service = HotspotService.getInstance();
		if (null != service && service.isEvalModeEnabled()) {
			EvalModeManager.processBlackhole("BHA_STATE_CHANGE", 
				4,
				mCtx.getContext());
		}
	}

	@Override
	public State userPresent() {
		hotspotLog(TAG, 3, "Handled userPresent: " + this.getClass().getCanonicalName());
		
		HotspotService service = HotspotService.getInstance();
		if (null != service && service.getHotspotRadioControl().triggerEnableWifi(
					9, false)) {
			hotspotLog(TAG, "X-Radio Blackhole Avoidance: WiFi enabled, triggerEnableWifi success.");
		} else {
			hotspotLog(TAG, "X-Radio Blackhole Avoidance: WiFi not enabled, triggerEnableWifi failed.");
		}
		// Inactive is chosen even when enabling failed, so a later wifi connection is what brings
		// the machine back to Idle.
		return new Inactive(this.mCtx);
	}
	
	@Override
	public State wifiConnect(SSID ssid) {
		hotspotLog(TAG, 3, "Handled wifiConnect: " + this.getClass().getCanonicalName());
		mCtx.setSsid(ssid);
		return new Idle(mCtx);
	}

	@Override
	public boolean isActive() {
		return true;
	}
}
