package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.lang.reflect.Constructor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Policy values as the service and the settings read them: absent, shipped, set by the user, updated by the server. */
@RunWith(RobolectricTestRunner.class)
public class HotspotPolicyTest {
	private HotspotService service;

	@Before
	public void setUp() throws Exception {
		service = LicensedService.create();
	}

	@Test
	public void userSettingReplacesTheShippedValueOfUserSettableKeysOnly() throws Exception {
		HotspotPolicy policy = service.getHotspotPolicy();
		assertNull(policy.getValueInteger("no-such-policy-key"));

		HotspotSettings settings = new HotspotSettings(service);
		boolean shipped = (Boolean) shipped("net-detect-enabled");
		assertEquals(shipped, settings.isHndEnabled());
		settings.setHndEnabled(!shipped);
		assertEquals(!shipped, settings.isHndEnabled());
		// every policy instance sees the user's value
		assertEquals(settings.isHndEnabled(), new HotspotPolicy(service).getValueBoolean("net-detect-enabled"));

		// the server's keys are not the user's to change
		policy.setValueInteger("max-grey-shade", 9);
		assertEquals(shipped("max-grey-shade"), policy.getValueInteger("max-grey-shade"));
	}

	@Test
	public void serverUpdateIsComparedWithThePolicyItReplaces() throws Exception {
		int shade = (Integer) shipped("max-grey-shade");
		SSID ssid = new SSID("5a6f6f");
		service.getScanList().setBlacklistedPermanently(ssid, null);

		serverPolicy(service, "max-grey-shade", shade + 1);
		configUpdate(service);
		assertEquals(shade + 1, (int) service.getHotspotPolicy().getValueInteger("max-grey-shade"));
		assertEquals(shade, (int) new HotspotPolicy(service, true).getValueInteger("max-grey-shade"));
		// a new grey shade limit clears the permanent blacklist
		assertFalse(service.isInPermanentBlacklist(ssid));

		// the same server policy again changes nothing
		service.getScanList().setBlacklistedPermanently(ssid, null);
		configUpdate(service);
		assertEquals(shade + 1, (int) new HotspotPolicy(service, true).getValueInteger("max-grey-shade"));
		assertTrue(service.isInPermanentBlacklist(ssid));
	}

	/** The value the shipped default client policy gives key. */
	private Object shipped(String key) throws Exception {
		NSDictionary root = (NSDictionary) PropertyListParser.parse(
				service.getAssets().open("policy/default_client_policy.plist"));
		return ((NSDictionary) root.objectForKey("default")).objectForKey(key).toJavaObject();
	}

	/** Stores a server policy of one key where the engine keeps the one it fetched. */
	static void serverPolicy(HotspotService service, String key, Object value) throws Exception {
		NSDictionary values = new NSDictionary();
		values.put(key, value);
		NSDictionary root = new NSDictionary();
		root.put("default", values);
		File dir = service.getFileStreamPath("ixvirio");
		dir.mkdirs();
		PropertyListParser.saveAsXML(root, new File(dir, "policy.plist"));
	}

	/** The engine's CONFIG_UPDATE broadcast, handled as the service's message looper hands it on. */
	private static void configUpdate(HotspotService service) throws Exception {
		Constructor<?> c = Class.forName(HotspotService.class.getName() + "$HotspotBroadcastReceiver")
				.getDeclaredConstructor(HotspotService.class);
		c.setAccessible(true);
		Intent update = new Intent(Hotspot.ACTION_CONFIG_UPDATE).setPackage(service.getPackageName());
		LicensedService.call(c.newInstance(service), "handleIntent", service, update);
	}
}
