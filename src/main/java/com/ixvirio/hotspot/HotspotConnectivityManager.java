package com.ixvirio.hotspot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Connectivity state for the service thread: the last Wi-Fi radio state reported to the service
 * (with a flag raised when it changes) and the state of the active network.
 */
public class HotspotConnectivityManager {

    private static final HotspotConnectivityManager sInstance = new HotspotConnectivityManager();

    /** Set when setWiFiState records a new state; the service thread clears it when it acts. */
    public final AtomicBoolean wifiStateChanged = new AtomicBoolean(false);

    private volatile int mWifiState = WifiManager.WIFI_STATE_UNKNOWN;

    private HotspotConnectivityManager() {
    }

    public static HotspotConnectivityManager getInstance() {
        return sInstance;
    }

    /** Records a WifiManager.WIFI_STATE_* value and flags the change. */
    public void setWiFiState(int state) {
        if (state != mWifiState) {
            mWifiState = state;
            wifiStateChanged.set(true);
        }
    }

    public int getWifiState() {
        return mWifiState;
    }

    /** The active network, or null when there is none. */
    private NetworkInfo activeNetwork() {
        Context context = HotspotService.getInstance().getContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** ConnectivityManager.TYPE_* of the active network, or -1 when there is none. */
    public int getType() {
        NetworkInfo info = activeNetwork();
        return (info == null) ? -1 : info.getType();
    }

    /** State of the active network; DISCONNECTED when there is none. */
    public NetworkInfo.State getState() {
        NetworkInfo info = activeNetwork();
        return (info == null) ? NetworkInfo.State.DISCONNECTED : info.getState();
    }

    public String getInfoAsString() {
        return String.valueOf(activeNetwork());
    }
}
