/*
 * Presents an in-memory collection of DSResource records as a forward-only Android Cursor with
 * three columns: id, name and value. The constructors either wrap the collection as given or copy
 * out the records whose id or name matches a set of keys. moveToFirst restarts an iterator and
 * moveToNext advances it, holding the current record in _dsr for the typed getters. Every other
 * move is built from these two. The observer, notification, extras, requery and type-query
 * methods, apart from setExtras, print a stack trace and return a default instead of doing work.
 */
package com.ixvirio.resourcecontentprovider;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.http.MethodNotSupportedException;

public class ResourceCursor implements Cursor {
	/**
	 * Record of the current row, read by every getter. It is null until the first successful step
	 * and after close; stepping past the end keeps the last record here.
	 */
	DSResource _dsr = null;
	/**
	 * Counts successful moveToNext steps since the last moveToFirst or close, so it is 1 on the
	 * first row, and getCount() + 1 after stepping beyond the last row.
	 */
	int _position = 0;
	/**
	 * Rows the cursor walks; null marks the cursor as closed.
	 */
	private Collection<DSResource> values = null;
	/**
	 * Null means no row has been reached yet, which both isBeforeFirst and moveToNext rely on.
	 */
	private Iterator<DSResource> iter = null;

	public ResourceCursor(Collection<DSResource> values) {
		this.values = values;
	}

	/**
	 * Keeps records in outer collection order. When column is "id" (case ignored), a record is
	 * kept if its id equals a numeric entry of names; for any other column, it is kept if its name
	 * equals an entry, ignoring case. A record matching two entries is added twice. For example,
	 * names {"7", "x"} with column "id" keeps the record with id 7 and skips "x" because it does
	 * not parse.
	 */
	public ResourceCursor(Collection<DSResource> values, String column,
			String[] names) {
		this.values = new ArrayList<DSResource>();
		if (column.equalsIgnoreCase(Columns.ID.toString())) {
			for (DSResource dsr : values) {
				for (String name : names) {
					try {
						if (Integer.valueOf(name).equals(dsr.id))
							this.values.add(dsr);
					} catch (NumberFormatException nfe) {
						// just continue onwards to other values
					}
				}
			}
		} else {
			for (DSResource dsr : values) {
				for (String name : names) {
					try {
						if (name.equalsIgnoreCase(dsr.name))
							this.values.add(dsr);
					} catch (NumberFormatException nfe) {
						// just continue onwards to other values
					}
				}
			}
		}
	}

	public int getCount() {
		return this.values.size();
	}

	public int getPosition() {
		return this._position;
	}

	/**
	 * A zero or negative offset returns true without moving. The first failed step returns false
	 * and leaves the cursor after the last row.
	 */
	public boolean move(int offset) {
		// Only forward moves are supported, stepping through the iterator.
		for (int i = 0; i < offset; i++)
			if (!moveToNext())
				return false;

		return true;
	}

	/**
	 * moveToFirst already lands on the first row, so this reaches the record at the zero-based
	 * position; moveToPosition(2) ends with _position 3.
	 */
	public boolean moveToPosition(int position) {
		if (moveToFirst())
			return move(position);
		else
			return false;
	}

	public boolean moveToFirst() {
		if (values != null)
			iter = values.iterator();
		_position = 0;
		return (iter != null ? moveToNext() : false);
	}

	public boolean moveToLast() {
		// moveToPosition(count - 1) leaves _position equal to getCount(), which is exactly what
		// isLast tests.
		return moveToPosition(getCount() - 1);
	}

	/**
	 * iter is null until moveToFirst has run, so the first step starts there.
	 */
	public boolean moveToNext() {
		// If values is null, moveToFirst returns false without calling back here, so the recursion
		// stops.
		if (iter == null)
			return moveToFirst();
		if (iter.hasNext()) {
			_dsr = iter.next();
			_position += 1;
			return true;
		}
		// Going above the count is what makes isAfterLast true.
		_position = getCount() + 1;
		return false;
	}

	public boolean moveToPrevious() {
		// _position is one-based and moveToPosition is zero-based, so subtracting 2 aims one row
		// back: from _position 3 it calls moveToPosition(1) and ends at _position 2. Each call
		// walks again from the start. On the first row it calls moveToPosition(-1), which stays on
		// the first row and returns true.
		return moveToPosition(_position - 2);
	}

	public boolean isFirst() {
		return (_position == 1);
	}

	public boolean isLast() {
		return _position == getCount();
	}

	public boolean isBeforeFirst() {
		return (iter == null);
	}

	public boolean isAfterLast() {
		return (iter != null && _position > getCount());
	}

	public int getColumnIndex(String columnName) {
		// Map column name to column index.
		int c = -1;
		// The running counter equals the constant's declaration order, so "VALUE" or "value" gives
		// 2.
		for (Columns e : Columns.values()) {
			c += 1;
			if (columnName.equalsIgnoreCase(e.name))
				return c;
		}
		return -1;
	}

	public int getColumnIndexOrThrow(String columnName)
			throws IllegalArgumentException {
		int c = getColumnIndex(columnName);
		if (c < 0)
			throw new IllegalArgumentException(columnName + " does not exist");
		return c;
	}

	public String getColumnName(int columnIndex) {
		return (columnIndex >= Columns.values().length ? null
				: Columns.values()[columnIndex].name);
	}

	public String[] getColumnNames() {
		ArrayList<String> retVal = new ArrayList<String>();
		for (Columns colname : Columns.values())
			retVal.add(colname.name);

		return retVal.toArray(new String[0]);
	}

	public int getColumnCount() {
		return Columns.values().length;
	}

	public byte[] getBlob(int columnIndex) {
		// We can't return blobs
		return null;
	}

	public String getString(int columnIndex) {
		// Indexes Columns.values() directly, so an index outside 0 to 2 throws
		// ArrayIndexOutOfBoundsException. Before the first row, or after close, the result is
		// null.
		Columns cIndex = Columns.values()[columnIndex];

		if (_dsr != null) {
			switch (cIndex) {
			case ID:
				return String.valueOf(_dsr.id);
			case NAME:
				return _dsr.name;
			case VALUE:
				return _dsr.value;
			default:
				// Nothing anyway
			}
		}

		return null;
	}

	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
		// Throwing and catching in place means callers only see a printed stack trace; the buffer
		// is left unchanged.
		try {
			throw new MethodNotSupportedException("Not implemnted");
		} catch (MethodNotSupportedException e) {
			e.printStackTrace();
		}
	}

	public short getShort(int columnIndex) {
		Columns cIndex = Columns.values()[columnIndex];

		if (_dsr != null) {
			switch (cIndex) {
			case ID:
				// The id goes through its decimal text so that Short parsing applies; an id of
				// 40000 is out of range and throws NumberFormatException.
				return Short.valueOf(String.valueOf(_dsr.id));
			case NAME:
				return Short.valueOf(_dsr.name);
			case VALUE:
				return Short.valueOf(_dsr.value);
			default:
				// Nothing anyway
			}
		}
		return 0;
	}

	public int getInt(int columnIndex) {
		Columns cIndex = Columns.values()[columnIndex];

		if (_dsr != null) {
			switch (cIndex) {
			case ID:
				return _dsr.id;
			case NAME:
				// Name and value columns are parsed as decimal text, so text that is not a number
				// throws NumberFormatException.
				return Integer.valueOf(_dsr.name);
			case VALUE:
				return Integer.valueOf(_dsr.value);
			default:
				// Nothing anyway
			}
		}
		return 0;
	}

	public long getLong(int columnIndex) {
		Columns cIndex = Columns.values()[columnIndex];

		if (_dsr != null) {
			switch (cIndex) {
			case ID:
				return _dsr.id;
			case NAME:
				return Long.valueOf(_dsr.name);
			case VALUE:
				return Long.valueOf(_dsr.value);
			default:
				// Nothing anyway
			}
		}
		return 0;
	}

	public float getFloat(int columnIndex) {
		Columns cIndex = Columns.values()[columnIndex];

		if (_dsr != null) {
			switch (cIndex) {
			case ID:
				return _dsr.id;
			case NAME:
				return Float.valueOf(_dsr.name);
			case VALUE:
				return Float.valueOf(_dsr.value);
			default:
				// Nothing anyway
			}
		}
		return 0;
	}

	public double getDouble(int columnIndex) {
		Columns cIndex = Columns.values()[columnIndex];

		if (_dsr != null) {
			switch (cIndex) {
			case ID:
				return _dsr.id;
			case NAME:
				return Double.valueOf(_dsr.name);
			case VALUE:
				return Double.valueOf(String.valueOf(_dsr.value));
			default:
				// Nothing anyway
			}
		}
		return 0;
	}

	public int getType(int columnIndex) {
		try {
			throw new MethodNotSupportedException("Not implemnted");
		} catch (MethodNotSupportedException e) {
			e.printStackTrace();
			// 0 is the value of Cursor.FIELD_TYPE_NULL.
			return 0;
		}
	}

	/**
	 * Reports an out-of-range index or a null field value.
	 */
	public boolean isNull(int columnIndex) {
		return (columnIndex < 0 || columnIndex >= Columns.values().length || getString(columnIndex) == null);
	}

	public void deactivate() {
		try {
			throw new MethodNotSupportedException("Not implemnted");
		} catch (MethodNotSupportedException e) {
			e.printStackTrace();
		}
	}

	public boolean requery() {
		try {
			throw new MethodNotSupportedException("Not implemnted");
		} catch (MethodNotSupportedException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void close() {
		// Clearing iter puts isBeforeFirst back to true. Clearing values makes isClosed true, and
		// later moveToFirst calls return false.
		iter = null;
		_dsr = null;
		_position = 0;
		this.values = null;
	}

	public boolean isClosed() {
		return (values == null);
	}

	public void registerContentObserver(ContentObserver observer) {
		try {
			throw new MethodNotSupportedException("Not implemnted");
		} catch (MethodNotSupportedException e) {
			e.printStackTrace();
		}
	}

	public void unregisterContentObserver(ContentObserver observer) {
		try {
			throw new MethodNotSupportedException("Not implemnted");
		} catch (MethodNotSupportedException e) {
			e.printStackTrace();
		}
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		try {
			throw new MethodNotSupportedException("Not implemnted");
		} catch (MethodNotSupportedException e) {
			e.printStackTrace();
		}
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		try {
			throw new MethodNotSupportedException("Not implemnted");
		} catch (MethodNotSupportedException e) {
			e.printStackTrace();
		}
	}

	public void setNotificationUri(ContentResolver cr, Uri uri) {
		try {
			throw new MethodNotSupportedException("Not implemnted");
		} catch (MethodNotSupportedException e) {
			e.printStackTrace();
		}
	}

	public Uri getNotificationUri() {
		try {
			throw new MethodNotSupportedException("Not implemnted");
		} catch (MethodNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean getWantsAllOnMoveCalls() {
		try {
			throw new MethodNotSupportedException("Not implemnted");
		} catch (MethodNotSupportedException e) {
			e.printStackTrace();
		}
		return false;
	}

	public Bundle getExtras() {
		try {
			throw new MethodNotSupportedException("Not implemnted");
		} catch (MethodNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void setExtras(Bundle extras) {
	}

	public Bundle respond(Bundle extras) {
		try {
			throw new MethodNotSupportedException("Not implemnted");
		} catch (MethodNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}

	private enum Columns {
		/**
		 * Declaration order gives the column index used by every index-based method of the cursor.
		 */
		ID(0, "id"), NAME(1, "name"), VALUE(2, "value");

		private Columns(int id, String name) {
			this.name = name;
			this.id = id;
		}

		public final String name;
		public final int id;
	};
}
