package com.ixvirio.offloader;

import android.content.Context;

import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.actions.HotspotConnectivityActions;

public class EvalModel {
   private static final transient String TAG = "EvalModel";
   
   /**
    * Distinct bits (1, 2, 4), so several of these can be combined with OR.
    */
   public static transient int EVAL_STATUS    = 1 << 0;
   public static transient int EVAL_SCANLIST  = 1 << 1;
   public static transient int EVAL_HISTORY   = 1 << 2;
   
   public final static transient int MOBILE_ICON = 1;
   public final static transient int WIFI_ICON = 2;
   
   /**
    * Static and used by every string builder below, so it must be set before any of them runs.
    */
   protected static transient Context mContext;
   
   protected EvalStatusData[] mData;
   
   /* ------------------------------------------------------------- */
   /**
    * Convert a preference weighting to a descriptive image
    * @param pref the weighting in the range 0 to 1
    * @return 	the drawable resource describing the weighting
    */
   /* ------------------------------------------------------------- */
   protected int convertPreferenceToImage(double pref) {
   	// Less than 1/3 = wifi preference
	   if(pref < 0.33) {
		   // The bands are half-open: 0.33 already counts as neutral and 0.67 as cellular.
		   return R.drawable.icon_wifi;
	   }
	   // Less than 2/3 = neutral preference
	   if(pref < 0.67) {
		   return R.drawable.icon_abc;
	   }
	   // Anything else is cellular preference
	   return R.drawable.icon_lte;
   }
   
   /* ------------------------------------------------------------- */
   /**
    * Convert a wifi quality weighting to a number of bars from 0 to 4
    * @param qos the quality weighting
    * @return 	the bars from 0 to 4 corresponding to quality
    */
   /* ------------------------------------------------------------- */
   protected int convertWifiQosToBars(double qos) {
   	// More than 3/4 = 4 bars
	   if(qos > 0.75) {
		   // Comparisons are strict, so exactly 0.75 gives 3 bars. A negative qos, meaning still
		   // evaluating, gives 0 bars.
		   return 4;
	   }
	   // More than 1/2 = 3 bars
	   if(qos > 0.5) {
		   return 3;
	   }
	   // More than 1/4= 2 bars
	   if(qos > 0.25) {
		   return 2;
	   }
	   // More than 0.1= 1 bar
	   if(qos > 0.1) {
		   return 1;
	   }
  	// Otherwise no bars
	   return 0;
   }
   
   /* ------------------------------------------------------------- */
   /**
    * Convert a cellular quality weighting to a number of bars from 0 to 4
    * @param qos the quality weighting
    * @return 	the bars from 0 to 4 corresponding to quality
    */
   /* ------------------------------------------------------------- */
   protected int convertCellularQosToBars(double qos) {
   	// More than 0.6 = 4 bars
	   if(qos > 0.6) {
		   // The cellular bands are lower than the WiFi ones, so qos 0.65 gives 4 bars here but 3
		   // bars for WiFi.
		   return 4;
	   }
	   // More than 0.4 = 3 bars
	   if(qos > 0.4) {
		   return 3;
	   }
	   // More than 0.2= 2 bars
	   if(qos > 0.2) {
		   return 2;
	   }
	   // More than 0.01 = 1 bar
	   if(qos > 0.01) {
		   return 1;
	   }
   	// Otherwise no bars
	   return 0;
   }
   
   /* ------------------------------------------------------------- */
   /**
    * Build the traffic string. Traffic is passed in kbps
    * @param traffic the traffic value in kbps
    * @return 	the formatted traffic string
    */
   /* ------------------------------------------------------------- */
   protected String buildTraffic(double traffic) {
   	// These are the only points where we have stopped measurements
   	if(traffic >= 0) {
   		// Integer.MAX_VALUE is the marker for a value that is still being measured, and any
   		// negative value means still evaluating.
   		if (traffic >= Integer.MAX_VALUE) {
   			return mContext.getResources().getString(R.string.eval_label_traffic_avg)+": "+mContext.getResources().getString(R.string.eval_label_being_measured);
   		}
   		// Converting from kbps to kB
   		return String.format("%s: %.0f kB", mContext.getResources().getString(R.string.eval_label_traffic_avg), (double)(traffic*60)/8);
   	}
   	return mContext.getResources().getString(R.string.eval_label_traffic_avg)+": "+mContext.getResources().getString(R.string.eval_label_evaluating);
   }
   
   /* ------------------------------------------------------------- */
   /**
    * Set the WiFi QoS values
    * @param qos the link quality in the range 0 to 1, or negative for evaluating
    * @param traffic the traffic level in kbps, or negative for evaluating
    */
   /* ------------------------------------------------------------- */
   public void setWifiQoS(double qos, double traffic, int WIFI_LOC) {
   	Hotspot.hotspotLog(TAG, "setWifiQoS qos="+qos+" traffic="+traffic);
  		
  		// Negative traffic means still evaluating. Any non-negative value is formatted here, with
  		// no separate being-measured case.
  		if(traffic >= 0) {
  			// Converting from kbps to kB
   		mData[WIFI_LOC].line2 = String.format("%s: %.0f kB", mContext.getResources().getString(R.string.eval_label_traffic_avg), (double)(traffic*60)/8);
   		// Above the throughput threshold used by the connectivity qos algorithm just report max qos
   		if (traffic > HotspotConnectivityActions.getInstance().getThroughputThreshold().intValue()) {
   			qos = 1;
   		}
   	} else {
   		mData[WIFI_LOC].line2 = mContext.getResources().getString(R.string.eval_label_traffic_avg)+": "+mContext.getResources().getString(R.string.eval_label_evaluating);
   	}
  		mData[WIFI_LOC].imageType = WIFI_ICON;
   	mData[WIFI_LOC].bars = convertWifiQosToBars(qos);
   	mData[WIFI_LOC].line1 = buildQuality(qos);
   }
   
   /* ------------------------------------------------------------- */
   /**
    * Set the mobile QoS values
    * @param qos the link quality in the range 0 to 1, or negative for evaluating
    * @param traffic the traffic level in kbps, or negative for evaluating, or INTEGER.MAX_VALUE for being measured
    */
   /* ------------------------------------------------------------- */
   public void setCellularQoS(double qos, double traffic, int CELLULAR_LOC) {
   	Hotspot.hotspotLog(TAG, "setCellularQoS qos="+qos+" traffic="+traffic);
		// The traffic line is built from the raw value before qos can be overridden below.
		mData[CELLULAR_LOC].line2 = buildTraffic(traffic);
   	
   	// Above the throughput threshold used by the connectivity qos algorithm just report max qos
		if (traffic > HotspotConnectivityActions.getInstance().getThroughputThreshold().intValue() && traffic < Integer.MAX_VALUE) {
			qos = 1;
		}
		mData[CELLULAR_LOC].imageType = MOBILE_ICON;
		mData[CELLULAR_LOC].bars = convertCellularQosToBars(qos);
		mData[CELLULAR_LOC].line1 = buildQuality(qos);
   }
   
   /* ------------------------------------------------------------- */
   /**
    * Build the quality string
    * @param qos the link quality in the range 0 to 1, or negative for evaluating
    */
   /* ------------------------------------------------------------- */
   protected String buildQuality(double qos) {
		// Bands: below 0.05 none, below 0.35 low, above 0.67 high, otherwise medium (0.35 to 0.67
		// inclusive).
		if(qos >= 0) {
			// These are the only points where we have stopped evaluating
	   	if(qos < 0.05) {
	   		return mContext.getResources().getString(R.string.eval_label_quality)+": "+mContext.getResources().getString(R.string.eval_label_none);
	   	} else if(qos < 0.35) {
	   		return mContext.getResources().getString(R.string.eval_label_quality)+": "+mContext.getResources().getString(R.string.eval_label_low);
	   	} else if(qos > 0.67) {
	   		return mContext.getResources().getString(R.string.eval_label_quality)+": "+mContext.getResources().getString(R.string.eval_label_high);
	   	} else {
	   		return mContext.getResources().getString(R.string.eval_label_quality)+": "+mContext.getResources().getString(R.string.eval_label_medium);
	   	}
	   } else {
	   	return mContext.getResources().getString(R.string.eval_label_quality)+": "+mContext.getResources().getString(R.string.eval_label_evaluating);
	   }
	}
}
