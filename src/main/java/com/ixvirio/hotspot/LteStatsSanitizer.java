package com.ixvirio.hotspot;

/**
 * Turns raw LTE measurements (as the telephony stack reports them, with Integer.MAX_VALUE, 99 or
 * 255 standing for "not available") into usable values. A value that is not available or out of
 * range comes back as 0, the same value the diagnostics use when a measurement is missing.
 */
public class LteStatsSanitizer {

	/** Lower SINR bound (dB) of CQI 1 to 15, for a 10% block error rate. */
	private static final double[] CQI_SINR_THRESHOLDS = {
		-6.7, -4.7, -2.3, 0.2, 2.4, 4.3, 5.9, 8.1, 10.3, 11.7, 14.1, 16.3, 18.7, 21.0, 22.7 };

	private static boolean unavailable(int v) {
		return v == Integer.MAX_VALUE || v == Integer.MIN_VALUE || v == 99 || v == 255;
	}

	/** Signal level 0 (none or unknown) to 4 (great). */
	public static int getLteLevel(int level) {
		return (level >= 0 && level <= 4) ? level : 0;
	}

	/** The value as given unless it is a "not available" marker. */
	public static int getLteAsuLevel(int asu) {
		return unavailable(asu) ? 0 : asu;
	}

	/** RSRQ in dB, valid from -34 to 3. */
	public static int getLteRsrq(int rsrq) {
		return (rsrq >= -34 && rsrq <= 3) ? rsrq : 0;
	}

	/** RSSI in dBm from the LTE signal strength in ASU (0 to 31): -113 + 2 * asu. */
	public static int getLteRssi(int signalStrengthAsu) {
		return (signalStrengthAsu >= 0 && signalStrengthAsu <= 31) ? -113 + 2 * signalStrengthAsu : 0;
	}

	/** RSSNR in dB from the reported value in tenths of a dB (-200 to 300). */
	public static double getLteRssnr(double rssnrTenths) {
		return (rssnrTenths >= -200 && rssnrTenths <= 300) ? rssnrTenths / 10.0 : 0.0;
	}

	/** CQI (0 to 15) that a given SINR in dB supports; 0 means below the CQI 1 threshold. */
	public static int calculateLteCqi(double sinrDb) {
		int cqi = 0;
		while (cqi < CQI_SINR_THRESHOLDS.length && sinrDb >= CQI_SINR_THRESHOLDS[cqi]) cqi++;
		return cqi;
	}
}
