/*
 * Base for records tagged INFO, each of which carries a subtype byte right after the header that
 * Record writes. createFromByteArray reads that byte and passes the remaining buffer to the
 * matching subclass's parsing constructor. Each parsing constructor calls the protected
 * three-argument constructor to set the subtype and offset. On output, subclasses call
 * super.toByteArray or toByteArrayEmbeddedForBand first, which appends the subtype byte, and then
 * write their own fields from the index returned.
 */
package com.telnonex.info.records;

import com.telnonex.logging.Logger2;

/** Base of info records (record type 9), followed by a subtype byte. */
public abstract class InfoRecord extends Record {
	private static final Logger2 log = Logger2.getLogger(InfoRecord.class);

	public static final int VERSION = 1;
	public static final int ALERT_CONFIG = 0x2;
	public static final int GOAL_CONFIG = 0x3;
	public static final int SMART_ALARM_CONFIG = 0x4;
	public static final int BATTERY = 0x5;
	public static final int HOST_NOTE = 0x7;
	public static final int LOCATION = 0x9;
	public static final int FP_NAP_CONFIG = 0x8;
	public static final int TYPE_BLE_STAT = 0xa;
	public static final int DAILY_STAT = 0x0b;
    public static final int HW_STAT = 0x0c;
    public static final int SLEEP_RECORDING_META_DATA = 0xd;
	public static final int ANALYTICS = 0xe;
	public static final int SENSOR_UV = 0x10;
	public static final int TYPE_SENSOR_STAT = 0x14;
	public static final int SENSORS_HACK = 0x15;

	public int subtype; // 1 byte

	/**
	 * A value outside 1 to 11 only logs an error; the subtype is still stored and the object is
	 * still built.
	 */
	protected InfoRecord(int type) {
		super(INFO);

		if (type < 1 || type > 11) {
			log.error("Unknown Info record subtype = " + type);
		}

		this.subtype = type;
	}

	/**
	 * The tag argument is not stored. The offset is set after this(type) has recorded the subtype.
	 */
	protected InfoRecord(int tag, int type, int offSet) {
		this(type);
		this.offset = offSet;
	}

	public static Record createFromByteArray(int tag, int offset, byte[] buf,
			int index) {
		log.debug("createFromByteArray , type="+tag+", index ="+index);

		int j = index;

		// The subtype is read as a signed Java byte, so values 0x80 and above become negative and
		// fall to the default branch. After the read, j points at the first payload byte, and that
		// is the index each subclass constructor receives.
		final int type = buf[j++];

		switch (type) {
		case ALERT_CONFIG: {
			return new AlertRecord(tag, type, offset, buf, j);
		}
		case GOAL_CONFIG: {
			return new GoalRecord(tag, type, offset, buf, j);
		}
		case SMART_ALARM_CONFIG: {
			return new AlarmInfoRecord(tag, type, offset, buf, j);
		}
		case BATTERY: {
			return new BatteryRecord(tag, type, offset, buf, j);
		}
		case HOST_NOTE: {
			return new HostNoteRecord(tag, type, offset, buf, j);
		}
		case LOCATION: {
			return new LocationRecord(tag, type, offset, buf, j);
		}
		case FP_NAP_CONFIG: {
			return new NapConfigRecord(tag, type, offset, buf, j);
		}
		case TYPE_BLE_STAT: {
		    return new BleStatRecord(tag, type, offset, buf, j);
		}
		case DAILY_STAT: {
		    return new DailyStatRecord(tag, type, offset, buf, j);
		}
		case HW_STAT: {
		    return new HwStatRecord(tag, type, offset, buf, j);
		}
		case ANALYTICS: {
				return new AnalyticsRecord(tag, type, offset, buf, j);
		}
		case SENSOR_UV: {
			return new SensorUvRecord(tag, type, offset, buf, j);
		}
		case VERSION: {
			return new VersionInfoRecord(tag, type, offset, buf, j);
		}
		case TYPE_SENSOR_STAT: {
			return new SensorStatRecord(tag, type, offset, buf, j);
		}
		case SLEEP_RECORDING_META_DATA: {
		    return new SleepMetadataRecord(tag, type, offset, buf, j);
		}
		// Any subtype without a case, including SENSORS_HACK (0x15), is logged and returned as an
		// UnsupportedRecord instead of throwing.
		default: {
			log.error("Info record subtype = " + type + ", index= " + j);
			return new UnsupportedRecord(tag, type, offset, buf, j);
		}
		}

	}

	@Override
	public int toByteArray(byte[] buf, int index) {
		int i = super.toByteArray(buf, index);
		buf[i++] = (byte) subtype;
		return i;
	}

	@Override
	public int toByteArrayEmbeddedForBand(byte[] buf, int index) {
		int i = super.toByteArrayEmbeddedForBand(buf, index);
		buf[i++] = (byte) subtype;
		return i;
	}

	@Override
	public final int getSize() {
		return 18;
	}

}
