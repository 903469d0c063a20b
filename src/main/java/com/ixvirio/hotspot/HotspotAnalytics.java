package com.ixvirio.hotspot;

import java.util.Map;

/**
 * Analytics back end used by the service and the screens. HotspotUtil.selectHotspotAnalytics
 * picks the implementation (for example offloader.FlurryHotspotAnalytics).
 */
public interface HotspotAnalytics {

	/** Sends a named event without parameters. */
	void sendEvent(String event);

	/** Sends a named event with its parameters. */
	void sendEvent(String event, Map<String, String> parameters);

	/** Sends parameters without an event name. */
	void sendEvent(Map<String, String> parameters);

	/** Called after a batch of events has been handed over. */
	void eventsSent();

	void startSession();

	void endSession();
}
