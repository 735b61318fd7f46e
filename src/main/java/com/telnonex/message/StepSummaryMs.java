/*
 * Uses the same twelve-byte layout as StepSummary but under type 0x4C, with the fourth field
 * holding active time in milliseconds instead of seconds.
 */
package com.telnonex.message;

import com.telnonex.logging.BinaryUtils;

public class StepSummaryMs extends TypedData {
	
	public int steps;
	public int distM;
	public int kcals;
	public int activeTimeMs;

	public StepSummaryMs(int steps, int distM, int kcals, int activeTimeMs) 
	{
		// Only this type byte tells a reader which of the two step classes, and so which time
		// unit, applies.
		super(TypedData.TYPE_STEP_DATA2);
		
		this.steps = steps;
		this.distM = distM;
		this.kcals = kcals;
		this.activeTimeMs = activeTimeMs;
	}

	public StepSummaryMs() 
	{
		super(TypedData.TYPE_STEP_DATA2);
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
		BinaryUtils.int24ToBytesBE(b, offset + index, activeTimeMs);

		return getSerializedLengthFromType();
	}

	@Override
	public void deserializeData(byte[] b, int offset) 
	{
		int index = 0;
		
		steps = BinaryUtils.bytesToUnsignedInt24BE(b, offset + index);
		
		index += 3;
		distM = BinaryUtils.bytesToUnsignedInt24BE(b, offset + index);
		
		index += 3;
		kcals = BinaryUtils.bytesToUnsignedInt24BE(b, offset + index);
		
		index += 3;
		// Read back unsigned, the 24-bit field tops out at 16777215 ms, about 4.7 hours.
		activeTimeMs = BinaryUtils.bytesToUnsignedInt24BE(b, offset + index);
	}

}
