package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsReporterTest {

	@Test
	public void aggregateReportJsonHoldsTheValuesSet() throws Exception {
		HotspotService service = LicensedService.create();
		AnalyticsReporter reporter = service.getAnalyticsReporter();
		HotspotRadioControl rc = service.getHotspotRadioControl();
		rc.triggerDisableWifi(HotspotRadioControl.TRIGGER_POWER);
		rc.triggerDisableWifi(HotspotRadioControl.TRIGGER_POWER);
		reporter.setValue("mode", 1L);
		reporter.setValue("qosw", 3);
		// a settings screen's own reporter adds to the same report
		new AnalyticsReporter(service.getContext()).settingPressed("hnd_enabled", false);
		reporter.setToZeroIfNotPresent("rcdpwr", "rcdloc");

		JSONObject json = new JSONObject(reporter.getJSON());
		assertEquals(5, json.length());
		assertEquals(2, json.getLong("rcdpwr"));
		assertEquals(0, json.getLong("rcdloc"));
		assertEquals(1, json.getLong("mode"));
		assertEquals(3, json.getLong("qosw"));
		assertEquals(0, json.getLong("hnd_enabled"));

		reporter.clear();
		assertEquals("{}", reporter.getJSON());
	}

	@Test
	public void failedAggregateReportKeepsTheAnalyticsForTheRetry() throws Exception {
		HotspotService service = LicensedService.create();
		service.getSharedPreferences("hotspotservice", 0).edit().putInt("global-tc-accepted", 1).commit();
		service.getHotspotRadioControl().triggerDisableWifi(HotspotRadioControl.TRIGGER_POWER);
		// with the stand-in engine nothing is sent
		LicensedService.call(service, "hotspotAggregateReport");
		while (service.getOutstandingThreads().get() > 0)
			Thread.sleep(10);

		assertEquals(1, new JSONObject(service.getAnalyticsReporter().getJSON()).getLong("rcdpwr"));
		assertEquals(0, service.getSharedPreferences("hotspotservice", 0).getLong("last-aggregate-report", 0));
	}
}
