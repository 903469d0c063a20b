package com.ixvirio.hotspot;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Store of the home network detection (HND): the often seen secured networks, keyed by hex SSID
 * and BSSID, with their security (1 = WEP, otherwise WPA), HND state, reporting counters and
 * times, plus the one pending HND notification. Each object opens its own connection to the
 * shared database with dbOpen; every method is a no-op (or returns the empty answer) while the
 * store is closed.
 */
public class HotspotOftSeenStore {
	private static final String TAG = "HotspotOftSeenStore";

	private static final String DB_NAME = "hotspot_oftseen.db";
	private static final String TABLE_NETWORKS = "networks";
	private static final String TABLE_PENDING = "pending";
	private static final String WHERE_NETWORK = "ssid = ? AND bssid = ?";

	/** HND states: 1 learning, 2 monitoring, 3 ignore, 4 missed dialog. */
	private static final int STATE_LEARNING = 1;

	private final Context mContext;
	private SQLiteDatabase mDb = null;

	public HotspotOftSeenStore(Context context) {
		mContext = context;
	}

	/** Opens the store; true when it is open. */
	public synchronized boolean dbOpen() {
		if (mDb != null && mDb.isOpen()) {
			return true;
		}
		try {
			mDb = mContext.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
			mDb.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NETWORKS + " (ssid TEXT NOT NULL, bssid TEXT NOT NULL, "
					+ "security INTEGER, state INTEGER DEFAULT " + STATE_LEARNING + ", seen_count INTEGER DEFAULT 0, "
					+ "notify_count INTEGER DEFAULT 0, last_connected INTEGER DEFAULT 0, "
					+ "last_sent_intent INTEGER DEFAULT 0, PRIMARY KEY (ssid, bssid))");
			mDb.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PENDING
					+ " (id INTEGER PRIMARY KEY CHECK (id = 1), pending INTEGER, ssid TEXT, bssid TEXT)");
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

	/** The stored security of the network, or null when it is not in the store. */
	public synchronized Integer getSecurity(String hexSsid, String bssid) {
		if (mDb == null || hexSsid == null || bssid == null) {
			return null;
		}
		Cursor c = null;
		try {
			c = mDb.query(TABLE_NETWORKS, new String[] { "security" }, WHERE_NETWORK, new String[] { hexSsid, bssid },
					null, null, null);
			return (c.moveToFirst() && !c.isNull(0)) ? c.getInt(0) : null;
		} catch (SQLException e) {
			Hotspot.hotspotLog(TAG, "getSecurity: " + e);
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/** Sets the security of the network (1 = WEP, 2 = WPA), adding it when it is not in the store. */
	public synchronized void setSecurity(String hexSsid, String bssid, int security) {
		if (ensureNetwork(hexSsid, bssid)) {
			ContentValues cv = new ContentValues();
			cv.put("security", security);
			update(cv, hexSsid, bssid);
		}
	}

	/** Counts one more sighting of the network, if it is in the store. */
	public synchronized void incSeenCount(String hexSsid, String bssid) {
		if (mDb == null || hexSsid == null || bssid == null) {
			return;
		}
		try {
			mDb.execSQL("UPDATE " + TABLE_NETWORKS + " SET seen_count = seen_count + 1 WHERE " + WHERE_NETWORK,
					new Object[] { hexSsid, bssid });
		} catch (SQLException e) {
			Hotspot.hotspotLog(TAG, "incSeenCount: " + e);
		}
	}

	/**
	 * True when the network is still learning, was seen at least minSeen times and was last offered
	 * before sentBefore.
	 */
	public synchronized boolean isReadyToOffer(String hexSsid, String bssid, int minSeen, long sentBefore) {
		if (mDb == null || hexSsid == null || bssid == null) {
			return false;
		}
		try {
			return DatabaseUtils.longForQuery(mDb, "SELECT COUNT(*) FROM " + TABLE_NETWORKS + " WHERE " + WHERE_NETWORK
					+ " AND state = ? AND seen_count >= ? AND last_sent_intent < ?", new String[] { hexSsid, bssid,
					Integer.toString(STATE_LEARNING), Integer.toString(minSeen), Long.toString(sentBefore) }) > 0;
		} catch (SQLException e) {
			Hotspot.hotspotLog(TAG, "isReadyToOffer: " + e);
			return false;
		}
	}

	/** Sets the HND state of the network, adding it when it is not in the store. */
	public synchronized void setState(String hexSsid, String bssid, int state) {
		if (ensureNetwork(hexSsid, bssid)) {
			ContentValues cv = new ContentValues();
			cv.put("state", state);
			update(cv, hexSsid, bssid);
		}
	}

	public synchronized void resetReportingCounters(String hexSsid, String bssid) {
		ContentValues cv = new ContentValues();
		cv.put("seen_count", 0);
		cv.put("notify_count", 0);
		update(cv, hexSsid, bssid);
	}

	/** Forgets every network still in the learning state. */
	public synchronized void removeAllLearning() {
		if (mDb != null) {
			try {
				mDb.delete(TABLE_NETWORKS, "state = ?", new String[] { Integer.toString(STATE_LEARNING) });
			} catch (SQLException e) {
				Hotspot.hotspotLog(TAG, "removeAllLearning: " + e);
			}
		}
	}

	/** Records when the HND flow was last offered for the network; ignored for a null network. */
	public synchronized void setLastSentIntent(String hexSsid, String bssid, long time) {
		ContentValues cv = new ContentValues();
		cv.put("last_sent_intent", time);
		update(cv, hexSsid, bssid);
	}

	/** Records a connection to the network now, if it is in the store. */
	public synchronized void setLastConnected(String hexSsid, String bssid) {
		ContentValues cv = new ContentValues();
		cv.put("last_connected", System.currentTimeMillis());
		update(cv, hexSsid, bssid);
	}

	public synchronized boolean isNotificationPending() {
		Cursor c = pendingRow();
		try {
			return c != null && c.moveToFirst() && c.getInt(0) != 0;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Sets or clears the pending notification. A non-null network becomes the pending one; with a
	 * null network the last one is kept, so it can still be read after the flag is cleared.
	 */
	public synchronized void setNotificationPending(String hexSsid, String bssid, boolean pending) {
		if (mDb == null) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("id", 1);
		cv.put("pending", pending ? 1 : 0);
		if (hexSsid != null) {
			cv.put("ssid", hexSsid);
			cv.put("bssid", bssid);
		}
		try {
			mDb.insertWithOnConflict(TABLE_PENDING, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
			mDb.update(TABLE_PENDING, cv, "id = 1", null);
		} catch (SQLException e) {
			Hotspot.hotspotLog(TAG, "setNotificationPending: " + e);
		}
	}

	public synchronized String getPendingNotificationSSID() {
		return pendingColumn(2);
	}

	public synchronized String getPendingNotificationBSSID() {
		return pendingColumn(3);
	}

	/** Empties the store and clears the pending notification. */
	public synchronized void reset() {
		if (mDb != null) {
			try {
				mDb.delete(TABLE_NETWORKS, null, null);
				mDb.delete(TABLE_PENDING, null, null);
			} catch (SQLException e) {
				Hotspot.hotspotLog(TAG, "reset: " + e);
			}
		}
	}

	private boolean ensureNetwork(String hexSsid, String bssid) {
		if (mDb == null || hexSsid == null || bssid == null) {
			return false;
		}
		ContentValues cv = new ContentValues();
		cv.put("ssid", hexSsid);
		cv.put("bssid", bssid);
		try {
			mDb.insertWithOnConflict(TABLE_NETWORKS, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
			return true;
		} catch (SQLException e) {
			Hotspot.hotspotLog(TAG, "ensureNetwork: " + e);
			return false;
		}
	}

	private void update(ContentValues cv, String hexSsid, String bssid) {
		if (mDb == null || hexSsid == null || bssid == null) {
			return;
		}
		try {
			mDb.update(TABLE_NETWORKS, cv, WHERE_NETWORK, new String[] { hexSsid, bssid });
		} catch (SQLException e) {
			Hotspot.hotspotLog(TAG, "update: " + e);
		}
	}

	private Cursor pendingRow() {
		if (mDb == null) {
			return null;
		}
		try {
			return mDb.query(TABLE_PENDING, new String[] { "pending", "id", "ssid", "bssid" }, "id = 1", null, null,
					null, null);
		} catch (SQLException e) {
			Hotspot.hotspotLog(TAG, "pendingRow: " + e);
			return null;
		}
	}

	private String pendingColumn(int column) {
		Cursor c = pendingRow();
		try {
			return (c != null && c.moveToFirst()) ? c.getString(column) : null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
}
