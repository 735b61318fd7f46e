/*
 * Carries step totals as type 0x2C: steps, distance in metres, kilocalories and active time in
 * seconds, each a 24-bit big-endian field, for twelve value bytes.
 */
package com.telnonex.message;

import com.telnonex.logging.BinaryUtils;

public class StepSummary extends TypedData {
	
	public int steps;
	public int distM;
	public int kcals;
	public int activeTimeS;

	public StepSummary(int steps, int distM, int kcals, int activeTimeS) 
	{
		super(TypedData.TYPE_STEP_DATA);
		
		this.steps = steps;
		this.distM = distM;
		this.kcals = kcals;
		this.activeTimeS = activeTimeS;
	}

	public StepSummary() 
	{
		super(TypedData.TYPE_STEP_DATA);
	}

	@Override
	public int serializeData(byte[] b, int offset) 
	{
		int index = 1;
		
		super.serializeData(b, offset);
		
		BinaryUtils.int24ToBytesBE(b, offset + index, steps);
		
		index += 3;
		BinaryUtils.int24ToBytesBE(b, offset + index, distM);
		
		index += 3;
		BinaryUtils.int24ToBytesBE(b, offset + index, kcals);
		
		index += 3;
		BinaryUtils.int24ToBytesBE(b, offset + index, activeTimeS);

		return getSerializedLengthFromType();
	}

	/**
	 * The offset starts after the type byte, matching the layout serializeData writes from index
	 * 1.
	 */
	@Override
	public void deserializeData(byte[] b, int offset) 
	{
		int index = 0;
		
		// Fields read back unsigned, from 0 to 16777215, so an active time can reach about 194
		// days.
		steps = BinaryUtils.bytesToUnsignedInt24BE(b, offset + index);
		
		index += 3;
		distM = BinaryUtils.bytesToUnsignedInt24BE(b, offset + index);
		
		index += 3;
		kcals = BinaryUtils.bytesToUnsignedInt24BE(b, offset + index);
		
		index += 3;
		activeTimeS = BinaryUtils.bytesToUnsignedInt24BE(b, offset + index);
	}

}
