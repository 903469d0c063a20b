package com.ixvirio.hotspot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

/**
 * The access points seen by the Wi-Fi scans, with their blacklisting.
 * A new ScanList is made for every use, so all data lives outside the instance: the entries, the
 * inserted network and the marks in static memory, the blacklist in the "hotspotservice"
 * preferences (so it outlasts the process; the service clears it on boot).
 * An entry becomes active after "scan-list-hysteresis-valid-limit" consecutive scans have seen it,
 * and is dropped after "scan-list-hysteresis-missed-limit" consecutive scans have missed it.
 */
public class ScanList {
    private static final String TAG = "ScanList";
    private static final String PREFS = "hotspotservice";
    private static final String BLACKLIST_KEY = "scanlist-blacklist";
    /** How long setBlacklisted keeps an access point blacklisted. */
    private static final long BLACKLIST_PERIOD = 60 * 60 * 1000L;
    private static final long PERMANENT = -1;
    private static final String SCANLIST_UPDATED = "com.ixvirio.curator.Action.SCANLIST_UPDATED";

    private static final Object sLock = new Object();
    /** Entries keyed by lower-case hex SSID and normalised BSSID. */
    private static final LinkedHashMap<String, ScanEntry> sEntries = new LinkedHashMap<String, ScanEntry>();
    private static SSID sInserted = null;

    private final HotspotService mService;

    /** A stored blacklisting: SSID (hex), BSSID (normalised, null for every BSSID) and expiry. */
    private static class Blacklisted {
        String hex;
        String bssid;
        long until;

        Blacklisted(String hex, String bssid, long until) {
            this.hex = hex;
            this.bssid = bssid;
            this.until = until;
        }
    }

    public ScanList(HotspotService service) {
        mService = service;
    }

    /* ---------------- entries ---------------- */

    /** @return the entry for the SSID and its BSSID (the strongest one when it has none), or null */
    public ScanEntry entry(SSID ssid) {
        return entry(ssid, ssid.getBssid());
    }

    /** @return the entry for the SSID and BSSID (the strongest one when bssid is null), or null */
    public ScanEntry entry(SSID ssid, String bssid) {
        String b = normBssid(bssid);
        ScanEntry found = null;
        synchronized (sLock) {
            for (ScanEntry e : sEntries.values()) {
                if (ssid.equals(e.ssid) && (b == null || b.equals(normBssid(e.bssid)))
                        && (found == null || e.rssi > found.rssi)) {
                    found = e;
                }
            }
        }
        return found;
    }

    /** @return the active entries, strongest first */
    public ArrayList<ScanEntry> getActive() {
        ArrayList<ScanEntry> active = new ArrayList<ScanEntry>();
        synchronized (sLock) {
            for (ScanEntry e : sEntries.values()) {
                if (e.mValid) {
                    active.add(e);
                }
            }
        }
        Collections.sort(active, new Comparator<ScanEntry>() {
            public int compare(ScanEntry a, ScanEntry b) {
                return b.rssi - a.rssi;
            }
        });
        return active;
    }

    public boolean isInScanList(SSID ssid) {
        return entry(ssid) != null;
    }

    /**
     * Merges a scan into the list and tells the screens (SCANLIST_UPDATED). Results without a
     * name (hidden networks) are left out.
     */
    public void update(List<ScanResult> results) {
        HotspotPolicy policy = mService.getHotspotPolicy();
        int validLimit = limit(policy, "scan-list-hysteresis-valid-limit");
        int missedLimit = limit(policy, "scan-list-hysteresis-missed-limit");
        long now = System.currentTimeMillis();
        ArrayList<ScanEntry> added = new ArrayList<ScanEntry>();

        synchronized (sLock) {
            HashSet<String> seen = new HashSet<String>();
            for (ScanResult r : results) {
                if (r.SSID == null || r.SSID.length() == 0 || r.BSSID == null) {
                    continue;
                }
                String hex = HotspotUtil.hexString(r.SSID);
                String bssid = r.BSSID;
                String key = key(hex, bssid);
                if (!seen.add(key)) {
                    continue;
                }
                boolean secure = HotspotRadioControl.hasSecureCapabilities(r.capabilities);
                ScanEntry e = sEntries.get(key);
                if (e == null) {
                    e = new ScanEntry(mService, new SSID(hex, bssid, secure), bssid, now);
                    sEntries.put(key, e);
                    added.add(e);
                }
                e.ssid.setSecurity(secure);
                e.rssi = r.level;
                e.capabilities = r.capabilities;
                e.timestamp = now;
                e.mSeen++;
                e.mMissed = 0;
                if (e.mSeen >= validLimit) {
                    e.mValid = true;
                }
            }
            Iterator<ScanEntry> it = sEntries.values().iterator();
            while (it.hasNext()) {
                ScanEntry e = it.next();
                if (!seen.contains(key(e.ssid.getString(), e.bssid))) {
                    e.mMissed++;
                    if (!e.mValid) {
                        e.mSeen = 0;
                    }
                    if (e.mMissed >= missedLimit) {
                        it.remove();
                    }
                }
            }
        }
        updateFlags(added);

        Intent i = new Intent(SCANLIST_UPDATED);
        i.setPackage(mService.getPackageName());
        mService.sendBroadcast(i);
    }

    /** Empties the list of access points (not the blacklist). */
    public void clear() {
        synchronized (sLock) {
            sEntries.clear();
        }
    }

    /** Rereads for every entry whether it is in the profile database. */
    public void updateManagedFlags() {
        ArrayList<ScanEntry> all;
        synchronized (sLock) {
            all = new ArrayList<ScanEntry>(sEntries.values());
        }
        updateFlags(all);
    }

    /** Sets managed (profile database) and preferred (configured network) for the entries. */
    private void updateFlags(List<ScanEntry> entries) {
        if (entries.isEmpty()) {
            return;
        }
        HashSet<String> configured = new HashSet<String>();
        WiFiManager wm = mService.getWiFiManager();
        List<WifiConfiguration> nets = (wm != null) ? wm.getConfiguredNetworks() : null;
        if (nets != null) {
            for (WifiConfiguration cfg : nets) {
                if (cfg != null && cfg.SSID != null) {
                    configured.add(HotspotUtil.hexSSID(cfg.SSID).toLowerCase(Locale.US));
                }
            }
        }
        for (ScanEntry e : entries) {
            boolean managed = false;
            try {
                managed = mService.isInProfileDb(e.ssid);
            } catch (SecurityUnknownException ex) {
                Hotspot.hotspotLog(TAG, "Unknown security for " + e.ssid);
            }
            e.managed = managed;
            e.mPreferred = e.mPreferred || configured.contains(e.ssid.getString().toLowerCase(Locale.US));
        }
    }

    /* ---------------- marks ---------------- */

    /**
     * Remembers the network the app added for a connection. Unknown security is taken from the
     * scan entry, else open.
     */
    public void markInserted(SSID ssid) {
        Boolean secure = ssid.secure();
        if (secure == null) {
            ScanEntry e = entry(ssid);
            secure = (e != null && e.capabilities != null
                    && HotspotRadioControl.hasSecureCapabilities(e.capabilities));
        }
        synchronized (sLock) {
            sInserted = new SSID(ssid.getString(), ssid.getBssid(), secure);
        }
    }

    /** @return the network the app inserted, with its security, or null */
    public SSID insertedSsid() {
        synchronized (sLock) {
            return sInserted;
        }
    }

    public void clearInserted() {
        synchronized (sLock) {
            sInserted = null;
        }
    }

    /** Marks the access point as one whose login went through a portal. */
    public void setPortal(SSID ssid, String bssid) {
        ScanEntry e = entry(ssid, bssid);
        if (e != null) {
            e.mPortal = true;
        }
    }

    /** Records a connection to the access point; it is then in the preferred network list. */
    public void setLastConnect(SSID ssid, String bssid) {
        ScanEntry e = entry(ssid, bssid);
        if (e != null) {
            e.mLastConnect = System.currentTimeMillis();
            e.mPreferred = true;
        }
    }

    /* ---------------- blacklist ---------------- */

    /**
     * Blacklists the access point (every BSSID of the SSID when bssid is null) for
     * BLACKLIST_PERIOD. A permanent blacklisting stays permanent.
     */
    public void setBlacklisted(SSID ssid, String bssid) {
        putBlacklisted(ssid, bssid, System.currentTimeMillis() + BLACKLIST_PERIOD);
    }

    public void setBlacklistedPermanently(SSID ssid, String bssid) {
        putBlacklisted(ssid, bssid, PERMANENT);
    }

    /** @return true while the access point is blacklisted, for a time or permanently */
    public boolean isBlacklisted(SSID ssid, String bssid) {
        return blacklistedUntil(ssid, bssid) != 0;
    }

    public boolean isPermanentlyBlacklisted(SSID ssid, String bssid) {
        return blacklistedUntil(ssid, bssid) == PERMANENT;
    }

    /**
     * @return -1 when permanently blacklisted, else the latest expiry in ms, or 0 when not
     *         blacklisted. A null bssid matches every BSSID of the SSID.
     */
    long blacklistedUntil(SSID ssid, String bssid) {
        long now = System.currentTimeMillis();
        long until = 0;
        synchronized (sLock) {
            for (Blacklisted b : loadBlacklist()) {
                if (matches(b, ssid, bssid)) {
                    if (b.until == PERMANENT) {
                        return PERMANENT;
                    }
                    if (b.until > now && b.until > until) {
                        until = b.until;
                    }
                }
            }
        }
        return until;
    }

    /** Clears the whole blacklist, permanent entries included. @return true if anything was cleared */
    public boolean clearBlacklist() {
        return clearBlacklist(true);
    }

    /**
     * @param includePermanent whether the permanent entries go too
     * @return true if anything was cleared
     */
    public boolean clearBlacklist(boolean includePermanent) {
        boolean cleared = false;
        synchronized (sLock) {
            ArrayList<Blacklisted> list = loadBlacklist();
            Iterator<Blacklisted> it = list.iterator();
            while (it.hasNext()) {
                Blacklisted b = it.next();
                if (includePermanent || b.until != PERMANENT) {
                    it.remove();
                    cleared = true;
                }
            }
            saveBlacklist(list);
        }
        Hotspot.hotspotLog(TAG, "clearBlacklist(" + includePermanent + "): " + cleared);
        return cleared;
    }

    /** Removes the blacklisting of the access point, permanent or not (all BSSIDs when bssid is null). */
    public void clearBlacklist(SSID ssid, String bssid) {
        synchronized (sLock) {
            ArrayList<Blacklisted> list = loadBlacklist();
            Iterator<Blacklisted> it = list.iterator();
            while (it.hasNext()) {
                if (matches(it.next(), ssid, bssid)) {
                    it.remove();
                }
            }
            saveBlacklist(list);
        }
    }

    public void clearExpiredBlacklisting() {
        long now = System.currentTimeMillis();
        synchronized (sLock) {
            ArrayList<Blacklisted> list = loadBlacklist();
            Iterator<Blacklisted> it = list.iterator();
            while (it.hasNext()) {
                Blacklisted b = it.next();
                if (b.until != PERMANENT && b.until <= now) {
                    it.remove();
                }
            }
            saveBlacklist(list);
        }
    }

    /**
     * @return the blacklistings in force, each with "ssid" (hex), "bssid" (empty for every BSSID)
     *         and "time" (expiry in ms, -1 for permanent); null when there are none
     */
    public ArrayList<HashMap<String, String>> blacklistedEntries() {
        long now = System.currentTimeMillis();
        ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
        synchronized (sLock) {
            for (Blacklisted b : loadBlacklist()) {
                if (b.until == PERMANENT || b.until > now) {
                    HashMap<String, String> m = new HashMap<String, String>();
                    m.put("ssid", b.hex);
                    m.put("bssid", b.bssid == null ? "" : b.bssid);
                    m.put("time", Long.toString(b.until));
                    result.add(m);
                }
            }
        }
        return result.isEmpty() ? null : result;
    }

    private void putBlacklisted(SSID ssid, String bssid, long until) {
        String b = normBssid(bssid);
        synchronized (sLock) {
            ArrayList<Blacklisted> list = loadBlacklist();
            Blacklisted found = null;
            for (Blacklisted x : list) {
                if (x.hex.equalsIgnoreCase(ssid.getString())
                        && (b == null ? x.bssid == null : b.equals(x.bssid))) {
                    found = x;
                }
            }
            if (found == null) {
                list.add(new Blacklisted(ssid.getString(), b, until));
            } else if (found.until != PERMANENT) {
                found.until = until;
            }
            saveBlacklist(list);
        }
        Hotspot.hotspotLog(TAG, "blacklisted " + ssid + "/" + bssid + " until " + until);
    }

    /** A null bssid on either side matches every BSSID of the SSID. */
    private static boolean matches(Blacklisted b, SSID ssid, String bssid) {
        String n = normBssid(bssid);
        return b.hex.equalsIgnoreCase(ssid.getString())
                && (n == null || b.bssid == null || b.bssid.equals(n));
    }

    /** Stored as "hex,bssid,until" items joined by ';' (an empty bssid means every BSSID). */
    private ArrayList<Blacklisted> loadBlacklist() {
        ArrayList<Blacklisted> list = new ArrayList<Blacklisted>();
        String s = prefs().getString(BLACKLIST_KEY, "");
        for (String item : s.split(";")) {
            String[] f = item.split(",", -1);
            if (f.length == 3) {
                list.add(new Blacklisted(f[0], f[1].length() == 0 ? null : f[1], Long.parseLong(f[2])));
            }
        }
        return list;
    }

    private void saveBlacklist(ArrayList<Blacklisted> list) {
        StringBuilder sb = new StringBuilder();
        for (Blacklisted b : list) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(b.hex).append(',').append(b.bssid == null ? "" : b.bssid).append(',').append(b.until);
        }
        prefs().edit().putString(BLACKLIST_KEY, sb.toString()).commit();
    }

    private SharedPreferences prefs() {
        return mService.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String normBssid(String bssid) {
        return (bssid == null) ? null : bssid.replace(":", "").toLowerCase(Locale.US);
    }

    private static String key(String hex, String bssid) {
        return (hex == null ? "" : hex.toLowerCase(Locale.US)) + "/" + normBssid(bssid);
    }

    /** A hysteresis limit from the policy; at least 1. */
    private static int limit(HotspotPolicy policy, String key) {
        Integer v = (policy != null) ? policy.getValueInteger(key) : null;
        return (v == null || v < 1) ? 1 : v;
    }
}
