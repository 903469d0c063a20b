package com.ixvirio.hotspot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

/**
 * Invisible activity that asks the user for VPN permission (the system's VpnService.prepare
 * dialog). ScreenReceiver starts it when doDisplay says a connection is waiting for it; once the
 * user agrees the VPN controller connects again.
 */
public class VpnPermissionContainerActivity extends Activity {
	private static final String TAG = "VpnPermissionContainerActivity";
	private static final int REQUEST_VPN_PERMISSION = 1;

	/**
	 * @return true if a VPN connection is waiting for a permission the user has not given yet
	 */
	public static boolean doDisplay(Context context) {
		return context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE)
				.getBoolean(VpnControllerPwf.PREF_VPN_PERMISSION_PENDING, false)
				&& VpnService.prepare(context) != null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = VpnService.prepare(this);
		if (i != null)
			startActivityForResult(i, REQUEST_VPN_PERMISSION);
		else
			permissionAnswered(RESULT_OK);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_VPN_PERMISSION)
			permissionAnswered(resultCode);
	}

	private void permissionAnswered(int resultCode) {
		// Answered either way: the user is asked again only on the next connection attempt.
		getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).edit()
				.putBoolean(VpnControllerPwf.PREF_VPN_PERMISSION_PENDING, false).commit();
		Hotspot.hotspotLog(TAG, "VPN permission " + (resultCode == RESULT_OK ? "granted" : "refused"));
		if (resultCode == RESULT_OK) {
			HotspotService service = HotspotService.getInstance();
			if (service != null && service.getVpnPwfController() != null)
				service.getVpnPwfController().vpnInitialiseAndConnect();
		}
		finish();
	}
}
