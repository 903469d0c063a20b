package com.ixvirio.hotspot.responses;

/**
 * Callbacks from HotspotTCActions to the captive portal T&C screen.
 */
public interface HotspotTCResponses {

	/** The service is bound and the requested network is (being) connected; runs on the main thread. */
	void onConnect();

	/** The service connection was lost. */
	void onDisconnect();

	/** The user's answer has been handled and the screen can close. */
	void onFinishActivity();
}
