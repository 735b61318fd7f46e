/*
 * Drives the app's watch screens in Robolectric against a StandInWatch reached through a
 * WatchRadio, and checks both what the screens show and what reaches the watch. Most tests first
 * pair and sync through the band library with pairAndSync, then host one screen in its own
 * activity with show, act on its views or dialogs, and remove it with leave so its pause handler
 * runs. Results are read from the watch's lastRequest and registers maps under the watch's lock,
 * polling with idle, which sleeps so library threads progress and then advances the main looper.
 * clearRequests must run before the action under test, so that requests from the earlier sync are
 * not taken for the new one.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telnonex.band.Band;
import com.telnonex.band.Database;
import com.telnonex.band.WirelessDeviceFinder;
import com.telnonex.info.records.BatteryRecord;
import com.telnonex.info.records.EpochRecord;
import com.valvator.applications.chronometer.newMenu.SleepModeScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.time.Duration;

import standin.StandInWatch;
import standin.WatchRadio;

/**
 * The watch screens against the stand-in watch: pairing, the watch list and details,
 * and the settings they send to the watch.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchScreensTest {

    /**
     * A new watch for each test, since JUnit builds a fresh instance of the class per test method;
     * tests change its fields before pairing, after setUp has set the platform.
     */
    private final StandInWatch watch = new StandInWatch();
    private WatchRadio radio;

    @Before
    public void setUp() throws Exception {
        // Waits for the application to finish initialising before anything touches preferences,
        // shadows or the radio.
        ChronometerApplication.getApplication().waitForInitted();
        watch.hardwarePlatform = 30; // a brand-0 watch of the newFc line
        radio = new WatchRadio(watch);
        Context app = RuntimeEnvironment.getApplication();
        // Grants fine location and enables the GPS provider in the shadows, so the app's checks
        // for location permission and provider find both on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Marks intro, wizard and slider done before any screen starts.
        AppPreferences.setIntroDone();
        AppPreferences.setWizardDone();
        AppPreferences.setSliderDone();
    }

    @After
    public void tearDown() {
        // Closes the started activities first, then the radio that carries the watch's link, and
        // terminates the application last.
        Start.endAll();
        radio.shutdown();
        ChronometerApplication.getApplication().term("test");
    }

    /** Lets the library's threads run for a moment, then the main looper. */
    static void idle() {
        try {
            // The real sleep is what gives background threads time, because idling the looper only
            // runs main-thread work. Each round costs about 50 ms of wall time, so a loop of 600
            // rounds can wait around 30 s.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure rather than a silently shortened wait.
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Shows a screen with its arguments in an activity of its own, in the container screens push others into. */
    static BaseScreen show(BaseScreen screen, Bundle args) {
        // A fresh host activity on every call, so each screen shown sits in an activity of its
        // own.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(host);
        // The container gets R.id.frame_container so that screens pushing others into that id find
        // it in this host.
        container.setId(R.id.frame_container);
        host.setContentView(container);
        screen.setArguments(args);
        // commitNow adds the screen synchronously, so its view exists once show returns; idle then
        // lets its start-up work run.
        host.getSupportFragmentManager().beginTransaction().add(R.id.frame_container, screen).commitNow();
        idle();
        return screen;
    }

    @Test
    public void pairingANewWatchEndsWithItInTheDeviceList() {
        FragmentActivity pairing = Robolectric.buildActivity(ActivityNewPairing.class).setup().get();
        pairing.findViewById(R.id.start_searching_button).performClick();
        View nextButton = pairing.findViewById(R.id.pairing_arrow_next);
        // Polls up to 600 rounds and stops early once the next arrow is visible; there is no
        // assertion here, so a timeout only surfaces in the checks below.
        for (int i = 0; i < 600 && nextButton.getVisibility() != View.VISIBLE; i++) {
            idle();
        }
        // Twenty more rounds, run whatever the state, give the work that follows the arrow's
        // appearance time to finish before the click.
        for (int i = 0; i < 20; i++) {
            idle();
        }
        nextButton.performClick();
        // getNextStartedActivity takes the first intent the pairing activity started; it must name
        // Main.
        Intent next = shadowOf(pairing).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());

        // The device list, hosted on its own, should now hold exactly one watch, matched by
        // serial.
        ListView list = show(new DeviceListScreen(), null).getView().findViewById(R.id.device_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(watch.serial, ((Band) list.getAdapter().getItem(0)).serialNumber());
    }

    /** Pairs the stand-in through the library, as the pairing screen does, and waits for its first sync. */
    Band pairAndSync() {
        // Starts the same discovery and pairing that the pairing screen starts, so the test skips
        // that UI.
        WirelessDeviceFinder.getWirelessDeviceFinder().startDiscoveryAndPairOfNewDevice();
        // Waits up to 600 rounds for a paired device whose last successful sync time is non-zero.
        // deviceCount is checked first, so whichWatchForMyWatch is only asked once a device
        // exists. After 600 rounds it returns without failing, whatever the state.
        for (int i = 0; i < 600 && (WatchHelper.deviceCount() == 0 || WatchHelper.whichWatchForMyWatch().lastSuccessfulSyncTime() == 0); i++) {
            idle();
        }
        return WatchHelper.whichWatchForMyWatch();
    }

    @Test
    public void detailsShowTheBatteryAndFirmwareTheWatchReports() {
        // Set before pairing, because the watch puts its platform into its hello reply and its
        // band config.
        watch.hardwarePlatform = 33;
        watch.battery = 64;
        // In StandInWatch.addRecord an epoch record sets the time given to the records added after
        // it, so the battery record is stamped one hour back.
        EpochRecord epoch = new EpochRecord();
        epoch.epochTimestamp = (int) (System.currentTimeMillis() / 1000) - 3600;
        epoch.recordId = 1;
        watch.addRecord(epoch);
        BatteryRecord battery = new BatteryRecord();
        battery.batteryPercent = 64;
        battery.batteryADCreading = 3700;
        battery.batteryADCscalingFactor = 1000;
        watch.addRecord(battery);
        Band band = pairAndSync();
        Bundle args = new Bundle();
        args.putString("serial", band.serialNumber());
        View details = show(new BandDetailsFragment(), args).getView();
        // 7.3.1 comes from the watch's default firmware major, minor and build fields.
        assertEquals("7.3.1", ((TextView) details.findViewById(R.id.firmware_version_text_view)).getText().toString());
        // The screen is expected to show 60% although both the watch and its battery record report
        // 64.
        assertEquals("60%", ((TextView) details.findViewById(R.id.power_text_view)).getText().toString());
    }

    @Test
    public void removingTheWatchEmptiesTheListAndRoutesToPairing() {
        Band band = pairAndSync();
        Bundle args = new Bundle();
        args.putString("serial", band.serialNumber());
        show(new BandDetailsFragment(), args).getView().findViewById(R.id.button_remove_band).performClick();
        // Confirms the removal through the positive button of the latest alert dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls up to 200 rounds until deviceCount drops to zero.
        for (int i = 0; i < 200 && WatchHelper.deviceCount() > 0; i++) {
            idle();
        }
        ListView list = show(new DeviceListScreen(), null).getView().findViewById(R.id.device_list);
        assertEquals(0, list.getAdapter().getCount());
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // With no watch left, the app's launch choice, run on a fresh host, should start the
        // new-pairing activity.
        ChronometerApplication.newUIlaunchAppropriateActivity(host);
        assertEquals(ActivityNewPairing.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    /** Pairs and syncs the watch, starts the app and taps Help on its watch tab; returns the screen shown. */
    BaseScreen helpFromTheWatchTab() {
        pairAndSync();
        // The cast fails if the launched activity is not Main.
        Main main = (Main) Start.launch();
        main.findViewById(R.id.id_connect_icon_text).performClick();
        idle();
        // The current screen is read only after each idle, since the tap's screen change lands
        // once the looper runs.
        BaseScreen.getCurrentScreen().getView().findViewById(R.id.button_help).performClick();
        idle();
        return BaseScreen.getCurrentScreen();
    }

    @Test
    public void theStrapTabsHelpOpensTheStrapHelpOnItsFirstPage() {
        watch.hardwarePlatform = 31; // a strap
        BaseScreen help = helpFromTheWatchTab();
        assertTrue(help instanceof StrapHelpScreen);
        ViewGroup pages = help.getView().findViewById(R.id.page_switcher);
        // Child 0 of the page switcher visible and child 1 invisible means the help opens on its
        // first page.
        assertEquals(View.VISIBLE, pages.getChildAt(0).getVisibility());
        assertEquals(View.INVISIBLE, pages.getChildAt(1).getVisibility());
    }

    @Test
    public void theWatchsHelpOpensTheHelpPagesOnTheirFirst() {
        BaseScreen help = helpFromTheWatchTab();
        assertTrue(help instanceof HelpPagedScreen);
        ViewGroup pages = help.getView().findViewById(R.id.page_switcher);
        assertEquals(View.VISIBLE, pages.getChildAt(0).getVisibility());
        assertEquals(View.INVISIBLE, pages.getChildAt(1).getVisibility());
        // The first radio button checked agrees with the first page being shown.
        assertEquals(R.id.screen1_rb, ((RadioGroup) help.getView().findViewById(R.id.radio_group)).getCheckedRadioButtonId());
    }

    /** Waits until the watch gets a request of this kind (the settings go out at the next sync) and returns it. */
    byte[] sentAtNextSync(int request) {
        for (int i = 0; i < 400; i++) {
            // Locks on the watch because StandInWatch writes lastRequest inside its synchronized
            // answer method.
            synchronized (watch) {
                if (watch.lastRequest.containsKey(request)) {
                    // The stored value is the payload only: answer strips the id, the length byte
                    // and the checksum, and keys the payload by the id with its top bit cleared.
                    return watch.lastRequest.get(request);
                }
            }
            idle();
        }
        // After 400 rounds, about 20 s of sleeps, the test fails and names the missing request id.
        throw new AssertionError("request " + request + " not sent");
    }

    /**
     * Polls up to 100 rounds for a value in the watch's register map, which request 0x11 fills
     * with the 16-bit value written. The constructor already holds register 19, so waiting on that
     * one returns at once; callers that expect a fresh write remove the register first, as
     * defaultButtonPickedOnAVersion18Watch does with 80.
     */
    int registerAfterwards(int register) {
        for (int i = 0; i < 100; i++) {
            synchronized (watch) {
                if (watch.registers.containsKey(register)) {
                    return watch.registers.get(register);
                }
            }
            idle();
        }
        throw new AssertionError("register " + register + " not set");
    }

    /** Leaves the screen on show, as the back key does; screens save their settings on pause. */
    static void leave(BaseScreen screen) {
        // commitNow removes the screen at once, so its pause handler has run before the caller
        // starts polling.
        screen.getFragmentManager().beginTransaction().remove(screen).commitNow();
    }

    void clearRequests() {
        synchronized (watch) {
            // Requests from the first sync would otherwise satisfy sentAtNextSync at once; after
            // this only requests sent later are found.
            watch.lastRequest.clear();
        }
    }

    /** Adds an alarm in the alarm list and unticks the given days in its editor. */
    void addAlarmWithout(int... dayIds) {
        pairAndSync();
        BaseScreen list = show(new AlarmListFragment(), null);
        ((ListView) list.getView().findViewById(R.id.list)).getChildAt(0).performClick();
        idle();
        // The list's first row opens the editor in frame_container, so the fragment found there
        // after idle is the editor.
        BaseScreen editor = (BaseScreen) list.getFragmentManager().findFragmentById(R.id.frame_container);
        for (int id : dayIds) {
            ((CompoundButton) editor.getView().findViewById(id)).setChecked(false);
        }
        // Cleared after the edits and before leaving, so the next alarm request found comes from
        // the save on leave.
        clearRequests();
        leave(editor);
    }

    @Test
    public void anAlarmAddedAndEditedInTheListReachesTheWatch() {
        addAlarmWithout(R.id.cbSun);
        // Reads the payload big-endian: shorts at bytes 0 and 2, then a day byte at 4. 0x7E has
        // bits 1 to 6 set and bit 0 clear, and only the Sunday box was unticked.
        ByteBuffer alarms = ByteBuffer.wrap(sentAtNextSync(0x1C));
        assertEquals(420, alarms.getShort(0));
        assertEquals(450, alarms.getShort(2));
        assertEquals(0x7E, alarms.get(4));
    }

    @Test
    public void anAlarmWithNoDayIsTurnedOffAndNotSent() {
        addAlarmWithout(R.id.cbSun, R.id.cbMon, R.id.cbTue, R.id.cbWed, R.id.cbThu, R.id.cbFri, R.id.cbSat);
        // With every day unticked, the payload's first four bytes are expected to be zero and
        // stored alarm 0 is expected disabled.
        assertEquals(0, ByteBuffer.wrap(sentAtNextSync(0x1C)).getInt(0));
        assertEquals(false, Database.database().userConfig().alarms().getAlarm(0).enabled());
    }

    @Test
    public void anIdleAlertReachesTheWatch() {
        pairAndSync();
        BaseScreen screen = show(new IdleAlertFragment(), null);
        ((CompoundButton) screen.getView().findViewById(R.id.alert_enabled)).setChecked(true);
        screen.getView().findViewById(R.id.btn_set_idletime).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) shadowOf(picker).getView()).setValue(2);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        clearRequests();
        leave(screen);
        // Picker value 2 is expected to arrive as 30 in the big-endian short at byte 6 of the
        // request.
        assertEquals(30, ByteBuffer.wrap(sentAtNextSync(0x0C)).getShort(6));
    }

    @Test
    public void autoSleepTurnedOnSendsTheSavedBedAndRiseTimes() {
        watch.firmwareMinor = 4; // 7.4 takes a bed and rise time
        pairAndSync();
        BaseScreen screen = show(new SleepModeScreen(), null);
        ((CompoundButton) screen.getView().findViewById(R.id.switcher_Start)).setChecked(true);
        // The switch is only turned on and the screen left; the bed and rise times sent are
        // whatever is already saved.
        leave(screen);
        // The expected value puts 23 * 6 = 138 in the high byte and 7 * 6 = 42 in the low byte:
        // 138 * 256 + 42 = 35370.
        assertEquals((23 * 6) << 8 | 7 * 6, registerAfterwards(117));
    }

    @Test
    public void aButtonFunctionChosenBeforeARestartReachesTheWatch() {
        Band band = pairAndSync();
        // Written before the screen opens, so opening the screen alone, with no tap, is expected
        // to write 8 to register 81.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("setFirstPushV30", new String(RuntimeEnvironment.getApplication().getString(R.string.chronometer))).commit();
        Bundle args = new Bundle();
        args.putString("serial", band.serialNumber());
        show(new WatchButtonSettingsFragment(), args);
        assertEquals(8, registerAfterwards(81));
    }

    /** On a version 18 watch, picks the fifth entry of the default-button row's picker and returns what the watch's first button gets. */
    int defaultButtonPickedOnAVersion18Watch(BaseScreen screen, int row) {
        synchronized (watch) {
            // Removed first, so registerAfterwards waits for the write caused by this pick instead
            // of returning a value left from pairing.
            watch.registers.remove(80);
        }
        screen.getView().findViewById(row).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) shadowOf(picker).getView()).setValue(4);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return registerAfterwards(80);
    }

    @Test
    public void theDefaultPushChosenOnAVersion18WatchReachesTheWatch() {
        // Platform 18 is set before pairing, so the watch identifies itself with it.
        watch.hardwarePlatform = 18;
        Bundle args = new Bundle();
        args.putString("serial", pairAndSync().serialNumber());
        assertEquals(8, defaultButtonPickedOnAVersion18Watch(show(new WatchButtonSettingsFragment(), args), R.id.default_push_layout));
    }

    @Test
    public void theDefaultButtonChosenOnTheVersion18HomePageReachesTheWatch() {
        watch.hardwarePlatform = 18;
        pairAndSync();
        // The same pick made through the home-page button screen, shown without a serial argument,
        // must give the same register value.
        assertEquals(8, defaultButtonPickedOnAVersion18Watch(show(new ButtonSettingsFragment(), null), R.id.b_default));
    }

    @Test
    public void aWorldTimeZoneReachesTheWatch() {
        pairAndSync();
        BaseScreen screen = show(new WorldTimeFragment(), null);
        screen.getView().findViewById(R.id.wt_change).performClick();
        ListView zones = ShadowDialog.getLatestDialog().findViewById(R.id.wtp_listView);
        // Cleared after the picker dialog opens and before a zone is chosen, so the 0x2B request
        // found next follows this choice.
        clearRequests();
        zones.performItemClick(null, 0, 0);
        // Position 0 is the zone just clicked, read back to compute the expected offset.
        TimeZones.ZoneInfo zone = (TimeZones.ZoneInfo) zones.getItemAtPosition(0);
        byte[] sent = sentAtNextSync(0x2B);
        // the second zone the watch shows: {id, offset from GMT in seconds, ...} after the home zone
        assertEquals(zone.tz.getOffset(System.currentTimeMillis()) / 1000, ByteBuffer.wrap(sent).getInt(2 + 14 + 1));
    }

    @Test
    public void aStoredCityZoneNoLongerOfferedFallsBackToTheChosenZone() {
        // A stored zone id that no offered entry matches.
        AppPreferences.setFakeZoneId("a city zone no longer offered");
        BaseScreen screen = show(new WorldTimeFragment(), null);
        String[] ids = Database.database().userConfig().worldTimezonePriorityList();
        // The fallback the test expects: the first id of the priority list, or UTC when the list
        // is null or empty.
        String chosenId = ids != null && ids.length > 0 ? ids[0] : "UTC";
        TimeZones.ZoneInfo chosen = TimeZones.zoneForId(chosenId, System.currentTimeMillis(), screen.getActivity());
        assertEquals(chosen.cityName, ((TextView) screen.getView().findViewById(R.id.wtName)).getText().toString());
    }

    @Test
    public void theUnitsReachTheWatch() {
        watch.hardwarePlatform = 34;
        pairAndSync();
        // Both preferences are set to metric first, so the toggle starts from a known state.
        AppPreferences.setMetricTemperature(true);
        AppPreferences.setMetricTimeFormat(true);
        CompoundButton metric = show(new GeneralSettingsScreen(), null).getView().findViewById(R.id.settings_button_unit);
        metric.setChecked(!metric.isChecked());
        // Register 114 is expected to be 7 when the switch ends checked and 6 otherwise; the two
        // values differ only in bit 0.
        assertEquals(metric.isChecked() ? 7 : 6, registerAfterwards(114));
    }
}
