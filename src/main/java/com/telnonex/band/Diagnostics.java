package com.telnonex.band;

import com.telnonex.band.DataFormat.CommandResult;
import com.telnonex.band.DataFormat.FaultCode;

import java.util.Date;

/**
 * Reads hand their data back through the array or object the caller passes; the return value
 * carries only the CommandResult.
 */
public interface Diagnostics
{
	
 	/**
 	 * Reads the band's fault code into the given array.
 	 */
	public abstract CommandResult readBandFaultCodeTo(FaultCode [] faultCode);

	/**
 	 * Read production data the band stored at the factory
 	 */
	public abstract CommandResult readProductionDate(final Date out);
	/**
	 * Results come back in the passed int arrays.
	 */
	public abstract CommandResult readProductionHwRev(final int[] hwrev);
	public abstract CommandResult readProductionConfig(final int[] config);
	public abstract CommandResult readProductionTestInfo(final int[] info);
	public abstract CommandResult readProductionOther(final int[] other);
	
	/**
	 * Query the band to see whether the accelerometer test passed or failed
	 */
	public abstract CommandResult testAccelerometer();
	/**
	 * Turns diagnostic mode on the band ON (true) or OFF (false).
	 */
	public abstract CommandResult diagnosticModeEnable(boolean enable);
	
	/**
	 * State of the band's button and the last time it was pressed
	 */
	public static class ButtonState {
		/**
		 * Filled in by readButtonStateTo; lastPressedTime is an int timestamp.
		 */
		public boolean closed;
		public int lastPressedTime;
	}
	public abstract CommandResult readButtonStateTo(final ButtonState buttonState);
	/**
	 * The delay is given in seconds.
	 */
	public abstract CommandResult setShippingModeAfterSecsDelay(int secs);
	/**
	 * Both durations are in seconds.
	 */
	public abstract CommandResult setLED(int secondsOn, int secondsOff);
	public abstract CommandResult setVibrate(boolean enable);
}
