/*
 * Stores one step calibration row in narrow signed fields and returns them widened to unsigned
 * values through the StepParams getters.
 */
package com.telnonex.profile;

import com.telnonex.common.StepParams;

public class StepCalibrationRow implements StepParams 
{
	private final byte ROW_NUMBER;
	private final short MIN_CADENCE;
	private final byte DIST_PER_STEP;
	private final byte CALS_PER_STEP;
	
	public StepCalibrationRow(byte rowNumber)
	{
		this(rowNumber, (short)0, (byte)0, (byte)0);
	}
	
	public StepCalibrationRow(byte rowNumber, short minCadence, byte distPerStep, byte calsPerStep)
	{
		ROW_NUMBER 	  = rowNumber;
		MIN_CADENCE   = minCadence;
		DIST_PER_STEP = distPerStep;
		CALS_PER_STEP = calsPerStep;
	}
	
	@Override
	public byte getRowNumber() 
	{
		return ROW_NUMBER;
	}

	@Override
	public int getMinCadence() 
	{
		// Masking undoes sign extension, so a stored short of -1 reads as 65535 and a distance
		// byte of -56 reads as 200.
		return MIN_CADENCE & 0xFFFF;
	}

	@Override
	public int getDistancePerStep() 
	{
		return DIST_PER_STEP & 0xFF;
	}

	@Override
	public int getCaloriesPerStep() 
	{
		return CALS_PER_STEP & 0xFF;
	}

	/**
	 * Each row's text ends in a newline, so several rows concatenate one per line.
	 */
	public String toString()
	{
		return "row: "+ getRowNumber() + ", min cadence: " + getMinCadence() + ", distance per step: " + getDistancePerStep() +  ", calories per step: " + getCaloriesPerStep() + "\n";
	}
}
