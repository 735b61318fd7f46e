/*
 * Holds the time, device offset and location of one stored location record and serves them through
 * the band's time interface. A static factory picks the activity or sleep subclass from the
 * record's runtime type.
 */
package com.telnonex.store.adapter;

import com.telnonex.band.DataFormat.LocationFix;
import com.telnonex.band.TimeInfo;
import com.telnonex.data.ActivitySummary2;
import com.telnonex.data.GeoLocation;
import com.telnonex.data.LocationRecord;
import com.telnonex.data.SleepStats;
import com.telnonex.bandservice.SyncConversions;

public class TimedLocationSample implements TimeInfo {

	private final int _timeGMT;
	private final int _gmtOffsetToDeviceLocal;
	private final GeoLocation _location;
	
	@Override
	public int timeGMTSecs() {
		return _timeGMT;
	}

	@Override
	public int gmtOffsetToDeviceLocal() {
		return _gmtOffsetToDeviceLocal;
	}

	/**
	 * Converts the stored location again on every call; nothing is cached.
	 */
	@Override
	public LocationFix location() {
		return SyncConversions.makeABLocationFromActivityLocation(_location);
	}

	/**
	 * ActivitySummary2 records become ActivitySlotWrapper; every other record is cast to
	 * SleepStats, so any other type throws ClassCastException.
	 */
	public static TimedLocationSample createWithBucket(LocationRecord dbv) {
		if(dbv instanceof ActivitySummary2) {
			return new ActivitySlotWrapper((ActivitySummary2)dbv);
		}
		return new SleepSlotWrapper((SleepStats)dbv);
	}

	/**
	 * The timestamp is narrowed to int by a plain cast.
	 */
	TimedLocationSample(LocationRecord dataSample) {
		_timeGMT = (int)dataSample.timestamp;
		_gmtOffsetToDeviceLocal = dataSample.offsetFromGmtSecs;
		_location = dataSample.location;
	}


}
