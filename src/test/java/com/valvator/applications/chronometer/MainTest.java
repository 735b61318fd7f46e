/*
 * Starts Main through AppStartTest and walks the bottom bar, the main menu, the profile menu and
 * the Google Fit screen by clicking views, idling the main looper after each step and checking
 * which fragment holds a container. Menu rows are clicked by their text through
 * CalibrationTest.click and paired by index with the screen class they must open. Back is pressed
 * between rows, so each row is reached from its menu again. Other tests cover band events after
 * leaving the menu, the home pages for a newly paired watch, and writing steps to Fit after signIn
 * seeds a Google account.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zzp;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.telnonex.band.BandEvent;
import com.telnonex.band.DataFormat.BandNotification;
import com.telnonex.band.Database;
import com.telnonex.band.Device;
import com.valvator.applications.chronometer.fragments.GoogleFitFragment;
import com.valvator.applications.chronometer.newMenu.Diagnostics;
import com.valvator.applications.chronometer.newMenu.MainMenuFragment;
import com.valvator.applications.chronometer.newMenu.Nap;
import com.valvator.applications.chronometer.newMenu.ProfileBirthdayFragment;
import com.valvator.applications.chronometer.newMenu.SleepGoalFragment;
import com.valvator.applications.chronometer.newMenu.StepsGoalFragment;
import com.valvator.applications.chronometer.newMenu.WatchDetailFragment;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInWatch;
import standin.WatchRadio;

import java.util.List;

/** The hub, the profile menu and the Google Fit export, from a started Main. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * The user signed in to Google and granted Fit's write access: Play services' own sign-in
     * store (its obfuscated names) is given the account, as its sign-in activity would.
     */
    static void signIn(Context context) {
        try {
            // The account is built from JSON that grants the two Fit write scopes the export
            // needs.
            GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"expirationTime\":\"" + Long.MAX_VALUE / 2000
                    + "\",\"obfuscatedIdentifier\":\"user\",\"grantedScopes\":["
                    + "\"https://www.googleapis.com/auth/fitness.location.write\","
                    + "\"https://www.googleapis.com/auth/fitness.activity.write\"]}");
            zzp.zzd(context).zzc(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
        } catch (JSONException e) {
            // The checked exception is turned into an error, so callers need no throws clause and
            // a bad literal fails the test.
            throw new AssertionError(e);
        }
    }

    @After
    public void tearDown() {
        new AppStartTest().tearDown();
    }

    @Test
    public void bottomBarAndMainMenuOpenTheirScreens() {
        Main main = (Main) AppStartTest.startPairedWithToday();
        FragmentManager fm = main.getSupportFragmentManager();
        // The extras icon puts the main menu into the fragment container.
        main.findViewById(R.id.id_extras_icon_text).performClick();
        AppStartTest.idle(500);
        assertTrue(fm.findFragmentById(R.id.fragment_container) instanceof MainMenuFragment);

        // No account yet: the account row opens the sign-in choice, as the menu's login header does.
        int[] rows = {R.string.navigation_title_items_accounts, R.string.menu_option_about_watch,
                R.string.menu_option_watch_information, R.string.menu_help_support, R.string.menu_info,
                R.string.menu_option_dates_units};
        // screens[i] is the screen that rows[i] must open, so both arrays must keep the same
        // length and order.
        Class<?>[] screens = {AccountChooseNewScreen.class, WatchDetailFragment.class, Diagnostics.class,
                HelpFragment.class, AboutScreen.class, GeneralSettingsScreen.class};
        for (int i = 0; i < rows.length; i++) {
            CalibrationTest.click(main.findViewById(R.id.screen_menu_new_layout_recycler_view), main.getString(rows[i]));
            AppStartTest.idle(500);
            assertTrue(main.getString(rows[i]), screens[i].isInstance(fm.findFragmentById(R.id.main_content_container)));
            // No back press follows the last row, so the general settings screen stays open for
            // the unit toggle below.
            if (i < rows.length - 1) {
                main.onBackPressed();
                AppStartTest.idle(500);
            }
        }
        boolean metric = AppPreferences.isMetricDistance();
        main.findViewById(R.id.settings_button_unit).performClick();
        // The toggle must flip the metric setting, whichever way it started.
        assertEquals(!metric, AppPreferences.isMetricDistance());
        main.onBackPressed();
        AppStartTest.idle(500);
        // Troubleshooting opens a dialog titled Reset_title, not a screen; the dialog is dismissed
        // before the bottom bar is used again.
        CalibrationTest.click(main.findViewById(R.id.screen_menu_new_layout_recycler_view), main.getString(R.string.menu_option_troubleshoot));
        AppStartTest.idle(500);
        assertEquals(main.getString(R.string.Reset_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        main.findViewById(R.id.id_calendar_icon).performClick();
        AppStartTest.idle(500);
        assertTrue(fm.findFragmentById(R.id.fragment_container) instanceof WorkoutCalendarFragment);

        main.findViewById(R.id.id_home_icon_text).performClick();
        AppStartTest.idle(500);
        // The home icon must also clear the back stack, not just show the home pager.
        assertEquals(0, fm.getBackStackEntryCount());
        assertTrue(fm.findFragmentById(R.id.fragment_container) instanceof HomePagerFragment);

        // The watch status icon opens the watch's details.
        main.findViewById(R.id.statusIconContainer).performClick();
        AppStartTest.idle(500);
        assertTrue(fm.findFragmentById(R.id.main_content) instanceof WatchDetailFragment);
    }

    /** The menu, once left for the home page, no longer takes the band's events. */
    @Test
    public void aLeftMainMenuNoLongerShowsBandEvents() {
        Main main = (Main) AppStartTest.startPairedWithToday();
        main.findViewById(R.id.id_extras_icon_text).performClick();
        AppStartTest.idle(500);
        TextView status = main.findViewById(R.id.settingsBluetoothSync);
        // The text shown while the menu was open; it must stay the same after the menu is left.
        String shown = status.getText().toString();
        main.findViewById(R.id.id_home_icon_text).performClick();
        AppStartTest.idle(500);
        // A sync-start event with no device goes through a new dispatcher.
        new BandEventDispatcher().bandEvent(BandEvent.createWithEvent(BandNotification.SYNC_START, (Device) null));
        AppStartTest.idle(500);
        assertEquals(shown, status.getText().toString());
    }

    /** A brand-0 watch of a line without pages of its own (platform 16) gets the home pages. */
    @Test
    public void aWatchOfAnotherLineGetsTheHomePages() throws Exception {
        ChronometerApplication.getApplication().waitForInitted();
        // A fresh StandInWatch is paired, and the intro, wizard and slider are marked done, so
        // Start launches Main directly.
        AppStartTest.radio = new WatchRadio(new StandInWatch());
        WatchRadio.pairNewWatch();
        AppPreferences.setIntroDone();
        AppPreferences.setWizardDone();
        AppPreferences.setSliderDone();
        Main main = (Main) Start.launch();
        AppStartTest.idle(500);
        Fragment pager = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        boolean home = false;
        for (Fragment page : pager.getChildFragmentManager().getFragments()) {
            // The test passes if any child fragment of the pager is a HomeFragment.
            home |= page instanceof HomeFragment;
        }
        assertTrue(home);
    }

    @Test
    public void profileMenuRowsOpenTheirPickers() {
        // A signed-in user: the menu's header opens the profile menu.
        AppPreferences.setUserAccountType(AppPreferences.AccountType.NORMAL);
        Main main = (Main) AppStartTest.startPairedWithToday();
        FragmentManager fm = main.getSupportFragmentManager();
        main.findViewById(R.id.id_extras_icon_text).performClick();
        AppStartTest.idle(500);
        main.findViewById(R.id.settingsProfile).performClick();
        AppStartTest.idle(500);
        // The goal rows show their text followed by a space and this string, so that is the text
        // clicked.
        String goal = " " + main.getString(R.string.Afew_hours);
        String[] rows = {main.getString(R.string.Notification_Weight), main.getString(R.string.Notification_Height),
                main.getString(R.string.SleepGoalSteps) + goal, main.getString(R.string.SleepGoalSecs) + goal,
                main.getString(R.string.Notification_birthday), main.getString(R.string.Notification_Gender)};
        Class<?>[] pickers = {WeightPickerFragment.class, HeightPickerFragment.class, StepsGoalFragment.class,
                SleepGoalFragment.class, ProfileBirthdayFragment.class, Nap.class};
        for (int i = 0; i < rows.length; i++) {
            CalibrationTest.click(main.findViewById(R.id.recyclerViewProfileMenu), rows[i]);
            AppStartTest.idle(500);
            assertTrue(rows[i], pickers[i].isInstance(fm.findFragmentById(R.id.content_frame_menu_flowLayoutTM)));
            // The gender row is left open, so its male and female images can be clicked below.
            if (i < rows.length - 1) {
                main.onBackPressed();
                AppStartTest.idle(500);
            }
        }
        boolean female = Database.database().userConfig().user().isFemale();
        // Clicks the opposite gender's image, so the stored flag must flip.
        main.findViewById(female ? R.id.img_male : R.id.img_female).performClick();
        assertEquals(!female, Database.database().userConfig().user().isFemale());
    }

    @Test
    public void googleFitSwitchWritesTheDay() {
        Main main = (Main) AppStartTest.startPairedWithToday();
        // The user has signed in to Google and accepted the Fit dialog before.
        Context context = main.getApplicationContext();
        signIn(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("gf_alpinerx", true).commit();

        BaseScreen.getCurrentScreen().showScreen(new GoogleFitFragment());
        AppStartTest.idle(500);
        RecyclerView toggles = main.findViewById(R.id.recycler_features);
        // Turns on the first feature's switch, then the screen is left.
        toggles.getChildAt(0).findViewById(R.id.switch_label).performClick();
        main.onBackPressed();
        List<DataSet> steps = null;
        // Polls up to 100 times with 100 ms of idling each until step data has been written; if
        // none arrives, the size check fails.
        for (int i = 0; i < 100 && (steps == null || steps.isEmpty()); i++) {
            AppStartTest.idle(100);
            steps = Fitness.HistoryApi.readData(DataType.TYPE_STEP_COUNT_DELTA);
        }
        // Exactly one data set is expected, and its first point must hold 2500 steps.
        assertEquals(1, steps.size());
        assertEquals(2500, steps.get(0).getDataPoints().get(0).getValue(Field.FIELD_STEPS).asInt());
    }
}
