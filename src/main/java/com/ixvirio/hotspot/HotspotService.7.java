package com.ixvirio.hotspot;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {
	
	
	private static Context mContext = null;

	private HotspotSessionReporter mSessionReporter;

	
	private Hotspot mHotspot = null;

	private HotspotConnectionHistory mHotspotConnectionHistory = null;

	
	private HotspotScheduler mHotspotScheduler = null;

	
	private HotspotRadioControl mHotspotRadioControl = null;


	private WiFiManager mWm = null;
	

	private LocationManager mLm = null;

	private Timer mLocTimer = null;


	private Location mLastFix = null;

	
	private AtomicBoolean mProfileUpdateRunning = new AtomicBoolean(false);

	private HotspotQoE mHotspotQoE = null;
	
	private AtomicInteger mOutstandingThreads = new AtomicInteger(0);

	
	private String mCurrentSsid = null;
	private String mCurrentBssid = null;
	

	private Timer mAliveCheckTimer = null;
	private Thread mAliveCheckThread = null;
	private Thread mReportThread = null;

	private AnalyticsReporter mAnalyticsReporter = null;

	
	
	/*
	 * reference to the current policy object
	 */
	private HotspotPolicy mHotspotPolicy = null;
	
			
	private HashMap<String,String> mAliveCheckHeaders = null;


	private LocationListener mLocListener;
	
	private boolean doHotspotLogout()
    {
		try
        {
			Hotspot.hotspotLog("HotspotService", "doHotspotLogout");

			
			if ( mHotspot.hotspotCanLogout() ) {
				mHotspot.hotspotLogout(mWm.getConnectionInfo());
				return true;
			}
        } catch ( Exception e ) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }

		return false;
    }


	
	private void buildLocationReport(List<ScanEntry> results ) {
		
		
		
		if ( results != null ) {
			SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
				
			// Reporting is on unless "report-locations" is set false. The fix must carry an
			// accuracy within the policy's "gps-min-accuracy" limit; Location accuracy is in
			// metres.
			if ( sp.getBoolean("report-locations", true) &&
				 mLastFix.hasAccuracy() && 
				 (mLastFix.getAccuracy() <= mHotspotPolicy.getValueInteger("gps-min-accuracy")) ) {

				String scanlist = "";

				// Once a fix is good enough, location updates stop and the location timer is
				// cancelled. The outstanding-thread count drops by one because that timer will no
				// longer run.
				mLm.removeUpdates(mLocListener);

				if ( mLocTimer != null ) {
					try {
						mLocTimer.cancel();
						mOutstandingThreads.decrementAndGet();
					} catch ( Exception e ) {
						Hotspot.hotspotLog("HotspotService", "Exception canceling location timer: " + e.toString());
					}
					mLocTimer = null;
				}

				int numResults = results.size();
				

				for ( int i = 0; i < numResults; i++ ) {
					
					ScanEntry r = results.get(i);
					int secure = 0;
					// Entries are joined with ":" and the last gets no separator. For example, two
					// entries give "a,b,-60,1:c,d,-70,0".
					boolean lastone = ((i + 1)== numResults);
					String last = ":";
					if ( lastone ) last = "";
					
					if ( HotspotRadioControl.hasSecureCapabilities(r.capabilities) ) {
						secure = 1;
					}
					
					try {					
						scanlist += r.ssid.getString() + "," + r.bssid + "," + r.rssi + "," + secure + last;
						
					}catch ( NullPointerException e ) {
						Hotspot.hotspotLog("HotspotService", "Null pointer processing scan list entry (skipping)");
					}
				}
				
				try {
					long lastUpdate = lastUpdateTime();
					// Location reports are throttled to one per five minutes (5 * 60000 = 300000
					// ms). A stored time of 0 means no report has been sent yet, so the first one
					// goes out at once.
					if ( (lastUpdate == 0) || (System.currentTimeMillis() > lastUpdate + (5 * 60000)) ) {
						Hotspot.hotspotLog("HotspotService", "location report from " + mLastFix + " with list " + scanlist + 
								   " ssid " + mCurrentSsid + " bssid " + mCurrentBssid );
						mHotspot.hotspotLocationUpdate(mLastFix.getLatitude(),
													   mLastFix.getLongitude(),
													   mLastFix.getAltitude(),
													   mLastFix.getAccuracy(),
													   scanlist,
													   new SSID(mCurrentSsid),
													   mCurrentBssid);
						setLastUpdateTime(System.currentTimeMillis());
					}
				}
				catch ( Exception e ) {
					Hotspot.hotspotLog("HotspotService", "location report exception: " + e);
				}
			}
		}
	}



	private List<ScanEntry> getFilteredScanResults() {
		Hotspot.hotspotLog("HotspotService", "getFilteredScanResults() called");
		ScanList sl = getScanList();
		return sl.getActive();
	}
	
	public ScanEntry currentNetworkEntry() {
		
		
		ScanEntry entry = null;

		// Both SSID and BSSID must be known; otherwise null is returned.
		if ( (mCurrentSsid != null) && (mCurrentBssid != null) ) {
			ScanList sl = getScanList();
			Hotspot.hotspotLog("HotspotService", "current network entry - returning value from scanlist hexssid=" +
									  mCurrentSsid + " , bssid=" +
									  mCurrentBssid);
			entry = sl.entry( new SSID(mCurrentSsid), mCurrentBssid);
		}
		
		return entry;
	}


	
	
	private void checkRCWifiTiggers() {

		
		// A missing WifiManager is treated the same as Wi-Fi being off.
		if ( mHotspotRadioControl.isRadioControlScreenLockingEnabled() && (mWm == null || !mWm.isWifiEnabled()) ) {
			Hotspot.hotspotLog("HotspotService", "X-Radio Enabled WiFi - user activity");		
			if ( mHotspotRadioControl.triggerEnableWifi(1,false) ) {
				// Sets the remaining screen-unlock scans to the valid limit plus the missed limit,
				// minus one. For example, limits of 3 and 2 give 4.
				mHotspotRadioControl.setRemainingScreenUnlockScans(mHotspotPolicy.getValueInteger("scan-list-hysteresis-valid-limit") + mHotspotPolicy.getValueInteger("scan-list-hysteresis-missed-limit")-1);
				mHotspotRadioControl.initializeRadioControlScans();
			}
		}
	}

	
	public void doProcessScanResults() {
		Hotspot.hotspotLog("HotspotService", "doProcessScanResults: called");
		
		try {
			List<ScanResult> results  = mWm.getScanResults();
			if ( results != null ) {
				ScanList sl = getScanList();
				sl.update(results);

			}
		} catch ( Exception e ) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}

	}


	
	private synchronized void hotspotAggregateReport() {
		mReportThread = new Thread() {
			public void run() {
				try {

					// Nothing is reported or rescheduled until the global terms are accepted.
					if(getGlobalTCAccepted()) 
					{
					    long reportDiff = 0;
					    int totalQoSCountWifi,totalQoSCountMobile;
					
					    int ret;

					    SharedPreferences prefs = getSharedPreferences("hotspotservice",MODE_PRIVATE);
						if ( prefs.getLong("last-aggregate-report",0) > 0 ) {
							// Seconds since the last successful report; 0 when none is recorded.
							// For example, 90000 ms gives 90.
							reportDiff = (System.currentTimeMillis() - prefs.getLong("last-aggregate-report",0))/1000;
						}
						mAnalyticsReporter.setValue("rdiff",reportDiff);

					// Alive-check headers are shared static state. Filling them and sending the
					// report happen under one lock so the report is sent with exactly these
					// headers.
					synchronized(Hotspot.syncObj) {
						HotspotHttp.clearAliveCheckHeaders();
						if ( mAliveCheckHeaders != null ) {
							for ( Map.Entry<String,String> e : mAliveCheckHeaders.entrySet() ) {
								HotspotHttp.addAliveCheckHeader(e.getKey(),e.getValue());
							}
						}
						
						if ( cvnDisabled() || !autoConnectEnabled() ) {
							// Mode is 0 when the service is off or auto-connect is disabled, 2 for
							// passive mode and 1 otherwise.
							mAnalyticsReporter.setValue("mode",0L);
						}				
						else {
							if ( passiveMode() ) 
								mAnalyticsReporter.setValue("mode",2L);
							else
								mAnalyticsReporter.setValue("mode",1L);
						}				

						mSessionReporter.updateAggregateTrafficStats(cvnDisabled());

						
						HotspotHNDReport.updateHndAggregateReport(mContext);


						if ( mHotspotConnectionHistory != null ) {
							mAnalyticsReporter.setValue("hscap",mHotspotConnectionHistory.currentCapacity());
							mAnalyticsReporter.setValue("hsscap",mHotspotConnectionHistory.currentCapacityWithSecurity());
						}
						
						totalQoSCountWifi = mHotspotQoE.getQosTestCount("wifi");						
						totalQoSCountMobile = mHotspotQoE.getQosTestCount("mobile");

						// QoS counts are sent as deltas against the totals saved at the last
						// successful report. The totals are saved only on success, so tests done
						// before a failed report are counted in the next one.
						mAnalyticsReporter.setValue("qosw",totalQoSCountWifi - prefs.getInt("last-qos-count-wifi",0));
						mAnalyticsReporter.setValue("qosm",totalQoSCountMobile - prefs.getInt("last-qos-count-mobile",0));
						
						// The preference is scaled to a whole percentage and truncated. For
						// example, 0.756 becomes 75.
						mAnalyticsReporter.setValue("cpref",(long) (100.0 *
							getIntelligentNetworkManager().connectivityPreference()));						
						
						
						// Zero-fills these keys so every report carries the full set even when
						// nothing was recorded.
						mAnalyticsReporter.setToZeroIfNotPresent("rctua","rctpwr","rctcvg","rctls3","rctls4","rctrmg","rctloc");
						mAnalyticsReporter.setToZeroIfNotPresent("rcdua","rcdpwr","rcdcvg","rcdls3","rcdls4","rcdrmg","rcdloc");
						mAnalyticsReporter.setToZeroIfNotPresent("rccua","rccpwr","rcccvg","rcclsg","rccrmg","rccloc");
						mAnalyticsReporter.setToZeroIfNotPresent("ndnts","ndntt","ndnty","ndntn","ndntl","ndccnt");

						HotspotHttp.addAliveCheckHeader("X-DS-AGGREGATE",mAnalyticsReporter.getJSON());						
						ret = mHotspot.hotspotAggregateReport(mContext, false);
						}

						long delay;

						// On failure the headers are dropped but the analytics values are kept, so
						// the next attempt resends them. The retry uses the failure interval.
						if ( ret < 0 ) {
							HotspotHttp.clearAliveCheckHeaders();
							Hotspot.hotspotLog("HotspotService", "Aggregate report failed");
							delay = getReportingInterval(true);
						}
						else {
							// Counters and session stats are cleared only after the server
							// accepted the report.
							mAnalyticsReporter.clear();
							HotspotHttp.clearAliveCheckHeaders();
							HotspotHNDReport.clearHndCounters(mContext);
							mSessionReporter.clearAggregateSessionStats();
							mAliveCheckHeaders = null;
							
					    	// With the service disabled, a fresh session baseline starts now, in
					    	// seconds. Security is taken as open when it cannot be read.
					    	if ( cvnDisabled() ) {
								boolean secure;
								try {
									secure = isCurrentConnectionSecure();
								} catch ( SecurityUnknownException e ) {
									Hotspot.hotspotLog("HotspotService", "Failed to get security info");
									secure = false;
								}

								mSessionReporter.updateSessionStartValues((System.currentTimeMillis()/1000),
								new SSID(mCurrentSsid,mCurrentBssid,secure),
								secure,true, isMobile4G(mContext));
							}
							
							
							SharedPreferences.Editor prefedit = prefs.edit();
							prefedit.putLong("last-aggregate-report",System.currentTimeMillis());
							prefedit.putInt("last-qos-count-mobile",totalQoSCountMobile);
							prefedit.putInt("last-qos-count-wifi",totalQoSCountWifi);
							prefedit.commit();

							delay = getReportingInterval(false);

							setTestNetwork();

						}

						Hotspot.hotspotLog("HotspotService", "Schedule for delay " + delay);
						// The delay is in seconds; it is converted to milliseconds for the stored
						// passive-mode time.
						updatePassiveModeReportTime(System.currentTimeMillis() + (delay * 1000));
						
					}
				} catch ( Throwable t ) {

					Hotspot.hotspotLogStackTrace("HotspotService", t);
				}
				finally
				{
				    // Always runs, even on failure: it balances the increment made before start(),
				    // wakes any waiter and allows a later report thread.
				    mOutstandingThreads.decrementAndGet();
				    signalWaitObject();
				    mReportThread = null;
				}
			}
		};
		
		// The count is raised before start() so the thread's finally block can never decrement it
		// first.
		mOutstandingThreads.incrementAndGet();
		mReportThread.start();
	}


		
	/***
	 * Run the alive check on the current network, sending the aggregate
	 * report first when one is due. The check thread is interrupted after
	 * 30 seconds.
	 ***/
	private void hotspotTestNetwork() {
		try {

			// Only one alive check runs at a time; a check in progress makes this call a no-op.
			if ( mAliveCheckThread != null )
				return ;
				
			// The aggregate report runs on its own thread, alongside the alive check.
			if ( handleAggregateReport() ) {
				hotspotAggregateReport();
			}

			if ( mAliveCheckThread == null ) {

				
				mAliveCheckThread = mHotspot.hotspotTestNetwork(mContext);
				
				mAliveCheckTimer = new Timer();
				
				// After 30000 ms the check thread is interrupted if still set. The task always
				// cancels its timer, decrements the count raised below and clears the thread, so a
				// new check becomes possible.
				mAliveCheckTimer.schedule(new TimerTask() {
						public void run() {
							try  {
							if ( mAliveCheckThread != null ) {
								Hotspot.hotspotLog("HotspotService", "Interrupting alive check thread");
								mAliveCheckThread.interrupt();
							}
							
							} catch (Exception e) {
							}
							finally
							{
							    if ( mAliveCheckTimer != null )
								{
						      	  mAliveCheckTimer.cancel();
								}
						        mOutstandingThreads.decrementAndGet();
						        signalWaitObject();
						        mAliveCheckThread = null;
							}
						}
					}, 30000L);
				mOutstandingThreads.incrementAndGet();
			}
		} catch ( Exception e ) {
			
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}
	}


	
	

	public boolean isNetworkAlreadyEnabled( SSID ssid, boolean secure ) {
		
		
		boolean found = false;
		
		List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
		if ( nets != null ) {
			for ( WifiConfiguration cfg : nets ) {
				
				// Networks whose configuration is DISABLED do not count here. isNetworkConfigured
				// does count them.
				if ( (cfg != null) &&
					 (cfg.SSID != null) &&
					 (cfg.status != WifiConfiguration.Status.DISABLED) ) {
					
					// A match needs both the hex SSID and the same security type.
					if ( ssid.equals(HotspotUtil.hexSSID(cfg.SSID)) && isSecureConfiguration(cfg) == secure ) {
						return true;
					}
				}
			}
		}
		
		return found;
	}

	
	
	public boolean isNetworkConfigured( SSID ssid, boolean secure ) {
		
		
		boolean found = false;
		
		try {			
			List<WifiConfiguration> nets = mWm.getConfiguredNetworks();			
			if ( nets != null ) {
				for ( WifiConfiguration cfg : nets ) {
					
					if ( (cfg != null) &&
						 (cfg.SSID != null) ) {
						
						if ( ssid.equals(HotspotUtil.hexSSID(cfg.SSID)) && isSecureConfiguration(cfg) == secure ) {
							return true;
						}
					}
				}
			}
		}
		catch ( Exception e ) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}
		
		return found;
	}


	/**
	 * Compares only the hex SSID, ignoring security; cmpSsid must already be in hex form.
	 */
	boolean isNetworkConfigured(String cmpSsid) {
		boolean found = false;
		
		try {			
			List<WifiConfiguration> mConfiguredNets = mWm.getConfiguredNetworks();
			if ( mConfiguredNets != null ) {
				for ( WifiConfiguration cfg : mConfiguredNets ) {
					
					if ( (cfg != null) &&
						 (cfg.SSID != null) ) {
						
						String ssid = HotspotUtil.hexSSID(cfg.SSID);
						
						if ( cmpSsid.equals(ssid) ) {
							return true;
						}
					}
				}
			}
		}
		catch ( Exception e ) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}
		
		return found;
	}

	private void enableAllNetworkEntries() {
		try {
			List<WifiConfiguration> mConfiguredNets = mWm.getConfiguredNetworks();
			if ( mConfiguredNets != null ) {
				for ( WifiConfiguration cfg : mConfiguredNets ) {
					// Only DISABLED entries are touched. Passing false leaves the other networks
					// enabled.
					if ( cfg.status == WifiConfiguration.Status.DISABLED ) {
						Hotspot.hotspotLog("HotspotService", "enabledAll: enabling " + cfg.networkId + " (" + cfg.SSID + ")");
						mWm.enableNetwork(cfg.networkId, false);
					}
				}
			}	
		}
		catch ( Exception e ) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}
	}
	
	/*
	 * acquireProfileUpdateLock
	 * 
	 * Acquire the lock that serializes profile updates.
	 * 
	 * returns true if the lock could be acquired (no profile update was running)
	 * false otherwise.
	 */
	
	public final boolean acquireProfileUpdateLock() {
		// Only one caller can move the flag from false to true, so only that caller gets true.
		return mProfileUpdateRunning.compareAndSet(false, true);
	}

	/*
	 * releaseProfileUpdateLock
	 * 
	 * Release the profile update lock - this will allow others to start a profile
	 * update.
	 * 
	 * Note: Should only be called by the party that acquired the lock!
	 */
	
	public final void releaseProfileUpdateLock() {
		mProfileUpdateRunning.set(false);
	}

	/*
	 * isProfileUpdateRunning
	 * 
	 * Returns true if there is a profile update running, false otherwise
	 */
	
	public boolean isProfileUpdateRunning() {
		return mProfileUpdateRunning.get();
	}
	
	public boolean isSecure(String ssid, String bssid) throws SecurityUnknownException {
	    return isSecure(new SSID(ssid), bssid);
	}
	
	public boolean isSecure(SSID ssid, String bssid) throws SecurityUnknownException {
		try {
			ScanList sl = getScanList();
			Hotspot.hotspotLog("HotspotService", "verifying if " + ssid + "/" + bssid + " is secure");
			
			// If it is Carrier Preferred we assume it is not secure
			if (isCarrierPreferred(ssid)) {
				Hotspot.hotspotLog("HotspotService", android.util.Log.INFO,
						"Network "+ ssid + "Carrier Preferred - " + "assumed open");
				return false;
			}

			ScanEntry se = sl.entry(ssid, bssid);
			if ( se != null ) {
				return se.isSecure();
			}
			else {
				Hotspot.hotspotLog("HotspotService", "isSecure(" + ssid.toString() + ", " + bssid + ") - network not found");
			}
		}
		catch ( Exception e ) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}

		// Reached when the network is not in the scan list or the lookup threw. The system service
		// is asked instead, and it may throw SecurityUnknownException.
		return isSecureFromSystemService(ssid.toString());
	}


	public void blacklistCurrentConnection(boolean permanent) {		
		try {
			Hotspot.hotspotLog("HotspotService", "blacklistCurrentConnection(" + permanent + ")");
			WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
			WifiInfo inf = wm.getConnectionInfo();
			
			if ( HotspotRadioControl.isWifiConnected(mContext, inf) ) {				
				SSID ssid = new SSID(inf);
				String bssid = inf.getBSSID();
				// BSSID colons are stripped, for example "00:11:22:33:44:55" becomes
				// "001122334455". A null BSSID is passed through as null.
				if(bssid != null) {
					bssid = bssid.replaceAll(":", "");
				}
				// A permanent blacklist disables the network; otherwise it is only added to the
				// blacklist.
				if ( permanent ) {
					doDisableNetwork(ssid.getString(), bssid);
				}
				else {
					addToBlacklist(ssid, bssid);
				}
			}
		} catch ( Exception e ) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}
	}

	
	public boolean autoConnectEnabled() {
		
		
		SharedPreferences sp = getSharedPreferences("hotspotservice",
													MODE_PRIVATE);
		// Auto-connect is on unless explicitly stored as false.
		return sp.getBoolean("auto-connect",true);
		
	}

	public void setAutoConnectEnabled(boolean state) {
		
		
		boolean oldFlag = autoConnectEnabled();
		boolean newFlag = state;
		SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("auto-connect", state);
		spe.commit();
		/* start it up or turn it off as needed */

		handleAutoConnectChange(oldFlag,newFlag);
	}

	
	protected String selectMessage(int old, int recent) {
		// API level 9 and below use the old resource.
		return getString(Build.VERSION.SDK_INT<=9? old : recent);
	}

	
	protected String selectMessage(String old, String recent) {
		return ResourceHelper.getString(mContext, Build.VERSION.SDK_INT<=9? old : recent);
	}

	private void handleAutoConnectChange(boolean oldFlag, boolean newFlag) {
		try {
			if ( oldFlag == true ) {
				/* set the service to disabled - we need to do a few things to clean up */
				if ( newFlag == false ) {
					// Every scheduled task except the stats update is cancelled.
					mHotspotScheduler.cancelAllScheduleItemExcluding(new String[] { 
							"com.ixvirio.hotspot.HotspotStatsUpdateTask" });
					trimPreferredList(-1, false);
					HotspotNotificationManager.getInstance().hideNotification(true);
					HotspotNotificationManager.getInstance().hideTCNotification();
					HotspotNotificationManager.getInstance().hidePostLoginNotification();
				}
			}
			else {
				/*
				 * user has turned it on
				 */
				if ( newFlag == true ) {
					
					/*
					 * make sure to boot up scheduler either way
					 */
					bootStrapSchedulerTasks();
					
					int icon;
					String message;

					
					// The preference is read again after bootstrapping; the method returns if it
					// was turned off in the meantime.
					if ( autoConnectEnabled() == false ) {
						Hotspot.hotspotLog("HotspotService", "handleAutoConnectChange: curator is disabled, returning");
						return ;
					}

					
					/* make sure the wifi is actually turned on, and if not bring up a notification */
					if ( mWm != null && mWm.isWifiEnabled() ) {
						if ( HotspotRadioControl.isWifiConnected(mContext,null) == false ) {
							Hotspot.hotspotLog("HotspotService", "handleAutoConnectChange scheduling scanning");
							/* kick off the scanning now */
							scheduleScanTask(true);

							icon = ResourceHelper.getId(mContext, "status_offline");
							message = selectMessage("old_wifi_not_connected", "wifi_not_connected");
							postServiceNotification(message, icon, 0);
						}
						else {
							doHotspotLogin();
							String ssidString;
							// mCurrentSsid holds hex, so it is decoded for display; "N/A" is shown
							// when no SSID is known.
							if (mCurrentSsid != null) {
								ssidString = HotspotUtil.unhexString(mCurrentSsid);
							}
							else {
								ssidString = "N/A";
							}
							icon = ResourceHelper.getId(mContext, "status_offline");
							message = ResourceHelper.getString(mContext, "wifi_logged_in");

							ScanList sl = getScanList();
							ScanEntry se = sl.entry(new SSID(mCurrentSsid, mCurrentBssid));
							boolean isManaged = false;
							if (se != null) {
							    isManaged = se.isManaged();
							}
							// Managed networks show a fixed suffix instead of their SSID.
							String suffix = isManaged ? ResourceHelper.getString(mContext, "wifi_logged_in_cvn_suffix") : ssidString;
							message = String.format(message, suffix);
							postServiceNotification(message, icon, 2);
							Hotspot.hotspotLog("HotspotService", "handleAutoConnectChange: Scheduling periodic login");
							schedulePeriodicLogin();
						}
					} // if
				} // if
			} // else
		} catch ( Exception e ) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}
	} // handleAutoConnectChange
	
}
