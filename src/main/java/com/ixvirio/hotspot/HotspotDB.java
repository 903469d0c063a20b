package com.ixvirio.hotspot;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.os.StatFs;

import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * The hotspot profile database: one row per network profile (ssid in hex form, priority,
 * wildcard flag, psk, wepkey and the cpid of the provider) plus a meta table with the last
 * profile update id and the "initial db" flag.
 *
 * The database is either the internal file in the app's database directory, or, once it has been
 * downloaded from the profile server and installed, the external file on external storage. The
 * installed external file's predecessor is kept as a backup that restoreBackup puts back.
 *
 * A profile ssid ending in "%" is a wildcard: it matches every ssid that starts with the part
 * before the "%". The ssid "%" alone matches every network (the diagnostic tool's "match all").
 */
public class HotspotDB {
	private static final String TAG = "HotspotDB";

	private static final String INTERNAL_DB_NAME = "hotspot_profiles.db";
	private static final String EXTERNAL_DB_NAME = "hotspot_profiles_ext.db";
	private static final String DOWNLOAD_SUFFIX = ".download";
	private static final String BACKUP_SUFFIX = ".bak";
	private static final String NEW_SUFFIX = ".new";

	/** Preference ("hotspotservice") telling whether the installed external database is in use. */
	private static final String PREF_USING_EXTERNAL = "profile-db-external";

	private static final String TABLE_PROFILES = "profiles";
	private static final String TABLE_META = "meta";
	private static final String META_LAST_UPDATE_ID = "last-update-id";
	private static final String META_INITIAL = "initial";
	private static final String DEFAULT_LAST_UPDATE_ID = "0";
	private static final String WILDCARD_ALL = "%";
	private static final String[] PROFILE_COLUMNS = { "ssid", "priority", "wildcard", "psk", "wepkey", "cpid" };

	/** Space, in MB, that must stay free besides what the caller asks for. */
	private static final int MIN_INTERNAL_SPACE_MB = 5;
	private static final int MIN_EXTERNAL_SPACE_MB = 20;

	private static final int DOWNLOAD_CONNECT_TIMEOUT = 10000;
	private static final int DOWNLOAD_READ_TIMEOUT = 60000;

	private static volatile boolean sDownloading = false;
	/** Set when a database file was found corrupt; cleared when a fresh one is installed. */
	private static volatile boolean sInitialDbCorrupt = false;

	private final Context mContext;
	private final boolean mForceRebuild;
	private final boolean mExternal;
	private SQLiteDatabase mDb = null;
	private boolean mErrors = false;

	/**
	 * @param context any context of the app
	 * @param forceRebuild when true, dbOpen throws the internal database away and creates an empty
	 *            initial one
	 */
	public HotspotDB(Context context, boolean forceRebuild) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mForceRebuild = forceRebuild;
		mExternal = prefs(mContext).getBoolean(PREF_USING_EXTERNAL, false);
	}

	/**
	 * A database object for state queries (usingExternal, initialDbCorrupt); it is not opened.
	 */
	public HotspotDB(HotspotService service) {
		this(service.getContext(), false);
	}

	/* ------------------------------------------------------------------ open / close */

	/** Opens the database read-only. */
	public boolean dbOpen() {
		return dbOpen(SQLiteDatabase.OPEN_READONLY);
	}

	/**
	 * Opens the database with the given SQLiteDatabase open flags (0 is read-write). A missing
	 * internal database is created empty and marked initial. Returns false when the external
	 * database is in use but its file is missing. SQLite errors are thrown.
	 */
	public synchronized boolean dbOpen(int flags) {
		if (isOpen()) {
			return true;
		}
		File file = mExternal ? externalFile(mContext, "") : internalFile(mContext, "");
		if (file == null) {
			Hotspot.hotspotLog(TAG, "dbOpen: external storage unavailable");
			mErrors = true;
			return false;
		}
		if (!mExternal) {
			if (mForceRebuild) {
				Hotspot.hotspotLog(TAG, "dbOpen: rebuilding internal database");
				deleteDbFile(file);
			}
			if (!file.exists()) {
				createDatabase(file);
			}
		} else if (!file.exists()) {
			Hotspot.hotspotLog(TAG, "dbOpen: external database missing");
			mErrors = true;
			return false;
		}
		try {
			mDb = openFile(file, flags);
			if ((flags & SQLiteDatabase.OPEN_READONLY) == 0) {
				createSchema(mDb);
			}
		} catch (SQLiteException e) {
			mErrors = true;
			mDb = null;
			throw e;
		}
		return true;
	}

	public synchronized void dbClose() {
		if (mDb != null) {
			try {
				mDb.close();
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "dbClose: " + e);
			}
			mDb = null;
		}
	}

	public synchronized boolean isOpen() {
		return mDb != null && mDb.isOpen();
	}

	public void transStart() {
		mDb.beginTransaction();
	}

	public void transSuccessful() {
		mDb.setTransactionSuccessful();
	}

	public void transEnd() {
		mDb.endTransaction();
	}

	public boolean inTransaction() {
		return mDb != null && mDb.inTransaction();
	}

	/** True once any database operation of this object has failed. */
	public boolean errors() {
		return mErrors;
	}

	public void clearErrors() {
		mErrors = false;
	}

	/* ------------------------------------------------------------------ profiles */

	/** Binds ssid, priority, wildcard, psk, wepkey, cpid. */
	public SQLiteStatement createAddProfileSqlStatement() {
		return mDb.compileStatement("INSERT INTO " + TABLE_PROFILES
				+ " (ssid, priority, wildcard, psk, wepkey, cpid) VALUES (?, ?, ?, ?, ?, ?)");
	}

	/** Binds priority, wildcard, psk, wepkey, then the ssid and cpid of the row. */
	public SQLiteStatement createUpdateProfileSqlStatement() {
		return mDb.compileStatement("UPDATE " + TABLE_PROFILES
				+ " SET priority = ?, wildcard = ?, psk = ?, wepkey = ? WHERE ssid = ? AND cpid = ?");
	}

	/** Binds the ssid and cpid of the row. */
	public SQLiteStatement createDeleteProfileSqlStatement() {
		return mDb.compileStatement("DELETE FROM " + TABLE_PROFILES + " WHERE ssid = ? AND cpid = ?");
	}

	public boolean addProfile(SQLiteStatement stmt, String ssid, int priority, boolean wildcard, String psk,
			String wepkey, int cpid) {
		try {
			stmt.clearBindings();
			bindString(stmt, 1, ssid);
			stmt.bindLong(2, priority);
			stmt.bindLong(3, wildcard ? 1 : 0);
			bindString(stmt, 4, psk);
			bindString(stmt, 5, wepkey);
			stmt.bindLong(6, cpid);
			return stmt.executeInsert() != -1;
		} catch (SQLException e) {
			return failed("addProfile", e);
		}
	}

	public boolean updateProfile(SQLiteStatement stmt, String ssid, int priority, boolean wildcard, String psk,
			String wepkey, int cpid) {
		try {
			stmt.clearBindings();
			stmt.bindLong(1, priority);
			stmt.bindLong(2, wildcard ? 1 : 0);
			bindString(stmt, 3, psk);
			bindString(stmt, 4, wepkey);
			bindString(stmt, 5, ssid);
			stmt.bindLong(6, cpid);
			stmt.executeUpdateDelete();
			return true;
		} catch (SQLException e) {
			return failed("updateProfile", e);
		}
	}

	/** Deletes the profile of the given ssid and cpid; deleting a missing profile succeeds. */
	public boolean deleteProfile(SQLiteStatement stmt, String ssid, int cpid) {
		try {
			stmt.clearBindings();
			bindString(stmt, 1, ssid);
			stmt.bindLong(2, cpid);
			stmt.executeUpdateDelete();
			return true;
		} catch (SQLException e) {
			return failed("deleteProfile", e);
		}
	}

	/**
	 * Deletes every profile of a cpid. The callers pass no statement; a statement given here is
	 * not used.
	 */
	public boolean deleteProfile(SQLiteStatement stmt, int cpid) {
		try {
			mDb.delete(TABLE_PROFILES, "cpid = ?", new String[] { Integer.toString(cpid) });
			return true;
		} catch (SQLException e) {
			return failed("deleteProfile(cpid)", e);
		}
	}

	public boolean profileExists(String ssid, int cpid) {
		Cursor c = null;
		try {
			c = mDb.rawQuery("SELECT 1 FROM " + TABLE_PROFILES + " WHERE ssid = ? AND cpid = ? LIMIT 1",
					new String[] { ssid, Integer.toString(cpid) });
			return c.moveToFirst();
		} catch (SQLException e) {
			return failed("profileExists", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * The best profile for a network: an exact ssid match comes before a wildcard match, then the
	 * higher priority wins. A secure network needs a profile with a psk or wep key, an open network
	 * one without. Returns null when nothing matches or the database is not open.
	 */
	public HotspotProfile getProfile(SSID ssid, boolean secure) {
		if (!isOpen() || ssid == null || ssid.getString() == null) {
			return null;
		}
		String hex = ssid.getString();
		String keyTest = secure ? "(psk IS NOT NULL OR wepkey IS NOT NULL)" : "(psk IS NULL AND wepkey IS NULL)";
		Cursor c = null;
		try {
			c = mDb.rawQuery("SELECT ssid, priority, wildcard, psk, wepkey, cpid FROM " + TABLE_PROFILES
					+ " WHERE (ssid = ? COLLATE NOCASE OR (substr(ssid, -1) = '%' AND ? LIKE ssid)) AND "
					+ keyTest + " ORDER BY (ssid = ? COLLATE NOCASE) DESC, priority DESC LIMIT 1",
					new String[] { hex, hex, hex });
			if (!c.moveToFirst()) {
				return null;
			}
			HotspotProfile prof = readProfile(c);
			prof.setBssid(ssid.getBssid());
			return prof;
		} catch (SQLException e) {
			failed("getProfile", e);
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public ArrayList<HotspotProfile> getProfilesForCpid(int cpid) {
		ArrayList<HotspotProfile> result = new ArrayList<HotspotProfile>();
		Cursor c = null;
		try {
			c = mDb.query(TABLE_PROFILES, PROFILE_COLUMNS, "cpid = ?", new String[] { Integer.toString(cpid) },
					null, null, null);
			while (c.moveToNext()) {
				result.add(readProfile(c));
			}
		} catch (SQLException e) {
			failed("getProfilesForCpid", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	/* ------------------------------------------------------------------ match all */

	public boolean wildCardExists() {
		return profileExists(WILDCARD_ALL, 0);
	}

	/** Adds the open "%" profile that matches every network. */
	public void addWildcard() {
		ContentValues cv = new ContentValues();
		cv.put("ssid", WILDCARD_ALL);
		cv.put("priority", 0);
		cv.put("wildcard", 1);
		cv.put("cpid", 0);
		try {
			mDb.insert(TABLE_PROFILES, null, cv);
		} catch (SQLException e) {
			failed("addWildcard", e);
		}
	}

	public void deleteWildcard() {
		try {
			mDb.delete(TABLE_PROFILES, "ssid = ? AND cpid = ?", new String[] { WILDCARD_ALL, "0" });
		} catch (SQLException e) {
			failed("deleteWildcard", e);
		}
	}

	/* ------------------------------------------------------------------ meta */

	public String getLastUpdateId() {
		String id = getMeta(META_LAST_UPDATE_ID);
		return (id != null) ? id : DEFAULT_LAST_UPDATE_ID;
	}

	/** Stores the id of the last applied profile update; the database is then no longer initial. */
	public void setLastUpdateId(String id) {
		setMeta(META_LAST_UPDATE_ID, id);
		setMeta(META_INITIAL, "0");
	}

	/** True until the first profile update has been applied to this database. */
	public boolean getIsInitialDb() {
		return "1".equals(getMeta(META_INITIAL));
	}

	private String getMeta(String name) {
		Cursor c = null;
		try {
			c = mDb.query(TABLE_META, new String[] { "value" }, "name = ?", new String[] { name }, null, null, null);
			return c.moveToFirst() ? c.getString(0) : null;
		} catch (SQLException e) {
			failed("getMeta", e);
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	private void setMeta(String name, String value) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("value", value);
		try {
			mDb.insertWithOnConflict(TABLE_META, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (SQLException e) {
			failed("setMeta", e);
		}
	}

	/* ------------------------------------------------------------------ state */

	/** True when the profile server is configured, so a full database can be downloaded. */
	public boolean externalDbEnabled() {
		return externalDbEnabled(mContext);
	}

	/** True when the installed external database is the one in use. */
	public boolean usingExternal() {
		return mExternal;
	}

	public boolean initialDbCorrupt() {
		return sInitialDbCorrupt;
	}

	/* ------------------------------------------------------------------ statics */

	/** True when the database file in use exists. */
	public static boolean databaseFileExists(HotspotService service) {
		Context ctx = service.getContext();
		File file = prefs(ctx).getBoolean(PREF_USING_EXTERNAL, false) ? externalFile(ctx, "") : internalFile(ctx, "");
		return file != null && file.exists();
	}

	/**
	 * Creates the empty initial internal database when it is missing, then runs the service's
	 * database update check (the download of the full database) on a separate thread.
	 */
	public static void setupDatabase(final HotspotService service) {
		File file = internalFile(service.getContext(), "");
		if (!file.exists()) {
			Hotspot.hotspotLog(TAG, "setupDatabase: creating initial database");
			createDatabase(file);
		}
		new Thread() {
			public void run() {
				try {
					service.doDbUpdateCheck();
				} catch (Throwable t) {
					Hotspot.hotspotLogStackTrace(TAG, t);
				}
			}
		}.start();
	}

	public static boolean isDownloadingProfileDB() {
		return sDownloading;
	}

	public static boolean isExternalDbAvailable(Context context) {
		File file = externalFile(context, "");
		return file != null && file.exists() && file.canRead();
	}

	/** Puts the backup of the external database back in place. Returns false without a backup. */
	public static boolean restoreBackup(Context context) {
		File backup = externalFile(context, BACKUP_SUFFIX);
		File file = externalFile(context, "");
		if (backup == null || !backup.exists()) {
			Hotspot.hotspotLog(TAG, "restoreBackup: no backup");
			return false;
		}
		deleteDbFile(file);
		boolean ok = backup.renameTo(file);
		Hotspot.hotspotLog(TAG, "restoreBackup: " + ok);
		if (ok) {
			sInitialDbCorrupt = false;
		}
		return ok;
	}

	public static void deleteExternalDb(Context context) {
		deleteExternalDb(context, false);
	}

	/**
	 * Deletes the external database and any download in progress, and goes back to the internal
	 * database.
	 * @param deleteBackup also delete the backup (when the old database is of no further use)
	 */
	public static void deleteExternalDb(Context context, boolean deleteBackup) {
		Hotspot.hotspotLog(TAG, "deleteExternalDb backup=" + deleteBackup);
		deleteDbFile(externalFile(context, ""));
		deleteDbFile(externalFile(context, DOWNLOAD_SUFFIX));
		if (deleteBackup) {
			deleteDbFile(externalFile(context, BACKUP_SUFFIX));
		}
		prefs(context).edit().putBoolean(PREF_USING_EXTERNAL, false).commit();
	}

	/**
	 * Downloads the full profile database from the profile server when it is enabled, not yet
	 * installed and there is room for it. Returns true when a download is ready for
	 * renameExternalDb.
	 */
	public static boolean handleExternalDbSetup(Hotspot hotspot, Context context) {
		if (!externalDbEnabled(context) || isExternalDbAvailable(context)) {
			return false;
		}
		if (!isExternalSpaceAvailable(context, 0)) {
			Hotspot.hotspotLog(TAG, "handleExternalDbSetup: not enough external space");
			return false;
		}
		File download = externalFile(context, DOWNLOAD_SUFFIX);
		sDownloading = true;
		try {
			int cpid = hotspot.getHotspotPolicy().getValueInteger("ewfn-cpid", 0);
			String url = "https://" + ResourceHelper.getString(context, "PROFILE") + "/profiledb?version=2&ewfn="
					+ cpid;
			Hotspot.hotspotLog(TAG, "handleExternalDbSetup: downloading " + url);
			if (!download(hotspot, url, download) || !isProfileDatabase(download)) {
				deleteDbFile(download);
				return false;
			}
			return true;
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "handleExternalDbSetup: " + e);
			deleteDbFile(download);
			return false;
		} finally {
			sDownloading = false;
		}
	}

	/**
	 * Prepares a fresh, empty initial internal database when the internal one is missing or was
	 * found corrupt. Returns true when one is ready for renameInternalDb.
	 */
	public static boolean handleInternalDbUpdate(Context context) {
		File file = internalFile(context, "");
		if (file.exists() && !sInitialDbCorrupt) {
			return false;
		}
		File fresh = internalFile(context, NEW_SUFFIX);
		deleteDbFile(fresh);
		try {
			createDatabase(fresh);
			return true;
		} catch (SQLiteException e) {
			Hotspot.hotspotLog(TAG, "handleInternalDbUpdate: " + e);
			deleteDbFile(fresh);
			return false;
		}
	}

	/** Installs the downloaded external database; the one it replaces becomes the backup. */
	public static void renameExternalDb(Context context) {
		File download = externalFile(context, DOWNLOAD_SUFFIX);
		File file = externalFile(context, "");
		if (download == null || !download.exists()) {
			return;
		}
		if (file.exists()) {
			File backup = externalFile(context, BACKUP_SUFFIX);
			deleteDbFile(backup);
			file.renameTo(backup);
			deleteDbFile(file);
		}
		if (download.renameTo(file)) {
			Hotspot.hotspotLog(TAG, "renameExternalDb: external database installed");
			sInitialDbCorrupt = false;
			prefs(context).edit().putBoolean(PREF_USING_EXTERNAL, true).commit();
		}
	}

	/** Installs the internal database prepared by handleInternalDbUpdate. */
	public static void renameInternalDb(Context context) {
		File fresh = internalFile(context, NEW_SUFFIX);
		File file = internalFile(context, "");
		if (!fresh.exists()) {
			return;
		}
		deleteDbFile(file);
		if (fresh.renameTo(file)) {
			Hotspot.hotspotLog(TAG, "renameInternalDb: internal database installed");
			sInitialDbCorrupt = false;
		}
	}

	/** Whether the storage of the database in use has the minimum plus extraMb megabytes free. */
	public static boolean isSpaceAvailable(Context context, int extraMb) {
		return externalDbEnabled(context) ? isExternalSpaceAvailable(context, extraMb)
				: isInternalSpaceAvailable(context, extraMb);
	}

	public static boolean isExternalSpaceAvailable(Context context, int extraMb) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return false;
		}
		File dir = context.getExternalFilesDir(null);
		return dir != null && freeBytes(dir) >= (long) (MIN_EXTERNAL_SPACE_MB + extraMb) * 1024 * 1024;
	}

	public static boolean isInternalSpaceAvailable(Context context, int extraMb) {
		File dir = internalFile(context, "").getParentFile();
		return freeBytes(dir) >= (long) (MIN_INTERNAL_SPACE_MB + extraMb) * 1024 * 1024;
	}

	/* ------------------------------------------------------------------ helpers */

	private static boolean externalDbEnabled(Context context) {
		String server = ResourceHelper.getString(context, "PROFILE");
		return server != null && server.trim().length() > 0;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
	}

	private static File internalFile(Context context, String suffix) {
		return context.getDatabasePath(INTERNAL_DB_NAME + suffix);
	}

	/** null when external storage is not available. */
	private static File externalFile(Context context, String suffix) {
		File dir = context.getExternalFilesDir(null);
		return (dir == null) ? null : new File(dir, EXTERNAL_DB_NAME + suffix);
	}

	private static long freeBytes(File dir) {
		try {
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			return new StatFs(dir.getPath()).getAvailableBytes();
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "freeBytes: " + e);
			return 0;
		}
	}

	/** Opens a database file; corruption is recorded instead of the file being deleted. */
	private static SQLiteDatabase openFile(File file, int flags) {
		return SQLiteDatabase.openDatabase(file.getPath(), null, flags, new DatabaseErrorHandler() {
			@Override
			public void onCorruption(SQLiteDatabase db) {
				Hotspot.hotspotLog(TAG, "profile database corrupt: " + db.getPath());
				sInitialDbCorrupt = true;
			}
		});
	}

	/** Creates a database file with the schema, marked initial. */
	private static void createDatabase(File file) {
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		SQLiteDatabase db = openFile(file, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
		try {
			createSchema(db);
			db.execSQL("INSERT OR REPLACE INTO " + TABLE_META + " (name, value) VALUES (?, ?)",
					new Object[] { META_INITIAL, "1" });
		} finally {
			db.close();
		}
	}

	private static void createSchema(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PROFILES + " (ssid TEXT NOT NULL, priority INTEGER, "
				+ "wildcard INTEGER, psk TEXT, wepkey TEXT, cpid INTEGER)");
		db.execSQL("CREATE INDEX IF NOT EXISTS profiles_ssid ON " + TABLE_PROFILES + " (ssid)");
		db.execSQL("CREATE INDEX IF NOT EXISTS profiles_cpid ON " + TABLE_PROFILES + " (cpid)");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_META + " (name TEXT PRIMARY KEY, value TEXT)");
	}

	/** True when the file opens as a database holding the profiles table. */
	private static boolean isProfileDatabase(File file) {
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = openFile(file, SQLiteDatabase.OPEN_READONLY);
			c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
					new String[] { TABLE_PROFILES });
			return c.moveToFirst();
		} catch (SQLiteException e) {
			Hotspot.hotspotLog(TAG, "downloaded database unusable: " + e);
			return false;
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	private static boolean download(Hotspot hotspot, String url, File target) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(DOWNLOAD_CONNECT_TIMEOUT);
		conn.setReadTimeout(DOWNLOAD_READ_TIMEOUT);
		conn.setRequestProperty("X-DS-SIGNATURE", hotspot.hotspotGetSig());
		conn.setRequestProperty("X-DS-UUID", hotspot.hotspotUuid());
		conn.setRequestProperty("X-DS-VERSION", hotspot.hotspotVersion());
		conn.setRequestProperty("User-Agent", hotspot.hotspotGetUserAgent());
		InputStream in = null;
		OutputStream out = null;
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Hotspot.hotspotLog(TAG, "download failed: HTTP " + conn.getResponseCode());
				return false;
			}
			in = conn.getInputStream();
			out = new FileOutputStream(target);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return true;
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			conn.disconnect();
		}
	}

	private static void deleteDbFile(File file) {
		if (file != null) {
			SQLiteDatabase.deleteDatabase(file);
		}
	}

	private static void bindString(SQLiteStatement stmt, int index, String value) {
		if (value == null) {
			stmt.bindNull(index);
		} else {
			stmt.bindString(index, value);
		}
	}

	private static HotspotProfile readProfile(Cursor c) {
		HotspotProfile prof = new HotspotProfile(c.getString(0), c.getString(4), c.getString(3), c.getInt(1),
				c.getInt(5), c.getInt(2) != 0);
		prof.setSecure(prof.getPsk() != null || prof.getWepkey() != null);
		return prof;
	}

	private boolean failed(String what, Exception e) {
		Hotspot.hotspotLog(TAG, what + ": " + e);
		mErrors = true;
		return false;
	}
}
