/*
 * Lists the kinds of stored item, each with a fixed integer code as read from the eItemType
 * column. fromValue searches the constants in turn and returns null when none match. For example,
 * 4 gives SlotMon, 1000 gives ExportedDataOut, and 21 gives null, since the codes jump from 20 to
 * 1000.
 */
package com.telnonex.data;

public enum StoredItemType
{
    Undefined(0),
    SlotRecordingSleep(1),
    SlotRecordingTimed(2),
    SlotHeart(3),
    SlotMon(4),
    SlotRespiration(5),
    SlotRMR(6),
    SlotUserHeart(7),
    SlotUserWeight(8),
    GlobalSettings(9),
    UserConfig(10),
    GenBattery(11),
    GenRestart(12),
    GenStat(13),
    GenStatHw(14),
    GenHardwareLog(15),
    GenMarkerBatteryCritical(16),
    RecordingTimedJson(17),
    RecordingSleepJson(18),
    SomeGeneratorDeleted(19),
    GenAnalytics(20),
    ExportedDataOut(1000);

    public int value() {
        return value;
    }

    private StoredItemType(int value) {
        this.value = value;
    }

    public static StoredItemType fromValue(int iv)
    {
        for (StoredItemType typ : values) {
            if (typ.value == iv)
                return typ;
        }

        return null;
    }

    /**
     * One copy of values() is made at class load and reused by every fromValue call.
     */
    private static final StoredItemType values[] = StoredItemType.values();

    public final int value;
}
