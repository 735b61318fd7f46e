/*
 * Decodes and encodes the system-information payload in two layouts: a 35-byte form for protocol
 * versions below 0x0d, and a 70-byte form that adds an extended serial, capability bytes and more
 * flags. unpackResponse checks that header.len and deviceProtocolVersion agree on the layout, then
 * joins the two 8-byte serial halves into serialNumber. fillBytes repeats the check and writes the
 * serial from serialNumber. The top four bits of flags select a SerialType, which decides how
 * formattedSerial and formattedSerialEx render the serial as hex.
 */
package com.telnonex.m.a.settings;

import com.telnonex.core.values.IntValued;
import com.telnonex.core.values.ValueFinder;
import com.telnonex.logging.BinaryUtils;

public class SystemInfoResponse extends Response2 {
   /**
    * Each flag constant is a single bit of flags. The top four bits are separate and hold the
    * SerialType read by getSerialType.
    */
   public static final int FLAG_FILESYS_ERASED         = 0x00000001;
   public static final int FLAG_STANDALONE_MON         = 0x00000002;

   public static final int FLAG_LOW_BATTERY            = 0x00010000;
   public static final int FLAG_SUPPORTS_OTA_DFU       = 0x00020000;
   public static final int FLAG_TIME_NOT_SET           = 0x00040000;
   public static final int FLAG_BETA_FIRMWARE          = 0x00080000;
   public static final int FLAG_HAS_PROD_BRAND_MODEL_INFO = 0x00100000;
   public static final int FLAG_REQUIRES_HW_PERSONALITY= 0x00200000;


   public byte deviceProtocolVersion;
   public byte versionMajor;
   public byte versionMinor;
   public short buildNumber;
   public int epochTime;

   private final byte serialNumberBase[] = new byte[8];
   public byte batteryChargePercent;
   public int flags;
   /**
    * Device's offset from GMT in seconds, reported alongside {@link #epochTime epochTime}.
    *
    * @see #epochTime
    */
   public int offsetFromGmtSeconds;

   public int recordFilter;

   public int calibrationTimeStampUtc;
   public byte bandHardwareVersion;
   public byte serialNumberLen;
   private final byte serialNumberEx[] = new byte[8];
   public final byte pduCapabilities[] = new byte[16];
   public short hostPstoreHelloFlags;
   public int flags2;
   public int reserved;

   /**
    * Filled by unpackResponse from serialNumberBase, then serialNumberEx, 8 bytes each; fillBytes
    * reads both halves from here.
    */
   public final byte serialNumber[] = new byte[16];
   /**
    * @see #getSerialType
    */
   public enum SerialType implements IntValued {
      /**
       * The kind of serial number is not known.
       */
      UNSPEC(0),
      UUID(1),
      HW_PLUS_MFG(2);

      /**
       * Cached because values() returns a new array on each call; it is filled on the first
       * fromValue.
       */
      private static SerialType values[] = null;   // reverse map, inited on demand
      private final int value;

      private SerialType(int setValue) {
         value = setValue;
      }
      @Override
      public int value() { return value; }
      public static SerialType fromValue(int fromValue) {
         if (values == null)
            values = SerialType.values();
         return (SerialType) ValueFinder.findValue(values, fromValue);
      }
   }

   /**
    * Serial number type encoded in the top four bits of {@link #flags}.
    *
    * @see #getSerialType(int)
    */
   public SerialType getSerialType() {
      return getSerialType(flags);
   }

   /**
    * Helper for {@link #getSerialType()} except that this method is static.
    *
    * @see #getSerialType()
    */
   public static SerialType getSerialType(int subjectFlags) {
      // The arithmetic shift copies the sign bit into the upper bits and the mask strips them:
      // flags 0xF0000000 shifts to -1 and masks to 15, while 0x20040000 yields 2, HW_PLUS_MFG.
      int shifted = subjectFlags >> 28;
      int maskedAndShifted = shifted & 0x0f;
      return SerialType.fromValue(maskedAndShifted);
   }

   /**
    * Byte count up to and including bandHardwareVersion, the last field both layouts share.
    */
   private static final int STATIC_SIZE_PROTOCOL_11 = 35;
   private static final int STATIC_SIZE_PROTOCOL_13;

   private static final int PDU_CAPABILITIES_LEN = 16;
   private static final int SERIAL_NUM_LEN_BASE = 8;
   private static final int SERIAL_NUM_LEN_EX = 8;

   static {
      // Sums to 70, and the first 35 of those bytes match the older layout.
      STATIC_SIZE_PROTOCOL_13 = 0
         + 3  // deviceProtocolVersion, versionMajor, versionMinor
         + 2  // buildNumber
         + 4  // epochTime
         + SERIAL_NUM_LEN_BASE
         + 1  // batteryChargePercent
         + 4  // flags
         + 4  // offsetFromGmtSeconds
         + 4  // recordFilter
         + 4  // calibrationTimeStampUtc
         + 1  // bandHardwareVersion
         + 1  // serialNumberLen
         + SERIAL_NUM_LEN_EX
         + PDU_CAPABILITIES_LEN
         + 2  // hostPstoreHelloFlags
         + 4  // flags2
         + 4  // reserved
      ;
   }

   SystemInfoResponse(PacketHeader header) { super(header); }

   public SystemInfoResponse() {
      super((byte) -127, STATIC_SIZE_PROTOCOL_13);
   }

   @Override
   protected void unpackResponse(byte[] bb, int xx) {
      deviceProtocolVersion = bb[xx++];
      versionMajor = bb[xx++];
      versionMinor = bb[xx++];
      buildNumber = (short) BinaryUtils.bytesToInt16BE(bb, xx);
      xx += 2;
      epochTime = BinaryUtils.bytesToInt32BE(bb, xx);
      xx += 4;
      System.arraycopy(bb, xx, serialNumberBase, 0, serialNumberBase.length);
      xx += serialNumberBase.length;
      batteryChargePercent = bb[xx++];
      flags = BinaryUtils.bytesToInt32BE(bb, xx);
      xx += 4;
      offsetFromGmtSeconds = BinaryUtils.bytesToInt32BE(bb, xx);
      xx += 4;
      recordFilter = BinaryUtils.bytesToInt32BE(bb, xx);
      xx += 4;
      calibrationTimeStampUtc = BinaryUtils.bytesToInt32BE(bb, xx);
      xx += 4;
      bandHardwareVersion = bb[xx++];
      // The layout is accepted only when both tests agree. A header.len of 70 or more with
      // protocol 0x0d or higher reads the extended fields. A header.len under 70 with a lower
      // protocol keeps the 8-byte serial. Any mix throws AssertionError.
      boolean weAreUpdated = (header.len >= STATIC_SIZE_PROTOCOL_13);
      // deviceProtocolVersion is a signed byte, so any value from 0x80 up compares below 0x0d.
      boolean theyAreUpdated = (deviceProtocolVersion >= 0x0d);
      if (weAreUpdated ^ theyAreUpdated)
         throw new AssertionError("device protocol is " + deviceProtocolVersion + " but header.len is " + header.len);
      if (!weAreUpdated && !theyAreUpdated)
         serialNumberLen = SERIAL_NUM_LEN_BASE;
      else {
         serialNumberLen = bb[xx++];
         System.arraycopy(bb, xx, serialNumberEx, 0, SERIAL_NUM_LEN_EX);
         xx += SERIAL_NUM_LEN_EX;
         System.arraycopy(bb, xx, pduCapabilities, 0, PDU_CAPABILITIES_LEN);
         xx += PDU_CAPABILITIES_LEN;
         hostPstoreHelloFlags = (short) BinaryUtils.bytesToInt16BE(bb, xx);
         xx += 2;
         flags2 = BinaryUtils.bytesToInt32BE(bb, xx);
         xx += 4;
         reserved = BinaryUtils.bytesToInt32BE(bb, xx);
      }
      // On the older path serialNumberEx keeps whatever it held before, all zeros on a fresh
      // object, and is still copied into the upper half.
      System.arraycopy(serialNumberBase, 0, serialNumber, 0, SERIAL_NUM_LEN_BASE);
      System.arraycopy(serialNumberEx, 0, serialNumber, SERIAL_NUM_LEN_BASE, SERIAL_NUM_LEN_EX);
   }

   @Override
   protected void fillBytes(byte[] response, int pos) {
      // Requires exact lengths, 35 below protocol 0x0d and 70 from it, so a header.len of 36 to 69
      // throws here even where unpackResponse accepted it.
      if ((deviceProtocolVersion < 0x0d && header.len != STATIC_SIZE_PROTOCOL_11)
       || (deviceProtocolVersion >= 0x0d && header.len != STATIC_SIZE_PROTOCOL_13)) {
         throw new AssertionError("device protocol is " + deviceProtocolVersion + " but header.len is " + header.len);
      }
      response[pos++] = deviceProtocolVersion;
      response[pos++] = versionMajor;
      response[pos++] = versionMinor;
      BinaryUtils.int16ToBytesBE(response, pos, buildNumber);
      pos += 2;
      BinaryUtils.int32ToBytesBE(response, pos, epochTime);
      pos += 4;
      // Writes the first half of serialNumber, not serialNumberBase, so changes made to
      // serialNumber are what go out.
      System.arraycopy(serialNumber, 0, response, pos, SERIAL_NUM_LEN_BASE);
      pos += SERIAL_NUM_LEN_BASE;
      response[pos++] = batteryChargePercent;
      BinaryUtils.int32ToBytesBE(response, pos, flags);
      pos += 4;
      BinaryUtils.int32ToBytesBE(response, pos, offsetFromGmtSeconds);
      pos += 4;
      BinaryUtils.int32ToBytesBE(response, pos, recordFilter);
      pos += 4;
      BinaryUtils.int32ToBytesBE(response, pos, calibrationTimeStampUtc);
      pos += 4;
      response[pos++] = bandHardwareVersion;
      // Only the extended layout carries these fields; the older one ends after
      // bandHardwareVersion, at byte 35.
      if (deviceProtocolVersion >= 0x0d) {
         response[pos++] = serialNumberLen;
         System.arraycopy(serialNumber, SERIAL_NUM_LEN_BASE, response, pos, SERIAL_NUM_LEN_EX);
         pos += SERIAL_NUM_LEN_EX;
         System.arraycopy(pduCapabilities, 0, response, pos, PDU_CAPABILITIES_LEN);
         pos += PDU_CAPABILITIES_LEN;
         BinaryUtils.int16ToBytesBE(response, pos, hostPstoreHelloFlags);
         pos += 2;
         BinaryUtils.int32ToBytesBE(response, pos, flags2);
         pos += 4;
         BinaryUtils.int32ToBytesBE(response, pos, reserved);
      }
   }

   /**
    * Serial number as upper-case hex digits; UUID serials get dashes
    * inserted in the usual UUID positions.
    */
   public String formattedSerial() {
      // The flag-based serial type is used only below protocol 0x0d. Newer devices get UNSPEC and
      // so never get dashes.
      SerialType serialType = (deviceProtocolVersion < 0x0d) ? getSerialType() : SerialType.UNSPEC;
      StringBuilder sb = new StringBuilder();
      // Emits two hex digits for each of the first serialNumberLen bytes, so that length must fit
      // within the 16 bytes of serialNumber. A negative length byte produces no digits.
      for (int ii = 0; ii < serialNumberLen; ++ii) {
         int nib = (((int) serialNumber[ii]) >> 4) & 0x0f;
         // Values 0 to 9 become '0' to '9' and 10 to 15 become 'A' to 'F'; for example, 11 becomes
         // 'A' + 11 - 10 = 'B'.
         if (nib < 10)
            nib += '0';
         else {
            nib += 'A';
            nib -= 10;
         }
         sb.append((char) nib);
         nib = (((int) serialNumber[ii])) & 0x0f;
         if (nib < 10)
            nib += '0';
         else {
            nib += 'A';
            nib -= 10;
         }
         sb.append((char) nib);
      }
      if (serialType == SerialType.UUID) {               // four dashes near the beginning
         if (serialNumberLen != 16)
            throw new AssertionError();
         // Inserting from the highest index down keeps the lower positions valid, turning 32
         // digits into the 8-4-4-4-12 grouping.
         sb.insert(20, '-');
         sb.insert(16, '-');
         sb.insert(12, '-');
         sb.insert(8, '-');
      }
      return sb.toString();
   }

   public String formattedSerialEx() {
      // Requires the HW_PLUS_MFG type in flags, checked whatever the protocol version, and
      // otherwise throws AssertionError.
      if (getSerialType() != SerialType.HW_PLUS_MFG)
         throw new AssertionError();
      StringBuilder sb = new StringBuilder();
      // Always renders all 8 bytes of serialNumberEx as 16 hex digits, regardless of
      // serialNumberLen.
      for (int ii = 0; ii < serialNumberEx.length; ++ii) {
         int nib = (((int) serialNumberEx[ii]) >> 4) & 0x0f;
         if (nib < 10)
            nib += '0';
         else {
            nib += 'A';
            nib -= 10;
         }
         sb.append((char) nib);
         nib = (((int) serialNumberEx[ii])) & 0x0f;
         if (nib < 10)
            nib += '0';
         else {
            nib += 'A';
            nib -= 10;
         }
         sb.append((char) nib);
      }
      return sb.toString();
   }
}
