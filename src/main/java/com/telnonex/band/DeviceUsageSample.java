/*
 * Mutable holder for one timestamped LED and vibrator on-time reading with its GMT offset.
 */
package com.telnonex.band;

public class DeviceUsageSample {

	 public long timestamp;
	 public int gmtOffset;
	 public int ledOnSecs;
	 public int vibratorOnSecs;

}
