package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteStatement;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

/** The service's scheduler with the app's own tasks. */
@RunWith(RobolectricTestRunner.class)
public class HotspotSchedulerTest {
	private HotspotService service;
	private HotspotScheduler scheduler;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		service = LicensedService.create();
		scheduler = service.getHotspotScheduler();
		prefs = service.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
	}

	@Test
	public void schedulerAlarmRunsTheDueTasksAndQueuesTheirNextRun() throws Exception {
		// the user accepted the terms; onHandleIntent's wake of the work loop is not under test
		prefs.edit().putInt("global-tc-accepted", 1).commit();
		LicensedService.set(HotspotService.class, service, "mServiceThread", Thread.currentThread());
		long now = System.currentTimeMillis();
		scheduler.rescheduleItem(new ServiceHealthCheckTask(service).getSchedulerItem(), now - 1000);
		scheduler.rescheduleItem(new HotspotStatsUpdateTask(service).getSchedulerItem(), now + 3600000);

		// the alarm the service arms fires through the app's receiver into the service
		service.setSchedulerAlarm();
		AlarmManager am = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
		shadowOf(am).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent fired = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.ixvirio.hotspot.HotspotService.SchedulerAlarmFired", fired.getAction());
		service.onHandleIntent(fired, 1);
		awaitTask(ServiceHealthCheckTask.TYPE);

		// the due task ran (it records its run time) and is queued again one interval on
		assertTrue(prefs.contains(ServiceHealthCheckTask.ACCUMULATED_TIME));
		long interval = service.getHotspotPolicy().getValueInteger("service-healthcheck-interval") * 1000L;
		assertTrue(time(ServiceHealthCheckTask.TYPE) >= now + interval - 1000);
		// the task not yet due neither ran nor moved
		assertFalse(prefs.contains(HotspotStatsUpdateTask.ACCUMULATED_TIME));
		assertEquals(now + 3600000, time(HotspotStatsUpdateTask.TYPE));
	}

	@Test
	public void radioControlTaskBacksOffThenIsCancelled() throws Exception {
		((WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		HotspotRadioControl radio = service.getHotspotRadioControl();
		// the user switched Wi-Fi off: radio control backs off
		radio.setWifiDisabledTimeoutPeriod();
		scheduler.rescheduleItem(HotspotPeriodicRadioControlTask.TYPE, System.currentTimeMillis());

		scheduler.evaluateTaskQueue();
		awaitTask(HotspotPeriodicRadioControlTask.TYPE);

		// the task asked to run again when the back-off ends
		assertEquals(radio.getWifiDisabledTimeoutPeriod(), time(HotspotPeriodicRadioControlTask.TYPE));
		radio.cancelPeriodicRadioControlCheck();
		assertFalse(scheduler.scheduleItemExists(HotspotPeriodicRadioControlTask.TYPE));
	}

	@Test
	public void systemAppRadioControlWatchdogOffAndChecksWithoutSignalBroadcast() throws Exception {
		// installed as a system app: onCreate switches the platform's Wi-Fi watchdog off
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
		service = LicensedService.create();
		scheduler = service.getHotspotScheduler();
		assertEquals(0, Settings.Global.getInt(service.getContentResolver(), "wifi_watchdog_on", 1));

		// Wi-Fi off and no sticky signal strength broadcast yet: the out-of-service and signal
		// checks run through and the task queues its next run one poll period on
		((WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		long now = System.currentTimeMillis();
		scheduler.rescheduleItem(HotspotPeriodicRadioControlTask.TYPE, now);
		scheduler.evaluateTaskQueue();
		awaitTask(HotspotPeriodicRadioControlTask.TYPE);
		long period = service.getHotspotPolicy().getValueInteger("radio-control-policy-poll-period") * 1000L;
		assertTrue(time(HotspotPeriodicRadioControlTask.TYPE) >= now + period - 1000);
	}

	@Test
	public void scheduleSurvivesSaveAndRestore() throws Exception {
		String[] types = { HotspotScanListTask.TYPE, HotspotPeriodicLoginTask.TYPE, HotspotPeriodicQOSTask.TYPE,
				HotspotPeriodicRadioControlTask.TYPE, HotspotProfileUpdateTask.TYPE, HotspotStatsUpdateTask.TYPE,
				ServiceHealthCheckTask.TYPE, HotspotHNDTask.TYPE, HotspotStatistics.NetworkThroughputTestTask.TYPE,
				HotspotConnectionHistory.LocationTask.TYPE, HotspotConnectionHistory.WifiEnablerTask.TYPE };
		Map<String, Long> times = new HashMap<String, Long>();
		long t = System.currentTimeMillis() + 60000;
		for (String type : types) {
			times.put(type, t);
			scheduler.rescheduleItem(type, t);
			t += 1000;
		}
		scheduler.cancelScheduleItem(HotspotHNDTask.TYPE);
		times.remove(HotspotHNDTask.TYPE);
		// as onDestroy saves it and the next onCreate restores it
		scheduler.saveSchedule(true);
		scheduler = new HotspotScheduler(service);

		Map<String, Long> restored = new HashMap<String, Long>();
		for (HotspotScheduler.HotspotSchedulerItem item : scheduler.allItems())
			restored.put(item.getType(), item.getScheduledTime());
		assertEquals(times, restored);
	}

	@Test
	public void scanAlarmConnectsToAProfileNetworkOnlyWithAutoConnect() throws Exception {
		prefs.edit().putInt("global-tc-accepted", 1).putBoolean("auto-connect", false).commit();
		LicensedService.set(HotspotService.class, service, "mServiceThread", Thread.currentThread());
		// a network of the profile database is in range with a good signal
		HotspotDB db = new HotspotDB(service.getContext(), false);
		db.dbOpen(0);
		SQLiteStatement add = db.createAddProfileSqlStatement();
		db.addProfile(add, HotspotUtil.hexString("CornerCafe"), 5, false, null, null, 42);
		add.close();
		db.dbClose();
		WifiManager wm = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wm).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("CornerCafe", "00:11:22:33:44:55", "[ESS]", -45, 2412)));

		// auto-connect off: the scans that make it active (the policy's hysteresis) configure nothing
		for (int i = service.getHotspotPolicy().getValueInteger("scan-list-hysteresis-valid-limit"); i > 0; i--)
			fireScanAlarm();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertTrue(wm.getConfiguredNetworks().isEmpty());

		// auto-connect on: the next scan asks the service to connect, which configures and enables it
		prefs.edit().putBoolean("auto-connect", true).commit();
		fireScanAlarm();
		Intent connect = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(HotspotService.SERVICE_CONNECT_TO, connect.getAction());
		service.onHandleIntent(connect, 2);
		for (int i = 0; i < 100 && shadowOf(wm).getLastEnabledNetwork() == null; i++)
			Thread.sleep(100);
		LicensedService.call(service, "cancelConnectionTimer");
		WifiConfiguration cfg = wm.getConfiguredNetworks().get(0);
		assertEquals(HotspotUtil.hexString("CornerCafe"), cfg.SSID);
		assertTrue(shadowOf(wm).isNetworkEnabled(cfg.networkId));
	}

	/** The scan task is due; the alarm fires through the app's receiver into the service. */
	private void fireScanAlarm() throws Exception {
		scheduler.rescheduleItem(HotspotScanListTask.TYPE, System.currentTimeMillis() - 1000);
		service.setSchedulerAlarm();
		AlarmManager am = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
		shadowOf(am).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		service.onHandleIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 1);
		awaitTask(HotspotScanListTask.TYPE);
	}

	private long time(String type) {
		for (HotspotScheduler.HotspotSchedulerItem item : scheduler.allItems())
			if (item.getType().equals(type)) return item.getScheduledTime();
		throw new AssertionError(type + " not queued");
	}

	/** Waits for the task thread the scheduler started (named by its type) to end. */
	private static void awaitTask(String type) throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals(type)) t.join(10000);
	}
}
