/*
 * One activity slot built from an ActivitySummary2 record. The superclass constructor receives the
 * same record, and the per-slot step, time, calorie, distance and aerobic values are copied into
 * final fields. Speed is derived once here from distance and active time.
 */
package com.telnonex.store.adapter;

public class ActivitySlotWrapper
	extends TimedLocationSample
	implements com.telnonex.band.ActivitySlotSummary
{
    private final int _steps;
    private final int _activityTypeSummary;
    private final int _activeTime;
    private final double _speedMetersSecond;
    private final double _kiloCalories;
    private final double _kiloCaloriesRMR;
    private final double _distanceMeters;
    private final boolean _bIsAerobic;
    int _realEndTime;
    
    public ActivitySlotWrapper(com.telnonex.data.ActivitySummary2 rec) {
        super(rec);
        _steps=rec.steps;
        _activityTypeSummary=rec.activityTypeSummary;
        _activeTime=(int)rec.activeTime;
        // Example: 150 m over 60 s gives 2.5 m/s; a zero active time or zero distance in the
        // record gives 0.0 instead of dividing.
        _speedMetersSecond=(rec.activeTime==0 || rec.distanceMeters==0)? 0.0 : rec.distanceMeters/_activeTime;
        _kiloCalories=rec.kiloCalories;
        _kiloCaloriesRMR=rec.kiloCaloriesRMR;

        _distanceMeters = rec.distanceMeters; 
        _bIsAerobic = rec.isAerobic;

        boolean bIsStationary = rec.redundantForTime;
        com.telnonex.data.ActivityType answer = rec.activityType;
        if (bIsStationary && answer == com.telnonex.data.ActivityType.RUNNING)
        {
        }
    }

	public int steps() { return _steps; }
    public int activityTypeSummary() { return _activityTypeSummary; }
    public int activeTimeSecs() { return _activeTime; }
    public double speedMetersSecond() { return _speedMetersSecond; }
    public double kiloCalories() { return _kiloCalories; }
    public double kiloCaloriesRMR() { return _kiloCaloriesRMR; }

    public double distanceMeters() { return _distanceMeters; }
    public boolean aerobic() { return _bIsAerobic; }
}
