package com.ixvirio.hotspot;

import java.util.List;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;

/**
 * The Wi-Fi operations the service uses. HotspotRadioControl.selectWiFiManager gives the
 * implementation (AndroidWiFiManager).
 */
public interface WiFiManager {
    List<WifiConfiguration> getConfiguredNetworks();

    WifiInfo getConnectionInfo();

    List<ScanResult> getScanResults();

    /** @return the new network id, or -1 on failure */
    int addNetwork(WifiConfiguration config);

    /** @return 0 on success, -1 on failure */
    int enableNetwork(int netId, boolean disableOthers);

    /** @return 0 on success, -1 on failure */
    int removeNetwork(int netId);

    boolean setWifiEnabled(boolean enabled);

    boolean isWifiEnabled();

    /** @return true while the device is a Wi-Fi hotspot (tethering) */
    boolean isWifiApEnabled();

    boolean startScan();

    boolean reconnect();

    /** Releases the platform service; the object is not used afterwards. */
    void terminate();
}
