/*
 * Mutable holder pairing a FaultCode with the int timestamp of its occurrence.
 */
package com.telnonex.band;

import com.telnonex.band.DataFormat.FaultCode;

public class ErrorLogEvent {
	public int timestamp;
	public FaultCode code;
}
