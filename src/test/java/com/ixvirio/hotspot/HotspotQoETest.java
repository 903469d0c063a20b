/*
 * Checks how HotspotQoE turns link readings into per-network scores, and what repeated low scores
 * do to the policy and the service. Each test starts from the fixture's service with a recorded
 * connection. It fakes a Wi-Fi link through the shadow WifiManager or a cell signal through sticky
 * broadcasts, runs a check, and reads the score from the static getCurrentQosScore by network
 * type.
 */
package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.net.InetAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class HotspotQoETest {

	private static final String SSID_HEX = "43616665";
	private static final String BSSID = "001122334455";

	private HotspotService service;
	private HotspotQoE qoe;

	@Before
	public void setUp() throws Exception {
		service = LicensedService.create();
		qoe = service.getHotspotQoE();
		// the connection the service has recorded
		LicensedService.set(HotspotService.class, service, "mCurrentSsid", SSID_HEX);
		LicensedService.set(HotspotService.class, service, "mCurrentBssid", BSSID);
	}

	/**
	 * Installs a connected Wi-Fi link at the given RSSI as the shadow WifiManager's connection
	 * info; its BSSID is the recorded one in colon form.
	 */
	private void connectAt(int rssi) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Cafe");
		shadowOf(info).setBSSID("00:11:22:33:44:55");
		shadowOf(info).setRssi(rssi);
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf((WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
				.setConnectionInfo(info);
	}

	@Test
	public void qosTaskScoresTheWifiLinkByRssi() throws Exception {
		connectAt(-70);

		// One run of the periodic task tests both network types: at -70 the Wi-Fi score must be
		// 30/45, and each type's test count must be 1.
		new HotspotPeriodicQOSTask(service).execute();

		assertEquals(30 / 45.0, HotspotQoE.getCurrentQosScore("wifi"), 1e-6);
		assertEquals(1, qoe.getQosTestCount("wifi"));
		assertEquals(1, qoe.getQosTestCount("mobile"));
	}

	@Test
	public void trafficAboveTheThresholdScoresOneWhateverTheRssi() throws Exception {
		connectAt(-95);
		((double[]) LicensedService.get(HotspotQoE.class, qoe, "mKbps"))[0] = 150; // policy threshold 100

		// The array element written above puts the traffic at 150, so the check scores the link
		// 1.0 even though -95 alone scores low.
		qoe.doQoSCheck(SSID_HEX, BSSID);

		assertEquals(1.0, HotspotQoE.getCurrentQosScore("wifi"), 1e-6);
	}

	@Test
	public void mobileScoreFollowsTheCellSignal() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendStickyBroadcast(new Intent("android.intent.action.SIG_STR").putExtra("GsmSignalStrength", 20));
		qoe.doQoSCheck(null, null);
		assertEquals(20 / 31.0, HotspotQoE.getCurrentQosScore("mobile"), 1e-6);

		// These LteStrengthMonitor fields are static and outlive a single check, so they are set
		// before the LTE broadcast.
		LicensedService.set(LteStrengthMonitor.class, null, "sCqi", Integer.MAX_VALUE);
		LicensedService.set(LteStrengthMonitor.class, null, "sFilteredCqi", Double.NaN);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		app.sendStickyBroadcast(new Intent("android.intent.action.SIG_STR").putExtra("LteCqi", 12));
		qoe.doQoSCheck(null, null);
		assertEquals(12 / 15.0, HotspotQoE.getCurrentQosScore("mobile"), 1e-6);
	}

	@Test
	public void repeatedLowScoresShortenTheRetestThenMarkTheAccessPoint() throws Exception {
		HotspotPolicy policy = service.getHotspotPolicy();
		connectAt(-95);

		// Three low checks in a row at -95: after the first the retest interval reads 150, after
		// the second no BSSID is marked, and after the third the recorded BSSID is marked.
		qoe.doQoSCheck(SSID_HEX, BSSID);
		assertEquals(150, policy.getValueInteger("qos-test-interval").intValue());
		qoe.doQoSCheck(SSID_HEX, BSSID);
		assertNull(HotspotService.getFailedQosBssid(service));
		qoe.doQoSCheck(SSID_HEX, BSSID);
		assertEquals(BSSID, HotspotService.getFailedQosBssid(service));

		connectAt(-60);
		// A good signal afterwards puts the interval back to 300.
		qoe.doQoSCheck(SSID_HEX, BSSID);
		assertEquals(300, policy.getValueInteger("qos-test-interval").intValue());
	}
}
