/*
 * State with no wifi connection: entering it reports to eval mode, user-present events are
 * absorbed without the base warning, and a wifi connection stores the SSID and moves to Idle;
 * every other event falls to the State defaults.
 */
package com.ixvirio.hotspot.bha.state;

import static com.ixvirio.hotspot.Hotspot.hotspotLog;

import com.ixvirio.hotspot.EvalModeManager;
import com.ixvirio.hotspot.HotspotService;
import com.ixvirio.hotspot.SSID;
import com.ixvirio.hotspot.bha.StateContext;

public class Inactive extends State {
	private final static String TAG = Inactive.class.getCanonicalName();
	
	public Inactive(StateContext ctx) {
		super(ctx);

		hotspotLog(TAG, "BHA - Inactive State.");
		HotspotService service = HotspotService.getInstance();
		if (null != service && service.isEvalModeEnabled()) {
			EvalModeManager.processBlackhole("BHA_STATE_CHANGE", 
				0,
				mCtx.getContext());
		}
	}

	@Override
	public State userPresent() {
		return this;
	}

	@Override
	public State wifiConnect(SSID ssid) {
		hotspotLog(TAG, 3, "Handled wifiConnect: " + this.getClass().getCanonicalName());
		mCtx.setSsid(ssid);
		return new Idle(mCtx);
	}
	
	@Override
	public boolean isInactive() {
		return true;
	}
}
