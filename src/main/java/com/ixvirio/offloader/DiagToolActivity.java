/*
 * Builds a tabbed diagnostics screen for the hotspot service: an ActivityGroup hosts a TabHost
 * whose tabs are separate nested activities (Inf, ABC, Hist, Scd, Log, Val), and each one reads
 * live state from the HotspotService singleton and renders it, mostly as HTML in a TextView. The
 * outer activity also owns an options menu whose items toggle service policy values, trigger
 * service actions or dump data. Slow or blocking menu work runs on plain threads that report back
 * through runOnUiThread. Nearly every path first checks HotspotService.getInstance() for null and
 * shows a toast instead of data when the service is absent. A further nested activity logs good or
 * bad experience lines together with LTE and Wi-Fi readings.
 */
package com.ixvirio.offloader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.HotspotConnectionHistory;
import com.ixvirio.hotspot.HotspotDB;
import com.ixvirio.hotspot.HotspotLocator;
import com.ixvirio.hotspot.HotspotLocator.BoundingBox;
import com.ixvirio.hotspot.HotspotPeriodicLoginTask;
import com.ixvirio.hotspot.HotspotPeriodicQOSTask;
import com.ixvirio.hotspot.HotspotPolicy;
import com.ixvirio.hotspot.HotspotProfileUpdateTask;
import com.ixvirio.hotspot.HotspotQoE;
import com.ixvirio.hotspot.HotspotRadioControl;
import com.ixvirio.hotspot.HotspotScanListTask;
import com.ixvirio.hotspot.HotspotScheduler;
import com.ixvirio.hotspot.HotspotService;
import com.ixvirio.hotspot.HotspotStatistics;
import com.ixvirio.hotspot.HotspotStatsUpdateTask;
import com.ixvirio.hotspot.IntelligentNetworkManager;
import com.ixvirio.hotspot.LteStatsSanitizer;
import com.ixvirio.hotspot.LteStrengthMonitor;
import com.ixvirio.hotspot.SSID;
import com.ixvirio.hotspot.ScanEntry;
import com.ixvirio.hotspot.ScanList;
import com.ixvirio.hotspot.Validation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Extends ActivityGroup so that its LocalActivityManager can run each tab's activity inside this
 * one window; menu handling lives here, while the nested static classes render the tab content.
 */
public class DiagToolActivity extends ActivityGroup {
	public final static String TAG = "DiagToolActivity";
	/**
	 * HTML fragments for boolean values, green for true and red for false; they only render as
	 * colours because the screens pass their text through Html.fromHtml.
	 */
	private final static String TRUE = "<font color='#00EE00'>true</font>";
	private final static String FALSE = "<font color='#EE0000'>false</font>";

	/* Menu groups and ids */
	private static final int menuGroupId = Menu.FIRST;
	/**
	 * Each id is also passed as the menu order argument, so items appear in the numeric order
	 * below, all in group Menu.FIRST. The switch in onOptionsItemSelected and the findItem calls
	 * in onPrepareOptionsMenu rely on these values staying distinct.
	 */
	private static final int menuIdToggleCurator = Menu.FIRST;
	private static final int menuIdSliderModeOverride = Menu.FIRST + 1;
	private static final int menuIdDump = Menu.FIRST + 2;
	private static final int menuIdDisableWifi = Menu.FIRST + 3;
	private static final int menuIdSetRC = Menu.FIRST + 4;
	private static final int menuIdTPutTest = Menu.FIRST + 5;
	private static final int menuIdResetStats = Menu.FIRST + 6;
	private static final int menuIdBlacklistCurrentNetwork = Menu.FIRST + 7;
	private static final int menuIdProfileUpdate = Menu.FIRST + 8;
	private static final int menuIdProfileWildCard = Menu.FIRST + 9;

	// menu variables
	private Activity mActivity;
	/**
	 * Result of the last dumpConnectionDatabase call, read straight afterwards by
	 * onOptionsItemSelected to choose the toast; both run on the UI thread, one after the other.
	 */
	private boolean mDumpFailed;
	/**
	 * Labels for the slider override dialog; position i maps to the policy value
	 * mSliderUIOverrides[i], so the two arrays must keep the same length and order.
	 */
	private String[] mSliderUIOverrideOptions = { "4 Modes", "2 Modes",
			"Based on LTE", "Policy - Only" };
	/**
	 * Stored values for 'intelligent-network-selection-mode-choice' are the list position plus
	 * one, which is why the dialog subtracts one from the stored value to preselect an item: a
	 * stored 3 preselects 'Based on LTE'.
	 */
	private int[] mSliderUIOverrides = { 1, 2, 3, 4 };

	/**
	 * Builds the TabHost entirely in code. TabHost.setup finds its children by the framework ids
	 * android.R.id.tabs and android.R.id.tabcontent, so those ids must be set before setup runs,
	 * and passing the LocalActivityManager is what lets a tab take an Intent as its content.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// root layout
		LinearLayout main = new LinearLayout(this);
		main.setOrientation(LinearLayout.VERTICAL);
		this.setContentView(main);

		// tabhost
		TabHost tabHost = new TabHost(this, null);
		// The host gets android.R.id.tabhost so that lookups of the standard tab host id find it.
		tabHost.setId(android.R.id.tabhost);
		main.addView(tabHost);

		// begin tabhost layout w/ widgets
		LinearLayout main1 = new LinearLayout(this);
		main1.setOrientation(LinearLayout.VERTICAL);

		TabWidget tabWidget = new TabWidget(this);
		tabWidget.setId(android.R.id.tabs);
		main1.addView(tabWidget);

		FrameLayout tabContent = new FrameLayout(this);
		tabContent.setId(android.R.id.tabcontent);
		tabContent.setPadding(0, 10, 0, 0);
		main1.addView(tabContent);
		// end tabhost layout w/ widgets

		tabHost.addView(main1);
		// Must run after the tab widget and content frame are attached, otherwise setup cannot
		// find them; Intent content is then launched through this activity's LocalActivityManager.
		tabHost.setup(this.getLocalActivityManager());
		// end tabhost

		// Intent for ABC View
		Intent intentABC = new Intent().setClass(this, ABCActivity.class);
		// The tag identifies the tab inside TabHost, the indicator text is what shows on the
		// strip, and the null drawable gives a text-only indicator.
		TabSpec tabSpecABC = tabHost.newTabSpec("ABC").setIndicator("ABC", null)
				.setContent(intentABC);

		// Intent for History View
		Intent intentHistory = new Intent()
				.setClass(this, HistoryActivity.class);
		TabSpec tabSpecHistory = tabHost.newTabSpec("Hist")
				.setIndicator("Hist", null).setContent(intentHistory);

		// Intent for Info View
		Intent intentInfo = new Intent().setClass(this, InfoActivity.class);
		TabSpec tabSpecInfo = tabHost.newTabSpec("Inf").setIndicator("Inf", null)
				.setContent(intentInfo);

		// intent view for Log View
		Intent intentLogView = new Intent().setClass(this,
				LogViewActivity.class);
		TabSpec tabSpecLog = tabHost.newTabSpec("Log").setIndicator("Log", null)
				.setContent(intentLogView);
		
		// intent view for Scheduler View
		Intent intentSchedView = new Intent().setClass(this,
				SchedulerViewActivity.class);
		TabSpec tabSpecSched = tabHost.newTabSpec("Scd").setIndicator("Scd", null)
				.setContent(intentSchedView);

		// intent view for Validation View
		Intent intentValView = new Intent().setClass(this,
				ValidationViewActivity.class);
		TabSpec tabSpecVal = tabHost.newTabSpec("Val").setIndicator("Val", null)
				.setContent(intentValView);

		// add tabs
		tabHost.addTab(tabSpecInfo);
		tabHost.addTab(tabSpecABC);
		tabHost.addTab(tabSpecHistory);
		tabHost.addTab(tabSpecSched);
		tabHost.addTab(tabSpecLog);
		tabHost.addTab(tabSpecVal);
		
		tabHost.setCurrentTab(0);

		// Kept so that showToastOnUiThread can use this activity as the toast context from inside
		// anonymous thread classes.
		mActivity = this;
	}

	/**
	 * Lets worker threads started by menu actions show a toast, because a Toast must be created on
	 * a thread with a Looper; the message and activity are captured as finals for the Runnable.
	 */
	private void showToastOnUiThread(final String msg) {
		final String message = msg;
		final Activity activity = mActivity;

		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Used by the background match-all check in onPrepareOptionsMenu to retitle a menu item from a
	 * worker thread.
	 */
	private void setMenuTitleOnUiThread(final MenuItem item, final String title) {
		runOnUiThread(new Runnable() {
			public void run() {
				item.setTitle(title);
			}
		});
	}

	/**
	 * Writes the toString of each connection-history entry on its own line to
	 * connection_history_dump.txt in the external storage root, replacing the file. When the
	 * service is missing, or history is disabled or empty, it returns without touching the file
	 * and mDumpFailed stays false, so the caller still reports success.
	 */
	private void dumpConnectionDatabase() {
		mDumpFailed = false;
		if (HotspotService.getInstance() != null) {
			HotspotConnectionHistory connHistory = HotspotService.getInstance()
					.getHotspotConnectionHistory();
			if (connHistory != null && !connHistory.isDisabled()) {
				ArrayList<HotspotConnectionHistory.HotspotLocation> allHotspots = connHistory
						.getAllHistoryEntries();
				if (allHotspots.size() > 0) {
					BufferedWriter writer = null;
					/* Write the connection history */
					File root = Environment.getExternalStorageDirectory();
					File dumpFile = new File(root,
							"connection_history_dump.txt");
					try {
						// FileWriter without append replaces any earlier dump. A write error is
						// recorded in mDumpFailed.
						writer = new BufferedWriter(new FileWriter(dumpFile));
						if (allHotspots != null) {
							for (int i = 0; i < allHotspots.size(); i++) {
								writer.write(allHotspots.get(i).toString());
								writer.newLine();
							}
						}
					} catch (IOException e) {
						// Any open or write failure is logged and flagged; the finally block still
						// closes whatever writer was opened.
						Hotspot.hotspotLogStackTrace(TAG, e);
						mDumpFailed = true;
					} finally {
						if (writer != null) {
							try {
								writer.close();
							} catch (IOException e) {
								// A failed close also counts as a failed dump, since buffered
								// lines may not have reached the file.
								mDumpFailed = true;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Starts a profile update task on its own thread through executeWithThread and confirms with a
	 * toast; with no service nothing happens, not even a toast.
	 */
	private void triggerProfileUpdate() {
		if (HotspotService.getInstance() != null) {
			HotspotProfileUpdateTask task = new HotspotProfileUpdateTask(HotspotService.getInstance());
			task.executeWithThread();
			Toast.makeText(this, "Triggered Profile Update", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the service to disable Wi-Fi by starting it with a custom action; setPackage keeps this
	 * implicit service intent inside the app's own package so it resolves to this app's service.
	 */
	private void disableWifi() {
		if (HotspotService.getInstance() != null) {
			Intent i = new Intent(
					"com.ixvirio.hotspot.HotspotService.TriggerDisableWifi");
			i.setPackage(HotspotService.getInstance().getContext()
					.getPackageName());
			HotspotService.getInstance().getContext().startService(i);
		}
	}

	/**
	 * Turns radio triggers off by writing 0 to 'radio-control-enable-disable', but only when the
	 * policy marks that key as user settable. onPrepareOptionsMenu and onOptionsItemSelected both
	 * treat any value above 0 as enabled.
	 */
	private void disableRadioTriggers() {
		if (HotspotService.getInstance() != null) {
			HotspotPolicy hotspotPolicy = HotspotService.getInstance()
					.getHotspotPolicy();
			if (hotspotPolicy
					.isUserSettable("radio-control-enable-disable")) {
				hotspotPolicy.setValueInteger(
						"radio-control-enable-disable", 0);
				Toast.makeText(this, "Radio Triggers Disabled",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, "Not User Settable", Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this, "Hotspot Service Unavailable",
					Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * The reverse of disableRadioTriggers: instead of writing a positive number it removes the
	 * key's stored value, so later reads return whatever the policy yields without that override.
	 */
	private void enableRadioTriggers() {
		if (HotspotService.getInstance() != null) {
			HotspotPolicy hotspotPolicy = HotspotService.getInstance()
					.getHotspotPolicy();
			if (hotspotPolicy.isUserSettable("radio-control-enable-disable")) {
				hotspotPolicy.removeValue("radio-control-enable-disable");
				Toast.makeText(this, "Radio Triggers Enabled",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, "Not User Settable", Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this, "Hotspot Service Unavailable",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Flips 'network-throughput-test-enabled' and keeps the statistics module in step: enabling
	 * schedules a throughput test, disabling cancels it. The flip reads then writes, and the toast
	 * reflects the value just written.
	 */
	private void toggleDataRateTests() {

		if (HotspotService.getInstance() != null) {

			HotspotPolicy hotspotPolicy = HotspotService.getInstance()
					.getHotspotPolicy();
			if (hotspotPolicy
					.isUserSettable("network-throughput-test-enabled")) {
				boolean val;
				if (!hotspotPolicy
						.getValueBoolean("network-throughput-test-enabled")) {
					val = true;
				} else {
					val = false;
				}

				hotspotPolicy.setValueBoolean(
						"network-throughput-test-enabled", val);
				
				if (val) {
					HotspotService.getInstance().getHotspotStatistics()
							.scheduleThroughputTest();
					Toast.makeText(this, "Data Rata Tests Enabled",
							Toast.LENGTH_LONG).show();
				} else {
					HotspotService.getInstance().getHotspotStatistics()
							.cancelThroughputTest();
					Toast.makeText(this, "Data Rata Tests Disabled",
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, "Not User Settable", Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this, "Hotspot Service Unavailable",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds a single-choice dialog preselected from the stored mode. The caller must already have
	 * checked that the service exists, because getInstance() is dereferenced here. Reading with
	 * default 3 means an unset key preselects index 2.
	 */
	private Dialog createSliderUIOverrideDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Slider UI Override");

		final HotspotPolicy hotspotPolicy = HotspotService.getInstance()
				.getHotspotPolicy();
		int current = hotspotPolicy
				.getValueInteger("intelligent-network-selection-mode-choice", 3);
		builder.setSingleChoiceItems(mSliderUIOverrideOptions, current - 1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped list position, 0 to 3, and the negative check skips
						// button callbacks. Choosing '2 Modes' at position 1 stores 2. A
						// single-choice dialog stays open after a tap, so several choices can be
						// made in turn, each confirmed by a toast.
						if (which >= 0) {
							if (hotspotPolicy
									.isUserSettable("intelligent-network-selection-mode-choice")) {

								hotspotPolicy
										.setValueInteger(
												"intelligent-network-selection-mode-choice",
												mSliderUIOverrides[which]);
								HotspotService
										.getInstance()
										.getIntelligentNetworkManager();
								showToastOnUiThread("Selection Accepted");
							} else {
								showToastOnUiThread("Not User Settable");
							}
						}
					}
				});

		return builder.create();
	}

	/**
	 * Runs on a worker thread and stops at the first unmet condition with a toast: service
	 * present, Wi-Fi connected, and the current scan entry marked managed. Only then are that
	 * entry's ssid and bssid added to the service blacklist. Exceptions, for example from a null
	 * current entry, are logged instead of thrown.
	 */
	private void blacklistCurrentNetwork() {
		Thread t = new Thread() {
			public void run() {
				try {
					if (HotspotService.getInstance() == null) {
						showToastOnUiThread("Hotspot Service Unavailable");
						return;
					}

					HotspotService.getInstance().getIntelligentNetworkManager();
					if (!HotspotRadioControl
							.isWifiConnected(HotspotService.getInstance()
									.getContext(), null)) {
						showToastOnUiThread("Not Connected To Wifi");
						return;
					}

					ScanEntry e = HotspotService.getInstance()
							.currentNetworkEntry();
					if (e.managed == false) {
						showToastOnUiThread("Not Connected To CVN Network");
						return;
					}

					HotspotService.getInstance().addToBlacklist(e.ssid,
							e.bssid);
					showToastOnUiThread("Blacklisting Network");
				} catch (Exception e) {
					Hotspot.hotspotLogStackTrace(TAG, e);
				}
			}
		};

		t.start();
	}

	/**
	 * Flips the service's auto-connect flag on a worker thread; the toast names the new state and
	 * is posted before the change is applied.
	 */
	private void toggleCurator() {
		Thread t = new Thread() {
			public void run() {
				try {
					if (HotspotService.getInstance() == null) {
						showToastOnUiThread("Hotspot Service Unavailable");
						return;
					}

					// try to set desired state
					if (HotspotService.getInstance().autoConnectEnabled()) {
						showToastOnUiThread("Disabling Curator");
						HotspotService.getInstance()
								.setAutoConnectEnabled(false);
					} else {
						showToastOnUiThread("Enabling Curator");
						HotspotService.getInstance().setAutoConnectEnabled(
								true);
					}
				} catch (Exception e) {
					Hotspot.hotspotLogStackTrace(TAG, e);
				}
			}
		};
		t.start();
	}

	/**
	 * Adds the match-all wildcard to the profile database when it is absent and deletes it when
	 * present. It runs off the UI thread because it opens the database, and it refuses with a
	 * toast while a profile update runs or when openHotspotDB returns null.
	 */
	private void toggleProfileDatabaseWildcard() {
		Thread t = new Thread() {
			public void run() {
				try {
					HotspotDB hdb = null;
					HotspotService svc = HotspotService.getInstance();
					if (HotspotService.getInstance() == null) {
						showToastOnUiThread("Hotspot Service Unavailable");
						return;
					}
					
					// Checked before opening the database so the toggle does not start while a
					// profile update is in progress.
					if (svc.isProfileUpdateRunning()) {
						showToastOnUiThread("Profile Database Unavailable (Profile Update), try again later");
						return;
					}
					try {
						hdb = svc.openHotspotDB(false, true);
						if (hdb == null) {
							showToastOnUiThread("Profile Database Unavailable, try again later");
							return;
						}
						if (hdb.wildCardExists()) {
							hdb.deleteWildcard();
						} else {
							hdb.addWildcard();
						}
					} catch (Exception e) {
						Hotspot.hotspotLogStackTrace(TAG, e);
						showToastOnUiThread("Profile Database Error, try again later");
					} finally {
						// Closed on every path that opened it, including after an
						// exception.
						if (hdb != null) {
							hdb.dbClose();
						}
					}
				} catch (Exception e) {
					Hotspot.hotspotLogStackTrace(TAG, e);
				}
			}
		};
		t.start();
	}

	/**
	 * Clears radio-control statistics whenever the service exists, and connection-history
	 * statistics only when history exists and is enabled.
	 */
	private void resetWRCStats() {
		if (HotspotService.getInstance() != null) {
			HotspotConnectionHistory connHistory = HotspotService.getInstance()
					.getHotspotConnectionHistory();
			HotspotRadioControl radioControl = HotspotService.getInstance()
					.getHotspotRadioControl();
			radioControl.resetStatistics();
			if (connHistory != null && !connHistory.isDisabled()) {
				connHistory.resetStatistics();
			}
			Toast.makeText(this, "Statistics Reset", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "Hotspot Service Unavailable",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Titles given here are starting values; when the service is running, onPrepareOptionsMenu
	 * rewrites the state-dependent ones (curator, radio triggers, data rate tests, match all) each
	 * time the menu opens.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(menuGroupId, menuIdToggleCurator, menuIdToggleCurator,
				"Disable Curator");
		menu.add(menuGroupId, menuIdSliderModeOverride,
				menuIdSliderModeOverride, "Set Slider UI");
		menu.add(menuGroupId, menuIdDump, menuIdDump,
				"Dump Connection Database");
		menu.add(menuGroupId, menuIdDisableWifi, menuIdDisableWifi,
				"Disable Wifi (No Back Off)");
		menu.add(menuGroupId, menuIdSetRC, menuIdSetRC,
				"Disable Radio Triggers");
		menu.add(menuGroupId, menuIdTPutTest, menuIdTPutTest,
				"Enable Date Rate Tests");
		menu.add(menuGroupId, menuIdResetStats, menuIdResetStats,
				"Reset WRC Statistics");
		menu.add(menuGroupId, menuIdBlacklistCurrentNetwork,
				menuIdBlacklistCurrentNetwork, "Blacklist Current Network");
		menu.add(menuGroupId, menuIdProfileUpdate, menuIdProfileUpdate,
				"Trigger Profile Update");
		menu.add(menuGroupId, menuIdProfileWildCard, menuIdProfileWildCard,
				"Enable Match All");

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Runs each time the menu is about to show. Without the service it only toasts and leaves
	 * titles as they were. Otherwise it derives titles from live policy and service state so each
	 * toggle names the action it will take next.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (HotspotService.getInstance() == null) {
			Toast.makeText(this, "Hotspot Service Unavailable",
					Toast.LENGTH_LONG).show();
		} else {
			final HotspotPolicy hotspotPolicy = HotspotService.getInstance()
					.getHotspotPolicy();
			final MenuItem fitem;

			/* are we enabled? */
			boolean rcEnabled = false;
			int rc = hotspotPolicy
					.getValueInteger("radio-control-enable-disable");
			// Same rule as onOptionsItemSelected: a value above zero means enabled, zero or below
			// means disabled.
			if (rc > 0) {
				rcEnabled = true;
			}

			MenuItem item = menu.findItem(menuIdSetRC);
			if (item != null) {
				if (rcEnabled) {
					item.setTitle("Disable Radio Triggers");
				} else {
					item.setTitle("Enable Radio Triggers");
				}
			}

			item = menu.findItem(menuIdToggleCurator);
			if (item != null) {
				// try to set desired state
				if (HotspotService.getInstance() != null) {
					if (HotspotService.getInstance().autoConnectEnabled()) {
						item.setTitle("Disable Curator");
					} else {
						item.setTitle("Enable Curator");
					}
				}
			}

			item = menu.findItem(menuIdTPutTest);
			if (item != null) {
				if (hotspotPolicy
						.getValueBoolean("network-throughput-test-enabled")) {
					item.setTitle("Disable Data Rate Tests");
				} else {
					item.setTitle("Enable Data Rate Tests");
				}
			}

			// The match-all state needs a database read, so it is fetched on a worker thread and
			// the title arrives later through the UI thread; the menu can first appear with its
			// previous title.
			fitem = menu.findItem(menuIdProfileWildCard);
			if (fitem != null) {
				Thread t = new Thread() {
					public void run() {
						try {
							HotspotDB hdb = null;
							HotspotService svc = HotspotService.getInstance();
							if (HotspotService.getInstance() == null) {
								setMenuTitleOnUiThread(fitem, "Enable Match All");
								showToastOnUiThread("Hotspot Service Unavailable");
								return;
							}

							// While a profile update runs the title is left as it is and only a
							// toast appears.
							if (svc.isProfileUpdateRunning()) {
								showToastOnUiThread("Profile Database Unavailable (Profile Update), try again later");
								return;
							}

							try {
								hdb = svc.openHotspotDB(false, true);
								if (hdb == null) {
									setMenuTitleOnUiThread(fitem, "Enable Match All");
									showToastOnUiThread("Profile Database Unavailable, try again later");
									return;
								}
								if (hdb.wildCardExists()) {
									setMenuTitleOnUiThread(fitem, "Disable Match All");
								} else {
									setMenuTitleOnUiThread(fitem, "Enable Match All");
								}
							} catch (Exception e) {
							} finally {
								if (hdb != null) {
									hdb.dbClose();
								}
							}
						} catch (Exception e) {
							Hotspot.hotspotLogStackTrace(TAG, e);
						}
					}
				};
				t.start();
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * rcEnabled starts true so that, without the service, the radio trigger item routes to
	 * disableRadioTriggers, which then toasts that the service is unavailable. The state is
	 * re-read from policy here rather than taken from the menu title.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rcEnabled = true;

		HotspotService svc = HotspotService.getInstance();
		if (svc != null) {
			HotspotPolicy hotspotPolicy = svc.getHotspotPolicy();
			int rc = hotspotPolicy
					.getValueInteger("radio-control-enable-disable");
			if (rc > 0) {
				rcEnabled = true;
			} else {
				rcEnabled = false;
			}
		}

		// get selected menu item
		switch (item.getItemId()) {
		case menuIdToggleCurator:
			toggleCurator();
			break;
		case menuIdSliderModeOverride:
			if (svc != null) {
				Dialog dialog = createSliderUIOverrideDialog();
				dialog.show();
			} else {
				Toast.makeText(this, "Hotspot Service Unavailable",
						Toast.LENGTH_LONG).show();
			}
			break;
		// dumpConnectionDatabase runs synchronously on the UI thread, so mDumpFailed already holds
		// its final value when read.
		case menuIdDump:
			dumpConnectionDatabase();
			if (mDumpFailed) {
				Toast.makeText(this, "Database dump failed!", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, "Database dumped!", Toast.LENGTH_LONG).show();
			}
			break;
		case menuIdDisableWifi:
			disableWifi();
			break;
		case menuIdSetRC:
			if (rcEnabled) {
				disableRadioTriggers();
			} else {
				enableRadioTriggers();
			}
			break;
		case menuIdTPutTest:
			toggleDataRateTests();
			break;
		case menuIdResetStats:
			resetWRCStats();
			break;
		case menuIdBlacklistCurrentNetwork:
			blacklistCurrentNetwork();
			break;
		case menuIdProfileUpdate:
			triggerProfileUpdate();
			break;
		case menuIdProfileWildCard:
			toggleProfileDatabaseWildcard();
			break;
		// Unknown ids go to the superclass; every handled id falls through to return true, marking
		// the event as consumed.
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/*
	 * ABC View
	 */
	public static class ABCActivity extends Activity {

		// Layout variables
		private TextView mDataTV;
		private TextView mRefreshBtn;
		private Button   mRunNowBtn;
		private Button   mBlacklistBtn;
		private Button   mClearBlacklistBtn;
		private boolean  mAggressiveWifiState;

		private int mSelectedMode;
		private String[] mModeOptions = { "Off", "Prefer Wifi", "Balanced",
				"Prefer Cellular" };
		private String[] mModes = { "prefer-wifi", "balanced", "prefer-cellular" };
		
		//
		// runNow
		//
		
		private void runNow() {
			// Forces a scheduler run and pauses the view: it disables the three buttons, stops the
			// refresh timer, calls runSchedulerNow, then five seconds later restarts the refresh
			// cycle and re-enables the buttons. Without the service the buttons are re-enabled at
			// once and a toast appears.
			HotspotService svc = HotspotService.getInstance();
			mRunNowBtn.setEnabled(false);
			mBlacklistBtn.setEnabled(false);
			mClearBlacklistBtn.setEnabled(false);
			
			if (svc != null) {				
				mRefreshTimer.cancel();
				mRefreshTimer = null;
				
				svc.runSchedulerNow();
				
				/* start again in 5 seconds */
				final Timer t = new Timer();
				t.schedule(new TimerTask(){
					@Override
                    public void run() {
						// Button and view changes must happen on the main thread, while
						// TimerTask.run executes on the timer's own thread.
						ABCActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ABCActivity.this.startABC();
								mRunNowBtn.setEnabled(true);
								mBlacklistBtn.setEnabled(true);
								mClearBlacklistBtn.setEnabled(true);
							}
						});
						t.cancel();
                    }}, 5000);
			} else {
				mRunNowBtn.setEnabled(true);
				mBlacklistBtn.setEnabled(true);
				mClearBlacklistBtn.setEnabled(true);
				showToast("Unable to contact service");
			}
		}

		
		//
		// showToast
		//
		
		private void showToast(String msg) {
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
		
		//
		// Button OnClickListeners
		//

		private View.OnClickListener refreshClickListener = new View.OnClickListener() {

			public void onClick(View v) {
				startABC();
			}

		};
	
		private View.OnClickListener runNowClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				runNow();
			}
		};

		/**
		 * Blacklists the current connection with argument false, then calls runNow so the
		 * scheduler re-evaluates with the blacklist in effect and the view refreshes five seconds
		 * later.
		 */
		private View.OnClickListener blClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HotspotService svc = HotspotService.getInstance();
				if (svc != null) {
					svc.blacklistCurrentConnection(false); 
					runNow();
				} else {
					showToast("Unable to contact service");
				}
				
			}
		};

		/**
		 * Clears the scan-list blacklist with argument true through a fresh ScanList, then runs
		 * the scheduler and delayed refresh the same way as the blacklist button.
		 */
		private View.OnClickListener clearClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HotspotService svc = HotspotService.getInstance();
				if (svc != null) {
					(new ScanList(svc)).clearBlacklist(true); 
					runNow();
				} else {
					showToast("Unable to contact service");
				}
				
			}
		};

		/** Called when the activity is first created. */
		@SuppressLint("ResourceAsColor")
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Builds two rows of buttons above a scrolling TextView; the second row is added
			// empty. The refresh timer is not started here: onResume starts it, so it also
			// restarts each time the tab comes back.
			super.onCreate(savedInstanceState);

			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);

			// top button container
			LinearLayout hlayout = new LinearLayout(this);
			hlayout.setOrientation(LinearLayout.HORIZONTAL);
			
			// bottom button container
			LinearLayout hlayout2 = new LinearLayout(this);
			hlayout2.setOrientation(LinearLayout.HORIZONTAL);

			mRunNowBtn = new Button(this);
			mRunNowBtn.setText("Run Now");
			mRunNowBtn.setOnClickListener(runNowClickListener);
			hlayout.addView(mRunNowBtn);
			
			mBlacklistBtn = new Button(this);
			mBlacklistBtn.setText("Blacklist");
			mBlacklistBtn.setOnClickListener(blClickListener);
			hlayout.addView(mBlacklistBtn);
			
			mClearBlacklistBtn = new Button(this);
			mClearBlacklistBtn.setText("Clear BL");
			mClearBlacklistBtn.setOnClickListener(clearClickListener);
			hlayout.addView(mClearBlacklistBtn);
			
			layout.addView(hlayout);
			layout.addView(hlayout2);

			ScrollView scroll = new ScrollView(this);
			scroll.setBackgroundColor(android.R.color.transparent);
			scroll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT));

			mDataTV = new TextView(this);
			mDataTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			scroll.addView(mDataTV);

			layout.addView(scroll);

			// set main view
			this.setContentView(layout);
		}

		/**
		 * Schedules the first refresh 300 ms from now. scheduleRefresh takes an absolute time in
		 * epoch milliseconds, so a current time of 1,000,000 schedules and logs 1,000,300.
		 */
		private void startABC() {
			Date d = new Date();
			long delay = d.getTime();

			Hotspot.hotspotLog(TAG, "running ABC tab @ " + (delay + 300L));
			scheduleRefresh(delay + 300L);
		}

		@Override
		protected void onResume() {
			super.onResume();
			startABC();
		}

		@Override
		protected void onPause() {
			// Cancels the timer and clears running, so a loop already inside its task stops after
			// its current sleep; onResume restarts everything through startABC.
			super.onPause();
			if (mRefreshTimer != null) {
				mRefreshTimer.cancel();
				mRefreshTimer = null;
			}
			
			running = false;
		}

		/**
		 * Timer driving the refresh loop; scheduleRefresh replaces it, while runNow and onPause
		 * cancel it and set it to null.
		 */
		private Timer mRefreshTimer;
		/**
		 * Loop flag of the refresh task: the task sets it true on entry, and onPause, a zero delay
		 * or an interrupt clears it.
		 */
		boolean running = true;
		/**
		 * Milliseconds between refresh passes, set by layoutABCData: 65,000 after a decision has
		 * been recorded, 10,000 otherwise. It stays 0 until the first layout pass has run.
		 */
		long mDelay = 0;
		/**
		 * Replaces any earlier timer and schedules one task at the absolute time when. That task
		 * loops, posting layoutABCData to the UI thread and then sleeping mDelay. Because the post
		 * is asynchronous, the sleep uses the delay left by an earlier pass, and while mDelay is
		 * still 0 the loop ends after one pass. An interrupt also ends it.
		 */
		private void scheduleRefresh(long when) {
			if (mRefreshTimer != null) {
				mRefreshTimer.cancel();
			}
			mRefreshTimer = new Timer();
			
			mRefreshTimer.schedule(new TimerTask(){
				@Override
                public void run() {
					running = true;
					
					while (running) {
						ABCActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								layoutABCData();
								Hotspot.hotspotLog(TAG, "mDelay = " + mDelay);
							}
						});
						
						if (mDelay == 0) {
							running = false;
						} else {
							try {
								Thread.sleep(mDelay);
							} catch (InterruptedException e) {
								running = false;
							}
						}
					}
                }}, new Date(when));
		}

		/**
		 * Builds the ABC status page as HTML from the service, scan list, network manager and QoE,
		 * and sets mDelay for the next pass. Returns 1 on success and 0 if anything throws; the
		 * finally block still shows the HTML built before the exception, or an empty page when the
		 * service is missing.
		 */
		private int layoutABCData() {
			String[] ss = {"", "|", "||", "|||", "||||", "|||||"};
			String dspData = "";
			HotspotService svc = HotspotService.getInstance();
			ScanList sl;
			IntelligentNetworkManager inmgr;
			HotspotQoE qoe;
			
			try {
				if (svc != null) {
					Hotspot.hotspotLog(TAG, "svc OK ");
					
					sl = new ScanList(svc);
					inmgr = svc.getIntelligentNetworkManager();
					qoe = svc.getHotspotQoE();
					svc.getWifiConnectivityOverride();
					String ssid;
					SSID s;
					String bssid;
					boolean isLTE;
					boolean onWiFi;
					boolean isCellData;

					Date now = new Date();

					dspData += "<b>" + now + "</b><br/><br/>";

					isLTE = HotspotRadioControl.isLTENetwork();
					onWiFi = HotspotRadioControl.isWifiConnected(svc, null);
					isCellData = HotspotRadioControl.isCellDataAvailable();
					
					dspData += "<b>Intelligent Network Selection Enabled:</b> "
							+ "<font color='#00EE00'>true</font>" + "<br/>";
					dspData += String
							.format("<b>Slider Value:</b> <font color='#EEEE00'>%.2f</font><br/>",
									inmgr.connectivityPreference());

					// WiFi Information
					dspData += "<br/><b>Wi-Fi Information:</b><br/>";
					ssid = svc.getCurrentSsid();
					// Counts as on Wi-Fi only when connected and the service reports a non-empty
					// SSID; otherwise the best candidate network is shown instead.
					if (onWiFi && ssid != null && ssid.length() > 0) {
						bssid = svc.getCurrentBssid();
						s = new SSID(ssid, bssid);
						dspData += String.format("<b>Network:</b> %s / %s<br/>",
								s.toString(), bssid);
						ScanEntry se = sl.entry(s);

						// sl.entry can return null for a network not in the scan list, which is
						// shown as unknown.
						if (se != null) {
							dspData += String.format(
									"<b>Managed Network:</b> %s<br/>",
									(se.isManaged()) ? "<font color='#00EE00'>true</font>"
											: "<font color='#EE0000'>false</font>");
						} else {
							dspData += "<b>Managed Network:</b> <i>unknown</i><br/>";
						}

						dspData += String.format(
								"<b>QoE Score:</b> <font color='#00EE00'>%.3f</font><br/>",
								inmgr.currentWifiQoS());
					} else {
						// Without a Wi-Fi connection the candidate comes from bestWiFiNetwork, and
						// the score shown is still currentWifiQoS, labelled as an estimate.
						ScanEntry best = inmgr.bestWiFiNetwork();
						if (best != null) {
							dspData += String.format(
									"<b>Candidate Managed Network:</b> %s<br/>",
									best.ssid.toString());
							dspData += String
									.format("<b>Estimate QoE Score:</b> <font color='#00EE00'>%.3f</font><br/>",
									inmgr.currentWifiQoS());
						} else {
							dspData += "<b>Candidate Managed Network:</b> None visible<br/>";
						}
					}
					
					// LTE Information
					dspData += "<br/><b>LTE Information:</b><br/>";
					dspData += String.format(
							"<b>LTE Service Available:</b> %s<br/>",
							isLTE ? "<font color='#00EE00'>true</font>"
									: "<font color='#EE0000'>false</font>");
					
					// Mobile QoE and RSRQ appear only when the network is LTE and cellular data is
					// available.
					if (isLTE && isCellData) {
						dspData += String
								.format("<b>Current QoE Score:</b> <font color='#00EE00'>%.3f</font><br/>",
										inmgr.currentMobileQoS());
						
						int rsrq = LteStrengthMonitor.getLteRsrq();
						dspData += "<b>RSRQ:</b> " + rsrq + "<br/>";							
					}
					
					dspData += "<br/><b>Data Rates:</b><br/>";
					// Each traffic value is printed with one decimal, so 1234.56 shows as 1234.6
					// Kbps.
					dspData += String
							.format("<b>Mobile:</b> %.1f Kbps,&nbsp;&nbsp;<b>Wi-Fi:</b> %.1f"
									+ " Kbps<br/>",
									qoe.getQoSCalcDataTraffic("mobile"),
									qoe.getQoSCalcDataTraffic("wifi"));					
					
					String decision;
					decision = inmgr.lastDecision();
					// A recorded decision stretches the refresh interval to 65 s; without one the
					// page refreshes every 10 s.
					if (decision != null) {
						Date decisionTime = inmgr.lastDecisionTime();
						dspData += "<br/><b>Last Decision</b> (" + decisionTime
								+ ")<br/>";
						dspData += decision + "<br/>";
						mDelay = 65000L;
					} else {
						mDelay = 10000L;
					}
				} else {
					// This runs on the UI thread, posted by the refresh task, so a toast can be
					// shown directly.
					Toast.makeText(this, "Error getting ABC data",
							Toast.LENGTH_LONG).show();
					mDelay = 10000L;
				}
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Exception in layoutABC: " + e.toString());
				Hotspot.hotspotLogStackTrace(TAG, e);
				return 0;
			} finally {
				mDataTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				mDataTV.setText(Html.fromHtml(dspData));
			}
			
			return 1;
		}
	}

	/**
	 * Screen for tagging the current experience as good or bad. Each tap logs one comma-separated
	 * line combining the typed reason, LTE readings at tap time and again 1.5 s later, Wi-Fi
	 * details and the dropdown category. While it is resumed, a repeating alarm broadcasts to
	 * LTEReceiver every second.
	 */
	public static class ExperienceViewActivity extends Activity {
		private TextView mGoodBtn;
		private TextView mBadBtn;
		private TextView mSchedTV;
		private TextView mEntryBox;
		private Spinner mDropdown;
		private ArrayAdapter<String> mDropdownStringAdapter;
		
		private ArrayList<String> mDropdownStrings;
		/**
		 * Fallback categories listed after 'Uncategorized' when goodbad.txt cannot be read.
		 */
		private String[] mDefautDropdownStrings = { "Good HD", "Good LQ Video", "Good Audio", "Good Browsing", "Bad Generally"};

		/**
		 * These static fields are set when the class loads, from the service instance's context,
		 * so the service must be running before the class is first used. The broadcast
		 * PendingIntent uses request code 1 and FLAG_CANCEL_CURRENT, and onResume and onPause use
		 * this same object so the alarm they set and cancel match.
		 */
		static Context context = HotspotService.getInstance().getContext();
		static Intent intent = new Intent(context,LTEReceiver.class);
		static PendingIntent intentExecuted =  PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		////OnClick listener/////
		private View.OnClickListener goodClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Accepts a tap when the dropdown is enabled or reason text was typed. An enabled
				// dropdown still on position 0, 'Uncategorized', is rejected with a dialog, so a
				// category must be chosen whenever the dropdown is usable.
				if(mDropdown.isEnabled() || mEntryBox.getText().length() > 0){
					if(mDropdown.isEnabled() && mDropdown.getSelectedItemPosition() == 0){
						createExperienceDetailsRequiredDialog("Select a category from the Dropdown Box").show();
					}
					else{
						// The first part of the line, with LTE readings from LteStrengthMonitor,
						// is captured at tap time on the UI thread; the text box is cleared just
						// below, so its text must be read here.
						final String log = "Experience GoodorBad,GOOD,Reason,"+mEntryBox.getText()+","+getLTEStats();
						final String dropdownstate = getDropdownStats();
						Thread t = new Thread() {
							// Asks the network manager to re-evaluate, waits 1.5 s, then appends
							// fresh cell readings, Wi-Fi details and the dropdown value before
							// logging the whole line. An interrupted sleep still logs.
							public void run() {
								try {
									HotspotService.getInstance().getIntelligentNetworkManager().evaluateNetwork();
									Thread.sleep(1500);
								} catch (InterruptedException e) {
								}
								Hotspot.hotspotLog(TAG, log+getLTEStatsNow() + getWifiStats() + dropdownstate);
							}
						};
						t.start();
						
						// Resets the form for the next entry: clears the text, restores the hint
						// and returns the dropdown to 'Uncategorized'.
						mEntryBox.setText("");
						mEntryBox.setHint("Input experience details");
						mDropdown.setSelection(0);
						mEntryBox.setEnabled(false);
						mEntryBox.setEnabled(true);
						Toast.makeText(v.getContext(), "Thank you for your experience details!", Toast.LENGTH_LONG).show();
					}
				} 
				else {
					createExperienceDetailsRequiredDialog("Experience details required").show();
				}
			}
		};
		/**
		 * Same flow as goodClickListener, with BAD in the second field of the logged line.
		 */
		private View.OnClickListener badClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				if(mDropdown.isEnabled() || mEntryBox.getText().length() > 0){
					if(mDropdown.isEnabled() && mDropdown.getSelectedItemPosition() == 0){
						createExperienceDetailsRequiredDialog("Select a category from the Dropdown Box").show();
					}
					else{
						final String log = "Experience GoodorBad,BAD,Reason,"+mEntryBox.getText()+","+getLTEStats();
						final String dropdownstate = getDropdownStats();
						Thread t = new Thread() {
							public void run() {
								try {
									HotspotService.getInstance().getIntelligentNetworkManager().evaluateNetwork();
									Thread.sleep(1500);
								} catch (InterruptedException e) {
								}
								Hotspot.hotspotLog(TAG, log+getLTEStatsNow() + getWifiStats() + dropdownstate);
							}
						};
						t.start();
						
						mEntryBox.setText("");
						mEntryBox.setHint("Input experience details");
						mDropdown.setSelection(0);
						mEntryBox.setEnabled(false);
						mEntryBox.setEnabled(true);
						Toast.makeText(v.getContext(), "Thank you for your experience details!", Toast.LENGTH_LONG).show();
					}
				} 
				else {
					createExperienceDetailsRequiredDialog("Experience details required").show();
				}
			}
		};
		
		////LTE stats handler
		private static CellInfoLte mLatestCellInfo;
		/**
		 * Stores the latest LTE cell info for getLTEStatsNow; being static, the value is shared by
		 * all instances and outlives any one of them.
		 */
		public static void refreshCellInfo(CellInfoLte cellInfo){
			mLatestCellInfo = cellInfo;
		}
		
		////create dialog if required fields are not filled out
		private Dialog createExperienceDetailsRequiredDialog(String title_message) { 
			// Error dialog showing the given message with a single Ok button that only cancels it.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
			builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	                dialog.cancel();
	            }
	        });
			
			builder.setTitle("Error");
			builder.setMessage(title_message);
			return builder.create();
		}
		
		////refresh dropdownstring list////
		private void refreshDropdownStrings(){
			// Rebuilds the dropdown from goodbad.txt in the external storage root, one category
			// per line, always led by 'Uncategorized' at position 0, which the click listeners
			// treat as no choice. A successful read enables the dropdown; a read failure falls
			// back to mDefautDropdownStrings and leaves the enabled state unchanged.
			File sdcard = Environment.getExternalStorageDirectory();
			File file = new File(sdcard,"goodbad.txt");
			ArrayList<String> ret = new ArrayList<String>();

			try {
				String str;
				BufferedReader br = new BufferedReader(new FileReader(file));
				mDropdownStringAdapter.clear();
				mDropdownStringAdapter.add("Uncategorized");
				while((str = br.readLine()) != null) {
					ret.add(str);
				    mDropdownStringAdapter.add(str);
				}    
				br.close();
				mDropdown.setEnabled(true);
			}
			catch (IOException e) {
				Hotspot.hotspotLog(TAG, "Problem reading goodbad.txt file...");
				mDropdownStringAdapter.clear();
				mDropdownStringAdapter.add("Uncategorized");
				for(String str : mDefautDropdownStrings){
					mDropdownStringAdapter.add(str);
				}
			}
		}
		
		////retrieve relevant LTE stats////
		private String getLTEStats(){
			// Returns alternating name,value fields, each followed by a comma. With LTE and
			// cellular data it reads LteStrengthMonitor; otherwise it emits the names ASU through
			// FilteredRSRQ with empty values, without the SignalBars and Using fields.
			boolean isLTE = HotspotRadioControl.isLTENetwork();        
			boolean isCellData = HotspotRadioControl.isCellDataAvailable();
			String csv = "";
			if(isLTE && isCellData){
				int barsVal = LteStrengthMonitor.getLteLevel();
				csv += ("SignalBars,"+barsVal +",");
				
				boolean cqinow = LteStrengthMonitor.usingCqi();
				csv += (String.format("UsingCQI,%s,", (cqinow ? "true": "false")));
				
				boolean rsrpnow = LteStrengthMonitor.usingRsrp();
				csv += (String.format("UsingRSRP,%s,", (rsrpnow ? "true": "false")));
				
				boolean rsrqnow = LteStrengthMonitor.usingRsrq();
				csv += (String.format("UsingRSRQ,%s,", (rsrqnow ? "true": "false")));
				
				int asu = LteStrengthMonitor.getLteAsuLevel();
				csv += ("ASU,"+asu +",");
				
				int cqi = LteStrengthMonitor.getLteCqi();
				csv += ("CQI,"+cqi +",");
				
				int rsrp = LteStrengthMonitor.getLteRsrp();
				csv += ("RSRP,"+rsrp +",");
				
				int rsrq = LteStrengthMonitor.getLteRsrq();
				csv += ("RSRQ,"+rsrq +",");
				
				double rssnr = LteStrengthMonitor.getLteRssnr();
				csv += ("RSSNR,"+rssnr +",");
				
				int rssi = LteStrengthMonitor.getLteRssi();
				csv += ("RSSI,"+rssi +",");
				
				// Derived RSRP is ASU minus 140, so ASU 40 gives -100.
				int recalc_rsrp = asu -140;
				csv += ("CalculatedRSRPfromASU,"+recalc_rsrp +",");
				
				int calc_cqi = LteStrengthMonitor.getCalculatedLteCqi();
				csv += ("CalculatedCQIfromSINR,"+calc_cqi +",");
				
				double filtered_cqi = LteStrengthMonitor.getFilteredLteCqi();
				csv += ("FilteredCQIfromSINR,"+filtered_cqi +",");
				
				double filtered_rsrq = LteStrengthMonitor.getFilteredLteRsrq();
				csv += ("FilteredRSRQ,"+filtered_rsrq +",");
			}else{
				csv += ("ASU,,CQI,,RSRP,,RSRQ,,RSSNR,,RSSI,,CalculatedRSRPfromASU,,CalculatedCQIfromSINR,,FilteredCQIfromSINR,,FilteredRSRQ,,");
			}
			return csv;
		}
		
		/**
		 * Produces 'Dropdown,<item>;', or 'Dropdown,;' when the dropdown is disabled; the
		 * semicolon closes the whole logged line.
		 */
		private String getDropdownStats(){
			String csv = "Dropdown,";
			if(mDropdown.isEnabled()){
				csv += mDropdown.getSelectedItem().toString();
			}
			return csv+";";
		}
		
		private String getWifiStats(){
			String csv = "";
			
			// Emits ssid, bssid and the Wi-Fi QoS score as name,value pairs when an SSID is known,
			// otherwise the same names with empty values. Assumes the service instance is
			// non-null.
			HotspotService hs = HotspotService.getInstance();
			if(hs.getCurrentSsid() != null){
				csv += ("ssid,"+hs.getCurrentSsid()+",");
				csv += ("bssid,"+hs.getCurrentBssid()+",");
				hs.getHotspotQoE();
				csv += (("qos,"
						+ HotspotQoE.getCurrentQosScore("wifi")+ ","));
			}else{
				csv += ("ssid,,bssid,,qos,,");
			}
			
			return csv;
		}
		
		////RUN NOW LTE STATS and retrieve relevant LTE stats////
		private String getLTEStatsNow(){
			// Reads fresh values from the stored CellInfoLte when one exists and the network is
			// LTE, passing each through LteStatsSanitizer. On LTE without stored info it falls
			// back to LteStrengthMonitor, and off LTE it returns an empty string. Field names end
			// in Now to tell them apart from the tap-time readings.
			String csv = "";
			boolean isLTE = HotspotRadioControl.isLTENetwork();        
			if(isLTE && mLatestCellInfo != null){
				CellSignalStrengthLte ss = mLatestCellInfo.getCellSignalStrength();
				
				// Each raw signal-strength reading passes through LteStatsSanitizer before it is
				// logged.
				int barsVal = LteStatsSanitizer.getLteLevel(ss.getLevel());
				csv += ("SignalBarsNow,"+barsVal +",");
				
				int asu = LteStatsSanitizer.getLteAsuLevel(ss.getAsuLevel());
				csv += ("ASUNow,"+asu +",");
				
				int rsrp = LteStatsSanitizer.getLteAsuLevel(ss.getDbm());
				csv += ("RSRPNow,"+rsrp +",");
				
				// RSRQ, RSSNR and RSSI are parsed out of the CellInfoLte toString text. For each
				// token the text after it, up to the next space, is taken, so 'rsrq=-11 rssnr=...'
				// yields -11. A missing token leaves 0, and text that is not a number throws from
				// parseInt or parseDouble.
				String info = mLatestCellInfo.toString();
				String token = "rsrq=";
				int idx = info.indexOf(token);
				int rsrq = 0;
				if (idx != -1) {
					String tmp = info.substring(idx+token.length());
					String sstr = tmp.split(" ", 2)[0];
					rsrq = LteStatsSanitizer.getLteRsrq(Integer.parseInt(sstr));
				}
				csv += ("RSRQNow,"+rsrq +",");
				
				token = "rssnr=";
				idx = info.indexOf(token);
				double rssnr = 0.0;
				if (idx != -1) {
					String tmp = info.substring(idx+token.length());
					String sstr = tmp.split(" ", 2)[0];
					rssnr = LteStatsSanitizer.getLteRssnr(Double.parseDouble(sstr));
				}
				csv += ("RSSNRNow,"+rssnr +",");
				
				// indexOf finds the first occurrence of 'ss=' anywhere in the text, and that
				// occurrence is the one parsed.
				token = "ss=";
				idx = info.indexOf(token);
				int rssi = 0;
				if (idx != -1) {
					String tmp = info.substring(idx+token.length());
					String sstr = tmp.split(" ", 2)[0];
					rssi = LteStatsSanitizer.getLteRssi(Integer.parseInt(sstr));
				}
				csv += ("RSSINow,"+rssi +",");
				
				int recalc_rsrp = asu -140;
				csv += ("CalculatedRSRPfromASUNow,"+recalc_rsrp +",");
				
				// CQI here is derived from the sanitized RSSNR value parsed above.
				int calc_cqi = LteStatsSanitizer.calculateLteCqi(rssnr);
				csv += ("CalculatedCQIfromSINRNow,"+calc_cqi +",");
			}else if(isLTE && mLatestCellInfo == null){
				Hotspot.hotspotLog(TAG, "samsung issue");
				// Used when no CellInfoLte has been stored: the same fields come from
				// LteStrengthMonitor instead.
				int barsVal = LteStrengthMonitor.getLteLevel();
				csv += ("SignalBarsNow,"+barsVal +",");
				
				int asu = LteStrengthMonitor.getLteAsuLevel();
				csv += ("ASUNow,"+asu +",");
				
				int rsrp = LteStrengthMonitor.getLteRsrp();
				csv += ("RSRPNow,"+rsrp +",");
				
				int rsrq = LteStrengthMonitor.getLteRsrq();
				csv += ("RSRQNow,"+rsrq +",");
				
				double rssnr = LteStrengthMonitor.getLteRssnr();
				csv += ("RSSNRNow,"+rssnr +",");
				
				int rssi = LteStrengthMonitor.getLteRssi();
				csv += ("RSSINow,"+rssi +",");
				
				int recalc_rsrp = asu -140;
				csv += ("CalculatedRSRPfromASUNow,"+recalc_rsrp +",");
				
				int calc_cqi = LteStrengthMonitor.getCalculatedLteCqi();
				csv += ("CalculatedCQIfromSINRNow,"+calc_cqi +",");
			}
			
			return csv;
		}

		/** Called when the activity is first created. */
		@SuppressLint("ResourceAsColor")
		@Override
		public void onCreate(Bundle savedInstanceState) {
        	// Lays out the Good and Bad buttons, the reason box, the category dropdown and a
        	// scrolling text view. The adapter wraps mDropdownStrings, and refreshDropdownStrings
        	// fills it before it is attached to the Spinner.
        	super.onCreate(savedInstanceState);
        
        	// root layout
        	LinearLayout layout = new LinearLayout(this);
	    	layout.setOrientation(LinearLayout.VERTICAL);
        	
	    	mGoodBtn = new Button(this);
        	mGoodBtn.setText("Good");
        	mGoodBtn.setOnClickListener(goodClickListener);
        	layout.addView(mGoodBtn);
        	
        	mBadBtn = new Button(this);
        	mBadBtn.setText("Bad");
        	mBadBtn.setOnClickListener(badClickListener);
        	layout.addView(mBadBtn);
        	
        	mEntryBox = new EditText(this);
        	mEntryBox.setHint("Input experience details");
        	layout.addView(mEntryBox);
        	
        	mDropdown = new Spinner(this);
			mDropdownStrings = new ArrayList<String>();
			mDropdownStringAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1,
					mDropdownStrings);
        	
			refreshDropdownStrings();
			mDropdown.setAdapter(mDropdownStringAdapter);
			
        	layout.addView(mDropdown);
        	
        	ScrollView scroll = new ScrollView(this);
        	scroll.setBackgroundColor(android.R.color.transparent);
        	scroll.setLayoutParams(new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    		
        	mSchedTV = new TextView(this);
        	mSchedTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            scroll.addView(mSchedTV);
            
            layout.addView(scroll);
            
            // set main view
            this.setContentView(layout);
    	}
        
		@Override
		protected void onResume() {
			super.onResume();
			
			// Re-reads goodbad.txt so edits appear when returning, then starts a repeating wake-up
			// alarm that first fires one second from now and then every 1000 ms, broadcasting
			// intentExecuted each time.
			refreshDropdownStrings();
			
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.SECOND, 1);
			
		    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),1000, intentExecuted);
		    Hotspot.hotspotLog("LTETest2", "Scheduler started");
		}

		@Override
		protected void onPause() {
		    // Cancels the alarm with the same PendingIntent that onResume registered, so
		    // broadcasts stop while the screen is not in front.
		    super.onPause();
		    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		    alarmManager.cancel(intentExecuted); 
		}

		@SuppressWarnings("deprecation")
		private void refresh() {
			// Renders scheduler status into mSchedTV: current time, last run, the alarm period
			// from policy, the items handled in the last run, the next run and every scheduled
			// item, each with its scheduled time.
			if (HotspotService.getInstance() != null) {				
				HotspotScheduler scheduler = HotspotService.getInstance().getHotspotScheduler();
				int freq = HotspotService.getInstance().getHotspotPolicy().getValueInteger("scheduler-alarm-period");
				String data = "";
				
				Date now = new Date();				
				data += "<b>" + now + "</b><br/><br/>";
				
				data += "<font color='#00EE00'><b>Last Run: " + new Date(scheduler.getPreviousSchedulerRunTime()) + "</b></font><br/>"; 
				data += "<font color='#00EE00'><b>Frequency: " + String.format("%d secs", freq) + "</b></font><br/><br/>"; 
				data += "<font color='#00EE00'><b>Tasks Processed:</b></font><br/>";
				
				ArrayList<HotspotScheduler.HotspotSchedulerItem> items = scheduler.previousItems();
				if (items != null) {
					for (int i = 0; i < items.size(); i++) {
						HotspotScheduler.HotspotSchedulerItem item = items.get(i);
						// Shortens a type name to its last segment: 'a.b.Outer$Task' and
						// 'a.b.Task' both become 'Task'. When there is no '$', or it is the first
						// character, the last '.' is used instead; with neither, index -1 plus 1
						// keeps the whole name.
						int index = item.getType().lastIndexOf("$");
						if (index <= 0) {
							index = item.getType().lastIndexOf(".");
						}
						String type = item.getType().substring(index+1);
						data += "&emsp;" + type + "<br/>&emsp;&emsp;&emsp;" + new Date(item.getScheduledTime()) + "<br/>";
					}					
				}
				
				data += "<br/><font color='#00EE00'><b>Next Run: " + new Date(scheduler.getNextSchedulerRunTime()) + "</b></font><br/><br/>"; 
				data += "<font color='#00EE00'><b>Tasks Scheduled:</b><br/></font>";
				
				items = scheduler.allItems();
				if (items != null) {
					for (int i = 0; i < items.size(); i++) {
						HotspotScheduler.HotspotSchedulerItem item = items.get(i);
						int index = item.getType().lastIndexOf("$");
						if (index <= 0) {
							index = item.getType().lastIndexOf(".");
						}
						String type = item.getType().substring(index+1);
						data += "&emsp;" + type + "<br/>&emsp;&emsp;&emsp;" + new Date(item.getScheduledTime()) + "<br/>";
					}					
				}
				
				mSchedTV.setText(Html.fromHtml(data));
			} else {
				Toast.makeText(this, "Hotspot service not available!", Toast.LENGTH_LONG).show();
			}
		}

	}
	
	/*
	 * Scheduler View
	 */
	public static class SchedulerViewActivity extends Activity {

		// Layout variables
		private TextView mRefreshBtn;
		private TextView mSchedTV;

		/** Called when the activity is first created. */
		@SuppressLint("ResourceAsColor")
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Shows scheduler state with a Refresh button; onResume refreshes, so the tab is
			// current each time it becomes visible.
			super.onCreate(savedInstanceState);

			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			mRefreshBtn = new Button(this);
			mRefreshBtn.setText("Refresh");
			mRefreshBtn.setOnClickListener(refreshClickListener);
			layout.addView(mRefreshBtn);
			
			ScrollView scroll = new ScrollView(this);
			scroll.setBackgroundColor(android.R.color.transparent);
			scroll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT));

			mSchedTV = new TextView(this);
			mSchedTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			scroll.addView(mSchedTV);

			layout.addView(scroll);
			
			// set main view
			this.setContentView(layout);
		}

		@Override
		protected void onResume() {
			super.onResume();
			refresh();
		}

		@Override
		protected void onPause() {
			super.onPause();
		}

		//
		// Button OnClickListeners
		//

		private View.OnClickListener refreshClickListener = new View.OnClickListener() {

			public void onClick(View v) {
				refresh();
			}
		};
	
		@SuppressWarnings("deprecation")
		private void refresh() {
			// Reads the scheduler and policy on every call, so Refresh always shows live data. The
			// period is printed with %d and labelled seconds. Run and item times are
			// epoch-millisecond longs wrapped in Date for display.
			if (HotspotService.getInstance() != null) {				
				HotspotScheduler scheduler = HotspotService.getInstance().getHotspotScheduler();
				int freq = HotspotService.getInstance().getHotspotPolicy().getValueInteger("scheduler-alarm-period");
				String data = "";
				
				Date now = new Date();				
				data += "<b>" + now + "</b><br/><br/>";
				
				data += "<font color='#00EE00'><b>Last Run: " + new Date(scheduler.getPreviousSchedulerRunTime()) + "</b></font><br/>"; 
				data += "<font color='#00EE00'><b>Frequency: " + String.format("%d secs", freq) + "</b></font><br/><br/>"; 
				data += "<font color='#00EE00'><b>Tasks Processed:</b></font><br/>";
				
				ArrayList<HotspotScheduler.HotspotSchedulerItem> items = scheduler.previousItems();
				if (items != null) {
					for (int i = 0; i < items.size(); i++) {
						HotspotScheduler.HotspotSchedulerItem item = items.get(i);
						// Same name shortening as in the other scheduler view: the text after the
						// last '$', or after the last '.' when '$' is absent or leading.
						int index = item.getType().lastIndexOf("$");
						if (index <= 0) {
							index = item.getType().lastIndexOf(".");
						}
						String type = item.getType().substring(index+1);
						data += "&emsp;" + type + "<br/>&emsp;&emsp;&emsp;" + new Date(item.getScheduledTime()) + "<br/>";
					}					
				}
				
				data += "<br/><font color='#00EE00'><b>Next Run: " + new Date(scheduler.getNextSchedulerRunTime()) + "</b></font><br/><br/>"; 
				data += "<font color='#00EE00'><b>Tasks Scheduled:</b><br/></font>";
				
				items = scheduler.allItems();
				if (items != null) {
					for (int i = 0; i < items.size(); i++) {
						HotspotScheduler.HotspotSchedulerItem item = items.get(i);
						int index = item.getType().lastIndexOf("$");
						if (index <= 0) {
							index = item.getType().lastIndexOf(".");
						}
						String type = item.getType().substring(index+1);
						data += "&emsp;" + type + "<br/>&emsp;&emsp;&emsp;" + new Date(item.getScheduledTime()) + "<br/>";
					}					
				}
				
				mSchedTV.setText(Html.fromHtml(data));
			} else {
				Toast.makeText(this, "Hotspot service not available!", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	
	/*
	 * Validation View
	 */
	public static class ValidationViewActivity extends Activity {

		// Layout variables
		private TextView mRefreshBtn;
		private TextView mValTV;
		/**
		 * Kept as a field because refresh rebuilds its children on every call.
		 */
		LinearLayout layout;
		private ScrollView scroll;
		
		/** Called when the activity is first created. */
		@SuppressLint("ResourceAsColor")
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			mRefreshBtn = new Button(this);
			mRefreshBtn.setText("Refresh");
			mRefreshBtn.setOnClickListener(refreshClickListener);
			layout.addView(mRefreshBtn);
			
			scroll = new ScrollView(this);
			scroll.setBackgroundColor(android.R.color.transparent);
			scroll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT));

			mValTV = new TextView(this);
			mValTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			scroll.addView(mValTV);

			layout.addView(scroll);
			
			// set main view
			this.setContentView(layout);
		}

		@Override
		protected void onResume() {
			super.onResume();
			refresh();
		}

		@Override
		protected void onPause() {
			super.onPause();
		}

		//
		// Button OnClickListeners
		//

		private View.OnClickListener refreshClickListener = new View.OnClickListener() {

			public void onClick(View v) {
				refresh();
			}
		};
	
		@SuppressWarnings("deprecation")
		private void refresh() {
			// Rebuilds the screen from Validation.getValidationMap(): removeAllViews also drops
			// the scroll view built in onCreate, then the Refresh button is re-added and one row
			// per entry follows, key then value. Rows go straight into the root LinearLayout
			// rather than the scroll view.
			if (HotspotService.getInstance() != null) {				
				layout.removeAllViews();
				layout.addView(mRefreshBtn);
				Map<Validation.Id, Long> m = Validation.getValidationMap();
				for (Entry<Validation.Id, Long> e : m.entrySet()) {
					
					LinearLayout l = new LinearLayout(this);
					TextView keyTV = new TextView(this);
					TextView valueTV = new TextView(this);
					
					keyTV.setText(e.getKey().toString());
					valueTV.setText(e.getValue().toString());
					
					// Width 0 with weights 0.8 and 0.2 splits each row 80/20 between key and value
					// whatever the text length.
					LayoutParams keyParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, (float) 0.8);
			        keyTV.setLayoutParams(keyParams);
			        
					LayoutParams valueParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, (float) 0.2);
					valueTV.setLayoutParams(valueParams);		        
			        
			        l.addView(keyTV);
			        l.addView(valueTV);
			        
					layout.addView(l);
				}
			} else {
				Toast.makeText(this, "Hotspot service not available!", Toast.LENGTH_LONG).show();
			}
		}
	}
	/////Log View
	public static class LogViewActivity extends Activity {
		private TextView mLogTV;
		private ScrollView mScroller;
		private Button mFilterBtn;
		private Button mSendBtn;
		private Button mResetBtn;
		private Context mContext;
		private ProgressDialog mProgressDialog;
		private AsyncTask<Void, Void, Void> mCompressionTask;

		/**
		 * Initial filter tag shown on the filter button; refreshLogView reads the tag back from
		 * the button text, so the button also holds the filter state.
		 */
		private static String DEFAULT_FILTER_TEXT = "HotspotService";

		/**
		 * Variant for the background compression code; it relies on mContext, which onCreate sets.
		 */
		private void showToastOnUiThread(final String msg) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
				}
			});
		}
		
		/**
		 * Tags offered by the filter dialog; the chosen string goes straight into the logcat
		 * command.
		 */
		private String[] mFilterCriteria = { "WifiEnablerTask",
				"HotspotService",  "HotspotRadioControl", "HotspotConnectionHistory"};

		
		/**
		 * Empties the service's log file in the external storage root. Returns false, with a
		 * toast, when the service is missing, the file is absent or not writable, or any step
		 * throws. It is called from a dialog button on the UI thread, so it can toast directly.
		 */
		private boolean truncateLogFile() {
			boolean logFileTruncated = true;
			if (HotspotService.getInstance() != null) {
				File logFile;
				String logFileName;
				FileOutputStream out = null;
				try {
					logFileName = HotspotService.getInstance().getLogFileName();
					File root = Environment.getExternalStorageDirectory();
					logFile = new File(root, logFileName);
					if (logFile.exists() && logFile.canWrite()) {
						// Opening with append false already cuts the file to zero; the explicit
						// truncate and force then push the empty state to storage before close,
						// and closing the stream also releases the lock taken below.
						out = new FileOutputStream(logFile, false);
						out.getChannel().truncate(0); // truncate file to zero
													  // bytes
						/* sync to disk */
						out.getChannel().force(true);
						out.getChannel().lock();
						out.close();
					} else {
						Toast.makeText(mContext, "Log file not available!",
								Toast.LENGTH_LONG).show();
						logFileTruncated = false;
					}
				} catch (Exception e) {
					Toast.makeText(mContext, "Failed to truncate file",
							Toast.LENGTH_LONG).show();
					Hotspot.hotspotLogStackTrace(TAG, e);
					logFileTruncated = false;
				}
			} else {
				Toast.makeText(mContext, "Hotspot service not available!",
						Toast.LENGTH_LONG).show();
				logFileTruncated = false;
			}
			return logFileTruncated;
		}

		/**
		 * Opens a chooser for an ACTION_SEND intent with the zip attached as a file Uri, preset
		 * recipients, a subject stamped with the current date and a body naming the file and its
		 * size. It always returns true and cannot tell whether anything was sent.
		 */
		@SuppressWarnings("unused")
		private boolean emailCompressedLogFile(final File compressedLogFile) {
			boolean eventHandled = true;
			/* ######### EDIT HERE TO CHANGE MAIL ACTIVITY DEFAULTS ########### */
			String emailType = "text/plain";
			String emailRecipient1 = "qa-team@reports.example";
			String emailRecipient2 = "issue-desk@reports.example";
			String emailSubject = String.format("Client Diagnostic Log - %s",
					new Date());
			// The size uses integer division, so 10,500 bytes shows as 10 KB.
			String emailText = String.format(
					"<Problem Description Goes Here>\n\nAttached Log " +
							"Name: %s, Log Size: %d KB",
					compressedLogFile.getName(),
					compressedLogFile.length() / 1024);

			// create the send intent
			Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
			sendIntent.setType(emailType);
			sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
					emailRecipient1, emailRecipient2 });
			sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
			sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);

			Uri u = Uri.fromFile(compressedLogFile);
			sendIntent.putExtra(Intent.EXTRA_STREAM, u);
			
			startActivity(Intent.createChooser(sendIntent, "Send diagnostic log..."));

			return eventHandled;
		}

		/**
		 * Writes sourceFile as a single zip entry, named after the source file, into
		 * destinationFile, copying in 4 KB chunks after deleting any existing destination. Returns
		 * false on null arguments or any exception; both streams are closed either way and close
		 * errors are ignored. It runs on the AsyncTask's worker thread, hence the UI-thread toast.
		 */
		private boolean compressLogFile(File sourceFile, File destinationFile) {
			boolean eventHandled = true;
			FileInputStream in = null;
			ZipOutputStream out = null;

			if ((sourceFile == null) || (destinationFile == null)) {
				return false;
			}

			try {
				if (destinationFile.exists())
					destinationFile.delete();
				byte[] buffer = new byte[4096];

				in = new FileInputStream(sourceFile);
				out = new ZipOutputStream(new FileOutputStream(destinationFile));
				out.putNextEntry(new ZipEntry(sourceFile.getName()));

				int len;
				// read returns -1 at end of file, which ends the loop.
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}

				// closeEntry finishes the entry; closing the ZipOutputStream in finally then
				// writes the archive's central directory.
				out.closeEntry();
			} catch (Exception e) {
				showToastOnUiThread("Compression failed!");
				Hotspot.hotspotLogStackTrace(TAG, e);
				eventHandled = false;
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.close();
					}
				} catch (Exception e2) {
					// ignore
				}
			}

			return eventHandled;
		}

		/**
		 * Creates a fresh AsyncTask for each export, because an AsyncTask instance can run only
		 * once. It shows a non-cancelable progress dialog, compresses the log to its name plus
		 * '.zip' beside it in the background, and then on the UI thread dismisses the dialog,
		 * opens the send chooser on success or toasts failure, and re-enables the Export button.
		 */
		private void createCompressionTask() {
			mCompressionTask = new AsyncTask<Void, Void, Void>() {
				private File mLogFile;
				private File mCompressedFile;
				private boolean mWasSuccess;
				@Override
				protected void onPreExecute() {
					// setup progress dialog
					mProgressDialog = new ProgressDialog(mContext);
					mProgressDialog.setTitle("Compressing Log...");
					mProgressDialog.setMessage("Please wait.");
					mProgressDialog.setCancelable(false);
					mProgressDialog.setIndeterminate(true);
					mProgressDialog.show();
				}

				@Override
				protected Void doInBackground(Void... arg0) {
					try {
						// Reset at the start so that a missing service or log file leaves the task
						// reporting failure.
						mWasSuccess = false;
						if (HotspotService.getInstance() != null) {
							String logFileName = HotspotService.getInstance().getLogFileName();
							String compressedFileName = logFileName + ".zip";
							File root = Environment.getExternalStorageDirectory();
							mLogFile = new File(root, logFileName);
							if (mLogFile.exists() && mLogFile.canRead()) {
								mCompressedFile = new File(root, compressedFileName);
								mWasSuccess = compressLogFile(mLogFile,
										mCompressedFile);
								if (mWasSuccess) {
								}
							} else {
								showToastOnUiThread("Log file not available!");
							}
						} else {
							showToastOnUiThread("Hotspot service not available!");
						}
					} catch (Exception e) {
						Hotspot.hotspotLogStackTrace(TAG, e);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					// check if we succeeded
					if (mWasSuccess) {
						emailCompressedLogFile(mCompressedFile);
					} else {
						Toast.makeText(mContext,
								"Operation Failed!", Toast.LENGTH_LONG).show();
					}
					mSendBtn.setEnabled(true);
				}
			};
		}
		
		//
		// Button OnClickListeners
		//

		private View.OnClickListener filterClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				Dialog dialog = createFilterDialog();
				dialog.show();
			}
		};
	
		private View.OnClickListener sendLogClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Stays disabled until onPostExecute, so a second export cannot start while one
				// runs.
				v.setEnabled(false);
				createCompressionTask();
				mCompressionTask.execute((Void[]) null);
			}
		};

		private View.OnClickListener resetLogClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				Dialog dialog = createResetLogDialog();
				dialog.show();
			}
		};	
		
		/** Called when the activity is first created. */
		@SuppressLint("ResourceAsColor")
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Stored for toasts and dialogs created from listeners and background callbacks.
			mContext = this;
			
			// root layout
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			LinearLayout hlayout = new LinearLayout(this);
			hlayout.setOrientation(LinearLayout.HORIZONTAL);
			
			mFilterBtn = new Button(this);
			mFilterBtn.setText(DEFAULT_FILTER_TEXT);
			mFilterBtn.setOnClickListener(filterClickListener);
			hlayout.addView(mFilterBtn);
			
			mSendBtn = new Button(this);
			mSendBtn.setText("Export");
			mSendBtn.setOnClickListener(sendLogClickListener);
			hlayout.addView(mSendBtn);

			mResetBtn = new Button(this);
			mResetBtn.setText("Reset");
			mResetBtn.setOnClickListener(resetLogClickListener);
			hlayout.addView(mResetBtn);
			layout.addView(hlayout);
			
			mScroller = new ScrollView(this);
			mScroller.setBackgroundColor(android.R.color.transparent);			
			mScroller.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

			mLogTV = new TextView(this);
			mScroller.addView(mLogTV);
			
			layout.addView(mScroller);
			
			// set main view
			this.setContentView(layout);
		}
		
		/**
		 * Scrolls the log to the bottom after a 100 ms pause. The Handler is created on the UI
		 * thread, so the scroll runs there, while the pause on a separate thread gives the
		 * TextView time to lay out its new text first.
		 */
		private void sendScroll() {
			final Handler handler = new Handler();
			new Thread(new Runnable() {
			    @Override
			    public void run() {
			    	try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
			        handler.post(new Runnable() {
			            @Override
						public void run() {
			            	mScroller.fullScroll(ScrollView.FOCUS_DOWN);
			            }
			        });
			    }
			}).start();			
			 
		}
		
		/**
		 * Picking a tag writes it onto the filter button and reloads the log with that filter
		 * straight away.
		 */
		private Dialog createFilterDialog() { 
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Filter Criteria");
			builder.setItems(mFilterCriteria, new DialogInterface.OnClickListener() {
				@SuppressWarnings("deprecation")
				public void onClick(DialogInterface dialog, int which) {
					mFilterBtn.setText(mFilterCriteria[which]);
					refreshLogView();
				}
			});
			return builder.create();
		}
		/**
		 * Confirmation dialog; Yes truncates the log file and clears the view only when truncation
		 * succeeded, No just cancels.
		 */
		@SuppressWarnings("deprecation")
		private Dialog createResetLogDialog() { 
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Reset Diagnostic Log");
			TextView view = new TextView(this);
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			view.setText("All data in diagnostic log will be lost!\nAre you sure?");
			builder.setView(view);
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	                boolean worked = truncateLogFile();
	                if (worked) {	
	    				mLogTV.setText("");
	    				Toast.makeText(mContext, "Log file was reset",
	    						Toast.LENGTH_LONG).show();
	                }
	            }
	        });
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	                dialog.cancel();
	            }
	        });
					
			return builder.create();
		}
		
		/**
		 * Runs logcat as a child process: -d dumps the buffer and exits, TAG:D keeps that tag at
		 * Debug level and above, and *:S silences every other tag. The whole output is read on the
		 * UI thread into the text view, which is then scrolled to the end.
		 */
		private void refreshLogView() {
			try {
					// With the default button text the command is 'logcat -d HotspotService:D
					// *:S'.
					String FILTER_SPEC = "logcat -d " + mFilterBtn.getText() + ":D *:S";
		            Process process = Runtime.getRuntime().exec(FILTER_SPEC);
		            BufferedReader bufferedReader = new BufferedReader(
		                new InputStreamReader(process.getInputStream()));
		 
		            StringBuilder log = new StringBuilder();
		            String line;
		            while ((line = bufferedReader.readLine()) != null) {
		                log.append(line).append('\n');
		            }
		            bufferedReader.close();
		            process.destroy();
		            
		            this.mLogTV.setText(log.toString());
		            sendScroll();
		        }
				catch (IOException e) {
					Hotspot.hotspotLogStackTrace(TAG, e);
					Toast.makeText(mContext, "Unable to read log", Toast.LENGTH_LONG).show();
				}
		}
		
		@Override
		protected void onResume() {
			super.onResume();
			// Reloads the log each time the tab is shown, using the current filter.
			refreshLogView();
		}

		@Override
		protected void onPause() {
			super.onPause();
		}
	}

	/*** History tab ***/
	public static class HistoryActivity extends ListActivity {
		/**
		 * Entries loaded in onResume and dropped in onPause; the adapter keeps its own reference
		 * to the list.
		 */
		ArrayList<HotspotConnectionHistory.HotspotLocation> mHsls;

		@Override
		public void onCreate(Bundle b) {
			super.onCreate(b);
		}

		@Override
		protected void onResume() {
			// Fetches all history entries each time the tab is shown, wraps them in a new
			// CustomAdapter and registers the list for long-press context menus. The adapter is
			// also set through setListAdapter, which getListAdapter in the menu handlers depends
			// on.
			super.onResume();

			ListView lv = getListView();
			if (HotspotService.getInstance() != null) {
				HotspotConnectionHistory connHistory = HotspotService
						.getInstance().getHotspotConnectionHistory();
				if (connHistory != null) {
					mHsls = connHistory.getAllHistoryEntries();
					CustomAdapter adapter = new CustomAdapter(this, mHsls);
					lv.setAdapter(adapter);
					setListAdapter(adapter);

					registerForContextMenu(getListView());
				} else {
					Toast.makeText(this,
							"Hotspot connection history is not available!",
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, "Hotspot service not available!",
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPause() {
			super.onPause();
			mHsls = null;
		}

		/*** CONTEXT MENU ***/
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenuInfo menuInfo) {
			// Builds a menu titled with the pressed entry's SSID, offering Bump (id 1) and Delete
			// (id 2). Menu info that is not list-position info makes it return with only the
			// superclass items.
			super.onCreateContextMenu(menu, v, menuInfo);

			AdapterView.AdapterContextMenuInfo info;
			try {
				info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			} catch (ClassCastException e) {
				return;
			}

			HotspotConnectionHistory.HotspotLocation hsl = (HotspotConnectionHistory.HotspotLocation) getListAdapter()
					.getItem(info.position);

			menu.setHeaderTitle(hsl.mSsid);
			menu.setHeaderIcon(getResources().getDrawable(android.R.drawable.ic_delete));
			menu.add(0, 1, 1, "Bump");
			menu.add(0, 2, 2, "Delete");
		}

		@Override
		public boolean onMenuItemSelected(int featureId, MenuItem item) {
			// Applies the chosen action to the entry at the pressed position. Bump increments that
			// entry's connection count and redraws; Delete removes it by BSSID and SSID, then
			// reloads the full list because positions shift. Returns true even when neither id
			// matches or history is unavailable.
			boolean eventHandled = true;

			AdapterView.AdapterContextMenuInfo info;
			try {
				info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			} catch (ClassCastException e) {
				return false;
			}
			int id = item.getItemId();

			CustomAdapter adapter = (CustomAdapter) getListAdapter();

			/* Get the hotspot at the position */
			HotspotConnectionHistory.HotspotLocation hsl = (HotspotConnectionHistory.HotspotLocation) adapter
					.getItem(info.position);
			HotspotConnectionHistory connHistory = HotspotService.getInstance()
					.getHotspotConnectionHistory();

			if (connHistory != null) {
				/* Bump */
				if (id == 1) {
					/* force a bump */
					connHistory.bumpHistoryEntryConnectionCount(hsl.mBssid,
							hsl.mSsid);
					adapter.notifyDataSetChanged();
				} else if (id == 2) {
					/* Force a delete */
					connHistory.deleteHistoryEntryById(hsl.mBssid, hsl.mSsid);
					/* Refresh the view */
					adapter.setList(connHistory.getAllHistoryEntries());
					adapter.notifyDataSetChanged();
				}
			}

			return eventHandled;
		}

		@Override
		public void onListItemClick(ListView parent, View v, int position,
				long id) {
			// Only marks the row selected; the actions live in the context menu.
			v.setSelected(true);
		}

		public void onClick(View v) {

		}

		/**
		 * List adapter over history entries that uses the position as item id. setList swaps the
		 * backing list, and callers must then call notifyDataSetChanged, as onMenuItemSelected
		 * does.
		 */
		public class CustomAdapter extends BaseAdapter {
			Context mCtx;
			ArrayList<HotspotConnectionHistory.HotspotLocation> mHsls;

			public CustomAdapter(Context ctx,
					ArrayList<HotspotConnectionHistory.HotspotLocation> hsls) {
				mCtx = ctx;
				mHsls = hsls;
			}

			public void setList(
					ArrayList<HotspotConnectionHistory.HotspotLocation> hsls) {
				mHsls = hsls;
			}

			@Override
			public int getCount() {
				// Assumes a non-null backing list.
				return mHsls.size();
			}

			@Override
			public Object getItem(int position) {
				return mHsls.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;

				// New rows get a vertical layout of two text views, larger for the SSID and
				// smaller for details, remembered through a ViewHolder tag; recycled rows reuse
				// those views instead of building new ones.
				if (convertView == null) {
					holder = new ViewHolder();
					LinearLayout layout = new LinearLayout(mCtx);
					layout.setOrientation(LinearLayout.VERTICAL);
					holder.item1 = new TextView(mCtx);
					holder.item1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
					layout.addView(holder.item1);
					holder.item2 = new TextView(mCtx);
					holder.item2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					layout.addView(holder.item2);
					convertView = layout;
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				HotspotConnectionHistory connHistory = HotspotService
						.getInstance().getHotspotConnectionHistory();
				// If history is gone since the list was built, the row is blanked rather than
				// filled from the old list.
				if (connHistory != null) {
					/* get hotspot */
					HotspotConnectionHistory.HotspotLocation hsl = mHsls
							.get(position);
					if (hsl != null) {
						holder.item1.setText(Html.fromHtml(hsl.mSsid));

						String detailStr = hsl.mBssid + "<br/>"
								+ hsl.mSecurity + "<br/>"
								+ new Date(hsl.mTimestamp) + "<br/>";
						// Location details appear only when a provider name is stored. %.7g prints
						// seven significant digits, so latitude 37.4219983 shows as 37.42200, and
						// %.5g prints an accuracy of 12.5 as 12.500.
						if (hsl.mProvider != null
								&& !hsl.mProvider.isEmpty()) {
							detailStr += "Latitude: "
									+ String.format("%.7g", hsl.mLatitude)
									+ "<br/>" + "Longitude: "
									+ String.format("%.7g", hsl.mLongitude)
									+ "<br/>" + "Provider: " + hsl.mProvider
									+ "<br/>" + "Date: "
									+ new Date(hsl.mLoctimestamp) + "<br/>"
									+ "Accuracy: "
									+ String.format("%.5g", hsl.mAccuracy)
									+ "<br/>" + "Stale: "
									+ (connHistory.locationIsStale(hsl.getLocation())
											? "<font color='#EE0000'>true</font>"
											: "<font color='#00EE00'>false</font>") + "<br/>"
									+ String.format("Bounding Box: North/West Corner= %.7g, %.7g  South/East Corner= %.7g , %.7g",
									hsl.mBox.mNorth, hsl.mBox.mWest, hsl.mBox.mSouth, hsl.mBox.mEast);
						} else {
							detailStr += "No Location Data Available<br/>";
						}
						holder.item2.setText(Html.fromHtml(detailStr));
					}
				} else {
					holder.item1.setText("");
					holder.item2.setText("");
				}

				return convertView;
			}

			/** Holder for convertView */
			private class ViewHolder {
				public TextView item1;
				public TextView item2;
			}
		}
	}

	/*** Info tab ***/
	public static class InfoActivity extends Activity {

		// Layout variables
		private TextView mDataTV;
		private Button mRefreshBtn;
		private Button mMenuBtn;
		private Button mGenericBtn1;
		private BoxView mLocationBV;
		private LinearLayout mLayout;

		/**
		 * Index into mMenuOptions chosen in the dialog; refreshView dispatches on the same
		 * numbers, so adding or reordering options means changing both.
		 */
		private int mSelectedOption;
		private String[] mMenuOptions = {"Blacklisted Networks", "CVN Networks", "Network Logins", "Network Disconnects", "Device", "Location", "Radio Triggers", "Service", "QoE", "Throughput", "Policy"};
		
		/**
		 * Set in onCreate; used by listeners and the phone state callback for toasts and system
		 * services.
		 */
		Context mCtx = null;
		
		/**
		 * Names indexed by trigger type codes from HotspotRadioControl; layoutServiceData indexes
		 * it directly with the last trigger and connection types and loops over codes 1 to 7,
		 * skipping 0.
		 */
		private String[] mTriggerType = {
			"User",
			"User Activity",
			"Power",
			"No Coverage",
			"Low Signal",
			"Roaming",
			"Location",
			"Reboot"
		};
		
		/**
		 * Only service-state changes are acted on. The callback toasts in or out of service and
		 * then stops listening, so each registration made in layoutDeviceData yields at most one
		 * report instead of a stream of toasts.
		 */
		private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

			@Override
			public void onCallForwardingIndicatorChanged(boolean cfi) {
			}

			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
			}

			@Override
			public void onCellLocationChanged(CellLocation location) {
			}

			@Override
			public void onDataActivity(int direction) {
			}

			@Override
			public void onDataConnectionStateChanged(int state) {
			}

			@Override
			public void onMessageWaitingIndicatorChanged(boolean mwi) {
			}

			@Override
			public void onServiceStateChanged(ServiceState serviceState) {
				if (serviceState != null) {
					int s = serviceState.getState();
					if (s == ServiceState.STATE_OUT_OF_SERVICE) {
						Toast.makeText(mCtx, "Phone Out of Service", Toast.LENGTH_LONG).show();
					} else if (s == ServiceState.STATE_IN_SERVICE) {
						Toast.makeText(mCtx, "Phone In Service", Toast.LENGTH_LONG).show();
					}
				}
				// Turn off notification to avoid continuous messages!!
				TelephonyManager atm = (TelephonyManager)mCtx.getSystemService(Context.TELEPHONY_SERVICE);
				if (atm != null) {
					atm.listen(this, PhoneStateListener.LISTEN_NONE);
				} else {
					Toast.makeText(mCtx, "Null Telephony Manager", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onSignalStrengthChanged(int signalStrength) {
			}
			
		};
		
		private View.OnClickListener menuClickListener = new View.OnClickListener() {

			public void onClick(View v) {
				Dialog dialog = createDialog();
				dialog.show();
			}

		};
		
		private View.OnClickListener tPut1TestClickListener = new View.OnClickListener() {

			public void onClick(View v) {
				// fire off a one-time test
				HotspotStatistics.NetworkThroughputTestTask.doOneTimeTest();
				Toast.makeText(mCtx, "Running Throughput Test", Toast.LENGTH_SHORT).show();
			}

		};

		private View.OnClickListener refreshBtnClickListener = new View.OnClickListener() {

			public void onClick(View v) {
				refreshView();
			}

		};

		/**
		 * Choosing an option updates the button label, the selected index and the view in one
		 * step.
		 */
		private Dialog createDialog() { 
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select");
			builder.setItems(mMenuOptions, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mMenuBtn.setText(mMenuOptions[which]);
					mSelectedOption = which;
					refreshView();
				}
			});
			return builder.create();
		}
		
	    /**
	     * View holding two bounding boxes: it draws a black square and can score how far the two
	     * boxes overlap.
	     */
	    private static class BoxView extends View
		{
			private Paint 				mPaint = null;
			private BoundingBox 		mBox1 = null;
			private BoundingBox 		mBox2 = null;
			
			public BoxView(Context context, BoundingBox box1, BoundingBox box2)
			{
				super(context);
				mPaint = new Paint();
				mBox1 = box1;
				mBox2 = box2;
			}

			/**
			 * Maps each box to a rectangle whose top-left is the absolute west and north values
			 * and whose size is the difference of absolute edges scaled by 300,000. Without an
			 * intersection it returns 0; if the intersection is as wide as either rectangle it
			 * returns 1.0, otherwise twice the intersection area over the sum of both areas. Two
			 * 10 by 10 rectangles sharing a 5 by 10 strip score 2*50/(100+100) = 0.5.
			 */
			public double calculatePercentOverlap() {
				float scale = 300000.0f;
				float rf1Left = Math.abs((float)mBox1.mWest);
				float rf1Top = Math.abs((float)mBox1.mNorth);
				float rf1Right = rf1Left + (scale *(Math.abs((float)mBox1.mWest) - Math.abs((float)mBox1.mEast)));
				float rf1Bottom = rf1Top + (scale * (Math.abs((float)mBox1.mNorth) - Math.abs((float)mBox1.mSouth)));
				RectF rf1 = new RectF(rf1Left, rf1Top, rf1Right, rf1Bottom);
				
				float rf2Left = Math.abs((float)mBox2.mWest);
				float rf2Top = Math.abs((float)mBox2.mNorth);
				float rf2Right = rf2Left + (scale * (Math.abs((float)mBox2.mWest) - Math.abs((float)mBox2.mEast)));
				float rf2Bottom = rf2Top + (scale * (Math.abs((float)mBox2.mNorth) - Math.abs((float)mBox2.mSouth)));
				RectF rf2 = new RectF(rf2Left, rf2Top, rf2Right, rf2Bottom);	
				
				RectF interSectRF = new RectF();
				double value = 0.0;
				// setIntersect fills interSectRF and returns false when the two rectangles do not
				// intersect.
				if (interSectRF.setIntersect(rf1, rf2))
				{
					Hotspot.hotspotLog(TAG, String.format("calculatePercentOverlap: rf1 width = %f ; rf2 width = %f intersect width = %f", rf1.width(), rf2.width(), interSectRF.width()));
					Hotspot.hotspotLog(TAG, String.format("calculatePercentOverlap: rf1 height = %f ; rf2 height = %f intersect height = %f", rf1.height(), rf2.height(), interSectRF.height()));
					/* allow 100% overlap if intersect is equal to one of the rectangles */
					if ( (interSectRF.width() >= rf1.width()) || (interSectRF.width() >= rf2.width()) )
					{				
						value = 1.0;
					}
					else
					{
						value = (interSectRF.width() * interSectRF.height() * 2.0) / ((rf1.width() * rf1.height()) + (rf2.width() * rf2.height()));
					}
				}
				return value;
			}
			
			@Override
			public void onDraw(Canvas canvas)
			{
				// Paints a 300 by 300 pixel rectangle at the origin; the Paint keeps its default
				// fill style, so it is a solid black square.
				int MAP_WIDTH = 300;
				int MAP_HEIGHT = 300;
				mPaint.setColor(Color.BLACK);
				mPaint.setStrokeWidth((float)1);
				canvas.drawRect(0, 0, MAP_WIDTH, MAP_HEIGHT, mPaint); // left,top,right,bottom 
			}
		}
		
		/**
		 * Lists the whole policy: for each top-level key of the root dictionary, its value is cast
		 * to NSDictionary and its keys are printed alphabetically with each value's toString. A
		 * top-level value that is not a dictionary makes the cast throw.
		 */
		private void layoutPolicyData() {
			String policyStr = "";
			// Each layout method first removes the location box view, if any, so only the text
			// view remains below the buttons.
			if (mLocationBV != null) {
				mLayout.removeView(mLocationBV);
				mLocationBV = null;
			}
			if (HotspotService.getInstance() != null) {
				Date now = new Date();
				policyStr += "<b>" + now + "</b><br/><br/>";
				HotspotPolicy policy = HotspotService.getInstance().getHotspotPolicy();
				NSDictionary topDict = policy.getRootPolicy();
				if (topDict != null) {
					String[] topKeys = topDict.allKeys();
					if (topKeys != null) {
						for (String tkey : topKeys) {
							policyStr += String.format("<b>Policy:</b><font color='#00EE00'>%s</font><br/><br/>", tkey);
							NSDictionary dict = (NSDictionary)topDict.objectForKey(tkey);
							String[] keys = dict.allKeys();
							Arrays.sort(keys);
							if (keys != null) {
								for (String key : keys) {
									NSObject o = dict.objectForKey(key);
									policyStr += String.format("<b>Key:</b> <font color='#00EE00'>%s</font><br/>", key);
									policyStr += String.format("<b>Value:</b> <font color='#00EE00'>%s</font><br/>", o.toString());
								}
							}
						}
					}
				}
			} else {
				Toast.makeText(this, "Error getting policy data", Toast.LENGTH_LONG).show();
			}			
			mDataTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			mDataTV.setText(Html.fromHtml(policyStr));
		}

		/**
		 * One block per seen network from getSeenCvnNetworks: the SSID in green, then its 'time'
		 * field as a date.
		 */
		private void layoutCVNNetworkData() {
			String networkStr = "";
			if (mLocationBV != null) {
				mLayout.removeView(mLocationBV);
				mLocationBV = null;
			}
			if (HotspotService.getInstance() != null) {
				HotspotStatistics stats = HotspotService.getInstance()
						.getHotspotStatistics();
				Date now = new Date();
				networkStr += "<b>" + now + "</b><br/><br/>";
				List<HotspotStatistics.HotspotStatisticEntry> cvnNetworks = stats
						.getSeenCvnNetworks();
				if (cvnNetworks != null) {
					HotspotStatistics.HotspotStatisticEntry entry;
					for (int i = 0; i < cvnNetworks.size(); i = i + 1) {
						entry = cvnNetworks.get(i);
						networkStr += String.format(
								"<font color='#00EE00'>%s</font><br/>", entry
										.getSsid().toString());
						networkStr += String
								.format("&emsp;Timestamp: %s", new Date(entry
										.getFieldAsLong("time")));
						networkStr += String.format("<br/>");
					}
				}
			} else {
				Toast.makeText(this, "Error getting network data",
						Toast.LENGTH_LONG).show();
			}
			mDataTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			mDataTV.setText(Html.fromHtml(networkStr));
		}
		
		/**
		 * Like the seen-network list, with an extra Is Managed line taken from each entry's
		 * 'managed' field.
		 */
		private void layoutLoginNetworkData() {
			String networkStr = "";
			if (mLocationBV != null) {
				mLayout.removeView(mLocationBV);
				mLocationBV = null;
			}
			if (HotspotService.getInstance() != null) {
				HotspotStatistics stats = HotspotService.getInstance()
						.getHotspotStatistics();
				Date now = new Date();
				networkStr += "<b>" + now + "</b><br/><br/>";
				List<HotspotStatistics.HotspotStatisticEntry> loginNetworks = stats
						.getLoginNetworks();
				if (loginNetworks != null) {
					HotspotStatistics.HotspotStatisticEntry entry;
					for (int i = 0; i < loginNetworks.size(); i = i + 1) {
						entry = loginNetworks.get(i);
						networkStr += String.format(
								"<font color='#00EE00'>%s</font><br/>", entry
										.getSsid().toString());
						networkStr += String.format("&emsp;Is Managed = %s<br/>",
								(entry.getFieldAsBoolean("managed") ? TRUE : FALSE));
						networkStr += String
								.format("&emsp;Timestamp: %s", new Date(entry
										.getFieldAsLong("time")));
						networkStr += String.format("<br/>");
					}
				}
			} else {
				Toast.makeText(this, "Error getting network data",
						Toast.LENGTH_LONG).show();
			}
			mDataTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			mDataTV.setText(Html.fromHtml(networkStr));
		}

		/**
		 * Reads blacklisted entries as maps with 'ssid', 'bssid' and 'time' keys. 'time' is the
		 * expiry in epoch milliseconds, with -1 meaning permanent, and a missing or non-numeric
		 * value makes parseLong throw. A null list prints 'No blacklisted networks', while an
		 * empty list prints only the timestamp.
		 */
		private void layoutBlacklisteddNetworkData() {
			String networkStr = "";
			if (mLocationBV != null) {
				mLayout.removeView(mLocationBV);
				mLocationBV = null;
			}
			HotspotService svc = HotspotService.getInstance();
			if (svc != null) {
				Date now = new Date();
				networkStr += "<b>" + now + "</b><br/><br/>";
				
				ScanList sl = new ScanList(svc);
				ArrayList<HashMap<String,String>> list = sl.blacklistedEntries();
				if (list != null) {
					for (HashMap<String,String> entry : list) {
						SSID ssid = new SSID(entry.get("ssid"));
						String bssid = entry.get("bssid");
						long expires = Long.parseLong(entry.get("time"));
						
						String date = "";
						if (expires == -1) {
							date = "never (permanent)";
						} else {
							date = (new Date(expires)).toString();
						}
						
						networkStr += String.format(
								"<font color='#00EE00'>%s</font> / <font color='#00EE00'>%s</font><br />", ssid.toString(), bssid);
						networkStr += String.format("&emsp;Expires: %s<br />", date);
					}
				} else {
					networkStr += "No blacklisted networks";
				}
			} else {
				Toast.makeText(this, "Error getting network data",
						Toast.LENGTH_LONG).show();
			}
			mDataTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			mDataTV.setText(Html.fromHtml(networkStr));
		}
				
		/**
		 * One block per QoE score: the score to three decimals and its algorithm, then ssid and
		 * bssid, the time, and the detail text only when it is non-empty.
		 */
		private void layoutQoeScoreData() {
			String networkStr = "";
			if (mLocationBV != null) {
				mLayout.removeView(mLocationBV);
				mLocationBV = null;
			}
			if (HotspotService.getInstance() != null) {
				HotspotStatistics stats = HotspotService.getInstance()
						.getHotspotStatistics();
				Date now = new Date();
				networkStr += "<b>" + now + "</b><br/><br/>";
				List<HotspotStatistics.HotspotStatisticEntry> qoeScores = stats
						.getQoeScore();
				if (qoeScores != null) {
					HotspotStatistics.HotspotStatisticEntry entry;
					for (int i = 0; i < qoeScores.size(); i = i + 1) {
						entry = qoeScores.get(i);
						networkStr += String
								.format("<font color='#00EE00'>QoE=%.3f, Algorithm = %s</font><br/>",
										entry.getFieldAsDouble("qoescore"), entry
												.getFieldAsString("qoealgo"));
						networkStr += String.format("&emsp;ssid=%s, bssid=%s<br/>",
								entry.getSsid().toString(), entry.getBssid());
						networkStr += String.format("&emsp;%s", new Date(entry.getFieldAsLong("time")));
						String details = entry.getFieldAsString("detail");
						if ((details != null) && (!details.equals(""))) {
							networkStr += String.format("<br/>&emsp;%s", details);
						}
						networkStr += String.format("<br/><br/>");
					}
				}
			} else {
				Toast.makeText(this, "Error getting qoe data",
						Toast.LENGTH_LONG).show();
			}
			mDataTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			mDataTV.setText(Html.fromHtml(networkStr));
		}
		
		/**
		 * Entries with a null or empty SSID are treated as mobile tests and printed without the
		 * ssid and bssid line. Transfer size is whole kilobytes by integer division and the rate
		 * is rounded to whole KB/s. A duration of 0 makes the floating division give infinity, or
		 * NaN when no bytes were read.
		 */
		private void layoutThroughputTestData() {
			String networkStr = "";
			if (mLocationBV != null) {
				mLayout.removeView(mLocationBV);
				mLocationBV = null;
			}
			if (HotspotService.getInstance() != null) {
				HotspotStatistics stats = HotspotService.getInstance()
						.getHotspotStatistics();
				Date now = new Date();
				networkStr += "<b>" + now + "</b><br/><br/>";
				List<HotspotStatistics.HotspotStatisticEntry> tests = stats
						.getThroughputTests();
				if (tests != null) {
					HotspotStatistics.HotspotStatisticEntry entry;
					for (int i = 0; i < tests.size(); i = i + 1) {
						boolean wifitest;
						
						wifitest = true;
						entry = tests.get(i);
						SSID ssid = entry.getSsid();
						
						/* is it a Wi-Fi test? */
						if ((ssid == null) || (ssid.length() == 0)) {
							wifitest = false;
						}
						String networkType = entry.getFieldAsString("networktype");
						long bytesRead = entry.getFieldAsLong("bytesread");
						long duration = entry.getFieldAsLong("duration");
						// duration/1000.0 gives the duration in fractional seconds. For example,
						// 5,242,880 bytes over 10,500 ms gives about 499,322 bytes/s. That shows as
						// rate = 488 KB/s, xfer = 5120 KB.
						double rate = (double) bytesRead / (duration/1000.0);
						
						if (wifitest) {
							networkStr += String
									.format("<font color='#00EE00'>Type = %s, xfer = %d KB, rate = %.0f KB/s</font><br/>",
											networkType, bytesRead/(1024), (rate/1024));
							networkStr += String.format("&emsp;ssid=%s, bssid=%s<br/>",
									ssid.toString(), entry.getBssid());
							networkStr += String.format("&emsp;%s", new Date(entry.getFieldAsLong("time")));
							String details = entry.getFieldAsString("detail");
							if ((details != null) && (!details.equals(""))) {
								networkStr += String.format("<br/>&emsp;%s", details);
							}
						} else {
							networkStr += String
									.format("<font color='#00EE00'>Type = %s, xfer = %d KB, rate = %.0f KB/s</font><br/>",
									networkType, bytesRead/(1024), (rate/1024));
							
							networkStr += String.format("&emsp;%s", new Date(entry.getFieldAsLong("time")));
							String details = entry.getFieldAsString("detail");
							if ((details != null) && (!details.equals(""))) {
								networkStr += String.format("<br/>&emsp;%s", details);
							}							
						}
						networkStr += String.format("<br/><br/>");
					}
				}
			} else {
				Toast.makeText(this, "Error getting throughput data",
						Toast.LENGTH_LONG).show();
			}
			mDataTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			mDataTV.setText(Html.fromHtml(networkStr));
		}
	
		/**
		 * Reason codes are turned into text by HotspotStatistics.failedReasonCodeToDescription.
		 */
		private void layoutFailedNetworkData() {
			String networkStr = "";
			if (mLocationBV != null) {
				mLayout.removeView(mLocationBV);
				mLocationBV = null;
			}
			if (HotspotService.getInstance() != null) {
				HotspotStatistics stats = HotspotService.getInstance()
						.getHotspotStatistics();
				Date now = new Date();
				networkStr += "<b>" + now + "</b><br/><br/>";
				List<HotspotStatistics.HotspotStatisticEntry> failedNetworks = stats
						.getFailedNetworks();
				if (failedNetworks != null) {
					HotspotStatistics.HotspotStatisticEntry entry;
					for (int i = 0; i < failedNetworks.size(); i = i + 1) {
						entry = failedNetworks.get(i);
						networkStr += String
								.format("<font color='#00EE00'>%s</font><br/>",
										entry.getSsid().toString());
						networkStr += String.format("&emsp;Reason = %s<br/>",
								HotspotStatistics
										.failedReasonCodeToDescription(entry
												.getFieldAsInteger("reason")));
						networkStr += String.format("&emsp;%s",new Date(entry.getFieldAsLong("time")));
						String details = entry.getFieldAsString("detail");
						if ((details != null) && (!details.equals(""))) {
							networkStr += String.format("<br/>&emsp;%s", details);
						}
						networkStr += String.format("<br/>");						
					}
				}
			} else {
				Toast.makeText(this, "Error getting network data",
						Toast.LENGTH_LONG).show();
			}
			mDataTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			mDataTV.setText(Html.fromHtml(networkStr));
		}
		
		/**
		 * Splits milliseconds into hours, minutes and seconds, dropping leftover milliseconds and
		 * without zero padding: 3,725,000 ms is 3725 s, which is 1 hour, 2 minutes and 5 seconds,
		 * printed '1:2:5'.
		 */
		private String milliToTimeString(long duration) {
			long secs = duration/1000;
			long hours = (long)secs/3600;
			long minutes = (long)(secs-(3600*hours))/60;
			secs = secs -(3600*hours)-(60*minutes);
			
			String str = String.format("%d:%d:%d", hours, minutes, secs);
			return str;
		}
		
		/**
		 * Shows how long the service has run and how that time splits. Total is now minus the
		 * creation time; the value from getHotspotServiceAccumulatedWaitTime is shown as Busy, and
		 * the rest counts as idle. Per-task accumulated times, the last trigger and connection
		 * types, enable and disable counters and per-trigger counts follow.
		 */
		@SuppressWarnings("deprecation")
		private void layoutServiceData() {
			String serviceStr = "";
			if (mLocationBV != null) {
				mLayout.removeView(mLocationBV);
				mLocationBV = null;
			}
			if (HotspotService.getInstance() != null) {
				HotspotRadioControl radioControl = HotspotService.getInstance().getHotspotRadioControl();
				
				long now = System.currentTimeMillis();
				long serviceTotalTime = now - HotspotService.getInstance().getHotspotServiceCreationTime();
				long serviceTotalBusyTime = HotspotService.getInstance().getHotspotServiceAccumulatedWaitTime();
				long serviceTotalWaitTime = serviceTotalTime-serviceTotalBusyTime;
				serviceStr += "<b>" + new Date(now) + "</b><br/><br/>";
				serviceStr += String.format("Last Restarted: %s<br/><br/>", new Date(HotspotService.getInstance().getHotspotServiceCreationTime()));
				
				/* uptime */
				float percentIdleTime = ((float)serviceTotalWaitTime/(float)serviceTotalTime)*100;
				// The idle share is a percentage: a total of 100,000 ms with 25,000 busy gives
				// 75.00. A total of 0 divides 0 by 0 and prints NaN.
				serviceStr += String.format("<b>Uptime (H:M:S):</b> %s, Busy = %s, Idle(%%) = %.2f<br/><br/>", milliToTimeString(serviceTotalTime), milliToTimeString(serviceTotalBusyTime), percentIdleTime);
				
				long scanlistTaskBusy = HotspotScanListTask.getAccumulatedTime();
				long qosTaskBusy = HotspotPeriodicQOSTask.getAccumulatedTime();
				long loginTaskBusy = HotspotPeriodicLoginTask.getAccumulatedTime();
				long statsTaskBusy = HotspotStatsUpdateTask.getAccumulatedTime();
				long connHistWifiEnablerTaskBusy = HotspotConnectionHistory.WifiEnablerTask.getAccumulatedTime();
				long connHistLocationTaskBusy = HotspotConnectionHistory.LocationTask.getAccumulatedTime();
				long profileUpdateTaskBusy = HotspotProfileUpdateTask.getAccumulatedTime();
				
				serviceStr += String.format("<b>Scanlist Task Running =</b> %s<br/>", milliToTimeString(scanlistTaskBusy));
				serviceStr += String.format("<b>QoS Task Running =</b> %s<br/>", milliToTimeString(qosTaskBusy));
				serviceStr += String.format("<b>Profile Update Task Running =</b> %s<br/>", milliToTimeString(profileUpdateTaskBusy));
				serviceStr += String.format("<b>Login Task Running =</b> %s<br/>", milliToTimeString(loginTaskBusy));
				serviceStr += String.format("<b>Stats Update Task Running =</b> %s<br/>", milliToTimeString(statsTaskBusy));
				serviceStr += String.format("<b>Location WRC Task Running =</b> %s<br/>", milliToTimeString(connHistWifiEnablerTaskBusy));
				serviceStr += String.format("<b>CH Location Task Running =</b> %s<br/><br/>", milliToTimeString(connHistLocationTaskBusy));
				
				int count;
				// The last trigger and connection codes index mTriggerType directly; a code
				// outside 0 to 7 throws here, outside the try blocks below.
				serviceStr += String.format("WiFi last triggered by %s<br/>", mTriggerType[radioControl.getLastTriggerType()]);
				serviceStr += String.format("WiFi last connected by %s<br/>", mTriggerType[radioControl.getLastConnectionType()]);
				serviceStr += String.format("WiFi enabled by user = %d<br/>", radioControl.getWifiEnabledByUserCount());
				serviceStr += String.format("WiFi enabled by client = %d<br/>", radioControl.getWifiEnabledByAppCount());
				serviceStr += String.format("WiFi disabled by user = %d<br/>", radioControl.getWifiDisabledByUserCount());
				serviceStr += String.format("WiFi disabled by client = %d<br/>", radioControl.getWifiDisabledByAppCount());
				serviceStr += String.format("<br/>");
				
				Hashtable<Integer,Integer> counts = radioControl.getTriggerCounts();
				// Codes 1 through 7, with a missing count printed as 0; the catch stops the list
				// if mTriggerType is shorter than the loop expects.
				for (int i = 1; i < 8; i++) {
					try {
						count = (counts.get(i) != null) ? counts.get(i) : 0;
						serviceStr += String.format("WiFi triggered by %s = %d<br/>", mTriggerType[i], count);
					} catch (ArrayIndexOutOfBoundsException e) {
						Hotspot.hotspotLog(TAG, e.getLocalizedMessage());
						break;
					}
				}
				serviceStr += String.format("<br/>");
				
				counts = radioControl.getConnectionCounts();
				for (int i = 1; i < 8; i++) {
					try {
						count = (counts.get(i) != null) ? counts.get(i) : 0;
						serviceStr += String.format("WiFi enabled by %s = %d<br/>", mTriggerType[i], count);
					} catch (ArrayIndexOutOfBoundsException e) {
						Hotspot.hotspotLog(TAG, e.getLocalizedMessage());
						break;
					}
				}
			} else {
				Toast.makeText(this, "Error getting service data",
						Toast.LENGTH_LONG).show();
			}
			mDataTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			mDataTV.setText(Html.fromHtml(serviceStr));
		}

		/**
		 * Collects device, telephony and Wi-Fi facts, and registers mPhoneStateListener for one
		 * service-state report. Everything sits in one try, so a failure shows a toast while the
		 * view still gets the lines built so far.
		 */
		private void layoutDeviceData() {
			String deviceStr = "";
			
			try {
				if (mLocationBV != null) {
					mLayout.removeView(mLocationBV);
					mLocationBV = null;
				}
				Date now = new Date();
				deviceStr += now + "<br/>";
				
				if (HotspotService.getInstance() != null) {
					TelephonyManager atm = (TelephonyManager)mCtx.getSystemService(Context.TELEPHONY_SERVICE);
					if (atm != null) {
						/* listen for state changes */
						atm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);		        							
					} else {
						deviceStr += "<br/>Null Telephony Manager<br/>";						
					}
				}
				com.ixvirio.hotspot.TelephonyManager cstm = new com.ixvirio.hotspot.TelephonyManager(this);
				// With a null receiver, registerReceiver registers nothing and only returns the
				// last sticky broadcast for this action, or null, which is read as an empty intent.
				Intent signalState = this.registerReceiver(null, new IntentFilter ("android.intent.action.SIG_STR"));
				if (signalState == null) {
					signalState = new Intent();
				}
				String deviceID = cstm.getDeviceId();
				String operatorName = cstm.getNetworkOperatorName();
				boolean isRoaming = cstm.isNetworkRoaming();
				int networkType = cstm.getNetworkType();
				String networkTypeName = com.ixvirio.hotspot.TelephonyManager.networkTypeToName(networkType);
				int radioTech = com.ixvirio.hotspot.TelephonyManager.getRadioTechnology(networkType);
				String radioTechName = "UNKNOWN";
				// Radio technology 1 is labelled GSM and 2 CDMA; any other value stays UNKNOWN.
				switch (radioTech) {
				case 1:
					radioTechName = "GSM";
					break;
				case 2:
					radioTechName = "CDMA";
					break;
				}				
				boolean isLTE = cstm.isNetworkTypeLTE();
				boolean isGSM = cstm.isNetworkTypeGSM();
				
				deviceStr += String.format("Device: %s<br/>", Build.MODEL);
				deviceStr += String.format("Android Version: %s / %s<br/>", Build.VERSION.RELEASE, Build.VERSION.INCREMENTAL);
				deviceStr += String.format("API Version: %d<br/>", Build.VERSION.SDK_INT);
				deviceStr += String.format("ID: %s<br/>", deviceID);
				deviceStr += String.format("Operator Name: %s<br/>", operatorName);
				deviceStr += String.format("Network Type: %s (%d)<br/>", networkTypeName, networkType);
				deviceStr += String.format("Radio Type: %s (%d)<br/>", radioTechName, radioTech);
				deviceStr += String.format("Is GSM: %s<br/>", (isGSM ? TRUE: FALSE));
				deviceStr += String.format("Is LTE: %s<br/>", (isLTE ? TRUE : FALSE));
				deviceStr += String.format("Is Roaming: %s<br/>", (isRoaming ? TRUE : FALSE));
				
				int signalMesurementItem;
				// The signal extras read depend on network type: LTE uses LteRsrp, GSM uses
				// GsmSignalStrength, and anything else prints four CDMA and EVDO values. A missing
				// extra prints -1.
				if (isLTE) {
					signalMesurementItem = signalState.getIntExtra("LteRsrp", -1);					
					deviceStr += String.format("Signal Strength (LteRsrp): %d<br/>", signalMesurementItem);
				} else if (isGSM) {
					signalMesurementItem = signalState.getIntExtra("GsmSignalStrength", -1);
					deviceStr += String.format("Signal Strength (GsmSignalStrength): %d<br/>", signalMesurementItem);						
				} else {
					/* CDMA or EVDO */
					signalMesurementItem = signalState.getIntExtra("CdmaDbm", -1);
					deviceStr += String.format("Signal Strength (CDMARssi): %d<br/>", signalMesurementItem);						
					signalMesurementItem = signalState.getIntExtra("CdmaEcio", -1);
					deviceStr += String.format("Signal Strength (CDMAEcio): %d<br/>", signalMesurementItem);						
					signalMesurementItem = signalState.getIntExtra("EvdoEcio", -1);
					deviceStr += String.format("Signal Strength (EVDOEcio): %d<br/>", signalMesurementItem);						
					signalMesurementItem = signalState.getIntExtra("EvdoDbm", -1);
					deviceStr += String.format("Signal Strength (EVDORssi): %d<br/>", signalMesurementItem);						
				}
				
				if (HotspotService.getInstance() != null) {
					// A null result is shown as not connected and skips the detail lines;
					// otherwise index 0 is the SSID, 1 the BSSID and 2 the IP address.
					String[] info = HotspotRadioControl.getBasicWifiInfo(this, null);
					boolean wifion = false;
					wifion = HotspotService.getInstance().getWiFiManager().isWifiEnabled();
					deviceStr += String.format("Wifi On: %s<br/>", (wifion ? TRUE : FALSE));
					deviceStr += String.format("Connected to Wifi: %s<br/>", (info != null? TRUE : FALSE));
					if (info != null) {
						deviceStr += String.format("&emsp;SSID: %s<br/>", info[0]);
						deviceStr += String.format("&emsp;BSSID: %s<br/>", info[1]);
						deviceStr += String.format("&emsp;IP Address: %s<br/>", info[2]);
					}
				}
				
			} catch (Exception e) {
				Toast.makeText(this, "Error getting device data:<br/>" + e.toString(), Toast.LENGTH_LONG).show();
			}
			mDataTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			mDataTV.setText(Html.fromHtml(deviceStr));
		}
		
		/**
		 * Shows the cached best location, its bounding box and whether it overlaps any active
		 * history entry, then per-provider request and acceptable-fix counts. History must exist
		 * and be enabled, otherwise only a toast appears.
		 */
		private void layoutLocationData() {
			String locStr = "";
			if (mLocationBV != null) {
				mLayout.removeView(mLocationBV);
				mLocationBV = null;
			}
			if (HotspotService.getInstance() != null) {
				HotspotConnectionHistory connHistory = HotspotService
						.getInstance().getHotspotConnectionHistory();
				if (connHistory != null && !connHistory.isDisabled()) {
					Location location = connHistory.getLastKnownBestLocation();
					Date now = new Date();
					locStr += "<b>" + now + "</b><br/><br/>";
					locStr += "<b>Cached Location:</b><br/>";
					if (location != null && !location.getProvider().isEmpty()) {
						// give user current location box dimensions
						locStr += "&emsp;Provider: " + location.getProvider() + "<br/>" + "&emsp;Date: " + new Date(location.getTime()) + "<br/>" + "&emsp;Latitude: "
								+ String.format("%.7g", location.getLatitude()) + "<br/>"
								+ "&emsp;Longitude: " + String.format("%.7g", location.getLongitude())
								+ "<br/>" + "&emsp;Accuracy: " + String.format("%.7g", location.getAccuracy())
								+ "<br/>";
						locStr += "&emsp;Accurate: "
								+ (connHistory.locationIsAccurate(location) ? TRUE : FALSE) + "<br/>";
						locStr += "&emsp;Non-Expired: "
								+ (!connHistory.locationIsExpired(location) ? TRUE : FALSE) + "<br/>";
						
						// The box around the current location is computed with 0.0 as the second
						// argument; the first active entry whose non-empty box overlaps it is
						// reported, and the search stops there.
						BoundingBox currentLocationBox = HotspotLocator.calculateBoundingBox(location, 0.0);
						locStr += String.format("&emsp;Bounding Box: North/West Corner= %.7g, %.7g  South/East Corner= %.7g, %.7g", currentLocationBox.mNorth, currentLocationBox.mWest, currentLocationBox.mSouth, currentLocationBox.mEast);
						locStr += "<br/><br/>";
										
						boolean foundOverlap = false;
						HotspotConnectionHistory.HotspotLocation foundHsl = null;
						ArrayList<HotspotConnectionHistory.HotspotLocation> activeHotspots = connHistory
								.getActiveHistoryEntries();
						if (activeHotspots.size() > 0) {
							for (HotspotConnectionHistory.HotspotLocation hsl : activeHotspots) {
								if (!hsl.mBox.isEmpty()) {
									if (currentLocationBox.overlaps(hsl.mBox)) {
										foundOverlap = true;
										foundHsl = hsl;
										break;
									}
								}
							}
							if (foundOverlap) {
								locStr += String.format("<b>Location Match:</b><br/>&emsp;SSID = %s<br/>&emsp;BSSID = %s<br/>", foundHsl.mSsid, foundHsl.mBssid);
								locStr += String.format("&emsp;Bounding Box: North/West Corner= %.7g, %.7g  South/East Corner= %.7g, %.7g", foundHsl.mBox.mNorth, foundHsl.mBox.mWest, foundHsl.mBox.mSouth, foundHsl.mBox.mEast);

							} else {
								locStr += String.format("No Location Match, Checked %d Locations<br/>", activeHotspots.size());
							}
						} else {
							locStr += now + "<br/>No Location Available<br/>";
						}
					}
					locStr += now + "<br/><br/>";
					// The three provider names are fixed, and each must have an entry in both
					// tables, because intValue is called on the lookup result.
					int i = 3;
					String[] providers = new String[i];
					providers[0] = "passive";
					providers[1] = "network";
					providers[2] = "gps";
					
					Hashtable<String,Integer> providerRequests = connHistory.getLocationProviderRequests();
				    Hashtable<String,Integer> providerAcceptableResults = connHistory.getLocationProviderAcceptableResults();
				    int unacceptableLocationBackoffCount = connHistory.getUnAcceptableLocationBackoffCount();
				    for (i = 0; i < providers.length; i++) {
						locStr += String.format("Requests to provider: %s = %d<br/>", providers[i], providerRequests.get(providers[i]).intValue());
					}
				    locStr += "<br/>";
					for (i = 0; i < providers.length; i++) {
						locStr += String.format("Acceptable fixes from provider: %s = %d<br/>", providers[i], providerAcceptableResults.get(providers[i]).intValue());						
					}

					locStr += "<br/>";
					locStr += String.format("Unacceptable Location Backoffs = %d<br/>", unacceptableLocationBackoffCount);

				} else {
					Toast.makeText(this,
							"Hotspot connection history is not available!",
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, "Hotspot service not available!",
						Toast.LENGTH_LONG).show();
			}
			mDataTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			mDataTV.setText(Html.fromHtml(locStr));
		}
		
		/**
		 * Shows the inputs and state behind radio triggers: Wi-Fi, tethering and power status,
		 * which triggers are enabled, the battery level when unplugged, the attempt and back-off
		 * periods, and whether the related scheduler tasks exist.
		 */
		private void layoutTriggerData() {
			String trigStr = "";
			if (mLocationBV != null) {
				mLayout.removeView(mLocationBV);
				mLocationBV = null;
			}
			
			long period;
			boolean enabled;
			double percentCharged;
			
			if (HotspotService.getInstance() != null) {
				Date now = new Date();
				
				Context ctx = HotspotService.getInstance().getContext();
				HotspotConnectionHistory connHistory = HotspotService.getInstance().getHotspotConnectionHistory();
				HotspotRadioControl radioControl = HotspotService.getInstance().getHotspotRadioControl();
				HotspotPolicy hotspotPolicy = HotspotService.getInstance().getHotspotPolicy();
				HotspotScheduler scheduler = HotspotService.getInstance().getHotspotScheduler();

				boolean wifion = HotspotService.getInstance().getWiFiManager().isWifiEnabled();
				boolean connected = HotspotRadioControl.isWifiConnected(ctx, null);
				boolean plugged = HotspotRadioControl.isPowerConnected(ctx);
				boolean tethered = HotspotService.getInstance().getWiFiManager().isWifiApEnabled();

				trigStr += String.format("Wifi Enabled: %s<br/>", (wifion? TRUE : FALSE));
				trigStr += String.format("Wifi Connected: %s<br/>", (connected? TRUE:FALSE));
				trigStr += String.format("Tethered: %s<br/>", (tethered? TRUE:FALSE));				
				trigStr += String.format("USB Powered: %s<br/>", (plugged? TRUE:FALSE));	
				trigStr += "<br/>";
				
				trigStr += "Radio Control Triggers:<br/>";
				
				enabled = radioControl.isRadioControlStateOutServiceEnabled();
				trigStr += String.format("&emsp;Out of Service: %s<br/>", (enabled? TRUE : FALSE));
				
				enabled = radioControl.isRadioControlLocationHistoryEnabled();
				trigStr += String.format("&emsp;Location: %s<br/>", (enabled? TRUE : FALSE));

				enabled = radioControl.isRadioControlScreenLockingEnabled();
				trigStr += String.format("&emsp;Screen Lock: %s<br/>", (enabled? TRUE : FALSE));
				
				enabled = radioControl.isRadioControlRoamingCheckEnabled();
				trigStr += String.format("&emsp;Roaming: %s<br/>", (enabled? TRUE : FALSE));
				
				enabled = radioControl.isRadioControlUserDisablingEnabled();
				trigStr += String.format("&emsp;Monitor If User Diabled Wifi: %s<br/>", (enabled? TRUE : FALSE));
				
				enabled = radioControl.isRadioControlUSBChargerEnabled();
				trigStr += String.format("&emsp;USB Charger: %s<br/>", (enabled? TRUE : FALSE));

				enabled = radioControl.isRadioControlSignalStrengthEnabled();
				trigStr += String.format("&emsp;Signal Strength: %s<br/>", (enabled? TRUE : FALSE));

				trigStr += "<br/>";
				
				// The battery level is shown only on battery power and when non-negative; it turns
				// red below the policy's 'radio-control-battery-level-threshold'.
				if (!plugged) {
					percentCharged = HotspotRadioControl.batteryPercentCharged(ctx);
					if (percentCharged >= 0) {
						if (percentCharged < hotspotPolicy.getValueInteger("radio-control-battery-level-threshold")) {
							trigStr += String.format("Percentage Charged: <font color='#EE0000'>%f</font><br/>", percentCharged);
						} else {
							trigStr += String.format("Percentage Charged: <font color='#00EE00'>%f</font><br/>", percentCharged);
						}							
					}
				}
				
				trigStr += "<br/>";
				
				// Each period is an absolute time in epoch milliseconds; 0 or less means unset and
				// is skipped. Red means that time has already passed, green that it still lies
				// ahead.
				period = radioControl.getWifiEnableConnectionPeriod();
				if (period > 0) {
					if (now.getTime() > period) {
						trigStr += String.format("Wifi Enabled, attempting to connect to AP until: <font color='#EE0000'>%s</font><br/>", new Date(period));
					} else {
						trigStr += String.format("Wifi Enabled, attempting to connect to AP until: <font color='#00EE00'>%s</font><br/>", new Date(period));
					}
				}
				
				period = radioControl.getWifiDisabledTimeoutPeriod();
				if (period > 0) {
					if (now.getTime() > period) {
						trigStr += String.format("User Disabled Wifi, back off until: <font color='#EE0000'>%s</font><br/>", new Date(period));
					} else {
						trigStr += String.format("User Disabled Wifi, back off until: <font color='#00EE00'>%s</font><br/>", new Date(period));
					}
				}
				
				period = radioControl.getWifiAppDisabledTimeoutPeriod();
				if (period > 0) {
					if (now.getTime() > period) {
						trigStr += String.format("App Disabled Wifi, back off until: <font color='#EE0000'>%s</font><br/>", new Date(period));
					} else {
						trigStr += String.format("App Disabled Wifi, back off until: <font color='#00EE00'>%s</font><br/>", new Date(period));
					}
				}
				
				// The periodic task is looked up by a fully qualified class name string, and only
				// when periodic checking is enabled.
				if (radioControl.isRadioControlPeriodicCheckEnabled()) {
					if (scheduler.scheduleItemExists("com.ixvirio.hotspot.HotspotPeriodicRadioControlTask")) {
						trigStr += String.format("Periodic Radio Task Scheduled<br/>");
					}					
				}
				
				if (radioControl.isRadioControlLocationHistoryEnabled()) {
					if (scheduler.scheduleItemExists(HotspotConnectionHistory.WifiEnablerTask.TYPE)) {
						trigStr += String.format("Location Trigger Task Scheduled<br/>");												
					}

					period = connHistory.getWifiEnableAttemptPeriod();					
					if (period > 0) {
						if (now.getTime() > period) {
							trigStr += String.format("Location Trigger, outside enable attempt period: <font color='#EE0000'>%s</font><br/>", new Date(period));															
						} else {
							trigStr += String.format("Location Trigger, within enable attempt period: <font color='#00EE00'>%s</font><br/>", new Date(period));															
						}
					}
					
					period = connHistory.getWifiEnableBackoffPeriod();
					if (period > 0) {
						if (now.getTime() > period) {
							trigStr += String.format("Location Trigger, back off period before attempting another location check: <font color='#EE0000'>%s</font><br/>", new Date(period));															
						} else {
							trigStr += String.format("Location Trigger, back off period before attempting another location check: <font color='#00EE00'>%s</font><br/>", new Date(period));															
						}
					}

				    period = connHistory.getUnAcceptableLocationBackoffPeriod();
				    if (period > 0) {
				    	if (now.getTime() > period) {
							trigStr += String.format("Location Trigger, unacceptable location back off until: <font color='#EE0000'>%s</font><br/>", new Date(period));															
						} else {
							trigStr += String.format("Location Trigger, unacceptable location back off until: <font color='#00EE00'>%s</font><br/>", new Date(period));															
						}
				    }
				}
				
			} else {
				Toast.makeText(this, "Hotspot service not available!",
						Toast.LENGTH_LONG).show();
			}
			mDataTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			mDataTV.setText(Html.fromHtml(trigStr));
		}
		
		/**
		 * Dispatches on mSelectedOption to one layout method. The extra button is hidden first and
		 * only Throughput (9) shows it, as Run Test; an index outside 0 to 10 leaves the text as
		 * it was.
		 */
		private void refreshView() {
			mGenericBtn1.setVisibility(View.GONE);
			if (mSelectedOption == 0) {
				layoutBlacklisteddNetworkData();				
			} else if (mSelectedOption == 1) {
				layoutCVNNetworkData();
			} else if (mSelectedOption == 2) {
				layoutLoginNetworkData();
			} else if (mSelectedOption == 3) {
				layoutFailedNetworkData();
			} else if (mSelectedOption == 4) {
				layoutDeviceData();
			} else if (mSelectedOption == 5) {
				layoutLocationData();
			} else if (mSelectedOption == 6) {
				layoutTriggerData();
			} else if (mSelectedOption == 7) {
				layoutServiceData();
			} else if (mSelectedOption == 8) {
				layoutQoeScoreData();
			} else if (mSelectedOption == 9) {
				mGenericBtn1.setText("Run Test");
				mGenericBtn1.setVisibility(View.VISIBLE);
				mGenericBtn1.setOnClickListener(tPut1TestClickListener);
				layoutThroughputTestData();
			} else if (mSelectedOption == 10) {
				layoutPolicyData();
			}
		}

		@SuppressLint("ResourceAsColor")
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mCtx = this;
			// Starts on option 4, Device, and labels the menu button to match.
			mSelectedOption = 4;
			mLocationBV = null;
			
			mLayout = new LinearLayout(this);
	    	mLayout.setOrientation(LinearLayout.VERTICAL);

	    	// top button container
	    	LinearLayout hLayout = new LinearLayout(this);
			hLayout.setOrientation(LinearLayout.HORIZONTAL);
			
			mMenuBtn = new Button(this);
			mMenuBtn.setText(mMenuOptions[mSelectedOption]);
			mMenuBtn.setOnClickListener(menuClickListener);
			hLayout.addView(mMenuBtn);
			
			mRefreshBtn = new Button(this);
	    	mRefreshBtn.setText("Refresh");
	    	mRefreshBtn.setOnClickListener(refreshBtnClickListener);
	    	hLayout.addView(mRefreshBtn);
	    	
	    	// Extra action button, hidden until a view needs it; refreshView assigns its label and
	    	// listener.
	    	mGenericBtn1 = new Button(this);
	    	mGenericBtn1.setText("Unassigned");
	    	mGenericBtn1.setVisibility(View.GONE);
	    	hLayout.addView(mGenericBtn1);
	    	
	    	mLayout.addView(hLayout);
	    	
	    	mDataTV = new TextView(this);
	    	ScrollView scroller = new ScrollView(this);
	    	scroller.setBackgroundColor(android.R.color.transparent);
	    	scroller.setLayoutParams(new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	        scroller.addView(mDataTV);
	    	mLayout.addView(scroller);
	    	
	    	this.setContentView(mLayout);
		}

		@Override
		protected void onResume() {
			super.onResume();
			// Refreshes the chosen view every time the tab is shown.
			refreshView();
		}

		@Override
		protected void onPause() {
			super.onPause();
		}		
	}
}
