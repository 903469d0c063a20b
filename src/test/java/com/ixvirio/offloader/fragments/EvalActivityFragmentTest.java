/*
 * Checks that the eval status and eval activity pages in ViewPagerActivity list the events
 * recorded through EvalModeManager and follow a later event without being rebuilt. The page list
 * is broadcast and delivered before the activity is built, so the pager contains both eval pages.
 * Two events are recorded before the build; then a decision event is added while the activity
 * runs, and the history list and the general status view are checked again.
 */
package com.ixvirio.offloader.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ixvirio.hotspot.EvalModeManager;
import com.ixvirio.hotspot.EvalModeReason;
import com.ixvirio.hotspot.HotspotUtil;
import com.ixvirio.hotspot.LicensedService;
import com.ixvirio.hotspot.SSID;
import com.ixvirio.offloader.HotspotResources;
import com.ixvirio.offloader.R;
import com.ixvirio.offloader.ViewPagerActivity;

/** The eval pages, EvalStatusFragment and EvalActivityFragment, in the pager. */
@RunWith(RobolectricTestRunner.class)
public class EvalActivityFragmentTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * getChildCount counts the row views that are laid out, not the adapter's items, so the result
	 * holds only the rows on screen.
	 */
	private static List<String> titles(ListView list) {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			r.add(text(list.getChildAt(i), R.id.eval_list_view_title));
		return r;
	}

	@Test
	public void evalPagesShowTheEventsAndTheirUpdates() throws Exception {
		LicensedService.reset();
		HotspotResources.init(ctx);
		// the policy's page list, as the service sends it
		ctx.sendBroadcast(new Intent("com.ixvirio.hotspot.HotspotService.UpdateUIViewPages").setPackage(ctx.getPackageName())
				.putExtra("view-pager-pages", new String[] { "eval-status-page", "eval-activity-page" }));
		// Delivers the page list before the pager is built, so its page set already includes both
		// eval pages.
		shadowOf(Looper.getMainLooper()).idle();
		// SSID takes the name in its hex form.
		SSID cafe = new SSID(HotspotUtil.hexString("Cafe"));
		// The Wi-Fi-enabled event comes before the stats event, so the expected history shows the
		// stats row above it, newest first.
		EvalModeManager.processWifiOnOff(WifiManager.WIFI_STATE_ENABLED, ctx);
		EvalModeManager.addWifiStatsEvent(ctx, cafe, 0.8, 1200.0);

		ViewPagerActivity act = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView history = (ListView) act.findViewById(R.id.eval_history_list);
		// The newest event, the stats event, comes first.
		assertEquals(Arrays.asList("Wi-Fi Status", "Wi-Fi enabled"), titles(history));
		assertEquals("Cafe", text(history.getChildAt(0), R.id.eval_list_view_detail2));
		// The general status view shows the latest titled event, which is asserted as Wi-Fi
		// enabled.
		View general = act.findViewById(R.id.eval_general_status);
		assertEquals("Wi-Fi enabled", text(general, R.id.eval_list_view_title));
		assertEquals("Cafe", text(act.findViewById(R.id.eval_wifi_status), R.id.eval_list_view_detail2));

		// a new decision reaches both pages through the update broadcast
		EvalModeManager.addDecisionEvent(ctx, EvalModeReason.REASON_UNKNOWN, cafe, System.currentTimeMillis(), 0.9);
		// Idling the looper delivers the update broadcast to the pages already on screen; nothing
		// is rebuilt.
		shadowOf(Looper.getMainLooper()).idle();
		// The decision event now heads the list, and the two earlier rows move down.
		assertEquals(Arrays.asList("Unknown", "Wi-Fi Status", "Wi-Fi enabled"), titles(history));
		assertEquals("Reason unknown (Mobile preferred)", text(history.getChildAt(0), R.id.eval_list_view_line1));
		assertEquals("Unknown", text(general, R.id.eval_list_view_title));
		assertEquals("Reason unknown (Mobile preferred)", text(general, R.id.eval_list_view_line1));
	}
}
