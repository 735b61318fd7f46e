/*
 * Static helpers for location, blob and auto-numbering rows in an ActivityDatabase. upsertLocation
 * looks for a row matching all four location fields before inserting, so repeated calls with the
 * same values reuse one row id. The blob helpers update in place for a nonzero id and insert
 * otherwise. The overloads without a database argument use the ActivityStore2 singleton's
 * database.
 */
package com.telnonex.data;

import android.content.ContentValues;

import java.util.ArrayList;

class StoreUtil {
	
	private static long dbidForLocation(ActivityDatabase aDb, GeoLocation g) {
		return aDb.longForQuery("TLocation", new String[]{"_id"},
							"nLat=? AND nLon=? AND nAlt=? AND tTimestamp=?",
							new String[]{
								String.valueOf(g.latitude),
								String.valueOf(g.longitude),
								String.valueOf(g.altitudeM),
								String.valueOf(g.timestamp)
							});
	}
	
	public static long upsertLocation(ActivityDatabase aDb, GeoLocation geoLoc) {
		long rowId = 0;
		// A null location is stored as an unset GeoLocation (lat/lon 512, altitude 4.05696E08,
		// timestamp 0), so it is looked up and inserted like any other value.
		GeoLocation g = geoLoc != null ? geoLoc : new GeoLocation();
		rowId = dbidForLocation(aDb, g);
		if (rowId == 0) {
	    	ContentValues cv = new ContentValues();
	    	cv.put("nLat", g.latitude);
	    	cv.put("nLon", g.longitude);
	    	cv.put("nAlt", g.altitudeM);
	    	cv.put("tTimestamp", g.timestamp);
	    	rowId = aDb.insert("TLocation", null, cv);
		}
    	return rowId;
	}
	
	public static int nextAutoNameNumber(ActivityDatabase aDb,
											String table, String column) {
		int nextNumber = 0;
		aDb.beginTransaction();
		try {
	    	// Find the smallest positive number not yet used in the column
			aDb.execSQL("DROP TABLE IF EXISTS temp.foo");
			aDb.execSQL("CREATE TEMP TABLE foo (n INTEGER)");
			aDb.execSQL("INSERT INTO foo SELECT " + column + " FROM " + table + " WHERE " + column + " IS NOT NULL" );
			// Returns the smallest n+1 whose successor is unused, or 1 when 1 is free. For
			// example, values {1,2,4} give candidates 3 and 5, so 3. Values {2,3} give 4 and 1, so
			// 1. An empty column gives 1.
			nextNumber = aDb.intForQuery("SELECT x.n+1 AS n FROM foo as x WHERE NOT EXISTS " +
											  "( SELECT 1 FROM foo AS xx WHERE xx.n = x.n+1 ) " +
											  "UNION " +
											  "SELECT 1 AS n WHERE NOT EXISTS (SELECT 1 FROM foo AS xxx WHERE xxx.n=1) " +
											  "ORDER BY 1 LIMIT 1" );
			aDb.execSQL("DROP TABLE IF EXISTS temp.foo");
	    	aDb.setTransactionSuccessful();
		} finally {
			aDb.endTransaction();
		}
    	return nextNumber;
	}
	
	public static long upsertBlob(ActivityDatabase aDb, long blobId,
											byte[] blob) {
		// A nonzero id is always updated, even with a null or empty blob. A zero id inserts only
		// non-empty data and otherwise returns 0.
		if (blobId != 0) {
			ContentValues cv = new ContentValues();
			cv.put("blob", blob);
			aDb.update("TBlob", cv, "_id=?", new String[]{String.valueOf(blobId)});
		} else {
			if ((blob != null) && (blob.length > 0)) {
				ContentValues cv = new ContentValues();
				cv.put("blob", blob);
				blobId = aDb.insert("TBlob", null, cv);
				if (blobId == 0) throw new AssertionError();
			}
		}
		return blobId;
	}
	
	public static boolean deleteBlob(long blobId) {
		return deleteBlob(ActivityStore2.getInstance().db(), blobId);
	}
	
	public static boolean deleteBlob(ActivityDatabase aDb, long blobId) {
		// True only when exactly one row was removed, so an unknown id gives false.
		return aDb.delete("TBlob", "_id=?", new String[]{String.valueOf(blobId)}) == 1;
	}
	
	public static byte[] readBlob(long blobId) {
		return ActivityStore2.getInstance().db().blobForQuery("TBlob",
						(new String[]{"blob"}), "_id=?", new String[]{String.valueOf(blobId)});
	}
	
	/**
	 * Skips elements whose string form is empty and puts delim, plus a newline when breakLines is
	 * set, only between kept items. For example, ["a","","b"] with "," gives "a,b".
	 */
	public static String toStringWithDelim(ArrayList lst, Object delim, boolean breakLines) {
		StringBuilder sb = new StringBuilder();
		for(Object obj : lst) {
			String subStr = obj.toString();
			if(subStr.length() > 0) {
				if (sb.length() > 0) {
					sb.append(delim);
					if (breakLines) {
						sb.append("\n");
					}
				}
				sb.append(subStr);
			}
		}
		return sb.toString();
	}
}
