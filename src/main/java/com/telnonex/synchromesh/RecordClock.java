/*
 * Stamps a stream of decoded records with a running record id, an epoch time and a GMT offset.
 * setRecordIdAndClockAndGmt seeds all three before a stream. Each record passed to inflate then
 * gets the current id, clock plus its own offset as epochTime, and the current GMT offset, after
 * which the id advances by one. A timestamp record first replaces the base clock and id, and a GMT
 * record first replaces the offset, so both change the values stamped on themselves and on every
 * later record. getNextRecordId reports the id the next record will get.
 */
package com.telnonex.synchromesh;

import com.telnonex.logging.Logger2;
import com.telnonex.info.records.EpochRecord;
import com.telnonex.info.records.GmtOffsetRecord;
import com.telnonex.info.records.Record;

class RecordClock
    {
    private static final Logger2    logger  = Logger2.getLogger(RecordClock.class);
    
    private int                     clock;
    private long                    recordId;
    private int                     offsetFromGmtSecs;
    private final int[]             counts;
    private boolean                 seenFirstEpochRecord;

    public RecordClock()
        {
        this.counts = new int[16];
        // Ids start at 1 until setRecordIdAndClockAndGmt seeds them.
        this.recordId = 1;
        }
    
    public void setRecordIdAndClockAndGmt(long recordId, int clock, int offsetFromGmtSecs)
        {
        this.clock = clock;
        this.recordId = recordId;
        this.offsetFromGmtSecs = offsetFromGmtSecs;
        seenFirstEpochRecord = false;
        }
    
    /**
     * Example: with clock 1000 and id 7, a record at offset 30 gets epochTime 1030 and id 7. A
     * following timestamp record carrying 5000 and id 50, at offset 0, gets id 50 and epochTime
     * 5000, and the record after it gets id 51.
     */
    public void inflate(Record rec)
        {
        int type = rec.getType();
        int offset = rec.offset;
        if (type == Record.TIMESTAMP) // timestamp record
            {
            EpochRecord erec = (EpochRecord)rec;
            clock = erec.epochTimestamp;
            recordId = erec.recordId;
            seenFirstEpochRecord = true;
            }
        else if (type == Record.GMT) // GMT offset record
            {
            GmtOffsetRecord gor = (GmtOffsetRecord) rec;
            offsetFromGmtSecs = gor.offsetFromGmtSecs;
            }
        
        rec.recordId = recordId;
        rec.epochTime = clock + offset;
        rec.gmtOffset = offsetFromGmtSecs;
        
        recordId += 1;
        }
    
    public long getNextRecordId()
        {
        return (recordId);
        }

    /**
     * Maps a numeric record type to a display label; any number not listed falls back to
     * "ABRecord.???".
     */
    public static String recType(int type)
        {
        String r = "ABRecord.???";
        
        switch (type) 
            {
            case 3:
                r = "ABRecord.STEP_DATA";
                break;
                
            case 4:
                r = "ABRecord.SLEEP_DATA";
                break;
                
            case 6:
                r = "ABRecord.MARKER_REC";
                break;
                
            case 5:
                r = "ABRecord.SUMMARY_REC";
                break;
                
            case 2:
                r = "ABRecord.TIMESTAMP";
                break;
                
            case 1:
                r = "ABRecord.RAW_ACC";
                break;
                
            case 9:
                r = "ABRecord.INFO";
                break;
                
            case 11:
                r = "ABRecord.LOCATION_REC";
                break;
                
            case 15:
                r = "ABRecord.ENV_SENSORS_REC";
                break;
                
            case 7:
                r = "ABRecord.STATS_REC";
                break;
                
            case 8:
                r = "ABRecord.GMT";
                break;
            }
        
        return (r);
        }
    
    public void dumpCounts()
        {
        }

    }
