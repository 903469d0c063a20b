/*
 * Keeps a singleton cache of evaluation events read through EvalProviderHelper, plus two status
 * rows for Wi-Fi and mobile. init must run first: it stores the context, loads the colour values
 * and reads the ten latest events. processRow turns each event into an EvalHistoryData, stores it
 * in a TreeMap keyed by event id and rebuilds a descending index, so list position 0 is the newest
 * event. statusChanged pulls newer and a few older events, refreshes both status rows and notifies
 * the view, while getNext extends the list backwards for paging.
 */
package com.ixvirio.offloader;

import android.content.Context;
import android.util.Log;

import com.ixvirio.EvalContentProvider.EvalEventData;
import com.ixvirio.EvalContentProvider.EvalMsgType;
import com.ixvirio.EvalContentProvider.EvalProviderHelper;
import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.HotspotService;
import com.ixvirio.hotspot.actions.HotspotConnectivityActions;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

public class EvalHistoryModel extends EvalModel {
    private static final transient String TAG = "EvalHistoryModel";
    private static final transient int LEVEL = Log.DEBUG;
    private static transient EvalHistoryModel mInstance = null;

    /**
     * Slots in mData: the mobile row is at 0 and the Wi-Fi row at 1.
     */
    public static final transient int CELLULAR_LOC = 0;
    public static final transient int WIFI_LOC = 1;
    /**
     * Colour values read from resources in init; until then they are 0, so anything built earlier
     * gets colour 0.
     */
    private static transient int GREEN;
    private static transient int PREF_WIFI;
    private static transient int PREF_CELLULAR;
    private static transient int PREF_BALANCED;
    private static transient int DARKEST;
    private static transient int DARK;
    private static transient int LIGHT;
    private static transient int LIGHTEST;
    private static transient int WIFI;
    private static transient int CELLULAR;
    private static transient int BALANCED;
    private static transient int ORANGE;
    /**
     * Set at the start of init, before any loading can fail, so a failed init is not repeated by
     * getInstance(Context) or statusChanged.
     */
    public static boolean initialised = false;
    /**
     * Event id to row; put replaces the entry on a repeated id, so overlapping loads never
     * duplicate a row.
     */
    private TreeMap<Integer, EvalHistoryData> mHistory = new TreeMap<Integer, EvalHistoryData>();
    /**
     * Keys of mHistory in descending order, rebuilt by indexData after every insert; list position
     * n maps to get(n), so index 0 holds the largest id and the last entry the smallest.
     */
    private ArrayList<Integer> mHistoryIndex = new ArrayList<Integer>();
    /**
     * Sentinel extremes mean no record seen yet; checkBounds replaces them with the first id it
     * gets.
     */
    private int newestRec = Integer.MIN_VALUE;
    private int oldestRec = Integer.MAX_VALUE;

    private EvalHistoryModel() {

        super();

        // Reads mContext and the colour fields, so it relies on init having set them first.
        mData = new EvalStatusData[2];
        mData[WIFI_LOC] = new EvalStatusData(
                2,
                convertWifiQosToBars(0),
                "Wi-Fi ",
                mContext.getResources().getString(R.string.eval_label_quality) + ": " + mContext.getResources().getString(R.string.eval_label_unknown),
                mContext.getResources().getString(R.string.eval_label_traffic_avg) + ": " + mContext.getResources().getString(R.string.eval_label_unknown),
                "ssid unknown", "Inactive", "Wi-Fi - waiting for first update", null, LIGHT, LIGHT, LIGHT, LIGHT, DARKEST, 2, false, false);
        mData[CELLULAR_LOC] = new EvalStatusData(
                1,
                convertCellularQosToBars(0),
                "Mobile",
                mContext.getResources().getString(R.string.eval_label_quality) + ": " + mContext.getResources().getString(R.string.eval_label_unknown),
                mContext.getResources().getString(R.string.eval_label_traffic_avg) + ": " + mContext.getResources().getString(R.string.eval_label_unknown), "operator unknown\n(protocol unknown)", null,
                "Mobile - waiting for first update", "Inactive", LIGHT, LIGHT, LIGHT, LIGHT, DARKEST, 1, false, false);
    }

    /**
     * Runs init only the first time; later calls ignore the context.
     */
    public static EvalHistoryModel getInstance(Context context) {
        if (initialised == false) {
            init(context);
        }
        return getInstance();
    }

    /**
     * When called before init it logs a stack trace for diagnosis but still creates and returns
     * the instance.
     */
    public static EvalHistoryModel getInstance() {
        if (initialised == false) {
            Hotspot.hotspotLog(TAG, Log.ASSERT, "get instance called before init");
            try {
                throw new Exception("get instance called before init");
            } catch (Exception e) {
                Hotspot.hotspotLogStackTrace(TAG, e);
            }

        }
        if (mInstance == null) {
            mInstance = new EvalHistoryModel();
        }

        return mInstance;
    }

    private void populateWifiStatus(EvalEventData row) {

        if (row != null) {

            String host = row.bearer;
            // A null bearer becomes a placeholder so the equalsIgnoreCase checks below cannot
            // throw; it never matches WiFi and so reads as disconnected.
            if (host == null) {
                host = "<Unknown>";
            }
            Hotspot.hotspotLog(TAG, Log.DEBUG, "populateWifiStatus bearer=" + host);

            Hotspot.hotspotLog(TAG, Log.DEBUG, row.isCvn ? mContext.getResources().getString(R.string.eval_label_connected_to_cvn) : mContext.getResources().getString(R.string.eval_label_connected));
            mData[WIFI_LOC].label = "Wi-Fi";
            mData[WIFI_LOC].title = null;
            // Bearer "WiFi" in any case gives the connected text, the CVN variant when row.isCvn
            // is set; any other bearer gives the disconnected text.
            mData[WIFI_LOC].detail = host.equalsIgnoreCase("WiFi") ? row.isCvn ? mContext.getResources().getString(R.string.eval_label_connected_to_cvn) : mContext.getResources()
                    .getString(R.string.eval_label_connected) : mContext.getResources().getString(R.string.eval_label_disconnected);

            mData[WIFI_LOC].detail2 = row.evalSsid == null ? "" : row.evalSsid;
            mData[WIFI_LOC].connection = null;
            // Connected rows get GREEN whatever isCvn is; other rows get DARK.
            mData[WIFI_LOC].connectionColour = host.equalsIgnoreCase("WiFi") ? (row.isCvn ? GREEN : GREEN) : DARK;
            mData[WIFI_LOC].detailColour = host.equalsIgnoreCase("WiFi") ? (row.isCvn ? GREEN : GREEN) : DARK;
            mData[WIFI_LOC].titleColour = DARKEST;
            mData[WIFI_LOC].lineColour = LIGHT;

            setWifiQoS(row.signalStrength, row.throughput, WIFI_LOC);
        }
    }

    private void populateCellularStatus(EvalEventData row) {

        if (row != null) {
            String host = row.bearer;
            // Null bearer becomes the localised unknown label in angle brackets, which never
            // matches Cellular, so the row reads as inactive.
            if (host == null) {
                host = "<" + mContext.getResources().getString(R.string.eval_label_unknown) + ">";
            }

            mData[CELLULAR_LOC].label = "Mobile";
            mData[CELLULAR_LOC].title = null;
            mData[CELLULAR_LOC].detail = row.operatorName == null ? "<" + mContext.getResources().getString(R.string.eval_label_unknown) + ">" : row.operatorName;
            mData[CELLULAR_LOC].detail2 = null;
            // Only bearer "Cellular" in any case marks the row active, with GREEN connection and
            // detail, DARKEST title and LIGHT lines; otherwise all four colours are DARK.
            mData[CELLULAR_LOC].connection = host.equalsIgnoreCase("Cellular") ? mContext.getResources().getString(R.string.eval_label_active) : mContext.getResources().getString(R.string.eval_label_inactive);
            mData[CELLULAR_LOC].connectionColour = host.equalsIgnoreCase("Cellular") ? GREEN : DARK;
            mData[CELLULAR_LOC].titleColour = host.equalsIgnoreCase("Cellular") ? DARKEST : DARK;
            mData[CELLULAR_LOC].detailColour = host.equalsIgnoreCase("Cellular") ? GREEN : DARK;
            mData[CELLULAR_LOC].lineColour = host.equalsIgnoreCase("Cellular") ? LIGHT : DARK;

            setCellularQoS(row.signalStrength, row.throughput, CELLULAR_LOC);
        }
    }

    /**
     * Widens newestRec and oldestRec to include recNo. Example: ids 42, 50, 30 in turn give 42/42,
     * then newest 50, then oldest 30.
     */
    private void checkBounds(int recNo) {
        if (newestRec == Integer.MIN_VALUE) {
            newestRec = recNo;
        }
        if (oldestRec == Integer.MAX_VALUE) {
            oldestRec = recNo;
        }

        if (recNo > newestRec) {
            newestRec = recNo;
        }

        if (recNo < oldestRec) {
            oldestRec = recNo;
        }

    }

    private String formatDate(long dtime) {
        Date date = new Date(dtime);
        // Short date with medium time in the device locale; dtime is milliseconds since the epoch,
        // as java.util.Date expects.
        DateFormat df = java.text.DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.getDefault());
        return df.format(date);
    }

    private String formatPreference(double cPref) {
        // A preference below 0.33 gives the Wi-Fi text, above 0.67 the cellular text, anything
        // else the best text; 0.33 and 0.67 themselves fall in the middle band. The strings come
        // from the HotspotService instance, not mContext.
        return (cPref < 0.33) ? ResourceHelper.getString(HotspotService.getInstance(), "eval_wifi_text") : (cPref > 0.67) ? ResourceHelper.getString(HotspotService.getInstance(),
                "eval_cellular_text") : ResourceHelper.getString(HotspotService.getInstance(), "eval_best_text");
    }

    private int formatPreferenceColour(double cPref) {

        // Same bands as formatPreference, so text and colour always agree; for example 0.5 gives
        // PREF_BALANCED and 0.1 gives PREF_WIFI.
        return (cPref < 0.33) ? PREF_WIFI : (cPref > 0.67) ? PREF_CELLULAR : PREF_BALANCED;
    }

    /**
     * Rebuilds the position index, newest record first.
     */
    private void indexData() {

        mHistoryIndex.clear();

        try {
            // The index is cleared first and refilled in key order, so keys {3, 5, 7} give [7, 5,
            // 3]; an exception leaves whatever was added so far.
            Set<Integer> keys = mHistory.descendingKeySet();
            for (int key : keys) {
                mHistoryIndex.add(key);
            }
        } catch (Exception e) {
        }
    }

    public String getCellularQoS(double throughput, double quality) {

        Hotspot.hotspotLog(TAG, Log.DEBUG, "setCellularQoS qos=" + quality + " traffic=" + throughput);
        // Throughput above the connectivity threshold forces quality to 1.0, whatever the signal
        // quality, unless it is the being-measured marker.
        return buildQuality(throughput > HotspotConnectivityActions.getInstance().getThroughputThreshold() && throughput < Integer.MAX_VALUE ? 1.0 : quality);

    }

    private void processRow(EvalEventData row) {
        EvalHistoryData thisElement;

        // Every row widens the bounds, even one whose id is already held.
        checkBounds(row.evalEventId);
        Hotspot.hotspotLog(TAG, Log.DEBUG, "process row : got event type " + row.evalEventType);
        // The event type decides which provider fields fill the title, the two lines and detail2;
        // every branch puts the formatted event time in detail, the connection-preference text and
        // colour in connection, and uses the same drawable.
        if (row.evalEventType == EvalMsgType.EVAL_TYPE_DECISION) {

            thisElement = new EvalHistoryData(row.evalEventId, R.drawable.wifi_0, row.evalEventDecision, row.evalEventReason, null, formatDate(row.evalEventTime), row.evalSsid, null,
                    formatPreference(row.evalConnPref), formatPreferenceColour(row.evalConnPref), LIGHT, LIGHT, LIGHT, DARK);
        } else if (row.evalEventType == EvalMsgType.EVAL_TYPE_SYSTEM_CHANGE) {
            thisElement = new EvalHistoryData(row.evalEventId, R.drawable.wifi_0, row.evalSystemIntent, row.evalSystemDesc, null, formatDate(row.evalEventTime), row.evalSsid, null, formatPreference(row.evalConnPref),
                    formatPreferenceColour(row.evalConnPref), LIGHT, LIGHT, LIGHT, DARK);
        } else if (row.evalEventType == EvalMsgType.EVAL_TYPE_MOBILE_STATS) {
            // Mobile stats: quality goes through getCellularQoS, so high throughput shows full
            // quality, and the protocol in brackets goes into the label field.
            thisElement = new EvalHistoryData(row.evalEventId, R.drawable.wifi_0, "Mobile Status", getCellularQoS(row.throughput, row.signalStrength),
                    buildTraffic(row.throughput), formatDate(row.evalEventTime), row.operatorName, "(" + row.mobileProtocol + ")", formatPreference(row.evalConnPref), formatPreferenceColour(row.evalConnPref),
                    LIGHT, CELLULAR, CELLULAR, DARK);
        } else if (row.evalEventType == EvalMsgType.EVAL_TYPE_WIFI_STATS) {
            thisElement = new EvalHistoryData(row.evalEventId, R.drawable.wifi_0, "Wi-Fi Status", buildQuality(row.signalStrength), buildTraffic(row.throughput), formatDate(row.evalEventTime), row.evalSsid,
                    null, formatPreference(row.evalConnPref), formatPreferenceColour(row.evalConnPref), LIGHT, WIFI, WIFI, DARK);
        } else {

            // Unrecognised types use the decision fields plus the system description and carry the
            // EVAL_TYPE_DECISION enum name as label.
            thisElement = new EvalHistoryData(row.evalEventId, R.drawable.wifi_0, row.evalEventDecision, row.evalEventReason, row.evalSystemDesc, formatDate(row.evalEventTime), row.evalSsid,
                    EvalMsgType.EVAL_TYPE_DECISION.name(), formatPreference(row.evalConnPref), formatPreferenceColour(row.evalConnPref), LIGHT, LIGHT, LIGHT, DARK);
        }
        // Replaces any entry with the same id; the index is then rebuilt so positions stay sorted
        // newest first.
        mHistory.put(row.evalEventId, thisElement);

        indexData();
    }

    public static void init(Context context) {
        initialised = true;
        // mContext is static, so this context is shared by the singleton and every later provider
        // call.
        mContext = context;

        try {
            if (mContext == null) {
                // A null context falls back to the service's context before any resource is read.
                mContext = HotspotService.getInstance().getContext();
            }

            ORANGE = mContext.getResources().getColor(R.color.eval_orange);
            GREEN = mContext.getResources().getColor(R.color.eval_green);
            WIFI = mContext.getResources().getColor(R.color.eval_wifi);
            CELLULAR = mContext.getResources().getColor(R.color.eval_mobile);
            BALANCED = mContext.getResources().getColor(R.color.eval_balanced);
            PREF_WIFI = mContext.getResources().getColor(R.color.eval_wifi);
            PREF_CELLULAR = mContext.getResources().getColor(R.color.eval_mobile);
            PREF_BALANCED = mContext.getResources().getColor(R.color.eval_balanced);
            LIGHTEST = mContext.getResources().getColor(R.color.eval_lightest_grey);
            LIGHT = mContext.getResources().getColor(R.color.eval_light_grey);
            DARK = mContext.getResources().getColor(R.color.eval_dark_grey);
            DARKEST = mContext.getResources().getColor(R.color.eval_darkest_grey);

            // Rows are processed only after the colours are set, because getInstance may construct
            // the singleton here and processRow reads the colours.
            List<EvalEventData> rows = EvalProviderHelper.getLatestEvents(context, 10);
            if (rows != null) {
                for (EvalEventData row : rows) {
                    getInstance().processRow(row);
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
    }

    /**
     * Loads events newer than the newest one held, then a few older ones.
     */
    private void getLatest() {

        try {
            List<EvalEventData> rows;
            // With nothing held it loads the ten latest events; otherwise it asks for events from
            // the newest held id, index 0.
            if (mHistory.size() == 0) {
                rows = EvalProviderHelper.getLatestEvents(mContext, 10);
            } else {
                int id = mHistoryIndex.get(0);
                rows = EvalProviderHelper.getLatestEventsFromId(mContext, id);
            }
            if (rows != null) {
                for(EvalEventData row : rows) {
                    processRow(row);
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }

        // Runs even when the load above failed, extending the list with up to five older events.
        getNext(5);
    }

    /**
     * get next set.
     */
    public void getNext10() {
        getNext(10);
    }

    /**
     * Loads up to count events older than the oldest one held.
     */
    public void getNext(int count) {

        try {
            List<EvalEventData> rows;
            if (mHistory.size() == 0) {
                rows = EvalProviderHelper.getLatestEvents(mContext, count);
            } else {
                // The last index entry is the smallest, oldest held id, so the provider is asked
                // for up to count events older than it.
                int end = mHistoryIndex.size() - 1;
                rows = EvalProviderHelper.getOlderEventsFromId(mContext, count, mHistoryIndex.get(end));
            }
            if (rows != null) {
                for(EvalEventData row : rows) {
                    processRow(row);
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
    }

    /**
     * Refresh order: run init if needed, pull new and older events, update each status row only if
     * the provider returned one, then notify the view last so it reads the updated data. Any
     * exception skips view.update.
     */
    public void statusChanged(Context context, Modelable view) {

        try {
            if (initialised == false && context != null) {
                init(context);
            }
            getLatest();
            EvalEventData row_wifi = EvalProviderHelper.getLatestWifiStatus(context);
            EvalEventData row_cellular = EvalProviderHelper.getLatestMobileStatus(context);

            if (row_wifi != null) {
                populateWifiStatus(row_wifi);
            }
            if (row_cellular != null) {
                populateCellularStatus(row_cellular);
            }
            
            view.update(EVAL_HISTORY);
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }

    }

    public EvalStatusData getStatusPosition(int position) {
        EvalStatusData retVal = null;

        // Positions at or past the end of mData, which holds 2 rows after construction, give null.
        if (position >= mData.length) {
            return retVal;
        }
        Hotspot.hotspotLog(TAG, Log.DEBUG, "Get position[" + position + "]::status=" + mData[position].title);
        return mData[position];
    }

    public EvalHistoryData getPosition(int position) {
        EvalHistoryData retVal = null;

        // Positions at or past the index size give null; a valid position is mapped through
        // mHistoryIndex to its event id.
        if (position >= mHistoryIndex.size()) {
            return retVal;
        }

        int key = mHistoryIndex.get(position);
        Hotspot.hotspotLog(TAG, Log.DEBUG, "Get position[" + position + "]:time=" + mHistory.get(key).detail + " :status=" + mHistory.get(key).title);
        return mHistory.get(key);
    }

    public int getCount() {
        // The list's row count is the index size, which matches mHistory's size after each
        // indexData.
        return mHistoryIndex.size();
    }

    public int statusSize() {
        return mData.length;
    }

    /**
     * Empties the history but leaves the status rows and the newestRec and oldestRec bounds as
     * they were; the next getLatest or getNext then starts again from the latest events.
     */
    public void clear() {
        mHistory.clear();
        mHistoryIndex.clear();
    }

}
