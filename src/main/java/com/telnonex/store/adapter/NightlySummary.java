/*
 * Presents a stored nightly sleep summary through the band's sleep summary interface. The
 * constructor copies period and time-zone data and derives time in bed and sleep efficiency; the
 * remaining totals are read straight from the record. An optional day report decides the time mode
 * and where recordings come from: without it recordings are queried from the database for the
 * summary period, with it they are built from the report. add folds further summaries into this
 * one by mutating the wrapped record.
 */
package com.telnonex.store.adapter;

import com.telnonex.band.DataFormat.TimeMode;
import com.telnonex.band.SleepSummary;
import com.telnonex.data.AggregateTotals;
import com.telnonex.data.EpochPeriod;
import com.telnonex.data.NightlySleepSummary;
import com.telnonex.data.Recording;
import com.telnonex.data.RecordingType;
import com.telnonex.data.SleepDayReport;
import com.telnonex.bandservice.DatabaseImpl;

import java.util.ArrayList;
import java.util.List;

public class NightlySummary implements SleepSummary {

	private final DatabaseImpl _database;
	/**
	 * Not copied: add changes its totals, so the caller's record changes too.
	 */
	private NightlySleepSummary _rec;
	private int _startDateGMT;
	private int _endDateGMT;
	private int _bandTimeZone;
	private int _bandTimeZoneEnd;
	private int _totalTimeInBed;
	private double _sleepEfficiencyPercent;
	/**
	 * May be null, which selects host-local time and a database query for recordings.
	 */
	private SleepDayReport _singleNightly;

	@Override
	public int startDateGMT() {
		return _startDateGMT;
	}

	@Override
	public int endDateGMT() {
		return _endDateGMT;
	}

	@Override
	public int bandTimeZone() {
		return _bandTimeZone;
	}

	@Override
	public int bandTimeZoneEnd() {
		return _bandTimeZoneEnd;
	}

	@Override
	public double sleepEfficiencyPercent() {
		return _sleepEfficiencyPercent;
	}

	@Override
	public int totalTimeInBedSecs() {
		return _totalTimeInBed;
	}

	@Override
	public int totalAwakeTimeSecs() {
		return _rec.totalSecondsAwake;
	}

	@Override
	public int totalSleepTimeSecs() {
		return _rec.totalSleepSeconds;
	}

	@Override
	public int totalLightSleepTimeSecs() {
		return _rec.totalSecondsLight;
	}

	@Override
	public int totalDeepSleepTimeSecs() {
		return _rec.totalSecondsDeep;
	}

	@Override
	public int sleepGoalTimeSecs() {
		return _rec.sleepGoalSeconds;
	}

	@Override
	public int avgTimeToSleepSecs() {
		return _rec.averageTimeToSleepSeconds;
	}

	@Override
	public int numberSleepRecordings() {
		return _rec.totalSleepRecordings;
	}

	@Override
	public int deepToLightTransitions() {
		return _rec.deepToLightTransitions;
	}

	@Override
	public int lightToDeepTransitions() {
		return _rec.lightToDeepTransitions;
	}

	@Override
	public int sleepToAwakeTransitions() {
		return _rec.sleepToAwakeTransitions;
	}

	@Override
	public int awakeToSleepTransitions() {
		return _rec.awakeToSleepTransitions;
	}

    /**
     * Maps the report's HLT, BLT and UTC modes to the band's modes; any other value yields null.
     */
    @Override
    public TimeMode timeMode() {
		if(_singleNightly == null) return TimeMode.HOST_LOCAL;
        switch(_singleNightly.timeMode()) {
            case HLT: return TimeMode.HOST_LOCAL;
            case BLT: return TimeMode.BAND_LOCAL;
            case UTC: return TimeMode.UTC;
            default: return null;
        }
    }
	
	public NightlySummary(NightlySleepSummary dbvalue, DatabaseImpl database) {
		this(dbvalue, database, null);
	}
	
	/**
	 * Time in bed is sleep plus awake seconds. Example: 21600 sleep and 2400 awake give 24000 in
	 * bed and 90.0 percent; zero sleep gives 0 percent, avoiding 0/0 when both are zero.
	 */
	public NightlySummary(NightlySleepSummary dbvalue, DatabaseImpl database, SleepDayReport singleNightDayReport) {
		_database = database;

		_rec = dbvalue;
		_startDateGMT = (int)_rec.header.dayStartGmtSecs;
		_endDateGMT = (int)_rec.header.dayEndGmtSecs;
		_bandTimeZone = _rec.header.offsetFromGmtSecsStart;
		_bandTimeZoneEnd = _rec.header.offsetFromGmtSecsEnd;
		_totalTimeInBed = _rec.totalSleepSeconds + _rec.totalSecondsAwake;
		_sleepEfficiencyPercent = (_rec.totalSleepSeconds != 0 ? ((double)_rec.totalSleepSeconds * 100d) / (double)_totalTimeInBed : 0d );

		_singleNightly = singleNightDayReport;
	}

	/**
	 * Widens the period to the earliest start and latest end, and sums counts and durations.
	 * Efficiency, average time to sleep and sleep goal are summed and then divided by the list
	 * size plus one, treating this summary as one more entry.
	 */
	public void add(List<SleepSummary> list) {
		for(SleepSummary dbe: list) {
			if(dbe.startDateGMT() < startDateGMT()) _startDateGMT = dbe.startDateGMT();
			if(dbe.endDateGMT() > endDateGMT()) _endDateGMT = dbe.endDateGMT();
			_sleepEfficiencyPercent += dbe.sleepEfficiencyPercent();
			_totalTimeInBed += dbe.totalTimeInBedSecs();
			_rec.totalSecondsAwake += dbe.totalAwakeTimeSecs();
			_rec.totalSleepSeconds += dbe.totalSleepTimeSecs();
			_rec.totalSecondsLight += dbe.totalLightSleepTimeSecs();
			_rec.totalSecondsDeep += dbe.totalDeepSleepTimeSecs();
			_rec.sleepGoalSeconds += dbe.sleepGoalTimeSecs();
			_rec.averageTimeToSleepSeconds += dbe.avgTimeToSleepSecs();
			_rec.totalSleepRecordings += dbe.numberSleepRecordings();
			_rec.deepToLightTransitions += dbe.deepToLightTransitions();
			_rec.lightToDeepTransitions += dbe.lightToDeepTransitions();
			_rec.sleepToAwakeTransitions += dbe.sleepToAwakeTransitions();
			_rec.awakeToSleepTransitions += dbe.awakeToSleepTransitions();
		}
		// Example: efficiencies 90, 80 and 70 sum to 240 and divide by 3 to give 80; an empty list
		// divides by 1 and changes nothing. The two int fields below are truncated by integer
		// division.
		_sleepEfficiencyPercent /= (list.size()+1);
		_rec.averageTimeToSleepSeconds /= (list.size()+1);
		_rec.sleepGoalSeconds /= (list.size()+1);
	}

	/**
	 * Without a report, asks the database for sleep recordings within the current start and end,
	 * which add may have widened.
	 */
	@Override
	public com.telnonex.band.RecordingSummary recordingSummary() {
		if(_singleNightly == null) {
			EpochPeriod ep = new EpochPeriod(_startDateGMT, _endDateGMT);
			ArrayList<RecordingType> filter = new ArrayList<RecordingType>(1);
			filter.add(RecordingType.SLEEP);
			return (com.telnonex.band.RecordingSummary)_database.recordingsForPeriod(ep, filter);
		}
		return _recording_summary_using_single_nightly();
	}
		
	/**
	 * The empty totals object is handed to getRecordings and then to the summary; no recordings
	 * yields null rather than an empty summary.
	 */
	private com.telnonex.band.RecordingSummary _recording_summary_using_single_nightly() {
		AggregateTotals agg = new AggregateTotals();
		Recording[] recordingList = _singleNightly.getRecordings(agg);
		SleepRecordingAdapter[] r = new SleepRecordingAdapter[recordingList.length];
		for(int i=0; i<recordingList.length; i++) {
			r[i]=new SleepRecordingAdapter(recordingList[i], _database);
		}
		return r.length > 0 ? new RecordingSummary(r,agg) : null;
	}
}
