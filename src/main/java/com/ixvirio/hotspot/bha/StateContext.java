/*
 * Holds the shared data of the blackhole state machine: the Android context, wifi manager,
 * blackhole database and policy fixed at construction, plus the current State, the connected SSID
 * and the last traffic snapshot with its timestamp, which the states and the receiver read and
 * replace as events arrive. The state, SSID and snapshot start null, so a state must be set before
 * events are dispatched.
 */
package com.ixvirio.hotspot.bha;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.ixvirio.hotspot.HotspotPolicy;
import com.ixvirio.hotspot.SSID;
import com.ixvirio.hotspot.TrafficStats;
import com.ixvirio.hotspot.bha.state.State;

public class StateContext {
	private static final String TAG = StateContext.class.getCanonicalName();
	
	private Context mAndroidContext;
	private WifiManager mWm;
	private SSID mSsid;
	private BlackholeDB mBlackholeDB;
	private HotspotPolicy mPolicy;
	private State mBlackholeState;
	private TrafficStats mTrafficStats;
	/**
	 * Wall-clock milliseconds when mTrafficStats was taken; -1 until a measurement starts.
	 */
	private long mTrafficStatsTs;
	
	public StateContext(Context ctx, HotspotPolicy policy) {
		mAndroidContext = ctx;
		mWm = HiddenSnippets.getWifiManager(ctx);
		mBlackholeDB = new BlackholeDB(ctx);
		mSsid = null;
		mPolicy = policy;
		mBlackholeState = null;
		mTrafficStats = null;
		mTrafficStatsTs = -1;
	}
	
	public Context getContext() {
		return mAndroidContext;
	}
	
	public HotspotPolicy getPolicy() {
		return mPolicy;
	}
	
	public WifiManager getWifiManager() {
		return mWm;
	}
	
	public SSID getSsid() {
		return mSsid;
	}
	
	public void setSsid(SSID ssid) {
		mSsid = ssid;
	}
	
	public BlackholeDB getBlackholeDB() {
		return mBlackholeDB;
	}
	
	/**
	 * Returns its argument so a caller can set and use the new state in one expression.
	 */
	public State setBlackholeState(State blackholeState) {
		mBlackholeState = blackholeState;
		return blackholeState;
	}
	
	public State getBlackholeState() {
		return mBlackholeState;
	}
	
	public TrafficStats getTrafficStats() {
		return mTrafficStats;
	}
	
	public void setTrafficStats(TrafficStats trafficStats) {
		mTrafficStats = trafficStats;
	}
	
	public long getTrafficStatsTs() {
		return mTrafficStatsTs;
	}
	
	public void setTrafficStatsTs(long trafficStatsTs) {
		mTrafficStatsTs = trafficStatsTs;
	}
}
