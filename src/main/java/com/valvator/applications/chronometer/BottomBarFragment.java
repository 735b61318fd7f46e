/*
 * Bottom navigation bar: inflates a row of tab buttons (brand logo, home, extras, watch, connect,
 * calendar), keeps their checked states and background selectors in step, and on each tap changes
 * the page in R.id.fragment_container by pushing a fragment onto the back stack under a tag that
 * names the tab. Before every push it calls WatchHelper.popToHome, and repeat taps are caught by
 * first looking for the tab's own tag on the back stack. While resumed it listens to band events
 * and ServerSyncManager callbacks, and both reach the views by posting runnables to a Handler
 * created in onCreateView. Which tabs are shown and which pages open depend on the device
 * WatchHelper.whichWatchForMyWatch returns and on the first entry of the Database device list
 * sorted by priority.
 */
package com.valvator.applications.chronometer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.telnonex.band.Device;
import com.valvator.applications.chronometer.fragments.MyWatchFragment;
import com.valvator.applications.chronometer.fragments.StackedFragment;
import com.valvator.applications.chronometer.newMenu.MainMenuFragment;

/**
 * Acts as its own click listener for every tab and as a band event listener; the registrations
 * made in onResume are undone in onPause.
 */
public class BottomBarFragment extends Fragment implements View.OnClickListener, BandEventListener {

    /**
     * Static, so they hold the buttons of the most recently created view and can be read without a
     * reference to this fragment; each onCreateView overwrites them.
     */
    public static CompoundButton extrasButton, homeButton;
    /**
     * Null until the first onCreateView assigns it; only the already-checked home branch of
     * onClick logs with it.
     */
    private static String TAG;
    private View root, redDot;
    private TextView serverSyncStatus;
    private Handler handler;
    private String serverSyncStatusString;
    /**
     * homeStrap is the connect tab; every path through onCreateView, onResume and onClick sets it
     * to GONE.
     */
    private CompoundButton homeWatch, homeStrap, homeCalendar;
    /**
     * Back stack entry names, one per tab. onClick looks for these names to tell whether the page
     * a tab opens is already stacked. The connect tab reuses the watch tag, and the settings and
     * home tags are not passed to addToBackStack anywhere in this class.
     */
    private static final String BACK_STACK_TAG_PUSHED_BY_WATCH_ICON = "PUSHED_BY_WATCH_ICON";
    private static final String BACK_STACK_TAG_PUSHED_BY_SETTINGS_ICON = "PUSHED_BY_SETTINGS_ICON";
    private static final String BACK_STACK_TAG_PUSHED_BY_CALENDAR_ICON = "PUSHED_BY_CALENDAR_ICON";
    private static final String BACK_STACK_TAG_PUSHED_BY_HOME_ICON = "PUSHED_BY_HOME_ICON";
    private static final String BACK_STACK_TAG_PUSHED_BY_EXTRAS_ICON = "PUSHED_BY_EXTRAS_ICON";
    private static final String BACK_STACK_TAG_PUSHED_BY_BRAND_ICON = "PUSHED_BY_BRAND_ICON";
    /**
     * Last non-null activity seen by getLatchedActivity, kept so callers still get an activity
     * when getActivity() returns null.
     */
    private FragmentActivity latchedActivity;
    /**
     * Brand id of the first device in the priority-sorted list, set in onCreateView; stays 0 when
     * the list is empty. The brand tap uses it to pick the web page.
     */
    private int finalBrand;
    /**
     * Receives server sync progress, builds a status string and hands all view work to handler, so
     * the views are only touched on the handler's thread. It is registered only between onResume
     * and onPause.
     */
    private ServerSyncManager.ServerSyncListener syncListener = new ServerSyncManager.ServerSyncListener() {
        // True once onError has fired since the last onStart; onFinished uses it so that a failed
        // transfer keeps its "failed" message instead of reporting completion.
        private boolean wasError;

        @Override
        public void onStart(boolean isDownload) {
            // Resetting wasError here starts a new transfer with a clean error state.
            serverSyncStatusString = "Started " + (isDownload ? "download" : "upload");
            wasError = false;
            handler.post(updateServerSyncStatusRunnable);
        }

        @Override
        public void onError(boolean isDownload) {
            serverSyncStatusString = (isDownload ? "Download" : "Upload") + " failed";
            wasError = true;
            handler.post(updateServerSyncStatusRunnable);
        }

        @Override
        public void onUploadProgress(int progress) {
            serverSyncStatusString = "Upload progress " + progress + "%";
            handler.post(updateServerSyncStatusRunnable);
        }

        @Override
        public void onDownloadProgress(int progress) {
            // Posts updateAllRunnable, not the status runnable, so each download progress step
            // also reruns the firmware check.
            serverSyncStatusString = "Download progress " + progress + " / ?";
            handler.post(updateAllRunnable);
        }

        @Override
        public void onFinished(boolean isDownload) {
            // Example: onStart(true), onError(true), onFinished(true) leaves "Download failed" and
            // posts nothing; without the error, a finished download posts both the status update
            // and updateAll.
            if (!wasError) {
                serverSyncStatusString = (isDownload ? "Download" : "Upload") + " complete";
                handler.post(updateServerSyncStatusRunnable);
                if (isDownload) {
                    handler.post(updateAllRunnable);
                }
            }
        }
    };
    /**
     * Wraps updateAll so that listener and band callbacks can post it to handler.
     */
    private final Runnable updateAllRunnable = new Runnable() {
        public void run() {
            updateAll();
        }
    };
    /**
     * Wraps updateServerSyncStatus so that sync callbacks can post it to handler.
     */
    private final Runnable updateServerSyncStatusRunnable = new Runnable() {
        public void run() {
            updateServerSyncStatus();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false, so the returned view is added to the container by the
        // FragmentManager, not by inflate.
        root = inflater.inflate(R.layout.fragment_bottom_layout, container, false);
        TAG = "FragmentBottom";
        final ImageView logo = root.findViewById(R.id.id_brand_icon);
        logo.setOnClickListener(this);
        // Buttons are fetched before the selector switch below, which sets their backgrounds; the
        // static extrasButton and homeButton are reassigned here.
        extrasButton = root.findViewById(R.id.id_extras_icon);
        homeWatch = root.findViewById(R.id.id_watch_icon);
        homeStrap = root.findViewById(R.id.id_connect_icon);
        homeCalendar = root.findViewById(R.id.id_calendar_icon);
        homeButton = root.findViewById(R.id.id_home_icon);

        Log.d("FragmentBottom", "newFc");
        // Picks the initial tab selectors for the theme key. Two of the three branches also check
        // the home button, so the bar opens with home selected.
        switch ("newFc") {
            case "alpinerX":
                extrasButton.setBackgroundResource(R.drawable.selector_extrasb_default_theme);
                homeWatch.setBackgroundResource(R.drawable.selector_watchb_default_theme);
                homeCalendar.setBackgroundResource(R.drawable.selector_calendarb_default_theme);
                homeButton.setChecked(true);
                homeButton.setBackgroundResource(R.drawable.selector_homeb_default_alpiner_theme);
                break;
            case "hybrid":
                extrasButton.setBackgroundResource(R.drawable.selector_extrasb_default_theme);
                homeWatch.setBackgroundResource(R.drawable.selector_watchb_default_theme);
                homeCalendar.setBackgroundResource(R.drawable.selector_calendarb_default_theme);
                homeButton.setBackgroundResource(R.drawable.selector_homeb_hybrid_theme);
                break;
            default:
                extrasButton.setBackgroundResource(R.drawable.selector_extrasb_default_theme);
                homeWatch.setBackgroundResource(R.drawable.selector_watchb_default_theme);
                homeCalendar.setBackgroundResource(R.drawable.selector_calendarb_default_theme);
                homeButton.setChecked(true);
                homeButton.setBackgroundResource(R.drawable.selector_homeb_default_theme_selected);
                break;
        }

        // Hides the connect tab in every case; only a watch whose hardware version is 31 also
        // hides the watch tab. onResume and onClick repeat this check so the tabs follow the
        // current watch.
        Device mDevice = WatchHelper.whichWatchForMyWatch();
        if (mDevice != null) {
            // Hardware version 31 hides the watch tab as well
            if (mDevice.hardwareVersion() == 31)
            {
                homeStrap.setVisibility(View.GONE);
                homeWatch.setVisibility(View.GONE);
            } else {
                homeStrap.setVisibility(View.GONE);
            }
        } else {
            homeStrap.setVisibility(View.GONE);
        }

        // The text labels take taps too; onClick treats each label's id the same as its icon's id.
        root.findViewById(R.id.id_extras_icon_text).setOnClickListener(this);
        root.findViewById(R.id.id_brand_icon_text).setOnClickListener(this);
        root.findViewById(R.id.id_home_icon_text).setOnClickListener(this);
        root.findViewById(R.id.id_calendar_icon_text).setOnClickListener(this);
        root.findViewById(R.id.id_connect_icon_text).setOnClickListener(this);
        // onClick handles the watch and calendar tabs by their icons' ids, so the icons take the taps.
        homeWatch.setOnClickListener(this);
        homeCalendar.setOnClickListener(this);

        redDot = root.findViewById(R.id.id_red_dot);

        // The sync status view is kept here and hidden by updateServerSyncStatus whenever that
        // runs.
        serverSyncStatus = root.findViewById(R.id.id_server_sync_status);
        // Handler() binds to the Looper of the thread running onCreateView, which is where the
        // posted runnables will run. It must exist before onResume registers the listeners that
        // post to it.
        handler = new Handler();

        // The brand logo comes from the highest-priority device, or from the theme when there is none
        Log.d("getBrandID", AppPreferences.getTheme());
        // Sorted by priority, so index 0 is the device whose brand decides the logo.
        Device[] allDevices = Database.database().deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);
        if (allDevices.length > 0) {
            // Compares every device's serial with the first one's, so the first device always
            // matches. If another entry shares that serial, it runs later and its brand wins; e.g.
            // [A brand 2, B, A' brand 3 with A's serial] leaves finalBrand = 3.
            for (Device device2 : allDevices) {
                if(allDevices[0].serialNumber().equals(device2.serialNumber())) {
                    Log.e("do","GETBRANDID_BOTTOM: "+device2.brandId());
                    // Second argument is the brand id and third is 0; the same helper supplies the
                    // fallback logos below.
                    final Drawable newLogo = WatchModelHelper.brandLogoForBrandAndModelNew_bottom(getContext(), device2.brandId(),0);
                    final int getBrand = device2.brandId();
                    finalBrand = getBrand;
                    logo.setBackground(newLogo);
                }
            }
        } else {
            // With no devices, the logo comes from a fixed brand id chosen by the theme key, and
            // finalBrand keeps its default 0.
            switch ("newFc") {
                case "hybrid":
                    logo.setBackground(WatchModelHelper.brandLogoForBrandAndModelNew_bottom(getContext(), 0,0));
                    break;
                case "alpinerX":
                    logo.setBackground(WatchModelHelper.brandLogoForBrandAndModelNew_bottom(getContext(), 1,0));
                    break;
                case "newFc":
                    logo.setBackground(WatchModelHelper.brandLogoForBrandAndModelNew_bottom(getContext(), 0,0));
                    break;
                default:
                    logo.setBackground(WatchModelHelper.brandLogoForBrandAndModelNew_bottom(getContext(), 6,0));
                    break;
            }
        }
        return root;
    }

    /**
     * Returns getActivity() when it is non-null and caches it; otherwise returns the cached
     * activity, which is still null if no activity was ever attached.
     */
    public FragmentActivity getLatchedActivity() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            latchedActivity = activity;
        }
        return latchedActivity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both listeners are added on resume and removed in onPause, so callbacks arrive only
        // while the fragment is in the foreground.
        BandEventDispatcher.addBandEventListener(this);
        ServerSyncManager.getInstance().addListener(syncListener);
        // Refreshes the firmware check and hides the sync status at once, without waiting for a
        // first event.
        updateAll();
        Device mDevice = WatchHelper.whichWatchForMyWatch();
        if (mDevice != null) {
            if (mDevice.hardwareVersion() == 31)
            {
                homeStrap.setVisibility(View.GONE);
                homeWatch.setVisibility(View.GONE);
            } else {
                homeStrap.setVisibility(View.GONE);
            }
        } else {
            homeStrap.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the registrations in onResume; runnables posted before this call may still run
        // afterwards.
        BandEventDispatcher.removeBandEventListener(this);
        ServerSyncManager.getInstance().removeListener(syncListener);
    }

    /**
     * Sets only the home button's checked state; its background is left as it is.
     */
    void setHomeButtonChecked(boolean b) {
        homeButton.setChecked(b);
    }

    void forceExtrasButtonToUnchecked() {
        extrasButton.setChecked(false);
    }

    /**
     * Unchecks the connect tab (homeStrap), despite the method name.
     */
    void forceNewMenuButtonToUnchecked() {
        homeStrap.setChecked(false);
    }

    /**
     * Asks FirmwareUpdate about the current watch, then refreshes the sync status view. Called on
     * resume, on every tap, on some band events and after downloads.
     */
    private void updateAll() {
        FirmwareUpdate.doesDeviceNeedUpdate(WatchHelper.whichWatchForMyWatch());
        updateServerSyncStatus();
    }

    /**
     * Hides the status view; the status string built by the sync listener is not written to it
     * here.
     */
    private void updateServerSyncStatus() {
        serverSyncStatus.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        // Each tap first reruns the firmware check and the tab visibility check before dispatching
        // on the view id.
        updateAll();
        Device mDevice = WatchHelper.whichWatchForMyWatch();
        if (mDevice != null) {
            if (mDevice.hardwareVersion() == 31)
            {
                homeStrap.setVisibility(View.GONE);
                homeWatch.setVisibility(View.GONE);
            } else {
                homeStrap.setVisibility(View.GONE);
            }
        } else {
            homeStrap.setVisibility(View.GONE);
        }
        // Icons and their text labels share a branch, except the watch and calendar tabs, which
        // only match their icon ids.
        int viewId = view.getId();
        // Brand tap: resets every tab to its unselected background, then opens or closes a web
        // page for the brand.
        if (viewId == R.id.id_brand_icon || viewId == R.id.id_brand_icon_text) {
            switch ("newFc") {
                case "alpinerX":
                    homeButton.setBackgroundResource(R.drawable.selector_homeb_default_theme);
                    extrasButton.setBackgroundResource(R.drawable.selector_extrasb_default_theme);
                    homeCalendar.setBackgroundResource(R.drawable.selector_calendarb_default_theme);
                    homeWatch.setBackgroundResource(R.drawable.selector_watchb_default_theme);
                    break;
                case "hybrid":
                    homeButton.setBackgroundResource(R.drawable.selector_homeb_default_theme);
                    extrasButton.setBackgroundResource(R.drawable.selector_extrasb_default_theme);
                    homeCalendar.setBackgroundResource(R.drawable.selector_calendarb_default_theme);
                    homeWatch.setBackgroundResource(R.drawable.selector_watchb_default_theme);
                    break;
                default:
                    homeButton.setBackgroundResource(R.drawable.selector_homeb_default_theme);
                    extrasButton.setBackgroundResource(R.drawable.selector_extrasb_default_theme);
                    homeCalendar.setBackgroundResource(R.drawable.selector_calendarb_default_theme);
                    homeWatch.setBackgroundResource(R.drawable.selector_watchb_default_theme);
                    break;
            }
            try {
                // getFragmentManager is the manager that holds this fragment. The try block
                // catches IllegalStateException, which the FragmentManager throws for immediate
                // pops and plain commits after the activity's state is saved.
                final FragmentManager fragmentManager = getFragmentManager();
                // POP_BACK_STACK_INCLUSIVE pops the named entry as well. A second tap on the brand
                // icon while its page is stacked closes the page and returns without pushing a new one.
                if (fragmentManager.popBackStackImmediate(BACK_STACK_TAG_PUSHED_BY_BRAND_ICON, FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
                    return;
                }

                // The theme's web URL, replaced by the brand's page for known brands
                String url;
                // resolveAttribute fills tv from the activity theme's web_url attribute; tv.string
                // holds the string value. getLatchedActivity is used so a cached activity serves
                // if this fragment has just been detached.
                TypedValue tv = new TypedValue();
                getLatchedActivity().getTheme().resolveAttribute(R.attr.web_url, tv, true);
                url = tv.string.toString();

                // For brand ids 0 to 5, the theme value is replaced by a fixed address per brand;
                // any other id keeps the theme's value.
                if (finalBrand == 0 || finalBrand == 1 || finalBrand == 2 || finalBrand == 3 || finalBrand == 4 || finalBrand == 5){
                    if (finalBrand == 0) {
                        url = "https://brand-a.example/hsw_app";
                    } else if (finalBrand == 1) {
                        url = "http://brand-b.example/hsw_app";
                    } else if (finalBrand == 2) {
                        url = "http://static.brand-c.example/page/smartwatch.html";
                    } else if (finalBrand == 3) {
                        url = "http://m.brand-d.example";
                    } else if (finalBrand == 4) {
                        url = "http://www.brand-e.example/en/watches/hp";
                    } else if (finalBrand == 5) {
                        url = "http://www.brand-f.example";
                    } else {
                        url = "http://maker.example/horological-smartwatch";
                    }
                }

                // url is first tried as a key in AppConfig; a null result means it is used as the
                // address itself. Example: a key that maps to a configured address is replaced by
                // it, while a literal address with no entry passes through unchanged.
                String newUrl = AppConfig.getString(url);
                if (newUrl == null) {
                    Log.d("FragmentBottom", "No config url found for key " + url + ", assuming that's a bare URL instead.  Please update the config & theme accordingly.");
                } else {
                    url = newUrl;
                }

                // WebViewScreen reads its addresses from the "urls" string array; here it always
                // holds one entry.
                Bundle b = new Bundle();
                b.putStringArray("urls", new String[]{url});

                Fragment fragment = new WebViewScreen();
                fragment.setArguments(b);
                // Clears the stack down to home before adding, so the web page sits directly on
                // home under the brand tag.
                WatchHelper.popToHome(fragmentManager);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.fragment_container, fragment);
                transaction.addToBackStack(BACK_STACK_TAG_PUSHED_BY_BRAND_ICON);
                transaction.commit();

                // No tab stays checked while the brand page is open; the later
                // homeButton.setChecked(false) repeats the first call.
                setHomeButtonChecked(false);
                forceExtrasButtonToUnchecked();
                forceNewMenuButtonToUnchecked();
                homeCalendar.setChecked(false);
                homeWatch.setChecked(false);
                homeButton.setChecked(false);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else if (viewId == R.id.id_home_icon || viewId == R.id.id_home_icon_text) {
            // First tap on home when it is not checked: select home, unselect the rest and clear
            // the back stack. A tap when it is already checked goes to the else branch.
            if (!homeButton.isChecked()) {
                setHomeButtonChecked(true);
                forceExtrasButtonToUnchecked();
                forceNewMenuButtonToUnchecked();
                homeCalendar.setChecked(false);
                homeWatch.setChecked(false);
                homeButton.setChecked(true);

                switch ("newFc") {
                    case "alpinerX":
                        extrasButton.setBackgroundResource(R.drawable.selector_extrasb_default_theme);
                        homeWatch.setBackgroundResource(R.drawable.selector_watchb_default_theme);
                        homeCalendar.setBackgroundResource(R.drawable.selector_calendarb_default_theme);
                        homeButton.setBackgroundResource(R.drawable.selector_homeb_default_alpiner_theme);
                        break;
                    case "hybrid":
                        extrasButton.setBackgroundResource(R.drawable.selector_extrasb_default_theme);
                        homeWatch.setBackgroundResource(R.drawable.selector_watchb_default_theme);
                        homeCalendar.setBackgroundResource(R.drawable.selector_calendarb_default_theme);
                        homeButton.setBackgroundResource(R.drawable.selector_homeb_hybrid_theme);
                        break;
                    default:
                        extrasButton.setBackgroundResource(R.drawable.selector_extrasb_default_theme);
                        homeWatch.setBackgroundResource(R.drawable.selector_watchb_default_theme);
                        homeCalendar.setBackgroundResource(R.drawable.selector_calendarb_default_theme);
                        homeButton.setBackgroundResource(R.drawable.selector_homeb_default_theme_selected);
                        break;
                }

                try {
                    // popBackStack() is asynchronous and only queues the pop, so the entry count
                    // stays the same during the loop. With 3 entries, three pops are queued and
                    // the stack ends empty.
                    for (int i = 0; i < getFragmentStackSize(); i++) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Checks the fragment currently shown in the container. A StackedFragment is
                    // popped one level; anything else clears the whole stack with the same
                    // queued-pop loop as above.
                    boolean flag = (getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof StackedFragment);
                    if (flag) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    } else {
                        Log.d("FragmentBottom", "getFragmentStackSize(): " + getFragmentStackSize());
                        for (int i = 0; i < getFragmentStackSize(); i++) {
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    }
                    Log.d(TAG, "homeButton is already pressed");
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        } else if (viewId == R.id.id_extras_icon || viewId == R.id.id_extras_icon_text) {
            // Extras tap: only extras is checked, and it gets its selected selector below.
            setHomeButtonChecked(false);
            homeButton.setChecked(false);
            extrasButton.setChecked(true);
            homeWatch.setChecked(false);
            homeCalendar.setChecked(false);
            forceNewMenuButtonToUnchecked();

            switch ("newFc") {
                case "alpinerX":
                    extrasButton.setBackgroundResource(R.drawable.selector_extrasb_default_alpiner_theme_selected);
                    homeButton.setBackgroundResource(R.drawable.selector_homeb_default_theme);
                    homeCalendar.setBackgroundResource(R.drawable.selector_calendarb_default_theme);
                    homeWatch.setBackgroundResource(R.drawable.selector_watchb_default_theme);
                    break;
                case "hybrid":
                    extrasButton.setBackgroundResource(R.drawable.selector_extrasb_default_theme_selected);
                    homeButton.setBackgroundResource(R.drawable.selector_homeb_default_theme);
                    homeCalendar.setBackgroundResource(R.drawable.selector_calendarb_default_theme);
                    homeWatch.setBackgroundResource(R.drawable.selector_watchb_default_theme);
                    break;
                default:
                    extrasButton.setBackgroundResource(R.drawable.selector_extrasb_default_theme_selected);
                    homeButton.setBackgroundResource(R.drawable.selector_homeb_default_theme);
                    homeCalendar.setBackgroundResource(R.drawable.selector_calendarb_default_theme);
                    homeWatch.setBackgroundResource(R.drawable.selector_watchb_default_theme);
                    break;
            }

            try {
                final FragmentManager fragmentManager = getFragmentManager();
                // Flags 0 pops the entries above the named one but keeps it. Example: stack
                // [EXTRAS, WATCH] pops WATCH, returns true and leaves the extras page showing. If
                // nothing is popped, the result is false.
                if (fragmentManager.popBackStackImmediate(BACK_STACK_TAG_PUSHED_BY_EXTRAS_ICON, 0)) {
                    return;
                }
                // Covers the case the immediate pop cannot: the extras entry is already on top, so
                // nothing was popped and false came back. Returning here keeps the page instead of
                // pushing a duplicate.
                int count = fragmentManager.getBackStackEntryCount();
                if (count > 0 && BACK_STACK_TAG_PUSHED_BY_EXTRAS_ICON.equals(fragmentManager.getBackStackEntryAt(count - 1).getName())) {
                    return;
                }

                Fragment fragment;
                Device watch;
                Device[] devicesNew;
                // Chooses the extras page per theme key: a MainMenuFragment for the first priority
                // device (the alpinerX branch also needs hardware version 34) or, by default, a
                // ScreenSettingsFragment.
                switch ("newFc") {
                    case "alpinerX":
                        watch = WatchHelper.whichWatchForMyWatch();
                        devicesNew = Database.database().deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);
                        if (devicesNew.length > 0) {
                            for (Device device : devicesNew) {
                                // The page opens only when the first priority device reports
                                // hardware version 34; otherwise nothing is pushed.
                                if (devicesNew[0].serialNumber().equals(device.serialNumber()) && device.hardwareVersion() == 34) {
                                    fragment = new MainMenuFragment();
                                    Bundle b = new Bundle();
                                    // The serial passed in comes from whichWatchForMyWatch, not
                                    // from the device list entry being matched.
                                    b.putString("serial", watch.serialNumber());
                                    fragment.setArguments(b);

                                    WatchHelper.popToHome(fragmentManager);
                                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                                    transaction.add(R.id.fragment_container, fragment);
                                    transaction.addToBackStack(BACK_STACK_TAG_PUSHED_BY_EXTRAS_ICON);
                                    // commitAllowingStateLoss does not throw after state is saved;
                                    // in that case the transaction may be lost if the activity is
                                    // restored.
                                    transaction.commitAllowingStateLoss();
                                }
                            }
                        }
                        break;
                    case "newFc":
                        watch = WatchHelper.whichWatchForMyWatch();
                        devicesNew = Database.database().deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);
                        if (devicesNew.length > 0) {
                            for (Device device : devicesNew) {
                                if(devicesNew[0].serialNumber().equals(device.serialNumber())) {
                                    fragment = new MainMenuFragment();
                                    Bundle b = new Bundle();
                                    b.putString("serial", watch.serialNumber());
                                    fragment.setArguments(b);

                                    WatchHelper.popToHome(fragmentManager);
                                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                                    transaction.add(R.id.fragment_container, fragment);
                                    transaction.addToBackStack(BACK_STACK_TAG_PUSHED_BY_EXTRAS_ICON);
                                    transaction.commitAllowingStateLoss();
                                }
                            }
                        }
                        break;
                    default:
                        // No device lookup on this branch; the settings page opens without
                        // arguments.
                        fragment = new ScreenSettingsFragment();
                        WatchHelper.popToHome(fragmentManager);
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.add(R.id.fragment_container, fragment);
                        transaction.addToBackStack(BACK_STACK_TAG_PUSHED_BY_EXTRAS_ICON);
                        transaction.commitAllowingStateLoss();
                        break;
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else if (viewId == R.id.id_watch_icon) {
            // Watch tap: only the watch tab is checked and given its selected selector.
            setHomeButtonChecked(false);
            forceExtrasButtonToUnchecked();
            forceNewMenuButtonToUnchecked();
            homeButton.setChecked(false);
            homeWatch.setChecked(true);
            homeCalendar.setChecked(false);

            switch ("newFc") {
                case "alpinerX":
                    homeWatch.setBackgroundResource(R.drawable.selector_watchb_default_alpiner_theme_selected);
                    homeButton.setBackgroundResource(R.drawable.selector_homeb_default_theme);
                    homeCalendar.setBackgroundResource(R.drawable.selector_calendarb_default_theme);
                    extrasButton.setBackgroundResource(R.drawable.selector_extrasb_default_theme);
                    break;
                case "hybrid":
                    homeWatch.setBackgroundResource(R.drawable.selector_watchb_default_theme_selected);
                    homeButton.setBackgroundResource(R.drawable.selector_homeb_default_theme);
                    homeCalendar.setBackgroundResource(R.drawable.selector_calendarb_default_theme);
                    extrasButton.setBackgroundResource(R.drawable.selector_extrasb_default_theme);
                    break;
                default:
                    homeWatch.setBackgroundResource(R.drawable.selector_watchb_default_theme_selected);
                    homeButton.setBackgroundResource(R.drawable.selector_homeb_default_theme);
                    homeCalendar.setBackgroundResource(R.drawable.selector_calendarb_default_theme);
                    extrasButton.setBackgroundResource(R.drawable.selector_extrasb_default_theme);
                    break;
            }

            final FragmentManager fragmentManager = getFragmentManager();
            // Same repeat-tap handling as extras, with the watch tag, which the connect tab
            // shares. A watch page on the stack is returned to, not pushed again.
            if (fragmentManager.popBackStackImmediate(BACK_STACK_TAG_PUSHED_BY_WATCH_ICON, 0)) {
                return;
            }
            int count = fragmentManager.getBackStackEntryCount();
            if (count > 0 && BACK_STACK_TAG_PUSHED_BY_WATCH_ICON.equals(fragmentManager.getBackStackEntryAt(count - 1).getName())) {
                return;
            }

            // With no current watch, the else branch shows the message dialog instead of opening a
            // page.
            Device watch = WatchHelper.whichWatchForMyWatch();
            if (watch != null) {
                Fragment fragment;
                Device[] devices;
                switch ("newFc"){
                    case "alpinerX":
                        devices = Database.database().deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);
                        if (devices.length > 0) {
                            for (Device device : devices){
                                if(devices[0].serialNumber().equals(device.serialNumber())) {
                                    // For the alpinerX key, the first priority device must report
                                    // hardware version 34, or the message dialog appears. The
                                    // hybrid branch below does the same with version 33.
                                    if (device.hardwareVersion() == 34)
                                    {
                                        switch ("newFc") {
                                            case "alpinerX":
                                                fragment = new MyWatchFragment();
                                                Bundle b = new Bundle();
                                                b.putString("serial", watch.serialNumber());
                                                fragment.setArguments(b);
                                                break;
                                            default:
                                                fragment = new BandDetailsFragment();
                                                Bundle b2 = new Bundle();
                                                b2.putString("serial", watch.serialNumber());
                                                fragment.setArguments(b2);
                                                break;
                                        }
                                        WatchHelper.popToHome(fragmentManager);
                                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                                        transaction.add(R.id.fragment_container, fragment);
                                        transaction.addToBackStack(BACK_STACK_TAG_PUSHED_BY_WATCH_ICON);
                                        transaction.commit();
                                    } else {
                                        // setCancelable(false) means back and outside taps do not
                                        // close the dialog; only the OK button, which cancels it,
                                        // does.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setMessage(R.string.dialog_message);
                                        builder.setCancelable(false);
                                        builder.setPositiveButton(R.string.ok,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                });
                                        AlertDialog alert11 = builder.create();
                                        alert11.show();
                                    }
                                }
                            }
                        }
                        break;
                    case "hybrid":
                        devices = Database.database().deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);
                        if (devices.length > 0) {
                            for (Device device : devices){
                                if(devices[0].serialNumber().equals(device.serialNumber())) {
                                    // Same flow as the branch above, with hardware version 33 as
                                    // the required value.
                                    if (device.hardwareVersion() == 33)
                                    {
                                        switch ("newFc") {
                                            case "alpinerX":
                                                fragment = new MyWatchFragment();
                                                Bundle b = new Bundle();
                                                b.putString("serial", watch.serialNumber());
                                                fragment.setArguments(b);
                                                break;
                                            default:
                                                fragment = new BandDetailsFragment();
                                                Bundle b2 = new Bundle();
                                                b2.putString("serial", watch.serialNumber());
                                                fragment.setArguments(b2);
                                                break;
                                        }
                                        WatchHelper.popToHome(fragmentManager);
                                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                                        transaction.add(R.id.fragment_container, fragment);
                                        transaction.addToBackStack(BACK_STACK_TAG_PUSHED_BY_WATCH_ICON);
                                        transaction.commit();
                                    } else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setMessage(R.string.dialog_message);
                                        builder.setCancelable(false);
                                        builder.setPositiveButton(R.string.ok,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                });
                                        AlertDialog alert11 = builder.create();
                                        alert11.show();
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        // Chooses MyWatchFragment or BandDetailsFragment for the current watch's
                        // serial, then pushes it on home under the watch tag.
                        switch ("newFc") {
                            case "alpinerX":
                                fragment = new MyWatchFragment();
                                Bundle b = new Bundle();
                                b.putString("serial", watch.serialNumber());
                                fragment.setArguments(b);
                                break;
                            default:
                                fragment = new BandDetailsFragment();
                                Bundle b2 = new Bundle();
                                b2.putString("serial", watch.serialNumber());
                                fragment.setArguments(b2);
                                break;
                        }
                        WatchHelper.popToHome(fragmentManager);
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.add(R.id.fragment_container, fragment);
                        transaction.addToBackStack(BACK_STACK_TAG_PUSHED_BY_WATCH_ICON);
                        transaction.commit();
                        break;
                }
            } else {
                // Reached when whichWatchForMyWatch returned null; no page is pushed.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.dialog_message);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert11 = builder.create();
                alert11.show();
            }
        } else if (viewId == R.id.id_connect_icon || viewId == R.id.id_connect_icon_text) {
            // Connect tap: checks homeStrap and unchecks the rest. Backgrounds are reset only when
            // the literal equals "alpinerX".
            setHomeButtonChecked(false);
            forceExtrasButtonToUnchecked();
            homeButton.setChecked(false);
            homeWatch.setChecked(false);
            homeStrap.setChecked(true);
            homeCalendar.setChecked(false);

            if ("newFc".equals("alpinerX")) {
                homeButton.setBackgroundResource(R.drawable.selector_homeb_default_theme);
                extrasButton.setBackgroundResource(R.drawable.selector_extrasb_default_theme);
                homeCalendar.setBackgroundResource(R.drawable.selector_calendarb_default_theme);
                homeWatch.setBackgroundResource(R.drawable.selector_watchb_default_theme);
            }

            final FragmentManager fragmentManager = getFragmentManager();
            // Uses the watch tag, so the connect and watch tabs share one stacked page: a
            // BandDetailsFragment pushed here is found again by a watch tap and the other way
            // round.
            if (fragmentManager.popBackStackImmediate(BACK_STACK_TAG_PUSHED_BY_WATCH_ICON, 0)) {
                return;
            }
            int count = fragmentManager.getBackStackEntryCount();
            if (count > 0 && BACK_STACK_TAG_PUSHED_BY_WATCH_ICON.equals(fragmentManager.getBackStackEntryAt(count - 1).getName())) {
                return;
            }

            Device watch = WatchHelper.whichWatchForMyWatch();
            if (watch != null) {
                // Opens BandDetailsFragment for the current watch's serial; a null watch shows the
                // message dialog instead.
                Fragment fragment = new BandDetailsFragment();
                Bundle b = new Bundle();
                b.putString("serial", watch.serialNumber());
                fragment.setArguments(b);
                WatchHelper.popToHome(fragmentManager);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.fragment_container, fragment);
                transaction.addToBackStack(BACK_STACK_TAG_PUSHED_BY_WATCH_ICON);
                transaction.commit();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.dialog_message);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert11 = builder.create();
                alert11.show();
            }
        } else if (viewId == R.id.id_calendar_icon) {

            // Calendar tap: only the calendar tab is checked and given its selected selector.
            setHomeButtonChecked(false);
            forceExtrasButtonToUnchecked();
            forceNewMenuButtonToUnchecked();
            homeButton.setChecked(false);
            extrasButton.setChecked(false);
            homeWatch.setChecked(false);
            homeCalendar.setChecked(true);

            switch ("newFc") {
                case "alpinerX":
                    homeButton.setBackgroundResource(R.drawable.selector_homeb_default_theme);
                    extrasButton.setBackgroundResource(R.drawable.selector_extrasb_default_theme);
                    homeCalendar.setBackgroundResource(R.drawable.selector_calendarb_default_alpiner_theme_selected);
                    homeWatch.setBackgroundResource(R.drawable.selector_watchb_default_theme);
                    break;
                case "hybrid":
                    homeButton.setBackgroundResource(R.drawable.selector_homeb_default_theme);
                    extrasButton.setBackgroundResource(R.drawable.selector_extrasb_default_theme);
                    homeCalendar.setBackgroundResource(R.drawable.selector_calendarb_default_theme_selected);
                    homeWatch.setBackgroundResource(R.drawable.selector_watchb_default_theme);
                    break;
                default:
                    homeButton.setBackgroundResource(R.drawable.selector_homeb_default_theme);
                    extrasButton.setBackgroundResource(R.drawable.selector_extrasb_default_theme);
                    homeCalendar.setBackgroundResource(R.drawable.selector_calendarb_default_theme_selected);
                    homeWatch.setBackgroundResource(R.drawable.selector_watchb_default_theme);
                    break;
            }

            final FragmentManager fragmentManager = getFragmentManager();
            // Same repeat-tap handling as extras, with the calendar's own tag.
            if (fragmentManager.popBackStackImmediate(BACK_STACK_TAG_PUSHED_BY_CALENDAR_ICON, 0)) {
                return;
            }
            int count = fragmentManager.getBackStackEntryCount();
            if (count > 0 && BACK_STACK_TAG_PUSHED_BY_CALENDAR_ICON.equals(fragmentManager.getBackStackEntryAt(count - 1).getName())) {
                return;
            }
            // WorkoutCalendarFragment needs no arguments and does not depend on a watch being
            // present.
            Fragment fragment = new WorkoutCalendarFragment();
            WatchHelper.popToHome(fragmentManager);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragment_container, fragment);
            transaction.addToBackStack(BACK_STACK_TAG_PUSHED_BY_CALENDAR_ICON);
            transaction.commit();
        }
    }

    @Override
    public void bandEvent(BandEvent bandEvent) {
        Log.i("EVENTXX", String.valueOf(bandEvent.event));
        switch (bandEvent.event) {
            case CONNECTED:
            case SYNC_USER_CONFIG_SENT:
            case DISCONNECTED:
                handler.post(updateAllRunnable);
                break;
            default:
                break;
        }
    }

    /**
     * Entry count of this fragment's manager; the home branch reads it again on each loop test.
     */
    private int getFragmentStackSize() {
        return getFragmentManager().getBackStackEntryCount();
    }

}
