/*
 * Lets the user choose the action for each of three watch buttons and a hold duration. Each choice
 * is kept as a display label in default SharedPreferences and sent to a Band device as a numeric
 * code. onCreateView binds the views and loads the four stored labels into fields that the dialogs
 * and updateAll share. updateAll resolves the device, shows the labels and sends every setting in
 * turn. Each settings row opens a NumberPicker dialog only when the device is known and connected;
 * on OK the chosen label is saved and verifyAndSet re-sends all settings, while the world-time row
 * pushes a WorldTimeFragment onto the back stack.
 */
package com.valvator.applications.chronometer;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;
import com.telnonex.band.Band;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;

/**
 * Handles clicks for all five rows itself, dispatching on the clicked view's id in onClick.
 */
public class ButtonSettingsFragment2 extends BaseScreen implements View.OnClickListener {
    /**
     * Watch that receives the begin_set calls. It stays null until updateAll resolves it, and
     * while it is null every settings row shows the not-connected dialog.
     */
    private Band device;
    private TextView valueDefault;
    private TextView valueOnePush;
    private TextView valueTwoPush;
    private TextView textduration;
    private TextView textdurationValue;
    private TextView worldtimer;



    /**
     * Current labels for the three buttons, loaded from preferences and replaced by dialog
     * choices. updateAll maps them to device codes by comparing them with localized strings.
     */
    private String defaultValue;
    private String onepushValue;
    private String twopushValue;
    /**
     * Holds seconds as a bare number string such as "8"; the seconds suffix is added only for
     * display.
     */
    private String timeoutValue;

    /**
     * Called by each dialog's OK handler after saving, so every change re-sends all four settings
     * rather than only the edited one.
     */
    private void verifyAndSet() {
        updateAll();
    }

    /**
     * Returns an instance with no arguments bundle attached, so updateAll finds no "serial" and
     * uses the WatchHelper watch instead.
     */
    public static ButtonSettingsFragment2 newInstance(String deviceName)
    {
        return new ButtonSettingsFragment2();
    }





    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Every clickable row routes to this fragment's onClick. The value TextViews must be bound
        // before updateAll runs, since it writes into them.
        View view = inflater.inflate(R.layout.fragment_buttonsetup2, container, false);
        view.findViewById(R.id.buttonDefaultAction).setOnClickListener(this);
        view.findViewById(R.id.buttonSetup).setOnClickListener(this);
        view.findViewById(R.id.timesetup).setOnClickListener(this);
        view.findViewById(R.id.worldtimer).setOnClickListener(this);
        view.findViewById(R.id.buttonSetupDuration).setOnClickListener(this);



        valueDefault = (TextView)view.findViewById(R.id.buttonDefaultValue);
        valueOnePush = (TextView)view.findViewById(R.id.buttonSetupValue);
        valueTwoPush = (TextView)view.findViewById(R.id.timesetupValue);

        worldtimer =(TextView) view.findViewById(R.id.worldtimerText);
        textduration =(TextView) view.findViewById(R.id.buttonDuration);
        textdurationValue =(TextView) view.findViewById(R.id.buttonDurationValue);

        worldtimer.setText(R.string.world_time);

        textduration.setText(R.string.holdright);

        SharedPreferences preferences
                = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Each key falls back to a default when unset: the left label, the simple-alarm label, the
        // search-for-phone label and "8" seconds.
        defaultValue
                = preferences.getString("buttonSetDefault_v33",
                getString(R.string.left));
        onepushValue = preferences.getString("buttonSet1Push_v33",
                getString(R.string.simple_alarm));

        twopushValue = preferences.getString("buttonSet2Push_v33",
                getString(R.string.search_for_phone));

        timeoutValue
                = preferences.getString("buttonSetTimeout_v33",
                "8");

        WatchHelper.whichWatchForMyWatch();

        // Update only for a matching watch model with at least one stored device
        if(("newFc".equals("hybrid") || "newFc".equals("newFc"))
                && Database.database().deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true).length > 0)
        {

            updateAll();
        }


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // getView() is set once onCreateView has returned. The parent's class name tells whether
        // this screen is a page inside a ViewPager.
        String className = this.getView().getParent().getClass().getName();

        Log.i("XXClassName",className);

        if(className.equals("android.support.v4.view.ViewPager"))
        {
            ; // loading from theViewPager no title
        }
        else {
            // Not hosted in a ViewPager - set title
            setTitle(getString(R.string.jouster_mode));
        }


            // Preferences are read again on each resume, so the dialogs preselect values saved
            // while the fragment was paused.
            SharedPreferences preferences
                    = PreferenceManager.getDefaultSharedPreferences(getContext());
            defaultValue
                    = preferences.getString("buttonSetDefault_v33",
                    getString(R.string.left));

            onepushValue 	= preferences.getString("buttonSet1Push_v33",
                    getString(R.string.simple_alarm));
            twopushValue 	= preferences.getString("buttonSet2Push_v33",
                    getString(R.string.search_for_phone));
            timeoutValue
                    = preferences.getString("buttonSetTimeout_v33",
                    "8");

            WatchHelper.whichWatchForMyWatch();

            if("newFc".equals("hybrid")
                    && Database.database().deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true).length > 0)
            {

                updateAll();
            }



    }

    private void updateAll() {
        Bundle args = getArguments();
        // The device is looked up only while the field is null; later calls reuse the cached
        // instance even if the arguments change.
        if(device == null)
        {
            if(args != null)
            {
                String serial = args.getString("serial");
                device = (Band) Database.database().deviceForSerial(serial);
            }
        }
            // Without a "serial", the begin_set calls below go to the watch that
            // WatchHelper.whichWatchForMyWatch() returns, which must be non-null here.
            if (device == null) device = WatchHelper.whichWatchForMyWatch();


        // Labels are shown exactly as stored. The duration gets the localized seconds suffix, so
        // "8" is shown as "8" followed by that string.
        valueDefault.setText(String.format("%s",
                defaultValue));
        valueOnePush.setText(String.format("%s",
                onepushValue));
        valueTwoPush.setText(String.format("%s",
                twopushValue));

        textdurationValue.setText(String.format("%s %s",
                timeoutValue, getString(R.string.secs)));

        // Each label is compared with the localized strings in turn. A stored label that matches
        // none of them, such as one saved under another locale, sends no call for that button.
        // First-button codes are left 1, simple alarm 2, search for phone 3 and disabled 9.
        if (getString(R.string.left).equals(defaultValue)){
            device.begin_set_firstbutton(1);
        }
        if (getString(R.string.simple_alarm).equals(defaultValue)){
            device.begin_set_firstbutton(2);
        }
        if (getString(R.string.search_for_phone).equals(defaultValue)){
            device.begin_set_firstbutton(3);
        }
        if (getString(R.string.disabled).equals(defaultValue)){
            device.begin_set_firstbutton(9);
        }


        // The second button uses the same four labels and codes as the first.
        if (getString(R.string.left).equals(onepushValue)){
            device.begin_set_secondbutton(1);
        }
        if (getString(R.string.simple_alarm).equals(onepushValue)){
            device.begin_set_secondbutton(2);
        }
        if (getString(R.string.search_for_phone).equals(onepushValue)){
            device.begin_set_secondbutton(3);
        }
        if (getString(R.string.disabled).equals(onepushValue)){
            device.begin_set_secondbutton(9);
        }

        // The third button accepts the wider list its dialog offers, each label mapped to its own
        // code. For example, the weather label sends 20 and the disabled label sends 9.
        if (getString(R.string.left).equals(twopushValue)){
            device.begin_set_thirdbutton(1);
        }
        if (getString(R.string.simple_alarm).equals(twopushValue)){
            device.begin_set_thirdbutton(2);
        }
        if (getString(R.string.search_for_phone).equals(twopushValue)){
            device.begin_set_thirdbutton(3);
        }
        if (getString(R.string.steps_goal_middle).equals(twopushValue)){
            device.begin_set_thirdbutton(17);
        }
        if (getString(R.string.stride).equals(twopushValue)){
            device.begin_set_thirdbutton(16);
        }
        if (getString(R.string.Bottom_timezone).equals(twopushValue)){
            device.begin_set_thirdbutton(19);
        }
        if (getString(R.string.calory_middle).equals(twopushValue)){
            device.begin_set_thirdbutton(18);
        }
        if (getString(R.string.weather).equals(twopushValue)){
            device.begin_set_thirdbutton(20);
        }
        if (getString(R.string.distance_middle).equals(twopushValue)){
            device.begin_set_thirdbutton(21);
        }
        if (getString(R.string.sleep_hr_mid).equals(twopushValue)){
            device.begin_set_thirdbutton(22);
        }
        if (getString(R.string.disabled).equals(twopushValue)){
            device.begin_set_thirdbutton(9);
        }
        // Matched against a literal rather than a localized resource string, and not among the
        // third dialog's choices.
        if ("Bicycle".equals(twopushValue)){
            device.begin_set_thirdbutton(23);
        }


        // The duration string counts seconds, so "8" becomes 8000. This fragment only ever stores
        // the picker values "3" to "10" or falls back to the default "8", so the parse sees
        // digits.
        int duration = Integer.valueOf(timeoutValue)*1000;
        device.begin_set_duration(duration);
    }

    @Override
    public void onClick(final View view) {
        // The ids are checked in an else-if chain, so only one branch runs per click.
        if(view.getId() == R.id.buttonDefaultAction)
        {
            // Requires updateAll to have set the device and the watch to be connected; otherwise
            // the not-connected dialog is shown instead.
            if (device != null && device.connected()) {
                // The picker index is the array position: left 0, simple alarm 1, search for phone
                // 2, disabled 3, matching the setValue calls below.
                final String values[] = {getString(R.string.left), getString(R.string.simple_alarm), getString(R.string.search_for_phone), getString(R.string.disabled)};

                final NumberPicker numberPicker = newNumberPicker(values, defaultValue);

                if (defaultValue.equals(getString(R.string.left))) {numberPicker.setValue(0);;}
                if (defaultValue.equals(getString(R.string.simple_alarm))) {numberPicker.setValue(1);;}
                if (defaultValue.equals(getString(R.string.search_for_phone))) {numberPicker.setValue(2);;}
                if (defaultValue.equals(getString(R.string.disabled))) {numberPicker.setValue(3);;}

                newDialogBuilder()
                        .setTitle(R.string.short_press_set)
                        .setView(numberPicker)
                        .setNegativeButton(R.string.dialog_cancel, null)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The index maps back through the same values array, so the saved
                                // text is exactly one of the listed labels.
                                final int valueIndex = numberPicker.getValue();
                                defaultValue = values[valueIndex];
                                SharedPreferences.Editor editor
                                        = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                                editor.putString("buttonSetDefault_v33", defaultValue);
                                // commit() writes synchronously, so preferences already hold the
                                // new label when verifyAndSet sends it from the updated field.
                                editor.commit();

                                verifyAndSet();

                            }
                        }).show();
            }
            else
            //not connected
            {
                newDialogBuilder()
                        .setTitle(R.string.not_connected)
                        .setMessage(R.string.pairMsg)
                        .setNegativeButton(R.string.ok,  null).show();
            }

        }

        else
        if(view.getId() == R.id.buttonSetup)
        {
            // Same flow as the default row, but the choice is saved under the one-push key.
            if (device != null && device.connected()) {
                final String values[] = {getString(R.string.left), getString(R.string.simple_alarm), getString(R.string.search_for_phone), getString(R.string.disabled)};

                final NumberPicker numberPicker = newNumberPicker(values, onepushValue);

                if (onepushValue.equals(getString(R.string.left))) {numberPicker.setValue(0);;}
                if (onepushValue.equals(getString(R.string.simple_alarm))) {numberPicker.setValue(1);;}
                if (onepushValue.equals(getString(R.string.search_for_phone))) {numberPicker.setValue(2);;}
                if (onepushValue.equals(getString(R.string.disabled))) {numberPicker.setValue(3);;}

                // Reuses the short-press title; only the stored key and field differ from the
                // default row's dialog.
                newDialogBuilder()
                        .setTitle(R.string.short_press_set)
                        .setView(numberPicker)
                        .setNegativeButton(R.string.dialog_cancel, null)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final int valueIndex = numberPicker.getValue();
                                onepushValue = values[valueIndex];
                                SharedPreferences.Editor editor
                                        = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                                editor.putString("buttonSet1Push_v33", onepushValue);
                                editor.commit();

                                verifyAndSet();

                            }
                        }).show();
            }
            else
            //not connected
            {
                newDialogBuilder()
                        .setTitle(R.string.not_connected)
                        .setMessage(R.string.pairMsg)
                        .setNegativeButton(R.string.ok,  null).show();
            }

        }

else
        if(view.getId() == R.id.timesetup)
        {
            if (device != null && device.connected()) {
                // Ten labels with indexes 0 to 9. For example, the weather label sits at index 7,
                // which the matching setValue call below selects.
                final String values[] = {getString(R.string.left),
                        getString(R.string.simple_alarm),
                        getString(R.string.search_for_phone),
                        getString(R.string.steps_goal_middle),
                        getString(R.string.stride),
                        getString(R.string.Bottom_timezone),
                        getString(R.string.calory_middle),
                        getString(R.string.weather),
                        getString(R.string.distance_middle),
                        getString(R.string.disabled)};

                final NumberPicker numberPicker = newNumberPicker(values, twopushValue);

                if (twopushValue.equals(getString(R.string.left))) {numberPicker.setValue(0);;}
                if (twopushValue.equals(getString(R.string.simple_alarm))) {numberPicker.setValue(1);;}
                if (twopushValue.equals(getString(R.string.search_for_phone))) {numberPicker.setValue(2);;}
                if (twopushValue.equals(getString(R.string.steps_goal_middle))) {numberPicker.setValue(3);;}
                if (twopushValue.equals(getString(R.string.stride))) {numberPicker.setValue(4);;}
                if (twopushValue.equals(getString(R.string.Bottom_timezone))) {numberPicker.setValue(5);;}
                if (twopushValue.equals(getString(R.string.calory_middle))) {numberPicker.setValue(6);;}
                if (twopushValue.equals(getString(R.string.weather))) {numberPicker.setValue(7);;}
                if (twopushValue.equals(getString(R.string.distance_middle))) {numberPicker.setValue(8);;}
                if (twopushValue.equals(getString(R.string.disabled))) {numberPicker.setValue(9);;}

                newDialogBuilder()
                        .setTitle(R.string.short_press_set)
                        .setView(numberPicker)
                        .setNegativeButton(R.string.dialog_cancel, null)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final int valueIndex = numberPicker.getValue();
                                // The saved label is one of the ten above, each of which updateAll
                                // maps to a third-button code.
                                twopushValue = values[valueIndex];
                                SharedPreferences.Editor editor
                                        = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                                editor.putString("buttonSet2Push_v33", twopushValue);
                                editor.commit();

                                verifyAndSet();
                            }
                        }).show();
            }
            else
            //not connected
            {
                newDialogBuilder()
                        .setTitle(R.string.not_connected)
                        .setMessage(R.string.pairMsg)
                        .setNegativeButton(R.string.ok,  null).show();
            }

        }

        else
        if(view.getId() == R.id.worldtimer)
        {
            // Added on top of R.id.container rather than replacing it. hideHiddenFragments works
            // on the same transaction before commit, and addToBackStack lets Back reverse the
            // whole transaction.
            WorldTimeFragment fragment = new WorldTimeFragment();
            FragmentManager fragmentManager = getLatchedActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.container, fragment);
            WatchHelper.hideHiddenFragments(fragmentManager, fragmentTransaction, R.id.container);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }

        else
        if(view.getId() == R.id.buttonSetupDuration)
        {
            if (device != null && device.connected()) {
                // The duration picker offers 3 to 10 seconds. The index is the value minus 3, so
                // the default "8" preselects index 5.
                final String values[] = {"3", "4", "5", "6", "7", "8", "9", "10"};
                String value = timeoutValue;
                value.replace(" sec","");
                final NumberPicker numberPicker = newNumberPicker(values, timeoutValue);


                if (timeoutValue.equals("3")) {numberPicker.setValue(0);;}
                if (timeoutValue.equals("4")) {numberPicker.setValue(1);;}
                if (timeoutValue.equals("5")) {numberPicker.setValue(2);;}
                if (timeoutValue.equals("6")) {numberPicker.setValue(3);;}
                if (timeoutValue.equals("7")) {numberPicker.setValue(4);;}
                if (timeoutValue.equals("8")) {numberPicker.setValue(5);;}
                if (timeoutValue.equals("9")) {numberPicker.setValue(6);;}
                if (timeoutValue.equals("10")) {numberPicker.setValue(7);;}

                newDialogBuilder()
                        .setTitle(R.string.vib_duration)
                        .setView(numberPicker)
                        .setNegativeButton(R.string.dialog_cancel, null)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final int valueIndex = numberPicker.getValue();
                                // Stores the bare number; updateAll multiplies it by 1000 when
                                // sending.
                                timeoutValue = values[valueIndex];
                                SharedPreferences.Editor editor
                                        = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                                editor.putString("buttonSetTimeout_v33", timeoutValue);
                                editor.commit();

                                verifyAndSet();

                            }
                        }).show();
            }
            else
            //not connected
            {
                // Shown when the device is null or disconnected, without saving anything or
                // touching the watch.
                newDialogBuilder()
                        .setTitle(R.string.not_connected)
                        .setMessage(R.string.pairMsg)
                        .setNegativeButton(R.string.ok,  null).show();
            }

        }


    }
}
