package com.ixvirio.hotspot;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Latest LTE signal measurements. They are read from the sticky signal-strength broadcast (the
 * one the service's SignalStrength action is made from, extras LteSignalStrength, LteRsrp,
 * LteRsrq, LteRssnr and LteCqi) each time a getter is called. Every new reading also feeds the
 * filtered CQI and RSRQ, an exponential average.
 *
 * The quality measure follows what the network reports: CQI when a CQI is reported or can be
 * calculated from the SINR, otherwise RSRQ, otherwise RSRP (usingCqi/usingRsrq/usingRsrp).
 */
public class LteStrengthMonitor {
	private static final String TAG = "LteStrengthMonitor";
	static final String ACTION_SIGNAL_STRENGTH = "android.intent.action.SIG_STR";
	/** Weight of a new reading in the filtered values. */
	static final double FILTER_WEIGHT = 0.3;
	private static final int NA = Integer.MAX_VALUE;

	private static int sSignalStrength = NA;	// ASU 0-31
	private static int sRsrp = NA;			// dBm
	private static int sRsrq = NA;			// dB
	private static int sRssnr = NA;			// tenths of a dB
	private static int sCqi = NA;
	private static double sFilteredCqi = Double.NaN;
	private static double sFilteredRsrq = Double.NaN;

	/** Takes the current sticky reading; a reading equal to the last one changes nothing. */
	private static synchronized void refresh() {
		HotspotService hs = HotspotService.getInstance();
		Intent i = (hs == null) ? null : signalStrength(hs.getContext());
		if (i == null) return;
		int ss = i.getIntExtra("LteSignalStrength", NA);
		int rsrp = i.getIntExtra("LteRsrp", NA);
		int rsrq = i.getIntExtra("LteRsrq", NA);
		int rssnr = i.getIntExtra("LteRssnr", NA);
		int cqi = i.getIntExtra("LteCqi", NA);
		if (ss == sSignalStrength && rsrp == sRsrp && rsrq == sRsrq && rssnr == sRssnr && cqi == sCqi) return;
		sSignalStrength = ss;
		sRsrp = rsrp;
		sRsrq = rsrq;
		sRssnr = rssnr;
		sCqi = cqi;
		if (usingCqiNow()) sFilteredCqi = filter(sFilteredCqi, currentCqi());
		if (rsrqValid()) sFilteredRsrq = filter(sFilteredRsrq, sRsrq);
	}

	/** The sticky signal-strength broadcast, or null when there is none. */
	static Intent signalStrength(Context ctx) {
		if (ctx == null) return null;
		try {
			return ctx.registerReceiver(null, new IntentFilter(ACTION_SIGNAL_STRENGTH));
		} catch (RuntimeException e) {
			Hotspot.hotspotLog(TAG, "signal strength unavailable: " + e);
			return null;
		}
	}

	private static double filter(double previous, double sample) {
		return Double.isNaN(previous) ? sample : previous + FILTER_WEIGHT * (sample - previous);
	}

	private static boolean rsrpValid() { return sRsrp >= -140 && sRsrp <= -44; }
	private static boolean rsrqValid() { return sRsrq != NA && LteStatsSanitizer.getLteRsrq(sRsrq) == sRsrq; }
	private static boolean rssnrValid() { return sRssnr >= -200 && sRssnr <= 300; }
	private static boolean cqiReported() { return sCqi >= 0 && sCqi <= 15; }
	private static boolean usingCqiNow() { return cqiReported() || rssnrValid(); }

	/** The reported CQI, or the one calculated from the SINR. */
	private static int currentCqi() {
		return cqiReported() ? sCqi : LteStatsSanitizer.calculateLteCqi(LteStatsSanitizer.getLteRssnr(sRssnr));
	}

	public static synchronized int getLteCqi() {
		refresh();
		return cqiReported() ? sCqi : 0;
	}

	public static synchronized int getLteRsrp() {
		refresh();
		return rsrpValid() ? sRsrp : 0;
	}

	public static synchronized int getLteRsrq() {
		refresh();
		return LteStatsSanitizer.getLteRsrq(sRsrq);
	}

	/** RSSNR in dB. */
	public static synchronized double getLteRssnr() {
		refresh();
		return LteStatsSanitizer.getLteRssnr(sRssnr);
	}

	/** RSSI in dBm. */
	public static synchronized int getLteRssi() {
		refresh();
		return LteStatsSanitizer.getLteRssi(sSignalStrength);
	}

	/** ASU of the RSRP: RSRP + 140 (0 to 97). */
	public static synchronized int getLteAsuLevel() {
		refresh();
		return rsrpValid() ? sRsrp + 140 : 0;
	}

	/**
	 * Level 0 to 4: the lower of the RSRP and SINR levels when both are known, else whichever is
	 * known, else the level of the signal strength.
	 */
	public static synchronized int getLteLevel() {
		refresh();
		int rsrpLevel = -1;
		if (rsrpValid()) {
			rsrpLevel = sRsrp >= -85 ? 4 : sRsrp >= -95 ? 3 : sRsrp >= -105 ? 2 : sRsrp >= -115 ? 1 : 0;
		}
		int snrLevel = -1;
		if (rssnrValid()) {
			snrLevel = sRssnr >= 130 ? 4 : sRssnr >= 45 ? 3 : sRssnr >= 10 ? 2 : sRssnr >= -30 ? 1 : 0;
		}
		if (rsrpLevel != -1 && snrLevel != -1) return Math.min(rsrpLevel, snrLevel);
		if (snrLevel != -1) return snrLevel;
		if (rsrpLevel != -1) return rsrpLevel;
		int ss = sSignalStrength;
		if (ss < 0 || ss > 31) return 0;
		return LteStatsSanitizer.getLteLevel(ss >= 12 ? 4 : ss >= 8 ? 3 : ss >= 5 ? 2 : 1);
	}

	/** CQI calculated from the SINR, whether or not a CQI is reported. */
	public static synchronized int getCalculatedLteCqi() {
		refresh();
		return rssnrValid() ? LteStatsSanitizer.calculateLteCqi(LteStatsSanitizer.getLteRssnr(sRssnr)) : 0;
	}

	public static synchronized double getFilteredLteCqi() {
		refresh();
		return Double.isNaN(sFilteredCqi) ? 0.0 : sFilteredCqi;
	}

	public static synchronized double getFilteredLteRsrq() {
		refresh();
		return Double.isNaN(sFilteredRsrq) ? 0.0 : sFilteredRsrq;
	}

	public static synchronized boolean usingCqi() {
		refresh();
		return usingCqiNow();
	}

	public static synchronized boolean usingRsrq() {
		refresh();
		return !usingCqiNow() && rsrqValid();
	}

	public static synchronized boolean usingRsrp() {
		refresh();
		return !usingCqiNow() && !rsrqValid() && rsrpValid();
	}
}
