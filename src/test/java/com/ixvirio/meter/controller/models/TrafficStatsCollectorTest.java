package com.ixvirio.meter.controller.models;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

import com.ixvirio.meter.controller.db.MeterProvider;
import com.ixvirio.meter.controller.models.DataUsageCalculator.CalculationPlan;

@RunWith(RobolectricTestRunner.class)
public class TrafficStatsCollectorTest {
	private final TrafficStatsCollector collector = new TrafficStatsCollector(RuntimeEnvironment.getApplication());

	/** Sets the device's counters, samples them and waits for the collector's queue. */
	private void sample(int totalRx, int totalTx, int mobileRx, int mobileTx) throws Exception {
		ShadowTrafficStats.setTotalRxBytes(totalRx);
		ShadowTrafficStats.setTotalTxBytes(totalTx);
		ShadowTrafficStats.setMobileRxBytes(mobileRx);
		ShadowTrafficStats.setMobileTxBytes(mobileTx);
		collector.enqueueStatsCollecting();
		Field queue = TrafficStatsCollector.class.getDeclaredField("queue");
		queue.setAccessible(true);
		((ExecutorService) queue.get(collector)).submit(new Runnable() {
			public void run() {
			}
		}).get();
	}

	@Test
	public void samplesBecomeTheWifiAndMobileTotals() throws Exception {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// a monthly plan, so that the mobile bytes count against it
		ContentValues plan = new ContentValues();
		plan.put(MeterProvider.NAME, "com.ixvirio.meter.pref.dataplantype");
		plan.put(MeterProvider.VALUE, DataPlanChecker.PLAN_TYPE_MONTHLY);
		cr.insert(MeterProvider.PREFERENCES_URI, plan);

		sample(1000, 500, 200, 100); // the starting point: nothing is counted
		sample(11000, 2500, 3200, 800); // Wi-Fi 13500-4000 less 1500-300; mobile 4000-300
		sample(100, 0, 0, 0); // after a reboot the counters start again from zero: all new
		DataUsageCalculator calc = DataUsageCalculator.getInstance();
		calc.recalculate(cr, CalculationPlan.TOTALS_AND_DATA, -1);

		assertEquals(8300 + 100, calc.getTotalWifiBytes());
		assertEquals(3700, calc.getDataPlanUsedBytes());
	}
}
