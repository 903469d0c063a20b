/*
 * Hands each WiFiManager call to the system WifiManager taken from the application context.
 * enableNetwork and removeNetwork turn the platform's boolean into 0 for success and -1 for
 * failure, and the hidden access-point query goes through reflection.
 */
package com.ixvirio.hotspot;

import java.lang.reflect.Method;
import java.util.List;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * WiFiManager over android.net.wifi.WifiManager.
 */
public class AndroidWiFiManager implements WiFiManager {
    private static final String TAG = "AndroidWiFiManager";

    private WifiManager mWm;

    public AndroidWiFiManager(Context context) {
        mWm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public List<WifiConfiguration> getConfiguredNetworks() {
        return mWm.getConfiguredNetworks();
    }

    public WifiInfo getConnectionInfo() {
        return mWm.getConnectionInfo();
    }

    public List<ScanResult> getScanResults() {
        return mWm.getScanResults();
    }

    public int addNetwork(WifiConfiguration config) {
        // Passes the platform result through: the new network id, or -1 when the configuration is
        // rejected.
        return mWm.addNetwork(config);
    }

    public int enableNetwork(int netId, boolean disableOthers) {
        return mWm.enableNetwork(netId, disableOthers) ? 0 : -1;
    }

    public int removeNetwork(int netId) {
        return mWm.removeNetwork(netId) ? 0 : -1;
    }

    public boolean setWifiEnabled(boolean enabled) {
        return mWm.setWifiEnabled(enabled);
    }

    public boolean isWifiEnabled() {
        return mWm.isWifiEnabled();
    }

    /**
     * WifiManager.isWifiApEnabled is hidden, so it is called by reflection; false when it is
     * missing or fails.
     */
    public boolean isWifiApEnabled() {
        try {
            Method m = WifiManager.class.getMethod("isWifiApEnabled", new Class[0]);
            // A null result would fail the unboxing here, and that exception lands in the catch
            // too.
            return ((Boolean) m.invoke(mWm, new Object[0])).booleanValue();
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "isWifiApEnabled unavailable: " + e);
            return false;
        }
    }

    public boolean startScan() {
        return mWm.startScan();
    }

    public boolean reconnect() {
        return mWm.reconnect();
    }

    public void terminate() {
        // Every other method dereferences mWm, so after this any further call throws
        // NullPointerException.
        mWm = null;
    }
}
