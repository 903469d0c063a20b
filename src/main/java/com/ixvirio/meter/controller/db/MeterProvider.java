package com.ixvirio.meter.controller.db;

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
 * The data meter's store in SQLite: "preferences" holds name/value rows (an insert replaces the row
 * of that name), and "traffic" holds the traffic samples, one row per network type and collection.
 * Rows are only added or replaced.
 */
public class MeterProvider extends ContentProvider {
	public static final String AUTHORITY = "com.ixvirio.provider.MeterProv";
	public static final Uri PREFERENCES_URI = Uri.parse("content://" + AUTHORITY + "/preferences");
	public static final Uri TRAFFIC_URI = Uri.parse("content://" + AUTHORITY + "/traffic");

	/** Columns of preferences. */
	public static final String NAME = "name";
	public static final String VALUE = "value";
	/** Columns of traffic: when the sample was taken, the NetworkType name, the bytes counted. */
	public static final String TIME = "time";
	public static final String NETWORK_TYPE = "network_type";
	public static final String BYTES = "bytes";

	private static final String[] TABLES = { null, "preferences", "traffic" };
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(AUTHORITY, TABLES[1], 1);
		sMatcher.addURI(AUTHORITY, TABLES[2], 2);
	}

	private MeterDb mDb;

	@Override
	public boolean onCreate() {
		mDb = new MeterDb(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return mDb.getReadableDatabase().query(table(uri), projection, selection, selectionArgs,
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mDb.getWritableDatabase().insertWithOnConflict(table(uri), null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	/** Rows are only written through insert. */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	/** Rows are only written through insert. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.ixvirio.meter." + table(uri);
	}

	private static String table(Uri uri) {
		int match = sMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return TABLES[match];
	}

	private static class MeterDb extends SQLiteOpenHelper {
		MeterDb(Context ctx) {
			super(ctx, "meter.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLES[1] + " (" + NAME + " TEXT PRIMARY KEY, " + VALUE
					+ " TEXT)");
			db.execSQL("CREATE TABLE " + TABLES[2] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ TIME + " INTEGER NOT NULL, " + NETWORK_TYPE + " TEXT NOT NULL, " + BYTES
					+ " INTEGER NOT NULL)");
			db.execSQL("CREATE INDEX traffic_type_time ON " + TABLES[2] + " (" + NETWORK_TYPE + ", "
					+ TIME + ")");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
