package com.ixvirio.hotspot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

/** The service matches networks by their hex SSID, against scanned SSIDs and the policy's strings alike. */
@RunWith(RobolectricTestRunner.class)
public class SSIDTest {

	@Test
	public void networksMatchByHexNameWhateverItsCase() throws Exception {
		HotspotService service = LicensedService.create();
		service.getScanList().update(Arrays.asList(
				ShadowScanResult.newInstance("Zoo", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2412)));
		// against the SSID of the scan entry
		assertTrue(service.isSecure(new SSID("5A6F6F"), "001122334455"));

		// against the strings of the carrier's list
		HotspotPolicyTest.serverPolicy(service, "preferred-partners-networks", "4361, 5A6F6F");
		service.getHotspotPolicy().reloadPolicy();
		assertTrue(service.isCarrierPreferred(new SSID("5a6f6f")));
		assertFalse(service.isCarrierPreferred(new SSID("5a6f")));
	}
}
