package com.ixvirio.hotspot.actions;

import android.content.Context;
import android.content.Intent;

import com.ixvirio.hotspot.HND;
import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.HotspotAnalytics;
import com.ixvirio.hotspot.HotspotHNDReport;
import com.ixvirio.hotspot.HotspotOftSeenStore;
import com.ixvirio.hotspot.HotspotProfile;
import com.ixvirio.hotspot.HotspotRadioControl;
import com.ixvirio.hotspot.HotspotService;
import com.ixvirio.hotspot.HotspotUtil;
import com.ixvirio.hotspot.SSID;
import com.ixvirio.hotspot.responses.HotspotHNDResponses;

import java.util.HashMap;

/*
 * This class is the actual logic for the HND.
 * It is kept apart from the UI, which it reaches through HotspotHNDResponses.
 */
public final class HotspotHNDActions {
	
	/**
	 * Eagerly created, so getInstance always returns this one shared object; doStart rebinds its
	 * context and display on each use.
	 */
	private static HotspotHNDActions mInstance = new HotspotHNDActions();
	
	private HotspotHNDResponses mDisplay;
	
	private Context mContext;
	
	private HotspotAnalytics mAnalytics = null;
	
	private static final String TAG = "HotspotHNDActions";
	
	/**
	 * Singleton - can only be called through the getInstance() method.
	 */
	private HotspotHNDActions() {
		
	}	
	
	/**
	 * Returns a common instance of this singleton class.
	 * @return an instance of the HotspotHNDActions class.
	 */
	public static HotspotHNDActions getInstance() {
		if(mInstance == null)
			mInstance = new HotspotHNDActions();
		return mInstance;
	}
	
	/**
	 * End the analytics session.
	 */
	public void doStop() {
		if (mAnalytics != null)
			mAnalytics.endSession();
	}
	
	/**
	 * Called when the user has accepted to join a Hotspot network after the HND.
	 */
	public void doAccept(SSID ssid, String bssid) {
		// Requires doStart to have run first: mAnalytics is only assigned there, and this call
		// dereferences it unguarded.
		mAnalytics.sendEvent("hnd accept");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("X-DS-HND", ssid.getString() + "," + HotspotUtil.stripBssid(bssid) + "," + "accept");						
		mAnalytics.sendEvent(params);
		
		Hotspot.hotspotLog(TAG, "X-HND-Reporting Hit Yes on HND-Notification sent dialog");
		// Unlike the other choices, accept does not call finishUp, so the activity and its dialogs
		// stay open.
		HotspotHNDReport.incCounter(mContext, "yes-tapped");

	}
	
	/**
	 * Called at the start of actions. This creates the HotspotAnalytics object, the Context for the activity
	 * and the HotspotHNDResponses object which is used to interact with the UI.
	 */
	public void doStart(Context c, HotspotHNDResponses display) {
		// These fields are shared by every later call, so a second doStart replaces the context
		// and display the earlier one set.
		mContext = c;
		mDisplay = display;
		mAnalytics = HotspotUtil.selectHotspotAnalytics(c);
		mAnalytics.sendEvent("hnd dialog");					
	}	
	
	/**
	 * Called when the user has cancelled joining the Hotspot network.
	 */
	public void doCancel(SSID ssid, String bssid) {
		mAnalytics.sendEvent("hnd cancel");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("X-DS-HND", ssid.getString() + "," + HotspotUtil.stripBssid(bssid) + "," + "cancel");						
		mAnalytics.sendEvent(params);
		
		Hotspot.hotspotLog(TAG, "Hit Cancel on the password entry dialog");
		
		// Cancel is the only choice that keeps the notification (keepNotification true), so in
		// popup mode 1 the hotspot goes to the missed dialog state.
		finishUp( true, true, ssid, bssid );			
	}

	/**
	 * Called when the user hits the 'Back' button on a phone. This is initial screen where they are asked to join the network.
	 */
	public void doBackOnInitial(SSID ssid, String bssid) {
		mAnalytics.sendEvent("hnd cancel");
		HotspotHNDReport.incCounter(mContext, "no-tapped");
		Hotspot.hotspotLog(TAG, "Hit Back on the initial dialog");
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("X-DS-HND", ssid.getString() + "," + HotspotUtil.stripBssid(bssid) + "," + "cancel");						
		mAnalytics.sendEvent(params);
		
		finishUp(true, false, ssid, bssid);
	}
	
	/**
	 * Called when the user hits the 'Back' button while on the password input screen.
	 */
	public void doBackOnPassword(SSID ssid, String bssid) {		
		mAnalytics.sendEvent("hnd cancel");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("X-DS-HND", ssid.getString() + "," + HotspotUtil.stripBssid(bssid) + "," + "cancel");						
		mAnalytics.sendEvent(params);
		
		Hotspot.hotspotLog(TAG, "Hit Back on the password entry dialog");
		finishUp(true, false, ssid, bssid);
	}
	
	/**
	 * Called when the user chooses to ignore this hotspot.
	 */
	public void doIgnore(SSID ssid, String bssid) {
		HotspotHNDReport.incCounter(mContext, "no-tapped");
		Hotspot.hotspotLog(TAG, "X-HND-Reporting Hit No on HND-Notification sent dialog");
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("X-DS-HND", ssid.getString() + "," + HotspotUtil.stripBssid(bssid) + "," + "cancel");						
		mAnalytics.sendEvent(params);
		// If the store cannot be opened, this already calls finishUp once; finishUp below still
		// runs as well.
		moveToIgnoreState(ssid, bssid);
		// Takes its context as a parameter, but here it is given the one saved by doStart.
		resetLearningHotspots(mContext);
		finishUp(true, false, ssid,bssid);
	}
			
	/**
	 * Called when the user chooses later.
	 */
	public void doLater(SSID ssid, String bssid) {
		mAnalytics.sendEvent("hnd" + " " + "later");
		HotspotHNDReport.incCounter(mContext, "later-tapped");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("X-DS-HND", ssid.getString() + "," + HotspotUtil.stripBssid(bssid) + "," + "later");						
		mAnalytics.sendEvent(params);
		
		Hotspot.hotspotLog(TAG, "X-HND-Reporting Hit Later on HND-Notification sent dialog");
		
		finishUp(true, false, ssid, bssid);
	}

	/**
	 * Close any visible dialogs.
	 */
	public void doClear() {
		if( mDisplay != null )
			mDisplay.closeAllDialogs();
	}
	
	/**
	 * Returns the stored security level: 1 for wep, anything else is wpa.
	 * @return the security level, or null if the store could not be opened.
	 */
	public Integer getSecurityLevel(SSID ssid, String bssid) {
		HotspotOftSeenStore store = new HotspotOftSeenStore( mContext );
		
		try
		{
			// On an open failure the activity is also finished before null is returned; dbClose in
			// finally still runs.
			if( store.dbOpen() == false ) {
				finishUp( true, false, ssid, bssid );
				return null;
			}
			
			return store.getSecurity(ssid.getString(), bssid);
		}
		finally
		{
			store.dbClose();
		}
	}
	
	/**
	 * Called once all setup is finished by the caller.
	 */
	public void doSetupComplete(SSID ssid, String bssid) {
		mAnalytics.sendEvent("hnd complete");
		
		HotspotOftSeenStore store = new HotspotOftSeenStore( mContext );
		
		try
		{
			// An open failure skips the counter reset but not finishUp.
			if( store.dbOpen() )
				store.resetReportingCounters(ssid.getString(), bssid);
		}
		finally
		{
			store.dbClose();
		}
		
		// Neither flag is set: the last-sent time is not updated and any pending notification is
		// cleared.
		finishUp( false, false, ssid, bssid );
	}
	
	/**
	 * Move the hotspot with the given ssid and bssid into the 'ignore' state.
	 */
	public void moveToIgnoreState(SSID ssid, String bssid) {
		HotspotOftSeenStore store = new HotspotOftSeenStore( mContext );
		
		try
		{
			if( store.dbOpen() == false ) {
				finishUp( true, false, ssid, bssid );
				return;
			}
			
			// The counters are reset before the state changes, so the ignored hotspot starts from
			// zero counts.
			store.resetReportingCounters(ssid.getString(), bssid);
			// 3 = ignore state
			store.setState(ssid.getString(), bssid, 3);
		}
		finally
		{
			store.dbClose();
		}
	}
	
	/**
	 * Move the hotspot with the given ssid and bssid into the 'missed dialog' state.
	 */
	public void moveToMissedDialogState(String hexSsid, String bssid) {
		HotspotOftSeenStore store = new HotspotOftSeenStore( mContext );
		
		try
		{
			if( store.dbOpen() == false )
				return;
			
			// finishUp passes ssid.getString() here, so hexSsid is the same key string the other
			// store calls use; only the log unhexes it.
			Hotspot.hotspotLog(TAG, "Moving to STATE_MISSED_DIALOG for " + HotspotUtil.unhexString(hexSsid));
			// 4 = missed dialog state
			store.setState(hexSsid, bssid, 4);
		}
		finally
		{
			store.dbClose();
		}
	}

	/**
	 * Delete all the hotspots set into the 'learning' state.
	 */
	public void resetLearningHotspots(Context c) {
		HotspotOftSeenStore store = new HotspotOftSeenStore( c );
		
		try
		{
			if( store.dbOpen() == false )
				return;

			store.removeAllLearning();
		}
		finally
		{
			store.dbClose();
		}
	}	
	
	/**
	 * Adds a network entry for the hotspot using the given password and moves it into the monitoring state.
	 * @return true if the network was added.
	 */
	public boolean addNetwork( SSID ssid, String bssid, String password ) {
		Hotspot.hotspotLog(TAG, "HND: addNetwork ssid: " + ssid.toString() + " bssid: " + bssid);
		
		// Runs before the store is opened, so the report records the attempt even when adding
		// fails.
		HotspotHNDReport.addNetwork(mContext, ssid.getString(), bssid);
		
		HotspotOftSeenStore store = new HotspotOftSeenStore( mContext );
				
		try
		{		
			if( store.dbOpen() == false )
				return false;

			HotspotProfile prof = new HotspotProfile();
			prof.setSsid(ssid.getString());
			int secureLevel = store.getSecurity(ssid.getString(), bssid);
			// 1 = wep
			if( secureLevel == 1) {
				Hotspot.hotspotLog(TAG, "HND: addNetwork: wep");
				prof.setWepkey(password);
			}
			else {
				Hotspot.hotspotLog(TAG, "HND: addNetwork: wpa");
				// WEP keys are stored as typed; any other level hex-encodes the password before
				// setting it as the PSK.
				prof.setPsk(HotspotUtil.hexString(password));
			}
			// A negative result means the entry was not added; the hotspot then stays in its
			// current state.
			if( HotspotRadioControl.addNetworkEntry( mContext, prof, true ) < 0 ) {
				return false;
			}				
			
			Hotspot.hotspotLog(TAG, "HND: addNetwork success, moving to MONITORING state");
			// 2 = monitoring state
			store.setState(ssid.getString(), bssid, 2);
		}
		finally
		{
			store.dbClose();
		}
		
		return true;
	}
	
	/**
	 * Called just before the activity is closed down.
	 * @param setLastSentIntent - record the current time as the last sent intent.
	 * @param keepNotification - if true and the popup mode is 1, move the hotspot to the Missed Dialog state.
	 */
	public void finishUp( boolean setLastSentIntent, boolean keepNotification, SSID ssid, String bssid ) {
		// Every path ends with finishActivity, and on success it also closes all dialogs, so
		// callers should not use mDisplay afterwards.
		HotspotOftSeenStore store = new HotspotOftSeenStore( mContext );
		
		try {				
			// Finishes the activity without closing dialogs or touching notification state.
			if( store.dbOpen() == false ) {
				mDisplay.finishActivity();
				return;
			}
	
			// Notification and state handling only happens while the service instance exists;
			// otherwise only the last-sent time is written.
			if( HotspotService.getInstance() != null ) {			

				// With popup mode 0, a pending notification is cancelled by broadcast before the
				// pending flag is cleared.
				if( keepNotification == false ) {
					if(HND.popupMode() == 0) {
						if( store.isNotificationPending() ) {
							Hotspot.hotspotLog(TAG, "finishUp: Removing notification for ssid=" + ssid.toString() + " bssid=" + bssid);
							Intent intent = new Intent("com.ixvirio.hotspot.OFT_SEEN_HOTSPOT");
							intent.putExtra("cancelled", true);
							mContext.sendBroadcast(intent);
						}						
					}
	
					// Cancel the notification bar entry if there was one.
					store.setNotificationPending(null, null, false );				
				}
				else {
					if(HND.popupMode() == 1) {
						moveToMissedDialogState( ssid.getString(), bssid );
					}
				}
			}
	
			// Records the current time as the last-sent intent for this ssid and bssid.
			if( setLastSentIntent )
				store.setLastSentIntent(ssid.getString(), bssid, HotspotUtil.timeNow());
		}
		catch (Throwable e) {
			// errors are logged; the dialogs are closed below regardless
			Hotspot.hotspotLog(TAG, "finishUp: failed for ssid=" + ssid + " bssid=" + bssid + ": " + e);
		}
		finally {								
			// Runs even when the body throws, because Throwable is caught; the dialogs close
			// before the activity finishes and the store is released last.
			mDisplay.closeAllDialogs();
			mDisplay.finishActivity();			
			store.dbClose();
		}
	}
	
}
