package com.telnonex.bandwireless.android;

import java.util.UUID;

public class BandUuids {

    /**
     * Kept in the order of m.settings.BandUuids.ALL_SERVICE_UUIDS, and onServicesDiscovered takes the
     * first match, so this order sets priority. A malformed string throws during class
     * initialisation.
     */
    public static final UUID[] SERVICES;
    static {
        final String[] strUuids = com.telnonex.m.settings.BandUuids.ALL_SERVICE_UUIDS;
        final int num = strUuids.length;
        SERVICES = new UUID[num];
        for (int i=0; i<num; ++i) {
            SERVICES[i] = UUID.fromString(strUuids[i]);
        }
    }
    public static final UUID DATACOMM = UUID
            .fromString("F7C9B162-6658-4390-B53C-1DE5E1453654");
    public static final UUID STAT = UUID
            .fromString("F7C9BA82-6658-4390-B53C-1DE5E1453654");
    public static final UUID STEPS = UUID
            .fromString("F7C9BA91-6658-4390-B53C-1DE5E1453654");
    public static final UUID TEST = UUID
            .fromString("F7C90CBC-6658-4390-B53C-1DE5E1453654");
    public static final UUID PROFILE = UUID
            .fromString("F7C9BAFF-6658-4390-B53C-1DE5E1453654");
}
