/*
 * Imports a JSON export into the local activity store through a streaming JsonReader. importDB
 * walks the top-level object and hands each known section to its importer. Generators are merged
 * with stored ones. Sleep and timed recordings are staged in memory, then reconciled against
 * copies imported earlier. Columnar slot arrays become slot objects bound to the server generator,
 * and user settings overwrite the default user. A shared ImportContext carries the server
 * generator and its unique-id counter, the data access manager, progress counters and the time
 * span of imported slots, and the caller ends the import with ImportContext.finish.
 */
package com.telnonex.data;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.telnonex.common.SleepStage;
import com.telnonex.common.TriState;
import com.telnonex.logging.Logger2;
import com.telnonex.core.events.AppEvent;
import com.telnonex.core.events.EventBus;
import com.telnonex.core.threads.StoppableThread;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("Convert2Lambda")
public class FullpowerDataImporter
{
    private static final Logger2 log = Logger2.getLogger(FullpowerDataImporter.class);

    /**
     * Limit on BLE and WATCH generators already stored before an imported one of those types is
     * marked invalid. With the value 1, once one wireless band is stored, the next one imported is
     * stored hidden. The field is public and not final, so other code can change the limit between
     * imports.
     */
    public static int MAX_BANDS_PAIRED = 1;

    /**
     * Two-way mapping between an enum type and the strings used for it in the JSON, built once in
     * the constructor. Subclasses register non-standard spellings in init(). Every constant also
     * gets a computed lower-case, dash-separated name, and its exact and lower-cased Java names
     * are accepted as input. For a constant FOO_BAR with no registered spelling, getString returns
     * foo-bar and getEnum accepts foo-bar, FOO_BAR and foo_bar.
     */
    static abstract class EnumCodec<E extends Enum<E>> {
        private final Class<E> enumType;
        private final HashMap<String,E> fromString;
        private final EnumMap<E,String> toString;
        EnumCodec(Class<E> aEnum) {
            // Both maps must exist before init() runs, because the subclass callbacks write into
            // fromString from inside this superclass constructor. The anonymous subclasses below
            // declare no fields of their own, so nothing they rely on is still unset at that
            // point.
            fromString = new HashMap<>();
            enumType = aEnum;
            toString = new EnumMap<>(aEnum);
            init();
            // add the non-standard to toString as they were added to the from map
            for (Map.Entry<String,E> e : fromString.entrySet()) {
                // A registered spelling becomes the write name for its constant. When two
                // spellings share one constant, as lbs and res both map to WEIGHT in SlotTypeEnum,
                // both still parse. getString then returns whichever of the two this HashMap
                // iteration visits last.
                toString.put(e.getValue(),e.getKey());
            }
            // add the missing
            for (E e : aEnum.getEnumConstants()) {
                // Only constants without a registered spelling get a computed name. So
                // TriStateEnum, which registers TS_TRUE and the others, writes them in their Java
                // form instead of as ts-true.
                if (!toString.containsKey(e)) {
                    String name = computeName(e);
                    toString.put(e,name);
                    fromString.put(name,e);
                }
                // The Java-name forms are added only if that string is not already claimed, so a
                // registered spelling equal to one of them keeps the constant it was registered
                // for.
                if (!fromString.containsKey(e.name())) {
                    fromString.put(e.name(),e);
                }
                if (!fromString.containsKey(e.name().toLowerCase())) {
                    fromString.put(e.name().toLowerCase(),e);
                }
            }
        }
        /**
         * Subclasses call init(String, E) here for each spelling that differs from the computed
         * name. An empty body leaves only the computed and Java-name forms.
         */
        abstract void init();
        /* NON-STANDARD PARSE AT LOAD TIME */
        void init(String non_standard,E val) {
            // A later registration of the same string replaces an earlier one, since this is a
            // plain map put.
            fromString.put(non_standard, val);
        }
        private String computeName(E val) {
            // Underscores become dashes after lower-casing: EMU_LOCAL would compute to emu-local.
            // The constant UNDEFINED is written as un? instead of undefined.
            String s = val.name().toLowerCase().replaceAll("_", "-");
            if ("undefined".equals(s)) {
                s = "un?";
            }
            return s;
        }
        /* READ/WRITE */
        public String getString(E val) {
            // After construction every constant of the enum has an entry, so null comes back only
            // for a null argument.
            return toString.get(val);
        }
        public E getEnum(String val) {
            // An unknown string yields null after an info log instead of throwing. Each setter
            // that receives this result from an import must therefore cope with null.
            E rv = fromString.get(val);
            if (rv == null) {
                log.info("getEnum:unrecognized val=" + val + ",enum=" + enumType.getName());
            }
            return rv;
        }
    }

    /**
     * Site spellings used when reading recordings. station reads as REMOTE, and through the copy
     * step in the constructor REMOTE also writes as station.
     */
    static final EnumCodec<MeasurementSite> SleepMeasurementSiteEnum = new EnumCodec<MeasurementSite>(MeasurementSite.class) {
        @Override
        void init() {
            init("un?", MeasurementSite.UNSUPPORTED);
            init("station", MeasurementSite.REMOTE);
        }
    };
    /**
     * Same enum as the recording codec, but REMOTE is spelt remote. Generators and user configs
     * are read through this codec.
     */
    static final EnumCodec<MeasurementSite> SleepMeasurementSiteEnumForGen = new EnumCodec<MeasurementSite>(MeasurementSite.class) {
        @Override
        void init() {
            init("un?", MeasurementSite.UNSUPPORTED);
            init("remote", MeasurementSite.REMOTE);
        }
    };
    /**
     * No registered spellings, so state strings must match a computed, exact or lower-cased
     * constant name, or they read as null.
     */
    static final EnumCodec<RecordingState> RecordingStateEnum = new EnumCodec<RecordingState>(RecordingState.class) {
        @Override
        void init() {
            // auto-gened
        }
    };
    static final EnumCodec<RecordingType> RecordingTypeEnum = new EnumCodec<RecordingType>(RecordingType.class) {
        @Override
        void init() {
            // auto-gened
        }
    };
    /**
     * uncal, default and adjusted are both the accepted input and the write names for the three
     * calibration modes.
     */
    static final EnumCodec<CalibrationMode> RecordingCalStateEnum = new EnumCodec<CalibrationMode>(CalibrationMode.class) {
        @Override
        void init() {
            init("uncal", CalibrationMode.NO_CAL);
            init("default", CalibrationMode.DEFAULT_CAL);
            init("adjusted", CalibrationMode.ADJUSTED_CAL);
        }
    };
    /**
     * deleteState values in camel case, such as notDeleted, map onto the underscore constants;
     * other constants use the computed dash form.
     */
    static final EnumCodec<DeleteState> DeleteStateEnum = new EnumCodec<DeleteState>(DeleteState.class) {
        @Override
        void init() {
            init("notDeleted", DeleteState.NOT_DELETED);
            init("deleteNotePend", DeleteState.DELETE_NOTE_PEND);
        }
    };
    /**
     * BLE registered in upper case, so it stays BLE when written instead of the computed ble.
     */
    static final EnumCodec<ConnectionType> GenChannelTypeEnum = new EnumCodec<ConnectionType>(ConnectionType.class) {
        @Override
        void init() {
            init("BLE", ConnectionType.BLE);
        }
    };
    /**
     * Short spellings for three protocol versions; 2010 reads as MSP_2010 and down-act as
     * SYNC_PROTO_DOWNLOAD_AND_ACTIVATE.
     */
    static final EnumCodec<ProtocolVersion> GenDfuFlavorEnum = new EnumCodec<ProtocolVersion>(ProtocolVersion.class) {
        @Override
        void init() {
            init("2010", ProtocolVersion.MSP_2010);
            init("down-act", ProtocolVersion.SYNC_PROTO_DOWNLOAD_AND_ACTIVATE);
            init("direct-2014", ProtocolVersion.DIRECT_BURN_2014);
        }
    };
    /**
     * Generator type names in camel case. A type read through this codec is replaced in
     * importGenerator whenever the platform id maps to a known type.
     */
    static final EnumCodec<GeneratorType> GenTypeEnum = new EnumCodec<GeneratorType>(GeneratorType.class) {
        @Override
        void init() {
            init("MXAE", GeneratorType.MXAE);
            init("BLE", GeneratorType.BLE);
            init("EmuLocal", GeneratorType.EMU_LOCAL);
            init("EmuM7", GeneratorType.EMU_M7);
            init("Server", GeneratorType.SERVER);
            init("RemotePIR", GeneratorType.REMOTE_PIR);
            init("Watch", GeneratorType.WATCH);
            init("Foundation", GeneratorType.FOUNDATION_MATTRESS);
        }
    };
    /**
     * Three-letter slot tags. ten reads as RECORDING, and both lbs and res read as WEIGHT.
     */
    static final EnumCodec<SlotType> SlotTypeEnum = new EnumCodec<SlotType>(SlotType.class) {
        @Override
        void init() {
            init("mon", SlotType.MONITOR);
            init("ten", SlotType.RECORDING);
            init("sle", SlotType.SLEEP);
            init("mrk", SlotType.MARKER);
            init("RMR", SlotType.RMR);
            init("hrt", SlotType.HEART_RATE);
            init("log", SlotType.LOG);
            init("lbs", SlotType.WEIGHT);
            init("res", SlotType.WEIGHT);
        }
    };
    /**
     * Only walk and run are registered. readSlot uses readActType instead of this codec for the
     * activityType column.
     */
    static final EnumCodec<ActivityType> ActTypeEnum = new EnumCodec<ActivityType>(ActivityType.class) {
        @Override
        void init() {
            init("walk", ActivityType.WALKING);
            init("run", ActivityType.RUNNING);
        }
    };
    /**
     * Sleep stages use only computed and Java-name forms, as read by readSlotSleep and readSlot.
     */
    static final EnumCodec<SleepStage> SleepTypeEnum = new EnumCodec<SleepStage>(SleepStage.class) {
        @Override
        void init() {
            // auto-gened
        }
    };
    /**
     * Registering the Java names makes them the write names too, replacing the computed ts-true
     * style.
     */
    static final EnumCodec<TriState> TriStateEnum = new EnumCodec<TriState>(TriState.class) {
        @Override
        void init() {
            init("TS_TRUE",TriState.TS_TRUE);
            init("TS_FALSE",TriState.TS_FALSE);
            init("UNSET_TRUE",TriState.UNSET_TRUE);
            init("UNSET_FALSE",TriState.UNSET_FALSE);
        }
    };
    /**
     * No registrations: sensor type strings must match a computed or Java-name form.
     */
    static final EnumCodec<SensorType> HRSensorTypeEnum = new EnumCodec<SensorType>(SensorType.class) {
        @Override
        void init() {

        }
    };
    /**
     * fmattress is accepted for FOUNDATION_MATTRESS alongside the computed foundation-mattress.
     */
    static final EnumCodec<WearPosition> HRSensorLocEnum = new EnumCodec<WearPosition>(WearPosition.class) {
        @Override
        void init() {
            init("fmattress", WearPosition.FOUNDATION_MATTRESS);
        }
    };



    /**
     * Coarse section tags for ImportListener progress. importDB reports AlohaMeta, Generator,
     * Recording, Slot and User through the first callback.
     */
    @SuppressWarnings("WeakerAccess")
    public enum ImportSection {
        AlohaMeta,
        Generator,
        Recording,
        Slot,
        User,
        Deleted,
    }

    /**
     * Progress callbacks. Each may throw InterruptedException, which no caller here catches, so it
     * propagates out of importDB and ends the import where it stands. maxCount is -1 until the
     * section's itemCount key has been read.
     */
    public interface ImportListener {
        void importProgress(ImportSection section, int maxCount, int nextItem) throws InterruptedException;
        /**
         * Called once per staged recording entry and again once per entry in each of the two
         * reconciliation passes; nSlots is the current array's itemCount.
         */
        void importProgress(StoredItemType itemType, int nSlots, int nextItem) throws InterruptedException;
        /**
         * Called once per slot row. nextItem is -1 for the call made when itemCount is read,
         * before any row.
         */
        void importProgress(StoredItemType itemType, SlotType slotType, int maxCount, int nextItem) throws InterruptedException;
    }
    
    /**
     * The store must hold a SERVER generator, since its first one is dereferenced. The result is
     * whatever lastSyncTimeUT reports for it.
     */
    public static long lastServerSyncTimeSecs(ActivityStore store) {
        GeneratorStore gstore = store.genStore();
        Generator serverGen = gstore.getFirstOfType(GeneratorType.SERVER);
        return serverGen.lastSyncTimeUT();
    }
    
    /**
     * Clears the server generator's last sync time, then writes the generator back with
     * upsertGenerator so the change reaches the store.
     */
    public static void clearLastServerSyncTimeSecs(ActivityStore store) {
        GeneratorStore gstore = store.genStore();
        Generator serverGen = gstore.getFirstOfType(GeneratorType.SERVER);
        serverGen.clearLastSyncTime();
        gstore.upsertGenerator(serverGen);
    }
    

    /**
     * One element of a recording slot array. It holds the recording's identity on its source
     * generator, a slot parsed according to the item type, and the recording itself when the JSON
     * holds one as an object. importRecordingSlotsOfType stages all entries in memory before it
     * changes the store.
     */
    static class RecordingEntry {
        final RecordingId identity;
        final Slot slot;
        final Recording recording;
        /**
         * Non-null only for timed item types whose recording was an object. It holds the histogram
         * rows read from that recording's histogramSection.
         */
        final ArrayList<RecordingHistogram> histogramArray;
        @SuppressWarnings("unused")
        RecordingEntry(StoredItemType itemType, JsonReader reader) throws IOException {
            // parse
            RecordingId l_identity = null;
            Slot l_slot = null;
            Recording l_recording = null;
            ArrayList<RecordingHistogram> l_histogramArray = null;
            // Values are gathered in locals and assigned to the final fields once, after the whole
            // object is consumed.
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("identity".equals(name)) {
                    l_identity = readRecordingIdentity(reader);
                } else if ("slot".equals(name)) {
                    // Sleep item types pair a SleepSlot with a SleepRecording, and timed types
                    // pair a RecordingSlot with a TimedRecording. Any other item type throws
                    // AssertionError.
                    switch (itemType) {
                    case RecordingSleepJson:
                    case SlotRecordingSleep:
                        l_slot = readSlotSleep(reader);
                        break;
                    case RecordingTimedJson:
                    case SlotRecordingTimed:
                        l_slot = readSlotRec(reader);
                        break;
                    default:
                        throw new AssertionError();
                    }
                } else if ("recording".equals(name)) {
                    // A recording value that is not an object, such as null, leaves recording
                    // null. The importer then treats the entry as removed rather than new: its
                    // stored copies may be deleted and no slot is written.
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                        reader.skipValue();
                        continue;
                    }
                    switch (itemType) {
                    case RecordingSleepJson:
                    case SlotRecordingSleep:
                        // The identity out-array is null, so a generatorIdentity inside the
                        // recording is skipped. The entry's identity comes only from its identity
                        // key.
                        l_recording = (Recording)readRecordingSleep(reader,null);
                        break;
                    case RecordingTimedJson:
                    case SlotRecordingTimed:
                        // A fresh list per entry collects that recording's histogram rows while
                        // the timed recording is read.
                        l_histogramArray = new ArrayList<>();
                        l_recording = readRecordingTimed(reader,null,l_histogramArray);
                        break;
                    default:
                        throw new AssertionError();
                    }
                } else {
                    log.info("RecordingJson:unrecognized name=" + name);
                    reader.skipValue();
                }
            }
            reader.endObject();
            // assign
            identity = l_identity;
            slot = l_slot;
            recording = l_recording;
            histogramArray = l_histogramArray;
        }
        /**
         * Parses exactly like the two-argument constructor; the int argument is not read.
         * importRecordingSlotsOfType builds its entries through this form.
         */
        @SuppressWarnings("unused")
        RecordingEntry(StoredItemType itemType, JsonReader reader, int _unused) throws IOException {
            // parse
            RecordingId l_identity = null;
            Slot l_slot = null;
            Recording l_recording = null;
            ArrayList<RecordingHistogram> l_histogramArray = null;
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("identity".equals(name)) {
                    l_identity = readRecordingIdentity(reader);
                } else if ("slot".equals(name)) {
                    switch (itemType) {
                        case RecordingSleepJson:
                        case SlotRecordingSleep:
                            l_slot = readSlotSleep(reader);
                            break;
                        case RecordingTimedJson:
                        case SlotRecordingTimed:
                            l_slot = readSlotRec(reader);
                            break;
                        default:
                            throw new AssertionError();
                    }
                } else if ("recording".equals(name)) {
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                        reader.skipValue();
                        continue;
                    }
                    switch (itemType) {
                        case RecordingSleepJson:
                        case SlotRecordingSleep:
                            l_recording = readRecordingSleep(reader, null);
                            break;
                        case RecordingTimedJson:
                        case SlotRecordingTimed:
                            l_histogramArray = new ArrayList<>();
                            l_recording = readRecordingTimed(reader, null, l_histogramArray);
                            break;
                        default:
                            throw new AssertionError();
                    }
                } else {
                    log.info("RecordingJson:unrecognized name=" + name);
                    reader.skipValue();
                }
            }
            reader.endObject();
            // assign
            identity = l_identity;
            slot = l_slot;
            recording = l_recording;
            histogramArray = l_histogramArray;
        }
    }

    /**
     * Sections are handled in the order they appear in the JSON, and unknown top-level keys are
     * skipped. The returned context still has to be passed to ImportContext.finish, which hands
     * the accumulated slot time range to the data access manager.
     */
    public static ImportContext importDB(ActivityStore store, JsonReader reader, ImportListener listener) throws IOException, InterruptedException {
        ImportContext context = new ImportContext();
        context.serverGen = store.genStore().getFirstOfType(GeneratorType.SERVER);
        // This runs before any section importer calls incAndGetLastRecId on the server generator.
        // The ids given to imported slots and recordings therefore advance from the state this
        // call sets.
        context.serverGen.setLastRecordId(store);
        // The store must be an ActivityStore2, or this cast throws ClassCastException before
        // anything is read.
        context.dam = new DataAccessManager((ActivityStore2)store);
        // readSlot widens this range for every imported slot, and treats a start of 0 as not yet
        // set.
        context.syncTimeRange = new SyncState();
        reader.beginObject();
        while (reader.hasNext()) {
            // Runs once per top-level key, before that section is read, so its effect falls
            // between sections rather than inside one.
            StoppableThread.checkCurrentThread();
            String name = reader.nextName();
            if ("alohaMetaSection".equals(name)) {
                importAlohaMetaSection(store,reader,listener,context);
            } else if ("generatorSection".equals(name)) {
                importGeneratorSection(store, reader, listener, context);
            } else if ("recordingSection".equals(name)) {
                importRecordingSection(store,reader,listener,context);
            } else if ("slotSection".equals(name)) {
                importSlotSection(store,reader,listener,context);
            } else if ("userSection".equals(name)) {
                importUserSection(store, reader, listener,context);
            } else {
                log.info("import:unrecognized name=" + name);
                reader.skipValue();
            }
        }
        reader.endObject();
        return context;
    }

    /**
     * The meta section content is skipped entirely; the only trace of it is one progress call with
     * zero counts.
     */
    private static void importAlohaMetaSection(ActivityStore store, JsonReader reader,
                                               ImportListener listener, ImportContext context) throws IOException, InterruptedException {
        reader.skipValue();
        if (listener != null) {
            listener.importProgress(ImportSection.AlohaMeta,0,0);
        }
    }

    private static void importGeneratorSection(ActivityStore store, JsonReader reader,
                                               ImportListener listener, ImportContext context) throws IOException, InterruptedException {
        // A section value that is not an object, such as null, is skipped without any progress
        // call.
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            reader.skipValue();
            return;
        }
        int nextItem = 0;
        // Reset to -1 so progress reported before itemCount is read shows an unknown total. If
        // generators precedes itemCount in the JSON, every call in that array carries -1.
        context.itemCount = -1;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("itemCount".equals(name)) {
                context.itemCount = reader.nextInt();
                if (listener != null) {
                    listener.importProgress(ImportSection.Generator, context.itemCount, nextItem);
                }
            } else if ("generators".equals(name)) {
                reader.beginArray();
                while (reader.hasNext()) {
                    // Each generator is parsed and stored before the next is read. nextItem counts
                    // generators read, including those importGenerator drops.
                    importGenerator(store,reader,listener,context);
                    nextItem += 1;
                    if (listener != null) {
                        listener.importProgress(ImportSection.Generator, context.itemCount, nextItem);
                    }
                }
                reader.endArray();
            } else {
                log.info("importGeneratorSection:unrecognized name=" + name);
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Parses one generator object into a new Generator, then decides between four outcomes: drop
     * it, update only the last server record id of a matching valid generator, insert it visible,
     * or insert it invalid. Ids, creation and deletion times, lastRecordId, time zone lists and
     * sensor flags from the JSON are skipped.
     */
    private static void importGenerator(ActivityStore store, JsonReader reader,
                                        ImportListener listener, ImportContext context) throws IOException {

        Generator generator = new Generator();
        String my_serial = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("_id".equals(name) || "id".equals(name)) {
                reader.skipValue();
            } else if ("_userId".equals(name) || "userId".equals(name)) {
                reader.skipValue();
            } else if ("batteryLevel".equals(name)) {
                reader.beginObject();
                while (reader.hasNext()) {
                    name = reader.nextName();
                    if ("hostGmtOffset".equals(name)) {
                        // Battery fields go straight into the generator's battery level object; an
                        // unknown key inside it is logged and skipped.
                        generator.batteryLevel().hostUtOffset = reader.nextInt();
                    } else if ("percent".equals(name)) {
                        generator.batteryLevel().batteryPercent = reader.nextInt();
                    } else if ("time".equals(name)) {
                        generator.batteryLevel().timestamp = reader.nextLong();
                    } else {
                        log.info("importGeneratorSection:batteryLevel:unrecognized name=" + name);
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else if ("channel".equals(name)) {
                // An unrecognized channel string passes null to setSyncChannelType.
                generator.setSyncChannelType(GenChannelTypeEnum.getEnum(reader.nextString()));
            } else if ("createTime".equals(name)) {
                reader.skipValue();
            } else if ("deleteTime".equals(name)) {
                reader.skipValue();
            } else if ("dfuFlavor".equals(name)) {
                generator.set_dfu_flavor(GenDfuFlavorEnum.getEnum(reader.nextString()));
            } else if ("envSensorFlags".equals(name)) {
                reader.skipValue();
            } else if ("flags".equals(name)) {
                // Flags are only switched on here. A flag missing from the array is not cleared,
                // and an unknown flag is logged and ignored.
                reader.beginArray();
                while (reader.hasNext()) {
                    String value = reader.nextString();
                    if ("vibe".equals(value)) {
                        generator.setVibrateOnLossOn();
                    } else if ("hide".equals(value)) {
                        generator.setHideFromUserOn();
                    } else if ("del".equals(value)) {
                        generator.setDeleteAfterReset();
                    } else if ("nosync".equals(value)) {
                        generator.setSyncDisabled();
                    } else {
                        log.info("importGeneratorSection:flags:unrecognized falg=" + value);
                    }
                }
                reader.endArray();
            } else if ("firmwareVersion".equals(name)) {
                generator.setFirmwareVersion(reader.nextString());
            } else if ("hwPlatformId".equals(name)) {
                generator.setHwPlatformId(reader.nextInt());
            } else if ("invalid".equals(name)) {
                // Unlike the flags array, invalid is applied in both directions. The pairing
                // checks after parsing may still set it.
                if (reader.nextBoolean()) {
                    generator.setInvalid();
                } else {
                    generator.clearInvalid();
                }
            } else if ("lastRecordId".equals(name)) {
                reader.skipValue();
            } else if ("lastRecordIdSeenByFcs".equals(name)) {
                // lastRecordIdSeenByFcs is the only record id kept. It decides below whether an
                // existing generator needs an update.
                generator.setLastServerRecordId(reader.nextLong());
            } else if ("lastSyncHostGmtOfs".equals(name)) {
                generator.syncTimeRange().hostGmtOffsetLastSync = reader.nextInt();
            } else if ("lastSyncNewestGmtOfs".equals(name)) {
                generator.syncTimeRange().gmtOffsetNewest = reader.nextInt();
            } else if ("lastSyncOldestGmtOfs".equals(name)) {
                generator.syncTimeRange().gmtOffsetOldest = reader.nextInt();
            } else if ("lastSyncStartTime".equals(name)) {
                generator.syncTimeRange().r.start = reader.nextLong();
            } else if ("lastSyncStopTime".equals(name)) {
                generator.syncTimeRange().r.end = reader.nextLong();
            } else if ("location".equals(name)) {
                // readLocation returns null for a non-object value, so a null location clears
                // nothing and sets null.
                generator.setLocation(readLocation(reader));
            } else if ("name".equals(name)) {
                // A non-string name, such as null, is skipped and leaves the name unset.
                if (reader.peek() != JsonToken.STRING) {
                    reader.skipValue();
                    continue;
                }
                generator.setName(reader.nextString());
            } else if ("preferredTimezones".equals(name)) {
                reader.skipValue();
            } else if ("preferredTimezonesEnabled".equals(name)) {
                reader.skipValue();
            } else if ("maxPreferredTimezones".equals(name)) {
                generator.setMaxPreferredTimezones(reader.nextInt());
            } else if ("prodInfo".equals(name)) {
                // Production info fields default to zero. If set is false or missing, the
                // production info is cleared whatever the other fields hold.
                int year = 0;
                int mon = 0;
                int day = 0;
                int hwRev = 0;
                int config = 0;
                int test = 0;
                int other = 0;
                boolean set = false;
                reader.beginObject();
                while (reader.hasNext()) {
                    name = reader.nextName();
                    if ("config".equals(name)) {
                        config = reader.nextInt();
                    } else if ("day".equals(name)) {
                        day = reader.nextInt();
                    } else if ("hwRev".equals(name)) {
                        hwRev = reader.nextInt();
                    } else if ("mon".equals(name)) {
                        mon = reader.nextInt();
                    } else if ("other".equals(name)) {
                        other = reader.nextInt();
                    } else if ("set".equals(name)) {
                        set = reader.nextBoolean();
                    } else if ("test".equals(name)) {
                        test = reader.nextInt();
                    } else if ("year".equals(name)) {
                        year = reader.nextInt();
                    } else {
                        log.info("importGeneratorSection:prodInfo:unrecognized name=" + name);
                        reader.skipValue();
                    }
                }
                if (!set) {
                    generator.productionInfo().clear();
                } else {
                    generator.productionInfo().assign(year,mon,day,hwRev,config,test,other);
                }
                reader.endObject();
            } else if ("protoSupportChecker".equals(name)) {
                reader.beginObject();
                while (reader.hasNext()) {
                    name = reader.nextName();
                    if ("bits".equals(name)) {
                        String s = reader.nextString();
                        // Packs a string of 0 and 1 characters into bytes, most significant bit
                        // first, rounding up to whole bytes. Example: 1000000001 has 10
                        // characters, so 2 bytes. Index 0 sets 0x80 in byte 0, and index 9 sets
                        // bit 6 of byte 1, giving {0x80, 0x40}. Any character other than 1 counts
                        // as 0.
                        byte[] p = new byte[(s.length()+7)/8];
                        for (int i = 0; i < s.length(); i++) {
                            if (s.charAt(i) == '1') {
                                p[ i / 8 ] |= 1 << (7-(i%8));
                            }
                        }
                        generator.setPduBits(p);
                    } else if ("level".equals(name)) {
                        // level here and syncProtoLevel below both call setProtocol, so whichever
                        // key comes later in the object decides the protocol.
                        generator.setProtocol(reader.nextInt());
                    } else {
                        log.info("importGeneratorSection:protoSupportChecker:unrecognized name=" + name);
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else if ("sensorFlags".equals(name)) {
                reader.skipValue();
            } else if ("serial".equals(name)) {
                // The serial is also kept locally, as the key for the skip check and the store
                // lookups after parsing.
                my_serial = reader.nextString();
                generator.setSerial(my_serial);
            } else if ("sleepMeasurementSite".equals(name)) {
                // Generators read the site through the codec that spells REMOTE as remote.
                generator.setSleepMeasurementSite(SleepMeasurementSiteEnumForGen.getEnum(reader.nextString()));
            } else if ("syncProtoLevel".equals(name)) {
                generator.setProtocol(reader.nextInt()); // override proto set first in protoSupportChecker
            } else if ("type".equals(name)) {
                // Overwritten after parsing whenever the platform id maps to a known type.
                generator.setType(GenTypeEnum.getEnum(reader.nextString()));
            } else if ("userPriority".equals(name)) {
                generator.setPriority(reader.nextInt());
            } else if ("uuidBLE".equals(name)) {
                generator.setUuidBle(reader.nextString());
            } else if("bleMacAddress".equals(name))
            {
                // A non-string MAC address, such as null, is skipped and leaves the address unset;
                // the Wi-Fi address below works the same way.
                if (reader.peek() != JsonToken.STRING) {
                    reader.skipValue();
                    continue;
                }
                generator.setBleMacAddress(reader.nextString());
            }
            else if("wifiMacAddress".equals(name))
            {
                if (reader.peek() != JsonToken.STRING) {
                    reader.skipValue();
                    continue;
                }
                generator.setWifiMacAddress(reader.nextString());
            }
            else if ("uuidFs".equals(name)) {
                // uuidFs pairs with the serial in the lookup that decides whether this generator
                // is already known.
                generator.setUuidFs(reader.nextInt());
            } else {
                log.info("importGenerator:unrecognized name=" + name);
                reader.skipValue();
            }
        }
        reader.endObject();

        log.info("importGenerator got generator " + my_serial + ", hwPlat = " + generator.hwPlatformId() + ", uuidFs = " + generator.uuidFs() + ", invalid = " + generator.invalid());
        // When the platform id maps to a type, that type wins over the JSON type. For unmapped ids
        // the JSON type stays. An unmapped id below 240 throws AssertionError, which is not among
        // the declared exceptions and so ends the whole import.
        GeneratorType genType = GeneratorType.fromPlatformId(generator.hwPlatformId());
        if(genType == null) {
            // an unknown platform id below the system range is unexpected
            if(generator.hwPlatformId() < 240) {
                android.util.Log.wtf("JQD DEBUG", "Couldn't get GenType for platform ID " + generator.hwPlatformId());
                throw new AssertionError();
            }
        } else {
            generator.setType(genType);
        }


        // Generators at or above HardwareVersion_SystemBase are never stored. Their id still went
        // through the type mapping above, so an unmapped id in that range does not throw.
        if (generator.hwPlatformId() >= Generator.HardwareVersion_SystemBase) {
            log.info("importGenerator: is fake platform, skip");
            return;
        }
        // Without a serial there is no key for matching, so the generator is dropped after
        // parsing.
        if (my_serial == null) {
            log.info("importGenerator: null serial, skip");
            return;
        }

        if ("newFc".equals("alpinerX") && generator.hwPlatformId() != 34 ) {
            log.info("importGenerator: not AlpinerX Skip");
            return;
        }
        if ("newFc".equals("hybrid") && generator.hwPlatformId() != 33) {
            log.info("importGenerator: not Hybrid Skip");
            return;
        }

        // look up including invalid generators
        Generator oldgen = store.genStore().getGeneratorByIdentifierIncludeInvalid(my_serial, generator.uuidFs());

        // only update if exists and is valid
        if (oldgen != null && oldgen.ok()) {
            // A stored generator matched by serial and uuidFs that reports ok() keeps all its own
            // settings. Only a differing lastServerRecordId is copied from the import and
            // persisted. Example: stored 120 and imported 150, so the stored value becomes 150 and
            // is upserted; equal values cause no write.
            log.info("importGenerator:serial=" + my_serial + ",oldgen=" + oldgen);
            if (oldgen.lastServerRecordId() != generator.lastServerRecordId()) {
                oldgen.setLastServerRecordId(generator.lastServerRecordId());
                log.info("importGenerator:update-lastServerRecordId from %d to %d:serial=%s:uuidFs=%d", oldgen.lastServerRecordId(), generator.lastServerRecordId(), my_serial, generator.uuidFs());
                store.genStore().upsertGenerator(oldgen);
            } else {
                log.info("importGenerator has nothing to update");
            }
            return;
        }

        // does not exist or is invalid
        if(generator.type() == GeneratorType.BLE || generator.type() == GeneratorType.WATCH) // Limit BLE bands on import
        {
            // BLE and WATCH count together toward MAX_BANDS_PAIRED. With the limit 1 and one
            // wireless generator already stored, 1 >= 1 marks the incoming one invalid.
            ArrayList<GeneratorType> wirelessGens = new ArrayList<>();
            wirelessGens.add(GeneratorType.BLE);
            wirelessGens.add(GeneratorType.WATCH);
            int numWireless = store.genStore().generatorCount(wirelessGens);
            if (numWireless >= MAX_BANDS_PAIRED) {
                log.info("importGenerator:too many wireless bands, marking invalid");
                generator.setInvalid(); // Import invisible
            }
        }


        // Second lookup, by serial alone. If a valid generator shares the serial, even with a
        // different uuidFs, the import is stored invalid, so a second visible generator with that
        // serial is not added here.
        oldgen = store.genStore().getGeneratorByIdentifier(my_serial);

        if (oldgen != null && oldgen.ok()) {
            generator.setInvalid(); // Insert invisible
        }
        log.info("importGenerator:upsert:serial=%s:uuidFs=", my_serial, generator.uuidFs());
        //noinspection WrongConstant
        store.genStore().upsertGenerator(generator);
        // Only a visible generator is announced as NEW_GENERATOR_IMPORTED on the event bus;
        // invalid inserts are stored without an event.
        if (!generator.invalid()) {
            EventBus.get().transmit(AppEvent.NEW_GENERATOR_IMPORTED, generator);
        }
    }

    /**
     * Reads an array of IANA zone names and resolves them to persistent time zone ids through a
     * TimeZoneStore on the same store. If either resolution step fails, it logs the failure and
     * returns a new TimeZoneIdList instead of throwing, so one bad name costs the whole list.
     */
    private static TimeZoneIdList importPreferredTimeZoneIdList(ActivityStore store, JsonReader reader)
            throws IOException
    {
        // read in a native array of strings
        ArrayList<String> a = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            a.add(reader.nextString());
        }
        reader.endArray();

        // TimeZoneStore::ianaNamesToTZInfoVector then TimeZoneStore::setPersistentIdsOnTZInfoVector then asIdList()
        String[] names = a.toArray(new String[a.size()]);
        // The cast needs an ActivityStore2, as in importDB.
        final TimeZoneStore tzstore = new TimeZoneStore((ActivityStore2)store);
        final RecordList recordingList = new RecordList();
        if (!tzstore.ianaNamesToTZInfoVector(names, recordingList)) {
            log.error("importPreferredTimeZoneIdList: ianaNamesToTZInfoVector failed, names follow");
            for (final String s : names) {
                log.error("\t" + s);
            }
            return new TimeZoneIdList();
        }
        if (!tzstore.setPersistentIdsOnTZInfoVector(recordingList)) {
            log.error("importPreferredTimeZoneIdList: setPersistentIdsOnTZInfoVector failed, WTF!");
            return new TimeZoneIdList();
        }
        return recordingList.asIdList();
    }

    /**
     * Reads an object and returns the TriState named by its value key. It returns UNSET_FALSE when
     * the key is absent and null when TriStateEnum does not know the string. Other keys are
     * skipped.
     */
    private static TriState importTriState(ActivityStore store, JsonReader reader)
            throws IOException
    {
        // return default if value is not present
        TriState val = TriState.UNSET_FALSE;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("value")) {
                val = TriStateEnum.getEnum(reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return val;
    }

    /**
     * Sleep and timed recordings are separate sub-objects, and each is fully staged and reconciled
     * before the next begins. Progress uses a fixed total of 2 for the two kinds, so a section
     * holding only one of them ends at 1 of 2.
     */
    private static void importRecordingSection(ActivityStore store, JsonReader reader,
                                               ImportListener listener, ImportContext context) throws IOException, InterruptedException {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            reader.skipValue();
            return;
        }
        int nextItem = 0;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("sleepRecordings".equals(name)) {
                importRecordingSlotsOfType(StoredItemType.SlotRecordingSleep,
                        SlotType.SLEEP,"sleepRecordingSlotArray",store,reader,listener,context);
                nextItem += 1;
                if (listener != null) {
                    listener.importProgress(ImportSection.Recording, 2, nextItem);
                }
            } else if ("timedRecordings".equals(name)) {
                importRecordingSlotsOfType(StoredItemType.SlotRecordingTimed,
                        SlotType.RECORDING,"timedRecordingSlotArray",store,reader,listener,context);
                nextItem += 1;
                if (listener != null) {
                    listener.importProgress(ImportSection.Recording, 2, nextItem);
                }
            } else {
                log.info("importRecordingSection:unrecognized name=" + name);
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Reads every entry of the array named arrayName before it changes the store, then makes two
     * passes over the staged list. Removals for every entry are complete before any insert. That
     * way a copy deleted because its times changed is gone before its replacement is saved and
     * recorded. Each pass reports progress from 1 to the entry count again.
     */
    private static void importRecordingSlotsOfType(StoredItemType itemType, SlotType slotType,
                                                   String arrayName, ActivityStore store, JsonReader reader,
                                                   ImportListener listener, ImportContext context) throws IOException, InterruptedException {
        int nextItem = 0;
        ArrayList<RecordingEntry> plist = new ArrayList<>();
        // itemType and slotType stay set on the context after return. importSlotSection overwrites
        // them before it uses them.
        context.itemType = itemType;
        context.slotType = slotType;
        // -1 until itemCount is read, as in the other section importers.
        context.itemCount = -1;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("itemCount".equals(name)) {
                context.itemCount = reader.nextInt();
                if (listener != null) {
                    listener.importProgress(context.itemType, context.itemCount, nextItem);
                }
            } else if (arrayName.equals(name)) {
                reader.beginArray();
                while (reader.hasNext()) {
                    // Uses the three-argument constructor; the item type chooses the slot and
                    // recording readers for the entry.
                    RecordingEntry p = new RecordingEntry(itemType, reader, 0);
                    plist.add(p);
                    nextItem += 1;
                    if (listener != null) {
                        listener.importProgress(context.itemType, context.itemCount, nextItem);
                    }
                }
                reader.endArray();
            } else {
                log.info("importRecordingSlotsOfType:unrecognized name=" + name);
                reader.skipValue();
            }
        }
        // Nothing has been written to the store up to this point, so a malformed entry throws
        // before any deletion happens.
        reader.endObject();
        // 1. for each identity
        //     1a. read generator via hw platform id and serial (if found)
        //     1b. read recording id from slot
        //     1c. If recording not found
        //         1c1. if generator exists, remove the recording its slot refers to
        //         1c2. remove recording identified by the recording identity and forget its orig id
        //     1d. if recording found
        //         1d1. If the start/end times do not match
        //             1d1a. remove the recording its slot refers to
        //             1d1b. remove recording identified by the recording identity and forget its orig id
        // 2. for each identity
        //     2a. if we cannot resolve an already imported recoding via the recording orig id
        //         2a1. save the recording, incl. generating a new recording id
        //         2a2. save the recording orig
        //     2b. we have a recording, so update the recording slot
        RecordingOriginStore recOrigStore = new RecordingOriginStore(store);
        // 1. remove outdated recordings
        nextItem = 0;
        // Removal pass. Recordings are deleted here but never saved, so later entries cannot
        // disturb copies saved in the second pass of this same call.
        for (RecordingEntry e : plist) {
            nextItem += 1;
            if (listener != null) {
                listener.importProgress(context.itemType, context.itemCount, nextItem);
            }
            // get generator even if it is invalid
            Generator curGen = store.genStore().getGeneratorByIdentifierHwPlatformId(
                    e.identity.genIdentity.serial, e.identity.genIdentity.hwPlatformId);
            // The generator is looked up by serial and platform id from the entry's identity, even
            // if it is invalid. Only one that reports ok() is used to find a slot-linked
            // recording. Every entry must therefore carry an identity with genIdentity.
            if (e.recording == null) {
                // c1.
                if (curGen != null && curGen.ok()) {
                    // Finds the recording linked from this generator's slot with the entry slot's
                    // timestamp or unique id. A result of 0 means no such slot, and nothing is
                    // deleted on this side.
                    long recId = recordingIdOfRecordingSlot(store,slotType,e.slot.getTimestamp(), e.slot.getUniqueId(), curGen.dbid());
                    if (recId != 0) {
                        Recording r = store.recordingStore().getRecordingById(recId);
                        if (r != null && r.ok()) {
                            store.recordingStore().deleteRecording(r, true);
                        }
                    }
                }
                // c2.
                if (recOrigStore.contains(e.identity)) {
                    // A null or zero mapped id means there is nothing to delete, and the mapping
                    // then stays in place.
                    Long recId = recOrigStore.recordingDbidFor(e.identity);
                    if (recId != null && recId != 0) {
                        Recording r = store.recordingStore().getRecordingById(recId);
                        if (r != null && r.ok()) {
                            store.recordingStore().deleteRecording(r, true);
                            recOrigStore.remove(e.identity);
                        }
                    }
                }
            } else {
                // d1.
                if (curGen != null && curGen.ok()) {
                    long recId = recordingIdOfRecordingSlot(store,slotType,e.slot.getTimestamp(), e.slot.getUniqueId(), curGen.dbid());
                    if (recId != 0) {
                        Recording r = store.recordingStore().getRecordingById(recId);
                        // Deletion here depends only on a band-local start or end mismatch.
                        // Example: stored end 5000 and imported end 5300 differ, so the
                        // slot-linked copy is deleted; equal start and end keep it.
                        if (r != null && (r.getBandLocalTimestampStart() != e.recording.getBandLocalTimestampStart() ||
                                r.getBandLocalTimestampEnd() != e.recording.getBandLocalTimestampEnd())) {
                            store.recordingStore().deleteRecording(r, true);
                        }
                    }
                }
                // d2.
                if (recOrigStore.contains(e.identity)) {
                    // When the copy made by an earlier import differs in time, it is deleted and
                    // its origin mapping dropped. That makes the second pass save the incoming
                    // recording as new.
                    Long origRecId = recOrigStore.recordingDbidFor(e.identity);
                    if (origRecId != null && origRecId != 0) {
                        Recording r = store.recordingStore().getRecordingById(origRecId);
                        if (r != null && r.ok()) {
                            if (r.getBandLocalTimestampStart() != e.recording.getBandLocalTimestampStart() ||
                                    r.getBandLocalTimestampEnd() != e.recording.getBandLocalTimestampEnd()) {
                                store.recordingStore().deleteRecording(r, true);
                                // if we have an orig id, it has changed, so abandon it
                                recOrigStore.remove(e.identity);
                            }
                        }
                    }
                }
            }
        }
        // 2. import
        nextItem = 0;
        // Import pass. Entries without a recording object only took part in removal, so they write
        // neither a recording nor a slot here.
        for (RecordingEntry e : plist) {
            nextItem += 1;
            if (listener != null) {
                listener.importProgress(context.itemType, context.itemCount, nextItem);
            }
            if (e.recording != null) {
                // 2a.
                Long recId = recOrigStore.recordingDbidFor(e.identity);
                // A null origin id means this identity was never imported, or its copy was dropped
                // in the removal pass. The recording is then bound to the server generator with a
                // fresh unique id and saved.
                if (recId == null) {
                    e.recording.setGeneratorId(context.serverGen.dbid());
                    e.recording.setUniqueId(context.serverGen.incAndGetLastRecId());
                    // Histogram rows and the origin mapping are written only when saveRecording
                    // reports success.
                    if (context.dam.saveRecording(e.recording, false, true)) {
                        // 2a1.
                        if (e.histogramArray != null) {
                            // Only timed entries carry a histogram list, so the cast holds for
                            // every list that is non-null here.
                            for (RecordingHistogram rh : e.histogramArray) {
                                ((TimedRecording)e.recording).addAndSaveHistogramEntryOn(rh, (ActivityStore2)store);
                            }
                        }
                        // The dbid is read after saving. The new origin mapping pairs the source
                        // identity with this local id, so a later import of the same identity
                        // finds it in the removal and import passes.
                        recId = e.recording.dbid();
                        // 2a2.
                        RecordingId rid = new RecordingId(
                                e.identity.genIdentity,
                                e.identity.uniqueRecId,
                                e.identity.serverDeviceId,
                                recId
                        );
                        recOrigStore.add(rid);
                    }
                }
                // 2b.
                Slot s = e.slot;
                // Every imported slot is bound to the server generator with a new unique id and
                // its priority, whichever generator the entry came from. It then points at the
                // recording found or saved above.
                s.setGeneratorId(context.serverGen.dbid());
                s.setUniqueId(context.serverGen.incAndGetLastRecId());
                s.setUserPriority(context.serverGen.priority()); 
                // Sleep entries carry a SleepSlot and timed entries a RecordingSlot; any other
                // class throws AssertionError.
                if (s instanceof RecordingSlot) {
                    ((RecordingSlot)s).setRecordingId(recId);
                } else if(s instanceof SleepSlot) {
                    ((SleepSlot)s).setRecordingId(recId);
                } else {
                    throw new AssertionError();
                }
                store.slotStore().upsertSlot(s);
            }
        }
    }

    /**
     * Looks up the recording id held in a slot detail row of one generator. With uniqueId 0 the
     * slot is matched by its timestamp, otherwise by its unique record id. Only RECORDING and
     * SLEEP have queries; other slot types return 0 without touching the database, and callers
     * treat 0 as no match.
     */
    private static long recordingIdOfRecordingSlot(ActivityStore store, SlotType t, long tsgmt, long uniqueId, long genId) {
        String sql = null;
        String args[] = null;
        if (uniqueId == 0) {
            switch (t) {
            case RECORDING:
                // The timestamp query for activity detail also filters on the RECORDING slot type
                // value, while the sleep variant filters by timestamp and generator only.
                sql = "SELECT TSlotActivityDetail._recordingId FROM TSlotActivityDetail JOIN TSlot ON TSlot._id=TSlotActivityDetail._slotId WHERE TSlot.tTimestamp=? AND TSlot.eSlotType=? AND TSlot._generatorId=?";
                args = new String[]{String.valueOf(tsgmt),String.valueOf(SlotType.RECORDING.value()),String.valueOf(genId)};
                break;
            case SLEEP:
                sql = "SELECT TSlotSleepDetail._recordingId FROM TSlotSleepDetail JOIN TSlot ON TSlot._id=TSlotSleepDetail._slotId WHERE TSlot.tTimestamp=? AND TSlot._generatorId=?";
                args = new String[]{String.valueOf(tsgmt),String.valueOf(genId)};
                break;
            default:
                return 0;
            }
        } else {
            switch (t) {
            case RECORDING:
                sql = "SELECT TSlotActivityDetail._recordingId FROM TSlotActivityDetail JOIN TSlot ON TSlot._id=TSlotActivityDetail._slotId WHERE TSlot.nUniqueRecId=? AND TSlot._generatorId=?";
                args = new String[]{String.valueOf(uniqueId),String.valueOf(genId)};
                break;
            case SLEEP:
                sql = "SELECT TSlotSleepDetail._recordingId FROM TSlotSleepDetail JOIN TSlot ON TSlot._id=TSlotSleepDetail._slotId WHERE TSlot.nUniqueRecId=? AND TSlot._generatorId=?";
                args = new String[]{String.valueOf(uniqueId),String.valueOf(genId)};
                break;
            default:
                return 0;
            }
        }
        return store.db.longForQuery(sql,args);
    }

    /**
     * Reads a sleep recording object key by key into a new SleepRecording. rIdentity is an
     * optional one-element output array: when given, the generatorIdentity object is parsed into
     * index 0, otherwise it is skipped. Ids, generator info and secsSleep are skipped, and unknown
     * keys are logged and skipped.
     */
    @SuppressWarnings("unused")
    static SleepRecording readRecordingSleep(JsonReader reader, GeneratorIdentity[] rIdentity) throws IOException {
        SleepRecording val = new SleepRecording();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("awakeToSleepTransitions".equals(name)) {
                val.setAwakeToSleepTransitions(reader.nextInt());
            } else if ("deepToLightTransitions".equals(name)) {
                val.setDeepToLightTransitions(reader.nextInt());
            } else if ("deleteState".equals(name)) {
                val.setDeleteState(DeleteStateEnum.getEnum(reader.nextString()));
            } else if ("duration".equals(name)) {
                val.setDuration(reader.nextInt());
            } else if ("endTimeBlt".equals(name)) {
                // Band-local start and end are the values the reconciliation passes compare
                // against stored recordings.
                val.setBandLocalTimestampEnd(reader.nextLong());
            } else if ("endTimeGmt".equals(name)) {
                val.setTimestampEnd(reader.nextLong());
            } else if ("generatorId".equals(name)) {
                val.setGeneratorId(reader.nextLong());
            } else if ("generatorIdentity".equals(name)) {
                if (rIdentity == null) {
                    reader.skipValue();
                } else {
                    rIdentity[0] = readGeneratorIdentity(reader);
                }
            } else if ("generatorInfo".equals(name)) {
                reader.skipValue();
            } else if ("gmtOffset".equals(name)) {
                // gmtOffset is the start offset; gmtOffsetEnd sets the end offset separately.
                val.setUtOffsetStart(reader.nextInt());
            } else if ("gmtOffsetEnd".equals(name)) {
                val.setUtOffsetEnd(reader.nextInt());
            } else if ("id".equals(name)) {
                reader.skipValue();
            } else if ("lightToDeepTransitions".equals(name)) {
                val.setLightToDeepTransitions(reader.nextInt());
            } else if ("location".equals(name)) {
                val.setLocation(readLocation(reader));
            } else if ("measurementSensitivity".equals(name)) {
                val.setMeasurementSensitivity(reader.nextInt());
            } else if ("measurementSite".equals(name)) {
                // Recordings read the site through the codec that spells REMOTE as station.
                val.setMeasurementSite(SleepMeasurementSiteEnum.getEnum(reader.nextString()));
            } else if ("measurementType".equals(name)) {
                val.setMeasurementType(reader.nextInt());
            } else if ("name".equals(name)) {
                // A non-string name, such as null, is skipped and leaves the name unset.
                if (reader.peek() != JsonToken.STRING) {
                    reader.skipValue();
                    continue;
                }
                val.setName(reader.nextString());
            } else if ("recordingFlags".equals(name)) {
                readRecordingFlags(val, reader);
            } else if ("redundantForTime".equals(name)) {
                // redundantForTime is applied in both directions, unlike the flags array.
                if (reader.nextBoolean()) {
                    val.setRedundantForTime();
                } else {
                    val.clearRedundantForTime();
                }
            } else if ("secsAwake".equals(name)) {
                val.setSecsAwake(reader.nextInt());
            } else if ("secsDeep".equals(name)) {
                val.setSecsDeep(reader.nextInt());
            } else if ("secsLight".equals(name)) {
                val.setSecsLight(reader.nextInt());
            } else if ("secsSleep".equals(name)) {
                // secsSleep is not stored; only awake, deep and light seconds are set.
                reader.skipValue();
            } else if ("sleepToAwakeTransitions".equals(name)) {
                val.setSleepToAwakeTransitions(reader.nextInt());
            } else if ("startTimeBlt".equals(name)) {
                val.setBandLocalTimestampStart(reader.nextLong());
            } else if ("startTimeGmt".equals(name)) {
                val.setTimestampStart(reader.nextLong());
            } else if ("state".equals(name)) {
                // An unknown state string sets null.
                val.setState(RecordingStateEnum.getEnum(reader.nextString()));
            } else if ("tts".equals(name)) {
                val.setTimeToSleep(reader.nextInt());
            } else if ("type".equals(name)) {
                val.setType(RecordingTypeEnum.getEnum(reader.nextString()));
            } else if ("uniqueId".equals(name)) {
                // The unique id read here is replaced with a fresh server id when the importer
                // saves the recording as new.
                val.setUniqueId(reader.nextLong());
            } else {
                log.info("readRecordingSleep:unrecognized name=" + name);
                reader.skipValue();
            }
        }
        reader.endObject();
        return val;
    }

    /**
     * Reads the sleep slot half of an entry. dbid, generatorId, tsBLT, type and uniqueRecId are
     * skipped, because importRecordingSlotsOfType binds the slot to the server generator with a
     * new unique id before storing it.
     */
    @SuppressWarnings("unused")
    static SleepSlot readSlotSleep(JsonReader reader) throws IOException {
        SleepSlot val = new SleepSlot();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("dbid".equals(name)) {
                reader.skipValue();
            } else if ("generatorId".equals(name)) {
                reader.skipValue();
            } else if ("gmtOffset".equals(name)) {
                val.setUtOffset(reader.nextInt());
            } else if ("location".equals(name)) {
                val.setLocation(readLocation(reader));
            } else if ("metric".equals(name)) {
                val.setSleepMetric(reader.nextInt());
            } else if ("sleepType".equals(name)) {
                // An unknown sleep type string sets null.
                val.setSleepType(SleepTypeEnum.getEnum(reader.nextString()));
            } else if ("tsBLT".equals(name)) {
                reader.skipValue();
            } else if ("tsGMT".equals(name)) {
                val.setTimestamp(reader.nextLong());
            } else if ("type".equals(name)) {
                reader.skipValue();
            } else if ("uniqueRecId".equals(name)) {
                reader.skipValue();
            } else if ("userPriority".equals(name)) {
                val.setUserPriority(reader.nextInt());
            } else {
                log.info("readSlotSleep:unrecognized name=" + name);
                reader.skipValue();
            }
        }
        reader.endObject();
        return val;
    }

    /**
     * Reads timed recordings the way readRecordingSleep reads sleep ones, with activity totals in
     * place of sleep stages. histogramArray is an optional output list; when it is null, any
     * histogramSection is skipped.
     */
    @SuppressWarnings("unused")
    static TimedRecording readRecordingTimed(JsonReader reader, GeneratorIdentity[] rIdentity, ArrayList<RecordingHistogram> histogramArray) throws IOException {
        TimedRecording val = new TimedRecording();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("activeTime".equals(name)) {
                val.setActiveTime(reader.nextInt());
            } else if ("calDistanceM".equals(name)) {
                // Distances and calories are read as doubles; counts and durations as ints.
                val.setCalibratedDistanceM(reader.nextDouble());
            } else if ("calState".equals(name)) {
                val.setCalState(RecordingCalStateEnum.getEnum(reader.nextString()));
            } else if ("canUseToCal".equals(name)) {
                // canUseToCal goes through a boolean setter, while useToCal below is set or
                // cleared.
                val.setCanUseToCalibrate(reader.nextBoolean());
            } else if ("deleteState".equals(name)) {
                val.setDeleteState(DeleteStateEnum.getEnum(reader.nextString()));
            } else if ("distanceM".equals(name)) {
                val.setDistanceM(reader.nextDouble());
            } else if ("duration".equals(name)) {
                val.setDuration(reader.nextInt());
            } else if ("endTimeBlt".equals(name)) {
                val.setBandLocalTimestampEnd(reader.nextLong());
            } else if ("endTimeGmt".equals(name)) {
                val.setTimestampEnd(reader.nextLong());
            } else if ("generatorId".equals(name)) {
                val.setGeneratorId(reader.nextLong());
            } else if ("generatorInfo".equals(name)) {
                reader.skipValue();
            } else if ("generatorIdentity".equals(name)) {
                if (rIdentity == null) {
                    reader.skipValue();
                } else {
                    rIdentity[0] = readGeneratorIdentity(reader);
                }
            } else if ("gmtOffset".equals(name)) {
                val.setUtOffsetStart(reader.nextInt());
            } else if ("gmtOffsetEnd".equals(name)) {
                val.setUtOffsetEnd(reader.nextInt());
            } else if ("histogramSection".equals(name)) {
                // Rows are appended to the caller's list, so one list passed for several
                // recordings would mix their rows.
                if (histogramArray == null) {
                    reader.skipValue();
                } else {
                    readHistogramSection(histogramArray,reader);
                }
            } else if ("id".equals(name)) {
                reader.skipValue();
            } else if ("kCals".equals(name)) {
                val.setKcals(reader.nextDouble());
            } else if ("location".equals(name)) {
                val.setLocation(readLocation(reader));
            } else if ("name".equals(name)) {
                if (reader.peek() != JsonToken.STRING) {
                    reader.skipValue();
                    continue;
                }
                val.setName(reader.nextString());
            } else if ("recordingFlags".equals(name)) {
                readRecordingFlags(val, reader);
            } else if ("redundantForTime".equals(name)) {
                if (reader.nextBoolean()) {
                    val.setRedundantForTime();
                } else {
                    val.clearRedundantForTime();
                }
            } else if ("startTimeBlt".equals(name)) {
                val.setBandLocalTimestampStart(reader.nextLong());
            } else if ("startTimeGmt".equals(name)) {
                val.setTimestampStart(reader.nextLong());
            } else if ("state".equals(name)) {
                val.setState(RecordingStateEnum.getEnum(reader.nextString()));
            } else if ("steps".equals(name)) {
                val.setSteps(reader.nextInt());
            } else if ("type".equals(name)) {
                val.setType(RecordingTypeEnum.getEnum(reader.nextString()));
            } else if ("uniqueId".equals(name)) {
                val.setUniqueId(reader.nextLong());
            } else if ("useToCal".equals(name)) {
                if (reader.nextBoolean()) {
                    val.setUseToCalibrate();
                } else {
                    val.clearUseToCalibrate();
                }
            } else if ("activityTypeSummary".equals(name)) {
                // The activity type summary is kept as the raw int from the JSON.
                val.setActivityTypeSummary(reader.nextInt());
            } else {
                log.info("readRecordingTimed:unrecognized name=" + name);
                reader.skipValue();
            }
        }
        reader.endObject();
        return val;
    }

    /**
     * Reads the timed recording slot. As in readSlotSleep, identity-like keys are skipped because
     * the importer reassigns them.
     */
    @SuppressWarnings("unused")
    static RecordingSlot readSlotRec(JsonReader reader) throws IOException {
        RecordingSlot val = new RecordingSlot();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("activeTime".equals(name)) {
                val.setActiveTime(reader.nextInt());
            } else if ("activityType".equals(name)) {
                // An unknown activity string sets null here, unlike readActType, which falls back
                // to UNDEFINED.
                val.setActivityType(ActTypeEnum.getEnum(reader.nextString()));
            } else if ("dbid".equals(name)) {
                reader.skipValue();
            } else if ("distanceM".equals(name)) {
                val.setDistanceM(reader.nextDouble());
            } else if ("generatorId".equals(name)) {
                reader.skipValue();
            } else if ("gmtOffset".equals(name)) {
                val.setUtOffset(reader.nextInt());
            } else if ("isAerobic".equals(name)) {
                val.setAerobic(reader.nextBoolean());
            } else if ("kCals".equals(name)) {
                val.setKcals(reader.nextDouble());
            } else if ("location".equals(name)) {
                val.setLocation(readLocation(reader));
            } else if ("steps".equals(name)) {
                val.setSteps(reader.nextInt());
            } else if ("tsBLT".equals(name)) {
                reader.skipValue();
            } else if ("tsGMT".equals(name)) {
                val.setTimestamp(reader.nextLong());
            } else if ("type".equals(name)) {
                reader.skipValue();
            } else if ("uniqueRecId".equals(name)) {
                reader.skipValue();
            } else if ("userPriority".equals(name)) {
                val.setUserPriority(reader.nextInt());
            } else {
                log.info("readSlotRec:unrecognized name=" + name);
                reader.skipValue();
            }
        }
        reader.endObject();
        return val;
    }


    /**
     * Flags are only set, never cleared. Both capitalizations of UserChangedTime are accepted, and
     * UserRecovered sets the user-created flag. Unknown flags are logged and ignored.
     */
    private static void readRecordingFlags(Recording recording, JsonReader reader) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            String value = reader.nextString();
            switch (value) {
                case "UserChangedTime":
                    recording.setUserChangedTime();
                    break;
                case "userChangedTime":
                    recording.setUserChangedTime();
                    break;
                case "UserRecovered":
                    recording.setUserCreated();
                    break;
                case "GenAutoStopped":
                    recording.setGenAutoStopped();
                    break;
                case "Hidden":
                    recording.setHidden();
                    break;
                case "ManuallyCreated":
                    recording.setManuallyCreated();
                    break;
                case "HideFromServer":
                    recording.setHideFromServer();
                    break;
                default:
                    log.info("readRecordingFlags:unrecognized value=" + value);
                    break;
            }
        }
        reader.endArray();
    }

    /**
     * Histogram data is columnar: histogramArrayFields names the column at each position, and
     * histogramData holds one array per row. The field list must come before the data, since rows
     * are decoded as they are read. With the data first, the list is empty, every value is
     * skipped, and each row becomes a RecordingHistogram with zero cadence and zero steps.
     */
    private static void readHistogramSection(ArrayList<RecordingHistogram> histogramArray, JsonReader reader) throws IOException {
        ArrayList<String> fields = new ArrayList<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // The count is not used; the number of rows read decides how many entries are added.
            if ("itemCount".equals(name)) {
                reader.skipValue();
            } else if ("histogramArrayFields".equals(name)) {
                reader.beginArray();
                while (reader.hasNext()) {
                    fields.add(reader.nextString());
                }
                reader.endArray();
                if (false) {
                    StringWriter swriter = null;
                    reader = new JsonReader(new StringReader(swriter.toString()));
                    readHistogramEntries(fields, histogramArray, reader);
                }
            } else if ("histogramData".equals(name)) {
                readHistogramEntries(fields, histogramArray, reader);
            } else {
                log.info("readHistogramSection:unrecognized name=" + name);
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Maps each value in a row to the field name at the same position. Example: fields [steps,
     * cadence] and row [120, 80] give steps 120 and cadence 80, passed to the constructor as (80,
     * 120). Other fields are skipped, and a short row leaves 0 for the missing values.
     */
    private static void readHistogramEntries(ArrayList<String> fields, ArrayList<RecordingHistogram> histogramArray, JsonReader reader) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginArray();
            int steps = 0;
            int cadence = 0;
            int n = 0;
            while (reader.hasNext()) {
                if (n >= fields.size()) {
                    // more values than known fields
                    reader.skipValue();
                    continue;
                }
                String name = fields.get(n++);
                if ("steps".equals(name)) {
                    steps = reader.nextInt();
                } else if ("cadence".equals(name)) {
                    cadence = reader.nextInt();
                } else {
                    log.info("readHistogramArray:unrecognized name=" + name);
                    reader.skipValue();
                }
            }
            reader.endArray();
            // One histogram entry is added per row, even when no value matched a known field.
            RecordingHistogram rh = new RecordingHistogram(cadence,steps);
            histogramArray.add(rh);
        }
        reader.endArray();
    }

    /**
     * Each known slot array is stored as it is read. Context item and slot types are set first so
     * that the progress calls made while it is read carry the right kind. respirationSlots are
     * skipped, and progress uses a fixed total of 4 for the four imported kinds.
     */
    private static void importSlotSection(ActivityStore store, JsonReader reader,
                                          ImportListener listener, ImportContext context)
            throws IOException, InterruptedException {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            log.info("importSlotSection:unexpected:" + reader.peek());
            reader.skipValue();
            return;
        }
        int nextItem = 0;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("monitorSlots".equals(name)) {
                context.itemType = StoredItemType.SlotMon;
                context.slotType = SlotType.MONITOR;
                // A null result list makes importSlotDataArray write rows to the store instead of
                // collecting them.
                importSlots(MonitorSlot.class, null, store, reader, listener, context);
                nextItem += 1;
                if (listener != null) {
                    listener.importProgress(ImportSection.Slot, 4, nextItem);
                }
            } else if ("rmrSlots".equals(name)) {
                context.itemType = StoredItemType.SlotRMR;
                context.slotType = SlotType.RMR;
                importSlots(RmrSlot.class, null, store, reader, listener, context);
                nextItem += 1;
                if (listener != null) {
                    listener.importProgress(ImportSection.Slot, 4, nextItem);
                }
            } else if ("respirationSlots".equals(name)) {
                // ignored
                reader.skipValue();
            } else if ("userHeartRateSlots".equals(name)) {
                context.itemType = StoredItemType.SlotHeart;
                context.slotType = SlotType.HEART_RATE;
                importSlots(HeartRateSlot.class, null, store, reader, listener, context);
                nextItem += 1;
                if (listener != null) {
                    listener.importProgress(ImportSection.Slot, 4, nextItem);
                }
            } else if ("userWeightSlots".equals(name)) {
                context.itemType = StoredItemType.SlotUserWeight;
                context.slotType = SlotType.WEIGHT;
                importSlots(WeightSlot.class, null, store, reader, listener, context);
                nextItem += 1;
                if (listener != null) {
                    listener.importProgress(ImportSection.Slot, 4, nextItem);
                }
            } else {
                log.info("importSlotSection:unrecognized name=" + name);
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Reads one slot array object in columnar form: slotArrayFields names each column, and
     * slotDataArray holds one array per slot. The two keys may arrive in either order. If the data
     * comes first, it is copied into a StringWriter as JSON text and replayed through a new
     * JsonReader once the field list is read. If no field list follows, the buffered data is not
     * imported.
     */
    private static void importSlots(Class<? extends Slot> slotKlass, ArrayList<Slot> rlist,
                                    ActivityStore store,
                                    JsonReader reader, ImportListener listener, ImportContext context)
            throws IOException, InterruptedException {
        log.info("importSlots:itemType:" + context.itemType);
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            log.info("importSlots:unexpected:" + reader.peek());
            reader.skipValue();
            return;
        }
        ArrayList<String> fields = null;
        StringWriter swriter = null;
        // The caller's itemCount is saved and restored at the end, so this array's count does not
        // carry past it.
        int prevItemCount = context.itemCount;
        context.itemCount = -1;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("itemCount".equals(name)) {
                context.itemCount = reader.nextInt();
                if (listener != null) {
                    // nextItem -1 marks the total being announced before any row is read.
                    listener.importProgress(context.itemType, context.slotType, context.itemCount, -1);
                }
            } else if ("slotArrayFields".equals(name)) {
                // A second slotArrayFields key replaces the field list for any data read after it.
                fields = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    fields.add(reader.nextString());
                }
                reader.endArray();
                if (swriter != null) {
                    StringReader sreader = new StringReader(swriter.toString());
                    JsonReader jsonFCover = new JsonReader(sreader);
                    importSlotDataArray(fields, rlist, slotKlass, store, jsonFCover, listener, context);
                    // Cleared so that the buffered copy is replayed at most once.
                    swriter = null;
                }
            } else if ("slotDataArray".equals(name)) {
                if (fields != null) {
                    log.info("importSlots:fields known");
                    importSlotDataArray(fields, rlist, slotKlass, store, reader, listener, context);
                } else {
                    swriter = new StringWriter();
                    // copyJsonValue consumes the whole array from the main reader, leaving it
                    // positioned at the next key.
                    copyJsonValue(reader,new JsonWriter(swriter));
                    log.info("importSlots:fields unknown:copy of slotDataArray=" + swriter);
                }
            } else {
                log.info("importSlots:unrecognized name=" + name);
                reader.skipValue();
            }
        }
        reader.endObject();
        context.itemCount = prevItemCount;
    }

    /**
     * Turns each row of the data array into a slot. With a result list the slots are only
     * collected. Otherwise monitor and RMR slots go to the data access manager's
     * resolveServerSlot, and every other kind is upserted straight into the slot store, with one
     * progress call per row. A value that is not an array is skipped.
     */
    private static void importSlotDataArray(ArrayList<String> fields, ArrayList<Slot> rlist,
                                            Class<? extends Slot> slotKlass,
                                            ActivityStore store,
                                            JsonReader reader, ImportListener listener,
                                            ImportContext context)
            throws IOException, InterruptedException {
        if (reader.peek() != JsonToken.BEGIN_ARRAY) {
            reader.skipValue();
            return;
        }
        SlotStore sstore = store.slotStore();
        int nextItem = 0;
        reader.beginArray();
        if (rlist != null) {
            while (reader.hasNext()) {
                Slot slot = readSlot(fields, slotKlass, reader, context);
                rlist.add(slot);
            }
        } else {
            if (slotKlass == MonitorSlot.class || slotKlass == RmrSlot.class) {
                while (reader.hasNext()) {
                    Slot slot = readSlot(fields, slotKlass, reader, context);
                    context.dam.resolveServerSlot(slot);
                    nextItem += 1;
                    if (listener != null) {
                        listener.importProgress(context.itemType, context.slotType, context.itemCount, nextItem);
                    }
                }
            } else {
                while (reader.hasNext()) {
                    Slot slot = readSlot(fields, slotKlass, reader, context);
                    sstore.upsertSlot(slot);
                    nextItem += 1;
                    if (listener != null) {
                        listener.importProgress(context.itemType, context.slotType, context.itemCount, nextItem);
                    }
                }
            }
        }
        reader.endArray();
    }

    /**
     * Creates a slot of the requested class through its no-argument constructor, binds it to the
     * server generator with the next unique id, then fills it by position from the field list.
     * Fields of a particular subclass cast the slot, so the field list must match slotClass: a bpm
     * column in a weight array throws ClassCastException. kCals goes to ActivitySlot, and KCals
     * with a capital K to RmrSlot.
     */
    private static Slot readSlot(ArrayList<String> fields, Class<? extends Slot> slotClass, JsonReader reader,
                                  ImportContext context) throws IOException {
        Slot slot = null;
        try {
            slot = slotClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
        slot.setGeneratorId(context.serverGen.dbid()); // all slots are bound to server generator
        slot.setUserGeneratorPriority(context.serverGen.priority());
        // Each slot takes one id from the server generator's counter, in row order, even if the
        // row later fails to parse.
        slot.setUniqueId(context.serverGen.incAndGetLastRecId());

        // n indexes the field list. Values past its end are skipped, and columns missing from a
        // short row keep the slot's defaults.
        int n = 0;
        reader.beginArray();
        while (reader.hasNext()) {
            if (n >= fields.size()) {
                // more values than known fields
                reader.skipValue();
                continue;
            }
            String name = fields.get(n++);
            // dbid, generatorId, uniqueRecId, tsBLT and type are skipped because identity and
            // binding were set above.
            if ("dbid".equals(name)) {
                reader.skipValue();
            } else if ("generatorId".equals(name)) {
                reader.skipValue();
            } else if ("location".equals(name)) {
                slot.setLocation(readLocation(reader));
            } else if ("uniqueRecId".equals(name)) {
                reader.skipValue();
            } else if ("tsGMT".equals(name)) {
                slot.setTimestamp(reader.nextLong());
            } else if ("tsBLT".equals(name)) {
                reader.skipValue();
            } else if ("gmtOffset".equals(name)) {
                slot.setUtOffset(reader.nextInt());
            } else if ("userPriority".equals(name)) {
                slot.setUserPriority(reader.nextInt());
            } else if("type".equals(name)) {
                reader.skipValue();
            } else if ("steps".equals(name)) {
                ((ActivitySlot) slot).setSteps(reader.nextInt());
            } else if ("distanceM".equals(name)) {
                ((ActivitySlot) slot).setDistanceM(reader.nextDouble());
            } else if ("kCals".equals(name)) {
                ((ActivitySlot) slot).setKcals(reader.nextDouble());
            } else if ("activeTime".equals(name)) {
                ((ActivitySlot) slot).setActiveTime(reader.nextInt());
            } else if ("isAerobic".equals(name)) {
                ((ActivitySlot) slot).setAerobic(reader.nextBoolean());
            } else if ("activityType".equals(name)) {
                ((ActivitySlot) slot).setActivityType(readActType(reader.nextString()));
            } else if ("KCals".equals(name)) {
                ((RmrSlot) slot).setKcals(reader.nextDouble());
            } else if ("bpm".equals(name)) {
                ((HeartRateSlot) slot).setBpm(reader.nextInt());
            } else if ("signalStrength".equals(name)) {
                ((HeartRateSlot) slot).setSignalStrength(reader.nextDouble());
            } else if ("sensorType".equals(name)) {
                ((HeartRateSlot) slot).setSensorType(HRSensorTypeEnum.getEnum(reader.nextString()));
            }  else if ("sensorLocation".equals(name)) {
                ((HeartRateSlot) slot).setSensorLoc(HRSensorLocEnum.getEnum(reader.nextString()));
            } else if ("weightKg".equals(name)) {
                ((WeightSlot) slot).setWeightKg(reader.nextDouble());
            } else if ("metric".equals(name)) {
                ((SleepSlot) slot).setSleepMetric(reader.nextInt());
            } else if("sleepType".equals(name)) {
                ((SleepSlot) slot).setSleepType(SleepTypeEnum.getEnum(reader.nextString()));
            } else {
                log.info("importSlotDataArray:unrecognized name=" + name);
                reader.skipValue();
            }
        }
        reader.endArray();
        // compute range
        if ( context.syncTimeRange.r.start == 0 ) {
            // A start of 0 marks the range as empty, so the first slot sets both ends and later
            // slots widen it. Example: timestamps 500, 300 and 800 give start 300 and end 800. A
            // first slot with timestamp 0 leaves start 0, so the next slot resets both ends.
            context.syncTimeRange.r.start = slot.getTimestamp();
            context.syncTimeRange.r.end = slot.getTimestamp();
        } else {
            context.syncTimeRange.r.start = Math.min(context.syncTimeRange.r.start, slot.getTimestamp());
            context.syncTimeRange.r.end = Math.max(context.syncTimeRange.r.end, slot.getTimestamp());
        }
        return slot;
    }

    /**
     * A non-object value, such as null, yields null. Keys missing from the object keep the fixed
     * defaults below, and the time defaults to 0.
     */
    private static GeoLocation readLocation(JsonReader reader) throws IOException {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            reader.skipValue();
            return null;
        }
        reader.beginObject();
        double lat = 512.0;
        double lon = 512.0;
        double alt = 4.05696E08;
        long ut = 0;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("altM".equals(name)) {
                alt = reader.nextDouble();
            } else if ("lat".equals(name)) {
                lat = reader.nextDouble();
            } else if ("lon".equals(name)) {
                lon = reader.nextDouble();
            } else if ("ts".equals(name)) {
                ut = reader.nextLong();
            } else {
                log.info("readLocation:unrecognized name=" + name);
                reader.skipValue();
            }
        }
        reader.endObject();
        return new GeoLocation(lat,lon,alt,ut);
    }

    /**
     * Accepts the short and the enum spelling for walking and running only. Anything else becomes
     * UNDEFINED rather than null.
     */
    private static ActivityType readActType(String val) {
        switch (val) {
        case "walk":
        case "WALKING":
            return ActivityType.WALKING;
        case "run":
        case "RUNNING":
            return ActivityType.RUNNING;
        default:
            return ActivityType.UNDEFINED;
        }
    }

    /**
     * Missing numeric keys stay 0, and a missing genIdentity stays null. The importer reads
     * genIdentity for every entry, so entries need it. recordingId is the source side's database
     * id, carried as the identity's dbid.
     */
    static RecordingId readRecordingIdentity(JsonReader reader) throws IOException {
        reader.beginObject();
        long uniqueRecId = 0;
        long serverDeviceId = 0;
        long dbid = 0;
        GeneratorIdentity genIdentity = null;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("genIdentity".equals(name)) {
                genIdentity = readGeneratorIdentity(reader);
            } else if ("uniqueId".equals(name)) {
                uniqueRecId = reader.nextLong();
            } else if ("serverDeviceId".equals(name)) {
                serverDeviceId = reader.nextLong();
            } else if ("recordingId".equals(name)) {
                dbid = reader.nextLong();
            } else {
                log.info("readRecordingIdentity:unrecognized name=" + name);
                reader.skipValue();
            }
        }
        reader.endObject();
        return new RecordingId(genIdentity,uniqueRecId,serverDeviceId,dbid);
    }

    /**
     * Missing keys stay 0, or null for the serial. brandId and modelId are read only to be passed
     * into the identity.
     */
    @SuppressWarnings("unused")
    static GeneratorIdentity readGeneratorIdentity(JsonReader reader) throws IOException {
        reader.beginObject();
        String serial = null;
        int hwPlatformId = 0;
        int brandId = 0;
        int modelId = 0;
        int uuidFs = 0;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("serial".equals(name)) {
                serial = reader.nextString();
            } else if ("hwPlatformId".equals(name)) {
                hwPlatformId = reader.nextInt();
            } else if ("brandId".equals(name)) {
                brandId = reader.nextInt();
            } else if ("modelId".equals(name)) {
                modelId = reader.nextInt();
            } else if ("uuidFs".equals(name)) {
                uuidFs = reader.nextInt();
            } else {
                log.info("readGeneratorIdentity:unrecognized name=" + name);
                reader.skipValue();
            }
        }
        reader.endObject();
        return new GeneratorIdentity(serial,hwPlatformId,brandId,modelId,uuidFs);
    }


    /**
     * Copies exactly one JSON value from the reader to the writer, recursing into arrays and
     * objects, so importSlots can buffer a data array until its field list is known. Numbers are
     * read as double and written as a long when integral: 3.0 is written as 3 and 2.5 stays 2.5.
     * Integers beyond 2^53 are rounded by the double conversion.
     */
    static void copyJsonValue(JsonReader jsonFCover, JsonWriter writer) throws IOException {
        switch (jsonFCover.peek()) {
        case BEGIN_ARRAY:
            jsonFCover.beginArray();
            writer.beginArray();
            while (jsonFCover.hasNext()) {
                copyJsonValue(jsonFCover,writer);
            }
            writer.endArray();
            jsonFCover.endArray();
            break;
        case BEGIN_OBJECT:
            jsonFCover.beginObject();
            writer.beginObject();
            while (jsonFCover.hasNext()) {
                writer.name(jsonFCover.nextName());
                copyJsonValue(jsonFCover,writer);
            }
            writer.endObject();
            jsonFCover.endObject();
            break;
        case END_ARRAY:
        case END_OBJECT:
        // Called while positioned at a name or an end token, there is no single value to copy, so
        // this throws.
        case NAME:
            throw new RuntimeException();
        case BOOLEAN:
            writer.value(jsonFCover.nextBoolean());
            break;
        case NULL:
            jsonFCover.nextNull();
            writer.nullValue();
            break;
        case NUMBER:
            double dval = jsonFCover.nextDouble();
            if (dval == Math.floor(dval)) {
                writer.value(Math.round(dval));
            } else {
                writer.value(dval);
            }
            break;
        case STRING:
            writer.value(jsonFCover.nextString());
            break;
        default:
        }
    }

    private static void importUserSection(ActivityStore store, JsonReader reader,
                                          ImportListener listener, ImportContext context)
            throws IOException, InterruptedException {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            reader.skipValue();
            return;
        }
        // The same itemCount handling as the generator section: -1 until the count key is read.
        int nextItem = 0;
        context.itemCount = -1;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("itemCount".equals(name)) {
                context.itemCount = reader.nextInt();
                if (listener != null) {
                    listener.importProgress(ImportSection.User, context.itemCount, nextItem);
                }
            } else if ("userConfigs".equals(name)) {
                reader.beginArray();
                while (reader.hasNext()) {
                    importUserConfig(store,reader,listener,context);
                    nextItem += 1;
                    if (listener != null) {
                        listener.importProgress(ImportSection.User, context.itemCount, nextItem);
                    }
                }
                reader.endArray();
            } else {
                log.info("importUserSection:unrecognized name=" + name);
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Applies one config object to the store's default user and upserts it at the end. Several
     * configs in the array are applied to the same user in turn, with later values winning. Keys
     * absent from the object leave the user's current values.
     */
    private static void importUserConfig(ActivityStore store, JsonReader reader,
                                         ImportListener listener, ImportContext context)
            throws IOException {
        User user = store.userStore().defaultUser();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("_id".equals(name) || "id".equals(name)) {
                reader.skipValue();
            } else if ("alarms".equals(name)) {
                // Existing alarms are dropped only when the alarms key is present; the array then
                // replaces them.
                user.alarms.clear();
                reader.beginArray();
                while (reader.hasNext()) {
                    SmartAlarm alarm = new SmartAlarm();
                    // Tracks whether inUse appeared, since the alarm field alone cannot tell an
                    // absent value from false.
                    boolean inUse = false;
                    int win_alarm_mins = 0;
                    reader.beginObject();
                    while (reader.hasNext()) {
                        name = reader.nextName();
                        if ("id".equals(name)) {
                            alarm.id = reader.nextLong();
                        } else if ("nUserId".equals(name) || "userId".equals(name)) {
                            alarm.userId = reader.nextLong();
                        } else if ("enabled".equals(name)) {
                            alarm.enabled = reader.nextBoolean();
                        } else if ("inUse".equals(name)) {
                            alarm.inUse = reader.nextBoolean();
                            inUse = true;
                        } else if ("stopTimeMins".equals(name)) {
                            alarm.stopTimeMins = reader.nextInt();
                        } else if ("dayMask".equals(name)) {
                            alarm.dayMask = reader.nextInt();
                        } else if ("type".equals(name)) {
                            String value = reader.nextString();
                            switch (value) {
                            case "win":
                                // An unknown type string is logged and leaves the alarm's type
                                // unchanged, so its window minutes are used only if that type is
                                // the window type.
                                alarm.setType(SmartAlarm.ALARM_TYPE_WINDOW);
                            break;
                            case "dur":
                                alarm.setType(SmartAlarm.ALARM_TYPE_DURATION);
                            break;
                            case "cyc":
                                alarm.setType(SmartAlarm.ALARM_TYPE_CYCLES);
                            break;
                            default:
                                log.info("importUserConfig:alarms:type:unrecognized value=" + value);
                            break;
                            }
                        } else if ("windowMins".equals(name)) {
                            // the type may not be known yet, so keep a local var until the type is set
                            win_alarm_mins = reader.nextInt();
                        } else {
                            log.info("importUserConfig:alarms:unrecognized name=" + name);
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    // without an inUse value, follow enabled
                    if (!inUse) {
                        alarm.inUse = alarm.enabled;
                    }
                    // windowMins is applied only to window alarms; other types drop it.
                    if(alarm.type == SmartAlarm.ALARM_TYPE_WINDOW) {
                        alarm.win.windowMins = win_alarm_mins;
                    }
                    user.alarms.add(alarm);
                }
                reader.endArray();
            } else if ("alert".equals(name)) {
                reader.beginObject();
                while (reader.hasNext()) {
                    name = reader.nextName();
                    if ("type".equals(name)) {
                        String value = reader.nextString();
                        switch (value) {
                        case "steps":
                            user.alert.setType(ActivityRuleType.STEPS);
                            break;
                        case "kcals":
                            user.alert.setType(ActivityRuleType.CALORIES);
                            break;
                        case "dist":
                            user.alert.setType(ActivityRuleType.DISTANCE);
                            break;
                        default:
                            log.info("importUserConfig:alert:type:unrecognized value="  + value);
                            break;
                        }
                    } else if ("enabled".equals(name)) {
                        user.alert.setEnabled(reader.nextBoolean());
                    } else if ("dayMask".equals(name)) {
                        user.alert.setDayMask(reader.nextInt());
                    } else if ("durationMins".equals(name)) {
                        user.alert.setDurationMins(reader.nextInt());
                    } else if ("startTimeMins".equals(name)) {
                        user.alert.setStartTimeMins(reader.nextInt());
                    } else if ("stopTimeMins".equals(name)) {
                        user.alert.setStopTimeMins(reader.nextInt());
                    } else if ("threshold".equals(name)) {
                        user.alert.setThreshold(reader.nextInt());
                    } else {
                        log.info("importUserConfig:alert:unrecognized name=" + name);
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else if ("defaultDeviceNameEnabled".equals(name)) {
                user.setDefaultGenNameEnabled(reader.nextBoolean());
            } else if ("defaultDeviceNameFormat".equals(name)) { // convert %u to %d
                // Example: Band %u becomes Band %d. The pattern holds no regex metacharacters, so
                // replaceAll matches it literally.
                String newVal = reader.nextString().replaceAll("%u", "%d");
                user.setDefaultGenNameFormat(newVal);
            } else if ("defaultRecordingNameEnabled".equals(name)) {
                user.setDefaultRecordingNameEnabled(reader.nextBoolean());
            } else if ("defaultRecordingNameFormat".equals(name)) { // convert %u to %d
                String newVal = reader.nextString().replaceAll("%u", "%d");
                user.setDefaultRecordingNameFormat(newVal);
            } else if ("id".equals(name)) {
                reader.skipValue();
            } else if ("goal".equals(name)) {
                reader.beginObject();
                while (reader.hasNext()) {
                    name = reader.nextName();
                    if ("aerobicSteps".equals(name)) {
                        user.goal.setAerobicSteps(reader.nextInt());
                    } else if ("sleepSecs".equals(name)) {
                        user.goal.setSleepSecs(reader.nextInt());
                    } else if ("startTimeMins".equals(name)) {
                        user.goal.setStartTimeMins(reader.nextInt());
                    } else if ("stopTimeMins".equals(name)) {
                        user.goal.setStopTimeMins(reader.nextInt());
                    } else if ("thresholdCompleted".equals(name)) {
                        // thresholdCompleted and thresholdPartialCompleted may be fractional in
                        // the JSON and are truncated toward zero: 85.9 becomes 85. The majority
                        // threshold is read as an int.
                        user.goal.setThresholdCompleted((int)reader.nextDouble());
                    } else if ("thresholdMajorityCompleted".equals(name)) {
                        user.goal.setThresholdMajorityComplete(reader.nextInt());
                    } else if ("thresholdPartialCompleted".equals(name)) {
                        user.goal.setThresholdPartialComplete((int)reader.nextDouble());
                    } else if ("type".equals(name)) {
                        String value = reader.nextString();
                        switch (value) {
                        case "steps":
                            user.goal.setType(MeasureType.STEPS);
                            break;
                        case "kcals":
                            user.goal.setType(MeasureType.CALORIES);
                            break;
                        case "dist":
                            user.goal.setType(MeasureType.DISTANCE);
                            break;
                        default:
                            log.info("importUserConfig:goal:type:unrecognized value=" + value);
                            break;
                        }
                    } else {
                        log.info("importUserConfig:goal:unrecognized name=" + name);
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else if ("nap".equals(name)) {
                reader.beginObject();
                while (reader.hasNext()) {
                    name = reader.nextName();
                    if ("defaultDurationSecs".equals(name)) {
                        user.nap.setDefaultDurationSecs(reader.nextInt());
                    } else if ("maxDurationSecs".equals(name)) {
                        user.nap.setMaxDurationSecs(reader.nextInt());
                    } else if ("mxCalculatedOptimalDuration".equals(name)) {
                        user.nap.setCalculatedDurationSecs(reader.nextInt());
                    } else if ("useMxCalculatedOptimalDuration".equals(name)) {
                        user.nap.setUseCalculatedDuration(reader.nextBoolean());
                    } else {
                        log.info("importUserConfig:nap:unrecognized name=" + name);
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else if ("preferredTimezones".equals(name)) {
                reader.skipValue();
            } else if ("preferredTimezonesEnabled".equals(name)) {
                reader.skipValue();
            } else if ("profile".equals(name)) {
                reader.beginObject();
                while (reader.hasNext()) {
                    name = reader.nextName();
                    if ("heightCm".equals(name)) {
                        user.profile.setHeightCm(reader.nextDouble());
                    } else if ("isFemale".equals(name)) {
                        user.profile.setIsFemale(reader.nextBoolean());
                    } else if ("birthTime".equals(name)) {
                        user.profile.setBirthTime(reader.nextInt());
                    } else if ("weightKg".equals(name)) {
                        user.profile.setWeightKg(reader.nextDouble());
                    } else {
                        log.info("importUserConfig:profile:unrecognized name=" + name);
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else if ("RMRCaloriesEnabled".equals(name) || "rmrCaloriesEnabled".equals(name)) {
                // Both capitalizations of the RMR key set the same flag.
                user.setRmrEnabled(reader.nextBoolean());
            } else if ("sleepMeasurementSite".equals(name)) {
                // Users read the site through the codec that spells REMOTE as remote.
                user.setSleepMeasurementSite(SleepMeasurementSiteEnumForGen.getEnum(reader.nextString()));
            } else if ("sleepStopStepThreshold".equals(name)) {
                user.setSleepStopStepThreshold(reader.nextInt());
            } else if ("snoozeDurMins".equals(name)) {
                user.setSnoozeDurMins(reader.nextInt());
            } else if ("timestamp".equals(name)) {
                user.setTimestamp(reader.nextInt());
            } else if ("uuid".equals(name)) {
                user.setUuid(reader.nextString());
            } else {
                log.info("importUserConfig:unrecognized name=" + name);
                reader.skipValue();
            }
        }
        reader.endObject();
        // All changes from this config reach the store only through this single upsert, after the
        // whole object has been read.
        store.userStore().upsertUser(user);
    }

    /**
     * Mutable state shared by the section importers during one importDB call. serverGen owns the
     * unique-id counter that every imported slot and recording draws from. itemType, slotType and
     * itemCount feed progress callbacks, syncTimeRange collects the time span of imported slots,
     * and dam saves recordings and resolves monitor and RMR slots.
     */
    public static class ImportContext {
        private Generator serverGen;
        private long currentRecordingUniqueId;
        private String currentRecordingSerial;
        private int currentRecordingHwPlatformId;
        private Recording currentRecording;
        private ArrayList<Slot> currentRecordingSlots;
        private ArrayList<RecordingHistogram> currentRecordingHistogramArray;
        private StoredItemType itemType = StoredItemType.Undefined;
        private SlotType slotType = SlotType.UNDEFINED;
        /**
         * Section importers set this to -1 on entry and fill it from each itemCount key.
         */
        private int itemCount = 0;
        private SyncState syncTimeRange;
        private DataAccessManager dam;

        // public API

        public void finish(long syncTime) {
            // Records syncTime as the last sync, then hands the server generator and the
            // accumulated range to doSyncEndChores. Call it after importDB returns, when readSlot
            // has finished widening the range.
            syncTimeRange.lastSync = syncTime;
            dam.doSyncEndChores(true, serverGen, syncTimeRange);
        }

    }

}
