/*
 * Listens for connectivity broadcasts and, when the reported network is DISCONNECTED, starts
 * DataboosterService with a dump-traffic-stats intent tagged with that network's kind.
 */
package com.ixvirio.meter.controller.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.ixvirio.meter.controller.DBLogger;
import com.ixvirio.meter.controller.models.TrafficStatsCollector.NetworkType;
import com.ixvirio.meter.controller.services.DataboosterService;

public class StateChangedReceiver extends BroadcastReceiver {
	private static final DBLogger L = DBLogger.getLogger(StateChangedReceiver.class.getSimpleName());

	@Override
	public void onReceive(Context c, Intent i) {
		try {
			String action = i.getAction();
			if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				L.d("received" + ConnectivityManager.CONNECTIVITY_ACTION);
				// The extra may be absent, which is why the state is read only after the null
				// check.
				NetworkInfo ni = (NetworkInfo) i.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

				if (ni != null) {
					L.d("network state = " + ni.getState().name());
					if (ni.getState().equals(NetworkInfo.State.DISCONNECTED)) {
						Intent ti = new Intent(DataboosterService.ACTION_DUMP_TRAFFIC_STATS, null, c, DataboosterService.class);
						// Wi-Fi and WiMAX both count as WIFI; every other connectivity type, such
						// as a cellular one, is reported as MOBILE.
						NetworkType type = ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_WIMAX ? NetworkType.WIFI
								: NetworkType.MOBILE;
						ti.putExtra(DataboosterService.EXTRA_NETWORK_TYPE, type);
						c.startService(ti);
					}
				}
			}
		} catch (Throwable t) {
			// Any Throwable from the block above is only logged, so a malformed broadcast or a
			// failed service start never escapes onReceive.
			Log.d("com.ixvirio.meter.controller.receivers.StateChangedReceiver", "StateChangedReceiver Error", t);
		}
	}
}
