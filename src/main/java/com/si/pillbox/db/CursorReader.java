/*
 * Reads typed column values by name from the current row of a Cursor, logging an error when the
 * column is missing. One reader can be pointed at each row in turn with setCursor, as
 * BaseDao.query does.
 */
package com.si.pillbox.db;

import android.database.Cursor;
import android.util.Log;

public class CursorReader
{
	private static final String TAG = CursorReader.class.getSimpleName();
	
	private Cursor cursor;

	CursorReader()
	{
		
	}
	
	CursorReader(Cursor c)
	{
		this.cursor = c;
	}
	
	private int columnIndexOf(String columnName)
	{
		int index = cursor.getColumnIndex(columnName);
		if (index == -1)
			Log.e(TAG, "No such column: '" + columnName + "'");
		return index;
	}

	public int getInt(String columnName)
	{
		return cursor.getInt(columnIndexOf(columnName));
	}

	/**
	 * Reads the _id column used as the identity-map key.
	 */
	public long getId()
	{
		return cursor.getLong(columnIndexOf(Table._ID));
	}

	void setCursor(Cursor c)
	{
		this.cursor = c;
	}

	public float getFloat(String columnName)
	{
		return cursor.getFloat(columnIndexOf(columnName));
	}

	public String getString(String columnName)
	{
		return cursor.getString(columnIndexOf(columnName));
	}
	
	public long getLong(String columnName)
	{
		return cursor.getLong(columnIndexOf(columnName));
	}
	
}
