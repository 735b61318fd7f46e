/*
 * Maps IANA zone names to TimeZoneInfo records, gives each one a persistent row id from
 * TUserPreferredTimeZone, and builds the zone list to send for a Generator. Validation and
 * database errors are raised internally as ErrorException and reported to callers as a logged
 * false.
 */
package com.telnonex.data;

import android.content.ContentValues;
import android.util.Log;

import com.telnonex.common.ErrorCode;
import com.telnonex.common.ErrorException;

public class TimeZoneStore {
	private static final String TAG = "ZoneHome";
	
	private final ActivityStore2 manager;
	
	public TimeZoneStore(ActivityStore2 manager) {
		this.manager = manager;
	}
	
	public boolean ianaNamesToTZInfoVector(String[] ianaNames, RecordList rlist) {
		try {
			if (rlist == null) throw new ErrorException(ErrorCode.PARAM_ERR);
			for (String zoneName : ianaNames) {
				TimeZoneInfo tzi = TimeZoneInfo.timezoneInfoForIanaName(zoneName);
				// The first invalid name stops the loop and returns false; entries already added
				// stay in rlist.
				if (!tzi.validName()) throw new ErrorException(ErrorCode.SYNTAX_ERR);
				rlist.add(tzi);
			}
		} catch (ErrorException ex) {
			Log.e(TAG, "Exception in IANA name to tz ids:", ex);
			return false;
		}
		return true;
	}
	
	public boolean setPersistentIdsOnTZInfoVector(RecordList tzis) {
		try {
			if (tzis == null) throw new ErrorException(ErrorCode.PARAM_ERR);
			for (TimeZoneInfo tzi : tzis) {
				check_and_maybe_create_tz_id_for_name(tzi);
			}
		} catch (ErrorException ex) {
			Log.e(TAG, "Exeception in upsert TZ Info:", ex);
			return false;
		}
		return true;
	}
	
	public RecordList timezoneInfoVectorForTransmission(Generator gen) {
		TimeZoneIdList zids = gen.preferredTimeZoneIdList();
		RecordList rc = zids.asTZInfoVector();
		TimeZoneInfo hostInfo = TimeZoneInfo.timezoneInfoForHost();
		// The host zone is placed first with id 0; without valid offset data for the host, the
		// whole list is emptied and returned.
		if (!hostInfo.validOffsetData()) {
			Log.e(TAG, "Could not get timezone info for host");
			rc.clear();
		} else {
			hostInfo.setId(0);
			rc.add(0, hostInfo);
			int maxtz = gen.maxPreferredTimezones();
			// Truncation happens after the host entry is prepended, so the host counts toward
			// maxtz. For example, 5 preferred zones plus the host, with maxtz 4, are cut from 6
			// entries to 4.
			if (rc.size() > maxtz) {
				Log.w(TAG, "Truncating timezone list from " + rc.size() + " to " + maxtz + " entries");
				rc.truncate(maxtz);
			}
		}
		return rc;
	}
	
	/**
	 * Reuses the existing row id for the name or inserts a new row. A 0 id after the insert is
	 * thrown as DB_ERROR, which stops the caller's loop.
	 */
	private void check_and_maybe_create_tz_id_for_name(TimeZoneInfo tzi) throws ErrorException {
		long uid = manager.db().longForQuery("TUserPreferredTimeZone", "_id",
										"szNameIana=?", new String[]{tzi.name()});
		if (uid == 0) {
			ContentValues cv = new ContentValues();
			cv.put("szNameIana", tzi.name());
			uid = manager.db().insert("TUserPreferredTimeZone", cv);
			if (uid == 0) {
				throw new ErrorException(ErrorCode.DB_ERROR);
			}
		}
		tzi.setId(uid);
	}
}
