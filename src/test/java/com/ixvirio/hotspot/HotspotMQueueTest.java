package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service's message queue, as its message looper consumes it. */
@RunWith(RobolectricTestRunner.class)
public class HotspotMQueueTest {

	@Test
	public void looperHandlesStartsInOrderAndStopsOnTheLatestStop() throws Exception {
		HotspotService service = LicensedService.create();
		// onHandleIntent wakes the service's work loop, which is not under test here
		LicensedService.set(HotspotService.class, service, "mServiceThread", Thread.currentThread());
		HotspotMQueue queue = (HotspotMQueue) LicensedService.get(HotspotService.class, service, "mMq");

		service.onStart(eulaScreen(service, false), 1);
		queue.enqueue(stop(0)); // a stop overtaken by a later start: ignored
		service.onStart(eulaScreen(service, true), 2);
		queue.enqueue(stop(2));
		LicensedService.call(service, "serviceMessageLooper");

		// both starts were handled, first in first out, before the loop ended
		assertTrue(service.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE)
				.getBoolean("eula-screen-displayed", false));
	}

	@Test
	public void droppedStartLeavesTheOutstandingCountAsItWas() throws Exception {
		HotspotService service = LicensedService.create();
		int before = service.getOutstandingThreads().get();
		// a restart of the service delivers no intent: the guard drops it without queueing
		service.onStart(null, 1);
		assertEquals(before, service.getOutstandingThreads().get());
	}

	private static Intent eulaScreen(HotspotService service, boolean displayed) {
		Intent i = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
		i.setPackage(service.getPackageName());
		return i.putExtra("displayed", displayed);
	}

	/** The stop message the service's work loop queues when it ends. */
	private static HotspotMQueue.HotspotMQueueMsg stop(int startId) {
		HotspotMQueue.HotspotMQueueMsg msg = new HotspotMQueue.HotspotMQueueMsg();
		msg.what = HotspotService.STOP_LOOPER_MSG;
		msg.arg1 = startId;
		return msg;
	}
}
