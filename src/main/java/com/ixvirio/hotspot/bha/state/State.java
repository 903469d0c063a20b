/*
 * Base of the blackhole states: each event method returns the state to make current, and the
 * defaults log the event as unhandled and return this, so a subclass overrides only the events it
 * reacts to. The is* queries default to false, and each subclass flips its own. All states share
 * the StateContext passed at construction.
 */
package com.ixvirio.hotspot.bha.state;

import static com.ixvirio.hotspot.Hotspot.hotspotLog;

import android.util.Log;

import com.ixvirio.hotspot.SSID;
import com.ixvirio.hotspot.bha.StateContext;

public abstract class State {
	private final static String TAG = State.class.getCanonicalName();

	protected StateContext mCtx;
	
	protected State(StateContext sctx) {
		mCtx = sctx;
	}
	
	public State wifiDisconnect() {
		hotspotLog(TAG, Log.WARN, "Unhandled wifiDisconnect: " + this.getClass().getCanonicalName());
		return this;
	}
	
	public State wifiConnect(SSID ssid) {
		hotspotLog(TAG, Log.WARN, "Unhandled wifiConnect: " + this.getClass().getCanonicalName());
		// Even when the event is unhandled, a connect still records the new SSID so later lookups
		// see the current network.
		mCtx.setSsid(ssid);
		return this;
	}

	public State loginSuccess() {
		hotspotLog(TAG, Log.WARN, "Unhandled loginSuccess: " + this.getClass().getCanonicalName());
		return this;
	}

	public State loginFailed() {
		hotspotLog(TAG, Log.WARN, "Unhandled loginFailed: " + this.getClass().getCanonicalName());
		return this;
	}

	public State userPresent() {
		hotspotLog(TAG, Log.WARN, "Unhandled userPresent: " + this.getClass().getCanonicalName());
		return this;
	}
	
	public State notificationDismissed() {
		hotspotLog(TAG, Log.WARN, "Unhandled notificationDismissed: " + this.getClass().getCanonicalName());	
		return this;
	}
	
	public State notificationEngaged(int actionTaken) {
		hotspotLog(TAG, Log.WARN, "Unhandled notificationEngaged: " + this.getClass().getCanonicalName());	
		return this;
	}

	public State trafficTimerFinished() {
		// Logged only at debug level because a traffic timer scheduled by MeasuringTraffic can
		// still arrive after the machine has left that state.
		hotspotLog(TAG, Log.DEBUG, "Default handling of trafficTimerFinished: " + this.getClass().getCanonicalName());
		return this;
	}

	public boolean isInactive() {
		return false;
	}
	
	public boolean isIdle() {
		return false;
	}
	
	public boolean isMeasuringTraffic() {
		return false;
	}
	
	public boolean isWarningUser() {
		return false;
	}
	
	public boolean isActive() {
		return false;
	}
}
