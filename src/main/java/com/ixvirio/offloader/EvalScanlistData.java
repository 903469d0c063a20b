package com.ixvirio.offloader;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixvirio.hotspot.HotspotService;
import com.ixvirio.hotspot.SSID;

import java.util.concurrent.ConcurrentHashMap;

public class EvalScanlistData implements Comparable<EvalScanlistData> {
    private static final transient int BEFORE = -1;
    private static final transient int EQUAL = 0;
    private static final transient int AFTER = 1;
	private static final transient String TAG = "EvalScanlistData";

	public String title;
	public String line;
	public String detail;
	public String bssid;
	public String ssid;
	public int bars;
	public boolean blacklisted;
	public int rssi;
	public boolean isInCVN;
	public boolean isSecure;
	
	/**
	 * Extra BSSIDs for the same SSID, keyed by string. The map is concurrent so it can be changed
	 * while the list is read.
	 */
	public ConcurrentHashMap<String, EvalScanlistData> bssids = new ConcurrentHashMap<String, EvalScanlistData>();

	public EvalScanlistData(String ssid, String bssid, int bars, String title, String line, String detail, boolean blacklisted, boolean isInCvn, boolean isSecure, int rssi) {
		this.bars = bars;
		this.title = title;
		this.line = line;
		this.detail = detail;
		this.ssid = ssid;
		this.bssid = bssid;
		this.blacklisted = blacklisted;
		this.rssi = rssi;
		this.isInCVN = isInCvn;
		this.isSecure = isSecure;
	}
	
	/* ------------------------------------------------ */
	/**
	 * Check if this scanlist data is connected or not (to an AP)
	 */
	/* ------------------------------------------------ */
	boolean isConnected() {
		WifiManager wm;
		WifiInfo wi;

		HotspotService instance = HotspotService.getInstance();
		Object wmObj = instance.getSystemService(Context.WIFI_SERVICE);
		if(wmObj != null) {
			wm = (WifiManager) wmObj;
	    } else {
	    	return false;
	    }
		wi = wm.getConnectionInfo();
		if (wi!=null) {
			String quotedSsidStr = wi.getSSID();
			// An SSID of two quote characters is reported when WiFi is enabled but not associated.
			if (quotedSsidStr == null || quotedSsidStr.contentEquals("\"\"")) {
				// Not connected, and enabled but not associated
			} else {
				String ssidStr = SSID.removeQuotes(quotedSsidStr);
				if (ssidStr != null) {
					return ssidStr.contentEquals(SSID.removeQuotes(ssid.toString()));
				}
			}
		}
		return false;
	}

	
	@Override
	public int compareTo(EvalScanlistData that) {
		int lt = BEFORE;
		int eq = EQUAL;
		int gt = AFTER;
		int comp;
		
		StringBuilder sb = new StringBuilder("");
		if(that.isInCVN) {
			sb.append(that.ssid).append(" is in the cvn,");
		}
		if(this.isInCVN) {
			sb.append(this.ssid).append(" is in the cvn,");
		}
		if(that.isInCVN) {
			sb.append(that.ssid).append(" is in the cvn,");
		}
		if(that.blacklisted) {
			sb.append(that.ssid).append(" is blacklisted,");
		}
		if(this.blacklisted) {
			sb.append(this.ssid).append(" is blacklisted,");
		}
		sb.append(this.ssid).append(" rssi=").append(this.rssi).append(",");
		sb.append(that.ssid).append(" rssi=").append(that.rssi).append(".");
		
		// Connected network must come first
		if(this.equals(that)) {
			comp = eq;
		} else if(this.isConnected()) {
			comp = lt;							// Connected always "less than"
		} else if(that.isConnected()) {
			comp = gt;							// Connected always "less than"
		} else if(this.isInCVN && !that.isInCVN) {
			comp = lt;							// In CVN always "less than"
		} else if(that.isInCVN && !this.isInCVN) {
			comp = gt;							// In CVN always "less than"
		} else {
			// Blacklisting only breaks ties when both entries are in the CVN. Otherwise the
			// blacklisted flag is ignored and RSSI decides.
			if(this.isInCVN && that.isInCVN) {
				// Both are in cvn, so blacklisted goes last
				if(!this.blacklisted && that.blacklisted) {		// blacklisted must be "greater than"
					return lt;
				}
				if(!that.blacklisted && this.blacklisted) {		// blacklisted must be "greater than"
					return gt;
				}
			}
			// Higher RSSI sorts first, so -50 comes before -70.
			if(this.rssi > that.rssi) {
				comp = lt;							// Highest rssi first
			} else if(that.rssi > this.rssi) {
				comp = gt;							// Highest rssi first
			} else {
				comp = eq;							// If rssi equal, then equal order
			}
		}
		return comp;
	}
}
