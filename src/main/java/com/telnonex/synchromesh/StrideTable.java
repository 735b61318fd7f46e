/*
 * Holds up to 32 step calibration rows, an entry count and a timestamp; every slot starts null.
 */
package com.telnonex.synchromesh;

import com.telnonex.profile.StepCalibrationRow;

public class StrideTable
{
	private static final int MAX_STRIDE_TABLE_ENTRIES = 32;
	
	public final StepCalibrationRow[] entry = new StepCalibrationRow[MAX_STRIDE_TABLE_ENTRIES];
	public byte                         entryCount;
	public int                    timestamp;
}
