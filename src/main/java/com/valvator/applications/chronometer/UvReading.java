package com.valvator.applications.chronometer;

/**
 * A UV reading for a date; readings are ordered by date.
 */
public class UvReading implements  Comparable<UvReading>{

    private int date;
    private float uvValue;

    /**
     *
     * @param d  Date of the reading
     * @param v  UV value, e.g. 2.4
     */
    UvReading(int d, float v){

        date = d;
        uvValue = v;

    }

    public int getDate(){ return date; }
    public void setDate(int d){

        date = d;
    }

    public float getUvValue() { return uvValue; }
    public void setUvValue(float v){ uvValue = v; }

    @Override
    public int compareTo(UvReading other) {
        // Ordered by date only; uvValue is ignored, so two readings with the same date compare as
        // equal.
        if (getDate() == other.getDate()) {
            return 0;
        } else if (getDate() > other.getDate()) {
            return 1;
        } else if (getDate() < other.getDate()) {
            return -1;
        }
        return 0;
    }
}
