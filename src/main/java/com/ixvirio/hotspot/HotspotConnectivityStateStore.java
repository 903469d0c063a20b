package com.ixvirio.hotspot;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Database of the connectivity states the service has been through (network type, state and
 * time). The service keeps it open from its creation to its destruction.
 */
public class HotspotConnectivityStateStore {
	private static final String TAG = "HotspotConnectivityStateStore";

	private static final String DB_NAME = "hotspot_connectivity_state.db";

	private final Context mContext;
	private SQLiteDatabase mDb = null;

	public HotspotConnectivityStateStore(Context context) {
		mContext = context;
	}

	/** Opens (creating when needed) the store; false when it cannot be opened. */
	public synchronized boolean dbOpen() {
		if (mDb != null && mDb.isOpen()) {
			return true;
		}
		try {
			mDb = mContext.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
			mDb.execSQL("CREATE TABLE IF NOT EXISTS states (timestamp INTEGER, type INTEGER, state TEXT)");
			return true;
		} catch (SQLException e) {
			Hotspot.hotspotLog(TAG, "dbOpen: " + e);
			dbClose();
			return false;
		}
	}

	public synchronized void dbClose() {
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
	}
}
