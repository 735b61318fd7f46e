/*
 * Adapts a stored sleep recording to the band's sleep recording interface. Alarm fire times are
 * converted once and cached, and the slot summary is built from the recording's slot cursor at a
 * fixed 60 seconds per slot, with the alarm times passed into the slot loader. Both results are
 * reused on later calls.
 */
package com.telnonex.store.adapter;

import com.telnonex.band.DataFormat.WearLocation;
import com.telnonex.band.SleepRecording;
import com.telnonex.band.SleepSlot;
import com.telnonex.data.EpochPeriod;
import com.telnonex.data.RecordingType;
import com.telnonex.data.SlotCursor;
import com.telnonex.bandservice.CursorSlotLoader;
import com.telnonex.bandservice.DatabaseImpl;

public class SleepRecordingAdapter extends Recording implements SleepRecording {

	private final com.telnonex.data.SleepRecording _sleepRecording;
	private final boolean _bNap;
	private int[] _smartAlarmFireArrayCache;
	
	/**
	 * The recording must be a data SleepRecording or the cast throws; the nap flag is fixed here
	 * from the recording type.
	 */
	public SleepRecordingAdapter(com.telnonex.data.Recording sleepRecording, DatabaseImpl database) {
		super(sleepRecording, database);
		database.astore();
		_sleepRecording = (com.telnonex.data.SleepRecording)sleepRecording;
		_bNap = sleepRecording.getType() == RecordingType.NAP;
	}

	@Override
	public boolean isFullpowerNap() {
		return _bNap;
	}

	/**
	 * Built on first call and reused; each long time is narrowed to int by a plain cast.
	 */
	@Override
	public int[] smartAlarmFireDateArrayGMT() {
		if(_smartAlarmFireArrayCache == null) {
			long[] lcfiretimes = _sleepRecording.getAlarmFireTimes();
			_smartAlarmFireArrayCache = new int[lcfiretimes.length];
			for(int index=0; index<lcfiretimes.length; index++)
				_smartAlarmFireArrayCache[index] = (int)lcfiretimes[index];
		}
		return _smartAlarmFireArrayCache;
	}

	@Override
	public WearLocation measurementSite() {
		return WearLocation.fromValue(_sleepRecording.getMeasurementSite().value());
	}

	/**
	 * The requested slot length is ignored; the result always uses 60-second slots.
	 */
	@Override
	public com.telnonex.band.SleepSlotSummary sleepSlotSummaryUsingSecondsPerSlot(int secondsPerSlot) {
		return sleepSlotSummary();
	}

	/**
	 * A cached summary with any slot length other than 60 is dropped and rebuilt. If the store or
	 * slot cursor is missing, the cache stays null and null is returned.
	 */
	@Override
	public com.telnonex.band.SleepSlotSummary sleepSlotSummary() {
		if(_cachedSlotSummary == null || _cachedSlotSummary.secsPerArrayEntry() != 60) {
	        _cachedSlotSummary = null;
	        if(_database.astore() != null) {
	            SlotCursor sc = _sleepRecording.slots();
	            if(sc != null) {
	                EpochPeriod timePeriod = new EpochPeriod(startDateGMT(), endDateGMT());
	                timePeriod.end++;	//pad the end by one second
	                int[] categoryTotals = new int[4];
	                // The four totals are filled by the loader and passed in order as light, deep,
	                // awake and time to sleep, matching create's parameter order.
	                SleepSlot[] arraySlots = CursorSlotLoader.loadSleepSlotsFromCursor(sc, 60, timePeriod, smartAlarmFireDateArrayGMT(), categoryTotals, _sleepRecording);
	                _cachedSlotSummary = (SleepSlotSummary)SleepSlotSummary.create(60, categoryTotals[0], categoryTotals[1], categoryTotals[2], categoryTotals[3]);
	                ((SleepSlotSummary)_cachedSlotSummary).setSlots(arraySlots);
	                sc.close();
	            }
	        }
		}
		return (com.telnonex.band.SleepSlotSummary)_cachedSlotSummary;
	}

	public com.telnonex.data.SleepRecording asSleepRecording() {
		return _sleepRecording;
	}
	
}
