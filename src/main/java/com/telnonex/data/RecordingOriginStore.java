/*
 * Maintains a table that links a local recording's database id to a six-part identity: serial,
 * hardware platform, brand, model, FSUUID and unique recording id, plus a server device id.
 * Lookups run in both directions: by local id to rebuild a RecordingId, or by the six identity
 * columns to find the local id. add inserts a row and remove deletes the matching rows. Every
 * query passes its values as selection arguments rather than in the SQL text.
 */
package com.telnonex.data;

import android.content.ContentValues;
import android.database.Cursor;

public class RecordingOriginStore
{
    
    private static final String TABLE = "TServerRecordingOriginTable";
    
    /**
     * Every query goes through this store's db field.
     */
    private final ActivityStore activityStore;
    
    RecordingOriginStore(ActivityStore store)
    {
        activityStore = store;
    }
    
    /**
     * Selects the constant 1 for rows with this recording's dbid and reports true only when the
     * query result equals 1.
     */
    public boolean contains(Recording recording)
    {
        int count = activityStore.db.intForQuery(TABLE,
                "1",
                "_recordingId=?", // selection
                new String[] { String.valueOf(recording.dbid()) }); // selectionArgs
        return count == 1;
    }
    
    /**
     * Same check keyed on the six identity columns, with numeric values passed as decimal strings.
     */
    public boolean contains(RecordingId recordingId)
    {
        int count = activityStore.db.intForQuery(TABLE,
                "1",
                "szIdentifier=? AND nHwPlatform=? AND nBrandId=? AND nModelId=? AND nFSUUID=? AND nUniqueRecId=?", // selection
                new String[] { recordingId.genIdentity.serial,
                        String.valueOf(recordingId.genIdentity.hwPlatformId),
                        String.valueOf(recordingId.genIdentity.brandId),
                        String.valueOf(recordingId.genIdentity.modelId),
                        String.valueOf(recordingId.genIdentity.fsuuid),
                        String.valueOf(recordingId.uniqueRecId) }); // selectionArgs
        return count == 1;
    }
    
    /**
     * Returns null when no row has this dbid; if there are several, only the first is read. ci
     * walks the projection in order, so the column list and the constructor arguments must stay in
     * the same sequence. The last argument is the recording's own dbid, not a stored column.
     */
    public RecordingId recordingIdentityFor(Recording recording)
    {
        Cursor cur = null;
        RecordingId id = null;
        try
        {
            cur = activityStore.db.query(TABLE,
                    new String[] { "szIdentifier", "nHwPlatform", "nBrandId", "nModelId", "nFSUUID", "nUniqueRecId", "nServerDeviceId" },
                    "_recordingId=?",
                    new String[] { String.valueOf(recording.dbid()) });
            if ((cur != null) && (cur.moveToFirst()))
            {
                int ci = 0;
                id = new RecordingId(
                        new GeneratorIdentity(
                                cur.getString(ci++), // szIdentifier
                                cur.getInt(ci++), // nHwPlatform
                                cur.getInt(ci++), // nBrandId
                                cur.getInt(ci++), // nModelId
                                cur.getLong(ci++)), // nFSUUID
                        cur.getLong(ci++), // nUniqueRecId
                        cur.getLong(ci++), // nServerDeviceId
                        recording.dbid());
            }
        }
        finally 
        {
            // The cursor is closed in finally, so it is released even if reading a column throws.
            if (cur != null)
                cur.close();    
        }
        return id;
    }

    /**
     * Reverse lookup; returning a Long lets a missing row come back as null instead of a sentinel
     * number.
     */
    public Long recordingDbidFor(RecordingId id)
    {
        Cursor cur = null;
        Long rid = null;
        try
        {
            cur = activityStore.db.query(TABLE,
                    new String[] { "_recordingId" },
                    "szIdentifier=? AND nHwPlatform=? AND nBrandId=? AND nModelId=? AND nFSUUID=? AND nUniqueRecId=?",
                    new String[] { id.genIdentity.serial,
                            String.valueOf(id.genIdentity.hwPlatformId),
                            String.valueOf(id.genIdentity.brandId),
                            String.valueOf(id.genIdentity.modelId),
                            String.valueOf(id.genIdentity.fsuuid),
                            String.valueOf(id.uniqueRecId) });
            if ((cur != null) && (cur.moveToFirst()))
            {
                rid = cur.getLong(0); // _recordingId
            }
        }
        finally 
        {
            if (cur != null)
                cur.close();    
        }
        return rid;
    }

    /**
     * Writes all eight columns, including the local dbid and the server device id, and reports
     * success when insert returns a positive row id.
     */
    public boolean add(RecordingId recordingId)
    {
        ContentValues cv = new ContentValues();
        cv.put("szIdentifier", recordingId.genIdentity.serial);
        cv.put("nHwPlatform", recordingId.genIdentity.hwPlatformId);
        cv.put("nUniqueRecId", recordingId.uniqueRecId);
        cv.put("nBrandId", recordingId.genIdentity.brandId);
        cv.put("nModelId", recordingId.genIdentity.modelId);
        cv.put("nFSUUID", recordingId.genIdentity.fsuuid);
        cv.put("_recordingId", recordingId.recordingId);
        cv.put("nServerDeviceId", recordingId.serverDeviceId);

        return activityStore.db.insert(TABLE, cv) > 0;
    }

    /**
     * Deletes every row that matches the six identity columns, regardless of local dbid or server
     * device id, and returns true when at least one row was removed.
     */
    public boolean remove(RecordingId recordingId)
    {
        int n = activityStore.db.delete(TABLE,
                "szIdentifier=? AND nHwPlatform=? AND nBrandId=? AND nModelId=? AND nFSUUID=? AND nUniqueRecId=?",
                new String[] { recordingId.genIdentity.serial,
                        String.valueOf(recordingId.genIdentity.hwPlatformId),
                        String.valueOf(recordingId.genIdentity.brandId),
                        String.valueOf(recordingId.genIdentity.modelId),
                        String.valueOf(recordingId.genIdentity.fsuuid),
                        String.valueOf(recordingId.uniqueRecId) });
        return n > 0;
    }

}
