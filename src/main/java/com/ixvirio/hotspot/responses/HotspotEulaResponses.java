package com.ixvirio.hotspot.responses;

/**
 * Callbacks from HotspotEulaActions to the global T&C screen or dialog that started it.
 */
public interface HotspotEulaResponses {

	/** Close every dialog the screen has open. */
	void closeAllDialogs();

	/** Finish the activity that shows the terms. */
	void finishActivity();
}
