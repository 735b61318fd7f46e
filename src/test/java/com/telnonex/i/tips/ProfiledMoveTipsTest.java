/*
 * Stores a user profile through Database.database(): a woman just past her 70th birthday. It then
 * checks which English move tips ProfiledMoveTips hands out for her. Four refreshes must show
 * exactly move01, move02, move04 and move06, four distinct tips, so tips that do not fit the
 * profile never appear. tearDown calls LibraryMain.term() to close the library that init opened.
 */
package com.telnonex.i.tips;

import android.app.Application;

import com.telnonex.band.DataFormat.ResultCode;
import com.telnonex.band.Database;
import com.telnonex.band.LibraryMain;
import com.telnonex.band.UserSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProfiledMoveTipsTest {
    @After
    public void tearDown() {
        LibraryMain.term();
    }

    @Test
    public void choosesTipsForTheStoredProfile() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(ResultCode.OK, LibraryMain.init(app, "database.db"));
        // a 70-year-old woman
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -70);
        // Going one extra day back puts her just past the birthday, so her age comes out as 70 and
        // not 69.
        born.add(Calendar.DAY_OF_YEAR, -1);
        UserSettings config = Database.database().userConfig();
        config.user().setIsFemale(true);
        // The birth date is stored as epoch seconds in an int.
        config.user().setBirthDate((int) (born.getTimeInMillis() / 1000));
        assertEquals(ResultCode.OK, Database.database().setUserConfig(config));

        // TipScreen's English move tips: each refresh shows the least seen of the tips that fit her
        ProfiledMoveTips tips = new ProfiledMoveTips("englishmovetips.properties");
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < 4; i++)
            shown.add(tips.todaysCoach(true).get("id"));
        assertEquals(new HashSet<>(Arrays.asList("move01", "move02", "move04", "move06")), shown);
    }
}
