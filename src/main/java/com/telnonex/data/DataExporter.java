/*
 * Builds the JSON export of activity data and tracks which stored items it consumed. The static
 * note methods run when data changes: unless JSON export is off, each records an exportable entry
 * in the ActivityStore, and for finished recordings and their slots it serialises the JSON at
 * once. export later walks those entries, section by section, into one JsonWriter object and stops
 * adding items once the batch limit is reached. It returns a DataExporter holding the stored items
 * it picked up. markAsHandled then passes them to deleteExportable, and finished reports whether
 * the pass picked up any stored item at all.
 */
package com.telnonex.data;

import android.util.JsonReader;
import android.util.JsonWriter;

import static com.telnonex.data.FullpowerDataImporter.ActTypeEnum;
import static com.telnonex.data.FullpowerDataImporter.DeleteStateEnum;
import static com.telnonex.data.FullpowerDataImporter.GenChannelTypeEnum;
import static com.telnonex.data.FullpowerDataImporter.GenDfuFlavorEnum;
import static com.telnonex.data.FullpowerDataImporter.GenTypeEnum;
import static com.telnonex.data.FullpowerDataImporter.HRSensorLocEnum;
import static com.telnonex.data.FullpowerDataImporter.HRSensorTypeEnum;
import static com.telnonex.data.FullpowerDataImporter.RecordingCalStateEnum;
import com.telnonex.data.FullpowerDataImporter.RecordingEntry;
import static com.telnonex.data.FullpowerDataImporter.RecordingStateEnum;
import static com.telnonex.data.FullpowerDataImporter.RecordingTypeEnum;
import static com.telnonex.data.FullpowerDataImporter.SleepMeasurementSiteEnum;
import static com.telnonex.data.FullpowerDataImporter.SleepMeasurementSiteEnumForGen;
import static com.telnonex.data.FullpowerDataImporter.SleepTypeEnum;
import static com.telnonex.data.FullpowerDataImporter.SlotTypeEnum;
import static com.telnonex.data.FullpowerDataImporter.TriStateEnum;
import com.telnonex.logging.Logger2;
import com.telnonex.core.threads.StoppableThread;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import static com.telnonex.data.FullpowerDataImporter.copyJsonValue;

/**
 * Each instance stands for one export pass. Its count of items, read through getRecordCount, is
 * shared by every section writer, so all sections draw from one limit.
 */
public class DataExporter {
    private static final Logger2 log = Logger2.getLogger(DataExporter.class);

    /**
     * Written as exportFormatVersion in the alohaMetaSection of every export.
     */
    public static final int FORMAT_VERSION = 1;

    /**
     * Stored items this pass has read from the exportables. The list includes items whose JSON was
     * skipped because their slot or user was not found, so markAsHandled passes those to
     * deleteExportable as well.
     */
    private final ArrayList<StoredItem> pendingExports = new ArrayList<>();
    /**
     * Milliseconds from System.currentTimeMillis at construction; export writes it in seconds as
     * exportTime.
     */
    private final long timestamp;
    private final ActivityStore activityStore;

    /**
     * Counts written entries that have no stored item behind them, which is only the generators.
     * They take up room in the batch limit, but markAsHandled never sees them and finished ignores
     * them.
     */
    private int extraCount = 0;

    /**
     * Package-private; export makes one per pass, so the timestamp taken here is that pass's
     * exportTime.
     */
    DataExporter(ActivityStore actStore)
    {
        timestamp = System.currentTimeMillis();
        activityStore = actStore;
    }

    /**
     * The number that every section loop compares with numRecord. For example, with 3 generators
     * written and 4 stored items collected, it is 3 + 4 = 7, and a limit of 10 leaves room for 3
     * more items.
     */
    public int getRecordCount()
    {
        return  pendingExports.size() + extraCount;
    }

    /**
     * Passes every collected stored item to deleteExportable, in collection order, and always
     * returns true. The generators counted in extraCount are not touched. It is meant to run once
     * the exported JSON has been used, because items handed over here were part of this pass's
     * output or were skipped by it.
     */
    public boolean markAsHandled()
    {
        for (StoredItem dui1 : pendingExports) {
            activityStore.deleteExportable(dui1);
        }
        return true;
    }
    /**
     * True when the pass collected no stored items. A caller that exports in batches can use it as
     * its stop test. Generators written in the pass do not make it false.
     */
    public boolean finished()
    {
        return pendingExports.isEmpty();
    }

    /**
     * Delegates to resetExportables on the ActivityStore2 singleton, the same store that every
     * note method writes to.
     */
    public static void resetExportables(ActivityStore actStore)
    {
        ActivityStore2.getInstance().resetExportables();
    }

    /**
     * The shared guard of every note method. When JSON export is disabled, they return true at
     * once, so a disabled exporter stores nothing and never reports a failure.
     */
    private static boolean notExporting(ActivityStore actStore) {
        return ! actStore.jsonExportEnabled();
    }

    /**
     * Queues a changed standalone slot by its dbid, with no JSON. export reads the slot back from
     * slotStore when it writes it. It returns false only when the slot's generator is not ok or
     * when the store call fails.
     */
    public static boolean noteModifiedSlot(Slot slot)
    {
        ActivityStore actStore = ActivityStore2.getInstance();
        if (notExporting(actStore)) return true;
        // validSlotType must accept exactly the types that DUTypeForSlot maps, because
        // DUTypeForSlot throws AssertionError for any other type. Checking here keeps that throw
        // out of reach on this path.
        if (! validSlotType(slot.getType())) {
// silently ignore "impossible" slots.
            return true;
        }
        Generator gen = actStore.genStore().getGeneratorById(slot.getGeneratorId());
        // An unusable generator makes the note fail before anything is stored, so the caller sees
        // false.
        if (!gen.ok()) {
            return false;
        }
        // Slots from a SERVER generator are not queued, and the call counts as a success.
        if (gen.type() == GeneratorType.SERVER) return true;
        // The parent key and JSON are both null. The slot's data is read fresh at export time, so
        // later edits to the slot are picked up without another note.
        return actStore.upsertExportable(DUTypeForSlot(slot.getType()), slot.dbid(), null, null);
    }

    /**
     * Serialises a finished recording and each of its slots into exportable entries. delete
     * decides whether the recording's own JSON is stored, and which parent key its slots get. It
     * returns false on a missing generator, a missing server identity, an unknown recording type,
     * a write error or a null slot cursor.
     */
    private static boolean noteModifiedRecording(Recording rec, boolean delete, boolean syncing) {
        ActivityStore actStore = ActivityStore2.getInstance();
        if (notExporting(actStore)) return true;

        // While syncing, and for any recording not yet FINISHED, nothing is stored and the call
        // succeeds. Only finished recordings are written out.
        if (syncing) return true;
        if (rec.getState() != RecordingState.FINISHED) return true;
        // A recording whose delete state is DELETE_NOTE_PEND is handled as a delete even when it
        // came in through noteModifiedRecording.
        if (rec.getDeleteState() == DeleteState.DELETE_NOTE_PEND) {
            delete = true;
        }
// context for identifying the generator
        Generator gen = rec.getGenerator();
        if (!gen.ok()) {
            return false;
        }
// context for identifying recording
        RecordingOriginStore macStore = new RecordingOriginStore(actStore);
        RecordingId recId;
        // Server recordings take their identity from RecordingOriginStore. Other generators build
        // it from the generator's identity tuple, the recording's unique id, 0L and its dbid.
        if(gen.type() == GeneratorType.SERVER) {
            recId = macStore.recordingIdentityFor(rec);
            if (recId == null) {
                log.error("all server recordings must be in there", new Exception());
                return false;  // this would be a logic error
            }
        } else {
            recId = new RecordingId(gen.identityTuple(), rec.getUniqueId(), 0L, rec.dbid());
        }
        // The two types are chosen as a pair: the recording JSON goes under recDuType, and its
        // slots go under slotDuType. exportRecordingSlotsOfType is later called with the same
        // pairs.
        StoredItemType recDuType;
        StoredItemType slotDuType;
        switch (rec.getType()) {
            case TIMED:
                slotDuType = StoredItemType.SlotRecordingTimed;
                recDuType = StoredItemType.RecordingTimedJson;
                break;
            case SLEEP:
            case NAP:
                slotDuType = StoredItemType.SlotRecordingSleep;
                recDuType = StoredItemType.RecordingSleepJson;
                break;
            // Any other recording type is logged and fails before anything is stored for it.
            default:
                log.error("invalid recording type", new Exception());
                return false;
        }

        // Only a non-delete stores the recording itself, as a JSON string keyed by its dbid with a
        // null parent key. A write error returns false before any slot is touched. On delete, only
        // the slots are stored.
        if(delete == false) {
            StringWriter outputStream = new StringWriter();
            try {
                JsonWriter jsonWriter = new JsonWriter(outputStream);
                asJsonObject(rec, recId, jsonWriter);
            } catch (IOException ex) {
                log.error("unexpected exception", ex);
                return false;
            }
            if (actStore.upsertExportable(recDuType, rec.dbid(), null, outputStream.toString()) == false) {
                return false;
            }
        }
        // When the cursor is null the call returns false. In the non-delete case, the recording
        // entry has already been stored by then.
        SlotCursor scursor = rec.slots((ActivityStore2) actStore);
        if (scursor == null) return false;
        try {
        // The parent key that links each slot entry to its recording. It is the recording's dbid
        // normally and "0" on delete. For example, recording dbid 57 gives "57", which is the key
        // exportRecordingSlotsOfType looks up when it pairs the slots with recording 57's stored
        // JSON.
        String pid = delete ? "0" : String.valueOf(rec.dbid());
        for (boolean ok = scursor.moveToFirst(); ok; ok = scursor.moveToNext()) {
            Slot slot = scursor.slot();
            // For server recordings, the slot object's unique id is set to 0 before serialising,
            // so each of these slots is exported with uniqueRecId 0.
            if (gen.type() == GeneratorType.SERVER) {
                slot.setUniqueId(0L);
            }
            StringWriter outputStream = new StringWriter();
            // Each slot entry is an object holding identity and slot. RecordingEntry parses back
            // exactly that shape in exportRecordingSlotsOfType.
            try {
                JsonWriter jsonWriter = new JsonWriter(outputStream);
                jsonWriter.beginObject();
                jsonWriter.name("identity");
                asJsonObject(recId, jsonWriter);
                if (slot instanceof RecordingSlot) {
                    jsonWriter.name("slot");
                    asJsonObject((RecordingSlot) slot, jsonWriter);
                } else if (slot instanceof SleepSlot) {
                    jsonWriter.name("slot");
                    asJsonObject((SleepSlot) slot, jsonWriter);
                } else {
                    log.error("unexpected recording slot type:"+slot);
                    jsonWriter.endObject();
                    continue;
                }
                jsonWriter.endObject();
            } catch (IOException ex) {
                log.error("unexpected exception", ex);
                return false;
            }
            // Stored under slotDuType, keyed by the slot's own dbid, with pid as the parent key
            // and the identity-plus-slot JSON as the payload.
            actStore.upsertExportable(slotDuType, slot.dbid(), pid, outputStream.toString());
        }
        } finally {
            // Closes the cursor on every exit, including the early return false after a write
            // error in the loop.
            scursor.close();
        }
        return true;
    }

    /**
     * Notes a changed recording together with all its slots. See the delete-state override in the
     * private overload.
     */
    public static boolean noteModifiedRecording(Recording rec, boolean syncing)
    {
        return noteModifiedRecording(rec, false, syncing);
    }

    /**
     * Notes a deleted recording. Only its slots are stored, each with parent key "0", so export
     * writes them with a null recording.
     */
    public static boolean noteDeletedRecording(Recording rec, boolean syncing)
    {
        return noteModifiedRecording(rec, true, syncing);
    }


    /**
     * Keyed by the generator's dbid under SomeGeneratorDeleted, with no parent key or JSON.
     * exportGeneratorSection only collects these entries; the generator list it writes comes
     * straight from the generator store.
     */
    public static boolean noteModifiedGenerator(Generator genIn)
    {
        ActivityStore actStore = ActivityStore2.getInstance();
        if (notExporting(actStore)) return true;

        return actStore.upsertExportable(StoredItemType.SomeGeneratorDeleted, genIn.dbid(), null, null);
    }

    /**
     * The battery, analytics, restart, stat and hardware-stat notes share one pattern. The entry
     * is keyed by dbId under its own type, and the parent key is the generator id as a decimal
     * string, for example gen 42 gives "42". export collects these items at the very end, into
     * pendingExports only.
     */
    public static boolean noteNewBatteryInfo(long dbId, long gen)
    {
        ActivityStore actStore = ActivityStore2.getInstance();
        if (notExporting(actStore)) return true;
        return actStore.upsertExportable(StoredItemType.GenBattery, dbId, String.valueOf(gen), null);
    }
    /**
     * Same pattern as noteNewBatteryInfo, with type GenAnalytics.
     */
    public static boolean noteNewAnalyticsInfo(long dbId, long gen)
    {
        ActivityStore actStore = ActivityStore2.getInstance();
        if (notExporting(actStore)) return true;
        return actStore.upsertExportable(StoredItemType.GenAnalytics, dbId, String.valueOf(gen), null);
    }
    /**
     * Same pattern as noteNewBatteryInfo, with type GenRestart.
     */
    public static boolean noteGeneratorRestart(long dbId, long gen)
    {
        ActivityStore actStore = ActivityStore2.getInstance();
        if (notExporting(actStore)) return true;
        return actStore.upsertExportable(StoredItemType.GenRestart, dbId, String.valueOf(gen), null);
    }
    /**
     * Same pattern as noteNewBatteryInfo, with type GenStat.
     */
    public static boolean noteStatRecord(long dbId, long gen)
    {
        ActivityStore actStore = ActivityStore2.getInstance();
        if (notExporting(actStore)) return true;
        return actStore.upsertExportable(StoredItemType.GenStat, dbId, String.valueOf(gen), null);
    }
    /**
     * Same pattern as noteNewBatteryInfo, with type GenStatHw.
     */
    public static boolean noteHardwareStats(long dbId, long gen)
    {
        ActivityStore actStore = ActivityStore2.getInstance();
        if (notExporting(actStore)) return true;
        return actStore.upsertExportable(StoredItemType.GenStatHw, dbId, String.valueOf(gen), null);
    }

    /**
     * Keyed by the log slot's dbid, with the slot's own generator id as the parent key, under
     * GenHardwareLog.
     */
    public static boolean noteLogSlot(LogSlot lslot)
    {
        ActivityStore actStore = ActivityStore2.getInstance();
        if (notExporting(actStore)) return true;
        return actStore.upsertExportable(StoredItemType.GenHardwareLog, lslot.dbid(), String.valueOf(lslot.getGeneratorId()), null);
    }

    public static boolean noteMarkerSlot(MarkerSlot mslot)
    {
        // Only BatteryEvents are currently exported.
        ActivityStore actStore = ActivityStore2.getInstance();
        if (notExporting(actStore)) return true;
        // Any other marker type returns true without storing, so non-critical markers count as
        // handled.
        if (mslot.markerType() != EventType.BATTERY_CRITICAL) return true;
        return actStore.upsertExportable(StoredItemType.GenMarkerBatteryCritical, mslot.dbid(),
                String.valueOf(mslot.getGeneratorId()), null);
    }

    public static boolean noteModifiedGlobalSettings()
    {
        ActivityStore actStore = ActivityStore2.getInstance();
        if (notExporting(actStore)) return true;
        // Every call uses the fixed id 1, so all global settings notes name the same key.
        return actStore.upsertExportable(StoredItemType.GlobalSettings, 1, null, null);
    }

    public static boolean noteModifiedUser(long dbid)
    {
        ActivityStore actStore = ActivityStore2.getInstance();
        if (notExporting(actStore)) return true;
        // Keyed by the user's dbid. exportUserSection looks the user up by this id when it writes
        // the user.
        return actStore.upsertExportable(StoredItemType.UserConfig, dbid, null, null);
    }

    /**
     * Returns true for exactly the five slot types that DUTypeForSlot maps; every other type gives
     * false.
     */
    private static boolean validSlotType(SlotType aSType)
    {
        switch (aSType) {
            case MONITOR:
            case RMR:
            case HEART_RATE:
            case WEIGHT:
            case RESPIRATION:
                return true;
            default:
                break;
        }
        return false;
    }
    /**
     * Maps each accepted slot type to its exportable item type. Callers must filter with
     * validSlotType first, since any other type ends in AssertionError.
     */
    private static StoredItemType DUTypeForSlot(SlotType aSType)
    {
        switch (aSType) {
            case MONITOR:
                return StoredItemType.SlotMon;
            case RMR:
                return StoredItemType.SlotRMR;
            case HEART_RATE:
                return StoredItemType.SlotUserHeart;
            case WEIGHT:
                return StoredItemType.SlotUserWeight;
            case RESPIRATION:
                return StoredItemType.SlotRespiration;
            default:
                break;
        }
        throw new AssertionError();
    }

    /**
     * Maps a recording type to the item type of its slots, the same mapping noteModifiedRecording
     * uses for slotDuType. Any other type throws AssertionError.
     */
    private static StoredItemType DUTypeForRecording(RecordingType recType)
    {
        switch (recType) {
            case TIMED:
                return StoredItemType.SlotRecordingTimed;
            case SLEEP:
            case NAP:
                return StoredItemType.SlotRecordingSleep;
            default:
                break;
        }
        throw new AssertionError();
    }

    public static int exportDataCount(ActivityStore activityStore)
    {
        // Asks the store for its count of pending exportables.
        return activityStore.exportDataCount();
    }

    public static boolean exportDataAvailable(ActivityStore activityStore)
    {
        // True when at least one exportable is pending.
        return exportDataCount(activityStore) > 0;
    }

    /**
     * Writes one complete export object and returns the pass object whose pendingExports lists
     * every stored item consumed. numRecord caps getRecordCount across all sections. Each loop
     * stops before taking another item once the count reaches the cap, apart from the slots of a
     * recording already started. IOException from the writer propagates with the JSON left
     * unfinished.
     */
    public static DataExporter export(ActivityStore activityStore, JsonWriter jsonWriter, int numRecord) throws IOException, InterruptedException {
        // Created first, so that its timestamp, extraCount and pendingExports are shared by every
        // section below.
        DataExporter exportObj = new DataExporter(activityStore);
        jsonWriter.beginObject();
        jsonWriter.name("alohaMetaSection");  // Meta data
        jsonWriter.beginObject();

        jsonWriter.name("exportFormatVersion");
        jsonWriter.value(FORMAT_VERSION);
        jsonWriter.name("exportTime");
        // Milliseconds are turned into whole seconds by integer division; for example, 12,345 ms
        // is written as 12.
        jsonWriter.value((exportObj.timestamp)/1000);
        jsonWriter.name("libraryVersion");
        jsonWriter.value(0);
        jsonWriter.name("schemaVersion");
        // schemaVersion comes from the store, while exportFormatVersion is this class's
        // FORMAT_VERSION; the two are separate numbers.
        jsonWriter.value(activityStore.getVersion());
        jsonWriter.endObject();

        // Between sections, StoppableThread.checkCurrentThread is called on the current thread;
        // export declares InterruptedException alongside IOException.
        StoppableThread.checkCurrentThread();
        jsonWriter.name("generatorSection"); // Generators
        // The sections run in a fixed order: generators, recordings, slots, users. Each one adds
        // to exportObj's count, so later sections get only what earlier ones left. With numRecord
        // 0, every section is written with empty arrays and itemCount 0, and nothing is collected.
        exportGeneratorSection(activityStore, jsonWriter, numRecord, exportObj);
        StoppableThread.checkCurrentThread();
        jsonWriter.name("recordingSection"); // Recording JSON
        exportRecordingSection(activityStore, jsonWriter, numRecord, exportObj);
        StoppableThread.checkCurrentThread();
        jsonWriter.name("slotSection");  // Slots
        exportSlotSection(activityStore, jsonWriter, numRecord, exportObj);
        StoppableThread.checkCurrentThread();
        jsonWriter.name("userSection");  // UserConfig
        exportUserSection(activityStore, jsonWriter, numRecord, exportObj);
        StoppableThread.checkCurrentThread();
        // Closes the top-level object. The items gathered after this point appear in
        // pendingExports but have no JSON in this export.
        jsonWriter.endObject();

        // Generator-level items such as battery, restart and marker entries are only collected
        // here, within the same limit. markAsHandled will pass them to deleteExportable even
        // though their data is not written.
        ItemCursor scursor = activityStore.getExportables(StoredItemType.GenBattery, StoredItemType.GenAnalytics,
                StoredItemType.GenRestart, StoredItemType.GenStat, StoredItemType.GenStatHw, StoredItemType.GenHardwareLog,
                StoredItemType.GenMarkerBatteryCritical, StoredItemType.ExportedDataOut);
        try {
            for (boolean ok = scursor.moveToFirst(); ok && exportObj.getRecordCount() < numRecord; ok = scursor.moveToNext()) {
                StoredItem dui = scursor.readItem();
                exportObj.pendingExports.add(dui);
            }
        } finally {
            scursor.close();
        }
        return exportObj;
     }

    /**
     * Writes every generator as an object under generators, with itemCount, and then collects the
     * SomeGeneratorDeleted exportables. Generators are read from the generator store, not from
     * exportables, so each is counted in extraCount rather than pendingExports.
     */
    private static void exportGeneratorSection(ActivityStore actStore, JsonWriter jsonWriter, int numRecord, DataExporter anExportObj) throws IOException {
        int count = 0;
        jsonWriter.beginObject();
        jsonWriter.name("generators");  // Generators
        jsonWriter.beginArray();
        // ValidityFilter.ALL takes every generator, whether or not it was ever noted, so each pass
        // writes the generator list again as long as room remains.
        GeneratorCursor gc = actStore.genStore().getGenerators(null, null, 0L, null, ValidityFilter.ALL);
        try {
            if (gc.moveToFirst()) {
                do {
                    // The limit is checked before the next generator is read. A full batch ends
                    // the list early, and the loop's do-while form still needs moveToFirst to
                    // succeed first.
                    if (anExportObj.getRecordCount() >= numRecord) break;
                    Generator gen = gc.generator();
                    asJsonObject(gen, jsonWriter);
                    // extraCount feeds getRecordCount, and count is only this section's itemCount;
                    // the two grow together here.
                    anExportObj.extraCount++;
                    count++;
                } while (gc.moveToNext());
            }
        } finally {
            gc.close();
        }
        jsonWriter.endArray();
        jsonWriter.name("itemCount");
        jsonWriter.value(count);
        log.info("exportGeneratorSection:itemCount=" + count + ",export.recordCount=" + anExportObj.getRecordCount());
        jsonWriter.endObject();
        // These entries are collected after the generators object is closed, so they add nothing
        // to the JSON but still use up the limit.
        ItemCursor scursor = actStore.getExportables(StoredItemType.SomeGeneratorDeleted);
        try {
            for (boolean ok = scursor.moveToFirst(); ok && anExportObj.getRecordCount() < numRecord; ok = scursor.moveToNext()) {
                StoredItem dui = scursor.readItem();
                anExportObj.pendingExports.add(dui);
            }
        } finally {
            scursor.close();
        }
    }
    /**
     * Sleep recordings are written before timed ones, so the sleep entries use the shared limit
     * first.
     */
    private static void exportRecordingSection(ActivityStore actStore, JsonWriter jsonWriter, int numRecord, DataExporter anExportObj) throws IOException {
        StoredItemType sleepJsonType = StoredItemType.RecordingSleepJson;
        StoredItemType sleepSlotType = StoredItemType.SlotRecordingSleep;
        jsonWriter.beginObject();
        jsonWriter.name("sleepRecordings");                 // Sleep Recordings
        exportRecordingSlotsOfType(sleepJsonType, sleepSlotType, "sleepRecordingSlotArray", actStore, jsonWriter, numRecord, anExportObj);
        jsonWriter.name("timedRecordings");                 // Timed Recordings
        StoredItemType timedJsonType = StoredItemType.RecordingTimedJson;
        StoredItemType timedSlotType = StoredItemType.SlotRecordingTimed;
        exportRecordingSlotsOfType(timedJsonType, timedSlotType, "timedRecordingSlotArray", actStore, jsonWriter, numRecord, anExportObj);
        jsonWriter.endObject();
    }

    /**
     * Writes the slot entries of one recording kind, reading back the JSON stored by
     * noteModifiedRecording. duType is the recording JSON type, and srcTType is the matching slot
     * type. The first pass takes slots with parent key "0", which come from deleted recordings,
     * and gives them a null recording. The second pass walks the recording entries and attaches
     * each one's stored JSON to every slot whose parent key equals that recording's id.
     */
    private static void exportRecordingSlotsOfType(StoredItemType duType, StoredItemType srcTType, String arrayName, ActivityStore actStore, JsonWriter jsonWriter, int numRecord, DataExporter anExportObj) throws IOException {
        int count = 0;
        jsonWriter.beginObject();
        jsonWriter.name(arrayName);
        jsonWriter.beginArray();

        // Slots stored with parent key "0" are those of deleted recordings; no recording entry
        // exists for them.
        ItemCursor scursor0 = actStore.getItemExportables(srcTType, "0");
        try {
            boolean ok = scursor0.moveToFirst();
            for (; ok && anExportObj.getRecordCount() < numRecord; ok = scursor0.moveToNext()) {
                StoredItem dui0 = scursor0.readItem();
                anExportObj.pendingExports.add(dui0);
                JsonReader jsonReader = new JsonReader(new StringReader(dui0.json));
                // RecordingEntry parses the stored identity-plus-slot JSON back into objects, so
                // they can be rewritten into this export.
                RecordingEntry tmp = new RecordingEntry(duType, jsonReader);
                jsonWriter.beginObject();
                jsonWriter.name("identity"); // Recording Identity
                asJsonObject(tmp.identity, jsonWriter);
                // duType picks the cast: timed entries hold a RecordingSlot, and sleep entries
                // hold a SleepSlot. Any other type throws AssertionError with the writer
                // mid-object.
                switch (duType) {
                    case RecordingTimedJson:
                        jsonWriter.name("slot");
                        asJsonObject((RecordingSlot) tmp.slot, jsonWriter);
                        break;
                    case RecordingSleepJson:
                        jsonWriter.name("slot");
                        asJsonObject((SleepSlot) tmp.slot, jsonWriter);
                        break;
                    default:
                        throw new AssertionError();
                }
                // The recording is written as JSON null, since a deleted recording has no stored
                // JSON.
                jsonWriter.name("recording");
                jsonWriter.nullValue();
                jsonWriter.endObject();
                count++;
            }
        } finally {
            scursor0.close();
        }

        // The second pass starts from the recording entries, and the limit is checked only before
        // each recording.
        ItemCursor scursor1 = actStore.getExportables(duType);
        try {
            boolean ok = scursor1.moveToFirst();
            for (; ok && anExportObj.getRecordCount() < numRecord; ok = scursor1.moveToNext()) {
                StoredItem dui1 = scursor1.readItem();
                anExportObj.pendingExports.add(dui1);
                // The recording's id, as a decimal string, is the parent key its slots were stored
                // under.
                ItemCursor scursor2 = actStore.getItemExportables(srcTType, String.valueOf(dui1.id));
                try {
                    boolean jok = scursor2.moveToFirst();
                    // This inner loop has no limit check, so all slots of a started recording are
                    // taken together. For example, a recording with 3 slots adds 4 items to
                    // pendingExports and 3 entries to the array. A recording with no stored slots
                    // is collected but writes nothing.
                    for (; jok; jok = scursor2.moveToNext()) {
                        StoredItem dui2 = scursor2.readItem();
                        anExportObj.pendingExports.add(dui2);
                        JsonReader jsonReader = new JsonReader(new StringReader(dui2.json));
                        RecordingEntry tmp = new RecordingEntry(duType, jsonReader);
                        jsonWriter.beginObject();
                        jsonWriter.name("identity"); // Recording Identity
                        asJsonObject(tmp.identity, jsonWriter);
                        switch (duType) {
                            case RecordingTimedJson:
                                jsonWriter.name("slot");
                                asJsonObject((RecordingSlot) tmp.slot, jsonWriter);
                                break;
                            case RecordingSleepJson:
                                jsonWriter.name("slot");
                                asJsonObject((SleepSlot) tmp.slot, jsonWriter);
                                break;
                            default:
                                throw new AssertionError();
                        }
                        jsonWriter.name("recording");
                        // A fresh reader over the stored recording JSON is made for each slot, so
                        // the whole recording object is repeated inside every one of its slot
                        // entries.
                        copyJsonValue(new JsonReader(new StringReader(dui1.json)), jsonWriter);
                        jsonWriter.endObject();
                        count++;
                    }
                } finally {
                    scursor2.close();
                }
            }
        } finally {
           scursor1.close();
        }
        jsonWriter.endArray();
        jsonWriter.name("itemCount");
        jsonWriter.value(count);
        jsonWriter.endObject();

    }

    /**
     * Writes only the flags that are set, as a string array, in fixed order. A recording with no
     * flags set gives [].
     */
    private static void exportRecordingFlags(Recording rec, JsonWriter jsonWriter) throws IOException
    {
        jsonWriter.beginArray();
        if (rec.getUserChangedTime()) {
            jsonWriter.value("userChangedTime");
        }
        if (rec.getUserCreated()) {
            // getUserCreated is written under the label UserRecovered.
            jsonWriter.value("UserRecovered");
        }
        if (rec.genAutoStopped()) {
            jsonWriter.value("GenAutoStopped");
        }
        if (rec.hidden()) {
            jsonWriter.value("Hidden");
        }
        if (rec.getManuallyCreated()) {
            jsonWriter.value("ManuallyCreated");
        }
        if (rec.hideFromServer()) {
            jsonWriter.value("HideFromServer");
        }
        jsonWriter.endArray();
    }

    /**
     * Writes four slot kinds in this order: monitor, RMR, heart rate and weight. Each is an object
     * holding a label header, positional data rows and an itemCount, with all four sharing the
     * pass limit.
     */
    private static void exportSlotSection(ActivityStore actStore, JsonWriter jsonWriter, int numRecord, DataExporter anExportObj) throws IOException {
        jsonWriter.beginObject();
        jsonWriter.name("monitorSlots"); // DailyAct Slots
        exportMonitorSlots(actStore, jsonWriter, numRecord, anExportObj);
        jsonWriter.name("rmrSlots"); // RMR Slots
        exportRMRSlots(actStore, jsonWriter, numRecord, anExportObj);
        jsonWriter.name("userHeartRateSlots"); // Heart Rate Slots
        exportUserHeartRateSlots(actStore, jsonWriter, numRecord, anExportObj);
        jsonWriter.name("userWeightSlots"); // Weight Slots
        exportUserWeightSlots(actStore, jsonWriter, numRecord, anExportObj);
        jsonWriter.endObject();
    }

    /**
     * Writes monitor slots as rows whose column order is given by
     * slotActivityJsonArrayFieldLabels.
     */
    private static void exportMonitorSlots(ActivityStore actStore, JsonWriter jsonWriter, int numRecord, DataExporter anExportObj) throws IOException {
        int count = 0;
        jsonWriter.beginObject();
        jsonWriter.name("slotArrayFields");
        slotActivityJsonArrayFieldLabels(jsonWriter);
        jsonWriter.name("slotDataArray");
        jsonWriter.beginArray();
        ItemCursor scursor = actStore.getExportables(StoredItemType.SlotMon);

        try {
            boolean ok = scursor.moveToFirst();
            for (; ok && anExportObj.getRecordCount() < numRecord; ok = scursor.moveToNext()) {
                StoredItem dui = scursor.readItem();
                // The item is collected before the slot is checked. A missing or wrongly typed
                // slot is still passed to deleteExportable later, but it is neither written nor
                // counted. For example, 5 items with one missing slot give itemCount 4 and 5
                // pending items.
                anExportObj.pendingExports.add(dui);
                Slot gslot = actStore.slotStore().getSlotById(dui.id);
                if(gslot == null || (gslot instanceof ActivitySlot) == false) continue;
                count++;
                // Writes one fifteen-cell row for this slot.
                asJsonObject((ActivitySlot)actStore.slotStore().getSlotById(dui.id), jsonWriter);
            }
        } finally {
            scursor.close();
        }
        jsonWriter.endArray();
        jsonWriter.name("itemCount");
        jsonWriter.value(count);
        log.info("exportMonitorSlots:itemCount=" + count + ",export.recordCount=" + anExportObj.getRecordCount());
        jsonWriter.endObject();

    }
    /**
     * Same pattern as exportMonitorSlots, for RmrSlot rows under the RMR header.
     */
    private static void exportRMRSlots(ActivityStore actStore, JsonWriter jsonWriter, int numRecord, DataExporter anExportObj) throws IOException {
        int count = 0;
        jsonWriter.beginObject();
        jsonWriter.name("slotArrayFields");
        slotRMRJsonArrayFieldLabels(jsonWriter);
        jsonWriter.name("slotDataArray");
        jsonWriter.beginArray();
        ItemCursor scursor = actStore.getExportables(StoredItemType.SlotRMR);

        try {
            boolean ok = scursor.moveToFirst();
            for (; ok && anExportObj.getRecordCount() < numRecord; ok = scursor.moveToNext()) {
                StoredItem dui = scursor.readItem();
                anExportObj.pendingExports.add(dui);
                Slot gslot = actStore.slotStore().getSlotById(dui.id);
                if(gslot == null || (gslot instanceof RmrSlot) == false) continue;
                count++;
                asJsonObject((RmrSlot)actStore.slotStore().getSlotById(dui.id), jsonWriter);
            }
        } finally {
            scursor.close();
        }
        jsonWriter.endArray();
        jsonWriter.name("itemCount");
        jsonWriter.value(count);
        log.info("exportRMRSlots:itemCount=" + count + ",export.recordCount=" + anExportObj.getRecordCount());
        jsonWriter.endObject();

    }
    /**
     * Same pattern as exportMonitorSlots, for HeartRateSlot rows under the heart header.
     */
    private static void exportUserHeartRateSlots(ActivityStore actStore, JsonWriter jsonWriter, int numRecord, DataExporter anExportObj) throws IOException {
        int count = 0;
        jsonWriter.beginObject();
        jsonWriter.name("slotArrayFields");
        slotHeartJsonArrayFieldLabels(jsonWriter);
        jsonWriter.name("slotDataArray");
        jsonWriter.beginArray();
        ItemCursor scursor = actStore.getExportables(StoredItemType.SlotUserHeart);

        try {
            boolean ok = scursor.moveToFirst();
            for (; ok && anExportObj.getRecordCount() < numRecord; ok = scursor.moveToNext()) {
                StoredItem dui = scursor.readItem();
                anExportObj.pendingExports.add(dui);
                Slot gslot = actStore.slotStore().getSlotById(dui.id);
                if(gslot == null || (gslot instanceof HeartRateSlot) == false) continue;
                count++;
                asJsonObject((HeartRateSlot) gslot, jsonWriter);
            }
        } finally {
            scursor.close();
        }
        jsonWriter.endArray();
        jsonWriter.name("itemCount");
        jsonWriter.value(count);
        log.info("exportUserHeartRateSlots:itemCount=" + count + ",export.recordCount=" + anExportObj.getRecordCount());
        jsonWriter.endObject();

    }
    /**
     * Same pattern as exportMonitorSlots, for WeightSlot rows under the weight header.
     */
    private static void exportUserWeightSlots(ActivityStore actStore, JsonWriter jsonWriter, int numRecord, DataExporter anExportObj) throws IOException {
        int count = 0;
        jsonWriter.beginObject();
        jsonWriter.name("slotArrayFields");
        slotWeightJsonArrayFieldLabels(jsonWriter);
        jsonWriter.name("slotDataArray");
        jsonWriter.beginArray();
        ItemCursor scursor = actStore.getExportables(StoredItemType.SlotUserWeight);

        try {
            boolean ok = scursor.moveToFirst();
            for (; ok && anExportObj.getRecordCount() < numRecord; ok = scursor.moveToNext()) {
                StoredItem dui = scursor.readItem();
                anExportObj.pendingExports.add(dui);
                Slot gslot = actStore.slotStore().getSlotById(dui.id);
                if(gslot == null || (gslot instanceof WeightSlot) == false) continue;
                count++;
                asJsonObject((WeightSlot) actStore.slotStore().getSlotById(dui.id), jsonWriter);
            }
        } finally {
            scursor.close();
        }
        jsonWriter.endArray();
        jsonWriter.name("itemCount");
        jsonWriter.value(count);
        log.info("exportUserWeightSlots:itemCount=" + count + ",export.recordCount=" + anExportObj.getRecordCount());
        jsonWriter.endObject();

    }

    // UserConfig
    private static void exportUserSection(ActivityStore actStore, JsonWriter jsonWriter, int numRecord, DataExporter anExportObj) throws IOException {

        // Counts only users that were found and written. Items whose user is missing are still
        // collected into pendingExports.
        int count = 0;
        jsonWriter.beginObject();
        jsonWriter.name("userConfigs");
        jsonWriter.beginArray();
        ItemCursor scursor = actStore.getExportables(StoredItemType.UserConfig);
        try {
            boolean ok = scursor.moveToFirst();
            for (; ok && anExportObj.getRecordCount() < numRecord; ok = scursor.moveToNext()) {
                StoredItem dui = scursor.readItem();
                anExportObj.pendingExports.add(dui);
                // The item's id is the user dbid stored by noteModifiedUser; a null result skips
                // the user.
                User user = actStore.userStore().getUserById(dui.id);
                if(user != null) {
                    asJsonObject(user, actStore, jsonWriter);
                    count++;
                }
            }
        } finally {
            scursor.close();
        }
        jsonWriter.endArray();
        jsonWriter.name("itemCount");
        jsonWriter.value(count);
        log.info("exportUserSection:itemCount=" + count + ",export.recordCount=" + anExportObj.getRecordCount());
        jsonWriter.endObject();

    }

    /**
     * Writes one generator as a keyed object. Null name, BLE UUID and MAC strings are written as
     * empty strings, and a missing or invalid location is written as null.
     */
    private static void asJsonObject(Generator gen, JsonWriter jsonWriter) throws IOException {
        jsonWriter.beginObject();
        jsonWriter.name("id");
        jsonWriter.value(gen.dbid());
        jsonWriter.name("userId");
        jsonWriter.value(gen.userId());
        jsonWriter.name("batteryLevel");
        jsonWriter.beginObject();
        jsonWriter.name("hostGmtOffset");
        // The battery level is nested under its own object, with hostGmtOffset, percent and time.
        jsonWriter.value(gen.batteryLevel().hostUtOffset);
        jsonWriter.name("percent");
        jsonWriter.value(gen.batteryLevel().batteryPercent);
        jsonWriter.name("time");
        jsonWriter.value(gen.batteryLevel().timestamp);
        jsonWriter.endObject();
        jsonWriter.name("channel");
        jsonWriter.value(GenChannelTypeEnum.getString(gen.syncChannelType()));
        jsonWriter.name("createTime");
        jsonWriter.value(gen.createTime());
        jsonWriter.name("deleteTime");
        // deleteTime is always 0, and envSensorFlags and sensorFlags are always written as empty
        // arrays.
        jsonWriter.value(0);
        jsonWriter.name("dfuFlavor");
        jsonWriter.value(GenDfuFlavorEnum.getString(gen.dfuFlavor()));
        jsonWriter.name("envSensorFlags");
        jsonWriter.beginArray();
        jsonWriter.endArray();
        jsonWriter.name("firmwareVersion");
        jsonWriter.value(gen.firmwareVersion());
        // Only the flags that are set appear, in the order vibe, hide, del, nosync; with none set
        // the array is [].
        jsonWriter.name("flags");
        jsonWriter.beginArray();
        boolean jobflag = gen.vibrateOnLoss();
        if (jobflag) {
            jsonWriter.value("vibe");
        }
        jobflag = gen.hideFromUser();
        if (jobflag) {
            jsonWriter.value("hide");
        }
        jobflag = gen.deleteAfterReset();
        if (jobflag) {
            jsonWriter.value("del");
        }
        jobflag = gen.syncDisabled();
        if (jobflag) {
            jsonWriter.value("nosync");
        }
        jsonWriter.endArray();
        jsonWriter.name("hwPlatformId");
        jsonWriter.value(gen.hwPlatformId());
        jsonWriter.name("invalid");
        jsonWriter.value(gen.invalid());
        jsonWriter.name("lastRecordId");
        jsonWriter.value(gen.lastRecordId());
        jsonWriter.name("lastRecordIdSeenByFcs");
        jsonWriter.value(gen.lastRecordId());
        jsonWriter.name("lastSyncHostGmtOfs");
        jsonWriter.value(gen.syncTimeRange().hostGmtOffsetLastSync);
        jsonWriter.name("lastSyncNewestGmtOfs");
        jsonWriter.value(gen.syncTimeRange().gmtOffsetNewest);
        jsonWriter.name("lastSyncOldestGmtOfs");
        jsonWriter.value(gen.syncTimeRange().gmtOffsetOldest);
        jsonWriter.name("lastSyncStartTime");
        jsonWriter.value(gen.syncTimeRange().r.start);
        jsonWriter.name("lastSyncStopTime");
        jsonWriter.value(gen.syncTimeRange().r.end);
        jsonWriter.name("lastSyncTime");
        jsonWriter.value(gen.lastSyncTimeUT());
        jsonWriter.name("location");
        asJsonObject(gen.location(), jsonWriter);
        jsonWriter.name("name");
        jsonWriter.value(gen.name() != null ? gen.name() : "");
        jsonWriter.name("preferredTimezones");
        jsonWriter.beginArray();
        // Each preferred time zone is written by name, in the order asTZInfoVector returns them.
        for (TimeZoneInfo tzi : gen.preferredTimeZoneIdList(false).asTZInfoVector()) {
            jsonWriter.value(tzi.name());
        }
        jsonWriter.endArray();
        jsonWriter.name("maxPreferredTimezones");
        jsonWriter.value(gen.maxPreferredTimezones());
        jsonWriter.name("preferredTimezonesEnabled");
        jsonWriter.beginObject();
        jsonWriter.name("value");
        // TriStateEnum turns the tri-state setting into its string form, inside a value wrapper
        // object.
        jsonWriter.value(TriStateEnum.getString(gen.preferredTimezonesEnabled(false)));
        jsonWriter.endObject();
        jsonWriter.name("prodInfo");
        jsonWriter.beginObject();
        jsonWriter.name("config");
        jsonWriter.value(gen.productionInfo().brandId());
        jsonWriter.name("day");
        jsonWriter.value(gen.productionInfo().day());
        jsonWriter.name("hwRev");
        jsonWriter.value(gen.productionInfo().hardwareRevision());
        jsonWriter.name("mon");
        jsonWriter.value(gen.productionInfo().month());
        jsonWriter.name("other");
        jsonWriter.value(gen.productionInfo().modelId());
        jsonWriter.name("set");
        jsonWriter.value(gen.productionInfo().isSet());
        jsonWriter.name("test");
        jsonWriter.value(gen.productionInfo().testInfo());
        jsonWriter.name("year");
        jsonWriter.value(gen.productionInfo().year());
        jsonWriter.endObject();
        jsonWriter.name("protoSupportChecker");
        jsonWriter.beginObject();
        jsonWriter.name("bits");
        StringBuilder sbuilder = new StringBuilder();

        // Each byte becomes eight characters, most significant bit first; for example, bytes 0x05
        // and 0x80 give 0000010110000000. A null array gives an empty string.
        if (gen.pduBits() != null) {  // accounts for null just in case
            // each byte written as eight bit characters, most significant first
            for (byte bite : gen.pduBits()) {
                for (int bitIndex = 7; bitIndex >= 0; bitIndex--) {
                    // Shifting the sign-extended byte and masking with 1 still reads bits 7 to 0
                    // correctly for negative bytes; for example, 0x80 read at bitIndex 7 gives 1.
                    boolean bitState = (((bite >> bitIndex) & 0x1) != 0);

                    sbuilder.append(bitState ? "1" : "0");
                }

            }
        }
        jsonWriter.value(sbuilder.toString());
        jsonWriter.name("level");
        // gen.protocol is written here as level and again below as syncProtoLevel.
        jsonWriter.value(gen.protocol());
        jsonWriter.endObject();
        jsonWriter.name("sensorFlags");
        jsonWriter.beginArray();
        jsonWriter.endArray();
        jsonWriter.name("serial");
        jsonWriter.value(gen.serial());
        jsonWriter.name("sleepMeasurementSite");
        jsonWriter.value(SleepMeasurementSiteEnumForGen.getString(gen.sleepMeasurementSite()));
        jsonWriter.name("syncProtoLevel");
        jsonWriter.value(gen.protocol());
        jsonWriter.name("type");
        jsonWriter.value(GenTypeEnum.getString(gen.type()));
        jsonWriter.name("userPriority");
        jsonWriter.value(gen.priority());
        jsonWriter.name("uuidBLE");
        jsonWriter.value(gen.uuidBle() == null ? "" : gen.uuidBle());
        jsonWriter.name("bleMacAddress");
        jsonWriter.value(gen.bleMacAddress() == null ? "" : gen.bleMacAddress());
        jsonWriter.name("wifiMacAddress");
        jsonWriter.value(gen.wifiMacAddress() == null ? "" : gen.wifiMacAddress());
        jsonWriter.name("uuidFs");
        jsonWriter.value(gen.uuidFs());
        jsonWriter.endObject();
    }

    /**
     * Writes a timed recording's slot as a keyed object rather than a positional row. tsGMT comes
     * from getTimestamp and tsBLT from getBandLocalTimestamp.
     */
    private static void asJsonObject(RecordingSlot item, JsonWriter jsonWriter) throws IOException {
        jsonWriter.beginObject();
        jsonWriter.name("activeTime");
        jsonWriter.value(item.activeTime());
        jsonWriter.name("activityType");
        jsonWriter.value(ActTypeEnum.getString(item.activityType()));
        jsonWriter.name("dbid");
        jsonWriter.value(item.dbid());
        jsonWriter.name("distanceM");
        jsonWriter.value(item.distanceM());
        jsonWriter.name("generatorId");
        jsonWriter.value(item.getGeneratorId());
        jsonWriter.name("gmtOffset");
        jsonWriter.value(item.utOffset());
        jsonWriter.name("isAerobic");
        jsonWriter.value(item.aerobic());
        jsonWriter.name("kCals");
        jsonWriter.value(item.kcals());
        jsonWriter.name("location");
        asJsonObject(item.getLocation(), jsonWriter);
        jsonWriter.name("steps");
        jsonWriter.value(item.steps());
        jsonWriter.name("tsBLT");
        jsonWriter.value(item.getBandLocalTimestamp());
        jsonWriter.name("tsGMT");
        jsonWriter.value(item.getTimestamp());
        jsonWriter.name("gmtOffset");
        jsonWriter.value(item.utOffset());
        jsonWriter.name("type");
        jsonWriter.value(SlotTypeEnum.getString(item.getType()));
        jsonWriter.name("uniqueRecId");
        jsonWriter.value(item.getUniqueId());
        jsonWriter.name("userPriority");
        jsonWriter.value(item.getUserPriority());

        jsonWriter.endObject();
    }

    /**
     * Header naming each column of the monitor slot rows. It must match the order written by
     * asJsonObject(ActivitySlot).
     */
    private static void slotActivityJsonArrayFieldLabels(JsonWriter jsonWriter) throws IOException {
        // Fifteen labels. asJsonObject(ActivitySlot) writes fifteen cells, so adding a field means
        // adding a label here at the same position.
        jsonWriter.beginArray();
        jsonWriter.value("dbid");
        jsonWriter.value("generatorId");
        jsonWriter.value("location");
        jsonWriter.value("uniqueRecId");
        jsonWriter.value("tsGMT");
        jsonWriter.value("tsBLT");
        jsonWriter.value("gmtOffset");
        jsonWriter.value("userPriority");
        jsonWriter.value("type");
        jsonWriter.value("steps");
        jsonWriter.value("distanceM");
        jsonWriter.value("kCals");
        jsonWriter.value("activeTime");
        jsonWriter.value("isAerobic");
        jsonWriter.value("activityType");
        jsonWriter.endArray();
    }

    private static void asJsonObject(ActivitySlot item, JsonWriter jsonWriter) throws IOException {
        // Values are positional and must stay in the same order as
        // slotActivityJsonArrayFieldLabels. The location always takes one cell, either an object or
        // null.
        jsonWriter.beginArray();
        // Cell order follows the header: tsGMT is getTimestamp and tsBLT is getBandLocalTimestamp.
        jsonWriter.value(item.dbid());
        jsonWriter.value(item.getGeneratorId());
        asJsonObject(item.getLocation(), jsonWriter);
        jsonWriter.value(item.getUniqueId());
        jsonWriter.value(item.getTimestamp());
        jsonWriter.value(item.getBandLocalTimestamp());
        jsonWriter.value(item.utOffset());
        jsonWriter.value(item.getUserPriority());
        jsonWriter.value(SlotTypeEnum.getString(item.getType()));
        jsonWriter.value(item.steps());
        jsonWriter.value(item.distanceM());
        jsonWriter.value(item.kcals());
        jsonWriter.value(item.activeTime());
        jsonWriter.value(item.aerobic());
        jsonWriter.value(ActTypeEnum.getString(item.activityType()));
        jsonWriter.endArray();
    }

    /**
     * Writes a sleep slot as a keyed object. It is used only inside recording slot entries, never
     * as a positional row.
     */
    private static void asJsonObject(SleepSlot item, JsonWriter jsonWriter) throws IOException {
        jsonWriter.beginObject();
        jsonWriter.name("dbid");
        jsonWriter.value(item.dbid());
        jsonWriter.name("generatorId");
        jsonWriter.value(item.getGeneratorId());
        jsonWriter.name("location");
        asJsonObject(item.getLocation(), jsonWriter);
        jsonWriter.name("metric");
        jsonWriter.value(item.sleepMetric());
        jsonWriter.name("sleepType");
        jsonWriter.value(SleepTypeEnum.getString(item.sleepType()));
        jsonWriter.name("tsBLT");
        jsonWriter.value(item.getBandLocalTimestamp());
        jsonWriter.name("tsGMT");
        jsonWriter.value(item.getTimestamp());
        jsonWriter.name("gmtOffset");
        jsonWriter.value(item.utOffset());
        jsonWriter.name("type");
        jsonWriter.value(SlotTypeEnum.getString(item.getType()));
        jsonWriter.name("uniqueRecId");
        jsonWriter.value(item.getUniqueId());
        jsonWriter.name("userPriority");
        jsonWriter.value(item.getUserPriority());
        jsonWriter.endObject();
    }

    /**
     * Ten labels for ten cells in asJsonObject(RmrSlot); the tenth cell, kcals, is labelled KCals
     * here.
     */
    private static void slotRMRJsonArrayFieldLabels(JsonWriter jsonWriter) throws IOException {
        jsonWriter.beginArray();
        jsonWriter.value("dbid");
        jsonWriter.value("generatorId");
        jsonWriter.value("location");
        jsonWriter.value("uniqueRecId");
        jsonWriter.value("tsGMT");
        jsonWriter.value("tsBLT");
        jsonWriter.value("gmtOffset");
        jsonWriter.value("userPriority");
        jsonWriter.value("type");
        jsonWriter.value("KCals");
        jsonWriter.endArray();
    }

    private static void asJsonObject(RmrSlot item, JsonWriter jsonWriter) throws IOException {
        // Must stay in the same order as slotRMRJsonArrayFieldLabels.
        jsonWriter.beginArray();
        jsonWriter.value(item.dbid());
        jsonWriter.value(item.getGeneratorId());
        asJsonObject(item.getLocation(), jsonWriter);
        jsonWriter.value(item.getUniqueId());
        jsonWriter.value(item.getTimestamp());
        jsonWriter.value(item.getBandLocalTimestamp());
        jsonWriter.value(item.utOffset());
        jsonWriter.value(item.getUserPriority());
        jsonWriter.value(SlotTypeEnum.getString(item.getType()));
        jsonWriter.value(item.kcals());
        jsonWriter.endArray();
    }


    /**
     * Thirteen labels for the thirteen cells of asJsonObject(HeartRateSlot); sensor type and
     * sensor location are the last two cells.
     */
    private static void slotHeartJsonArrayFieldLabels(JsonWriter jsonWriter) throws IOException {
        jsonWriter.beginArray();
        jsonWriter.value("dbid");
        jsonWriter.value("generatorId");
        jsonWriter.value("location");
        jsonWriter.value("uniqueRecId");
        jsonWriter.value("tsGMT");
        jsonWriter.value("tsBLT");
        jsonWriter.value("gmtOffset");
        jsonWriter.value("userPriority");
        jsonWriter.value("type");
        jsonWriter.value("bpm");
        jsonWriter.value("signalStrength");
        jsonWriter.value("sensorType");
        jsonWriter.value("sensorLocation");
        jsonWriter.endArray();
    }
    private static void asJsonObject(HeartRateSlot item, JsonWriter jsonWriter) throws IOException {
        // Must stay in the same order as slotHeartJsonArrayFieldLabels.
        jsonWriter.beginArray();
        jsonWriter.value(item.dbid());
        jsonWriter.value(item.getGeneratorId());
        asJsonObject(item.getLocation(), jsonWriter);
        jsonWriter.value(item.getUniqueId());
        jsonWriter.value(item.getTimestamp());
        jsonWriter.value(item.getBandLocalTimestamp());
        jsonWriter.value(item.utOffset());
        jsonWriter.value(item.getUserPriority());
        jsonWriter.value(SlotTypeEnum.getString(item.getType()));
        jsonWriter.value(item.bpm());
        jsonWriter.value(item.signalStrength());
        jsonWriter.value(HRSensorTypeEnum.getString(item.sensorType()));
        jsonWriter.value(HRSensorLocEnum.getString(item.sensorLoc()));
        jsonWriter.endArray();
    }


    /**
     * Ten labels for the ten cells of asJsonObject(WeightSlot), ending with weightKg.
     */
    private static void slotWeightJsonArrayFieldLabels(JsonWriter jsonWriter) throws IOException {
        jsonWriter.beginArray();
        jsonWriter.value("dbid");
        jsonWriter.value("generatorId");
        jsonWriter.value("location");
        jsonWriter.value("uniqueRecId");
        jsonWriter.value("tsGMT");
        jsonWriter.value("tsBLT");
        jsonWriter.value("gmtOffset");
        jsonWriter.value("userPriority");
        jsonWriter.value("type");
        jsonWriter.value("weightKg");
        jsonWriter.endArray();
    }
    private static void asJsonObject(WeightSlot item, JsonWriter jsonWriter) throws IOException {
        // Must stay in the same order as slotWeightJsonArrayFieldLabels.
        jsonWriter.beginArray();
        jsonWriter.value(item.dbid());
        jsonWriter.value(item.getGeneratorId());
        asJsonObject(item.getLocation(), jsonWriter);
        jsonWriter.value(item.getUniqueId());
        jsonWriter.value(item.getTimestamp());
        jsonWriter.value(item.getBandLocalTimestamp());
        jsonWriter.value(item.utOffset());
        jsonWriter.value(item.getUserPriority());
        jsonWriter.value(SlotTypeEnum.getString(item.getType()));
        jsonWriter.value(item.weightKg());
        jsonWriter.endArray();
    }
    /**
     * A null or invalid location becomes a single JSON null. That keeps positional rows one cell
     * wide for location, and keeps keyed objects holding a location key.
     */
    private static void asJsonObject(GeoLocation loc, JsonWriter jsonWriter) throws IOException {
        if (loc == null || loc.valid() == false) {
            jsonWriter.nullValue();
            return;
        }
        jsonWriter.beginObject();
        jsonWriter.name("altM");
        jsonWriter.value(loc.altitudeM);
        jsonWriter.name("lat");
        jsonWriter.value(loc.latitude);
        jsonWriter.name("lon");
        jsonWriter.value(loc.longitude);
        jsonWriter.name("ts");
        jsonWriter.value(loc.timestamp);
        jsonWriter.endObject();

    }

    /**
     * Writes one user's settings as a keyed object. actStore is not read in the body.
     */
    private static void asJsonObject(User user, ActivityStore actStore, JsonWriter jsonWriter) throws IOException {
        jsonWriter.beginObject();
        jsonWriter.name("id");
        jsonWriter.value(user.id);
        jsonWriter.name("timestamp");
        jsonWriter.value(user.timestamp());
        jsonWriter.name("uuid");
        jsonWriter.value(user.uuid());
        jsonWriter.name("alarms");
        // Each nested setting goes through the asJsonObject overload that matches its declared
        // type, chosen at compile time.
        asJsonObject(user.alarms, jsonWriter);
        jsonWriter.name("alert");
        asJsonObject(user.alert, jsonWriter);
        jsonWriter.name("goal");
        asJsonObject(user.goal, jsonWriter);
        jsonWriter.name("nap");
        asJsonObject(user.nap, jsonWriter);
        jsonWriter.name("profile");
        asJsonObject(user.profile, jsonWriter);
        jsonWriter.name("defaultDeviceNameEnabled");
        jsonWriter.value(user.defaultGenNameEnabled());
        jsonWriter.name("defaultDeviceNameFormat");
        jsonWriter.value(user.defaultGenNameFormat());
        jsonWriter.name("defaultRecordingNameEnabled");
        jsonWriter.value(user.defaultRecordingNameEnabled());
        jsonWriter.name("defaultRecordingNameFormat");
        jsonWriter.value(user.defaultRecordingNameFormat());
        jsonWriter.name("snoozeDurMins");
        jsonWriter.value(user.snoozeDurMins);
        jsonWriter.name("sleepMeasurementSite");
        jsonWriter.value(SleepMeasurementSiteEnumForGen.getString(user.sleepMeasurementSite()));
        jsonWriter.name("rmrCaloriesEnabled");
        jsonWriter.value(user.rmrEnabled());
        jsonWriter.name("sleepStopStepThreshold");
        jsonWriter.value(user.sleepStopStepThreshold());
        jsonWriter.name("preferredTimezones");
        jsonWriter.beginArray();
        // Time zones are written by name, in the order asTZInfoVector returns them.
        for (TimeZoneInfo tzi : user.timezoneIdList().asTZInfoVector()) {
            jsonWriter.value(tzi.name());
        }
        jsonWriter.endArray();
        jsonWriter.name("preferredTimezonesEnabled");
        jsonWriter.value(user.preferredTimezonesEnabled());
        jsonWriter.endObject();
    }

    /**
     * Writes height, sex, birth time and weight as plain values.
     */
    private static void asJsonObject(UserProfile profile, JsonWriter jsonWriter) throws IOException {
        jsonWriter.beginObject();
        jsonWriter.name("heightCm");
        jsonWriter.value(profile.heightCm());
        jsonWriter.name("isFemale");
        jsonWriter.value(profile.isFemale());
        jsonWriter.name("birthTime");
        jsonWriter.value(profile.birthTime());
        jsonWriter.name("weightKg");
        jsonWriter.value(profile.weightKg());
        jsonWriter.endObject();
    }

    /**
     * Writes an activity window as a keyed object; thresholdMajorityCompleted and
     * thresholdPartialCompleted come from the thresholdMajorityComplete and
     * thresholdPartialComplete getters.
     */
    private static void asJsonObject(ActivityWindow awin, JsonWriter jsonWriter) throws IOException {
        jsonWriter.beginObject();
        jsonWriter.name("aerobicSteps");
        jsonWriter.value(awin.aerobicSteps());
        jsonWriter.name("sleepSecs");
        jsonWriter.value(awin.sleepSecs());
        jsonWriter.name("startTimeMins");
        jsonWriter.value(awin.startTimeMins());
        jsonWriter.name("stopTimeMins");
        jsonWriter.value(awin.stopTimeMins());
        jsonWriter.name("thresholdCompleted");
        jsonWriter.value(awin.thresholdCompleted());
        jsonWriter.name("thresholdMajorityCompleted");
        jsonWriter.value(awin.thresholdMajorityComplete());
        jsonWriter.name("thresholdPartialCompleted");
        jsonWriter.value(awin.thresholdPartialComplete());
        jsonWriter.name("type");
        // STEPS becomes steps, CALORIES becomes kcals and DISTANCE becomes dist. Any other type
        // throws AssertionError with the object left open.
        switch (awin.type()) {
            case STEPS:
                jsonWriter.value("steps");
                break;
            case CALORIES:
                jsonWriter.value("kcals");
                break;
            case DISTANCE:
                jsonWriter.value("dist");
                break;
            default:
                throw new AssertionError();
        }
        jsonWriter.endObject();
    }

    /**
     * Writes an activity rule as a keyed object, using the same type strings as ActivityWindow.
     */
    private static void asJsonObject(ActivityRule arul, JsonWriter jsonWriter) throws IOException {
        jsonWriter.beginObject();
        jsonWriter.name("enabled");
        jsonWriter.value(arul.enabled());
        jsonWriter.name("dayMask");
        jsonWriter.value(arul.dayMask());
        jsonWriter.name("durationMins");
        jsonWriter.value(arul.durationMins());
        jsonWriter.name("startTimeMins");
        jsonWriter.value(arul.startTimeMins());
        jsonWriter.name("stopTimeMins");
        jsonWriter.value(arul.stopTimeMins());
        jsonWriter.name("threshold");
        jsonWriter.value(arul.threshold());
        jsonWriter.name("type");
        // Any type other than the three listed throws AssertionError.
        switch (arul.type()) {
            case STEPS:
                jsonWriter.value("steps");
                break;
            case CALORIES:
                jsonWriter.value("kcals");
                break;
            case DISTANCE:
                jsonWriter.value("dist");
                break;
            default:
                throw new AssertionError();
        }
        jsonWriter.endObject();
    }

    /**
     * calculatedDurationSecs is written as mxCalculatedOptimalDuration, and useCalculatedDuration
     * as useMxCalculatedOptimalDuration.
     */
    private static void asJsonObject(DurationSettings dsettings, JsonWriter jsonWriter) throws IOException {
        jsonWriter.beginObject();
        jsonWriter.name("defaultDurationSecs");
        jsonWriter.value(dsettings.defaultDurationSecs());
        jsonWriter.name("maxDurationSecs");
        jsonWriter.value(dsettings.maxDurationSecs());
        jsonWriter.name("mxCalculatedOptimalDuration");
        jsonWriter.value(dsettings.calculatedDurationSecs());
        jsonWriter.name("useMxCalculatedOptimalDuration");
        jsonWriter.value(dsettings.useCalculatedDuration());
        jsonWriter.endObject();
    }

    /**
     * Writes each alarm in iteration order; an empty list gives [].
     */
    private static void asJsonObject(AlarmList almltist, JsonWriter jsonWriter) throws IOException {
        jsonWriter.beginArray();
        for (SmartAlarm salarm : almltist) {
            asJsonObject(salarm, jsonWriter);
        }
        jsonWriter.endArray();
    }

    /**
     * Writes one alarm's fields. The type code is turned into a short string, and the window type
     * adds its window length.
     */
    private static void asJsonObject(SmartAlarm salarm, JsonWriter jsonWriter) throws IOException {
        jsonWriter.beginObject();
        jsonWriter.name("id");
        jsonWriter.value(salarm.id);
        jsonWriter.name("userId");
        jsonWriter.value(salarm.userId);
        jsonWriter.name("enabled");
        jsonWriter.value(salarm.enabled);
        jsonWriter.name("inUse");
        jsonWriter.value(salarm.inUse);
        jsonWriter.name("stopTimeMins");
        jsonWriter.value(salarm.stopTimeMins);
        jsonWriter.name("dayMask");
        jsonWriter.value(salarm.dayMask);
        jsonWriter.name("type");
        // ALARM_TYPE_WINDOW writes windowMins right after type. Any unrecognised type code is
        // written as none rather than throwing.
        switch (salarm.type) {
            case SmartAlarm.ALARM_TYPE_CYCLES:
                jsonWriter.value("cyc");
                break;
            case SmartAlarm.ALARM_TYPE_DURATION:
                jsonWriter.value("dur");
                break;
            case SmartAlarm.ALARM_TYPE_WINDOW:
                jsonWriter.value("win");
                jsonWriter.name("windowMins");
                jsonWriter.value(salarm.win.windowMins);
                break;
            default:
                jsonWriter.value("none");
                break;
        }

        jsonWriter.endObject();
    }

    /**
     * Writes a header of two labels, then one two-value row per entry and an itemCount. For
     * example, 3 entries give 3 rows of steps and cadence, and itemCount 3; an empty list gives []
     * and 0.
     */
    private static void asJsonObject(ArrayList<RecordingHistogram> histogram, JsonWriter jsonWriter) throws IOException {
        jsonWriter.beginObject();

        jsonWriter.name("histogramArrayFields");
        jsonWriter.beginArray();
        jsonWriter.value("steps");
        jsonWriter.value("cadence");
        jsonWriter.endArray();

        jsonWriter.name("histogramData");
        jsonWriter.beginArray();         // every entry in the histogram ArrayList
        for (RecordingHistogram aHist : histogram) {
            jsonWriter.beginArray();     // every recording histogram has two elements: steps and cadences
            jsonWriter.value(aHist.getSteps());
            jsonWriter.value(aHist.getCadence());
            jsonWriter.endArray();
        }
        jsonWriter.endArray();

        jsonWriter.name("itemCount");
        jsonWriter.value(histogram.size());
        jsonWriter.endObject();

    }
    /**
     * Writes the fields shared by every recording into an object the caller has already opened, so
     * asJsonObject(Recording) can add subtype fields before closing it.
     */
    private static void appendJsonObject(Recording rec, RecordingId recId, JsonWriter jsonWriter) throws IOException {
        jsonWriter.name("id");
        jsonWriter.value(rec.dbid());
        jsonWriter.name("type");
        jsonWriter.value(RecordingTypeEnum.getString(rec.getType()));
        jsonWriter.name("state");
        jsonWriter.value(RecordingStateEnum.getString(rec.getState()));
        jsonWriter.name("startTimeGmt");
        jsonWriter.value(rec.getTimestampStart());
        jsonWriter.name("startTimeBlt");
        jsonWriter.value(rec.getBandLocalTimestampStart());
        jsonWriter.name("gmtOffset");
        jsonWriter.value(rec.utOffsetStart());
        jsonWriter.name("endTimeGmt");
        jsonWriter.value(rec.getTimestampEnd());
        jsonWriter.name("endTimeBlt");
        jsonWriter.value(rec.getBandLocalTimestampEnd());
        jsonWriter.name("gmtOffsetEnd");
        jsonWriter.value(rec.utOffsetEnd());
        jsonWriter.name("duration");
        jsonWriter.value(rec.getDuration());
        jsonWriter.name("generatorId");
        jsonWriter.value(rec.getGeneratorId());
        jsonWriter.name("uniqueId");
        jsonWriter.value(rec.getUniqueId());
        jsonWriter.name("location");
        asJsonObject(rec.getLocation(), jsonWriter);
        jsonWriter.name("deleteState");
        jsonWriter.value(DeleteStateEnum.getString(rec.getDeleteState()));
        jsonWriter.name("recordingFlags");
        exportRecordingFlags(rec, jsonWriter);
        jsonWriter.name("name");
        // A null name is written as an empty string.
        jsonWriter.value(rec.getName() != null ? rec.getName() : "");
        jsonWriter.name("redundantForTime");
        jsonWriter.value(rec.getRedundantForTime());
        // In this class the only caller passes a non-null recId, so genIdentity is always present
        // in stored recording JSON.
        if (recId != null) {
            jsonWriter.name("genIdentity");
            asJsonObject(recId.genIdentity, jsonWriter);
        }
    }
    /**
     * Opens the recording object, adds the common fields, then adds the timed or sleep fields that
     * match the runtime subclass. Any other subclass gets only the common fields.
     */
    private static void asJsonObject(Recording rec, RecordingId recId, JsonWriter jsonWriter) throws IOException {
        jsonWriter.beginObject();
        appendJsonObject(rec, recId, jsonWriter);
        if (rec instanceof TimedRecording) {
            TimedRecording trec = (TimedRecording) rec;
            jsonWriter.name("distanceM");
            jsonWriter.value(trec.getDistanceM());
            jsonWriter.name("steps");
            jsonWriter.value(trec.getSteps());
            jsonWriter.name("kCals");
            jsonWriter.value(trec.getKcals());
            jsonWriter.name("activeTime");
            jsonWriter.value(trec.getActiveTime());
            jsonWriter.name("canUseToCal");
            jsonWriter.value(trec.getCanUseToCalibrate());
            jsonWriter.name("useToCal");
            jsonWriter.value(trec.getUseToCalibrate());
            jsonWriter.name("calDistanceM");
            jsonWriter.value(trec.getCalibratedDistanceM());
            jsonWriter.name("calState");
            jsonWriter.value(RecordingCalStateEnum.getString(trec.getCalState()));
            jsonWriter.name("activityTypeSummary");
            jsonWriter.value(trec.getActivityTypeSummary());
            jsonWriter.name("histogramSection");
            // The histogram is nested under histogramSection, in the row format of the histogram
            // overload.
            asJsonObject(trec.getHistogram(), jsonWriter);
        } else if (rec instanceof SleepRecording) {
            SleepRecording srec = (SleepRecording) rec;
            jsonWriter.name("tts");
            jsonWriter.value(srec.getTimeToSleep());
            jsonWriter.name("secsSleep");
            jsonWriter.value(srec.getSecsSleep());
            jsonWriter.name("secsLight");
            jsonWriter.value(srec.getSecsLight());
            jsonWriter.name("secsDeep");
            jsonWriter.value(srec.getSecsDeep());
            jsonWriter.name("secsAwake");
            jsonWriter.value(srec.getSecsAwake());
            jsonWriter.name("deepToLightTransitions");
            jsonWriter.value(srec.getDeepToLight());
            jsonWriter.name("lightToDeepTransitions");
            jsonWriter.value(srec.getLightToDeep());
            jsonWriter.name("sleepToAwakeTransitions");
            jsonWriter.value(srec.getSleepToAwake());
            jsonWriter.name("awakeToSleepTransitions");
            jsonWriter.value(srec.getAwakeToSleep());
            jsonWriter.name("measurementSite");
            jsonWriter.value(SleepMeasurementSiteEnum.getString(srec.getMeasurementSite()));
            jsonWriter.name("measurementSensitivity");
            jsonWriter.value(srec.getMeasurementSensitivity());
            jsonWriter.name("measurementType");
            jsonWriter.value(srec.getMeasurementType());

            // Each alarm fire time is written as a number, in list order.
            jsonWriter.name("alarmFireTimes");
            jsonWriter.beginArray();
            for (long fireTime : srec.getAlarmFireTimes()) {
                jsonWriter.value(fireTime);
            }
            jsonWriter.endArray();
        }
        jsonWriter.endObject();
    }
    /**
     * Writes a generator identity; fsuuid goes out under the key uuidFs.
     */
    private static void asJsonObject(GeneratorIdentity gent, JsonWriter jsonWriter) throws IOException {
        jsonWriter.beginObject();
        jsonWriter.name("serial");
        jsonWriter.value(gent.serial);
        jsonWriter.name("hwPlatformId");
        jsonWriter.value(gent.hwPlatformId);
        jsonWriter.name("brandId");
        jsonWriter.value(gent.brandId);
        jsonWriter.name("modelId");
        jsonWriter.value(gent.modelId);
        jsonWriter.name("uuidFs");
        jsonWriter.value(gent.fsuuid);
        jsonWriter.endObject();
    }

    /**
     * Writes a recording identity. serverDeviceId 0 is written as -1, and recordingId is left out
     * when it is 0. For example, serverDeviceId 0 with recordingId 9 gives -1 and 9, while
     * serverDeviceId 4 with recordingId 0 gives 4 and no recordingId key.
     */
    private static void asJsonObject(RecordingId recId, JsonWriter jsonWriter) throws IOException {
        jsonWriter.beginObject();
        jsonWriter.name("genIdentity");
        asJsonObject(recId.genIdentity, jsonWriter);
        jsonWriter.name("uniqueId");
        jsonWriter.value(recId.uniqueRecId);
        jsonWriter.name("serverDeviceId");
        jsonWriter.value(recId.serverDeviceId != 0 ? recId.serverDeviceId : -1);
        if (recId.recordingId != 0L) {
            jsonWriter.name("recordingId");
            jsonWriter.value(recId.recordingId);
        }
        jsonWriter.endObject();
    }

    /**
     * Returns true without storing anything, so deleted standalone slots produce no exportable
     * entry.
     */
    public static boolean noteDeletedSlot(Slot slot)
    {
        return true;
    }
}
