/*
 * Turns posted notifications into watch alerts: a post is recorded, a 2 s main-looper timer fires,
 * and canNotify picks a branch first by source and then by the watch's hardwareVersion(), 0x1E or
 * 0x22. Sources are tried as the default SMS app, then packages that handle ACTION_DIAL, then a
 * switch over fixed package names. A connected 0x1E watch gets a bare SMS or call trigger and a
 * disconnected one a boolean flag; a 0x22 watch gets a six-entry string list, sent through
 * begin_config_notif or saved as JSON under a per-source "nc_missed_..._v34" key.
 * reconnectListener replays and clears those stored entries through sendMissedNotifications when
 * the watch reports CONNECTED. The default shared preferences hold the per-source toggles, the
 * pending entries and the "last_sms"/"last_call" send times used as throttles.
 */
package com.valvator.applications.chronometer;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.telnonex.band.Band;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.DataFormat;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Notification listener that forwards notifications from a fixed set of apps to the watch returned
 * by WatchHelper.whichWatchForMyWatch(). onNotificationPosted only records the latest notification
 * in fields and starts a 2 second window. When the window ends, canNotify reads those fields and
 * either sends a payload to the watch or stores a pending "missed" entry in the default shared
 * preferences. Because of this, the fields below are the only channel between the two steps, and
 * only one notification per window is ever forwarded.
 */
public class NotificationService extends NotificationListenerService {

    /**
     * Application context captured in onCreate; shared preferences and the older-platform SMS
     * lookup go through it, so those calls need onCreate to have run first.
     */
    Context context;
    /**
     * Set to "0" for every recorded post and handed to begin_config_notif as its last argument;
     * sendMissedNotifications passes the same "0" when replaying.
     */
    private String isAdded;
    /**
     * Post time narrowed to short and turned into text; e.g. 1000000 ms gives (short) 16960, so
     * ids wrap within -32768..32767 and posts exactly 65536 ms apart share one id.
     */
    private String NotifID;

    /**
     * Package of the recorded post; canNotify only writes it to the log.
     */
    private String AppName;
    /**
     * Title of the recorded post, or "Nothing" when the post has no title; canNotify strips its
     * whitespace in place and takes up to three characters from it for the 0x22 payload.
     */
    private String Sender;

    /**
     * Package of the recorded post; it picks the branch in canNotify and, in onNotificationPosted,
     * decides whether a window is opened at all.
     */
    private String pack;
    /**
     * True while no window is open. timeCheck() clears it as it starts the timer and onFinish sets
     * it again; while it is false onNotificationPosted writes no field, which keeps the recorded
     * post stable until canNotify reads it.
     */
    private Boolean timeCheck;
    private String mPreviousNotificationKey;
    /**
     * Notification object of the recorded post; only its visibility is read, and only in the two
     * switch cases that skip secret posts.
     */
    private Notification latestNotification;
    private StatusBarNotification statusBarNotification;
    /**
     * Package recorded last; onFinish resets it to "" so no package is held over into the next
     * window.
     */
    private String notificationSamePackage;
    /**
     * Post time in ms of the recorded post, compared against the stored "last_sms" or "last_call"
     * send time; it serves both the message and the call throttle.
     */
    private long lastSms;
    /**
     * Watch returned by WatchHelper.whichWatchForMyWatch() at record time; canNotify uses this
     * reference 2 s later without a new lookup and does nothing while it is null.
     */
    private Band device;


    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Starting true lets the first post open a window; notificationSamePackage starts empty so
        // it holds no real package name.
        timeCheck = true;
        notificationSamePackage="";
        // reconnectListener already exists here because field initialisers run during
        // construction, before onCreate; onDestroy removes it again, and the two calls must stay
        // paired.
        BandEventDispatcher.addBandEventListener(reconnectListener);
    }

    @Override
    public void onDestroy() {
        // Removed before super.onDestroy so the dispatcher no longer holds this listener and a
        // later CONNECTED event does not start a replay on a destroyed service.
        BandEventDispatcher.removeBandEventListener(reconnectListener);
        super.onDestroy();
    }

    /**
     * When the watch comes back, the notifications queued while it was away are sent on the main
     * looper, as canNotify sends.
     */
    private final BandEventListener reconnectListener = new BandEventListener() {
        @Override
        public void bandEvent(BandEvent event) {
            // Only CONNECTED leads to a replay; every other BandEvent is ignored.
            if (event.event == DataFormat.BandNotification.CONNECTED) {
                // Posting to the main looper runs the replay on the same thread as the timer
                // callback that invokes canNotify, so the two take turns instead of running at the
                // same moment.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        sendMissedNotifications();
                    }
                });
            }
        }
    };

    /**
     * Sends and clears the "nc_missed_*" entries: for 0x22 each stored payload (a JSON list, as
     * canNotify stores it) goes through begin_config_notif, for 0x1E the message and call flags
     * become one SMS or call notification each.
     */
    public void sendMissedNotifications() {
        // Looked up again rather than reading the device field, so the replay goes to the watch
        // current at reconnect time.
        Band band = WatchHelper.whichWatchForMyWatch();
        // Without a connected watch nothing is sent or removed; every pending entry waits for the
        // next CONNECTED event.
        if (band == null || !band.connected()) return;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // One editor gathers all removals and applies them only at commit, so the map being
        // iterated below is not altered during the loop.
        SharedPreferences.Editor editor = sharedPref.edit();
        // Only entries of the connected watch's kind are consumed: "_v34" JSON strings for 0x22,
        // the two boolean flags for 0x1E. Entries of the other kind stay stored, and for any other
        // version the editor commits with nothing changed.
        if (band.hardwareVersion() == 0x22) {
            for (Map.Entry<String, ?> entry : sharedPref.getAll().entrySet()) {
                // The suffix test skips the boolean flags "nc_missed_message" and
                // "nc_missed_call", so the String cast below meets only the JSON text canNotify
                // writes; other "nc_missed_" keys without "_v34" are left alone too.
                if (!entry.getKey().startsWith("nc_missed_") || !entry.getKey().endsWith("_v34")) continue;
                // E.g. the stored text ["S","M","S","0","4","4"] comes back as a six-element list,
                // and that size is passed on unchanged.
                ArrayList<String> payload = new Gson().fromJson((String) entry.getValue(), new TypeToken<ArrayList<String>>() {}.getType());
                // The replay gets a new id, the current time narrowed to short in the same way
                // onNotificationPosted narrows post times, so it differs from the id the post had
                // when recorded.
                band.begin_config_notif(payload, payload.size(), String.valueOf((short) System.currentTimeMillis()), "0");
                // Each key holds only its source's newest missed post, so one replay per key is
                // sent however many posts were missed.
                editor.remove(entry.getKey());
            }
        } else if (band.hardwareVersion() == 0x1E) {
            // One trigger per flag, whatever number of messages or calls was missed while the
            // watch was away.
            if (sharedPref.getBoolean("nc_missed_message", false)) band.beginSMSNotification();
            if (sharedPref.getBoolean("nc_missed_call", false)) band.beginCallNotification();
            // Both keys are removed even when absent, so nothing of this kind is left for the next
            // reconnect.
            editor.remove("nc_missed_message").remove("nc_missed_call");
        }
        // commit writes synchronously, so the removals are persisted before this method returns
        // and before the next canNotify on this thread stores new entries.
        editor.commit();
    }

    /**
     * Opens the 2 s window: the first call while timeCheck is true starts a CountDownTimer, later
     * calls return at once until onFinish. CountDownTimer delivers its callbacks through a Handler
     * bound to the creating thread's Looper, which is why onNotificationPosted reaches this method
     * through a main-looper post.
     */
    public void timeCheck() {

        if (timeCheck) {
            // Cleared before the timer is built so a repeated call during this window falls
            // through the guard without a second timer.
            timeCheck = false;
            // 2000 ms in total with a tick every 1000 ms; the ticks are empty and only onFinish
            // does work.
            CountDownTimer cTimer = new CountDownTimer(2000, 1000) {
                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {
                    // The gate reopens and the package memory is cleared before canNotify runs, so
                    // canNotify still reads the fields as they were frozen when the window opened.
                    timeCheck = true;
                    notificationSamePackage = "";
                    // Runs inside the timer callback on the main looper, the same thread the
                    // reconnect replay uses.
                    canNotify();


                }
            };
            cTimer.start();
        }
    }

    /**
     * Decides what happens to the recorded post once its window ends, reading Sender, pack,
     * NotifID, isAdded, lastSms, latestNotification and device. Branches are tried in order: the
     * default SMS app, then any package that handles ACTION_DIAL, then a switch on the exact
     * package name; a package that matches none of them has no effect. Inside a branch the
     * source's toggle must be on, then connection state and hardware version choose between
     * sending now and storing for sendMissedNotifications.
     */
    public void canNotify() {

        // only watches with hardware version 0x1E or 0x22 are handled
        if (device != null && (device.hardwareVersion() == 0x1E || device.hardwareVersion() == 0x22)) {
            // Reached only when the recorded device is non-null and reports 0x1E or 0x22; any
            // other watch, or none, gets nothing, not even a stored entry.
            Boolean canNotify = false;
            // The untouched title is kept only for the log line below.
            String originalSender = Sender;
            // Sender is rewritten in place with all whitespace removed; e.g. "Ann Lee" becomes
            // "AnnLee", whose first three characters A, n, n end up in the payload. A null Sender
            // becomes "", so the substring calls below can fail only with index errors.
            Sender = originalSender == null ? "" : originalSender.replaceAll("\\s+", "");
            Log.d("NotServ", "FOLKmsg: AppName:" + AppName + " originalSender: " + originalSender +
                    " NotifID: " + NotifID + " isAdded: " + isAdded);


            // Each toggle below reads false when its key was never written, so a source is
            // forwarded only after its toggle has been switched on.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            // These keys are only read here; whatever writes them must use exactly the same
            // strings, spaces and case included, or the toggle reads false.
            Boolean MessagesEnabled = sharedPref.getBoolean("Messages", false);
            Boolean CallsEnabled = sharedPref.getBoolean("Calls", false);
            Boolean WhatsAppEnabled = sharedPref.getBoolean("WhatsApp", false);
            Boolean GmailEnabled = sharedPref.getBoolean("Gmail", false);
            Boolean InstagramEnabled = sharedPref.getBoolean("Instagram", false);
            Boolean FacebookEnabled = sharedPref.getBoolean("Facebook", false);
            Boolean FacebookMessengerEnabled = sharedPref.getBoolean("Facebook Messenger", false);
            Boolean TwitterEnabled = sharedPref.getBoolean("Twitter", false);
            Boolean LinkedInEnabled = sharedPref.getBoolean("LinkedIn", false);
            Boolean SpotifyMusicEnabled = sharedPref.getBoolean("Spotify Music", false);
            Boolean InboxEnabled = sharedPref.getBoolean("Inbox", false);
            Boolean PinterestEnabled = sharedPref.getBoolean("Pinterest", false);
            Boolean SnapchatEnabled = sharedPref.getBoolean("Snapchat", false);
            Boolean UberEnabled = sharedPref.getBoolean("Uber", false);
            Boolean WechatEnabled = sharedPref.getBoolean("WeChat", false);
            Boolean ViberEnabled = sharedPref.getBoolean("Viber", false);
            Boolean KakaoTalkEnabled = sharedPref.getBoolean("KakaoTalk", false);
            Boolean OutlookEnabled = sharedPref.getBoolean("Outlook", false);
            Boolean SamsungEmailEnabled = sharedPref.getBoolean("Samsung Email", false);
            Boolean YahooEnabled = sharedPref.getBoolean("Yahoo", false);


            List<String> dialers = new ArrayList<>();
            // Fetched on every call; on KitKat and later it may be null when no default SMS app is
            // set, which the null check below guards against.
            String smsAppPkg = getDefaultSMSApplicationPackageName();


            if (smsAppPkg != null && smsAppPkg.equals(pack))  // the notification comes from the default SMS app
            {


                if (MessagesEnabled) {   // message notifications are enabled in the preferences

                    // Title-less posts (Sender "Nothing") from the default SMS app are dropped
                    // here; no other branch checks for this value, so elsewhere "Nothing" yields
                    // the characters N, o, t.
                    if (!Sender.equals("Nothing")) {
                        // Disconnected at window end: the post is kept for replay rather than
                        // sent. device is the reference recorded with the post, not a fresh
                        // lookup.
                        if (!device.connected()) {
                            // 0x1E keeps only a yes/no flag, so any number of missed messages
                            // replays as one SMS trigger; commit writes it before returning.
                            if (device.hardwareVersion() == 0x1E)
                            {
                                sharedPref.edit().putBoolean("nc_missed_message",true).commit();

                            }

                            else {
                                // Only 0x22 can reach this else, since the outer check admits just
                                // 0x1E and 0x22. The list begins with a fixed three-letter tag,
                                // followed by three sender entries.
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("S");
                                finalArrayAppNotifString.add("M");
                                finalArrayAppNotifString.add("S");


                                // Each of the first three characters is copied, with "+" replaced
                                // by "0" at any of the three positions; e.g. "+4915" gives "0",
                                // "4", "9" and "Bob" gives "B", "o", "b".
                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    // substring throws once Sender is shorter than the position
                                    // being read; the list size at that moment tells how many
                                    // sender entries made it in, and the padding brings the total
                                    // to six.
                                    e.printStackTrace();

                                    // Example: "Al" adds "A" and "l", substring(2, 3) throws at
                                    // size 5 and one " " follows; "" throws at size 3 and gets
                                    // three spaces.
                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }
                                // One fixed key per source, so a newer missed message overwrites
                                // an older one; apply writes in the background, unlike the commit
                                // used for the 0x1E flag.
                                SharedPreferences sharedSharedPref2 = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor nc_editor = sharedSharedPref2.edit();

                                Gson gson = new Gson();
                                // E.g. ["S","M","S","B","o","b"], which sendMissedNotifications
                                // turns back into a list with Gson.
                                String finalArrayAppNotifStringJson = gson.toJson(finalArrayAppNotifString);
                                nc_editor.putString("nc_missed_message_v34", finalArrayAppNotifStringJson);
                                nc_editor.apply();

                            }
                        } else {

                            // Connected: a 0x1E watch takes a bare trigger with no sender data.
                            if (device.hardwareVersion() == 0x1E)
                            {
                                device.beginSMSNotification();

                            }
                            // A separate if rather than else-if; the outer check guarantees that
                            // exactly one of the two matches.
                            if (device.hardwareVersion() == 0x22)
                            {
                                // Built exactly as the stored payload above, six entries in all.
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("S");
                                finalArrayAppNotifString.add("M");
                                finalArrayAppNotifString.add("S");


                                // Characters other than "+" are copied as they are; e.g. "+1(555)"
                                // gives "0", "1", "(".
                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    // Padding mirrors the stored-payload case; a single-character
                                    // Sender such as "Q" leaves size 4 and receives two spaces.
                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }

                                // "last_sms" holds the post time of the last message actually sent
                                // to a 0x22 watch; it defaults to 0, so the first message always
                                // passes the check below.
                                long lastSMSLastSent= sharedPref.getLong("last_sms", 0);
                                Log.d("NotServSms", "last SMS: "+lastSMSLastSent);
                                // Post times, not the current clock, are compared; e.g. last sent
                                // at 1,000,000 and this post at 1,015,000 gives 15,000, so it is
                                // held back, while at 1,021,000 the gap of 21,000 lets it through.
                                long diff = lastSms - lastSMSLastSent;
                                // A held-back message is neither sent nor stored as missed, and
                                // "last_sms" keeps its value, so the 20 s count from the last
                                // message actually sent.
                                if(diff > 20000) {
                                    Log.d("NotServSms", "last SMS has been sent!!");
                                    // The size argument is the list length, six for every payload
                                    // built above.
                                    device.begin_config_notif(finalArrayAppNotifString, finalArrayAppNotifString.size(), NotifID, isAdded);
                                    // commit makes the new time visible to the next window's read
                                    // of "last_sms".
                                    sharedPref.edit().putLong("last_sms", lastSms).commit();
                                }
                            }
                        }
                    }

                }
            } else if (checkIfAStringExistsInAListOfStrings(pack, getPackagesOfDialerApps(getApplicationContext()))) {
                // Reached for any package that resolves ACTION_DIAL unless the default SMS branch
                // already took it, so a package that is both is handled as a message. Uses the
                // Calls toggle and the call keys.
                if (CallsEnabled) {
                    // Disconnected at window end: the call is kept for replay under call-specific
                    // keys.
                    if (!device.connected()) {
                        if (device.hardwareVersion() == 0x1E)
                        {
                            // The 0x1E call flag is a single boolean, so several missed calls
                            // replay as one call trigger.
                            sharedPref.edit().putBoolean("nc_missed_call",true).commit();

                        }

                        else {
                            // The call payload has its own three-letter tag in front of the same
                            // sender part used for messages.
                            ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                            finalArrayAppNotifString.add("C");
                            finalArrayAppNotifString.add("A");
                            finalArrayAppNotifString.add("L");


                            // Sender is the post's title with whitespace stripped; e.g. "+1 555"
                            // became "+1555", giving "0", "1", "5".
                            try {
                                if (Sender.substring(0, 1).equals("+")) {
                                    finalArrayAppNotifString.add("0");
                                } else
                                    finalArrayAppNotifString.add(Sender.substring(0, 1));


                                if (Sender.substring(1, 2).equals("+")) {
                                    finalArrayAppNotifString.add("0");
                                } else
                                    finalArrayAppNotifString.add(Sender.substring(1, 2));


                                if (Sender.substring(2, 3).equals("+")) {
                                    finalArrayAppNotifString.add("0");
                                } else
                                    finalArrayAppNotifString.add(Sender.substring(2, 3));

                            } catch (Exception e) {
                                e.printStackTrace();
                                // Example: "X" gives "C", "A", "L", "X", then substring(1, 2)
                                // throws at size 4 and two spaces are added.
                                int size = finalArrayAppNotifString.size();
                                if (size == 3) {
                                    finalArrayAppNotifString.add(" ");
                                    finalArrayAppNotifString.add(" ");
                                    finalArrayAppNotifString.add(" ");

                                } else if (size == 4) {

                                    finalArrayAppNotifString.add(" ");
                                    finalArrayAppNotifString.add(" ");
                                } else if (size == 5) {

                                    finalArrayAppNotifString.add(" ");

                                }
                            }
                            SharedPreferences sharedSharedPref2 = PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor nc_editor = sharedSharedPref2.edit();

                            Gson gson = new Gson();
                            String finalArrayAppNotifStringJson = gson.toJson(finalArrayAppNotifString);
                            // "nc_missed_call_v34" is also written by the "ring" case, so
                            // whichever missed call came last is the one replayed.
                            nc_editor.putString("nc_missed_call_v34", finalArrayAppNotifStringJson);
                            nc_editor.apply();
                        }
                    } else {
                        // Connected 0x1E: a bare call trigger, sent without any throttle.
                        if (device.hardwareVersion() == 0x1E)
                        {
                            device.beginCallNotification();

                        }
                        // Connected 0x22: the full payload, subject to the 5 s check below.
                        if (device.hardwareVersion() == 0x22)
                        {
                            ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                            finalArrayAppNotifString.add("C");
                            finalArrayAppNotifString.add("A");
                            finalArrayAppNotifString.add("L");


                            try {
                                if (Sender.substring(0, 1).equals("+")) {
                                    finalArrayAppNotifString.add("0");
                                } else
                                    finalArrayAppNotifString.add(Sender.substring(0, 1));


                                if (Sender.substring(1, 2).equals("+")) {
                                    finalArrayAppNotifString.add("0");
                                } else
                                    finalArrayAppNotifString.add(Sender.substring(1, 2));


                                if (Sender.substring(2, 3).equals("+")) {
                                    finalArrayAppNotifString.add("0");
                                } else
                                    finalArrayAppNotifString.add(Sender.substring(2, 3));

                            } catch (Exception e) {
                                e.printStackTrace();

                                int size = finalArrayAppNotifString.size();
                                if (size == 3) {
                                    finalArrayAppNotifString.add(" ");
                                    finalArrayAppNotifString.add(" ");
                                    finalArrayAppNotifString.add(" ");

                                } else if (size == 4) {

                                    finalArrayAppNotifString.add(" ");
                                    finalArrayAppNotifString.add(" ");
                                } else if (size == 5) {

                                    finalArrayAppNotifString.add(" ");

                                }
                            }
                            // "last_call" is kept apart from "last_sms", so a call and a message
                            // close together do not hold each other back.
                            long lastCallLastSent= sharedPref.getLong("last_call", 0);
                            Log.d("NotServCall", "last Call: "+lastCallLastSent);
                            // lastSms is the recorded post's time, here the call's; e.g. last sent
                            // at 2,000,000 and this post at 2,004,000 gives 4,000 and nothing is
                            // sent, while 2,006,000 gives 6,000 and the call goes out.
                            long diff = lastSms - lastCallLastSent;
                            // 5 s for calls against 20 s for messages; a held-back call is not
                            // stored as missed either.
                            if(diff > 5000) {
                                Log.d("NotServCall", "last Call has been sent!!");
                                device.begin_config_notif(finalArrayAppNotifString, finalArrayAppNotifString.size(), NotifID, isAdded);
                                // Updated only after a send, so the 5 s count from the last call
                                // actually delivered.
                                sharedPref.edit().putLong("last_call", lastSms).commit();
                            }
                        }

                    }
                }
            } else {
                switch (pack) {  //here we check which package notification was received
                // Compares against the literal package name "ring"; a package that is the default
                // SMS app or a dialer never gets here, because those branches come first.
                case "ring":
                    // Same Calls toggle and call keys as the dialer branch.
                    if (CallsEnabled) {
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                // Sets the same "nc_missed_call" flag as the dialer branch; either
                                // source sets one shared boolean.
                                sharedPref.edit().putBoolean("nc_missed_call",true).commit();

                            }

                            else {
                                // Same layout as the dialer branch: call tag, three sender
                                // entries, padded to six.
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("C");
                                finalArrayAppNotifString.add("A");
                                finalArrayAppNotifString.add("L");

                                // E.g. Sender "0044" gives "0", "0", "4"; a literal "0" and a
                                // replaced "+" look the same in the payload.
                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    // Padding keys off the size reached before the exception: 3, 4
                                    // or 5 entries get three, two or one spaces respectively.
                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }

                                // Shares "nc_missed_call_v34" with the dialer branch, so the newer
                                // missed call replaces the older one.
                                SharedPreferences sharedSharedPref2 = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor nc_editor = sharedSharedPref2.edit();

                                Gson gson = new Gson();
                                String finalArrayAppNotifStringJson = gson.toJson(finalArrayAppNotifString);
                                nc_editor.putString("nc_missed_call_v34", finalArrayAppNotifStringJson);
                                nc_editor.apply();
                            }
                        } else {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                // Bare call trigger, as in the dialer branch.
                                device.beginCallNotification();

                            }
                            if (device.hardwareVersion() == 0x22)
                            {
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("C");
                                finalArrayAppNotifString.add("A");
                                finalArrayAppNotifString.add("L");

                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }
                                // Sent at once: unlike the dialer branch this path neither checks
                                // nor updates "last_call".
                                device.begin_config_notif(finalArrayAppNotifString, finalArrayAppNotifString.size(), NotifID, isAdded);
                            }
                        }
                    }
                    break;
                // Compares against the literal package name "sms"; handled like the default SMS
                // branch but without the "Nothing" check and without the "last_sms" throttle.
                case "sms":
                    // Messages toggle, shared with the default SMS branch.
                    if (MessagesEnabled) {
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                // Sets the same "nc_missed_message" flag used by every
                                // message-like source.
                                sharedPref.edit().putBoolean("nc_missed_message",true).commit();

                            }

                            else {
                                // Message tag and sender part as in the default SMS branch; a
                                // title-less post still produces a payload here, its sender part
                                // "N", "o", "t".
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("S");
                                finalArrayAppNotifString.add("M");
                                finalArrayAppNotifString.add("S");

                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    // With Sender "Hi", entries 4 and 5 are "H" and "i" and entry
                                    // 6 becomes a space.
                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }

                                SharedPreferences sharedSharedPref2 = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor nc_editor = sharedSharedPref2.edit();

                                Gson gson = new Gson();
                                String finalArrayAppNotifStringJson = gson.toJson(finalArrayAppNotifString);
                                // Shares "nc_missed_message_v34" with the default SMS branch; only
                                // the newest message from either is replayed.
                                nc_editor.putString("nc_missed_message_v34", finalArrayAppNotifStringJson);
                                nc_editor.apply();
                            }
                        } else {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                // Connected 0x1E: bare SMS trigger.
                                device.beginSMSNotification();

                            }
                            if (device.hardwareVersion() == 0x22)
                            {
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("S");
                                finalArrayAppNotifString.add("M");
                                finalArrayAppNotifString.add("S");

                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }
                                // Sent without consulting or updating "last_sms", so each window's
                                // post from this source goes out.
                                device.begin_config_notif(finalArrayAppNotifString, finalArrayAppNotifString.size(), NotifID, isAdded);
                            }
                        }
                    }
                    break;
                case "com.whatsapp":
                    // Toggle WhatsAppEnabled; on a 0x1E watch this source uses the message flag
                    // and the SMS trigger, the same as a text message.
                    if (WhatsAppEnabled) {
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                // The 0x1E flag is set whatever the post's visibility; the secret
                                // check below exists only on the 0x22 paths.
                                sharedPref.edit().putBoolean("nc_missed_message",true).commit();

                            }

                            else {
                                // Three-letter tag for this source, followed by the sender part
                                // only when the post is not secret.
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("W");
                                finalArrayAppNotifString.add("H");
                                finalArrayAppNotifString.add("A");
                                // skipped for secret notifications (visibility -1)
                                if (latestNotification.visibility != Notification.VISIBILITY_SECRET) {
                                    // The JSON write sits inside the same if, so a secret post
                                    // leaves nothing stored for replay.
                                    try {
                                        if (Sender.substring(0, 1).equals("+")) {
                                            finalArrayAppNotifString.add("0");
                                        } else
                                            finalArrayAppNotifString.add(Sender.substring(0, 1));


                                        if (Sender.substring(1, 2).equals("+")) {
                                            finalArrayAppNotifString.add("0");
                                        } else
                                            finalArrayAppNotifString.add(Sender.substring(1, 2));


                                        if (Sender.substring(2, 3).equals("+")) {
                                            finalArrayAppNotifString.add("0");
                                        } else
                                            finalArrayAppNotifString.add(Sender.substring(2, 3));

                                    } catch (Exception e) {
                                        e.printStackTrace();

                                        // E.g. a title "Team 7" becomes "Team7" and gives "T",
                                        // "e", "a"; titles of three or more characters never reach
                                        // this padding.
                                        int size = finalArrayAppNotifString.size();
                                        if (size == 3) {
                                            finalArrayAppNotifString.add(" ");
                                            finalArrayAppNotifString.add(" ");
                                            finalArrayAppNotifString.add(" ");

                                        } else if (size == 4) {

                                            finalArrayAppNotifString.add(" ");
                                            finalArrayAppNotifString.add(" ");
                                        } else if (size == 5) {

                                            finalArrayAppNotifString.add(" ");

                                        }
                                    }

                                    SharedPreferences sharedSharedPref2 = PreferenceManager.getDefaultSharedPreferences(context);
                                    SharedPreferences.Editor nc_editor = sharedSharedPref2.edit();

                                    Gson gson = new Gson();
                                    String finalArrayAppNotifStringJson = gson.toJson(finalArrayAppNotifString);
                                    // Own key for this source; each later missed post overwrites
                                    // it.
                                    nc_editor.putString("nc_missed_whatsapp_v34", finalArrayAppNotifStringJson);
                                    nc_editor.apply();
                                }
                            }
                        } else {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                // Connected 0x1E: SMS trigger, sent even for secret posts.
                                device.beginSMSNotification();

                            }
                            if (device.hardwareVersion() == 0x22)
                            {
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("W");
                                finalArrayAppNotifString.add("H");
                                finalArrayAppNotifString.add("A");

                                // skipped for secret notifications (visibility -1)
                                if (latestNotification.visibility != Notification.VISIBILITY_SECRET) {
                                    // Here the send call also sits inside the if, so a secret post
                                    // sends nothing to a connected 0x22 watch.
                                    try {
                                        if (Sender.substring(0, 1).equals("+")) {
                                            finalArrayAppNotifString.add("0");
                                        } else
                                            finalArrayAppNotifString.add(Sender.substring(0, 1));


                                        if (Sender.substring(1, 2).equals("+")) {
                                            finalArrayAppNotifString.add("0");
                                        } else
                                            finalArrayAppNotifString.add(Sender.substring(1, 2));


                                        if (Sender.substring(2, 3).equals("+")) {
                                            finalArrayAppNotifString.add("0");
                                        } else
                                            finalArrayAppNotifString.add(Sender.substring(2, 3));

                                    } catch (Exception e) {
                                        e.printStackTrace();

                                        int size = finalArrayAppNotifString.size();
                                        if (size == 3) {
                                            finalArrayAppNotifString.add(" ");
                                            finalArrayAppNotifString.add(" ");
                                            finalArrayAppNotifString.add(" ");

                                        } else if (size == 4) {

                                            finalArrayAppNotifString.add(" ");
                                            finalArrayAppNotifString.add(" ");
                                        } else if (size == 5) {

                                            finalArrayAppNotifString.add(" ");

                                        }
                                    }


                                    // Only non-secret posts reach this send, and no throttle
                                    // applies to this source.
                                    device.begin_config_notif(finalArrayAppNotifString, finalArrayAppNotifString.size(), NotifID, isAdded);

                                }
                            }
                        }

                    }
                    break;
                case "com.google.android.gm":
                    // Second source with a visibility check; otherwise it follows the message
                    // pattern, with the message flag and SMS trigger on 0x1E.
                    if (GmailEnabled) {
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                // Set regardless of visibility, as in the previous case.
                                sharedPref.edit().putBoolean("nc_missed_message",true).commit();

                            }

                            else {
                                // Tag for this source; the sender part follows only for non-secret
                                // posts.
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("G");
                                finalArrayAppNotifString.add("M");
                                finalArrayAppNotifString.add("L");
                                // skipped for secret notifications (visibility -1)
                                if (latestNotification.visibility != Notification.VISIBILITY_SECRET) {
                                    // A title such as "New mail" arrives as "Newmail", giving "N",
                                    // "e", "w".
                                    try {
                                        if (Sender.substring(0, 1).equals("+")) {
                                            finalArrayAppNotifString.add("0");
                                        } else
                                            finalArrayAppNotifString.add(Sender.substring(0, 1));


                                        if (Sender.substring(1, 2).equals("+")) {
                                            finalArrayAppNotifString.add("0");
                                        } else
                                            finalArrayAppNotifString.add(Sender.substring(1, 2));


                                        if (Sender.substring(2, 3).equals("+")) {
                                            finalArrayAppNotifString.add("0");
                                        } else
                                            finalArrayAppNotifString.add(Sender.substring(2, 3));

                                    } catch (Exception e) {
                                        e.printStackTrace();

                                        int size = finalArrayAppNotifString.size();
                                        if (size == 3) {
                                            finalArrayAppNotifString.add(" ");
                                            finalArrayAppNotifString.add(" ");
                                            finalArrayAppNotifString.add(" ");

                                        } else if (size == 4) {

                                            finalArrayAppNotifString.add(" ");
                                            finalArrayAppNotifString.add(" ");
                                        } else if (size == 5) {

                                            finalArrayAppNotifString.add(" ");

                                        }
                                    }

                                    SharedPreferences sharedSharedPref2 = PreferenceManager.getDefaultSharedPreferences(context);
                                    SharedPreferences.Editor nc_editor = sharedSharedPref2.edit();

                                    Gson gson = new Gson();
                                    String finalArrayAppNotifStringJson = gson.toJson(finalArrayAppNotifString);
                                    // Per-source key, written only for non-secret posts, so a
                                    // secret one is not kept while the watch is away.
                                    nc_editor.putString("nc_missed_gmail_v34", finalArrayAppNotifStringJson);
                                    nc_editor.apply();
                                }
                            }
                        } else {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                // Connected 0x1E: SMS trigger, independent of visibility.
                                device.beginSMSNotification();

                            }
                            if (device.hardwareVersion() == 0x22)
                            {
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("G");
                                finalArrayAppNotifString.add("M");
                                finalArrayAppNotifString.add("L");


                                // Guards both the sender part and the send below, so for a secret
                                // post a connected 0x22 watch receives nothing.
                                if (latestNotification.visibility != Notification.VISIBILITY_SECRET) {
                                    try {
                                        if (Sender.substring(0, 1).equals("+")) {
                                            finalArrayAppNotifString.add("0");
                                        } else
                                            finalArrayAppNotifString.add(Sender.substring(0, 1));


                                        if (Sender.substring(1, 2).equals("+")) {
                                            finalArrayAppNotifString.add("0");
                                        } else
                                            finalArrayAppNotifString.add(Sender.substring(1, 2));


                                        if (Sender.substring(2, 3).equals("+")) {
                                            finalArrayAppNotifString.add("0");
                                        } else
                                            finalArrayAppNotifString.add(Sender.substring(2, 3));

                                    } catch (Exception e) {
                                        e.printStackTrace();

                                        int size = finalArrayAppNotifString.size();
                                        if (size == 3) {
                                            finalArrayAppNotifString.add(" ");
                                            finalArrayAppNotifString.add(" ");
                                            finalArrayAppNotifString.add(" ");

                                        } else if (size == 4) {

                                            finalArrayAppNotifString.add(" ");
                                            finalArrayAppNotifString.add(" ");
                                        } else if (size == 5) {

                                            finalArrayAppNotifString.add(" ");

                                        }
                                    }
                                    // Reached only for non-secret posts; no throttle applies.
                                    device.begin_config_notif(finalArrayAppNotifString, finalArrayAppNotifString.size(), NotifID, isAdded);
                                }
                            }
                        }

                    }

                    break;
                case "com.instagram.android":
                    // From this case on the switch has no visibility check: secret posts are
                    // handled like any other.
                    if (InstagramEnabled) {
                        if (!device.connected()) {
                            // Disconnected 0x1E: one message flag shared by all message-like
                            // sources, so the replay is a single SMS trigger carrying no source
                            // information.
                            if (device.hardwareVersion() == 0x1E)
                            {
                                sharedPref.edit().putBoolean("nc_missed_message",true).commit();

                            }

                            else {
                                // Payload starts with this source's tag; e.g. Sender "mia_k"
                                // completes it with "m", "i", "a".
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("I");
                                finalArrayAppNotifString.add("T");
                                finalArrayAppNotifString.add("M");

                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    // Shorter titles are padded to six entries; "mi" would end
                                    // with one space.
                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }


                                SharedPreferences sharedSharedPref2 = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor nc_editor = sharedSharedPref2.edit();

                                Gson gson = new Gson();
                                String finalArrayAppNotifStringJson = gson.toJson(finalArrayAppNotifString);
                                // Kept under its own key until sendMissedNotifications sends and
                                // removes it on the next 0x22 connect.
                                nc_editor.putString("nc_missed_insta_v34", finalArrayAppNotifStringJson);
                                nc_editor.apply();
                            }
                        } else {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                // Connected 0x1E: the same SMS trigger every message-like source
                                // uses.
                                device.beginSMSNotification();

                            }
                            if (device.hardwareVersion() == 0x22)
                            {
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("I");
                                finalArrayAppNotifString.add("T");
                                finalArrayAppNotifString.add("M");

                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }
                                // Sent immediately, with no throttle and no stored send time.
                                device.begin_config_notif(finalArrayAppNotifString, finalArrayAppNotifString.size(), NotifID, isAdded);
                            }
                        }
                    }

                    break;
                case "com.facebook.katana":
                    // Toggle for this source; when never set it reads false and the window ends
                    // without any effect.
                    if (FacebookEnabled) {
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                // Shared message flag; commit writes it synchronously on the main
                                // looper thread.
                                sharedPref.edit().putBoolean("nc_missed_message",true).commit();

                            }

                            else {
                                // Tag for this source; e.g. a title "+ 33 6" arrives as "+336" and
                                // adds "0", "3", "3".
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("F");
                                finalArrayAppNotifString.add("B");
                                finalArrayAppNotifString.add("K");

                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    // If the stripped title has only two characters, the third
                                    // substring throws at size 5 and one space fills the last
                                    // slot.
                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }


                                SharedPreferences sharedSharedPref2 = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor nc_editor = sharedSharedPref2.edit();

                                Gson gson = new Gson();
                                String finalArrayAppNotifStringJson = gson.toJson(finalArrayAppNotifString);
                                // Holds the newest missed post of this source only; apply returns
                                // before the write reaches storage.
                                nc_editor.putString("nc_missed_fb_v34", finalArrayAppNotifStringJson);
                                nc_editor.apply();
                            }
                        } else {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                // Connected 0x1E: SMS trigger.
                                device.beginSMSNotification();

                            }

                            // Checked separately after the 0x1E branch; only one of the two can
                            // match.
                            if (device.hardwareVersion() == 0x22)
                            {
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("F");
                                finalArrayAppNotifString.add("B");
                                finalArrayAppNotifString.add("K");
                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }
                                // Immediate send to a connected 0x22 watch.
                                device.begin_config_notif(finalArrayAppNotifString, finalArrayAppNotifString.size(), NotifID, isAdded);
                            }
                        }
                    }
                    break;
                case "com.facebook.orca":
                    // Handled like the other message sources; only the tag and the stored key
                    // differ.
                    if (FacebookMessengerEnabled) {
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                sharedPref.edit().putBoolean("nc_missed_message",true).commit();

                            }

                            else {
                                // Tag for this source, then up to three sender characters.
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("M");
                                finalArrayAppNotifString.add("S");
                                finalArrayAppNotifString.add("G");

                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    // For "Jo": "J" and "o" are added, substring(2, 3) throws at
                                    // size 5, and one space follows.
                                    e.printStackTrace();

                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }

                                SharedPreferences sharedSharedPref2 = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor nc_editor = sharedSharedPref2.edit();

                                Gson gson = new Gson();
                                String finalArrayAppNotifStringJson = gson.toJson(finalArrayAppNotifString);
                                // Own key, overwritten by each later missed post of this source.
                                nc_editor.putString("nc_missed_fb_messenger_v34", finalArrayAppNotifStringJson);
                                nc_editor.apply();
                            }
                        } else {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                // Connected 0x1E: SMS trigger.
                                device.beginSMSNotification();

                            }
                            if (device.hardwareVersion() == 0x22)
                            {
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("M");
                                finalArrayAppNotifString.add("S");
                                finalArrayAppNotifString.add("G");

                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }
                                // Sent immediately; the id and the last argument come from the
                                // recorded post.
                                device.begin_config_notif(finalArrayAppNotifString, finalArrayAppNotifString.size(), NotifID, isAdded);
                            }
                        }
                    }
                    break;
                case "com.twitter.android":
                    // Same message pattern; nothing happens unless this source's toggle is on.
                    if (TwitterEnabled) {
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                sharedPref.edit().putBoolean("nc_missed_message",true).commit();

                            }

                            else {
                                // Tag for this source. A title made only of spaces is stripped to
                                // "", throws at the first substring and gets three spaces.
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("T");
                                finalArrayAppNotifString.add("W");
                                finalArrayAppNotifString.add("T");

                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    // Size 3 here means not even the first character existed.
                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }

                                SharedPreferences sharedSharedPref2 = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor nc_editor = sharedSharedPref2.edit();

                                Gson gson = new Gson();
                                String finalArrayAppNotifStringJson = gson.toJson(finalArrayAppNotifString);
                                // Per-source key; its "nc_missed_" prefix and "_v34" suffix let
                                // the 0x22 replay loop pick it up.
                                nc_editor.putString("nc_missed_twitter_v34", finalArrayAppNotifStringJson);
                                nc_editor.apply();
                            }
                        } else {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                // Connected 0x1E: SMS trigger.
                                device.beginSMSNotification();

                            }
                            if (device.hardwareVersion() == 0x22)
                            {
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("T");
                                finalArrayAppNotifString.add("W");
                                finalArrayAppNotifString.add("T");

                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }
                                // Immediate send; no send time is stored, so each window's post
                                // from this source is sent.
                                device.begin_config_notif(finalArrayAppNotifString, finalArrayAppNotifString.size(), NotifID, isAdded);
                            }
                        }

                    }
                    break;
                case "com.linkedin.android":
                    // Message pattern with this source's tag and key.
                    if (LinkedInEnabled) {
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                sharedPref.edit().putBoolean("nc_missed_message",true).commit();

                            }

                            else {
                                // Tag for this source; "A+B" gives "A", "0", "B", since "+" is
                                // replaced at any of the three positions.
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("L");
                                finalArrayAppNotifString.add("K");
                                finalArrayAppNotifString.add("N");

                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }

                                // Prepared for replay only when the 0x22 watch is disconnected at
                                // window end.
                                SharedPreferences sharedSharedPref2 = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor nc_editor = sharedSharedPref2.edit();

                                Gson gson = new Gson();
                                String finalArrayAppNotifStringJson = gson.toJson(finalArrayAppNotifString);
                                // The "_v34" suffix is what the replay loop filters on; without it
                                // the entry would never be sent.
                                nc_editor.putString("nc_missed_linkedin_v34", finalArrayAppNotifStringJson);
                                nc_editor.apply();
                            }
                        } else {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                // Connected 0x1E: SMS trigger.
                                device.beginSMSNotification();

                            }
                            if (device.hardwareVersion() == 0x22)
                            {
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("L");
                                finalArrayAppNotifString.add("K");
                                finalArrayAppNotifString.add("N");

                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }
                                // Immediate send.
                                device.begin_config_notif(finalArrayAppNotifString, finalArrayAppNotifString.size(), NotifID, isAdded);
                            }
                        }

                    }
                    break;
                case "com.spotify.music":
                    // Message pattern; on 0x1E this source also counts as a message.
                    if (SpotifyMusicEnabled) {
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                sharedPref.edit().putBoolean("nc_missed_message",true).commit();

                            }

                            else {
                                // Tag for this source; a post without a title arrives as "Nothing"
                                // and yields "N", "o", "t", since only the default SMS branch
                                // filters that value.
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("S");
                                finalArrayAppNotifString.add("P");
                                finalArrayAppNotifString.add("O");

                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }

                                SharedPreferences sharedSharedPref2 = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor nc_editor = sharedSharedPref2.edit();

                                Gson gson = new Gson();
                                String finalArrayAppNotifStringJson = gson.toJson(finalArrayAppNotifString);
                                // Own missed key, replaced by any later missed post from this
                                // source.
                                nc_editor.putString("nc_missed_spotify_v34", finalArrayAppNotifStringJson);
                                nc_editor.apply();
                            }
                        } else {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                // Connected 0x1E: SMS trigger.
                                device.beginSMSNotification();

                            }
                            if (device.hardwareVersion() == 0x22)
                            {
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("S");
                                finalArrayAppNotifString.add("P");
                                finalArrayAppNotifString.add("O");

                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }
                                // Immediate send, no throttle.
                                device.begin_config_notif(finalArrayAppNotifString, finalArrayAppNotifString.size(), NotifID, isAdded);
                            }
                        }

                    }
                    break;
                case "com.google.android.apps.inbox":
                    // Message pattern with its own tag and key.
                    if (InboxEnabled) {
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                sharedPref.edit().putBoolean("nc_missed_message",true).commit();

                            }

                            else {
                                // Tag for this source; "Zed" fills the three sender slots with
                                // "Z", "e", "d" and needs no padding.
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("E");
                                finalArrayAppNotifString.add("M");
                                finalArrayAppNotifString.add("L");

                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }

                                SharedPreferences sharedSharedPref2 = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor nc_editor = sharedSharedPref2.edit();

                                Gson gson = new Gson();
                                String finalArrayAppNotifStringJson = gson.toJson(finalArrayAppNotifString);
                                // Own missed key for this source.
                                nc_editor.putString("nc_missed_inbox_v34", finalArrayAppNotifStringJson);
                                nc_editor.apply();
                            }
                        } else {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                // Connected 0x1E: SMS trigger.
                                device.beginSMSNotification();

                            }
                            if (device.hardwareVersion() == 0x22)
                            {
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("E");
                                finalArrayAppNotifString.add("M");
                                finalArrayAppNotifString.add("L");

                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }
                                // Immediate send to the 0x22 watch.
                                device.begin_config_notif(finalArrayAppNotifString, finalArrayAppNotifString.size(), NotifID, isAdded);
                            }
                        }

                    }
                    break;
                case "com.pinterest":
                    // Message pattern again, with this source's tag.
                    if (PinterestEnabled) {
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                sharedPref.edit().putBoolean("nc_missed_message",true).commit();

                            }

                            else {
                                // Tag for this source; a one-character title "P" ends as "P", " ",
                                // " ".
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("P");
                                finalArrayAppNotifString.add("I");
                                finalArrayAppNotifString.add("N");

                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    // At size 4 two spaces are added, completing the six entries.
                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }

                                SharedPreferences sharedSharedPref2 = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor nc_editor = sharedSharedPref2.edit();

                                Gson gson = new Gson();
                                String finalArrayAppNotifStringJson = gson.toJson(finalArrayAppNotifString);
                                // Own key per source; a later missed post replaces it.
                                nc_editor.putString("nc_missed_pinterest_v34", finalArrayAppNotifStringJson);
                                nc_editor.apply();
                            }
                        } else {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                // Connected 0x1E: SMS trigger.
                                device.beginSMSNotification();

                            }
                            if (device.hardwareVersion() == 0x22)
                            {
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("P");
                                finalArrayAppNotifString.add("I");
                                finalArrayAppNotifString.add("N");

                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }
                                // Immediate send.
                                device.begin_config_notif(finalArrayAppNotifString, finalArrayAppNotifString.size(), NotifID, isAdded);
                            }
                        }

                    }
                    break;
                case "com.snapchat.android":
                    // Message pattern; toggle defaults to false.
                    if (SnapchatEnabled) {
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                sharedPref.edit().putBoolean("nc_missed_message",true).commit();

                            }
                            else {
                                // Tag for this source; "a b c d" is stripped to "abcd" and
                                // contributes "a", "b", "c"; characters past the third are never
                                // sent.
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("S");
                                finalArrayAppNotifString.add("N");
                                finalArrayAppNotifString.add("A");

                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }

                                SharedPreferences sharedSharedPref2 = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor nc_editor = sharedSharedPref2.edit();

                                Gson gson = new Gson();
                                String finalArrayAppNotifStringJson = gson.toJson(finalArrayAppNotifString);
                                // Own missed key for this source.
                                nc_editor.putString("nc_missed_snap_v34", finalArrayAppNotifStringJson);
                                nc_editor.apply();
                            }
                        } else {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                // Connected 0x1E: SMS trigger.
                                device.beginSMSNotification();

                            }
                            if (device.hardwareVersion() == 0x22) {
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("S");
                                finalArrayAppNotifString.add("N");
                                finalArrayAppNotifString.add("A");

                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }
                                // Immediate send.
                                device.begin_config_notif(finalArrayAppNotifString, finalArrayAppNotifString.size(), NotifID, isAdded);
                            }
                        }
                    }
                    break;
                case "com.ubercab":
                    // Message pattern with this source's tag and key.
                    if (UberEnabled) {
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                sharedPref.edit().putBoolean("nc_missed_message",true).commit();

                            }
                            else {
                                // Tag for this source; a title "12" gives "1", "2" and one padding
                                // space.
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("U");
                                finalArrayAppNotifString.add("B");
                                finalArrayAppNotifString.add("R");

                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }

                                SharedPreferences sharedSharedPref2 = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor nc_editor = sharedSharedPref2.edit();

                                Gson gson = new Gson();
                                String finalArrayAppNotifStringJson = gson.toJson(finalArrayAppNotifString);
                                // Own missed key; replayed once on the next 0x22 connect.
                                nc_editor.putString("nc_missed_uber_v34", finalArrayAppNotifStringJson);
                                nc_editor.apply();
                            }
                        } else {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                // Connected 0x1E: SMS trigger.
                                device.beginSMSNotification();

                            }
                            if (device.hardwareVersion() == 0x22)
                            {
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("U");
                                finalArrayAppNotifString.add("B");
                                finalArrayAppNotifString.add("R");

                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }
                                // Immediate send.
                                device.begin_config_notif(finalArrayAppNotifString, finalArrayAppNotifString.size(), NotifID, isAdded);
                            }
                        }

                    }
                    break;
                case "com.tencent.mm":
                    // Message pattern with this source's tag and key.
                    if (WechatEnabled) {
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                sharedPref.edit().putBoolean("nc_missed_message",true).commit();

                            }
                            else {
                                // Tag for this source; title characters are taken one char at a
                                // time with substring, unchanged apart from "+".
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("X");
                                finalArrayAppNotifString.add("I");
                                finalArrayAppNotifString.add("N");

                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }

                                SharedPreferences sharedSharedPref2 = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor nc_editor = sharedSharedPref2.edit();

                                Gson gson = new Gson();
                                String finalArrayAppNotifStringJson = gson.toJson(finalArrayAppNotifString);
                                // Own missed key for this source.
                                nc_editor.putString("nc_missed_wechat_v34", finalArrayAppNotifStringJson);
                                nc_editor.apply();
                            }
                        } else {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                // Connected 0x1E: SMS trigger.
                                device.beginSMSNotification();

                            }
                            if (device.hardwareVersion() == 0x22)
                            {
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("X");
                                finalArrayAppNotifString.add("I");
                                finalArrayAppNotifString.add("N");

                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }
                                // Immediate send.
                                device.begin_config_notif(finalArrayAppNotifString, finalArrayAppNotifString.size(), NotifID, isAdded);
                            }
                        }


                    }
                    break;
                case "com.viber.voip":
                    // Message pattern with this source's tag and key.
                    if (ViberEnabled) {
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                sharedPref.edit().putBoolean("nc_missed_message",true).commit();

                            }
                            else {
                                // Tag for this source; "++1" gives "0", "0", "1".
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("V");
                                finalArrayAppNotifString.add("I");
                                finalArrayAppNotifString.add("B");

                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }

                                SharedPreferences sharedSharedPref2 = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor nc_editor = sharedSharedPref2.edit();

                                Gson gson = new Gson();
                                String finalArrayAppNotifStringJson = gson.toJson(finalArrayAppNotifString);
                                // Own missed key for this source.
                                nc_editor.putString("nc_missed_viber_v34", finalArrayAppNotifStringJson);
                                nc_editor.apply();
                            }
                        } else {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                // Connected 0x1E: SMS trigger.
                                device.beginSMSNotification();

                            }
                            if (device.hardwareVersion() == 0x22)
                            {
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("V");
                                finalArrayAppNotifString.add("I");
                                finalArrayAppNotifString.add("B");

                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }
                                // Immediate send.
                                device.begin_config_notif(finalArrayAppNotifString, finalArrayAppNotifString.size(), NotifID, isAdded);
                            }
                        }


                    }
                    break;
                case "com.kakao.talk":
                    // Message pattern with this source's tag and key.
                    if (KakaoTalkEnabled) {
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                sharedPref.edit().putBoolean("nc_missed_message",true).commit();

                            }
                            else {
                                // Tag for this source, then the first three characters of the
                                // stripped title.
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("K");
                                finalArrayAppNotifString.add("A");
                                finalArrayAppNotifString.add("K");

                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }

                                SharedPreferences sharedSharedPref2 = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor nc_editor = sharedSharedPref2.edit();

                                Gson gson = new Gson();
                                String finalArrayAppNotifStringJson = gson.toJson(finalArrayAppNotifString);
                                // Own missed key; newest post wins.
                                nc_editor.putString("nc_missed_kak_v34", finalArrayAppNotifStringJson);
                                nc_editor.apply();
                            }
                        } else {
                        if (device.hardwareVersion() == 0x1E)
                        {
                            // Connected 0x1E: SMS trigger.
                            device.beginSMSNotification();

                        }
                        if (device.hardwareVersion() == 0x22)
                        {

                            ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                            finalArrayAppNotifString.add("K");
                            finalArrayAppNotifString.add("A");
                            finalArrayAppNotifString.add("K");

                            try {
                                if (Sender.substring(0, 1).equals("+")) {
                                    finalArrayAppNotifString.add("0");
                                } else
                                    finalArrayAppNotifString.add(Sender.substring(0, 1));


                                if (Sender.substring(1, 2).equals("+")) {
                                    finalArrayAppNotifString.add("0");
                                } else
                                    finalArrayAppNotifString.add(Sender.substring(1, 2));


                                if (Sender.substring(2, 3).equals("+")) {
                                    finalArrayAppNotifString.add("0");
                                } else
                                    finalArrayAppNotifString.add(Sender.substring(2, 3));

                            } catch (Exception e) {
                                e.printStackTrace();

                                int size = finalArrayAppNotifString.size();
                                if (size == 3) {
                                    finalArrayAppNotifString.add(" ");
                                    finalArrayAppNotifString.add(" ");
                                    finalArrayAppNotifString.add(" ");

                                } else if (size == 4) {

                                    finalArrayAppNotifString.add(" ");
                                    finalArrayAppNotifString.add(" ");
                                } else if (size == 5) {

                                    finalArrayAppNotifString.add(" ");

                                }
                            }
                            // Immediate send.
                            device.begin_config_notif(finalArrayAppNotifString, finalArrayAppNotifString.size(), NotifID, isAdded);
                        }
                        }
                    }
                    break;
                case "com.microsoft.office.outlook":
                    // Message pattern with this source's tag and key.
                    if (OutlookEnabled) {
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                sharedPref.edit().putBoolean("nc_missed_message",true).commit();

                            }
                            else {
                                // Tag for this source; a title "Re: hi" is stripped to "Re:hi" and
                                // gives "R", "e", ":".
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("O");
                                finalArrayAppNotifString.add("U");
                                finalArrayAppNotifString.add("T");

                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }

                                SharedPreferences sharedSharedPref2 = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor nc_editor = sharedSharedPref2.edit();

                                Gson gson = new Gson();
                                String finalArrayAppNotifStringJson = gson.toJson(finalArrayAppNotifString);
                                // Own missed key for this source.
                                nc_editor.putString("nc_missed_out_v34", finalArrayAppNotifStringJson);
                                nc_editor.apply();
                            }
                        } else {
                        if (device.hardwareVersion() == 0x1E)
                        {
                            // Connected 0x1E: SMS trigger.
                            device.beginSMSNotification();

                        }
                        if (device.hardwareVersion() == 0x22)
                        {
                            ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                            finalArrayAppNotifString.add("O");
                            finalArrayAppNotifString.add("U");
                            finalArrayAppNotifString.add("T");

                            try {
                                if (Sender.substring(0, 1).equals("+")) {
                                    finalArrayAppNotifString.add("0");
                                } else
                                    finalArrayAppNotifString.add(Sender.substring(0, 1));


                                if (Sender.substring(1, 2).equals("+")) {
                                    finalArrayAppNotifString.add("0");
                                } else
                                    finalArrayAppNotifString.add(Sender.substring(1, 2));


                                if (Sender.substring(2, 3).equals("+")) {
                                    finalArrayAppNotifString.add("0");
                                } else
                                    finalArrayAppNotifString.add(Sender.substring(2, 3));

                            } catch (Exception e) {
                                e.printStackTrace();

                                int size = finalArrayAppNotifString.size();
                                if (size == 3) {
                                    finalArrayAppNotifString.add(" ");
                                    finalArrayAppNotifString.add(" ");
                                    finalArrayAppNotifString.add(" ");

                                } else if (size == 4) {

                                    finalArrayAppNotifString.add(" ");
                                    finalArrayAppNotifString.add(" ");
                                } else if (size == 5) {

                                    finalArrayAppNotifString.add(" ");

                                }
                            }
                            // Immediate send.
                            device.begin_config_notif(finalArrayAppNotifString, finalArrayAppNotifString.size(), NotifID, isAdded);
                        }
                        }
                    }
                    break;
                case "com.samsung.android.email.provider":
                    // Message pattern with this source's tag and key.
                    if (SamsungEmailEnabled) {
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                sharedPref.edit().putBoolean("nc_missed_message",true).commit();

                            }
                            else {
                                // Tag for this source, then three sender entries padded to six.
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("S");
                                finalArrayAppNotifString.add("A");
                                finalArrayAppNotifString.add("M");

                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }

                                SharedPreferences sharedSharedPref2 = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor nc_editor = sharedSharedPref2.edit();

                                Gson gson = new Gson();
                                String finalArrayAppNotifStringJson = gson.toJson(finalArrayAppNotifString);
                                // Own missed key for this source.
                                nc_editor.putString("nc_missed_sams_v34", finalArrayAppNotifStringJson);
                                nc_editor.apply();
                            }
                        } else {
                        if (device.hardwareVersion() == 0x1E)
                        {
                            // Connected 0x1E: SMS trigger.
                            device.beginSMSNotification();

                        }
                        if (device.hardwareVersion() == 0x22)
                        {
                            ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                            finalArrayAppNotifString.add("S");
                            finalArrayAppNotifString.add("A");
                            finalArrayAppNotifString.add("M");

                            try {
                                if (Sender.substring(0, 1).equals("+")) {
                                    finalArrayAppNotifString.add("0");
                                } else
                                    finalArrayAppNotifString.add(Sender.substring(0, 1));


                                if (Sender.substring(1, 2).equals("+")) {
                                    finalArrayAppNotifString.add("0");
                                } else
                                    finalArrayAppNotifString.add(Sender.substring(1, 2));


                                if (Sender.substring(2, 3).equals("+")) {
                                    finalArrayAppNotifString.add("0");
                                } else
                                    finalArrayAppNotifString.add(Sender.substring(2, 3));

                            } catch (Exception e) {
                                e.printStackTrace();

                                int size = finalArrayAppNotifString.size();
                                if (size == 3) {
                                    finalArrayAppNotifString.add(" ");
                                    finalArrayAppNotifString.add(" ");
                                    finalArrayAppNotifString.add(" ");

                                } else if (size == 4) {

                                    finalArrayAppNotifString.add(" ");
                                    finalArrayAppNotifString.add(" ");
                                } else if (size == 5) {

                                    finalArrayAppNotifString.add(" ");

                                }
                            }
                            // Immediate send.
                            device.begin_config_notif(finalArrayAppNotifString, finalArrayAppNotifString.size(), NotifID, isAdded);
                        }
                        }
                    }
                    break;
                case "com.yahoo.mobile.client.android.mail":
                    // Message pattern with this source's tag and key.
                    if (YahooEnabled) {
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 0x1E)
                            {
                                sharedPref.edit().putBoolean("nc_missed_message",true).commit();

                            }
                            else {
                                // Tag for this source; as everywhere, the list has six entries
                                // once the try/catch below completes.
                                ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                                finalArrayAppNotifString.add("Y");
                                finalArrayAppNotifString.add("A");
                                finalArrayAppNotifString.add("H");

                                try {
                                    if (Sender.substring(0, 1).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(0, 1));


                                    if (Sender.substring(1, 2).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(1, 2));


                                    if (Sender.substring(2, 3).equals("+")) {
                                        finalArrayAppNotifString.add("0");
                                    } else
                                        finalArrayAppNotifString.add(Sender.substring(2, 3));

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    int size = finalArrayAppNotifString.size();
                                    if (size == 3) {
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");

                                    } else if (size == 4) {

                                        finalArrayAppNotifString.add(" ");
                                        finalArrayAppNotifString.add(" ");
                                    } else if (size == 5) {

                                        finalArrayAppNotifString.add(" ");

                                    }
                                }

                                SharedPreferences sharedSharedPref2 = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor nc_editor = sharedSharedPref2.edit();

                                Gson gson = new Gson();
                                String finalArrayAppNotifStringJson = gson.toJson(finalArrayAppNotifString);
                                // Own missed key for this source.
                                nc_editor.putString("nc_missed_yahoo_v34", finalArrayAppNotifStringJson);
                                nc_editor.apply();
                            }
                        } else {
                        if (device.hardwareVersion() == 0x1E)
                        {
                            // Connected 0x1E: SMS trigger.
                            device.beginSMSNotification();

                        }
                        if (device.hardwareVersion() == 0x22)
                        {
                            ArrayList<String> finalArrayAppNotifString = new ArrayList<>();
                            finalArrayAppNotifString.add("Y");
                            finalArrayAppNotifString.add("A");
                            finalArrayAppNotifString.add("H");

                            try {
                                if (Sender.substring(0, 1).equals("+")) {
                                    finalArrayAppNotifString.add("0");
                                } else
                                    finalArrayAppNotifString.add(Sender.substring(0, 1));


                                if (Sender.substring(1, 2).equals("+")) {
                                    finalArrayAppNotifString.add("0");
                                } else
                                    finalArrayAppNotifString.add(Sender.substring(1, 2));


                                if (Sender.substring(2, 3).equals("+")) {
                                    finalArrayAppNotifString.add("0");
                                } else
                                    finalArrayAppNotifString.add(Sender.substring(2, 3));

                            } catch (Exception e) {
                                e.printStackTrace();

                                int size = finalArrayAppNotifString.size();
                                if (size == 3) {
                                    finalArrayAppNotifString.add(" ");
                                    finalArrayAppNotifString.add(" ");
                                    finalArrayAppNotifString.add(" ");

                                } else if (size == 4) {

                                    finalArrayAppNotifString.add(" ");
                                    finalArrayAppNotifString.add(" ");
                                } else if (size == 5) {

                                    finalArrayAppNotifString.add(" ");

                                }
                            }
                            // Immediate send.
                            device.begin_config_notif(finalArrayAppNotifString, finalArrayAppNotifString.size(), NotifID, isAdded);
                        }
                        }
                    }
                    // Last case; a package matching no case leaves the switch without effect.
                    break;
                }
            }
        }
    }

    /**
     * Removals are ignored: a post already recorded is still handled when its window ends, and
     * nothing stored for replay is withdrawn.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // A post is looked at only when its package is not the one held in
        // notificationSamePackage, which onFinish clears; together with the timeCheck test below
        // this keeps later posts from replacing the recorded fields.
        if (notificationSamePackage != sbn.getPackageName()) {

            // While a window is open the post is ignored entirely: no field is written and no new
            // window is requested.
            if (timeCheck == true) {

                // pack is written before the SDK check, so it is updated even when the other
                // fields are not.
                pack = sbn.getPackageName();

                int sdk = android.os.Build.VERSION.SDK_INT;
                sdk = android.os.Build.VERSION.SDK_INT;
                // Before Lollipop none of the fields below are written, and canNotify reads
                // whatever an earlier post left in them.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    // Calling keySet() requires extras to be non-null.
                    if (sbn.getNotification().extras.keySet() != null) {
                        AppName = sbn.getPackageName();

                        try {
                            // With no title in the extras, get() returns null and toString()
                            // throws; the catch turns that into "Nothing".
                            Sender = sbn.getNotification().extras.get(Notification.EXTRA_TITLE).toString();
                        } catch (NullPointerException xxx) {
                            Sender = "Nothing";
                        }
                        // Kept so canNotify can read its visibility.
                        latestNotification = sbn.getNotification();
                        statusBarNotification = sbn;
                        // Always "0" for a posted notification.
                        isAdded = "0";


                        // Low 16 bits of the post time as a signed short; e.g. 70000 ms gives 4464
                        // and 1000000 ms gives 16960.
                        short id = (short) sbn.getPostTime();
                        // Full post time in ms for the throttle checks in canNotify.
                        lastSms = sbn.getPostTime();

                        NotifID = String.valueOf(id);
                    }
                }

                // Looked up for every considered post, even from sources that open no window;
                // canNotify uses whatever was stored last.
                device = WatchHelper.whichWatchForMyWatch();

                // Remembered before the source check, so it is set even when no window opens.
                notificationSamePackage = sbn.getPackageName();

                // only notifications of the handled apps start the delayed check
                if (checkIfAStringExistsInAListOfStrings(pack, getPackagesOfDialerApps(getApplicationContext())) || pack.equals(getDefaultSMSApplicationPackageName()) || pack.equals("com.whatsapp") || pack.equals("com.google.android.gm")
                        || pack.equals("com.instagram.android") || pack.equals("com.facebook.katana") || pack.equals("com.facebook.orca")
                        || pack.equals("com.twitter.android") || pack.equals("com.linkedin.android") || pack.equals("com.spotify.music") || pack.equals("com.google.android.apps.inbox")
                        || pack.equals("com.pinterest") || pack.equals("com.snapchat.android") || pack.equals("com.ubercab") || pack.equals("com.tencent.mm")
                        || pack.equals("com.viber.voip") || pack.equals("com.kakao.talk") || pack.equals("com.microsoft.office.outlook") || pack.equals("com.samsung.android.email.provider") || pack.equals("com.yahoo.mobile.client.android.mail")) {
                    // This condition and the branches of canNotify must list the same sources: a
                    // package handled there but missing here never opens a window. The post gives
                    // timeCheck's CountDownTimer the main looper.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            timeCheck();
                        }
                    });
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only logs; the intent, flags and start id are not inspected.
        Log.d("NotServ", "Service onStartCommand");

        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }


    /**
     * Sends the given values in-process through LocalBroadcastManager; receivers must register
     * with that manager for the "GPSLocationUpdates" action to see it.
     */
    public void sendMessageToActivity(String isAdded, String AppName, String Sender, String NotifID, String finalArrayAppNotifString) {
        Intent intent = new Intent("GPSLocationUpdates");
        intent.putExtra("Status", isAdded);
        intent.putExtra("AppName", AppName);
        intent.putExtra("Sender", Sender);
        intent.putExtra("NotifID", NotifID);
        // The isAdded argument went under "Status" and finalArrayAppNotifString goes under
        // "isAdded" here, so receivers must read the keys in this crossed order.
        intent.putExtra("isAdded", finalArrayAppNotifString);
        Bundle b = new Bundle();
        // "Location" carries an empty Bundle.
        intent.putExtra("Location", b);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }


    /**
     * Appends one line per call, "<yyyy-MM-dd HH:mm:ss>: <data>" in the default time zone, to a
     * text file named after deviceName.
     */
    public void storeLocally(String deviceName, String data) {
        Calendar cal = Calendar.getInstance();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sdf.format(cal.getTime());

        // "sdcard/..." has no leading slash, so it is resolved against the process's working
        // directory.
        File sdcard = new File("sdcard/notifications_" + deviceName + ".txt");
        // A failed creation is only printed; the FileWriter below tries to open the file
        // regardless.
        if (!sdcard.exists()) {
            try {
                sdcard.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        BufferedWriter bw = null;
        try {
            // The true flag opens in append mode, keeping earlier lines.
            bw = new BufferedWriter(new FileWriter(sdcard, true));

            bw.append(date + ": " + data);
            bw.newLine();
            bw.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    // package name of the default SMS application
    public String getDefaultSMSApplicationPackageName() {
        // May end up null on KitKat and later when no default SMS app is set; canNotify checks for
        // null and pack.equals(null) is simply false.
        String packageName;

        //--- for KitKat and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            packageName = Telephony.Sms.getDefaultSmsPackage(getApplicationContext());

            //--- for versions lower than KitKat
        else {
            final String smsAppPackageName = "sms_default"; // returned when no app matches
            // Older platforms lack the default-SMS query, so the app that handles viewing the
            // mms-sms MIME type stands in for it.
            final Intent intent = new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_DEFAULT).setType("vnd.android-dir/mms-sms");
            final List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities(intent, 0);
            // With several matches the first in the package manager's order wins; with none, the
            // fixed string above is returned.
            if (matches != null && !matches.isEmpty())
                packageName = matches.get(0).activityInfo.packageName;
            else
                packageName = smsAppPackageName;
        }

        return packageName;
    }

    /**
     * Lists the package of every activity that handles ACTION_DIAL; a package with several such
     * activities appears more than once, which the membership check ignores. The package manager
     * is queried on each call, up to twice per handled post: once in onNotificationPosted and once
     * in canNotify.
     */
    public List<String> getPackagesOfDialerApps(Context context) {

        List<String> listPackageName = new ArrayList<String>();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_DIAL);
        List<ResolveInfo> listApp = context.getPackageManager().queryIntentActivities(intent, 0);
        // An empty query result gives an empty list, and then no package counts as a dialer.
        for (ResolveInfo resolveInfo : listApp) {
            ActivityInfo info = resolveInfo.activityInfo;
            listPackageName.add(info.applicationInfo.packageName);
        }

        return listPackageName;
    }

    // Function to check if notif sender apk package exists in list
    public boolean checkIfAStringExistsInAListOfStrings(String s, List<String> list) {
        // Linear scan using s.equals, so s must be non-null while null list entries are fine; an
        // empty list returns false.
        for (String appPackName : list) {
            if (s.equals(appPackName)) return true;
        }
        return false;
    }
}
