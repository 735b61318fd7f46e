/*
 * Reads and writes users and their alarms through one ActivityDatabase and keeps a single cached
 * user. A read by id uses the cache when the id matches; upsertUser and deleteUser clear the cache
 * before touching the database. Saving a user writes the user row and fully replaces its alarms
 * and their blobs within one transaction.
 */
package com.telnonex.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.telnonex.common.ErrorCode;
import com.telnonex.common.ErrorException;

public class UserStore {
	private static final String TAG = "UserStore";
	
	private final ActivityDatabase db;
	private User cachedUser;
	
	public UserStore(ActivityDatabase db) {
		this.db = db;
	}
	
	/**
	 * Get a list of all users.
	 * @return A cursor over all users, or null if the query failed.
	 * If the cursor @ref size() is zero, there are no users.  Each user in the list
	 * has a corresponding integer id which can be passed to @ref #getUserById
	 * to obtain the full data for a specific user.
	 */
	public UserCursor getUsers() {
		return getUsers(0);
	}
	
	public UserCursor getUsers(long userId) {
		Cursor c = null;
		// An id of 0 selects every user; any other id filters with User's where clause.
		if (userId != 0) {
			c = db.query(User.getTableName(), User.db_select_string(),
						 User.getWhereString(),
						 new String[]{String.valueOf(userId)});
		} else {
			c = db.query(User.getTableName(), User.db_select_string(), 
						 null, null);
		}
		if (c == null) {
			Log.e(TAG, "getUsers got null cursor!");
			return null;
		}
		return new UserCursor(c);
	}
	
	public User getUserById(long userId) {
		if (userId == 0) {
			return null;
		}
		// The cache is used only when the ids match; otherwise the row is queried and the cache is
		// replaced with the fetched user.
		if ((cachedUser != null) && (cachedUser.id() == userId)) {
			return new User(cachedUser);
		}
		UserCursor c = getUsers(userId);
		try {
			if (c.moveToFirst()) {
				User u = c.user();
				cachedUser = new User(u);
				return u;
			}
		} finally {
			c.close();
		}
		return null;
	}
	
	public User defaultUser() {
		return getUserById(defaultUserId());
	}
	
	public long defaultUserId() {
		// Fixed at 1, so defaultUser reads the user row whose id is 1.
		return 1;
	}
	
	private long insert_alarm_blob(SmartAlarm alarm) {
		if (!db.inTransaction()) throw new AssertionError();
		return ((alarm.userData == null) || (alarm.userData.length == 0))
			   ? 0 : StoreUtil.upsertBlob(db, 0, alarm.userData);
	}
	
	private void save_alarms(long userId, User u) throws ErrorException {
		// Must run inside the caller's transaction, so the blob and alarm writes commit or roll
		// back together with the user row.
		if (!db.inTransaction()) throw new AssertionError();
		AlarmList list = new AlarmList(u.alarms());
		list.partitionByDbId();
		String[] whereArgs = new String[]{String.valueOf(u.id())};
		// All existing alarm rows and blobs for this user are deleted, then every alarm is
		// reinserted. Blobs are deleted first because their subquery reads TAlarm.
		db.execSQL("DELETE FROM TBlob WHERE _id IN (SELECT _blobId FROM TAlarm WHERE _userId=?)", new Object[]{userId});
		db.delete("TAlarm", "_userId=?", new String[]{String.valueOf(userId)});
		for (int i=0; i<list.size(); ++i) {
			SmartAlarm alarm = list.get(i);
			// An enabled alarm with no days selected is saved as disabled.
			if (alarm.enabled && (alarm.dayMask == 0)) {
				alarm.enabled = false;
			}
			long blobId = insert_alarm_blob(alarm);
			// A blob id of 0 is accepted only when the alarm has no user data.
			boolean success = (blobId > 0) || ((alarm.userData == null) || (alarm.userData.length == 0));
			if (!success) throw new ErrorException(ErrorCode.DB_ERROR);
			ContentValues cv = new ContentValues();
			// A previously saved alarm keeps its id on reinsert. New alarms get the id returned by
			// the insert, and it is written back onto the alarm.
			if (alarm.id != 0) {
				cv.put("_id", Long.valueOf(alarm.id));
			}
			cv.put("_userId", Long.valueOf(userId));
			cv.put("_blobId", Long.valueOf(blobId));
			cv.put("eAlarmType", Integer.valueOf(alarm.type));
			cv.put("bIsEnabled", Integer.valueOf(alarm.enabled ? 1 : 0));
			cv.put("bInUse", Integer.valueOf(alarm.inUse ? 1 : 0));
			cv.put("nAlarmStopTimeMins", Integer.valueOf(alarm.stopTimeMins));
			cv.put("nAlarmDayMask", Integer.valueOf(alarm.dayMask));
			if (alarm.type == SmartAlarm.ALARM_TYPE_WINDOW) {
				cv.put("win_nWindowMins", Integer.valueOf(alarm.win.windowMins));
			} else if (alarm.type == SmartAlarm.ALARM_TYPE_DURATION) {
				cv.put("dur_nDurationMins", Integer.valueOf(alarm.dur.sleepDurationMins));
			} else if (alarm.type == SmartAlarm.ALARM_TYPE_CYCLES) {
				cv.put("cyc_nCycles", Integer.valueOf(alarm.cyc.cycles));
				cv.put("cyc_nDurationMins", Integer.valueOf(alarm.cyc.durationMins));
			} else {
				throw new AssertionError("Bad alarm type");
			}
			alarm.id = db.insert("TAlarm", cv);
			if (alarm.id <= 0) throw new ErrorException(ErrorCode.DB_ERROR);
		}
	}
	
	public long upsertUser(User u) {
		long uid = 0;
		cachedUser = null;
		if (u == null) {
			return uid;
		}
        boolean newRecord = false;
        try {
        	uid = 0;
        	db.beginTransaction();
        	
        	// A nonzero id from the user's where clause means the row exists and is updated;
        	// otherwise a new row is inserted.
        	if (db.intForQuery(User.getTableName(), "_id",
        						User.getWhereString(), u.getWhereArgs()) != 0) {
        		// update the user
        		db.update(User.getTableName(), u.getContentValues(),
        				         	User.getWhereString(), u.getWhereArgs() );
        		uid = u.id();
        	} else {
        		// insert a new user
        		uid = db.insert(User.getTableName(), u.getContentValues());
        		newRecord = true;
        	}
        	
        	save_alarms(uid, u);
        	
        	DataExporter.noteModifiedUser(u.id());
        	db.setTransactionSuccessful();
        	
        	// The new id is set on u only after the transaction is marked successful. An
        	// ErrorException from save_alarms makes the method return 0, and the transaction ends
        	// without being marked successful.
        	if (newRecord) {
	        	u.setId(uid);
        	}
        } catch (ErrorException ex) {
        	Log.e(TAG, "Exception in upsertUser():", ex);
        	uid = 0;
        } finally {
        	db.endTransaction();
        }
        return uid;
	}
	
	public boolean deleteUser(User u) {
		boolean success = false;
		cachedUser = null;
		if (u == null) {
			return success;
		}
		try {
			db.beginTransaction();
			int count = db.delete(User.getTableName(), User.getWhereString(), u.getWhereArgs());
			// Only an actual deletion clears u and marks the transaction successful; zero matching
			// rows returns false.
			if (count > 0) {
				Log.i(TAG, "User " + u.id() + " deleted");
				u.clear();
				db.setTransactionSuccessful();
				success = true;
			}
		} finally {
			db.endTransaction();
		}
		return success;
	}
}
