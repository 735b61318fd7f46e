/*
 * Wraps a database cursor over alarm rows and turns each row into a SmartAlarm. Columns are read
 * by position in TALARM_COLUMNS order, and the user data blob is then fetched separately by its id
 * through ActivityStore2. ALARM_TABLE and ALARM_COLUMNS_V2 describe a join that puts the blob in
 * the row under _SA aliases, the names SmartAlarm's cursor constructor reads. getAllAlarms fills
 * an AlarmList from the remaining rows and sorts it.
 */
package com.telnonex.data;

import android.database.Cursor;

class SmartAlarmCursor extends CursorWrapper
{
    private static final String LOG_TAG = "SmartAlarmCursor";
    private String alarmTable;
    
    /**
     * The left join keeps alarms that have no matching TBlob row; for those, the blob column is
     * NULL.
     */
    static final String ALARM_TABLE = "TAlarm LEFT JOIN TBlob on TBlob._id = TAlarm._blobId";

    /**
     * Column order matters: getSmartAlarm reads indices 0 to 11 in this order.
     */
    static final String [] TALARM_COLUMNS = { 
            "_id",
            "_userId",
            "_blobId",
            "eAlarmType",
            "bIsEnabled",
            "bInUse",
            "nAlarmStopTimeMins",
            "nAlarmDayMask",
            "win_nWindowMins",
            "dur_nDurationMins",
            "cyc_nCycles",
            "cyc_nDurationMins",
    }; 
    
    static final String [] ALARM_COLUMNS_V2 = {                      
        "TAlarm._id AS _id_SA",
        "_userId AS _userId_SA",
        "eAlarmType AS eAlarmType_SA",
        "bIsEnabled AS bIsEnabled_SA",
        "nAlarmStopTimeMins AS nAlarmStopTimeMins_SA",
        "nAlarmDayMask AS nAlarmDayMask_SA",
        "win_nWindowMins AS win_nWindowMins_SA",
        "dur_nDurationMins AS dur_nDurationMins_SA",
        "cyc_nCycles AS cyc_nCycles_SA",
        "cyc_nDurationMins AS cyc_nDurationMins_SA",
        "bInUse AS bInUse_SA",
        "TBlob.blob AS blob_SA"
    }; 
    

    /**
     * Creates a cursor wrapper.
     *
     * @param cursor The underlying cursor to wrap.
     */
    public SmartAlarmCursor(Cursor cursor)
    {
        super(cursor);
    }
    
    /**
     * Returns null when positionValid() is false; otherwise returns a new alarm filled from the
     * current row.
     */
    SmartAlarm getSmartAlarm()
    {
        SmartAlarm smartAlarm;
        
        if (positionValid())
        {
            smartAlarm = new SmartAlarm();
            getSmartAlarm(smartAlarm);
        }
        else
        {
            smartAlarm = null;
        }
        return smartAlarm;
    }

    void getSmartAlarm(SmartAlarm smartAlarm)
    {
        if (!positionValid())
            return;

        smartAlarm.id = cursor.getLong(0);
        smartAlarm.userId = cursor.getLong(1);
        // the blob is not joined here; it is queried separately by its id
        long blobID = cursor.getLong(2);
        // setType comes before the type-specific columns because it creates win, dur or cyc. Only
        // the columns of the current type are read.
        smartAlarm.setType(cursor.getInt(3));
        smartAlarm.enabled = cursor.getInt(4) != 0;
        smartAlarm.inUse = cursor.getInt(5) != 0;
        smartAlarm.stopTimeMins = cursor.getInt(6);
        smartAlarm.dayMask = cursor.getInt(7);
        
        if (smartAlarm.type == SmartAlarm.ALARM_TYPE_WINDOW)
            smartAlarm.win.windowMins = cursor.getInt(8);

        if (smartAlarm.type == SmartAlarm.ALARM_TYPE_DURATION)
            smartAlarm.dur.sleepDurationMins = cursor.getInt(9);

        if (smartAlarm.type == SmartAlarm.ALARM_TYPE_CYCLES)
        {
            smartAlarm.cyc.cycles = cursor.getInt(10);
            smartAlarm.cyc.durationMins = cursor.getInt(11);
        }
        
        // Only a positive blob id triggers the extra lookup; otherwise userData stays as it was.
        if(blobID > 0) {
            smartAlarm.userData = ActivityStore2.getInstance().db().blobForQuery("TBlob", "blob", "_id=?", new String[] {String.valueOf(blobID)} );
        }
    }

    /**
     * Replaces the list's contents with the rows after the current position, then sorts them with
     * enabled alarms first, by next end time.
     */
    public void getAllAlarms(AlarmList alarms)
    {
        alarms.clear();
        
        while(moveToNext())
            alarms.add(getSmartAlarm());
        
        alarms.sort();
    }

}
