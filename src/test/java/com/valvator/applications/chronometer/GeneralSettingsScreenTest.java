/*
 * Drives the general settings screen, the settings list and the web page screen inside a bare
 * FragmentActivity under Robolectric. Each test waits for the application to finish initialising
 * before it builds any screen. Fragments are attached with commitNow, so their views exist as soon
 * as the transaction returns. The tests then click views, or seed preferences and the connectivity
 * service, and read back a unit string, a toggle's state, the fragment in a container or the web
 * view's last loaded address.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsScreenTest {

    @Test
    public void unitTogglesSwitchTheUnitsThatScreensShow() {
        ((ChronometerApplication) RuntimeEnvironment.getApplication()).waitForInitted();
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        GeneralSettingsScreen settings = new GeneralSettingsScreen();
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, settings).commitNow();
        // The host's locale is the US: the app starts in miles.
        assertEquals(host.getString(R.string.miles_abbrev), ChronometerUtils.getDistanceUnitsStringAbbrev(host));

        // Clicking the unit toggle must switch the stored distance unit, which the shared utility
        // then reports as kilometres.
        settings.getView().findViewById(R.id.settings_button_unit).performClick();

        assertEquals(host.getString(R.string.kilometers_abbrev), ChronometerUtils.getDistanceUnitsStringAbbrev(host));
        // A fresh screen instance reads the unit anew, so a checked toggle here shows the choice
        // was stored and not only kept in the first view.
        GeneralSettingsScreen again = new GeneralSettingsScreen();
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, again).commitNow();
        assertTrue(((ToggleButton) again.getView().findViewById(R.id.settings_button_unit)).isChecked());
    }

    @Test
    public void aCloudSyncAlmostAYearAgoIsNotShownAsToday() {
        ((ChronometerApplication) RuntimeEnvironment.getApplication()).waitForInitted();
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        // The account type is set before the screen is created, so it is already in place when the
        // screen builds its view.
        AppPreferences.setUserAccountType(AppPreferences.AccountType.NORMAL);
        // Last year, one day later in the year than today.
        Calendar last = Calendar.getInstance();
        int dayOfYear = last.get(Calendar.DAY_OF_YEAR);
        last.add(Calendar.YEAR, -1);
        // Calendar is lenient here; for example, day 100 of this year gives day 101 of last year,
        // a date just under a year old.
        last.set(Calendar.DAY_OF_YEAR, dayOfYear + 1);
        // commit writes synchronously, so the value is stored before the screen below is created
        // and reads the preferences.
        PreferenceManager.getDefaultSharedPreferences(host).edit().putLong("lastcloudsync", last.getTimeInMillis()).commit();
        GeneralSettingsScreen settings = new GeneralSettingsScreen();
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, settings).commitNow();

        String status = ((TextView) settings.getView().findViewById(R.id.settings_cloud_sync_status_text)).getText().toString();
        assertTrue(status, !status.contains(host.getString(R.string.today)));
    }

    @Test
    public void theSettingsListsNotificationsRowOpensTheNotificationsScreen() {
        ((ChronometerApplication) RuntimeEnvironment.getApplication()).waitForInitted();
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        FrameLayout holder = new FrameLayout(host);
        // The holder takes the detail pane's id, so a row's click can put the next screen into the
        // same container that is checked at the end.
        holder.setId(R.id.slidingpane_detail_holder);
        host.setContentView(holder);
        SettingsFragment settings = new SettingsFragment();
        host.getSupportFragmentManager().beginTransaction().add(R.id.slidingpane_detail_holder, settings).commitNow();
        ListView rows = settings.getView().findViewById(R.id.sory);
        // Every row whose string is the notifications title is clicked, with no view and with i
        // passed as both the position and the id.
        for (int i = 0; i < rows.getCount(); i++) {
            if (((SettingsFragment.SettingsItem) rows.getItemAtPosition(i)).stringId == R.string.settings_notifications) {
                rows.performItemClick(null, i, i);
            }
        }
        // The click's fragment transaction may still be pending, so it is run before the holder's
        // fragment is read.
        host.getSupportFragmentManager().executePendingTransactions();
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.slidingpane_detail_holder) instanceof ScreenNotificationANCS);
    }

    @Test
    public void offlineTheWebPageTriesTheFirstAddressOfItsListFirst() {
        ((ChronometerApplication) RuntimeEnvironment.getApplication()).waitForInitted();
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        // With no active network the device looks offline to the web page screen.
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Bundle args = new Bundle();
        args.putStringArray(WebViewScreen.URLS, new String[]{"https://help.example/guide.html", "https://help.example/guide2.html"});
        WebViewScreen page = new WebViewScreen();
        page.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, page).commitNow();
        WebView web = page.getView().findViewById(R.id.webview);
        // Only the first address of the two is expected as the last one loaded.
        assertEquals("https://help.example/guide.html", shadowOf(web).getLastLoadedUrl());
    }
}
