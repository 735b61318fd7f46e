/*
 * Base class for received packets, and the factory that turns raw bytes into them. getResponse
 * unpacks a PacketHeader, asks getResponseForHeader for the subclass matching the id and lets that
 * subclass decode the payload. Ids with nothing to decode map to a plain Response2, whose unpack
 * and fill steps do nothing. getResponseForRequest builds the acknowledgement expected for an
 * outgoing request id, and readBytes routes the generic AbPacket decode path to unpackResponse, so
 * subclasses implement only that one method.
 */
package com.telnonex.m.a.settings;

import com.telnonex.logging.Logger2;

public class Response2 extends AbPacket {

    private final static Logger2 log = Logger2.getLogger(Response2.class);

    /**
     * Used by subclasses' public constructors to build an object from an id and a payload length,
     * without a received header.
     */
    protected Response2(byte id, int dataLen) {
        super(id, dataLen);
    }

    protected Response2(PacketHeader notifySpec) {
        // Only the length from the received header sizes the packet. The header itself then
        // replaces the one built by super, so header.id and header.len are the wire values that
        // subclasses read in unpackResponse.
        super(notifySpec.len);
        header = notifySpec;
    }

    /**
     * Builds the response structure for the packet and unpacks its data into it.
     */
    public static Response2 getResponse(byte[] buf) {
        // A fresh header is filled from the start of buf before any subclass is chosen.
        PacketHeader header = new PacketHeader();
        header.unpack(buf);
        Response2 response = getResponseForHeader(header);
        if (response != null) {
            // The payload is read from index 2, after the header bytes; a null response means the
            // id is unknown, and nothing is decoded.
            response.unpackResponse(buf, 2);
        }
        return response;
    }

    /**
     * Returns an empty response structure for the given request id,
     * or null if that request has no plain acknowledgement.
     */
    public static Response2 getResponseForRequest(int header) {
        switch (header) {
        case AB_SET_TIME:
        case AB_APPEND_RECORD:
        case AB_SET_CAL_TABLE:
        case AB_SET_GOAL:
        case AB_SET_ALERT:
        case AB_SET_SMART_ALARM:
        case AB_GOODBYE:
        case AB_WRITE_MEMORY:
        case AB_SET_NAP:
        case AB_SET_SMART_ALARM_LIST:
        case AB_SET_SLEEP_GOAL:
        case AB_RESTORE_TODAY_DATA:
        case AB_SET_TIME_V2:
        case AB_SET_TIME_ZONES:
        case AB_SET_NEXT_DST_CHANGE:
        case AB_SET_HARDWARE_PERSONALIZATION:
            // The acknowledgement id is the request id with the top bit set, for example 0x12
            // becomes (byte) 0x92, with an empty payload. Ids not listed, including
            // AB_SET_UI_FUNCTIONS and AB_SET_NOTIF, give null.
            return new Response2((byte)(header | 0x80),0);
        default:
            return null;
        }
    }
    
    public static Response2 getResponseForHeader(PacketHeader ph) {
    	Response2 response;
    	
        log.error("RESPONSE ID: "+(ph.id&0x7f));
        // NAK is compared against the full id before masking, so it is handled apart from every
        // other id.
        if (ph.id == AB_NAK) {
            response = new NakResponse(ph);
        } else {
            // Clearing the top bit lets a response id match the request constant it answers, for
            // example 0x92 & 0x7F = 0x12.
            switch (ph.id & 0x7F) {
            case AB_HELLO:
                response = new SystemInfoResponse(ph);
                break;
            case AB_SET_TIME:
                // Plain Response2 objects are acknowledgements whose only content is the header;
                // any payload is ignored.
                response = new Response2(ph);
                break;
            case AB_GET_TIME:
                response = new ClockResponse(ph);
                break;
            case AB_APPEND_RECORD:
                response = new Response2(ph);
                break;
            case AB_SET_REC_FILTER:
                response = new RecordFilterResponse(ph);
                break;
            case AB_GET_RECS_FOR_TIME:
                response = new RecordRangeResponse(ph);
                break;
            case AB_START_GET_RECS:
                response = new RecordInfoResponse(ph);
                break;
            case AB_SET_CAL_TABLE:
                response = new Response2(ph);
                break;
            case AB_SET_GOAL:
                response = new Response2(ph);
                break;
            case AB_NEXT_RECORD_LIST:
            case AB_NEXT_RECORD_LIST_V3:
                response = new NextRecordListResponse(ph);
                break;
            case AB_SET_ALERT:
                response = new Response2(ph);
                break;
            case AB_GET_ALERT:
                response = new AlarmConfigResponse(ph);
                break;
            case AB_SET_SMART_ALARM:
                response = new Response2(ph);
                break;
            case AB_GOODBYE:
                response = new Response2(ph);
                break;
            case AB_GET_FLASH_INFO:
                response = new FlashInfoResponse(ph);
                break;
            case AB_SET_CONTROL_REG:
                response = new Int16ValueResponse(ph);
                break;
            case AB_GET_CONTROL_REG:
                response = new ValueResponse(ph);
                break;
            case AB_READ_MEMORY:
                // Some ids are answered by classes named as requests; the assignment here still
                // requires them to be Response2 subclasses.
                response = new RawDataRequest(ph);
                break;
            case AB_WRITE_MEMORY:
                response = new Response2(ph);
                break;
            case AB_GET_CAL_TABLE:
                response = new CalTableResponse(ph);
                break;
            case AB_MONITOR_DATA:
                response = new DataBlockResponse2(ph);
                break;
            case AB_MONITOR_IOCTL:
                response = new MonControlRequest(ph);
                break;
            case AB_CHANNEL_NEGOTIATE:
                response = new HardwareInfoResponse(ph);
                break;
            case AB_MONITOR_DIRECT_COMMAND:
                response = new ShortDataResponse(ph);
                break;
            case AB_SET_NAP:
                response = new Response2(ph);
                break;
            case AB_SET_SMART_ALARM_LIST:
                response = new Response2(ph);
                break;
            case AB_ECHO:
                response = new DataBlockResponse(ph);
                break;
            case AB_WRITE_COMMAND_REG:
                response = new StatusResponse2(ph);
                break;
            case AB_GET_SMART_ALARM:
                response = new TimeWindowResponse(ph);
                break;
            case AB_FPBOOT_CONTROL:
                response = new ImageStatusResponse(ph);
                break;
            case AB_FPBOOT_DATA_WRITE:
                response = new StatusResponse(ph);
                break;
            case AB_FPBOOT_DATA_READ:
            	response = new BootDataReadResponse(ph);
            	break;
            case AB_SET_SLEEP_GOAL:
                response = new Response2(ph);
                break;
            case AB_RESTORE_TODAY_DATA:
                response = new Response2(ph);
                break;
            case AB_SET_TIME_V2:
            	response = new Response2(ph);
            	break;
            case AB_SET_TIME_ZONES:
            	response = new Response2(ph);
            	break;
            case AB_SET_UI_FUNCTIONS:
            	response = new Response2(ph);
            	break;
            case AB_SET_NOTIF:
            	response = new Response2(ph);
            	break;
            case MMT_AB_SET_EXT_HRM:
        		response = new HrmInfoResponse(ph);
            	break;
            case MMT_AB_GET_EXT_HRM:
            	response = new DeviceInfoResponse(ph);
            	break;
            case AB_SET_NEXT_DST_CHANGE:
            	response = new Response2(ph);
            	break;
            case AB_SET_HARDWARE_PERSONALIZATION:
            	response = new Response2(ph);
            	break;
            default:
                // Unknown ids give null, which getResponse passes back to its caller without
                // decoding.
                response = null;
            }
        }
        
        return response;
    }

    /**
     * Override this method to unpack your response.
     */
    void unpackResponse(byte[] data, int offset) {
    }

    /**
     * The generic decode path from AbPacket ends in unpackResponse. A subclass that overrides that
     * one method is therefore decoded the same way whether it is reached through readBytes or
     * through getResponse.
     */
    @Override
    protected void readBytes(byte[] data, int offset) {
        unpackResponse(data, offset);
    }

    /**
     * Writes nothing, matching the empty payload of a plain acknowledgement; subclasses with
     * content override it.
     */
    @Override
    protected void fillBytes(byte[] data, int offset) {
    }

}
