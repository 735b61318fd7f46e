/*
 * Presents a user's stored alarm list as a fixed set of eight alarm adapters plus a snooze
 * duration. The constructor wraps the stored entries and pads the rest with new empty records. The
 * conversion back always yields all eight records.
 */
package com.telnonex.store.adapter;

import com.telnonex.data.AlarmList;
import com.telnonex.data.SmartAlarm;

public class AlarmSet implements com.telnonex.band.AlarmSet {

    private final Alarm[] alarms;
    private int snoozeDuration;

    /**
     * Copies entries until the list ends or a null entry is met; every slot after that gets a
     * fresh SmartAlarm.
     */
    public AlarmSet(AlarmList userList, int snoozeDuration) {
        alarms = new Alarm[8];
        int idx = 0, top = alarms.length;
        for (;idx < userList.size(); ++idx) {
            SmartAlarm dat = userList.get(idx);
            if(dat!=null) alarms[idx] = new Alarm(dat);
            else
                break;
        }
        for(;idx<top;++idx) {
        	alarms[idx]=new Alarm(new SmartAlarm());
        }
        this.snoozeDuration = snoozeDuration;
    }

    @Override
    public com.telnonex.band.Alarm getAlarm(int idx) { return alarms[idx]; }

    /**
     * Casts to this package's Alarm, so any other implementation throws ClassCastException.
     */
    @Override
    public void setAlarm(int i, com.telnonex.band.Alarm alarm) { alarms[i] = (Alarm)alarm; }

    @Override
    public int getSnoozeDurationMins() { return snoozeDuration; }

    /**
     * Caps at 255 (300 becomes 255); there is no lower bound.
     */
    @Override
    public void setSnoozeDurationMins(int mins) { snoozeDuration = mins > 255 ? 255 : mins; }

	public AlarmList asUserStoreObject() {
		AlarmList res = new AlarmList();
		for(Alarm a: alarms) {
			res.add(a.asUserStoreObject());
		}
		return res;
	}

}
