/*
 * Adapts a stored smart-alarm record to the band's alarm interface by reading and writing the
 * wrapped record in place. The record keeps only a stop time and a window length, so the start
 * time is derived from them and every start or stop change goes through one combined setter that
 * recomputes the window. The sync check asks the shared activity store, not this record.
 */
package com.telnonex.store.adapter;

import com.telnonex.data.ActivityStore2;
import com.telnonex.data.DataAccessManager;
import com.telnonex.data.SmartAlarm;

public class Alarm implements com.telnonex.band.Alarm {

    //wrapped user store alarm object.
    private final SmartAlarm _rec;
    
    public Alarm(SmartAlarm rec) {
        _rec = rec;
    }

    @Override
    public boolean enabled() {
        return _rec.enabled;
    }

    @Override
    public boolean inUse() {
        return _rec.inUse;
    }

    /**
     * Only window-type alarms have a start; any other type fails with an AssertionError. Example:
     * stop 30, window 60 wraps to 1440 - 30 = 1410, while stop 480, window 30 gives 450.
     */
    @Override
    public int startTimeMinsPastMidnight() {
        int intervalStartTime = _rec.stopTimeMins;
        if(_rec.type() != SmartAlarm.ALARM_TYPE_WINDOW) throw new AssertionError();
        
        // start = stop minus window, wrapping past midnight
        int intervalDuration = _rec.win.windowMins;
        if(intervalStartTime < intervalDuration)
            intervalStartTime = 1440 - (intervalDuration - intervalStartTime);
        else
            intervalStartTime -= intervalDuration;
        
        return intervalStartTime;
    }

    @Override
    public int stopTimeMinsPastMidnight() {
        return _rec.stopTimeMins;
    }

    @Override
    public int dayMask() {
        // Keeps the low seven bits, so higher bits set in the record are hidden from callers.
        return _rec.dayMask & 0x7F; //7 bits
    }

    @Override
    public byte[] userData() {
        return _rec.userData;
    }

    @Override
    public void setEnabled(boolean enabled) {
        _rec.enabled = enabled;
    }

    @Override
    public void setInUse(boolean inUse) {
        _rec.inUse = inUse;
    }

    @Override
    public void setStartTimeMinsPastMidnight(int timeMinsPastMidnight) {
        setMinutesPastMidnightStartAndStopTime(timeMinsPastMidnight,stopTimeMinsPastMidnight());
    }

    /**
     * The current start is derived from the old stop and window, so it stays fixed while the stop
     * moves.
     */
    @Override
    public void setStopTimeMinsPastMidnight(int timeMinsPastMidnight) {
        setMinutesPastMidnightStartAndStopTime(startTimeMinsPastMidnight(),timeMinsPastMidnight);
    }

    @Override
    public void setDayMask(int dayMask) {
        _rec.dayMask = dayMask & 0x7F; //7 bits
    }

    /**
     * Example: start 1410, stop 30 gives 30 - 1410 = -1380, plus 1440 = 60 minutes; equal start
     * and stop give a window of 0.
     */
    @Override
    public void setMinutesPastMidnightStartAndStopTime(int lcstartTimeMins, int lcstopTimeMins) {
        _rec.stopTimeMins = lcstopTimeMins;
        int tempVal = _rec.stopTimeMins-lcstartTimeMins;
        
        tempVal += ((tempVal < 0) ? 1440 : 0); //window wraps past midnight
        
        _rec.win.windowMins = tempVal;
    }

    @Override
    public void setUserData(byte[] d) {
        _rec.userData = d;
    }

	/**
	 * Reports the store-wide alarm dirty flag, so every alarm gives the same answer.
	 */
	@Override
	public boolean needsSync() {
	    ActivityStore2 db = ActivityStore2.getInstance();
	    return new DataAccessManager(db).generatorsAlarmDirty();
	}

    @Override
    public String toString() {
        return super.toString()+" with id="+_rec.id+", enabled="+_rec.enabled+", inUse="+_rec.inUse+
            ", dayMask="+_rec.dayMask+", stopTimeMins="+_rec.stopTimeMins+", type="+_rec.type;
    }

	/**
	 * Returns the wrapped record itself, so changes made through the setters are already in it.
	 */
	public SmartAlarm asUserStoreObject() {
		return _rec;
	}
}
