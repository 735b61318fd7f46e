/*
 * Holds one timestamped position reading, with latitude, longitude, speed and altitude, as a
 * Realm-persisted object that exposes read-only getters.
 */
package com.valvator.applications.chronometer.GPSTracking;

import java.util.Date;

import io.realm.RealmObject;

/**
 * A phone GPS point logged during a workout (Realm model; only the alpinerX flavour logs and reads them).
 */
public class LocationRecord extends RealmObject {
    /**
     * Each field is stored as a Realm column of the same name.
     */
    private Date date;
    private double latitude;
    private double longitude;
    private double speed;
    private double altitude;

    public Date getDate() { return date; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public double getSpeed() { return speed; }
    public double getAltitude() { return altitude; }
}
