package com.telnonex.info.records;

import android.util.Log;
import com.telnonex.logging.BinaryUtils;
import com.telnonex.logging.Logger2;

/**
 * Base class for all record types.  A {@code Record} has a type and stores that type in the low 6 bits of the 16-bit "header" field.  It also
 * stores a timestamp offset in the following 10 bits.<br/>
 * <p/>
 * Each subclass of {@link Record} is responsible for formatting/parsing its own fields only.
 */
public abstract class Record {

   private static final Logger2 log = Logger2.getLogger(Record.class);

   private static final int MIN_TYPE = 1;
   /**
    * Also the last valid index of sizesByType.
    */
   public static final int MAX_TYPE = 0x10;

   // Record Types
   public static final int RAW_ACC = 0x01;
   public static final int TIMESTAMP = 0x02;
   public static final int STEP_DATA = 0x03;
   public static final int SLEEP_DATA = 0x04;
   public static final int SUMMARY_REC = 0x05;
   public static final int MARKER_REC = 0x06;
   public static final int STATS_REC = 0x07;
   public static final int GMT = 0x08;
   public static final int INFO = 0x09;
   public static final int CAL_STEP_HIST = 0x0A;
   public static final int LOCATION_REC = 0x0B;
   public static final int STREAM_HDR = 0x0C;
   public static final int STREAM_END = 0x0D;
   public static final int SLEEP_METRIC = 0x0E;
   public static final int ENV_SENSORS_REC = 0x0F;
   public static final int HRM_REC = 0x10;

   // Activity types
   private static final int AT_NONE = 0x00;
   private static final int AT_WALK = 0x01;
   private static final int AT_RUN = 0x02;
   private static final int AT_NORDICWALK = 0x03;
   private static final int AT_TREADMILL = 0x04;
   private static final int AT_SWIMM = 0x05;
   private static final int AT_BICYCLE = 0x06;

   // The type of this record
   private final int TYPE;

   public long recordId;

   // The timestamp offset taken from the upper 10 bits of the header.
   public int offset;

   public int epochTime;

   public int gmtOffset;

   /**
    * @param bytes   the record packet
    * @param index   the position of the record header in {@code bytes}
    */
   public static Record createFromByteArray(byte[] bytes, int index) {
      return createFromByteArray(bytes, index, false);
   }

   // If skipLen is set the header is read little-endian, otherwise big-endian.
   public static Record createFromByteArray(byte[] bytes, int index, boolean skipLen) {
      int header = skipLen ? BinaryUtils.bytesToInt16(bytes, index) : BinaryUtils.bytesToInt16BE(bytes, index);
      // Upper 10 bits of the header are the timestamp offset (0..1023). For example, header 0x0143
      // gives offset 0x0143 >> 6 = 5.
      int offset = ((header & 0xffff) >> 6) & 0x3ff;                  // upper 10 bits of header (unsigned)
      // Low 6 bits are the type (0x0143 & 0x3f = 3, STEP_DATA). The payload starts right after the
      // 2-byte header.
      return createFromByteArray(bytes, index + 2, header & 0x3f, offset);
   }

   // Record factory method.
   public static Record createFromByteArray(byte[] b, int i, int type, int offset) {
      Log.i("SERVICE", "xxxxxx2 "+type);
      // Only the types listed below have a class. STREAM_HDR, STREAM_END, SLEEP_METRIC and any
      // value outside 1..0x10 throw UnsupportedOperationException.
      switch (type) {
         case RAW_ACC    : return new AccelerometerRecord(type, offset, b, i);
         case STEP_DATA  : return new StepRecord(type, offset, b, i);
         case SLEEP_DATA : return new SleepRecord(type, offset, b, i);
         case STATS_REC : return new StatsRecord(type, offset, b, i);
         case TIMESTAMP  : return new EpochRecord(type, offset, b, i);
         // INFO records are built through InfoRecord rather than directly.
         case INFO       : return InfoRecord.createFromByteArray(type, offset, b, i);
         case MARKER_REC : return new MarkerRecord(type, offset, b, i);
         case SUMMARY_REC: return new SummaryRecord(type, offset, b, i);
         case GMT        : return new GmtOffsetRecord(type, offset, b, i);
         case CAL_STEP_HIST : return new CalStepHistRecord(type, offset, b, i);
         case HRM_REC : return new HrmRecord(type, offset, b, i);
         case LOCATION_REC : return new LocationRecord2(type, offset, b, i);
         case ENV_SENSORS_REC : return new SensorRecord(type, offset, b, i);
         default:
            log.error("Illegal type: " + type);
            throw new UnsupportedOperationException("Record type = " + type);
      }
   }


   protected Record(int type) {
      this.TYPE = (type >= MIN_TYPE || type <= MAX_TYPE) ? type : -1;
   }

   protected Record(int type, int offset)     {
      this.TYPE = (type >= MIN_TYPE || type <= MAX_TYPE) ? type : -1;
      this.offset = offset;
   }

   public   int getType() {
      return TYPE;
   }

   // Returns a bitmask with the low TYPE bits set.
   public    int getBitMask() {
      // For example, TYPE 3 gives 0b111 = 7, and HRM_REC (16) gives 0xFFFF.
      return (1 << TYPE) - 1;
   }


   // Writes the contents of this record to {@code bytes} starting at {@code index}.  Returns the index immediately following the end of the data written to {@code bytes}.
   public int toByteArray(byte[] bytes, int index) {
      // Big-endian counterpart of createFromByteArray with skipLen false. The offset must fit in
      // 10 bits to come back unchanged when the header is parsed.
      BinaryUtils.int16ToBytesBE(bytes, index, TYPE | (offset << 6));
      return index + 2;
   }

   // Writes the header of this record little-endian, for records embedded in band data.
   public int toByteArrayEmbeddedForBand(byte[] bytes, int index) {
      // Little-endian counterpart of createFromByteArray with skipLen true.
      BinaryUtils.int16ToBytes(bytes, index, TYPE | (offset << 6));
      return index + 2;
   }

   public abstract int getSize();

   static public int sizeForType(int type)          {
      // Indexes sizesByType directly by type, so index 0 is never returned. For example, STEP_DATA
      // (3) gives 6.
      return (type < MIN_TYPE || type > MAX_TYPE) ? -1 : sizesByType[type];
   }

   /**
    * One entry per type value 0..MAX_TYPE, so this table must grow with MAX_TYPE.
    */
   private static final int[] sizesByType = {
         0, 12, 10, 6, 4, 16, 3, 8, 6, 18, 6, 7, 24, 0, 6, 7, 4
   };

   // Returns the filter bit for the given record type.
   static public int filterBitForABRecType(int recordType)           {
      // Type 1 maps to bit 0. For example, type 3 gives 0x4.
      return  (1<<(recordType-1));
   }

   static public  int getBitMask(int mask)  {
      // Same as the instance getBitMask but for any width. For example, 4 gives 0xF.
      return (1 << mask) - 1;
   }

   static public  int getMaxSize()  {
      return 18;
   }

}
