/*
 * Drives HNDDialog for one network stored in the oft-seen database, from its first question to the
 * password entry, and checks the Wi-Fi configuration the shadow WifiManager received and the state
 * stored for the network. setUp writes a single row in state 1 through HotspotOftSeenStore and
 * then opens the same database file by name, so tests can set the security column and read the
 * state back. passwordDialogFor sets the security, opens the dialog with matching ssid and bssid
 * extras, presses yes and returns the password dialog that appears. connect types a password and
 * presses the entry button.
 */
package com.ixvirio.offloader.standardDialogs.hnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import com.ixvirio.hotspot.HotspotOftSeenStore;
import com.ixvirio.hotspot.LicensedService;
import com.ixvirio.offloader.HotspotResources;
import com.ixvirio.offloader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The home network dialog: "yes", then the password adds the network. */
@RunWith(RobolectricTestRunner.class)
public class HNDDialogTest {

	private static final String SSID_HEX = "49454545"; // "IEEE"
	/**
	 * The colon form is what the stored row and the dialog's extras carry.
	 */
	private static final String BSSID = "00:11:22:33:44:55";

	private final Application app = RuntimeEnvironment.getApplication();
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	/**
	 * A direct handle on the store's file, used to edit the networks table and to read the state
	 * back.
	 */
	private SQLiteDatabase db;
	private HNDDialog screen;

	@Before
	public void setUp() throws Exception {
		LicensedService.reset();
		HotspotResources.init(app);
		HotspotOftSeenStore store = new HotspotOftSeenStore(app);
		store.dbOpen();
		// State 1 is the starting state that the success tests expect to see advance.
		store.setState(SSID_HEX, BSSID, 1);
		// The store closes its handle before the test opens its own.
		store.dbClose();
		db = app.openOrCreateDatabase("hotspot_oftseen.db", Context.MODE_PRIVATE, null);
	}

	/** Opens the dialog for a network the engine's detection stored with this security (1 WEP, 2 WPA), and says yes. */
	private Dialog passwordDialogFor(int security) {
		// The update has no WHERE clause; setUp wrote exactly one row.
		db.execSQL("UPDATE networks SET security = " + security);
		screen = Robolectric.buildActivity(HNDDialog.class,
				new Intent().putExtra("ssid", SSID_HEX).putExtra("bssid", BSSID)).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the password dialog appear, so the latest dialog is that one.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	private static void connect(Dialog password, String text) {
		((EditText) password.findViewById(R.id.hotspot_etEnterPassword)).setText(text);
		// Idling after the click runs the connect attempt before the test checks its result.
		password.findViewById(R.id.hotspot_password_entry_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private long state() {
		// Reads the first column of the first row, which is the only row.
		return DatabaseUtils.longForQuery(db, "SELECT state FROM networks", null);
	}

	@Test
	public void passwordAddsTheNetworkWithItsWpaKey() {
		// Security 2 with an eight-character password.
		connect(passwordDialogFor(2), "password");

		List<WifiConfiguration> nets = wifi.getConfiguredNetworks();
		assertEquals(1, nets.size());
		// The configured SSID is the hex form, exactly as passed in.
		assertEquals(SSID_HEX, nets.get(0).SSID);
		// PBKDF2-HMAC-SHA1("password", "IEEE", 4096 rounds): the IEEE 802.11i test vector
		assertEquals("f42c6fc52df0ebef9ebb4b90b38a5f902e83fe1b135a70e23aed762e9710a12e", nets.get(0).preSharedKey);
		// the network moves on to monitoring and the dialog is done
		assertEquals(2, state());
		// The dialog finishes once the network is added.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aWepNetworkGetsThePasswordAsItsKey() {
		connect(passwordDialogFor(1), "abcde");

		WifiConfiguration net = wifi.getConfiguredNetworks().get(0);
		// With security 1, the password becomes WEP key 0 wrapped in quotes, and key management is
		// NONE.
		assertEquals("\"abcde\"", net.wepKeys[0]);
		assertTrue(net.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aShortWpaPasswordOrWifiOffAddsNothingAndKeepsTheEntryOpen() {
		Dialog password = passwordDialogFor(2);
		// Seven characters: the latest dialog is no longer the password dialog, so the short
		// password brought up another one.
		connect(password, "passwor");
		assertNotSame(password, ShadowDialog.getLatestDialog());

		// With Wi-Fi off, a valid eight-character password is tried next.
		wifi.setWifiEnabled(false);
		connect(password, "password");

		// Neither attempt added a network or changed the state, and the password entry stays open.
		assertTrue(wifi.getConfiguredNetworks().isEmpty());
		assertEquals(1, state());
		assertTrue(password.isShowing());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void asksWhetherTheUserHasThePasswordOfTheHomeNetwork() {
		// the notification names the network by its hex SSID
		Robolectric.buildActivity(HNDDialog.class, new Intent(app, HNDDialog.class)
				.putExtra("ssid", "486f6d65").putExtra("bssid", "001122334455")).setup();
		// Idling shows the dialog the activity opens.
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		// The question ends with the network's name followed by a question mark.
		assertEquals(app.getString(R.string.do_you_have_wifi_password) + " Home?", shadowOf(d).getMessage());
		assertEquals(app.getString(R.string.yes), d.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals(app.getString(R.string.no), d.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		assertEquals(app.getString(R.string.later), d.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
	}
}
