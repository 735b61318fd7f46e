/*
 * Holds one stored item and cannot be changed after construction. It is built either from explicit
 * values, with json left null, or from the current row of a cursor. Cursor columns are looked up
 * by name, so column order does not matter.
 */
package com.telnonex.data;

import android.database.Cursor;

// db cursor => this
public class StoredItem
{
public final StoredItemType type;
public final long id;
public final String idEx;
public final long timestamp;
public final String json;

public StoredItem(StoredItemType type, long id, String idEx, long timestamp)
{
    this.type = type;
    this.id = id;
    this.idEx = idEx;
    this.timestamp = timestamp;
    this.json = null;
}

public StoredItem(Cursor cursor)
{
    int colIdx= cursor.getColumnIndex("eItemType");
    // fromValue returns null for an unknown code, so type may be null when the row holds an
    // unlisted value.
    this.type = StoredItemType.fromValue(cursor.getInt(colIdx));

    colIdx= cursor.getColumnIndex("itemId");
    this.id = cursor.getLong(colIdx);

    colIdx= cursor.getColumnIndex("itemIdEx");
    this.idEx = cursor.getString(colIdx);

    colIdx= cursor.getColumnIndex("tTimestamp");
    this.timestamp = cursor.getLong(colIdx);

    colIdx= cursor.getColumnIndex("szJson");
    this.json = cursor.getString(colIdx);
}

}

// eof
