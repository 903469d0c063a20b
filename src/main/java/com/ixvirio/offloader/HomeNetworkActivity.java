package com.ixvirio.offloader;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixvirio.hotspot.HND;
import com.ixvirio.hotspot.HotspotOftSeenStore;
import com.ixvirio.hotspot.HotspotUtil;
import com.ixvirio.offloader.standardDialogs.hnd.HNDDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The home network wizard (the class that home_network_activity_class names): lists the secured
 * Wi-Fi networks in range and runs the home network dialog for the one tapped.
 */
public class HomeNetworkActivity extends ListActivity {

	/** The strongest access point of each secured network in range, by name. */
	private final List<ScanResult> networks = new ArrayList<ScanResult>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_network);
	}

	@Override
	public void onResume() {
		super.onResume();
		LinkedHashMap<String, ScanResult> strongest = new LinkedHashMap<String, ScanResult>();
		List<ScanResult> results = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getScanResults();
		if (results != null) {
			for (ScanResult r : results) {
				ScanResult known = strongest.get(r.SSID);
				if (r.SSID != null && r.SSID.length() != 0 && HND.securityLevel(r.capabilities) != 0
						&& (known == null || r.level > known.level)) {
					strongest.put(r.SSID, r);
				}
			}
		}
		networks.clear();
		networks.addAll(strongest.values());
		ArrayList<String> names = new ArrayList<String>(strongest.keySet());
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ScanResult r = networks.get(position);
		String hexSsid = HotspotUtil.hexString(r.SSID);
		// The password dialog reads the network's security from the store, as for a detected one.
		HotspotOftSeenStore store = new HotspotOftSeenStore(this);
		try {
			if (store.dbOpen()) {
				store.setSecurity(hexSsid, r.BSSID, HND.securityLevel(r.capabilities));
			}
		} finally {
			store.dbClose();
		}
		HNDDialog.createDialog(this, new Intent().putExtra("ssid", hexSsid).putExtra("bssid", r.BSSID));
	}
}
