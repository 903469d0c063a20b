/*
 * Pulls incremental Wi-Fi profile changes from a remote service and applies them to the local
 * hotspot database and the Wi-Fi configuration. The scheduler calls execute, which checks passive
 * mode, auto-connect, Wi-Fi connectivity and signup before it runs doProfileUpdate. That method
 * holds the service's profile update lock, checks storage, reads the last update id and passes it
 * to getProfileUpdate, storing each returned id as the next starting point. getProfileUpdate sends
 * a signed HTTP GET, parses the XML reply with ProfileXMLHandler and applies add, update, delete
 * and trim operations in batched transactions, while execute adds its run time to a
 * shared-preference counter.
 */
package com.ixvirio.hotspot;

import static com.ixvirio.hotspot.Hotspot.hotspotLog;
import static com.ixvirio.hotspot.Hotspot.hotspotLogStackTrace;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteStatement;

import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class HotspotProfileUpdateTask extends HotspotScheduler.HotspotSchedulableTask {

    private static final String TAG = "HotspotProfileUpdateTask";
    /**
     * Key for this task in the scheduler, used for scheduleItemExists, rescheduleItem and the
     * running-task list.
     */
    public static final String TYPE = "com.ixvirio.hotspot.HotspotProfileUpdateTask";
    public static final String ACCUMULATED_TIME = "hotspot-profileupdate-task-acc-time";

    public static final int PROFILE_PAGE_SIZE = 1000;
    /**
     * Each transaction covers at most this many operations; between batches the database is closed
     * and reopened.
     */
    public static final int MAX_PROFILES_PER_TRANSACTION = 10; // for bulk processing profile networks
    /**
     * Seconds added to the base schedule time, so 60 becomes an interval of 60000 ms.
     */
    private static final int INTIAL_PERIOD = 60; // 60 seconds

    private HotspotPolicy mHotspotPolicy;
    private Hotspot mHotspot;
    private Context mContext;

    public HotspotProfileUpdateTask(HotspotService hotspotService) {
	super(hotspotService);
	// getNextScheduleTime reads context and policy through mHotspotService, not the fields
	// assigned below, so it can run before they are set.
	mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
	mContext = hotspotService.getContext();
	mHotspot = hotspotService.getHotspot();
	mHotspotPolicy = hotspotService.getHotspotPolicy();
    }

    /**
     * Rebuilds the task around an existing scheduler item, keeping that item's time.
     */
    public HotspotProfileUpdateTask(HotspotScheduler.HotspotSchedulerItem item, HotspotService hotspotService) {
	super(item, hotspotService);
	mContext = hotspotService.getContext();
	mHotspot = hotspotService.getHotspot();
	mHotspotPolicy = hotspotService.getHotspotPolicy();
    }

    @Override
    public String getType() {
	return this.TYPE;
    }

    /**
     * Returns true when profiles were applied or the update was deliberately skipped, and false on
     * lock failure, no database, a failed request or a reply without an update id.
     */
    private boolean doProfileUpdate() {
	int nprofiles;
	int npersonal;
	int i;
	HotspotDB hotspotDB = null;

	// Checked before the lock is taken, so this return has nothing to release.
	if (mHotspotService.passiveMode() || !mHotspotService.autoConnectEnabled()) {
	    hotspotLog(TAG, "Skip profile update for passive mode or curator disabled");
	    return true;
	}

	try {
	    mHotspotService.doDbUpdateCheck();

	    // Ensure we have the profile update semaphore before we
	    // start messing with the database.
	    if (!mHotspotService.acquireProfileUpdateLock()) {
		hotspotLog(TAG, "Failed to acquire profile update lock, aborting profile update");
		return false;
	    }

	    hotspotLog(TAG, "Acquired profile update lock");
	    // This handle is used only for the id, initial-database flag and space checks;
	    // getProfileUpdate opens its own HotspotDB for writing.
	    hotspotDB = mHotspotService.openHotspotDB(false, true);
	    if (hotspotDB == null) {
		return false;
	    }

	    // With an external database enabled, updates run only while the external one is in use and
	    // has space.
	    if (hotspotDB.externalDbEnabled()) {
		if (!hotspotDB.usingExternal()) {
		    hotspotLog(TAG, "Skip profile update for internal DB");
		    return true;
		} else if (!HotspotDB.isExternalSpaceAvailable(mContext, 0)) {
		    hotspotLog(TAG, "Skip external profile update for lack of space");
		    return true;
		}
	    } else {
		if (!HotspotDB.isInternalSpaceAvailable(mContext, 0)) {
		    hotspotLog(TAG, "Skip internal profile update for lack of space");
		    return true;
		}
	    }

	    // Figure out what the last profile update id was, to be
	    // used as the starting point for our profile update.
	    String hotspotLastUpdateId = hotspotDB.getLastUpdateId();

	    // Initial database: two requests from the same starting id, personal networks first (max
	    // 100), then the other networks (max 1000); only the second reply's id ends up stored.
	    if (hotspotDB.getIsInitialDb()) {

		ProfileUpdate update;

		npersonal = 100;
		nprofiles = 1000;

		update = getProfileUpdate(hotspotDB, hotspotLastUpdateId, npersonal, true, false);
		if (update == null) {
		    return false;
		}
		// The counts are replaced by the reply totals only for the success log below.
		npersonal = update.total;
		if (update.total == 0 && update.id != null) {
		    hotspotDB.setLastUpdateId(update.id);
		}

		try {
		    update = getProfileUpdate(hotspotDB, hotspotLastUpdateId, nprofiles, false, true);
		    if (update == null) {
			return false;
		    }
		    nprofiles = update.total;
		    if (nprofiles == 0 && update.total == 0 && update.id != null) {
			hotspotDB.setLastUpdateId(update.id);
		    }

		    // A reply with no id is a failure even if profiles from it were already written.
		    if (update.id == null) {
			hotspotLog(TAG, "Initial profile update failed");
			return false;
		    }

		    hotspotDB.setLastUpdateId(update.id);

		} catch (Exception e) {
		    hotspotLog(TAG, "Initial doProfileUpdate: exception: " + e);
		    return false;
		}

		hotspotLog(TAG, "Successful initial database update (" + update.id + ") " + "personalProfiles="
			+ npersonal + " dsnetProfiles=" + nprofiles);

		return true;
	    }

	    nprofiles = 1000;
	    npersonal = 100;

	    hotspotLog(TAG, "Requesting profile update with max " + nprofiles + " total networks and max "
		    + npersonal + " personal networks");

	    try {
		if (npersonal > 0) {
		    // The personal request's result is only logged; a null reply does not stop the general
		    // request and its id is not stored.
		    ProfileUpdate update = getProfileUpdate(hotspotDB, hotspotLastUpdateId, npersonal, true, false);
		    hotspotLog(TAG, "Personal networks update id = " + (update != null ? update.id : null));
		}

		String lastId = hotspotLastUpdateId;

		// Requests are made in steps of 1000; with nprofiles 1000 the loop runs once: i=0,
		// p=min(1000, 1000-0)=1000, then i=1000 ends it.
		for (i = 0; i < nprofiles; i += 1000) {

		    int p = Math.min(1000, nprofiles - i);

		    ProfileUpdate update = getProfileUpdate(hotspotDB, lastId, p, false, false);
		    if (update == null) {
			return false;
		    }
		    // An empty reply that carries an id still stores it, so the next run starts from
		    // there.
		    if (update.total == 0) {
			if (update.total == 0 && update.id != null) {
			    hotspotDB.setLastUpdateId(update.id);
			}
			if (update.id == null) {
			    hotspotLog(TAG, "Profile update failed");
			    return false;
			}
		    } else {
			if (update.id == null) {
			    hotspotLog(TAG, "Profile update failed");
			    return false;
			}
			// lastId moves forward only when the reply contained profiles.
			lastId = update.id;
			hotspotDB.setLastUpdateId(update.id);
		    }

		    hotspotLog(TAG, "Successful database update (" + update.id + ") " + "nprofiles=" + update.total);

		}
	    } catch (Exception e) {
		hotspotLog(TAG, "doProfileUpdate: exception " + e);
		return false;
	    }

	    return true;
	} catch (Throwable t) {
	    hotspotLog(TAG, "doProfileUpdate: throwable " + t);
	    return false;
	} finally {
	    // Runs on every exit from the try, including the storage skips and the failed lock
	    // attempt.
	    hotspotLog(TAG, "Releasing profile update lock");
	    mHotspotService.releaseProfileUpdateLock();
	    if (hotspotDB != null && hotspotDB.isOpen()) {
		hotspotDB.dbClose();
	    }
	}
    }

    @SuppressWarnings("unused")
    private ProfileUpdate getProfileCount(HotspotDB hotspotDB, String hotspotLastUpdateId, boolean personalOnly,
	    boolean dsnetOnly) {
	return getProfileUpdate(hotspotDB, hotspotLastUpdateId, 0, personalOnly, dsnetOnly);
    }

    /**
     * Builds the query from the start id, max and the service's EWFN id, with optional
     * personal-only or network-only filters. Returns null on an empty stream, any exception or a
     * database error; otherwise count (profiles in this reply), total and the new update id. With
     * max 0 no database changes are made.
     */
    private ProfileUpdate getProfileUpdate(HotspotDB hotspotDB, String hotspotLastUpdateId, int max,
	    boolean personalOnly, boolean dsnetOnly) {
	String cmd = "https://dapi." + ResourceHelper.getString(mContext, "DEVAPI")
		+ "/profile?version=2&start=" + hotspotLastUpdateId + "&max=" + max + "&ewfn="
		+ mHotspotService.getEWFNCPID();

	if (personalOnly) {
	    cmd += "&personal=1";
	}

	if (dsnetOnly) {
	    cmd += "&dsnet=1";
	}

	if (max != 0) {
	    hotspotLog(TAG, "Profile update " + cmd);
	} else {
	    hotspotLog(TAG, "Profile update [getting count only] " + cmd);
	}

	HttpParams httpParameters = new BasicHttpParams();
	// Connection timeout 5 s, read timeout 10 s.
	HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
	HttpConnectionParams.setSoTimeout(httpParameters, 10000);

	HttpClient httpClient = new DefaultHttpClient(httpParameters);
	HttpGet get = new HttpGet(cmd);

	SQLiteStatement addProfileStmt = null;
	SQLiteStatement updateProfileStmt = null;
	SQLiteStatement deleteProfileStmt = null;

	ProfileXMLHandler phandler = new ProfileXMLHandler();

	boolean dbError = false;
	HotspotDB db = null;

	long startTime;

	// Identity headers taken from mHotspot go on every request.
	get.setHeader("X-DS-SIGNATURE", mHotspot.hotspotGetSig());
	get.setHeader("X-DS-UUID", mHotspot.hotspotUuid());
	get.setHeader("X-DS-VERSION", mHotspot.hotspotVersion());
	get.setHeader("User-Agent", mHotspot.hotspotGetUserAgent());

	startTime = System.currentTimeMillis();
	ProfileUpdate ret = null;
	InputStream in = null;

	try {

	    HttpResponse response;
	    HttpEntity entity;

	    response = httpClient.execute(get);
	    entity = response.getEntity();
	    in = entity.getContent();

	    if (in == null) {
		hotspotLog(TAG, "Profile update web request failed");
		return null;
	    }

	    SAXParserFactory spf = SAXParserFactory.newInstance();
	    SAXParser sp = spf.newSAXParser();
	    XMLReader xr = sp.getXMLReader();

	    // Turns off external entity loading; a parser that rejects these features throws
	    // SAXException, which is ignored, and parsing goes ahead with its defaults.
	    try {
		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    } catch (SAXException e) {
		// parser does not support these features
	    }

	    phandler.clear();

	    xr.setContentHandler(phandler);

	    InputSource isrc = new InputSource(in);
	    xr.parse(isrc);

	    // The result is built right after parsing; a later database error still discards it
	    // through dbError.
	    ret = new ProfileUpdate();

	    ret.count = phandler.getProfileCount();
	    ret.total = phandler.getProfileTotal();
	    ret.id = phandler.getProfileUpdateId();

	    // Open database now that hotspot network request is complete.
	    db = new HotspotDB(mContext, false);

	    long endTime = System.currentTimeMillis();
	    // Integer division truncates, so 2999 ms logs as 2 secs.
	    long durationSecs = (endTime - startTime) / 1000;

	    hotspotLog(TAG, String.format("profile update network request duration: %d secs", durationSecs));

	    // The timer restarts so the database phase is measured separately from the network
	    // request.
	    startTime = System.currentTimeMillis();

	    // Profiles are written only for a real fetch (max > 0) that returned at least one profile.
	    if (max > 0 && ret.count > 0) {
		int trans = 0;
		ArrayList<HotspotProfile> profiles = phandler.getData();
		if (profiles != null) {
		    for (HotspotProfile prof : profiles) {

			// trans holds the operations left in the current batch; at 0 a new batch reopens the
			// database, prepares fresh statements and starts a transaction.
			if (trans == 0) {

			    if (db == null) {
				hotspotLog(TAG, String.format("null database"));
				dbError = true;
				break;
			    }

			    // Close statements if db was previously open
			    if (db.isOpen()) {
				if (addProfileStmt != null) {
				    addProfileStmt.close();
				}
				if (updateProfileStmt != null) {
				    updateProfileStmt.close();
				}
				if (deleteProfileStmt != null) {
				    deleteProfileStmt.close();
				}
				db.dbClose();
			    }

			    // A failed open flags dbError, which turns the whole result into null.
			    if (!db.dbOpen(0)) {
				dbError = true;
				break;
			    }

			    addProfileStmt = db.createAddProfileSqlStatement();
			    updateProfileStmt = db.createUpdateProfileSqlStatement();
			    deleteProfileStmt = db.createDeleteProfileSqlStatement();

			    trans = MAX_PROFILES_PER_TRANSACTION;

			    db.transStart();
			}

			/*
			 * process the 3 possible operations: add or update a profile (1), delete profiles (2) and
			 * trim the configured list (3)
			 */
			if (prof.op == 1) {
			    // Add or update profile.
			    if (!db.profileExists(prof.ssid, prof.cpid)) {
				if (!db.addProfile(addProfileStmt, prof.ssid, prof.priority, prof.wildcard,
					prof.psk, prof.wepkey, prof.cpid)) {
				    hotspotLog(TAG, String.format("add profile failed: %s", prof.ssid));
				    dbError = true;
				    break;
				}
			    } else {
				if (!db.updateProfile(updateProfileStmt, prof.ssid, prof.priority, prof.wildcard,
					prof.psk, prof.wepkey, prof.cpid)) {
				    hotspotLog(TAG, String.format("update profile failed: %s", prof.ssid));
				    dbError = true;
				    break;
				}
			    }
			} else if (prof.op == 2) {
			    // Delete profile(s) for an EWFN.
			    if (prof.cpid != 0 && (prof.cpid == mHotspotPolicy.getValueInteger("ewfn-cpid"))
				    && (prof.ssid == null)) {
				mHotspotService.trimPreferredList(-1, true); // clean wifi stack's config
				// list

				// clean database
				if (!db.deleteProfile(null, prof.cpid)) {
				    hotspotLog(TAG, String.format("delete profile failed: %d", prof.cpid));
				    dbError = true;
				    break;
				}
			    } else if (prof.ssid != null) {
				// Delete a profile.
				if (!db.deleteProfile(deleteProfileStmt, prof.ssid, prof.cpid)) {
				    hotspotLog(TAG,
					    String.format("delete profile failed: %s, %d", prof.ssid, prof.cpid));
				    dbError = true;
				    break;
				}
				// Remove profile entry from supplicant.

				if (prof.ssid.endsWith("%")) {
				    String ssid = prof.ssid.substring(0, prof.ssid.length() - 1);

				    mHotspotService.removeNetwork(new SSID(ssid), (prof.psk != null)
					    || (prof.wepkey != null), true);
				} else {
				    mHotspotService.removeNetwork(new SSID(prof.ssid), (prof.psk != null)
					    || (prof.wepkey != null));
				}
			    }
			} else if (prof.op == 3) {
			    // Trim the configure list to reflect eWFN change
			    mHotspotService.trimPreferredList(-1, true); // clean wifi stack's config list
			}

			// Every profile counts toward the batch, including ops other than 1, 2 and 3, which do
			// nothing.
			trans--;

			// A full batch is marked successful only when no error was flagged here or in
			// db.errors(), then ended, and its statements and connection are closed.
			if (trans == 0) {
			    if (!dbError && !db.errors()) {
				db.transSuccessful();
			    }

			    db.transEnd();

			    if (addProfileStmt != null) {
				addProfileStmt.close();
				addProfileStmt = null;
			    }

			    if (updateProfileStmt != null) {
				updateProfileStmt.close();
				updateProfileStmt = null;
			    }

			    if (deleteProfileStmt != null) {
				deleteProfileStmt.close();
				deleteProfileStmt = null;
			    }

			    db.dbClose();
			}

		    }

		    // Ends a partly filled last batch; with 25 profiles, two batches of 10 close in the
		    // loop and the last 5 close here. After a break on error the transaction ends without
		    // being marked successful.
		    if (db.isOpen() && db.inTransaction()) {
			if (!dbError && !db.errors()) {
			    db.transSuccessful();
			}
			db.transEnd();
		    }

		}
	    }
	} catch (Exception e) {
	    hotspotLog(TAG, "Exception in getProfileUpdate " + e);
	    hotspotLogStackTrace(TAG, e);
	    ret = null;
	} finally {
	    if (in != null) {
		try {
		    in.close();
		} catch (IOException e) {
		    // ignore close failure
		}
	    }
	    // Each call creates its own client, so its connection manager is shut down every time.
	    httpClient.getConnectionManager().shutdown();

	    // If a transaction is ending with an exception then we need to
	    // make sure it ends.
	    if (max > 0 && db != null && db.isOpen()) {
		if (db.inTransaction()) {
		    if (!dbError && !db.errors()) {
			db.transSuccessful();
		    }
		    db.transEnd();
		}

		if (addProfileStmt != null) {
		    addProfileStmt.close();
		}
		if (updateProfileStmt != null) {
		    updateProfileStmt.close();
		}
		if (deleteProfileStmt != null) {
		    deleteProfileStmt.close();
		}

		db.dbClose();
	    }

	    // The database duration is logged only when there were profiles to process.
	    if (ret != null && ret.count > 0) {
		long endTime = System.currentTimeMillis();
		long durationSecs = (endTime - startTime) / 1000;

		hotspotLog(TAG, String.format("profile update database processing duration: %d secs", durationSecs));
	    }
	}

	// A database error discards the reply, so the caller reports failure and does not advance the
	// stored id.
	if (dbError) {
	    ret = null;
	}
	return ret;
    }

    @Override
    public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
	return null;
    }

    @Override
    public long getNextScheduleTime() {
	Context context = mHotspotService.getContext();
	HotspotPolicy policy = mHotspotService.getHotspotPolicy();

	if (context == null) {
	    hotspotLog(TAG, "null context");
	    return INVALID_SCHEDULE_TIME;
	} else if (policy == null) {
	    hotspotLog(TAG, "null policy");
	    return INVALID_SCHEDULE_TIME;
	}

	int interval = 1000 * INTIAL_PERIOD;
	if (interval <= 0) {
	    hotspotLog(TAG, "invalid interval");
	    return INVALID_SCHEDULE_TIME;
	}

	long timestamp = getBaseScheduleTime() + interval;
	hotspotLog(TAG, "next scheduled time: " + timestamp);
	return timestamp;
    }

    @Override
    public int priority() {
	return EXCLUSIVE_PRIORITY;
    }

    @Override
    public void execute() {
	long currts = System.currentTimeMillis();

	hotspotLog(TAG, "called execute for " + getType());

	mHotspotService.getHotspotScheduler().addRunningTask(getType());
	try {
	    if (mHotspotService.passiveMode() || !mHotspotService.autoConnectEnabled()) {
		hotspotLog(TAG, "Skip profile update for passive mode or curator disabled");
		return;
	    }

	    if (!HotspotRadioControl.isWifiConnected(mContext, null)) {
		hotspotLog(TAG, "Skip profile update, not connected to wifi network");
		return;
	    }

	    if (HotspotService.isSignupComplete(mHotspotService)) {
		boolean retcode = doProfileUpdate();

		if (!retcode) {
		    hotspotLog(TAG, "profile update failed");
		} else {
		    hotspotLog(TAG, "profile update succeeded");

		    // update the scan list
		    ScanList sl = new ScanList(mHotspotService);
		    sl.updateManagedFlags();
		}
	    } else {
		hotspotLog(TAG, "client is not registered skipping profile update");
	    }
	} catch (Throwable t) {
	    hotspotLog(TAG, "Throwable in profile update thread: " + t.toString());
	    hotspotLogStackTrace(TAG, t);
	} finally {
	    long now = System.currentTimeMillis();
	    long timeused = getAccumulatedTime();
	    setAccumulatedTime(timeused + (now - currts));
	    mHotspotService.getHotspotScheduler().removeRunningTask(getType());
	}
    }

    /**
     * Schedules only while on Wi-Fi and when no item of this type exists yet; the task built here
     * is used just to compute the time.
     */
    public static void scheduleIfNecessary() {
	if (!HotspotRadioControl.isWifiConnected(HotspotService.getInstance().getContext(), null)) {
	    hotspotLog(TAG, "Skip scheduling profile update, not connected to wifi network");
	} else if (!HotspotService.getInstance().getHotspotScheduler().scheduleItemExists(TYPE)) {
	    HotspotProfileUpdateTask hotspotProfileUpdateTask = new HotspotProfileUpdateTask(HotspotService
		    .getInstance());
	    long scheduleTime = hotspotProfileUpdateTask.getNextScheduleTime();
	    if (scheduleTime == INVALID_SCHEDULE_TIME) {
		hotspotLog(TAG, "invalidate schedule time for " + TAG);
	    } else {
		HotspotService.getInstance().getHotspotScheduler().rescheduleItem(TYPE, scheduleTime);
		hotspotLog(TAG, "scheduling " + TAG + " for " + new Date(scheduleTime));
	    }
	}
    }

    /**
     * Does nothing without a service instance; commit writes the value synchronously.
     */
    public static void setAccumulatedTime(long ts) {
	HotspotService service = HotspotService.getInstance();
	if (service != null) {
	    SharedPreferences prefs = service.getContext().getSharedPreferences("hotspotservice",
		    Context.MODE_PRIVATE);
	    SharedPreferences.Editor prefedit = prefs.edit();
	    prefedit.putLong(ACCUMULATED_TIME, ts);
	    prefedit.commit();
	}
    }

    /**
     * Returns 0 when there is no service instance or no stored value.
     */
    public static long getAccumulatedTime() {
	HotspotService service = HotspotService.getInstance();
	long ret = 0;
	if (service != null) {
	    SharedPreferences prefs = service.getContext().getSharedPreferences("hotspotservice",
		    Context.MODE_PRIVATE);
	    ret = prefs.getLong(ACCUMULATED_TIME, 0);
	}
	return ret;
    }

    /**
     * count is the number of profiles in the reply, total the reply's total and id the update id
     * to resume from; id is null when the server sent none.
     */
    private static class ProfileUpdate {
	int count;
	int total;
	String id;
    }
}
