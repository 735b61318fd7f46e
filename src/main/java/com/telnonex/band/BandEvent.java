/*
 * Pairs a BandNotification with the time it was created, an optional Device and two untyped
 * parameters. Each createWithEvent overload passes null for the parts it omits and ends in the
 * four-argument version, the only caller of the private constructor that fills every field. The
 * event and timestamp fields are final, while device and both parameters stay public and writable
 * after creation.
 */
package com.telnonex.band;

import com.telnonex.logging.Logger2;

public class BandEvent
{
	private static final Logger2 log = Logger2.getLogger(BandEvent.class);
	final public double timestamp;
	final public DataFormat.BandNotification event;
	public Device device;
	public Object param1;
	public Object param2;
	
	/**
	 * Falls back to the UNDEFINED notification and logs a warning; the device and both parameters
	 * stay null.
	 */
	private BandEvent() {
		log.warn("Initializing undefined ABBandEvent");
		timestamp = System.currentTimeMillis()/1000.0;
		event = DataFormat.BandNotification.UNDEFINED;
	}

	
	private BandEvent( DataFormat.BandNotification anEvent, Device aBand, Object param1, Object param2 ) {
		// Seconds since the epoch as a double, so 1,500 ms becomes 1.5 and sub-second order is
		// kept.
		timestamp = System.currentTimeMillis()/1000.0;
		this.event = anEvent;
		this.device = aBand;
		this.param1 = param1;
		this.param2 = param2;
	}
	
	/**
	 * Every overload below forwards to the four-argument factory, so any change to construction
	 * goes there.
	 */
	static public BandEvent createWithEvent( DataFormat.BandNotification anEvent ) {
		return BandEvent.createWithEvent(anEvent, (Device)null, null, null);
	}
	
	static public BandEvent createWithEvent( DataFormat.BandNotification anEvent, Object param1 ) {
		return BandEvent.createWithEvent(anEvent, (Device)null, param1, null);
	}
	
	static public BandEvent createWithEvent( DataFormat.BandNotification anEvent, Object param1, Object param2 ) {
		return BandEvent.createWithEvent(anEvent, (Device)null, param1, param2);
	}

	static public BandEvent createWithEvent( DataFormat.BandNotification anEvent, Device aBand ) {
		return BandEvent.createWithEvent(anEvent, aBand, null, null);
	}

	static public BandEvent createWithEvent( DataFormat.BandNotification anEvent, Device aBand, Object param1 ) {
		return BandEvent.createWithEvent(anEvent, aBand, param1, null);
	}
	
	static public BandEvent createWithEvent( DataFormat.BandNotification anEvent, Device aBand, Object param1, Object param2 ) {
		return new BandEvent(anEvent, aBand, param1, param2);
	}
	
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("BandEvent: ");
		buf.append(this.event);
		// The device type is appended only when a device is set, but both parameters are always
		// printed, with null shown as "null".
		if(this.device != null) {
			buf.append(" ").append(this.device.type());
		}
		buf.append(" param1=").append(this.param1);
		buf.append(" param2=").append(this.param2);
		return buf.toString();
	}
		
}
