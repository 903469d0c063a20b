package com.ixvirio.hotspot;

/**
 * One access point of the scan list (see ScanList). The public fields hold the latest scan values.
 */
public class ScanEntry {
    /** The network name; its security follows the capabilities. */
    public SSID ssid;
    /** BSSID without colons. */
    public String bssid;
    /** Signal level in dBm. */
    public int rssi;
    /** The scan result's capability string, e.g. "[WPA2-PSK-CCMP][ESS]". */
    public String capabilities;
    /** In the profile database (set by ScanList.updateManagedFlags). */
    public boolean managed;
    /** Time of the last scan that saw this entry, in ms. */
    public long timestamp;

    private final HotspotService mService;
    private final long mFirstSeen;
    boolean mPortal = false;
    boolean mPreferred = false;
    long mLastConnect = 0;

    /** Hysteresis state kept by ScanList: consecutive scans seen and missed. */
    int mSeen = 0;
    int mMissed = 0;
    boolean mValid = false;

    ScanEntry(HotspotService service, SSID ssid, String bssid, long now) {
        mService = service;
        this.ssid = ssid;
        this.bssid = bssid;
        mFirstSeen = now;
        timestamp = now;
    }

    public boolean isManaged() {
        return managed;
    }

    /**
     * @throws SecurityUnknownException when the entry has no capability string
     */
    public boolean isSecure() throws SecurityUnknownException {
        if (capabilities == null) {
            throw new SecurityUnknownException();
        }
        return HotspotRadioControl.hasSecureCapabilities(capabilities);
    }

    /** @return true once a login on this access point went through a portal */
    public boolean isPortal() {
        return mPortal;
    }

    /** @return true when the network is in the device's preferred (configured) network list */
    public boolean isPreferred() {
        return mPreferred;
    }

    /** @return when the entry was first seen, in ms */
    public long getFirstSeen() {
        return mFirstSeen;
    }

    /** @return the blacklist expiry in ms, 0 when not blacklisted, -1 when permanent */
    public long getBlacklistedUntil() {
        return new ScanList(mService).blacklistedUntil(ssid, bssid);
    }
}
