/*
 * Drives the blackhole-avoidance state machine with local and system broadcasts under Robolectric,
 * then checks its state, the traffic-measuring alarm and the warning notification. Each test
 * starts on a connected Wi-Fi with the screen off and a Blackhole initialised against a fresh
 * service's policy, and tearDown destroys it again. Broadcasts take effect by idling the main
 * looper after sending. The traffic timer is fired by hand after faking the Wi-Fi counters and
 * backdating the measurement's start, so the rate it judges is set by the test.
 */
package com.ixvirio.hotspot.bha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.ixvirio.hotspot.HotspotNotificationManager;
import com.ixvirio.hotspot.LicensedService;
import com.ixvirio.hotspot.TrafficStats;
import com.ixvirio.hotspot.bha.state.State;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

/** Blackhole avoidance: the state machine driven by the broadcasts StateReceiver listens for. */
@RunWith(RobolectricTestRunner.class)
public class BlackholeTest {

	// the policy's stats-update-interval (30 s) plus 10 s
	private static final long WAIT = 40_000;

	private Application app;
	/**
	 * The object under test; init in setUp and destroy in tearDown bracket each test's use of it.
	 */
	private Blackhole blackhole;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		WifiInfo wi = ShadowWifiInfo.newInstance();
		shadowOf(wi).setSSID("IEEE");
		shadowOf(wi).setBSSID("00:11:22:33:44:55");
		shadowOf(wi).setInetAddress(InetAddress.getByName("192.168.1.20"));
		shadowOf(wi).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wi);
		// With the screen off, a failed login starts a traffic measurement instead of an immediate
		// warning; the ignore test turns the screen on to get the warning straight away.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		blackhole = Blackhole.getInstance();
		blackhole.init(app, LicensedService.create().getHotspotPolicy());
	}

	@After
	public void tearDown() {
		blackhole.destroy();
	}

	private State state() {
		return blackhole.getContext().getBlackholeState();
	}

	private void local(String action) {
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
		// Idling the main looper delivers the broadcast and runs whatever the receivers post, so
		// the state can be read right after.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void system(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private Notification warning() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(HotspotNotificationManager.BLACKHOLE_NOTIFICATION_ID);
	}

	@Test
	public void aFailedLoginWithTheScreenOffIsMeasuredThenTheReturningUserIsWarned() {
		assertTrue(state().isIdle());

		local("com.ixvirio.hotspot.LOGIN_FAILED");

		assertTrue(state().isMeasuringTraffic());
		ShadowAlarmManager.ScheduledAlarm timer = alarms().peekNextScheduledAlarm();
		assertNotNull(timer);
		// The timer must fall WAIT ms from now, give or take 1000 ms for the time the test itself
		// takes between scheduling and this check.
		assertEquals(WAIT, timer.getTriggerAtMs() - System.currentTimeMillis(), 1000);
		assertNull(warning());

		// Turning the screen on while still measuring moves straight to warning the user.
		system(new Intent(Intent.ACTION_SCREEN_ON));

		assertTrue(state().isWarningUser());
		Notification n = warning();
		assertNotNull(n);
		// The warning text ends with the SSID given to the connection in setUp.
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("IEEE"));
	}

	/**
	 * The TRAFFIC_TIMER alarm going off an hour into the measurement, the Wi-Fi counters having
	 * grown by the given bytes since it began. The counters now are this machine's, so the baseline
	 * is set below them; at the policy's 100 kbit/s an hour is 45 MB.
	 */
	private void timerFiresAfterAnHourOf(long bytes) {
		TrafficStats now = new TrafficStats(app);
		// The baseline rx is the current counter minus bytes, so the growth the timer sees is
		// exactly bytes; tx is taken as it is, so it shows no growth.
		final long rx = now.getWifiRxBytes() - bytes, tx = now.getWifiTxBytes();
		StateContext ctx = blackhole.getContext();
		ctx.setTrafficStats(new TrafficStats(app) {
			public long getWifiRxBytes() { return rx; }
			public long getWifiTxBytes() { return tx; }
		});
		// Backdating the start by 3,600,000 ms makes the span one hour, so 0 bytes gives 0 bit/s
		// and 100,000,000 bytes gives about 222 kbit/s, on either side of the 100 kbit/s limit.
		ctx.setTrafficStatsTs(System.currentTimeMillis() - 3_600_000);
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theTrafficTimerActsOnTheMeasuredRate() {
		// next to no traffic: the network is avoided
		local("com.ixvirio.hotspot.LOGIN_FAILED");
		timerFiresAfterAnHourOf(0);
		assertTrue(state().isActive());

		// on the next connection, 100 MB in the hour is enough: the network is kept
		system(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED)));
		// A CONNECTED Wi-Fi broadcast returns the machine to idle, so the next login failure
		// starts a fresh measurement.
		assertTrue(state().isIdle());
		local("com.ixvirio.hotspot.LOGIN_FAILED");
		timerFiresAfterAnHourOf(100_000_000);
		assertTrue(state().isIdle());
	}

	@Test
	public void ignoreAlwaysOnTheWarningIsRememberedForTheNetwork() throws Exception {
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
		local("com.ixvirio.hotspot.LOGIN_FAILED");
		assertTrue(state().isWarningUser());

		// The second action of the warning, which this test treats as ignore-always; sending its
		// PendingIntent and idling lets the receiver handle it.
		warning().actions[1].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(state().isIdle());
		assertNull(warning());
		// A second failure on the same network now leaves the machine idle and posts no warning.
		local("com.ixvirio.hotspot.LOGIN_FAILED");
		assertTrue(state().isIdle());
		assertNull(warning());
	}
}
