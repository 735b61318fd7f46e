/*
 * Lets the user pick what three watch button slots show and how long a duration lasts, keeps those
 * picks in the default shared preferences, and sends them to a Band. onCreateView wires five
 * clickable views to this fragment and caches the label views. onResume reloads the four stored
 * strings and calls updateAll, which finds the device, refreshes the labels and sends the slot
 * codes and duration. Each picker dialog in onClick writes its pick back to preferences on OK and
 * runs updateAll again, which keeps the fields, the stored preferences and the watch in step. The
 * four value fields are the state that every one of these paths reads.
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

public class ButtonSetFragment
    extends BaseScreen
    implements View.OnClickListener
{
    /**
     * Ignores its argument and sets no arguments bundle, so an instance made here reaches
     * updateAll with getArguments() null and gets its device from WatchHelper.
     */
    public static ButtonSetFragment newInstance(String unused)
    {
        return new ButtonSetFragment();
    }

    /**
     * Band the settings are sent to. updateAll resolves it lazily, and once it is non-null it is
     * never looked up again for this fragment instance.
     */
    private Band device;
    /**
     * Label text of the entry chosen for the default slot, stored under "buttonSetDefault_v30". It
     * is compared against the ButtonDefault_* strings to find both the code sent to the watch and
     * the picker position.
     */
    private String default_value;
    /**
     * Label text chosen for the one-push slot, stored under "buttonSet1Push_v30" and matched
     * against the same label table as default_value.
     */
    private String onepush_value;
    /**
     * Seconds as a bare digit string, "3" to "10" when picked here and "8" by default. updateAll
     * multiplies it by 1000 before sending it.
     */
    private String timeout_value;
    /**
     * Label text chosen for the two-push slot, stored under "buttonSet2Push_v30".
     */
    private String twopush_value;
    private TextView worldtimer;
    /**
     * Shows timeout_value with " sec" appended; the suffix exists only in this label, never in the
     * stored value.
     */
    private TextView textduration_value;
    private TextView textduration;
    private TextView value_default;
    private TextView value_1_push;
    private TextView value_2_push;
    private int maxDuration;
    private TextView tvError;
    private TextView tvValid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.mfragment_buttonset, container, false);
        // All five clickables share this fragment as their listener and onClick tells them apart
        // by view id. A new button needs both a listener line here and a branch there.
        v.findViewById(R.id.button_set_default).setOnClickListener(this);
        v.findViewById(R.id.button_set_1_push).setOnClickListener(this);
        v.findViewById(R.id.button_set_2_push).setOnClickListener(this);
        v.findViewById(R.id.set_world_times).setOnClickListener(this);
        v.findViewById(R.id.button_set_timeout).setOnClickListener(this);

        // These views are cached here and written in updateAll, so updateAll must not run before
        // onCreateView has returned.
        value_default = (TextView)v.findViewById(R.id.value_default);
        value_1_push = (TextView)v.findViewById(R.id.value_1_push);
        value_2_push = (TextView)v.findViewById(R.id.value_2_push);
        worldtimer = (TextView)v.findViewById(R.id.timernumber );
        textduration = (TextView) v.findViewById(R.id.textduration);
        textduration_value = (TextView) v.findViewById(R.id.textduration_value);

        // Fixed captions are set once; the values beside them change in updateAll.
        worldtimer.setText(R.string.set_world_times);
        textduration.setText(R.string.ButtonSet_EL);
        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        View rootView = getView();
        // The class name of the root view's parent decides the title. Inside a ViewPager, matched
        // by this exact name string, the title is left alone; anywhere else ButtonSet_Title is
        // set.
        String v = rootView.getParent().getClass().getName();
        Log.i("XXClassName", v);
        if( !v.equals("android.support.v4.view.ViewPager")) {
            setTitle(getString(R.string.ButtonSet_Title));
        }
        // Missing keys fall back to the Clock, Speedo and StopWatch labels and "8". On a first
        // run, therefore, codes 1, 7 and 3 and a duration of 8000 are sent.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
     
        default_value = prefs.getString("buttonSetDefault_v30", getString(R.string.ButtonDefault_Clock));
        onepush_value = prefs.getString("buttonSet1Push_v30", getString(R.string.ButtonDefault_Speedo));
        twopush_value = prefs.getString("buttonSet2Push_v30", getString(R.string.ButtonDefault_StopWatch));
        timeout_value = prefs.getString("buttonSetTimeout_v30","8");
        // Runs on every resume, so coming back to this screen resends all settings to the device
        // even when nothing changed.
        updateAll();
    }

    // shows the stored choices and sends them to the watch
    private void updateAll()
    {
        // The "serial" argument, when present, selects the device through Database. This is only
        // tried while device is still null.
        Bundle args = getArguments();
        if (device == null) {
            if (args != null) {
                String serial = args.getString("serial");
                device = (Band)Database.database().deviceForSerial(serial);
            }
        }
        // Without a "serial", device is the result of WatchHelper.whichWatchForMyWatch(). A null
        // result still updates the labels but sends nothing to the watch.
        if (device == null) device = WatchHelper.whichWatchForMyWatch();
        // The labels update whether or not a device was found.
        value_default.setText(String.format("%s", default_value));
        value_1_push.setText(String.format("%s", onepush_value));
        value_2_push.setText(String.format("%s", twopush_value));
        textduration_value.setText(String.format("%s sec", timeout_value));
        // Unlike onClick, this block does not check connected(). Each stored label is compared
        // against every known label, and the one that matches sends its code; for example, Speedo
        // sends 7 and Sun sends 17. A stored value equal to no current label sends nothing for
        // that slot.
        if (device != null) {
            // Second button, driven by default_value.
            if (getString(R.string.ButtonDefault_Clock).equals(default_value))device.begin_set_secondbutton(1);
            if (getString(R.string.ButtonDefault_Speedo).equals(default_value))device.begin_set_secondbutton(7);
            if (getString(R.string.ButtonDefault_StopWatch).equals(default_value))device.begin_set_secondbutton(3);
            if (getString(R.string.ButtonDefault_Timer).equals(default_value))device.begin_set_secondbutton(8);
            if (getString(R.string.ButtonDefault_Sun).equals(default_value))  device.begin_set_secondbutton(17);
            if (getString(R.string.ButtonDefault_Dash).equals(default_value))device.begin_set_secondbutton(16);
             if (getString(R.string.ButtonDefault_Speed).equals(default_value)) device.begin_set_secondbutton(19);
            if (getString(R.string.ButtonDefault_Calories).equals(default_value))device.begin_set_secondbutton(18);
            if (getString(R.string.ButtonDefault_Pace).equals(default_value))device.begin_set_secondbutton(20);
            if (getString(R.string.ButtonDefault_Elevation).equals(default_value))device.begin_set_secondbutton(21);
            if (getString(R.string.ButtonDefault_Weather).equals(default_value))device.begin_set_secondbutton(22);
             if ("Bicycle".equals(default_value))device.begin_set_secondbutton(23);
             
            // Third button, driven by onepush_value through the same label-to-code table. Adding
            // an entry means adding it to all three blocks and to the picker index chains in
            // onClick.
            if (getString(R.string.ButtonDefault_Clock).equals(onepush_value))device.begin_set_thirdbutton(1);
            if (getString(R.string.ButtonDefault_Speedo).equals(onepush_value))device.begin_set_thirdbutton(7);
            if (getString(R.string.ButtonDefault_StopWatch).equals(onepush_value))device.begin_set_thirdbutton(3);
            if (getString(R.string.ButtonDefault_Timer).equals(onepush_value))device.begin_set_thirdbutton(8);
            if (getString(R.string.ButtonDefault_Sun).equals(onepush_value))  device.begin_set_thirdbutton(17);
             if (getString(R.string.ButtonDefault_Dash).equals(onepush_value))device.begin_set_thirdbutton(16);
             if (getString(R.string.ButtonDefault_Speed).equals(onepush_value)) device.begin_set_thirdbutton(19);
            if (getString(R.string.ButtonDefault_Calories).equals(onepush_value))device.begin_set_thirdbutton(18);
            if (getString(R.string.ButtonDefault_Pace).equals(onepush_value))device.begin_set_thirdbutton(20);
            if (getString(R.string.ButtonDefault_Elevation).equals(onepush_value))device.begin_set_thirdbutton(21);
            if (getString(R.string.ButtonDefault_Weather).equals(onepush_value))device.begin_set_thirdbutton(22);
             if ("Bicycle".equals(onepush_value))device.begin_set_thirdbutton(23);
             
            // Fourth button, driven by twopush_value with the same table again.
            if (getString(R.string.ButtonDefault_Clock).equals(twopush_value))device.begin_set_fourbutton(1);
            if (getString(R.string.ButtonDefault_Speedo).equals(twopush_value))device.begin_set_fourbutton(7);
            if (getString(R.string.ButtonDefault_StopWatch).equals(twopush_value))device.begin_set_fourbutton(3);
            if (getString(R.string.ButtonDefault_Timer).equals(twopush_value))device.begin_set_fourbutton(8);
            if (getString(R.string.ButtonDefault_Sun).equals(twopush_value))  device.begin_set_fourbutton(17);
             if (getString(R.string.ButtonDefault_Dash).equals(twopush_value))device.begin_set_fourbutton(16);
             if (getString(R.string.ButtonDefault_Speed).equals(twopush_value)) device.begin_set_fourbutton(19);
            if (getString(R.string.ButtonDefault_Calories).equals(twopush_value))device.begin_set_fourbutton(18);
            if (getString(R.string.ButtonDefault_Pace).equals(twopush_value))device.begin_set_fourbutton(20);
            if (getString(R.string.ButtonDefault_Elevation).equals(twopush_value))device.begin_set_fourbutton(21);
            if (getString(R.string.ButtonDefault_Weather).equals(twopush_value))device.begin_set_fourbutton(22);
             if ("Bicycle".equals(twopush_value))device.begin_set_fourbutton(23);
             
            
           // Converts seconds to milliseconds, so "8" becomes 8000. Integer.valueOf throws
           // NumberFormatException on a non-numeric string; the values this class writes are
           // digits.
           device.begin_set_duration(Integer.valueOf(timeout_value) * 1000);
            

           
        }

    }





    @Override
    public void onClick(View v)
    {
        // Each device-bound branch does nothing when device is null. When the device is not
        // connected it shows a warning dialog, and otherwise it opens a picker.
        if (v.getId() == R.id.button_set_default)   
        {
            // check if device is connected

            if (device != null) {
                if (device.connected()) {
                    // Only four choices are offered here, so the OK handler can store only one of
                    // these four labels.
                    final String[] choicestarttime= {getString(R.string.ButtonDefault_Clock),getString(R.string.ButtonDefault_Speedo),getString(R.string.ButtonDefault_StopWatch),getString(R.string.ButtonDefault_Timer)};
                    final NumberPicker np = newNumberPicker(choicestarttime,default_value);
                    
                    // The position set must equal the label's index in the array, because OK reads
                    // the label back as choicestarttime[np.getValue()].
                    if (getString(R.string.ButtonDefault_Clock).equals(default_value)) { np.setValue(0);}
                    if (getString(R.string.ButtonDefault_Speedo).equals(default_value))  {np.setValue(1);}
                    if (getString(R.string.ButtonDefault_StopWatch).equals(default_value))  {np.setValue(2);}
                    if (getString(R.string.ButtonDefault_Timer).equals(default_value))  {np.setValue(3);}
                    
                    if (getString(R.string.ButtonDefault_Sun).equals(default_value))  {np.setValue(4);}
                    if (getString(R.string.ButtonDefault_Dash).equals(default_value)) { np.setValue(5);}
                    if (getString(R.string.ButtonDefault_Speed).equals(default_value))  {np.setValue(6);}
                    if (getString(R.string.ButtonDefault_Calories).equals(default_value))  {np.setValue(7);}
                    if (getString(R.string.ButtonDefault_Pace).equals(default_value))  {np.setValue(8);}
                    if (getString(R.string.ButtonDefault_Elevation).equals(default_value))  {np.setValue(9);}
                    if (getString(R.string.ButtonDefault_Weather).equals(default_value))  {np.setValue(10);}
                     if ("Bicycle".equals(default_value))  {np.setValue(11);}
                
                    // Cancel passes a null listener, so dismissing the dialog leaves the field,
                    // the preferences and the watch unchanged.
                    newDialogBuilder()
                        .setTitle(R.string.set_default_button)
                        .setView(np)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // np.getValue() is the selected index, and it is mapped back
                                    // to its label string.
                                    default_value = choicestarttime[np.getValue()];
                                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                                    // commit() writes synchronously before verifyAndSet runs. That
                                    // call resends all three slots and the duration, not only the
                                    // one that changed.
                                    prefs.edit().putString("buttonSetDefault_v30",default_value).commit();
                                    verifyAndSet();
                                }
                            })
                        .show();
                } else {
                    // When the watch is not connected, the user is told a watch is required and
                    // nothing is stored.
                    newDialogBuilder()
                        .setTitle(R.string.warning_no_watch_selected)
                        .setMessage(R.string.set_default_button_requires_watch)
                        .setNegativeButton(R.string.dismiss, null)
                        .show();
                }
            }
        } 

        else if (v.getId() == R.id.button_set_1_push)   
        {
            // check if device is connected

            if (device != null) {
                if (device.connected()) {
                    // Eleven labels, in the same order as indexes 0 to 10 in the chain below.
                    final String[] choice1push= {getString(R.string.ButtonDefault_Clock),getString(R.string.ButtonDefault_Speedo),getString(R.string.ButtonDefault_StopWatch),getString(R.string.ButtonDefault_Timer),getString(R.string.ButtonDefault_Sun),getString(R.string.ButtonDefault_Dash),getString(R.string.ButtonDefault_Speed),getString(R.string.ButtonDefault_Calories),getString(R.string.ButtonDefault_Pace),getString(R.string.ButtonDefault_Elevation),getString(R.string.ButtonDefault_Weather)};
                    final NumberPicker np = newNumberPicker(choice1push,onepush_value);
                    
                    // Preselects the stored label; each index must match that label's position in
                    // choice1push.
                    if (getString(R.string.ButtonDefault_Clock).equals(onepush_value)) { np.setValue(0);}
                    if (getString(R.string.ButtonDefault_Speedo).equals(onepush_value))  {np.setValue(1);}
                    if (getString(R.string.ButtonDefault_StopWatch).equals(onepush_value))  {np.setValue(2);}
                    if (getString(R.string.ButtonDefault_Timer).equals(onepush_value))  {np.setValue(3);}
                    
                    if (getString(R.string.ButtonDefault_Sun).equals(onepush_value))  {np.setValue(4);}
                    if (getString(R.string.ButtonDefault_Dash).equals(onepush_value)) { np.setValue(5);}
                    if (getString(R.string.ButtonDefault_Speed).equals(onepush_value))  {np.setValue(6);}
                    if (getString(R.string.ButtonDefault_Calories).equals(onepush_value))  {np.setValue(7);}
                    if (getString(R.string.ButtonDefault_Pace).equals(onepush_value))  {np.setValue(8);}
                    if (getString(R.string.ButtonDefault_Elevation).equals(onepush_value))  {np.setValue(9);}
                    if (getString(R.string.ButtonDefault_Weather).equals(onepush_value))  {np.setValue(10);}
                    
                     if ("Bicycle".equals(onepush_value))  {np.setValue(11);}
                
                    newDialogBuilder()
                        .setTitle(R.string.set_default_button)
                        .setView(np)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Same pattern as the default slot, but saved under
                                    // "buttonSet1Push_v30".
                                    onepush_value = choice1push[np.getValue()];
                                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                                    prefs.edit().putString("buttonSet1Push_v30",onepush_value).commit();
                                    verifyAndSet();
                                }
                            })
                        .show();
                } else {
                    newDialogBuilder()
                        .setTitle(R.string.warning_no_watch_selected)
                        .setMessage(R.string.set_default_button_requires_watch)
                        .setNegativeButton(R.string.dismiss, null)
                        .show();
                }
            }
        } 
        
        else if (v.getId() == R.id.button_set_2_push)   
        {
            // check if device is connected

            if (device != null) {
                if (device.connected()) {
                    // The same eleven labels in the same order as choice1push, for the two-push
                    // slot.
                    final String[] choice2push= {getString(R.string.ButtonDefault_Clock),getString(R.string.ButtonDefault_Speedo),getString(R.string.ButtonDefault_StopWatch),getString(R.string.ButtonDefault_Timer),getString(R.string.ButtonDefault_Sun),getString(R.string.ButtonDefault_Dash),getString(R.string.ButtonDefault_Speed),getString(R.string.ButtonDefault_Calories),getString(R.string.ButtonDefault_Pace),getString(R.string.ButtonDefault_Elevation),getString(R.string.ButtonDefault_Weather)};
                    final NumberPicker np = newNumberPicker(choice2push,twopush_value);
                    
                    // Preselects the stored label; each index must match its position in
                    // choice2push.
                    if (getString(R.string.ButtonDefault_Clock).equals(twopush_value)) { np.setValue(0);}
                    if (getString(R.string.ButtonDefault_Speedo).equals(twopush_value))  {np.setValue(1);}
                    if (getString(R.string.ButtonDefault_StopWatch).equals(twopush_value))  {np.setValue(2);}
                    if (getString(R.string.ButtonDefault_Timer).equals(twopush_value))  {np.setValue(3);}
                    
                    if (getString(R.string.ButtonDefault_Sun).equals(twopush_value))  {np.setValue(4);}
                    if (getString(R.string.ButtonDefault_Dash).equals(twopush_value)) { np.setValue(5);}
                    if (getString(R.string.ButtonDefault_Speed).equals(twopush_value))  {np.setValue(6);}
                    if (getString(R.string.ButtonDefault_Calories).equals(twopush_value))  {np.setValue(7);}
                    if (getString(R.string.ButtonDefault_Pace).equals(twopush_value))  {np.setValue(8);}
                    if (getString(R.string.ButtonDefault_Elevation).equals(twopush_value))  {np.setValue(9);}
                    if (getString(R.string.ButtonDefault_Weather).equals(twopush_value))  {np.setValue(10);}
                    
                     if ("Bicycle".equals(twopush_value))  {np.setValue(11);}
                
                    newDialogBuilder()
                        .setTitle(R.string.set_default_button)
                        .setView(np)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Saved under "buttonSet2Push_v30", then everything is resent
                                    // through verifyAndSet.
                                    twopush_value = choice2push[np.getValue()];
                                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                                    prefs.edit().putString("buttonSet2Push_v30",twopush_value).commit();
                                    verifyAndSet();
                                }
                            })
                        .show();
                } else {
                    newDialogBuilder()
                        .setTitle(R.string.warning_no_watch_selected)
                        .setMessage(R.string.set_default_button_requires_watch)
                        .setNegativeButton(R.string.dismiss, null)
                        .show();
                }
            }
        } 



    else if (v.getId() == R.id.set_world_times)   {
            // The only branch that needs no device: it opens the world time screen directly.
            WorldTimeFragment worldtimeset = new WorldTimeFragment();

            // Uses the activity's support fragment manager, because fragment_container belongs to
            // the activity's layout.
            FragmentManager fm = getLatchedActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // add rather than replace keeps this fragment in the container.
            // WatchHelper.hideHiddenFragments receives the same manager and transaction before the
            // commit.
            ft.add(R.id.fragment_container, worldtimeset);
            WatchHelper.hideHiddenFragments(fm,ft,R.id.fragment_container);
            // The back stack entry lets Back undo this add and return to this screen.
            ft.addToBackStack(null);
            ft.commit();

        } 
    
        else if (v.getId() == R.id.button_set_timeout)   
        {
            // check if device is connected

            if (device != null) {
                if (device.connected()) {
                    // The index is the number of seconds minus 3; for example, "8" sits at index
                    // 5.
                    final String[] timeoutvalue= {"3","4","5","6","7","8","9","10"};
                    timeout_value.replace(" sec","");
                    
                    final NumberPicker np = newNumberPicker(timeoutvalue,timeout_value);
                    
                    // Preselects the stored duration using the seconds-minus-3 rule above.
                    if ("3".equals(timeout_value)) { np.setValue(0);}
                    if ("4".equals(timeout_value))  {np.setValue(1);}
                    if ("5".equals(timeout_value))  {np.setValue(2);}
                    if ("6".equals(timeout_value))  {np.setValue(3);}
                    if ("7".equals(timeout_value))  {np.setValue(4);}
                    if ("8".equals(timeout_value))  {np.setValue(5);}
                    if ("9".equals(timeout_value))  {np .setValue(6);}
                    if ("10".equals(timeout_value)) {np.setValue(7);}
  
                    newDialogBuilder()
                        .setTitle(R.string.ButtonSet_Timeout_Title)
                        .setView(np)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Stored as a bare number with no " sec" suffix, so that
                                    // updateAll can parse it.
                                    timeout_value = timeoutvalue[np.getValue()];
                                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                                    prefs.edit().putString("buttonSetTimeout_v30",timeout_value).commit();
                                    verifyAndSet();
                                }
                            })
                        .show();
                } else {
                    newDialogBuilder()
                        .setTitle(R.string.warning_no_watch_selected)
                        .setMessage(R.string.set_default_button_requires_watch)
                        .setNegativeButton(R.string.dismiss, null)
                        .show();
                }
            }
        }
   
         
    }    
    
   /**
    * The single step taken after every picker's OK: a full label refresh and resend through
    * updateAll.
    */
   private void verifyAndSet()
    {
        updateAll();
    }
  
}
