/*
 * Thin Cursor wrapper that keeps its own reference to the wrapped cursor for subclasses and adds a
 * check that it sits on a row.
 */
package com.telnonex.data;

import android.database.Cursor;

/**
 * Base of the store's typed cursors: a Cursor over a query's Cursor, which the subclasses read
 * through the protected cursor field.
 */
public class CursorWrapper extends android.database.CursorWrapper
{
	protected final Cursor cursor;

	public CursorWrapper(Cursor cursorIn)
	{
		super(cursorIn);
		cursor = cursorIn;
	}

	/** True when the cursor is on a row (neither before the first nor after the last). */
	public boolean positionValid()
	{
		// On an empty cursor this is always false, since the cursor reports being before the first
		// row.
		return !cursor.isBeforeFirst() && !cursor.isAfterLast();
	}
}
