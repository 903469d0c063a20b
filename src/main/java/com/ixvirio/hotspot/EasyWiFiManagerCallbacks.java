package com.ixvirio.hotspot;

/**
 * Told by EasyWiFiManager when its binding to HotspotService comes up or is lost. Both run on the
 * main thread.
 */
public interface EasyWiFiManagerCallbacks {

	/** The binding is up; the manager's calls now reach the service (or return neutral values if it gave no interface). */
	void serviceConnected();

	/** The service went away; the manager's calls return neutral values until it comes back. */
	void serviceDisconnected();
}
