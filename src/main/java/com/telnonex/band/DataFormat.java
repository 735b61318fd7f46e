/*
 * Declares the shared value types for band data: public-field holder classes for activity, sleep,
 * location, text ranges and calendar dates, and many int-coded enums. Each enum implements
 * IntValued. Its constructor stores a fixed int code, value() returns it, and fromValue turns an
 * int back into a constant. fromValue caches the values() array in a private static field on its
 * first call and hands that array to ValueFinder.findValue. The summary classes print themselves
 * through the shared static formatDate. ResultCode also maps an ErrorCode to a result by chaining
 * getResultForError, getResultForValue and fromValue, and logs through the class-level logger when
 * a translation fails.
 */
package com.telnonex.band;

import com.telnonex.logging.Logger2;
import com.telnonex.core.values.IntValued;
import com.telnonex.core.values.ValueFinder;
import com.telnonex.synchromesh.ErrorCode;
import java.text.SimpleDateFormat;

/*
 * The DataFormat class is simply a placeholder for the declaration of various data structures and value enums.
 */
public class DataFormat {

    /**
     * The only callers are ResultCode's translation methods. It records error codes and values
     * that could not be turned into a ResultCode.
     */
    private static final Logger2 log = Logger2.getLogger(DataFormat.class);

    private static SimpleDateFormat fmt = null;

    /** Format a timestamp used in AB data objects.
     *
     * @param gmt - time to format
     * @return - the time as a decimal string.
     */
    public static String formatDate(long gmt) {

        // The raw count is returned as plain decimal digits with no calendar formatting, so 1500
        // becomes "1500" and -5 becomes "-5". The int gmt fields of the summary classes widen to
        // long when passed in.
        return String.valueOf(gmt);
    }

    /** Calculated summary like totals, averages, max and min values of activity measurements. */
    public static class ActivitySummary {
        /**
         * Every field is public and written directly by callers; this class computes none of the
         * totals, averages, maximums or minimums itself.
         */
        public int daysWithData;
        public int stepsTotal;
        public double KCals;
        public double dist;
        public int activeTimeTotal;
        /**
         * Holds RMR calories under the name as it stands; toString prints it next to its per-day
         * avg, max and min fields.
         */
        public double RMRCals;
        public int avgStepsDay;
        public int maxStepsDay;
        public int minStepsDay;
        public double avgDistDay;
        public double maxDistDay;
        public double minDistDay;
        public double avgKCalsDay;
        public double maxKCalsDay;
        public double minKCalsDay;
        public double avgRMRCalsDay;
        /**
         * The max and min RMR fields carry a K in their names that the avg field lacks; toString
         * prints them under exactly these names.
         */
        public double maxKRMRCalsDay;
        public double minKRMRCalsDay;
        public int avgActiveTimeDay;
        public int maxActiveTimeDay;
        public int minActiveTimeDay;
        /**
         * Stored as int, although formatDate takes a long; toString widens both gmt fields when
         * printing them.
         */
        public int earliestDataGmt;
        public int mostRecentDataGmt;

        /**
         * All numeric fields start at zero, so a summary nobody filled prints zero for every
         * entry.
         */
        public ActivitySummary() {}

        @Override
        public String toString() {
            // The output starts with Object's toString (the class name and a hex hash) and puts
            // each field on its own indented line. The order does not follow declaration order:
            // each total is grouped with its per-day average, maximum and minimum. Only the two
            // gmt fields go through formatDate; the other fields use Java's default int and double
            // string conversion.
            return super.toString() + " with:\n    daysWithData = " + daysWithData +
                "\n    earliestDataGmt = " + formatDate(earliestDataGmt) +
                "\n    mostRecentDataGmt = " + formatDate(mostRecentDataGmt) +
                "\n    stepsTotal = " + stepsTotal +
                "\n    avgStepsDay = " + avgStepsDay +
                "\n    maxStepsDay = " + maxStepsDay +
                "\n    minStepsDay = " + minStepsDay +
                "\n    dist = " + dist +
                "\n    avgDistDay = " + avgDistDay +
                "\n    maxDistDay = " + maxDistDay +
                "\n    minDistDay = " + minDistDay +
                "\n    KCals = " + KCals +
                "\n    avgKCalsDay = " + avgKCalsDay +
                "\n    maxKCalsDay = " + maxKCalsDay +
                "\n    minKCalsDay = " + minKCalsDay +
                "\n    RMRCals = " + RMRCals +
                "\n    avgRMRCalsDay = " + avgRMRCalsDay +
                "\n    maxKRMRCalsDay = " + maxKRMRCalsDay +
                "\n    minKRMRCalsDay = " + minKRMRCalsDay +
                "\n    activeTimeTotal = " + activeTimeTotal +
                "\n    avgActiveTimeDay = " + avgActiveTimeDay +
                "\n    maxActiveTimeDay = " + maxActiveTimeDay +
                "\n    minActiveTimeDay = " + minActiveTimeDay;
        }
    }

    /** The ActivityRecord class is used to hold summary data for a span of time. */
    public static class ActivityRecord {
        public int  steps;
        public double kcals;
        public double distM;
        public int activeTimeS;

        /**
         * steps, kcals, distM and activeTimeS all start at zero until a caller assigns them.
         */
        public ActivityRecord() {}
    }

    /**
     * Public-field holder for sleep statistics. Light, deep and awake time each carry an average
     * and a total. Time to sleep has an average, minimum and maximum. In-bed and sleep time carry
     * all four.
     */
    public static class SleepSummary {
        public int daysWithData;
        public int earliestDataGmt;
        public int mostRecentDataGmt;
        public int timeToSleepAvg;
        public int timeToSleepMin;
        public int timeToSleepMax;
        public int lightAvg;
        public int lightTotal;      
        public int deepAvg;
        public int deepTotal;
        public int awakeAvg;
        public int awakeTotal; 
        public int inBedAvg;
        public int inBedMin;
        public int inBedMax;
        public int inBedTotal;
        public int sleepAvg;
        public int sleepMin;
        public int sleepMax;
        public int sleepTotal;

        /**
         * Every field starts at zero; nothing in this class fills or checks the fields.
         */
        public SleepSummary() {}

        @Override
        public String toString() {
            // Unlike ActivitySummary.toString, this lists the fields in declaration order. The two
            // gmt fields pass through formatDate and the rest are printed as plain ints.
            return super.toString() + " with:\n    daysWithData = " + daysWithData +
                "\n    earliestDataGmt = " + formatDate(earliestDataGmt) +
                "\n    mostRecentDataGmt = " + formatDate(mostRecentDataGmt) +
                "\n    timeToSleepAvg = " + timeToSleepAvg +
                "\n    timeToSleepMin = " + timeToSleepMin +
                "\n    timeToSleepMax = " + timeToSleepMax +
                "\n    lightAvg = " + lightAvg +
                "\n    lightTotal = " + lightTotal +
                "\n    deepAvg = " + deepAvg +
                "\n    deepTotal = " + deepTotal +
                "\n    awakeAvg = " + awakeAvg +
                "\n    awakeTotal = " + awakeTotal +
                "\n    inBedAvg = " + inBedAvg +
                "\n    inBedMin = " + inBedMin +
                "\n    inBedMax = " + inBedMax +
                "\n    inBedTotal = " + inBedTotal +
                "\n    sleepAvg = " + sleepAvg +
                "\n    sleepMin = " + sleepMin +
                "\n    sleepMax = " + sleepMax +
                "\n    sleepTotal = " + sleepTotal;
        }
    }

    /** Events generated by the Band. */
    public static enum BandEvent implements IntValued {
        /**
         * The codes run without gaps from 0 to 42, so each int in that range has exactly one event
         * and equals that event's ordinal.
         */
        NONE(0),
        TAP_LEFT(1),
        TAP_RIGHT(2),
        SHAKE_SHAKE(3),
        SHAKE_MULTI(4),
        IDLE(5),
        ACTIVE(6),
        STEP(7),
        STEP_MODE_IDLE(8),
        STEP_MODE_ACTIVE(9),
        STEP_MODE_EXIT_MODE(10),
        ORIENT_X_UP(11),
        ORIENT_X_DOWN(12),
        ORIENT_Y_UP(13),
        ORIENT_Y_DOWN(14),
        ORIENT_Z_UP(15),
        ORIENT_Z_DOWN(16),
        TAP_TOP(17),
        TAP_BOTTOM(18),
        TAP_FRONT(19),
        TAP_BACK(20),
        FLIP(21),
        IDLE_SHORT(22),
        AMBIENT_LIGHT_PRESENT(23),
        AMBIENT_LIGHT_ABSENT(24),
        TAP_TRIPLE_LEFT(25),
        TAP_TRIPLE_RIGHT(26),
        TAP_TRIPLE_TOP(27),
        TAP_TRIPLE_BOTTOM(28),
        TAP_TRIPLE_FRONT(29),
        TAP_TRIPLE_BACK(30),
        STEP_MODE_DETECTING(31),
        STEP_MODE_FORCED_IDLE(32),
        ORIENT_ON_TABLE(33),
        ORIENT_ON_EAR(34),
        ORIENT_OTHER(35),
        SHAKE_OTHER(36),
        ORIENT_PENDING_CHANGE(37),
        SLEEP_AWAKE(38),
        SLEEP_LIGHT(39),
        SLEEP_DEEP(40),
        SLEEP_CALIBRATION_DETECT(41),
        ONE_MINUTE_TICK(42);

        private final int value;

        /**
         * Runs once per constant during class initialization and stores the code that value()
         * returns and fromValue matches.
         */
        BandEvent(int value) {
            this.value = value;
        }

        /**
         * values() returns a new copy of the constant array on every call. The array is therefore
         * cached in the static field on first use and reused, and the search itself is delegated
         * to ValueFinder.findValue. Every enum below repeats this pattern.
         */
        public static BandEvent fromValue(int value) {
            if (BandEvent.values == null)
                BandEvent.values = BandEvent.values();
            return ValueFinder.findValue(BandEvent.values, value);
        }

        /**
         * Filled lazily by fromValue rather than at class initialization. It stays null until the
         * first lookup.
         */
        private static BandEvent[] values = null;

        @Override
        public int value() {
            return value;
        }
    }

    public static enum ReminderInterval implements IntValued {
            /**
             * The codes are not consecutive (-1, 0, 1, 5, 20, 60), so value and ordinal differ for
             * every constant. For example, NEVER has ordinal 0 but value -1.
             */
            NEVER(-1),
            RARELY(0),
            ONE_MIN(1),
            FIVE_MIN(5),
            TWENTY_MIN(20),
            SIXTY_MIN(60);

            private final int value;

            ReminderInterval(int value) {
                this.value = value;
            }

            /**
             * Matches on the stored code rather than the position, so fromValue(20) gives
             * TWENTY_MIN and fromValue(2) matches no constant.
             */
            public static ReminderInterval fromValue(int value) {
                if (ReminderInterval.values == null)
                    ReminderInterval.values = ReminderInterval.values();
                return ValueFinder.findValue(ReminderInterval.values, value);
            }

            /**
             * Indexes the cached array by declaration position instead of by code. For example,
             * fromOrdinal(2) gives ONE_MIN, whose value is 1. An ordinal below 0 or above 5 throws
             * ArrayIndexOutOfBoundsException; there is no fallback.
             */
            public static ReminderInterval fromOrdinal(int ordinal) {
                if (ReminderInterval.values == null)
                    ReminderInterval.values = ReminderInterval.values();
                return ReminderInterval.values[ordinal];
            }

            private static ReminderInterval[] values = null;

            @Override
            public int value() {
                return value;
            }
        }

    /** Enum to specify the location on the body where a Wearable is worn. */
    public static enum WearLocation implements IntValued {
        /**
         * Codes 0 through 6 follow declaration order, so each constant's value equals its ordinal.
         */
        UNSUPPORTED(0), WRIST_BAND(1), MATTRESS(2), CHEST(3), POCKET(4), PAJAMA_CLIP(5), PILLOW_CLIP(6);

        private final int value;

        WearLocation(int value) {
            this.value = value;
        }

        public static WearLocation fromValue(int value) {
            if (WearLocation.values == null)
                WearLocation.values = WearLocation.values();
            return ValueFinder.findValue(WearLocation.values, value);
        }

        private static WearLocation[] values = null;

        @Override
        public int value() {
            return value;
        }
    }

    public static enum RecordingStatus implements IntValued {
        /**
         * The codes jump from 0 to 10, so the values 1 through 9 match no constant.
         */
        IN_PROGRESS(0),
        STOPPED_BY_USER(10),
        STOPPED_BY_SYSTEM(11),
        USER_CREATED(12),
        USER_EDITED(13);

        private final int value;

        RecordingStatus(int value) {
            this.value = value;
        }

        public static RecordingStatus fromValue(int value) {
            if (RecordingStatus.values == null)
                RecordingStatus.values = RecordingStatus.values();
            return ValueFinder.findValue(RecordingStatus.values, value);
        }

        private static RecordingStatus[] values = null;

        @Override
        public int value() {
            return value;
        }
    }
    
    public static enum ActivityType implements IntValued {
        /**
         * PENDING and UNKNOWN use 98 and 99, which leaves 4 through 97 without a constant.
         */
        NONE(0),
        WORKOUT(1),
        SLEEP(2),
        POWER_NAP(3),
        PENDING(98),
        UNKNOWN(99);

        private final int value;

        /**
         * This is an alias, not a separate constant. It is the same object as WORKOUT, it does not
         * appear in values(), and fromValue(1) returns WORKOUT.
         */
        public final static ActivityType TIMED_STEP = WORKOUT;
        
        ActivityType(int value) {
            this.value = value;
        }

        public static ActivityType fromValue(int value) {
            if (ActivityType.values == null)
                ActivityType.values = ActivityType.values();
            return ValueFinder.findValue(ActivityType.values, value);
        }

        private static ActivityType[] values = null;

        @Override
        public int value() {
            return value;
        }
    }

    public static enum ButtonPress implements IntValued {
        /**
         * Codes start at 1; no constant carries 0.
         */
        PRESS_SINGLE(1),
        PRESS_DOUBLE(2);

        private final int value;

        ButtonPress(int value) {
            this.value = value;
        }

        public static ButtonPress fromValue(int value) {
            if (ButtonPress.values == null)
                ButtonPress.values = ButtonPress.values();
            return ValueFinder.findValue(ButtonPress.values, value);
        }

        private static ButtonPress[] values = null;

        @Override
        public int value() {
            return value;
        }
    }

    public static enum AlarmDismissType implements IntValued {
        /**
         * Codes 0 to 2 equal the ordinals of the three constants.
         */
        BY_USER(0),
        BY_USER_WITH_SNOOZE(1),
        BY_TIMEOUT(2);

        private final int value;

        AlarmDismissType(int value) {
            this.value = value;
        }

        public static AlarmDismissType fromValue(int value) {
            if (AlarmDismissType.values == null)
                AlarmDismissType.values = AlarmDismissType.values();
            return ValueFinder.findValue(AlarmDismissType.values, value);
        }

        private static AlarmDismissType[] values = null;

        @Override
        public int value() {
            return value;
        }
    }

    public static enum PairingError implements IntValued {
        /**
         * Codes start at 1 and run to 6 in declaration order; 0 has no constant.
         */
        NO_BANDS_FOUND(1),
        TOO_MANY_BANDS_FOUND(2),
        NEED_SIMULTANEOUS_SHAKE(3),
        CONNECT_TIMEOUT(4),
        PAIR_TIMEOUT(5),
        ABRESULT_ERROR(6);

        private final int value;

        PairingError(int value) {
            this.value = value;
        }

        public static PairingError fromValue(int value) {
            if (PairingError.values == null)
                PairingError.values = PairingError.values();
            return ValueFinder.findValue(PairingError.values, value);
        }

        private static PairingError[] values = null;

        @Override
        public int value() {
            return value;
        }
    }

    public static enum BatteryState implements IntValued {
        /**
         * Codes 1 to 4 follow declaration order; 0 has no constant.
         */
        CHARGED(1),
        LOW(2),
        ON_CHARGER(3),
        OFF_CHARGER(4);

        private final int value;

        BatteryState(int value) {
            this.value = value;
        }

        public static BatteryState fromValue(int value) {
            if (BatteryState.values == null)
                BatteryState.values = BatteryState.values();
            return ValueFinder.findValue(BatteryState.values, value);
        }

        private static BatteryState[] values = null;

        @Override
        public int value() {
            return value;
        }
    }

    public static enum BandCommand implements IntValued {
        /**
         * UNKNOWN_ placeholders fill every gap between the named commands, so each code from 1 to
         * 64 has a constant that fromValue can return.
         */
        TIMED_RECORDING_START(1),
        SLEEP_MODE_START(2),
        SLEEP_MODE_STOP(3),
        USB_PLUGGED(4),
        USB_UNPLUGGED(5),
        SMART_ALARM_TRIGGER(6),
        CALIBRATION_UPDATED(7),
        FULLPOWER_NAP_MODE_START(8),
        FULLPOWER_NAP_MODE_STOP(9),
        FULLPOWER_NAP_ALARM_TRIGGER(10),
        GET_ACTIVE_ALERT(11),
        START_DFU_MODE(12),
        UNKNOWN_13(13),
        UNKNOWN_14(14),
        SINGLE_BUTTON_PRESS(15),
        DOUBLE_BUTTON_PRESS(16),
        SLEEP_MODE_AUTO_STOP(17),
        FULLPOWER_NAP_MODE_AUTO_STOP(18),
        BATTERY_CHARGE_COMPLETE(19),
        TIMED_RECORDING_STOP(20),
        TIMED_RECORDING_AUTO_STOP(21),
        SNOOZE_ALARM_TRIGGER(22),
        UNKNOWN_23(23),
        BATTERY_CRITICALLY_LOW(24),
        UNKNOWN_25(25),
        UNKNOWN_26(26),
        UNKNOWN_27(27),
        UNKNOWN_28(28),
        UNKNOWN_29(29),
        UNKNOWN_30(30),
        UNKNOWN_31(31),
        UNKNOWN_32(32),
        UNKNOWN_33(33),
        UNKNOWN_34(34),
        HRM_START(35),
        HRM_STOP(36),
        UNKNOWN_37(37),
        UNKNOWN_38(38),
        UNKNOWN_39(39),
        UNKNOWN_40(40),
        UNKNOWN_41(41),
        UNKNOWN_42(42),
        UNKNOWN_43(43),
        UNKNOWN_44(44),
        UNKNOWN_45(45),
        UNKNOWN_46(46),
        UNKNOWN_47(47),
        UNKNOWN_48(48),
        UNKNOWN_49(49),
        UNKNOWN_50(50),
        UNKNOWN_51(51),
        UNKNOWN_52(52),
        UNKNOWN_53(53),
        UNKNOWN_54(54),
        UNKNOWN_55(55),
        UNKNOWN_56(56),
        UNKNOWN_57(57),
        UNKNOWN_58(58),
        UNKNOWN_59(59),
        UNKNOWN_60(60),
        UNKNOWN_61(61),
        UNKNOWN_62(62),
        UNKNOWN_63(63),
        UNKNOWN_64(64),


        /**
         * Declared last but carrying -1, the only negative code, so declaration order and code
         * order differ here. Codes 0 and above 64 have no constant.
         */
        BAND_RESTARTED(-1);

        private final int value;

        BandCommand(int value) {
            this.value = value;
        }

        public static BandCommand fromValue(int value) {
            // Same lazy cache as the other enums; this one only adds braces.
            if (BandCommand.values == null) {
                BandCommand.values = BandCommand.values();
            }
            return ValueFinder.findValue(BandCommand.values, value);
        }

        private static BandCommand[] values = null;

        @Override
        public int value() {
            return value;
        }
    }

    public static enum BandNotification implements IntValued {
        UNDEFINED(0),

        // -- Device finder states --
        ABDF_CANCELED(1),
        ABDF_CONNECTING(2),
        ABDF_FIRMWARE_UPDATE_REQUIRED(3),
        ABDF_PAIRING_FAILED(4),
        ABDF_PAIRING_START(5),
        ABDF_PAIRING_SUCCESSFUL(6),
        ABDF_STATE_CHANGE(7),
        ABDF_MAX_BANDS_PAIRED(8),

        // -- Band events --
        ALARM_DISMISSED(9),
        BAND_FATAL_FAULT(10),
        BAND_RESET_FAIL(11),
        BAND_RESET_OK(12),
        BATTERY_STATE(13),
        BUTTON_PRESS(14),
        CONNECTED(15),
        CONNECTING(16),
        DISCONNECTED(17),
        FIRMWARE_ACTIVATED(18),
        FIRMWARE_DOWNLOAD_COMPLETE(19),
        FIRMWARE_DOWNLOAD_FAIL(20),
        FIRMWARE_DOWNLOAD_PROGRESS(21),
        FIRMWARE_UPDATE_REQUIRED(22),
        GET_ACTIVE_ALERT_FIRED(23),
        LIVE_STEP_DATA(24),
        NAP_ALARM_FIRED(25),
        PAIR_BAND_AGAIN(26),
        RECORDING_START_SEEN_BY_HOST(27),
        RECORDING_START_SEEN_BY_BAND(28),
        RECORDING_STOP_SEEN_BY_HOST(29),
        RECORDING_STOP_SEEN_BY_BAND(30),
        SMART_ALARM_FIRED(31),
        SNOOZE_ALARM_FIRED(32),
        SYNC_DISABLED(33),
        SYNC_ENABLED(34),
        SYNC_END_FAIL(35),
        SYNC_END_OK(36),
        SYNC_PROGRESS(37),
        SYNC_START(38),
        SYNC_USER_CONFIG_SENT(39),
        UNRECOVERABLE_CONNECT_ERROR(40),
        /**
         * The numbering jumps from 40 to 60, so 41 through 59 have no constant.
         */
        BAND_DELETE_COMPLETE(60),
        ENABLE_LIVE_STEPS_RESULT(61),
        START_RECORDING_RESULT(62),
        STOP_RECORDING_RESULT(63),
        DISMISS_ALARM_RESULT(64),

        /**
         * Another jump, from 64 to 100, which leaves 65 through 99 without a constant.
         */
        GESTURE_DETECT(100),
        PARTIAL_MINUTE_STEP_DATA(101),
        NEW_HEART_RATE(102),
        NEW_RESPIRATION_RATE(103),
        EXPORTABLE_DATA_AVAILABLE(104),

        // -- Compass Sensor States --
        COMPASS_STATE_MAX_PROGRESS(1001),
        COMPASS_STATE_WAIT_HORIZONTAL(1002),
        COMPASS_STATE_HORIZONTAL_DONE(1003),
        COMPASS_STATE_CAL_SUCCEEDED(1004),
        COMPASS_STATE_CAL_FAILED(1005),
        COMPASS_STATE_CAL_TIMEOUT(1006),
        COMPASS_STATE_CAL_ABORTED(1007),
        COMPASS_STATE_PROGRESS(1008),

        // -- HRS Service States --
        HRS_STATUS_CONNECTED(1101),
        HRS_STATUS_CONNECTED_NO_BAT_STATUS(1102),
        HRS_STATUS_BOUNDED(1103),
        HRS_STATUS_NOT_FOUND(1104),
                
        /**
         * Declared last, although its code 900 lies between the 100s block and the 1001 compass
         * block. fromValue matches by code, so the position only affects ordinal and values()
         * order.
         */
        SET_ADVERTISED_NAME_RESULT(900);

        private final int value;

        BandNotification(int value) {
            this.value = value;
        }

        public static BandNotification fromValue(int value) {
            if (BandNotification.values == null) {
                BandNotification.values = BandNotification.values();
            }
            return ValueFinder.findValue(BandNotification.values, value);
        }

        private static BandNotification[] values = null;

        @Override
        public int value() {
            return value;
        }
    }

    public static enum FaultCode implements IntValued {
        /**
         * Named faults occupy 0 to 19 and boot reasons occupy 100 to 116. UNKNOWN_ placeholders
         * fill 20 to 99 and 117 to 127, so every code from 0 to 127 has a constant except 113.
         */
        UNDEFINED(0),

        DCO_OSCILLATOR_FAULT(1),

        ACCEL_COMM_FAULT(2),

        SERIAL_FLASH_WRITE_FAULT(3),

        SERIAL_FLASH_COMM_FAULT(4),

        XT1_OSCILLATOR_FAULT(5),

        XT2_OSCILLATOR_FAULT(6),

        BLE_COMM_FAULT(7),

        ACCEL_RANGE_FAULT(8),

        VIBRATOR_FAULT(9),

        BATTERY_DISCHARGING_FAULT(10),

        BATTERY_CHARGE_COMPLETE_FAULT(11),

        FACTORY_RESET_FAULT(12),

        BLE_DEVICE_NOT_DETECTED_FAULT(13),

        BLE_DEVICE_SETUP_FAILED_FAULT(14),

        BLE_DEVICE_SETUP_FAULT(15),

        BATTERY_MEASUREMENT_FAULT(16),

        ACCEL_MISSING_SAMPLES(17),

        BLE_DEVICE_NOT_RESPONDING_FAULT(18),

        FP_BAND_ERROR_BETA_FIRMWARE_EXPIRED(19),


        UNKNOWN_20(20),
        UNKNOWN_21(21),
        UNKNOWN_22(22),
        UNKNOWN_23(23),
        UNKNOWN_24(24),
        UNKNOWN_25(25),
        UNKNOWN_26(26),
        UNKNOWN_27(27),
        UNKNOWN_28(28),
        UNKNOWN_29(29),
        UNKNOWN_30(30),
        UNKNOWN_31(31),
        UNKNOWN_32(32),
        UNKNOWN_33(33),
        UNKNOWN_34(34),
        UNKNOWN_35(35),
        UNKNOWN_36(36),
        UNKNOWN_37(37),
        UNKNOWN_38(38),
        UNKNOWN_39(39),
        UNKNOWN_40(40),
        UNKNOWN_41(41),
        UNKNOWN_42(42),
        UNKNOWN_43(43),
        UNKNOWN_44(44),
        UNKNOWN_45(45),
        UNKNOWN_46(46),
        UNKNOWN_47(47),
        UNKNOWN_48(48),
        UNKNOWN_49(49),
        UNKNOWN_50(50),
        UNKNOWN_51(51),
        UNKNOWN_52(52),
        UNKNOWN_53(53),
        UNKNOWN_54(54),
        UNKNOWN_55(55),
        UNKNOWN_56(56),
        UNKNOWN_57(57),
        UNKNOWN_58(58),
        UNKNOWN_59(59),
        UNKNOWN_60(60),
        UNKNOWN_61(61),
        UNKNOWN_62(62),
        UNKNOWN_63(63),
        UNKNOWN_64(64),
        UNKNOWN_65(65),
        UNKNOWN_66(66),
        UNKNOWN_67(67),
        UNKNOWN_68(68),
        UNKNOWN_69(69),
        UNKNOWN_70(70),
        UNKNOWN_71(71),
        UNKNOWN_72(72),
        UNKNOWN_73(73),
        UNKNOWN_74(74),
        UNKNOWN_75(75),
        UNKNOWN_76(76),
        UNKNOWN_77(77),
        UNKNOWN_78(78),
        UNKNOWN_79(79),
        UNKNOWN_80(80),
        UNKNOWN_81(81),
        UNKNOWN_82(82),
        UNKNOWN_83(83),
        UNKNOWN_84(84),
        UNKNOWN_85(85),
        UNKNOWN_86(86),
        UNKNOWN_87(87),
        UNKNOWN_88(88),
        UNKNOWN_89(89),
        UNKNOWN_90(90),
        UNKNOWN_91(91),
        UNKNOWN_92(92),
        UNKNOWN_93(93),
        UNKNOWN_94(94),
        UNKNOWN_95(95),
        UNKNOWN_96(96),
        UNKNOWN_97(97),
        UNKNOWN_98(98),
        UNKNOWN_99(99),

        /**
         * Boot reason codes start here at 100 and rise by one per constant through 116.
         * BOOT_REASON_CODE_BASE below aliases this first entry.
         */
        BOOT_REASON_CODE_BROWNOUT_BOR(100),
        BOOT_REASON_CODE_HW_RESET_BOR(101),
        BOOT_REASON_CODE_SOFTWARE_BOR(102),
        BOOT_REASON_CODE_SW_SLEEP_WAKEUP_BOR(103),
        BOOT_REASON_CODE_SECURITY_VIOLATION_BOR(104),
        BOOT_REASON_CODE_LOWSIDE_VOLTAGE_POR(105),
        BOOT_REASON_CODE_HIGHSIDE_VOLTAGE_POR(106),
        BOOT_REASON_CODE_LOWSIDE_OVP_POR(107),
        BOOT_REASON_CODE_HIGHSIDE_OVP_POR(108),
        BOOT_REASON_CODE_SOFTWARE_POR(109),
        BOOT_REASON_CODE_WD_TIMEOUT_PUC(110),
        BOOT_REASON_CODE_WD_PASSWORD_PUC(111),
        BOOT_REASON_CODE_FLASH_PASSWORD_PUC(112),
        // 113 (0x71) MISSING!
        BOOT_REASON_CODE_PERIPH_VIOLATION_PUC(114),
        BOOT_REASON_CODE_PMM_PASSWORD_PUC(115),
        BOOT_REASON_CODE_UNKOWN(116),

        UNKNOWN_117(117),
        UNKNOWN_118(118),
        UNKNOWN_119(119),
        UNKNOWN_120(120),
        UNKNOWN_121(121),
        UNKNOWN_122(122),
        UNKNOWN_123(123),
        UNKNOWN_124(124),
        UNKNOWN_125(125),
        UNKNOWN_126(126),
        UNKNOWN_127(127);

        private final int value;
        
        /**
         * An alias of BOOT_REASON_CODE_BROWNOUT_BOR, not a new constant, so values() never lists
         * it separately. Its value() of 100 is where the boot reason block begins; for example,
         * BOOT_REASON_CODE_WD_TIMEOUT_PUC sits 110 - 100 = 10 above it.
         */
        public static final FaultCode BOOT_REASON_CODE_BASE = BOOT_REASON_CODE_BROWNOUT_BOR;

        FaultCode(int value) {
            this.value = value;
        }

        /**
         * Codes 0 to 127 other than 113 resolve through the cached array like the other enums.
         */
        public static FaultCode fromValue(int value) {
            if (FaultCode.values == null) {
                FaultCode.values = FaultCode.values();
            }
            return ValueFinder.findValue(FaultCode.values, value);
        }

        private static FaultCode[] values = null;

        @Override
        public int value() {
            return value;
        }
    }

    /**
     * LocationFix. This is a simple structure holding a location fix.
     */
    public static class LocationFix {
        /**
         * All six fields are public and start at zero, because the class declares no constructor
         * and Java supplies the default one. timestamp is an int, not a long.
         */
        public double altitudeMeters;
        public double latitudeDegrees;
        public double longitudeDegrees;
        public int timestamp;
        public double horizontalAccuracy;
        public double verticalAccuracy;

    }

    /**
     * A range representing the extent of a text segment, given by its location and length.
     * NOTE: The location of ABNotFound is used to represent the range of a text segment that cannot be found.
     */
    public static class TextRange {
        /**
         * The value written to location when the segment was not found. It equals
         * Integer.MAX_VALUE, 2147483647.
         */
        public static final int ABNotFound = Integer.MAX_VALUE;
        public int location;
        public int length;

        /**
         * location and length both start at 0, which describes an empty segment at the start, not
         * the not-found state.
         */
        public TextRange() {}
    }

    /**
     * This class stores a month/day/year triplet and compares by year, then month, then day.
     */
    public static class CalendarDate implements Comparable<CalendarDate> {
        public int month;
        public int day;
        public int year;

        public CalendarDate() {}

        @Override
        public int compareTo(CalendarDate that) {
            // Compares by subtraction, so only the sign of the result matters. Year 5 against year
            // 3 gives 2. With equal years, month 3 against month 5 gives -2. With equal months,
            // day 10 against day 4 gives 6. A null argument throws NullPointerException when
            // that.year is read.
            if (this.year == that.year)
                if (this.month == that.month)
                    return this.day - that.day;
                else
                    return this.month - that.month;
            else
                return this.year - that.year;
        }

        @Override
        public String toString() {
            // Prints month, day and year in that order with no zero padding after the ABDate:
            // prefix, so month 3, day 7, year 9 prints ABDate: 3/7/9.
            return "ABDate: " + String.valueOf(month) + "/" + String.valueOf(day) + "/" + String.valueOf(year);
        }
    }

    /**
     * Time modes.
     */
    public enum TimeMode implements IntValued {
        /**
         * Codes 0 to 2 equal the ordinals.
         */
        UTC(0),
        BAND_LOCAL(1),
        HOST_LOCAL(2);

        private final int MODE;

        TimeMode(int mode) {
            MODE = mode;
        }

        /**
         * Int copies of the three codes, usable as case labels in a switch on a raw int. Nothing
         * ties them to the constructor arguments, so changing a code means editing both places.
         */
        public static final int UTC_INT = 0; // use GMT
        public static final int BAND_LOCAL_INT = 1; // use band's local time
        public static final int HOST_LOCAL_INT = 2; // use the host's local time

        /**
         * Returns the same number as value(); it is a second name for the code.
         */
        public int getModeCode() {
            return value();
        }

        private static TimeMode[] values = null;

        @Override
        public int value() {
            return MODE;
        }
        
        public static TimeMode fromValue(int value) {
            if (TimeMode.values == null)
                TimeMode.values = TimeMode.values();
            return ValueFinder.findValue(TimeMode.values, value);
        }
    }
   
    public enum SummaryField implements IntValued {
        /**
         * Codes start at 1, so each value is its ordinal plus one.
         */
        TOTAL_WORKOUT_DISTANCE_M(1),
        FARTHEST_WORKOUT_DISTANCE_M(2),
        TOTAL_STEPS_IN_WORKOUTS(3),
        TOTAL_TIME_IN_WORKOUTS_SECS(4);

        private final int SELECTOR;

        SummaryField(int selector) { SELECTOR = selector;}

        /**
         * This and the three following int constants mirror the enum codes so they can serve as
         * switch labels on raw ints. They must be kept equal to the constructor arguments by hand.
         */
        public static final int TOTAL_WORKOUT_DISTANCE_M_INT = 1;       // total workout distance traveled
        
        public static final int FARTHEST_WORKOUT_DISTANCE_M_INT = 2;   // farthest single workout distance
        
        public static final int TOTAL_STEPS_IN_WORKOUTS_INT = 3;        // total steps in workouts
        
        public static final int TOTAL_TIME_IN_WORKOUTS_SECS_INT = 4;    // total time in workouts
        
        /**
         * Delegates to value(), so it always returns the same selector.
         */
        public int getSelectorCode() {
            return value();
        }

        private static SummaryField[] values = null;

        @Override
        public int value() {
            return SELECTOR;
        }
        
        public static SummaryField fromValue(int value) {
            if (SummaryField.values == null) {
                SummaryField.values = SummaryField.values();
            }
            return ValueFinder.findValue(SummaryField.values, value);
        }
    }
    
    public static enum SortOrder implements IntValued {
        /**
         * Codes 0 to 5 follow declaration order and equal the ordinals.
         */
        UNDEFINED(0),
        CREATE_TIME(1),
        PRIORITY(2),
        NAME(3),
        SERIAL(4),
        SYNC_TIME(5);
        
        private final int SORT_TYPE;
        
        SortOrder(int sortType) { SORT_TYPE = sortType;}
        
        /**
         * These int mirrors of the six sort codes have to stay in step with the constructor
         * arguments above.
         */
        public static final int UNDEFINED_INT = 0;
        
        public static final int CREATE_TIME_INT = 1;
        
        public static final int PRIORITY_INT = 2;
        
        public static final int NAME_INT = 3;
        
        public static final int SERIAL_INT = 4;
        
        public static final int SYNC_TIME_INT = 5;
        
        
        
        public int getSortCode() {
            return value();
        }

        private static SortOrder[] values = null;

        @Override
        public int value() {
            return SORT_TYPE;
        }
        
        public static SortOrder fromValue(int value) {
            if (SortOrder.values == null) {
                SortOrder.values = SortOrder.values();
            }
            return ValueFinder.findValue(SortOrder.values, value);
        }
    }
    
    public static enum NapInclusion implements IntValued {
        /**
         * Codes 0 to 2 equal the ordinals.
         */
        NO(0),
        YES(1),
        ONLY(2);
        
        private final int NAP_TYPE;
        
        NapInclusion(int napType) { NAP_TYPE = napType;}
        
        public static final int NO_INT = 0;
        
        public static final int YES_INT = 1;
        
        public static final int ONLY_INT = 2;
        
        public int getNapInclusionCode() {
            return value();
        }

        private static NapInclusion[] values = null;

        @Override
        public int value() {
            return NAP_TYPE;
        }
        
        public static NapInclusion fromValue(int value) {
            if (NapInclusion.values == null) {
                NapInclusion.values = NapInclusion.values();
            }
            return ValueFinder.findValue(NapInclusion.values, value);
        }
    }
    
    public static enum GoalType implements IntValued {
        /**
         * Codes 0 to 3 follow declaration order; UNDEF takes 0.
         */
        UNDEF(0),       // Not defined
        STEPS(1),       // Steps
        CALORIES(2),    // Calories
        DISTANCE(3);    // Distance
        
        /**
         * An alias of DISTANCE, the constant with the highest code, so MAX.value() and MAX_INT
         * below are both 3. Adding a higher goal type means moving both.
         */
        public final static GoalType MAX = DISTANCE;    // max goal type value
        
        private final int GOAL_TYPE;
        
        GoalType(int goalType) { GOAL_TYPE = goalType;}
        
        /**
         * Int mirrors of the goal codes, including MAX_INT; they are not derived from the enum
         * constants.
         */
        public final static int UNDEF_INT = 0;
        
        public final static int STEPS_INT = 1;
        
        public final static int CALORIES_INT = 2;
        
        public final static int DISTANCE_INT = 3;
        
        public final static int MAX_INT = 3;
        
        public int getGoalCode() {
            return value();
        }

        private static GoalType[] values = null;

        @Override
        public int value() {
            return GOAL_TYPE;
        }
        
        public static GoalType fromValue(int value) {
            if (GoalType.values == null) {
                GoalType.values = GoalType.values();
            }
            return ValueFinder.findValue(GoalType.values, value);
        }
        
    }
    
    public static enum AlertType implements IntValued {
        UNDEF(0),       // Not defined
        STEPS(1),       // Step Alert
        CALORIES(2),    // Calorie Alert
        DISTANCE(3);    // Distance Alert
        
        /**
         * An alias of DISTANCE with code 3, matching MAX_INT; it is not a fifth constant and does
         * not appear in values().
         */
        public final static AlertType MAX = DISTANCE;    // Max alert type value
        
        private final int ALERT_TYPE;
        
        AlertType(int alertType) { ALERT_TYPE = alertType;}
        
        public final static int UNDEF_INT = 0;
        
        public final static int STEPS_INT = 1;
        
        public final static int CALORIES_INT = 2;
        
        public final static int DISTANCE_INT = 3;
        
        public final static int MAX_INT = 3;
        
        public int getAlertCode() {
            return value();
        }

        private static AlertType[] values = null;

        @Override
        public int value() {
            return ALERT_TYPE;
        }
        
        public static AlertType fromValue(int value) {
            if (AlertType.values == null) {
                AlertType.values = AlertType.values();
            }
            return ValueFinder.findValue(AlertType.values, value);
        } 
    }
    
    /**
     * These stage codes 1 to 3 differ from BandEvent's SLEEP_AWAKE, SLEEP_LIGHT and SLEEP_DEEP
     * codes 38 to 40. A code taken from one enum does not resolve correctly in the other.
     */
    public static enum SleepStage implements IntValued {
        UNDEF(0),       // Not defined
        AWAKE(1),       // Sleep State Awake
        LIGHT(2),   // Sleep State Light
        DEEP(3);    // Sleep State Deep
        
        /**
         * An alias of DEEP, the highest code at 3, which also equals MAX_INT below.
         */
        public static final SleepStage MAX = DEEP;            // Max sleep state value
        
        private final int SLEEP_TYPE;
        
        SleepStage(int sleepType) { SLEEP_TYPE = sleepType;}
        
        public final static int UNDEF_INT = 0;
        
        public final static int AWAKE_INT = 1;
        
        public final static int LIGHT_INT = 2;
        
        public final static int DEEP_INT = 3;
        
        public final static int MAX_INT = 3;
        
        /**
         * Returns value(), the same code the int mirrors above hold for each stage.
         */
        public int getSleepCode() {
            return value();
        }

        private static SleepStage[] values = null;

        @Override
        public int value() {
            return SLEEP_TYPE;
        }
        
        public static SleepStage fromValue(int value) {
            if (SleepStage.values == null) {
                SleepStage.values = SleepStage.values();
            }
            return ValueFinder.findValue(SleepStage.values, value);
        } 
    }
    
    /**
     * Service listener BluetoothState.
     */
    public static enum BluetoothState implements IntValued {
        /**
         * Codes 0 to 4 follow declaration order and equal the ordinals.
         */
        STATE_UNKNOWN(0),
        UNSUPPORTED(1),            
        POWERED_OFF(2),     
        NOT_AUTHORIZED(3),  
        READY(4);            

        private final int value;

        BluetoothState(int value) {
            this.value = value;
        }

        /**
         * Delegates to value(); it is a second name for the same code.
         */
        public int getDeviceFinderStateCode() {
            return value();
        }

        private static BluetoothState[] values = null;

        @Override
        public int value() {
            return value;
        }
        
        public static BluetoothState fromValue(int value) {
            if (BluetoothState.values == null) {
                BluetoothState.values = BluetoothState.values();
            }
            return ValueFinder.findValue(BluetoothState.values, value);
        }
    }

   /**
    * Service listener connection type.
    */
   public static enum ConnectionType implements IntValued {
       /**
        * UNDEFINED is 1 rather than 0, and codes 3, 6 and 7 have no constant.
        */
       WIRED(0),
       UNDEFINED(1),
       USB(2),

       WIRELESS(4),
       LOCAL(5),

       STATION(8),
       WATCH(9);

       private final int value;

       ConnectionType(int value) {
           this.value = value;
       }

       /**
        * Returns the same code as value().
        */
       public int getDeviceTypeCode() {
           return value();
       }

        private static ConnectionType[] values = null;

        @Override
        public int value() {
            return value;
        }
        
        public static ConnectionType fromValue(int value) {
            if (ConnectionType.values == null) {
                ConnectionType.values = ConnectionType.values();
            }
            return ValueFinder.findValue(ConnectionType.values, value);
        }
   }
   
    /** Possible result codes */
    public static enum ResultCode implements IntValued {
        /**
         * Positive codes are listed first in descending order, then OK at 0, then the negative
         * errors. fromValue matches by code, so this order only affects values() and ordinal.
         */
        SYNC_THREAD_EXCEPTION(200),
        VOLUME_OVERRIDE(150),
        REPLUG_DEVICE(104),
        BAD_CHAN_ID(103),
        BAD_CHAN_PROTOCOL(102),
        LOW_AUDIO(101),
        NOAUDIO(100),
        
        OK(0),
        
        // ERROR CODES
        GENERAL_ERROR(-1),
        CANCEL(-2),
        TIMEOUT(-3),
        IOERR(-4),
        INTERRUPT(-5),
        PARAM_ERR(-6), // A required parameter was null or missing
        UN_INIT_ERR(-7), // Attempting an operation requiring prior init w/o first calling init
        NOMEM(-8), // Out of memory
        CHAN_OPEN_FAIL(-9), // Can't open channel
        FILE_NOT_FOUND(-10),
        /**
         * Codes -11, -13, -17 through -24 and -26 belong to no constant.
         */
        NOT_FOUND(-12),
        BUSY_ERROR(-14), // Something is busy
        INTERNAL_ERROR(-15),
        NO_BANDS_FOUND(-16),

        HW_VER_DIFFER(-25), // Hardware versions differ
        TEST_FAILED(-27), // Test failed
        OVERLAPPING(-28),
        NO_DATA(-29),
        UNSUPPORTED_DEVICE(-30), // Device is unsupported for the requested operation

        NAK(-100), // Negative acknowledgment
        BAD_HOST_TIME(-105),
        BAD_PROTOCOL(-200),
        LOST_COMM(-201), // Lost communication with the device
        NOCOMM(-202),
        DB_ERROR(-203), // Ex: database action failed

        VALIDATE_FAIL(-558),
        ACTIVATE_FAIL(-559);
        
        /**
         * Int mirrors of the codes for use as switch labels. HW_VER_DIFFER, VALIDATE_FAIL and
         * ACTIVATE_FAIL have no mirror here, so raw-int code has to use their value() instead.
         */
        public static final int SYNC_THREAD_EXCEPTION_INT = 200;
        
        public static final int VOLUME_OVERRIDE_INT = 150;
        
        public static final int REPLUG_DEVICE_INT = 104;
        
        public static final int BAD_CHAN_ID_INT = 103;
        
        public static final int BAD_CHAN_PROTOCOL_INT = 102;
        
        public static final int LOW_AUDIO_INT = 101;
        
        public static final int NOAUDIO_INT = 100;
        
        public static final int OK_INT = 0;
        
        public static final int GENERAL_ERROR_INT = -1;
        
        public static final int CANCEL_INT = -2;
        
        public static final int TIMEOUT_INT = -3;
        
        public static final int IOERR_INT = -4;
        
        public static final int INTERRUPT_INT = -5;
        
        public static final int PARAM_ERR_INT = -6;
        
        public static final int UN_INIT_ERR_INT = -7;
        
        public static final int NOMEM_INT = -8;
        
        public static final int CHAN_OPEN_FAIL_INT = -9;
        
        public static final int FILE_NOT_FOUND_INT = -10;
        
        public static final int NOT_FOUND_INT = -12;
        
        public static final int BUSY_ERROR_INT = -14;
        
        public static final int INTERNAL_ERROR_INT = -15;
        
        public static final int NO_BANDS_FOUND_INT = -16;
        
        public static final int TEST_FAILED_INT = -27;
        
        public static final int OVERLAPPING_INT = -28;
        
        public static final int NO_DATA_INT = -29;
        
        public static final int UNSUPPORTED_DEVICE_INT = -30;
        
        public static final int NAK_INT = -100;
        
        public static final int BAD_HOST_TIME_INT = -105;
        
        public static final int BAD_PROTOCOL_INT = -200;
        
        public static final int LOST_COMM_INT = -201;
        
        public static final int NOCOMM_INT = -202;
        
        public static final int DB_ERROR_INT = -203;
       
        /**
         * Delegates to value(), returning the code held in RESULT.
         */
        public int getResultCode() {
            return value();
        }

        private static ResultCode[] values = null;

        private final int RESULT;

        ResultCode(int result) {
            RESULT = result;
        }

        /**
         * Translates an ErrorCode by its numeric getCode() through getResultForValue. If that
         * yields null, it logs the error and substitutes INTERNAL_ERROR, so this method never
         * returns null itself. A null error throws NullPointerException at error.getCode().
         */
        public static ResultCode getResultForError(final ErrorCode error) {
            final ResultCode code = getResultForValue(error.getCode());
            if (code == null) {
                log.error("Failed to translate error " + error + ", returning INTERNAL_ERROR");
                return ResultCode.INTERNAL_ERROR;
            }
            return code;
        }

        @Override
        public int value() {
            return RESULT;
        }
        
        /**
         * The cached lookup that both translation methods below depend on.
         */
        public static ResultCode fromValue(int value) {
            if (ResultCode.values == null) {
                ResultCode.values = ResultCode.values();
            }
            return ValueFinder.findValue(ResultCode.values, value);
        }

        /**
         * Unlike getResultForError, this passes the result of fromValue through unchanged. It logs
         * whenever that result is INTERNAL_ERROR, which also happens when the caller passes -15,
         * INTERNAL_ERROR's own code.
         */
        public static ResultCode getResultForValue(final int value) {
            final ResultCode found = fromValue(value);
            if (found == ResultCode.INTERNAL_ERROR) {
                log.error("Failed to translate value " + value + ", returning INTERNAL_ERROR");
            }
            return found;
        }

    }
    
}
