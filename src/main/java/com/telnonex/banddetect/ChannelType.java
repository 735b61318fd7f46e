package com.telnonex.banddetect;

/**
 * Channel type, identified by a payload and a numeric type.
 */
public class ChannelType {

    private final Object payload;
    private final int type;

    /**
     * Use these type values if you don't have a special need for a new type
     */
    public static final int USB = 25;
    public static final int LOCAL = 45;
    public static final int BLE = 35;
    private static final int MODEM = 15;

    private static final String AUDIO_MODEM_STRING = "AUDIO_MODEM";

    public static final ChannelType AUDIO_MODEM = new ChannelType(AUDIO_MODEM_STRING, MODEM);

    public ChannelType(Object payload, int type) {
        this.payload = payload;
        this.type = type;
    }

    /**
     * The id is the payload hash, so it ignores type and is 0 for a null payload.
     */
    public int getId(){
        return hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // equals also compares type, but hashCode uses only payload. Two channels with the same
        // payload and different types are unequal yet share a hash. A null payload throws here.
        if (obj != null && obj instanceof ChannelType){
            ChannelType rhs = (ChannelType) obj;
            return type == rhs.getType() && payload.equals(rhs.getPayload());
        }else{
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.payload != null ? this.payload.hashCode() : 0;
    }

    public Object getPayload(){
        return payload;
    }

    public int getType(){
        return type;
    }
}
