/*
 * Wraps a database cursor; readItem turns the current row into a StoredItem or returns null when
 * the position is invalid, and first() returns null on an empty result.
 */
package com.telnonex.data;

import android.database.Cursor;

public class ItemCursor extends CursorWrapper
{
public ItemCursor(Cursor cursor) {
    super(cursor);
}

public StoredItem readItem()
{
    if (!positionValid())
        return null;

    return new StoredItem(this);
}

public StoredItem first()
{
    if (moveToFirst())
        return readItem();
    return null;
}

}
