/*
 * Base fragment for the app's screens, giving them shared header control, Bluetooth checks, number
 * pickers, password-visibility toggles, colloquial sync and date text, and back-stack navigation
 * inside R.id.frame_container. Most helpers go through getLatchedActivity, which remembers the
 * last non-null host activity so they keep working while the fragment is briefly detached.
 * onResume records the screen as the static current screen and registers syncListener with
 * ServerSyncManager, and onPause removes it, so onNewData only reaches screens between those two
 * calls. Subclasses override the empty hooks onNewData, onForceLogout and onBluetoothStatusChanged
 * to react.
 */
package com.valvator.applications.chronometer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class BaseScreen extends Fragment {
    /**
     * Holds the last non-null result of getActivity; stays null until the first call that finds an
     * attached activity.
     */
    private FragmentActivity latchedActivity;
    private ArrayList<View> titles;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The header views are looked up in the activity rather than in this fragment's layout, so
        // every screen shares one back button and one title text; setTitle, getTitle and
        // setBackButtonVisible depend on this having run.
        Activity ac = getLatchedActivity();
        backButton = ac.findViewById(R.id.back_btn);
        generalText = (TextView) ac.findViewById(R.id.general_header_text);
    }

    /**
     * Refreshes the cache when getActivity is non-null and otherwise returns the cached activity,
     * so the result is null only if no attached activity has ever been seen.
     */
    public FragmentActivity getLatchedActivity() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            latchedActivity = activity;
        }

        return latchedActivity;
    }

    private View backButton;
    private TextView generalText;

    protected void setTitle(CharSequence title) {
        // Any exception, such as generalText still being null because onActivityCreated has not
        // run or the view was not found, is printed and the title is left unchanged.
        try {
            generalText.setText(title);
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike setTitle there is no guard here, so this needs onActivityCreated to have found the
     * header text view.
     */
    protected String getTitle() {
        return generalText.getText().toString();
    }

    /**
     * Hiding uses INVISIBLE, so the button keeps its space in the header layout.
     */
    protected void setBackButtonVisible(boolean visible) {
        if (backButton != null)
            backButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }


    /**
     * Request code passed to startActivityForResult in checkForBluetoothOff and matched in
     * onActivityResult.
     */
    protected static final int REQUEST_ENABLE_BT = 12345;

    /**
     * Returns at once; when BLE is unsupported the dialog is only shown, and dismissing it by any
     * means finishes the host activity, so callers should stop their setup when this returns
     * false.
     */
    protected boolean checkForBluetoothSupport() {
        boolean bleSupport = com.telnonex.band.WirelessDeviceFinder.getWirelessDeviceFinder().deviceSupportsBle();

        if (!bleSupport) {
            AlertDialog.Builder builder = newDialogBuilder();
            builder.setTitle(R.string.ble_device_not_supported_title);
            builder.setMessage(R.string.ble_device_not_supported);

            builder.setPositiveButton(R.string.OK, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Activity activity = getLatchedActivity();
                    if (activity != null)
                        activity.finish();
                }
            });
            builder.show();
        }

        return bleSupport;
    }

    /**
     * Set when the user cancels the enable-Bluetooth request, so the next checkForBluetoothOff
     * returns without asking again.
     */
    private boolean skipNextBluetoothDialog;

    protected void checkForBluetoothOff() {
        // The skip is one-shot: the flag clears here, so the call after the skipped one prompts
        // again if Bluetooth is still off.
        if (skipNextBluetoothDialog) {
            skipNextBluetoothDialog = false;
            return;
        }

        if (!bluetoothEnabled()) {
            // The system dialog reports its result to onActivityResult under REQUEST_ENABLE_BT.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a cancelled enable request is recorded; other request codes and results are ignored
        // here.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_CANCELED) {
                skipNextBluetoothDialog = true;
            }
        }
    }

    public final AlertDialog.Builder newDialogBuilder() {
        return new AlertDialog.Builder(getLatchedActivity(), R.style.alert_dialog);
    }

    /**
     * The dialog is created but not shown; the caller shows and dismisses it.
     */
    public final AlertDialog createPleaseWaitDialog(int titleRes, int messageRes) {

        return newDialogBuilder().setTitle(titleRes)
                .setView(View.inflate(getLatchedActivity(), R.layout.dialog_indeterminate_progress, null))
                .setMessage(messageRes).create();
    }

    public ChronometerApplication getApp() {
        return ChronometerApplication.getApplication();
    }

    /**
     * Preselects the index of the value closest to defaultVal; because the test is strict
     * less-than, the first of equally close values wins. Example: values {10, 20, 30} with default
     * 24 give differences 14, 4 and 6, so index 1, shown as "20", is preselected.
     */
    public NumberPicker newNumberPicker(int[] values, int defaultVal) {
        String[] strings = new String[values.length];
        int bestIndex = 0;
        int bestDiff = Integer.MAX_VALUE;
        for (int i = 0; i < strings.length; i++) {
            strings[i] = String.valueOf(values[i]);
            int diff = Math.abs(values[i] - defaultVal);
            if (diff < bestDiff) {
                bestIndex = i;
                bestDiff = diff;
            }
        }

        return newNumberPicker(strings, bestIndex);
    }

    /**
     * defaultIndex is a position in values, not a value; the picker's range is 0 to values.length
     * - 1 and each position shows the matching string.
     */
    public NumberPicker newNumberPicker(String[] values, int defaultIndex) {
        NumberPicker np = new NumberPicker(getLatchedActivity());
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so the
        // value changes only by scrolling.
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // The range is set before setValue because the picker clamps the value into its current
        // range.
        np.setMaxValue(values.length - 1);
        np.setMinValue(0);
        np.setValue(defaultIndex);
        np.setDisplayedValues(values);
        np.setWrapSelectorWheel(false);
        return np;
    }

    /**
     * The preselected index comes from matching pick against two fixed labels: "2nd time zone"
     * selects index 2, "24H display" index 1, and anything else, including null, index 0.
     */
    public NumberPicker newNumberPicker(String[] values, String pick) {
        NumberPicker np = new NumberPicker(getLatchedActivity());
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        int index = 0;
        if ("2nd time zone".equals(pick)) {
            index = 2;
        } else if ("24H display".equals(pick)) {
            index = 1;
        }
        np.setMaxValue(values.length - 1);
        np.setMinValue(0);
        np.setValue(index);
        np.setDisplayedValues(values);
        np.setWrapSelectorWheel(false);
        return np;
    }

    /**
     * This resolves to the String[], int overload, so defaultVal is used as an index into the
     * resource array rather than as a value to match.
     */
    public NumberPicker newNumberPicker(int arrayRes, int defaultVal) {
        String[] items = getResources().getStringArray(arrayRes);
        return newNumberPicker(items, defaultVal);
    }

    /**
     * Replaces the top screen: the current back-stack entry is popped and the new screen is added
     * as a fresh entry, so Back returns to the screen below the replaced one. popBackStack only
     * queues the pop, and the manager runs it before this later transaction.
     */
    public void swapScreen(BaseScreen newFragment) {
        FragmentManager fm = getLatchedActivity().getSupportFragmentManager();
        fm.popBackStack();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.frame_container, newFragment);
        // Given the same manager, transaction and container, so whatever it changes is committed
        // together with the add.
        WatchHelper.hideHiddenFragments(fm, ft, R.id.frame_container);
        ft.addToBackStack(null);
        ft.commit();
    }

    public void showScreen(BaseScreen newFragment) {

        showScreen(newFragment, null, null);
    }

    public void showScreen(BaseScreen newFragment, Bundle arguments) {

        showScreen(newFragment, arguments, null);
    }

    /**
     * Default hook that returns true; subclasses can override it to return false.
     */
    protected boolean shouldGoBack() {
        return true;
    }

    /**
     * The new screen is added on top instead of replacing, so the screen below keeps its state;
     * tag names the back-stack entry and may be null.
     */
    public void showScreen(BaseScreen newFragment, Bundle arguments, String tag) {

        if (arguments != null) {
            newFragment.setArguments(arguments);
        }
        FragmentManager fm = getLatchedActivity().getSupportFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.frame_container, newFragment);
        WatchHelper.hideHiddenFragments(fm, ft, R.id.frame_container);
        ft.addToBackStack(tag);
        ft.commit();
    }

    /**
     * Set in onResume and not cleared in onPause, so it still points at the last resumed screen
     * while none is resumed.
     */
    private static BaseScreen currentScreen;

    @Override
    public void onResume() {
        super.onResume();

        currentScreen = this;


        // The same syncListener instance is added here and removed in onPause, keeping
        // registration paired with the resumed state.
        ServerSyncManager.getInstance().addListener(syncListener);

    }

    @Override
    public void onPause() {
        super.onPause();

        ServerSyncManager.getInstance().removeListener(syncListener);



        FragmentActivity activity = getLatchedActivity();
        if (activity != null) {
            // Only a Main host has hideKeyboard, so other hosts skip this step.
            if (activity instanceof Main) {
                Main hub = (Main) activity;
                hub.hideKeyboard();
            }
        }
    }

    public static BaseScreen getCurrentScreen() {
        return currentScreen;
    }



    /**
     * Reports false when there is no adapter or, on the newer API path, no latched activity.
     */
    public boolean bluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter;
        // API 17 and below use the static default adapter; higher levels get it from the
        // BluetoothManager system service, which needs a context and so the latched activity.
        if (Build.VERSION.SDK_INT <= 17) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } else {
            Activity activity = getLatchedActivity();
            if (activity != null) {
                final BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();
            } else {
                bluetoothAdapter = null;
            }
        }
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    private void updatePWFields(boolean show, EditText[] fields) {
        // Showing uses the visible-password variation, hiding uses the text class plus the
        // password variation; the same type is applied to each field.
        final int inputType = show ?
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD :  //then show
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;   //then hide

        for (EditText f : fields) {
            f.setInputType(inputType);
        }
    }

    /**
     * With no checkbox in v the fields start and stay hidden; otherwise they start matching the
     * box's current state and follow each change.
     */
    protected void setupShowPasswordCheckbox(View v, final EditText... pwFields) {
        boolean checked = false;
        CompoundButton cb_showPass = (CompoundButton) v.findViewById(R.id.show_pass_cb);
        if (cb_showPass != null) {
            checked = cb_showPass.isChecked();
            cb_showPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    updatePWFields(b, pwFields);
                }
            });
        }

        updatePWFields(checked, pwFields);
    }

    /**
     * Two checkboxes, show_pass_cb1 and show_pass_cb2, are mirrored: checking one sets the other,
     * and both update the fields. setChecked with an unchanged state does not notify listeners, so
     * the mirroring stops after one hop.
     */
    protected void setupShowPasswordCheckboxNumber2(View v, final EditText... pwFields) {
        boolean checked = false;

        final CompoundButton cb_showPass = (CompoundButton) v.findViewById(R.id.show_pass_cb1);

        final CompoundButton cb_showPass2 = (CompoundButton) v.findViewById(R.id.show_pass_cb2);

        if (cb_showPass != null) {
            checked = cb_showPass.isChecked();


            cb_showPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    updatePWFields(b, pwFields);
                    cb_showPass2.setChecked(b);

                }
            });
        }
         boolean checked2 = false;

        if (cb_showPass2 != null) {
            checked2 = cb_showPass2.isChecked();
            cb_showPass2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    updatePWFields(b, pwFields);
                    cb_showPass.setChecked(b);
                }
            });
        }

        // Applied in this order, so when the boxes start in different states the fields follow the
        // second box.
        updatePWFields(checked, pwFields);
        updatePWFields(checked2, pwFields);
    }


    /**
     * Same mirroring as the two-box version across show_pass_cb1, show_pass_cb2 and show_pass_cb3;
     * each box's change sets the other two, and CompoundButton only notifies on a real change, so
     * the chain ends once all three agree.
     */
    protected void setupShowPasswordCheckboxNumber3(View v, final EditText... pwFields) {
        boolean checked = false;

        final CompoundButton cb_showPass = (CompoundButton) v.findViewById(R.id.show_pass_cb1);

        final CompoundButton cb_showPass2 = (CompoundButton) v.findViewById(R.id.show_pass_cb2);

        final CompoundButton cb_showPass3 = (CompoundButton) v.findViewById(R.id.show_pass_cb3);

        if (cb_showPass != null) {
            checked = cb_showPass.isChecked();


            cb_showPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    updatePWFields(b, pwFields);
                    cb_showPass2.setChecked(b);
                    cb_showPass3.setChecked(b);
                }
            });
        }
        boolean checked2 = false;

        if (cb_showPass2 != null) {
            checked2 = cb_showPass2.isChecked();
            cb_showPass2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    updatePWFields(b, pwFields);
                    cb_showPass.setChecked(b);
                    cb_showPass3.setChecked(b);
                }
            });
        }

        boolean checked3 = false;

        if (cb_showPass3 != null) {
            checked3 = cb_showPass3.isChecked();
            cb_showPass3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    updatePWFields(b, pwFields);
                    cb_showPass.setChecked(b);
                    cb_showPass2.setChecked(b);
                }
            });
        }

        // The last applied state wins, so at setup the fields follow the third box when the boxes
        // disagree.
        updatePWFields(checked, pwFields);
        updatePWFields(checked2, pwFields);
        updatePWFields(checked3, pwFields);

    }



    /**
     * Empty hook for subclasses.
     */
    public void onBluetoothStatusChanged() {

    }

    /**
     * Shows the colloquial text and re-posts itself on the same view, so the text keeps refreshing
     * until the view is detached; with no latched activity nothing is shown or scheduled.
     */
    public void setLastSyncTimeColloquial(final TextView tv) {
        if (getLatchedActivity() == null)
            return;
        final boolean attached[] = new boolean[]{true}; //array so the anonymous classes can share a mutable flag

        String text = getLastSyncTimeColloquial();

        long interval = text.length() == 0 ? 5000 : 60000; //refresh more often while there is no sync time to show yet

        tv.setText(text);
        tv.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Once the view has detached the flag is false and the chain of re-posts ends
                // here.
                if (attached[0])
                    setLastSyncTimeColloquial(tv);
            }
        }, interval);

        tv.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                attached[0] = false;
            }
        });
    }

    /**
     * Returns the stored time of the last successful sync, in seconds, or 0 when the application
     * is not initialised or no positive time is stored; getLastSyncTimeColloquial treats 0 as no
     * sync.
     */
    public long getLastSyncTime() {
        if (!ChronometerApplication.getApplication().initted()) return 0;
        long lastSuccessfulSyncTime = com.telnonex.band.Database.database().lastSuccessfulSyncTime();
        if (0 < lastSuccessfulSyncTime) {
            return lastSuccessfulSyncTime;
        }
        return 0;
    }

    @SuppressLint("SimpleDateFormat")
    private String getLastSyncTimeColloquial() {
        long time = getLastSyncTime();
        if (time == 0) return "";

        // The stored time is in seconds, and Date needs milliseconds.
        time *= 1000;

        // cal starts at now and is moved step by step: now minus 2 minutes, minus 10 minutes, back
        // to now, then yesterday, then six days ago; each test uses the position reached by all
        // earlier moves.
        final Calendar cal = Calendar.getInstance();
        Date lastSyncDate = new Date(time);

        Date testDate;

        cal.add(Calendar.MINUTE, -2);
        testDate = cal.getTime();
        // Newer than two minutes ago reads as just now.
        if (lastSyncDate.compareTo(testDate) > 0) {
            return getLatchedActivity().getString(R.string.last_sync_just_now);

        } else {

            cal.add(Calendar.MINUTE, -8);
            testDate = cal.getTime();
            if (lastSyncDate.compareTo(testDate) > 0) {
                // Between 2 and 10 minutes ago whole minutes are shown, rounded down: a sync 5
                // minutes 40 seconds ago gives 340000 / 60000 = 5.
                final long delta = System.currentTimeMillis() - time;

                int minutes = (int) (delta / 60000);

                return getLatchedActivity().getString(R.string.last_sync_x_min, minutes);

            } else {

                // -2 - 8 + 10 brings cal back to the current time, so this tests whether the sync
                // fell on the same calendar day as now.
                cal.add(Calendar.MINUTE, +10);
                testDate = cal.getTime();
                if (ChronometerUtils.isSameDay(testDate, lastSyncDate)) {
                    SimpleDateFormat time_format_real = WatchHelper.getBestTimeFormat(getLatchedActivity());
                    return getLatchedActivity().getString(R.string.last_sync_today_x, time_format_real.format(lastSyncDate));

                } else {

                    cal.add(Calendar.DAY_OF_YEAR, -1);
                    testDate = cal.getTime();
                    if (ChronometerUtils.isSameDay(testDate, lastSyncDate)) {
                        SimpleDateFormat time_format_real = WatchHelper.getBestTimeFormat(getLatchedActivity());
                        return getLatchedActivity().getString(R.string.last_sync_yesterday_x, time_format_real.format(lastSyncDate));

                    } else {

                        // Yesterday minus 5 more days puts the cutoff at six days ago: newer syncs
                        // show the weekday name, for example "Monday", older ones the month and
                        // day.
                        cal.add(Calendar.DAY_OF_YEAR, -5);
                        testDate = cal.getTime();
                        if (lastSyncDate.compareTo(testDate) > 0) {
                            SimpleDateFormat dd_mmm = new SimpleDateFormat("EEEE");
                            return getLatchedActivity().getString(R.string.last_sync_day_x, dd_mmm.format(lastSyncDate));
                        } else {
                            SimpleDateFormat dd_mmm = new SimpleDateFormat("MMMM d");
                            return getLatchedActivity().getString(R.string.last_sync_day_x, dd_mmm.format(lastSyncDate));
                        }
                    }
                }
            }
        }
    }


    protected void onForceLogout() {

    }

    protected void onNewData() {

    }

    public String getColloquialDateShort(Date date) {

        return getColloquialDate(date, 0, 0, true);
    }

    public String getColloquialDate(Date date, int totalItems, int itemNumber) {

        return getColloquialDate(date, totalItems, itemNumber, false);
    }

    /**
     * numberStr is only filled when totalItems > 1, and the final trim drops the trailing space
     * when it is empty, so a single item gets just the date text.
     */
    private String getColloquialDate(Date date, int totalItems, int itemNumber, boolean simple) {
        String numberStr = totalItems > 1 ? getString(R.string.x_of_x_items, itemNumber, totalItems) : "";

        Date today = new Date();
        String dateStr;
        if (ChronometerUtils.isSameDay(date, today)) {
            dateStr = getString(R.string.today);

        } else {
            // Yesterday is taken as exactly one day of milliseconds before now, then compared by
            // calendar day.
            Date yesterday = new Date(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS);
            if (ChronometerUtils.isSameDay(date, yesterday)) {
                dateStr = getString(R.string.yesterday);
            } else {
                // Reads the current year before setTime overwrites the calendar with the given
                // date.
                Calendar calendar = Calendar.getInstance();
                int currentYear = calendar.get(Calendar.YEAR);
                calendar.setTime(date);
                int year = calendar.get(Calendar.YEAR);
                SimpleDateFormat dateFormat;
                // Dates in the current year omit the year; getBestDateTimePattern turns each
                // skeleton into the locale's field order. simple shortens the weekday in the
                // current year and drops it in other years.
                if (year == currentYear) {
                    dateFormat = new SimpleDateFormat(DateFormat.getBestDateTimePattern(getLocale(), simple ? "EEEMMMd" : "EEEEMMMd"));

                } else {
                    dateFormat = new SimpleDateFormat(DateFormat.getBestDateTimePattern(getLocale(), simple ? "MMMdyyyy" : "EEEMMMdyyyy"));
                }
                dateStr = dateFormat.format(date);
            }
        }

        return (dateStr + " " + numberStr).trim();
    }

    /**
     * Devices come in priority order, and the method returns at the first connected band found.
     */
    public boolean isAnyDeviceConnected() {
        com.telnonex.band.Device deviceList[] = com.telnonex.band.Database.database().deviceListSortedBy(com.telnonex.band.DataFormat.SortOrder.PRIORITY, true);


        for (com.telnonex.band.Device d : deviceList) {
            // Entries that are not com.telnonex.band.Band are skipped rather than cast.
            if (d instanceof com.telnonex.band.Band) {
                com.telnonex.band.Band b = (com.telnonex.band.Band) d;
                if (b.connected()) return true;
            }
        }

        return false;
    }

    /**
     * Keeps the priority order of the device list; only bands that are connected are kept, and the
     * list may be empty.
     */
    public List<com.telnonex.band.Band> getConnectedDevices() {
        List<com.telnonex.band.Band> ret;
        com.telnonex.band.Device deviceList[] = com.telnonex.band.Database.database().deviceListSortedBy(com.telnonex.band.DataFormat.SortOrder.PRIORITY, true);
        ret = new ArrayList<>(deviceList.length);


        for (com.telnonex.band.Device d : deviceList) {
            if (d instanceof com.telnonex.band.Band) {
                com.telnonex.band.Band b = (com.telnonex.band.Band) d;
                if (b.connected()) ret.add(b);
            }
        }

        return ret;
    }

    public final Locale getLocale() {

        return getResources().getConfiguration().locale;
    }

    /**
     * Pops the top back-stack entry asynchronously; a NullPointerException, as when
     * getFragmentManager returns null for a detached fragment, is printed and ignored.
     */
    public void finish() {
        try {
            getFragmentManager().popBackStack();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pops entries immediately until the fragment shown in frame_container is exactly screenClass
     * (a subclass does not match), the container is empty, or the back stack has nothing left to
     * pop.
     */
    public <T extends BaseScreen> void finishToScreen(Class<T> screenClass) {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment s = fragmentManager.findFragmentById(R.id.frame_container);
        while ((s != null && !s.getClass().equals(screenClass)) && fragmentManager.popBackStackImmediate()) {
            fragmentManager.beginTransaction().commit();
            s = fragmentManager.findFragmentById(R.id.frame_container);
        }
    }

    /**
     * Runs the logout account task on the shared thread-pool executor; on success the stored
     * account type becomes NONE and a dialog is shown.
     */
    public final void forceLogOut() {
        new AccountTask(BaseScreen.this, AccountTask.Operation.LOGOUT) {
            @Override
            public void onSuccess() {
                AppPreferences.setUserAccountType(AppPreferences.AccountType.NONE);
                newDialogBuilder().setTitle(getString(R.string.incapacitated_account_dialog_title))
                        .setMessage(getString(R.string.incapacitated_account_dialog_message))
                        .setNegativeButton(getString(R.string.reminder_later), null)
                        .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Goes through getCurrentScreen, the last resumed screen at the
                                // moment OK is pressed, and opens StartFragment unless that screen
                                // already is one.
                                if (getCurrentScreen().getClass() != StartFragment.class) {
                                    getCurrentScreen().showScreen(new StartFragment());
                                }
                            }
                        })
                        .show();
                // Called right after the dialog is shown, without waiting for the user's answer.
                onForceLogout();
            }

            @Override
            public void onError() {

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }



    /**
     * Created once per screen so the same instance can be added and removed; it forwards
     * ServerSyncManager's new-data callback to the overridable onNewData.
     */
    private ServerSyncManager.ServerSyncListener syncListener = new ServerSyncManager.ServerSyncListener() {
        @Override
        public void onNewData() {
            BaseScreen.this.onNewData();
        }
    };


}
