package com.ixvirio.hotspot;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Service that owns the hotspot components and reacts to the local broadcasts listed in
 * HotspotBroadcastReceiver.register().
 */
public class HotspotService extends Service
{
	/* Context from application */
    private static Context               			mContext                          = null;

    private static HotspotService                   mServiceContext                   = null;

    /**
     * Mirrors the "ewfn-cpid" policy value; updated only when a policy reload brings a different
     * value.
     */
    private int                                     EWFN_CPID;

    /* The hotspot object */
    private Hotspot 								mHotspot                          = null;

    private HotspotConnectionHistory                mHotspotConnectionHistory         = null;

    private HotspotRadioControl                     mHotspotRadioControl              = null;

    private WiFiManager                             mWm                               = null;

    private HotspotStatistics                       mHotspotStatistics                = null;

    private IntelligentNetworkManager               mIntelligentNetworkManager        = null;

    private HotspotQoE.WifiQoEOverride              mWifiQoEOverride                  = null;

    /* Flag to see if EULA notice was ever displayed */
    public boolean                                    mEulaNoticeDisplayed             = false;

    /* How many threads are running on hotspot code */
    private AtomicInteger                           mOutstandingThreads               = new AtomicInteger(0);

    private HotspotOftSeenStore                     mOftSeenStore                     = null;
    
    /**
     * Stamped with the current time each time a REGISTRATION_CHANGE intent is processed.
     */
    private long                                    mAliveCheckStart                  = 0;

    private HotspotPolicy                           mHotspotPolicy                    = null;

    HotspotMQueue                                   mMq                               = null;

	/**
	 * Receives local broadcasts and defers their handling to the message queue, so onReceive
	 * itself does no hotspot work.
	 */
	private class HotspotBroadcastReceiver extends BroadcastReceiver
    {
        /* Queue the received intent for processing on the message queue */
        @Override
        public void onReceive(Context context, Intent intent)
         {
    		try
    		{
    			// Counted before the enqueue; the intent travels as msg.obj with what set to 1.
    			mOutstandingThreads.incrementAndGet();
    			HotspotMQueue.HotspotMQueueMsg msg = new HotspotMQueue.HotspotMQueueMsg();
    			msg.obj = intent;
    			msg.what = 1;
    			mMq.enqueue(msg);
    		}
    		catch (Exception e)
    		{
    			Hotspot.hotspotLog("HotspotService", "Exception trying to queue intent in HotspotBroadcastReceiver.onReceive()");    			
    		}
         }

    	/**
    	 * Every exception from processing is logged here, so one bad intent never stops later ones
    	 * from being handled.
    	 */
    	private void handleIntent(Context context, Intent intent)
    	{
             try
             {
     		    Hotspot.hotspotLog("HotspotService", "recieved intent:" + intent.getAction() );
             	processIntent(context, intent);
             }
             catch (Exception e)
             {
     			Hotspot.hotspotLog("HotspotService", "Exception trying to process intent in HotspotBroadcastReceiver.onReceive()");    	
     			Hotspot.hotspotLogStackTrace("HotspotService", e);
             }    		
    		
    	}
    	
    	
    	private void processIntent(Context context, Intent intent)
    	{
    		String intentPackage = intent.getPackage();
    		// Only ACTION_SCREEN_ON, or an intent addressed to this app's own package, gets
    		// through; an intent with no package set is dropped as foreign.
    		if(!(intent.getAction().equals(Intent.ACTION_SCREEN_ON) || (intentPackage != null && intentPackage.equals(context.getPackageName()))))
    		{
        		Hotspot.hotspotLog("HotspotService", String.format("HotspotBroadcastReceiver: foreign intent (%s), returning", intent.getAction()));                
    		}
    		else
    		{    	            
    	        String action = intent.getAction();

    	        // Runs for every accepted intent: the global EULA is shown while T&C are not
    	        // accepted and the notice has not been displayed.
    	        HotspotService service = HotspotService.getInstance();
    	        if (service != null)
    	        {
    	        	int tcState = service.getGlobalTCState();
    	        	Hotspot.hotspotLog("HotspotService", "process Intent T&C State=" + tcState);
    	        	if (service.getGlobalTCAccepted() == false && service.mEulaNoticeDisplayed == false)
    	        	{
    	        		HotspotNotificationManager.getInstance().showGlobalEULA();       			
    	        	}
    	        }  

    	        // see if an aggregate report should be generated
    	        if (handleAggregateReport() == true)
    	        {
    	        	hotspotAggregateReport();
    	        }

    	        Hotspot.hotspotLog("HotspotService", "Received: " + action);
    	        if(action.equals(Intent.ACTION_SCREEN_ON)) 
    	        {
    	        	// if screen on, manually run the scheduler 
    	        	Hotspot.hotspotLog("HotspotService", "Received Screen ON");
    	        	runSchedulerNow(true);	        	
    	        }	
    	        else if (action.equals("com.ixvirio.hotspot.hotspotService.action.HYSTERESIS_UPDATE"))
                {
    	        	Hotspot.hotspotLog("HotspotService", "Received : ACTION_HYSTERESIS_UPDATE");
    	        	HysteresisHelper.handleHysteresisState(intent);                	
                }             
    	        else if (action.equals("com.ixvirio.hotspot.LOGIN_STARTED"))
    	        {
    	            // Each login or logout action maps to a fixed code from 0 to 11;
    	            // LOGIN_NEED_TC_ACCEPT uses 11 even though it sits between 3 and 4 here.
    	            handleHotspotState(0, intent);
    	        }
    	        else if (action.equals("com.ixvirio.hotspot.LOGIN_FAILED"))
    	        {
    	            handleHotspotState(1, intent);
    	        }
    	        else if (action.equals("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT"))
    	        {
    	            handleHotspotState(2, intent);
    	        }
    	        else if (action.equals("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED"))
    	        {
    	            handleHotspotState(3, intent);
    	        }
    	        else if (action.equals("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT"))
    	        {
    	            handleHotspotState(11, intent);
    	        }    	        
    	        else if (action.equals("com.ixvirio.hotspot.LOGIN_SUCCESSFUL"))
    	        {
    	            handleHotspotState(4, intent);
    	        }
    	        else if (action.equals("com.ixvirio.hotspot.LOGOUT_FAILED"))
    	        {
    	            handleHotspotState(5, intent);
    	        }
    	        else if (action.equals("com.ixvirio.hotspot.LOGOUT_STARTED"))
    	        {
    	            handleHotspotState(6, intent);
    	        }
    	        else if (action.equals("com.ixvirio.hotspot.LOGOUT_COMPLETED"))
    	        {
    	            handleHotspotState(7, intent);
    	        }
    	        else if (action.equals("com.ixvirio.hotspot.ALIVE"))
    	        {
    	            handleHotspotState(8, intent);
    	        }
    	        else if (action.equals("com.ixvirio.hotspot.NOT_ALIVE"))
    	        {
    	            handleHotspotState(9, intent);
    	        }
    	        else if (action.equals("com.ixvirio.hotspot.ALIVE_STARTED"))
    	        {
    	            handleHotspotState(10, intent);
    	        }

    	        /*
    	         * The service has been unregistered, so unpair:
    	         */
    	        else if (action.equals("com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY"))
    	        {
    	        	// The empty device-id is committed before the state change is reported, so the
    	        	// new state is never reported while the old id is still stored.
    	        	setSignupComplete(false);
    	            SharedPreferences sp = mContext.getSharedPreferences("hotspot", 0);
    	            SharedPreferences.Editor spe = sp.edit();
    	            saveString(spe, "device-id", null);
    	            spe.commit();

    	            registrationStateChanged("unknown");
    	        }

    	        else if (action.equals("com.ixvirio.hotspot.REGISTRATION_CHANGE"))
    	        {
    	            // May be null; it is passed on unchanged.
    	            String registered = (String)intent.getStringExtra("registered");

    	            Hotspot.hotspotLog("HotspotService", "Registration state: "+((registered == null)?null:registered));
    	            registrationStateChanged(registered);  
    	            mAliveCheckStart = System.currentTimeMillis();
    	        }

    	        else if (action.equals("com.ixvirio.hotspot.SOFTWARE_UPDATE"))
    	        {
    	            int icon = ResourceHelper.getId(mContext, "status_alert");
    	            HotspotNotificationManager.getInstance().displayUpdateNotification(icon, intent);
    	        }
    	        else if (action.equals("com.ixvirio.hotspot.CONFIG_UPDATE"))
    	        {
    	            handlePolicyUpdates(context,intent);
    	        }
    		}
    	}

    	/**
    	 * Applies a reloaded policy by comparing each setting with the previous one and acting
    	 * only on those that changed.
    	 */
    	private void handlePolicyUpdates(Context context, Intent intent) 
    	{
    		// These reloads sit outside the try, so an exception here skips every step below,
    		// including the carrier check.
    		mHotspotPolicy.reloadPolicy();
    		mHotspot.reloadHotspotPolicy();
    		
    		try {
    			Hotspot.hotspotLog("HotspotService", "NEW CONFIG: " + mHotspotPolicy.toString());
    			// Every old-versus-new comparison below reads from this snapshot.
    			HotspotPolicy oldPolicy = new HotspotPolicy(mContext, true);
    			Hotspot.hotspotLog("HotspotService", "OLD CONFIG: " + oldPolicy.toString());

            	// force mobile interfaces to be rechecked
                TrafficStats.sMobileInterfacesInitialized = false;
                
                int new_cpid = mHotspotPolicy.getValueInteger("ewfn-cpid");
                if (new_cpid != EWFN_CPID)
                {
                	// Stored before cpidChanged() is called, so that check already sees the new
                	// value.
                	EWFN_CPID = new_cpid;
                	if (cpidChanged()) handleCpidChange();
                }

                if (mHotspotConnectionHistory != null)
                {
                    int capacity = mHotspotPolicy.getValueInteger("connection-history-capacity");
                    // A zero or negative capacity leaves the current history capacity as it is.
                    if (capacity > 0)
                        {
                        if (mHotspotConnectionHistory.getCapacity() != capacity)
                        	mHotspotConnectionHistory.setCapacity(capacity); 	
                   }
                }
                
                // pass the policy update on to the interested components
                mWifiQoEOverride.updatePolicy();
                mIntelligentNetworkManager.updatePolicy();

                HotspotNotificationManager nmgr = HotspotNotificationManager.getInstance();
                if (!nmgr.notificationsEnabled()) nmgr.hideNotification(true);
                
                if (mHotspotPolicy.getValueBoolean("network-throughput-test-enabled"))
        			mHotspotStatistics.scheduleThroughputTest();
        		else mHotspotStatistics.cancelThroughputTest();
                
                // Connection history
                if (mHotspotRadioControl.isRadioControlLocationHistoryEnabled())
                {      
        	        // History is created on first enable; the same policy value is passed for both
        	        // capacity arguments.
        	        if (mHotspotConnectionHistory == null)
        	        {
        	            Hotspot.hotspotLog("HotspotService","enabling HotspotConnectionHistory");
    		    		mHotspotConnectionHistory = new HotspotConnectionHistory(mServiceContext, 
    						mHotspotPolicy.getValueInteger("connection-history-capacity"), 
    						mHotspotPolicy.getValueInteger("connection-history-capacity"), false, false, Hotspot.deviceId);
    		    		if (cvnDisabled()) handleConnectionHistoryConnectionStateChange(null);
        	        }
        	        else 
        	        {
                        // A disabled history is reopened before the flag is cleared, so it is
                        // never marked enabled while closed.
                        if (mHotspotConnectionHistory.isDisabled())
                        {
                            mHotspotConnectionHistory.reopen(false);
                            mHotspotConnectionHistory.setDisabled(false);
                        }
        	        }
                }
                else if (!mHotspotRadioControl.isRadioControlLocationHistoryEnabled())
                {
                    // Without a history object, the static removal still deletes the stored
                    // database.
                    if (mHotspotConnectionHistory != null)
                    {
                		mHotspotConnectionHistory.setDisabled(true);
                		mHotspotConnectionHistory.removeDatabase();
                    }
                    else HotspotConnectionHistory.removeDatabase(mServiceContext);
                }
                
                // A new grey-shade limit also clears T&C state and the permanent blacklist.
                if(oldPolicy.getValueInteger("max-grey-shade") != mHotspotPolicy.getValueInteger("max-grey-shade")){
                	mHotspot.hotspotSetMaxGreyShade(mHotspotPolicy.getValueInteger("max-grey-shade"));
                	Hotspot.hotspotLog("HotspotService","Grey shade from server changed - clear permanent blacklist");
                	clearTCState();
                	getScanList().clearBlacklist();
                }
                if (oldPolicy.getValueInteger("passive") != mHotspotPolicy.getValueInteger("passive"))
                {
                	int configmode = mHotspotPolicy.getValueInteger("passive");
                	boolean passiveModeDefault = ResourceHelper.getBoolean(context, "passive_mode_default");
                	boolean mode;
                	// A negative value falls back to the resource default, 0 means not passive,
                	// and any positive value means passive: -1 gives passive_mode_default, 0 gives
                	// false, 2 gives true.
                	if (configmode < 0) mode = passiveModeDefault;
                	else mode = (configmode > 0)? true: false;
                	setPassiveMode(mode);
                	Hotspot.hotspotLog("HotspotService", "X-Radio Passive mode changed to: " + mode);                		
                	// lets clean the preferred list
                	if (mode)
                	{
                	    mOftSeenStore.reset();
                		trimPreferredList(-1, true);
                		cancelQosTest();
                		HotspotNotificationManager.getInstance().hideNotification(true);
                		HotspotNotificationManager.getInstance().hideTCNotification();
                        HotspotNotificationManager.getInstance().hidePostLoginNotification();
                		updateUI(oldPolicy);
                	}
                	else
                	{
                		if (mHotspotPolicy.getValueBoolean("notifications-enabled"))
                		    HotspotNotificationManager.getInstance().showNotification();
                		updateUI(oldPolicy);
                		activeQosTest();
                	}
                	// Always set opposite to the passive mode just chosen.
                	mHotspotRadioControl.turnRadioControl(!mode); // radio control is on only outside passive mode
                }
                if (oldPolicy.getValueBoolean("cvn-disabled") != mHotspotPolicy.getValueBoolean("cvn-disabled"))
                {
                    // figure out effective state of cvn generated by config change
                    boolean newMode = true;
                    // CVN counts as enabled only when cvn-disabled is false and passive is 0 or
                    // less; cvn-disabled false with passive 1 still yields disabled.
                    if (!mHotspotPolicy.getValueBoolean("cvn-disabled") && (mHotspotPolicy.getValueInteger("passive") <= 0))
                    	newMode = false;
                	if (newMode)
                	{
                		trimPreferredList(-1, true);
                		Hotspot.hotspotLog("HotspotService","CVN now disabled by policy");
                		updateUI(oldPolicy);
                		SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
                	    // Deletes the credential for the cpid saved in the "hotspotservice"
                	    // preferences, or for the current EWFN_CPID if none is saved.
                	    mHotspot.hotspotCredentialDelete(prefs.getInt("cpid",EWFN_CPID));            
                	}
                	else
                	{
                		Hotspot.hotspotLog("HotspotService","CVN now enabled by policy");
                   		updateUI(oldPolicy);
                   		updateSliderPolicy();
                		if (!mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, false))
                		{
                		    Hotspot.hotspotLog("HotspotService","enableEasywifiForAccount failure");
                		    // Leaves the whole method, so the remaining policy steps, the carrier
                		    // check and the database update check are all skipped.
                		    return;
                		}
                	}
                }
                if ((oldPolicy.getValueInteger("rssi-limit-min") != mHotspotPolicy.getValueInteger("rssi-limit-min")) ||
                		(oldPolicy.getValueInteger("rssi-limit-max") != mHotspotPolicy.getValueInteger("rssi-limit-max")))
                {
                	mHotspotRadioControl.setRssiRange(mHotspotPolicy.getValueInteger("rssi-limit-min"), mHotspotPolicy.getValueInteger("rssi-limit-max"));
                	Hotspot.hotspotLog("HotspotService", "mRssiMin/mRssiMax changed: min is " + mHotspotRadioControl.getRssiMin() + 
                			" max is "+ mHotspotRadioControl.getRssiMax());
                }
                if ((oldPolicy.getValueInteger("radio-control-policy-poll-period") != mHotspotPolicy.getValueInteger("radio-control-policy-poll-period")))
                {
                	// Rescheduling happens only while Wi-Fi is off and the periodic check is
                	// enabled.
                	if (!mWm.isWifiEnabled() && mHotspotRadioControl.isRadioControlPeriodicCheckEnabled())
                		mHotspotRadioControl.schedulePeriodicRadioControlCheck();
                }
                if (oldPolicy.getValueInteger("radio-control-enable-disable") != mHotspotPolicy.getValueInteger("radio-control-enable-disable"))
                {
                	// 0 turns radio control off and any other value turns it on; it runs after the
                	// passive-mode step, so when both change, this setting wins.
                	if (mHotspotPolicy.getValueInteger("radio-control-enable-disable") == 0)
                	{
                		if (mHotspotRadioControl.isRadioControlOn())
                			mHotspotRadioControl.turnRadioControl(false);
                	}
                	else
                	{
                		if (!mHotspotRadioControl.isRadioControlOn())
                			mHotspotRadioControl.turnRadioControl(true);
                	}
                }
                
                // partner pre-provisioning
                String pold = oldPolicy.getValueString("preferred-partners-networks");
                String pnew = mHotspotPolicy.getValueString("preferred-partners-networks");
                // If the new list is null, every old entry is removed; if only the old list is
                // null, nothing is removed.
                if ((pold==null) || (pnew==null))
                {
                	if (pold != null)
                	{
                        String nwconfigs[] = pold.trim().split(",");
                		for (String removessid : nwconfigs)
                        {
                    		Hotspot.hotspotLog("HotspotService", "removed from partner preferred networks " + removessid);
                    		removeNetwork(new SSID(removessid), false);
                        }                 		
                	}
                }
                else if (!pold.equals(pnew))
                {
                    // Entries are split on commas with no trimming of each entry, so "a, b" yields
                    // " b" and matching is exact; SSIDs only in the new list are not added here.
                    String oldlist[] = pold.trim().split(",");
                    String newlist[] = pnew.trim().split(",");
                	for (String removessid : oldlist)
                    {
                		boolean found = false;
                		for (String keepssid : newlist)
                		{
                			if (keepssid.equals(removessid))
                			{
                				found = true;
                				break;
                			}
                					
                		}
                		if (!found)
                		{
                			Hotspot.hotspotLog("HotspotService", "removed from partner preferred networks " + removessid);
                			removeNetwork(new SSID(removessid), false);
                		}
                    }
                }
                // Runs on every policy update, whether or not anything above changed.
                updateUI(oldPolicy);

		        boolean enabledOld = oldPolicy.getValueBoolean("safetynet-enabled");
		        boolean enabledNew = mHotspotPolicy.getValueBoolean("safetynet-enabled");
		        // VPN registration happens only when SafetyNet switches from off to on and no
		        // registration exists yet.
		        if (enabledNew && (enabledNew != enabledOld) && !getVpnRegistered())
		        {
		            initVPNController();
		            Hotspot.hotspotLog("HotspotService", "VPN: SafetyNet switched on by new policy - registering for VPN  ");
		            registerForVpn();
		        }
		        
                HotspotAutoCredentialHandler.getInstance().handlePolicyChange(oldPolicy);
                
                Blackhole.getInstance().updatePolicy();
            }
            catch (Exception e)
            {
                Hotspot.hotspotLog("HotspotService","update config error: " + e.toString());
    			Hotspot.hotspotLogStackTrace("HotspotService", e);
            }
            
            // Outside the try, so it still runs after an exception in the steps above.
            if (!HotspotRadioControl.isCarrierAllowed(mContext))
            {
            	HotspotNotificationManager.getInstance().hideNotification(true);
            	HotspotNotificationManager.getInstance().hideTCNotification();
                HotspotNotificationManager.getInstance().hidePostLoginNotification();
    	        Intent newIntent = new Intent("com.ixvirio.hotspot.HotspotService.InvalidCarrier");
    	        // Limited to this app's package.
    	        newIntent.setPackage(mContext.getPackageName());
    	        mContext.sendBroadcast(newIntent);    	        
            }        
            else
            {
            	try
            	{
            		doDbUpdateCheck();
            	}
            	catch (Exception e)
            	{
            		Hotspot.hotspotLogStackTrace("HotspotService", e);
            	}
            }
		}

        /**
         * Each action listed here must have a matching branch in processIntent, or it is received
         * and ignored.
         */
        public void register()
        {
            /* Register for broadcasts of interest */
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.ixvirio.hotspot.LOGIN_STARTED");
            filter.addAction("com.ixvirio.hotspot.LOGIN_FAILED");
            filter.addAction("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT");
            filter.addAction("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED");
            filter.addAction("com.ixvirio.hotspot.LOGIN_SUCCESSFUL");
            filter.addAction("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT");
            filter.addAction("com.ixvirio.hotspot.LOGOUT_FAILED");
            filter.addAction("com.ixvirio.hotspot.LOGOUT_STARTED");
            filter.addAction("com.ixvirio.hotspot.LOGOUT_COMPLETED");
            filter.addAction("com.ixvirio.hotspot.ALIVE");
            filter.addAction("com.ixvirio.hotspot.NOT_ALIVE");
            filter.addAction("com.ixvirio.hotspot.ALIVE_STARTED");
            filter.addAction("com.ixvirio.hotspot.REGISTRATION_CHANGE");
            filter.addAction("com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY");
            filter.addAction("com.ixvirio.hotspot.SOFTWARE_UPDATE");
            filter.addAction("com.ixvirio.hotspot.CONFIG_UPDATE");
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction("com.ixvirio.hotspot.hotspotService.action.HYSTERESIS_UPDATE");
         
            // LocalBroadcastManager delivers only intents sent through it in this process.
            LocalBroadcastManager.getInstance(mContext).registerReceiver(this, filter);
        }

        public void unregister()
        {
        	LocalBroadcastManager.getInstance(mContext).unregisterReceiver(this);
        }
    }
}
