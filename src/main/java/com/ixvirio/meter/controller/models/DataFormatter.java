package com.ixvirio.meter.controller.models;

/**
 * Formats byte counts for display.
 */
public class DataFormatter {

	private static final String[] UNITS = { "KB", "MB", "GB", "TB" };

	/**
	 * Below 1024 bytes the count is shown in bytes ("512 B"); otherwise in the largest binary unit
	 * that keeps the value at 1 or more, with one decimal ("1.5 MB").
	 */
	public static String getHumanReadableTrafficUsage(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		double value = bytes;
		int unit = -1;
		do {
			value /= 1024;
			unit++;
		} while (value >= 1024 && unit < UNITS.length - 1);
		return String.format("%.1f %s", value, UNITS[unit]);
	}
}
