/*
 * Plain holder for one alert setting, filled from the user's alert and handed to the band services
 * to send.
 */
package com.telnonex.synchromesh;

public class AlertConfig
{
	public static final byte FP_ALERT_TYPE_STEPS      = 0x01;
	public static final byte FP_ALERT_TYPE_CALORIES   = 0x02;
	public static final byte FP_ALERT_TYPE_DISTANCE   = 0x03;

	public byte    type;
	public byte    dayMask;
	public int     startTimeMins;
	public int     stopTimeMins;
	public int     durationMins;
	public int     threshold;
	
	public static final int SIZE = 10;
}
