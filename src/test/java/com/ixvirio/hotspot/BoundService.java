package com.ixvirio.hotspot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper for the screens that talk to HotspotService through EasyWiFiManager: what their
 * bindService gets back, and a wait for the work they hand to their own threads.
 */
public final class BoundService {

	private BoundService() {
	}

	/**
	 * The screens' bindService(HotspotService) connects to an IHotspotService whose methods
	 * answer with the given values by name (any other call: null, false or 0).
	 */
	public static void answering(Map<String, Object> answers) {
		Object api = Proxy.newProxyInstance(IHotspotService.class.getClassLoader(),
				new Class<?>[] { IHotspotService.class }, (proxy, m, args) -> {
					if (answers.containsKey(m.getName()))
						return answers.get(m.getName());
					Class<?> t = m.getReturnType();
					if (t == boolean.class)
						return false;
					if (t == int.class)
						return 0;
					return t == float.class ? (Object) 0f : null;
				});
		Binder binder = new Binder();
		binder.attachInterface((IHotspotService) api, IHotspotService.class.getName());
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HotspotService.class), binder);
	}

	/** Runs the main looper until the screen shows what it was asked for (10 s at most). */
	public static void until(BooleanSupplier shown) {
		long end = System.currentTimeMillis() + 10000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (shown.getAsBoolean())
				return;
			Thread.yield();
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("the screen did not show it in time");
	}
}
