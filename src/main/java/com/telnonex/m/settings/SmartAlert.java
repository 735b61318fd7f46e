/*
 * Smart alarm window: start and stop minutes, each keeping the minute value in its low 12 bits,
 * plus a day mask. The setters preserve bits 12 to 15 of each time.
 */
package com.telnonex.m.settings;

public class SmartAlert {

    public static final byte SMART_ALERT_ONE_SHOT_FLAG = (byte)0x80;
    public static final int SIZE = 5;

    public int startTimeMins;
    public int stopTimeMins;
    public byte dayMask;

    /**
     * Masks to 12 bits, so a stored 0x81E0 returns 480.
     */
    public int startTimeMins() {
        return (int)(startTimeMins & 0xFFF);
    }

    public int stopTimeMins() {
        return (int)(stopTimeMins & 0xFFF);
    }

    /**
     * Keeps bits 12 to 15: a stored 0x8000 with val 600 becomes 0x8258, and any bits above 15 are
     * cleared.
     */
    public void setStartTimeMins(int val) {
        startTimeMins = (int)(((int)val & 0xFFF) | ((int)startTimeMins & 0xF000));
    }

    public void setStopTimeMins(int val) {
        stopTimeMins = (int)(((int)val & 0xFFF) | ((int)stopTimeMins & 0xF000));
    }

    /**
     * Builds a new instance by copying the three fields instead of calling Object.clone.
     */
    @Override
    public SmartAlert clone(){
        SmartAlert smartAlert = new SmartAlert();
        smartAlert.startTimeMins = startTimeMins;
        smartAlert.stopTimeMins =  stopTimeMins;
        smartAlert.dayMask = dayMask;
        return smartAlert;
    }
}
