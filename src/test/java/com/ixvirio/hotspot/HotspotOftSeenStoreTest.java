package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ixvirio.hotspot.actions.HotspotHNDActions;
import com.ixvirio.hotspot.responses.HotspotHNDResponses;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HotspotOftSeenStoreTest {

	private static final String HEX = "486f6d65";
	private static final String BSSID = "001122334455";

	private HotspotService service;
	private HotspotOftSeenStore store;

	@Before
	public void setUp() throws Exception {
		service = LicensedService.create();
		// HND keeps the store of an earlier test's service
		LicensedService.set(HND.class, HND.getInstance(), "mStore", null);
		store = HND.getInstance().getStore();
		store.reset();
		store.setNotificationPending(HEX, BSSID, true);
		assertTrue(store.isNotificationPending());
	}

	@Test
	public void finishingTheHndDialogWithoutKeepingTheNoticeCancelsIt() {
		final int[] finished = { 0 };
		HotspotHNDActions actions = HotspotHNDActions.getInstance();
		actions.doStart(service.getContext(), new HotspotHNDResponses() {
			public void closeAllDialogs() {
			}

			public void finishActivity() {
				finished[0]++;
			}
		});

		actions.doLater(new SSID(HEX), BSSID);

		assertFalse(store.isNotificationPending());
		// kept, so the service can stamp the cleared notice's network
		assertEquals(HEX, store.getPendingNotificationSSID());
		assertEquals(BSSID, store.getPendingNotificationBSSID());
		assertEquals(1, finished[0]);
		Application app = RuntimeEnvironment.getApplication();
		Intent cancel = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.ixvirio.hotspot.OFT_SEEN_HOTSPOT", cancel.getAction());
		assertTrue(cancel.getBooleanExtra("cancelled", false));
	}

	@Test
	public void hndTurnedOffCancelsThePendingNotice() {
		service.getHotspotPolicy().setValueBoolean("net-detect-enabled", false);

		new HotspotHNDTask(service).execute();

		assertFalse(store.isNotificationPending());
	}
}
