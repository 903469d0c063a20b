/*
 * Shows how much traffic has gone over Wi-Fi versus cellular, as byte totals and offload
 * percentages. Counters live in the "offload-bundle" SharedPreferences file, with the Wi-Fi
 * session count kept in "hotspotservice". While the activity is in front, a 5-second Timer calls
 * the static updateCounterValues and then redraws from the stored values, and hotspot status or
 * QoS broadcasts also trigger a redraw. onResume builds the Wi-Fi manager, broadcast receiver and
 * timer when they are absent, and cleanup releases all three on pause and destroy. The reset
 * button asks for confirmation before zeroing the totals and saving the current TrafficStats
 * readings under the tracker keys.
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
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixvirio.hotspot.EasyWiFiManager;
import com.ixvirio.hotspot.EasyWiFiManagerCallbacks;
import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.HotspotQoE;
import com.ixvirio.hotspot.HotspotRadioControl;
import com.ixvirio.hotspot.HotspotService;
import com.ixvirio.hotspot.HotspotSessionReporter;
import com.ixvirio.hotspot.TrafficStats;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Views are looked up once in onCreate and then rewritten by updateCounterDisplay from the timer,
 * from broadcasts and after a reset.
 */
public class DataUsageScreenActivity extends Activity {
	private static final String TAG = "DataUsageScreenActivity";
	private static final String FONT_ROBOTO_LIGHT = "fonts/Roboto-Light.ttf";
	private static final String FONT_ROBOTO_BOLD = "fonts/Roboto-Bold.ttf";
	private static final String FONT_ROBOTO_REGULAR = "fonts/Roboto-Regular.ttf";
	/**
	 * Name of the SharedPreferences file that holds every counter and flag below; the Wi-Fi
	 * connection count is stored in a separate file.
	 */
	private static final String OFFLOAD_BUNDLE = "offload-bundle";
	private static final String OFFLOAD_WIFI_DATA_RX = "wifi-data-rx";
	private static final String OFFLOAD_WIFI_DATA_TX = "wifi-data-tx";
	/**
	 * Tracker keys hold the raw TrafficStats byte readings that resetStats saves at the moment of
	 * a reset.
	 */
	private static final String OFFLOAD_WIFI_DATA_RX_TRACKER = "wifi-data-rx-tracker";
	private static final String OFFLOAD_WIFI_DATA_TX_TRACKER = "wifi-data-tx-tracker";
	private static final String OFFLOAD_MOBILE_DATA_RX = "mobile-data-rx";
	private static final String OFFLOAD_MOBILE_DATA_TX = "mobile-data-tx";
	private static final String OFFLOAD_MOBILE_DATA_RX_TRACKER = "mobile-data-rx-tracker";
	private static final String OFFLOAD_MOBILE_DATA_TX_TRACKER = "mobile-data-tx-tracker";
	/**
	 * Epoch milliseconds of the last reset; getLastClearedTime returns -1 while this key has never
	 * been written.
	 */
	private static final String OFFLOAD_LAST_CLEARED_TIME = "last-cleared-time-value";
	private static final String FIRST_RUN = "first-run";

	private TextView mWiFiUsagePercentView = null;
	private TextView mDataUsageView = null;
	private TextView mWiFiReceivedView = null;
	private TextView mWiFiSentView = null;
	private TextView mWiFiTotalView = null;
	private TextView mCellularReceivedView = null;
	private TextView mCellularSentView = null;
	private TextView mCellularTotalView = null;
	private TextView mTotalReceivedView = null;
	private TextView mTotalSentView = null;
	private TextView mTotalTotalView = null;
	private TextView mOffloadReceivedView = null;
	private TextView mOffloadSentView = null;
	private TextView mOffloadTotalView = null;
	private TextView mTotalWiFiSessionsView = null;
	private TextView mTimestampView = null;
	private TextView mWiFiQosScoreView = null;
	private ImageButton mResetView = null;

	private EasyWiFiManager mEasyWiFi = null;
	private HotspotBroadcastReceiver mBroadcastReceiver;
	/**
	 * Holds 0 until the first status broadcast arrives, then the broadcast's "status" extra, or -1
	 * if that extra is missing; the login toggle compares it with HOTSPOT_STATUS_ONLINE.
	 */
	private int mHotspotStatus = 0;
	/**
	 * A null value means no refresh task is scheduled; both scheduling sites check it so only one
	 * timer runs at a time.
	 */
	private Timer mUsageUpdateTimer = null;

    /**
     * setupOptionsMenu adds only the settings item, yet onPrepareOptionsMenu removes both IDs and
     * onOptionsItemSelected handles both.
     */
    private static final int	MENU_ID_LOGINTOGGLE = Menu.FIRST;
    private static final int	MENU_ID_SETTINGS = Menu.FIRST + 1;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offloader_data_usage_screen);
        
		Typeface tfLight = Typeface.createFromAsset(getAssets(), FONT_ROBOTO_LIGHT);
		Typeface tfBold = Typeface.createFromAsset(getAssets(), FONT_ROBOTO_BOLD);
		Typeface tfRegular = Typeface.createFromAsset(getAssets(), FONT_ROBOTO_REGULAR);

		mDataUsageView = (TextView)findViewById(R.id.data_usage);
		mWiFiUsagePercentView = (TextView)findViewById(R.id.cb_wifi_usage_percent);
		mWiFiUsagePercentView.setTypeface(tfBold);
		// QoE score display
		mWiFiQosScoreView = (TextView)findViewById(R.id.cb_wifi_qos_score);
		mWiFiReceivedView = (TextView)findViewById(R.id.data_usage_wifi_received);
		mWiFiReceivedView.setTypeface(tfRegular);
		mWiFiSentView = (TextView)findViewById(R.id.data_usage_wifi_sent);
		mWiFiSentView.setTypeface(tfRegular);
		mWiFiTotalView = (TextView)findViewById(R.id.data_usage_wifi_total);
		mWiFiTotalView.setTypeface(tfRegular);
		mCellularReceivedView = (TextView)findViewById(R.id.data_usage_cellular_received);
		mCellularReceivedView.setTypeface(tfRegular);
		mCellularSentView = (TextView)findViewById(R.id.data_usage_cellular_sent);
		mCellularSentView.setTypeface(tfRegular);
		mCellularTotalView = (TextView)findViewById(R.id.data_usage_cellular_total);
		mCellularTotalView.setTypeface(tfRegular);
		mTotalReceivedView = (TextView)findViewById(R.id.data_usage_total_received);
		mTotalReceivedView.setTypeface(tfRegular);
		mTotalSentView = (TextView)findViewById(R.id.data_usage_total_sent);
		mTotalSentView.setTypeface(tfRegular);
		mTotalTotalView = (TextView)findViewById(R.id.data_usage_total_total);
		mTotalTotalView.setTypeface(tfRegular);
		mOffloadReceivedView = (TextView)findViewById(R.id.data_usage_offload_received);
		mOffloadReceivedView.setTypeface(tfRegular);
		mOffloadSentView = (TextView)findViewById(R.id.data_usage_offload_sent);
		mOffloadSentView.setTypeface(tfRegular);
		mOffloadTotalView = (TextView)findViewById(R.id.data_usage_offload_total);
		mOffloadTotalView.setTypeface(tfRegular);
		mTotalWiFiSessionsView = (TextView)findViewById(R.id.total_wifi_sessions);
		mTotalWiFiSessionsView.setTypeface(tfRegular);
		mTimestampView = (TextView)findViewById(R.id.timestamp);
		mTimestampView.setTypeface(tfRegular);
		mResetView = (ImageButton)findViewById(R.id.reset_button);
		mResetView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								showClearConfirmMessage();
							}
						});
		
		// The manager reports its service connection asynchronously, so the rest of setup waits in
		// onCreateContinued; exceptions from it are logged and not rethrown.
		mEasyWiFi = new EasyWiFiManager(this, new EasyWiFiManagerCallbacks() {
			@Override
			public void serviceConnected() {
				  try { onCreateContinued(); }  catch (Exception e) { Hotspot.hotspotLog(TAG, "onCreateContinued exception " + e); }
			}
	
			@Override
			public void serviceDisconnected() {
				// Clearing the field lets onResume build a new manager after the service drops.
				mEasyWiFi = null;
			}
		});
    }
 
    /*
     * Part 2 of onCreate. It needs to be separate to wait for a service connect callback.
     */
    private void onCreateContinued() {
		// If the service disconnected before this callback ran, mEasyWiFi is null and no timer is
		// started here.
		if ( mEasyWiFi != null ) {
			Hotspot.hotspotLog(TAG, "onCreateContinued");
			// onResume normally runs before the service connects and may already have started the
			// timer, so this check avoids a second one.
			if (mUsageUpdateTimer == null) {
				mUsageUpdateTimer = new Timer();
				mUsageUpdateTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// TimerTask runs on the timer's own thread, and views may only be touched
						// on the UI thread, so the work is posted there; it runs at once (delay 0)
						// and then every 5000 ms.
						runOnUiThread(new Runnable() {
							public void run() {
								updateCounterValues(DataUsageScreenActivity.this);
								updateCounterDisplay();
							}
						});
					}
				}, 0, 5 * 1000);
			}
		}
    }
    
    @Override
    public void onResume() {
		super.onResume();
		
		// After a pause, cleanup has nulled the manager. The one rebuilt here has empty callbacks,
		// so onCreateContinued does not run again and the timer is restarted below.
		if ( mEasyWiFi == null ) {
			mEasyWiFi = new EasyWiFiManager(this, new EasyWiFiManagerCallbacks() {
					@Override
					public void serviceConnected() {
					}

					@Override
					public void serviceDisconnected() {
					}
				});
		}
		
		if ( mBroadcastReceiver == null ) {
			mBroadcastReceiver = new HotspotBroadcastReceiver();
			mBroadcastReceiver.register();
		}

		// Restarts the refresh that cleanup stopped on pause; on the first resume it usually
		// starts the timer before the service-connect callback does.
		if (mUsageUpdateTimer == null) {
			mUsageUpdateTimer = new Timer();
			mUsageUpdateTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							updateCounterValues(DataUsageScreenActivity.this);
							updateCounterDisplay();
						}
					});
				}
			}, 0, 5 * 1000);
		}
    }

    @Override
    public void onPause() {
    	// Stopping everything on pause means no refreshes run while the screen is hidden.
    	// onDestroy calls cleanup again, and the null checks make that second call do nothing.
    	cleanup();
    	super.onPause();
    }

    @Override
    public void onDestroy() {
    	cleanup();
		super.onDestroy();
    }

    private void cleanup() {
		if ( mEasyWiFi != null ) {
			mEasyWiFi.close();
			mEasyWiFi = null;
		}
		
		if ( mBroadcastReceiver != null ) {
			mBroadcastReceiver.unregister();
			mBroadcastReceiver = null;
		}

		if ( mUsageUpdateTimer != null ) {
			// cancel stops future runs and purge drops the cancelled task from the timer's queue;
			// a Runnable already posted to the UI thread is not withdrawn.
			mUsageUpdateTimer.cancel();
			mUsageUpdateTimer.purge();
			mUsageUpdateTimer = null;
		}
    }
    
    @Override
    public void onBackPressed() {
    	// Back sends the whole task to the background instead of finishing this activity, so it is
    	// not destroyed by Back.
    	moveTaskToBack(true);
    }

    /**
     * Converts a byte count to the unit label chosen in updateCounterDisplay. Input of zero or
     * less gives 0. KB divides by 1024 and MB by 1048576, then the result is rounded to two
     * decimals and anything under 0.01 becomes 0. For example, 3,000,000 bytes in MB is 2.861,
     * which rounds to 2.86. Any other unit string leaves val at 0 and so returns 0.
     */
    private static float toUnit(float in, String unit) {
		float val = 0.0f;
		if (unit.equals("bytes")) {
			in = (in <= 0.0f) ? 0.0f : in;
		} else {
			if (unit.equals("KB")) {
				val = (in <= 0.0f) ? 0.0f : (in / 1024.0f);
			}
			if (unit.equals("MB")) {
				val = (in <= 0.0f) ? 0.0f : (in / (1024.0f * 1024.0f));
			}
			val = Math.round(val * 100.0f) / 100.0f;
			if ((val <= 0.0f) || (val < 0.01)) val = 0.0f;
			in = val;
		}
		return(in);
    }
    
    /**
     * Draws only from the stored counters and does not read TrafficStats itself. Totals are Wi-Fi
     * plus cellular, and the percentages are each Wi-Fi share of the matching total, capped at
     * 100.
     */
    private void updateCounterDisplay() {
		long mRx = getMobileRxValue(this);
		long mTx = getMobileTxValue(this);
		long wRx = getWifiRxValue(this);
		long wTx = getWifiTxValue(this);
	
		long tRx = mRx + wRx;
		long tTx = mTx + wTx;
		long totPercent = 0;
	
		// Example: wRx=300, wTx=100, mRx=700, mTx=900 gives tRx=tTx=1000, so 400 / (2000/100.0) =
		// 20 percent. The overall share stays 0 unless all four values are positive.
		if (wRx > 0 && tRx > 0 && wTx > 0 && tTx > 0)
			totPercent = Math.round((wRx + wTx) / (((tRx + tTx) / 100.0)));
	
		long rxPercent = 0;
		// The integer test tRx/100 > 0 requires at least 100 received bytes. With the numbers
		// above, 300 / 10.0 = 30 percent received, and likewise 100 / 10.0 = 10 percent sent.
		if (wRx > 0 && tRx > 0 && (tRx / 100) > 0)	rxPercent = Math.round(wRx / ((double) (tRx / 100.0)));
		long txPercent = 0;
		if (wTx > 0 && tTx > 0 && (tTx / 100) > 0) txPercent = Math.round(wTx / ((double) (tTx / 100.0)));

		if (totPercent > 100L) totPercent = 100L;
		if (rxPercent > 100L) rxPercent = 100L;
		if (txPercent > 100L) txPercent = 100L;

		int wifiConnCount = getWifiConnectionCount(this);
		// The unit is picked from received bytes only and is used for every cell. The thresholds
		// are strict, so exactly 1024 stays in bytes, and a small tRx keeps a large tTx in bytes
		// too.
		String unit = (tRx > (1024 * 1024)) ? "MB" : ((tRx > 1024) ? "KB" : "bytes");
		mDataUsageView.setText(getString(R.string.data_usage_screen_data_usage) + " (" + unit + ")");
		mWiFiUsagePercentView.setText(String.valueOf(totPercent) + " " + getString(R.string.data_usage_screen_percent));
		// QoE score display
		float qosScore = HotspotQoE.getCurrentQosScore("wifi");
		// When the score is 0 or below, the view keeps whatever text it had before.
		if (qosScore > 0)
			mWiFiQosScoreView.setText("Quality of Experience = " + String.format("%.3f", qosScore));
		String v = String.valueOf(toUnit(wRx, unit));
		mWiFiReceivedView.setText(v);
		v = String.valueOf(toUnit(wTx, unit));
		mWiFiSentView.setText(v);
		v = String.valueOf(toUnit(wTx + wRx, unit));
		mWiFiTotalView.setText(String.valueOf(v));

		v = String.valueOf(toUnit(mRx, unit));
		mCellularReceivedView.setText(v);
		v = String.valueOf(toUnit(mTx, unit));
		mCellularSentView.setText(v);
		v = String.valueOf(toUnit(mTx + mRx, unit));
		mCellularTotalView.setText(v);
		v = String.valueOf(toUnit(tRx, unit));
		mTotalReceivedView.setText(v);
		v = String.valueOf(toUnit(tTx, unit));
		mTotalSentView.setText(v);
		v = String.valueOf(toUnit(tTx + tRx, unit));
		mTotalTotalView.setText(v);
		mOffloadReceivedView.setText(String.valueOf(rxPercent) + " " + getString(R.string.data_usage_screen_percent));
		mOffloadSentView.setText(String.valueOf(txPercent) + " " + getString(R.string.data_usage_screen_percent));
		mOffloadTotalView.setText(String.valueOf(totPercent) + " " + getString(R.string.data_usage_screen_percent));
		// Which label is used depends on the platform API level being above 9; the session count
		// is appended after it.
		mTotalWiFiSessionsView.setText((Build.VERSION.SDK_INT > 9 ? getResources().getString(R.string.data_usage_screen_total_wifi_sessions) : 
																	getResources().getString(R.string.old_data_usage_screen_total_wifi_sessions)) + String.valueOf(wifiConnCount));

	
		long time = getLastClearedTime(this);
		// If no reset has happened yet, the current time is stored on the first draw, so the
		// "since" stamp stays fixed from then on; later draws rewrite the same value.
		if (time == -1) {
			time = System.currentTimeMillis();
		}
		setLastClearedTime(this, time);
		Time t = new Time();
		t.set(time);
		// Time.format takes strftime-style patterns; %c gives the locale's date and time after the
		// "since" text.
		String s = t.format(getString(R.string.since) + " %c");
		mTimestampView.setText(s);
    }

	private void setupOptionsMenu(Menu menu) {
		menu.add(0,      MENU_ID_SETTINGS,  0, R.string.menu_settings).setIcon(R.drawable.settings);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Removing both items before adding keeps repeated prepare calls from stacking duplicate
		// entries.
		if (menu != null) {
			menu.removeItem(MENU_ID_LOGINTOGGLE);
			menu.removeItem(MENU_ID_SETTINGS);
		}
		setupOptionsMenu(menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
 		super.onOptionsItemSelected(item);

 		int id = item.getItemId();
        if (id == MENU_ID_SETTINGS) {
            Intent myIntent = new Intent();
            myIntent.setClassName(getPackageName(), getString(R.string.settings_activity_class));
            startActivity(myIntent);
		} else if (id == MENU_ID_LOGINTOGGLE && HotspotRadioControl.isWifiConnected(this,null))  {
			if ( mHotspotStatus == HotspotService.HOTSPOT_STATUS_ONLINE ) {
				if ( mEasyWiFi.canLogout() ) {
					Hotspot.hotspotLog("HotspotUsage", "Logout requested");
					mEasyWiFi.logout();
				}
			} else {
				Hotspot.hotspotLog("HotspotUsage", "Login requested");
				mEasyWiFi.login();
			}
		}
		        
        return true;
    }
	
    /**
     * The dialog cannot be dismissed by Back or an outside tap. "Yes" resets and redraws at once
     * instead of waiting for the next 5-second tick.
     */
    private boolean showClearConfirmMessage() {
    	AlertDialog.Builder builder;

    	builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.easywifi)
			   .setTitle(getString(R.string.app_name))
			   .setMessage(getString(R.string.data_usage_screen_reset_confirm_message))
	    	   .setCancelable(false)
	    	   .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	               DataUsageScreenActivity.resetStats(DataUsageScreenActivity.this);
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
    
    /**
     * Zeroes the four displayed totals and saves the current TrafficStats byte readings as
     * trackers. It also zeroes the session count and stamps the reset time, which the "since" line
     * then shows.
     */
    private static void resetStats(Context c) {
		TrafficStats mStats = new TrafficStats(c);
		
		setWifiRxValue(c, 0);
		setWifiTxValue(c, 0);
		setMobileRxValue(c , 0);
		setMobileTxValue(c, 0);
		setWifiRxValueTracker(c, mStats.getWifiRxBytes());
		setWifiTxValueTracker(c, mStats.getWifiTxBytes());
		setMobileRxValueTracker(c, mStats.getMobileRxBytes());
		setMobileTxValueTracker(c, mStats.getMobileTxBytes());
		setWifiConnectionCount(c, 0);
		setLastClearedTime(c, System.currentTimeMillis());
    }

    /**
     * commit writes synchronously before returning, so a redraw right after sees the new value.
     */
    private static void setLastClearedTime(Context context, long l) {
		SharedPreferences prefs = context.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
	
		prefedit.putLong(OFFLOAD_LAST_CLEARED_TIME, l);
		prefedit.commit();
    }
    
    private static long getLastClearedTime(Context context) {
    	SharedPreferences prefs = context.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
    	return prefs.getLong(OFFLOAD_LAST_CLEARED_TIME, -1);
    }

    private static long getWifiRxValue(Context context) {
    	SharedPreferences prefs = context.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
    	return prefs.getLong(OFFLOAD_WIFI_DATA_RX, 0L);
    }

	/**
	 * Every counter setter clamps negative input to 0 before storing it.
	 */
	private static void setWifiRxValue(Context context, long count) {
		if (count < 0) count = 0;
		SharedPreferences prefs = context.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
	
		prefedit.putLong(OFFLOAD_WIFI_DATA_RX, count);
		prefedit.commit();
    }
    
    private static long getWifiTxValue(Context context) {
    	SharedPreferences prefs = context.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
    	return prefs.getLong(OFFLOAD_WIFI_DATA_TX, 0L);
    }

	private static void setWifiTxValue(Context context, long count) {
		if (count < 0) count = 0;
		SharedPreferences prefs = context.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
	
		prefedit.putLong(OFFLOAD_WIFI_DATA_TX, count);
		prefedit.commit();
    }
    
    private static long getWifiRxValueTracker(Context context) {
    	SharedPreferences prefs = context.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
    	return prefs.getLong(OFFLOAD_WIFI_DATA_RX_TRACKER, 0L);
    }

	private static void setWifiRxValueTracker(Context context, long count) {
		if (count < 0) count = 0;
		SharedPreferences prefs = context.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
	
		prefedit.putLong(OFFLOAD_WIFI_DATA_RX_TRACKER, count);
		prefedit.commit();
    }
    
    private static long getWifiTxValueTracker(Context context) {
    	SharedPreferences prefs = context.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
    	return prefs.getLong(OFFLOAD_WIFI_DATA_TX_TRACKER, 0L);
    }

	private static void setWifiTxValueTracker(Context context, long count) {
		if (count < 0) count = 0;
		SharedPreferences prefs = context.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
	
		prefedit.putLong(OFFLOAD_WIFI_DATA_TX_TRACKER, count);
		prefedit.commit();
    }
    
    private static long getMobileRxValue(Context context) {
    	SharedPreferences prefs = context.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
    	return prefs.getLong(OFFLOAD_MOBILE_DATA_RX, 0L);
    }

	private static void setMobileRxValue(Context context, long count) {
		if (count < 0) count = 0;
		SharedPreferences prefs = context.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
	
		prefedit.putLong(OFFLOAD_MOBILE_DATA_RX, count);
		prefedit.commit();
    }
    
    private static long getMobileTxValue(Context context) {
    	SharedPreferences prefs = context.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
    	return prefs.getLong(OFFLOAD_MOBILE_DATA_TX, 0L);
    }

	private static void setMobileTxValue(Context context, long count) {
		if (count < 0) count = 0;
		SharedPreferences prefs = context.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
	
		prefedit.putLong(OFFLOAD_MOBILE_DATA_TX, count);
		prefedit.commit();
    }
    
    private static long getMobileRxValueTracker(Context context) {
    	SharedPreferences prefs = context.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
    	return prefs.getLong(OFFLOAD_MOBILE_DATA_RX_TRACKER, 0L);
    }

	private static void setMobileRxValueTracker(Context context, long count) {
		if (count < 0) count = 0;
		SharedPreferences prefs = context.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
	
		prefedit.putLong(OFFLOAD_MOBILE_DATA_RX_TRACKER, count);
		prefedit.commit();
    }
    
    private static long getMobileTxValueTracker(Context context) {
    	SharedPreferences prefs = context.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
    	return prefs.getLong(OFFLOAD_MOBILE_DATA_TX_TRACKER, 0L);
    }

	private static void setMobileTxValueTracker(Context context, long count) {
		if (count < 0) count = 0;
		SharedPreferences prefs = context.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
	
		prefedit.putLong(OFFLOAD_MOBILE_DATA_TX_TRACKER, count);
		prefedit.commit();
    }

	/**
	 * The connection count lives in the "hotspotservice" preferences file under
	 * "wifi-connection-count" and defaults to 0.
	 */
	static int getWifiConnectionCount(Context c) { 
		return c.getSharedPreferences("hotspotservice", MODE_PRIVATE).getInt("wifi-connection-count",0); 
	}

	static void setWifiConnectionCount(Context c, int count) {
		SharedPreferences prefs = c.getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
	
		prefedit.putInt("wifi-connection-count", count);
		prefedit.commit();
	}

    /**
     * Returns true while the flag has never been written, which is what triggers the one-time
     * reset in updateCounterValues.
     */
    static boolean isFirstRun(Context c) { 
		return c.getSharedPreferences(OFFLOAD_BUNDLE, MODE_PRIVATE).getBoolean(FIRST_RUN,true); 
	}

	static void setFirstRun(Context c, boolean isIt) {
		SharedPreferences prefs = c.getSharedPreferences(OFFLOAD_BUNDLE, MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
	
		prefedit.putBoolean(FIRST_RUN, isIt);
		prefedit.commit();
	}

	/**
	 * Public and static, so it needs only a Context; the timer calls it with this activity. The
	 * reporter is built with the signup state and asked for updated counter values first, and only
	 * then does the first-run reset run.
	 */
	public static void updateCounterValues(Context c) {
		final HotspotSessionReporter s = new HotspotSessionReporter(c, HotspotService.isSignupComplete(c), null);
		s.getUpdatedCounterValues(false);

		// On the first run, the counters stored in this file are zeroed after the reporter call,
		// and the flag is cleared so later calls skip the reset.
		if ( isFirstRun(c) ) {
	    	resetStats(c);
	    	setFirstRun(c, false);
	    }
    }

    //-------------------------------------------------------------------------
    // HotspotBroadcastReceiver
    // Hotspot status and QoS score broadcasts are received from HotspotService
    // and refresh the usage display.
    //-------------------------------------------------------------------------
	private class HotspotBroadcastReceiver extends BroadcastReceiver {
	    /**
	     * Delivered on the main thread because the receiver is registered without a handler, so it
	     * may redraw views directly.
	     */
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        Hotspot.hotspotLog(TAG,"Received: " + action);
			
			if ( action.equals("com.ixvirio.hotspot.HOTSPOT_STATUS") || action.equals("com.ixvirio.hotspot.HotspotService.CurrentQosScore")) {
			
				// Only status broadcasts change mHotspotStatus; QoS broadcasts just trigger a
				// redraw, which reads the score from HotspotQoE.
				if ( action.equals("com.ixvirio.hotspot.HOTSPOT_STATUS") ) {
			        // A change in Hotspot status
	        		mHotspotStatus = intent.getIntExtra("status", -1);
			    }

				updateCounterDisplay();
			}
			
		}

		/**
		 * Called from onResume and paired with unregister in cleanup. The field is nulled after
		 * unregistering, so the receiver is never unregistered twice, which would throw
		 * IllegalArgumentException.
		 */
		public void	register() {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.ixvirio.hotspot.HOTSPOT_STATUS");
			filter.addAction("com.ixvirio.hotspot.HotspotService.CurrentQosScore");
			registerReceiver(this, filter);
		}
		
		public void	unregister() {
			unregisterReceiver(this);
		}
	}
}
