package com.valvator.applications.chronometer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telnonex.band.DataFormat.TimeMode;
import com.telnonex.band.Database;
import com.telnonex.bandservice.DatabaseImpl;
import com.telnonex.data.ActivityStore2;
import com.telnonex.data.DataExporter;
import com.valvator.applications.chronometer.newMenu.WizardNewActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;

import standin.CloudServer;
import standin.StandInWatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Backup after the app's own sync of the watch, and restore on signing in on a fresh install,
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {
    static final String USER = "ann@mail.example";
    /** One server a sandbox: AccountTask keeps the first server config it reads. */
    static CloudServer server;
    @Rule
    public final SyncedWeek week = new SyncedWeek(30);
    ChronometerApplication app;
    ActivityStore2 store;
    int synced;

    @Before
    public void setUp() throws Exception {
        if (server == null)
            server = CloudServer.start(0);
        app = ChronometerApplication.getApplication();
        // Point the app at this server: a newer config where AppConfig keeps its downloaded one.
        String plist = new Scanner(app.getAssets().open("Config.plist"), "UTF-8").useDelimiter("\\A").next()
                .replace("127.0.0.1:18080", "127.0.0.1:" + server.port()).replace("<integer>1<", "<integer>9<");
        File dir = new File(app.getFilesDir(), "config/prod");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "downloaded.config"))) {
            out.write(plist.getBytes("UTF-8"));
        }
        AppConfig.init(app);
        store = ((DatabaseImpl) Database.database()).astore();
        synced = steps();
        assertEquals(700, synced);
    }

    /** Waits for the job that ServerSyncManager hands to its service, and runs it as the system would. */
    private void runService(String job) throws InterruptedException {
        Intent intent = null;
        for (int i = 0; i < 500 && (intent == null || !intent.getBooleanExtra(job, false)); i++) {
            idle();
            intent = shadowOf(app).getNextStartedService();
        }
        assertNotNull("no " + job + " job", intent);
        Robolectric.buildService(ServerSyncService.class, intent).get().onHandleIntent(intent);
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
    }

    /** Steps of yesterday's workout, as the app sums them. */
    private int steps() {
        Calendar day = SyncedWeek.nineOClock(1);
        return Database.database().activitySummaryForYearMonthDay(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
                day.get(Calendar.DAY_OF_MONTH), TimeMode.HOST_LOCAL).totalSteps();
    }

    /**
     * Main on show; the user signs in through Menu > Account, goes home and opens Menu again. The watch
     * asks for a sync, the app syncs it while the menu shows it, and the chain after a good sync uploads
     * the profile and starts the backup of the records.
     */
    private void backUpAfterTheAppsSync() throws Exception {
        AppPreferences.setIntroDone();
        AppPreferences.setWizardDone();
        AppPreferences.setSliderDone();
        Main main = (Main) Start.launch();
        main.findViewById(R.id.id_extras_icon_text).performClick();
        idle();
        CalibrationTest.click(main.findViewById(R.id.screen_menu_new_layout_recycler_view),
                main.getString(R.string.navigation_title_items_accounts));
        idle();
        View account = main.getSupportFragmentManager().findFragmentById(R.id.main_content_container).getView();
        ((EditText) account.findViewById(R.id.editTextFieldEmail)).setText(USER);
        ((EditText) account.findViewById(R.id.editTextFieldPassword)).setText("secret");
        account.findViewById(R.id.buttonSignIn).performClick();
        for (int i = 0; i < 400 && account.isAttachedToWindow(); i++) // the screen closes once signed in
            idle();
        main.findViewById(R.id.id_home_icon_text).performClick();
        idle();
        // The menu's status text follows the sync.
        main.findViewById(R.id.id_extras_icon_text).performClick();
        idle();
        final List<String> texts = new ArrayList<>();
        ((TextView) main.findViewById(R.id.settingsBluetoothSync)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                if (texts.isEmpty() || !texts.get(texts.size() - 1).equals(s.toString()))
                    texts.add(s.toString());
            }
        });
        week.radio.push(StandInWatch.statusPacket(0x2002, 0));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        for (int i = 0; i < 400 && (prefs.getLong("lastcloudsync", 0) == 0 || texts.size() < 2); i++)
            idle();
        // Set by Main's chain after the sync alone.
        assertTrue(prefs.getLong("lastcloudsync", 0) > 0);
        assertEquals(Arrays.asList(main.getString(R.string.syncing), main.getString(R.string.main_screen_connected)),
                texts);
        JSONObject profile = new JSONObject(server.stored(USER, "/api/me"));
        assertEquals(Database.database().userConfig().goal().completedThreshold(),
                profile.getJSONObject("settings").getInt("goalStepCount"));
        runService("upload");
        assertTrue(server.backups(USER).toString().contains("monitorSlots"));
        assertEquals(0, DataExporter.exportDataCount(store));
    }

    /** A fresh install: the watch away, no records, no settings (the config naming the server stays). */
    private void freshInstall() {
        Start.endAll();
        week.radio.shutdown();
        store.reset();
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        assertEquals(0, steps());
    }

    @Test
    public void syncedRecordsAreBackedUpAndAnEmailSignInOnAFreshInstallRestoresThem() throws Exception {
        backUpAfterTheAppsSync();
        freshInstall();

        AppPreferences.setIntroDone();
        WizardNewActivity wizard = (WizardNewActivity) Start.launch();
        View choose = wizard.getCurrentScreen().getView();
        ((EditText) choose.findViewById(R.id.editTextFieldEmail)).setText(USER);
        ((EditText) choose.findViewById(R.id.editTextFieldPassword)).setText("secret");
        choose.findViewById(R.id.buttonSignIn).performClick();
        runService("download");
        assertEquals(synced, steps());
    }

    @Test
    public void cloudSignInOnAFreshInstallRestoresTheBackup() throws Exception {
        backUpAfterTheAppsSync();
        freshInstall();

        // The wizard that ChronometerApplication.launchAppropriateActivity opens: its start screen's sign-in.
        WizardActivity wizard = Robolectric.setupActivity(WizardActivity.class);
        wizard.findViewById(R.id.button_signin_fragment).performClick();
        idle();
        ((EditText) wizard.findViewById(R.id.etEmail)).setText(USER);
        ((EditText) wizard.findViewById(R.id.etPassword)).setText("secret");
        wizard.findViewById(R.id.buttonSignIn).performClick();
        runService("download");
        assertEquals(synced, steps());
    }

    @Test
    public void serverDownReportsTheErrorAndKeepsTheData() throws Exception {
        // Signed in, as a sign-in leaves the app: e-mail, account and access token.
        AppPreferences.setUserEmail(USER);
        AppPreferences.setUserAccountType(AppPreferences.AccountType.NORMAL);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY",
                "u." + Base64.encodeToString(USER.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP)).commit();
        final boolean[] failed = new boolean[1];
        ServerSyncManager.ServerSyncListener listener = new ServerSyncManager.ServerSyncListener() {
            @Override
            public void onError(boolean isRestore) {
                failed[0] = !isRestore;
            }
        };
        ServerSyncManager.getInstance().addListener(listener);
        int port = server.port();
        server.stop();
        try {
            // The upload that ServerSyncManager starts 15 s after the week's sync.
            runService("upload");
        } finally {
            server = CloudServer.start(port);
            ServerSyncManager.getInstance().removeListener(listener);
        }
        assertTrue(failed[0]);
        assertEquals(synced, steps());
        assertTrue(DataExporter.exportDataCount(store) > 0);
    }

    @Test
    public void waitingForABackupThatEndsJustAfterTheCheckReturns() throws Exception {
        final ServerSyncManager sync = ServerSyncManager.getInstance();
        Field field = ServerSyncManager.class.getDeclaredField("lock");
        field.setAccessible(true);
        Object lock = field.get(sync);
        Thread waiter = new Thread(new Runnable() {
            public void run() {
                sync.stopInProgressAndWait();
            }
        });
        synchronized (lock) {
            sync.uploadInProgress = true;
            waiter.start();
            while (waiter.getState() != Thread.State.BLOCKED)
                Thread.sleep(10);
            // What startUpload's finally block does as the upload ends, while the waiter reaches the lock.
            sync.uploadInProgress = false;
            lock.notifyAll();
        }
        waiter.join(5000);
        boolean waiting = waiter.isAlive();
        waiter.interrupt();
        assertFalse(waiting);
    }
}
