/*
 * Checks that recording a switch to mobile leaves one LTE report holding the reason, a timestamp,
 * the connectivity preference and both quality scores, and that reading a report consumes it.
 */
package com.ixvirio.hotspot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwitchReporterTest {

	@Test
	public void switchReportCarriesTheMomentsValuesAndIsHandedOverOnce() throws Exception {
		HotspotService service = LicensedService.create();
		IntelligentNetworkManager inm = service.getIntelligentNetworkManager();
		inm.setConnectivityPreference(0.75);
		LicensedService.set(HotspotQoE.class, null, "sWifiScore", 0.5f);
		LicensedService.set(HotspotQoE.class, null, "sMobileScore", 0.25f);
		SwitchReporter swr = inm.switchReporter();

		swr.recordEvent(SwitchReporter.Switch.TO_MOBILE, SwitchReporter.Reason.LOGIN_FAILURE);

		assertTrue(swr.switchToLtePresent());
		assertFalse(swr.switchToWifiPresent());
		String report = swr.getLastReportLte();
		// The preference prints as given, while the two scores print with three decimals, so 0.5f
		// becomes 0.500 and 0.25f becomes 0.250.
		assertTrue(report, report.matches("reason=LOGIN_FAILURE,time=\\d+,cpref=0\\.75,wqos=0\\.500,mqos=0\\.250"));
		assertNull(swr.getLastReportLte());
		assertNull(swr.getLastReportWiFi());
	}
}
