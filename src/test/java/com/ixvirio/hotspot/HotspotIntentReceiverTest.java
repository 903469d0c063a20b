/*
 * Checks how HotspotService's broadcast receivers hand work to the service. A table maps each
 * broadcast action and its extras to the service action and extras expected on the started service
 * intent. The broadcast helper sends one intent, idles the main looper and collects the single
 * hotspot service start. The table test then passes each started intent to onStart and takes it
 * back from the service's private message queue, read by reflection through LicensedService. Other
 * tests cover broadcasts that start nothing, the update notice's URL, the runtime screen-on
 * receiver, and the location listener clearing its fix.
 */
package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Constructor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The manifest receiver turns every broadcast of its filter into the service action onHandleIntent handles. */
@RunWith(RobolectricTestRunner.class)
public class HotspotIntentReceiverTest {
	/**
	 * One connected Wi-Fi NetworkInfo serves as both the broadcast's extra and the expected extra,
	 * so the two can be the same instance.
	 */
	private static final NetworkInfo WIFI = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
			ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);

	/** broadcast, its extras; the service action as onHandleIntent compares it, the extras it reads */
	private static final Object[][] TO_SERVICE = {
		{ "com.ixvirio.hotspot.SchedulerAlarmEvent", null, "SchedulerAlarmFired", null },
		{ "com.ixvirio.hotspot.DO_SCAN", null, "SchedulerAlarmFired", null },
		{ "com.ixvirio.hotspot.DO_LOGIN", null, "Login", null },
		{ "com.ixvirio.hotspot.DO_MANUAL_LOGIN", null, "Login", extras("manual_login", true) },
		{ "com.ixvirio.hotspot.DO_LOGOUT", null, "Logout", null },
		{ "com.ixvirio.hotspot.DO_EULA_NOTICE_CLEARED", null, "EULANoticeCleared", null },
		{ "com.ixvirio.hotspot.DO_ENABLE_WIFI_CONNECTION_ALARM", null, "TriggerDisableWifi", null },
		{ "com.ixvirio.hotspot.RADIO_CONTROL_POOR_SIGNAL_ALARM", extras("type", 2),
			"RadioControlPoorSignalAlarmFired", extras("type", 2) },
		{ Intent.ACTION_BOOT_COMPLETED, null, "BootCompleted", null },
		{ Intent.ACTION_SHUTDOWN, null, "SystemShutdown", null },
		{ "android.net.wifi.WIFI_STATE_CHANGED", extras("wifi_state", 3), "WiFiState", extras("wifi_state", 3) },
		{ "android.net.wifi.STATE_CHANGE", extras("networkInfo", WIFI), "WifiNetworkState", extras("networkInfo", WIFI) },
		{ ConnectivityManager.CONNECTIVITY_ACTION, null, "NetworkState", null },
		{ Intent.ACTION_POWER_CONNECTED, null, "PowerConnected", null },
		{ Intent.ACTION_POWER_DISCONNECTED, null, "PowerDisconnected", null },
		{ Intent.ACTION_AIRPLANE_MODE_CHANGED, extras("state", true), "AirplaneModeChange", extras("state", true) },
		{ "android.net.wifi.WIFI_AP_STATE_CHANGED", extras("wifi_state", 13), "APState", extras("enabled", true) },
		{ Intent.ACTION_USER_PRESENT, null, "UserActivity", null },
		{ "android.intent.action.SIG_STR", extras("LteRsrp", -95, "GsmSignalStrength", 12, "CdmaDbm", -80),
			"SignalStrength", extras("LteRsrp", -95, "GsmSignalStrength", 12, "CdmaDbm", -80) },
	};

	private Application app;
	private HotspotService service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A fresh service for each test; its private fields are reached through LicensedService's
		// reflection helpers.
		service = LicensedService.create();
		shadowOf((android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setSimOperator("310260");
	}

	/**
	 * Each row must start exactly one service intent that resolves to HotspotService and comes
	 * back unchanged from the queue. Two scheduler actions share one service action, and the AP
	 * state 13 is passed on as enabled=true. Without the Wi-Fi flag set first, the
	 * DO_ENABLE_WIFI_CONNECTION_ALARM row would start nothing, as the next test shows.
	 */
	@Test
	public void eachBroadcastStartsTheServiceWithItsAction() throws Exception {
		// the app switched Wi-Fi on for a connection that has not come
		HotspotRadioControl.setWifiAppEnabled(app, true);
		// The private queue that onStart fills.
		HotspotMQueue queue = (HotspotMQueue) LicensedService.get(HotspotService.class, service, "mMq");
		for (int i = 0; i < TO_SERVICE.length; i++) {
			Object[] c = TO_SERVICE[i];
			String name = (String) c[0];
			// A null extras column sends the broadcast with no extras at all.
			Intent started = broadcast(name, (Bundle) c[1]);
			assertNotNull(c[0] + " started no service", started);
			// The expected action is the service's action prefix plus the third column; the row's
			// action name is the failure message.
			assertEquals(name, "com.ixvirio.hotspot.HotspotService." + c[2], started.getAction());
			// Missing extras count as empty bundles on both sides. The key sets are compared
			// first, so an unexpected extra fails even when every expected value matches.
			Bundle want = c[3] == null ? new Bundle() : (Bundle) c[3];
			Bundle got = started.getExtras() == null ? new Bundle() : started.getExtras();
			assertEquals(c[0] + " extras", want.keySet(), got.keySet());
			for (String key : want.keySet())
				assertEquals(c[0] + " " + key, want.get(key), got.get(key));
			// the manifest routes it to the service, which queues it for onHandleIntent
			assertEquals(name, HotspotService.class.getName(),
					app.getPackageManager().resolveService(started, 0).serviceInfo.name);
			// Each row gets its own startId, i + 1, and the very same intent object must then come
			// out of the queue.
			service.onStart(started, i + 1);
			HotspotMQueue.HotspotMQueueMsg msg = queue.dequeue(0);
			assertNotNull(c[0] + " dropped by the service", msg);
			assertSame(started, msg.obj);
		}
	}

	@Test
	public void notificationBroadcastsDoNotStartTheService() {
		// DO_NOTHING starts nothing. DO_UPDATE starts no service either, but opens a VIEW activity
		// on its url.
		assertNull(broadcast("com.ixvirio.hotspot.DO_NOTHING", null));
		assertNull(broadcast("com.ixvirio.hotspot.DO_UPDATE", extras("url", "https://example.com/update")));
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.com/update"), view.getData());
		// Wi-Fi the app did not switch on is left alone when the connection window ends
		assertNull(broadcast("com.ixvirio.hotspot.DO_ENABLE_WIFI_CONNECTION_ALARM", null));
	}

	@Test
	public void secondUpdateNoticeOpensItsOwnUrl() throws Exception {
		// Two update notices share one notification id. Tapping it after the second notice opens
		// v3, so the second notice replaces the first notice's url.
		HotspotNotificationManager notices = HotspotNotificationManager.getInstance();
		notices.displayUpdateNotification(0, new Intent().putExtra("url", "https://example.com/v2"));
		notices.displayUpdateNotification(0, new Intent().putExtra("url", "https://example.com/v3"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Sending the content PendingIntent and idling the looper lets the activity start.
		shadowOf(nm).getNotification(HotspotNotificationManager.UPDATE_NOTIFICATION_ID).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.parse("https://example.com/v3"), shadowOf(app).getNextStartedActivity().getData());
	}

	@Test
	public void systemScreenOnReachesTheServiceQueue() throws Exception {
		// the broadcast receiver onCreate makes and registers after the licence check
		Constructor<?> c = Class.forName(HotspotService.class.getName() + "$HotspotBroadcastReceiver")
				.getDeclaredConstructor(HotspotService.class);
		// Lets the test call the inner receiver's declared constructor whatever its access.
		c.setAccessible(true);
		Object receiver = c.newInstance(service);
		// Stored where onCreate stores its receiver, before registering it.
		LicensedService.set(HotspotService.class, service, "mBroadcastReceiver", receiver);
		LicensedService.call(receiver, "register");
		// The finally block unregisters the receiver even when an assertion fails, so it does not
		// stay registered for later tests.
		try {
			app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
			shadowOf(Looper.getMainLooper()).idle();
			HotspotMQueue queue = (HotspotMQueue) LicensedService.get(HotspotService.class, service, "mMq");
			// Screen-on reaches the queue as the raw system intent, unlike the manifest
			// broadcasts, which arrive as service actions.
			HotspotMQueue.HotspotMQueueMsg msg = queue.dequeue(0);
			assertNotNull("screen-on not queued", msg);
			assertEquals(Intent.ACTION_SCREEN_ON, ((Intent) msg.obj).getAction());
		} finally {
			LicensedService.call(receiver, "unregister");
		}
	}

	@Test
	public void disabledLocationProviderClearsTheFix() throws Exception {
		// the service's listener on GPS, as its login GPS task registers it
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		LocationListener listener = service.getLocationListener();
		// Registered with the main looper, so idling that looper delivers the simulated fix and
		// the provider change.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
		// Taken before the fix, because the fix starts a lookup thread; the final wait lets that
		// thread end before the next test.
		int outstanding = service.getOutstandingThreads().get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.7580);
		fix.setLongitude(-73.9855);
		shadowOf(lm).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(LicensedService.get(HotspotService.class, service, "mLastFix"));

		// Disabling GPS in the shadow reaches the listener, which must clear mLastFix.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(LicensedService.get(HotspotService.class, service, "mLastFix"));
		lm.removeUpdates(listener);
		// the fix's policy-name lookup thread has ended
		while (service.getOutstandingThreads().get() > outstanding)
			Thread.sleep(10);
	}

	/** @return the hotspot service intent the broadcast started, if any */
	private Intent broadcast(String action, Bundle extras) {
		Intent intent = new Intent(action);
		if (extras != null) intent.putExtras(extras);
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		Intent found = null;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (i.getAction() != null && i.getAction().startsWith("com.ixvirio.hotspot.HotspotService.")) {
				assertNull("two service starts for " + action, found);
				assertEquals(app.getPackageName(), i.getPackage());
				found = i;
			}
		}
		return found;
	}

	/**
	 * Reads alternating keys and values; any value that is not a Boolean, Integer or String is
	 * cast to NetworkInfo, and an odd count of arguments throws ArrayIndexOutOfBoundsException.
	 */
	private static Bundle extras(Object... kv) {
		Bundle b = new Bundle();
		for (int i = 0; i < kv.length; i += 2) {
			String k = (String) kv[i];
			Object v = kv[i + 1];
			if (v instanceof Boolean) b.putBoolean(k, (Boolean) v);
			else if (v instanceof Integer) b.putInt(k, (Integer) v);
			else if (v instanceof String) b.putString(k, (String) v);
			else b.putParcelable(k, (NetworkInfo) v);
		}
		return b;
	}
}
