package com.ixvirio.meter.controller.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.TrafficStats;

import com.ixvirio.meter.controller.DBLogger;
import com.ixvirio.meter.controller.db.MeterProvider;
import com.ixvirio.meter.controller.db.PreferencesResolver;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Samples the device's traffic counters (android.net.TrafficStats) on its own queue thread and
 * stores, per network type, the bytes counted since the previous sample as a row of MeterProvider's
 * traffic table. Mobile bytes are the mobile counters; Wi-Fi bytes are the total counters less the
 * mobile ones. The last counter value of each type is kept in the preferences, so a sample covers
 * the time since the previous one even across restarts of the app.
 */
public class TrafficStatsCollector {

	private static final DBLogger L = DBLogger.getLogger(TrafficStatsCollector.class.getSimpleName());

	public enum NetworkType {
		WIFI, MOBILE
	}

	private final Context context;

	private final ExecutorService queue = Executors.newSingleThreadExecutor();

	public TrafficStatsCollector(Context context) {
		this.context = context;
	}

	/** Queues a sample of both network types. */
	public void enqueueStatsCollecting() {
		enqueueStatsCollectingForNetworkType(null);
	}

	/** Queues a sample of the given network type, or of both when it is null. */
	public void enqueueStatsCollectingForNetworkType(final NetworkType networkType) {
		queue.execute(new Runnable() {

			@Override
			public void run() {
				collect(networkType);
			}
		});
	}

	private void collect(NetworkType only) {
		long mobile = bytes(TrafficStats.getMobileRxBytes(), TrafficStats.getMobileTxBytes());
		long wifi = bytes(TrafficStats.getTotalRxBytes(), TrafficStats.getTotalTxBytes()) - mobile;
		long now = System.currentTimeMillis();
		ContentResolver cr = context.getContentResolver();
		for (NetworkType type : NetworkType.values()) {
			if (only == null || only == type) {
				record(cr, type, type == NetworkType.WIFI ? wifi : mobile, now);
			}
		}
	}

	/** The sum of a received and a sent counter; an unsupported counter (-1) counts as 0. */
	private static long bytes(long rx, long tx) {
		return Math.max(rx, 0) + Math.max(tx, 0);
	}

	private void record(ContentResolver cr, NetworkType type, long counter, long now) {
		String key = "com.ixvirio.meter.pref.last" + type.name().toLowerCase(Locale.US) + "bytes";
		long last = PreferencesResolver.getLong(cr, key, -1);
		// The first sample only sets the starting point. The counters restart from zero when the
		// device boots, so a counter below the last value is all new traffic.
		long delta = last < 0 ? 0 : counter >= last ? counter - last : counter;
		if (delta > 0) {
			ContentValues values = new ContentValues();
			values.put(MeterProvider.TIME, now);
			values.put(MeterProvider.NETWORK_TYPE, type.name());
			values.put(MeterProvider.BYTES, delta);
			cr.insert(MeterProvider.TRAFFIC_URI, values);
			L.d(type + " traffic sample: " + delta + " bytes");
		}
		PreferencesResolver.putLong(cr, key, counter);
	}
}
