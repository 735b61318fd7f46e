/*
 * Pairs each calibration mode with the integer it is stored as and looks modes up by that integer.
 */
package com.telnonex.data;

/**
 * Calibration modes and the integer values they are stored as.
 */
public enum CalibrationMode {
    UNDEFINED(0),
    NO_CAL(1),
    DEFAULT_CAL(2),
    ADJUSTED_CAL(3);
	
	private final int value;
	private static CalibrationMode[] values = null; 
	CalibrationMode(int value) {
		this.value = value;
	}
	
	public int value() { 
		return this.value; 
	}
	
	public static CalibrationMode fromValue(int value) {
		// The array from values() is cached on the first lookup.
		if (CalibrationMode.values == null) {
			CalibrationMode.values = CalibrationMode.values();
		}
		for (int i=0; i < values.length; ++i) {
			if (values[i].value() == value) {
				return CalibrationMode.values[i];
			}
		}
		// An unmatched value, such as 7, returns null.
		return null;
	}
}
