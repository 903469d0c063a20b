/*
 * Follows a slider position from CuratorService to the policy's scan-list valid limit.
 * CuratorService handles the slider intent and broadcasts a hysteresis update, and the service's
 * receiver queues it on the service's message queue. Handling that update rewrites the limit: 0.75
 * gives 5 and 0.25 gives 1, while a user setting of false leaves it at 1 for 0.5.
 */
package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixvirio.offloader.curatorService.CuratorService;

import java.lang.reflect.Constructor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HysteresisHelperTest {

	private static final String VALID_LIMIT = "scan-list-hysteresis-valid-limit";

	private HotspotService service;
	private HotspotPolicy policy;
	/**
	 * Held as Object because the receiver class is reached only by reflection here, so its methods
	 * go through LicensedService.call.
	 */
	private Object receiver;

	@Before
	public void setUp() throws Exception {
		service = LicensedService.create();
		policy = service.getHotspotPolicy();
		// the broadcast receiver onCreate makes and registers after the licence check
		Constructor<?> c = Class.forName(HotspotService.class.getName() + "$HotspotBroadcastReceiver")
				.getDeclaredConstructor(HotspotService.class);
		c.setAccessible(true);
		receiver = c.newInstance(service);
		// The receiver must be registered for the curator's broadcast to reach the service's
		// queue; tearDown unregisters it so the next test starts without it.
		LicensedService.set(HotspotService.class, service, "mBroadcastReceiver", receiver);
		LicensedService.call(receiver, "register");
	}

	@After
	public void tearDown() throws Exception {
		LicensedService.call(receiver, "unregister");
	}

	/** SliderScreenFragment's call, then the service's message loop for the broadcast it makes. */
	private void slideTo(double position) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Cleared so that the next started service read below is the one this call starts.
		shadowOf(app).clearStartedServices();
		CuratorService.startActionSliderUpdate(app, position,
				policy.encodeFlatXml(policy.getDictOfDicts("wifi-hysteresis"), "WifiHysteresis"));
		Intent start = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(CuratorService.class, start).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();

		HotspotMQueue mq = (HotspotMQueue) LicensedService.get(HotspotService.class, service, "mMq");
		// The broadcast must be the first message queued, wrapped as an ON_RECEIVE_MSG; it is
		// handed to the receiver directly rather than through the service's loop.
		HotspotMQueue.HotspotMQueueMsg msg = mq.dequeue(0);
		assertEquals(HotspotService.ON_RECEIVE_MSG, msg.what);
		Intent update = (Intent) msg.obj;
		assertEquals(CuratorService.ACTION_HYSTERESIS_UPDATE, update.getAction());
		LicensedService.call(receiver, "handleIntent", service.getContext(), update);
	}

	@Test
	public void sliderPositionSetsTheScanListValidLimit() throws Exception {
		slideTo(0.75);
		assertEquals(5, policy.getValueInteger(VALID_LIMIT).intValue());

		slideTo(0.25);
		assertEquals(1, policy.getValueInteger(VALID_LIMIT).intValue());
	}

	@Test
	public void userChoiceAppliesOnlyWhereThePositionIsConfigurable() throws Exception {
		new HotspotSettings(service.getContext()).setHysteresisType(true);
		slideTo(0.25);
		assertEquals(1, policy.getValueInteger(VALID_LIMIT).intValue());

		new HotspotSettings(service.getContext()).setHysteresisType(false);
		slideTo(0.5);
		assertEquals(1, policy.getValueInteger(VALID_LIMIT).intValue());
	}
}
