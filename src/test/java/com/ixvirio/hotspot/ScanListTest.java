package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service's blacklist, kept by ScanList: temporary entries expire, permanent ones stay. */
@RunWith(RobolectricTestRunner.class)
public class ScanListTest {

	@Test
	public void blacklistingExpiresButPermanentBlacklistingStays() throws Exception {
		HotspotService service = LicensedService.create();
		// a carrier preferred network ("Zoo") is blacklisted when its connection fails
		HotspotPolicyTest.serverPolicy(service, "preferred-partners-networks", "5A6F6F");
		service.getHotspotPolicy().reloadPolicy();
		SSID first = new SSID("5a6f6f", "001122334455");
		SSID second = new SSID("5a6f6f", "0011223344aa");

		service.addToBlacklist(first, first.getBssid());
		LicensedService.call(service, "_disableNetwork", "5a6f6f", second.getBssid(), false);
		service.addToBlacklist(second, second.getBssid());
		assertTrue(service.isInBlacklist(first));
		assertFalse(service.isInPermanentBlacklist(first));
		assertTrue(service.isInPermanentBlacklist(second));

		passTime(service, 59 * 60 * 1000L);
		assertTrue(service.isInBlacklist(first));
		passTime(service, 2 * 60 * 1000L);
		service.clearExpiredBlacklistEntries();
		assertFalse(service.isInBlacklist(first));
		assertTrue(service.isInPermanentBlacklist(second));
		List<HashMap<String, String>> left = service.getScanList().blacklistedEntries();
		assertEquals(1, left.size());
		assertEquals("-1", left.get(0).get("time"));
	}

	/**
	 * As if ms had passed: moves the stored expiries back (ScanList reads the wall clock, which a
	 * test cannot move without a sandbox of its own).
	 */
	private static void passTime(HotspotService service, long ms) {
		SharedPreferences prefs = service.getSharedPreferences("hotspotservice", 0);
		Matcher m = Pattern.compile(",(\\d{6,})(?=;|$)").matcher(prefs.getString("scanlist-blacklist", ""));
		StringBuffer moved = new StringBuffer();
		while (m.find())
			m.appendReplacement(moved, "," + (Long.parseLong(m.group(1)) - ms));
		m.appendTail(moved);
		prefs.edit().putString("scanlist-blacklist", moved.toString()).commit();
	}
}
