/*
 * Device usage entry for one generator, holding floors and on-time counters. Entries order by
 * timestamp alone, so sorting a list puts the oldest first.
 */
package com.telnonex.data;

public class DeviceUsage implements Comparable<DeviceUsage> {

    public long generatorId;
    public long timestamp;

    private int floors;
    private int lcdRefreshSecs;
    private int uvOnSecs;
    private int pressureOnSecs;
    private int magnetoOnSecs;

    /**
     * Returns the raw timestamp, the only value compareTo orders by.
     */
    public long getDate() {
        return timestamp;
    }

    @Override
    public int compareTo(DeviceUsage usage) {
        if (getDate() == usage.getDate()) {
            return 0;
        } else if (getDate() > usage.getDate()) {
            return 1;
        } else if (getDate() < usage.getDate()) {
            return -1;
        } else {
            return 0;
        }
    }

    public int getLcdRefreshSecs() { return lcdRefreshSecs; }

    public void setLcdRefreshSecs(int lcdRefreshSecs) { this.lcdRefreshSecs = lcdRefreshSecs; }

    public int getUvOnSecs() { return uvOnSecs; }

    public void setUvOnSecs(int uvOnSecs) { this.uvOnSecs = uvOnSecs; }

    public int getPressureOnSecs() {
        return pressureOnSecs;
    }

    public void setPressureOnSecs(int pressureOnSecs) {
        this.pressureOnSecs = pressureOnSecs;
    }

    public int getMagnetoOnSecs() {
        return magnetoOnSecs;
    }

    public void setMagnetoOnSecs(int magnetoOnSecs) {
        this.magnetoOnSecs = magnetoOnSecs;
    }

    public int getFloors() {
        return floors;
    }

    public void setFloors(int floors) { this.floors = floors; }
}
