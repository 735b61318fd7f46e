package com.telnonex.data;

import java.util.ArrayList;

/**
 * List of activity records class.<br>
 * Internally it is an ArrayList of TimeZoneInfo objects.
 */
public class RecordList extends ArrayList<TimeZoneInfo>
{

    /**
     * Creates the list.
     */
    public RecordList()
    {
        super();
    }

    /**
     * Copy constructor.
     * 
     * @param toCopy <code>RecordList</code> to copy.
     */
    public RecordList(RecordList toCopy)
    {
        // Shallow copy: both lists share the same TimeZoneInfo objects.
        super(toCopy);
    }

    /**
     * Removes a range from list.
     * 
     * @param newSize first index to remove. All elements after are removed, too.
     */
    public void truncate(int newSize)
    {
        // Keeps indices 0 to newSize-1; with size 5, truncate(2) keeps two entries. A newSize
        // larger than size() throws.
        removeRange(newSize, size());
    }

    /**
     * @return a list of the IDs of the time zones in this list.
     */
    public TimeZoneIdList asIdList()
    {
        TimeZoneIdList ret = new TimeZoneIdList();
        for (TimeZoneInfo tz : this)
        {
            ret.add(tz.id());
        }
        return ret;
    }
}
