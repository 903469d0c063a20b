/*
 * Robolectric tests check that HotspotResources.init fills the provider that ResourceHelper reads
 * by name. They cover a config string and an xml id coming back, init meeting rows that already
 * exist, rows saved with saveIds reaching a freshly created provider, and a query cursor walked
 * row by row.
 */
package com.ixvirio.resourcecontentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.ixvirio.offloader.CredentialListActivity;
import com.ixvirio.offloader.HotspotResources;
import com.ixvirio.offloader.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceProviderTest {

	/**
	 * Robolectric's application context; every ResourceHelper call and the content resolver go
	 * through it.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void aConfigValueAndARegisteredResourceComeBack() {
		HotspotResources.init(ctx);

		assertEquals("310260", ResourceHelper.getString(ctx, "CARRIER_CODES"));
		assertEquals(R.xml.hotspot_menu, ResourceHelper.getId(ctx, "hotspot_menu"));
	}

	/** Texts overwrite what is there; screen class names keep a value registered before. */
	@Test
	public void registrationOverwritesOrKeepsTheFirst() {
		// Both rows are seeded before init, so init meets existing entries and the asserts below
		// show which ones it replaced.
		ResourceHelper.insertString(ctx, "app_name", 0, "old name");
		ResourceHelper.insertStringIfAbsent(ctx, "personal_accounts_activity_class", 0, "x.Accounts");

		HotspotResources.init(ctx);

		assertEquals(ctx.getString(R.string.app_name), ResourceHelper.getString(ctx, "app_name"));
		assertEquals("x.Accounts", ResourceHelper.getString(ctx, "personal_accounts_activity_class"));
	}

	/** Saved rows come back in a fresh provider; assets/config still wins over a saved row. */
	@Test
	public void savedRowsSurviveAFreshProvider() {
		HotspotResources.init(ctx);
		ResourceHelper.insertString(ctx, "CARRIER_CODES", 0, "999");
		// The 999 override is saved together with the init rows, yet the check below still expects
		// 310260.
		ResourceHelper.saveIds(ctx);

		// A new provider instance under this authority, so the reads below go to a provider built
		// after the save.
		Robolectric.setupContentProvider(ResourceProvider.class, "com.ixvirio.provider.ResourceProv");

		assertEquals(CredentialListActivity.class.getName(),
				ResourceHelper.getString(ctx, "personal_accounts_activity_class"));
		assertEquals("310260", ResourceHelper.getString(ctx, "CARRIER_CODES"));
	}

	/** The usual loop, moveToNext on a new cursor, starts at the first row. */
	@Test
	public void aNewCursorWalkedWithMoveToNextYieldsItsRows() {
		HotspotResources.init(ctx);
		Cursor c = ctx.getContentResolver().query(ResourceProvider.CONTENT_URI, null, "name",
				new String[] { "CARRIER_CODES" }, "name");
		// A fresh cursor sits before its first row, not after its last.
		assertFalse(c.isAfterLast());
		List<String> values = new ArrayList<String>();
		while (c.moveToNext()) {
			// Holding on every pass means the loop body runs at most once, for the one expected
			// row.
			assertTrue(c.isFirst());
			values.add(c.getString(c.getColumnIndex("value")));
		}
		assertTrue(c.isAfterLast());
		c.close();
		assertEquals(Arrays.asList("310260"), values);
	}
}
