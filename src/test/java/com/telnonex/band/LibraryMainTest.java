/*
 * Checks the library lifecycle. init, given a database file name, opens the ActivityStore2 that
 * sits behind Database.database(). term() closes that same store object, so a reference taken
 * earlier reports isOpen as false afterwards.
 */
package com.telnonex.band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telnonex.bandservice.DatabaseImpl;
import com.telnonex.data.ActivityStore2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LibraryMainTest {

    @Test
    public void initOpensTheDatabaseAndTermClosesIt() {
        assertEquals(DataFormat.ResultCode.OK,
                LibraryMain.init(RuntimeEnvironment.getApplication(), "librarymain-test.db", null));
        // The store is fetched once and kept, so the check after term() looks at the very same
        // instance.
        ActivityStore2 store = ((DatabaseImpl) Database.database()).pDB();
        assertTrue(store.isOpen());
        // The app's BandEventDispatcher creates the synchronizer, which term() then destroys.
        Synchronizer.getSynchronizer();

        LibraryMain.term();

        assertFalse(store.isOpen());
    }
}
