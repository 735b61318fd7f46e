/*
 * Builds the swipeable home screen: it decides how many real pages to show from the first watch in
 * the band database and the build flavor, repeats them PAGE_VIRTUAL_COUNT times in a ViewPager so
 * swiping seems endless, and keeps a row of indicator dots and the screen title in step with the
 * current page. onCreateView must set pagecount before the adapter is attached, because getCount,
 * getActualPosition and the dot array all depend on it. HomePagerAdapter.getItem repeats the watch
 * and flavor checks to pick the fragment for each real page index, and the scroll listener repeats
 * them again to choose titles. When no activation time is stored in the default shared
 * preferences, onCreateView also starts WatchActivationTask, which posts the first watch's details
 * to an activation service on a background thread and records the time when the reply is 204.
 */
package com.valvator.applications.chronometer;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valvator.applications.chronometer.fragments.AltitudeFragment;
import com.valvator.applications.chronometer.fragments.BarometerFragment;
import com.valvator.applications.chronometer.history.TemperatureChartFragment;
import com.valvator.applications.chronometer.fragments.UvFragment;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class HomePagerFragment extends TipScreen implements FragmentManager.OnBackStackChangedListener{

    // Number of times the real pages are repeated to make the pager appear endless.
    public static final int PAGE_VIRTUAL_COUNT = 10;
    private ViewPager viewPager;

    /**
     * Scratch reference to the most recently created indicator dot; the dots themselves are kept
     * in imageViews.
     */
    private ImageView imageView;

    /**
     * One indicator dot per real page, indexed by getActualPosition of a pager position.
     */
    private ImageView[] imageViews;

    /**
     * Container the dots are added to, in page order.
     */
    private ViewGroup viewPoints;

    private View root;

    /**
     * Band looked up by WatchActivationTask on its background thread; only that task writes or
     * reads it.
     */
    private com.telnonex.band.Band device;

    /**
     * Number of real pages, from 4 to 8, chosen in onCreateView. getCount, getActualPosition and
     * the dot array all depend on it, so it must be set before the adapter is attached and must
     * not be zero, or the modulo in getActualPosition throws.
     */
    private int pagecount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Unregisters this fragment so the manager stops calling onBackStackChanged after
        // destruction.
        getFragmentManager().removeOnBackStackChangedListener(this);
    }

    @Override
    public void onBackStackChanged(){
        FragmentManager fragmentManager = getFragmentManager();
        // getFragmentManager returns null once the fragment is detached, so the callback does
        // nothing then.
        if (fragmentManager != null){
            // The back button is shown only while at least one entry is on the back stack.
            setBackButtonVisible(fragmentManager.getBackStackEntryCount() > 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("ScreenHome", "onCreateView");

        root = inflater.inflate(R.layout.activity_fragment_home_pager, container, false);

        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A stored 0, which is also the default when the key is absent, means activation has not
        // yet succeeded, so the task is started again on every view creation until a 204 reply
        // stores a time.
        long watchActivation = prefs.getLong("watchActivation", 0);
        if(watchActivation == 0){
            // The preferences are passed in so the background task can read the access token and
            // store the activation time.
            new WatchActivationTask().execute(prefs);
        }



        // Watches ordered by priority; the first entry is treated as the connected watch
        // throughout this class.
        com.telnonex.band.Device watches[] = com.telnonex.band.Database.database().deviceListSortedBy(com.telnonex.band.DataFormat.SortOrder.PRIORITY,true);
        // Default of the four common pages when no rule below matches.
        pagecount = 4;
        if(watches.length > 0) {
            for (com.telnonex.band.Device watch : watches) {

                // True for the first watch and for any later entry with the same serial number, so
                // only that watch can trigger the hardware-version rules.
                boolean connected = watches[0].serialNumber().equals(watch.serialNumber());
                Log.e("do","DETAIL_WATCH: " + (watch.hardwareVersion()) + " " + connected);

                // The braceless if below is this statement's body: brands 0, 1 and 3 with hardware
                // version 30 or 18 get a fifth page. For example, a first watch of brand 1 with
                // version 18 gives pagecount 5.
                if     ((  (watch.brandId() == 0 )  &&  connected) ||
                        (  (watch.brandId() == 1 )  &&  connected) ||
                        (  (watch.brandId() == 3 )  &&  connected))


                    if ((watch.hardwareVersion() == 30) || (watch.hardwareVersion() == 18)) {
                        pagecount = 5;
                    }


                // && binds tighter than ||, so the hybrid flavor on its own sets 6 pages for any
                // watch, while outside that flavor a connected version 33 watch is needed; the
                // alpinerX flavor never gets 6 here.
                if ( (watch.hardwareVersion() == 33) && connected || BuildConfig.FLAVOR.equals("hybrid")){
                    if(!BuildConfig.FLAVOR.equals("alpinerX")) {
                        pagecount = 6;
                    }

                }


                // Checked after the 6-page rule, so it wins: a connected version 34 watch, or the
                // alpinerX flavor on its own, gives 8 pages unless the flavor is hybrid. Watches
                // that do not share the first watch's serial can only change the count through the
                // flavor terms, which yield the same value on every pass.
                if ((watch.hardwareVersion() == 34 && connected) || BuildConfig.FLAVOR.equals("alpinerX")) {
                    if(!BuildConfig.FLAVOR.equals("hybrid")) {
                        pagecount = 8;
                    }

                }
            }
        }else{
            // With no watches stored, only the flavor decides: hybrid gives 6, alpinerX gives 8,
            // and any other build keeps the default of 4.
            if (BuildConfig.FLAVOR.equals("hybrid"))pagecount = 6;
            if (BuildConfig.FLAVOR.equals("alpinerX"))pagecount = 8;
        }
        // Sized after pagecount is final, so there is exactly one dot per real page.
        imageViews = new ImageView[pagecount];

        viewPoints = (ViewGroup) root.findViewById(R.id.viewPoints);
        viewPager = (ViewPager) root.findViewById(R.id.view_pager);

        for (int i = 0; i < pagecount; i++) {
            //imageView來裝載imageViews陣列裡的底點圖片
            imageView = new ImageView(getContext());
            // Size and padding are in raw pixels, not density-independent units.
            imageView.setLayoutParams(new ViewGroup.LayoutParams(40, 40));
            imageView.setPadding(20, 0, 20, 0);


            imageViews[i] = imageView;
            if (i == 0) {//給一開始的第一頁附上那個實心圓
                imageViews[i].setBackgroundResource(R.drawable.point_select);
            } else {//給其他頁先附上圓圈的圖片
                imageViews[i].setBackgroundResource(R.drawable.point_nor);
            }


            // Dots are appended in index order, so dot i matches real page i.
            viewPoints.addView(imageViews[i]);
        }


        // setOnPageChangeListener replaces any earlier listener instead of adding one.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener () {
            @Override
            public void onPageSelected(int position) {
                // Each pass marks the selected dot and resets dot i if it is a different dot, so
                // afterwards exactly one dot is selected. For example, with 6 real pages, virtual
                // position 31 selects dot 1.
                for (int i = 0; i < imageViews.length; i++) {
                    imageViews[getActualPosition(position)].setBackgroundResource(R.drawable.point_select);
                    if (getActualPosition(position) != i) {
                        imageViews[i].setBackgroundResource(R.drawable.point_nor);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // Logs the page index, offset fraction and pixel offset on every scroll frame.
                Log.i("arg0", String.valueOf(arg0));
                Log.i("arg1", String.valueOf(arg1));
                Log.i("arg2", String.valueOf(arg2));

                // arg0 is the first page currently displayed, so the title follows the drag
                // instead of waiting for onPageSelected. These generic titles are set first and
                // may be overwritten by the watch or flavor titles below; position 4, for example,
                // becomes history for version 33 and altitude for version 34.
                if(getActualPosition(arg0) == 0) setTitle(getText(R.string.comfirm_device));
                if(getActualPosition(arg0) == 1) setTitle(getText(R.string.title_activity));
                if(getActualPosition(arg0) == 2) setTitle(getString(R.string.title_sleep));
                if(getActualPosition(arg0) == 3) setTitle(getString(R.string.title_heart_beat));
                if(getActualPosition(arg0) == 4) setTitle(getString(R.string.setting_button));

                // The watch list is queried again on every scroll callback, so titles follow the
                // database's current first watch rather than the list used to size the pager.
                com.telnonex.band.Device watches[] = com.telnonex.band.Database.database().deviceListSortedBy(com.telnonex.band.DataFormat.SortOrder.PRIORITY, true);

                if(watches.length > 0) {

                    for (com.telnonex.band.Device watch : watches) {

                        // Same connected test as in onCreateView: only the first watch, or an
                        // entry sharing its serial, counts.
                        boolean connected = watches[0].serialNumber().equals(watch.serialNumber());

                        // Mirrors the 6-page rule: pages 4 and 5 get the history and settings
                        // titles. For a version 30 or 18 watch neither branch matches, so page 4
                        // keeps the generic settings title set above.
                        if ( (watch.hardwareVersion() == 33 && connected || BuildConfig.FLAVOR.equals("hybrid")) && !BuildConfig.FLAVOR.equals("alpinerX")){
                            if(getActualPosition(arg0) == 0) {
                                // getDisplayLanguage names the default locale's language in that
                                // same locale, so the Korean name matches only when the default
                                // locale is Korean, which then gets a different first-page title.
                                String language = Locale.getDefault().getDisplayLanguage();
                                if (language.equals("한국어") ){
                                    setTitle(getText(R.string.button01w));
                                }else {
                                    setTitle(getText(R.string.comfirm_device));
                                }
                            }
                            if(getActualPosition(arg0) == 1) setTitle(getText(R.string.title_activity));
                            if(getActualPosition(arg0) == 2) setTitle(getString(R.string.title_sleep));
                            if(getActualPosition(arg0) == 3) setTitle(getString(R.string.title_heart_beat));
                            if(getActualPosition(arg0) == 4) setTitle(getString(R.string.history));
                            if(getActualPosition(arg0) == 5) setTitle(getString(R.string.setting_button));
                        }

                        else if ((watch.hardwareVersion() == 34 && connected || BuildConfig.FLAVOR.equals("alpinerX")) && !BuildConfig.FLAVOR.equals("hybrid")){
                            if(getActualPosition(arg0) == 0) setTitle(getText(R.string.comfirm_device));
                            if(getActualPosition(arg0) == 1) setTitle(getText(R.string.title_activity));
                            if(getActualPosition(arg0) == 2) setTitle(getString(R.string.title_sleep));
                            if(getActualPosition(arg0) == 3) setTitle(getString(R.string.title_heart_beat));
                            if(getActualPosition(arg0) == 4) setTitle(getString(R.string.altitude));
                            if(getActualPosition(arg0) == 5) setTitle(getString(R.string.temperature));
                            if(getActualPosition(arg0) == 6) setTitle(getString(R.string.pressure));
                            if(getActualPosition(arg0) == 7) setTitle(getString(R.string.uv));
                        }




                    }

                }else {
                    // With no watches stored, the flavor alone picks the title set, matching the
                    // page counts chosen in onCreateView.
                    if (BuildConfig.FLAVOR.equals("hybrid")) {
                        if (getActualPosition(arg0) == 0) {
                            String language = Locale.getDefault().getDisplayLanguage();
                            if (language.equals("한국어")) {
                                setTitle(getText(R.string.button01w));
                            } else {
                                setTitle(getText(R.string.comfirm_device));
                            }
                        }
                        if (getActualPosition(arg0) == 1) setTitle(getText(R.string.title_activity));
                        if (getActualPosition(arg0) == 2) setTitle(getString(R.string.title_sleep));
                        if (getActualPosition(arg0) == 3)
                            setTitle(getString(R.string.title_heart_beat));
                        if (getActualPosition(arg0) == 4) setTitle(getString(R.string.history));
                        if (getActualPosition(arg0) == 5)
                            setTitle(getString(R.string.setting_button));
                    } else if (BuildConfig.FLAVOR.equals("alpinerX")) {
                        if (getActualPosition(arg0) == 0)
                            setTitle(getText(R.string.comfirm_device));
                        if(getActualPosition(arg0) == 1) setTitle(getText(R.string.title_activity));
                        if(getActualPosition(arg0) == 2) setTitle(getString(R.string.title_sleep));
                        if(getActualPosition(arg0) == 3) setTitle(getString(R.string.title_heart_beat));
                        if(getActualPosition(arg0) == 4) setTitle(getString(R.string.altitude));
                        if(getActualPosition(arg0) == 5) setTitle(getString(R.string.temperature));
                        if(getActualPosition(arg0) == 6) setTitle(getString(R.string.pressure));
                        if(getActualPosition(arg0) == 7) setTitle(getString(R.string.uv));
                    }

                }


            }


        });
        // Pages are child fragments of this fragment. FragmentPagerAdapter keys each page by its
        // virtual position, so each virtual position gets its own fragment instance from getItem.
        HomePagerAdapter adapter = new HomePagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // Starts halfway through the virtual range so the user can swipe both ways. pagecount * 10
        // / 2 is a multiple of pagecount, so the start is always real page 0: 6 pages give 60
        // virtual pages and a start of 30, and 30 % 6 = 0.
        viewPager.setCurrentItem((pagecount * PAGE_VIRTUAL_COUNT)/2);
        return root;
    }

    @Override
    public void onResume(){
        Log.d("ScreenHome", "onResume");
        super.onResume();
    }

    /**
     * Supplies page fragments: getItem maps a virtual position to a real index with
     * getActualPosition and picks the fragment for that index using the same watch and flavor
     * rules as onCreateView.
     */
    private class HomePagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

        FragmentManager fragmentManager;

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
            this.fragmentManager = fm;
        }

        @Override
        public Fragment getItem(int position) {

            // Read again on each call, because getItem runs lazily as each virtual position is
            // first reached.
            com.telnonex.band.Device watches[] = com.telnonex.band.Database.database().deviceListSortedBy(com.telnonex.band.DataFormat.SortOrder.PRIORITY, true);

            if(watches.length > 0) {

                for (com.telnonex.band.Device watch : watches) {

                    boolean connected = watches[0].serialNumber().equals(watch.serialNumber());
                    Log.e("do","DETAIL_WATCH: " + (watch.hardwareVersion()) + " " + connected + " " + watch.brandId());

                    // Watches of a brand other than 0, 1 or 3, in a build with neither flavor, are
                    // decided here. This branch returns for the first such watch reached, because
                    // its last switch has a default. Inside, the flavor terms are constants, so
                    // only a connected version 33 or 34 watch adds pages.
                    if ((watch.brandId() != 0 &&
                            watch.brandId() != 1 &&
                            watch.brandId() != 3)
                            && !BuildConfig.FLAVOR.equals("alpinerX")
                            && !BuildConfig.FLAVOR.equals("hybrid")){
                        if ((watch.hardwareVersion() == 33 && connected || BuildConfig.FLAVOR.equals("hybrid"))
                                && !BuildConfig.FLAVOR.equals("alpinerX")){
                            // Cases above pagecount - 1 are never reached, because
                            // getActualPosition keeps the index below pagecount.
                            switch (getActualPosition(position)) {
                                case 0:
                                    return HomeFragment.newInstance("ScreenHome, Instance 1");
                                case 1:
                                    return StepsFragment.newInstance("ScreenActivity, Instance 1");
                                case 2:
                                    return SleepDayFragment.newInstance("ScreenSleep, Instance 1");
                                case 3:
                                    return SmartCoachMonitorFragment.newInstance("ScreenSmartCoachMonitor, Instance 2");
                                case 4:
                                    return HistoryChartFragment.newInstance("ScreenWatchAnalytics, Instance 2");
                                case 5:
                                    return ButtonSettingsFragment2.newInstance("ScreenPushSettingV33, Instance 2");
                                default:
                                    return HomeFragment.newInstance("ScreenHome, Default");
                            }

                        }
                        // With neither flavor set in this branch, this needs a connected version
                        // 34 watch.
                        if ((watch.hardwareVersion() == 34 && connected || BuildConfig.FLAVOR.equals("alpinerX"))
                                && !BuildConfig.FLAVOR.equals("hybrid")){
                            Log.d("ScreenHome", "MyPagerAdapter 2");
                            switch (getActualPosition(position)) {
                                case 0:
                                    return HomeFragment.newInstance("ScreenHome, Instance 1");
                                case 1:
                                    return StepsFragment.newInstance("ScreenActivity, Instance 1");
                                case 2:
                                    return SleepDayFragment.newInstance("ScreenSleep, Instance 1");
                                case 3:
                                    return SmartCoachMonitorFragment.newInstance("ScreenSmartCoachMonitor, Instance 2");
                                case 4:
                                    return AltitudeFragment.newInstance();
                                case 5:
                                    return TemperatureChartFragment.newInstance();
                                case 6:
                                    return BarometerFragment.newInstance();
                                case 7:
                                    return UvFragment.newInstance();
                                default:
                                    return HomeFragment.newInstance("ScreenHome, Default");
                            }

                        }
                        // Any other hardware version of these brands gets the four common pages.
                        switch (getActualPosition(position)) {
                            case 0:
                                return HomeFragment.newInstance("ScreenHome, Instance 1");
                            case 1:
                                return StepsFragment.newInstance("ScreenActivity, Instance 1");
                            case 2:
                                return SleepDayFragment.newInstance("ScreenSleep, Instance 1");
                            case 3:
                                return SmartCoachMonitorFragment.newInstance("ScreenSmartCoachMonitor, Instance 2");
                            default:
                                return HomeFragment.newInstance("ScreenHome, Default");
                        }

                    }
                    // The rules below cover brands 0, 1 and 3, or either flavor. A watch that
                    // matches none of them lets the loop move on to the next watch.
                    if (connected && watch.hardwareVersion() == 30 &&
                            (!BuildConfig.FLAVOR.equals("alpinerX") &&
                            !BuildConfig.FLAVOR.equals("hybrid"))) {
                        switch (getActualPosition(position)) {
                            case 0:
                                return HomeFragment.newInstance("ScreenHome, Instance 1");
                            case 1:
                                return StepsFragment.newInstance("ScreenActivity, Instance 1");
                            case 2:
                                return SleepDayFragment.newInstance("ScreenSleep, Instance 1");
                            case 3:
                                return SmartCoachMonitorFragment.newInstance("ScreenSmartCoachMonitor, Instance 2");
                            case 4:
                                // Version 30 puts ButtonSetFragment at page 4, where version 18
                                // below uses ButtonSettingsFragment.
                                return ButtonSetFragment.newInstance("ScreenPushSettingV30, Instance 2");
                            default:
                                return HomeFragment.newInstance("ScreenHome, Default");
                        }

                    }
                    if (connected && watch.hardwareVersion() == 18 &&
                            (!BuildConfig.FLAVOR.equals("alpinerX") &&
                            !BuildConfig.FLAVOR.equals("hybrid"))) {
                        switch (getActualPosition(position)) {
                            case 0:
                                return HomeFragment.newInstance("ScreenHome, Instance 1");
                            case 1:
                                return StepsFragment.newInstance("ScreenActivity, Instance 1");
                            case 2:
                                return SleepDayFragment.newInstance("ScreenSleep, Instance 1");
                            case 3:
                                return SmartCoachMonitorFragment.newInstance("ScreenSmartCoachMonitor, Instance 2");
                            case 4:
                                return ButtonSettingsFragment.newInstance("ScreenPushSettingV18, Instance 2");
                            default:
                                return HomeFragment.newInstance("ScreenHome, Default");
                        }

                    }
                    // Version 31 keeps the four common pages, matching the default pagecount of 4.
                    if (connected && watch.hardwareVersion() == 31 &&
                            (!BuildConfig.FLAVOR.equals("alpinerX") &&
                            !BuildConfig.FLAVOR.equals("hybrid"))) {
                        switch (getActualPosition(position)) {
                            case 0:
                                return HomeFragment.newInstance("ScreenHome, Instance 1");
                            case 1:
                                return StepsFragment.newInstance("ScreenActivity, Instance 1");
                            case 2:
                                return SleepDayFragment.newInstance("ScreenSleep, Instance 1");
                            case 3:
                                return SmartCoachMonitorFragment.newInstance("ScreenSmartCoachMonitor, Instance 2");
                            default:
                                return HomeFragment.newInstance("ScreenHome, Default");
                        }

                    }
                    // Under the hybrid flavor this matches for any watch, because the flavor term
                    // alone satisfies it. The version 30, 18 and 31 rules above are skipped under
                    // either flavor.
                    if ((watch.hardwareVersion() == 33 && connected || BuildConfig.FLAVOR.equals("hybrid"))
                            && !BuildConfig.FLAVOR.equals("alpinerX")){
                        switch (getActualPosition(position)) {
                            case 0:
                                return HomeFragment.newInstance("ScreenHome, Instance 1");
                            case 1:
                                return StepsFragment.newInstance("ScreenActivity, Instance 1");
                            case 2:
                                return SleepDayFragment.newInstance("ScreenSleep, Instance 1");
                            case 3:
                                return SmartCoachMonitorFragment.newInstance("ScreenSmartCoachMonitor, Instance 2");
                            case 4:
                                return HistoryChartFragment.newInstance("ScreenWatchAnalytics, Instance 2");
                            case 5:
                                return ButtonSettingsFragment2.newInstance("ScreenPushSettingV33, Instance 2");
                            default:
                                return HomeFragment.newInstance("ScreenHome, Default");
                        }

                    }
                    // Likewise, under the alpinerX flavor this matches for any watch and gives the
                    // 8-page set.
                    if ((watch.hardwareVersion() == 34 && connected || BuildConfig.FLAVOR.equals("alpinerX"))
                            && !BuildConfig.FLAVOR.equals("hybrid")){
                        Log.d("ScreenHome", "MyPagerAdapter 1, position: " + getActualPosition(position));
                        switch (getActualPosition(position)) {
                            case 0:
                                return HomeFragment.newInstance("ScreenHome, Instance 1");
                            case 1:
                                return StepsFragment.newInstance("ScreenActivity, Instance 1");
                            case 2:
                                return SleepDayFragment.newInstance("ScreenSleep, Instance 1");
                            case 3:
                                return SmartCoachMonitorFragment.newInstance("ScreenSmartCoachMonitor, Instance 2");
                            case 4:
                                return AltitudeFragment.newInstance();
                            case 5:
                                return TemperatureChartFragment.newInstance();
                            case 6:
                                return BarometerFragment.newInstance();
                            case 7:
                                return UvFragment.newInstance();
                            default:
                                return HomeFragment.newInstance("ScreenHome, Default");
                        }
                    }


                }
                // Reached when no watch matched a rule, for example a brand 0 watch of version 20
                // in a build with neither flavor; it gets the four common pages.
                switch (getActualPosition(position)) {
                    case 0:
                        return HomeFragment.newInstance("ScreenHome, Instance 1");
                    case 1:
                        return StepsFragment.newInstance("ScreenActivity, Instance 1");
                    case 2:
                        return SleepDayFragment.newInstance("ScreenSleep, Instance 1");
                    case 3:
                        return SmartCoachMonitorFragment.newInstance("ScreenSmartCoachMonitor, Instance 2");
                    default:
                        return HomeFragment.newInstance("ScreenHome, Default");
                }
            }else{
                // With no watches stored, the flavor alone chooses the page set, as in
                // onCreateView.
                if (BuildConfig.FLAVOR.equals("hybrid")){
                    switch (getActualPosition(position)) {
                        case 0:
                            return HomeFragment.newInstance("ScreenHome, Instance 1");
                        case 1:
                            return StepsFragment.newInstance("ScreenActivity, Instance 1");
                        case 2:
                            return SleepDayFragment.newInstance("ScreenSleep, Instance 1");
                        case 3:
                            return SmartCoachMonitorFragment.newInstance("ScreenSmartCoachMonitor, Instance 2");
                        case 4:
                            return HistoryChartFragment.newInstance("ScreenWatchAnalytics, Instance 2");
                        case 5:
                            return ButtonSettingsFragment2.newInstance("ScreenPushSettingV33, Instance 2");
                        default:
                            return HomeFragment.newInstance("ScreenHome, Default");
                    }
                }else if (BuildConfig.FLAVOR.equals("alpinerX")){
                    Log.d("ScreenHome", "MyPagerAdapter 3");
                    switch (getActualPosition(position)) {
                        case 0:
                            return HomeFragment.newInstance("ScreenHome, Instance 1");
                        case 1:
                            return StepsFragment.newInstance("ScreenActivity, Instance 1");
                        case 2:
                            return SleepDayFragment.newInstance("ScreenSleep, Instance 1");
                        case 3:
                            return SmartCoachMonitorFragment.newInstance("ScreenSmartCoachMonitor, Instance 2");
                        case 4:
                            return AltitudeFragment.newInstance();
                        case 5:
                            return TemperatureChartFragment.newInstance();
                        case 6:
                            return BarometerFragment.newInstance();
                        case 7:
                            return UvFragment.newInstance();
                        default:
                            return HomeFragment.newInstance("ScreenHome, Default");
                    }
                }else{
                    switch (getActualPosition(position)) {
                        case 0:
                            return HomeFragment.newInstance("ScreenHome, Instance 1");
                        case 1:
                            return StepsFragment.newInstance("ScreenActivity, Instance 1");
                        case 2:
                            return SleepDayFragment.newInstance("ScreenSleep, Instance 1");
                        case 3:
                            return SmartCoachMonitorFragment.newInstance("ScreenSmartCoachMonitor, Instance 2");
                        default:
                            return HomeFragment.newInstance("ScreenHome, Default");
                    }

                }
            }
        }

        @Override
        public int getCount() {
            // For example, 8 real pages give 80 virtual positions.
            return pagecount * PAGE_VIRTUAL_COUNT;
        }


    }

    // Maps a position in the repeated (virtual) page range onto a real page index.
    private int getActualPosition(int position) {
        return position % pagecount;
    }


    /**
     * Runs the activation request off the main thread. The returned string is passed to an empty
     * onPostExecute, and the other callbacks also do nothing.
     */
    private class WatchActivationTask extends AsyncTask<SharedPreferences, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(SharedPreferences... params) {
            // Stays empty unless a watch is found below.
            String serial = new String();
            com.telnonex.band.Database db = com.telnonex.band.Database.database();
            com.telnonex.band.Device[] watches = db.deviceListSortedBy(com.telnonex.band.DataFormat.SortOrder.PRIORITY, true);
            if (watches.length > 0) {
                for (com.telnonex.band.Device watch : watches) {
                    // The first iteration compares watches[0] with itself, so the loop always
                    // stops there and serial becomes the first watch's serial.
                    boolean connected = watches[0].serialNumber().equals(watch.serialNumber());
                    if (connected) {
                        serial = watch.serialNumber();
                        break;
                    }
                }
            }

            if (serial != null) {
                // If no device is found, the request is skipped and watchActivation stays unset.
                device = (com.telnonex.band.Band)db.deviceForSerial(serial);
                // Without a stored access token, no request is sent.
                String accessToken = params[0].getString("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", "");
                if (device != null) {
                    // nameUUIDFromBytes derives a name-based MD5 (version 3) UUID, so the same
                    // stored identifier always yields the same UUID. getBytes uses the platform
                    // default charset.
                    UUID uuid = UUID.nameUUIDFromBytes(device.getUUIDFromDB().getBytes());
                    if (!accessToken.equals("")) {
                        try {
                            String stringUrl = "https://activation.example/api/activate";
                            URL url = new URL(stringUrl);

                            // The request body holds the derived UUID and the device's model,
                            // brand, serial and firmware version.
                            JSONObject jsonParam = new JSONObject();
                            jsonParam.put("uuid", uuid.toString());
                            jsonParam.put("modelId", device.modelId());
                            jsonParam.put("brandId", device.brandId());
                            jsonParam.put("serial", device.serialNumber());
                            jsonParam.put("firmwareVersion", device.firmwareVersion());

                            Log.d("ScreenHome", jsonParam.toString());

                            HttpURLConnection conn = (HttpURLConnection)url.openConnection();

                            String authorizationHeader = "Bearer " + accessToken;

                            // Both the connect and read waits are capped at 90 seconds.
                            conn.setReadTimeout(90000 /* milliseconds */);
                            conn.setConnectTimeout(90000 /* milliseconds */);
                            conn.setRequestMethod("POST");
                            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                            // The stored token is sent as a Bearer credential.
                            conn.setRequestProperty("Authorization", authorizationHeader);

                            conn.setDoInput(true);
                            // setDoOutput allows a request body to be written, and with POST set
                            // the connection sends it.
                            conn.setDoOutput(true);

                            // send json
                            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                            dos.writeBytes(jsonParam.toString());
                            dos.flush();
                            dos.close();

                            // The output stream is closed before this call, so the full body has
                            // been sent. getResponseCode then waits for the server's reply.
                            int responseCode = conn.getResponseCode();

                            Log.d("ScreenHome", String.valueOf(responseCode));
                            // Only 204 counts as success. Any other code, or an exception caught
                            // below, stores nothing, so the task runs again on the next
                            // onCreateView.
                            if (responseCode == 204) {
                                Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                                SharedPreferences.Editor editor = params[0].edit();
                                // A Timestamp built from currentTimeMillis returns that same
                                // millisecond value, which is nonzero and so stops further
                                // activation attempts.
                                editor.putLong("watchActivation", timestamp.getTime());
                                // commit writes synchronously, which does not block the UI because
                                // this runs on the background thread.
                                editor.commit();
                            }

                        } catch (Exception e) {

                        }
                    }
                }
            }

            return "Executed";
        }
        @Override
        protected void onPostExecute(String result) {
        }
        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

}
