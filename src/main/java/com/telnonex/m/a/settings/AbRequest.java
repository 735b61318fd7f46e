/*
 * Base class for requests, with two factories. getRequest(int) builds a request whose payload
 * methods store nothing for the five ids it accepts. getRequest(byte[]) unpacks a received header,
 * picks a subclass from the id with its top bit cleared, and has that instance decode the payload
 * after the two header bytes. Payload-less ids are routed back through getRequest(int), and
 * unmatched ids give null.
 */
package com.telnonex.m.a.settings;

public abstract class AbRequest extends AbPacket {
    public static final int GET_TIME = 3;
    public static final int SET_TIME = 2;
    public static final int GOODBYE = 15;
    public static final int GET_FLASH_INFO = 16;
    /**
     * Private, unlike the other ids here; 13 has the same value as AbPacket.AB_GET_ALERT.
     */
    private static final int GET_ALERT = 13;

	protected AbRequest(int type, int len) {
		super((byte) type, len);
	}

    // request with no payload; only the id is needed
    public static AbRequest getRequest(int reqt) {
        // header.len is 2 even though nothing is written, so getByteStream returns 5 bytes: two
        // header bytes, two payload bytes left at zero, and the checksum.
        return new AbRequest(reqt, 2) {
                @Override
                protected void fillBytes(byte[] buffer, int offset) {
                	byte id = header.id;
                    // Only these five ids are accepted; any other id throws AssertionError when
                    // the packet is serialized.
                    switch (id) {
                    case GET_ALERT:
                    case AbRequest.SET_TIME:
                    case GET_FLASH_INFO:
                    case AbRequest.GET_TIME:
                    case AbRequest.GOODBYE:
                        // these messages have no payload
                        break;
                    default:
                    	throw new AssertionError("You must override fillBytes() in subclasses of AbRequest: " + this.getClass());
                    }
                }
				@Override
				protected void readBytes(byte[] buffer, int offset) {
					// Reading reuses fillBytes, which only checks the id, so decoding stores
					// nothing and throws AssertionError for the same ids that serializing would.
					this.fillBytes(buffer, offset);
				}};
    }

    public static AbRequest getRequest(byte[] buffer) {
        AbRequest rc;

        PacketHeader ph = new PacketHeader();
        // The header only chooses the class, because each new instance keeps the id and len its
        // own constructor set. For example, AB_NEXT_RECORD_LIST_V3 input yields a request whose
        // header.id is AB_NEXT_RECORD_LIST.
        ph.unpack(buffer);
        // Masking with 0x7f drops the top bit, so 0x86 selects the same class as 0x06; AB_NAK
        // (0xFF) masks to 0x7F, which no case matches.
        switch (ph.id & 0x7f) {
        case AbPacket.AB_APPEND_RECORD:
            rc = new AppendRecordRequest();
            break;
        case AbPacket.AB_GET_ALERT:
            // Payload-less ids return at once without readBytes, which would decode nothing for
            // them anyway.
            return getRequest(AbPacket.AB_GET_ALERT);
        case AbPacket.AB_GET_TIME:
        	return getRequest(AbPacket.AB_GET_TIME);
        case AbPacket.AB_GOODBYE:
        	return getRequest(AbPacket.AB_GOODBYE);
        case AbPacket.AB_HELLO:
        	rc = new HelloRequest();
            break;
        case AbPacket.AB_SET_ALERT:
        	rc = new AlarmSettingsPacket();
            break;
        case AbPacket.AB_SET_SMART_ALARM_LIST:
        	rc = new SmartAlertsRequest();
            break;
        case AbPacket.AB_SET_SMART_ALARM:
        	rc = new SingleSmartAlertRequest();
            break;
        case AbPacket.AB_CHANNEL_NEGOTIATE:
        	rc = new ChannelNegotiateRequest();
            break;
        case AbPacket.AB_GET_CAL_TABLE:
        	rc = new GetCalTableRequest();
            break;
        case AbPacket.AB_GET_CONTROL_REG:
        	rc = new GetControlRegRequest();
            break;
        case AbPacket.AB_GET_FLASH_INFO:
        	return getRequest(AbPacket.AB_GET_FLASH_INFO);
        case AbPacket.AB_START_GET_RECS:
        	rc = new RecordStartRequest();
            break;
        case AbPacket.AB_NEXT_RECORD_LIST:
        case AbPacket.AB_NEXT_RECORD_LIST_V3:
        	rc = new NextRecordListRequest();
            break;        
        case AbPacket.AB_GET_RECS_FOR_TIME:
        	rc = new GetRecsForTimeRequest();
            break;
        case AbPacket.AB_SET_HARDWARE_PERSONALIZATION:
        	rc = new PersonalityRequest();
        	break;
        case AbPacket.AB_SET_REC_FILTER:
        	rc = new RecordFilterRequest();
            break;
        case AbPacket.AB_READ_MEMORY:
        	rc = new ReadMemoryRequest();
            break;
        case AbPacket.AB_WRITE_MEMORY:
        	rc = new FlashWriteRequest();
            break;
        case AbPacket.AB_RESTORE_TODAY_DATA:
        	rc = new RestoreTodayDataRequest();
        	break;
        case AbPacket.AB_SET_CAL_TABLE:
        	rc = new CalTablePacket();
            break;
        case AbPacket.AB_SET_GOAL:
        	rc = new GoalSettingsRequest();
            break;
        case AbPacket.AB_SET_TIME:
        	return getRequest(AbPacket.AB_SET_TIME);
        case AbPacket.AB_MONITOR_DATA:
        	rc = new MonitorDataRequest();
            break;
        case AbPacket.AB_MONITOR_IOCTL:
        	rc = new MonitorIoctlRequest();
            break;
        case AbPacket.AB_MONITOR_DIRECT_COMMAND:
        	rc = new MonitorDirectCommandRequest();
            break;
        case AbPacket.AB_SET_NAP:
        	rc = new DurationLimitsRequest();
            break;
        case AbPacket.AB_SET_CONTROL_REG:
        	rc = new RegisterWriteRequest();
            break;
        case AbPacket.AB_WRITE_COMMAND_REG:
        	rc = new RegistrationMessage();
            break;
        case AbPacket.AB_FPBOOT_CONTROL:
        	rc = new FpbootControlRequest();
        	break;
        case AbPacket.AB_FPBOOT_DATA_WRITE:
        	rc = new FpbootDataWriteRequest();
        	break;
        case AbPacket.AB_FPBOOT_DATA_READ:
        	rc = new FpbootDataReadRequest();
        	break;
        case AbPacket.AB_GET_SMART_ALARM:
        	rc = new GetSmartAlarmRequest();
        	break;
        	
        case AbPacket.AB_SET_TIME_V2:
        	rc = new TimeSync();
        	break;
        	
        case AbPacket.AB_SET_TIME_ZONES:
        	rc = new TimeZoneConfigs();
        	break;
        case AbPacket.AB_SET_NEXT_DST_CHANGE:
        	rc = new DstRequest();
        	break;
        // Ids with no class here, such as AB_ECHO, AB_ECHO_REPLICATE or AB_SET_SLEEP_GOAL, give
        // null, so callers must check the result.
        default:
        	rc =null;
        }
        if (rc != null) {
            int offset = 2;
            // Offset 2 skips the id and length bytes. Classes whose readBytes copies a fixed count
            // throw if the buffer is shorter than 2 plus that count.
            rc.readBytes(buffer, offset);
        }
        return rc;
    }
    
    @Override
    protected abstract void fillBytes(byte[] buffer, int offset);
	@Override
	protected abstract void readBytes(byte buffer[], int offset);
}
