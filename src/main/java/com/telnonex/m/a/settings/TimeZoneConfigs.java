/*
 * Encodes a list of time-zone entries as a count byte, an entry-size byte, then one 14-byte record
 * per entry. Each record holds a zone id byte, a big-endian 32-bit GMT offset, a DST flag byte, a
 * big-endian 32-bit next change time and the big-endian 32-bit offset that follows that change.
 * Both directions check the 14-byte entry size and throw AssertionError on a mismatch.
 */
package com.telnonex.m.a.settings;

import com.telnonex.common.TimezoneInfo;
import com.telnonex.logging.BinaryUtils;

public class TimeZoneConfigs extends AbRequest {

    private static final int BYTES_OTHER = 2;
    private static final int BYTES_PER_TIME_ZONE = 14;
    public static final int MAX_TIME_ZONES = 5;

    public int count;
    public final int configSize;
    public TimezoneInfo[] configs;

    public TimeZoneConfigs() {
        // Sized for the maximum, 2 + 5 × 14 = 72 bytes. count stays 0 and configs stays null until
        // they are set, and fillBytes needs configs to be non-null.
        super(AbPacket.AB_SET_TIME_ZONES, BYTES_OTHER + (MAX_TIME_ZONES * BYTES_PER_TIME_ZONE));
        configSize = BYTES_PER_TIME_ZONE;
    }

    public TimeZoneConfigs(TimezoneInfo[] configs) {
        // Sized from the array; for example, three entries give 2 + 3 × 14 = 44 bytes.
        super(AbPacket.AB_SET_TIME_ZONES, BYTES_OTHER + (configs.length * BYTES_PER_TIME_ZONE));
        this.count = configs.length;
        configSize = BYTES_PER_TIME_ZONE;
        this.configs = configs;
    }

    @Override
    protected void fillBytes(byte[] data, int offset) {
        data[offset++] = (byte) count;
        data[offset++] = (byte) configSize;
        for (TimezoneInfo config : configs) {
            final int startOffset = offset;
            data[offset++] = (byte) config.timezoneId;
            BinaryUtils.int32ToBytesBE(data, offset, config.offsetFromGmtSeconds);
            offset += 4;
            data[offset++] = (byte) (config.isDst ? 1 : 0);
            BinaryUtils.int32ToBytesBE(data, offset, config.nextTimeChangeEpoch);
            offset += 4;
            BinaryUtils.int32ToBytesBE(data, offset, config.newOffsetFromGmtSeconds);
            offset += 4;
            // Guards the fixed entry size: 1 + 4 + 1 + 4 + 4 = 14.
            if (offset != startOffset + BYTES_PER_TIME_ZONE) {
                throw new AssertionError();
            }
        }
    }

    @Override
    protected void readBytes(byte[] data, int offset) {
        // count is read as a signed byte, while timezoneId below is masked to 0–255.
        count = data[offset++];
        if (data[offset++] != BYTES_PER_TIME_ZONE) {
            throw new AssertionError();
        }
        configs = new TimezoneInfo[count];
        for (int i=0; i<count; i++) {
            TimezoneInfo config = new TimezoneInfo();
            config.timezoneId = data[offset++] & 0xFF;
            config.offsetFromGmtSeconds = BinaryUtils.bytesToInt32BE(data, offset);
            offset += 4;
            config.isDst = data[offset++] != 0;
            config.nextTimeChangeEpoch = BinaryUtils.bytesToInt32BE(data, offset);
            offset += 4;
            config.newOffsetFromGmtSeconds = BinaryUtils.bytesToInt32BE(data, offset);
            offset += 4;
            configs[i] = config;
        }

    }

}
