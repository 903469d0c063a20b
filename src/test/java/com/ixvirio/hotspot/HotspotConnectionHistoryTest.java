/*
 * Exercises HotspotConnectionHistory on a licensed service. Entries are keyed by bssid and ssid
 * and carry a connection count. They are removed by age when purged and by least-recent time when
 * capacity is exceeded, and each device name keeps its own entries. Each test builds its own
 * history from capacities, two flags and a device name, and closes it at the end.
 */
package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HotspotConnectionHistoryTest {

	/**
	 * Long, so that 100 * DAY (8.64e9 ms) does not overflow int.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	private HotspotService service;

	@Before
	public void setUp() throws Exception {
		service = LicensedService.create();
	}

	/** The service's connection event: fetch, add when new, bump, purge. */
	@Test
	public void entryIsAddedBumpedAndPurgedByLifetime() {
		HotspotConnectionHistory history = new HotspotConnectionHistory(service, 10, 10, false, true, "dev");
		// The Cafe entry below is added with this same old time yet survives the purge, so bumping
		// an entry must renew its time.
		long old = System.currentTimeMillis() - 100 * DAY;
		history.addHistoryEntry("0a0b0c0d0e01", "Gone", "", old);

		assertNull(history.fetchHistoryEntry("0a0b0c0d0e02", "Cafe"));
		// A new entry starts at 0 connections, and each bump adds one.
		assertEquals(0, history.addHistoryEntry("0a0b0c0d0e02", "Cafe", "[WPA2-PSK-CCMP]", old).mConnections);
		assertEquals(1, history.bumpHistoryEntryConnectionCount("0a0b0c0d0e02", "Cafe").mConnections);
		history.purgeExceededLifetime();

		assertNull(history.fetchHistoryEntry("0a0b0c0d0e01", "Gone"));
		assertEquals(1, history.fetchHistoryEntry("0a0b0c0d0e02", "Cafe").mConnections);
		// After the purge only Cafe remains, so both capacity counts are 1.
		assertEquals(1, history.currentCapacity());
		assertEquals(1, history.currentCapacityWithSecurity());
		history.close();
	}

	@Test
	public void capacityDropsTheLeastRecentAndAnotherDeviceStartsEmpty() {
		// Capacity 2, so a third entry forces one out.
		HotspotConnectionHistory history = new HotspotConnectionHistory(service, 2, 2, false, true, "dev");
		long now = System.currentTimeMillis();
		// A at now-3000 is the oldest and is dropped, even though C, added last at now-2000, is
		// older than B.
		history.addHistoryEntry("000000000001", "A", "", now - 3000);
		history.addHistoryEntry("000000000002", "B", "", now - 1000);
		history.addHistoryEntry("000000000003", "C", "", now - 2000);
		assertNull(history.fetchHistoryEntry("000000000001", "A"));
		assertEquals(2, history.currentCapacity());
		history.close();

		// A history for device "other" sees none of the entries stored for "dev".
		history = new HotspotConnectionHistory(service, 2, 2, false, false, "other");
		assertTrue(history.isEmpty());
		history.close();
	}
}
