package com.ixvirio.hotspot.bha;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.SSID;

/**
 * Remembers, per network, what the user chose on the blackhole warning (the notification's bit
 * flags: 1 remember, 2 ignore, 4 disconnect). Networks are keyed by SSID.getString().
 */
public class BlackholeDB {
	private static final String TAG = "BlackholeDB";

	/** Forget the network's choice; with a null SSID, every network's. */
	public static final int OP_DELETE = 1;
	/** Store the given choice for the network. */
	public static final int OP_STORE = 2;
	/** Read the network's stored choice: 0 if there is none. */
	public static final int OP_QUERY = 4;

	private static final String DB_NAME = "blackhole.db";
	private static final String TABLE = "blackhole";

	private final SQLiteOpenHelper mHelper;

	public BlackholeDB(Context ctx) {
		mHelper = new SQLiteOpenHelper(ctx, DB_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (ssid TEXT PRIMARY KEY, selection INTEGER NOT NULL)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * Reads, stores or forgets the user's choice for a network.
	 * @param ssid the network (null only with OP_DELETE)
	 * @param selection the choice to store (OP_STORE only)
	 * @param operation OP_QUERY, OP_STORE or OP_DELETE
	 * @return OP_QUERY: the stored choice, or 0; OP_STORE: the choice stored; OP_DELETE: the number
	 *         of networks forgotten; -1 for an unknown operation
	 */
	public synchronized int manipulateBlackholeDB(SSID ssid, int selection, int operation) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		switch (operation) {
		case OP_QUERY:
			Cursor c = db.query(TABLE, new String[] { "selection" }, "ssid = ?",
					new String[] { ssid.getString() }, null, null, null);
			try {
				return c.moveToFirst() ? c.getInt(0) : 0;
			} finally {
				c.close();
			}
		case OP_STORE:
			ContentValues cv = new ContentValues();
			cv.put("ssid", ssid.getString());
			cv.put("selection", selection);
			db.insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			Hotspot.hotspotLog(TAG, "Stored choice " + selection + " for " + ssid);
			return selection;
		case OP_DELETE:
			if (ssid == null)
				return db.delete(TABLE, null, null);
			return db.delete(TABLE, "ssid = ?", new String[] { ssid.getString() });
		default:
			Hotspot.hotspotLog(TAG, "Unknown operation " + operation);
			return -1;
		}
	}
}
