/*
 * Holds one recorded session: its calendar day, start and stop timestamps, an int type and an int
 * duration. The constructor sets all of them, and each has a getter and a setter. Sessions sort by
 * start timestamp only.
 */
package com.valvator.applications.chronometer.records;

import java.util.Calendar;

public class SessionRecord implements Comparable<SessionRecord> {
    private Calendar date;
    private long startTms;
    private long stopTms;

    private int type;
    private int duration;

    public SessionRecord(Calendar date, long startTms, long stopTms, int type, int duration) {
        this.date = date;
        this.startTms = startTms;
        this.stopTms = stopTms;
        this.startTms = startTms;
        this.stopTms = stopTms;

        this.type = type;
        this.duration = duration;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public int compareTo(SessionRecord session) {
        // Returns -1, 0 or 1 from startTms alone; a session starting at 500 sorts before one at
        // 900, and two sessions with equal starts but different types compare equal.
        if (getStartTms() == session.getStartTms()) {
            return 0;
        } else if (getStartTms() > session.getStartTms()) {
            return 1;
        }
        if (getStartTms() < session.getStartTms()) {
            return -1;
        }

        return 0;
    }

    public long getStartTms() {
        return startTms;
    }

    public void setStartTms(long startTms) {
        this.startTms = startTms;
    }

    public long getStopTms() {
        return stopTms;
    }

    public void setStopTms(long stopTms) {
        this.stopTms = stopTms;
    }

    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }
}
