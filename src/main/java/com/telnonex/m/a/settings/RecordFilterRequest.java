/*
 * Builds the 25-byte AB_SET_REC_FILTER payload: a dontSet byte followed by a RecordFilter's record
 * mask, time mask and four time values, each as a 32-bit big-endian word. The static masks split
 * recordFilter into a low 16-bit half of per-record-type bits and a high half of other flags,
 * starting with NO_ONE_MIN_SLOT at bit 16.
 */
package com.telnonex.m.a.settings;

import com.telnonex.info.records.Record;
import com.telnonex.logging.BinaryUtils;
import com.telnonex.m.settings.RecordFilter;

public class RecordFilterRequest extends AbRequest {

    /**
     * Only the low 8 bits are sent, and readBytes sign-extends them, so a value sent as 0xFF reads
     * back as -1.
     */
    public int dontSet;
    public final RecordFilter filter = new RecordFilter();

    // Record filter masks
    public static final int TYPE_FILTER_MASK = ((int)0xFFFF);
    /**
     * Bit 16, the lowest bit covered by SEMANTIC_FILTER_MASK and just above TYPE_FILTER_MASK.
     */
    public static final int NO_ONE_MIN_SLOT  = ((int)0x10000);
    public static final int SEMANTIC_FILTER_MASK = ((int)0xFFFF0000);
    // The low 16 bits hold the record type bit masks.
    public static final int NO_ACC                = Record.filterBitForABRecType(1);
    public static final int NO_TS                 = Record.filterBitForABRecType(2);
    public static final int NO_STEP               = Record.filterBitForABRecType(3);
    public static final int NO_SLEEP              = Record.filterBitForABRecType(4);
    public static final int NO_SUM                = Record.filterBitForABRecType(5);
    public static final int NO_MARK               = Record.filterBitForABRecType(6);
    public static final int NO_STATS              = Record.filterBitForABRecType(7);
    public static final int NO_GMT                = Record.filterBitForABRecType(8);
    public static final int NO_INFO               = Record.filterBitForABRecType(9);
    public static final int NO_CAL_STEP_HIST      = Record.filterBitForABRecType(10);
    public static final int NO_ENV_SENSORS_REC    = Record.filterBitForABRecType(15);


    public RecordFilterRequest()
    {
        // 1 byte for dontSet plus RecordFilter.SIZE (24) gives 25.
        super(AbPacket.AB_SET_REC_FILTER, 1 + RecordFilter.SIZE);
    }

    protected void fillBytes( byte[] data, int offset )
    {
        // Payload offsets: dontSet at 0, recordFilter at 1, timeFilter at 5, and filterTimes at 9,
        // 13, 17 and 21.
        int ix = offset;
        byte byt = (byte)dontSet;
        data[ix++] = byt;
        BinaryUtils.int32ToBytesBE(data, ix, filter.recordFilter);
        ix += 4;
        BinaryUtils.int32ToBytesBE(data, ix, filter.timeFilter);
        ix += 4;
        // Writes exactly MAX_TIME_FILTERS words, which always matches filterTimes because that
        // array is sized by the same constant.
        for (int i = 0; i < RecordFilter.MAX_TIME_FILTERS; i++) {
            BinaryUtils.int32ToBytesBE(data, ix, filter.filterTimes[i]);
            ix += 4;
        }
    }

    protected void readBytes( byte[] data, int offset ) {
        int ix = offset;
        byte byt = data[ix++];
        dontSet = (int)byt;
        filter.recordFilter = BinaryUtils.bytesToInt32BE(data, ix);
        ix += 4;
        filter.timeFilter   = BinaryUtils.bytesToInt32BE(data, ix);
        ix += 4;
        for (int i = 0; i < RecordFilter.MAX_TIME_FILTERS; i++) {
            filter.filterTimes[i] = BinaryUtils.bytesToInt32BE(data, ix);
            ix += 4;
        }
    }
}
