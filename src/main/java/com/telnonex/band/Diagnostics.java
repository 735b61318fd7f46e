package com.telnonex.band;

import com.telnonex.band.DataFormat.ResultCode;
import com.telnonex.band.DataFormat.FaultCode;

import java.util.Date;

/**
 * Reads hand their data back through the array or object the caller passes; the return value
 * carries only the ResultCode.
 */
public interface Diagnostics
{
	
 	/**
 	 * Reads the band's fault code into the given array.
 	 */
	public abstract ResultCode readBandFaultCodeTo(FaultCode [] faultCode);

	/**
 	 * Read production data the band stored at the factory
 	 */
	public abstract ResultCode readProductionDate(final Date out);
	/**
	 * Results come back in the passed int arrays.
	 */
	public abstract ResultCode readProductionHwRev(final int[] hwrev);
	public abstract ResultCode readProductionConfig(final int[] config);
	public abstract ResultCode readProductionTestInfo(final int[] info);
	public abstract ResultCode readProductionOther(final int[] other);
	
	/**
	 * Query the band to see whether the accelerometer test passed or failed
	 */
	public abstract ResultCode testAccelerometer();
	/**
	 * Turns diagnostic mode on the band ON (true) or OFF (false).
	 */
	public abstract ResultCode diagnosticModeEnable(boolean enable);
	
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
	public abstract ResultCode readButtonStateTo(final ButtonState buttonState);
	/**
	 * The delay is given in seconds.
	 */
	public abstract ResultCode setShippingModeAfterSecsDelay(int secs);
	/**
	 * Both durations are in seconds.
	 */
	public abstract ResultCode setLED(int secondsOn, int secondsOff);
	public abstract ResultCode setVibrate(boolean enable);
}
