package com.ixvirio.hotspot;

import com.ixvirio.hotspot.actions.HotspotHNDActions;

/**
 * Home network detection (HND): owns the service's open oft-seen store and takes down the HND
 * notification and dialog.
 */
public final class HND {
	private static final String TAG = "HND";

	private static final HND mInstance = new HND();

	private HotspotOftSeenStore mStore = null;

	private HND() {
	}

	public static HND getInstance() {
		return mInstance;
	}

	/**
	 * How a detected network is offered: 0 by a notification, 1 by a dialog shown at once (policy
	 * "net-detect-direct-popup"). 0 without the service.
	 */
	public static int popupMode() {
		HotspotService service = HotspotService.getInstance();
		HotspotPolicy policy = (service != null) ? service.getHotspotPolicy() : null;
		return (policy != null) ? policy.getValueInteger("net-detect-direct-popup", 0) : 0;
	}

	/**
	 * The security level of a network with these scan capabilities, as the store keeps it: 1 for
	 * WEP, 2 for WPA; 0 for an open or enterprise network, which a password can't add.
	 */
	public static int securityLevel(String capabilities) {
		if (capabilities == null || !HotspotRadioControl.hasSecureCapabilities(capabilities)
				|| HotspotRadioControl.hasEnterpriseSecureCapabilities(capabilities)) {
			return 0;
		}
		return capabilities.contains("WEP") ? 1 : 2;
	}

	/** The shared store, opened (again, after the service closed it) on demand. */
	public synchronized HotspotOftSeenStore getStore() {
		if (mStore == null) {
			mStore = new HotspotOftSeenStore(HotspotService.getInstance().getContext());
		}
		mStore.dbOpen();
		return mStore;
	}

	/** Removes the HND notification, closes the HND dialogs and clears the pending flag. */
	public void cancelHNDNotificationAndDialog() {
		Hotspot.hotspotLog(TAG, "cancelHNDNotificationAndDialog");
		HotspotNotificationManager.getInstance().hideHNDNotification();
		HotspotHNDActions.getInstance().doClear();
		getStore().setNotificationPending(null, null, false);
	}
}
