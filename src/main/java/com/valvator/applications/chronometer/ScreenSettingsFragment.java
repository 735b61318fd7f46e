/*
 * Builds a sectioned settings list whose rows depend on the priority watch's hardware version,
 * brand id and firmware, and opens a screen or dialog for the clicked row. onCreateView reads the
 * firmware into hrmVersion and the device list into four int flags, builds the rows, inserts
 * section headers, binds them to the list and attaches a half-speed scrolling hero image.
 * onItemClick reads those same fields and maps the raw list position to a fragment, a dialog or a
 * timeline chooser, then adds any chosen fragment to a container on the back stack. Between
 * onResume and onPause the fragment receives band events, and a completed delete can open the
 * pairing screen.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telnonex.band.ActivitySummary;
import com.telnonex.band.Band;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.Database;
import com.telnonex.band.Device;
import com.telnonex.band.DataFormat.SortOrder;
import com.telnonex.band.DataFormat.TextRange;
import com.valvator.applications.chronometer.fragments.GoogleFitFragment;
import com.valvator.applications.chronometer.fragments.HeartRateMonitorFragment;
import com.valvator.applications.chronometer.fragments.MyWatchFragment;
import com.valvator.applications.chronometer.history.BottomNavFragment;
import com.valvator.applications.chronometer.history.StatusBarFragment;

import java.util.ArrayList;

/**
 * Serves as the list's click listener and as a band event listener. The flags and hrmVersion set
 * while building the view must stay in step with the row order, because onItemClick maps bare
 * positions, not row identities, to screens. Adding, removing or reordering a row in onCreateView
 * shifts every later position, so the matching tables in onItemClick must be changed with it.
 */
public class ScreenSettingsFragment extends BaseScreen implements AdapterView.OnItemClickListener, BandEventListener {

    private static final String TAG_SCREEN_SETTINGS = "ScreenSettings";
    private ScreenListFragment.MenuAdapter adapter;
    private int colorResourceIdEven;
    private int colorResourceIdOdd;
    private ListView list;
    private TextView stickyView;
    /**
     * When a BAND_DELETE_COMPLETE event arrives, bandEvent dismisses this dialog if it is non-null
     * and then clears the field.
     */
    private AlertDialog deleteProgressDialog;
    /**
     * When this is true as the delete completes, the same event also opens the pairing screen; the
     * flag is reset first, so it triggers only once.
     */
    private boolean deletingForAdd;

    /**
     * These four fields hold 0 or 1 rather than booleans. onCreateView resets them to 0, sets them
     * from the priority device, and onItemClick branches on them to choose its position table.
     */
    private int isHybridDevice;
    private int isAlpinerDevice;
    private int isBrandThree;
    private int isLegacyDevice;
    /**
     * Becomes true only when the firmware threshold check in onCreateView passes. Together with
     * the Alpiner flag it adds the settings_heart row, which is why the Alpiner click table shifts
     * its later positions by one when it is set.
     */
    private boolean hrmVersion = false;

    private View root;
    /**
     * The container behind the list. The scroll listener moves it vertically at half the rate of
     * the list's first row.
     */
    private View heroImageView;
    private View stickyViewSpacer;
    private ImageView imageView5;
    /**
     * Holds the watch looked up in onCreate. The Alpiner position-11 click checks it for null and
     * for connection before choosing a screen; onCreateView never reads it because a local String
     * of the same name shadows it there.
     */
    private Band device;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppPreferences.clearCWT();
        // The lookup runs once per fragment instance, before onCreateView, and the result stays in
        // the field for the connection check in onItemClick.
        device = WatchHelper.whichWatchForMyWatch();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root is kept in a field because the styling switches below look the container up
        // through it again.
        root = inflater.inflate(R.layout.screen_settings_alt, container, false);

        // A second lookup through the same helper. It feeds the firmware check and is handed to
        // the adapter.
        Band temp = WatchHelper.whichWatchForMyWatch();

        // Firmware versions are compared with the dots removed; four-digit and three-digit forms use different thresholds
        try {
            int firmwareInt = Integer.parseInt(temp.firmwareVersion().replace(".", ""));

            if (firmwareInt > 1000) {
                if (firmwareInt > 7400) {
                    hrmVersion = true;
                } else {
                    hrmVersion = false;
                }
            } else {
                if (firmwareInt > 740) {
                    hrmVersion = true;
                } else {
                    hrmVersion = false;
                }
            }
        } catch (Exception ex) {
            // The trace is printed and building carries on with hrmVersion unchanged, which is
            // false on a new instance. A bad version string therefore leaves out the
            // settings_heart row rather than stopping the screen.
            ex.printStackTrace();
        }

        // These strings become the category values that sortAndAddSections groups rows by. The
        // local apps holds the settings_device string and the local device holds settings_apps.
        // From here to the end of the method, device refers to this String and not to the Band
        // field.
        String watchTitle = getString(R.string.settings_media);
        String general = getString(R.string.settings_general);
        String apps = getString(R.string.settings_device);
        String device = getString(R.string.settings_apps);
        String help = getString(R.string.settings_help);

        // The flags are reset on every view creation, so a change of priority watch since the last
        // visit is picked up, and stale flags from an earlier view never carry over.
        isHybridDevice = 0;
        isAlpinerDevice = 0;
        isBrandThree = 0;
        isLegacyDevice = 0;

        // The list is sorted by priority, so devices[0] is the priority watch. A device counts as
        // priority when its serial equals that first serial, so the flags come from the first
        // entry and from any entry sharing its serial. Each device is logged with its serial and
        // hardware version.
        Device devices[] = Database.database().deviceListSortedBy(SortOrder.PRIORITY, true);
        for (Device test_device : devices) {
            boolean priority = false;
            if (devices[0].serialNumber().equals(test_device.serialNumber()))
                priority = true;

            Log.e("do", "test_device: " + test_device.serialNumber() + " priority: " + priority + " HW: " + test_device.hardwareVersion());
            // Each of these four hardware versions sets the legacy flag; the numbers are matched,
            // not interpreted. Versions 33 and 34 also set the hybrid and Alpiner flags below, so
            // such a device carries two flags at once and is handled by more than one click table.
            if ((test_device.hardwareVersion() == 30 && priority) || (test_device.hardwareVersion() == 18 && priority)
                    || (test_device.hardwareVersion() == 33 && priority) || (test_device.hardwareVersion() == 34 && priority)) {
                isLegacyDevice = 1;
            }

            // Brand id 3 selects the brand-three position table in onItemClick and drops the
            // general row from the list.
            if (test_device.brandId() == 3 && priority) {
                isBrandThree = 1;
            }

            if ((test_device.hardwareVersion() == 33 && priority) || ("newFc".equals("hybrid"))) {
                isHybridDevice = 1;
            }

            if ((test_device.hardwareVersion() == 34 && priority) || ("newFc".equals("alpinerX"))) {
                isAlpinerDevice = 1;
            }
        }

        // With no paired devices the legacy flag is forced to 1, which adds the pair_watch row to
        // the apps section.
        if (devices.length < 1) {
            isLegacyDevice = 1;
        }

        if ("newFc".equals("hybrid"))
            isHybridDevice = 1;

        if ("newFc".equals("alpinerX"))
            isAlpinerDevice = 1;


        // Rows are added in display order and grouped by their category string. A row's index
        // here, plus the section headers inserted later and the hidden header view, gives the
        // position that onItemClick receives.
        ArrayList<NotificationItem> devicePage = new ArrayList<>();

        if (isHybridDevice == 0 && !"newFc".equals("hybrid")) {
            // The alarms row here and the sleep-setting row below are skipped for hybrid devices.
            // Each omission shifts every later position down by one, which is why the hybrid click
            // table is shorter.
            devicePage.add(new NotificationItem(R.attr.ic_alarm_accent_24dp, getString(R.string.title_settings_alarms), watchTitle, true, "", "", false));
        }
        devicePage.add(new NotificationItem(R.attr.ic_star_border_accent_24dp, getString(R.string.title_settings_idle_alerts), watchTitle, true, "", "", false));
        if (isHybridDevice == 0 && !"newFc".equals("hybrid")) {
            devicePage.add(new NotificationItem(R.attr.settings_list_sleep, getString(R.string.title_settings_sleep_setting), general, true, "", "", false));
        }
        devicePage.add(new NotificationItem(R.attr.settings_list_sleep_mode, getString(R.string.title_settings_sleep_mode), general, true, "", "", false));
        devicePage.add(new NotificationItem(R.attr.ic_star_border_accent_24dp, getString(R.string.title_settings_idle_alerts), general, true, "", "", false));
        // Alpiner devices get the activity-goal row in place of the goals row, at the same
        // position, so the row count does not change.
        if (isAlpinerDevice == 1) {
            devicePage.add(new NotificationItem(R.attr.settings_list_activity_goal, getString(R.string.title_settings_activity_goal), general, true, "", "", false));
        } else {
            devicePage.add(new NotificationItem(R.attr.settings_list_goals, getString(R.string.title_settings_goals), general, true, "", "", false));
        }
        devicePage.add(new NotificationItem(R.attr.settings_list_floating, getString(R.string.title_settings_assistant), apps, true, "", "", false));
        // This row appears only for Alpiner devices whose firmware passed the threshold. That
        // single extra row is what splits the Alpiner click table on hrmVersion.
        if (isAlpinerDevice == 1 && hrmVersion) {
            devicePage.add(new NotificationItem(R.attr.settings_list_heartrate, getString(R.string.settings_heart), apps, true, "", "", false));
        }
        devicePage.add(new NotificationItem(R.attr.ic_query_builder_black_24dp, getString(R.string.settings_smart), apps, true, "", "", false));
        devicePage.add(new NotificationItem(R.attr.settings_list_status_bar, getString(R.string.settings_status), apps, true, "", "", false));
        devicePage.add(new NotificationItem(R.attr.settings_list_world_time, getString(R.string.title_settings_world_time), apps, true, "", "", false));
        devicePage.add(new NotificationItem(R.attr.settings_list_preferences, getString(R.string.title_settings_preferences), apps, true, "", "", false));
        // The general row is kept only when the brand-three, hybrid and Alpiner flags are all 0
        // and the fixed string comparisons pass.
        if (isBrandThree == 0 && isHybridDevice == 0 && isAlpinerDevice == 0 && !"newFc".equals("alpinerX") && !"newFc".equals("hybrid")) {
            devicePage.add(new NotificationItem(R.attr.settings_list_general, getString(R.string.title_settings_general), apps, true, "", "", false));
        }

        // Legacy devices, including the no-device case, get a pairing row at the end of the apps
        // section.
        if (isLegacyDevice == 1) {

            devicePage.add(new NotificationItem(R.attr.settings_list_pairing, getString(R.string.pair_watch), apps, true, "", "", false));
        }

        if (isLegacyDevice == 1 && "newFc".equals("alpinerX")) {
            devicePage.add(new NotificationItem(R.attr.settings_list_wave, getString(R.string.raise_to_alpine), apps, true, "", "", false));
        }

        // The how-to and about rows use the local device string as their category. Leaving them
        // out for hybrid and Alpiner devices removes that whole section together with its header.
        if (isHybridDevice == 0 && isAlpinerDevice == 0 && !"newFc".equals("alpinerX") && !"newFc".equals("hybrid")) {
            devicePage.add(new NotificationItem(R.attr.settings_list_howto, getString(R.string.title_settings_how_to_use), device, true, "", "", false));
            devicePage.add(new NotificationItem(R.attr.settings_list_question, getString(R.string.title_settings_about), device, true, "", "", false));
        }

        // Support and tips are added for every device type, so the help section is present in
        // every list.
        devicePage.add(new NotificationItem(R.attr.settings_list_help, getString(R.string.title_settings_support), help, true, "", "", false));
        devicePage.add(new NotificationItem(R.attr.settings_list_tip, getString(R.string.title_settings_tips), help, true, "", "", false));

        // Google Fit is the only row with its own connections category. It is added last, so for
        // Alpiner devices it gets a header of its own after the help section.
        if (isAlpinerDevice == 1) {
            devicePage.add(new NotificationItem(R.attr.googlefit_logo_2, getString(R.string.google_fit), getString(R.string.settings_connections), true, "", "", false));
        }

        list = (ListView) root.findViewById(R.id.list);
        // The hidden header view takes list position 0, so every click position is one more than
        // the row's index in the sectioned list. The first section header sits at index 0 and
        // position 1, and the first row at position 2. addHeaderView comes before setAdapter,
        // which older Android releases require.
        View emptyHeaderView = inflater.inflate(R.layout.widget_empty_callview, null);
        emptyHeaderView.setVisibility(View.GONE);

        list.addHeaderView(emptyHeaderView);

        heroImageView = root.findViewById(R.id.container);
        imageView5 = (ImageView) root.findViewById(R.id.imageView5);
        // The settings_dev text is hidden, but the branches below still set its text colour.
        final TextView entry = (TextView) root.findViewById(R.id.settings_dev);
        entry.setVisibility(View.GONE);

        // When devices exist, only the priority device styles the hero. When there are none, the
        // theme picks the logo and the background.
        if (devices.length > 0) {


            for (Device test_device : devices) {
                boolean priority = false;
                if (devices[0].serialNumber().equals(test_device.serialNumber()))
                    priority = true;

                if (priority) {
                    Log.e("do", "GETBRANDID: " + test_device.brandId());
                    // The logo is fetched and the result discarded. Only the mmt365 case below
                    // puts a logo drawable into imageView5.
                    WatchModelHelper.brandLogoForBrandAndModelNew(getContext(), test_device.brandId(), 0);

                    // The switch compares the fixed string against each case label. The hybrid and
                    // Alpiner cases recolour the container, set a watch drawable and give the
                    // image a right margin of -20 pixels, so it reaches past its slot on the
                    // right.
                    switch ("newFc") {
                        case "mmt365":
                            Log.e("do", "GETBRANDID: " + test_device.brandId());
                            Drawable drawable = WatchModelHelper.brandLogoForBrandAndModelNew(getContext(), test_device.brandId(), 0);
                            imageView5.setImageDrawable(drawable);
                            break;
                        case "hybrid":
                            LinearLayout llhybrid = (LinearLayout) root.findViewById(R.id.container);
                            llhybrid.setBackgroundColor(getResources().getColor(R.color.hybrid));
                            imageView5.setImageDrawable(getLatchedActivity().getResources().getDrawable(R.drawable.coral));

                            // The existing layout params are edited and then set back, because
                            // setting them is what makes the view lay itself out again with the
                            // new margin.
                            LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) imageView5.getLayoutParams();
                            layoutParams1.setMargins(0, 0, -20, 0);
                            imageView5.setLayoutParams(layoutParams1);
                            break;
                        case "alpinerX":
                            LinearLayout llalpiner = (LinearLayout) root.findViewById(R.id.container);
                            llalpiner.setBackgroundColor(getResources().getColor(R.color.alpinerX));
                            imageView5.setImageDrawable(getLatchedActivity().getResources().getDrawable(R.drawable.blackwatch));

                            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) imageView5.getLayoutParams();
                            layoutParams2.setMargins(0, 0, -20, 0);
                            imageView5.setLayoutParams(layoutParams2);
                            break;
                    }

                    // For brand id 2 the hidden text is coloured white under the Dark theme and
                    // black under any other theme.
                    if (test_device.brandId() == 2 && priority) {
                        Log.e("do", "GETTHEME: " + AppPreferences.getTheme());
                        if (AppPreferences.getTheme().equals("Dark")) {
                            entry.setTextColor(Color.WHITE);
                        } else {
                            entry.setTextColor(Color.BLACK);
                        }
                    }
                }
            }
        } else {
            // With no devices the logo for brand id 7 or 6 is chosen by theme, with a matching
            // black or white hero background and a contrasting text colour.
            if (AppPreferences.getTheme().equals("Dark")) {
                Drawable drawable = WatchModelHelper.brandLogoForBrandAndModelNew(getContext(), 7, 0);
                imageView5.setImageDrawable(drawable);
                heroImageView.setBackgroundColor(Color.parseColor("#000000"));
                entry.setTextColor(Color.WHITE);
            } else {
                Drawable drawable = WatchModelHelper.brandLogoForBrandAndModelNew(getContext(), 6, 0);
                imageView5.setImageDrawable(drawable);
                heroImageView.setBackgroundColor(Color.parseColor("#ffffff"));
                entry.setTextColor(Color.BLACK);
            }

            // The same container styling as in the device branch, applied after the theme choice,
            // so a matching case replaces both the logo and the background set just above.
            switch ("newFc") {
                case "hybrid":
                    LinearLayout llhybrid = (LinearLayout) root.findViewById(R.id.container);
                    llhybrid.setBackgroundColor(getResources().getColor(R.color.hybrid));
                    imageView5.setImageDrawable(getLatchedActivity().getResources().getDrawable(R.drawable.coral));

                    LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) imageView5.getLayoutParams();
                    layoutParams1.setMargins(0, 0, -20, 0);
                    imageView5.setLayoutParams(layoutParams1);
                    break;
                case "alpinerX":
                    LinearLayout llalpiner = (LinearLayout) root.findViewById(R.id.container);
                    llalpiner.setBackgroundColor(getResources().getColor(R.color.alpinerX));
                    imageView5.setImageDrawable(getLatchedActivity().getResources().getDrawable(R.drawable.blackwatch));

                    LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) imageView5.getLayoutParams();
                    layoutParams2.setMargins(0, 0, -20, 0);
                    imageView5.setLayoutParams(layoutParams2);
                    break;
            }
        }

        // Gives the hero a parallax effect. While position 0 is the top visible item, the hero
        // moves to half of that child's top offset: scrolling it 200 pixels up gives a top of -200
        // and a hero Y of -100. Once position 0 scrolls off, updates stop and the hero keeps its
        // last offset.
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem,
                                 final int visibleItemCount, final int totalItemCount) {

                if (list.getFirstVisiblePosition() == 0) {

                    final View cellZero = list.getChildAt(0);
                    // getChildAt returns null when the list has no children yet. The top then
                    // counts as 0, which puts the hero back at its rest position.
                    final int cellZeroTop = (cellZero == null) ? 0 : cellZero.getTop();

                    heroImageView.setY(((float) cellZeroTop) * 0.5f);

                }
            }
        });

        // return the new devicePage with added sections
        devicePage = sortAndAddSections(devicePage);

        // The adapter gets the sectioned list and the watch from temp, and this fragment handles
        // clicks. Click positions therefore index into this same list, shifted by one for the
        // hidden header.
        DeviceSettingsAdapter adapter = new DeviceSettingsAdapter(getContext(), devicePage, temp);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);


        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unchecks the bottom bar's extras button when this fragment is detached.
        forceNewMenuButtonToUnchecked();
    }

    private void forceNewMenuButtonToUnchecked() {
        // The bottom nav container may hold another fragment type or nothing. instanceof is false
        // for null, so the call is skipped in both cases.
        final Fragment mf = getFragmentManager().findFragmentById(R.id.bottom_nav_container);
        if(mf instanceof BottomBarFragment) {
            ((BottomBarFragment) mf).forceExtrasButtonToUnchecked();
        }
    }

    //Inserts a section header item before each run of items that share a category
    private ArrayList<NotificationItem> sortAndAddSections(ArrayList<NotificationItem> devicePage) {
        // Each header copies the first row of its run: its icon and flags are reused, its category
        // goes into the title slot, and the header's own category is null. Rows A1 and A2 in
        // category A and B1 in category B give header A, A1, A2, header B, B1.
        ArrayList<NotificationItem> newList = new ArrayList<>();
        String prevHeader = "";

        for(int i = 0; i < devicePage.size(); i++) {
            // != compares references, not text. Rows built from the same local string in
            // onCreateView share one object, so each consecutive run gets exactly one header. Only
            // the previous row is checked, so a category that comes back after another one gets a
            // second header.
            if(prevHeader != devicePage.get(i).getCategory()) {
                NotificationItem newItem = new NotificationItem(devicePage.get(i).getImage_name(),
                        devicePage.get(i).getCategory(), null, devicePage.get(i).getSwitch(),
                        devicePage.get(i).getButton(), devicePage.get(i).getPackageName(), devicePage.get(i).getVisible());
                newItem.setToSectionHeader();
                newList.add(newItem);
                prevHeader = devicePage.get(i).getCategory();
            }

            newList.add(devicePage.get(i));
        }
        return newList;
    }

    @Override
    public void onResume() {

        super.onResume();

        // The title is set on every resume, so it is restored when the user comes back from a
        // child screen.
        setTitle(getString(R.string.title_settings));

        // Registering here and removing in onPause limits band events to the time the screen is
        // resumed and stops the dispatcher from holding this fragment afterwards.
        BandEventDispatcher.addBandEventListener(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        BandEventDispatcher.removeBandEventListener(this);
    }

    @Override
    public void bandEvent(BandEvent evt) {
        // The activity is fetched on the dispatching thread before the runnable is posted. Only
        // BAND_DELETE_COMPLETE is handled; any other event falls through the switch and does
        // nothing.
        Activity act = getLatchedActivity();

        switch (evt.event) {

            case BAND_DELETE_COMPLETE:
                // The work goes through runOnUiThread because it touches a dialog and a fragment
                // transaction, which belong on the UI thread whatever thread delivered the event.
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The field is cleared after dismissal, so a second completion event does
                        // not dismiss the same dialog again.
                        if (deleteProgressDialog != null) {
                            deleteProgressDialog.dismiss();
                            deleteProgressDialog = null;
                        }

                        if (deletingForAdd) {
                            // The flag is cleared before the transaction, so a repeated completion
                            // event does not stack a second pairing screen.
                            deletingForAdd = false;
                            FragmentTransaction fragmentTransaction;
                            PairingScreenFragment nextScreen = new PairingScreenFragment();
                            FragmentManager fragmentManager = getFragmentManager();
                            fragmentTransaction = fragmentManager.beginTransaction();
                            // The pairing screen is added to middle_container_2, and
                            // WatchHelper.hideHiddenFragments works on the same transaction and
                            // container before commit. The back-stack entry lets Back undo the
                            // transaction.
                            fragmentTransaction.add(R.id.middle_container_2, nextScreen);
                            WatchHelper.hideHiddenFragments(fragmentManager, fragmentTransaction, R.id.middle_container_2);

                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                        }
                    }
                });
                break;
        }
    }

    // Positions count the hidden list header view and the section headers
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d("positionxxx", "Position: " + String.valueOf(position));
        Log.d("positionxxx", "val: " + isLegacyDevice);

        // screen stays null unless a branch below picks a fragment. Dialog-only positions leave it
        // null, so the method returns before any transaction. layout starts as middle_container,
        // and some branches switch it to middle_container_2.
        Fragment screen = null;
        int layout = R.id.middle_container;

        // The blocks run one after another and each only assigns screen, so when several match the
        // same position, the last assignment wins. The Alpiner and hybrid blocks further down can
        // replace what this block set.
        if (!"newFc".equals("hybrid") && !"newFc".equals("alpinerX")) {
            if (position == 2) {
                screen = new IdleAlertFragment();
            }

            // Positions 3 and 7 open the same goal fragment, told apart by the Day argument being
            // Day or Night.
            if (position == 3) {
                screen = new GoalSettingFragment();
                Bundle bundle = new Bundle();
                bundle.putString("Day", "Day");
                screen.setArguments(bundle);
            }

            if (position == 5) {
                screen = new AlarmListFragment();
            }

            if (position == 6) {
                screen = new SleepSiteFragment();
            }

            if (position == 7) {
                screen = new GoalSettingFragment();
                Bundle bundle = new Bundle();
                bundle.putString("Day", "Night");
                screen.setArguments(bundle);
            }

            if (position == 8) {
                screen = new SleepModeFragment();
            }

            // Position 10 needs at least one device. Each entry matching the priority serial
            // builds a details screen for currentWatch's serial, not the iterated device's. With
            // no devices a not-connected dialog appears and screen stays null.
            if (position == 10) {
                Device currentWatch = WatchHelper.whichWatchForMyWatch();

                Device devices[] = Database.database().deviceListSortedBy(SortOrder.PRIORITY, true);
                if (devices.length > 0) {

                    for (Device test_device : devices) {
                        boolean priority = false;
                        if (devices[0].serialNumber().equals(test_device.serialNumber()))
                            priority = true;

                        if (priority) {
                            screen = new BandDetailsFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("serial", currentWatch.serialNumber());
                            screen.setArguments(bundle);
                        }
                    }
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setMessage(R.string.not_connected);
                    // The dialog cannot be cancelled with Back or an outside tap, so only the OK
                    // button closes it.
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }

            }

            if (position == 11) {
                screen = new ActivityCalendarFragment();
            }

            if (position == 12) {
                screen = new ProfileScreen();
            }

            if (position == 13) {
                screen = new StartFragment();
            }

            if (position == 14) {
                screen = new GeneralSettingsScreen();
            }
        }

        // Brand-three devices without the hybrid flag use their own position table. It splits on
        // the legacy flag because the legacy pairing row adds a row to the list, which moves the
        // positions after it.
        if (isBrandThree == 1 && isHybridDevice == 0) {
            if (isLegacyDevice == 1) {
                if (position == 15) {
                    screen = new WorldTimeFragment();
                    // World time and both pairing screens in this table go to middle_container_2
                    // instead of the default container.
                    layout = R.id.middle_container_2;
                }

                if (position == 17) {
                    screen = new PairingScreenFragment();
                    layout = R.id.middle_container_2;
                }

                if (position == 18) {
                    screen = new PairingScreenFragment2();
                    layout = R.id.middle_container_2;
                }

                if (position == 20) {
                    // Opens a timeline chooser instead of a screen. The listener's id is the index
                    // of the tapped option, in the order of the options array: 0 sleep, 1
                    // activity, 2 workouts, 3 help. screen stays null, so onItemClick returns
                    // without a transaction, and the listener opens the chosen screen itself
                    // through showScreen.
                    final String[] options = new String[]{getResources().getString(R.string.title_sleep), getResources().getString(R.string.title_activity), getResources().getString(R.string.title_workouts), getResources().getString(R.string.title_help)};
                    newDialogBuilder()
                            .setTitle(R.string.title_timeline)
                            .setItems(options, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {

                                    switch (id) {
                                        case 0:
                                            showScreen(new SleepDayFragment().enableShareButton());
                                            break;

                                        case 1:
                                            showScreen(new StepsFragment().enableShareButton());
                                            break;

                                        case 2:
                                            // At most 50 workout recordings are fetched: with 120
                                            // stored, the range is location 0, length 50, and with
                                            // 7 stored it is length 7. The database ids are copied
                                            // after ChronometerUtils.reverse has run on the array
                                            // and are passed as extras with index 0. With none
                                            // stored, a dialog says there are no workouts.
                                            int totalCount = Database.database().workoutRecordingCount();
                                            if (totalCount > 0) {
                                                int count = Math.min(totalCount, 50);
                                                final TextRange range = new TextRange();
                                                range.length = count;
                                                range.location = 0;
                                                ActivitySummary[] summarys = Database.database().workoutRecordingsForRange(range);
                                                ChronometerUtils.reverse(summarys);

                                                long[] ids = new long[summarys.length];
                                                for (int i = 0; i < summarys.length; i++) {
                                                    ids[i] = summarys[i].dbid();
                                                }
                                                Bundle extras = new Bundle();
                                                extras.putLongArray("dbids", ids);
                                                extras.putInt("index", 0);
                                                showScreen(new WorkoutFragment2().enableShareButton(), extras);
                                            } else {
                                                newDialogBuilder()
                                                        .setTitle(R.string.pager_workouts)
                                                        .setMessage(R.string.no_workouts)
                                                        .setNegativeButton(R.string.ok, null)
                                                        .show();
                                            }
                                            break;

                                        case 3:
                                            showScreen(new HelpFragment());
                                            break;
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }

                if (position == 21) {
                    screen = new AboutScreen();
                }

                if (position == 23) {
                    screen = new ButtonSetFragment();
                }
            } else {
                // In the non-legacy brand-three table the pairing screens sit at 15 and 16 and
                // world time has no entry here.
                if (position == 15) {
                    screen = new PairingScreenFragment();
                    layout = R.id.middle_container_2;
                }

                if (position == 16) {
                    screen = new PairingScreenFragment2();
                    layout = R.id.middle_container_2;
                }

                if (position == 18) {
                    // The same timeline chooser as in the legacy brand-three table, two positions
                    // earlier.
                    final String[] options = new String[]{getResources().getString(R.string.title_sleep), getResources().getString(R.string.title_activity), getResources().getString(R.string.title_workouts), getResources().getString(R.string.title_help)};
                    newDialogBuilder()
                            .setTitle(R.string.title_timeline)
                            .setItems(options, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {

                                    switch (id) {
                                        case 0:
                                            showScreen(new SleepDayFragment().enableShareButton());
                                            break;

                                        case 1:
                                            showScreen(new StepsFragment().enableShareButton());
                                            break;

                                        case 2:
                                            int totalCount = Database.database().workoutRecordingCount();
                                            if (totalCount > 0) {
                                                int count = Math.min(totalCount, 50);
                                                final TextRange range = new TextRange();
                                                range.length = count;
                                                range.location = 0;
                                                ActivitySummary[] summarys = Database.database().workoutRecordingsForRange(range);
                                                ChronometerUtils.reverse(summarys);

                                                long[] ids = new long[summarys.length];
                                                for (int i = 0; i < summarys.length; i++) {
                                                    ids[i] = summarys[i].dbid();
                                                }
                                                Bundle extras = new Bundle();
                                                extras.putLongArray("dbids", ids);
                                                extras.putInt("index", 0);
                                                showScreen(new WorkoutFragment2().enableShareButton(), extras);
                                            } else {
                                                newDialogBuilder()
                                                        .setTitle(R.string.pager_workouts)
                                                        .setMessage(R.string.no_workouts)
                                                        .setNegativeButton(R.string.ok, null)
                                                        .show();
                                            }
                                            break;

                                        case 3:
                                            showScreen(new HelpFragment());
                                            break;
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }

                if (position == 19) {
                    screen = new AboutScreen();
                }
            }
            //end Brand 3
        } else if (!"newFc".equals("hybrid") && !"newFc".equals("alpinerX") && isHybridDevice == 0 && isAlpinerDevice == 0) {
            if (position == 15) {
                screen = new ThemeListFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("USE_DEBUG_LAYOUT", false);
                screen.setArguments(bundle);
            }

            // Legacy devices place world time at 16 and the two pairing screens at 18 and 19, all
            // in middle_container_2, with the chooser at 21, about at 22 and the button screen at
            // 24.
            if (isLegacyDevice == 1) {
                if (position == 16) {
                    screen = new WorldTimeFragment();
                    layout = R.id.middle_container_2;
                }

                if (position == 18) {
                    screen = new PairingScreenFragment();
                    layout = R.id.middle_container_2;
                }

                if (position == 19) {
                    screen = new PairingScreenFragment2();
                    layout = R.id.middle_container_2;
                }

                if (position == 21) {
                    // The same timeline chooser, reached at position 21 for legacy devices in the
                    // generic table.
                    final String[] options = new String[]{getResources().getString(R.string.title_sleep), getResources().getString(R.string.title_activity), getResources().getString(R.string.title_workouts), getResources().getString(R.string.title_help)};
                    newDialogBuilder()
                            .setTitle(R.string.title_timeline)
                            .setItems(options, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {

                                    switch (id) {
                                        case 0:
                                            showScreen(new SleepDayFragment().enableShareButton());
                                            break;

                                        case 1:
                                            showScreen(new StepsFragment().enableShareButton());
                                            break;

                                        case 2:
                                            int totalCount = Database.database().workoutRecordingCount();
                                            if (totalCount > 0) {
                                                int count = Math.min(totalCount, 50);
                                                final TextRange range = new TextRange();
                                                range.length = count;
                                                range.location = 0;
                                                ActivitySummary[] summarys = Database.database().workoutRecordingsForRange(range);
                                                ChronometerUtils.reverse(summarys);

                                                long[] ids = new long[summarys.length];
                                                for (int i = 0; i < summarys.length; i++) {
                                                    ids[i] = summarys[i].dbid();
                                                }
                                                Bundle extras = new Bundle();
                                                extras.putLongArray("dbids", ids);
                                                extras.putInt("index", 0);
                                                showScreen(new WorkoutFragment2().enableShareButton(), extras);
                                            } else {
                                                newDialogBuilder()
                                                        .setTitle(R.string.pager_workouts)
                                                        .setMessage(R.string.no_workouts)
                                                        .setNegativeButton(R.string.ok, null)
                                                        .show();
                                            }
                                            break;

                                        case 3:
                                            showScreen(new HelpFragment());
                                            break;
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();

                }
                if (position == 22) {
                    screen = new AboutScreen();
                }


                if (position == 24) {
                    screen = new ButtonSetFragment();
                }

            } else {
                if (position == 16) {
                    screen = new PairingScreenFragment();
                    layout = R.id.middle_container_2;
                }

                // Position 17 also opens a pairing screen, but unlike 16 it keeps the default
                // middle_container.
                if (position == 17) {
                    screen = new PairingScreenFragment();
                }

                if (position == 18) {
                    screen = new PairingScreenFragment2();
                    layout = R.id.middle_container_2;
                }


                // Positions 19 and 20 both open the same timeline chooser in this non-legacy
                // table.
                if (position == 19) {
                    final String[] options = new String[]{getResources().getString(R.string.title_sleep), getResources().getString(R.string.title_activity), getResources().getString(R.string.title_workouts), getResources().getString(R.string.title_help)};
                    newDialogBuilder()
                            .setTitle(R.string.title_timeline)
                            .setItems(options, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {

                                    switch (id) {
                                        case 0:
                                            showScreen(new SleepDayFragment().enableShareButton());
                                            break;

                                        case 1:
                                            showScreen(new StepsFragment().enableShareButton());
                                            break;

                                        case 2:
                                            int totalCount = Database.database().workoutRecordingCount();
                                            if (totalCount > 0) {
                                                int count = Math.min(totalCount, 50);
                                                final TextRange range = new TextRange();
                                                range.length = count;
                                                range.location = 0;
                                                ActivitySummary[] summarys = Database.database().workoutRecordingsForRange(range);
                                                ChronometerUtils.reverse(summarys);

                                                long[] ids = new long[summarys.length];
                                                for (int i = 0; i < summarys.length; i++) {
                                                    ids[i] = summarys[i].dbid();
                                                }
                                                Bundle extras = new Bundle();
                                                extras.putLongArray("dbids", ids);
                                                extras.putInt("index", 0);
                                                showScreen(new WorkoutFragment2().enableShareButton(), extras);
                                            } else {
                                                newDialogBuilder()
                                                        .setTitle(R.string.pager_workouts)
                                                        .setMessage(R.string.no_workouts)
                                                        .setNegativeButton(R.string.ok, null)
                                                        .show();
                                            }
                                            break;

                                        case 3:
                                            showScreen(new HelpFragment());
                                            break;
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }

                if (position == 20) {
                    final String[] options = new String[]{getResources().getString(R.string.title_sleep), getResources().getString(R.string.title_activity), getResources().getString(R.string.title_workouts), getResources().getString(R.string.title_help)};
                    newDialogBuilder()
                            .setTitle(R.string.title_timeline)
                            .setItems(options, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {

                                    switch (id) {
                                        case 0:
                                            showScreen(new SleepDayFragment().enableShareButton());
                                            break;

                                        case 1:
                                            showScreen(new StepsFragment().enableShareButton());
                                            break;

                                        case 2:
                                            int totalCount = Database.database().workoutRecordingCount();
                                            if (totalCount > 0) {
                                                int count = Math.min(totalCount, 50);
                                                final TextRange range = new TextRange();
                                                range.length = count;
                                                range.location = 0;
                                                ActivitySummary[] summarys = Database.database().workoutRecordingsForRange(range);
                                                ChronometerUtils.reverse(summarys);

                                                long[] ids = new long[summarys.length];
                                                for (int i = 0; i < summarys.length; i++) {
                                                    ids[i] = summarys[i].dbid();
                                                }
                                                Bundle extras = new Bundle();
                                                extras.putLongArray("dbids", ids);
                                                extras.putInt("index", 0);
                                                showScreen(new WorkoutFragment2().enableShareButton(), extras);
                                            } else {
                                                newDialogBuilder()
                                                        .setTitle(R.string.pager_workouts)
                                                        .setMessage(R.string.no_workouts)
                                                        .setNegativeButton(R.string.ok, null)
                                                        .show();
                                            }
                                            break;

                                        case 3:
                                            showScreen(new HelpFragment());
                                            break;
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }

                if (position == 21) {
                    screen = new AboutScreen();
                }
            }
        } else {
            // For hybrid or Alpiner devices, or when the fixed comparisons fail, the container is
            // reset to middle_container. The blocks below never change layout, so whatever
            // container is chosen here, or earlier, stays with their screen.
            layout = R.id.middle_container;
        }

        // The Alpiner table repeats the generic choices up to position 10. From 11 on it shifts by
        // one when hrmVersion is set, matching the extra settings_heart row: world time is at 16
        // with it and at 15 without it.
        if (isAlpinerDevice == 1 || "newFc".equals("alpinerX")) {

            if (position == 2) {
                screen = new IdleAlertFragment();
            }

            if (position == 3) {
                screen = new GoalSettingFragment();
                Bundle bundle = new Bundle();
                bundle.putString("Day", "Day");
                screen.setArguments(bundle);
            }

            if (position == 5) {
                screen = new AlarmListFragment();
            }

            if (position == 6) {
                screen = new SleepSiteFragment();
            }

            if (position == 7) {
                screen = new GoalSettingFragment();
                Bundle bundle = new Bundle();
                bundle.putString("Day", "Night");
                screen.setArguments(bundle);
            }

            if (position == 8) {
                screen = new SleepModeFragment();
            }

            // Everything here sits inside the fixed string comparison, and screen stays null when
            // that comparison does not pass. Inside it, only a priority device reporting hardware
            // version 34 gets the watch screen for currentWatch's serial; any other priority
            // device, or an empty list, gets the not-connected dialog.
            if (position == 10) {
                Device currentWatch = WatchHelper.whichWatchForMyWatch();

                if ("newFc".equals("alpinerX")) {
                    Device devices[] = Database.database().deviceListSortedBy(SortOrder.PRIORITY, true);
                    if (devices.length > 0) {

                        for (Device test_device : devices) {
                            boolean priority = false;
                            if (devices[0].serialNumber().equals(test_device.serialNumber()))
                                priority = true;

                            if (priority) {
                                if (test_device.hardwareVersion() == 34) {
                                    if ("newFc".equals("alpinerX")) {
                                        screen = new MyWatchFragment();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("serial", currentWatch.serialNumber());
                                        screen.setArguments(bundle);

                                    } else {
                                        screen = new BandDetailsFragment();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("serial", currentWatch.serialNumber());
                                        screen.setArguments(bundle);
                                    }
                                } else {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                                    alertDialogBuilder.setMessage(R.string.not_connected);
                                    alertDialogBuilder.setCancelable(false);
                                    alertDialogBuilder.setPositiveButton(R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface dialog, final int id) {
                                                    dialog.cancel();
                                                }
                                            });
                                    AlertDialog alertDialog = alertDialogBuilder.create();
                                    alertDialog.show();
                                }
                            }
                        }
                    } else {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setMessage(R.string.not_connected);
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                }
            }

            if (position == 11) {
                // Uses the Band captured in onCreate. A missing or disconnected watch shows a
                // dialog and sets screen to null, which also discards any earlier choice for this
                // position, so no transaction follows.
                if (device == null || !device.connected()) {
                    screen = null;
                    newDialogBuilder()
                            .setTitle(R.string.not_connected_heading)
                            .setMessage(R.string.not_connected_message)
                            .setNegativeButton(R.string.ok, null)
                            .show();
                } else {
                    if (hrmVersion) {
                        screen = new HeartRateMonitorFragment();
                    } else {
                        screen = new ActivityCalendarFragment();
                    }
                }
            }

            if (position == 12) {
                if (hrmVersion) {
                    screen = new ActivityCalendarFragment();
                } else {
                    screen = new ProfileScreen();
                }
            }

            if (position == 13) {
                if (hrmVersion) {
                    screen = new ProfileScreen();
                } else {
                    screen = new StartFragment();
                }
            }

            if (position == 14) {
                if (hrmVersion) {
                    screen = new StartFragment();
                } else {
                    screen = new GeneralSettingsScreen();
                }
            }

            if (position == 15) {
                if (hrmVersion) {
                    screen = new GeneralSettingsScreen();
                } else {
                    screen = new WorldTimeFragment();
                }
            }

            // Positions 16 and 17 lead anywhere in this table only when the settings_heart row is
            // present.
            if (position == 16 && hrmVersion) {
                screen = new WorldTimeFragment();
            }

            if (position == 17 && hrmVersion) {
                // Builds the dashboard by adding status bar, bottom nav and dashboard fragments to
                // three containers in one back-stack transaction. commitAllowingStateLoss commits
                // even after the activity has saved its state, at the cost of losing the change on
                // restore. screen keeps whatever earlier blocks set.
                FragmentTransaction transaction = getLatchedActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.status_bar_container, new StatusBarFragment());
                transaction.add(R.id.bottom_nav_container, new BottomNavFragment());
                transaction.add(R.id.middle_container, new DashboardFragment2());
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
            }

            if (hrmVersion) {
                if (position == 19) {
                    final String[] options = new String[]{getResources().getString(R.string.title_sleep), getResources().getString(R.string.title_activity), getResources().getString(R.string.title_workouts), getResources().getString(R.string.title_help)};
                    newDialogBuilder()
                            .setTitle(R.string.title_timeline)
                            .setItems(options, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {

                                    switch (id) {
                                        case 0:
                                            showScreen(new SleepDayFragment().enableShareButton());
                                            break;

                                        case 1:
                                            showScreen(new StepsFragment().enableShareButton());
                                            break;

                                        case 2:
                                            int totalCount = Database.database().workoutRecordingCount();
                                            if (totalCount > 0) {
                                                int count = Math.min(totalCount, 50);
                                                final TextRange range = new TextRange();
                                                range.length = count;
                                                range.location = 0;
                                                ActivitySummary[] summarys = Database.database().workoutRecordingsForRange(range);
                                                ChronometerUtils.reverse(summarys);

                                                long[] ids = new long[summarys.length];
                                                for (int i = 0; i < summarys.length; i++) {
                                                    ids[i] = summarys[i].dbid();
                                                }
                                                Bundle extras = new Bundle();
                                                extras.putLongArray("dbids", ids);
                                                extras.putInt("index", 0);
                                                showScreen(new WorkoutFragment2().enableShareButton(), extras);
                                            } else {
                                                newDialogBuilder()
                                                        .setTitle(R.string.pager_workouts)
                                                        .setMessage(R.string.no_workouts)
                                                        .setNegativeButton(R.string.ok, null)
                                                        .show();
                                            }
                                            break;

                                        case 3:
                                            showScreen(new HelpFragment());
                                            break;
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }

                if (position == 20) {
                    screen = new AboutScreen();
                }

                // Google Fit is opened from 22 with the settings_heart row and from 21 without it.
                if (position == 22) {
                    screen = new GoogleFitFragment();
                }

            } else {
                if (position == 18) {
                    final String[] options = new String[]{getResources().getString(R.string.title_sleep), getResources().getString(R.string.title_activity), getResources().getString(R.string.title_workouts), getResources().getString(R.string.title_help)};
                    newDialogBuilder()
                            .setTitle(R.string.title_timeline)
                            .setItems(options, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {

                                    switch (id) {
                                        case 0:
                                            showScreen(new SleepDayFragment().enableShareButton());
                                            break;

                                        case 1:
                                            showScreen(new StepsFragment().enableShareButton());
                                            break;

                                        case 2:
                                            int totalCount = Database.database().workoutRecordingCount();
                                            if (totalCount > 0) {
                                                int count = Math.min(totalCount, 50);
                                                final TextRange range = new TextRange();
                                                range.length = count;
                                                range.location = 0;
                                                ActivitySummary[] summarys = Database.database().workoutRecordingsForRange(range);
                                                ChronometerUtils.reverse(summarys);

                                                long[] ids = new long[summarys.length];
                                                for (int i = 0; i < summarys.length; i++) {
                                                    ids[i] = summarys[i].dbid();
                                                }
                                                Bundle extras = new Bundle();
                                                extras.putLongArray("dbids", ids);
                                                extras.putInt("index", 0);
                                                showScreen(new WorkoutFragment2().enableShareButton(), extras);
                                            } else {
                                                newDialogBuilder()
                                                        .setTitle(R.string.pager_workouts)
                                                        .setMessage(R.string.no_workouts)
                                                        .setNegativeButton(R.string.ok, null)
                                                        .show();
                                            }
                                            break;

                                        case 3:
                                            showScreen(new HelpFragment());
                                            break;
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }

                if (position == 19) {
                    Bundle bundle = new Bundle();
                    // Without the settings_heart row, position 19 opens a web view whose urls
                    // argument is a one-element array holding a form address.
                    bundle.putStringArray("urls", new String[]{"https://docs.google.com/forms/d/YOUR_FORM_ID/viewform"});
                    screen = new WebViewScreen();
                    screen.setArguments(bundle);
                }

                if (position == 21) {
                    screen = new GoogleFitFragment();
                }

            }

        }

        // The hybrid table is the shortest because the alarms, sleep-setting, general, how-to and
        // about rows are missing for hybrid devices. It runs last, so its choices override every
        // earlier block for the same position.
        if (isHybridDevice == 1 || "newFc".equals("hybrid")) {

            if (position == 2) {
                // Position 2 opens the goal fragment with no Day argument, unlike the goal
                // positions in the other tables, which always pass Day or Night.
                screen = new GoalSettingFragment();
            }

            if (position == 4) {
                screen = new SleepSiteFragment();
            }

            if (position == 5) {
                screen = new GoalSettingFragment();
                Bundle bundle = new Bundle();
                bundle.putString("Day", "Night");
                screen.setArguments(bundle);
            }

            if (position == 6) {
                screen = new SleepModeFragment();
            }

            // The details screen is built only under the fixed string comparison and only when the
            // priority device reports hardware version 33. Both inner branches build the same
            // details screen for currentWatch's serial; other devices or an empty list get the
            // not-connected dialog.
            if (position == 8) {

                Device currentWatch = WatchHelper.whichWatchForMyWatch();

                if ("newFc".equals("hybrid")) {
                    Device devices[] = Database.database().deviceListSortedBy(SortOrder.PRIORITY, true);
                    if (devices.length > 0) {

                        for (Device test_device : devices) {
                            boolean priority = false;
                            if (devices[0].serialNumber().equals(test_device.serialNumber()))
                                priority = true;

                            if (priority) {
                                if (test_device.hardwareVersion() == 33) {
                                    if ("newFc".equals("hybrid")) {
                                        screen = new BandDetailsFragment();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("serial", currentWatch.serialNumber());
                                        screen.setArguments(bundle);

                                    } else {
                                        screen = new BandDetailsFragment();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("serial", currentWatch.serialNumber());
                                        screen.setArguments(bundle);
                                    }
                                } else {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                                    alertDialogBuilder.setMessage(R.string.not_connected);
                                    alertDialogBuilder.setCancelable(false);
                                    alertDialogBuilder.setPositiveButton(R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface dialog, final int id) {
                                                    dialog.cancel();
                                                }
                                            });
                                    AlertDialog alertDialog = alertDialogBuilder.create();
                                    alertDialog.show();
                                }
                            }
                        }
                    } else {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setMessage(R.string.not_connected);
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                }
            }

            if (position == 9) {
                screen = new ActivityCalendarFragment();
            }

            if (position == 10) {
                screen = new ProfileScreen();
            }

            if (position == 11) {
                screen = new StartFragment();
            }

            if (position == 12) {
                screen = new GeneralSettingsScreen();
            }

            if (position == 13) {
                screen = new WorldTimeFragment();
            }

            if (position == 15) {
                final String[] options = new String[]{getResources().getString(R.string.title_sleep), getResources().getString(R.string.title_activity), getResources().getString(R.string.title_workouts), getResources().getString(R.string.title_help)};
                newDialogBuilder()
                        .setTitle(R.string.title_timeline)
                        .setItems(options, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {

                                switch (id) {
                                    case 0:
                                        showScreen(new SleepDayFragment().enableShareButton());
                                        break;

                                    case 1:
                                        showScreen(new StepsFragment().enableShareButton());
                                        break;

                                    case 2:
                                        int totalCount = Database.database().workoutRecordingCount();
                                        if (totalCount > 0) {
                                            int count = Math.min(totalCount, 50);
                                            final TextRange range = new TextRange();
                                            range.length = count;
                                            range.location = 0;
                                            ActivitySummary[] summarys = Database.database().workoutRecordingsForRange(range);
                                            ChronometerUtils.reverse(summarys);

                                            long[] ids = new long[summarys.length];
                                            for (int i = 0; i < summarys.length; i++) {
                                                ids[i] = summarys[i].dbid();
                                            }
                                            Bundle extras = new Bundle();
                                            extras.putLongArray("dbids", ids);
                                            extras.putInt("index", 0);
                                            showScreen(new WorkoutFragment2().enableShareButton(), extras);
                                        } else {
                                            newDialogBuilder()
                                                    .setTitle(R.string.pager_workouts)
                                                    .setMessage(R.string.no_workouts)
                                                    .setNegativeButton(R.string.ok, null)
                                                    .show();
                                        }
                                        break;

                                    case 3:
                                        showScreen(new HelpFragment());
                                        break;
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }

            if (position == 16) {
                screen = new AboutScreen();
            }

        }

        // Dialog-only rows and unmatched positions, including section headers and the hidden
        // header at 0, leave screen null and end here without a transaction.
        if (screen == null) {
            return;
        }
        FragmentManager fragmentManager = getLatchedActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The chosen fragment is added on top instead of replacing the list,
        // WatchHelper.hideHiddenFragments runs on the same transaction and container, and the
        // back-stack entry lets Back undo the transaction.
        fragmentTransaction.add(layout, screen);
        WatchHelper.hideHiddenFragments(fragmentManager, fragmentTransaction, layout);

        fragmentTransaction.addToBackStack(null);
        Log.d("ScreenNewMenu", "commitAllowingStateLoss");
        // commitAllowingStateLoss avoids an exception when the click arrives after the activity
        // has saved its state; in that case the transaction can be lost on restore.
        fragmentTransaction.commitAllowingStateLoss();
    }


    /**
     * Returns a new workout calendar fragment on every call, keeping no reference to it.
     */
    private Fragment openCalendar() {
        return new WorkoutCalendarFragment();
    }

}
