package standin;

import com.telnonex.info.records.Record;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Plain stand-in for the watch, a device that is not rebuilt here. It is the watch's side of the
 * Bluetooth link as the band library speaks it: the advertisement, the segments on the datacomm
 * characteristic, an AB reply of the kind the library reads for each AB request, and the
 * command-status packets it pushes on the stat characteristic. It holds the identity, battery and
 * records that a run gives it and keeps the last request of each kind, the control registers and
 * the firmware image for the run to read. It computes nothing that the app shows. The test helper
 * standin.WatchRadio puts it on Robolectric's Bluetooth shadows.
 */
public class StandInWatch {

    public static final UUID SERVICE = UUID.fromString("F7C9BA7E-6658-4390-B53C-1DE5E1453654");
    public static final UUID DATACOMM = UUID.fromString("F7C9B162-6658-4390-B53C-1DE5E1453654");
    public static final UUID STAT = UUID.fromString("F7C9BA82-6658-4390-B53C-1DE5E1453654");
    public static final UUID STEPS = UUID.fromString("F7C9BA91-6658-4390-B53C-1DE5E1453654");
    public static final UUID NOTIFY_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /**
     * Features 1-39 of protocol 13, time v2 (42), time zones (43), notification config (45), the
     * external heart-rate sensor (46) and the next DST change (48).
     */
    private static final byte[] FEATURES = {-1, -1, -1, -1, 0x7F, (byte) 0xB6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /** Command-status ids: the sign-on the host writes back to register, the button press, the pairing request. */
    public static final int AUTH = 0x1000, BUTTON_PRESS = 0x2004, PAIRING_REQUEST = 0x1004;

    // What the run gives the watch.
    public String name = "Watch";
    public String address = "C0:FF:EE:00:00:01";
    /** Eight bytes as 16 hex digits. */
    public String serial = "00A1B2C3D4E5F601";
    public int brand = 0, model = 1, hardwarePlatform = 16;
    public int firmwareMajor = 7, firmwareMinor = 3, firmwareBuild = 1;
    public int battery = 80;
    public int rssi = -50;
    /** Whether the wearer presses the button when the watch asks for it during pairing. */
    public boolean pressButtonWhenAsked = true;
    /** Whether the watch runs its boot loader (band-config flag bit 8) and takes NDP packets for its flash. */
    public boolean inBootLoader;
    /**
     * The boot-loader version that the image being burned installs when it is activated, as a run
     * sets it (the stand-in cannot read images): the watch then restarts into that boot loader.
     */
    public Integer newBootLoader;

    // What the run reads back.
    public final Map<Integer, byte[]> lastRequest = new HashMap<Integer, byte[]>();
    public final Map<Integer, Integer> registers = new HashMap<Integer, Integer>();
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();

    private final List<byte[]> records = new ArrayList<byte[]>();
    private final List<Integer> recordTimes = new ArrayList<Integer>();
    private int epoch = (int) (System.currentTimeMillis() / 1000);
    private long clockSkewMs;
    private int gmtOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    private final byte[] filter = new byte[24];
    private int firmwareCursor;
    private final ByteArrayOutputStream inbound = new ByteArrayOutputStream();
    private int inboundSequence;
    private final List<byte[]> pushed = new ArrayList<byte[]>();
    /** Set when the watch restarts (into or out of its boot loader) after its reply: the link drops. */
    private boolean restarting;
    /** The flash address of the image's first byte, set by the first write after an erase. */
    private int flashBase = -1;

    public StandInWatch() {
        registers.put(19, 0x5A17); // file system id
    }

    /** A record the watch logged, in its com.telnonex.info.records format: getSize() bytes, or more where toByteArray writes more. */
    public void addRecord(Record record) {
        byte[] encoded = new byte[64];
        addRecord(Arrays.copyOf(encoded, Math.max(record.getSize(), record.toByteArray(encoded, 0))));
    }

    /** A record as the watch logged it: a record of com.telnonex.info.records, as many bytes as its firmware logs. */
    public synchronized void addRecord(byte[] encoded) {
        if ((encoded[1] & 0x3f) == 2) { // an epoch record sets the time of the records after it
            epoch = ByteBuffer.wrap(encoded, 2, 4).getInt();
        }
        records.add(encoded.clone());
        recordTimes.add(epoch);
    }

    /** Flags, the band service and the maker's data: serial type 2, serial, brand, model. */
    public byte[] advertisement() {
        ByteBuffer b = ByteBuffer.allocate(3 + 18 + 16);
        b.put(new byte[] {2, 1, 6, 17, 7});
        ByteBuffer uuid = ByteBuffer.allocate(16).putLong(SERVICE.getMostSignificantBits())
                .putLong(SERVICE.getLeastSignificantBits());
        for (int i = 15; i >= 0; i--) {
            b.put(uuid.get(i));
        }
        b.put(new byte[] {15, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 2}).put(serialBytes())
                .put((byte) brand).put((byte) model).put((byte) (model >> 8));
        return b.array();
    }

    /** Command-status packets the watch has pushed since the last call. */
    public synchronized List<byte[]> takePushed() {
        List<byte[]> out = new ArrayList<byte[]>(pushed);
        pushed.clear();
        return out;
    }

    /** The packet that asks the host to register, sent once notifications are on. */
    public synchronized void signOn() {
        pushed.add(statusPacket(AUTH, 0));
    }

    /** Whether the watch restarted since the last call, and so drops the link. */
    public synchronized boolean takeRestart() {
        boolean r = restarting;
        restarting = false;
        return r;
    }

    /** Band config (0x2012, type 0x3C): power mode, flags (time set, boot loader), recording mode, platform, last record id. */
    private byte[] bandConfig() {
        return ByteBuffer.allocate(15).putShort((short) 0x2012).put((byte) 0x3C).put((byte) 0).put((byte) (inBootLoader ? 9 : 1))
                .put((byte) 0).put((byte) hardwarePlatform).putInt(records.size()).putInt(0).array();
    }

    /** A command-status packet [id][type SHORT][value], as the stat characteristic carries it. */
    public static byte[] statusPacket(int id, int value) {
        return new byte[] {(byte) (id >> 8), (byte) id, 2, (byte) (value >> 8), (byte) value};
    }

    /**
     * One written datacomm segment: control byte (length of payload plus itself in the low 5
     * bits, 0x20 sequence, 0x40 first, 0x80 last) and payload. Returns the reply's segments once
     * the last one is in, else an empty list.
     */
    public synchronized List<byte[]> receiveSegment(byte[] segment) {
        List<byte[]> out = new ArrayList<byte[]>();
        int control = segment[0] & 0xff;
        if ((control & 0x40) != 0) {
            inbound.reset();
            inboundSequence = (control & 0x20) != 0 ? 0x20 : 0;
        }
        inbound.write(segment, 1, Math.min(control & 0x1f, segment.length) - 1);
        if ((control & 0x80) == 0) {
            return out;
        }
        byte[] request = inbound.toByteArray();
        byte[] reply = inBootLoader && isNdp(request) ? bootLoader(request) : answer(request);
        for (int i = 0; i < reply.length; i += 19) {
            int n = Math.min(19, reply.length - i);
            byte[] s = new byte[n + 1];
            s[0] = (byte) ((n + 1) | inboundSequence | (i == 0 ? 0x40 : 0) | (i + n == reply.length ? 0x80 : 0));
            System.arraycopy(reply, i, s, 1, n);
            out.add(s);
        }
        return out;
    }

    /** The AB reply [id|0x80][len][payload][checksum] to one AB request [id][len][payload][checksum]. */
    public synchronized byte[] answer(byte[] request) {
        int id = request[0] & 0x7f;
        ByteBuffer in = ByteBuffer.wrap(request, 2, Math.max(0, request.length - 3)).slice();
        byte[] payload = new byte[in.remaining()];
        in.get(payload);
        in.rewind();
        lastRequest.put(id, payload);
        ByteBuffer out = ByteBuffer.allocate(252);
        switch (id) {
            case 0x01: // hello: system info, protocol 13
                out.put((byte) 13).put((byte) firmwareMajor).put((byte) firmwareMinor)
                        .putShort((short) firmwareBuild).putInt(now()).put(serialBytes())
                        .put((byte) battery).putInt(0x00120000).putInt(gmtOffset).putInt(0)
                        .putInt(0).put((byte) hardwarePlatform).put((byte) 8).put(new byte[8])
                        .put(FEATURES).putShort((short) 0).putInt(0).putInt(0);
                break;
            case 0x03: // clock
                out.putInt(now()).putInt(gmtOffset).put((byte) 0);
                break;
            case 0x2A: // set time: the watch takes the host's clock and zone
                clockSkewMs = in.getInt() * 1000L - System.currentTimeMillis();
                gmtOffset = in.getInt();
                break;
            case 0x05: // record filter: set unless told not to, reply with the one in force
                if (payload.length >= 25 && payload[0] == 0) {
                    System.arraycopy(payload, 1, filter, 0, 24);
                }
                out.put(filter);
                break;
            case 0x06: { // first record at or after a time, and how many from there
                int from = in.getInt(), i = 0;
                while (i < records.size() && recordTimes.get(i) < from) {
                    i++;
                }
                out.putInt(i + 1).putInt(records.size() - i);
                break;
            }
            case 0x07: { // start reading at a record id
                int i = Math.max(in.getInt(), 1) - 1;
                boolean any = i < records.size();
                out.putInt(Math.max(records.size() - i, 0)).putInt(i + 1)
                        .putInt(any ? recordTimes.get(i) : now()).putInt(gmtOffset);
                break;
            }
            case 0x0B: // next records from an id, then 0xFE if more follow or 0xFF at the end
            case 0x29: {
                int i = Math.max(in.getInt(), 1) - 1;
                out.putInt(0);
                while (i < records.size() && records.get(i).length < out.remaining() - 1) {
                    out.put(records.get(i++));
                }
                out.put((byte) (i < records.size() ? 0xFE : 0xFF)).putInt(0, i + 1);
                break;
            }
            case 0x11: { // set a control register, reply with the old value
                int reg = payload[0] & 0xff;
                Integer old = registers.put(reg, in.getShort(1) & 0xffff);
                out.putShort((short) (old == null ? 0 : old));
                if (reg == 5 && registers.get(5) == 0x4476) { // enter the boot loader
                    inBootLoader = true;
                    restarting = true;
                }
                break;
            }
            case 0x12: { // read a control register
                Integer value = registers.get(payload[0] & 0xff);
                out.putShort((short) (value == null ? 0 : value));
                break;
            }
            case 0x19: // monitor command: production info fields are answered, others echo zeros
                out.put(production(payload[0])).position(8);
                break;
            case 0x20: // command register: status 0; a pairing request asks for the button
                out.putShort((short) 0);
                if (payload.length >= 2 && ((payload[0] & 0xff) << 8 | payload[1] & 0xff) == PAIRING_REQUEST
                        && pressButtonWhenAsked) {
                    pushed.add(statusPacket(BUTTON_PRESS, 0));
                } else if (payload.length >= 2 && ((payload[0] & 0xff) << 8 | payload[1] & 0xff) == AUTH) {
                    pushed.add(bandConfig()); // registered: the watch reports its state
                }
                break;
            case 0x23: { // firmware store control: 2 open, 3 erase, 5 seek, 7 activate; reply with the image state
                byte[] image = firmware.toByteArray();
                if (payload[0] == 3) {
                    firmware.reset();
                    image = new byte[0];
                }
                firmwareCursor = payload[0] == 5 ? in.getInt(2) : payload[0] == 2 || payload[0] == 3 ? 0 : firmwareCursor;
                out.put((byte) 0).put((byte) 0).putInt(firmwareCursor).putInt(image.length).putShort((short) crc(image));
                break;
            }
            case 0x24: // firmware data at the cursor
                storeFirmware(firmwareCursor, payload, 0, payload.length);
                firmwareCursor += payload.length;
                out.put((byte) 0);
                break;
            case 0x25: { // firmware read back at the cursor
                byte[] image = firmware.toByteArray();
                int n = Math.max(0, Math.min(payload[0] & 0xff, image.length - firmwareCursor));
                out.put((byte) 0).put(image, firmwareCursor, n).position(252);
                firmwareCursor += n;
                break;
            }
            default: // acknowledged; a reply with fields gets them zeroed, at the length its reader takes
                out.position(replyLength(id));
        }
        byte[] reply = new byte[out.position() + 3];
        reply[0] = (byte) (id | 0x80);
        reply[1] = (byte) out.position();
        System.arraycopy(out.array(), 0, reply, 2, out.position());
        int sum = 0;
        for (int i = 0; i < reply.length - 1; i++) {
            sum += reply[i];
        }
        reply[reply.length - 1] = (byte) -sum;
        return reply;
    }

    /** Keeps the stored image up to offset and puts count bytes of data from there. */
    private void storeFirmware(int offset, byte[] data, int from, int count) {
        byte[] image = firmware.toByteArray();
        firmware.reset();
        firmware.write(image, 0, Math.min(offset, image.length));
        firmware.write(data, from, count);
    }

    /** An NDP packet starts with the little-endian length of what follows it. */
    private static boolean isNdp(byte[] request) {
        return request.length >= 6 && ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN).getInt() == request.length - 4;
    }

    /**
     * The boot loader's reply [len][id|0x80][body] to one NDP request [len][id][body], all
     * little-endian: 1 hello, 2 erase, 3 flash utility (op 4: CRC of a range), 4 write, 6 boot
     * (op 1: activate the image and restart into it); anything else gets a NAK.
     */
    private byte[] bootLoader(byte[] request) {
        ByteBuffer in = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
        int id = in.getShort(4) & 0xffff;
        lastRequest.put(0x100 | id, request.clone());
        ByteBuffer out = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN).putInt(0).putShort((short) (id | 0x80));
        switch (id) {
            case 1: // hardware, boot-loader version, reserved, receive buffer, app zone (base, page size, pages), no aux zones
                Integer bsl = registers.get(0xF3);
                out.putShort((short) hardwarePlatform).put((byte) (bsl == null ? 1 : bsl)).put((byte) 0).putInt(240)
                        .putInt(0x8000).putInt(512).putInt(256).putShort((short) 0);
                break;
            case 2: // erase
                firmware.reset();
                flashBase = -1;
                break;
            case 3: { // flash utility: CRC-16 of a range of the image
                int from = in.getInt(8) - flashBase, count = in.getInt(12);
                byte[] image = firmware.toByteArray();
                byte[] range = new byte[Math.max(0, Math.min(count, image.length - from))];
                System.arraycopy(image, Math.max(from, 0), range, 0, range.length);
                out.putShort((short) crc(range)).put(new byte[14]);
                break;
            }
            case 4: { // write: address, count, data from byte 16
                int address = in.getInt(6), count = in.getInt(10);
                if (flashBase < 0) {
                    flashBase = address;
                }
                storeFirmware(address - flashBase, request, 16, count);
                break;
            }
            case 6: // boot op: activate, and restart into the image or the boot loader it installs
                restarting = request[10] == 1;
                inBootLoader = !restarting || newBootLoader != null;
                if (restarting && newBootLoader != null) {
                    registers.put(0xF3, newBootLoader);
                    newBootLoader = null;
                }
                break;
            default: // NAK: param32, param16, error code 2 (unimplemented op)
                out.putShort(4, (short) 0xFF).putInt(0).putShort((short) 0).put((byte) 2);
        }
        out.putInt(0, out.position() - 4);
        byte[] reply = new byte[out.position()];
        System.arraycopy(out.array(), 0, reply, 0, reply.length);
        return reply;
    }

    private static int replyLength(int id) {
        switch (id) {
            case 0x0D: return 10;  // alert settings
            case 0x10: return 42;  // flash info
            case 0x13:             // memory read
            case 0x15:             // calibration table
            case 0x16: return 252; // monitor data
            case 0x17: return 1;   // monitor control
            case 0x1D: return 252; // echo
            case 0x22: return 5;   // smart alarm window
            case 0x2E: return 3;   // external heart-rate sensor set
            case 0x2F: return 40;  // external heart-rate sensor info
            default: return 0;
        }
    }

    /** Production info fields: 8 brand, 9 hardware revision, 10 dates, 11 test info, 12 model. */
    private byte[] production(int field) {
        ByteBuffer b = ByteBuffer.allocate(8).put((byte) 1);
        switch (field) {
            case 8: b.put((byte) brand); break;
            case 9: b.putShort((short) 1); break;
            case 10: b.putShort((short) 1).putShort((short) 1).putShort((short) 2020); break;
            case 11: b.putShort((short) 1); break;
            case 12: b.putShort((short) model); break;
            default: b.put(0, (byte) 0);
        }
        return b.array();
    }

    /** CRC-16/CCITT of the stored image, as the watch reports it after a transfer. */
    private static int crc(byte[] data) {
        int c = 0xffff;
        for (byte b : data) {
            c ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                c = (c & 0x8000) != 0 ? (c << 1) ^ 0x1021 : c << 1;
            }
        }
        return c & 0xffff;
    }

    private byte[] serialBytes() {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) Integer.parseInt(serial.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private int now() {
        return (int) ((System.currentTimeMillis() + clockSkewMs) / 1000);
    }
}
