/*
 * Exercises the HND oft-seen store, which tracks one pending hotspot notice. The notice is cleared
 * by the HND dialog's later action or by the policy turning HND off. A secured network seen
 * repeatedly is offered as a notification whose dialog asks for a password. setUp clears the HND
 * singleton's store so it is rebuilt for this test's service, resets it, and marks a notice
 * pending for HEX and BSSID. HotspotHNDActions and HotspotHNDTask both work on that same store
 * through HND.getInstance().
 */
package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixvirio.hotspot.actions.HotspotHNDActions;
import com.ixvirio.hotspot.responses.HotspotHNDResponses;
import com.ixvirio.offloader.R;
import com.ixvirio.offloader.standardDialogs.hnd.HNDDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HotspotOftSeenStoreTest {

	/**
	 * The ssid in the hex form the store keeps, and the bssid without colons.
	 */
	private static final String HEX = "486f6d65";
	private static final String BSSID = "001122334455";

	private HotspotService service;
	private HotspotOftSeenStore store;

	@Before
	public void setUp() throws Exception {
		service = LicensedService.create();
		// HND keeps the store of an earlier test's service
		LicensedService.set(HND.class, HND.getInstance(), "mStore", null);
		// With the field cleared, getStore builds a store for the current service.
		store = HND.getInstance().getStore();
		store.reset();
		store.setNotificationPending(HEX, BSSID, true);
		// Every test starts with this notice pending.
		assertTrue(store.isNotificationPending());
	}

	@Test
	public void finishingTheHndDialogWithoutKeepingTheNoticeCancelsIt() {
		// A one-element array, so the anonymous class can count finishActivity calls.
		final int[] finished = { 0 };
		HotspotHNDActions actions = HotspotHNDActions.getInstance();
		actions.doStart(service.getContext(), new HotspotHNDResponses() {
			public void closeAllDialogs() {
			}

			public void finishActivity() {
				finished[0]++;
			}
		});

		// doLater on the pending network clears the pending flag, finishes the activity once, and
		// broadcasts OFT_SEEN_HOTSPOT with cancelled set.
		actions.doLater(new SSID(HEX), BSSID);

		assertFalse(store.isNotificationPending());
		// kept, so the service can stamp the cleared notice's network
		assertEquals(HEX, store.getPendingNotificationSSID());
		assertEquals(BSSID, store.getPendingNotificationBSSID());
		assertEquals(1, finished[0]);
		Application app = RuntimeEnvironment.getApplication();
		// Index 0 assumes the cancel is the first broadcast sent in this test.
		Intent cancel = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.ixvirio.hotspot.OFT_SEEN_HOTSPOT", cancel.getAction());
		assertTrue(cancel.getBooleanExtra("cancelled", false));
	}

	@Test
	public void hndTurnedOffCancelsThePendingNotice() {
		// With net-detect-enabled false, a single task run clears the pending notice.
		service.getHotspotPolicy().setValueBoolean("net-detect-enabled", false);

		new HotspotHNDTask(service).execute();

		assertFalse(store.isNotificationPending());
	}

	@Test
	public void aSecuredNetworkSeenOftenIsOfferedAndItsDialogAsksForThePassword() throws Exception {
		// Starts from an empty store, dropping setUp's notice, and records the terms as accepted
		// in the service's preferences before the task runs.
		store.reset();
		service.getSharedPreferences("hotspotservice", 0).edit().putInt("global-tc-accepted", 1).commit();
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		HotspotHNDTask task = new HotspotHNDTask(service);
		int runs = 0;
		// Runs the task on the same two scan results until the HND notification appears, for at
		// most twice SEEN_COUNT_TO_OFFER runs. Once the notification exists the condition
		// short-circuits and runs stays at the number of executions, so the assertion below means
		// the offer took more than SEEN_COUNT_TO_OFFER runs.
		while (shadowOf(nm).getNotification(HotspotNotificationManager.HND_NOTIFICATION_ID) == null
				&& runs++ < 2 * HotspotHNDTask.SEEN_COUNT_TO_OFFER) {
			service.getScanList().update(Arrays.asList(
					ShadowScanResult.newInstance("Home", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2412),
					ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:66", "[ESS]", -40, 2412)));
			task.execute();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(runs > HotspotHNDTask.SEEN_COUNT_TO_OFFER);

		Notification n = shadowOf(nm).getNotification(HotspotNotificationManager.HND_NOTIFICATION_ID);
		// Only the secured network is offered, and the open Cafe network adds no second
		// notification.
		assertEquals(app.getString(R.string.tap_to_connect_to) + " Home", shadowOf(n).getContentText());
		assertEquals(1, shadowOf(nm).size());

		// the tap opens the dialog, whose "yes" asks for the WPA password
		n.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		// The tap starts HNDDialog, which is then built from that same intent.
		Intent dialog = shadowOf(app).getNextStartedActivity();
		assertEquals(HNDDialog.class.getName(), dialog.getComponent().getClassName());
		Robolectric.buildActivity(HNDDialog.class, dialog).setup();
		// The positive button must reveal the password field in the latest dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.hotspot_etEnterPassword).isShown());
	}
}
