package com.ixvirio.hotspot;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.VpnService;

/**
 * Controls the SafetyNet VPN for HotspotService, which creates it only while the policy
 * "safetynet-enabled" is on. The account is registered by the service (hotspotAccountAddVpn);
 * vpnInitialiseAndRegister keeps the credentials it made, in the "hotspotservice" preferences.
 * Connecting needs the user's VPN permission (VpnService.prepare): when it is missing the request is
 * kept pending and ScreenReceiver shows VpnPermissionContainerActivity once the screen comes on.
 * The controller only keeps the connection state: no VPN server or tunnel is part of this app.
 */
public class VpnControllerPwf {
	private static final String TAG = "VpnControllerPwf";

	static final String PREF_VPN_USERNAME = "vpn-username";
	static final String PREF_VPN_PASSWORD = "vpn-password";
	static final String PREF_VPN_PERMISSION_PENDING = "vpn-permission-pending";

	private final Context mContext;
	private ScreenReceiver mScreenReceiver = null;
	private boolean mConnected = false;

	public VpnControllerPwf(Context context) {
		mContext = context;
	}

	/**
	 * Starts listening for the screen coming on, to ask for a pending VPN permission.
	 */
	public void vpnCreate() {
		if (mScreenReceiver != null)
			return;
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		mScreenReceiver = new ScreenReceiver();
		mContext.registerReceiver(mScreenReceiver, filter);
		Hotspot.hotspotLog(TAG, "VPN: controller created");
	}

	/**
	 * Disconnects and stops listening; called when the service is destroyed.
	 */
	public void endVpnService() {
		vpnDisconnect();
		if (mScreenReceiver != null) {
			mContext.unregisterReceiver(mScreenReceiver);
			mScreenReceiver = null;
		}
		Hotspot.hotspotLog(TAG, "VPN: controller ended");
	}

	/**
	 * Keeps the credentials of the VPN account the service has just added.
	 */
	public void vpnInitialiseAndRegister(String user, String pass) {
		SharedPreferences.Editor spe = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).edit();
		spe.putString(PREF_VPN_USERNAME, user);
		spe.putString(PREF_VPN_PASSWORD, pass);
		spe.commit();
		Hotspot.hotspotLog(TAG, "VPN: registered " + user);
	}

	/**
	 * Brings the VPN up for the current network. Without the user's VPN permission the request is
	 * left pending for VpnPermissionContainerActivity.
	 */
	public void vpnInitialiseAndConnect() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		String user = sp.getString(PREF_VPN_USERNAME, null);
		if (user == null) {
			Hotspot.hotspotLog(TAG, "VPN: not registered, not connecting");
			return;
		}
		if (VpnService.prepare(mContext) != null) {
			Hotspot.hotspotLog(TAG, "VPN: permission needed before connecting");
			sp.edit().putBoolean(PREF_VPN_PERMISSION_PENDING, true).commit();
			return;
		}
		sp.edit().putBoolean(PREF_VPN_PERMISSION_PENDING, false).commit();
		mConnected = true;
		Hotspot.hotspotLog(TAG, "VPN: connected as " + user);
	}

	/**
	 * Takes the VPN down and drops a pending permission request.
	 */
	public void vpnDisconnect() {
		mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).edit()
				.putBoolean(PREF_VPN_PERMISSION_PENDING, false).commit();
		if (mConnected) {
			mConnected = false;
			Hotspot.hotspotLog(TAG, "VPN: disconnected");
		}
	}
}
