package com.ixvirio.resourcecontentprovider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static helpers that read and write name/id/value rows through the resource content provider.
 */
public class ResourceHelper {

	private static final String TAG = "ResourceHelper";

	/**
	 * Get the String resource by name from the resource provider
	 * 
	 * @param name
	 *            the resource name
	 * @return the resource value, or null if it can not be found
	 */
	public static final String getString(Context ctx, String name) {

		Cursor c = null;

		String v = null;
		try {
			Uri resource = Uri
					.parse("content://com.ixvirio.provider.ResourceProv/resource");
			String[] resources = { name };
			// The single name is the selection argument. Only the first returned row's value is
			// used.
			c = ctx.getContentResolver().query(resource, null, "name",
					resources, "name");
			if (c != null && c.moveToFirst()) {
				v = c.getString(c.getColumnIndex("value"));
			}

		} catch (Exception e) {
			Log.d(TAG, "can not find resource " + name, e);
		} finally {
			if (c != null)
				c.close();
		}

		return v;
	}

	/**
	 * read image from assets folder
	 * 
	 * @param filename
	 * @return
	 */
	public static final Drawable getDrawableFromAssets(Context ctx,
			String filename) throws IOException {

		InputStream is = ctx.getAssets().open(filename);
		try {
			return Drawable.createFromStream(is, null);
		} finally {
			is.close();
		}

	}

	private static final ContentValues buildValues(String colorName,
			int colorId, String colorValue) {
		ContentValues values = new ContentValues();
		values.put("name", colorName);
		values.put("id", colorId);
		values.put("value", colorValue);
		return values;
	}

	/**
	 * save id cache of current context to database
	 * 
	 * @param ctx
	 * @return
	 */
	public static final Uri saveIds(Context ctx) {
		ContentValues values = new ContentValues();
		// A row carrying only the "save" key, unlike the name/id/value rows built below.
		values.put("save", "Save");
		return ctx.getContentResolver().insert(ResourceProvider.CONTENT_URI,
				values);
	}

	/**
	 * insert name id pair to database, overwrite previous items
	 * 
	 * @param ctx
	 * @param resourceName
	 * @param resourceId
	 * @return
	 */
	public static final Uri insertId(Context ctx, String resourceName,
			int resourceId) {
		return ctx.getContentResolver().insert(
				ResourceProvider.CONTENT_URI,
				buildValues(resourceName, resourceId,
						String.valueOf(resourceId)));
	}

	/**
	 * insert name id pair if same record not in database
	 * 
	 * @param ctx
	 * @param resourceName
	 * @param resourceId
	 * @return
	 */
	public static final Uri insertIdIfAbsent(Context ctx, String resourceName,
			int resourceId) {

		return ctx.getContentResolver().insert(
				ResourceProvider.CONTENT_URI_IF_ABSENT,
				buildValues(resourceName, resourceId,
						String.valueOf(resourceId)));
	}

	/**
	 * insert name and string resource to database, overwrite previous items
	 * 
	 * @param ctx
	 * @param resourceName
	 * @param resourceId
	 * @return
	 */
	public static final Uri insertString(Context ctx, String resourceName,
			int resourceId) {
		// The text is resolved from this app's resources now, and that text is stored alongside
		// its id.
		final String colorValue = ctx.getResources().getString(resourceId);
		return insertString(ctx, resourceName, resourceId, colorValue);
	}

	/**
	 * insert name, id and value to database
	 * 
	 * @param ctx
	 * @param resourceName
	 * @param resourceId
	 * @return
	 */
	public static final Uri insertString(Context ctx, String resourceName,
			int resourceId, Object value) {
		return ctx.getContentResolver().insert(
				ResourceProvider.CONTENT_URI,
				buildValues(resourceName, resourceId, String.valueOf(value)));
	}

	/**
	 * insert name and string resource if same record not already in database
	 * 
	 * @param ctx
	 * @param resourceName
	 * @param resourceId
	 * @return
	 */
	public static final Uri insertStringIfAbsent(Context ctx,
			String resourceName, int resourceId) {
		final String colorValue = ctx.getResources().getString(resourceId);
		return insertStringIfAbsent(ctx, resourceName, resourceId, colorValue);
	}

	/**
	 * insert name, id and value if same record not in database
	 * 
	 * @param ctx
	 * @param resourceName
	 * @param resourceId
	 * @return
	 */
	public static final Uri insertStringIfAbsent(Context ctx,
			String resourceName, int resourceId, Object value) {
		return ctx.getContentResolver().insert(
				ResourceProvider.CONTENT_URI_IF_ABSENT,
				buildValues(resourceName, resourceId, String.valueOf(value)));
	}

	/**
	 * insert name and boolean resource to database, overwrite previous items
	 * 
	 * @param ctx
	 * @param resourceName
	 * @param resourceId
	 * @return
	 */
	public static final Uri insertBoolean(Context ctx, String resourceName,
			int resourceId) {
		final Boolean value = ctx.getResources().getBoolean(resourceId);
		// Stored as the text "true" or "false".
		return insertString(ctx, resourceName, resourceId, value);
	}

	/**
	 * insert name and boolean resource if same record not in database
	 * 
	 * @param ctx
	 * @param resourceName
	 * @param resourceId
	 * @return
	 */
	public static final Uri insertBooleanIfAbsent(Context ctx,
			String resourceName, int resourceId) {
		final Boolean value = ctx.getResources().getBoolean(resourceId);
		return insertStringIfAbsent(ctx, resourceName, resourceId, value);
	}

	private final static AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	/**
	 * Generate a view id value. This value will not collide with ID values
	 * generated at build time by aapt for R.java.
	 * 
	 */
	public static final int generateId() {
		// The first call gives 0x00FF0001 and the next 0x00FF0002. aapt app ids carry 0x7F in the
		// top byte, so these values stay below them.
		return 0x00FF0000 + sNextGeneratedId.getAndIncrement();
	}

	/**
	 * @param name
	 * @return the named resource as a Boolean, or null on failure
	 */
	public static Boolean getBoolean(Context ctx, String name) {

		Boolean b = null;

		try {
			// A missing resource yields FALSE rather than null, because Boolean.valueOf treats
			// null and any text other than "true" as false.
			b = Boolean.valueOf(getString(ctx, name));

		} catch (Exception e) {
		}

		return b;
	}

	public static Integer getInteger(Context ctx, String name) {

		Integer b = null;

		try {
			// A missing or non-numeric value makes Integer.valueOf throw, and null is returned.
			b = Integer.valueOf(getString(ctx, name));

		} catch (Exception e) {
		}

		return b;
	}

	/**
	 * @param name
	 * @return the colour of the named resource id, or 0 on failure
	 */
	public static int getColour(Context ctx, String name) {

		int colour = 0;

		try {
			// A missing name gives id -1, which getColor rejects; the exception leaves the result
			// at 0.
			colour = ctx.getResources().getColor(getId(ctx, name));

		} catch (Exception e) {
		}

		return colour;
	}

	/**
	 * @param name
	 * @throws NumberFormatException
	 * @return the id if found, else -1
	 */
	public static int getId(Context ctx, String name) {
		String s = getString(ctx, name);
		int id;
		if (s != null) {
			// Non-numeric stored text throws NumberFormatException out of this method.
			id = Integer.valueOf(s);
		} else {
			Log.e(TAG, "Failed to Get " + name);
			id = -1;
		}
		return id;
	}

	public static final Uri insertInteger(Context ctx, String resourceName,
			int resourceId) {
		// The integer is stored as decimal text.
		return insertString(ctx, resourceName, resourceId,
				ctx.getResources().getInteger(resourceId));
	}

}
