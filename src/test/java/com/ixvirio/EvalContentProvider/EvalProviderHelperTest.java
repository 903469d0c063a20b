/*
 * Records events through EvalModeManager and checks that EvalProviderHelper returns them newest
 * first with their fields. It also checks that the count-based and id-based queries and the status
 * lookups pick the expected events. setUp resets LicensedService and initialises HotspotResources
 * before each test.
 */
package com.ixvirio.EvalContentProvider;

import static com.ixvirio.EvalContentProvider.EvalMsgType.*;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ixvirio.hotspot.EvalModeManager;
import com.ixvirio.hotspot.EvalModeReason;
import com.ixvirio.hotspot.HotspotUtil;
import com.ixvirio.hotspot.LicensedService;
import com.ixvirio.hotspot.SSID;
import com.ixvirio.offloader.HotspotResources;
import com.ixvirio.offloader.R;

@RunWith(RobolectricTestRunner.class)
public class EvalProviderHelperTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		LicensedService.reset();
		HotspotResources.init(ctx);
	}

	/**
	 * Lists are compared by event id only, so the checks cover which events come back and in what
	 * order.
	 */
	private static List<Object> ids(List<EvalEventData> events) {
		List<Object> r = new ArrayList<Object>();
		for (EvalEventData e : events)
			r.add(e.evalEventId);
		return r;
	}

	@Test
	public void eventsOfEvalModeManagerComeBackNewestFirstAndById() {
		SSID cafe = new SSID(HotspotUtil.hexString("Cafe"));
		EvalModeManager.addDecisionEvent(ctx, EvalModeReason.REASON_UNKNOWN, cafe, 1000L, 0.5);
		// a system event, then the Wi-Fi and mobile stats of a radio without Wi-Fi
		EvalModeManager.processWifiOnOff(WifiManager.WIFI_STATE_DISABLED, ctx);
		EvalModeManager.addWifiStatsEvent(ctx, cafe, 0.8, 1200.0);

		// The limit of 10 is above the five events recorded, so every event comes back.
		List<EvalEventData> all = EvalProviderHelper.getLatestEvents(ctx, 10);
		List<EvalMsgType> types = new ArrayList<EvalMsgType>();
		for (EvalEventData e : all)
			types.add(e.evalEventType);
		// The three calls yield five events. The decision is the oldest, at index 4, and a Wi-Fi
		// stats event is the newest, at index 0.
		assertEquals(Arrays.asList(EVAL_TYPE_WIFI_STATS, EVAL_TYPE_MOBILE_STATS, EVAL_TYPE_WIFI_STATS,
				EVAL_TYPE_SYSTEM_CHANGE, EVAL_TYPE_DECISION), types);
		EvalEventData decision = all.get(4), system = all.get(3), stats = all.get(0);
		assertEquals("Cafe", decision.evalSsid);
		assertEquals("Unknown", decision.evalEventDecision);
		assertEquals("Reason unknown (Best performance)", decision.evalEventReason);
		assertEquals(1000L, decision.evalEventTime);
		assertEquals(0.8, stats.signalStrength, 0);
		assertEquals(1200.0, stats.throughput, 0);

		assertEquals(ids(all.subList(0, 2)), ids(EvalProviderHelper.getLatestEvents(ctx, 2)));
		// Returns indices 0 to 2: the system event itself and every newer event.
		assertEquals(ids(all.subList(0, 3)), ids(EvalProviderHelper.getLatestEventsFromId(ctx, system.evalEventId)));
		// Returns indices 1 and 2: the two events just older than the newest, without the given
		// event.
		assertEquals(ids(all.subList(1, 3)), ids(EvalProviderHelper.getOlderEventsFromId(ctx, 2, stats.evalEventId)));
		// Empty because the decision is the oldest event.
		assertEquals(0, EvalProviderHelper.getOlderEventsFromId(ctx, 2, decision.evalEventId).size());

		// the status page finds the Wi-Fi off event by the titles it knows
		ArrayList<String> titles = new ArrayList<String>(Arrays.asList(
				ctx.getString(R.string.eval_system_title_wifi_disabled), ctx.getString(R.string.eval_system_title_wifi_enabled)));
		assertEquals(system.evalEventId, EvalProviderHelper.getOsDecision(ctx, titles).evalEventId);
		assertEquals(stats.evalEventId, EvalProviderHelper.getLatestWifiStatus(ctx).evalEventId);
		// The system event is newer than the decision, and the stats events above it are passed
		// over.
		assertEquals(system.evalEventId, EvalProviderHelper.getLatestDecisionOrOSEvent(ctx).evalEventId);
	}
}
