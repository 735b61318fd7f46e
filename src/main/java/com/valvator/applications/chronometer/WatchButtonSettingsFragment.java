/*
 * Shows and edits which watch function each physical button starts, and how many seconds a display
 * stays up, then sends those choices to the band through its begin_set_* calls. onCreateView binds
 * five tappable rows and their description texts. onResume loads every choice from the default
 * shared preferences and calls updateAll, which resolves the band once, writes the texts and sends
 * button codes and a millisecond duration for hardware version 18, 30 or 33. Tapping a row opens a
 * NumberPicker dialog, and its OK button saves the pick under a preference key and calls
 * verifyAndSet, so each change re-sends the whole set for that version. Each of the three versions
 * keeps its own three push fields and preference keys.
 */
package com.valvator.applications.chronometer;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.telnonex.band.Band;
import com.telnonex.band.Database;

import java.util.Arrays;

/**
 * Implements OnClickListener itself, so the single onClick below serves all five rows. setTitle,
 * newDialogBuilder and newNumberPicker are not defined here and come from BaseScreen or its
 * ancestors.
 */
public class WatchButtonSettingsFragment extends BaseScreen implements View.OnClickListener {

    /**
     * Description texts under each row. updateAll writes the default and duration texts on every
     * call, but the three push texts only when the band reports version 18, 30 or 33.
     */
    private TextView defaultPushItemDescription;
    private TextView firstPushItemDescription;
    private TextView secondPushItemDescription;
    private TextView thirdPushItemDescription;
    /**
     * Shows durationValue with " sec" appended, so a stored "8" reads "8 sec".
     */
    private TextView displayDurationItemDescription;

    /**
     * Function name picked on the default row, kept under "setDefault" with R.string.workout as
     * fallback. On version 18 updateAll turns it into the first button's code; versions 30 and 33
     * hide this row and never send it.
     */
    private String defaultValue;
    /**
     * Version 18 push choices sit one slot above their own numbering: updateAll sends the first to
     * the second button, the second to the third and the third to the fourth, because the first
     * button takes defaultValue.
     */
    private String firstPushValueV18;
    private String secondPushValueV18;
    private String thirdPushValueV18;

    /**
     * Version 30 push choices are shifted the same way, feeding the second, third and fourth
     * buttons; no first-button code is sent for this version.
     */
    private String firstPushValueV30;
    private String secondPushValueV30;
    private String thirdPushValueV30;

    /**
     * Version 33 push choices map straight onto the first, second and third buttons; no
     * fourth-button code is sent for this version.
     */
    private String firstPushValueV33;
    private String secondPushValueV33;
    private String thirdPushValueV33;
    /**
     * Display duration in seconds as a decimal string, "8" when never saved. The picker here
     * writes only "3" to "10", and updateAll multiplies it by 1000, so "8" goes out as 8000.
     */
    private String durationValue;

    /**
     * Band found on the first updateAll and then reused for the life of this fragment. While it is
     * null, taps on any row do nothing and updateAll sends nothing.
     */
    private Band device;
    /**
     * Default row and its clickable layout are kept as fields so updateAll can hide both for
     * versions 30 and 33.
     */
    private LinearLayout mDefaultPush;
    private RelativeLayout mDefaultPushLayout;
    /**
     * Built this way the arguments stay null, so updateAll skips the serial lookup and falls back
     * to WatchHelper; newInstance is the path that supplies a serial.
     */
    public WatchButtonSettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Puts the serial in the fragment arguments under "serial". updateAll reads it back to find
     * the band in Database, and the framework restores arguments when it recreates the fragment.
     */
    public static WatchButtonSettingsFragment newInstance(String serial) {
        WatchButtonSettingsFragment fragment = new WatchButtonSettingsFragment();
        Bundle args = new Bundle();
        args.putString("serial", serial);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only binds views and listeners. The texts stay as the layout defines them until onResume
     * runs updateAll, which depends on every field set here being non-null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_watch_button_settings, container, false);
        mDefaultPush = (LinearLayout)view.findViewById(R.id.default_push);
        mDefaultPushLayout = (RelativeLayout)view.findViewById(R.id.default_push_layout);
        // All five rows send taps to this fragment's onClick, which tells them apart by view id.
        mDefaultPushLayout.setOnClickListener(this);
        view.findViewById(R.id.first_push_layout).setOnClickListener(this);
        view.findViewById(R.id.second_push_layout).setOnClickListener(this);
        view.findViewById(R.id.third_push_layout).setOnClickListener(this);
        view.findViewById(R.id.duration_layout).setOnClickListener(this);

        // These five TextViews are the only views updateAll writes into, apart from hiding the
        // default row.
        defaultPushItemDescription = (TextView)view.findViewById(R.id.default_push_item_description);
        firstPushItemDescription = (TextView)view.findViewById(R.id.first_push_item_description);
        secondPushItemDescription = (TextView)view.findViewById(R.id.second_push_item_description);
        thirdPushItemDescription = (TextView)view.findViewById(R.id.third_push_item_description);
        displayDurationItemDescription = (TextView)view.findViewById(R.id.duration_item_description);

        return view;
    }

    /**
     * Runs on every return to the screen, so the preferences are re-read and the whole
     * configuration is sent to the band again each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The runtime class of this view's parent decides the title. Inside a support-library
        // ViewPager the title is left alone; any other parent gets the watch_button string.
        // getView() is non-null here because onCreateView returned a view.
        String classname= getView().getParent().getClass().getName();
        Log.i("XXClassName",classname);
        if(!classname.equals("android.support.v4.view.ViewPager")){
            setTitle(getString(R.string.watch_button));
        }
        // Each key falls back to a fixed default when it was never saved, and these defaults are
        // also what the rows show on first use. They have to be loaded before updateAll, which
        // reads nothing but these fields.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        defaultValue = pref.getString("setDefault", getString(R.string.workout));
        durationValue = pref.getString("setDurationItem", "8");
        //V18
        firstPushValueV18 = pref.getString("setFirstPushV18", getString(R.string.worksout_start_store));
        secondPushValueV18 = pref.getString("setSecondPushV18", getString(R.string.lap_time));
        thirdPushValueV18 = pref.getString("setThirdPushV18", getString(R.string.dismiss));

        //V30
        firstPushValueV30 = pref.getString("setFirstPushV30", getString(R.string.workout));
        secondPushValueV30 = pref.getString("setSecondPushV30", getString(R.string.lap_split_1));
        thirdPushValueV30 = pref.getString("setThirdPushV30", getString(R.string.dismiss));

        //V33
        firstPushValueV33 = pref.getString("setFirstPushV33", getString(R.string.workout));
        // Version 33 differs from the others here: its second push falls back to watch_face rather
        // than a lap function.
        secondPushValueV33 = pref.getString("setSecondPushV33", getString(R.string.watch_face));
        thirdPushValueV33 = pref.getString("setThirdPushV33", getString(R.string.dismiss));

        // Sends the loaded values straight to the band, so opening this screen alone pushes the
        // stored configuration.
        updateAll();
    }

    /**
     * Sends the whole configuration for the band's version on every call, not just the value that
     * changed. Version 18 gets up to four button codes plus the duration, version 30 up to three
     * codes for the second to fourth buttons plus the duration, and version 33 up to three codes
     * for the first to third buttons plus the duration. A stored name that matches none of a
     * chain's strings sends nothing for that button.
     */
    private void updateAll(){
        Bundle bundle = getArguments();
        // The serial lookup runs only while device is still null, so a band found once is kept
        // even if a later lookup would give another.
        if (device == null && bundle!=null) {
            String serial = bundle.getString("serial");
            device = (Band)Database.database().deviceForSerial(serial);

        }
        // Fallback when there are no arguments or the serial lookup gave null; if this also gives
        // null, only the two texts below change.
        if (device == null) device = WatchHelper.whichWatchForMyWatch();
        defaultPushItemDescription.setText(String.format("%s", defaultValue));
        displayDurationItemDescription.setText(String.format("%s sec", durationValue));

        // With no band, the push texts keep whatever they showed before and no begin_set_* call is
        // made.
        if(device!=null) {
            // The chains compare the stored display string with the resource strings of the
            // current locale, plus the literal "Bicycle". Version 18 codes: workout 1,
            // worksout_start_store 0, lap_split_1 7, dismiss 3, chronometer 8, lap_time 17,
            // down_timer 16, heart_test 19, alarm 18, interval 20, stride_test 21, cyclometer 22,
            // "Bicycle" 23.
            if (device.hardwareVersion() == 18) {
                // Version 18 keeps the default row visible and shows its own three push fields on
                // the push rows.
                firstPushItemDescription.setText(String.format("%s", firstPushValueV18));
                secondPushItemDescription.setText(String.format("%s", secondPushValueV18));
                thirdPushItemDescription.setText(String.format("%s", thirdPushValueV18));

                //first button for V18
                if (getString(R.string.workout).equals(defaultValue)) { device.begin_set_firstbutton(1); }
                else if(getString(R.string.worksout_start_store).equals(defaultValue)) { device.begin_set_firstbutton(0);}
                else if(getString(R.string.lap_split_1).equals(defaultValue)) { device.begin_set_firstbutton(7);}
                else if(getString(R.string.dismiss).equals(defaultValue)) { device.begin_set_firstbutton(3);}
                else if(getString(R.string.chronometer).equals(defaultValue)) { device.begin_set_firstbutton(8);}
                else if(getString(R.string.lap_time).equals(defaultValue)) { device.begin_set_firstbutton(17);}
                else if(getString(R.string.down_timer).equals(defaultValue)) { device.begin_set_firstbutton(16);}
                else if(getString(R.string.heart_test).equals(defaultValue)) { device.begin_set_firstbutton(19);}
                else if(getString(R.string.alarm).equals(defaultValue)) { device.begin_set_firstbutton(18);}
                else if(getString(R.string.interval).equals(defaultValue)) { device.begin_set_firstbutton(20);}
                else if(getString(R.string.stride_test).equals(defaultValue)) { device.begin_set_firstbutton(21);}
                else if(getString(R.string.cyclometer).equals(defaultValue)) { device.begin_set_firstbutton(22);}
                else if("Bicycle".equals(defaultValue)){device.begin_set_firstbutton(23);}


                //second button for V18
                if (getString(R.string.workout).equals(firstPushValueV18)) { device.begin_set_secondbutton(1); }
                else if(getString(R.string.worksout_start_store).equals(firstPushValueV18)) { device.begin_set_secondbutton(0);}
                else if(getString(R.string.lap_split_1).equals(firstPushValueV18)) { device.begin_set_secondbutton(7);}
                else if(getString(R.string.dismiss).equals(firstPushValueV18)) { device.begin_set_secondbutton(3);}
                else if(getString(R.string.chronometer).equals(firstPushValueV18)) { device.begin_set_secondbutton(8);}
                else if(getString(R.string.lap_time).equals(firstPushValueV18)) { device.begin_set_secondbutton(17);}
                else if(getString(R.string.down_timer).equals(firstPushValueV18)) { device.begin_set_secondbutton(16);}
                else if(getString(R.string.heart_test).equals(firstPushValueV18)) { device.begin_set_secondbutton(19);}
                else if(getString(R.string.alarm).equals(firstPushValueV18)) { device.begin_set_secondbutton(18);}
                else if(getString(R.string.interval).equals(firstPushValueV18)) { device.begin_set_secondbutton(20);}
                else if(getString(R.string.stride_test).equals(firstPushValueV18)) { device.begin_set_secondbutton(21);}
                else if(getString(R.string.cyclometer).equals(firstPushValueV18)) { device.begin_set_secondbutton(22);}
                // "Bicycle" is matched by its literal name, not a resource string, and sends code
                // 23 to the second button.
                if("Bicycle".equals(firstPushValueV18)){device.begin_set_secondbutton(23);}



                //third button for V18
                if (getString(R.string.workout).equals(secondPushValueV18)) { device.begin_set_thirdbutton(1); }
                else if(getString(R.string.worksout_start_store).equals(secondPushValueV18)) { device.begin_set_thirdbutton(0);}
                else if(getString(R.string.lap_split_1).equals(secondPushValueV18)) { device.begin_set_thirdbutton(7);}
                else if(getString(R.string.dismiss).equals(secondPushValueV18)) { device.begin_set_thirdbutton(3);}
                else if(getString(R.string.chronometer).equals(secondPushValueV18)) { device.begin_set_thirdbutton(8);}
                else if(getString(R.string.lap_time).equals(secondPushValueV18)) { device.begin_set_thirdbutton(17);}
                else if(getString(R.string.down_timer).equals(secondPushValueV18)) { device.begin_set_thirdbutton(16);}
                else if(getString(R.string.heart_test).equals(secondPushValueV18)) { device.begin_set_thirdbutton(19);}
                else if(getString(R.string.alarm).equals(secondPushValueV18)) { device.begin_set_thirdbutton(18);}
                else if(getString(R.string.interval).equals(secondPushValueV18)) { device.begin_set_thirdbutton(20);}
                else if(getString(R.string.stride_test).equals(secondPushValueV18)) { device.begin_set_thirdbutton(21);}
                else if(getString(R.string.cyclometer).equals(secondPushValueV18)) { device.begin_set_thirdbutton(22);}
                else if("Bicycle".equals(secondPushValueV18)){device.begin_set_thirdbutton(23);}


                //fourth button for V18
                if (getString(R.string.workout).equals(thirdPushValueV18)) { device.begin_set_fourbutton(1); }
                else if(getString(R.string.worksout_start_store).equals(thirdPushValueV18)) { device.begin_set_fourbutton(0);}
                else if(getString(R.string.lap_split_1).equals(thirdPushValueV18)) { device.begin_set_fourbutton(7);}
                else if(getString(R.string.dismiss).equals(thirdPushValueV18)) { device.begin_set_fourbutton(3);}
                else if(getString(R.string.chronometer).equals(thirdPushValueV18)) { device.begin_set_fourbutton(8);}
                else if(getString(R.string.lap_time).equals(thirdPushValueV18)) { device.begin_set_fourbutton(17);}
                else if(getString(R.string.down_timer).equals(thirdPushValueV18)) { device.begin_set_fourbutton(16);}
                else if(getString(R.string.heart_test).equals(thirdPushValueV18)) { device.begin_set_fourbutton(19);}
                else if(getString(R.string.alarm).equals(thirdPushValueV18)) { device.begin_set_fourbutton(18);}
                else if(getString(R.string.interval).equals(thirdPushValueV18)) { device.begin_set_fourbutton(20);}
                else if(getString(R.string.stride_test).equals(thirdPushValueV18)) { device.begin_set_fourbutton(21);}
                else if(getString(R.string.cyclometer).equals(thirdPushValueV18)) { device.begin_set_fourbutton(22);}
                else if("Bicycle".equals(thirdPushValueV18)){device.begin_set_fourbutton(23);}
                // Example: a stored "5" sends 5000. Integer.valueOf throws NumberFormatException
                // on text that is not a plain integer, and the picker here stores only "3" to
                // "10".
                String set = durationValue;
                device.begin_set_duration(Integer.valueOf(set) * 1000);
            }else if(device.hardwareVersion() == 30){
                // Version 30 has no default setting, so both the row and its layout are hidden.
                // Its codes match version 18's, minus worksout_start_store, and start from the
                // second button.
                mDefaultPush.setVisibility(View.GONE);
                mDefaultPushLayout.setVisibility(View.GONE);
                firstPushItemDescription.setText(String.format("%s", firstPushValueV30));
                secondPushItemDescription.setText(String.format("%s", secondPushValueV30));
                thirdPushItemDescription.setText(String.format("%s", thirdPushValueV30));

                //second button for V30
                if (getString(R.string.workout).equals(firstPushValueV30)) { device.begin_set_secondbutton(1); }
                else if(getString(R.string.lap_split_1).equals(firstPushValueV30)) { device.begin_set_secondbutton(7);}
                else if(getString(R.string.dismiss).equals(firstPushValueV30)) { device.begin_set_secondbutton(3);}
                else if(getString(R.string.chronometer).equals(firstPushValueV30)) { device.begin_set_secondbutton(8);}
                else if(getString(R.string.lap_time).equals(firstPushValueV30)) { device.begin_set_secondbutton(17);}
                else if(getString(R.string.down_timer).equals(firstPushValueV30)) { device.begin_set_secondbutton(16);}
                else if(getString(R.string.heart_test).equals(firstPushValueV30)) { device.begin_set_secondbutton(19);}
                else if(getString(R.string.alarm).equals(firstPushValueV30)) { device.begin_set_secondbutton(18);}
                else if(getString(R.string.interval).equals(firstPushValueV30)) { device.begin_set_secondbutton(20);}
                else if(getString(R.string.stride_test).equals(firstPushValueV30)) { device.begin_set_secondbutton(21);}
                else if(getString(R.string.cyclometer).equals(firstPushValueV30)) { device.begin_set_secondbutton(22);}
                else if("Bicycle".equals(firstPushValueV30)){device.begin_set_secondbutton(23);}



                //third button for V30
                if (getString(R.string.workout).equals(secondPushValueV30)) { device.begin_set_thirdbutton(1); }
                else if(getString(R.string.lap_split_1).equals(secondPushValueV30)) { device.begin_set_thirdbutton(7);}
                else if(getString(R.string.dismiss).equals(secondPushValueV30)) { device.begin_set_thirdbutton(3);}
                else if(getString(R.string.chronometer).equals(secondPushValueV30)) { device.begin_set_thirdbutton(8);}
                else if(getString(R.string.lap_time).equals(secondPushValueV30)) { device.begin_set_thirdbutton(17);}
                else if(getString(R.string.down_timer).equals(secondPushValueV30)) { device.begin_set_thirdbutton(16);}
                else if(getString(R.string.heart_test).equals(secondPushValueV30)) { device.begin_set_thirdbutton(19);}
                else if(getString(R.string.alarm).equals(secondPushValueV30)) { device.begin_set_thirdbutton(18);}
                else if(getString(R.string.interval).equals(secondPushValueV30)) { device.begin_set_thirdbutton(20);}
                else if(getString(R.string.stride_test).equals(secondPushValueV30)) { device.begin_set_thirdbutton(21);}
                else if(getString(R.string.cyclometer).equals(secondPushValueV30)) { device.begin_set_thirdbutton(22);}
                else if("Bicycle".equals(secondPushValueV30)){device.begin_set_thirdbutton(23);}




                //fourth button for V30
                if (getString(R.string.workout).equals(thirdPushValueV30)) { device.begin_set_fourbutton(1); }
                else if(getString(R.string.lap_split_1).equals(thirdPushValueV30)) { device.begin_set_fourbutton(7);}
                else if(getString(R.string.dismiss).equals(thirdPushValueV30)) { device.begin_set_fourbutton(3);}
                else if(getString(R.string.chronometer).equals(thirdPushValueV30)) { device.begin_set_fourbutton(8);}
                else if(getString(R.string.lap_time).equals(thirdPushValueV30)) { device.begin_set_fourbutton(17);}
                else if(getString(R.string.down_timer).equals(thirdPushValueV30)) { device.begin_set_fourbutton(16);}
                else if(getString(R.string.heart_test).equals(thirdPushValueV30)) { device.begin_set_fourbutton(19);}
                else if(getString(R.string.alarm).equals(thirdPushValueV30)) { device.begin_set_fourbutton(18);}
                else if(getString(R.string.interval).equals(thirdPushValueV30)) { device.begin_set_fourbutton(20);}
                else if(getString(R.string.stride_test).equals(thirdPushValueV30)) { device.begin_set_fourbutton(21);}
                else if(getString(R.string.cyclometer).equals(thirdPushValueV30)) { device.begin_set_fourbutton(22);}
                else if("Bicycle".equals(thirdPushValueV30)){device.begin_set_fourbutton(23);}
                // Duration follows the same rule as version 18: seconds times 1000, so "10" goes
                // out as 10000.
                String set = durationValue;
                device.begin_set_duration(Integer.valueOf(set) * 1000);
            }else if(device.hardwareVersion() == 33){
                // Version 33 hides the default row too and shows its own three push fields.
                mDefaultPush.setVisibility(View.GONE);
                mDefaultPushLayout.setVisibility(View.GONE);
                // Version 33's first and second buttons accept only workout 1, watch_face 2,
                // dismiss 3 and tempo 9. The third button also accepts the lap, timer, test,
                // cyclometer and "Bicycle" codes shared with the other versions.
                firstPushItemDescription.setText(String.format("%s", firstPushValueV33));
                secondPushItemDescription.setText(String.format("%s", secondPushValueV33));
                thirdPushItemDescription.setText(String.format("%s", thirdPushValueV33));

                //first button for V33
                if (getString(R.string.workout).equals(firstPushValueV33)) { device.begin_set_firstbutton(1); }
                else if(getString(R.string.watch_face).equals(firstPushValueV33)) { device.begin_set_firstbutton(2);}
                else if(getString(R.string.dismiss).equals(firstPushValueV33)) { device.begin_set_firstbutton(3);}
                else if(getString(R.string.tempo).equals(firstPushValueV33)) { device.begin_set_firstbutton(9);}

                //second button for V33
                if (getString(R.string.workout).equals(secondPushValueV33)) { device.begin_set_secondbutton(1); }
                else if(getString(R.string.watch_face).equals(secondPushValueV33)) { device.begin_set_secondbutton(2);}
                else if(getString(R.string.dismiss).equals(secondPushValueV33)) { device.begin_set_secondbutton(3);}
                else if(getString(R.string.tempo).equals(secondPushValueV33)) { device.begin_set_secondbutton(9);}


                //third button for V33
                if (getString(R.string.workout).equals(thirdPushValueV33)) { device.begin_set_thirdbutton(1); }
                else if(getString(R.string.watch_face).equals(thirdPushValueV33)) { device.begin_set_thirdbutton(2);}
                else if(getString(R.string.dismiss).equals(thirdPushValueV33)) { device.begin_set_thirdbutton(3);}
                else if(getString(R.string.lap_time).equals(thirdPushValueV33)) { device.begin_set_thirdbutton(17);}
                else if(getString(R.string.down_timer).equals(thirdPushValueV33)) { device.begin_set_thirdbutton(16);}
                else if(getString(R.string.heart_test).equals(thirdPushValueV33)) { device.begin_set_thirdbutton(19);}
                else if(getString(R.string.alarm).equals(thirdPushValueV33)) { device.begin_set_thirdbutton(18);}
                else if(getString(R.string.interval).equals(thirdPushValueV33)) { device.begin_set_thirdbutton(20);}
                else if(getString(R.string.stride_test).equals(thirdPushValueV33)) { device.begin_set_thirdbutton(21);}
                else if(getString(R.string.cyclometer).equals(thirdPushValueV33)) { device.begin_set_thirdbutton(22);}
                else if(getString(R.string.tempo).equals(thirdPushValueV33)) { device.begin_set_thirdbutton(9);}
                else if("Bicycle".equals(thirdPushValueV33)){device.begin_set_thirdbutton(23);}
                // Same seconds-to-milliseconds step: "3" goes out as 3000.
                String set = durationValue;
                device.begin_set_duration(Integer.valueOf(set) * 1000);
            }
        }
    }

    /**
     * Called from every OK handler after its preference commit. It only delegates to updateAll,
     * which re-sends every setting for the current version, not just the one just picked.
     */
    private void verifyAndSet(){
        updateAll();
    }

    @Override
    public void onClick(View view) {
        // The default row, the three push rows and the duration row follow the same rule. With no
        // device a tap does nothing. With a disconnected device a tap shows a dialog. With a
        // connected device a tap opens the picker for its hardware version. Versions other than
        // 18, 30 and 33 get no picker; the default row has one for version 18 only.
        if(view.getId() == R.id.default_push_layout){
            if (device != null) {
                if (device.connected()) {
                    if (device.hardwareVersion() == 18) {
                        showPickerDefaultV18();
                    }
                } else {
                    // The dialog has only a dismiss button and saves nothing, so the stored value
                    // stays as it was.
                    newDialogBuilder()
                            .setTitle(R.string.dialog_not_connected_title)
                            .setMessage(R.string.not_connected)
                            .setNegativeButton(R.string.button_dismiss, null)
                            .show();
                }
            }
        }
        // These are separate ifs rather than else-if, but a tapped view has one id, so at most one
        // block runs per tap.
        if(view.getId() == R.id.first_push_layout){
            if (device != null) {
                if (device.connected()) {
                    if (device.hardwareVersion() == 18) {
                        showPickerFirstPushV18();
                    } else if (device.hardwareVersion() == 30) {
                        showPickerFirstPushV30();
                    }else if (device.hardwareVersion() == 33) {
                        showPickerFirstPushV33();
                    }
                } else {
                    newDialogBuilder()
                            .setTitle(R.string.dialog_not_connected_title)
                            .setMessage(R.string.not_connected)
                            .setNegativeButton(R.string.button_dismiss, null)
                            .show();
                }
            }
        }
        // Second push row: version 18 feeds the third button, version 30 the third button, version
        // 33 the second button.
        if(view.getId() == R.id.second_push_layout){
            if (device != null) {
                if (device.connected()) {
                    if (device.hardwareVersion() == 18) {
                        showPickerSecondPushV18();
                    } else if (device.hardwareVersion() == 30) {
                        showPickerSecondPushV30();
                    } else if (device.hardwareVersion() == 33) {
                        showPickerSecondPushV33();
                    }
                } else {
                    newDialogBuilder()
                            .setTitle(R.string.dialog_not_connected_title)
                            .setMessage(R.string.not_connected)
                            .setNegativeButton(R.string.button_dismiss, null)
                            .show();
                }
            }
        }

        // Third push row: versions 18 and 30 feed the fourth button, version 33 the third button.
        if(view.getId() == R.id.third_push_layout){
            if (device != null) {
                if (device.connected()) {
                    if (device.hardwareVersion() == 18) {
                        showPickerThirdPushV18();
                    } else if (device.hardwareVersion() == 30) {
                        showPickerThirdPushV30();
                    } else if(device.hardwareVersion() == 33){
                        showPickerThirdPushV33();
                    }
                } else {
                    newDialogBuilder()
                            .setTitle(R.string.dialog_not_connected_title)
                            .setMessage(R.string.not_connected)
                            .setNegativeButton(R.string.button_dismiss, null)
                            .show();
                }
            }
        }

        // Unlike the push rows, the duration picker is built inline and is shown for any connected
        // band whatever its version, though updateAll sends a duration only to versions 18, 30 and
        // 33.
        if (view.getId()==R.id.duration_layout){
            if (device != null) {
                if (device.connected()) {
                    // Offers 3 to 10 seconds. The OK handler saves the string at the picker's
                    // position, so position 5 saves "8".
                    final String[] items = {"3", "4", "5", "6","7","8", "9", "10"};
                    durationValue.replace(" sec","");
                    // The setValue calls below then pick the stored value's position, for example
                    // "8" gives 5. A stored value outside "3" to "10" matches none of them.
                    final NumberPicker numberPicker = newNumberPicker(items, durationValue);

                    if("3".equals(durationValue))numberPicker.setValue(0);
                    if("4".equals(durationValue))numberPicker.setValue(1);
                    if("5".equals(durationValue))numberPicker.setValue(2);
                    if("6".equals(durationValue))numberPicker.setValue(3);
                    if("7".equals(durationValue))numberPicker.setValue(4);
                    if("8".equals(durationValue))numberPicker.setValue(5);
                    if("9".equals(durationValue))numberPicker.setValue(6);
                    if("10".equals(durationValue))numberPicker.setValue(7);


                    newDialogBuilder()
                            .setTitle(R.string.display_duration)
                            .setView(numberPicker)
                            .setNegativeButton(R.string.button_cancel, null)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    // The picker's value is used as an index into items, so value
                                    // 2 saves "5".
                                    durationValue = items[numberPicker.getValue()];
                                    // commit writes the preference before returning, then
                                    // verifyAndSet sends the new duration together with all button
                                    // codes.
                                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("setDurationItem", durationValue).commit();
                                    verifyAndSet();
                                }
                            })
                            .show();
                }else {
                    newDialogBuilder()
                            .setTitle(R.string.dialog_not_connected_title)
                            .setMessage(R.string.not_connected)
                            .setNegativeButton(R.string.button_dismiss, null)
                            .show();
                }
            }

        }
    }


    /**
     * Version 18 default push offers every function updateAll sends to the first button, and
     * feeds that button.
     */
    private void showPickerDefaultV18() {
        // Twelve functions in the same order as updateAll's first-button chain, without "Bicycle".
        // A stored lap_time string sits at index 5 and the picker opens there.
        final String[] items = {getString(R.string.workout), getString(R.string.worksout_start_store), getString(R.string.lap_split_1), getString(R.string.dismiss),
                getString(R.string.chronometer), getString(R.string.lap_time), getString(R.string.down_timer), getString(R.string.heart_test),
                getString(R.string.alarm), getString(R.string.interval), getString(R.string.stride_test), getString(R.string.cyclometer)};
        // Opens on the stored function, or on the first one when it is none of these.
        final NumberPicker numberPicker = newNumberPicker(items, Math.max(0, Arrays.asList(items).indexOf(defaultValue)));

        // The title comes from R.string.device; cancel closes the dialog without saving or
        // sending.
        newDialogBuilder()
                .setTitle(R.string.device)
                .setView(numberPicker)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Saves the display string, not a code; updateAll turns it back into the
                        // first button's code on every send.
                        defaultValue = items[numberPicker.getValue()];
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("setDefault", defaultValue).commit();
                        verifyAndSet();
                    }
                })
                .show();
    }

    /**
     * Offers worksout_start_store, dismiss and chronometer only; the pick goes to the second
     * button as code 0, 3 or 8.
     */
    private void showPickerFirstPushV18() {
        final String[] items = {getString(R.string.worksout_start_store), getString(R.string.dismiss), getString(R.string.chronometer)};
        final NumberPicker numberPicker = newNumberPicker(items, firstPushValueV18);


        // Selects the stored value's position, for example dismiss gives 1. If the stored value is
        // none of the three, the starting position is left to newNumberPicker.
        if(getString(R.string.worksout_start_store).equals(firstPushValueV18))numberPicker.setValue(0);
        else if(getString(R.string.dismiss).equals(firstPushValueV18))numberPicker.setValue(1);
        else if(getString(R.string.chronometer).equals(firstPushValueV18))numberPicker.setValue(2);

        newDialogBuilder()
                .setTitle(R.string.device)
                .setView(numberPicker)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Stored under "setFirstPushV18"; onResume reads the same key back, so the
                        // pick survives leaving the screen.
                        firstPushValueV18 = items[numberPicker.getValue()];
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("setFirstPushV18", firstPushValueV18).commit();
                        verifyAndSet();
                    }
                })
                .show();
    }
    /**
     * Offers workout, lap_split_1, dismiss and chronometer; the pick goes to the second button as
     * code 1, 7, 3 or 8.
     */
    private void showPickerFirstPushV30() {
        final String[] items = {getString(R.string.workout), getString(R.string.lap_split_1), getString(R.string.dismiss), getString(R.string.chronometer)};
        final NumberPicker numberPicker = newNumberPicker(items, firstPushValueV30);


        if(getString(R.string.workout).equals(firstPushValueV30))numberPicker.setValue(0);
        else if(getString(R.string.lap_split_1).equals(firstPushValueV30))numberPicker.setValue(1);
        else if(getString(R.string.dismiss).equals(firstPushValueV30))numberPicker.setValue(2);
        else if(getString(R.string.chronometer).equals(firstPushValueV30))numberPicker.setValue(3);
        else if(getString(R.string.lap_time).equals(firstPushValueV30)) {numberPicker.setValue(4);}
        else if(getString(R.string.down_timer).equals(firstPushValueV30)) {numberPicker.setValue(5);}
        else if(getString(R.string.heart_test).equals(firstPushValueV30)) {numberPicker.setValue(6);}
        else if(getString(R.string.alarm).equals(firstPushValueV30)) {numberPicker.setValue(7);}
        else if(getString(R.string.interval).equals(firstPushValueV30)) {numberPicker.setValue(8);}
        else if(getString(R.string.stride_test).equals(firstPushValueV30)) {numberPicker.setValue(9);}
        else if(getString(R.string.cyclometer).equals(firstPushValueV30)) {numberPicker.setValue(10);}
        else if("Bicycle".equals(firstPushValueV30)) {numberPicker.setValue(11);}

        newDialogBuilder()
                .setTitle(R.string.device)
                .setView(numberPicker)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Position 1 saves lap_split_1, which updateAll then sends to the second
                        // button as code 7.
                        firstPushValueV30 = items[numberPicker.getValue()];

                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("setFirstPushV30", firstPushValueV30).commit();
                        verifyAndSet();
                    }
                })
                .show();
    }

    /**
     * Offers workout, watch_face, dismiss and tempo; the pick goes straight to the first button as
     * code 1, 2, 3 or 9.
     */
    private void showPickerFirstPushV33() {
        final String[] items = {getString(R.string.workout), getString(R.string.watch_face), getString(R.string.dismiss), getString(R.string.tempo)};
        final NumberPicker numberPicker = newNumberPicker(items, firstPushValueV33);


       // Calls equals on the stored value itself; onResume fills it with a non-null fallback when
       // the key was never saved.
       if(firstPushValueV33.equals(getString(R.string.workout))){numberPicker.setValue(0);}
       else if(firstPushValueV33.equals(getString(R.string.watch_face))){numberPicker.setValue(1);}
       else if(firstPushValueV33.equals(getString(R.string.dismiss))){numberPicker.setValue(2);}
       else if(firstPushValueV33.equals(getString(R.string.tempo))){numberPicker.setValue(3);}

        newDialogBuilder()
                .setTitle(R.string.device)
                .setView(numberPicker)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Stored under "setFirstPushV33"; verifyAndSet then sends all three
                        // version 33 button codes and the duration.
                        firstPushValueV33 = items[numberPicker.getValue()];
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("setFirstPushV33", firstPushValueV33).commit();
                        verifyAndSet();
                    }
                })
                .show();
    }

    /**
     * Ten functions without workout or lap_split_1; the pick goes to the third button, for example
     * lap_time as code 17.
     */
    private void showPickerSecondPushV18() {
        final String[] items = {getString(R.string.worksout_start_store), getString(R.string.dismiss), getString(R.string.chronometer),
                getString(R.string.lap_time), getString(R.string.down_timer), getString(R.string.heart_test),
                getString(R.string.alarm), getString(R.string.interval), getString(R.string.stride_test), getString(R.string.cyclometer)};
        final NumberPicker numberPicker = newNumberPicker(items, secondPushValueV18);


        // Selects the stored value's position in items, for example lap_time gives 3 and
        // cyclometer gives 9.
        if(getString(R.string.worksout_start_store).equals(secondPushValueV18))numberPicker.setValue(0);
        else if(getString(R.string.dismiss).equals(secondPushValueV18))numberPicker.setValue(1);
        else if(getString(R.string.chronometer).equals(secondPushValueV18))numberPicker.setValue(2);
        else if(getString(R.string.lap_time).equals(secondPushValueV18))numberPicker.setValue(3);
        else if(getString(R.string.down_timer).equals(secondPushValueV18)) {numberPicker.setValue(4);}
        else if(getString(R.string.heart_test).equals(secondPushValueV18)) {numberPicker.setValue(5);}
        else if(getString(R.string.alarm).equals(secondPushValueV18)) {numberPicker.setValue(6);}
        else if(getString(R.string.interval).equals(secondPushValueV18)) {numberPicker.setValue(7);}
        else if(getString(R.string.stride_test).equals(secondPushValueV18)) {numberPicker.setValue(8);}
        else if(getString(R.string.cyclometer).equals(secondPushValueV18)) {numberPicker.setValue(9);}
        else if("Bicycle".equals(secondPushValueV18)) {numberPicker.setValue(10);}

        newDialogBuilder()
                .setTitle(R.string.device)
                .setView(numberPicker)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Position 4 saves down_timer, which updateAll sends to the third button
                        // as code 16.
                        secondPushValueV18 = items[numberPicker.getValue()];

                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("setSecondPushV18", secondPushValueV18).commit();
                        verifyAndSet();
                    }
                })
                .show();
    }

    /**
     * Eleven functions, starting with workout and lap_split_1; the pick goes to the third button,
     * for example interval as code 20.
     */
    private void showPickerSecondPushV30() {
        final String[] items = {getString(R.string.workout), getString(R.string.lap_split_1), getString(R.string.dismiss), getString(R.string.chronometer),
                getString(R.string.lap_time), getString(R.string.down_timer), getString(R.string.heart_test), getString(R.string.alarm),
                getString(R.string.interval),getString(R.string.stride_test),getString(R.string.cyclometer)};
        final NumberPicker numberPicker = newNumberPicker(items, secondPushValueV30);


        // Positions follow the items order, for example alarm gives 7 and cyclometer 10.
        if(getString(R.string.workout).equals(secondPushValueV30))numberPicker.setValue(0);
        else if(getString(R.string.lap_split_1).equals(secondPushValueV30))numberPicker.setValue(1);
        else if(getString(R.string.dismiss).equals(secondPushValueV30))numberPicker.setValue(2);
        else if(getString(R.string.chronometer).equals(secondPushValueV30))numberPicker.setValue(3);
        else if(getString(R.string.lap_time).equals(secondPushValueV30)) {numberPicker.setValue(4);}
        else if(getString(R.string.down_timer).equals(secondPushValueV30)) {numberPicker.setValue(5);}
        else if(getString(R.string.heart_test).equals(secondPushValueV30)) {numberPicker.setValue(6);}
        else if(getString(R.string.alarm).equals(secondPushValueV30)) {numberPicker.setValue(7);}
        else if(getString(R.string.interval).equals(secondPushValueV30)) {numberPicker.setValue(8);}
        else if(getString(R.string.stride_test).equals(secondPushValueV30)) {numberPicker.setValue(9);}
        else if(getString(R.string.cyclometer).equals(secondPushValueV30)) {numberPicker.setValue(10);}
        else if("Bicycle".equals(secondPushValueV30)) {numberPicker.setValue(11);}

        newDialogBuilder()
                .setTitle(R.string.device)
                .setView(numberPicker)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Stored under "setSecondPushV30" before verifyAndSet re-sends every
                        // version 30 setting.
                        secondPushValueV30 = items[numberPicker.getValue()];

                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("setSecondPushV30", secondPushValueV30).commit();
                        verifyAndSet();
                    }
                })
                .show();
    }

    /**
     * Same four functions as the first push row; the pick goes to the second button as code 1, 2,
     * 3 or 9.
     */
    private void showPickerSecondPushV33() {
        final String[] items = {getString(R.string.workout), getString(R.string.watch_face), getString(R.string.dismiss), getString(R.string.tempo)};
        final NumberPicker numberPicker = newNumberPicker(items, secondPushValueV33);


        if(secondPushValueV33.equals(getString(R.string.workout))){numberPicker.setValue(0);}
        else if(secondPushValueV33.equals(getString(R.string.watch_face))){numberPicker.setValue(1);}
        else if(secondPushValueV33.equals(getString(R.string.dismiss))){numberPicker.setValue(2);}
        else if(secondPushValueV33.equals(getString(R.string.tempo))){numberPicker.setValue(3);}

        newDialogBuilder()
                .setTitle(R.string.device)
                .setView(numberPicker)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Position 3 saves tempo, which updateAll sends to the second button as
                        // code 9.
                        secondPushValueV33 = items[numberPicker.getValue()];
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("setSecondPushV33", secondPushValueV33).commit();
                        verifyAndSet();
                    }
                })
                .show();
    }

    /**
     * Same ten functions as the version 18 second push row; the pick goes to the fourth button,
     * for example heart_test as code 19.
     */
    private void showPickerThirdPushV18() {
        final String[] items = {getString(R.string.worksout_start_store), getString(R.string.dismiss), getString(R.string.chronometer),
                getString(R.string.lap_time), getString(R.string.down_timer), getString(R.string.heart_test),
                getString(R.string.alarm), getString(R.string.interval), getString(R.string.stride_test), getString(R.string.cyclometer)};
        final NumberPicker numberPicker = newNumberPicker(items, thirdPushValueV18);


        // Selects the stored value's position, for example dismiss gives 1 and stride_test 8.
        if(getString(R.string.worksout_start_store).equals(thirdPushValueV18))numberPicker.setValue(0);
        else if(getString(R.string.dismiss).equals(thirdPushValueV18))numberPicker.setValue(1);
        else if(getString(R.string.chronometer).equals(thirdPushValueV18))numberPicker.setValue(2);
        else if(getString(R.string.lap_time).equals(thirdPushValueV18))numberPicker.setValue(3);
        else if(getString(R.string.down_timer).equals(thirdPushValueV18)) {numberPicker.setValue(4);}
        else if(getString(R.string.heart_test).equals(thirdPushValueV18)) {numberPicker.setValue(5);}
        else if(getString(R.string.alarm).equals(thirdPushValueV18)) {numberPicker.setValue(6);}
        else if(getString(R.string.interval).equals(thirdPushValueV18)) {numberPicker.setValue(7);}
        else if(getString(R.string.stride_test).equals(thirdPushValueV18)) {numberPicker.setValue(8);}
        else if(getString(R.string.cyclometer).equals(thirdPushValueV18)) {numberPicker.setValue(9);}
        else if("Bicycle".equals(thirdPushValueV18)) {numberPicker.setValue(10);}


        newDialogBuilder()
                .setTitle(R.string.device)
                .setView(numberPicker)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Stored under "setThirdPushV18"; updateAll sends it to the fourth button,
                        // one slot above the row's own numbering.
                        thirdPushValueV18 = items[numberPicker.getValue()];

                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("setThirdPushV18", thirdPushValueV18).commit();
                        verifyAndSet();
                    }
                })
                .show();
    }


    /**
     * Same eleven functions as the version 30 second push row; the pick goes to the fourth button,
     * for example chronometer as code 8.
     */
    private void showPickerThirdPushV30() {
        final String[] items = {getString(R.string.workout), getString(R.string.lap_split_1), getString(R.string.dismiss), getString(R.string.chronometer),
                getString(R.string.lap_time), getString(R.string.down_timer), getString(R.string.heart_test), getString(R.string.alarm),
                getString(R.string.interval),getString(R.string.stride_test),getString(R.string.cyclometer)};
        final NumberPicker numberPicker = newNumberPicker(items, thirdPushValueV30);


        if(getString(R.string.workout).equals(thirdPushValueV30))numberPicker.setValue(0);
        else if(getString(R.string.lap_split_1).equals(thirdPushValueV30))numberPicker.setValue(1);
        else if(getString(R.string.dismiss).equals(thirdPushValueV30))numberPicker.setValue(2);
        else if(getString(R.string.chronometer).equals(thirdPushValueV30))numberPicker.setValue(3);
        else if(getString(R.string.lap_time).equals(thirdPushValueV30)) {numberPicker.setValue(4);}
        else if(getString(R.string.down_timer).equals(thirdPushValueV30)) {numberPicker.setValue(5);}
        else if(getString(R.string.heart_test).equals(thirdPushValueV30)) {numberPicker.setValue(6);}
        else if(getString(R.string.alarm).equals(thirdPushValueV30)) {numberPicker.setValue(7);}
        else if(getString(R.string.interval).equals(thirdPushValueV30)) {numberPicker.setValue(8);}
        else if(getString(R.string.stride_test).equals(thirdPushValueV30)) {numberPicker.setValue(9);}
        else if(getString(R.string.cyclometer).equals(thirdPushValueV30)) {numberPicker.setValue(10);}
        else if("Bicycle".equals(thirdPushValueV30)) {numberPicker.setValue(11);}


        newDialogBuilder()
                .setTitle(R.string.device)
                .setView(numberPicker)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Position 0 saves workout, which updateAll sends to the fourth button as
                        // code 1.
                        thirdPushValueV30 = items[numberPicker.getValue()];

                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("setThirdPushV30", thirdPushValueV30).commit();
                        verifyAndSet();
                    }
                })
                .show();
    }


    /**
     * Ten functions, adding lap and timer functions to version 33's four; the pick goes to the
     * third button. updateAll also maps cyclometer and "Bicycle" for this button, but this picker
     * does not offer them.
     */
    private void showPickerThirdPushV33() {
        final String[] items = {getString(R.string.workout), getString(R.string.watch_face), getString(R.string.dismiss),getString(R.string.lap_time),
                getString(R.string.down_timer), getString(R.string.heart_test),getString(R.string.alarm),getString(R.string.interval),
                getString(R.string.stride_test),getString(R.string.tempo)};
        final NumberPicker numberPicker = newNumberPicker(items, thirdPushValueV33);


        // Positions follow the items order, for example stride_test gives 8 and tempo 9.
        if(thirdPushValueV33.equals(getString(R.string.workout))){numberPicker.setValue(0);}
        else if(thirdPushValueV33.equals(getString(R.string.watch_face))){numberPicker.setValue(1);}
        else if(thirdPushValueV33.equals(getString(R.string.dismiss))){numberPicker.setValue(2);}
        else if(thirdPushValueV33.equals(getString(R.string.lap_time))){numberPicker.setValue(3);}
        else if(thirdPushValueV33.equals(getString(R.string.down_timer))){numberPicker.setValue(4);}
        else if(thirdPushValueV33.equals(getString(R.string.heart_test))){numberPicker.setValue(5);}
        else if(thirdPushValueV33.equals(getString(R.string.alarm))){numberPicker.setValue(6);}
        else if(thirdPushValueV33.equals(getString(R.string.interval))){numberPicker.setValue(7);}
        else if(thirdPushValueV33.equals(getString(R.string.stride_test))){numberPicker.setValue(8);}
        else if(thirdPushValueV33.equals(getString(R.string.tempo))){numberPicker.setValue(9);}


        newDialogBuilder()
                .setTitle(R.string.device)
                .setView(numberPicker)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Stored under "setThirdPushV33"; verifyAndSet then sends it to the third
                        // button, for example alarm as code 18.
                        thirdPushValueV33 = items[numberPicker.getValue()];

                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("setThirdPushV33", thirdPushValueV33).commit();
                        verifyAndSet();
                    }
                })
                .show();
    }
}
