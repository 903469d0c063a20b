package com.ixvirio.hotspot;
import android.app.Service;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {

	private static Context mContext = null;
	private int EWFN_CPID;
	private Hotspot			mHotspot = null;
	private WiFiManager		mWm = null;
	private AtomicBoolean	mProfileUpdateRunning = new AtomicBoolean(false);
	private AtomicInteger	mOutstandingThreads = new AtomicInteger(0);
	
	private String mCurrentSsid = null;
	private String mCurrentBssid = null;
	
	private boolean mEvalModeAvailable = false;

    private HotspotPolicy mHotspotPolicy = null;

    private boolean isVpnNetworkAllowed(SSID ssid, String bssid) throws SecurityUnknownException {
        String networkTypeStr = getVpnPolicyNetworkType();
        Hotspot.hotspotLog("HotspotService", "networkTypeStr = " + networkTypeStr);
        
        boolean allow = false;        
        // The recognised policy values are "all", "cvn", "open" and "open-or-cvn". Any other value
        // denies.
        if (networkTypeStr.equals("all")) {
            allow = true;
        } else if (networkTypeStr.equals("cvn") && isInProfileDbAlt(ssid, bssid)) {
            allow = true;
        } else if (networkTypeStr.equals("open") && !isSecure(ssid, bssid)) {
            allow = true;
        } else if (networkTypeStr.equals("open-or-cvn")) {
            if (!isSecure(ssid, bssid) || (isInProfileDbAlt(ssid, bssid))) {
                allow = true;
            }
        }
        return allow;
    }
    
    private boolean isVpnPolicyEnabled() {
        return mHotspotPolicy.getValueBoolean("safetynet-enabled");
    }
    
	/** Check to see if EvalMode classes are available. */
	public boolean isEvalModeSupported() {
		boolean available = false;
		
		try {
			// Only the presence of this class is probed. Any failure to load it means no eval
			// mode.
			Class.forName("com.ixvirio.EvalContentProvider.EvalMsgType");
			available = true;
		} catch (Exception e) {
			//An exception here means the EvalMode classes are missing,
			//so this is not an eval client.
			Hotspot.hotspotLog("HotspotService", "This client does not support EvalMode.");
		} 
		
		return available;
	}

	/**
	 * Checks to make sure that eval mode is available, and policy is correct.
	 * 
	 * @return <code>true<code> if eval mode in on, <code>false<code> otherwise.
	 */
	public boolean isEvalModeEnabled() {
		// Eval mode needs the classes present, the policy flag set and the global terms accepted.
		boolean eulaAccept = getGlobalTCAccepted();
		return mEvalModeAvailable &&
			   (mHotspotPolicy.getValueBoolean("eval-mode-on")) &&
			   (eulaAccept);
	}
	
	private String getVpnPolicyNetworkType() {
	    return mHotspotPolicy.getValueString("safetynet-network-type");
	}

	public int getEWFNCPID() {
		return EWFN_CPID;
	}

	public boolean isInProfileDb(String ssid, String bssid) throws SecurityUnknownException {
		Hotspot.hotspotLog("HotspotService", "Warning: Calling isInProfileDb(String,String) with string SSID");

		// A string SSID also passes when it is carrier preferred.
		return isInProfileDb(new SSID(ssid), bssid) ||
			   getInstance().isCarrierPreferred(ssid);
	}

	/**
	 * Whether the SSID with the given security is in the profile database
	 * or carrier preferred.
	 * 
	 * @param ssid the SSID
	 * @param secure the network security
	 */
	public final boolean isInCvn(SSID ssid, boolean secure) {
		boolean rc = false;

		// Invalid SSIDs and any exception answer false.
		if (ssid.isValid()) {
			try {
				if (getInstance().isInProfileDb(ssid, secure) ||
					getInstance().isCarrierPreferred(ssid)) {
					rc = true;
				}
			} catch (Exception e) {
			}
		}

		return rc;
	}

	public boolean isInProfileDb(SSID ssid) throws SecurityUnknownException {
		// Uses the SSID's stored security when known. Otherwise security is derived from its
		// BSSID.
		if (!ssid.isValid()) {
			return false;
		} else if (ssid.secure() != null) {
			return isInProfileDb(ssid, ssid.secure().booleanValue());
		}
		return isInProfileDb(ssid, ssid.getBssid());
	}

	public boolean isInProfileDb(SSID ssid, String bssid) throws SecurityUnknownException {
		boolean result;
	  	if (!ssid.isValid()) {
			result = false;
		}
		else {
	  		// A SecurityUnknownException from here propagates to the caller.
	  		boolean secure = isSecure(ssid, bssid);
	  		if (isInProfileDb(ssid, secure)) {
	  			result = true;
	  		}
	  		else {
	    		result = getInstance().isCarrierPreferred(ssid);
	  		}
		}
    	return result;
  	}
	
	private boolean isInProfileDb(String hexSsid) {
		// A bare hex SSID is looked up as an open network.
		return isInProfileDb(hexSsid, false);
	}

	/**
	 * Check with EWFN whether this SSID/security is preferred for auto-connect.
	 * 
	 * @return true if this is preferred for auto-connect (note that it may or may not
	 * actually be configured on the phone.  false otherwise
	 */
	boolean isInProfileDb(String hexSsid, boolean secure) {
		Hotspot.hotspotLog("HotspotService", "Warning: isInProfileDb(String,boolean) called with String ssid");
		return isInProfileDb(new SSID(hexSsid), secure);
	}
	/**
	 * Check with EWFN whether this SSID/security is preferred for auto-connect.
	 * 
	 * @return true if this is preferred for auto-connect (note that it may or may not
	 * actually be configured on the phone.  false otherwise
	 */
	private boolean isInProfileDb(SSID ssid, boolean secure) {
		// A profile counts by these rules, in order: no profile is false; with the network enabled
		// any profile is true; a profile carrying EWFN_CPID is false; any other nonzero cpid is
		// true; cpid 0 is true only when the database is external. Any exception leaves false.
		boolean result = false;

		if (ssid.isValid()) {
			// While a profile update runs, the database is not opened and every lookup answers
			// false.
			if (mProfileUpdateRunning.get()) {
				Hotspot.hotspotLog("HotspotService", "profile database is unavailable");
			}
			else {
				HotspotDB db = openHotspotDB();
				if (db != null) {
					try {
						HotspotProfile prof = getProfile(db, ssid, secure);
						if (prof == null) {
							result = false;
						}
						else if (mHotspot.hotspotEasywifiNetworkIsEnabled()) {
							result = true;
						}
						else if (prof.cpid == EWFN_CPID) {
							result = false;
						}
						else if (prof.cpid != 0) {
							result = true;
						}
						else if (db.usingExternal()) {
							result = true;
						}
					} catch (Exception e) {
						Hotspot.hotspotLog("HotspotService", "isInProfileDb(" + ssid.toString() + ", " + secure + "): " + e);
					} finally {
						// Closed in finally so the database is released on every path, including
						// exceptions from getProfile.
						db.dbClose();
					}
				}
			}
		}
		return result;
	}
	private void reconnect() {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				try {
					Hotspot.hotspotLog("HotspotService", "Issuing WifiManager reconnect call");
					mWm.reconnect();
				} catch (Exception e) {
					Hotspot.hotspotLog("HotspotService", "Exception issuing reconnect: " + e.toString());
				} finally {
					// Cancelling the per-call Timer ends its background thread after its single
					// run.
					timer.cancel();
		
			        // Decremented in finally so it balances the increment even when reconnect
			        // throws. Waiters are signalled only after the count drops.
			        mOutstandingThreads.decrementAndGet();
			        signalWaitObject();
				}
			}
		}, 1000L);
        // Counts the pending reconnect. The task runs 1000 ms later and decrements it.
        mOutstandingThreads.incrementAndGet();
	}
	
	public void addToBlacklist(String ssid, String bssid) {
		Hotspot.hotspotLog ("HotspotService", "Warning: deprecated addToBlacklist(String,String) called");
		addToBlacklist(new SSID(ssid), bssid);
	}
	
	public void addToBlacklist(SSID ssid, String bssid) {
		// Invalid SSIDs and passive mode leave both the blacklist and the configured networks
		// untouched.
		if (!ssid.isValid() || passiveMode()) {
			Hotspot.hotspotLog("HotspotService", 4, "Not blacklisting "+ ssid);
			return;
		}
		// Unknown security or a missing BSSID falls back to open.
		boolean secure = false;
		if (bssid != null) {
			try {
				secure = isSecure(ssid, bssid);
			} catch (SecurityUnknownException e) {
				Hotspot.hotspotLog("HotspotService", "Unable to determine security for addToBlacklist, assuming open");
			}
		} else {
			Hotspot.hotspotLog("HotspotService", "No BSSID provided, assuming SSID blacklist is for open");
		}
		ssid.setSecurity(secure);
		ScanList sl = getScanList();
		try {
			Hotspot.hotspotLog("HotspotService", "addToBlacklist " + ssid.toString() + " " + bssid);
			String hexSSID = ssid.getString();
			// A permanently blacklisted network skips the temporary blacklist but still falls
			// through to removal.
			if ((isInPermanentBlacklist(ssid)) || (isInPermanentBlacklist(ssid, bssid))) {
				Hotspot.hotspotLog("HotspotService", "addToBlacklist for permanently blacklisted ssid, continue removal");
			} else if (!manualConnect() && (isInProfileDb(hexSSID, secure) || isCarrierPreferred(hexSSID))) {
			    sl.setBlacklisted(ssid, bssid);
				Hotspot.hotspotLog("HotspotService", "addToBlacklist: after sl.setBlacklisted");
			} else {
				if (secure) {
					Hotspot.hotspotLog("HotspotService", "Not blacklisting network");
				}
				if (manualConnect()) {
					Hotspot.hotspotLog("HotspotService", "Not blacklisting: manual connection requested");
				}
				return;
			}
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "addToBlacklist: exception: " + e.toString());
		}
		// An exception in the checks above still reaches removal.
		removeNetwork(ssid, secure);
		
		// Eval mode is notified only after the network has been removed.
		if (isEvalModeEnabled()) {
        	Hotspot.hotspotLog("HotspotService", "adding BLACKLISTING_HS to eval mode");
        	EvalModeManager.processFeatureAction("BLACKLISTING_HS", ssid, mContext);
        }
	}
	
	private int getSecurity(WifiConfiguration config) {
		// Returns 4 for WPA-PSK, 2 for EAP or 802.1X, 1 for a WEP key in slot 0 and 0 otherwise.
		// Callers treat any value above 0 as secure.
		int security = 1;
		
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
			security = 4;
		} else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
			security = 2;
		} else {
			security = (config.wepKeys[0] != null) ? 1 : 0;
		}
		
		return security;
	}
	
	private boolean isSecureFromSystemService() throws SecurityUnknownException {
		return isSecureFromSystemService(null);
	}
	
	private boolean isSecureFromSystemService(String ssidString) throws SecurityUnknownException {
		try {
			Hotspot.hotspotLog("HotspotService", "Trying to get current network from System Service WiFi manager");
			Object o = getSystemService(WIFI_SERVICE);
			if (o != null && o instanceof WifiManager) {
				WifiManager wm = (WifiManager) o;
				// A null argument means the currently connected network.
				String ssid = ssidString != null ? ssidString : wm.getConnectionInfo().getSSID();
				Hotspot.hotspotLog("HotspotService", "Searching for ssid " + ssid);
				List<WifiConfiguration> netList = wm.getConfiguredNetworks();
				if (netList != null) {
				    // Configured networks are consulted before scan results, and the first exact
				    // SSID match decides.
				    for (WifiConfiguration wc : netList) {
				    	if (wc.SSID.compareTo(ssid) == 0) {
				    		final String[] SEC = new String[] { "NONE", "WEP", "EAP", "PSK" };
				    		int currentSecurity = getSecurity(wc);
				    		Hotspot.hotspotLog("HotspotService", "The ssid " + ssid + 
				    			    " is in network list " + 
				    				" -  security =" + ((currentSecurity > 0 && currentSecurity < 4) ? SEC[currentSecurity] : SEC[0]));
				    		return (currentSecurity > 0);
				    	}
				    }
				}
				
				List<ScanResult> scList = wm.getScanResults();
				if (scList != null) {
					for(ScanResult sr : scList) {
						Hotspot.hotspotLog("HotspotService", "scan list ssid '" + sr.SSID + "'");
						
						if (sr.SSID.compareTo(ssid) == 0) {
							try {
								Hotspot.hotspotLog("HotspotService", sr.capabilities);
								// Checked in the order PSK, EAP, WEP. Any other capability string
								// counts as open.
								if (sr.capabilities.contains("PSK")) {
									Hotspot.hotspotLogExt("HotspotService", (sr.SSID + " is secure - WPA[2]/PSK"));
									return true;
								}
								else if (sr.capabilities.contains("EAP")) {
									Hotspot.hotspotLogExt("HotspotService", (sr.SSID + " is secure - EAP"));
									return true;								
								}
								else if (sr.capabilities.contains("WEP")) {
									Hotspot.hotspotLogExt("HotspotService", (sr.SSID + " is secure - WEP"));
									return true;
								}
								else {
									Hotspot.hotspotLogExt("HotspotService", ("Insecure"));
									return false;
								}
							}
							finally {
								// This runs on every return inside the try, so a matching scan
								// result always refreshes the scan list with this scan before the
								// answer is given.
								ScanList sl = getScanList();
								sl.update(scList);
							}
						}
					}
				}
				Hotspot.hotspotLog("HotspotService", "The ssid '" + ssid + "' not in list");	
			}
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}
		// Reached when the SSID is neither configured nor scanned, or when any step threw.
		throw new SecurityUnknownException();
	}
	
	/** Returns true if the currently connected Wifi network is secured */
	public boolean isCurrentConnectionSecure() throws SecurityUnknownException {
		boolean result = false;
		Hotspot.hotspotLog("HotspotService", "verifying if current connection is secure");
		if (mCurrentSsid != null) {
			SSID current = new SSID(mCurrentSsid);
			// Carrier-preferred networks are reported open without looking at scan data.
			if (isCarrierPreferred(current)) {
			    Hotspot.hotspotLog("HotspotService", 4, "Carrier Preferred - assumed open");
			} else {
				// Security cannot be looked up without a BSSID.
				if (mCurrentSsid == null || mCurrentBssid == null)
					throw new SecurityUnknownException();
				
				ScanList sl = getScanList();
				// The scan list is tried first, then the configured network marked CURRENT, then
				// the system service.
				ScanEntry se = sl.entry(new SSID(mCurrentSsid, mCurrentBssid), mCurrentBssid);
				if (se != null) {
					result = se.isSecure();
				}
				else {
					List<WifiConfiguration> nets = mWm.getConfiguredNetworks();				
					// When the configured list is null, nothing more is tried and false is
					// returned.
					if (nets != null) {
						for (WifiConfiguration cfg : nets) {
							if ((cfg != null) && (cfg.SSID != null) && (cfg.status == WifiConfiguration.Status.CURRENT)) {
								return isSecureConfiguration(cfg);
							}
						}
						Hotspot.hotspotLog("HotspotService", "Failed to discover whether current connection secure");
						result = isSecureFromSystemService();
					}
				}
			}
		}
		return result;
	}

	/**
	 * This code trims the preferredNetworkList so that only the minimum
	 * number of profiles suitable for any possible ssid/bssid is present.
	 * In reality, it just deletes open networks that are in the profile
	 * database and are not carrier preferred.
	 * @param maxNetworkCount Trims the preferred network list if current number of
	 *         entries is greater than this number. If -1 is passed then
	 *         preferred network list will be trimmed regardless of the size.
	 * @param removeCurrent whether the current network may be removed in passive
	 *         or CVN-disabled mode
	 */
	public void trimPreferredList(int maxNetworkCount, boolean removeCurrent) {
		List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
		
		if (nets != null) {						
			// -1 trims regardless of size. Otherwise only lists larger than maxNetworkCount are
			// trimmed.
			if ((maxNetworkCount == -1) || (nets.size() > maxNetworkCount)) {
				Hotspot.hotspotLog("HotspotService", "trimPreferredList: " + 
						 nets.size() + " entries");
			    
			    for (WifiConfiguration cfg : nets) {
			    	if ((cfg != null) && (cfg.SSID != null)) {
			    		// Only open networks that are in the profile database and not carrier
			    		// preferred are removed.
			    		if (!isSecureConfiguration(cfg) &&
			    			(isInProfileDb(HotspotUtil.hexSSID(cfg.SSID)) && !isCarrierPreferred(HotspotUtil.hexSSID(cfg.SSID)))) {			    		
			    			// The connected network is kept unless the caller allows removal and
			    			// the service is passive or CVN is disabled.
			    			if (cfg.status == WifiConfiguration.Status.CURRENT) {
			    				if (removeCurrent && (passiveMode() || cvnDisabled())) {
			    					removeNetwork(cfg);
			    				}
			    			} else {
				    			removeNetwork(cfg);
			    			}
			    		}
			    	}
			    }
			}
		}
	}

	public boolean isCarrierPreferred(String ssid) {
		Hotspot.hotspotLog("HotspotService", "Warning: isCarrierPreferred called with String ssid");
		return isCarrierPreferred(new SSID(ssid));
	}
	
	public boolean isCarrierPreferred(SSID ssid) {
		boolean result = false;
		String carrierPreferred = mHotspotPolicy.getValueString("preferred-partners-networks");
	
		if (carrierPreferred != null && carrierPreferred.trim().length() != 0) {
			// The policy value is a comma list with each entry trimmed, so " a, b " yields "a" and
			// "b". An empty or missing value matches nothing.
			String[] ssids = carrierPreferred.trim().split(",");
			for (int i = 0; i < ssids.length; i++) {
				if (ssid.equals(ssids[i].trim())) {
					result = true;
					break;
				}
			}
		}

		return result;
	}
	
	private static boolean isSecureConfiguration(WifiConfiguration cfg) {
		// Secure unless open key management is allowed. Even then, a pre-shared key or any WEP key
		// makes it secure.
		boolean result = true;

		if (cfg.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
			result = cfg.preSharedKey != null;

			for (String key : cfg.wepKeys) {
				if (key != null) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	public void removeCurrentNetwork() {
		WifiInfo wi = mWm.getConnectionInfo();
		if (wi != null) {
			Hotspot.hotspotLog("HotspotService", "Removed network netId = " + wi.getNetworkId() + " ssid = " + wi.getSSID());
			mWm.removeNetwork(wi.getNetworkId());
			// The reconnect fires 1000 ms later, after the network has been removed.
			reconnect();
			getScanList().clearInserted();
		}
	}
	
	public void removeNetwork(SSID ssid) {
		if (ssid != null) {
			// Unknown security is treated as open.
			Boolean secure = ssid.secure();
			if (secure != null) {
				boolean secured = secure.booleanValue();
				removeNetwork(ssid, secured);
			} else {
				Hotspot.hotspotLog("HotspotService", "Warning: removing network without security (assuming open)");
				removeNetwork(ssid, false);
			}
		}
	}

	public void removeNetwork(SSID ssid, boolean secure) {
		removeNetwork(ssid, secure, false);
	}
	public void removeNetwork(SSID ssid, boolean secure, boolean wildcard) {
		if (ssid != null) {
			List<WifiConfiguration> nets = mWm.getConfiguredNetworks();			
			if (nets == null) {
				Hotspot.hotspotLog("HotspotService", "removeNetwork: No configured nets!?");
			} else {
				// A reconnect is scheduled only when the given SSID and security match the current
				// connection.
				boolean needReconnect = false;
				WifiInfo mWifiInfo = mWm.getConnectionInfo();
				if(HotspotRadioControl.isWifiConnected(mContext, mWifiInfo)) {
		        	SSID connSSID = new SSID(mWifiInfo);
		        	
		            // With an empty connected SSID the method returns before removing anything.
		            if(connSSID == null || connSSID.length() == 0){
		                return;
		            }
		            
		            String connBSSID = mWifiInfo.getBSSID();
		            // Colons are stripped before the security lookup, so "aa:bb:cc:dd:ee:ff"
		            // becomes "aabbccddeeff".
		            connBSSID = connBSSID.replaceAll(":", "");
					try {
						if(ssid.equals(connSSID) && secure == isSecure(connSSID, connBSSID)) {
							Hotspot.hotspotLog("HotspotService", "Disconnecting in removeNetwork");
							needReconnect = true;
						}
					} catch (SecurityUnknownException e) {
						Hotspot.hotspotLog("HotspotService", "SecurityUnknownException in removeNetwork");
					}
				}
				
				for (WifiConfiguration cfg : nets) {
					if ((cfg != null) && (cfg.SSID != null)) {
						String ssid_str = HotspotUtil.hexSSID(cfg.SSID);
						// Wildcard mode matches any configured hex SSID that starts with the given
						// one. Both modes also require the same security.
						if (wildcard) {
							if (ssid_str.startsWith(ssid.getString()) && secure == isSecureConfiguration(cfg)) {
								removeNetwork(cfg);
								Hotspot.hotspotLog("HotspotService", "wildcard: removeNetwork(" + ssid_str + ")");
							}							
						} else {
							if ((ssid.equals(ssid_str)) && secure == isSecureConfiguration(cfg)) {
								removeNetwork(cfg);
								Hotspot.hotspotLog("HotspotService", "removeNetwork(" + ssid.toString() + ")");
							}
						}
					}
				}
				// If the removed SSID is the inserted one, it is cleared from the scan list.
				ScanList sl = getScanList();
				SSID inserted = sl.insertedSsid();
				if (inserted != null && inserted.equals(ssid)) {
					sl.clearInserted();
				}
				if (needReconnect) {
					Hotspot.hotspotLog("HotspotService", String.format("removeNetwork: reconnecting"));
					reconnect();
				}
			}
		}
	}
	
	private void reapplyBlacklist() {
		SSID ssid = null;
		String bssid = null;
		boolean disconnected = false;
		// The connection is read before taking the lock, and the reconnect is scheduled after the
		// lock is released.
		WifiInfo mWifiInfo = mWm.getConnectionInfo();
		
    	if (HotspotRadioControl.isWifiConnected(mContext, mWifiInfo)) {
    		bssid = mWifiInfo.getBSSID();
    		ssid = new SSID(mWifiInfo);
    	}
    	
    	synchronized (this) {
    		List<ScanEntry> scanlist = getFilteredScanResults();
    		if (scanlist == null) {
    			return;
    		}
    		
    		for (ScanEntry res : scanlist) {
    			if (res != null && res.ssid != null && isInBlacklist(res.ssid, res.bssid)) {
            		Hotspot.hotspotLog("HotspotService", " reapplyBlacklist disabling " + res.ssid.toString());
            		// Blacklisted entries are always removed as open networks.
            		removeNetwork(res.ssid, false);
                
            		Hotspot.hotspotLog("HotspotService", "Removed network: " + res.ssid.toString() + 
            				" secure: " + false +
            				" QoE: " + HotspotQoE.getCurrentQosScore("wifi"));
                
            		// A reconnect is triggered only when the removed entry is the current
            		// connection by both SSID and BSSID.
            		if (ssid != null && bssid != null && bssid.equals(res.bssid) && ssid.equals(res.ssid)) {
            			Hotspot.hotspotLog("HotspotService", "disconnect from blacklisted network");
            			disconnected = true;
            		}
    			}
    		}
    	}
		if (disconnected) {
			reconnect();
		}
	}
	public void deleteFromBlacklist(String ssid, String bssid) {
		try {
			deleteFromBlacklist(new SSID(ssid), bssid);
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "Exception in deleteFromBlacklist(String,String): " + e.toString());
		}
	}
	public void deleteFromBlacklist(SSID ssid) {
		try {
			getScanList().clearBlacklist(ssid, ssid.getBssid());
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "Exception in deleteFromBlacklist(SSID): " + e.toString());
		}
	}
	public void deleteFromBlacklist(SSID ssid, String bssid) {
		try {
			// A null BSSID falls back to the one carried by the SSID.
			if (bssid == null) {
				bssid = ssid.getBssid();
			}
			getScanList().clearBlacklist(ssid, bssid);
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "Exception in deleteFromBlacklist(SSID,String): " + e.toString());
		}
	}
	public boolean isInBlacklist(SSID ssid) {
		boolean result = false;
		// Any exception, including one from a null SSID, answers false.
		try {
			result = getScanList().isBlacklisted(ssid, ssid.getBssid());
		} catch (@SuppressWarnings("unused") Exception e) {
		}
		return result;
	}
	public boolean isInBlacklist(String ssid, String bssid) {
		boolean result = false;
		try {
			result = getScanList().isBlacklisted(new SSID(ssid), bssid);
		} catch (@SuppressWarnings("unused") Exception e) {
		}
		return result;
	}
	public boolean isInBlacklist(SSID ssid, String bssid) {
		boolean result = false;
		try {
			result = getScanList().isBlacklisted(ssid, bssid);
		} catch (@SuppressWarnings("unused") Exception e) {
		}
		return result;
	}
	public boolean isInPermanentBlacklist(String ssid, String bssid) {
		boolean result = false;
		try {
			result = getScanList().isPermanentlyBlacklisted(new SSID(ssid), bssid);
		} catch (Exception e) {
		}
		return result;
	}
}
