/*
 * Checks that the app's StrictMode wrapper's permitAll replaces a strict thread policy, one that
 * detects everything and kills the process on a violation, with the platform's LAX policy,
 * compared by string form.
 */
package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StrictModeTest {

	@Test
	public void permitAllLiftsTheThreadPolicy() throws Exception {
		android.os.StrictMode.setThreadPolicy(new android.os.StrictMode.ThreadPolicy.Builder()
				.detectAll().penaltyDeath().build());

		new StrictMode().permitAll();

		assertEquals(android.os.StrictMode.ThreadPolicy.LAX.toString(),
				android.os.StrictMode.getThreadPolicy().toString());
	}
}
