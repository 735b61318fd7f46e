/*
 * Parses a Bluetooth LE advertising payload and keeps the parts this code cares about in fields.
 * The payload is a run of structures, each a length byte, a type byte and length minus one data
 * bytes. The constructor runs parseAdvertisingData once, so every getter and hasService reads what
 * that single pass stored. Complete 16, 32 and 128-bit service UUID lists fill UUIDs, which
 * hasService searches. A manufacturer record with one of three accepted company codes sets the
 * serial, and with serial ID type 2 also the brand and model; a zero length byte or the array end
 * stops parsing.
 */
package com.telnonex.bandwireless;

import com.telnonex.logging.BinaryUtils;
import com.telnonex.logging.Logger2;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Advertising Data Parser
 */
public class AdvertisingDataParser {

    private static final Logger2 log = Logger2.getLogger(AdvertisingDataParser.class);
    /**
     * Raw UUID bytes in the order they appear in the advertisement, each 2, 4 or 16 bytes long;
     * only the complete-list types add to it.
     */
    private final ArrayList<byte[]> UUIDs;
    private boolean hasBrandModel;
    /**
     * Stays -1, like modelId, unless a manufacturer record with serial ID type 2 is seen;
     * hasBrandModel tells the two cases apart.
     */
    private int brandId = -1;
    private int modelId = -1;
    /**
     * Holds the last shortened or complete local name read, whichever came later in the data.
     */
    private String name;
    private String serial;
    private long serialNumber;
    private int powerLevel;
    private boolean leLimitedDiscoverableMode;
    private boolean leGeneralDiscoverableMode;
    private boolean bredrNotSupported;
    private boolean controllerSupportsSimultaneousLEAndBREDR;
    private boolean hostSupportsSimultaneousLEAndBREDR;

    /**
     * Parsing happens here once; a null array or one shorter than 3 bytes leaves every field at
     * its default and UUIDs empty.
     */
    public AdvertisingDataParser(byte data[]) {
        UUIDs = new ArrayList<>();
        parseAdvertisingData(data);
    }

    /**
     * Looks for an exact byte-for-byte match, so the caller must pass the UUID in the same width
     * and byte order as it was advertised; a 2-byte UUID never matches a 16-byte one. Null input
     * or an empty list gives false.
     */
    public boolean hasService(byte uuid[]) {
        if (null == uuid) return false;
        int num = UUIDs.size();
        log.info("Num UUIDs: " + num);
        int uuidLength = uuid.length;
        log.info("Service length: " + uuidLength);
        for (int i = 0; i < num; ++i) {
            log.info("UUID number: " + i);
            byte u[] = UUIDs.get(i);
            if (null == u) {
                log.info("UUID is null");
                continue;
            }
            if (uuidLength != u.length) {
                log.info("UUID length doesn't match service length");
                continue;
            }
            int j;
            // j reaches uuidLength only when no byte differed; an early break leaves it smaller
            // and the search moves to the next stored UUID.
            for (j = 0; j < uuidLength; ++j) {
                if (u[j] != uuid[j]) {
                    break;
                }
            }
            if (j == uuidLength) {
                return true;
            }
        }
        return false;
    }

    public String serial() {
        return serial;
    }

    public long serialNumber() {
        return serialNumber;
    }

    public boolean hasBrandModel() {
        return hasBrandModel;
    }

    public int brandId() {
        return brandId;
    }

    public int modelId() {
        return modelId;
    }

    /**
     * Walks the array with i always pointing at the next unread byte; each case must leave i at
     * the start of the next structure or the following length byte is misread. Array reads past
     * the end throw and land in the catch below.
     */
    private void parseAdvertisingData(byte[] data) {
        // a basic error or sanity check.
        if ((null == data) || (data.length < 3))
            return;

        int size = data.length;
        int dataSize;
        byte type;
        int i;
        try {
            i = 0;
            while (i < size) {
                // Masked to 0-255 so a length byte such as 0x80 counts as 128 rather than a
                // negative number.
                dataSize = 0xFF & data[i++];
                // Zero length field, bugger out.
                if (0 == dataSize) break;

                // Process the length
                key:
                {
                    log.info("Start of loop dataSize: " + dataSize);

                    // Process the type
                    type = data[i++];
                    // dataSize now counts only the payload. Example: bytes 02 01 06 give length 2,
                    // type 0x01 and a one-byte payload 0x06, leaving i at 3 after the flags case.
                    --dataSize; // remove the type byte from the data length.

                    switch (type) {
                        case (byte) 0xFF: // Manufacturer specific data.
                            log.info("Manufacturer Specific Data");
                            // Two manufacturer code bytes, then a serial ID type byte and an 8 byte serial.
                            int mfgEnd = i + dataSize;
                            // mfgEnd is taken before the company code is read, so it marks the end
                            // of this structure and i can be reset to it whatever the serial
                            // parsing consumed.
                            byte mfgHigh = data[i++];
                            byte mfgLow = data[i++];
                            // Only company codes FF FF, 01 EF and EF 01 carry the serial layout;
                            // any other code takes the else branch and is skipped.
                            if ((((byte) 0xFF == mfgHigh) && ((byte) 0xFF == mfgLow))
                                    || ((0x01 == mfgHigh) && ((byte) 0xEF == mfgLow))
                                    || (((byte) 0xEF == mfgHigh) && (0x01 == mfgLow))) {
                                byte serialIDType = data[i++];
                                byte sn[] = null;
                                // Both serial ID types start with the same 8 serial bytes, and
                                // serialNumber and serial are two views of them. Any other ID type
                                // leaves sn null and the serial fields unset.
                                if ((0x01 == serialIDType) || (0x02 == serialIDType)) {
                                    sn = Arrays.copyOfRange(data, i, (i + 8)); // copy data range for serial ID.
                                    i = i + 8;
                                    serialNumber = BinaryUtils.bytesToInt64BE(sn, 0);
                                    serial = BinaryUtils.bytesToHexString(sn);
                                }

                                /* Type 2 also carries a brand id byte and a 16-bit model id */
                                if (0x02 == serialIDType) {
                                    // The signed byte is widened as is, so a brand byte of 0x80 or
                                    // above yields a negative brandId. Example: a type-2 record
                                    // has a length byte of 15, covering type, 2 company bytes, ID
                                    // type, 8 serial bytes, brand and 2 model bytes.
                                    brandId = data[i++]; // Brand id
                                    modelId = BinaryUtils.bytesToInt16(data, i); // model id...
                                    i = i + 2; // updates i to be in sync.
                                    hasBrandModel = true;
                                }
                                log.info("MFR ID: %02X%02X Serial number: %s brandId: %d modelId: %d",
                                        mfgHigh,
                                        mfgLow,
                                        BinaryUtils.bytesToHexString(sn),
                                        brandId,
                                        modelId);

                                // Resyncing to mfgEnd skips any trailing bytes, and break key
                                // leaves the labelled block, and so the switch, without running
                                // the cases below.
                                i = mfgEnd;
                                break key;
                            } else { // Skip the remaining manufacturer data
                                // The two company bytes were already consumed, so only dataSize
                                // minus 2 bytes remain to skip.
                                i = i + (dataSize - 2);
                                break key;
                            }
                        case (byte) 0x01: // Flags
                            log.info("Flags, dataSize: " + dataSize);
                            if (0 != dataSize) {
                                // Reuses type to hold the flags byte; each of the low five bits
                                // sets its own field, and clear bits leave fields false. Example:
                                // 0x06 sets leGeneralDiscoverableMode and bredrNotSupported.
                                type = data[i];
                                if ((type & 0x01) != 0) {
                                    log.info("LE Limited Discoverable Mode");
                                    leLimitedDiscoverableMode = true;
                                }
                                if ((type & 0x02) != 0) {
                                    log.info("LE General Discoverable Mode");
                                    leGeneralDiscoverableMode = true;
                                }
                                if ((type & 0x04) != 0) {
                                    log.info("BR/EDR Not Supported");
                                    bredrNotSupported = true;
                                }
                                if ((type & 0x08) != 0) {
                                    log.info("Simultaneous LE and BR/EDR to Same Device Capable (Controller)");
                                    controllerSupportsSimultaneousLEAndBREDR = true;
                                }
                                if ((type & 0x10) != 0) {
                                    log.info("Simultaneous LE and BR/EDR to Same Device Capable (Host)");
                                    hostSupportsSimultaneousLEAndBREDR = true;
                                }
                            }
                            // Skips the whole payload, so any flag bytes past the first are
                            // ignored.
                            i = i + dataSize;
                            break;
                        case (byte) 0x02: // More 16-bit UUIDs available
                            log.info("More 16-bit UUIDs available");
                            i = i + dataSize;
                            break;

                        case (byte) 0x03: // Complete list of 16-bit UUIDs available
                            log.info("Complete list of 16-bit UUIDs available");
                            // Takes 2 bytes at a time while at least 2 remain; the bounds check
                            // stops before copyOfRange would run past the array. Example: a 5-byte
                            // payload yields two UUIDs and leaves dataSize at 1.
                            while (dataSize >= 2) {
                                /* bounds check. */
                                if ((i + 2) > size) {
                                    break;
                                }
                                UUIDs.add(Arrays.copyOfRange(data, i, (i + 2)));
                                i = i + 2;
                                dataSize = dataSize - 2;
                            }
                            // Any leftover, from an odd payload or an early stop at the array end,
                            // empties the whole list, not just this record's entries, and setting
                            // i to size ends the outer loop.
                            if (0 != dataSize) {
                                log.warn("Leftover bytes in UUIDs list, assuming corrupt");
                                UUIDs.clear(); // remove the data.
                                i = size; // bugger out.
                            }
                            break;

                        case (byte) 0x04: // More 32-bit UUIDs available
                            log.info("More 32-bit UUIDs available");
                            i = i + dataSize;
                            break;

                        case (byte) 0x05: // Complete list of 32-bit UUIDs available
                            log.info("Complete list of 32-bit UUIDs available");
                            // Same scheme as the 16-bit list with 4-byte entries; a remainder of 1
                            // to 3 bytes clears UUIDs and stops parsing.
                            while (dataSize >= 4) {
                                /* bounds check. */
                                if ((i + 4) > size) {
                                    break;
                                }
                                UUIDs.add(Arrays.copyOfRange(data, i, (i + 4)));
                                i = i + 4;
                                dataSize = dataSize - 4;
                            }
                            if (0 != dataSize) {
                                log.warn("Leftover bytes in UUIDs list, assuming corrupt");
                                UUIDs.clear(); // remove the data.
                                i = size; // bugger out.
                            }
                            break;

                        case (byte) 0x06: // More 128-bit UUIDs available
                            log.info("More 128-bit UUIDs available");
                            i = i + dataSize;
                            break;

                        case (byte) 0x07: // Complete list of 128-bit UUIDs available
                            log.info("Complete list of 128-bit UUIDs available");
                            // Same scheme with 16-byte entries; a payload of 20 bytes yields one
                            // UUID, leaves 4, and so clears the list.
                            while (dataSize >= 16) {
                                /* bounds check. */
                                if ((i + 16) > size) {
                                    break;
                                }
                                UUIDs.add(Arrays.copyOfRange(data, i, (i + 16)));
                                i = i + 16;
                                dataSize = dataSize - 16;
                            }
                            if (0 != dataSize) {
                                log.warn("Leftover bytes in UUIDs list, assuming corrupt");
                                UUIDs.clear(); // remove the data.
                                i = size; // bugger out.
                            }
                            break;

                        case (byte) 0x08: // Shortened local name
                            // Decoded with the platform default charset; a later name record of
                            // either type overwrites this one.
                            name = new String(Arrays.copyOfRange(data, i, (i + dataSize)));
                            i = i + dataSize;
                            log.info("Shortened local name: " + name);
                            break;

                        case (byte) 0x09: // Complete local name
                            name = new String(Arrays.copyOfRange(data, i, (i + dataSize)));
                            i = i + dataSize;
                            log.info("Complete local name: " + name);
                            break;

                        case (byte) 0x0A: // Tx Power level
                            // Read as a signed byte, so 0xF4 gives -12 dBm.
                            powerLevel = data[i++];
                            log.info("TX Power Level: " + powerLevel + "dBm");
                            break;

                        case (byte) 0x0D: // Class of device
                            log.info("Class of device");
                            i = i + dataSize;
                            break;

                        case (byte) 0x0E: // Simple Pairing Hash C
                            log.info("Simple Pairing Hash C");
                            i = i + dataSize;
                            break;

                        case (byte) 0x0F: // Simple Pairing Randomizer R
                            log.info("Simple Pairing Randomizer R");
                            i = i + dataSize;
                            break;

                        case (byte) 0x10: // TK Value
                            log.info("TK Value");
                            i = i + dataSize;
                            break;

                        case (byte) 0x11: // Security OOB Flags
                            log.info("Security OOB Flags");
                            i = i + dataSize;
                            break;

                        case (byte) 0x12: // Slave Connection Interval Range
                            log.info("Slave Connection Interval Range");
                            i = i + dataSize;
                            break;

                        case (byte) 0x14: // Service Solicitation UUIDs (16 bit)
                            log.info("Service Solicitation UUIDs (16 bit)");
                            i = i + dataSize;
                            break;

                        case (byte) 0x15: // Service Solicitation UUIDs (128 bit)
                            log.info("Service Solicitation UUIDs (128 bit)");
                            i = i + dataSize;
                            break;

                        case (byte) 0x16: // Service Data
                            log.info("Service Data");
                            i = i + dataSize;
                            break;

                        default:
                            // Other types are skipped whole, so the next structure starts in step.
                            i = i + dataSize;
                    } // switch (type)
                } // break key:
            }// while

        } catch (Exception e) {
            // Any fault while parsing drops the collected UUIDs.
            log.error("Exception while parsing BLE advertisement data:", e);
            // Only UUIDs are cleared; serial, brand, model, name and flags set before the fault
            // stay as parsed.
            log.warn("Clearing UUIDs");
            UUIDs.clear(); // remove the data.
        }
    } // parseAdvertisingData method

}
