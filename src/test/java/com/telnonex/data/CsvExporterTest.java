/*
 * Exports the day built by ActivityStoreTest.storeDay as CSV. It expects one header line and one
 * data row, with 350 steps in the fifth column and 120 in the tenth.
 */
package com.telnonex.data;

import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CsvExporterTest {
    @Test
    public void exportsAStoredDay() {
        ActivityStore2 store = ActivityStoreTest.openStore();
        ActivityStoreTest.storeDay(store);

        CsvExporter csv = new CsvExporter(store);
        csv.timeModeHybrid();
        csv.excludeEmptyDays();
        // The start and end both fall on the test day, and empty days are left out, so exactly one
        // data row follows the header.
        String[] lines = csv.startDateAll(2024, 3, 10).endDateAll(2024, 3, 10).exportActivity().getResult().split("\n");

        assertEquals(2, lines.length);
        assertTrue(lines[0].startsWith("\"Start Time\""));
        String[] row = lines[1].split(",");
        assertEquals("350", row[4]);
        assertEquals(120, Double.parseDouble(row[9]), 0);
    }
}
