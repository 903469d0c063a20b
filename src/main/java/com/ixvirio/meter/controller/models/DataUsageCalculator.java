package com.ixvirio.meter.controller.models;

import android.content.ContentResolver;
import android.database.Cursor;

import com.ixvirio.meter.controller.db.MeterProvider;
import com.ixvirio.meter.controller.models.TrafficStatsCollector.NetworkType;

/**
 * Totals the traffic samples that TrafficStatsCollector stored. The figures hold until the next
 * recalculate.
 */
public class DataUsageCalculator {

	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	private static final DataUsageCalculator instance = new DataUsageCalculator();

	/** What recalculate computes. */
	public enum CalculationPlan {
		/** The Wi-Fi total and the mobile data used in the current data-plan period. */
		TOTALS_AND_DATA
	}

	private long totalWifiBytes;

	private long dataPlanUsedBytes;

	public static DataUsageCalculator getInstance() {
		return instance;
	}

	/**
	 * @param days the Wi-Fi total covers the last days days, or with -1 the current data-plan
	 *            period (every sample when no plan is set)
	 */
	public synchronized void recalculate(ContentResolver cr, CalculationPlan plan, int days) {
		long now = System.currentTimeMillis();
		long[] period = DataPlanChecker.getPlanPeriod(cr, now);
		long since = days >= 0 ? now - days * DAY_MS : period == null ? 0 : period[0];
		totalWifiBytes = sum(cr, NetworkType.WIFI, since);
		dataPlanUsedBytes = period == null ? 0 : sum(cr, NetworkType.MOBILE, period[0]);
	}

	public synchronized long getTotalWifiBytes() {
		return totalWifiBytes;
	}

	/** Mobile bytes counted since the start of the current data-plan period. */
	synchronized long getDataPlanUsedBytes() {
		return dataPlanUsedBytes;
	}

	private static long sum(ContentResolver cr, NetworkType type, long since) {
		Cursor c = cr.query(MeterProvider.TRAFFIC_URI,
				new String[] { "coalesce(sum(" + MeterProvider.BYTES + "), 0)" },
				MeterProvider.NETWORK_TYPE + " = ? AND " + MeterProvider.TIME + " >= ?",
				new String[] { type.name(), String.valueOf(since) }, null);
		try {
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}
}
