/*
 * Holds one recording row, mapping it between the TRecording table (joined with TLocation and
 * TBlob) and memory, with subclasses adding their own table through the abstract derived hooks.
 * Rows come in through the Cursor constructor, which reads the aliased columns that
 * static_initializer lists in s_cols. Rows go out as ContentValues from getBaseContentValues plus
 * the subclass values, matched by the id-based where strings and args. Start and end are each kept
 * as a GMT timestamp, a GMT offset in seconds and a band-local time equal to their sum, with
 * duration as end minus start. static_initializer must run before db_columns, db_join_map or
 * db_aggregates return anything but null.
 */
package com.telnonex.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class Recording
{
    /**
     * Tag for Log calls in this class, used when close rejects an end time that falls before the
     * start.
     */
    private final static String LOG_TAG =  "Recording";

    /**
     * Database row id, read from the _id_R alias. Zero means no row, and the Cursor constructor
     * stops early on it.
     */
    long id;
    long generatorId;
    private long locationId;
    private long blobId;
    private long heartRateStart;
    private long heartRateEnd;
    private long uniqueRecId;
    long timestampStart;
    int gmtOffsetStart;
    private long bandLocalTimestampStart;
    long timestampEnd;
    int gmtOffsetEnd;
    long bandLocalTimestampEnd;
    int duration; // duration in seconds
    private GeoLocation location;
    /**
     * Set to NOT_DELETED by the value constructors but to UNDEFINED by clear.
     */
    private DeleteState deleteState;
    private String name;
    private boolean redundantForTime;
    private HeartRateSlot heartSlotStart;
    private HeartRateSlot heartSlotEnd;
    /**
     * Zero means no auto-name number, and getBaseContentValues then writes SQL NULL for nAutoName.
     * setName resets it to zero.
     */
    private int autoName;
    private byte [] userData;
    /**
     * Bit set read and written through the FLAG_ constants below, stored in the nFlags column.
     */
    private int flags;

    public abstract boolean snapshot();

    private RecordingType recordingType;
    private RecordingState recordingState;

    /**
     * The six flags use bits 0 to 5, with FLAG_HIDDEN (0x08) taking bit 3. For example, flags 0x12
     * means user created (0x02) and manually created (0x10).
     */
    private static final int FLAG_USER_CHANGED_TIME  = (1<<0);
    private static final int FLAG_USER_CREATED        = (1<<1);
    private static final int FLAG_GEN_AUTO_STOPPED   = (1<<2);
    private static final int FLAG_MANUALLY_CREATED	   = (1<<4);
    /** recording that should appear hidden */
    static final int FLAG_HIDDEN = 0x08;
    /** recording that should appear hidden from server */
    private static final int FLAG_HIDE_FROM_SERVER = 1<<5;

    /**
     * Subclass values for its own table; the overload taking an id adds the _recordingId link
     * column.
     */
    abstract ContentValues getDerivedContentValues();
    abstract String getDerivedTableName();

    abstract boolean dbReleaseRecordingSlots(ActivityDatabase db);

    /**
     * Leaves every id, time and name at its Java default; only the type, state and delete state
     * are set. ok() stays false until a type is assigned.
     */
    Recording()
    {
        recordingType = RecordingType.UNDEFINED;
        recordingState = RecordingState.UNDEFINED;
        this.deleteState = DeleteState.NOT_DELETED;
    }

    /**
     * Derives band-local times and duration from the arguments. For example, start 1000 with
     * offset 3600 gives band-local start 4600, and end 1600 gives a duration of 600 seconds. The
     * id stays 0 until the row is stored.
     */
    Recording(long generatorId, long _uniqueRecId,
          GeoLocation location_,
          long    ts_time_start, int offsetGmtSecsStart,
          long   ts_time_end  , int offsetGmtSecsEnd)
    {
        this.generatorId        = generatorId;
        this.recordingType      = RecordingType.UNDEFINED;
        this.recordingState     = RecordingState.UNDEFINED;
        this.deleteState        = DeleteState.NOT_DELETED;
        this.uniqueRecId        = _uniqueRecId;

        this.timestampStart      = ts_time_start;
        this.gmtOffsetStart     = offsetGmtSecsStart;
        this.bandLocalTimestampStart = this.timestampStart + this.gmtOffsetStart;
        this.timestampEnd = ts_time_end;
        this.gmtOffsetEnd      = offsetGmtSecsEnd;
        this.bandLocalTimestampEnd   = this.timestampEnd   + this.gmtOffsetEnd;
        this.duration          = (int) (ts_time_end - ts_time_start);

        this.location = location_;
    }

    // Copy constructor
    public Recording(Recording in)
    {
        // Shares the same location, userData and heart slot objects with the source, because
        // assign copies references.
        this.assign(in);
    }

    /**
     * Load a DB instance from an SQL cursor with columns [same as s_cols]
     */
    Recording(Cursor c)
    {
        // Set first so that an early return below still leaves ok() false.
        recordingType = RecordingType.UNDEFINED;

        // Lookup values from the Cursor as per s_cols
        id                      = c.getLong(c.getColumnIndex("_id_R"));

        // A zero id means an empty row: every later field stays at its default, including
        // recordingState and deleteState, which stay null here.
        if (0 == id)
            return;
        setType(    c.getInt(   c.getColumnIndex("eType_R" )) );
        setState(  c.getInt(   c.getColumnIndex("eState_R" )) );
        generatorId       = c.getLong(  c.getColumnIndex("_generatorId_R"     ));
        locationId        = c.getLong(  c.getColumnIndex("_locationId_R"      ));
        blobId        = c.getLong(  c.getColumnIndex("_blobId_R"      ));
        heartRateStart      = c.getLong(  c.getColumnIndex("_heartRateStart_R"    ));
        heartRateEnd        = c.getLong(  c.getColumnIndex("_heartRateEnd_R"      ));
        // The alias must be spelled exactly as in s_cols ("nUnqiueRecId_R"), or getColumnIndex
        // will not find the column.
        uniqueRecId         = c.getLong(  c.getColumnIndex("nUnqiueRecId_R"     ));
        timestampStart      = c.getLong(  c.getColumnIndex("tTimeStart_R"      ));
        gmtOffsetStart      = c.getInt(  c.getColumnIndex("nOffsetFromGmtSecsStart_R"));
        bandLocalTimestampStart  = c.getLong(  c.getColumnIndex("tTimeBltStart_R"   ));
        timestampEnd = c.getLong(  c.getColumnIndex("tTimeEnd_R"       ));
        gmtOffsetEnd      = c.getInt(  c.getColumnIndex("nOffsetFromGmtSecsEnd_R"  ));
        bandLocalTimestampEnd    = c.getLong(  c.getColumnIndex("tTimeBltEnd_R"     ));
        duration 			= c.getInt( c.getColumnIndex("nDuration_R"));
        // The location is built from the joined TLocation columns; its fourth value is the
        // location timestamp alias tLoc_R.
        location                = new GeoLocation(
                c.getDouble( c.getColumnIndex("nLat_R" ) )
                ,
                c.getDouble( c.getColumnIndex("nLon_R" ) )
                ,
                c.getDouble( c.getColumnIndex("nAlt_R" ) )
                ,
                c.getInt( c.getColumnIndex("tLoc_R") )
        );

        deleteState		= DeleteState.fromValue(
                c.getInt( c.getColumnIndex("eDeleteState_R") )
        );
        name				= c.getString( c.getColumnIndex("szRecordingName_R") );
        redundantForTime= 0 != c.getInt( c.getColumnIndex("bRedundantForTime_R") );
        autoName = c.getInt( c.getColumnIndex("nAutoName_R" ) );
        userData        = c.getBlob(    c.getColumnIndex("blob_R"          ));
        this.flags = c.getInt(c.getColumnIndex("nFlags_R"));
    }

    // Enum getters and setters
    public boolean ok() { return recordingType != RecordingType.UNDEFINED; }

    /**
     * ok() depends only on this type being anything other than UNDEFINED.
     */
    public RecordingType getType() { return recordingType; }
    void setType(int type) { setType(RecordingType.fromValue(type)); }
    void setType(RecordingType type) { this.recordingType = type; }

    public RecordingState getState() { return recordingState;}
    void setState(int state) { setState(RecordingState.fromValue(state)); }
    public void setState(RecordingState state) { this.recordingState = state; }

    // Time and GMT offset
    public long getTimestampStart() { return timestampStart; }
    public long getBandLocalTimestampStart() { return bandLocalTimestampStart; }
    /**
     * Only assigns the field; it does not touch the GMT start or the offset, so callers must keep
     * the three consistent themselves.
     */
    void setBandLocalTimestampStart(long bandLocalTimestampStart) { this.bandLocalTimestampStart = bandLocalTimestampStart; }
    public int  utOffsetStart  () { return gmtOffsetStart;    }

    public long getTimestampEnd() { return timestampEnd; }

    /** Updates the end time of the recording to be the value of timestamp (GMT time).
     * calculates the duration field as well as the corresponding recording end
     * band local time.
     * @param timestamp the recording GMT end time
     */
    public void updateTimestampEndOfOpenRecording(long timestamp)
    {

        // Only unfinished recordings may have their end moved this way. A FINISHED one throws
        // AssertionError instead.
        if (recordingState == RecordingState.FINISHED)
            throw new AssertionError();
        timestampEnd = timestamp;
        // The end reuses the start offset, so an open recording spans a single UTC offset. For
        // example, start 1000 with offset 3600 and timestamp 1300 gives a band-local end of 4900
        // and a duration of 300.
        gmtOffsetEnd = gmtOffsetStart;
        bandLocalTimestampEnd = timestampEnd + gmtOffsetEnd;
        duration = (int)(timestampEnd - timestampStart);
    }

    /**
     * Unlike updateTimestampEndOfOpenRecording, this does not recompute bandLocalTimestampEnd or
     * duration. Callers pair it with setBandLocalTimestampEnd and setDuration.
     */
    void setTimestampEnd(long timestamp) { timestampEnd = timestamp; }
    public long getBandLocalTimestampEnd() { return bandLocalTimestampEnd; }
    void setBandLocalTimestampEnd(long bandLocalTimestampEnd) { this.bandLocalTimestampEnd = bandLocalTimestampEnd; }
    public int  utOffsetEnd    () { return gmtOffsetEnd;      }
    void setUtOffsetEnd(int offset) { gmtOffsetEnd = offset; }

    // Values directly settable via constructor
    public int  getDuration      () { return duration;       }
    void setDuration(int duration) { this.duration = duration; }
    public long getGeneratorId   () { return generatorId;    }
    public long getUniqueId      () { return uniqueRecId;    }
    public GeoLocation getLocation   () { return location;       }

    public DeleteState getDeleteState() { return deleteState; }

    public void setDeleteState(DeleteState deleteState) {
        this.deleteState = deleteState;
    }

    // Misc
    public String getName() { return name; }
    /**
     * Renaming clears the auto-name number, so the next save writes NULL for nAutoName.
     */
    public void setName(String name) { this.name = name; this.autoName = 0; }
    public boolean getRedundantForTime() { return redundantForTime; }
    public void setRedundantForTime() { redundantForTime = true; }
    public void clearRedundantForTime() { redundantForTime = false; }
    /**
     * These static lists stay null until static_initializer fills them.
     */
    private static ArrayList<String> s_cols            = null;
    private static HashMap<String, String>s_join            = null;
    private static ArrayList<String> s_aggregates      = null;

    public HeartRateSlot heartSlotStart() {
        // Looks up the slot by its stored id only when no usable slot is cached and the id is
        // nonzero.
        if ((heartSlotStart==null || !heartSlotStart.ok()) && heartRateStart != 0) {
            Slot slot = ActivityStore2.getInstance().slotStore().getSlotById(heartRateStart);
            // A slot of any other type is ignored, so the old cached value, which may be null or
            // not ok, is returned.
            if ((slot!=null)&&(slot.getType() == SlotType.HEART_RATE)) {
                heartSlotStart = (HeartRateSlot) slot;
            }
        }
        return heartSlotStart;
    }

    public HeartRateSlot heartSlotEnd() {
        // Same lazy lookup as heartSlotStart, keyed by the end heart-rate id.
        if ((heartSlotEnd==null || !heartSlotEnd.ok()) && heartRateEnd != 0) {
            Slot slot = ActivityStore2.getInstance().slotStore().getSlotById(heartRateEnd);
            if ((slot!=null)&&(slot.getType() == SlotType.HEART_RATE)) {
                heartSlotEnd = (HeartRateSlot) slot;
            }
        }
        return heartSlotEnd;
    }

    /**
     * Returns only the cached slot and never queries the slot store, so it can be null even when
     * the id is set.
     */
    public HeartRateSlot heartSlotStartNoQuery() {
        return this.heartSlotStart;
    }
    public HeartRateSlot heartSlotEndNoQuery() {
        return this.heartSlotEnd;
    }

    public HeartRateSlot heartSlot(boolean start) {
        return start ? heartSlotStart() : heartSlotEnd();
    }
    /**
     * Sets only the cached object, not the heartRateStart or heartRateEnd id that
     * getBaseContentValues writes; setHeartRateStartId or setHeartRateEndId sets those.
     */
    public void setHeartSlot(HeartRateSlot slot, boolean start) {
        if (start)
            heartSlotStart = slot;
        else
            heartSlotEnd = slot;
    }
    public byte [] getUserData() { return this.userData; }
    public void setUserData(byte [] userData) { this.userData = userData; }
    void setAutoNameNumber(int in) { this.autoName = in; }

    public SlotCursor slots() { return slots(ActivityStore2.getInstance()); }

    SlotCursor slots(ActivityStore2 store) {
        // Passes this recording's database id as the last argument, with the other arguments left
        // at null, zero or false.
        return store.slotStore().getSlots(null,
                0,
                0,
                false,
                false,
                0,
                0,
                this.dbid());
    }

    public long dbid() { return id; }


    /**
     * Reads just the type column of the current row without building a Recording.
     */
    public static RecordingType typeAtRow(Cursor c)
    {
        return RecordingType.fromValue( c.getInt( c.getColumnIndex( "eType_R" ) ) );
    }

    public void forceCloseSelf()
    {
        // Only in-progress, paused or auto-paused recordings change. The end time is left as it
        // is, unlike close.
        if (this.inProgress()) {
            // The placeholder name "In Progress" is blanked so a finished recording does not keep
            // it.
            if (name != null && name.equals("In Progress"))
                name = "";
            setState(RecordingState.FINISHED);
        }
    }

    /**
     * Unlike the constructors, this sets deleteState to UNDEFINED rather than NOT_DELETED.
     */
    public void clear() {
        id = 0;
        generatorId = 0;
        locationId = 0;
        blobId = 0;
        heartRateStart = 0;
        heartRateEnd = 0;
        recordingType = RecordingType.UNDEFINED;
        recordingState = RecordingState.UNDEFINED;
        uniqueRecId = 0;
        timestampStart = 0;
        gmtOffsetStart = 0;
        bandLocalTimestampStart = 0;
        timestampEnd = 0;
        gmtOffsetEnd = 0;
        bandLocalTimestampEnd = 0;
        duration = 0;
        location = null;
        deleteState = DeleteState.UNDEFINED;
        name = null;
        redundantForTime = false;
        heartSlotStart = null;
        heartSlotEnd = null;
        autoName = 0;
        userData = null;
        flags = 0;
    }

    boolean close(ActivityStore2 store, long timestamp, int gmtOffset) {
        // Requires a defined type, else throws AssertionError.
        if (!ok())
            throw new AssertionError();
        SlotCursor cursor = slots();
        // The end is pushed to at least the last slot's timestamp, so no slot falls after the
        // recording. For example, timestamp 500 with a last slot at 520 gives timestampEnd 521.
        if (cursor!=null && cursor.moveToLast())
            timestamp = Math.max(timestamp, cursor.slot().getTimestamp());
        this.timestampEnd = timestamp + 1;
        this.gmtOffsetEnd = gmtOffset;
        this.bandLocalTimestampEnd = timestampEnd + gmtOffsetEnd;
        // On failure the end fields have already been overwritten, but the state stays unfinished
        // and duration is not updated.
        if (timestampStart > timestampEnd) {
            Log.e(LOG_TAG, "!!! RECORDING START TIME BEFORE RECORDING END !!! TRASHING. (" +
                    bandLocalTimestampStart + " > " + bandLocalTimestampEnd + ")");
            return false;
        }
        // For example, start 400 and end 521 give a duration of 121 seconds before the state
        // becomes FINISHED.
        duration = (int) (timestampEnd - timestampStart);
        if (name != null) {
            if (name.equals("In Progress")) {
                name = "";
            }
        }
        setState(RecordingState.FINISHED);
        return true;
    }

    public Generator getGenerator() { return getGenerator(ActivityStore2.getInstance()); }

    public Generator getGenerator(ActivityStore2 store)
    {
        return store.genStore().getGeneratorById(this.getGeneratorId());
    }

    public boolean inProgress() {
        // The three states that count as open; close and updateTimestampEndOfOpenRecording act on
        // such recordings.
        return recordingState == RecordingState.IN_PROGRESS
                || recordingState == RecordingState.PAUSED
                || recordingState == RecordingState.AUTO_PAUSED;
    }


    public boolean getUserChangedTime() { return 0 != (this.flags & FLAG_USER_CHANGED_TIME); }
    public void setUserChangedTime() { this.flags |= FLAG_USER_CHANGED_TIME; }
    public boolean getUserCreated() { return 0 != (this.flags & FLAG_USER_CREATED); }
    void setUserCreated() { this.flags |= FLAG_USER_CREATED; }
    public boolean getManuallyCreated() { return 0 != (this.flags & FLAG_MANUALLY_CREATED); }
    public void setManuallyCreated() { this.flags |= FLAG_MANUALLY_CREATED; }
    /**
     * True if any of the three user-related bits is set. The generator auto-stop and hidden bits
     * do not count.
     */
    public boolean userTouched() {
        return getUserCreated() || getUserChangedTime() || getManuallyCreated(); }
    public boolean machineMade() { return !userTouched(); }
    public boolean genAutoStopped() { return 0 != (this.flags & FLAG_GEN_AUTO_STOPPED); }
    void setGenAutoStopped() { this.flags |= FLAG_GEN_AUTO_STOPPED; }
    public boolean hidden() { return 0 != (this.flags & FLAG_HIDDEN); }
    public void setHidden() { this.flags |= FLAG_HIDDEN; }
    public boolean hideFromServer() { return 0 != (this.flags & FLAG_HIDE_FROM_SERVER); }
    public void setHideFromServer() { this.flags |= FLAG_HIDE_FROM_SERVER; }

    // Modifiers
    public void setGeneratorId (long  g)        { generatorId = g;        }
    /**
     * Recomputes band-local start and duration. For example, t 2000 with offset 3600 and end 2600
     * gives band-local 5600 and duration 600.
     */
    public void setTimestampStart    (long  t)        { timestampStart = t;
        this.bandLocalTimestampStart = this.timestampStart + this.gmtOffsetStart;
        this.duration = (int) (this.timestampEnd - this.timestampStart); }
    /**
     * Only the band-local start changes; duration does not depend on the offset.
     */
    public void setUtOffsetStart  (int   offset)   { gmtOffsetStart = offset; this.bandLocalTimestampStart = this.timestampStart + this.gmtOffsetStart; }
    public void setUniqueId      (long  id)       { uniqueRecId = id; }
    public void setLocation(GeoLocation in)  { location = in; }

    /*
     * Generate ContentValues describing the current Recording object for a DB
     * insert or update.
     *
     * @return Returns a ContentValues containing the base recordings data
     * description.
     */
    ContentValues getBaseContentValues()
    {
        // Uses this object's own foreign keys for location, blob and both heart-rate slots.
        return getBaseContentValues(this.locationId, this.blobId,
                                    this.heartRateStart, this.heartRateEnd);
    }

    /*
     * Generate ContentValues describing the current Recording object for a
     * DB insert or update, but with externally-supplied foreign keys.
     *
     * @return Returns a ContentValues containing the base recordings data
     * description.
     */
    ContentValues getBaseContentValues(long locationId, long blobId,
                                              long heartRateStart, long heartRateEnd) {
        // Keys here are the real TRecording column names, not the _R aliases that the Cursor
        // constructor reads.
        ContentValues vals = new ContentValues();

        // Base Recording table values
        vals.put("_generatorId",                generatorId         );
        vals.put("_locationId",                 locationId          );
        vals.put("_blobId",                     blobId        );
        vals.put("_heartRateStart",             heartRateStart);
        vals.put("_heartRateEnd",               heartRateEnd  );
        // Zero is written as SQL NULL rather than 0.
        if (autoName == 0)
            vals.putNull("nAutoName");
        else
            vals.put("nAutoName", autoName);
        vals.put("nUniqueRecId",                uniqueRecId         );
        vals.put("tTimeStart",                  timestampStart             );
        vals.put("nOffsetFromGmtSecsStart",     gmtOffsetStart          );
        vals.put("tTimeBLTStart",               bandLocalTimestampStart          );
        vals.put("tTimeEnd",                    timestampEnd               );
        vals.put("nOffsetFromGmtSecsEnd",       gmtOffsetEnd            );
        vals.put("tTimeBLTEnd",                 bandLocalTimestampEnd            );
        vals.put("nDurationS",                  duration            );
        // Throws a NullPointerException if type, state or delete state is null, as after the
        // Cursor constructor reads a zero id.
        vals.put("eType",                       recordingType.value() );
        vals.put("eState",                      recordingState.value() );
        vals.put("eDeleteState",                deleteState.value() );
        vals.put("szRecordingName",             name                );
        vals.put("bRedundantForTime", redundantForTime ? 1 : 0);
        vals.put("nFlags", flags);

        return vals;
    }

// convention: database table names are capital 'T' followed by capital name.

    static void static_initializer()
    {
        // Each list entry renames a column with an _R suffix, so the Cursor constructor and
        // collect_totals can read joined columns without name clashes.
        s_cols = new ArrayList<>();
        s_join = new HashMap<>();

        // Columns
        s_cols.add("TRecording._id AS _id_R");
        s_cols.add("TRecording._generatorId AS _generatorId_R");
        s_cols.add("TRecording._locationId AS _locationId_R");
        s_cols.add("TRecording._blobId AS _blobId_R");
        s_cols.add("TRecording._heartRateStart AS _heartRateStart_R");
        s_cols.add("TRecording._heartRateEnd AS _heartRateEnd_R");
        s_cols.add("TRecording.nUniqueRecId AS nUnqiueRecId_R");
        s_cols.add("TRecording.tTimeStart AS tTimeStart_R");
        s_cols.add("TRecording.nOffsetFromGmtSecsStart AS nOffsetFromGmtSecsStart_R");
        s_cols.add("TRecording.tTimeBLTStart AS tTimeBltStart_R");
        s_cols.add("TRecording.tTimeEnd AS tTimeEnd_R");
        s_cols.add("TRecording.nOffsetFromGmtSecsEnd AS nOffsetFromGmtSecsEnd_R");
        s_cols.add("TRecording.tTimeBLTEnd AS tTimeBltEnd_R");
        s_cols.add("TRecording.nDurationS AS nDuration_R");
        s_cols.add("TRecording.eType AS eType_R");
        s_cols.add("TRecording.eState AS eState_R");
        s_cols.add("TRecording.eDeleteState AS eDeleteState_R");
        s_cols.add("TRecording.szRecordingName AS szRecordingName_R");
        s_cols.add("TRecording.bRedundantForTime AS bRedundantForTime_R");
        s_cols.add("TRecording.nAutoName AS nAutoName_R");
        s_cols.add("TRecording.nFlags AS nFlags_R");

        s_cols.add("TLocation.nLat AS nLat_R");
        s_cols.add("TLocation.nLon AS nLon_R");
        s_cols.add("TLocation.nAlt AS nAlt_R");
        s_cols.add("TLocation.tTimestamp AS tLoc_R");

        s_cols.add( "TBlob.blob AS blob_R" );

        // JOIN ON
        s_join.put("TLocation", "TRecording._locationId=TLocation._id");
        s_join.put("TBlob", "TRecording._blobId=TBlob._id");

        s_aggregates = new ArrayList<>();
        // These refer to the _R aliases, not the table columns, so they only resolve in a query
        // where those aliases are already defined.
        s_aggregates.add("count(_id_R) as count_R");
        s_aggregates.add("min(tTimeStart_R) as tmin_R");
        s_aggregates.add("max(tTimeEnd_R) as tmax_R");
        s_aggregates.add("max(nDuration_R) as tdur_R");
    }

    /**
     * Assign a different Recording object's internal values to our own.
     */
    void assign(Recording in)
    {
        // A field-by-field copy; location, userData and the heart slots end up as the same objects
        // in both instances.
        id                  = in.id;
        generatorId         = in.generatorId;
        locationId          = in.locationId;
        blobId              = in.blobId;
        heartRateStart      = in.heartRateStart;
        heartRateEnd        = in.heartRateEnd;
        recordingType       = in.recordingType;
        recordingState      = in.recordingState;
        uniqueRecId         = in.uniqueRecId;
        timestampStart              = in.timestampStart;
        gmtOffsetStart              = in.gmtOffsetStart;
        bandLocalTimestampStart          = in.bandLocalTimestampStart;
        timestampEnd                = in.timestampEnd;
        gmtOffsetEnd                = in.gmtOffsetEnd;
        bandLocalTimestampEnd            = in.bandLocalTimestampEnd;
        duration            = in.duration;

        location            = in.location;

        deleteState         = in.deleteState;

        name                = in.name;
        redundantForTime    = in.redundantForTime;

        heartSlotStart = in.heartSlotStart;
        heartSlotEnd = in.heartSlotEnd;
        autoName			= in.autoName;
        this.userData       = in.userData;
        this.flags = in.flags;
    }

    String[] getBaseWhereArgs()
    {
        // Pairs with getBaseWhereString ("_id=?") to target this row in TRecording.
        return new String[] { String.valueOf(this.id) };
    }

    final ContentValues getDerivedContentValues(long newRecordingId)
    {
        ContentValues vals = getDerivedContentValues();
        // Links the subclass row to its TRecording row by id. The caller passes the new id, since
        // this object's id may still be 0 before insert.
        vals.put("_recordingId", newRecordingId);
        return vals;
    }

    String getBaseTableName()
    {
        return "TRecording";
    }

    String getBaseWhereString()
    {
        return "_id=?";
    }

    String getDerivedWhereString()
    {
        return "_recordingId=?";
    }

    String[] getDerivedWhereArgs()
    {
        // Pairs with getDerivedWhereString ("_recordingId=?"), matching the subclass row by the
        // base id.
        return new String[] { String.valueOf(this.dbid()) };
    }

    void setHeartRateStartId(long id) { this.heartRateStart = id; }

    void setHeartRateEndId(long id) { this.heartRateEnd = id; }

    void setBlobId(long id) { this.blobId = id; }

    void setLocationId(long id) { this.locationId = id; }

    static ArrayList<String> db_columns() { return s_cols; }

    static HashMap<String, String> db_join_map() { return s_join; }

    static ArrayList<String> db_aggregates() { return s_aggregates; }

    static void collect_totals(Cursor c, AggregateTotals in, RecordingQuery helper)
    {
        // A null totals object throws AssertionError.
        if (null == in)
            throw new AssertionError();

        // Long totals
        in.count = c.getLong(c.getColumnIndex("count_R"));
        // The cursor row must carry the aliases defined in s_aggregates (count_R, tmin_R, tmax_R,
        // tdur_R).
        in.firstTimeStart = c.getLong(c.getColumnIndex("tmin_R"));
        in.lastTimeEnd = c.getLong(c.getColumnIndex("tmax_R"));
        in.longestDurationSecs = c.getLong(c.getColumnIndex("tdur_R"));

        // With no matching recordings the two offset queries are skipped and firstGmtOffset and
        // lastGmtOffset keep their old values.
        if (in.count != 0)
        {
            ActivityStore2 store = ActivityStore2.getInstance();
            ArrayList<String> cols = new ArrayList<>();

            // First GMT offset

            cols.add("TRecording.nOffsetFromGmtSecsStart");
            // The helper is changed here and keeps these columns and the suffix afterwards, so
            // callers reusing it must reset them.
            helper.setColumns(cols);

            // The earliest start is found by sorting start ascending and keeping one row.
            helper.setSuffixStr("ORDER BY TRecording.tTimeStart ASC LIMIT 1");
            // false forces the SQL to be rebuilt, since any cached text still holds the query
            // built before these changes.
            String SQL = helper.sql(false);

            in.firstGmtOffset = store.db().intForQuery(SQL);

            // Last GMT offset

            cols.clear();
            cols.add("TRecording.nOffsetFromGmtSecsEnd");
            helper.setColumns(cols);

            // The latest end is found by sorting end descending, so this offset belongs to the
            // recording that ends last.
            helper.setSuffixStr("ORDER BY TRecording.tTimeEnd DESC LIMIT 1");
            SQL = helper.sql(false);

            in.lastGmtOffset = store.db().intForQuery(SQL);
        }
    }
}
