/*
 * Maps each slot kind to the integer stored in the eSlotType column. ONE_MIN and TEN_SEC are
 * aliases for MONITOR and RECORDING.
 */
package com.telnonex.data;

public enum SlotType {
    MONITOR(0), RECORDING(1), SLEEP(2), MARKER(
	    3), RMR(4), HEART_RATE(5), LOG(
	    6), WEIGHT(7), RESPIRATION(8), UNDEFINED(
	    99);

    // Aliases
    public static final SlotType ONE_MIN = MONITOR;
    public static final SlotType TEN_SEC = RECORDING;

    private final int value;
    private static SlotType[] values = null;

    SlotType(final int value) {
	this.value = value;
    }

    public int value() {
	return value;
    }

    /**
     * Searches a cached copy of values(), which is filled on first use. An unknown code returns
     * null, not UNDEFINED.
     */
    public static SlotType fromValue(final int value) {
	if (values == null)
	    values = SlotType.values();
	for (int i = 0; i < values.length; i++)
	    if (values[i].value() == value)
		return values[i];
	return null;
    }
}
