package com.ixvirio.hotspot;

/* Tracks whether a db update is in progress, so that updates do not overlap. */
public class UpdateDbMonitor {
	
	private static String TAG = "UpdateDbMonitor";

	private boolean updating = false;

	/**
	 * All methods share the object lock, so the flag is read and written atomically.
	 */
	public synchronized boolean updating() {
		Hotspot.hotspotLog(TAG, "updating() " + updating);
		return updating;
	}
	
	/**
	 * Sets the flag even when another caller is already updating, unlike tryUpdate.
	 */
	public synchronized void update() {
		Hotspot.hotspotLog(TAG, "before update() " + updating);
		updating = true;
		Hotspot.hotspotLog(TAG, "after update() " + updating);
	}

	/** Try to update the db.  Returns false if we're already updating
	 * the db so that the caller can give up.
	 */
	public synchronized boolean tryUpdate() {
		boolean success = true;
		Hotspot.hotspotLog(TAG, "tryUpdate() " + updating);
		if (updating) {
			// Another context is already updating the db
			Hotspot.hotspotLog(TAG, "tryUpdate() return false - updating is " + updating);
			success = false;
		} else {
			updating = true;
			Hotspot.hotspotLog(TAG, "tryUpdate() return true - updating is " + updating);
		}
		return success;
	}

	/**
	 * Must follow every successful tryUpdate or update; otherwise all later tryUpdate calls return
	 * false.
	 */
	public synchronized void finished() {
		Hotspot.hotspotLog(TAG, "finished() " + updating);
		updating = false;
		Hotspot.hotspotLog(TAG, "finished() " + updating);
	}
}
