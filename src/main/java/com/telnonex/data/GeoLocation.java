package com.telnonex.data;

import java.text.DateFormat;
import java.util.Date;

/**
 * The GeoLocation class encapsulates data for a point geographic location.
 */
public class GeoLocation {
	/**
	 * Sentinels for unset fields. set() treats a value equal to them as invalid.
	 */
	public static final double UNDEF_LAT_LON = 512; 
	public static final double UNDEF_ALTITUDE = 4.05696E08;
	
	public boolean coordValid;
	private boolean altitudeValid;
	/**
	 * The latitude
	 */			
	public double latitude;
	/**
	 * The longitude
	 */
	public double longitude;
	/**
	 * The altitude in meters
	 */
	public double altitudeM;
	/**
	 * The timestamp -- epoch timestamp in seconds
	 */
	public long timestamp;
	
	/**
	 * Default constructor
	 */
	public GeoLocation() {
		unset();
	}
	
	public GeoLocation(double lat, double longi, double alt, long time) {
		set(lat, longi, alt, time);
	}
	
	/** 
	 * Clear the location data to its default value.
	 */
	public void clear() {unset();}
	
	void unset() {
		timestamp = 0;
		longitude = latitude = UNDEF_LAT_LON;
		coordValid = false;
		altitudeM = UNDEF_ALTITUDE;
		altitudeValid = false;
	}
	
	void set (double lat, double longi, double alt, long time) {
		latitude = lat;
		longitude = longi;
		// A coordinate is valid only when neither value is the sentinel. A real latitude paired
		// with a sentinel longitude is invalid.
		coordValid = ((lat != UNDEF_LAT_LON) &&	(longi != UNDEF_LAT_LON));
		altitudeM = alt;
		altitudeValid = alt != UNDEF_ALTITUDE;
		timestamp = time;
	}
	
	/**
	 * valid
	 * @return true if both the latitude/longitude and the altitude values
	 * are valid.  If the altitude is valid, it can be accessed by reading
	 * the @ref GeoLocation.altitudeM field.
	 */
	public boolean valid() { return (coordValid && altitudeValid);}
	
	/**
	 * Uses exact double comparison. The validity flags and timestamp are not compared.
	 */
	public boolean equals2D(GeoLocation g) {
		return ((latitude == g.latitude) && (longitude == g.longitude));
	}
	
	public boolean equals3D(GeoLocation g) {
		return equals2D(g) && (altitudeM == g.altitudeM);
	}
	
	public void assign(GeoLocation g) {
		coordValid = g.coordValid;
		altitudeValid = g.altitudeValid;
		latitude = g.latitude;
		longitude = g.longitude;
		altitudeM = g.altitudeM;
		timestamp = g.timestamp;
	}
	
	@Override
	public String toString() {
		// The timestamp is in seconds, and Date takes milliseconds, so 1700 s becomes 1,700,000
		// ms. The result uses the default locale and time zone.
		return String.format("%s with (lat %f, lon %f, alt %f, time %s)",
							 super.toString(), Double.valueOf(latitude),
							 Double.valueOf(longitude), Double.valueOf(altitudeM),
							 DateFormat.getDateTimeInstance().format(new Date(timestamp * 1000)));
	}
}
