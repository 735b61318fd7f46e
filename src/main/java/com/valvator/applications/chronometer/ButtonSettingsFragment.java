/*
 * A settings screen for a connected band's buttons: it lets the user pick an activity label for a
 * default press and for one, two and three pushes, plus a timeout from 3 to 10 seconds, and pushes
 * those choices to the device. onResume reads the five values from default shared preferences and
 * calls updateAll. updateAll resolves the Band, shows the values, translates each label into a
 * numeric activity code and sends all four button codes and the duration. Each picker dialog, once
 * confirmed, stores its value under the same preference key and reruns updateAll, so every change
 * resends the whole configuration.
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
import com.telnonex.band.Database;

import java.util.Arrays;

/**
 * setTitle, newDialogBuilder, newNumberPicker and getLatchedActivity are not declared here and
 * come from the BaseScreen hierarchy; this fragment also serves as the click listener for all six
 * buttons in its layout.
 */
public class ButtonSettingsFragment extends BaseScreen implements View.OnClickListener {

        /**
         * Resolved lazily by updateAll and then kept for the fragment's life, so later calls reuse
         * the same Band instead of looking it up again.
         */
        private Band device;

        /**
         * The first four views show the stored label of each button slot; they are filled by
         * updateAll, not by onCreateView.
         */
        private TextView value_default;
        private TextView value_1_push;
        private TextView value_2_push;
        private TextView value_3_push;
        private TextView worldtimer;
        private TextView textduration;
        private TextView textduration_value;

        /**
         * The current label of each slot, as the visible text of a string resource, or "Bicycle".
         * onResume loads them, the pickers replace them, and updateAll compares them against the
         * resource strings to choose codes.
         */
        private String default_value;
        private String onepush_value;
        private String twopush_value;
        private String treepush_value;
        /**
         * Kept as text holding a whole number of seconds, for example "8", because it is stored
         * with putString and later parsed with Integer.valueOf.
         */
        private String timeout_value;

        private TextView tvError;
        private TextView tvValid;

        private int maxDuration;

        /**
         * Builds the fragment with no arguments bundle, so updateAll finds no serial on it and
         * resolves the device through WatchHelper instead.
         */
        public static ButtonSettingsFragment newInstance(String serial) {
            return new ButtonSettingsFragment();
        }

    /**
     * Runs before onResume in the fragment lifecycle, so every text view field is set before
     * updateAll writes to it.
     */
    @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View v = inflater.inflate(R.layout.fragment_buttonsetting, container, false);
            // All six buttons route to the single onClick below, which dispatches on the view id.
            v.findViewById(R.id.b_default).setOnClickListener(this);
            v.findViewById(R.id.b_1_push).setOnClickListener(this);
            v.findViewById(R.id.b_2_push).setOnClickListener(this);
            v.findViewById(R.id.b_3_push).setOnClickListener(this);
            v.findViewById(R.id.b_worldtimer).setOnClickListener(this);
            v.findViewById(R.id.b_timeout).setOnClickListener(this);

            value_default = (TextView) v.findViewById(R.id.t_default_value);
            value_1_push = (TextView) v.findViewById(R.id.t_1_push_value);
            value_2_push = (TextView) v.findViewById(R.id.t_2_push_value);
            value_3_push = (TextView) v.findViewById(R.id.t_3_push_value);
            worldtimer = (TextView) v.findViewById(R.id.worldtimer);
            textduration = (TextView) v.findViewById(R.id.textduration);
            textduration_value = (TextView) v.findViewById(R.id.textduration_value);

            // The two caption views get fixed resource text; only their value views change at run
            // time.
            worldtimer.setText(R.string.worldtimer);
            textduration.setText(R.string.t_timeout);

            return v;
        }

        @Override
        public void onResume() {
            // The view from onCreateView exists by this point, so getView() below returns that
            // inflated layout.
            super.onResume();

            // The parent's class name shows how the fragment is hosted; when it sits inside a
            // support ViewPager the screen title is left alone, otherwise it is set to the button
            // settings title.
            String currentActivity = getView().getParent().getClass().getName();
            Log.i("XXClassName", currentActivity);

            if (!currentActivity.equals("android.support.v4.view.ViewPager")) {
                setTitle(getString(R.string.title_ButtonSettings));
            }

            // Each key falls back to a fixed default when absent: Walk for the default press,
            // Exercise for one push, Order for two, Golf for three and "8" for the timeout. The
            // stored labels are localized text, so after a change of language a saved label may
            // match no current resource string, and updateAll then sends nothing for that slot.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            default_value = sharedPreferences.getString("buttonSetDefault_v18",getString(R.string.fragment_ChronoSettings_Walk));
            onepush_value = sharedPreferences.getString("buttonSet1Push_v18",getString(R.string.fragment_ChronoSettings_Exercice));
            twopush_value = sharedPreferences.getString("buttonSet2Push_v18",getString(R.string.fragment_ChronoSettings_Order));
            treepush_value = sharedPreferences.getString("buttonSet3Push_v18",getString(R.string.fragment_ChronoSettings_Golf));
            timeout_value = sharedPreferences.getString("buttonSetTimeout_v18","8");
            // Called on every resume, so simply returning to this screen resends the full
            // configuration to a connected device.
            updateAll();
        }

        /**
         * Shared by onResume and by each dialog's confirm action through verifyAndSet; it
         * refreshes the labels and, when a device is known, sends every slot again whether or not
         * it changed.
         */
        private void updateAll()
        {
            Bundle args = getArguments();

            // The serial lookup runs only while no device has been found and an arguments bundle
            // exists, for example a bundle carrying "serial".
            if ((device == null) && (args != null))
            {
                String serial = args.getString("serial");
                // The database result is cast to Band, so anything else stored under that serial
                // would make the cast throw.
                device = (Band) Database.database().deviceForSerial(serial);
            }
            // Falls back to WatchHelper when neither an earlier lookup nor the serial produced a
            // device; if this too gives null, the labels are still shown but nothing is sent.
            if (device == null) device = WatchHelper.whichWatchForMyWatch();

            // Formatting with "%s" shows each stored string unchanged; the timeout gets a " sec"
            // suffix, so "8" is shown as "8 sec".
            value_default.setText(String.format("%s", default_value));
            value_1_push.setText(String.format("%s", onepush_value));
            value_2_push.setText(String.format("%s",twopush_value));
            value_3_push.setText(String.format("%s", treepush_value));
            textduration_value.setText(String.format("%s sec", timeout_value));


            // Send the activity chosen for each button and the timeout to the watch
            if (device != null) {

                // Each label is tested in its own if, not in an else-if chain, so a label equal to
                // none of these sends no code for this slot; were two resources to hold the same
                // text, both calls would run and the later one would be sent last. The numeric
                // codes are passed to the device exactly as written.
                if (getString(R.string.fragment_ChronoSettings_Walk).equals(default_value)) {
                    device.begin_set_firstbutton(1);
                }
                if (getString(R.string.fragment_ChronoSettings_Exercice).equals(default_value)) {
                    device.begin_set_firstbutton(0);
                }
                if (getString(R.string.fragment_ChronoSettings_Field).equals(default_value)) {
                    device.begin_set_firstbutton(7);
                }
                if (getString(R.string.fragment_ChronoSettings_Golf).equals(default_value)) {
                    device.begin_set_firstbutton(3);
                }
                if (getString(R.string.fragment_ChronoSettings_Indoor).equals(default_value)) {
                    device.begin_set_firstbutton(8);
                }
                if (getString(R.string.fragment_ChronoSettings_Order).equals(default_value)) {
                    device.begin_set_firstbutton(17);
                }
                if (getString(R.string.fragment_ChronoSettings_Sleep).equals(default_value)) {
                    device.begin_set_firstbutton(16);
                }
                if (getString(R.string.fragment_ChronoSettings_Swim).equals(default_value)) {
                    device.begin_set_firstbutton(19);
                }
                if (getString(R.string.fragment_ChronoSettings_Treadmill).equals(default_value)) {
                    device.begin_set_firstbutton(18);
                }
                if (getString(R.string.fragment_ChronoSettings_Boat).equals(default_value)) {
                    device.begin_set_firstbutton(20);
                }
                if (getString(R.string.fragment_ChronoSettings_Simulator).equals(default_value)) {
                    device.begin_set_firstbutton(21);
                }
                if (getString(R.string.fragment_ChronoSettings_WT).equals(default_value)) {
                    device.begin_set_firstbutton(22);
                }
                // "Bicycle" is compared as a literal, not as a resource string, so only that exact
                // English text selects this code.
                if ("Bicycle".equals(default_value)) {
                    device.begin_set_firstbutton(23);
                }

                // The one-push label drives begin_set_secondbutton, using the same label-to-code
                // table as the default slot.
                if (getString(R.string.fragment_ChronoSettings_Walk).equals(onepush_value)) {
                    device.begin_set_secondbutton(1);
                }
                if (getString(R.string.fragment_ChronoSettings_Exercice).equals(onepush_value)) {
                    device.begin_set_secondbutton(0);
                }
                if (getString(R.string.fragment_ChronoSettings_Field).equals(onepush_value)) {
                    device.begin_set_secondbutton(7);
                }
                if (getString(R.string.fragment_ChronoSettings_Golf).equals(onepush_value)) {
                    device.begin_set_secondbutton(3);
                }
                if (getString(R.string.fragment_ChronoSettings_Indoor).equals(onepush_value)) {
                    device.begin_set_secondbutton(8);
                }
                if (getString(R.string.fragment_ChronoSettings_Order).equals(onepush_value)) {
                    device.begin_set_secondbutton(17);
                }
                if (getString(R.string.fragment_ChronoSettings_Sleep).equals(onepush_value)) {
                    device.begin_set_secondbutton(16);
                }
                if (getString(R.string.fragment_ChronoSettings_Swim).equals(onepush_value)) {
                    device.begin_set_secondbutton(19);
                }
                if (getString(R.string.fragment_ChronoSettings_Treadmill).equals(onepush_value)) {
                    device.begin_set_secondbutton(18);
                }
                if (getString(R.string.fragment_ChronoSettings_Boat).equals(onepush_value)) {
                    device.begin_set_secondbutton(20);
                }
                if (getString(R.string.fragment_ChronoSettings_Simulator).equals(onepush_value)) {
                    device.begin_set_secondbutton(21);
                }
                if (getString(R.string.fragment_ChronoSettings_WT).equals(onepush_value)) {
                    device.begin_set_secondbutton(22);
                }
                if ("Bicycle".equals(onepush_value)) {
                    device.begin_set_secondbutton(23);
                }

                // The two-push label drives begin_set_thirdbutton with the same table.
                if (getString(R.string.fragment_ChronoSettings_Walk).equals(twopush_value)) {
                    device.begin_set_thirdbutton(1);
                }
                if (getString(R.string.fragment_ChronoSettings_Exercice).equals(twopush_value)) {
                    device.begin_set_thirdbutton(0);
                }
                if (getString(R.string.fragment_ChronoSettings_Field).equals(twopush_value)) {
                    device.begin_set_thirdbutton(7);
                }
                if (getString(R.string.fragment_ChronoSettings_Golf).equals(twopush_value)) {
                    device.begin_set_thirdbutton(3);
                }
                if (getString(R.string.fragment_ChronoSettings_Indoor).equals(twopush_value)) {
                    device.begin_set_thirdbutton(8);
                }
                if (getString(R.string.fragment_ChronoSettings_Order).equals(twopush_value)) {
                    device.begin_set_thirdbutton(17);
                }
                if (getString(R.string.fragment_ChronoSettings_Sleep).equals(twopush_value)) {
                    device.begin_set_thirdbutton(16);
                }
                if (getString(R.string.fragment_ChronoSettings_Swim).equals(twopush_value)) {
                    device.begin_set_thirdbutton(19);
                }
                if (getString(R.string.fragment_ChronoSettings_Treadmill).equals(twopush_value)) {
                    device.begin_set_thirdbutton(18);
                }
                if (getString(R.string.fragment_ChronoSettings_Boat).equals(twopush_value)) {
                    device.begin_set_thirdbutton(20);
                }
                if (getString(R.string.fragment_ChronoSettings_Simulator).equals(twopush_value)) {
                    device.begin_set_thirdbutton(21);
                }
                if (getString(R.string.fragment_ChronoSettings_WT).equals(twopush_value)) {
                    device.begin_set_thirdbutton(22);
                }
                if ("Bicycle".equals(twopush_value)) {
                    device.begin_set_thirdbutton(23);
                }

                // The three-push label drives begin_set_fourbutton with the same table.
                if (getString(R.string.fragment_ChronoSettings_Walk).equals(treepush_value)) {
                    device.begin_set_fourbutton(1);
                }
                if (getString(R.string.fragment_ChronoSettings_Exercice).equals(treepush_value)) {
                    device.begin_set_fourbutton(0);
                }
                if (getString(R.string.fragment_ChronoSettings_Field).equals(treepush_value)) {
                    device.begin_set_fourbutton(7);
                }
                if (getString(R.string.fragment_ChronoSettings_Golf).equals(treepush_value)) {
                    device.begin_set_fourbutton(3);
                }
                if (getString(R.string.fragment_ChronoSettings_Indoor).equals(treepush_value)) {
                    device.begin_set_fourbutton(8);
                }
                if (getString(R.string.fragment_ChronoSettings_Order).equals(treepush_value)) {
                    device.begin_set_fourbutton(17);
                }
                if (getString(R.string.fragment_ChronoSettings_Sleep).equals(treepush_value)) {
                    device.begin_set_fourbutton(16);
                }
                if (getString(R.string.fragment_ChronoSettings_Swim).equals(treepush_value)) {
                    device.begin_set_fourbutton(19);
                }
                if (getString(R.string.fragment_ChronoSettings_Treadmill).equals(treepush_value)) {
                    device.begin_set_fourbutton(18);
                }
                if (getString(R.string.fragment_ChronoSettings_Boat).equals(treepush_value)) {
                    device.begin_set_fourbutton(20);
                }
                if (getString(R.string.fragment_ChronoSettings_Simulator).equals(treepush_value)) {
                    device.begin_set_fourbutton(21);
                }
                if (getString(R.string.fragment_ChronoSettings_WT).equals(treepush_value)) {
                    device.begin_set_fourbutton(22);
                }
                if ("Bicycle".equals(treepush_value)) {
                    device.begin_set_fourbutton(23);
                }

                // Converts seconds to milliseconds: the default "8" sends 8000. Integer.valueOf
                // throws NumberFormatException for text that is not a plain integer; the timeout
                // picker only ever stores "3" to "10".
                device.begin_set_duration(Integer.valueOf(timeout_value) * 1000);

            }
        }

        /**
         * The four slot buttons and the timeout button follow one pattern: nothing happens with no
         * device, an error dialog appears when it is not connected, otherwise a picker dialog
         * opens and a confirmed choice is saved and resent. The world timer button needs no
         * device.
         */
        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.b_default) {
                if (device != null) {
                    if (device.connected()) {
                        // The default button offers every label updateAll sends to the first
                        // button.
                        final String[] values = new String[]{getString(R.string.fragment_ChronoSettings_Walk),getString(R.string.fragment_ChronoSettings_Exercice),getString(R.string.fragment_ChronoSettings_Field),
                                getString(R.string.fragment_ChronoSettings_Golf),getString(R.string.fragment_ChronoSettings_Indoor),getString(R.string.fragment_ChronoSettings_Order),
                                getString(R.string.fragment_ChronoSettings_Sleep),getString(R.string.fragment_ChronoSettings_Swim),getString(R.string.fragment_ChronoSettings_Treadmill),
                                getString(R.string.fragment_ChronoSettings_Boat),getString(R.string.fragment_ChronoSettings_Simulator),getString(R.string.fragment_ChronoSettings_WT)};
                        // Opens on the stored label, or on the first one when it is none of these.
                        final NumberPicker numberPicker = newNumberPicker(values, Math.max(0, Arrays.asList(values).indexOf(default_value)));

                        // Cancel has a null listener, so it only closes the dialog; no field,
                        // preference or device call changes.
                        newDialogBuilder().setTitle(R.string.select).setView(numberPicker).setNegativeButton(R.string.cancel, null)
                                .setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Stores the picked label under the key onResume reads for
                                        // the default button, then resends everything.
                                        default_value = values[numberPicker.getValue()];
                                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                                        // commit() writes synchronously before verifyAndSet runs,
                                        // so a later onResume reads back the value just chosen.
                                        sharedPreferences.edit().putString("buttonSetDefault_v18", default_value).commit();
                                        verifyAndSet();
                                    }
                                }).show();
                    } else {
                        // Shown when a device is known but not connected; the stored value stays
                        // the same and nothing is sent.
                        newDialogBuilder().setTitle(R.string.error).setMessage(R.string.sync_not_available).setNegativeButton(R.string.ok, null).show();
                    }
                }
            }
            else if (v.getId() == R.id.b_1_push) {
                if (device != null) {
                    if (device.connected()) {
                        // The one-push slot offers only three labels, at positions 0 to 2 in this
                        // order.
                        final String[] values = new String[]{getString(R.string.fragment_ChronoSettings_Exercice),getString(R.string.fragment_ChronoSettings_Golf),getString(R.string.fragment_ChronoSettings_Indoor)};
                        // The setValue calls below move the picker to the position of the stored
                        // label; when the label matches none of them, the position stays as
                        // newNumberPicker set it.
                        final NumberPicker numberPicker = newNumberPicker(values, onepush_value);
                        if (getString(R.string.fragment_ChronoSettings_Exercice).equals(onepush_value)) {
                            numberPicker.setValue(0);
                        }
                        if (getString(R.string.fragment_ChronoSettings_Golf).equals(onepush_value)) {
                            numberPicker.setValue(1);
                        }
                        if (getString(R.string.fragment_ChronoSettings_Indoor).equals(onepush_value)) {
                            numberPicker.setValue(2);
                        }

                        newDialogBuilder().setTitle(R.string.select).setView(numberPicker).setNegativeButton(R.string.cancel, null)
                                .setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The picker value is used as an index into the same array
                                        // shown in the dialog, so the label saved is the one on
                                        // screen.
                                        onepush_value = values[numberPicker.getValue()];
                                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                                        sharedPreferences.edit().putString("buttonSet1Push_v18", onepush_value).commit();
                                        verifyAndSet();
                                    }
                                }).show();
                    } else {
                        newDialogBuilder().setTitle(R.string.error).setMessage(R.string.sync_not_available).setNegativeButton(R.string.ok, null).show();
                    }
                }
            }
            else if (v.getId() == R.id.b_2_push) {
                if (device != null) {
                    if (device.connected()) {
                        // The two-push slot offers ten labels; the setValue calls below use
                        // positions 0 to 9 in this array order, so for example Order opens at 3.
                        final String[] values = new String[]{getString(R.string.fragment_ChronoSettings_Exercice),getString(R.string.fragment_ChronoSettings_Golf),getString(R.string.fragment_ChronoSettings_Indoor),
                                getString(R.string.fragment_ChronoSettings_Order),getString(R.string.fragment_ChronoSettings_Sleep),getString(R.string.fragment_ChronoSettings_Swim),
                                getString(R.string.fragment_ChronoSettings_Treadmill),getString(R.string.fragment_ChronoSettings_Boat),getString(R.string.fragment_ChronoSettings_Simulator),getString(R.string.fragment_ChronoSettings_WT)};
                        // As for one push, the matching setValue calls below override the starting
                        // position chosen by newNumberPicker.
                        final NumberPicker numberPicker = newNumberPicker(values, twopush_value);
                        if (getString(R.string.fragment_ChronoSettings_Exercice).equals(twopush_value)) {
                            numberPicker.setValue(0);
                        }
                        if (getString(R.string.fragment_ChronoSettings_Golf).equals(twopush_value)) {
                            numberPicker.setValue(1);
                        }
                        if (getString(R.string.fragment_ChronoSettings_Indoor).equals(twopush_value)) {
                            numberPicker.setValue(2);
                        }
                        if (getString(R.string.fragment_ChronoSettings_Order).equals(twopush_value)) {
                            numberPicker.setValue(3);
                        }
                        if (getString(R.string.fragment_ChronoSettings_Sleep).equals(twopush_value)) {
                            numberPicker.setValue(4);
                        }
                        if (getString(R.string.fragment_ChronoSettings_Swim).equals(twopush_value)) {
                            numberPicker.setValue(5);
                        }
                        if (getString(R.string.fragment_ChronoSettings_Treadmill).equals(twopush_value)) {
                            numberPicker.setValue(6);
                        }
                        if (getString(R.string.fragment_ChronoSettings_Boat).equals(twopush_value)) {
                            numberPicker.setValue(7);
                        }
                        if (getString(R.string.fragment_ChronoSettings_Simulator).equals(twopush_value)) {
                            numberPicker.setValue(8);
                        }
                        if (getString(R.string.fragment_ChronoSettings_WT).equals(twopush_value)) {
                            numberPicker.setValue(9);
                        }
                        if ("Bicycle".equals(twopush_value)) {
                            numberPicker.setValue(10);
                        }

                        newDialogBuilder().setTitle(R.string.select).setView(numberPicker).setNegativeButton(R.string.cancel, null)
                                .setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Replaces the two-push label in memory before it is
                                        // saved, so the updateAll run by verifyAndSet sends the
                                        // new code.
                                        twopush_value = values[numberPicker.getValue()];
                                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                                        sharedPreferences.edit().putString("buttonSet2Push_v18", twopush_value).commit();
                                        verifyAndSet();
                                    }
                                }).show();
                    } else {
                        newDialogBuilder().setTitle(R.string.error).setMessage(R.string.sync_not_available).setNegativeButton(R.string.ok, null).show();
                    }
                }
            }
            else if (v.getId() == R.id.b_3_push) {
                if (device != null) {
                    if (device.connected()) {
                        // The three-push slot offers the same ten labels in the same order as the
                        // two-push slot, so the positions below are identical.
                        final String[] values = new String[]{getString(R.string.fragment_ChronoSettings_Exercice),getString(R.string.fragment_ChronoSettings_Golf),getString(R.string.fragment_ChronoSettings_Indoor),
                                getString(R.string.fragment_ChronoSettings_Order),getString(R.string.fragment_ChronoSettings_Sleep),getString(R.string.fragment_ChronoSettings_Swim),
                                getString(R.string.fragment_ChronoSettings_Treadmill),getString(R.string.fragment_ChronoSettings_Boat),getString(R.string.fragment_ChronoSettings_Simulator),getString(R.string.fragment_ChronoSettings_WT)};
                        final NumberPicker numberPicker = newNumberPicker(values, treepush_value);
                        if (getString(R.string.fragment_ChronoSettings_Exercice).equals(treepush_value)) {
                            numberPicker.setValue(0);
                        }
                        if (getString(R.string.fragment_ChronoSettings_Golf).equals(treepush_value)) {
                            numberPicker.setValue(1);
                        }
                        if (getString(R.string.fragment_ChronoSettings_Indoor).equals(treepush_value)) {
                            numberPicker.setValue(2);
                        }
                        if (getString(R.string.fragment_ChronoSettings_Order).equals(treepush_value)) {
                            numberPicker.setValue(3);
                        }
                        if (getString(R.string.fragment_ChronoSettings_Sleep).equals(treepush_value)) {
                            numberPicker.setValue(4);
                        }
                        if (getString(R.string.fragment_ChronoSettings_Swim).equals(treepush_value)) {
                            numberPicker.setValue(5);
                        }
                        if (getString(R.string.fragment_ChronoSettings_Treadmill).equals(treepush_value)) {
                            numberPicker.setValue(6);
                        }
                        if (getString(R.string.fragment_ChronoSettings_Boat).equals(treepush_value)) {
                            numberPicker.setValue(7);
                        }
                        if (getString(R.string.fragment_ChronoSettings_Simulator).equals(treepush_value)) {
                            numberPicker.setValue(8);
                        }
                        if (getString(R.string.fragment_ChronoSettings_WT).equals(treepush_value)) {
                            numberPicker.setValue(9);
                        }
                        if ("Bicycle".equals(treepush_value)) {
                            numberPicker.setValue(10);
                        }

                        newDialogBuilder().setTitle(R.string.select).setView(numberPicker).setNegativeButton(R.string.cancel, null)
                                .setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Same save-and-resend sequence as the other slots, using
                                        // the three-push preference key.
                                        treepush_value = values[numberPicker.getValue()];
                                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                                        sharedPreferences.edit().putString("buttonSet3Push_v18", treepush_value).commit();
                                        verifyAndSet();
                                    }
                                }).show();
                    } else {
                        newDialogBuilder().setTitle(R.string.error).setMessage(R.string.sync_not_available).setNegativeButton(R.string.ok, null).show();
                    }
                }
            }
            else if (v.getId() == R.id.b_worldtimer) {

                // The world timer screen is added over main_view rather than replacing it, after
                // WatchHelper processes the fragments already in that container within the same
                // transaction.
                WorldTimeFragment fragment1 = new WorldTimeFragment();

                FragmentManager fragmentManager = getLatchedActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.main_view, fragment1);
                WatchHelper.hideHiddenFragments(fragmentManager, fragmentTransaction, R.id.main_view);
                // Adding the transaction to the back stack lets the Back button undo it and return
                // to this screen.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
            else if (v.getId() == R.id.b_timeout) {
            if (device != null) {
                if (device.connected()) {
                    // Whole seconds as strings, at positions 0 to 7; the stored default "8"
                    // matches position 5.
                    final String[] values = new String[]{"3", "4", "5", "6", "7", "8", "9", "10"};
                    timeout_value.replace(" sec", "");
                    final NumberPicker numberPicker = newNumberPicker(values, timeout_value);
                    if ("3".equals(timeout_value)) {numberPicker.setValue(0);}
                    if ("4".equals(timeout_value)) {numberPicker.setValue(1);}
                    if ("5".equals(timeout_value)) {numberPicker.setValue(2);}
                    if ("6".equals(timeout_value)) {numberPicker.setValue(3);}
                    if ("7".equals(timeout_value)) {numberPicker.setValue(4);}
                    if ("8".equals(timeout_value)) {numberPicker.setValue(5);}
                    if ("9".equals(timeout_value)) {numberPicker.setValue(6);}
                    if ("10".equals(timeout_value)) {numberPicker.setValue(7);}
                    newDialogBuilder().setTitle(R.string.timeout_title).setView(numberPicker).setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Stores the digits alone, without " sec", which keeps the
                                    // value parseable by Integer.valueOf in updateAll.
                                    timeout_value = values[numberPicker.getValue()];
                                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                                    sharedPreferences.edit().putString("buttonSetTimeout_v18", timeout_value).commit();
                                    verifyAndSet();
                                }
                            }).show();
                } else {
                    newDialogBuilder().setTitle(R.string.error).setMessage(R.string.sync_not_available).setNegativeButton(R.string.ok, null).show();
                }
            }

            }
        }

        /**
         * Delegates straight to updateAll, so a confirmed choice in any dialog redraws every label
         * and sends all four button codes and the duration again.
         */
        private void verifyAndSet() {
            updateAll();
        }
    }
