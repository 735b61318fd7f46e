/*
 * Holds static conversions between band-format values and the data layer. These cover period and
 * range checks, location fixes, host-time periods, error and recording-type mappings, and bounds
 * for edited recording times.
 */
package com.telnonex.bandservice;

import com.telnonex.band.DataFormat.ActivityType;
import com.telnonex.band.DataFormat.LocationFix;
import com.telnonex.band.DataFormat.ResultCode;
import com.telnonex.band.DataFormat.TextRange;
import com.telnonex.common.ErrorCode;
import com.telnonex.data.GeoLocation;
import com.telnonex.data.RecordingType;
import com.telnonex.data.TimeUtils;
import com.telnonex.data.EpochPeriod;
import com.telnonex.logging.Logger2;

import java.util.Calendar;

public class SyncConversions {

	private static final Logger2 log = Logger2.getLogger(SyncConversions.class);

	public static boolean checkPeriod(EpochPeriod ep) {
		// Equal start and end count as valid; only an end earlier than the start fails.
		return !(ep.end < ep.start);
	}

	public static boolean checkRange(TextRange r) {
		if (r.location == Integer.MAX_VALUE || r.length == 0) {
			return false;
		}
		// Fails when adding the length wraps past Integer.MAX_VALUE or the length is negative.
		// Location 10 with length 5 gives 15, which passes.
		return r.location + r.length > r.location;
	}

	/**
	 * ZONE_OFFSET plus DST_OFFSET is the current offset including daylight saving, converted from
	 * milliseconds to seconds: -28,800,000 becomes -28800.
	 */
	private static int hostGmtOffset() {
		Calendar l = Calendar.getInstance();
		int offset = l.get(Calendar.ZONE_OFFSET) + l.get(Calendar.DST_OFFSET);
		return offset / 1000;
	}

	private static LocationFix makeABLocationFromLatLonAltTimestamp(double lat, double lon, double alt,
			long date) {
		LocationFix result = new LocationFix();
		result.latitudeDegrees = lat;
		result.longitudeDegrees = lon;
		result.altitudeMeters = alt;
		// A latitude of exactly 512.0 sets both accuracies to -1, and an altitude of 4.05696E08
		// sets the vertical one. The reverse conversion maps a negative accuracy back to these
		// same values, so they round-trip.
		result.horizontalAccuracy = (lat == 512.0 ? -1 : 0);
		result.verticalAccuracy = (lat == 512.0 || alt == 4.05696E08 ? -1
				: 0);
		result.timestamp = (int) date;
		return result;
	}

	public static GeoLocation makeActivityLocationFromABLocation(LocationFix lf) {
		GeoLocation result = new GeoLocation(lf.horizontalAccuracy >= 0 ? lf.latitudeDegrees : 512.0,
				lf.horizontalAccuracy >= 0 ? lf.longitudeDegrees : 512.0,
				lf.verticalAccuracy >= 0 ? lf.altitudeMeters : 4.05696E08, lf.timestamp

		);
		return result;
	}


	public static LocationFix makeABLocationFromActivityLocation(GeoLocation l) {
		if (l == null)
			return null;
		return makeABLocationFromLatLonAltTimestamp(l.latitude, l.longitude, l.altitudeM, l.timestamp);
	}

	public static EpochPeriod periodForDaysBackFromNow(int numDays) {
		// The current time in epoch seconds is paired with the host offset from hostGmtOffset to
		// build the period.
		int now = (int) (System.currentTimeMillis() / 1000);
		int tz = hostGmtOffset();
		return TimeUtils.periodForTimeAndDaysBackward(now, tz, numDays);
	}

	public static EpochPeriod periodForDaysForwardFromTime(int start, int numDays) {
		int tz = hostGmtOffset();
		return TimeUtils.periodForTimeAndDaysForward(start, tz, numDays);
	}

	public static ResultCode abResultFromFpError(ErrorCode error) {
		ResultCode retval = ResultCode.getResultForValue(error.getCode());
		// Codes without a matching result come back as INTERNAL_ERROR and are logged.
		if (retval == ResultCode.INTERNAL_ERROR)
			log.error("Failed to translate error " + error + ", returning INTERNAL_ERROR");
		return retval;
	}
	
	public static RecordingType recordingTypeFromABRecordingType(ActivityType code) {
		// Other activity types map to null, and a null argument throws NullPointerException from
		// the switch.
		switch (code) {
			case WORKOUT: return RecordingType.TIMED;
			case SLEEP: return RecordingType.SLEEP;
			case POWER_NAP: return RecordingType.NAP;
		}
		return null;
	}
	
	/**
	 * Returns true if the app should permit these recording times to be maintained/created, false otherwise
	 * @param editedStartTime
	 * @param originalStartTime
	 * @param editedEndTime
	 * @param originalEndTime
	 * @return
	 */
	public static boolean checkRecordingEditTimes(int editedStartTime, int originalStartTime, int editedEndTime, int originalEndTime) {
		//	Jan 1, 2010 00:00:00 GMT
		final int minimumEpoch = 1262304000;
		// 20 hours is 72,000 seconds. With start S, an end of S + 72000 passes and S + 72001
		// fails.
		final int MAX_DURATION_SECS = 20 * 60 * 60;
		//	start time good
		if (editedStartTime < minimumEpoch)
			return false;
		//	end is at least 1 sec after start
		if (editedEndTime <= editedStartTime)
			return false;
		//	end at most 20 hrs after start
		if (editedEndTime - editedStartTime > MAX_DURATION_SECS)
			return false;
		return true;
	}
	
}
