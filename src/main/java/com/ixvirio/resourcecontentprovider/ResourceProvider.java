package com.ixvirio.resourcecontentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Serves name/id/value rows to ResourceHelper. The rows are the settings of assets/config
 * (key=value lines) and the resources the app registers through ResourceHelper's insert helpers.
 * An insert on CONTENT_URI overwrites the row of that name; on CONTENT_URI_IF_ABSENT the first row
 * is kept. A row holding only the key "save" (ResourceHelper.saveIds) writes the registered rows
 * to a database, from which they are read back when the provider starts, so they resolve before
 * the app registers them again. Settings from assets/config always win over saved rows.
 */
public class ResourceProvider extends ContentProvider {
	private static final String TAG = "ResourceProvider";
	private static final String AUTHORITY = "com.ixvirio.provider.ResourceProv";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/resource");
	public static final Uri CONTENT_URI_IF_ABSENT = Uri.parse("content://" + AUTHORITY
			+ "/resource_if_absent");

	private static final String CONFIG_ASSET = "config";
	private static final int RESOURCE = 1;
	private static final int RESOURCE_IF_ABSENT = 2;
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(AUTHORITY, "resource", RESOURCE);
		sMatcher.addURI(AUTHORITY, "resource_if_absent", RESOURCE_IF_ABSENT);
	}

	/** Rows by name. Names match ignoring case, as ResourceCursor matches them. */
	private final TreeMap<String, DSResource> mRows = new TreeMap<String, DSResource>(
			String.CASE_INSENSITIVE_ORDER);
	private final Properties mConfig = new Properties();
	private SavedRows mSaved;

	@Override
	public boolean onCreate() {
		mSaved = new SavedRows(getContext());
		for (DSResource r : mSaved.load())
			mRows.put(r.name, r);
		try {
			InputStream in = getContext().getAssets().open(CONFIG_ASSET);
			try {
				mConfig.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "no assets/" + CONFIG_ASSET, e);
		}
		for (String key : mConfig.stringPropertyNames())
			mRows.put(key, new DSResource(key, 0, mConfig.getProperty(key).trim()));
		return true;
	}

	/**
	 * The selection is a column name and selectionArgs the values to match in it; without them
	 * every row is returned. Rows come sorted by name.
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		checkUri(uri);
		List<DSResource> rows = new ArrayList<DSResource>(mRows.values());
		if (selection == null || selectionArgs == null)
			return new ResourceCursor(rows);
		return new ResourceCursor(rows, selection, selectionArgs);
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		int match = checkUri(uri);
		if (values.containsKey("save")) {
			List<DSResource> rows = new ArrayList<DSResource>();
			for (DSResource r : mRows.values())
				if (!mConfig.containsKey(r.name))
					rows.add(r);
			mSaved.save(rows);
			return CONTENT_URI;
		}
		String name = values.getAsString("name");
		if (name == null)
			throw new IllegalArgumentException("resource row without a name");
		if (match == RESOURCE || !mRows.containsKey(name)) {
			Integer id = values.getAsInteger("id");
			mRows.put(name, new DSResource(name, id == null ? 0 : id, values.getAsString("value")));
		}
		return Uri.withAppendedPath(CONTENT_URI, name);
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
		checkUri(uri);
		return "vnd.android.cursor.dir/vnd.ixvirio.resource";
	}

	private static int checkUri(Uri uri) {
		int match = sMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return match;
	}

	/** The database the registered rows are saved to; it is open only while it is read or written. */
	private static class SavedRows extends SQLiteOpenHelper {
		private static final String TABLE = "resource";
		private static final String[] COLUMNS = { "name", "id", "value" };

		SavedRows(Context ctx) {
			super(ctx, "resources.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (name TEXT PRIMARY KEY, id INTEGER, value TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		Collection<DSResource> load() {
			List<DSResource> rows = new ArrayList<DSResource>();
			Cursor c = getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null, null);
			try {
				while (c.moveToNext())
					rows.add(new DSResource(c.getString(0), c.getInt(1), c.getString(2)));
			} finally {
				c.close();
				close();
			}
			return rows;
		}

		void save(Collection<DSResource> rows) {
			SQLiteDatabase db = getWritableDatabase();
			db.beginTransaction();
			try {
				db.delete(TABLE, null, null);
				for (DSResource r : rows) {
					ContentValues cv = new ContentValues();
					cv.put("name", r.name);
					cv.put("id", r.id);
					cv.put("value", r.value);
					db.insert(TABLE, null, cv);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				close();
			}
		}
	}
}
