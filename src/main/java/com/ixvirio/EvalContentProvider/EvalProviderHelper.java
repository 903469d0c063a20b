package com.ixvirio.EvalContentProvider;

import static com.ixvirio.EvalContentProvider.EvalProvider.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes evaluation-mode events to EvalProvider and reads them back. Every list comes newest first
 * (highest id first); the single-event readers return the newest match, or null when there is none.
 */
public class EvalProviderHelper {
	/** Bearer values of stats events. */
	private static final String BEARER_WIFI = "WiFi";
	private static final String BEARER_CELLULAR = "Cellular";

	public static void addDecisionEvent(Context ctx, long when, String decision, String reason,
			String ssid, double pref, boolean isCvn) {
		ContentValues v = values(EvalMsgType.EVAL_TYPE_DECISION, when, ssid, pref, isCvn);
		v.put(DECISION, decision);
		v.put(REASON, reason);
		ctx.getContentResolver().insert(CONTENT_URI, v);
	}

	/**
	 * @param isActive whether Wi-Fi carries the traffic; the bearer is "WiFi" if so, else "Cellular"
	 */
	public static void addWifiStatsEvent(Context ctx, long when, String ssid, double qos,
			double throughput, double pref, boolean isCvn, boolean isActive) {
		ContentValues v = values(EvalMsgType.EVAL_TYPE_WIFI_STATS, when, ssid, pref, isCvn);
		v.put(SIGNAL_STRENGTH, qos);
		v.put(THROUGHPUT, throughput);
		v.put(BEARER, isActive ? BEARER_WIFI : BEARER_CELLULAR);
		ctx.getContentResolver().insert(CONTENT_URI, v);
	}

	/**
	 * @param isActive whether mobile carries the traffic; the bearer is "Cellular" if so, else "WiFi"
	 */
	public static void addMobileStatsEvent(Context ctx, long when, String ssid, String cellDesc,
			String networkType, double qos, double throughput, double pref, boolean isActive) {
		ContentValues v = values(EvalMsgType.EVAL_TYPE_MOBILE_STATS, when, ssid, pref, false);
		v.put(OPERATOR_NAME, cellDesc);
		v.put(MOBILE_PROTOCOL, networkType);
		v.put(SIGNAL_STRENGTH, qos);
		v.put(THROUGHPUT, throughput);
		v.put(BEARER, isActive ? BEARER_CELLULAR : BEARER_WIFI);
		ctx.getContentResolver().insert(CONTENT_URI, v);
	}

	/**
	 * @param event the title of the change, read back as evalSystemIntent
	 * @param action its description, read back as evalSystemDesc
	 */
	public static void addSystemEvent(Context ctx, long when, String event, String action,
			String ssid, double pref, boolean isCvn) {
		ContentValues v = values(EvalMsgType.EVAL_TYPE_SYSTEM_CHANGE, when, ssid, pref, isCvn);
		v.put(SYSTEM_INTENT, event);
		v.put(SYSTEM_DESC, action);
		ctx.getContentResolver().insert(CONTENT_URI, v);
	}

	/** The newest count events. */
	public static List<EvalEventData> getLatestEvents(Context ctx, int count) {
		return query(ctx, null, null, count);
	}

	/** Every event newer than the one with the given id. */
	public static List<EvalEventData> getLatestEventsFromId(Context ctx, int id) {
		return query(ctx, _ID + " > ?", new String[] { String.valueOf(id) }, -1);
	}

	/** Up to count events older than the one with the given id, the closest to it first. */
	public static List<EvalEventData> getOlderEventsFromId(Context ctx, int count, Integer id) {
		return query(ctx, _ID + " < ?", new String[] { String.valueOf(id) }, count);
	}

	public static EvalEventData getLatestWifiStatus(Context ctx) {
		return latest(ctx, TYPE + " = ?", typeArg(EvalMsgType.EVAL_TYPE_WIFI_STATS));
	}

	public static EvalEventData getLatestMobileStatus(Context ctx) {
		return latest(ctx, TYPE + " = ?", typeArg(EvalMsgType.EVAL_TYPE_MOBILE_STATS));
	}

	public static EvalEventData getLatestDecisionOrOSEvent(Context ctx) {
		return latest(ctx, TYPE + " IN (?, ?)", new String[] {
				String.valueOf(EvalMsgType.EVAL_TYPE_DECISION.getValue()),
				String.valueOf(EvalMsgType.EVAL_TYPE_SYSTEM_CHANGE.getValue()) });
	}

	/**
	 * The newest system event whose title is one of titles (for example the Wi-Fi enabled and
	 * disabled titles), or null.
	 */
	public static EvalEventData getOsDecision(Context ctx, ArrayList<String> titles) {
		if (titles.isEmpty()) {
			return null;
		}
		StringBuilder in = new StringBuilder("?");
		for (int i = 1; i < titles.size(); i++) {
			in.append(", ?");
		}
		ArrayList<String> args = new ArrayList<String>();
		args.add(String.valueOf(EvalMsgType.EVAL_TYPE_SYSTEM_CHANGE.getValue()));
		args.addAll(titles);
		return latest(ctx, TYPE + " = ? AND " + SYSTEM_INTENT + " IN (" + in + ")",
				args.toArray(new String[args.size()]));
	}

	private static ContentValues values(EvalMsgType type, long when, String ssid, double pref,
			boolean isCvn) {
		ContentValues v = new ContentValues();
		v.put(TYPE, type.getValue());
		v.put(TIME, when);
		v.put(SSID, ssid);
		v.put(CONN_PREF, pref);
		v.put(IS_CVN, isCvn ? 1 : 0);
		return v;
	}

	private static String[] typeArg(EvalMsgType type) {
		return new String[] { String.valueOf(type.getValue()) };
	}

	private static EvalEventData latest(Context ctx, String selection, String[] args) {
		List<EvalEventData> rows = query(ctx, selection, args, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Newest first; a negative limit returns every match. */
	private static List<EvalEventData> query(Context ctx, String selection, String[] args,
			int limit) {
		Uri uri = CONTENT_URI;
		if (limit >= 0) {
			uri = uri.buildUpon().appendQueryParameter(PARAM_LIMIT, String.valueOf(limit)).build();
		}
		List<EvalEventData> rows = new ArrayList<EvalEventData>();
		Cursor c = ctx.getContentResolver().query(uri, null, selection, args, _ID + " DESC");
		if (c == null) {
			return rows;
		}
		try {
			while (c.moveToNext()) {
				rows.add(read(c));
			}
		} finally {
			c.close();
		}
		return rows;
	}

	private static EvalEventData read(Cursor c) {
		EvalEventData d = new EvalEventData();
		d.evalEventId = c.getInt(c.getColumnIndexOrThrow(_ID));
		d.evalEventType = EvalMsgType.fromValue(c.getInt(c.getColumnIndexOrThrow(TYPE)));
		d.evalEventTime = c.getLong(c.getColumnIndexOrThrow(TIME));
		d.evalEventDecision = c.getString(c.getColumnIndexOrThrow(DECISION));
		d.evalEventReason = c.getString(c.getColumnIndexOrThrow(REASON));
		d.evalSsid = c.getString(c.getColumnIndexOrThrow(SSID));
		d.evalSystemIntent = c.getString(c.getColumnIndexOrThrow(SYSTEM_INTENT));
		d.evalSystemDesc = c.getString(c.getColumnIndexOrThrow(SYSTEM_DESC));
		d.evalConnPref = c.getDouble(c.getColumnIndexOrThrow(CONN_PREF));
		d.signalStrength = c.getDouble(c.getColumnIndexOrThrow(SIGNAL_STRENGTH));
		d.throughput = c.getDouble(c.getColumnIndexOrThrow(THROUGHPUT));
		d.isCvn = c.getInt(c.getColumnIndexOrThrow(IS_CVN)) != 0;
		d.bearer = c.getString(c.getColumnIndexOrThrow(BEARER));
		d.operatorName = c.getString(c.getColumnIndexOrThrow(OPERATOR_NAME));
		d.mobileProtocol = c.getString(c.getColumnIndexOrThrow(MOBILE_PROTOCOL));
		return d;
	}
}
