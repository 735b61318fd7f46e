package com.telnonex.m.a.settings;

import com.telnonex.logging.Logger2;

public class Response2 extends AbPacket {

    private final static Logger2 log = Logger2.getLogger(Response2.class);

    protected Response2(byte id, int dataLen) {
        super(id, dataLen);
    }

    protected Response2(PacketHeader notifySpec) {
        super(notifySpec.len);
        header = notifySpec;
    }

    /**
     * Builds the response structure for the packet and unpacks its data into it.
     */
    public static Response2 getResponse(byte[] buf) {
        PacketHeader header = new PacketHeader();
        header.unpack(buf);
        Response2 response = getResponseForHeader(header);
        if (response != null) {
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
        case 2:
        case 4:
        case 8:
        case 10:
        case 12:
        case 14:
        case 15:
        case 20:
        case 26:
        case 28:
        case 38:
        case 39:
        case 42:
        case 43:
        case 48:
        case 49:
            return new Response2((byte)(header | 0x80),0);
        default:
            return null;
        }
    }
    
    public static Response2 getResponseForHeader(PacketHeader ph) {
    	Response2 response;
    	
        log.error("RESPONSE ID: "+(ph.id&0x7f));
        if (ph.id == -1) {
            response = new NakResponse(ph);
        } else {
            switch (ph.id & 0x7F) {
            case 1:
                response = new SystemInfoResponse(ph);
                break;
            case 2:
                response = new Response2(ph);
                break;
            case 3:
                response = new ClockResponse(ph);
                break;
            case 4:
                response = new Response2(ph);
                break;
            case 5:
                response = new RecordFilterResponse(ph);
                break;
            case 6:
                response = new RecordRangeResponse(ph);
                break;
            case 7:
                response = new RecordInfoResponse(ph);
                break;
            case 8:
                response = new Response2(ph);
                break;
            case 10:
                response = new Response2(ph);
                break;
            case 11:
            case 41:
                response = new NextRecordListResponse(ph);
                break;
            case 12:
                response = new Response2(ph);
                break;
            case 13:
                response = new AlarmConfigResponse(ph);
                break;
            case 14:
                response = new Response2(ph);
                break;
            case 15:
                response = new Response2(ph);
                break;
            case 16:
                response = new FlashInfoResponse(ph);
                break;
            case 17:
                response = new Int16ValueResponse(ph);
                break;
            case 18:
                response = new ValueResponse(ph);
                break;
            case 19:
                response = new RawDataRequest(ph);
                break;
            case 20:
                response = new Response2(ph);
                break;
            case 21:
                response = new CalTableResponse(ph);
                break;
            case 22:
                response = new DataBlockResponse2(ph);
                break;
            case 23:
                response = new MonControlRequest(ph);
                break;
            case 24:
                response = new HardwareInfoResponse(ph);
                break;
            case 25:
                response = new ShortDataResponse(ph);
                break;
            case 26:
                response = new Response2(ph);
                break;
            case 28:
                response = new Response2(ph);
                break;
            case 29:
                response = new DataBlockResponse(ph);
                break;
            case 32:
                response = new StatusResponse2(ph);
                break;
            case 34:
                response = new TimeWindowResponse(ph);
                break;
            case 35:
                response = new ImageStatusResponse(ph);
                break;
            case 36:
                response = new StatusResponse(ph);
                break;
            case 37:
            	response = new BootDataReadResponse(ph);
            	break;
            case 38:
                response = new Response2(ph);
                break;
            case 39:
                response = new Response2(ph);
                break;
            case 42:
            	response = new Response2(ph);
            	break;
            case 43:
            	response = new Response2(ph);
            	break;
            case 44:
            	response = new Response2(ph);
            	break;
            case 45:
            	response = new Response2(ph);
            	break;
            case 46:
        		response = new HrmInfoResponse(ph);
            	break;
            case 47:
            	response = new DeviceInfoResponse(ph);
            	break;
            case 48:
            	response = new Response2(ph);
            	break;
            case 49:
            	response = new Response2(ph);
            	break;
            default:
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

    @Override
    protected void readBytes(byte[] data, int offset) {
        unpackResponse(data, offset);
    }

    @Override
    protected void fillBytes(byte[] data, int offset) {
    }

}
