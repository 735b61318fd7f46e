/*
 * Round-trips a store through the JSON backup. A day of slots and one timed running workout are
 * written by DataExporter, the store is reset, and FullpowerDataImporter reads the JSON back in.
 * The checks show the workout keeps its steps, distance, type and duration, and still counts
 * toward workout time. The day's rollup stays at 350 steps.
 */
package com.telnonex.data;

import android.app.Application;
import android.util.JsonReader;
import android.util.JsonWriter;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataExporterTest {
    @Test
    public void backupIsReadBackByTheImporter() throws Exception {
        ActivityStore2 store = ActivityStoreTest.openStore();
        store.enableJsonExport(true);
        DataAccessManager dam = new DataAccessManager(store);
        ActivityStoreTest.storeDay(store);

        // A workout as DbInserter records it: opened, then closed with the band's totals.
        TimedRecording rec = new TimedRecording();
        rec.setGeneratorId(store.genStore().getFirstOfType(GeneratorType.USER).dbid());
        rec.setTimestampStart(ActivityStoreTest.DAY + 3600);
        rec.setUtOffsetStart(0);
        rec.setUniqueId(7);
        rec.setState(RecordingState.IN_PROGRESS);
        // The recording is first saved while IN_PROGRESS so it gets a dbid for the slot to point
        // at. It is saved again after close, once it holds the totals.
        assertTrue(dam.saveRecording(rec));
        RecordingSlot slot = new RecordingSlot();
        slot.setActivityType(ActivityType.RUNNING);
        slot.setTimestamp(ActivityStoreTest.DAY + 3700);
        slot.setGeneratorId(rec.getGeneratorId());
        slot.setUniqueId(8);
        slot.setSteps(2000);
        slot.setDistanceM(1500.0);
        // The link uses the recording's dbid, which exists only after that first save.
        slot.setRecordingId(rec.dbid());
        assertTrue(store.slotStore().upsertSlot(slot) > 0);
        // This ends the workout at DAY + 5400, 1800 s after it started. The duration compared
        // after import comes from this closed recording.
        assertTrue(rec.close(store, ActivityStoreTest.DAY + 5400, 0, 1500.0, 1700, 2000,
                ActivityType.RUNNING.value(), false, CalibrationMode.UNDEFINED));
        assertTrue(dam.saveRecording(rec));

        StringWriter json = new StringWriter();
        DataExporter.export(store, new JsonWriter(json), 1000).markAsHandled();
        // reset clears the store, so everything read afterwards depends on the import.
        store.reset();
        FullpowerDataImporter.importDB(store, new JsonReader(new StringReader(json.toString())), null)
                .finish(System.currentTimeMillis() / 1000);

        // This asks for TIMED recordings over the widest range, 0 to Integer.MAX_VALUE, and
        // expects exactly the one workout.
        ArrayList<Recording> back = store.recordingStore()
                .getRecordings(new ArrayList<>(Collections.singletonList(RecordingType.TIMED)), 0, Integer.MAX_VALUE).vector();
        assertEquals(1, back.size());
        TimedRecording t = (TimedRecording) back.get(0);
        assertEquals(2000, t.getSteps());
        assertEquals(1500.0, t.getDistanceM(), 0.01);
        assertEquals(ActivityType.RUNNING.value(), t.getActivityTypeSummary());
        assertEquals(rec.getDuration(), t.getDuration());
        // The store's total workout time must equal this single workout's duration exactly.
        assertEquals(rec.getDuration(), store.getTotalTimeSecsInWorkouts(), 0);
        ActivitySummary3 day = new ActivitySummary3();
        assertTrue(dam.rollupActivity(new LocalDate(2024, 3, 10), new LocalDate(2024, 3, 11), day));
        assertEquals(350, day.nStepsTotal);
    }
}
