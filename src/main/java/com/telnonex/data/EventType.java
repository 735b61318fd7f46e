/*
 * Maps integer event codes to constants. Codes 0 through 64 each have a constant and LOG uses 128,
 * so codes 65 to 127 have none.
 */
package com.telnonex.data;

public enum EventType
{
	UNDEFINED(0),
	STOP_WATCH_START(1),
	SLEEP_START(2),
	SLEEP_STOP(3),
	USB_PLUGGED(4),
	USB_UNPLUGGED(5),
	SMART_ALARM_TRIGGER(6),
	CALIBRATION_UPDATED(7),
	NAP_START(8),
	NAP_END(9),
	NAP_ALARM_TRIGGER(10),
	ACTIVE_ALERT_TRIGGER(11),
	STOP_TRASH_ACTIVE_REC(12),
	DELETE_LAST_RECORDING(13),
	NOP(14),
	SINGLE_BUTTON(15),
	DOUBLE_BUTTON(16),
	SLEEP_AUTO_STOP(17),
	NAP_AUTO_STOP(18),
	BATTERY_CHARGE_COMPLETE(19),
	TIMED_STOP(20),
	TIMED_AUTO_STOP(21),
	SNOOZE_ALARM_TRIGGER(22),
	SLEEPTRACKER_EVENT(23),
	BATTERY_CRITICAL(24),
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
	HMR_START(35),
	HMR_STOP(36),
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
	LOG(128);
  /**
   * A lazily filled cache of values(), which avoids cloning the constant array on every fromValue
   * call.
   */
  private static EventType [] values = null;
  private final int value;

  private EventType(int value)
  {
    this.value = value;
  }

  public int value()
  {
    return this.value;
  }

  /**
   * Scans the cached array for a matching code, so fromValue(35) returns HMR_START, while a code
   * with no constant, such as 100, returns null, which callers must check.
   */
  public static EventType fromValue(int value)
  {
    if (values == null)
    {
      values = EventType.values();
    }

    for (int i = 0; i < values.length; i++){
      if(values[i].value() == value)
      {
        return values[i];
      }
    }
    return null;
  }
}
