/*
 * Presents a stored ActivityRule as a band Alert. Getters and setters pass straight through to the
 * wrapped rule, so writes change that rule directly. asUserStoreObject() sets the rule's day mask
 * before returning it for storage.
 */
package com.telnonex.store.adapter;

/**
 * Public implementation of {@link com.telnonex.band.Alert}
 * @see com.telnonex.band.Alert
 */
public class SleepAlertAdapter
        implements com.telnonex.band.Alert
{
    private final com.telnonex.data.ActivityRule _rec;
    public SleepAlertAdapter(com.telnonex.data.ActivityRule rec) {
        _rec=rec;
    }

    public com.telnonex.band.DataFormat.AlertType type() {
        // Converts through the numeric value(), so both type enums need the same numbering.
        return com.telnonex.band.DataFormat.AlertType.fromValue(_rec.type().value());
    }
    public int startTimeMinsPastMidnight() {
        return _rec.startTimeMins();
    }
    public int stopTimeMinsPastMidnight() {
        return _rec.stopTimeMins();
    }
    public int durationMins() {
        return _rec.durationMins();
    }
    public int threshold() {
        return _rec.threshold();
    }
    public boolean enabled() {
        return _rec.enabled();
    }
    public void setType(com.telnonex.band.DataFormat.AlertType type) {
        // Reverse of type(): maps the alert type to a rule type by the same numeric value.
        _rec.setType(com.telnonex.data.ActivityRuleType.fromValue(type.value()));
    }
    public void setStartTimeMinsPastMidnight(int time) {
        _rec.setStartTimeMins(time);
    }
    public void setStopTimeMinsPastMidnight(int time) {
        _rec.setStopTimeMins(time);
    }
    public void setDurationMins(int mins) {
        _rec.setDurationMins(mins);
    }
    public void setThreshold(int threshold) {
        _rec.setThreshold(threshold);
    }
    public void setEnabled(boolean enabled) {
		_rec.setEnabled(enabled);
	}    

    public com.telnonex.data.ActivityRule asUserStoreObject() {
		// 127 sets the low seven bits of the day mask. Start 1320 and stop 420 give 127; equal
		// start and stop times give 0.
		_rec.setDayMask( (_rec.startTimeMins() != _rec.stopTimeMins()) ? 127 : 0 );
    	return _rec;
    }

	public boolean needsSync() {
		// The answer comes from the shared ActivityStore2 instance, and this adapter's rule is not
		// read.
		com.telnonex.data.ActivityStore2 store = com.telnonex.data.ActivityStore2.getInstance();
		com.telnonex.data.DataAccessManager dsam=new com.telnonex.data.DataAccessManager(store);
		return dsam.generatorsAlertDirty();
	}
}
