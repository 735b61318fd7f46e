/*
 * Wraps a cursor over user rows and turns the current row into a User. It then loads that user's
 * alarms with a second query that joins TAlarm to TBlob on the blob id and filters on _userId.
 * user() returns null when the position is invalid or the alarm query returns null, so callers get
 * either a user with alarms attached or nothing. first() moves to the first row before building
 * the user.
 */
package com.telnonex.data;

import android.database.Cursor;
import android.util.Log;

public class UserCursor extends CursorWrapper {

    private static final String TAG = "UserCursor";

    public UserCursor(Cursor cursor) {
        super(cursor);
    }

    public User user() {
        if (!positionValid()) return null;

        User user = new User(this);
        ActivityStore2 store2 = ActivityStore2.getInstance();
        Cursor cursor = store2.db.query("TAlarm LEFT JOIN TBlob on TBlob._id = TAlarm._blobId",
                SmartAlarmCursor.ALARM_COLUMNS_V2, "_userId=?",
                new String[] {String.valueOf(user.id())}
        );
        if (cursor == null) {
            Log.e(TAG, "UserCursor could not fetch alarms");
            return null;
        }
        SmartAlarmCursor smartAlarmCursor = new SmartAlarmCursor(cursor);
        user.setAlarms(new AlarmList(smartAlarmCursor));
        return user;
    }

    public User first() {
        if (moveToFirst()) {
            return user();
        }
        return null;
    }
}
