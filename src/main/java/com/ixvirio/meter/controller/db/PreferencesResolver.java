/*
 * Keeps typed settings as text rows in MeterProvider's preferences table: puts write
 * String.valueOf of the value, and gets parse the stored text back, returning the default when no
 * row has that name.
 */
package com.ixvirio.meter.controller.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

/**
 * The data meter's preferences: name/value rows kept by MeterProvider, reached through a
 * ContentResolver. Values are stored as text.
 */
public class PreferencesResolver {

	public static void putBoolean(ContentResolver cr, String key, boolean value) {
		put(cr, key, String.valueOf(value));
	}

	public static void putLong(ContentResolver cr, String key, long value) {
		put(cr, key, String.valueOf(value));
	}

	public static boolean getBoolean(ContentResolver cr, String key, boolean defValue) {
		String v = get(cr, key);
		// Boolean.parseBoolean gives true only for "true" in any case, so any other stored text
		// reads as false.
		return v == null ? defValue : Boolean.parseBoolean(v);
	}

	public static long getLong(ContentResolver cr, String key, long defValue) {
		String v = get(cr, key);
		// Throws NumberFormatException when the key holds non-numeric text, such as "true" from
		// putBoolean.
		return v == null ? defValue : Long.parseLong(v);
	}

	public static String getString(ContentResolver cr, String key, String defValue) {
		String v = get(cr, key);
		return v == null ? defValue : v;
	}

	private static void put(ContentResolver cr, String key, String value) {
		ContentValues values = new ContentValues();
		values.put(MeterProvider.NAME, key);
		values.put(MeterProvider.VALUE, value);
		// The provider inserts with CONFLICT_REPLACE on the name primary key, so writing an
		// existing key overwrites its value.
		cr.insert(MeterProvider.PREFERENCES_URI, values);
	}

	private static String get(ContentResolver cr, String key) {
		Cursor c = cr.query(MeterProvider.PREFERENCES_URI, new String[] { MeterProvider.VALUE },
				MeterProvider.NAME + " = ?", new String[] { key }, null);
		try {
			// The name is the primary key, so at most one row matches.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
