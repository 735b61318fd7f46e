package com.valvator.applications.chronometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.telnonex.band.Database;
import com.telnonex.band.UserSettings;
import com.telnonex.logging.CentralExecutor;

import org.joda.time.DateTimeZone;

public class WorldTimeFragment extends BaseScreen
    implements DialogInterface.OnDismissListener,
               View.OnClickListener,
               AdapterView.OnItemClickListener,
               RadioGroup.OnCheckedChangeListener,
               SearchView.OnQueryTextListener
{
    private Activity activity;

    private View root;
    private TextView tvName;
    private TextView tvOffset;
    private TextView tvTime;
    private ListView listView;
    private ZoneAdapter zoneAdapter;
    private AlertDialog pickerDialog;
    private AlertDialog pleaseWaitDialog;

    private int backgroundResourceIdEven;
    private int backgroundResourceIdOdd;

    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateTimeFormat;
    private Timer timer;

    // chosenId is the TimeZoneId, which might not be unique e.g. "UTC"
    private String chosenId;
    // chosenZone is the ZoneInfo entry in TimeZones
    private TimeZones.ZoneInfo chosenZone;
    // fakeZoneId is the actual, unique, fake-zone identifier we save in our preference file
    private String fakeZoneId;
    // UI components for search
    private SearchView searchView;
    // currentSearch is the full, un-trimmed, un-toLowerCased, contents of the search box
    private String currentSearch;
    // previousSearch is the trimmed, toLowerCased query we previously searched upon.
    // It's null if we're just starting the search or was just reset (e.g. timezone sort was changed).
    // We use it as a hint to know whether listSearchResults is usable:
    //   1. It's non-null and non-empty
    //   2. The new query starts with previousSearch
    // If both conditions are satisfied, then we only need to narrow down listSearchResults.
    // Otherwise we're going to have to iterate over masterList instead.
    private String previousSearch;
    // listSearchResults is the list of items that match the previousSearch query
    private List<TimeZones.ZoneInfo> listSearchResults;


    // masterListReady is checked and waited upon under listReadyNotifier
    private Locale lastLocale;
    private boolean masterListReady;
    // lastTimeMillis is covered by generateListAsNeeded
    private long lastTimeMillis;
    // nextTransition is covered by generateListAsNeeded
    private long nextTransition;
    private List<TimeZones.ZoneInfo> masterList;

    // We use this executor to serialize updating the master list
    // with doing the search processing.  Else we have to juggle
    // blocking masterList access with a separate lock, and we still
    // have to deal with the details of listSearchResults's access.
    private CentralExecutor workExecutor;

    // Our worker wakes up once a minute to regenerate the master list if a zone transition has passed
    // or the locale has changed.  A foreground thread that wants to use the sorted list
    // must wait on listReadyNotifier until masterListReady is set.
    private final Object listReadyNotifier = new Object();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A single thread runs list generation and searches one at a time, in submission order.
        workExecutor = new CentralExecutor(Executors.newSingleThreadExecutor());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.world_time_view, container, false);

        backgroundResourceIdEven = R.drawable.listview_selector_even;
        backgroundResourceIdOdd = R.drawable.listview_selector_odd;

        root.findViewById(R.id.wt_change).setOnClickListener(this);

        tvName = (TextView) root.findViewById(R.id.wtName);
        tvOffset = (TextView) root.findViewById(R.id.wtOffset);
        tvTime = (TextView) root.findViewById(R.id.wtTime);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        activity = getLatchedActivity();

        // Generate the masterList so that it's ready for us.
        workExecutor.submit(generateListAsNeeded);

        // retrieve chosenId, default to UTC
        UserSettings us = Database.database().userConfig();
        // The first entry of the priority list is the chosen zone; with a null or empty list it
        // falls back to "UTC".
        String[] ids = us.worldTimezonePriorityList();
        if (ids != null && ids.length > 0) {
            chosenId = ids[0];
        } else {
            chosenId = "UTC";
        }

        // fakeZoneId is null or our preference file's fakeZoneId preference.
        // If fakeZoneId is not null, then we have to derive that fake zone's data for chosenZone.
        // Otherwise, if fakeZoneId is null, then we should be able to get it by using
        // the chosenId.
        //
        fakeZoneId = AppPreferences.getFakeZoneId();

        if (fakeZoneId != null) {
            long startTime = System.currentTimeMillis();
            List<TimeZones.FakeZoneInfo> business = TimeZones.getFakeZones(activity, startTime);
            chosenZone = null;
            for (TimeZones.FakeZoneInfo fz : business) {
                if (fz.fakeId.equals(fakeZoneId)) {
                    chosenZone = fz;
                    break;
                }
            }

            // Whenever we find a fakeZoneId, we should verify the chosenZone's id
            // equals the chosenId.
            if (chosenZone == null) {
                fakeZoneId = null;
                chosenZone = TimeZones.zoneForId(chosenId, startTime, activity);
            } else if (!chosenZone.tz.getID().equals(chosenId)) {
                Log.wtf("XYZ DEBUG", String.format("fakeZone is %s -> %s, but chosenId is %s", fakeZoneId, chosenZone.tz.getID(), chosenId));
                throw new AssertionError();
            }
        } else {
            chosenZone = TimeZones.zoneForId(chosenId, System.currentTimeMillis(), activity);
        }

        timeFormat = WatchHelper.getBestTimeFormat(activity);

        boolean is24 = WatchHelper.is24HourFormat(activity);
        // A 24-hour skeleton or a 12-hour one with an AM/PM marker, used only for zones not within
        // one day of the device.
        String skel = is24 ? "HmMd" : "hmaMd";
        dateTimeFormat = WatchHelper.getBestDateTimeFormat(skel);

        // Fire at the start of every minute
        timer = new Timer("WorldTimerUpdater");
        // Delay to the next whole minute. At 15,000 ms past the minute it is 60,000 - 15,000 =
        // 45,000 ms. Exactly on the minute it gives a full 60,000, never 0.
        long startTime = 60*1000L - System.currentTimeMillis() % (60*1000L);
        timer.scheduleAtFixedRate(new ZoneRefreshTask(), startTime, 60*1000);
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(getString(R.string.wt_title));

        updateAll();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        timer.cancel();

        // The picker is dismissed on stop; onDestroy dismisses both dialogs.
        if (pickerDialog != null) {
            dismissPickerDialog();
        }
    }

    @Override
    public void onDestroy() {
        dismissPickerDialog();
        dismissWaitDialog();

        super.onDestroy();
    }

    private class ZoneRefreshTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Update zone name, offset, and current time on user interface
            activity.runOnUiThread(updateAllRunnable);

            // Then update the master list if needed.
            // Note that we must wait for the list (and inherently, the masterListReady flag) to become ready
            // before we notifyDataSetChanged on the ListView.  Otherwise we risk having an old
            // ZoneAdapter scribble on the listView.  So wait for completion before updating the view.
            //
            Future f = workExecutor.submit(generateListAsNeeded);
            try {
                f.get();
            } catch (InterruptedException ex) {
                // empty catch block
            } catch (ExecutionException ex) {
                Log.e("XYZ DEBUG", "f.get() got exception!", ex);
            }

            // After we get here, if the zoneAdapter isn't null, it's safe to tell it the dataset has changed.
            if (zoneAdapter != null) {
                activity.runOnUiThread(notifyDataSetChangedRunnable);
            }
        }
    }

    private final Runnable updateAllRunnable = new Runnable() {
        @Override
        public void run() {
            updateAll();
        }
    };

    private final Runnable notifyDataSetChangedRunnable = new Runnable() {
        @Override
        public void run() {
            if (zoneAdapter != null)
                zoneAdapter.notifyDataSetChanged();
        }
    };

    private void updateAll() {
        tvName.setText(chosenZone.cityName);
        tvOffset.setText(chosenZone.displayOffset);
        tvTime.setText(formatNowColloquial());
    }

    private String formatNowColloquial() {
        return formatNowColloquial(chosenZone);
    }

    /** Formats the current time in the zone, noting the day relative to the device's day.  */
    private String formatNowColloquial(TimeZones.ZoneInfo zone) {

        final long now = System.currentTimeMillis();

        // The value from zone.tz.getOffset(now) is the fixed raw offset in milliseconds, with no DST
        // rules, so it is right only for this instant. The shared formats are re-pointed on every
        // call, so each caller gets its own zone.
        final SimpleTimeZone stz = new SimpleTimeZone(zone.tz.getOffset(now),
                zone.displayName);
        timeFormat.setTimeZone(stz);
        dateTimeFormat.setTimeZone(stz);
        final int deviceOffset = DateTimeZone.getDefault().getOffset(now);
        final int zoneOffset = zone.tz.getOffset(now);
        // Day numbers since the epoch in each wall clock. With now = 86,399,000 ms, a device
        // offset of 0 gives day 0 and a zone offset of +3,600,000 gives 89,999,000 / 86,400,000 =
        // 1, so diff is 1 ("tomorrow").
        final long deviceNow = (now + deviceOffset) / 86400000L;
        final long zoneNow = (now + zoneOffset) / 86400000L;
        final int diff = (int) (zoneNow - deviceNow);
        String dayNote;
        switch (diff) {
            case -1:
                dayNote = activity.getString(R.string.yesterday);
                break;
            case 0:
                dayNote = activity.getString(R.string.ct_today);
                break;
            case 1:
                dayNote = activity.getString(R.string.tomorrow);
                break;
            default:
                // A zone more than one day away from the device's day gets the full date-time
                // pattern instead of a day word.
                return dateTimeFormat.format(now);
        }
        String timeNow = timeFormat.format(now);
        return String.format("%s %s", timeNow, dayNote);
    }

    private class ZoneAdapter extends ArrayAdapter<TimeZones.ZoneInfo> {

        public ZoneAdapter(Context context,
                            List<TimeZones.ZoneInfo> list) {
            super(context, 0, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = activity.getLayoutInflater();
            TimeZones.ZoneInfo zone = getItem(position);
            View view;
            if (convertView == null) {
                view = inflater.inflate(R.layout.world_time_list_item,
                        parent, false);
            } else {
                view = convertView;
            }
            // The low bit alternates even and odd row backgrounds.
            if ((position & 1) == 0) {
                view.setBackgroundResource(backgroundResourceIdEven);
            } else {
                view.setBackgroundResource(backgroundResourceIdOdd);
            }

            TextView v = (TextView) view
                    .findViewById(R.id.wtli_localeCountry);
            v.setText(zone.combinedCityCountrySpannable);

            v = (TextView) view.findViewById(R.id.wtli_zoneName);
            v.setText(zone.zoneNameSpannable);

            v = (TextView) view.findViewById(R.id.wtli_offset);
            v.setText(zone.displayOffsetSpannable);

            v = (TextView) view.findViewById(R.id.wtli_localTime);
            v.setText(formatNowColloquial(zone));
            return view;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.wt_change:
                // The waiting thread re-checks masterListReady under this same lock, so a
                // notifyAll that fires before it starts waiting is not missed.
                synchronized (listReadyNotifier) {
                    if (masterListReady) {
                        showPickerDialog();
                    } else {
                        pleaseWaitDialog = createPleaseWaitDialog(R.string.wt_title, R.string.wt_sorting);
                        pleaseWaitDialog.show();
                        new Thread(waitThenShowPickerDialog).start();
                    }
                }
                break;
            default:
                break;
        }
    }

    private final Runnable waitThenShowPickerDialog = new Runnable()
    {
        @Override
        public void run()
        {
            synchronized (listReadyNotifier) {
                // A while loop, so every wakeup, spurious or not, rechecks the flag before going
                // on.
                while (!masterListReady && pleaseWaitDialog != null) {
                    try {
                        listReadyNotifier.wait();
                    } catch (InterruptedException ignore) {
                        // empty catch block
                    }
                }
            }

            // The picker must be shown from the UI thread; this runnable runs on its own thread.
            if (pleaseWaitDialog != null) {
                dismissWaitDialog();
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showPickerDialog();
                    }
                });
            }
        }
    };

    private boolean isSearching()
    {
        // Read once into a local so the null check and the length test see the same value.
        String search = currentSearch;
        return search != null && search.length() > 0;
    }

    private void clearSearch()
    {
        previousSearch = null;
        currentSearch = null;
        // Runs on the worker so match state is cleared and the full list restored in order with
        // other list work.
        workExecutor.submit(doSearchRunnable);
    }

    private void showPickerDialog()
    {
        AlertDialog.Builder builder = newDialogBuilder();
        builder.setTitle(R.string.wtp_title);
        View v = View.inflate(activity, R.layout.world_time_picker, null);

        builder.setView(v);

        searchView = (SearchView) v.findViewById(R.id.wtp_search_text);
        searchView.setOnQueryTextListener(this);

        listView = (ListView) v.findViewById(R.id.wtp_listView);
        listView.setOnItemClickListener(this);

        updateListView();

        RadioGroup radioGroup = (RadioGroup) v.findViewById(R.id.wtp_sort);
        radioGroup.check(AppPreferences.isTimeZoneSortByName() ? R.id.wtp_sort_name : R.id.wtp_sort_time);
        radioGroup.setOnCheckedChangeListener(this);

        builder.setNegativeButton(R.string.cancel, null);
        builder.setOnDismissListener(this);

        pickerDialog = builder.show();
    }

    /**
     * If we're not searching (most of the time), then we can use the masterList
     * for the ZoneAdapter.  Otherwise we have to use the last search results.
     * Afterwards the listView is positioned at the chosen zone.
     */
    private void updateListView()
    {
        try {
            List<TimeZones.ZoneInfo> zoneList;
            if (isSearching()) {
                zoneList = listSearchResults;
            } else {
                zoneList = masterList;
            }

            // When not searching, the adapter wraps masterList itself, so sorting masterList in
            // place reorders what it shows.
            zoneAdapter = new ZoneAdapter(activity, zoneList);
            listView.setAdapter(zoneAdapter);

            // Position the listView so that they're looking at the time zone they'd have picked
            // had no search terms been entered yet.  (If the anticipation is to search a short list
            // of destinations, then positioning the zone selection makes more sense as a default start.)
            String highlightId = fakeZoneId != null ? fakeZoneId : chosenId;

            // We do this on the UI thread, thus avoiding any potential masterList-changing sorting madness.
            // But since we also touch listSearchResults, that doesn't strike me as much of an improvement.
            //
            int itemCount = zoneList.size();
            for (int i = 0; i < itemCount; ++i) {
                TimeZones.ZoneInfo zoneInfo = zoneList.get(i);
                if (zoneInfo.realOrFakeId().equals(highlightId)) {
                    listView.setSelection(i);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id)
    {
        // The fake id is stored before dismissing, because dismissing triggers onDismiss and
        // clearSearch.
        chosenZone = (TimeZones.ZoneInfo) adapterView.getItemAtPosition(position);
        chosenId = chosenZone.tz.getID();

        // chosenZone is either normal or fake.  If it's normal, then the fakeZoneId is null.
        // Otherwise the fakeZoneId is the 'fakeId' from the FakeZoneInfo.  We persist our fakeId in our
        // preference file so that later if we need to dismiss and later reselect the WorldTimerFragment,
        // we'll be able to find the ZoneInfo data structure.
        //
        fakeZoneId = chosenZone instanceof TimeZones.FakeZoneInfo ? ((TimeZones.FakeZoneInfo) chosenZone).fakeId : null;
        AppPreferences.setFakeZoneId(fakeZoneId);

        dismissPickerDialog();

        updateAll();

        Database database = Database.database();
        UserSettings userConfig = database.userConfig();
        // The list is replaced by a single entry, which onStart reads back as ids[0].
        userConfig.setWorldTimezonePriorityList(new String[] { chosenId });
        database.setUserConfig(userConfig);

        boolean isConnected = isAnyDeviceConnected();

        // The tip is queued only when no band is connected.
        if (!isConnected) {
            AppPreferences.setShowToast(AppPreferences.TipType.CWT_WORLD_TIMER);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i)
    {
        boolean sortByName;
        switch (i) {
            case R.id.wtp_sort_name:
                sortByName = true;
                break;
            case R.id.wtp_sort_time:
                sortByName = false;
                break;
            default:
                // Only the two sort buttons exist in this group; any other id is treated as
                // impossible.
                throw new AssertionError();
        }
        AppPreferences.setTimeZoneSortByName(sortByName);

        // Sorts with the snapshot time the list was built for, so time-based ordering matches the
        // offsets shown.
        TimeZones.ZoneComparator comparator = new TimeZones.ZoneComparator(lastTimeMillis, AppPreferences.isTimeZoneSortByName());
        Collections.sort(masterList, comparator);

        // Whether we're currently searching or not, we cannot use any previous iterable search result.
        if (!isSearching()) {
            updateListView();
        } else {
            pleaseWaitDialog = createPleaseWaitDialog(R.string.wt_title, R.string.wt_sorting);
            pleaseWaitDialog.show();
            workExecutor.submit(fullSearchRunnable);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        Log.d("XYZ DEBUG", "query text is " +  newText);

        // Stored before submitting so the worker reads the latest text.
        currentSearch = newText;

        /**
         * We default to calling updateListView if the newText is empty.
         * To perform a search, we call workExecutor.submit(doSearchRunnable).
         * That routine will do a subset identification and then leave the UI thread
         * to handle the special case where it calls updateListView and then later
         * does the ListView.setSelection.  We want the updateListView-then-Selection
         * to be done in that order, else the setSelection falls on its face.
         */
        if (currentSearch.length() > 0) {
            workExecutor.submit(doSearchRunnable);
        } else {
            updateListView();
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        // Just hide the keypad
        //
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Searching already follows every keystroke, so submitting only hides the keyboard.
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

        return true;
    }

    private final Runnable doSearchRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // might be null -- that's cool
            String query = currentSearch != null ? currentSearch.trim().toLowerCase() : null;

            // If the query's null, or the person has created a blank query, then
            // tell the adapter to use the whole masterList instead.
            if (query == null || query.length() == 0) {
                listSearchResults = null;

                for (TimeZones.ZoneInfo z : masterList) {
                    z.clearMatch();
                }

                // Call updateListView in lieu of setting the list to masterList.  updateListView sets the
                // proper adapter and then focuses on the selection.
                activity.runOnUiThread(updateListViewRunnable);

                // previousSearch becomes null or empty here, so the next non-empty query always
                // scans the whole masterList.
                previousSearch = query;
                return;
            }
            // If the query matches the previously processed query, then return immediately; there is
            // nothing new to filter.
            //
            else if (query.equals(previousSearch)) {
                activity.runOnUiThread(updateListViewRunnable);
                return;
            }

            // If here, narrow the previous results *only* if the previous query is non-null and non-empty
            // and the new query starts with the previous query.
            List<TimeZones.ZoneInfo> startWithThis;
            // Narrow only when the new query extends the old one: "lon" then "lond" narrows the
            // previous results, while "lon" then "par" starts over from the whole list.
            if (previousSearch != null && previousSearch.length() > 0 && query.startsWith(previousSearch)) {
                // Its elements already match the previous query, and the current query is an extension
                // of it, so this is the list we need to iterate.
                startWithThis = new ArrayList<TimeZones.ZoneInfo>(listSearchResults);
            }

            // else the new query may have nothing to do with the old -- iterate over the full list
            //
            else {
                // Copy, so iterator.remove below never removes anything from masterList itself.
                startWithThis = new ArrayList<TimeZones.ZoneInfo>(masterList);
            }

            // We can use the Iterator's remove() method to delete each item
            //
            Iterator<TimeZones.ZoneInfo> iterator = startWithThis.iterator();

            // loop over each element
            //
            while (iterator.hasNext()) {
                TimeZones.ZoneInfo z = iterator.next();
                if (!z.matches(query)) {
                    iterator.remove();
                }
            }

            // Before leaving, set our list result to startWithThis -- which now contains the results we found.
            //
            listSearchResults = startWithThis;

            // Adapters and views may only be touched on the UI thread; this runnable runs on the
            // worker.
            activity.runOnUiThread(updateListViewRunnable);

            // Save our query as the query that was processed.
            //
            previousSearch = query;
        }
    };

    private Runnable updateListViewRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            updateListView();
        }
    };

    /**
     * After the sort has changed, the cached search results are discarded and the current query
     * is run again over the whole (re-sorted) master list.
     *
     * This routine is run on the workExecutor's thread instead of the UI thread
     * so that we don't have to arbitrate the masterList membership.
     */
    private final Runnable fullSearchRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            previousSearch = null;
            // Drops the cached results and the prefix hint, so doSearchRunnable cannot narrow from
            // them and rescans the re-sorted master list.
            listSearchResults = null;

            // Run the current query again over the whole list.
            //
            doSearchRunnable.run();

            // Take care of the search/sort message; dismiss the waitbox & update the listView so the search
            // results repaint themselves.
            //
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    dismissWaitDialog();
                    updateListView();
                }
            });
        }
    };

    /**
     * This routine is scheduled on the single-threaded workExecutor to take care of making sure we keep the
     * time-zone list fresh so that the ordering does not self-scramble during usage.  Waiters on
     * 'listReadyNotifier' are notified once the list is ready.
     */
    private final Runnable generateListAsNeeded = new Runnable()
    {
        @Override
        public void run()
        {
            synchronized (this) {
                long timeMillis = System.currentTimeMillis();

                // Regenerate only if the list isn't ready yet, the locale changed, or a zone transition has passed.
                //
                if (lastLocale == null || !masterListReady || lastLocale != Locale.getDefault() || timeMillis >= nextTransition) {
                    lastLocale = Locale.getDefault();
                    // Reset to the maximum so the loop below can keep the earliest transition of
                    // all zones.
                    nextTransition = Long.MAX_VALUE;
                    masterListReady = false;
                    long start = System.currentTimeMillis();
                    masterList = TimeZones.getSortedZones(activity, AppPreferences.isTimeZoneSortByName(), timeMillis);
                    Log.d("XYZ DEBUG", "Fetching & sorting the list took " + (System.currentTimeMillis() - start) + " ms");

                    // The timeMillis snapshot that we took is the 'lastTimeMillis' at which the list is valid.
                    lastTimeMillis = timeMillis;

                    // Having completely redone the list, we are now ready for display or processing.
                    //
                    masterListReady = true;
                    // The flag is set before the notifyAll under listReadyNotifier, so a waiter
                    // that takes the lock afterwards sees it true and never waits.
                    synchronized (listReadyNotifier) {
                        listReadyNotifier.notifyAll();
                    }

                    for (TimeZones.ZoneInfo zone : masterList) {
                        long nextZoneTransition = zone.tz.nextTransition(timeMillis);
                        // A result equal to the snapshot time is skipped; otherwise the very next
                        // run would see timeMillis >= nextTransition and rebuild again. If no zone
                        // lowers it, nextTransition stays Long.MAX_VALUE and only a locale change
                        // triggers a rebuild.
                        if (nextZoneTransition < nextTransition && nextZoneTransition != timeMillis) {
                            nextTransition = nextZoneTransition;
                        }
                    }
                }
            }
        }
    };

    /**
     * Closing the picker drops the query and its match state, so it reopens unfiltered.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        clearSearch();
    }

    private void dismissWaitDialog()
    {
        // Local copy so the null check and isShowing test use the same dialog.
        AlertDialog dialog = pleaseWaitDialog;
        if (dialog != null && dialog.isShowing()) {
            pleaseWaitDialog.dismiss();
        }
    }

    private void dismissPickerDialog()
    {
        AlertDialog dialog = pickerDialog;
        if (dialog != null && dialog.isShowing()) {
            pickerDialog.dismiss();
        }
    }
}
