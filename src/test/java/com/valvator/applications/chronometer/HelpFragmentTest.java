/*
 * Stores one monitor slot of 4321 steps from a day ago for the user generator and signs in an
 * e-mail account. A mail activity answering SENDTO mailto and SEND is registered, and
 * HelpFragment's export button is tapped. The test then waits for the started SEND intent and
 * checks its recipient, and that export.csv in the external cache holds the step count.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.telnonex.data.ActivityStore2;
import com.telnonex.data.DataAccessManager;
import com.telnonex.data.Generator;
import com.telnonex.data.GeneratorType;
import com.telnonex.data.MonitorSlot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {

    @Test
    public void exportsStoredDaysAsCsvIntoAnEmailToTheUser() throws Exception {
        ((ChronometerApplication) RuntimeEnvironment.getApplication()).waitForInitted();
        ActivityStore2 store = ActivityStore2.getInstance();
        // The slot takes this generator's id and priority, so it is stored as the user's own
        // record.
        Generator user = store.genStore().getFirstOfType(GeneratorType.USER);
        MonitorSlot slot = new MonitorSlot();
        // A day ago, in seconds, so the export includes it among the stored days.
        slot.setTimestamp(System.currentTimeMillis() / 1000 - 86400);
        slot.setGeneratorId(user.dbid());
        slot.setUniqueId(1);
        slot.setUserGeneratorPriority(user.priority());
        slot.setSteps(4321);
        // True means the slot was saved after any conflict resolution.
        assertTrue(new DataAccessManager(store).resolveAnyConflictAndSave(slot));
        AppPreferences.setUserAccountType(AppPreferences.AccountType.NORMAL);
        AppPreferences.setUserEmail("ann@mail.test");

        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        // This component exists only in the shadow package manager, as a target that intents can
        // resolve to.
        ComponentName mail = new ComponentName("org.mail", "org.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addDataScheme("mailto");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The same component answers both SENDTO with mailto and SEND, so a mail handler is found
        // whichever action the app resolves.
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(host.getPackageManager()).addIntentFilterForActivity(mail, filter);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(host.getPackageManager()).addIntentFilterForActivity(mail, send);
        HelpFragment help = new HelpFragment();
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, help).commitNow();
        help.getView().findViewById(R.id.buttonExport).performClick();

        Intent sent = null;
        // Polls up to 500 rounds of idling and 10 ms sleeps for the activity that the export
        // starts.
        for (int i = 0; i < 500 && sent == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            sent = shadowOf(host).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertArrayEquals(new String[] {"ann@mail.test"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The CSV is read back from the external cache directory, where the export writes
        // export.csv.
        String csv = new String(Files.readAllBytes(new File(host.getExternalCacheDir(), "export.csv").toPath()), "UTF-8");
        assertTrue(csv, csv.contains("4321"));
    }
}
