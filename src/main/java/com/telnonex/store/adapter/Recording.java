/*
 * Base for band-side views of a stored recording. It forwards times, offsets, name, location and
 * heart rates to the wrapped record, derives a status from the record's flags, and resolves the
 * device that made the recording. createWithRecording picks the concrete subclass by recording
 * type. A SummaryBase can be cached on the object; nothing in this class fills it, so
 * cachedSlotSummary stays null until a caller sets it.
 */
package com.telnonex.store.adapter;

import com.telnonex.band.DataFormat.LocationFix;
import com.telnonex.band.DataFormat.RecordingStatus;
import com.telnonex.band.RecordingInfo;
import com.telnonex.band.Device;
import com.telnonex.bandservice.DatabaseImpl;
import com.telnonex.bandservice.SyncConversions;
import com.telnonex.data.ActivityStore2;
import com.telnonex.data.HeartRateSlot;
import com.telnonex.data.RecordingType;

public abstract class Recording implements RecordingInfo {

	Recording(com.telnonex.data.Recording rec, DatabaseImpl database) {
		_database = database;
		_pRec = rec;
	}
	
	@Override
	public long dbid() {
		return _pRec.dbid();
	}

	@Override
	public int startDateGMT() {
		// Narrowing cast of the stored long timestamp, as in endDateGMT.
		return (int) _pRec.getTimestampStart();
	}

	@Override
	public int endDateGMT() {
		return (int) _pRec.getTimestampEnd();
	}

	@Override
	public int bandTimeZone() {
		return _pRec.utOffsetStart();
	}

	@Override
	public int bandTimeZoneEnd() {
		return _pRec.utOffsetEnd();
	}

	@Override
	public int durationSecs() {
		return _pRec.getDuration();
	}

	@Override
	public String name() {
		return _pRec.getName();
	}

	@Override
	public LocationFix location() {
		return SyncConversions.makeABLocationFromActivityLocation(_pRec.getLocation());
	}

	@Override
	public int heartRateBegin() {
		HeartRateSlot hrs = _pRec.heartSlotStart(); 
		// A missing heart slot is reported as 0 bpm rather than null.
		if (hrs == null)
			return 0;
		else
			return hrs.bpm();
	}

	@Override
	public int heartRateEnd() {
		HeartRateSlot hrs = _pRec.heartSlotEnd(); 
		if (hrs == null)
			return 0;
		else
			return hrs.bpm();
	}

	public SummaryBase cachedSlotSummary() {
		return _cachedSlotSummary;
	}

	public void setCachedSlotSummary(SummaryBase slotSummary) {
		_cachedSlotSummary = slotSummary;
	}
	
	long generatorId() {
		return _pRec.getGeneratorId();
	}
	
	@Override
	public Device device() {
		ActivityStore2 store = _database.astore();
		// Looks the generator up by id on every call and builds a new Device through the factory,
		// so a BLE generator gives a PairingSession.
		return GeneratorDevice.createWithGenerator(store.genStore().getGeneratorById(generatorId()), _database);
	}
	
	@Override
	public RecordingStatus state() {
		// The order of checks sets precedence: in-progress wins first, then user-created,
		// user-edited and system-stopped, so a user-created recording that was also auto-stopped
		// reports USER_CREATED.
		if (_pRec.inProgress())
			return RecordingStatus.IN_PROGRESS;
		else if (_pRec.getUserCreated())
			return RecordingStatus.USER_CREATED;
		else if (_pRec.getUserChangedTime())
			return RecordingStatus.USER_EDITED;
		else if (_pRec.genAutoStopped())
			return RecordingStatus.STOPPED_BY_SYSTEM;
		else 
			return RecordingStatus.STOPPED_BY_USER;
	}

	@Override
	public boolean inProgress() {
		return _pRec.inProgress();
	}
	
	@Override
	public boolean finished() {
		return ! _pRec.inProgress();
	}
	@Override
	public boolean isManuallyCreated() {
		return _pRec.getManuallyCreated();
	}

	final DatabaseImpl _database;
	/**
	 * Cache slot with no link to _pRec; setting it does not change the record.
	 */
	SummaryBase _cachedSlotSummary;
	com.telnonex.data.Recording _pRec;
	
	public static RecordingInfo createWithRecording(com.telnonex.data.Recording recording, DatabaseImpl database) 
	{
		if(recording != null)
		{
			// TIMED becomes TimedRecordingSummary, while both SLEEP and NAP become
			// SleepRecordingAdapter. A null recording or any other type returns null.
			if(recording.getType() == RecordingType.TIMED)
				return new TimedRecordingSummary(recording, database);
			else if(recording.getType() == RecordingType.SLEEP || recording.getType() == RecordingType.NAP)
				return new SleepRecordingAdapter(recording, database);
		}
		return null;
	}

}
