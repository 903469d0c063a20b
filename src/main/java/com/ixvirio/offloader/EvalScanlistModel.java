/*
 * Rebuilds a sorted list of display rows from the current Wi-Fi scan list each time
 * scanlistChanged is called, then tells the given view to refresh. Each scan entry becomes one
 * EvalScanlistData whose text parts come from small helpers; each helper returns an empty string
 * when its ScanEntry getter throws. Entries sharing an SSID are merged so one row can hold several
 * BSSIDs. The row list lives in this object and is handed out directly through get, size and
 * fetchScanList.
 */
package com.ixvirio.offloader;

import android.app.Activity;
import android.content.Context;

import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.HotspotService;
import com.ixvirio.hotspot.ScanEntry;
import com.ixvirio.hotspot.actions.HotspotConnectivityActions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class EvalScanlistModel extends EvalModel {
	private final static transient String TAG = "EvalScanlistModel";
	private final static transient int LEVEL = 4;
	
	/**
	 * Rows in display order after sorting. The list is cleared and rebuilt on every scan list
	 * change, so an index used with get is only valid until the next rebuild.
	 */
	private List<EvalScanlistData> mEvalScanlist = new ArrayList<EvalScanlistData>();
	public static boolean initialised = false;
	public boolean on = true;

	public EvalScanlistModel(Context ctx) {
		super();
		initialised = true;
		mContext = ctx;
	}
	
	public void scanlistChanged(Modelable view) {
		Hotspot.hotspotLog(TAG, LEVEL, "scanlist changed");	
		
		HotspotConnectivityActions hca = HotspotConnectivityActions.getInstance();
		ArrayList<ScanEntry> sList = hca.getCurrentScanList();
		
		// Clearing first matters because addNonMatchingBssids merges into whatever rows are
		// already present, so leftover rows would otherwise take in the new entries.
		mEvalScanlist.clear();
		for (ScanEntry se : sList) {
			// Skip entries first seen before the cutoff
			if (se.getFirstSeen() > 1422000000000L) { // milliseconds
				addEvalScanlistEntry(se);
			} else {
				Hotspot.hotspotLog(TAG, LEVEL, "found old entry for " + se.ssid);				
			}
		}
		
		// Sorting uses EvalScanlistData's own ordering and runs before the view update, so the
		// view only ever sees the final order.
		Collections.sort(mEvalScanlist);
		
		view.update(EvalModel.EVAL_SCANLIST);
	}

	private boolean isSecure(ScanEntry se) {
		boolean isSecureStr;
		try {
			isSecureStr = se.isSecure();
		} catch (Exception e) {
			isSecureStr = false;
		}
		return isSecureStr;
	}

	private String isSecureStr(ScanEntry se) {
		String isSecureStr;
		try {
			isSecureStr = se.isSecure() ? "\nLocked" : "\nOpen";
		} catch (Exception e) {
			isSecureStr = "";
		}
		return isSecureStr;
	}

	private String isManaged(ScanEntry se) {
		String isManagedStr;
		try {
			isManagedStr = se.isManaged() ? "In the CVN":"Not in the CVN";
		} catch (Exception e) {
			isManagedStr = "";
		}
		return isManagedStr;
	}
	/**
	 * A blacklistedUntil of 0 gives no text and -1 gives "Permanently blacklisted". Any other
	 * value is read as epoch milliseconds and shown as hours and minutes in the default time zone.
	 */
	private String isBlacklisted(ScanEntry se) {
		String blacklistStr;
		try {
			long blu = se.getBlacklistedUntil();
			if (blu == 0) {
				blacklistStr = "";
			} else {
				if (blu == -1) {
					blacklistStr = "Permanently blacklisted";
				} else {
					// Time
					final Date date = new Date(blu);
					DateFormat format = new SimpleDateFormat("HH:mm");
					
					blacklistStr = "Blacklisted until " + format.format(date) + " ";
				}
			}
		} catch (Exception e) {
			blacklistStr = "";
		}
		return blacklistStr;
	}
	
	private String isPortal(ScanEntry se) {
		String portalStr;
		try {
			portalStr = se.isPortal() ? "Portal " : "";
		} catch (Exception e) {
			portalStr = "";
		}
		return portalStr;
	}

	private String isPreferred(ScanEntry se) {
		String preferredStr;
		try {
			preferredStr = se.isPreferred() ? "Preferred " : "";
		} catch (Exception e) {
			preferredStr = "";
		}
		return preferredStr;
	}

	public EvalScanlistData get(int pos) {
		return mEvalScanlist.get(pos);
	}
	
	private String firstSeen(ScanEntry se) {
		String s;
		try {
			long fs = se.getFirstSeen(); // milliseconds
			// Time
			final Date date = new Date(fs);
			DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.SHORT, Locale.getDefault());

			s = "First seen " + format.format(date) + " ";
		} catch (Exception e) {
			s = ""; 
		}
		return s;
	}

	private String lastUpdate(ScanEntry se) {
		String s;
		try {
			long lu = se.timestamp;
			// Time
			final Date date = new Date(lu);
			final DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT,
					Locale.getDefault());

			s = "Updated " + format.format(date);
		} catch (Exception e) {
			s = "";
		}
		return s;
	}
	/**
	 * The first row with the same SSID that does not already list this BSSID stores the new row in
	 * its bssids map. If the new row is stronger, that row also takes its rssi and bars. Only when
	 * no such row exists is the new row appended. For example, SSID A seen at -70 and then at -60
	 * from a second BSSID ends as one row for A with rssi -60.
	 */
	private void addNonMatchingBssids(String ssid, String bssid, EvalScanlistData newEntry) {
		try {
			for (EvalScanlistData d : mEvalScanlist) {
				if (d.ssid.contentEquals(ssid) && !d.bssids.containsKey(bssid)) {
					d.bssids.put(bssid, newEntry);
					if (d.rssi < newEntry.rssi) {
						d.rssi = newEntry.rssi;
						d.bars = newEntry.bars;
					}
					return;
				}
			}
			// No entry with this SSID took the BSSID, so add it as a new entry
			mEvalScanlist.add(newEntry);
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace(TAG, e);
		}
	}
	
	/**
	 * The score is signal bars divided by four, so 3 bars give 0.75. Any exception gives 0.
	 */
	private double convertRssiToQos(int rssi) {
		double qosval;
		try {
			int bars = HotspotService.getInstance().getHotspotQoE().convertWifiRssiToSignalBars(rssi);
			qosval = (double) bars/4.0;
		} catch (Exception e) {
			qosval = 0;
		}
		
		return qosval;
	}

	private void addEvalScanlistEntry(ScanEntry se) {
		try {
			Hotspot.hotspotLog(TAG, LEVEL, "add to scanlist: rssi="+se.rssi+" ssid="+se.ssid);

			String ssid = se.ssid.toString();
			String bssid = se.bssid;
			
			int bars = convertWifiQosToBars(convertRssiToQos(se.rssi));
			
			String managed = isManaged(se);
	
			String detailStr = isBlacklisted(se) + isPortal(se) + isPreferred(se) + firstSeen(se) + lastUpdate(se);
			// The connection text starts with a newline, so line1 shows the managed state and the
			// lock state on separate lines, or only the managed state if isSecure throws.
			String connection = isSecureStr(se);
			String line1 = managed + connection;
	
			boolean showLabel = (isBlacklisted(se).length() > 0);
			
			// Unlike the helpers, this call is not guarded, so an exception here drops the whole
			// entry and is only logged.
			boolean isManaged = se.isManaged();
			boolean isSecure = isSecure(se);
			int rssi = se.rssi;
			
			EvalScanlistData d = new EvalScanlistData(ssid, bssid, bars, ssid, line1, detailStr, showLabel, 
					isManaged, isSecure, rssi);
			addNonMatchingBssids(ssid, bssid, d);
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace(TAG, e);
		}
	}

	public List<EvalScanlistData> fetchScanList() {
		Hotspot.hotspotLog(TAG, LEVEL, "fetching scanlist");
		// Sorting again keeps the order right even if rows changed since the last rebuild. The
		// caller gets the model's own list object, not a copy.
		Collections.sort(mEvalScanlist);
		
		return mEvalScanlist;
	}
	public int size() {
		return mEvalScanlist.size();
	}

	public static void onRestore(Activity currentActivity,
			EvalScanlistModel scanListModel) {
		Hotspot.hotspotLog(TAG, LEVEL, "On restore called for status model");
		mContext = currentActivity;
	}
}
