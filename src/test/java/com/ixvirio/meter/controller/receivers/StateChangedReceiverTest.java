/*
 * Sends connectivity broadcasts and checks which start request the app's receivers make for
 * DataboosterService: a disconnect asks it to dump traffic stats, tagged with that network's type,
 * and a connect asks for nothing.
 */
package com.ixvirio.meter.controller.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.ixvirio.meter.controller.models.TrafficStatsCollector.NetworkType;
import com.ixvirio.meter.controller.services.DataboosterService;

@RunWith(RobolectricTestRunner.class)
public class StateChangedReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private Intent started(DetailedState state, int type) {
		NetworkInfo ni = ShadowNetworkInfo.newInstance(state, type, 0, true, state == DetailedState.CONNECTED
				? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ni));
		// Idling delivers the broadcast, so the start requests are queued before they are read
		// below.
		shadowOf(Looper.getMainLooper()).idle();
		// the engine's receiver starts its own service on the same broadcast
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(DataboosterService.class.getName()))
				return i;
		// Null means no queued start named DataboosterService; starts for other services are
		// skipped on the way.
		return null;
	}

	@Test
	public void aDisconnectStartsTheMeterServiceByNameForThatNetwork() {
		Intent wifi = started(DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI);
		// Action and extra are the service's own constants, so the test follows any change to
		// their values.
		assertEquals(DataboosterService.ACTION_DUMP_TRAFFIC_STATS, wifi.getAction());
		assertEquals(NetworkType.WIFI, wifi.getSerializableExtra(DataboosterService.EXTRA_NETWORK_TYPE));
		assertEquals(NetworkType.MOBILE, started(DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE)
				.getSerializableExtra(DataboosterService.EXTRA_NETWORK_TYPE));
		// A connect must not ask the meter service for anything.
		assertNull(started(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI));
	}
}
