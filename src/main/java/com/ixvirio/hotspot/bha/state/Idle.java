/*
 * Connected state that waits for a login outcome: a failed login looks up the current SSID in the
 * blackhole database and, when the lookup returns 0, moves to WarningUser if the screen is on or
 * MeasuringTraffic if it is off; any other result keeps Idle and is reported to eval mode. A
 * disconnect leads to Inactive, and a reconnect only updates the SSID.
 */
package com.ixvirio.hotspot.bha.state;

import static com.ixvirio.hotspot.Hotspot.hotspotLog;

import com.ixvirio.hotspot.EvalModeManager;
import com.ixvirio.hotspot.HotspotService;
import com.ixvirio.hotspot.HotspotUtil;
import com.ixvirio.hotspot.SSID;
import com.ixvirio.hotspot.bha.BlackholeDB;
import com.ixvirio.hotspot.bha.StateContext;

public class Idle extends State {
	private final static String TAG = Idle.class.getCanonicalName();
	
	public Idle(StateContext ctx) {
		super(ctx);
		
		hotspotLog(TAG, "BHA - Idle State.");
		HotspotService service = HotspotService.getInstance();
		if (null != service && service.isEvalModeEnabled()) {
			EvalModeManager.processBlackhole("BHA_STATE_CHANGE", 
				1,
				mCtx.getContext());
		}
	}

	/**
	 * Present-user and successful-login events are expected here and are absorbed silently,
	 * bypassing the base warning log.
	 */
	@Override
	public State userPresent() {
		return this;
	}

	@Override
	public State loginSuccess() {
		return this;
	}
	
	@Override
	public State loginFailed() {
		hotspotLog(TAG, 3, "Handled loginFailed: " + this.getClass().getCanonicalName());
		State newState = this;
		BlackholeDB blackholeDB = mCtx.getBlackholeDB();
		// Uses the SSID stored by the last wifiConnect, so one must have been recorded before a
		// login fails here.
		int userSelection = blackholeDB.manipulateBlackholeDB(mCtx.getSsid(), 0, 4);
		if (userSelection == 0) {
			if (HotspotUtil.isScreenOn(mCtx.getContext())) {
				newState = new WarningUser(mCtx);
				hotspotLog(TAG, "BHA - screen is on, will warn user.");
			}
			else {
				newState = new MeasuringTraffic(mCtx);
				hotspotLog(TAG, "BHA - screen is off, will measure traffic.");
			}
		}
		else {
			HotspotService service = HotspotService.getInstance();
			if (null != service && service.isEvalModeEnabled()) {
				EvalModeManager.processBlackhole("BHA_ACTION", 
					5,
					mCtx.getContext());
			}
			hotspotLog(TAG, "BHA - Idle State: " + mCtx.getSsid().toString() + " is ignore-remembered.");
		}
		return newState;
	}
	
	@Override
	public State wifiDisconnect() {
		hotspotLog(TAG, 3, "Handled wifiDisconnect: " + this.getClass().getCanonicalName());
		return new Inactive(this.mCtx);
	}
	
	@Override
	public State wifiConnect(SSID ssid) {
		hotspotLog(TAG, 3, "Handled wifiConnect: " + this.getClass().getCanonicalName());
		mCtx.setSsid(ssid);
		return this;
	}
	
	@Override
	public boolean isIdle() {
		return true;
	}
}
