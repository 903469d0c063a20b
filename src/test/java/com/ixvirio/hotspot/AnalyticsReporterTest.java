/*
 * Tests AnalyticsReporter on a service from LicensedService.create(). It checks the aggregate
 * report JSON built from values set directly, from radio control triggers and from a second
 * reporter. It also checks that analytics survive a report that is not sent, that a HND tap made
 * while a report is sent goes into the next one, and that 3G bytes stay 3G after a switch to 4G.
 * The report tests poll getOutstandingThreads until it reaches zero, so the report threads have
 * finished before anything is asserted.
 */
package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsReporterTest {

	@Test
	public void aggregateReportJsonHoldsTheValuesSet() throws Exception {
		HotspotService service = LicensedService.create();
		AnalyticsReporter reporter = service.getAnalyticsReporter();
		HotspotRadioControl rc = service.getHotspotRadioControl();
		rc.triggerDisableWifi(HotspotRadioControl.TRIGGER_POWER);
		// Two power triggers are expected back as rcdpwr 2.
		rc.triggerDisableWifi(HotspotRadioControl.TRIGGER_POWER);
		reporter.setValue("mode", 1L);
		reporter.setValue("qosw", 3);
		// a settings screen's own reporter adds to the same report
		new AnalyticsReporter(service.getContext()).settingPressed("hnd_enabled", false);
		// Only rcdloc is absent, so only it gets 0. rcdpwr keeps its 2.
		reporter.setToZeroIfNotPresent("rcdpwr", "rcdloc");

		JSONObject json = new JSONObject(reporter.getJSON());
		// The five keys are rcdpwr, rcdloc, mode, qosw and hnd_enabled, so nothing else may be
		// added to the report.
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
		// There is no timeout: a report thread that never finishes keeps the test waiting.
		while (service.getOutstandingThreads().get() > 0)
			Thread.sleep(10);

		assertEquals(1, new JSONObject(service.getAnalyticsReporter().getJSON()).getLong("rcdpwr"));
		// The default 0 shows that no send time was stored for the failed report.
		assertEquals(0, service.getSharedPreferences("hotspotservice", 0).getLong("last-aggregate-report", 0));
	}

	@Test
	public void hndTapWhileTheReportIsSentGoesIntoTheNextReport() throws Exception {
		HotspotService service = LicensedService.create();
		Context ctx = service.getContext();
		AnalyticsReporter reporter = service.getAnalyticsReporter();
		HotspotHNDReport.incCounter(ctx, "yes-tapped");
		// the report thread fills the report; the user taps again before the server accepts it
		HotspotHNDReport.updateHndAggregateReport(ctx);
		HotspotHNDReport.incCounter(ctx, "yes-tapped");
		// These two calls stand for the server accepting the report.
		reporter.clear();
		HotspotHNDReport.clearHndCounters(ctx);

		HotspotHNDReport.updateHndAggregateReport(ctx);
		// 1 is the second tap alone. The tap already put into the cleared report is not counted
		// again, and the later tap is not lost by clearHndCounters.
		assertEquals(1, new JSONObject(reporter.getJSON()).getLong("yes-tapped"));
	}

	@Test
	public void mobileBytesOf3GAreReportedAs3GAfterTheSwitchTo4G() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("hotspot", 0).edit()
				.putBoolean("signup-complete", true).commit();
		HotspotService service = LicensedService.create();
		service.getSharedPreferences("hotspotservice", 0).edit().putInt("global-tc-accepted", 1).commit();
		HotspotSessionReporter sessions = service.getHotspotSessionReporter();
		sessions.setMobile4G(false);
		// 5000 bytes received on 3G, as the reporter's counters hold them, then the phone moves to 4G
		SharedPreferences counted = service.getSharedPreferences("offload-bundle", 0);
		// Adds 5000 to whatever is already counted, before the switch to 4G.
		counted.edit().putLong("mobile-data-rx", counted.getLong("mobile-data-rx", 0) + 5000).commit();
		sessions.setMobile4G(true);
		LicensedService.call(service, "hotspotAggregateReport");
		while (service.getOutstandingThreads().get() > 0)
			Thread.sleep(10);

		JSONObject json = new JSONObject(service.getAnalyticsReporter().getJSON());
		assertEquals(5000, json.getLong("srm3rx"));
		// The bytes counted before the switch stay under srm3rx, leaving srm4rx at 0.
		assertEquals(0, json.getLong("srm4rx"));
	}
}
