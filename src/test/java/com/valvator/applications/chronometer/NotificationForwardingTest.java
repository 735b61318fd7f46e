/*
 * Checks that a notification posted to NotificationService reaches the paired watch as an 0x2D
 * request whose bytes contain the source's three-letter code, and only while that source's switch
 * is on. The PairedWatch rule supplies the watch and the last request it received for each id.
 * forwarded clears that slot, posts a notification, runs three seconds of looper time and searches
 * the request decoded as ISO-8859-1. The third test stores a missed notification in preferences
 * and drops the link, expecting it to be sent once the link is back.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.widget.ListView;
import android.widget.Switch;

import com.valvator.applications.chronometer.newMenu.ScreenNewEmtpyActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;

import java.time.Duration;

/**
 * Every test gets a freshly paired and connected watch from the rule, and the rule ends the app
 * after the test.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationForwardingTest {

    @Rule
    public final PairedWatch paired = new PairedWatch();

    /** The watch's UI-functions request (AB 0x2D) carries the three-letter source code first. */
    @Test
    public void smsAndAppNotificationsReachTheWatchOnlyWithTheirSwitchOn() throws Exception {
        // Making the messaging package the default SMS app is what lets its notifications be
        // forwarded under the SMS code.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        // notification access granted to this app's listener: the screen asks nothing
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "enabled_notification_listeners",
                RuntimeEnvironment.getApplication().getPackageName() + "/" + NotificationService.class.getName());
        // Installs a package with the second app's package name, so the package manager reports
        // that app as present.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsApp);
        Bundle arguments = new Bundle();
        ScreenNewEmtpyActivity screen = Robolectric.buildActivity(ScreenNewEmtpyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScreenNewEmtpyActivity.class)
                        .putExtra("position", "notifications").putExtra("serial", paired.band.serialNumber())
                        .putExtra("arguments", arguments)).setup().get();
        // No dialog appears, which shows the screen found notification access already granted
        // through the secure setting.
        assertNull(ShadowDialog.getLatestDialog());
        ListView rows = screen.findViewById(R.id.settings_list);
        NotificationService service = Robolectric.setupService(NotificationService.class);

        // Before any switch is turned on, neither source may be forwarded.
        assertFalse(forwarded(service, "com.android.messaging", "SMS"));
        assertFalse(forwarded(service, "com.whatsapp", "WHA"));
        toggle(rows, "Messages");
        toggle(rows, "WhatsApp");
        assertTrue(forwarded(service, "com.android.messaging", "SMS"));
        assertTrue(forwarded(service, "com.whatsapp", "WHA"));
    }

    /** A tablet has no default SMS app: an app's notification still reaches the watch. */
    @Test
    public void appNotificationsReachTheWatchWithoutADefaultSmsApp() throws Exception {
        NotificationService service = Robolectric.setupService(NotificationService.class);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("WhatsApp", true).commit();
        assertTrue(forwarded(service, "com.whatsapp", "WHA"));
    }

    /** A notification stored while the watch was away (as canNotify keeps it) goes out when the watch is back. */
    @Test
    public void aMissedNotificationIsSentWhenTheWatchComesBack() throws Exception {
        Robolectric.setupService(NotificationService.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Joined together, the characters of the stored array form the WHAAli text that the final
        // assertion looks for in the sent request.
        prefs.edit().putString("nc_missed_whatsapp_v34", "[\"W\",\"H\",\"A\",\"A\",\"l\",\"i\"]").commit();
        // Dropping the link makes the watch come back. The stored notification is expected to go
        // out when it does.
        paired.radio.dropLink();
        byte[] sent = null;
        // Runs at most 300 rounds, each giving 100 ms of looper time and 50 ms of real time. It
        // stops once an 0x2D request exists and the stored key has been removed.
        for (int i = 0; i < 300 && (sent == null || prefs.contains("nc_missed_whatsapp_v34")); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            sent = paired.request(0x2D);
        }
        assertTrue(sent != null && new String(sent, "ISO-8859-1").contains("WHAAli"));
        assertFalse(prefs.contains("nc_missed_whatsapp_v34"));
    }

    /**
     * getView with a null convertView builds a fresh row view. The test relies on that row's
     * switch listener to store the choice that the service later reads.
     */
    private static void toggle(ListView rows, String name) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (name.equals(((NotificationItem) rows.getAdapter().getItem(i)).getName())) {
                ((Switch) rows.getAdapter().getView(i, null, rows).findViewById(R.id.Switch)).setChecked(true);
            }
        }
    }

    /** Posts a notification from the package and tells whether the watch got one with that code. */
    private boolean forwarded(NotificationService service, String pkg, String code) throws Exception {
        // Clears the slot under the watch's lock, the same lock that request takes, so a request
        // left by an earlier post cannot pass for this one.
        synchronized (paired.watch) {
            paired.watch.lastRequest.remove(0x2D);
        }
        Notification n = new Notification();
        n.extras.putString(Notification.EXTRA_TITLE, "Alice");
        // The notification is posted with id 1, no tag, this process's uid and user, and the
        // current time as its post time.
        service.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis()));
        // Three seconds of looper time let any delayed forwarding run before the request is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        byte[] sent = paired.request(0x2D);
        return sent != null && new String(sent, "ISO-8859-1").contains(code);
    }
}
