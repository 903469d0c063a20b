/*
 * Shows how much of the device's traffic went over WiFi rather than cellular, as an HTML page in a
 * WebView that is rebuilt every five seconds. A timer and a broadcast receiver are created in
 * onCreate or onResume and stopped by cleanup on pause and destroy. The timer drives
 * updateCounterValues, which adds the growth of the OS byte counters to running totals in the
 * "offload-bundle" preferences. It then drives updateCounterDisplay, which reads those totals back
 * and fills placeholders in an HTML template. The page's reset button calls back through the
 * "stats" JavaScript bridge to open a dialog that runs resetStats.
 */
package com.ixvirio.offloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.HotspotQoE;
import com.ixvirio.hotspot.HotspotUtil;
import com.ixvirio.hotspot.StrictMode;
import com.ixvirio.hotspot.TrafficStats;

import java.io.ByteArrayOutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class HotspotUsageScreenActivity extends Activity
{
	private final static String TAG = "HotspotUsageScreenActivity";

	/**
	 * Name of the preferences file that holds every counter, tracker, the cleared time and the
	 * first-run flag used below.
	 */
	private static final String OFFLOAD_BUNDLE = "offload-bundle";
	private static final String OFFLOAD_LAST_CLEARED_TIME = "last-cleared-time-value";
	/**
	 * These four keys hold the accumulated byte totals that the page displays.
	 */
	private static final String OFFLOAD_WIFI_DATA_RX = "wifi-data-rx";
	private static final String OFFLOAD_WIFI_DATA_TX = "wifi-data-tx";
	private static final String OFFLOAD_MOBILE_DATA_RX = "mobile-data-rx";
	private static final String OFFLOAD_MOBILE_DATA_TX = "mobile-data-tx";
	/**
	 * These four keys hold the OS counter readings from the previous update, so the next update
	 * can add only the growth since then.
	 */
	private static final String OFFLOAD_WIFI_DATA_RX_TRACKER = "wifi-data-rx-tracker";
	private static final String OFFLOAD_WIFI_DATA_TX_TRACKER = "wifi-data-tx-tracker";
	private static final String OFFLOAD_MOBILE_DATA_RX_TRACKER = "mobile-data-rx-tracker";
	private static final String OFFLOAD_MOBILE_DATA_TX_TRACKER = "mobile-data-tx-tracker";
    /**
     * Read with a default of true, so a device that has never stored it counts as a first run.
     */
    private static final String FIRST_RUN = "first-run";

    /**
     * The options menu holds only this item, and onOptionsItemSelected opens settings without
     * checking which item was chosen.
     */
    private static final int MENU_ID_SETTINGS = Menu.FIRST;

    private HotspotBroadcastReceiver mBroadcastReceiver;
    private WebView mWebView = null;
    /**
     * Display density, used to scale every em font size in the page; on a density of 1.5 the title
     * becomes 2.25em.
     */
    private double mFontBase;
	/**
	 * A null value means no timer is running; onResume relies on this to decide whether to start a
	 * new one.
	 */
	private Timer mUsageUpdateTimer = null;
	private String mOffloadHtml = null;
	/**
	 * Static, so it is built once and reused by every instance. It is null until
	 * loadImageResources joins the two parts around the encoded logo.
	 */
	private static String mOffloadHtmlTemplate = null;
	/**
	 * Each [[NAME]] marker is a placeholder filled by updateCounterDisplay, and the English labels
	 * are swapped for localized strings there. The text ends inside the img src attribute so the
	 * base64 PNG can follow directly. The button's window.stats call reaches the JSBridge
	 * registered under the name "stats".
	 */
	private final static String mOffloadHtmlTemplatePart1 = 
	  "<html> <head> <meta name='format-detection' content='telephone=no'> <style> * { margin: 0; padding: 0; } body { font-family: Verdana, sans-serif; color: #fff; background-color: #000;} #body { width: [[WIDTH]]px; background-color: #000; } .body { text-align: center } .title { margin: 0px; padding: 10px; text-align: center; font-size: [[TITLEFONT]]em; } .percent { margin: 5px 35% 10% 35%; text-align: center; border: 4px solid #5ec4cd; font-size: [[METERFONT]]em; } .statistics { margin: 0px 0px 10px 0px; text-align:center; font-size: [[STATSFONT]]em; } .connections { margin: 10px 0px 10px 0px; text-align:center; font-size: [[CONNSFONT]]em; } .timestamp { margin: 10px 0px 0px 0px; text-align:center; font-size:[[TIMEFONT]]em; } .qosscore { margin: 10px 0px 0px 0px; text-align:center; font-size:[[QOSFONT]]em; } .table { text-align:center; } table { text-align: center; font-size: [[TABLEFONT]]em; border-collapse:collapse; border: 1px solid #111; } tr, th, td { border: 1px solid #111; padding: 4px;} .head th { text-align: center; background-color: #777; } tr.odd { background-color: #eee; color: #000; } tr.even { background-color: #ccc; color: #000; } tr.even th, tr.odd th { text-align: right; } tr.offload { background-color: #777; font-size: [[OFFLOADFONT]] em; font-weight:bold; } .offload th { text-align: right; } .offload th, .offload td { padding: 8px 4px; } </style> <meta name='viewport' content='target-densitydpi=[[DPI]], user-scalable=no ' /> </head> <body><div id='body'> <div class='title'>Offload Meter</div> <div class='percent'>[[OFFLOAD]]%</div> <div class='statistics'>Traffic Statistics</div> <center> <table class='table'> <tr class='head'><th>&nbsp;</th><th>Received ([[UNIT]])</th><th>Sent ([[UNIT]])</th><th>Total ([[UNIT]])</th></tr> <tr class='odd'><th>WiFi</th><td>[[WIFIRX]]</td><td>[[WIFITX]]</td><td>[[WIFITOTAL]]</td></tr> <tr class='even'><th>Cellular</th><td>[[MOBILERX]]</td><td>[[MOBILETX]]</td><td>[[MOBILETOTAL]]</td></tr> <tr class='odd'><th>Total</th><td>[[TOTALRX]]</td><td>[[TOTALTX]]</td><td>[[TOTAL]]</td></tr> <tr class='offload'><th>Offload</th><td>[[OFFLOADRX]]%</td><td>[[OFFLOADTX]]%</td><td>[[OFFLOAD]]%</td></tr> </table></center> <div class='connections'>Total WiFi sessions: [[WIFICONNTOTAL]] </div><div class='timestamp'>[[TIMESTAMP]]</div> <div class='qosscore'>[[QOSSCORE]]</div><center><div style='font-size:[[BUTTONFONT]]px; '><button onclick='window.stats.showClearConfirm();'>Reset stats</button></div><img src='data:image/png;base64,";
	/**
	 * Closes the img attribute left open by part one, then closes the document.
	 */
	private final static String mOffloadHtmlTemplatePart2 = "'/></center></div></body> </html>";

	private DisplayMetrics mDisplayMetrics = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
 		// requestWindowFeature only takes effect before setContentView, so the left icon is
 		// requested here and its drawable is set just after. Both steps apply only below Honeycomb
 		// and only when the resource flag is set.
 		if (getResources().getBoolean(R.bool.display_app_logo_in_title_all_platforms) && 
				Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
				requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.usage_screen);
		if (getResources().getBoolean(R.bool.display_app_logo_in_title_all_platforms) && 
				Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)		
			getWindow().setFeatureDrawableResource (Window.FEATURE_LEFT_ICON, R.drawable.easywifi);
        
     	mDisplayMetrics = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics); 
		// mFontBase is taken from the same metrics whose densityDpi later fills the viewport's
		// [[DPI]] placeholder.
		mFontBase = mDisplayMetrics.density; 
		
        mWebView = (WebView)findViewById(R.id.offload_webview);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.getSettings().setJavaScriptEnabled(true);
    	// The name "stats" must match window.stats in the template's button, or the reset button
    	// does nothing.
    	mWebView.addJavascriptInterface(new JSBridge(), "stats");

    	// Listen for QoS score and carrier broadcasts.
        mBroadcastReceiver = new HotspotBroadcastReceiver();
	    mBroadcastReceiver.register();
	    	    
        // Start the update task.
	    mUsageUpdateTimer = new Timer();
        // The first run happens immediately and later runs every 5000 ms. TimerTask runs on the
        // timer's own thread, so the work is posted to the UI thread, where the WebView must be
        // touched. Counters are updated before the display so the page shows the fresh totals.
        mUsageUpdateTimer.scheduleAtFixedRate(new TimerTask() {
          @Override
          public void run() {
            runOnUiThread(new Runnable() {
              public void run() { 
               	updateCounterValues(HotspotUsageScreenActivity.this); 
               	updateCounterDisplay(); 
              }
            });
          }
        }, 0, 5000); 
        
  }

  

  @Override
  public void onResume()
  {
	  super.onResume();
	  // onCreate has already started the receiver and timer on first launch, so the null checks
	  // prevent duplicates. After onPause's cleanup has nulled them, they are started again here.
	  if (mWebView != null)
	  {
		  if (mBroadcastReceiver == null)
		  {
	        mBroadcastReceiver = new HotspotBroadcastReceiver();
		    mBroadcastReceiver.register();
	      }

	      // Start the update task.
		  if (mUsageUpdateTimer == null)
		  {
		    mUsageUpdateTimer = new Timer();
	        // A cancelled Timer cannot be rescheduled, which is why a new one is made whenever the
	        // field is null.
	        mUsageUpdateTimer.scheduleAtFixedRate(new TimerTask() {
	          @Override
	          public void run() {
	            runOnUiThread(new Runnable() {
	              public void run() { 
	               	updateCounterValues(HotspotUsageScreenActivity.this); 
	               	updateCounterDisplay(); 
	              }
	            });
	          }
	        }, 0, 5000); 
		  }
            
	    // Paired with callWebViewOnPause in onPause.
	    HotspotUtil.callWebViewOnResume(mWebView);		
	  }
  }

  @Override
  public void onPause()
  {
	super.onPause();
	// Stops the timer and receiver whenever the screen leaves the foreground, so no updates or
	// broadcasts arrive while paused.
	cleanup();
    HotspotUtil.callWebViewOnPause(mWebView);	
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // The call from onPause usually runs first; its null checks make this second call do nothing.
    cleanup();
  }

  /**
   * Idempotent: each resource is released at most once and then nulled, so onResume knows to
   * recreate it.
   */
  private void cleanup() 
  {
    if (mBroadcastReceiver != null)
	{
	  mBroadcastReceiver.unregister();
	  mBroadcastReceiver = null;
	}
	  
    if (mUsageUpdateTimer != null)
    {
      mUsageUpdateTimer.cancel();
      mUsageUpdateTimer = null;
    }
  }
  

  /**
   * Converts a byte count to the given unit and rounds to two decimals. For example, 1536 with
   * "KB" gives 1.5, while 5 with "MB" gives about 0.0000048, which rounds to 0. An unrecognized
   * unit leaves val at 0.
   */
  private static float toUnit(float in, String unit)
  {
	  float val = 0;
	  
	  // byte values are returned unrounded
	  if (unit.equals("bytes")) {
		  // For bytes, only negatives are adjusted, clamped to 0; the count is otherwise returned
		  // as is.
		  if (in <= 0) in = 0;
		  return in;
	  }
	  if (unit.equals("KB")) val = in/1024;
	  if (unit.equals("MB")) val = in/(1024*1024);
	  
	  // Rounds to hundredths: 1.23456 becomes 123.456, then 123, then 1.23.
	  val = (float)Math.round(val*100);
	  val = val/100;
	  
	  // Anything under 0.01, negatives included, is shown as 0.
	  if ((val <= 0) || (val < 0.01)) val = 0;
	  
	  return val;
  }

  /**
   * Builds the shared static template only on the first call. The drawable must be a
   * BitmapDrawable for the cast to succeed. It is compressed to PNG, base64-encoded with flag 0
   * (DEFAULT), and placed between the two template parts.
   */
  private void loadImageResources()
  {
	  if (mOffloadHtmlTemplate == null) {
		    Drawable d = getResources().getDrawable(R.drawable.ixvirio);
		    Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
		    ByteArrayOutputStream stream = new ByteArrayOutputStream();
		    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		    byte[] byteArray = stream.toByteArray();
		    String image64 = Base64.encodeToString(byteArray,0);
		    mOffloadHtmlTemplate = mOffloadHtmlTemplatePart1 + image64 + mOffloadHtmlTemplatePart2;
	  	}
  }
  /**
   * Reads the stored totals rather than the OS counters, so it shows only what updateCounterValues
   * has already added. It fills every placeholder, then loads the result into the WebView.
   */
  private void updateCounterDisplay()
 {
    // get the current counters
    long mRx = getMobileRxValue(this);
    long mTx = getMobileTxValue(this);
	long wRx = getWifiRxValue(this);
	long wTx = getWifiTxValue(this);
	long tRx = (mRx + wRx);
	long tTx = (mTx + wTx);
	long totPercent = 0;
    long rxPercent = 0;
    long txPercent = 0;

	// The overall share is computed only when both WiFi directions and both totals are positive.
	// Example: wRx=300, wTx=100, mRx=700, mTx=900 gives tRx=tTx=1000, denom=20, and (300+100)/20 =
	// 20%.
	if ((wRx > 0) && (tRx > 0) && (wTx > 0) && (tTx > 0)) {
		double denom = (tRx+tTx) / 100.0;
		totPercent = Math.round((wRx + wTx) / denom);
		}

	// Long division makes tRx/100 > 0 true only when tRx is at least 100, so under 100 received
	// bytes shows 0%. Example: wRx=300 and tRx=1000 give denom 10 and 30%.
	if ((wRx > 0) && (tRx > 0) && ((tRx/100) > 0)) { 
		double denom = tRx / 100.0;
		rxPercent = Math.round(wRx / denom); 
		}
		
	if ((wTx > 0) && (tTx > 0) && ((tTx/100) > 0)) { 
		double denom = tTx / 100.0;		
		txPercent = Math.round(wTx / denom); 
		}
    
    // Caps each share at 100 before display.
    if (totPercent > 100) totPercent = 100;
    if (rxPercent > 100) rxPercent = 100;
    if (txPercent > 100) txPercent = 100;

    int wifiConnCount = getWifiConnectionCount(this);
    
    // The unit is chosen from total received bytes alone and applied to every cell, sent columns
    // included. Example: tRx=2,000,000 is above 1,048,576, so every value is shown in MB.
    String unit;
     if (tRx > 1048576)
     	unit = "MB";
     else if (tRx > 1024) 
     	unit = "KB";
     else 
     	unit = "bytes";
     
     Display d = getWindowManager().getDefaultDisplay(); 
     
     loadImageResources();
     // Java strings are immutable, so each replace below returns a new string and the shared
     // template is never altered.
     mOffloadHtml = mOffloadHtmlTemplate; 
     
     // Plain, case-sensitive text replacement, so uppercase placeholders such as [[TOTAL]] and
     // [[OFFLOAD]] are untouched. Order matters: "Total WiFi sessions" is replaced before "Total",
     // and "Offload Meter" before "Offload". Otherwise the shorter word would be replaced first
     // and the longer phrase would no longer match.
     mOffloadHtml = mOffloadHtml.replace("Offload Meter",getResources().getString(R.string.offload_meter));
     mOffloadHtml = mOffloadHtml.replace("Traffic Statistics",getResources().getString(R.string.traffic_statistics));
     mOffloadHtml = mOffloadHtml.replace("Received",getResources().getString(R.string.received));
     mOffloadHtml = mOffloadHtml.replace("Sent",getResources().getString(R.string.sent));
     // Picks between two resource strings depending on whether SDK_INT is above 9.
     mOffloadHtml = mOffloadHtml.replace("Total WiFi sessions",
     		(Build.VERSION.SDK_INT > 9) ? getResources().getString(R.string.total_wifi_sessions) :
     			getResources().getString(R.string.old_total_wifi_sessions));
     mOffloadHtml = mOffloadHtml.replace("Total",getResources().getString(R.string.total));     
     mOffloadHtml = mOffloadHtml.replace("Cellular",getResources().getString(R.string.cellular));
     mOffloadHtml = mOffloadHtml.replace("Offload",getResources().getString(R.string.offload));     
     
     mOffloadHtml = mOffloadHtml.replace("Reset stats",getResources().getString(R.string.reset_stats));     
     
     // replaceAll takes a regex, so the brackets are escaped. Each pattern includes the closing
     // ]], so [[TOTAL]] cannot match [[TOTALRX]] and [[OFFLOAD]] cannot match [[OFFLOADRX]] or
     // [[OFFLOADFONT]], whatever the order.
     String v = String.valueOf(toUnit(wRx,unit));
     mOffloadHtml = mOffloadHtml.replaceAll("\\[\\[WIFIRX\\]\\]",v);
     v = String.valueOf(toUnit(wTx,unit));
     mOffloadHtml = mOffloadHtml.replaceAll("\\[\\[WIFITX\\]\\]",v);
     v = String.valueOf(toUnit(wTx+wRx,unit));
     mOffloadHtml = mOffloadHtml.replaceAll("\\[\\[WIFITOTAL\\]\\]",v);
     mOffloadHtml = mOffloadHtml.replaceAll("\\[\\[WIFICONNTOTAL\\]\\]", String.valueOf(wifiConnCount));
     v = String.valueOf(toUnit(mRx,unit));     
     mOffloadHtml = mOffloadHtml.replaceAll("\\[\\[MOBILERX\\]\\]",v);
     v = String.valueOf(toUnit(mTx,unit));     
     mOffloadHtml = mOffloadHtml.replaceAll("\\[\\[MOBILETX\\]\\]",v);
     v = String.valueOf(toUnit(mTx+mRx,unit));     
     mOffloadHtml = mOffloadHtml.replaceAll("\\[\\[MOBILETOTAL\\]\\]",v);     
     v = String.valueOf(toUnit(tRx,unit));     
     mOffloadHtml = mOffloadHtml.replaceAll("\\[\\[TOTALRX\\]\\]",v);
     v = String.valueOf(toUnit(tTx,unit));     
     mOffloadHtml = mOffloadHtml.replaceAll("\\[\\[TOTALTX\\]\\]",v);
     v = String.valueOf(toUnit(tTx+tRx,unit));          
     mOffloadHtml = mOffloadHtml.replaceAll("\\[\\[TOTAL\\]\\]",v);     
     mOffloadHtml = mOffloadHtml.replaceAll("\\[\\[UNIT\\]\\]", unit);     
     mOffloadHtml = mOffloadHtml.replaceAll("\\[\\[OFFLOADRX\\]\\]", String.valueOf(rxPercent));
     mOffloadHtml = mOffloadHtml.replaceAll("\\[\\[OFFLOADTX\\]\\]", String.valueOf(txPercent));
     mOffloadHtml = mOffloadHtml.replaceAll("\\[\\[OFFLOAD\\]\\]", String.valueOf(totPercent));
     mOffloadHtml = mOffloadHtml.replaceAll("\\[\\[WIDTH\\]\\]", String.valueOf(d.getWidth()));
     mOffloadHtml = mOffloadHtml.replaceAll("\\[\\[HEIGHT\\]\\]", String.valueOf(d.getHeight()));
     // Font sizes are density multiples; at a density of 2.0 the title is 3.0em and the meter
     // 4.0em.
     mOffloadHtml = mOffloadHtml.replaceAll("\\[\\[TITLEFONT\\]\\]", String.valueOf(mFontBase*1.5));
     mOffloadHtml = mOffloadHtml.replaceAll("\\[\\[METERFONT\\]\\]", String.valueOf(mFontBase*2));
     mOffloadHtml = mOffloadHtml.replaceAll("\\[\\[STATSFONT\\]\\]", String.valueOf(mFontBase*1.0));
     mOffloadHtml = mOffloadHtml.replaceAll("\\[\\[TABLEFONT\\]\\]", String.valueOf(mFontBase*0.85));
     mOffloadHtml = mOffloadHtml.replaceAll("\\[\\[OFFLOADFONT\\]\\]", String.valueOf(mFontBase*0.85));
     mOffloadHtml = mOffloadHtml.replaceAll("\\[\\[CONNSFONT\\]\\]", String.valueOf(mFontBase*0.85));          

     mOffloadHtml = mOffloadHtml.replaceAll("\\[\\[TIMEFONT\\]\\]", String.valueOf(mFontBase*0.7));
     mOffloadHtml = mOffloadHtml.replaceAll("\\[\\[QOSFONT\\]\\]", String.valueOf(mFontBase*0.85));      
     
     // Converts 16dp to pixels with the current metrics; at a density of 2.0 this is 32.0,
     // inserted as "32.0" px for the button font.
     float px = TypedValue.applyDimension(
           TypedValue.COMPLEX_UNIT_DIP, 
           16.f,
           getResources().getDisplayMetrics()
      );
     mOffloadHtml = mOffloadHtml.replaceAll("\\[\\[BUTTONFONT\\]\\]", px + "");
		 
     // -1 is the getter's default when no time was ever stored. Storing the current time in that
     // case fixes the "since" date, so later refreshes keep showing the same moment.
     long time = getLastClearedTime(this);
     if (time == -1) { // never cleared set the last cleared date to today
    	 time = System.currentTimeMillis();
     }
     setLastClearedTime(this,time);
     
     Time t = new Time();
     t.set(time);
     // The localized "since" text becomes part of the format pattern, followed by %c, which
     // Time.format expands to the date and time.
     String s = t.format(getString(R.string.since) + " %c");
     
     mOffloadHtml = mOffloadHtml.replaceAll("\\[\\[TIMESTAMP\\]\\]",s);
     mOffloadHtml = mOffloadHtml.replaceAll("\\[\\[DPI\\]\\]",mDisplayMetrics.densityDpi+"");
    
     // The score is formatted to three decimals, so 0.87654 becomes "0.877". String.format uses
     // the default locale, so the decimal separator can be a comma.
     mOffloadHtml = mOffloadHtml.replaceAll("\\[\\[QOSSCORE\\]\\]",getString(R.string.qos_score)+" = "+String.format("%.3f", HotspotQoE.getCurrentQosScore("wifi")));
       
     try {
	   // '%' must be escaped first, or the '%' of the later %23 and %3F would be escaped again
	   // into %2523.
	   mOffloadHtml = mOffloadHtml.replaceAll("%","%25");
	   // loadData places the page in a data URL, where '#' would start a fragment and '?' a query.
	   // The CSS colours such as #fff contain '#', so both characters are percent-encoded.
	   mOffloadHtml = mOffloadHtml.replaceAll("#","%23");
	   mOffloadHtml = mOffloadHtml.replaceAll("\\?","%3F");
	   // An XML declaration is placed before the HTML, and the content is declared as UTF-8
	   // text/html.
	   mWebView.loadData("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + mOffloadHtml,"text/html", "UTF-8");
	 } catch (Exception e) {
		 // On an exception the failure is only logged, and the WebView keeps whatever it last
		 // showed.
		 Hotspot.hotspotLog(TAG,"WebView threw exception: "+e);
	 }
 }


//====================================================================================
// Options menu
//====================================================================================

 private static void setupOptionsMenu(Menu menu) {
   // Adds the single settings entry with its icon.
   menu.add(0, MENU_ID_SETTINGS, 0, R.string.menu_settings).setIcon(R.drawable.settings);
 }
 
 @Override
 public boolean onPrepareOptionsMenu(Menu menu)
 {
   super.onPrepareOptionsMenu(menu);

   if (menu != null) {
       // The item is removed first so that repeated prepare calls do not add it again.
       menu.removeItem(MENU_ID_SETTINGS);
   }
   setupOptionsMenu(menu);
   return true;
 }
 
 @Override
 public boolean onOptionsItemSelected(MenuItem item)
 {
   super.onOptionsItemSelected(item);

   // Any selected item starts the settings activity, whose class name is read from resources,
   // inside this package.
   Intent myIntent = new Intent();
   myIntent.setClassName(getPackageName(),
                        getString(R.string.settings_activity_class));
   startActivity(myIntent);
   return true;
 }

//====================================================================================
// JSBridge for communication between JavaScript and Java.
//====================================================================================

private class JSBridge
{
	/**
	 * The Handler is created with the bridge during onCreate on the main thread, so it posts to
	 * the main looper. JavaScript interface methods are called off the UI thread, which is why the
	 * dialog is posted.
	 */
	private final Handler handler = new Handler();

	/**
	 * The annotation is required on API 17 and later for the method to be visible to page script.
	 */
	@JavascriptInterface	
	public void showClearConfirm()
	{
		handler.post(new Runnable() {
			  public void run() {
				  
		        showClearConfirmMessage();
				
			  }
			});
	}
}

//====================================================================================
// Show clear confirm screen before clearing the stats.
//====================================================================================

 private boolean showClearConfirmMessage()
 {
    // The dialog cannot be dismissed by back or an outside tap, so the user must choose yes or no.
    // The method always returns false.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
 	builder.setIcon(R.drawable.easywifi);
    builder.setTitle(getString(R.string.are_you_sure) + " ?")
    .setCancelable(false)
    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
     public void onClick(DialogInterface dialog, int id) {
        // Resets the stored counters, then redraws at once instead of waiting up to five seconds
        // for the timer.
        resetStats(HotspotUsageScreenActivity.this);
        updateCounterDisplay();
     }
    })
    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
     public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
     }
    });
    AlertDialog alert = builder.create();
    alert.show();
    
    return false;
 }

//====================================================================================
// Reads and writes to shared preferences.
//====================================================================================

  private static void resetStats(Context c)
  {
	// Reads the totals before zeroing them, because the trackers are then set from those old
	// totals plus the current OS counts. For example, an old WiFi rx total of 500 and an OS
	// reading of 2000 store a tracker of 2500 and a total of 0.
	TrafficStats mStats = new TrafficStats(c);

    // obtain the previous counters (to persist  the data)
	long mRx = getMobileRxValue(c);
	long mTx = getMobileTxValue(c);
	long wRx = getWifiRxValue(c);
	long wTx = getWifiTxValue(c);
	
	// clear all the counters
	setWifiRxValue(c,0);
	setWifiTxValue(c,0);
	setMobileRxValue(c,0);
	setMobileTxValue(c,0);
	
	// save the tracker values
	mRx += mStats.getMobileRxBytes();
	mTx += mStats.getMobileTxBytes();
	wRx += mStats.getWifiRxBytes();
	wTx += mStats.getWifiTxBytes();
	
	setWifiRxValueTracker(c,wRx);
    setWifiTxValueTracker(c,wTx);
    setMobileRxValueTracker(c,mRx);
    setMobileTxValueTracker(c, mTx);	

    // Reset hotspot connection count
    setWifiConnectionCount(c, 0);
    
    // Set last cleared time to right now.
    setLastClearedTime(c,System.currentTimeMillis());
    
  }

  /**
   * Unlike the counter setters, this stores the time without clamping. commit writes
   * synchronously, so the next read sees the new value.
   */
  private static void setLastClearedTime(Context c, long time)
  {
      SharedPreferences prefs = c.getSharedPreferences(OFFLOAD_BUNDLE, Activity.MODE_PRIVATE);
      SharedPreferences.Editor prefedit = prefs.edit();
      prefedit.putLong(OFFLOAD_LAST_CLEARED_TIME, time);
      prefedit.commit();
  }

  private static long getLastClearedTime(Context c)
  {
	  SharedPreferences prefs = c.getSharedPreferences(OFFLOAD_BUNDLE, Activity.MODE_PRIVATE);  
	  // -1 marks "never stored", which updateCounterDisplay checks for.
	  return(prefs.getLong(OFFLOAD_LAST_CLEARED_TIME, -1));
  }

  private static long getWifiRxValue(Context c)
  {
	  SharedPreferences prefs = c.getSharedPreferences(OFFLOAD_BUNDLE, Activity.MODE_PRIVATE);  
	  // Every counter getter defaults to 0 when its key is absent.
	  return(prefs.getLong(OFFLOAD_WIFI_DATA_RX, 0));
  }

  private static void setWifiRxValue(Context c, long count)
  {
	  long l;
	  
	  // Every counter and tracker setter stores negative input as 0, so a stored count is never
	  // below zero.
	  if (count < 0) l = 0; else l=count;
      SharedPreferences prefs = c.getSharedPreferences(OFFLOAD_BUNDLE, Activity.MODE_PRIVATE);
      SharedPreferences.Editor prefedit = prefs.edit();
      prefedit.putLong(OFFLOAD_WIFI_DATA_RX, l);
      prefedit.commit();
  }

  private static long getWifiTxValue(Context c)
  {
	  SharedPreferences prefs = c.getSharedPreferences(OFFLOAD_BUNDLE, Activity.MODE_PRIVATE);  
	  return(prefs.getLong(OFFLOAD_WIFI_DATA_TX, 0));
  }

  private static void setWifiTxValue(Context c, long count)
  {
	  long l;
	  
	  if (count < 0) l = 0; else l=count;
      SharedPreferences prefs = c.getSharedPreferences(OFFLOAD_BUNDLE, Activity.MODE_PRIVATE);
      SharedPreferences.Editor prefedit = prefs.edit();
      prefedit.putLong(OFFLOAD_WIFI_DATA_TX, l);
      prefedit.commit();
  }

  private static long getWifiRxValueTracker(Context c)
  {
	  SharedPreferences prefs = c.getSharedPreferences(OFFLOAD_BUNDLE, Activity.MODE_PRIVATE);  
	  return(prefs.getLong(OFFLOAD_WIFI_DATA_RX_TRACKER, 0));
  }

  private static void setWifiRxValueTracker(Context c, long count)
  {
	  long l;
	  
	  if (count < 0) l = 0; else l=count;
      SharedPreferences prefs = c.getSharedPreferences(OFFLOAD_BUNDLE, Activity.MODE_PRIVATE);
      SharedPreferences.Editor prefedit = prefs.edit();
      prefedit.putLong(OFFLOAD_WIFI_DATA_RX_TRACKER, l);
      prefedit.commit();
  }

  private static long getWifiTxValueTracker(Context c)
  {
	  SharedPreferences prefs = c.getSharedPreferences(OFFLOAD_BUNDLE, Activity.MODE_PRIVATE);  
	  return(prefs.getLong(OFFLOAD_WIFI_DATA_TX_TRACKER, 0));
  }

  private static void setWifiTxValueTracker(Context c, long count)
  {
	  long l;
	  
	  if (count < 0) l = 0; else l=count;
      SharedPreferences prefs = c.getSharedPreferences(OFFLOAD_BUNDLE, Activity.MODE_PRIVATE);
      SharedPreferences.Editor prefedit = prefs.edit();
      prefedit.putLong(OFFLOAD_WIFI_DATA_TX_TRACKER, l);
      prefedit.commit();
  }

  private static long getMobileRxValue(Context c)
  {
	  SharedPreferences prefs = c.getSharedPreferences(OFFLOAD_BUNDLE, Activity.MODE_PRIVATE);  
	  return(prefs.getLong(OFFLOAD_MOBILE_DATA_RX, 0));
  }

  private static void setMobileRxValue(Context c,long count)
  {
	  long l;
	  
	  if (count < 0) l = 0; else l=count;	  
      SharedPreferences prefs = c.getSharedPreferences(OFFLOAD_BUNDLE, Activity.MODE_PRIVATE);
      SharedPreferences.Editor prefedit = prefs.edit();
      prefedit.putLong(OFFLOAD_MOBILE_DATA_RX, l);
      prefedit.commit();
  }

  private static long getMobileTxValue(Context c)
  {
	  SharedPreferences prefs = c.getSharedPreferences(OFFLOAD_BUNDLE, Activity.MODE_PRIVATE);  
	  return(prefs.getLong(OFFLOAD_MOBILE_DATA_TX, 0));
  }

  private static void setMobileTxValue(Context c, long count)
  {
	  long l;
	  
	  if (count < 0) l = 0; else l=count;	  
      SharedPreferences prefs = c.getSharedPreferences(OFFLOAD_BUNDLE, Activity.MODE_PRIVATE);
      SharedPreferences.Editor prefedit = prefs.edit();
      prefedit.putLong(OFFLOAD_MOBILE_DATA_TX, l);
      prefedit.commit();
  }

  private static long getMobileRxValueTracker(Context c)
  {
	  SharedPreferences prefs = c.getSharedPreferences(OFFLOAD_BUNDLE, Activity.MODE_PRIVATE);  
	  return(prefs.getLong(OFFLOAD_MOBILE_DATA_RX_TRACKER, 0));
  }

  private static void setMobileRxValueTracker(Context c,long count)
  {
	  long l;
	  
	  if (count < 0) l = 0; else l=count;	  
      SharedPreferences prefs = c.getSharedPreferences(OFFLOAD_BUNDLE, Activity.MODE_PRIVATE);
      SharedPreferences.Editor prefedit = prefs.edit();
      prefedit.putLong(OFFLOAD_MOBILE_DATA_RX_TRACKER, l);
      prefedit.commit();
  }

  private static long getMobileTxValueTracker(Context c)
  {
	  SharedPreferences prefs = c.getSharedPreferences(OFFLOAD_BUNDLE, Activity.MODE_PRIVATE);  
	  return(prefs.getLong(OFFLOAD_MOBILE_DATA_TX_TRACKER, 0));
  }

  private static void setMobileTxValueTracker(Context c,long count)
  {
	  long l;
	  
	  if (count < 0) l = 0; else l=count;	  
      SharedPreferences prefs = c.getSharedPreferences(OFFLOAD_BUNDLE, Activity.MODE_PRIVATE);
      SharedPreferences.Editor prefedit = prefs.edit();
      prefedit.putLong(OFFLOAD_MOBILE_DATA_TX_TRACKER, l);
      prefedit.commit();
  }

  /**
   * Reads from the "hotspotservice" preferences file rather than OFFLOAD_BUNDLE. It has package
   * access, unlike the private counter helpers.
   */
  static int getWifiConnectionCount(Context c)
  {
      SharedPreferences prefs = c.getSharedPreferences("hotspotservice", Activity.MODE_PRIVATE);
       return prefs.getInt("wifi-connection-count", 0);
  }

  static void setWifiConnectionCount(Context c, int count)
  {
      SharedPreferences prefs = c.getSharedPreferences("hotspotservice", Activity.MODE_PRIVATE);
      SharedPreferences.Editor prefedit = prefs.edit();
      prefedit.putInt("wifi-connection-count", count);
      prefedit.commit();
  }

  /**
   * Returns true until setFirstRun(c, false) has been committed.
   */
  static boolean isFirstRun(Context c)
  {
	  SharedPreferences prefs = c.getSharedPreferences(OFFLOAD_BUNDLE, Activity.MODE_PRIVATE);  
	  return(prefs.getBoolean(FIRST_RUN, true));
  }

  static void setFirstRun(Context c, boolean isIt)
  {
      SharedPreferences prefs = c.getSharedPreferences(OFFLOAD_BUNDLE, Activity.MODE_PRIVATE);
      SharedPreferences.Editor prefedit = prefs.edit();
      prefedit.putBoolean(FIRST_RUN, isIt);
      prefedit.commit();
  }

  /**
   * Public and static, so it only needs a Context and not this activity. It must run before
   * updateCounterDisplay for the page to reflect new traffic.
   */
  public static void updateCounterValues(Context c)
  {
	TrafficStats mStats = new TrafficStats(c);

	// obtain the previous counters (to be updated)
	long mRx = getMobileRxValue(c);
	long mTx = getMobileTxValue(c);
	long wRx = getWifiRxValue(c);
	long wTx = getWifiTxValue(c);
    long mRxt = getMobileRxValueTracker(c);
    long mTxt = getMobileTxValueTracker(c);
	long wRxt = getWifiRxValueTracker(c);
	long wTxt = getWifiTxValueTracker(c);
	
	// obtain the tracker counts from the operating system
	long mobileReceived = mStats.getMobileRxBytes();
	long mobileSent = mStats.getMobileTxBytes();
	long wifiReceived = mStats.getWifiRxBytes();
	long wifiSent = mStats.getWifiTxBytes();

	// Adds growth only. With tracker 5000 and an OS reading of 5600, it adds 600. With an OS
	// reading of 4000, below the tracker, it adds nothing. A tracker of 0 adds the whole OS
	// reading.
	if ((mRxt == 0) || ((mobileReceived - mRxt) > 0)) mRx += (mobileReceived - mRxt);
	if ((mTxt == 0) || ((mobileSent - mTxt) > 0))     mTx += (mobileSent - mTxt);
	if ((wRxt == 0) || ((wifiReceived - wRxt) > 0))   wRx += (wifiReceived - wRxt);
	if ((wTxt == 0) || ((wifiSent - wTxt) > 0))       wTx += (wifiSent - wTxt);

	// save the updated count values
	setMobileRxValue(c, mRx);
	setMobileTxValue(c, mTx);
	setWifiRxValue(c,wRx);
    setWifiTxValue(c,wTx);

	// save the updates tracker values
	setMobileRxValueTracker(c,mobileReceived);
    setMobileTxValueTracker(c, mobileSent);
	setWifiRxValueTracker(c,wifiReceived);
    setWifiTxValueTracker(c,wifiSent);
	
    // On first run, the counts just accumulated are immediately handed to resetStats, and the flag
    // is cleared so this happens only once.
    if (isFirstRun(c))
    {
    	resetStats(c);
    	setFirstRun(c, false);
     	 
    }
  }

  
//====================================================================================
// Broadcast handling
//====================================================================================

 private class HotspotBroadcastReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	
		// disable strict mode
		try {
			// The ClassNotFoundException from this wrapper's constructor is caught and ignored.
			StrictMode strictMode = new StrictMode();
			strictMode.permitAll();
		}
		catch (ClassNotFoundException ex) { }

		// Only the two actions registered in register() reach this method. An invalid-carrier
		// broadcast opens the splash activity in a new task, left out of recents, and finishes
		// this screen. Finishing leads to onPause and cleanup, which unregisters this receiver.
		if (intent.getAction().equals("com.ixvirio.hotspot.HotspotService.InvalidCarrier"))
    	{
			Intent myIntent = new Intent();
	        myIntent.setClassName(getPackageName(),
	                getResources().getString(R.string.invalid_carrier_splash_screen_activity_class));
	        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	        startActivity(myIntent);
	        finish();
    	}
    	else 
    	{
    		// Any other broadcast, which here means the QoS score action, redraws from the stored
    		// totals without touching the counters.
    		updateCounterDisplay();
    	}
    }

    /**
     * Listens for the QoS score and invalid-carrier actions.
     */
    public void register()
    {
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("com.ixvirio.hotspot.HotspotService.CurrentQosScore");
    	filter.addAction("com.ixvirio.hotspot.HotspotService.InvalidCarrier");
        registerReceiver(this, filter);
    }

    public void unregister()
    {
      // Must pair with exactly one earlier register(); cleanup guarantees this by nulling the
      // field afterwards.
      unregisterReceiver(this);
    }
  }

}
