/*
 * Reports total received and transmitted bytes for mobile and Wi-Fi interfaces, read from kernel
 * proc files. The constructor first loads /proc/net/dev into latestStats and the xt_qtaguid
 * iface_stat_fmt file into latestBackupStats, both static, and only then sums values;
 * getMobileStats and getWifiStats read those maps, so that order is required. Per interface, a
 * zero in the primary map is replaced by the backup value. The mobile interface list comes once
 * from the hotspot policy, with hardcoded defaults, and its first use runs a check that reports
 * failures to Validation.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.StringTokenizer;

public class TrafficStats {
	
	private static final String TAG = "TrafficStats";
	
	/**
	 * Snapshots taken at construction; both null if the constructor caught an exception, in which
	 * case every getter returns 0.
	 */
	private Stats mobileStats;
	private Stats wifiStats;
	private static final String STATS_POLLING_FILE = "/proc/net/dev";
	private static final String STATS_IFACE_FILE = "/proc/net/xt_qtaguid/iface_stat_fmt";
	
	private static final String WIFI_IFACE_FILE = "/proc/net/wireless";
	
	/**
	 * Wi-Fi candidates in priority order; getWifiStats takes the first one present.
	 */
	private static final String[] WIFI_INTERFACES = new String[] {"wlan0", "eth0", "tiwlan0"};
	/**
	 * Exact names skipped by both loaders, so they never appear in either map.
	 */
	private static final String[] IGNORED_INTERFACES = new String[] {
		"lo", "sit0", "dummy0", "usb0", "usb1", "svnet0", "vip0", "ifb0", "ifb1", 
		"ip6tnl0", "gre0", "tunl0", "ipddp0", "gannet0", "muxtest_net", "tun",
		"p2p0", "m.wlan0"};

	// Default mobile interface names, used when the policy provides none.
	private static final String MOBILE_INTERFACES[] = new String[] {
		"rmnet0", "pdp0", "rmnet_sdio0", "rmnet_usb0", "rmnet_usb1",
		"ccinet0", "ppp0", "vsnet0", "ccmni0", "qmi0", "lte0",
        "rmnet_data0", "rmnet_data6", "rmnet_data7", "wimax0",
        "rmnet1", "rmnet2", "rmnet3", "cdma_rmnet0", "cdma_rmnet4", };

	/**
	 * Policy-provided list, cached after the first lookup that finds one; stays null when the
	 * policy has no "mobile-interfaces" value.
	 */
	private static String MOBILE_INTERFACES_DYNAMIC[] = null;
	/**
	 * Set once the first lookup and its check have run; after that a null dynamic list means the
	 * defaults are used without asking the policy again. Static, so shared by all instances.
	 */
	public static boolean sMobileInterfacesInitialized = false;
	
	/**
	 * Received and transmitted byte counts of an interface.
	 */
	private static class Stats {
		
		long received;
		long transmitted;
		
		Stats(long received, long transmitted) {
			this.received = received;
			this.transmitted = transmitted;
		}
		
		/**
		 * Copy constructor; a null source leaves both counts at 0.
		 */
		Stats(Stats other) {
			if(other != null) {
				this.received = other.received;
				this.transmitted = other.transmitted;
			}
		}
	}
	
	/**
	 * Replaced by each constructor call and shared by all instances; the static helpers below need
	 * them loaded before they run.
	 */
	private static HashMap<String, Stats> latestStats;
	private static HashMap<String, Stats> latestBackupStats;
	
	public static final String DO_PERIODIC_MOBILE_STATS_POLL = "com.ixvirio.hotspot.DO_PERIODIC_MOBILE_STATS_POLL";
	
	public TrafficStats(Context ctx) {
		try {
			latestStats = loadLatestInfo();
			latestBackupStats = loadLatestBackupInfo();
			mobileStats = getMobileStats(ctx);
			wifiStats = getWifiStats(ctx);
		} catch (Exception e) {
			// Any exception from loading, policy lookup or summing leaves both snapshots null, so
			// all four getters report 0.
			Hotspot.hotspotLog("TrafficStats", "Exception while loading latest info: " + e);
			mobileStats = null;
			wifiStats = null;
		}
	}

	public long getMobileRxBytes() {
		// Negative counts are also reported as 0.
		if (mobileStats != null && mobileStats.received >= 0)
				return mobileStats.received;
		else
			return 0;
	}

	public long getMobileTxBytes() {
		if (mobileStats != null && mobileStats.transmitted >= 0)
			return mobileStats.transmitted;
		else
			return 0;
	}

	public long getWifiRxBytes() {
		if (wifiStats != null && wifiStats.received >= 0)
				return wifiStats.received;
		else
			return 0;
	}

	public long getWifiTxBytes() {
		if (wifiStats != null && wifiStats.transmitted >= 0)
			return wifiStats.transmitted;
		else
			return 0;
	}

	private static String[] getMobileInterfaces() {
		String[] ret;
		String commaInterfaces;

		if (MOBILE_INTERFACES_DYNAMIC != null) {
			ret = MOBILE_INTERFACES_DYNAMIC;
		} else if (!sMobileInterfacesInitialized) {	// First time through
			// The policy value is a comma-separated list; for example "rmnet0,rmnet1" becomes two
			// names, matched exactly against the stats keys.
			commaInterfaces = HotspotService.getInstance().getHotspotPolicy().getValueString("mobile-interfaces");
			if (commaInterfaces != null) {
				ret = commaInterfaces.split(",");
				MOBILE_INTERFACES_DYNAMIC = ret;
			} else {
				ret = MOBILE_INTERFACES;
			}
		} else {
			ret = MOBILE_INTERFACES;	// Use statically initialized defaults
		}

		if (!sMobileInterfacesInitialized) {
			// Compares references: ret is the default array exactly when no policy list was used.
			String origin = (MOBILE_INTERFACES == ret ? "(hardcoded): " : "(dynamic): ");

			Hotspot.hotspotLog(TAG, "getMobileInterfaces() list " + origin + Arrays.toString(ret));
			// Runs with both maps already loaded, because the constructor loads them before
			// getMobileStats calls here.
			testMobileInterfaces(ret);
			sMobileInterfacesInitialized = true;
		}

		return ret;
	}

	private static void testMobileInterfaces(String mobileIntf[]) {
		String iface;
		long received;
		long transmitted;
		Stats buf;
		boolean success = false;

		received = 0;
		transmitted = 0;
			
		// Same zero-fallback summing as getMobileStats, used here only to feed the validation
		// counters.
		for (int i = 0; i < mobileIntf.length; i++) {
			iface = mobileIntf[i];
			buf = latestStats.get(iface);
			if (buf != null) {
				success = true;	// We have at least one interface from list present in the stats file
				
				if (buf.received != 0)
					received += buf.received;
				else if (latestBackupStats.containsKey(iface))
					received += latestBackupStats.get(iface).received;

				if (buf.transmitted != 0)
					transmitted += buf.transmitted;
				else if (latestBackupStats.containsKey(iface))
					transmitted += latestBackupStats.get(iface).transmitted;
			}
		}

		// Totals are zero when no listed interface is present or all present ones read zero with
		// no backup; in the absent case both counters below are incremented.
		if ((received == 0) && (transmitted == 0)) {
			Hotspot.hotspotLog(TAG, "testMobileInterfaces(): Interfaces all return zeros!");
			Validation.perform(Validation.Id.MOBILE_INTERFACE_ALL_ZEROS, false);
		}

		if (!success) {
			Hotspot.hotspotLog(TAG, "testMobileInterfaces(): Interface from list all absent from file!");
			Validation.perform(Validation.Id.MOBILE_INTERFACE_NOT_PRESENT, false);
		}
	}

	private static Stats getMobileStats(Context ctx) {
		
		long received = 0;
		long transmitted = 0;
		String iface;
		Stats buf;
		
		final String [] mobileIntf = getMobileInterfaces();
		for(int i = 0; i < mobileIntf.length; i++) {
			iface = mobileIntf[i];
			buf = latestStats.get(iface);
			if(buf != null) {

				// A zero primary count falls back to the backup, separately for rx and tx.
				// Example: rmnet0 with rx 0, tx 500 in /proc/net/dev and rx 900 in the backup adds
				// rx 900, tx 500.
				if (buf.received != 0)
					received += buf.received;
				else if (latestBackupStats.containsKey(iface))
					received += latestBackupStats.get(iface).received;

				if (buf.transmitted != 0)
					transmitted += buf.transmitted;
				else if (latestBackupStats.containsKey(iface))
					transmitted += latestBackupStats.get(iface).transmitted;
			}
		}
			
		// Interfaces missing from latestStats add nothing even when the backup map has them.
		return new Stats(received, transmitted);
	}
	
	private static Stats getWifiStats(Context ctx) {
		
		Stats buf = null;
		// Stops at the first listed interface present in the primary map, so wlan0 wins over eth0.
		for(int i = 0; i < WIFI_INTERFACES.length; i++) {
			buf = latestStats.get(WIFI_INTERFACES[i]);
			if(buf != null) 
				break;
		}
		
		// The primary entry is used only if both counts are nonzero; otherwise the first listed
		// interface in the backup map is returned, possibly null, which makes the Wi-Fi getters
		// report 0.
		if((buf != null) && (buf.transmitted != 0) && (buf.received != 0))
			return buf;
		else {
			Stats backupBuf = null;
			for(int i = 0; i < WIFI_INTERFACES.length; i++) {
				backupBuf = latestBackupStats.get(WIFI_INTERFACES[i]);
				if(backupBuf != null)
					break;
			}
			return backupBuf;
		}
	}
	
	private static HashMap<String, Stats> loadLatestBackupInfo() {
				
		ArrayList<String> pollResults = new ArrayList<String>();
		
		FileInputStream fi = null;
		BufferedReader br = null;
		try {
			fi = new FileInputStream(STATS_IFACE_FILE);
			br = new BufferedReader(new InputStreamReader(fi));
			
			String inputLine;
			while ((inputLine = br.readLine()) != null) {
				pollResults.add(inputLine);
			}					
		} catch (IOException e) {
			Hotspot.hotspotLog(TAG, "Exception in loadLatestBackupInfo while reading command results: " + e);
		} finally {
			if (br != null) {
				try {
					br.close();		
				} catch (IOException e) {
				}
			}
			if (fi != null) {
				try  {
					fi.close();
				} catch (IOException e) {
				}
			}
		}
		
		HashMap<String, Stats> hash = new HashMap<String, Stats>();
		try {
			for(String result : pollResults) {
				// Fields are name, rx bytes, one skipped field, tx bytes, one skipped field. A
				// line with too few tokens throws here, and the outer catch then ends parsing of
				// the remaining lines.
				StringTokenizer st = new StringTokenizer(result.trim(), " ");
				String ifname = st.nextToken();
				String total_skb_rx_bytes = st.nextToken();
				st.nextToken();
				String total_skb_tx_bytes = st.nextToken();
				st.nextToken();	
				
				
				if(!ignoreInterface(ifname)) {
					try {
						// A non-numeric line, such as a header, is dropped by the
						// NumberFormatException catch without stopping the loop.
						long rx = Long.valueOf(total_skb_rx_bytes);
						long tx = Long.valueOf(total_skb_tx_bytes);
						
						// Only entries with both counts positive are kept, so a backup value is
						// never 0.
						if ((tx > 0) && (rx > 0)) {
							hash.put(ifname, new Stats(rx, tx));
							Hotspot.hotspotLog("TrafficStats", Log.INFO,
											"rx=" + rx + " tx=" + tx);
						}
					} catch (NumberFormatException e) {}
				}
			}
		}
		catch(Exception ex) {
			Hotspot.hotspotLog(TAG, "oops");
			Hotspot.hotspotLogStackTrace(TAG, ex);
		}
				
		return hash;
	}
	
	/*
	 * Reads per-interface received and transmitted byte counts from /proc/net/dev.
	 */
	private static HashMap<String, Stats> loadLatestInfo() {
				
		ArrayList<String> pollResults = new ArrayList<String>();
		
		FileInputStream fi = null;
		BufferedReader br = null;
		try {
			fi = new FileInputStream(STATS_POLLING_FILE);
			br = new BufferedReader(new InputStreamReader(fi));
			
			String inputLine;
			while ((inputLine = br.readLine()) != null) {
				pollResults.add(inputLine);
			}					
		} catch (IOException e) {
			Hotspot.hotspotLog(TAG, "Exception in loadLatestInfo while reading command results: " + e);
		} finally {
			if (br != null) {
				try {
					br.close();		
				} catch (IOException e) {
				}
			}
			if (fi != null) {
				try  {
					fi.close();
				} catch (IOException e) {
				}
			}
		}
		
		HashMap<String, Stats> hash = new HashMap<String, Stats>();
		for(String result : pollResults) {
			// Lines are split on ':'; only those with exactly two parts, the name and the
			// counters, are parsed.
			StringTokenizer st = new StringTokenizer(result.trim(), ":");
			if(st.countTokens() == 2) {
				String ifaceName = st.nextToken().trim();
				if(!ignoreInterface(ifaceName)) {
					String tkn = st.nextToken().trim();
					char [] val = tkn.toCharArray();
					int idx = 0;
					int stidx = idx;
					
					//First token is received bytes
					while(val[idx] != ' ') idx++;
					long rx = 0L;
					try {
						rx = Long.parseLong(new String(val,stidx, idx));
					}
					catch(NumberFormatException e) {}
					
					//Next 8 tokens to be skipped
					int ctr = 0;
					// Each pass skips spaces and marks one field; after eight passes stidx..idx
					// bounds field 8 counted from zero, which in the /proc/net/dev layout is
					// transmitted bytes.
					while(ctr < 8) {
						while(val[idx] == ' ') idx++;
						ctr++;
						stidx = idx;
						while(val[idx] != ' ') idx++;
					}
					
					//Next token to be processed is transmitted
					long tx = 0L;
					try {
						tx = Long.parseLong(new String(val,stidx, idx-stidx));
					}
					catch(NumberFormatException e) {}
					
					// Unparseable numbers are stored as 0, which makes the summing methods fall
					// back to the backup value.
					hash.put(ifaceName, new Stats(rx,tx));
				}
			}
		}
				
		return hash;
	}
	
	/**
	 * Returns the name before the colon on the first two-part line of /proc/net/wireless, or null
	 * when none is found or the file cannot be read.
	 */
	private static String getWifiIfaceName() {
		
		ArrayList<String> pollResults = new ArrayList<String>();
		
		FileInputStream fi = null;
		BufferedReader br = null;
		try {
			fi = new FileInputStream(WIFI_IFACE_FILE);
			br = new BufferedReader(new InputStreamReader(fi));
			
			String inputLine;
			while ((inputLine = br.readLine()) != null) {
				pollResults.add(inputLine);
			}					
		} catch (IOException e) {
		} finally {
			if (br != null) {
				try {
					br.close();		
				} catch (IOException e) {
				}
			}
			if (fi != null) {
				try  {
					fi.close();
				} catch (IOException e) {
				}
			}
		}
		
		String ifname = null;
		for(String result : pollResults) {
			StringTokenizer st = new StringTokenizer(result.trim(), ":");
			if(st.countTokens() == 2) {
				ifname = st.nextToken().trim();
				break;
			}
		}
		
		return ifname;
	}
	
	/**
	 * Exact, case-sensitive match, so a name like "tun0" is not caught by the "tun" entry.
	 */
	private static boolean ignoreInterface(String ifacename) {
		for(int i = 0; i < IGNORED_INTERFACES.length; i++) {
			if(IGNORED_INTERFACES[i].equals(ifacename)) return true;
		}
		return false;
	}
	
	/**
	 * Checks the fixed Wi-Fi list first and reads /proc/net/wireless only on a miss.
	 */
	private static boolean isWifiInterface(String ifacename) {
		for(int i = 0; i < WIFI_INTERFACES.length; i++) {
			if(WIFI_INTERFACES[i].equals(ifacename)) return true;
		}
		
		String wifiIfaceName = getWifiIfaceName();
		if(wifiIfaceName != null && wifiIfaceName.equals(ifacename))
			return true;
		else
			return false;
	}
}
