package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.telephony.TelephonyManager;

import com.ixvirio.offloader.HotspotResources;
import com.ixvirio.offloader.ProviderListActivity;
import com.ixvirio.offloader.R;
import com.ixvirio.offloader.standardDialogs.settings.HotspotSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Screens bind HotspotService through EasyWiFiManager and show what its Stub answers. */
@RunWith(RobolectricTestRunner.class)
public class EasyWiFiManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** What binding HotspotService gives: the binder its own onBind returns. */
	private void bindable(HotspotService service) {
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HotspotService.class),
				service.onBind(new Intent(app, HotspotService.class)));
	}

	@Test
	public void theSettingsScreenShowsWhatTheBoundServiceAnswers() throws Exception {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("310260");
		bindable(LicensedService.create());

		PreferenceActivity screen = Robolectric.buildActivity(HotspotSettingsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// the engine's version, through the Stub; it has no uuid yet
		assertEquals("stand-in", screen.findPreference("ixvirio_version").getSummary().toString());
		assertEquals(app.getString(R.string.status_unavailable), screen.findPreference("ixvirio_uuid").getSummary().toString());
	}

	@Test
	public void aServiceWithoutABinderLeavesTheProviderListSayingNoResults() throws Exception {
		// the service as the app has it: onCreate stops at the licence check, and onBind gives no binder
		LicensedService.reset();
		HotspotResources.init(app);
		ServiceController<HotspotService> unlicensed = Robolectric.buildService(HotspotService.class);
		try {
			unlicensed.create();
		} catch (RuntimeException licenceCheck) {
		}
		assertNull(unlicensed.get().onBind(new Intent()));
		bindable(unlicensed.get());

		ListActivity screen = Robolectric.buildActivity(ProviderListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// the screen asks from its own worker thread
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith(ProviderListActivity.class.getName()))
				t.join();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, screen.getListAdapter().getCount());
		assertEquals(app.getString(R.string.no_results_found), screen.getListAdapter().getItem(0).toString());
	}
}
