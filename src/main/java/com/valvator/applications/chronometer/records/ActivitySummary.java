/*
 * Holds one activity summary: its calendar day, a start timestamp, two stop timestamps, and the
 * step count, speed, distance, active time and calories. The constructor sets all of them, and
 * each has a getter and a setter. Summaries sort by start timestamp alone, so two that start at
 * the same moment compare equal whatever their other values.
 */
package com.valvator.applications.chronometer.records;

import java.util.Calendar;

public class ActivitySummary implements Comparable<ActivitySummary> {
    private Calendar date;
    private long startTms;
    private long stopTms;
    /**
     * Kept separate from stopTms and only stored and returned; nothing in this class relates the
     * two.
     */
    private long stopFakeTms;

    private int steps;
    private int speed;
    private double distance;
    private int activeTime;
    private double calories;


    public ActivitySummary(Calendar date, long startTms, long stopTms, long stopFakeTms, int steps, int speed,
       double distance, int activeTime, double calories) {
        this.date = date;
        this.startTms = startTms;
        this.stopTms = stopTms;
        this.stopFakeTms = stopFakeTms;

        this.steps = steps;
        this.speed = speed;
        this.distance = distance;
        this.activeTime = activeTime;
        this.calories = calories;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getActiveTime() {
        return activeTime;
    }

    public void setActiveTime(int activeTime) {
        this.activeTime = activeTime;
    }

    public double getCalories() {
        return calories;
    }

    public void setCalories(double calories) {
        this.calories = calories;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    @Override
    public int compareTo(ActivitySummary session) {
        // Three-way comparison on startTms: with starts 1000 and 2000 the first returns -1, the
        // reversed call returns 1, and equal starts return 0.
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

    public long getStopFakeTms() {
        return stopFakeTms;
    }

    public void setStopFakeTms(long stopFakeTms) {
        this.stopFakeTms = stopFakeTms;
    }

    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }
}
