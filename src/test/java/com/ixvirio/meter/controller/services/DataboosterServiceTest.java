/*
 * Runs the meter service once per data-plan case and checks the notification it posts. Each case
 * stores plan preferences and one Wi-Fi and one mobile traffic row through the provider, then
 * starts the service with a dump request for mobile. The test then waits on the service's
 * scheduled executor and on the collector's queue, so that the background work is done before the
 * notification is read by the case's id.
 */
package com.ixvirio.meter.controller.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.ixvirio.meter.controller.db.MeterProvider;
import com.ixvirio.meter.controller.models.TrafficStatsCollector;
import com.ixvirio.meter.controller.models.TrafficStatsCollector.NetworkType;

/**
 * Each data-plan notification, posted by the plan check the service runs when it starts, here on
 * the DUMP_TRAFFIC_STATS a connectivity change sends.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class DataboosterServiceTest {
	/**
	 * Plan sizes below are 10 MB; DAY is in milliseconds, and the L keeps the product long.
	 */
	private static final long MB = 1024 * 1024, DAY = 24L * 60 * 60 * 1000;
	/**
	 * The day of month now; the two monthly cases whose cycle is not ending use it as the reset
	 * day.
	 */
	private static final int TODAY = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

	@Parameters(name = "{0}")
	public static Collection<Object[]> plans() {
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		String monthly = "dataPlanTypeMonthly", payg = "dataPlanTypeAsYouGo";
		// Each row is name, plan type, reset day, Wi-Fi bytes, mobile bytes, notification id,
		// title and text. With a 10 MB plan, 19 MB/2 = 9.5 MB used leaves 0.5 MB, printed as 512.0
		// KB, and 21 MB/2 = 10.5 MB is past the plan; a reset day of tomorrow ends the cycle and
		// reports the 1.5 MB carried by Wi-Fi.
		return Arrays.asList(new Object[][] {
				{ "nearly used", monthly, TODAY, 0L, 19 * MB / 2, 1001, "Data plan",
						"Your monthly data plan is almost used: 512.0 KB left." },
				{ "used up", monthly, TODAY, 0L, 21 * MB / 2, 1001, "Data plan", "You have used all of your data plan." },
				{ "end of its cycle", monthly, tomorrow.get(Calendar.DAY_OF_MONTH), 3 * MB / 2, 0L, 1003,
						"Billing cycle ended", "Wi-Fi carried 1.5 MB of your data this billing cycle." },
				{ "pay as you go, nearly expired", payg, 0, 0L, 0L, 1002, "Data plan",
						"Your data plan expires in 1 day(s)." } });
	}

	private final String type;
	private final int resetDay;
	private final long wifiBytes, mobileBytes;
	private final int id;
	private final String title, text;

	/**
	 * name is only the display name the runner puts in the case's title, so it is not kept.
	 */
	public DataboosterServiceTest(String name, String type, int resetDay, long wifiBytes, long mobileBytes, int id,
			String title, String text) {
		this.type = type;
		this.resetDay = resetDay;
		this.wifiBytes = wifiBytes;
		this.mobileBytes = mobileBytes;
		this.id = id;
		this.title = title;
		this.text = text;
	}

	private static void insert(ContentResolver cr, android.net.Uri uri, Object... pairs) {
		ContentValues v = new ContentValues();
		// Pairs alternate column and value and must come in even numbers; every value is stored as
		// its string form.
		for (int i = 0; i < pairs.length; i += 2)
			v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		cr.insert(uri, v);
	}

	private static void pref(ContentResolver cr, String name, Object value) {
		// The common preference prefix is added here so the cases name preferences by their short
		// keys.
		insert(cr, MeterProvider.PREFERENCES_URI, MeterProvider.NAME, "com.ixvirio.meter.pref." + name,
				MeterProvider.VALUE, value);
	}

	private static Object field(Class<?> c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void postsTheNotificationWithTheAmountFormatted() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		ContentResolver cr = ctx.getContentResolver();
		long now = System.currentTimeMillis();
		pref(cr, "dataplantype", type);
		pref(cr, "dataplanbytes", 10 * MB);
		pref(cr, "dataplanresetday", resetDay);
		// The plan began 29.5 days ago; with 30 expiration days, half a day is left, which the
		// pay-as-you-go case expects to read as 1 day.
		pref(cr, "dataplanstart", now - 29 * DAY - DAY / 2);
		pref(cr, "dataplanexpirationdays", 30);
		insert(cr, MeterProvider.TRAFFIC_URI, MeterProvider.TIME, now, MeterProvider.NETWORK_TYPE, "WIFI",
				MeterProvider.BYTES, wifiBytes);
		insert(cr, MeterProvider.TRAFFIC_URI, MeterProvider.TIME, now, MeterProvider.NETWORK_TYPE, "MOBILE",
				MeterProvider.BYTES, mobileBytes);

		// create() then startCommand(0, 1) runs the service's lifecycle with this intent, flags 0
		// and start id 1.
		DataboosterService service = Robolectric.buildService(DataboosterService.class,
				new Intent(DataboosterService.ACTION_DUMP_TRAFFIC_STATS)
						.putExtra(DataboosterService.EXTRA_NETWORK_TYPE, NetworkType.MOBILE))
				.create().startCommand(0, 1).get();
		// the check runs first on the service's collecting thread, then the collections it queues
		Runnable nothing = new Runnable() {
			public void run() {
			}
		};
		((ScheduledExecutorService) field(DataboosterService.class, service, "scheduledExecutor"))
				.schedule(nothing, 0, TimeUnit.MILLISECONDS).get();
		((ExecutorService) field(TrafficStatsCollector.class, field(DataboosterService.class, service,
				"trafficStatsCollector"), "queue")).submit(nothing).get();

		// The notification is looked up by the case's id, so a case posting under another id fails
		// the non-null check.
		Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(id);
		assertNotNull(n);
		// Title and text must match exactly, including the formatted amounts.
		assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
	}
}
