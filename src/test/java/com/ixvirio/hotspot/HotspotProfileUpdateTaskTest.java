package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiInfo;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

/** The profile download against stubs/server/dsserver.py. */
@RunWith(RobolectricTestRunner.class)
// Java's own TLS provider: Robolectric's Conscrypt keeps the first trust store it reads
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HotspotProfileUpdateTaskTest {
	private HotspotService mService;
	private DSServer mServer;

	@Before
	public void setUp() throws Exception {
		mService = LicensedService.create();
		mServer = new DSServer(mService);
	}

	@After
	public void tearDown() throws Exception {
		mServer.stop();
	}

	/** A network as the device sees it. */
	private static SSID network(String name) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(name);
		return new SSID(info);
	}

	@Test
	public void servedProfilesReachTheProfileDatabase() throws Exception {
		HotspotDB db = new HotspotDB(mService, false);
		Object update = LicensedService.call(new HotspotProfileUpdateTask(mService), "getProfileUpdate", db, "0", 1000,
				false, false);
		// the open and EasyWiFi networks and those of the device's providers, up to the last change
		assertEquals("7", LicensedService.get(update.getClass(), update, "id"));
		assertEquals(7, LicensedService.get(update.getClass(), update, "total"));

		db.dbOpen();
		assertEquals(5, db.getProfile(network("CornerCafe"), false).getPriority());
		assertNull("deleted after it was added", db.getProfile(network("LibraryGuest"), false));
		assertEquals("0123456789", db.getProfile(network("RailStation"), true).getWepkey());
		assertEquals(3, db.getProfile(network("CityWiFi-Square"), false).getCpid());
		assertNull("no credential for its provider", db.getProfile(network("AirportFree"), false));
	}

	@Test
	public void downloadedProfileDatabaseIsFoundByLookups() throws Exception {
		// a signed-up device online on a hotspot, with room for the database
		mService.getSharedPreferences("hotspot", 0).edit().putBoolean("signup-complete", true).commit();
		mService.setCurrentStatus(HotspotService.HOTSPOT_STATUS_ONLINE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(mService.getExternalFilesDir(null), 1 << 20, 1 << 20, 1 << 20);
		mService.doDbUpdateCheck();

		HotspotDB db = new HotspotDB(mService, false);
		assertTrue(db.usingExternal());
		db.dbOpen();
		assertEquals(5, db.getProfile(network("CornerCafe"), false).getPriority());
	}

	@Test
	public void updateFailsWhenTheInstalledProfileDatabaseIsGone() throws Exception {
		// the app uses a downloaded profile database on the external storage, and its file is gone
		mService.getSharedPreferences("hotspotservice", 0).edit().putBoolean("profile-db-external", true).commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(mService.getExternalFilesDir(null), 1 << 20, 1 << 20, 1 << 20);

		assertFalse((Boolean) LicensedService.call(new HotspotProfileUpdateTask(mService), "doProfileUpdate"));
	}
}
