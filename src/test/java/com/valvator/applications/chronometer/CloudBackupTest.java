package com.valvator.applications.chronometer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.telnonex.band.DataFormat.NapInclusion;
import com.telnonex.band.DataFormat.TimeMode;
import com.telnonex.band.Database;
import com.telnonex.bandservice.DatabaseImpl;
import com.telnonex.data.ActivityStore2;
import com.telnonex.data.DataExporter;

import org.joda.time.LocalDate;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Scanner;
import java.util.TimeZone;

import standin.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Backup and restore through ServerSyncManager and its service, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {
    static final String USER = "ann@mail.example";
    /** One server a sandbox: AccountTask keeps the first server config it reads. */
    static CloudServer server;
    ChronometerApplication app;
    ActivityStore2 store;

    @Before
    public void setUp() throws Exception {
        if (server == null)
            server = CloudServer.start(0);
        app = ChronometerApplication.getApplication();
        app.waitForInitted();
        // Point the app at this server: a newer config where AppConfig keeps its downloaded one.
        String plist = new Scanner(app.getAssets().open("Config.plist"), "UTF-8").useDelimiter("\\A").next()
                .replace("127.0.0.1:18080", "127.0.0.1:" + server.port()).replace("<integer>1<", "<integer>9<");
        File dir = new File(app.getFilesDir(), "config/prod");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "downloaded.config"))) {
            out.write(plist.getBytes("UTF-8"));
        }
        AppConfig.init(app);
        AppPreferences.setUserEmail(USER);
        AppPreferences.setUserPassword("secret");
        AppPreferences.setUserAccountType(AppPreferences.AccountType.NORMAL);
        store = ((DatabaseImpl) Database.database()).astore();
        store.reset();
        // 2500 steps and 6 hours of sleep entered on 10 March 2024
        int midnight = (int) (new LocalDate(2024, 3, 10).toDate().getTime() / 1000);
        int gmtOff = TimeZone.getDefault().getOffset(midnight * 1000L) / 1000;
        Database.database().manuallyEnterSteps(2500, midnight + 8 * 3600, midnight + 9 * 3600, gmtOff, null, false, null);
        Database.database().manuallyEnterSleep(midnight, midnight + 6 * 3600, gmtOff, null, null);
        assertEquals(2500, steps());
    }

    /** Runs the job that ServerSyncManager last handed to its service. */
    private void runService(String job) {
        Intent intent;
        while (!(intent = shadowOf(app).getNextStartedService()).getBooleanExtra(job, false)) { }
        Robolectric.buildService(ServerSyncService.class, intent).get().onHandleIntent(intent);
    }

    private int steps() {
        return Database.database().activitySummaryForYearMonthDay(2024, 3, 10, TimeMode.HOST_LOCAL).totalSteps();
    }

    private int sleep() {
        return Database.database().sleepSummaryForYearMonthDay(2024, 3, 10, TimeMode.HOST_LOCAL, NapInclusion.YES)
                .totalSleepTimeSecs();
    }

    @Test
    public void backupIsUploadedAndAFreshInstallRestoresIt() {
        ServerSyncManager.getInstance().triggerUpload();
        runService("upload");
        assertTrue(server.backups(USER).toString().contains("monitorSlots"));
        assertEquals(0, DataExporter.exportDataCount(store));
        int sleep = sleep();
        assertTrue(sleep > 5 * 3600);

        store.reset();                           // a fresh install that signs in
        assertEquals(0, steps());
        assertEquals(0, sleep());
        AppPreferences.needUploadBeforeDownload(false);
        ServerSyncManager.getInstance().triggerDownload();
        runService("download");
        assertEquals(2500, steps());
        assertEquals(sleep, sleep());
    }

    @Test
    public void mainsBackupChainUploadsTheProfileAsJsonAndStartsTheBackup() throws Exception {
        String user = "ben@mail.example";
        AppPreferences.setUserEmail(user);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY",
                "u." + Base64.encodeToString(user.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP)).commit();
        new Main.FetchAccessTokenTask().execute("");
        for (int i = 0; i < 200 && (server.stored(user, "/api/me") == null || prefs.getLong("lastcloudsync", 0) == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        JSONObject profile = new JSONObject(server.stored(user, "/api/me"));
        assertEquals(Database.database().userConfig().goal().completedThreshold(),
                profile.getJSONObject("settings").getInt("goalStepCount"));
        runService("upload");
        assertTrue(server.backups(user).toString().contains("monitorSlots"));
    }

    @Test
    public void serverDownReportsTheErrorAndKeepsTheData() throws Exception {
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
            ServerSyncManager.getInstance().triggerUpload();
            runService("upload");
        } finally {
            server = CloudServer.start(port);
            ServerSyncManager.getInstance().removeListener(listener);
        }
        assertTrue(failed[0]);
        assertEquals(2500, steps());
        assertTrue(DataExporter.exportDataCount(store) > 0);
    }
}
