package com.ixvirio.hotspot;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Persistent history of the access points the device has connected to, keyed by BSSID and SSID,
 * with a connection count, the security capability and, once a fix has been taken while
 * connected, the access point's location. Radio control's location trigger uses it: while Wi-Fi
 * is off, WifiEnablerTask turns Wi-Fi on when the device is inside the bounding box of a known
 * access point, and disableWifiIfOutsideBox turns it off again outside all of them.
 *
 * Entries older than the lifetime are purged; above the capacity, the least recently connected
 * entries go. Attempt and backoff periods are absolute times in ms, kept in the "hotspotservice"
 * preferences; 0 means unset.
 */
public class HotspotConnectionHistory {
	private static final String TAG = "HotspotConnectionHistory";

	private static final String DB_NAME = "hotspot_connection_history.db";
	private static final String TABLE_HISTORY = "history";
	private static final String TABLE_META = "meta";
	private static final String META_DEVICE_ID = "device-id";
	private static final String[] COLUMNS = { "bssid", "ssid", "security", "connections", "timestamp", "provider",
			"latitude", "longitude", "accuracy", "loctimestamp" };

	private static final String PREF_WIFI_ENABLE_ATTEMPT_PERIOD = "connection-history-wifi-enable-attempt-period";
	private static final String PREF_WIFI_ENABLE_BACKOFF_PERIOD = "connection-history-wifi-enable-backoff-period";
	private static final String PREF_UNACCEPTABLE_LOCATION_BACKOFF_PERIOD =
			"connection-history-unacceptable-location-backoff-period";

	private static final long MINUTE = 60 * 1000L;
	private static final long DAY = 24 * 60 * MINUTE;
	/** An entry not connected to for this long is purged. */
	private static final long ENTRY_LIFETIME = 90 * DAY;
	/** A hotspot's stored location older than this is refreshed on the next connection. */
	private static final long LOCATION_STALE_AGE = 30 * DAY;
	/** A fix older than this no longer tells where the device is now. */
	private static final long LOCATION_EXPIRY_AGE = 10 * MINUTE;
	/** Worst accuracy, in metres, of a usable fix. */
	private static final float LOCATION_MIN_ACCURACY = 200.0f;
	/** Margin, in metres, added around a hotspot's fix to make its bounding box. */
	private static final double HOTSPOT_RANGE = 100.0;
	private static final long LOCATION_REQUEST_TIMEOUT = 30 * 1000L;
	private static final long UNACCEPTABLE_LOCATION_BACKOFF = 15 * MINUTE;
	/** After Wi-Fi goes off, the location is checked every CHECK_INTERVAL for this long ... */
	private static final long WIFI_ENABLE_ATTEMPT_WINDOW = 2 * 60 * MINUTE;
	private static final long WIFI_ENABLE_CHECK_INTERVAL = 10 * MINUTE;
	/** ... and every BACKOFF after it. */
	private static final long WIFI_ENABLE_BACKOFF = 60 * MINUTE;

	private static final String[] PROVIDERS = { LocationManager.PASSIVE_PROVIDER, LocationManager.NETWORK_PROVIDER,
			LocationManager.GPS_PROVIDER };

	private final HotspotService mService;
	private final Context mContext;
	private final String mDeviceId;
	private int mCapacity;
	private final int mPurgeTarget;
	private volatile boolean mDisabled;
	private SQLiteDatabase mDb = null;
	private String mCurrentBssid = null;
	private final AtomicBoolean mLocationUpdateInProgress = new AtomicBoolean(false);
	private Location mLastKnownBestLocation = null;
	private final Hashtable<String, Integer> mProviderRequests = new Hashtable<String, Integer>();
	private final Hashtable<String, Integer> mProviderAcceptableResults = new Hashtable<String, Integer>();
	private int mUnacceptableLocationBackoffCount = 0;

	/**
	 * One history entry. mTimestamp is the last connection, mLoctimestamp the time of the location
	 * fix; the location fields are unset while mProvider is null.
	 */
	public static class HotspotLocation {
		public String mSsid;
		public String mBssid;
		public String mSecurity;
		public String mProvider;
		public int mConnections;
		public long mTimestamp;
		public long mLoctimestamp;
		public double mLatitude;
		public double mLongitude;
		public float mAccuracy;
		public HotspotLocator.BoundingBox mBox = new HotspotLocator.BoundingBox();

		public boolean isEmpty() {
			return mBssid == null || mBssid.length() == 0;
		}

		/** The stored fix, or null when the entry has none. */
		public Location getLocation() {
			if (mProvider == null || mProvider.length() == 0) {
				return null;
			}
			Location l = new Location(mProvider);
			l.setLatitude(mLatitude);
			l.setLongitude(mLongitude);
			l.setAccuracy(mAccuracy);
			l.setTime(mLoctimestamp);
			return l;
		}

		@Override
		public String toString() {
			return mSsid + "," + mBssid + "," + mSecurity + "," + mConnections + "," + new Date(mTimestamp) + ","
					+ (mProvider == null ? "no location" : mProvider + "," + mLatitude + "," + mLongitude + ","
							+ mAccuracy + "," + new Date(mLoctimestamp) + "," + mBox);
		}
	}

	/**
	 * @param service the service
	 * @param capacity most entries kept
	 * @param purgeTarget entries kept when the capacity is exceeded (at most capacity)
	 * @param disabled start disabled
	 * @param reset start from an empty database
	 * @param deviceId the device id; a history written under another id is cleared
	 */
	public HotspotConnectionHistory(HotspotService service, int capacity, int purgeTarget, boolean disabled,
			boolean reset, String deviceId) {
		mService = service;
		mContext = service.getContext();
		mCapacity = capacity;
		mPurgeTarget = purgeTarget;
		mDisabled = disabled;
		mDeviceId = deviceId;
		resetStatistics();
		open(reset);
	}

	/* ------------------------------------------------------------------ database */

	private synchronized void open(boolean reset) {
		if (reset) {
			mContext.deleteDatabase(DB_NAME);
		}
		try {
			mDb = mContext.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
			mDb.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_HISTORY + " (bssid TEXT NOT NULL, ssid TEXT NOT NULL, "
					+ "security TEXT, connections INTEGER DEFAULT 0, timestamp INTEGER, provider TEXT, "
					+ "latitude REAL, longitude REAL, accuracy REAL, loctimestamp INTEGER, PRIMARY KEY (bssid, ssid))");
			mDb.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_META + " (name TEXT PRIMARY KEY, value TEXT)");
			if (mDeviceId != null) {
				String stored = null;
				Cursor c = mDb.query(TABLE_META, new String[] { "value" }, "name = ?", new String[] { META_DEVICE_ID },
						null, null, null);
				try {
					if (c.moveToFirst()) {
						stored = c.getString(0);
					}
				} finally {
					c.close();
				}
				if (stored != null && !stored.equals(mDeviceId)) {
					Hotspot.hotspotLog(TAG, "history of another device, clearing");
					mDb.delete(TABLE_HISTORY, null, null);
				}
				ContentValues cv = new ContentValues();
				cv.put("name", META_DEVICE_ID);
				cv.put("value", mDeviceId);
				mDb.insertWithOnConflict(TABLE_META, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			}
		} catch (SQLException e) {
			Hotspot.hotspotLog(TAG, "open: " + e);
			close();
		}
	}

	public synchronized void close() {
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
	}

	/** Closes and opens the database again; with reset it starts empty. */
	public synchronized void reopen(boolean reset) {
		close();
		open(reset);
	}

	/** Closes and deletes the database. */
	public synchronized void removeDatabase() {
		close();
		mContext.deleteDatabase(DB_NAME);
	}

	public static void removeDatabase(HotspotService service) {
		service.getContext().deleteDatabase(DB_NAME);
	}

	public boolean isDisabled() {
		return mDisabled;
	}

	public void setDisabled(boolean disabled) {
		mDisabled = disabled;
	}

	public int getCapacity() {
		return mCapacity;
	}

	public synchronized void setCapacity(int capacity) {
		mCapacity = capacity;
		enforceCapacity();
	}

	/* ------------------------------------------------------------------ entries */

	public synchronized HotspotLocation fetchHistoryEntry(String bssid, String ssid) {
		ArrayList<HotspotLocation> list = query("bssid = ? AND ssid = ?", new String[] { bssid, ssid });
		return list.isEmpty() ? null : list.get(0);
	}

	/** Adds an entry connected to at timestamp, with no connection counted yet. */
	public synchronized HotspotLocation addHistoryEntry(String bssid, String ssid, String securityCapability,
			long timestamp) {
		if (mDb == null) {
			return null;
		}
		ContentValues cv = new ContentValues();
		cv.put("bssid", bssid);
		cv.put("ssid", ssid);
		cv.put("security", securityCapability);
		cv.put("connections", 0);
		cv.put("timestamp", timestamp);
		try {
			mDb.insertWithOnConflict(TABLE_HISTORY, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		} catch (SQLException e) {
			Hotspot.hotspotLog(TAG, "addHistoryEntry: " + e);
		}
		enforceCapacity();
		return fetchHistoryEntry(bssid, ssid);
	}

	/** Counts a connection to the entry and makes it the most recent. */
	public synchronized HotspotLocation bumpHistoryEntryConnectionCount(String bssid, String ssid) {
		exec("UPDATE " + TABLE_HISTORY + " SET connections = connections + 1, timestamp = ? WHERE bssid = ? AND ssid = ?",
				new Object[] { System.currentTimeMillis(), bssid, ssid });
		return fetchHistoryEntry(bssid, ssid);
	}

	/** Writes every field of the entry back. */
	public synchronized void updateHistoryEntry(HotspotLocation hsl) {
		if (mDb == null || hsl == null || hsl.isEmpty()) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("security", hsl.mSecurity);
		cv.put("connections", hsl.mConnections);
		cv.put("timestamp", hsl.mTimestamp);
		cv.put("provider", hsl.mProvider);
		cv.put("latitude", hsl.mLatitude);
		cv.put("longitude", hsl.mLongitude);
		cv.put("accuracy", hsl.mAccuracy);
		cv.put("loctimestamp", hsl.mLoctimestamp);
		try {
			mDb.update(TABLE_HISTORY, cv, "bssid = ? AND ssid = ?", new String[] { hsl.mBssid, hsl.mSsid });
		} catch (SQLException e) {
			Hotspot.hotspotLog(TAG, "updateHistoryEntry: " + e);
		}
	}

	/**
	 * Marks the entry as just seen; with staleLocation its location is dropped, so it takes no
	 * part in location matching until a new fix is stored.
	 */
	public synchronized void touchHistoryEntry(String bssid, String ssid, boolean staleLocation) {
		String sql = "UPDATE " + TABLE_HISTORY + " SET timestamp = ?"
				+ (staleLocation ? ", provider = NULL, latitude = 0, longitude = 0, accuracy = 0, loctimestamp = 0" : "")
				+ " WHERE bssid = ? AND ssid = ?";
		exec(sql, new Object[] { System.currentTimeMillis(), bssid, ssid });
	}

	public synchronized void deleteHistoryEntryById(String bssid, String ssid) {
		exec("DELETE FROM " + TABLE_HISTORY + " WHERE bssid = ? AND ssid = ?", new Object[] { bssid, ssid });
	}

	/** Deletes the entries not connected to within the lifetime. */
	public synchronized void purgeExceededLifetime() {
		exec("DELETE FROM " + TABLE_HISTORY + " WHERE timestamp < ?",
				new Object[] { System.currentTimeMillis() - ENTRY_LIFETIME });
	}

	/** Stores a fix as the location of every entry of the access point. */
	synchronized void setHistoryEntryLocation(String bssid, Location location) {
		exec("UPDATE " + TABLE_HISTORY + " SET provider = ?, latitude = ?, longitude = ?, accuracy = ?, loctimestamp = ?"
				+ " WHERE bssid = ?", new Object[] { location.getProvider(), location.getLatitude(),
				location.getLongitude(), location.getAccuracy(), location.getTime(), bssid });
	}

	/** All entries, most recently connected first. */
	public synchronized ArrayList<HotspotLocation> getAllHistoryEntries() {
		return query(null, null);
	}

	/** The entries whose location is accurate and not stale, i.e. usable for location matching. */
	public synchronized ArrayList<HotspotLocation> getActiveHistoryEntries() {
		ArrayList<HotspotLocation> active = new ArrayList<HotspotLocation>();
		for (HotspotLocation hsl : query("provider IS NOT NULL", null)) {
			Location l = hsl.getLocation();
			if (locationIsAccurate(l) && !locationIsStale(l)) {
				active.add(hsl);
			}
		}
		return active;
	}

	public synchronized boolean isEmpty() {
		return count(null) == 0;
	}

	public synchronized int currentCapacity() {
		return count(null);
	}

	/** The number of entries whose security capability is WEP, WPA or RSN. */
	public synchronized int currentCapacityWithSecurity() {
		int n = 0;
		for (HotspotLocation hsl : query("security IS NOT NULL", null)) {
			if (HotspotRadioControl.hasSecureCapabilities(hsl.mSecurity)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * The capability string of the access point in the current scan results, or "" when it is not
	 * in them.
	 */
	public String getSecurityCapability(String bssid, String ssid) {
		WiFiManager wm = mService.getWiFiManager();
		List<ScanResult> results = (wm != null) ? wm.getScanResults() : null;
		if (results != null && bssid != null) {
			for (ScanResult r : results) {
				if (r != null && normalizeBssid(bssid).equals(normalizeBssid(r.BSSID))) {
					return (r.capabilities != null) ? r.capabilities : "";
				}
			}
		}
		return "";
	}

	public void setCurrentBssid(String bssid) {
		mCurrentBssid = bssid;
	}

	public String getCurrentBssid() {
		return mCurrentBssid;
	}

	private void enforceCapacity() {
		int keep = Math.min(mCapacity, mPurgeTarget > 0 ? mPurgeTarget : mCapacity);
		int n = count(null);
		if (mCapacity > 0 && n > mCapacity) {
			Hotspot.hotspotLog(TAG, "capacity " + mCapacity + " exceeded, keeping " + keep + " of " + n);
			exec("DELETE FROM " + TABLE_HISTORY + " WHERE rowid IN (SELECT rowid FROM " + TABLE_HISTORY
					+ " ORDER BY timestamp ASC LIMIT ?)", new Object[] { n - keep });
		}
	}

	private ArrayList<HotspotLocation> query(String selection, String[] args) {
		ArrayList<HotspotLocation> list = new ArrayList<HotspotLocation>();
		if (mDb == null) {
			return list;
		}
		Cursor c = null;
		try {
			c = mDb.query(TABLE_HISTORY, COLUMNS, selection, args, null, null, "timestamp DESC");
			while (c.moveToNext()) {
				HotspotLocation hsl = new HotspotLocation();
				hsl.mBssid = c.getString(0);
				hsl.mSsid = c.getString(1);
				hsl.mSecurity = c.getString(2);
				hsl.mConnections = c.getInt(3);
				hsl.mTimestamp = c.getLong(4);
				hsl.mProvider = c.getString(5);
				hsl.mLatitude = c.getDouble(6);
				hsl.mLongitude = c.getDouble(7);
				hsl.mAccuracy = c.getFloat(8);
				hsl.mLoctimestamp = c.getLong(9);
				if (hsl.mProvider != null) {
					hsl.mBox = HotspotLocator.calculateBoundingBox(hsl.getLocation(), HOTSPOT_RANGE);
				}
				list.add(hsl);
			}
		} catch (SQLException e) {
			Hotspot.hotspotLog(TAG, "query: " + e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	private int count(String selection) {
		if (mDb == null) {
			return 0;
		}
		Cursor c = null;
		try {
			c = mDb.rawQuery("SELECT COUNT(*) FROM " + TABLE_HISTORY + (selection != null ? " WHERE " + selection : ""),
					null);
			return c.moveToFirst() ? c.getInt(0) : 0;
		} catch (SQLException e) {
			Hotspot.hotspotLog(TAG, "count: " + e);
			return 0;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	private void exec(String sql, Object[] args) {
		if (mDb == null) {
			return;
		}
		try {
			mDb.execSQL(sql, args);
		} catch (SQLException e) {
			Hotspot.hotspotLog(TAG, "exec: " + e);
		}
	}

	private static String normalizeBssid(String bssid) {
		return (bssid == null) ? "" : bssid.replace(":", "").toLowerCase(Locale.US);
	}

	/* ------------------------------------------------------------------ locations */

	public boolean locationIsAccurate(Location location) {
		return location != null && location.hasAccuracy() && location.getAccuracy() <= LOCATION_MIN_ACCURACY;
	}

	/** True when a hotspot's stored fix is too old to rely on. */
	public boolean locationIsStale(Location location) {
		return location == null || System.currentTimeMillis() - location.getTime() > LOCATION_STALE_AGE;
	}

	/** True when a fix is too old to tell where the device is now. */
	public boolean locationIsExpired(Location location) {
		return location == null || System.currentTimeMillis() - location.getTime() > LOCATION_EXPIRY_AGE;
	}

	public boolean locationUpdateInProgress() {
		return mLocationUpdateInProgress.get();
	}

	/**
	 * The best last known fix of the providers: the most accurate unexpired one, else the newest.
	 * Null when no provider has one.
	 */
	public Location getLastKnownBestLocation() {
		LocationManager lm = mService.getLocationManager();
		Location best = null;
		if (lm != null) {
			for (String provider : PROVIDERS) {
				Location l;
				try {
					l = lm.getLastKnownLocation(provider);
				} catch (RuntimeException e) {
					continue;
				}
				if (l == null) {
					continue;
				}
				if (best == null) {
					best = l;
				} else if (!locationIsExpired(l) && (locationIsExpired(best) || l.getAccuracy() < best.getAccuracy())) {
					best = l;
				} else if (locationIsExpired(l) && locationIsExpired(best) && l.getTime() > best.getTime()) {
					best = l;
				}
			}
		}
		if (best != null) {
			mLastKnownBestLocation = best;
		}
		return mLastKnownBestLocation;
	}

	/** Requests per provider (passive, network, gps). */
	public Hashtable<String, Integer> getLocationProviderRequests() {
		return mProviderRequests;
	}

	/** Accurate, unexpired fixes per provider. */
	public Hashtable<String, Integer> getLocationProviderAcceptableResults() {
		return mProviderAcceptableResults;
	}

	public int getUnAcceptableLocationBackoffCount() {
		return mUnacceptableLocationBackoffCount;
	}

	public synchronized void resetStatistics() {
		for (String provider : PROVIDERS) {
			mProviderRequests.put(provider, 0);
			mProviderAcceptableResults.put(provider, 0);
		}
		mUnacceptableLocationBackoffCount = 0;
	}

	/** The current location if an acceptable one can be had: the last known one, else a new fix. */
	Location currentLocation() {
		Location l = getLastKnownBestLocation();
		if (locationIsAccurate(l) && !locationIsExpired(l)) {
			return l;
		}
		return requestLocation();
	}

	/**
	 * Asks the passive, network and (if the policy allows) gps providers in turn for a fix, and
	 * returns the first accurate, unexpired one, or null.
	 */
	Location requestLocation() {
		LocationManager lm = mService.getLocationManager();
		if (lm == null) {
			return null;
		}
		HotspotPolicy policy = mService.getHotspotPolicy();
		boolean useGps = policy != null && policy.getValueBoolean("connection-history-location-use-gps");
		for (String provider : PROVIDERS) {
			if (LocationManager.GPS_PROVIDER.equals(provider) && !useGps) {
				continue;
			}
			Location l = requestLocation(lm, provider);
			if (locationIsAccurate(l) && !locationIsExpired(l)) {
				increment(mProviderAcceptableResults, provider);
				mLastKnownBestLocation = l;
				return l;
			}
		}
		return null;
	}

	private Location requestLocation(LocationManager lm, String provider) {
		try {
			if (!LocationManager.PASSIVE_PROVIDER.equals(provider) && !lm.isProviderEnabled(provider)) {
				return null;
			}
			increment(mProviderRequests, provider);
			if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				return lm.getLastKnownLocation(provider);
			}
			final CountDownLatch latch = new CountDownLatch(1);
			final Location[] fix = new Location[1];
			LocationListener listener = new LocationListener() {
				public void onLocationChanged(Location location) {
					fix[0] = location;
					latch.countDown();
				}

				public void onStatusChanged(String p, int status, Bundle extras) {
				}

				public void onProviderEnabled(String p) {
				}

				public void onProviderDisabled(String p) {
					latch.countDown();
				}
			};
			lm.requestSingleUpdate(provider, listener, Looper.getMainLooper());
			try {
				latch.await(LOCATION_REQUEST_TIMEOUT, TimeUnit.MILLISECONDS);
			} finally {
				lm.removeUpdates(listener);
			}
			return fix[0];
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "location request from " + provider + " failed: " + e);
			return null;
		}
	}

	private synchronized void increment(Hashtable<String, Integer> table, String provider) {
		Integer n = table.get(provider);
		table.put(provider, (n == null) ? 1 : n + 1);
	}

	/** The first active entry whose box overlaps the box of the location, or null. */
	HotspotLocation findOverlappingEntry(Location location) {
		HotspotLocator.BoundingBox box = HotspotLocator.calculateBoundingBox(location, 0.0);
		for (HotspotLocation hsl : getActiveHistoryEntries()) {
			if (!hsl.mBox.isEmpty() && box.overlaps(hsl.mBox)) {
				return hsl;
			}
		}
		return null;
	}

	/** Counts an unusable location and backs location checks off; returns the end of the backoff. */
	synchronized long backoffUnacceptableLocation() {
		mUnacceptableLocationBackoffCount++;
		long until = System.currentTimeMillis() + UNACCEPTABLE_LOCATION_BACKOFF;
		setPeriod(PREF_UNACCEPTABLE_LOCATION_BACKOFF_PERIOD, until);
		return until;
	}

	/**
	 * For Wi-Fi enabled by the location trigger: turns Wi-Fi off when the device is outside the
	 * boxes of all known access points, or when radio control's connection period has passed
	 * without a connection. Only the last known location is used (no new fix is waited for);
	 * without a usable one Wi-Fi stays on until that period ends.
	 */
	public void disableWifiIfOutsideBox() {
		HotspotRadioControl rc = mService.getHotspotRadioControl();
		if (mDisabled || rc == null) {
			return;
		}
		Location location = getLastKnownBestLocation();
		if (!locationIsAccurate(location) || locationIsExpired(location)) {
			location = null;
		}
		boolean outside = location != null && findOverlappingEntry(location) == null;
		boolean periodOver = !rc.isWithinWifiEnableConnectionPeriod();
		Hotspot.hotspotLog(TAG, "X-Radio location check: location=" + location + " outside=" + outside
				+ " connection period over=" + periodOver);
		if (outside || periodOver) {
			rc.clearWifiEnableConnectionPeriod();
			rc.triggerDisableWifi(HotspotRadioControl.TRIGGER_LOCATION);
		}
	}

	/* ------------------------------------------------------------------ periods */

	public long getWifiEnableAttemptPeriod() {
		return getPeriod(PREF_WIFI_ENABLE_ATTEMPT_PERIOD);
	}

	public void clearWifiEnableAttemptPeriod() {
		setPeriod(PREF_WIFI_ENABLE_ATTEMPT_PERIOD, 0);
	}

	public long getWifiEnableBackoffPeriod() {
		return getPeriod(PREF_WIFI_ENABLE_BACKOFF_PERIOD);
	}

	public void clearWifiEnableBackoffPeriod() {
		setPeriod(PREF_WIFI_ENABLE_BACKOFF_PERIOD, 0);
	}

	public long getUnAcceptableLocationBackoffPeriod() {
		return getPeriod(PREF_UNACCEPTABLE_LOCATION_BACKOFF_PERIOD);
	}

	public void clearUnAcceptableLocationBackoffPeriod() {
		setPeriod(PREF_UNACCEPTABLE_LOCATION_BACKOFF_PERIOD, 0);
	}

	private long getPeriod(String key) {
		return prefs(mContext).getLong(key, 0);
	}

	private void setPeriod(String key, long value) {
		prefs(mContext).edit().putLong(key, value).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
	}

	private static void addAccumulatedTime(String key, long ms) {
		HotspotService service = HotspotService.getInstance();
		if (service != null) {
			SharedPreferences p = prefs(service.getContext());
			p.edit().putLong(key, p.getLong(key, 0) + ms).commit();
		}
	}

	private static long readAccumulatedTime(String key) {
		HotspotService service = HotspotService.getInstance();
		return (service != null) ? prefs(service.getContext()).getLong(key, 0) : 0;
	}

	/* ------------------------------------------------------------------ tasks */

	/**
	 * Takes a fix for the access point the device has just connected to and stores it in its
	 * entries, if the device is still connected to it. An unusable fix backs off and retries.
	 */
	public static class LocationTask extends HotspotScheduler.HotspotSchedulableTask {
		public static final String TYPE = "com.ixvirio.hotspot.HotspotConnectionHistory$LocationTask";
		public static final String ACCUMULATED_TIME = "connhistory-location-task-acc-time";

		private final String mBssid;

		public LocationTask(String bssid, HotspotService hotspotService) {
			super(hotspotService);
			mBssid = bssid;
			mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
		}

		/** Restored from the schedule: the fix is for the current access point. */
		public LocationTask(HotspotScheduler.HotspotSchedulerItem item, HotspotService hotspotService) {
			super(item, hotspotService);
			HotspotConnectionHistory history = hotspotService.getHotspotConnectionHistory();
			mBssid = (history != null) ? history.getCurrentBssid() : null;
		}

		@Override
		public String getType() {
			return TYPE;
		}

		/** Now, or the end of an unacceptable location backoff. */
		@Override
		public long getNextScheduleTime() {
			HotspotConnectionHistory history = mHotspotService.getHotspotConnectionHistory();
			if (history == null || history.isDisabled()) {
				return INVALID_SCHEDULE_TIME;
			}
			return Math.max(getBaseScheduleTime(), history.getUnAcceptableLocationBackoffPeriod());
		}

		@Override
		public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
			return null;
		}

		@Override
		public int priority() {
			return NORMAL_PRIORITY;
		}

		@Override
		public void execute() {
			long start = System.currentTimeMillis();
			HotspotScheduler scheduler = mHotspotService.getHotspotScheduler();
			scheduler.addRunningTask(TYPE);
			HotspotConnectionHistory history = mHotspotService.getHotspotConnectionHistory();
			try {
				if (history == null || history.isDisabled() || mBssid == null
						|| !history.mLocationUpdateInProgress.compareAndSet(false, true)) {
					return;
				}
				try {
					long backoff = history.getUnAcceptableLocationBackoffPeriod();
					if (start < backoff) {
						scheduler.rescheduleItem(TYPE, backoff);
						return;
					}
					Location location = history.requestLocation();
					if (location == null) {
						long until = history.backoffUnacceptableLocation();
						Hotspot.hotspotLog(TAG, "no acceptable location for " + mBssid + ", retry at " + new Date(until));
						scheduler.rescheduleItem(TYPE, until);
						return;
					}
					WiFiManager wm = mHotspotService.getWiFiManager();
					WifiInfo wi = (wm != null) ? wm.getConnectionInfo() : null;
					if (wi == null || !normalizeBssid(mBssid).equals(normalizeBssid(wi.getBSSID()))) {
						Hotspot.hotspotLog(TAG, "no longer connected to " + mBssid + ", location dropped");
						return;
					}
					Hotspot.hotspotLog(TAG, "location of " + mBssid + ": " + location);
					history.setHistoryEntryLocation(mBssid, location);
				} finally {
					history.mLocationUpdateInProgress.set(false);
				}
			} catch (Throwable t) {
				Hotspot.hotspotLogStackTrace(TAG, t);
			} finally {
				addAccumulatedTime(ACCUMULATED_TIME, System.currentTimeMillis() - start);
				scheduler.removeRunningTask(TYPE);
			}
		}

		public static long getAccumulatedTime() {
			return readAccumulatedTime(ACCUMULATED_TIME);
		}
	}

	/**
	 * While Wi-Fi is off, checks the location and turns Wi-Fi on (location trigger) inside the box
	 * of a known access point. It checks every 10 minutes during the attempt period that starts
	 * with its first run, then backs off to hourly checks.
	 */
	public static class WifiEnablerTask extends HotspotScheduler.HotspotSchedulableTask {
		public static final String TYPE = "com.ixvirio.hotspot.HotspotConnectionHistory$WifiEnablerTask";
		public static final String ACCUMULATED_TIME = "connhistory-wifienabler-task-acc-time";

		private final boolean mRepeat;

		/**
		 * @param repeat keep checking (reschedule) until Wi-Fi is on
		 */
		public WifiEnablerTask(boolean repeat, HotspotService hotspotService) {
			super(hotspotService);
			mRepeat = repeat;
			mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
		}

		public WifiEnablerTask(HotspotScheduler.HotspotSchedulerItem item, HotspotService hotspotService) {
			super(item, hotspotService);
			mRepeat = true;
		}

		@Override
		public String getType() {
			return TYPE;
		}

		/** One check interval from now, or the end of a backoff if later. */
		@Override
		public long getNextScheduleTime() {
			HotspotConnectionHistory history = mHotspotService.getHotspotConnectionHistory();
			if (history == null || history.isDisabled()) {
				return INVALID_SCHEDULE_TIME;
			}
			return Math.max(getBaseScheduleTime() + WIFI_ENABLE_CHECK_INTERVAL,
					Math.max(history.getWifiEnableBackoffPeriod(), history.getUnAcceptableLocationBackoffPeriod()));
		}

		@Override
		public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
			return null;
		}

		@Override
		public int priority() {
			return NORMAL_PRIORITY;
		}

		@Override
		public void execute() {
			long now = System.currentTimeMillis();
			HotspotScheduler scheduler = mHotspotService.getHotspotScheduler();
			scheduler.addRunningTask(TYPE);
			try {
				HotspotConnectionHistory history = mHotspotService.getHotspotConnectionHistory();
				HotspotRadioControl rc = mHotspotService.getHotspotRadioControl();
				WiFiManager wm = mHotspotService.getWiFiManager();
				if (history == null || history.isDisabled() || history.isEmpty() || rc == null
						|| !rc.isRadioControlLocationHistoryEnabled() || wm == null || wm.isWifiEnabled()) {
					Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: nothing to do");
					return;
				}
				long attempt = history.getWifiEnableAttemptPeriod();
				if (attempt <= 0) {
					attempt = now + WIFI_ENABLE_ATTEMPT_WINDOW;
					history.setPeriod(PREF_WIFI_ENABLE_ATTEMPT_PERIOD, attempt);
				}
				long wait = Math.max(history.getWifiEnableBackoffPeriod(), history.getUnAcceptableLocationBackoffPeriod());
				if (now < wait) {
					reschedule(scheduler, wait);
					return;
				}
				Location location = history.currentLocation();
				if (location == null) {
					reschedule(scheduler, history.backoffUnacceptableLocation());
					return;
				}
				HotspotLocation match = history.findOverlappingEntry(location);
				if (match != null) {
					Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: inside box of " + match.mSsid + " " + match.mBssid
							+ ", enabling wifi");
					if (rc.triggerEnableWifi(HotspotRadioControl.TRIGGER_LOCATION, false)) {
						return;
					}
				}
				long next;
				if (now < attempt) {
					next = now + WIFI_ENABLE_CHECK_INTERVAL;
				} else {
					next = now + WIFI_ENABLE_BACKOFF;
					history.setPeriod(PREF_WIFI_ENABLE_BACKOFF_PERIOD, next);
				}
				reschedule(scheduler, next);
			} catch (Throwable t) {
				Hotspot.hotspotLogStackTrace(TAG, t);
			} finally {
				addAccumulatedTime(ACCUMULATED_TIME, System.currentTimeMillis() - now);
				scheduler.removeRunningTask(TYPE);
			}
		}

		private void reschedule(HotspotScheduler scheduler, long time) {
			if (mRepeat) {
				Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: next check " + new Date(time));
				scheduler.rescheduleItem(TYPE, time);
			}
		}

		public static long getAccumulatedTime() {
			return readAccumulatedTime(ACCUMULATED_TIME);
		}
	}
}
