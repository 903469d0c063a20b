/*
 * Every entry point but update and delete first matches the URI against the single events path and
 * throws for anything else. query and insert then go straight to the database opened by the nested
 * helper class. update and delete change nothing and report 0 rows. Callers use the public column
 * constants to build ContentValues and selections with the same strings the table is created with.
 */
package com.ixvirio.EvalContentProvider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the evaluation-mode events in SQLite, one row per event in the table "events". Rows are
 * only added; EvalProviderHelper writes and reads them. A query takes the row limit from the URI
 * query parameter "limit".
 */
public class EvalProvider extends ContentProvider {
	public static final String AUTHORITY = "com.ixvirio.provider.EvalProv";
	/**
	 * This is the only URI the matcher accepts; any other path, including one with an id appended,
	 * makes checkUri throw.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/events");
	public static final String PARAM_LIMIT = "limit";

	/**
	 * Column names used by the table definition and by callers' ContentValues, selections and
	 * cursor reads, so both sides refer to the same columns.
	 */
	public static final String _ID = "_id";
	public static final String TYPE = "type";
	public static final String TIME = "time";
	public static final String DECISION = "decision";
	public static final String REASON = "reason";
	public static final String SSID = "ssid";
	public static final String SYSTEM_INTENT = "system_intent";
	public static final String SYSTEM_DESC = "system_desc";
	public static final String CONN_PREF = "conn_pref";
	public static final String SIGNAL_STRENGTH = "signal_strength";
	public static final String THROUGHPUT = "throughput";
	public static final String IS_CVN = "is_cvn";
	public static final String BEARER = "bearer";
	public static final String OPERATOR_NAME = "operator_name";
	public static final String MOBILE_PROTOCOL = "mobile_protocol";

	private static final String TABLE = "events";
	/**
	 * Match code for the events path; the matcher returns NO_MATCH for every other URI.
	 */
	private static final int EVENTS = 1;
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(AUTHORITY, "events", EVENTS);
	}

	private EvalDb mDb;

	@Override
	public boolean onCreate() {
		// Only constructs the helper; the database file is opened, or created, on the first
		// getReadableDatabase or getWritableDatabase call.
		mDb = new EvalDb(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		checkUri(uri);
		String limit = uri.getQueryParameter(PARAM_LIMIT);
		if (limit != null) {
			// Passing the parameter through parseInt means only a plain integer reaches the SQL
			// LIMIT clause, e.g. "05" becomes "5", while a non-numeric value throws
			// NumberFormatException.
			limit = String.valueOf(Integer.parseInt(limit));
		}
		// A null limit returns every matching row.
		return mDb.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null,
				null, sortOrder, limit);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		checkUri(uri);
		// SQLiteDatabase.insert returns -1 on failure, which becomes a null URI; otherwise the new
		// id is appended, e.g. id 7 gives CONTENT_URI followed by /7.
		long id = mDb.getWritableDatabase().insert(TABLE, null, values);
		return id < 0 ? null : ContentUris.withAppendedId(CONTENT_URI, id);
	}

	/** Events are only added. */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	/** Events are only added. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		checkUri(uri);
		// A directory type, since the only matched URI stands for the whole table.
		return "vnd.android.cursor.dir/vnd.ixvirio.evalevent";
	}

	private static void checkUri(Uri uri) {
		if (sMatcher.match(uri) != EVENTS)
			throw new IllegalArgumentException("Unknown URI " + uri);
	}

	private static class EvalDb extends SQLiteOpenHelper {
		EvalDb(Context ctx) {
			super(ctx, "eval.db", null, 1);
		}

		/**
		 * Runs only when the database file is first created; the type column is NOT NULL, so an
		 * insert without a type fails and insert returns null.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// AUTOINCREMENT keeps ids increasing, so id order is insertion order.
			db.execSQL("CREATE TABLE " + TABLE + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ TYPE + " INTEGER NOT NULL, " + TIME + " INTEGER, " + DECISION + " TEXT, "
					+ REASON + " TEXT, " + SSID + " TEXT, " + SYSTEM_INTENT + " TEXT, "
					+ SYSTEM_DESC + " TEXT, " + CONN_PREF + " REAL, " + SIGNAL_STRENGTH + " REAL, "
					+ THROUGHPUT + " REAL, " + IS_CVN + " INTEGER, " + BEARER + " TEXT, "
					+ OPERATOR_NAME + " TEXT, " + MOBILE_PROTOCOL + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
