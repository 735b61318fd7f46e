/*
 * Holds the band's UUID strings and, at class load, builds ALL_SERVICE_UUIDS plus a byte-reversed
 * form of each in ALL_SERVICE_BYTES. The service list is read by reflection from a peripheral
 * class when that class is on the classpath; otherwise it is just the single SERVICE UUID. The two
 * static blocks run in source order, which the second one relies on because it reads
 * ALL_SERVICE_UUIDS.
 */
package com.telnonex.m.settings;

import com.telnonex.logging.Logger2;
import java.lang.reflect.Field;

/**
 * Band service UUIDs and their reversed byte forms.
 */
public class BandUuids {
    private static final Logger2 log = Logger2.getLogger(BandUuids.class);
    private final static String SERVICE = "F7C9BA7E-6658-4390-B53C-1DE5E1453654";
    public final static String STAT = "F7C9BA82-6658-4390-B53C-1DE5E1453654";

    public final static String PROFILE = "F7C9BAFF-6658-4390-B53C-1DE5E1453654";
    public final static String STEPS = "F7C9BA91-6658-4390-B53C-1DE5E1453654";
    public final static String TEST = "F7C90CBC-6658-4390-B53C-1DE5E1453654";
    public final static String DATACOMM = "F7C9B162-6658-4390-B53C-1DE5E1453654";

    private static final String[] ORIGINAL_SERVICE_UUID = {SERVICE};
    public static final String[] ALL_SERVICE_UUIDS;
    static {
        // Use the peripheral's service UUID list when that class is present.
        String[] serviceUUIDs = ORIGINAL_SERVICE_UUID;
        try {
            // Each of the three caught reflective failures is only logged and leaves the one-entry
            // fallback in place; the field is read with a null target, so it must be static.
            Class<?> serviceUUIDsClass = Class.forName("com.telnonex.peripheral.ServiceUUIDs");
            Field serviceUUIDsField = serviceUUIDsClass.getDeclaredField("serviceUUIDs");
            serviceUUIDs = (String[]) serviceUUIDsField.get(null);
        } catch (ClassNotFoundException e) {
            log.debug("XYZ DEBUG reflection got: ", e);
        } catch (NoSuchFieldException e) {
            log.debug("XYZ DEBUG reflection got: ", e);
        } catch (IllegalAccessException e) {
            log.debug("XYZ DEBUG reflection got: ", e);
        }
        ALL_SERVICE_UUIDS = serviceUUIDs;
    }

    public static final byte[][] ALL_SERVICE_BYTES;
    static {
        final int len = ALL_SERVICE_UUIDS.length;
        final byte[][] SERVICE_BYTES = new byte[len][];
        for (int idx = 0; idx < len; ++idx) {
            // Stripping the dashes leaves the 32 hex digits, which become 16 bytes.
            SERVICE_BYTES[idx] = hexStringToReversedByteArray(ALL_SERVICE_UUIDS[idx].replace("-", ""));
        }
        ALL_SERVICE_BYTES = SERVICE_BYTES;
    }

    /**
     * Parses two hex digits per byte and fills the array from its end, so "0A1B" gives {0x1B,
     * 0x0A}; an odd-length string throws on the last, unpaired digit.
     */
    private static byte[] hexStringToReversedByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        int below_i = data.length;
        for (int i = 0; i < len; i += 2) {
            data[--below_i] = (byte) ((Character.digit(s.charAt(i), 16) << 4) |
                    Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public final static String LOCAL_BAND = "FF:FF:FF:00:00:00";
    public final static String SYSTEM_MOTION = "FF:77:21:00:00:00";



}
