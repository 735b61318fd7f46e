package com.telnonex.data;

/**
 * <p>Flags for fetching TRecording entries by various flag values.  They indicate which rows
 * are to be fetched and which should be ignored.</p>
 */
public class RecordingFlags {

	/**
	 * Fetch redundant records.
	 */
	public static final int REDUNDANT_YES = 1; // bit:0 (LSB)
	/**
	 * Fetch records that are not redundant.
	 */
	public static final int REDUNDANT_NO = 2; // bit:1
	/**
	 * Fetch records that are not deleted.
	 */
	public static final int DELETED_NO = 4; // bit:2
	/**
	 * Calibration is pending on this record.
	 */
	public static final int CAL_PEND = 8; // bit:3;
	/**
	 * This Recording can be calibrated.
	 */
	public static final int CAN_CAL = 16; // bit:4
	/**
	 * Fetch hidden (HIDDEN_YES) or not hidden (HIDDEN_NO) Recordings.
	 */
	public static final int HIDDEN_YES = 32; // bit: 5
	/**
	 * HIDDEN_YES and HIDDEN_NO are separate bits, like the REDUNDANT pair. The default fetch is
	 * REDUNDANT_NO | DELETED_NO | HIDDEN_NO = 2 | 4 | 64 = 70.
	 */
	public static final int HIDDEN_NO = 64; // bit: 6
	/**
	 * Recording that has a delete note pending.
	 */
	public static final int DELETE_NOTE_PEND = 128; // bit: 7
	/**
	 * The default fetch: records that are not redundant, not deleted and not hidden.
	 */
	private static final int DEFAULT_FETCH_INT = REDUNDANT_NO | DELETED_NO | HIDDEN_NO;
	/**
	 * This defines the default fetch for data fetch operations.
	 */
	public static final RecordingFlags DEFAULT_FETCH = new RecordingFlags(DEFAULT_FETCH_INT);

	// Member Data:
	public int flags = 0;

    // Constructors:
    public RecordingFlags() {	}
	/**
	 * Takes a bitwise OR of the constants above. Each constant is a distinct single bit, so they
	 * combine without overlap.
	 */
	public RecordingFlags(int flags) {
		this.flags = flags;
	}
}
