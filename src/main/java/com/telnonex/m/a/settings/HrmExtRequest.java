/*
 * Two-byte request of type MMT_AB_GET_EXT_HRM; readBytes parses nothing, so a reply leaves no
 * state in this object.
 */
package com.telnonex.m.a.settings;

public class HrmExtRequest extends AbRequest {

    public final static int MMT_ABREQ_GET_HRM_EXT_MAX_SIZE = 30;

    public HrmExtRequest() {
        super(AbPacket.MMT_AB_GET_EXT_HRM, 2);
    }

    protected void fillBytes( byte[] data, int offset ) {
        data[1] = 2;
    }

    protected void readBytes( byte[] data, int offset )
    {
    }
}
