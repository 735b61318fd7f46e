/*
 * Builds a notification settings screen and forwards phone notifications to a paired watch.
 * onCreateView warns when the app's notification listener is off. It then makes one row for
 * messages, one for calls and one per known package, marks each package installed or missing,
 * groups the rows under headers and gives them to the Hand adapter with this fragment as callback.
 * The inner receiver reads status, sender and ids from an intent and checks the on/off preference
 * named after that row, then either sends a short code to the watch or saves it when the watch is
 * not connected. Band delete events can open the pairing screen.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.telnonex.band.Band;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.synchromesh.SyncStack;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Acts as a fragment screen, the bip switch's change listener, a band event listener and a
 * permission listener at once. The device field is shared by the view setup, the switch handler
 * and the inner receiver, and checkedSwitcher is shared through a static field by every instance.
 */
public class ScreenNotificationANCS extends BaseScreen implements CompoundButton.OnCheckedChangeListener, BandEventListener, Hand.PermissionListener {

    /**
     * Dismissed and set to null by the delete-complete handler on the UI thread; a second
     * completion then finds null and skips the dismiss, so it is never dismissed twice.
     */
    private AlertDialog deleteProgressDialog;
    /**
     * Checked and cleared on the UI thread when a delete completes. Clearing it before the
     * transaction means one delete opens the pairing screen at most once, even if another
     * completion event follows.
     */
    private boolean deletingForAdd;
    private static final String kMe = "ScreenSettings";
    /**
     * Permission list used when calls are switched on. checkPermissions recognises the call case
     * by comparing the first entry of its request with this exact string, and then records the
     * Calls preference.
     */
    private static final String[] REQUIRED_SDK_PERMISSIONS_CALLS = {"android.permission.READ_PHONE_STATE"};
    private ListView list;
    private View root;
    private RelativeLayout mBipLayout;
    private Switch mSwitcher;
    private int colorResourceIdOdd;
    private int colorResourceIdEven;
    /**
     * Static, so a single switch reference is shared by every instance of this screen; each
     * permission prompt replaces it with the switch that started it, and it stays set after the
     * screen is gone.
     */
    public static Switch checkedSwitcher;
    /**
     * The value 2 is used both for the system permission request and for the direct
     * onRequestPermissionsResult call, so a result handler sees the same code on either path.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS_IN_SCREENNOTIFICATIONANCS = 2;

    /**
     * Built together with the fragment. As a non-static inner class it can reach the fragment's
     * fields, and its onReceive overwrites device with a fresh lookup on every intent.
     */
    private testclass mMessageReceiver = new testclass();
    /**
     * Null when WatchHelper finds no watch. onCreateView and the receiver each look it up again
     * instead of trusting an older value, and onCheckedChanged uses whatever was stored last.
     */
    private Band device;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on every creation of this fragment, before any view is built, so the CWT value in
        // AppPreferences is cleared each time the screen is opened.
        AppPreferences.clearCWT();
    }

    @Override
    public void showCallPermission(Switch mSwitcher) {
        // Stored before the check because checkPermissions may call onRequestPermissionsResult
        // before it returns when the permission is already granted, and the switch must already be
        // in place by then.
        checkedSwitcher = mSwitcher;
        checkPermissions(REQUIRED_SDK_PERMISSIONS_CALLS);
    }

    @Override
    public void showSMSPermisson(Switch mSwitcher) {
        // Records the switch in the shared static field and returns; no permission check or
        // preference write follows here.
        checkedSwitcher = mSwitcher;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the bip switch is handled; a change on any other compound button using this
        // listener reaches default and does nothing.
        switch (buttonView.getId()) {
            case R.id.bip_switcher:
                // The saved flag is written before the watch is told, so the next onCreateView
                // restores the switch to this state even if the call below throws.
                AppPreferences.setBipEnabled(isChecked);
                if (isChecked) {
                    // Checked sends 0 and unchecked sends 1, through the device stored in the
                    // field. The row holding this switch is only visible when onCreateView found a
                    // device with hardware version 34.
                    device.begin_enable_bip_notification(0);
                } else {
                    device.begin_enable_bip_notification(1);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment system adds the returned view to
        // the container itself.
        root = inflater.inflate(R.layout.screen_notifications_ancs, container, false);

        // Both views come from the inflated root; the bip row and its switch exist in the layout
        // even when the row is hidden below.
        mBipLayout = (RelativeLayout) root.findViewById(R.id.bip_notification_settings);
        mSwitcher = (Switch) root.findViewById(R.id.bip_switcher);
        // The saved state is applied before the listener is attached, so restoring it does not
        // fire onCheckedChanged and resend the bip command to the watch each time the view is
        // built.
        mSwitcher.setChecked(AppPreferences.isBipEnabled());
        mSwitcher.setOnCheckedChangeListener(this);

        // Looked up on each view creation; the result decides whether the bip row is shown and is
        // kept for the switch handler.
        device = WatchHelper.whichWatchForMyWatch();

        // Only a found watch reporting hardware version 34 keeps the bip row visible; a null
        // device or any other version hides it with GONE, which also frees its space in the
        // layout.
        if (device == null) {
            mBipLayout.setVisibility(View.GONE);
        } else {
            if (device.hardwareVersion() != 34) {
                mBipLayout.setVisibility(View.GONE);
            }
        }

        // The secure setting holds the enabled notification listener components as one
        // colon-separated string of package/class names, or null when none is set; the checks
        // below look for one such name inside it with contains.
        String notificationListenerString = Settings.Secure.getString(getContext().getContentResolver(), "enabled_notification_listeners");
        Log.i("NOTIF", "notificationListenerString " + notificationListenerString);
        Log.i("NOTIF", "getPackageName " + getContext().getPackageName());

        // The switch value is fixed, so only the newFc case below runs. The other two cases differ
        // from it only in the component name they look for and in the dialog text.
        String app = "newFc"; // TODO: This code is duplicated
        switch (app) {
            case "alpinerX":
                // Looks for a fixed package/class name rather than one built from this app's
                // package, so it only matches a build installed under that exact package.
                if (notificationListenerString == null || !notificationListenerString.contains("com.alpinawatches.alpinerx/com.valvator.applications.chronometer.NotificationService")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("To receive notifications you must enable AlpinerX in your settings menu.");
                    builder.setCancelable(true);
                    // Settings opens the system page for notification listener access; Cancel only
                    // closes the dialog, and setCancelable(true) lets the back key close it as
                    // well.
                    builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                            startActivity(intent);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
            case "newFc":
                // A null setting counts as not enabled. The check runs again only when this view
                // is created again.
                // The listener is this build's own NotificationService, under this app's package.
                if(notificationListenerString == null || !notificationListenerString.contains(getContext().getPackageName() + "/" + NotificationService.class.getName())) {
                    // Same dialog as in the other cases. It is built with getActivity(), so it
                    // shows over the hosting activity, and its Settings button starts the listener
                    // settings page from this fragment.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("To receive notifications you must enable FC in your settings menu.");
                    builder.setCancelable(true);
                    builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                            startActivity(intent);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
            default:
                // Reached only when app matches neither case above; like the first case, it looks
                // for a fixed component name.
                if (notificationListenerString == null || !notificationListenerString.contains("com.valvator.applications.chronometer/com.valvator.applications.chronometer.NotificationService")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("To receive notifications you must enable MMT-365 in your settings menu.");
                    builder.setCancelable(true);
                    builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                            startActivity(intent);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
        }

        Log.i("SERVICE", "START SERVIVE");

        // These three resource strings are both the status text passed as each row's third
        // argument and the values newWayOfSorting groups by, so a row only lands in a group when
        // both places read the same resource.
        String installedText = getString(R.string.notification_status_installed);
        String missingText = getString(R.string.notification_status_uninstalled);
        String messages = getString (R.string.notification_status_messages);

        // installed_apps, installed_apps_name and images are parallel arrays: entry i of each
        // describes one app, and the loop below walks all three by the same index up to
        // installed_apps.length. Adding an app means adding it at the same position in all three,
        // or names and pictures shift onto the wrong packages.
        String[] installed_apps = { "com.whatsapp",
                "com.google.android.gm",
                "com.instagram.android",
                "com.facebook.katana",
                "com.facebook.orca",
                "com.twitter.android",
                "com.linkedin.android",
                "com.spotify.music",
                "com.google.android.apps.inbox",
                "com.pinterest",
                "com.snapchat.android",
                "com.ubercab",
                "com.tencent.mm",
                "com.viber.voip",
                "com.kakao.talk",
                "com.microsoft.office.outlook",
                "com.samsung.android.email.provider",
                "com.yahoo.mobile.client.android.mail"};
        // Each display name here, like the Messages and Calls labels, matches character for
        // character a preference key that the receiver reads with getBoolean. Changing a name on
        // one side only breaks that match, and the receiver then reads a key with a different
        // name.
        String[] installed_apps_name = {
                "WhatsApp",
                "Gmail",
                "Instagram",
                "Facebook",
                "Facebook Messenger",
                "Twitter",
                "LinkedIn",
                "Spotify Music",
                "Inbox",
                "Pinterest",
                "Snapchat",
                "Uber",
                "WeChat",
                "Viber",
                "KakaoTalk",
                "Outlook",
                "Samsung Email",
                "Yahoo"};

        // Sized 18 to match the two arrays above; index i holds the picture for installed_apps[i],
        // so a longer package array would make images[i] throw an ArrayIndexOutOfBoundsException.
        int[] images = new int[18];
        images[0] = R.drawable.i_n_whatsapp;
        images[1] = R.drawable.i_n_gmail;
        images[2] = R.drawable.i_n_instagram;
        images[3] = R.drawable.i_n_facebook;
        images[4] = R.drawable.i_n_facebook_messenger;
        images[5] = R.drawable.i_n_twitter;
        images[6] = R.drawable.i_n_linked_in;
        images[7] = R.drawable.i_n_spotify;
        images[8] = R.drawable.i_n_inbox;
        images[9] = R.drawable.i_n_pinterest;
        images[10] = R.drawable.i_n_snapchat;
        images[11] = R.drawable.i_n_uber;
        images[12] = R.drawable.i_n_wechat;
        images[13] = R.drawable.i_n_viber;
        images[14] = R.drawable.i_n_kakaotalk;
        images[15] = R.drawable.i_n_outlook;
        images[16] = R.drawable.i_n_samsung;
        images[17] = R.drawable.i_n_yahoo;

        String[] chinese = new String[18];
        chinese[0] = "WhatsApp";
        chinese[1] = "Gmail";
        chinese[2] = "Instagram";
        chinese[3] = "Facebook";
        chinese[4] = "Facebook Messenger";
        chinese[5] = "Twitter";
        chinese[6] = "LinkedIn";
        chinese[7] = "Spotify Music";
        chinese[8] = "Inbox";
        chinese[9] = "Pinterest";
        chinese[10] = "Snapchat";
        chinese[11] = "Uber";
        chinese[12] = "WeChat";
        chinese[13] = "Viber";
        chinese[14] = "KakaoTalk";
        chinese[15] = "Outlook";
        chinese[16] = "Samsung Email";
        chinese[17] = "Yahoo";

        // The Messages and Calls rows come first and pass the messages status as their third
        // argument, so newWayOfSorting puts them in the first group; both use "FALSE" and an empty
        // package name.
        ArrayList<NotificationItem> temp = new ArrayList<NotificationItem>();
        temp.add(new NotificationItem(R.drawable.i_n_fb_message, "Messages", messages, true,"FALSE","",true));
        temp.add(new NotificationItem(R.drawable.ic_phone_black_24dp,"Calls",messages, true,"FALSE","",true));

        // Installed apps get the installed text, "FALSE" and an empty package name; missing apps
        // get the uninstalled text, "TRUE" and their package name. Example: with 5 of the 18 apps
        // installed, temp ends with 2 + 5 + 13 = 20 items before any header is added.
        for (int i = 0; i < installed_apps.length; i++) {
            if (isAppInstalled(installed_apps[i])) {
                temp.add(new NotificationItem(images[i],installed_apps_name[i],installedText, true,"FALSE","",true));
            } else {
                temp.add(new NotificationItem(images[i],installed_apps_name[i],missingText, true,"TRUE",installed_apps[i],true));
            }
        }

        // Found under root, so it is the list in this fragment's own layout, not a view with the
        // same id elsewhere in the activity.
        ListView lv = (ListView) root.findViewById(R.id.settings_list);

        ArrayList<NotificationItem> sorted = sortAndAddSections(temp);
        // The adapter is built from the grouped list with getLatchedActivity as its activity, and
        // this fragment is registered as its callback before the adapter is attached to the list.
        Hand adapter = new Hand(getLatchedActivity(), sorted);
        adapter.setCallback(this);
        lv.setAdapter(adapter);

        return root;
    }

    /**
     * Walks the services ActivityManager reports as running, asking for up to Integer.MAX_VALUE
     * entries, and compares each one's class name with the fully qualified name of serviceClass.
     * Returns true at the first match, and false when none matches or the list is empty.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getLatchedActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // inserts a section header item in front of each new category
    private ArrayList<NotificationItem> sortAndAddSections(ArrayList<NotificationItem> temp) {
        // Output list: headers and items are appended to it in one pass over the grouped list.
        ArrayList<NotificationItem> sorted = new ArrayList<NotificationItem>();

        ArrayList<NotificationItem> customSorted = new ArrayList<>();
        // Grouping runs first so that items of the same category sit next to each other; a header
        // is then only needed where the category changes from one item to the next.
        customSorted.addAll(newWayOfSorting(temp));

        // Category of the last header added; it starts as the empty string, before the first item
        // is seen.
        String category = "";
        for (int i = 0; i < customSorted.size(); i++) {
            if(category != customSorted.get(i).getCategory()) {
                // The header reuses the image, switch, button, package name and visible values of
                // the first item in its run. It takes the category as its name and has a null
                // status, and setToSectionHeader then marks it as a header.
                NotificationItem settingsItem = new NotificationItem(customSorted.get(i).getImage_name(),
                        customSorted.get(i).getCategory(),
                        null,
                        customSorted.get(i).getSwitch(),
                        customSorted.get(i).getButton(),
                        customSorted.get(i).getPackageName(),
                        customSorted.get(i).getVisible());
                settingsItem.setToSectionHeader();
                sorted.add(settingsItem);
                category = customSorted.get(i).getCategory();
            }
            // Every input item is added exactly once, after any header, so the output keeps the
            // grouped order and only gains header rows.
            sorted.add(customSorted.get(i));
        }
        return sorted;
    }

    // put Messages first, then Installed, and Missing last
    private ArrayList<NotificationItem> newWayOfSorting(ArrayList<NotificationItem> temp) {
        // Items whose category matches none of the three status strings are dropped. Each group is
        // sorted by NotificationItem's own ordering, and Collections.sort is stable, so equal items
        // keep their input order.
        ArrayList<NotificationItem> messages = new ArrayList<>();
        ArrayList<NotificationItem> installed = new ArrayList<>();
        ArrayList<NotificationItem> missing = new ArrayList<>();
        ArrayList<NotificationItem> finalArray = new ArrayList<>();

        for (int i = 0; i < temp.size(); i++) {
            // Categories are compared with equals, so any item whose category text equals one of
            // the three resource strings is grouped, whichever String object holds that text.
            if(temp.get(i).getCategory().equals(getString(R.string.notification_status_messages))) {
                messages.add(temp.get(i));
            } else if (temp.get(i).getCategory().equals(getString(R.string.notification_status_installed))) {
                installed.add(temp.get(i));
            } else if (temp.get(i).getCategory().equals(getString(R.string.notification_status_uninstalled))) {
                missing.add(temp.get(i));
            }
        }

        Collections.sort(messages);
        Collections.sort(installed);
        Collections.sort(missing);

        // The groups are joined in a fixed order. Example: 2 message rows, 5 installed and 13
        // missing fill positions 0 to 1, 2 to 6 and 7 to 19.
        finalArray.addAll(messages);
        finalArray.addAll(installed);
        finalArray.addAll(missing);

        return finalArray;
    }

    /**
     * uri holds a package name. getPackageInfo throws NameNotFoundException when no package has
     * that name, which gives false. Any other exception is printed and the result also stays
     * false, so a failed lookup shows the app as missing.
     */
    private boolean isAppInstalled(String uri) {
        PackageManager pm = getLatchedActivity().getPackageManager();
        boolean app_installed = false;
        try {
            // GET_ACTIVITIES only adds detail to the returned info; the result is never read, only
            // whether the call returns without throwing.
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return app_installed ;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is set on every resume, and the fragment registers for band events here; the
        // same add runs again on each later resume.
        setTitle(getString(R.string.settings_title_notifications));
        BandEventDispatcher.addBandEventListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void bandEvent(BandEvent bandEvent) {
        // Taken before the switch and captured by the runnable below; it is only used to post that
        // runnable to the UI thread.
        final Activity latchedActivity = getLatchedActivity();

        switch (bandEvent.event) {
            // Only delete-complete events are acted on; every other event reaches default and is
            // ignored.
            case BAND_DELETE_COMPLETE:

                // Posted to the UI thread because the dialog and the fragment transaction must be
                // touched on the main thread, and this handler does not assume the event arrived
                // there.
                latchedActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (deleteProgressDialog != null) {
                            deleteProgressDialog.dismiss();
                            deleteProgressDialog = null;
                        }
                        if (deletingForAdd) {
                            deletingForAdd = false;
                            // The pairing screen is added over the current content rather than
                            // replacing it. WatchHelper.hideHiddenFragments gets the same
                            // transaction and container id before commit, and addToBackStack lets
                            // the back key undo the whole transaction.
                            PairingScreenFragment pairingScreenFragment = new PairingScreenFragment();
                            FragmentManager fm = getFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.add(R.id.content_container, pairingScreenFragment);
                            WatchHelper.hideHiddenFragments(fm, ft, R.id.content_container);
                            ft.addToBackStack(null);
                            ft.commit();
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Collects the entries of request that are not yet granted. If any remain, they are requested
     * through the hosting activity; otherwise onRequestPermissionsResult is called at once with
     * every result granted, so one handler serves both paths. Example: request {READ_PHONE_STATE}
     * already granted gives grantResults {0}, since PERMISSION_GRANTED is 0. An empty request
     * skips the loop and reports empty arrays directly.
     */
    protected void checkPermissions(String[] request) {
        List<String> missingPermissions = new ArrayList<>();
        for (String reqPermission : request) {
            // Checked against this fragment's context; any status other than granted, including
            // denied, adds the permission to the request list.
            int permissionStatus = ContextCompat.checkSelfPermission(getContext(), reqPermission);
            if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(reqPermission);
            } else {
                // For a granted entry, when the first requested permission is READ_PHONE_STATE,
                // Calls is set to true with commit, which writes before returning. Calls is the
                // key the receiver reads before it forwards a ring. The returned Boolean is not
                // used.
                if (request[0].equals("android.permission.READ_PHONE_STATE")) {
                    Boolean result = PreferenceManager.getDefaultSharedPreferences(getContext())
                            .edit()
                            .putBoolean("Calls", true).commit();
                }
            }
        }

        if (!missingPermissions.isEmpty()) {
            // Request for missing permissions
            String[] permissions = missingPermissions.toArray(new String[missingPermissions.size()]);

            // ActivityCompat delivers the user's answer to the activity's
            // onRequestPermissionsResult with code 2, not directly to this fragment.
            ActivityCompat.requestPermissions(getActivity(), permissions, REQUEST_CODE_ASK_PERMISSIONS_IN_SCREENNOTIFICATIONANCS);
        } else {
            // everything already granted: deliver the result directly
            int[] grantResults = new int[request.length];
            // One PERMISSION_GRANTED entry per requested permission, in the same order as request.
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS_IN_SCREENNOTIFICATIONANCS, request, grantResults);
        }
    }

    public void startservice() {
    }

    /**
     * Receiver that turns one notification intent into a watch command, a saved missed entry or
     * nothing. Being an inner class, it needs a fragment instance to be created, and it works on
     * that fragment's device field.
     */
    public class testclass extends BroadcastReceiver {

        protected SyncStack _syncStack;

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("FOLK", "FOLK on receive");
            Bundle bundle = getArguments();
            // The watch is looked up fresh for each intent. Only hardware versions 30 and 34 pass;
            // with no watch or any other version, nothing after the first log line runs.
            device = WatchHelper.whichWatchForMyWatch();
            if (device != null && (device.hardwareVersion() == 30 || device.hardwareVersion() == 34) ) {
                // Every extra is read as a string, and a missing one comes back as null. Status
                // picks the case below, and a null Status makes the String switch throw a
                // NullPointerException. The version 34 paths use the first three characters of
                // Sender, so a missing Sender is read as empty and a shorter one is padded with
                // spaces to three characters.
                String Status = intent.getStringExtra("Status");
                String AppName = intent.getStringExtra("AppName");
                String Sender = String.format("%-3s", intent.getStringExtra("Sender") != null ? intent.getStringExtra("Sender") : "");
                // NotifID and isAdded are not interpreted here; they go unchanged to
                // begin_config_notif on version 34 sends and are only logged otherwise.
                String NotifID = intent.getStringExtra("NotifID");
                String isAdded = intent.getStringExtra("isAdded");
                Bundle location = intent.getBundleExtra("Location");
                device.connected();

                Log.i("FOLK", "FOLK");
                Log.i("FOLKmsg", Status + " " + AppName + " " + Sender + " " + NotifID + " " + isAdded);
                // Every toggle defaults to false, so a source whose preference has never been
                // written is not forwarded. The keys are the row labels built in onCreateView, and
                // Calls is also written by checkPermissions.
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                Boolean messages = pref.getBoolean("Messages", false);
                Boolean call = pref.getBoolean("Calls", false);
                Boolean whatsapp = pref.getBoolean("WhatsApp", false);
                Boolean gmail = pref.getBoolean("Gmail", false);
                Boolean instagram = pref.getBoolean("Instagram", false);
                Boolean facebook = pref.getBoolean("Facebook", false);
                Boolean facebook_messenger = pref.getBoolean("Facebook Messenger", false);
                Boolean twitter = pref.getBoolean("Twitter", false);
                Boolean linkdin = pref.getBoolean("LinkedIn", false);
                Boolean spotify = pref.getBoolean("Spotify Music", false);
                Boolean inbox = pref.getBoolean("Inbox", false);
                Boolean pinterest = pref.getBoolean("Pinterest", false);
                Boolean snapchat = pref.getBoolean("Snapchat", false);
                Boolean uber = pref.getBoolean("Uber", false);
                Boolean wechat = pref.getBoolean("WeChat", false);
                Boolean viber = pref.getBoolean("Viber", false);
                Boolean kakaotalk = pref.getBoolean("KakaoTalk", false);
                Boolean outlook = pref.getBoolean("Outlook", false);
                Boolean samsung = pref.getBoolean("Samsung Email", false);
                Boolean yahoo = pref.getBoolean("Yahoo", false);

                // Logs each toggle value; nothing below depends on these calls.
                Log.i("TTESTT00", "Message " + messages);
                Log.i("TTESTT00", "Call " + call);
                Log.i("TTESTT00", "whatsapp" + whatsapp);
                Log.i("TTESTT00", "gmail" + gmail);
                Log.i("TTESTT00", "instagram " + instagram);
                Log.i("TTESTT00", "facebook " + facebook);
                Log.i("TTESTT00", "facebook_messenger " + facebook_messenger);
                Log.i("TTESTT00", "twitter " + twitter);
                Log.i("TTESTT00", "linkdin " + linkdin);
                Log.i("TTESTT00", "spotify " + spotify);
                Log.i("TTESTT00", "inbox " + inbox);
                Log.i("TTESTT00", "pinterest " + pinterest);
                Log.i("TTESTT00", "snapchat " + snapchat);
                Log.i("TTESTT00", "uber " + uber);
                Log.i("TTESTT00", "wechat " + wechat);
                Log.i("TTESTT00", "viber " + viber);
                Log.i("TTESTT00", "kakaotalk " + kakaotalk);
                Log.i("TTESTT00", "outlook " + outlook);
                Log.i("TTESTT00", "samsung " + samsung);
                Log.i("TTESTT00", "yahoo " + yahoo);

                // hardware version 30 only gets a missed flag or a plain alert; version 34 gets a
                // three-letter source code followed by the first three sender characters ('+' sent as '0')
                switch (Status) {
                    // Ring events need the Calls toggle. When not connected, version 30 only
                    // raises nc_missed_call and version 34 saves its code for later. When
                    // connected, version 30 gets a plain call alert and version 34 gets the code
                    // sent at once.
                    case "ring":
                        if (!call)
                            break;
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 30) {
                                // commit writes before returning. The flag only records that a
                                // call was missed; no caller data is kept for version 30.
                                pref.edit().putBoolean("nc_missed_call", true).commit();
                            } else {
                                // This else is the version 34 path, because the outer check lets
                                // only 30 and 34 through. Example: Sender "+4471" gives the list
                                // C, A, L, 0, 4, 4, with the '+' becoming 0 and the rest of the
                                // number dropped.
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("C");
                                temp.add("A");
                                temp.add("L");
                                // Each of the three sender positions is tested separately, so a
                                // '+' at any of them is sent as 0: sender "A+B" gives A, 0, B. The
                                // substrings cannot go out of range, because Sender is at least
                                // three characters long after padding.
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));

                                // Gson writes the list as a JSON array of six one-character
                                // strings, such as ["C","A","L","0","4","4"]. putString replaces
                                // any earlier value under this key, so only the latest missed call
                                // is kept, and apply saves it in the background.
                                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor shareEditor = shared.edit();
                                shareEditor.putString("nc_missed_call_v34", new Gson().toJson(temp));
                                shareEditor.apply();
                            }
                        } else {
                            if (device.hardwareVersion() == 30) {
                                // beginCallNotification takes no sender, so every call produces
                                // the same alert on a version 30 watch.
                                device.beginCallNotification();
                            }
                            // A separate if rather than an else; since only versions 30 and 34
                            // reach this point, exactly one of the two blocks runs.
                            if (device.hardwareVersion() == 34) {
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("C");
                                temp.add("A");
                                temp.add("L");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));

                                // The count is temp.size(), which is 6 here: three prefix letters
                                // and three sender characters. NotifID and isAdded may be null
                                // when the intent lacked them.
                                device.begin_config_notif(temp, temp.size(), NotifID, isAdded);
                            }
                        }
                        break;
                    // SMS events use the Messages toggle and the S, M, S prefix. When
                    // disconnected, version 30 sets nc_missed_message, a flag every app case below
                    // also sets, while the version 34 code is saved under a key of its own.
                    case "sms":
                        if (!messages) {
                            break;
                        }
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 30){
                                pref.edit().putBoolean("nc_missed_message", true).commit();
                            } else {
                                // Built exactly like the ring code apart from the prefix. Example:
                                // Sender "555" gives S, M, S, 5, 5, 5.
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("S");
                                temp.add("M");
                                temp.add("S");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));

                                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor shareEditor = shared.edit();
                                // Kept apart from the per-app keys used below, so a missed SMS and
                                // a missed app notification can both be waiting at the same time.
                                shareEditor.putString("nc_missed_message_v34", new Gson().toJson(temp));
                                shareEditor.apply();

                            }
                        } else {
                            if (device.hardwareVersion() == 30){
                                // Version 30 has a single message alert; every non-call source in
                                // this switch uses beginSMSNotification for it.
                                device.beginSMSNotification();
                            }
                            if (device.hardwareVersion() == 34) {
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("S");
                                temp.add("M");
                                temp.add("S");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));

                                // Sends the same six-entry layout as the ring case; only the first
                                // three letters tell the sources apart.
                                device.begin_config_notif(temp, temp.size(), NotifID, isAdded);
                            }
                        }
                        break;
                    // Case labels are package names and must equal the Status the sender put in
                    // the intent exactly; a package with no case here reaches default and is
                    // dropped.
                    case "com.whatsapp":
                        if (!whatsapp)
                            break;
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 30){
                                // On version 30 this app shares the flag with sms and every other
                                // app, so the saved state does not say which app was missed.
                                pref.edit().putBoolean("nc_missed_message", true).commit();
                            } else {
                                // Prefix W, H, A, then the three sender characters. Example:
                                // Sender "Bob" gives W, H, A, B, o, b, because only '+' is
                                // replaced and letter case is kept.
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("W");
                                temp.add("H");
                                temp.add("A");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));

                                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor shareEditor = shared.edit();
                                // Each app saves under its own key, so a missed entry from this
                                // app never overwrites another app's, but a second one from this
                                // app replaces the first.
                                shareEditor.putString("nc_missed_whatsapp_v34", new Gson().toJson(temp));
                                shareEditor.apply();
                            }
                        } else {
                            if (device.hardwareVersion() == 30){
                                device.beginSMSNotification();
                            }
                            if (device.hardwareVersion() == 34) {
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("W");
                                temp.add("H");
                                temp.add("A");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));
                                // Sent with count 6, the same six entries the disconnected path
                                // would have saved.
                                device.begin_config_notif(temp, temp.size(), NotifID, isAdded);
                            }
                        }
                        break;
                    // Gated by the toggle read into gmail. The sender text is used as given, so an
                    // address such as "ab@x" gives G, M, L, a, b, @.
                    case "com.google.android.gm":
                        if (!gmail)
                            break;
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 30){
                                pref.edit().putBoolean("nc_missed_message", true).commit();
                            } else {
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("G");
                                temp.add("M");
                                temp.add("L");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));

                                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor shareEditor = shared.edit();
                                // apply returns at once and writes later; the stored JSON string
                                // decodes with Gson back into the same six-entry list.
                                shareEditor.putString("nc_missed_gmail_v34", new Gson().toJson(temp));
                                shareEditor.apply();
                            }
                        } else {
                            if (device.hardwareVersion() == 30){
                                device.beginSMSNotification();
                            }
                            if (device.hardwareVersion() == 34) {
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("G");
                                temp.add("M");
                                temp.add("L");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));
                                // The connected version 34 path sends the same six entries the
                                // disconnected path would save.
                                device.begin_config_notif(temp, temp.size(), NotifID, isAdded);
                            }
                        }
                        break;
                    // Gated by instagram. A one-character sender such as "Z" is padded to "Z  ",
                    // so the list ends with two spaces: I, T, M, Z, space, space.
                    case "com.instagram.android":
                        if (!instagram)
                            break;
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 30){
                                pref.edit().putBoolean("nc_missed_message", true).commit();
                            } else {
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("I");
                                temp.add("T");
                                temp.add("M");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));

                                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor shareEditor = shared.edit();
                                shareEditor.putString("nc_missed_insta_v34", new Gson().toJson(temp));
                                shareEditor.apply();
                            }
                        } else {
                            if (device.hardwareVersion() == 30){
                                device.beginSMSNotification();
                            }
                            if (device.hardwareVersion() == 34) {
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("I");
                                temp.add("T");
                                temp.add("M");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));
                                // Padding spaces are sent as they are; nothing trims them before
                                // begin_config_notif.
                                device.begin_config_notif(temp, temp.size(), NotifID, isAdded);
                            }
                        }
                        break;
                    // Gated by the facebook toggle, with prefix F, B, K: saved under its own key
                    // when disconnected and sent when connected, as in the earlier package cases.
                    case "com.facebook.katana":
                        if (!facebook)
                            break;
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 30){
                                pref.edit().putBoolean("nc_missed_message", true).commit();
                            } else {
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("F");
                                temp.add("B");
                                temp.add("K");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));

                                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor shareEditor = shared.edit();
                                shareEditor.putString("nc_missed_fb_v34", new Gson().toJson(temp));
                                shareEditor.apply();
                            }
                        } else {
                            if (device.hardwareVersion() == 30) {
                                device.beginSMSNotification();
                            }
                            if (device.hardwareVersion() == 34) {
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("F");
                                temp.add("B");
                                temp.add("K");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));
                                device.begin_config_notif(temp, temp.size(), NotifID, isAdded);
                            }
                        }
                        break;
                    // Gated by facebook_messenger, which is read from the two-word row label. Its
                    // prefix M, S, G differs from the sms prefix S, M, S, so the six entries
                    // differ even for the same sender.
                    case "com.facebook.orca":
                        if (!facebook_messenger)
                            break;
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 30){
                                pref.edit().putBoolean("nc_missed_message", true).commit();
                            } else {
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("M");
                                temp.add("S");
                                temp.add("G");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));

                                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor shareEditor = shared.edit();
                                shareEditor.putString("nc_missed_fb_messenger_v34", new Gson().toJson(temp));
                                shareEditor.apply();

                            }
                        } else {
                            if (device.hardwareVersion() == 30){
                                device.beginSMSNotification();
                            }
                            if (device.hardwareVersion() == 34) {
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("M");
                                temp.add("S");
                                temp.add("G");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));
                                device.begin_config_notif(temp, temp.size(), NotifID, isAdded);
                            }
                        }
                        break;
                    // Gated by twitter. Padding never shortens a sender, and substring reads only
                    // the first three characters, so "@abcd" gives T, W, T, @, a, b.
                    case "com.twitter.android":
                        if (!twitter)
                            break;
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 30){
                                pref.edit().putBoolean("nc_missed_message", true).commit();
                            } else {
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("T");
                                temp.add("W");
                                temp.add("T");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));

                                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor shareEditor = shared.edit();
                                shareEditor.putString("nc_missed_twitter_v34", new Gson().toJson(temp));
                                shareEditor.apply();

                            }
                        } else {
                            if (device.hardwareVersion() == 30){
                                device.beginSMSNotification();
                            }
                            if (device.hardwareVersion() == 34) {
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("T");
                                temp.add("W");
                                temp.add("T");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));
                                device.begin_config_notif(temp, temp.size(), NotifID, isAdded);
                            }
                        }
                        break;
                    // Gated by the linkdin toggle, which is read from the row label key, and uses
                    // prefix L, K, N.
                    case "com.linkedin.android":
                        if (!linkdin)
                            break;
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 30){
                                pref.edit().putBoolean("nc_missed_message", true).commit();
                            } else {
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("L");
                                temp.add("K");
                                temp.add("N");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));

                                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor shareEditor = shared.edit();
                                shareEditor.putString("nc_missed_linkedin_v34", new Gson().toJson(temp));
                                shareEditor.apply();

                            }
                        } else {
                            if (device.hardwareVersion() == 30){
                                device.beginSMSNotification();
                            }
                            if (device.hardwareVersion() == 34) {
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("L");
                                temp.add("K");
                                temp.add("N");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));
                                device.begin_config_notif(temp, temp.size(), NotifID, isAdded);
                            }
                        }
                        break;
                    // Gated by spotify. A missing Sender becomes three spaces, so the list is S,
                    // P, O followed by three spaces.
                    case "com.spotify.music":
                        if (!spotify)
                            break;
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 30){
                                pref.edit().putBoolean("nc_missed_message", true).commit();
                            } else {
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("S");
                                temp.add("P");
                                temp.add("O");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));

                                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor shareEditor = shared.edit();
                                shareEditor.putString("nc_missed_spotify_v34", new Gson().toJson(temp));
                                shareEditor.apply();

                            }
                        } else {
                            if (device.hardwareVersion() == 30){
                                device.beginSMSNotification();
                            }
                            if (device.hardwareVersion() == 34) {
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("S");
                                temp.add("P");
                                temp.add("O");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));
                                device.begin_config_notif(temp, temp.size(), NotifID, isAdded);
                            }
                        }
                        break;
                    // Gated by inbox, with prefix E, M, L; its saved key nc_missed_inbox_v34 is
                    // separate from that of the G, M, L case above.
                    case "com.google.android.apps.inbox":
                        if (!inbox)
                            break;
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 30){
                                pref.edit().putBoolean("nc_missed_message", true).commit();
                            } else {
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("E");
                                temp.add("M");
                                temp.add("L");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));

                                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor shareEditor = shared.edit();
                                shareEditor.putString("nc_missed_inbox_v34", new Gson().toJson(temp));
                                shareEditor.apply();

                            }

                        } else {
                            if (device.hardwareVersion() == 30){
                                device.beginSMSNotification();
                            }
                            if (device.hardwareVersion() == 34) {
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("E");
                                temp.add("M");
                                temp.add("L");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));
                                device.begin_config_notif(temp, temp.size(), NotifID, isAdded);
                            }
                        }
                        break;
                    // Gated by pinterest, with prefix P, I, N. Example: Sender "+1" is padded to
                    // "+1 ", giving P, I, N, 0, 1, space.
                    case "com.pinterest":
                        if (!pinterest)
                            break;
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 30){
                                pref.edit().putBoolean("nc_missed_message", true).commit();
                            } else {
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("P");
                                temp.add("I");
                                temp.add("N");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));

                                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor shareEditor = shared.edit();
                                shareEditor.putString("nc_missed_pinterest_v34", new Gson().toJson(temp));
                                shareEditor.apply();

                            }
                        } else {
                            if (device.hardwareVersion() == 30){
                                device.beginSMSNotification();
                            }
                            if (device.hardwareVersion() == 34) {
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("P");
                                temp.add("I");
                                temp.add("N");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));
                                device.begin_config_notif(temp, temp.size(), NotifID, isAdded);
                            }
                        }
                        break;
                    // Gated by snapchat, with prefix S, N, A; the sender handling matches the
                    // other cases.
                    case "com.snapchat.android":
                        if (!snapchat)
                            break;
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 30){
                                pref.edit().putBoolean("nc_missed_message", true).commit();
                            } else {
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("S");
                                temp.add("N");
                                temp.add("A");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));

                                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor shareEditor = shared.edit();
                                shareEditor.putString("nc_missed_snap_v34", new Gson().toJson(temp));
                                shareEditor.apply();

                            }
                        } else {
                            if (device.hardwareVersion() == 30){
                                device.beginSMSNotification();
                            }
                            if (device.hardwareVersion() == 34) {
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("S");
                                temp.add("N");
                                temp.add("A");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));
                                device.begin_config_notif(temp, temp.size(), NotifID, isAdded);
                            }
                        }
                        break;
                    // Gated by uber, with prefix U, B, R.
                    case "com.ubercab":
                        if (!uber)
                            break;
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 30){
                                pref.edit().putBoolean("nc_missed_message", true).commit();
                            } else {
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("U");
                                temp.add("B");
                                temp.add("R");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));

                                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor shareEditor = shared.edit();
                                shareEditor.putString("nc_missed_uber_v34", new Gson().toJson(temp));
                                shareEditor.apply();

                            }
                        } else {
                            if (device.hardwareVersion() == 30){
                                device.beginSMSNotification();
                            }
                            if (device.hardwareVersion() == 34) {
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("U");
                                temp.add("B");
                                temp.add("R");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));
                                device.begin_config_notif(temp, temp.size(), NotifID, isAdded);
                            }
                        }
                        break;
                    // Gated by wechat, with prefix X, I, N; a sender in another script passes
                    // through unchanged, one Java char per entry.
                    case "com.tencent.mm":
                        if (!wechat)
                            break;
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 30){
                                pref.edit().putBoolean("nc_missed_message", true).commit();
                            } else {
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("X");
                                temp.add("I");
                                temp.add("N");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));

                                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor shareEditor = shared.edit();
                                shareEditor.putString("nc_missed_wechat_v34", new Gson().toJson(temp));
                                shareEditor.apply();

                            }
                        } else {
                            if (device.hardwareVersion() == 30){
                                device.beginSMSNotification();
                            }
                            if (device.hardwareVersion() == 34) {
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("X");
                                temp.add("I");
                                temp.add("N");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));
                                device.begin_config_notif(temp, temp.size(), NotifID, isAdded);
                            }
                        }
                        break;
                    // Gated by viber. Example: Sender "+++" gives V, I, B, 0, 0, 0, since each
                    // position is tested on its own.
                    case "com.viber.voip":
                        if (!viber)
                            break;
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 30){
                                pref.edit().putBoolean("nc_missed_message", true).commit();
                            } else {
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("V");
                                temp.add("I");
                                temp.add("B");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));

                                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor shareEditor = shared.edit();
                                shareEditor.putString("nc_missed_viber_v34", new Gson().toJson(temp));
                                shareEditor.apply();

                            }

                        } else {
                            if (device.hardwareVersion() == 30){
                                device.beginSMSNotification();
                            }
                            if (device.hardwareVersion() == 34) {
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("V");
                                temp.add("I");
                                temp.add("B");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));
                                device.begin_config_notif(temp, temp.size(), NotifID, isAdded);
                            }
                        }
                        break;
                    // Gated by kakaotalk, with prefix K, A, K; missed entries are saved under
                    // nc_missed_kak_v34.
                    case "com.kakao.talk":
                        if (!kakaotalk)
                            break;
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 30){
                                pref.edit().putBoolean("nc_missed_message", true).commit();
                            } else {
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("K");
                                temp.add("A");
                                temp.add("K");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));

                                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor shareEditor = shared.edit();
                                shareEditor.putString("nc_missed_kak_v34", new Gson().toJson(temp));
                                shareEditor.apply();

                            }
                        }
                        if (device.hardwareVersion() == 30){
                            device.beginSMSNotification();
                        }
                        if (device.hardwareVersion() == 34) {
                            ArrayList<String> temp = new ArrayList<>();
                            temp.add("K");
                            temp.add("A");
                            temp.add("K");
                            if(Sender.substring(0,1).equals("+"))
                                temp.add("0");
                            else
                                temp.add(Sender.substring(0,1));

                            if(Sender.substring(1,2).equals("+"))
                                temp.add("0");
                            else
                                temp.add(Sender.substring(1,2));

                            if(Sender.substring(2,3).equals("+"))
                                temp.add("0");
                            else
                                temp.add(Sender.substring(2,3));
                            // NotifID and isAdded go through unchanged, as in every version 34
                            // send in this switch.
                            device.begin_config_notif(temp, temp.size(), NotifID, isAdded);
                        }
                        break;
                    // Gated by the outlook toggle, which is read from the two-word row label key
                    // for this package.
                    case "com.microsoft.office.outlook":
                        if (!outlook)
                            break;
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 30){
                                pref.edit().putBoolean("nc_missed_message", true).commit();
                            } else {
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("O");
                                temp.add("U");
                                temp.add("T");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));

                                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor shareEditor = shared.edit();
                                shareEditor.putString("nc_missed_out_v34", new Gson().toJson(temp));
                                shareEditor.apply();

                            }
                        }
                        if (device.hardwareVersion() == 30){
                            device.beginSMSNotification();
                        }
                        if (device.hardwareVersion() == 34) {
                            ArrayList<String> temp = new ArrayList<>();
                            temp.add("H");
                            temp.add("O");
                            temp.add("T");
                            if(Sender.substring(0,1).equals("+"))
                                temp.add("0");
                            else
                                temp.add(Sender.substring(0,1));

                            if(Sender.substring(1,2).equals("+"))
                                temp.add("0");
                            else
                                temp.add(Sender.substring(1,2));

                            if(Sender.substring(2,3).equals("+"))
                                temp.add("0");
                            else
                                temp.add(Sender.substring(2,3));
                            device.begin_config_notif(temp, temp.size(), NotifID, isAdded);
                        }
                        break;
                    // Gated by samsung, which is read from the two-word row label, with prefix S,
                    // A, M.
                    case "com.samsung.android.email.provider":
                        if (!samsung)
                            break;
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 30){
                                pref.edit().putBoolean("nc_missed_message", true).commit();
                            } else {
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("S");
                                temp.add("A");
                                temp.add("M");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));

                                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor shareEditor = shared.edit();
                                shareEditor.putString("nc_missed_sams_v34", new Gson().toJson(temp));
                                shareEditor.apply();

                            }

                        }
                        if (device.hardwareVersion() == 30){
                            device.beginSMSNotification();
                        }
                        if (device.hardwareVersion() == 34) {
                            ArrayList<String> temp = new ArrayList<>();
                            temp.add("S");
                            temp.add("A");
                            temp.add("M");
                            if(Sender.substring(0,1).equals("+"))
                                temp.add("0");
                            else
                                temp.add(Sender.substring(0,1));

                            if(Sender.substring(1,2).equals("+"))
                                temp.add("0");
                            else
                                temp.add(Sender.substring(1,2));

                            if(Sender.substring(2,3).equals("+"))
                                temp.add("0");
                            else
                                temp.add(Sender.substring(2,3));
                            // Six entries again: three prefix letters and three sender characters.
                            device.begin_config_notif(temp, temp.size(), NotifID, isAdded);
                        }
                        break;
                    // Gated by yahoo, with prefix Y, A, H.
                    case "com.yahoo.mobile.client.android.mail":
                        if (!yahoo)
                            break;
                        if (!device.connected()) {
                            if (device.hardwareVersion() == 30){
                                pref.edit().putBoolean("nc_missed_message", true).commit();
                            } else {
                                ArrayList<String> temp = new ArrayList<>();
                                temp.add("Y");
                                temp.add("A");
                                temp.add("H");
                                if(Sender.substring(0,1).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(0,1));

                                if(Sender.substring(1,2).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(1,2));

                                if(Sender.substring(2,3).equals("+"))
                                    temp.add("0");
                                else
                                    temp.add(Sender.substring(2,3));

                                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor shareEditor = shared.edit();
                                shareEditor.putString("nc_missed_yahoo_v34", new Gson().toJson(temp));
                                shareEditor.apply();

                            }
                        }
                        if (device.hardwareVersion() == 30) {
                            device.beginSMSNotification();
                        }
                        if (device.hardwareVersion() == 34) {
                            ArrayList<String> temp = new ArrayList<>();
                            temp.add("Y");
                            temp.add("A");
                            temp.add("H");
                            if(Sender.substring(0,1).equals("+"))
                                temp.add("0");
                            else
                                temp.add(Sender.substring(0,1));

                            if(Sender.substring(1,2).equals("+"))
                                temp.add("0");
                            else
                                temp.add(Sender.substring(1,2));

                            if(Sender.substring(2,3).equals("+"))
                                temp.add("0");
                            else
                                temp.add(Sender.substring(2,3));
                            // As in the other sends, a '+' among the first three sender characters
                            // arrives on the watch as 0.
                            device.begin_config_notif(temp, temp.size(), NotifID, isAdded);
                        }
                        break;
                    // Any other Status, including an unlisted package, does nothing beyond the log
                    // lines above.
                    default:
                        break;
                }
            }
        }
    }
}
