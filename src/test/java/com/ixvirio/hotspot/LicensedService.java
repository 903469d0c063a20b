package com.ixvirio.hotspot;

import android.os.Handler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.ixvirio.offloader.HotspotResources;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import sun.misc.Unsafe;

/**
 * Test fixture: a HotspotService in the state that a passed licence check leaves. No key is
 * made: onCreate runs as the app runs it and stops at the check (the app has no LICENSE and
 * the native library refuses every one); the fixture then hands the service what the check
 * would have produced, an engine object, and sets up the parts onCreate builds after it,
 * without starting their threads, alarms or receivers.
 */
public final class LicensedService {

	private LicensedService() {
	}

	public static HotspotService create() throws Exception {
		reset();
		// the app's start registers its resources before the service runs
		HotspotResources.init(RuntimeEnvironment.getApplication());
		ServiceController<HotspotService> controller = Robolectric.buildService(HotspotService.class);
		HotspotService service = controller.get();
		try {
			controller.create();
		} catch (RuntimeException licenceCheck) {
			// where the engine stops without a key; anything else is a fault
			if (!String.valueOf(licenceCheck.getMessage()).startsWith("license or server domain absent"))
				throw licenceCheck;
		}
		Unsafe unsafe = unsafe();
		Hotspot engine = (Hotspot) unsafe.allocateInstance(Hotspot.class);
		set(Hotspot.class, engine, "nativeHandle", 1);
		set(Hotspot.class, engine, "mContext", service.getContext());
		set(Hotspot.class, engine, "mHotspotPolicy", service.getHotspotPolicy());
		set(Hotspot.class, engine, "mHotspotRadioControl", service.getHotspotRadioControl());
		set(HotspotService.class, service, "mHotspot", engine);

		set(HotspotService.class, service, "mAnalytics", HotspotUtil.selectHotspotAnalytics(service.getContext()));
		set(HotspotService.class, service, "mMq", new HotspotMQueue());
		set(HotspotService.class, service, "mHandler", new Handler());
		set(HotspotService.class, service, "mHotspotStatistics", new HotspotStatistics());
		set(HotspotService.class, service, "mHotspotQoE", new HotspotQoE(service));
		HotspotQoE.WifiQoEOverride qoe = new HotspotQoE.WifiQoEOverride();
		qoe.updatePolicy();
		service.getHotspotPolicy().addOverride(qoe);
		set(HotspotService.class, service, "mWifiQoEOverride", qoe);
		IntelligentNetworkManager inm = new IntelligentNetworkManager(service);
		inm.updatePolicy();
		service.getHotspotPolicy().addOverride(inm);
		set(HotspotService.class, service, "mIntelligentNetworkManager", inm);
		return service;
	}

	/** Clears the service singleton that an earlier test in the same sandbox left. */
	public static void reset() throws Exception {
		set(HotspotService.class, null, "mServiceContext", null);
	}

	public static Object call(Object target, String name, Object... args) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	public static void set(Class<?> c, Object target, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	public static Object get(Class<?> c, Object target, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	private static Unsafe unsafe() throws Exception {
		Field f = Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		return (Unsafe) f.get(null);
	}
}
