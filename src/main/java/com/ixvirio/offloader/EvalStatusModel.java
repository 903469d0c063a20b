/*
 * Holds the three rows of the status screen as entries of mData, indexed by GENERAL_LOC, WIFI_LOC
 * and CELLULAR_LOC: a general row for the latest decision or system message, a Wi-Fi row and a
 * mobile row. The static init must set the shared context before construction, because the
 * constructor resolves colours and then builds placeholder rows from resources. statusChanged
 * refreshes everything. It reads the latest events through EvalProviderHelper and lets a
 * Wi-Fi-disabled OS event take the general row ahead of any decision or system event. It then
 * fills the Wi-Fi and mobile rows and asks the view to update. Each populate method that succeeds
 * ends in setMode, which rewrites the general row's connection text and colour.
 */
package com.ixvirio.offloader;

import android.content.Context;
import android.util.Log;

import com.ixvirio.EvalContentProvider.EvalEventData;
import com.ixvirio.EvalContentProvider.EvalMsgType;
import com.ixvirio.EvalContentProvider.EvalProviderHelper;
import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.HotspotService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class EvalStatusModel extends EvalModel
{
	private static final String TAG = "EvalStatusModel";
	/**
	 * Passed as the log priority for the CVN line in populateWifiStatus; 3 matches
	 * android.util.Log.DEBUG.
	 */
	private static final int LEVEL = 3;
	
	/**
	 * Row indices into mData; the constructor sizes the array to hold exactly these three.
	 */
	public static final int GENERAL_LOC = 0;
	public static final int CELLULAR_LOC = 1;
	public static final int WIFI_LOC = 2;
	
	/**
	 * Colour values resolved per instance by initResources; any not reached before a failure stay
	 * 0, and transient keeps them out of Java serialisation.
	 */
	private transient int ORANGE, GREEN, WIFI, CELLULAR, BALANCED;
	/**
	 * Resolved from the same colour resources as WIFI, CELLULAR and BALANCED, and used only by
	 * setMode for the preference shown on the general row.
	 */
	private transient int PREF_WIFI, PREF_CELLULAR, PREF_BALANCED;
	private transient int DARK, DARKEST, LIGHT, LIGHTEST, CYAN;

	private static transient EvalStatusModel mInstance = null;
	public static transient boolean initialised = false;

	/**
	 * Reads every colour through the static mContext, so init must have run first; any failure is
	 * logged and the colours not yet read keep 0.
	 */
	private final void initResources()
	{
		try {
			ORANGE = mContext.getResources().getColor(R.color.eval_orange);
			GREEN = mContext.getResources().getColor(R.color.eval_green);
			WIFI = mContext.getResources().getColor(R.color.eval_wifi);
			CELLULAR = mContext.getResources().getColor(R.color.eval_mobile);
			BALANCED = mContext.getResources().getColor(R.color.eval_balanced);
			
			PREF_WIFI = mContext.getResources().getColor(R.color.eval_wifi);
			PREF_CELLULAR = mContext.getResources().getColor(R.color.eval_mobile);
			PREF_BALANCED = mContext.getResources().getColor(R.color.eval_balanced);
			
			LIGHTEST = mContext.getResources().getColor(R.color.eval_lightest_grey);
			LIGHT = mContext.getResources().getColor(R.color.eval_light_grey);
			DARK = mContext.getResources().getColor(R.color.eval_dark_grey);
			DARKEST = mContext.getResources().getColor(R.color.eval_darkest_grey);
			CYAN = mContext.getResources().getColor(R.color.DsTurqoise);
		}
		catch (Exception e)
		{		
			Hotspot.hotspotLogStackTrace(TAG,e);
		}
		

		return;
	}

	/**
	 * Builds the placeholder rows shown before the first statusChanged, copying in the colours
	 * from initResources; on failure the exception is logged and rows not yet built stay null.
	 */
	private final void initData()
	{
		try {
			// initialise the status log entries
			mData[GENERAL_LOC] = new EvalStatusData(
					2,
					4,
					mContext.getResources().getString(R.string.eval_label_initializing),
					mContext.getResources().getString(R.string.eval_label_wait),
					null,
					mContext.getResources().getString(R.string.eval_label_next_update) + " --:--",
					"",
					"",
					"",
					BALANCED,
					CYAN,
					LIGHT,
					LIGHT,
					DARKEST,
					0,
					false,
					false);

			mData[WIFI_LOC] = new EvalStatusData(
					2,
					4,
					mContext.getResources().getString(R.string.eval_label_wifi),
					mContext.getResources().getString(R.string.eval_label_quality)
							+ ": "
							+ mContext.getResources().getString(R.string.eval_label_unknown),
					mContext.getResources().getString(R.string.eval_label_traffic_avg)
							+ ": "
							+ mContext.getResources().getString(R.string.eval_label_unknown), 
					"ssid unknown",
					mContext.getResources().getString(R.string.eval_label_inactive),
					mContext.getResources().getString(R.string.eval_label_wifi)
							+ " - "
							+ mContext.getResources().getString(R.string.eval_label_waiting),
					null,
					LIGHT,
					LIGHT,
					LIGHT,
					LIGHT,
					DARKEST,
					3,
					false,
					false);
					
			mData[CELLULAR_LOC] = new EvalStatusData(
					1,
					4,
					mContext.getResources().getString(R.string.eval_label_mobile),
					mContext.getResources().getString(R.string.eval_label_quality)
							+ ": "
							+ mContext.getResources().getString(R.string.eval_label_unknown),
					mContext.getResources().getString(R.string.eval_label_traffic_avg)
							+ ": "
							+ mContext.getResources().getString(R.string.eval_label_unknown),
					"operator unknown\n(protocol unknown)",
					null,
					mContext.getResources().getString(R.string.eval_label_mobile)
							+ " - "
							+ mContext.getResources().getString(R.string.eval_label_waiting),
					mContext.getResources().getString(R.string.eval_label_inactive),
					LIGHT,
					LIGHT,
					LIGHT,
					LIGHT,
					DARKEST,
					1,
					false,
					false);

		}
		catch (Exception e)
		{		
			Hotspot.hotspotLogStackTrace(TAG,e);
		}
		

		return;
	}
	
	public EvalStatusModel()
	{
		// + binds before |, so the length is 0|1|(2+1) = 3, one slot for each row index 0 to 2.
		mData = new EvalStatusData[GENERAL_LOC|CELLULAR_LOC|WIFI_LOC + 1];
		
		// initResources must run first because initData copies the colour fields into the rows; in
		// the reverse order every row colour would be 0.
		initResources();
		initData();
	}
	

	
	/**
	 * Stores the context in the static mContext shared by every instance; a null context is only
	 * logged and leaves the previous context in place.
	 */
	public static void init(Context context)
    {
        if (context != null) {
        	initialised = true;
            mContext = context;
        } else {
        	Hotspot.hotspotLog(TAG, Log.INFO, "State changed - context null");
        }
    }
	
	public void setTime(EvalEventData eventData)
	{
		try {
			long time = eventData.evalEventTime;
			// Adds 59 999 ms to the event time, so an event at 10:00:00.000 shows a next update of
			// 10:00:59.999, formatted in the default locale's medium time style.
			Date date = new Date(time + 59999);
			mData[GENERAL_LOC].timeNextUpdate = date.getTime();
		
			DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault());
			mData[GENERAL_LOC].detail = mContext.getResources().getString(R.string.eval_label_next_update) + "\n" + df.format(date);
			
		}
		catch (Exception e)
		{		
			Hotspot.hotspotLogStackTrace(TAG,e);
		}
		
	}

	public void setMode(Context context, double connPref)
	{
		// The passed preference is only a fallback: it is replaced by the service's live
		// connectivity preference unless that lookup throws.
		double currentPref = connPref;
		try {
			currentPref =  HotspotService.getInstance().getIntelligentNetworkManager().connectivityPreference();
		}
		catch (Exception e)
		{		
			Hotspot.hotspotLogStackTrace(TAG,e);
		}
		
		
		Hotspot.hotspotLog(TAG, Log.INFO, "pref " + currentPref+ " event pref="+connPref);
		
		// Three bands: below 0.33 prefers Wi-Fi, above 0.67 prefers mobile, and 0.33 to 0.67
		// inclusive (e.g. 0.5) shows the balanced label.
		if (currentPref < 0.33) {
			mData[GENERAL_LOC].connection = "Prefer Wi-Fi";
			mData[GENERAL_LOC].connectionColour = PREF_WIFI;
		} else {
			if (currentPref > 0.67) {
				mData[GENERAL_LOC].connection = "Prefer Mobile";
				mData[GENERAL_LOC].connectionColour = PREF_CELLULAR;
			} else {
					mData[GENERAL_LOC].connection = "Best Connection";
					mData[GENERAL_LOC].connectionColour = PREF_BALANCED;
			}
		}
	}
	
	/**
	 * Returns true only when the OS event's intent text equals the Wi-Fi-disabled title, after
	 * filling the general row as stale. Any other event, a null argument or a thrown exception
	 * returns false, so statusChanged falls back to the latest decision or system event.
	 */
	private boolean populateOsDecision(Context context, EvalEventData osDecisionEventData ) {
		if (osDecisionEventData != null && context != null) {
			try {
				Hotspot.hotspotLog(TAG, Log.DEBUG, "Status changed - have an OsDecision : ");
				
				// look for OS broadcasts for wifi being disabled
	        	Hotspot.hotspotLog(TAG, Log.DEBUG, "Status changed - have an OsDecision : " + osDecisionEventData.evalSystemIntent);
	        	Hotspot.hotspotLog(TAG, Log.DEBUG, "Status changed - have an OsDecision : " + context.getResources().getString(R.string.eval_system_title_wifi_disabled));
	        	if (osDecisionEventData.evalSystemIntent.contentEquals(context.getResources().getString(R.string.eval_system_title_wifi_disabled))) { 
	        	// populate the status
	        		Hotspot.hotspotLog(TAG, Log.DEBUG, "Status changed - populating OsDecision");
					populateDecisionStaleStatus(context, osDecisionEventData.evalConnPref);
					return true;
	        	}
			} catch (Exception e)
			{
				Hotspot.hotspotLogStackTrace(TAG,e);
			}
		}
		return false;
	}
	
	private boolean populateSystemEvent(Context context, EvalEventData systemEventData ) {
		try {
			if (systemEventData != null && context != null) {
				String bearer;
				int conType = -1;
				// bearer always starts with '<', so it never matches "Cellular" or "WiFi". conType
				// ends as 0 and the row is marked not connected.
				bearer = "<" + mContext.getResources().getString(R.string.eval_label_unknown) + ">";
				if (bearer.equalsIgnoreCase("Cellular")) { //$NON-NLS-1$
					conType = 1;
				} else {
					if (bearer.equalsIgnoreCase("WiFi")) { //$NON-NLS-1$
						conType = 3;
					} else
						conType = 0;
				}
			
	        	// populate the status
				mData[GENERAL_LOC].label = "Last Message";	
				// Title and first line come straight from the system event, without the <unknown>
				// fallback used for decisions.
				mData[GENERAL_LOC].title = systemEventData.evalSystemIntent;
				
				mData[GENERAL_LOC].line1 = systemEventData.evalSystemDesc;
				// setMode at the end overwrites this connectionColour with the preference colour.
				mData[GENERAL_LOC].connectionColour = LIGHTEST;
				mData[GENERAL_LOC].titleColour = LIGHTEST;
				mData[GENERAL_LOC].detailColour = CYAN;
				mData[GENERAL_LOC].lineColour = LIGHT;

				mData[GENERAL_LOC].isConnected = conType != 0;
				mData[GENERAL_LOC].conType = conType;
				
				// conType is 0, 1 or 3 here. Wi-Fi (3) takes the Wi-Fi bar scale and imageType 1; every
				// other value takes the cellular scale and imageType 2.
				if (conType != 3) {
					mData[GENERAL_LOC].bars = convertCellularQosToBars(0.0);
					mData[GENERAL_LOC].imageType = 2;
				} else {
					mData[GENERAL_LOC].bars = convertWifiQosToBars(0.0);
					mData[GENERAL_LOC].imageType = 1;
				}
			
				// True is returned only after setMode; populateEventDecision does not use the
				// result.
				setMode(context, systemEventData.evalConnPref);
				return true;
			}
		}
		catch (Exception e)
		{
			Hotspot.hotspotLogStackTrace(TAG,e);
		}
		return false;
	}

	// populate status when stale event occurs
	private void populateDecisionStaleStatus(Context context, double connPref) {
		
		try {
			String bearer;
			int conType = -1;
			// Same bearer rule as a system event: conType always ends as 0.
			bearer = "<" + mContext.getResources().getString(R.string.eval_label_unknown) + ">";
			if (bearer.equalsIgnoreCase("Cellular")) { //$NON-NLS-1$
				conType = 1;
			} else {
				if (bearer.equalsIgnoreCase("WiFi")) { //$NON-NLS-1$
					conType = 3;
				} else
					conType = 0;
			}
					
	        // populate the status
			mData[GENERAL_LOC].label = "Last Status";
			mData[GENERAL_LOC].title = mContext.getResources().getString(R.string.eval_not_scanning_title);
			mData[GENERAL_LOC].line1 = mContext.getResources().getString(R.string.eval_not_scanning_desc);
			mData[GENERAL_LOC].connectionColour = LIGHTEST;
			mData[GENERAL_LOC].titleColour = LIGHTEST;
			mData[GENERAL_LOC].detailColour = CYAN;
			mData[GENERAL_LOC].lineColour = LIGHT;
			mData[GENERAL_LOC].isInCvn = false;
			mData[GENERAL_LOC].isConnected = conType != 0;
			mData[GENERAL_LOC].conType = conType;
					
			if (conType != 3) {
				mData[GENERAL_LOC].bars = convertCellularQosToBars(0.0);
				mData[GENERAL_LOC].imageType = 2;
			} else {
				mData[GENERAL_LOC].bars = convertWifiQosToBars(0.0);
				mData[GENERAL_LOC].imageType = 1;
			}
					
			// Replaces any next-update time a prior decision set through setTime with 0 and a
			// --:-- placeholder.
			mData[GENERAL_LOC].timeNextUpdate = 0;
				mData[GENERAL_LOC].detail = mContext.getResources().getString(R.string.eval_label_next_update) + "\n --:--";
				
			setMode(context, connPref);

		}
		catch (Exception e)
		{
			Hotspot.hotspotLogStackTrace(TAG,e);
		}
			
	}

	/**
	 * Fills the general row from the newest decision or OS event: a decision event goes to
	 * populateDecisionStatus, any other type to populateSystemEvent. It returns false on every
	 * path, and statusChanged ignores the result.
	 */
	private boolean populateEventDecision(Context context) {
		if (context != null) {
			try {
				EvalEventData eventData =
					EvalProviderHelper.getLatestDecisionOrOSEvent(context);
				if (eventData != null) {
					Hotspot.hotspotLog(TAG, Log.DEBUG, "Status changed - have an Event : ");
					if (eventData.evalEventType == EvalMsgType.EVAL_TYPE_DECISION) {
						Hotspot.hotspotLog(TAG, Log.DEBUG, "Status changed - have an Decision Event : ");
						populateDecisionStatus(context, eventData );
					} else {
						Hotspot.hotspotLog(TAG, Log.DEBUG, "Status changed - have an System Event : ");
						populateSystemEvent(context, eventData );
					}
				}
			} catch (Exception e) {
				Hotspot.hotspotLogStackTrace(TAG,e);
			}
		}
		return false;
	}

	/**
	 * Returns true once the latest Wi-Fi status has been passed to populateWifiStatus; no event, a
	 * null context or an exception returns false and leaves the Wi-Fi row as it was.
	 */
	private boolean populateWifiDecision(Context context ) {
		if (context != null) {
			try {
				EvalEventData eventData =
					EvalProviderHelper.getLatestWifiStatus(context);
				if (eventData != null && context != null) {
					Hotspot.hotspotLog(TAG, Log.DEBUG, "Status changed - have an Wifi Event : ");
					populateWifiStatus(context, eventData );
					return true;
				}
			} catch (Exception e) {
				Hotspot.hotspotLogStackTrace(TAG,e);
			}
		}
		return false;
	}


	private void populateWifiStatus(Context context, EvalEventData eventData ) {
		if (eventData != null) {
			try {
				String bearer;
				bearer = eventData.bearer;
				// A missing bearer becomes <unknown>, which never equals WiFi, so the row is shown
				// as disconnected.
				if (bearer == null) {
					bearer = "<" + context.getResources().getString(R.string.eval_label_unknown) + ">"; //$NON-NLS-1$
				}
				Hotspot.hotspotLog(TAG, Log.DEBUG, "populateWifiStatus bearer=" + bearer);

				Hotspot.hotspotLog(TAG, Log.DEBUG, "wifiEventData.evalConnPref="+eventData.evalConnPref);
				Hotspot.hotspotLog(TAG, LEVEL, eventData.isCvn?"Connected to CVN":"Connected");
				// populate the status
				
				mData[WIFI_LOC].label = context.getResources().getString(R.string.eval_label_wifi);
				mData[WIFI_LOC].title = null;
				// Only a WiFi bearer in any case counts as connected. For example, bearer Cellular
				// gives Disconnected, DARK colours and isConnected false, while conType stays 3
				// either way.
				mData[WIFI_LOC].detail =
					bearer.equalsIgnoreCase("WiFi")?(eventData.isCvn?"Connected to CVN":"Connected"):"Disconnected";
				mData[WIFI_LOC].detail2 = eventData.evalSsid==null?"":eventData.evalSsid;
				mData[WIFI_LOC].connection = null;
				
				mData[WIFI_LOC].connectionColour = 
					bearer.equalsIgnoreCase("WiFi")?(eventData.isCvn?GREEN:GREEN):DARK;
				mData[WIFI_LOC].detailColour = 
					bearer.equalsIgnoreCase("WiFi")?(eventData.isCvn?GREEN:GREEN):DARK;
				mData[WIFI_LOC].titleColour = DARKEST;
				mData[WIFI_LOC].lineColour = LIGHT;
				mData[WIFI_LOC].isInCvn = eventData.isCvn;
				
				mData[WIFI_LOC].isConnected = bearer.equalsIgnoreCase("WiFi");
				mData[WIFI_LOC].conType = 3;
				
				// Quality is written into this row by index; setMode below changes the general
				// row, not this one.
				setWifiQoS(eventData.signalStrength, eventData.throughput, WIFI_LOC);
				Hotspot.hotspotLog(TAG, Log.DEBUG, "wifiEventData.evalConnPref="+eventData.evalConnPref);
				setMode(context, eventData.evalConnPref);
			} catch (Exception e) {
				Hotspot.hotspotLogStackTrace(TAG,e);
			}
		}
	}
	
	private boolean populateCellularDecision(Context context) {
		if (context != null) {
			try {
				EvalEventData eventData =
					EvalProviderHelper.getLatestMobileStatus(context);
				if (eventData != null) {
					Hotspot.hotspotLog(TAG, Log.DEBUG, "Status changed - have a Cellular Event : ");
					populateCellularStatus(context, eventData );
					return true;
				}
			} catch (Exception e) {
				Hotspot.hotspotLogStackTrace(TAG,e);
			}
		}
		return false;
	}


	/**
	 * Mirrors the Wi-Fi row for the mobile bearer. Cellular in any case marks the row active with
	 * GREEN text. Anything else, including a null bearer turned into <unknown>, marks it inactive
	 * with DARK colours. The operator name falls back to <unknown>.
	 */
	private void populateCellularStatus(Context context, EvalEventData eventData ) {
		if (eventData != null) {
			try {
				String bearer;
				bearer = eventData.bearer;
				if (bearer == null) {
					bearer = "<" + context.getResources().getString(R.string.eval_label_unknown) + ">"; //$NON-NLS-1$
				}
				
				Hotspot.hotspotLog(TAG, Log.DEBUG, "cellularEventData.evalConnPref="+eventData.evalConnPref);
				// populate the status
				mData[CELLULAR_LOC].label = context.getResources().getString(R.string.eval_label_mobile);
				mData[CELLULAR_LOC].title = null;
				mData[CELLULAR_LOC].detail =
					eventData.operatorName == null ?
							"<" + context.getResources().getString(R.string.eval_label_unknown) + ">" :
							eventData.operatorName;
				mData[CELLULAR_LOC].detail2 = null;
				mData[CELLULAR_LOC].connection = bearer.equalsIgnoreCase("Cellular")?mContext.getResources().getString(R.string.eval_label_active):mContext.getResources().getString(R.string.eval_label_inactive);
				mData[CELLULAR_LOC].connectionColour = bearer.equalsIgnoreCase("Cellular")?GREEN:DARK;
				mData[CELLULAR_LOC].titleColour = bearer.equalsIgnoreCase("Cellular")?DARKEST:DARK;
				mData[CELLULAR_LOC].detailColour = bearer.equalsIgnoreCase("Cellular")?GREEN:DARK;
				mData[CELLULAR_LOC].lineColour = bearer.equalsIgnoreCase("Cellular")?LIGHT:DARK;
				mData[CELLULAR_LOC].isInCvn = false;
				
				mData[CELLULAR_LOC].isConnected = bearer.equalsIgnoreCase("Cellular");
				mData[CELLULAR_LOC].conType = 1;
				
				setCellularQoS(eventData.signalStrength, eventData.throughput, CELLULAR_LOC);
				
				Hotspot.hotspotLog(TAG, Log.DEBUG, "cellularEventData.evalConnPref="+eventData.evalConnPref);
				setMode(context, eventData.evalConnPref);
			} catch (Exception e) {	Hotspot.hotspotLogStackTrace(TAG,e); }
		}
	}

	/**
	 * Runs the refresh in a fixed order. init stores the context, the OS-decision check gets first
	 * claim on the general row, and the latest decision or system event fills it otherwise. The
	 * Wi-Fi and mobile rows are then refreshed and the view is told. Any exception is logged and
	 * skips the view update, including a null context failing at the first getResources call.
	 */
	public void statusChanged(Context context, Modelable mainViewActivity) {
    	try {
        	
            // initialise the status log
    		Hotspot.hotspotLog(TAG, Log.INFO, "State changed");	
    		init(context);
            
    		// populate the OS decision status if the radio is disabled
            ArrayList<String> action = new ArrayList<String>();
	        	action.add(context.getResources().getString(R.string.eval_system_title_wifi_disabled));
	        	action.add(context.getResources().getString(R.string.eval_system_title_wifi_enabled));
            EvalEventData eventData =
            	EvalProviderHelper.getOsDecision(context, action);
            
		    if(!populateOsDecision(context, eventData)) {
		    	if(context != null) {
		    		populateEventDecision( context );
			    }
		    }
		    
            populateWifiDecision(context );
            populateCellularDecision(context);
          
            // tell the view the status is updated
            mainViewActivity.update(EVAL_STATUS);
            
        }
        catch (Exception e) 
        { 
        	Hotspot.hotspotLogStackTrace(TAG,e);
       	}
    }
	
	/**
	 * Fills the general row from a decision event: a null bearer, decision or reason becomes
	 * <unknown>, and the bearer picks the bar scale for the event's signal strength. setTime then
	 * sets the next-update text from the event time before setMode sets the preference label.
	 */
	private void populateDecisionStatus(Context context, EvalEventData eventData ) {
		if (eventData != null) 
		{
			try 
			{
				String bearer;
				bearer = eventData.bearer;
				if (bearer == null) {
					bearer = "<" + mContext.getResources().getString(R.string.eval_label_unknown) + ">"; //$NON-NLS-1$
				}
	
				// 1 is cellular, 3 is Wi-Fi and 0 is any other bearer. Wi-Fi uses the Wi-Fi bar
				// scale below; every other value uses the cellular one.
				int conType = -1;
				if (bearer.equalsIgnoreCase("Cellular")) {
					conType = 1;
				} else {
					if (bearer.equalsIgnoreCase("WiFi")) {
						conType = 3;
					} else
						conType = 0;
				}
	
	        	// populate the status
				mData[GENERAL_LOC].label = "Last Status";	
				mData[GENERAL_LOC].title = eventData.evalEventDecision == null ? 
											"<" + mContext.getResources().getString(R.string.eval_label_unknown) + ">" : 
											eventData.evalEventDecision;
			
				
				mData[GENERAL_LOC].line1 = eventData.evalEventReason == null ?
											"<" + mContext.getResources().getString(R.string.eval_label_unknown) + ">" : 
											eventData.evalEventReason;
				mData[GENERAL_LOC].connectionColour = LIGHTEST;
				mData[GENERAL_LOC].titleColour = LIGHTEST;
				mData[GENERAL_LOC].detailColour = CYAN;
				mData[GENERAL_LOC].lineColour = LIGHT;
				mData[GENERAL_LOC].isInCvn = eventData.isCvn;
				mData[GENERAL_LOC].isConnected = conType != 0;
				mData[GENERAL_LOC].conType = conType;
				Hotspot.hotspotLog(TAG, Log.INFO, " signal strength from HotspotQoE="+eventData.signalStrength);
				if (conType != 3) {
					mData[GENERAL_LOC].bars = convertCellularQosToBars(eventData.signalStrength);
					mData[GENERAL_LOC].imageType = 2;
				} else {
					mData[GENERAL_LOC].bars = convertWifiQosToBars(eventData.signalStrength);
					mData[GENERAL_LOC].imageType = 1;
				}
				setTime(eventData);
				setMode(context, eventData.evalConnPref);

			} catch (Exception e) {	Hotspot.hotspotLogStackTrace(TAG,e); }
		
		}
	}

    /**
     * Returns the model's own row object, so changes the caller makes show in later reads. There
     * is no bounds check: a position outside 0 to 2 throws, and a row left null by initData fails
     * at dump.
     */
    public EvalStatusData getPosition(int position)
    { 
    	Hotspot.hotspotLog(TAG, Log.INFO, "get position "+position);
    	mData[position].dump();
    	return mData[position];
    }
    
    /**
     * The row count, 3 as sized by the constructor.
     */
    public int size()
    {
    	return mData.length;
    }

}
