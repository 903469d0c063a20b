/*
 * Drives HotspotDB directly on the licensed service's context. Profiles are added or updated by
 * ssid and provider id (cpid), looked up by exact ssid or by a trailing-% prefix wildcard, and
 * deleted one by one or for a whole provider. Every call sits between dbOpen and dbClose, and the
 * first test wraps its writes in transStart, transSuccessful and transEnd. Ssids are hex strings
 * from HotspotUtil.hexString. After the db is closed, the service's isInProfileDb reads the same
 * stored profiles. A final check covers the free-space rule for the database directory.
 */
package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteStatement;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class HotspotDBTest {

	private HotspotService service;
	private HotspotDB db;

	@Before
	public void setUp() throws Exception {
		service = LicensedService.create();
		db = new HotspotDB(service.getContext(), false);
	}

	private static String hex(String name) {
		return HotspotUtil.hexString(name);
	}

	/** One op-1 profile as HotspotProfileUpdateTask applies it: added when new, else updated. */
	private void apply(String ssid, int priority, String psk, int cpid) {
		SQLiteStatement add = db.createAddProfileSqlStatement();
		SQLiteStatement update = db.createUpdateProfileSqlStatement();
		if (!db.profileExists(ssid, cpid))
			assertTrue(db.addProfile(add, ssid, priority, ssid.endsWith("%"), psk, null, cpid));
		else
			assertTrue(db.updateProfile(update, ssid, priority, ssid.endsWith("%"), psk, null, cpid));
		add.close();
		update.close();
	}

	@Test
	public void profileUpdateIsFoundBySsidAndWildcardThenDeletedByCpid() throws Exception {
		assertTrue(db.dbOpen(0));
		db.transStart();
		apply(hex("Cafe"), 1, "aa", 42);
		// Caf% is a separate profile of cpid 42, and the next call updates Cafe instead of adding
		// it, so the provider ends with 2 profiles.
		apply(hex("Caf") + "%", 1, null, 42);
		apply(hex("Cafe"), 7, "bb", 42);
		db.transSuccessful();
		db.transEnd();
		assertEquals(2, db.getProfilesForCpid(42).size());
		db.dbClose();
		assertFalse(db.errors());

		assertTrue(service.isInProfileDb(hex("Cafe"), true));
		// Cafe Nord matches only through the Caf% wildcard: it is found when the second argument
		// is false but not when it is true, while exact Cafe is found with true.
		assertTrue(service.isInProfileDb(hex("Cafe Nord"), false));
		assertFalse(service.isInProfileDb(hex("Cafe Nord"), true));
		assertFalse(service.isInProfileDb(hex("Bar"), false));
		db.dbOpen();
		HotspotProfile updated = db.getProfile(new SSID(hex("Cafe")), true);
		db.dbClose();
		assertEquals(7, updated.getPriority());
		assertEquals("bb", updated.getPsk());

		// op 2 with an ssid deletes that profile, without one every profile of the provider
		db.dbOpen(0);
		SQLiteStatement delete = db.createDeleteProfileSqlStatement();
		// Removing Caf% leaves Cafe as the provider's one profile; a null ssid then removes all
		// that remain.
		assertTrue(db.deleteProfile(delete, hex("Caf") + "%", 42));
		delete.close();
		assertEquals(1, db.getProfilesForCpid(42).size());
		assertTrue(db.deleteProfile(null, 42));
		db.dbClose();
		assertFalse(service.isInProfileDb(hex("Cafe"), true));
		assertFalse(service.isInProfileDb(hex("Cafe Nord"), false));
	}

	@Test
	public void newDatabaseIsInitialUntilAnUpdateIdIsStored() {
		db.dbOpen(0);
		// A freshly opened database counts as initial and reports "0" as its last update id until
		// an id is stored.
		assertTrue(db.getIsInitialDb());
		assertEquals("0", db.getLastUpdateId());
		db.setLastUpdateId("1234");
		db.dbClose();

		db.dbOpen();
		assertFalse(db.getIsInitialDb());
		assertEquals("1234", db.getLastUpdateId());
		db.dbClose();
	}

	@Test
	public void exactSsidBeatsWildcardThenPriorityDecides() {
		db.dbOpen(0);
		apply(hex("Cafe") + "%", 9, null, 5);
		apply(hex("Caf") + "%", 3, null, 6);
		apply(hex("Cafe"), 1, null, 7);
		// The lower-cased hex still finds the exact profile, so hex case does not matter, and the
		// exact match wins over Cafe% despite its priority 9 against 1. Cafes matches both
		// wildcards, and priority 9 beats 3, giving cpid 5; Cafx matches only Caf%, giving cpid 6.
		assertEquals(7, db.getProfile(new SSID(hex("Cafe").toLowerCase()), false).getCpid());
		assertEquals(5, db.getProfile(new SSID(hex("Cafes")), false).getCpid());
		assertEquals(6, db.getProfile(new SSID(hex("Cafx")), false).getCpid());

		// the diagnostic tool's "match all" row matches any open network
		db.addWildcard();
		assertTrue(db.wildCardExists());
		// The match-all row reports cpid 0.
		assertEquals(0, db.getProfile(new SSID(hex("Elsewhere")), false).getCpid());
		db.deleteWildcard();
		assertFalse(db.wildCardExists());
		db.dbClose();
	}

	@Test
	public void internalSpaceCheckKeepsFiveMegabytesFree() {
		File dir = service.getContext().getDatabasePath("x").getParentFile();
		// Registers 6 MB of blocks as total, free and available for the database directory.
		int blocks = 6 * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
		ShadowStatFs.registerStats(dir, blocks, blocks, blocks);

		// Asking for 0 passes and asking for 2 fails against 6 MB free, so 2 plus the reserve
		// exceeds 6 MB.
		assertTrue(HotspotDB.isInternalSpaceAvailable(service.getContext(), 0));
		assertFalse(HotspotDB.isInternalSpaceAvailable(service.getContext(), 2));
	}
}
