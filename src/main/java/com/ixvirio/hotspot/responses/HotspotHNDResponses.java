package com.ixvirio.hotspot.responses;

/**
 * Callbacks from HotspotHNDActions to the home network detection dialog.
 */
public interface HotspotHNDResponses {

	/** Close every dialog the HND screen has open. */
	void closeAllDialogs();

	/** Finish the activity that hosts the HND dialogs. */
	void finishActivity();
}
