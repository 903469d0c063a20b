package com.ixvirio.hotspot;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.os.Build;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Service that reacts to connectivity changes: it updates status broadcasts, notifications,
 * session reports, the blacklist/login flow and, on API 21 and later, the process default network
 * for captive portals.
 */
public class HotspotService extends Service
{
	// Context used to communicate within the service
	private static Context mContext = null;
	// Current status of login process
	private static int mCurrentStatus = -1;
	// Hotspot object used for connecting, login, etc.
	private Hotspot mHotspot = null;
	// Object that is used to schedule tasks
	private HotspotScheduler mHotspotScheduler = null;
	// Used to control AP disabling
	private HotspotRadioControl mHotspotRadioControl = null;
	// Used to control the VPN
	private VpnControllerPwf mVpnControllerPwf = null;
	// Interface to the WifiManager
	private WiFiManager mWm = null;
    // Handler to perform CVN/MLN processing
    private IntelligentNetworkManager mIntelligentNetworkManager = null;
    // Handles reporting session details
	private HotspotSessionReporter mSessionReporter;
    // Callback used to get Network object for Lollipop and later
    private NetCallback mNetworkCallback;
    // Net info for network state change 
    private NetworkInfo mNetworkStateChangeInfo;
    // Indicates telephone state change has occured
	private static AtomicBoolean mMobileStateChange = new AtomicBoolean(false);
	// Used to manage QoE specific code
	private HotspotQoE mHotspotQoE = null;
	// Indicates the current connected SSID
	private String mCurrentSsid = null;
	// Indicates the current connected BSSID
	private String mCurrentBssid = null;
    // true if the login task is currently running; false otherwise
	private boolean mLoginRunning = false;
    
	
	/**
	 * Handles a state change that indicates that there is no longer any network connectivity
	 */
  	private void handleNetworkNotConnected() {
  		// Any exception aborts the remaining steps. It is logged, and status may stay unchanged.
  		try {
		   Hotspot.hotspotLog("HotspotService",  "handleNetworkNotConnected rescheduling scanning");
		   scheduleScanTask(true);
			// A registration state of 151 drops the stored registration-status and marks signup
			// incomplete.
			if (getRegState() == 151) {
				SharedPreferences prefs = getSharedPreferences("hotspot", 0);
				SharedPreferences.Editor prefedit = prefs.edit();
				prefedit.remove("registration-status");
				prefedit.commit();
				setSignupComplete(false);
			}
			Intent i = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
			i.putExtra("status", 6);
			boolean manual = manualConnect();
			i.putExtra("manualconnect", manual);
			Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + manual);
			// Sticky, so a receiver registering later still gets this last status.
			mContext.sendStickyBroadcast(i);
			Hotspot.hotspotLog("HotspotService", "No connectivity");
			HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();
	  		int icon = ResourceHelper.getId(mContext, "status_offline");
	  		String message = selectMessage("old_wifi_not_connected", "wifi_not_connected");
			postServiceNotification(message, icon, 0);
			hnm.hideNotification(101);
			hnm.hidePostLoginNotification();
			trimPreferredList(-1, true);
			setCurrentNetwork(null, null);
			mHotspotQoE.resetQos();
			// The session is ended only while status is 1. Status becomes 6 further down, so a
			// repeated no-connectivity event does not end the same session twice.
			if (mCurrentStatus == 1) {
				// We have an active session but no connectivity
				// so we need to terminate active session and report it ended
				mHotspot.hotspotDisconnect(false);
				mSessionReporter.sessionEnded();
			}
			setDisconnectOccurred();
			// Radio-control bookkeeping runs only when Wi-Fi is on, the app's Wi-Fi feature is
			// enabled and radio control is active.
			if(mWm.isWifiEnabled() && HotspotRadioControl.isWifiAppEnabled(mContext) && mHotspotRadioControl.isRadioControlOn()) {
				if (!HotspotRadioControl.isWifiConnected(mContext, null)) {
					Hotspot.hotspotLog("HotspotService", "X-Radio: wifi AP disconnected");
					// store the time when wi-fi was enabled after
					// it was disabled
					if (mHotspotRadioControl.getWifiEnableConnectionPeriod() == -1L) {
						mHotspotRadioControl.setWifiEnableConnectionPeriod();
					}
				}
				// -1 means the scan counters are not initialised, so they are set up once and left
				// alone afterwards.
				if (mHotspotRadioControl.remainingRadioControlScans() == -1) {
					// -1 means values not initialized, so initialize them
					mHotspotRadioControl.initializeRadioControlScans();
				}
			}
			// This must stay after the status-1 check above, or the active session would never be
			// torn down.
			setCurrentStatus(6);
			
			if(isVpnPolicyEnabled())
				mVpnControllerPwf.vpnDisconnect();
  		} catch(Exception e) {
  			Hotspot.hotspotLogStackTrace("HotspotService", e);
  		}
	}
  	
	/**
	 * Handle network connect to WiFi
	 */
	private void handleNetworkConnectToWifi(WifiInfo inf) throws NullPointerException {
        // reset the scanning parameters since we are connected to WiFi
		mHotspotRadioControl.wifiConnected(mContext);
		mHotspotRadioControl.clearWifiEnableConnectionPeriod();
		if(mHotspotRadioControl.isRadioControlLocationHistoryEnabled()) {
            if(cvnDisabled()) {
                handleConnectionHistoryConnectionStateChange(inf, /* connecting= */ true);
            }
			// check whether the Wi-Fi radio should be disabled
			doWifiRadioDisableCheck();
			// dismiss the HND notification and any accompanying dialog
    		HND.getInstance().cancelHNDNotificationAndDialog();
		}
		SSID ssid = new SSID(inf);
        String hndSsid = HotspotHNDReport.getHndSsid(mContext);
        if(hndSsid != null && ssid.equals(hndSsid) ) {
			Hotspot.hotspotLog("HotspotService", "Found HND Network for Reporting - Incr HND SETTINGS_HND_CONNECTIONS count");
            HotspotHNDReport.incCounter(mContext, "hnd-connections");
        }
		ScanList sl = getScanList();
		SSID inserted = sl.insertedSsid();
		// A network this app inserted is removed once the device is on a different SSID. It is
		// left alone if it is the one now connected.
		if (inserted != null && !inserted.equals(ssid)) {
			Hotspot.hotspotLog("HotspotService", "handleNetworkConnectToWifi: Removing inserted network " + inserted.toString());
			removeNetwork(inserted, (boolean) inserted.secure());
		}
		
		Hotspot.hotspotLog("HotspotService", "current network entry - not in scanlist - process scan results");
		// Scan results are reprocessed only when the connected SSID/BSSID pair is missing from the
		// scan table.
		if (sl.entry(ssid, ssid.getBssid()) == null) {
			// current network is not in curator scan table, so re-scan
			Hotspot.hotspotLog("HotspotService", "Connected network not in scan table; updating now");
			doProcessScanResults();
		}

        // A switch is reported only for networks found neither in the profile database nor in the
        // carrier-preferred set.
        boolean isInCvn =
                isInProfileDbAlt(ssid, ssid.getBssid())
                || getInstance().isCarrierPreferred(ssid);

        if(!isInCvn) {
            mIntelligentNetworkManager.switchReporter().recordEvent(SwitchReporter.Switch.TO_WIFI, SwitchReporter.Reason.REMEMBERED_NETWORK);
        }

		// clear HND report network info
		HotspotHNDReport.clearNetwork(mContext);

		// cvn is disabled
		if(cvnDisabled()) 
		{
			
			// the connected network changed, so end the old session and start a new one
			if ((ssid.getBssid() != null && mCurrentBssid != null && !mCurrentBssid.equals(ssid.getBssid())) 
					|| (mCurrentSsid != null && !ssid.equals(mCurrentSsid)))
			{
				mSessionReporter.sessionEnded();
				mCurrentBssid = ssid.getBssid();
				mCurrentSsid = ssid.getString();
				boolean secure;
				try {
					secure = isCurrentConnectionSecure();
				} catch (SecurityUnknownException e) {
					secure = false;
					Hotspot.hotspotLog("HotspotService", "Failed to get security for current network");
				}
				// The start time is in whole seconds, for example 1,500,000,000,999 ms becomes
				// 1,500,000,000 s.
				mSessionReporter.updateSessionStartValues(System.currentTimeMillis()/1000L,
						new SSID(mCurrentSsid, mCurrentBssid, secure),
						secure, false, isMobile4G(mContext));
			}
		}

		// If event is for current Wi-Fi network, ignore event
		if (ssid.getBssid() != null && mCurrentBssid != null && mCurrentBssid.equals(ssid.getBssid()) 
				&& mCurrentSsid != null && ssid.equals(mCurrentSsid))
		{
			Hotspot.hotspotLog("HotspotService", "Ignoring connection event for current Wi-Fi network");
		} 
		else 
		{
			// The permanent blacklist is checked first. A temporarily blacklisted network gets
			// bypass set before its login, and a network with a null BSSID that is not blacklisted
			// starts no login.
			try {
				if (isInPermanentBlacklist(ssid)) {
					int icon = ResourceHelper.getId(mContext, "status_offline");
					String message = selectMessage("old_wifi_not_connected", "wifi_not_connected");
					postServiceNotification(message, icon, 0);
					Hotspot.hotspotLog("HotspotService", "Network State Change, Login, Permanent Blacklist");
					setCurrentNetwork(ssid.getString(), ssid.getBssid());
					setHotspotLogin("Permanent Blacklist");
				} else if (isInBlacklist(ssid, ssid.getBssid())) {
					setBypassBlacklist(true);
					setCurrentNetwork(ssid.getString(), ssid.getBssid());
					setHotspotLogin("Blacklist");
				} else if (ssid.getBssid() != null) {
					setCurrentNetwork(ssid.getString(), ssid.getBssid());
					setBypassBlacklist(false);
					Hotspot.hotspotLog("HotspotService", "conn event login - " + bypassBlacklist());
					setHotspotLogin("Connectivity Event");
				}
			} catch (Exception e) {
				Hotspot.hotspotLog("HotspotService", "Exception handling WiFi event: " + e.toString());
			}
		}
	}
	
	/**
	 * Handle network disconnect from WiFi 
	 */
	private void handleNetworkDisconnectFromWifi(WifiInfo inf) throws NullPointerException {
		Hotspot.hotspotLog("HotspotService", "WIFI NETWORK DISCONNECT");
		if (!HotspotRadioControl.isWifiConnected(mContext, null)) 
		{
			Hotspot.hotspotLog("HotspotService", "handleNetworkDisconnectFromWifi rescheduling scanning now");
			scheduleScanTask(true);
		}
		// A pending profile update task would target the network just left, so it is cancelled and
		// the login flag is reset.
		mHotspotScheduler.cancelScheduleItem("com.ixvirio.hotspot.HotspotProfileUpdateTask");
		mLoginRunning = false;
		passiveQosTest();
		HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();
		String message = selectMessage("old_wifi_not_connected", "wifi_not_connected");
		int icon = ResourceHelper.getId(mContext, "status_offline");
		postServiceNotification(message, icon, 0);
		hnm.hidePostLoginNotification();
		ScanList sl = getScanList();
		SSID inserted = sl.insertedSsid();
		// Compared with mCurrentSsid, which still holds the network just left. The inserted entry
		// is removed only if it was that network.
		if (inserted != null && inserted.equals(mCurrentSsid)) 
		{
			Hotspot.hotspotLog("HotspotService", "handleNetworkDisconnectFromWifi: removing inserted network " + inserted.toString());
			removeNetwork(inserted, (boolean)inserted.secure());
		}
		setCurrentNetwork(null, null);
		mHotspotQoE.resetQos();
		trimPreferredList(-1, true);
		if (mCurrentStatus == 1) 
		{
			mHotspot.hotspotDisconnect(false);
			mSessionReporter.sessionEnded();
		}
		setDisconnectOccurred();
		Intent i = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
		i.putExtra("status", 6);
		boolean manual = manualConnect();
		i.putExtra("manualconnect", manual);
		Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + manual);
		mContext.sendStickyBroadcast(i);
		Hotspot.hotspotLog("HotspotService", "No connectivity (cellular maybe reconnecting)");
		if (mWm.isWifiEnabled())
		{
			mHotspotScheduler.cancelScheduleItem("com.ixvirio.hotspot.HotspotConnectionHistory$LocationTask");
			if(HotspotRadioControl.isWifiAppEnabled(mContext) && mHotspotRadioControl.isRadioControlOn() && !HotspotRadioControl.isWifiConnected(mContext, null)) 
			{
				Hotspot.hotspotLog("HotspotService", "X-Radio: wifi AP disconnected");
				// store the time when wi-fi was enabled after
				// it was disabled
				if (mHotspotRadioControl.getWifiEnableConnectionPeriod() == -1L) 
					mHotspotRadioControl.setWifiEnableConnectionPeriod();
			}
			if (mHotspotRadioControl.remainingRadioControlScans() == -1)
				mHotspotRadioControl.initializeRadioControlScans();
		}
		setCurrentStatus(6);
	}
	
	/**
	 * Handle other network connect 
	 * Some network other than WiFi is connected
	 */
  	private void handleNetworkConnectOther(WifiInfo inf, int type) throws NullPointerException {
		Hotspot.hotspotLog("HotspotService", "handleNetworkConnectOther rescheduling scanning now");
		scheduleScanTask(true);
		// Scanning is rescheduled even when this returns early.
		if (HotspotConnectivityManager.getInstance().getState() != NetworkInfo.State.CONNECTED)
			return; // nothing to do until the network is connected
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = cm.getActiveNetworkInfo();
		// Status 7 is broadcast once, only when the active network has the given type and the
		// status is not already 7.
		if (active != null && active.getType() == type && mCurrentStatus != 7) 
		{
			Intent i = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
			i.putExtra("status", 7);
			setCurrentStatus(7);
			mContext.sendStickyBroadcast(i);
		}

		mSessionReporter.setMobile4G(isMobile4G(mContext));
		
		if(isVpnPolicyEnabled()) 
			mVpnControllerPwf.vpnDisconnect();

		Hotspot.hotspotLog("HotspotService", "Cellular network");
		// Wi-Fi session state is torn down only when Wi-Fi is not connected. The blacklist bypass
		// below is cleared in every case.
		if (!HotspotRadioControl.isWifiConnected(mContext, inf))
		{
			HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();

			String  message = selectMessage("old_wifi_not_connected", "wifi_not_connected");
			int icon = ResourceHelper.getId(mContext, "status_offline");
			postServiceNotification(message, icon, 0);

			hnm.hidePostLoginNotification();
			mHotspotQoE.resetQos();

			if (mCurrentStatus == 1) 
			{
				// We have an active session but no connectivity
				// so we need to terminate active session and report it ended
				mHotspot.hotspotDisconnect(false);
				mSessionReporter.sessionEnded();
			}
			setDisconnectOccurred();
			if (mCurrentSsid != null) 
			{
				ScanList sl = getScanList();
				SSID inserted = sl.insertedSsid();
				if (inserted != null && inserted.equals(mCurrentSsid)) 
				{
					Hotspot.hotspotLog("HotspotService", "handleNetworkConnectOther: Removing inserted network" + inserted.toString());
					removeNetwork(inserted, (boolean)inserted.secure());
				}
			}
			setCurrentNetwork(null, null);
		}
		setBypassBlacklist(false);
		Hotspot.allowRegistation();
  	}

  	/**
  	 * Get the Network object for the active WiFi connection
  	 * This is needed for Lollipop and later for circumstances where we are connected 
  	 * to the radio but the network is still "restricted" due to captive portal, 
  	 * in this case there is no default bearer and we need a specific network object 
  	 * to use for connections to the captive portal
  	 */
  	@SuppressLint("NewApi")
  	private Network getWiFiNetwork(ConnectivityManager cm) 
  	{
  		Network network = null;
  		// One callback is kept across calls. It is dropped only when setDefaultBearer clears the
  		// default, so the next call then builds a fresh one.
  		if (mNetworkCallback == null)
  		{
  			Hotspot.hotspotLog("HotspotService", "getWiFiNetwork: Creating callback");
  			try {
  				mNetworkCallback = new NetCallback();
  			} 
  			catch(Exception e)
  			{
  				Hotspot.hotspotLog("HotspotService", 6, "Failed oto creat Network callback");
  				Hotspot.hotspotLogStackTrace("HotspotService", e);
  				return network;
  			}
  		}
  		else
  			Hotspot.hotspotLog("HotspotService", "getWiFiNetwork: Re-using old callback");
  		// SDK_INT > 20 is the same test as >= 21, the level where NetworkRequest and
  		// requestNetwork exist.
  		if (Build.VERSION.SDK_INT > 20) {
  			NetworkRequest request = new NetworkRequest.Builder().
  				addTransportType(NetworkCapabilities.TRANSPORT_WIFI).
  				build();
  			cm.requestNetwork(request, mNetworkCallback);
  		}
  		try {
  			// Waits on the callback for a Network. An interrupt is logged and whatever network()
  			// holds is still returned, and the caller treats null as failure.
  			mNetworkCallback.block();
  		} catch (InterruptedException e) {
   			Hotspot.hotspotLog("HotspotService", "Interrupted waiting for Network object");
		}
  		network = mNetworkCallback.network();
  		return network;
  	}
  	
  	@SuppressLint("NewApi")
	private Network getDefaultBearer()
  	{
  		Network bearer = null;
  		if (Build.VERSION.SDK_INT > 20) {
  			bearer = ConnectivityManager.getProcessDefaultNetwork();
  		}
  		return bearer;
  	}
  	
  	@SuppressLint("NewApi")
	private boolean setDefaultBearer(ConnectivityManager cm, Network net)
  	{
  		boolean result = false;
  		// Below API 21 this always reports false. With a null net and no default set, nothing
  		// changes and the result is true.
  		if (Build.VERSION.SDK_INT < 21) return result;
  		result = true;
  		if (net != null) {
  			result = ConnectivityManager.setProcessDefaultNetwork(net);
  			if (result) Hotspot.hotspotLog("HotspotService", "Set default bearer to " + net.toString());
  			else Hotspot.hotspotLog("HotspotService", "Failed to set default bearer to " + net.toString());
  		} else if (ConnectivityManager.getProcessDefaultNetwork() != null) {
  			result = ConnectivityManager.setProcessDefaultNetwork(null);
  			if (result) Hotspot.hotspotLog("HotspotService", "Cleared default bearer");
  			else Hotspot.hotspotLog("HotspotService", "Failed to clear default bearer");
  			cm.unregisterNetworkCallback(mNetworkCallback);
  			mNetworkCallback = null;
  		} else Hotspot.hotspotLog("HotspotService", "No default bearer set; ignoring");
  		return result;
  	}
  	
    
	/**
	 * Handle notification that there has been a change to the network 
	 */
  	private void handleNetworkStateChange() {
  		try {
  			if (android.os.Build.VERSION.SDK_INT >= 21) {
  				/* Lollipop and later */
  				Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: @start of lollipop stuff ");
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo.DetailedState state;
                boolean portal = false;
				// A captive portal shows up as this broadcast reporting CONNECTED while the Wi-Fi
				// NetworkInfo still reports DISCONNECTED. Only that pairing sets portal.
				if (mNetworkStateChangeInfo != null) {
					Hotspot.hotspotLog("HotspotService", "mNetworkStateChangeInfo = " + mNetworkStateChangeInfo.toString());
					state = mNetworkStateChangeInfo.getDetailedState();
					NetworkInfo.DetailedState wifiState = wifi.getDetailedState();
                    if(wifiState.equals(NetworkInfo.DetailedState.DISCONNECTED) &&
                       state.equals(NetworkInfo.DetailedState.CONNECTED)) {
                        // handle case when capative portal exists
                        portal = true;
                    }
				} else {
					Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: mNetworkStateChangeInfo is null - getting from wifi info ");
					state = wifi.getDetailedState();
				}
				WifiInfo wi;
                Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: Found WiFi in state: " + state.toString() + "; portal = " + portal);
				boolean wifiConnected = true;
				if (state.equals(NetworkInfo.DetailedState.CONNECTED)) {
					Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: Handling WiFi connected");
					if (portal) {
                        // the WiFi Network is connected, but is restricted due to captive portal
                        // to use it we need a Network object
						Network wifiNet = getWiFiNetwork(cm);
						// Without a Network object the portal cannot be reached, so the connection
						// is blacklisted and handling stops before handleNetworkConnectToWifi
						// runs.
						if (wifiNet == null) {
							Hotspot.hotspotLog("HotspotService", "Failed to get Network object; blacklisting");
							blacklistCurrentConnection(false);
							return;
						}
						setDefaultBearer(cm, wifiNet);
					}
					wi = mWm.getConnectionInfo();
					handleNetworkConnectToWifi(wi);
					Hotspot.allowRegistation();
				} else if (state.equals(NetworkInfo.DetailedState.CONNECTING)) {
					Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: WiFi is connecting");
				} else if (state.equals(NetworkInfo.DetailedState.DISCONNECTED)) {
					wifiConnected = false;
					// While a mobile state change is flagged, the Wi-Fi disconnect handling and
					// bearer clearing are skipped. The flag is cleared right after either way, so
					// it suppresses one pass only.
					if (!mMobileStateChange.get()) {
						Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: Handling WiFi disconnected");
						wi = mWm.getConnectionInfo();
						handleNetworkDisconnectFromWifi(wi);
						mNetworkStateChangeInfo = null;
						// clear default bearer
						setDefaultBearer(cm, null);
					}
				}
				mMobileStateChange.set(false);
				// Only DISCONNECTED clears wifiConnected. A CONNECTING state therefore also skips
				// the mobile check below.
				if (!wifiConnected) {
					if (mobile.isConnected()) {
						Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: Handling connected mobile network");
						wi = mWm.getConnectionInfo();
						handleNetworkConnectOther(wi, ConnectivityManager.TYPE_MOBILE);
					} else {
						Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: Ignoring disconnected mobile network");
					}
				} else {
					Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: ignoring mobile state (wifi connected)");
				}
  			} else {
				/* Pre-lollipop */
  				boolean connected = HotspotConnectivityManager.getInstance().isConnected();
  				Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: mNoConnectivity=" + !connected + " mNetworkInfo=" 
  						+ HotspotConnectivityManager.getInstance().getInfoAsString());
  				// Only the pre-Lollipop path checks autoConnectEnabled. The path above does not.
  				if (!autoConnectEnabled()) {
  					Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: curator is disabled, returning");
  					return;
  				}
  				if (!connected) {
  					handleNetworkNotConnected();
  				} else {
  					WifiInfo inf = mWm.getConnectionInfo();
  					if (HotspotConnectivityManager.getInstance().getType() == ConnectivityManager.TYPE_WIFI) {
  						if(HotspotConnectivityManager.getInstance().getState() == NetworkInfo.State.CONNECTED && 
								HotspotRadioControl.isWifiConnected(mContext, inf)) {
  							handleNetworkConnectToWifi(inf);
  						} else if (HotspotConnectivityManager.getInstance().getState() == NetworkInfo.State.DISCONNECTED) {
							handleNetworkDisconnectFromWifi(inf);
						}
  						Hotspot.allowRegistation();
  					} else {
  						int type = HotspotConnectivityManager.getInstance().getType();
						// these connection types are not handled as another network
						if(type != ConnectivityManager.TYPE_MOBILE_SUPL && type != ConnectivityManager.TYPE_MOBILE_HIPRI
								&& type != ConnectivityManager.TYPE_BLUETOOTH && type != ConnectivityManager.TYPE_DUMMY
								&& type != ConnectivityManager.TYPE_ETHERNET) {
							handleNetworkConnectOther(inf, type);
					    }
  					}
  				}
			}
  		} catch (Exception e) {
  			Hotspot.hotspotLog("HotspotService", "Exception in handleNetworkStateChange: " + e.toString());
  			Hotspot.hotspotLogStackTrace("HotspotService", e);
  		}
	}

}
