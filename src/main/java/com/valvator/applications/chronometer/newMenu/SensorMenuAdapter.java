/*
 * Builds the sensor settings menu as a RecyclerView of header rows and item rows taken from a list
 * of MenuItem. Rows are identified by comparing their label text with string resources. That label
 * decides what a row shows (stored altitude, pressure or declination) and what a tap does: open
 * the first fragment in the list, or show a number-picker dialog. The altitude and pressure
 * pickers first read the current calibration from the Band device in an AsyncTask behind a
 * progress dialog. Confirming a picker writes the value to the device, to default
 * SharedPreferences and to the row's details text.
 */
package com.valvator.applications.chronometer.newMenu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.telnonex.band.Band;
import com.valvator.applications.chronometer.AppPreferences;
import com.valvator.applications.chronometer.BaseScreen;
import com.valvator.applications.chronometer.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SensorMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared by both picker tasks. onPreExecute assigns it and onPostExecute dismisses it, so it
     * holds the dialog of whichever task started last.
     */
    ProgressDialog progressDialog;

    /**
     * Static, so every instance uses the screen set by the most recently constructed adapter. All
     * dialogs, both the not-connected warnings and the pickers, are built through it.
     */
    private static BaseScreen screenNewSensorsMenu;

    private List<MenuItem> itemObjects;
    private final Context context;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private Band device;
    /**
     * Raw text for the altitude and pressure rows, set by updateData. While one is null or empty,
     * its row shows a progress bar.
     */
    private String altitude;
    private String pressure;

    private SharedPreferences sharedPreferences;
    private ArrayList<Fragment> fragments;
    private FragmentManager fragmentManager;

    /**
     * itemObjects is kept by reference, and updateData later clears and refills this same list.
     */
    public SensorMenuAdapter(List<MenuItem> itemObjects, Band device, Context context, SharedPreferences sharedPreferences, ArrayList<Fragment> fragments, FragmentManager fragmentManager) {

        this.itemObjects = itemObjects;
        this.device = device;
        this.context = context;
        this.sharedPreferences = sharedPreferences;
        this.fragments = fragments;
        this.fragmentManager = fragmentManager;

        screenNewSensorsMenu = DeviceSettingsFragment.getCurrentScreen();

    }

    /**
     * Replaces the rows and the device, stores the latest altitude and pressure text, and rebinds
     * every row.
     */
    public void updateData(List<MenuItem> itemObjects, Band device, String altitude, String pressure) {
        this.device = device;
        this.itemObjects.clear();
        this.itemObjects.addAll(itemObjects);
        this.altitude = altitude;
        this.pressure = pressure;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        RecyclerView.ViewHolder vh;
        View view;

        // Only the two codes returned by getItemViewType can arrive here. Any other code means the
        // adapter was misused, so it throws instead of returning a holder with no views.
        if (viewType == TYPE_HEADER) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sensor_list_item_header, viewGroup, false);
            vh = new HeaderViewHolder(view);

        } else if (viewType == TYPE_ITEM) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sensor_list_item, viewGroup, false);
            vh = new MenuItemViewHolder(view);
        } else {
            throw new RuntimeException("No match for " + viewType + ".");
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {

        // Stops RecyclerView from reusing this holder for another position. The visibility changes
        // and listeners set below therefore stay with the row they were set for.
        viewHolder.setIsRecyclable(false);

        MenuItem itemObject = getItem(position);

        if (viewHolder instanceof HeaderViewHolder) {

            ((HeaderViewHolder) viewHolder).headerTitle.setText(itemObject.getContents());

        } else if (viewHolder instanceof MenuItemViewHolder) {

            MenuItemViewHolder holder = (MenuItemViewHolder) viewHolder;

            holder.itemContent.setText(itemObject.getContents());

            // Of the rows with details text, only the altitude, pressure and declination rows get
            // text here. Others keep whatever the layout gives them.
            if (!itemObject.isHasText()) {
                holder.itemDetails.setVisibility(View.GONE);
            } else {
                holder.itemDetails.setVisibility(View.VISIBLE);

                if(itemObject.getContents().equals(context.getResources().getString(R.string.menu_milestone_interval_title))){

                    // When altitude is null, the spinner shows and the details text is not
                    // changed. When it is empty, the spinner also shows, but the text becomes just
                    // the unit suffix.
                    if(altitude == null) {
                        holder.itemProgressbar.setVisibility(View.VISIBLE);
                    }else {
                        if (altitude.isEmpty()) {
                            holder.itemProgressbar.setVisibility(View.VISIBLE);
                        } else {
                            holder.itemProgressbar.setVisibility(View.GONE);
                        }

                        // The suffix follows the app's distance setting. The altitude string is
                        // shown as given and is not converted here.
                        if (AppPreferences.isMetricDistance()) {
                            holder.itemDetails.setText(altitude + " m");
                        } else {
                            holder.itemDetails.setText(altitude + " ft");
                        }
                    }

                }else if(itemObject.getContents().equals(context.getResources().getString(R.string.menu_pressure_title))){

                    if(pressure == null) {
                        holder.itemProgressbar.setVisibility(View.VISIBLE);
                    }else {
                        if (pressure.isEmpty()) {
                            holder.itemProgressbar.setVisibility(View.VISIBLE);
                        } else {
                            holder.itemProgressbar.setVisibility(View.GONE);
                        }
                        holder.itemDetails.setText(pressure + " hPa");
                    }

                }else if(itemObject.getContents().equals(context.getResources().getString(R.string.menu_magnetic_declination_title))){
                    // Reads the int under "declinaison" from the preferences passed to the
                    // constructor. It shows 0° when nothing is stored.
                    int declinasion = sharedPreferences.getInt("declinaison", 0);
                    holder.itemDetails.setText(declinasion + "\u00b0");

                }
            }

            if (!itemObject.isHasEditText()) {
                holder.itemEditDetails.setVisibility(View.GONE);
                holder.itemEditDone.setVisibility(View.GONE);
            } else {
                holder.itemEditDetails.setVisibility(View.VISIBLE);
                holder.itemEditDone.setVisibility(View.VISIBLE);
            }

            if (!itemObject.isHasSwipeButton()) {
                holder.itemSwitch.setVisibility(View.GONE);
            } else {
                holder.itemSwitch.setVisibility(View.VISIBLE);
            }

            if (!itemObject.isHasArrow()) {
                holder.itemArrow.setVisibility(View.GONE);
            } else {
                holder.itemArrow.setVisibility(View.VISIBLE);
            }

            // Captured as final so the switch and click listeners below can check which row they
            // belong to.
            final String item = itemObject.getContents();

            // The switch is only wired to the auto-altitude preference. Its checked state is set
            // before the listener is attached, so restoring the state does not write the
            // preference back.
            if (holder.itemSwitch.getVisibility() == View.VISIBLE) {

                if (item.equals(context.getResources().getString(R.string.menu_milestone_interval_autoenabled))) {
                    holder.itemSwitch.setChecked(AppPreferences.isAutoAltitudeEnabled());
                }

                holder.itemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                        if (item.equals(context.getResources().getString(R.string.menu_milestone_interval_autoenabled))) {
                            AppPreferences.setAutoAltitudeEnabled(b);
                        }
                    }
                });
            }


            // Arrow rows react to a tap on the whole row. Only the calibration row opens a
            // fragment. The altitude and pressure rows open pickers, and all three show a
            // not-connected dialog when the device is disconnected.
            if (holder.itemArrow.getVisibility() == View.VISIBLE) {

                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Stays null for picker rows, for disconnected cases and for unmatched
                        // labels, so a fragment is added only for the calibration row with a
                        // connected device.
                        Fragment screen = null;

                        if (item.equals(context.getResources().getString(R.string.menu_magnetic_calibration_title))) {

                            if (device.connected()) {
                                // Requires the fragment list to hold at least one entry; the first
                                // one is the calibration screen.
                                screen = fragments.get(0);
                            } else {
                                screenNewSensorsMenu.newDialogBuilder()
                                        .setTitle(R.string.calibrate_not_connected_title)
                                        .setMessage(R.string.calibrate_not_connected_message)
                                        .setNegativeButton(R.string.hide, null)
                                        .show();
                            }
                        }else if(item.equals(context.getResources().getString(R.string.menu_milestone_interval_title))){

                            if (device.connected()) {

                                // Uses the final viewHolder parameter because the local holder
                                // variable can't be captured. The picker's OK button writes the
                                // confirmed value into this TextView.
                                TextView details = ((MenuItemViewHolder) viewHolder).itemDetails;
                                showAltitudePicker(details);

                            } else {

                                screenNewSensorsMenu.newDialogBuilder()
                                        .setTitle(R.string.calibrate_not_connected_title)
                                        .setMessage(R.string.calibrate_not_connected_message)
                                        .setNegativeButton(R.string.hide, null)
                                        .show();
                            }

                        }else if(item.equals(context.getResources().getString(R.string.menu_pressure_title))){

                            if (device.connected()) {

                                TextView details = ((MenuItemViewHolder) viewHolder).itemDetails;
                                showPressurePicker(details);

                            } else {

                                screenNewSensorsMenu.newDialogBuilder()
                                        .setTitle(R.string.calibrate_not_connected_title)
                                        .setMessage(R.string.calibrate_not_connected_message)
                                        .setNegativeButton(R.string.hide, null)
                                        .show();
                            }

                        }
                        // Adds the fragment on top of the menu in nav_content_frame and puts the
                        // transaction on the back stack, so Back removes it and shows the menu
                        // again.
                        if (screen != null) {
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.add(R.id.nav_content_frame, screen);
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                    }
                });

            } else {
                // The declination row has no arrow but still reacts to taps. Unlike the other
                // pickers, it opens without reading from the device.
                if (item.equals(context.getResources().getString(R.string.menu_magnetic_declination_title))) {
                    final TextView textView = holder.itemDetails;
                    holder.itemView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            if (device.connected()) {
                                showDeclinaisontPicker(textView);
                            } else {
                                screenNewSensorsMenu.newDialogBuilder()
                                        .setTitle(R.string.calibrate_not_connected_title)
                                        .setMessage(R.string.calibrate_not_connected_message)
                                        .setNegativeButton(R.string.hide, null)
                                        .show();
                            }
                        }
                    });
                }
            }
        }
    }

    private MenuItem getItem(int position) {

        return itemObjects.get(position);
    }

    @Override
    public int getItemCount() {

        return itemObjects.size();
    }

    /**
     * Header items get header rows and every other item gets an item row. onCreateViewHolder
     * depends on these two codes.
     */
    @Override
    public int getItemViewType(int position) {
        if (itemObjects.get(position).getIfItIsHeader()) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    private void showAltitudePicker(TextView textView) {

        new AltitudePickerTask().execute(textView);
    }

    /**
     * Reads the altitude calibration off the UI thread. It then builds the picker dialog on the UI
     * thread, using the reading or a stored default.
     */
    private class AltitudePickerTask extends AsyncTask<TextView, String, Double> {

        TextView textView;

        /**
         * Returns the device reading in metres, or in feet (multiplied by 3.280839895) when the
         * app uses imperial distance. Returns null when no device is set, which makes
         * onPostExecute fall back to the stored default.
         */
        @Override
        protected Double doInBackground(TextView... params) {

            textView = params[0];

            if (device != null) {

                if(!AppPreferences.isMetricDistance()){

                    return Double.valueOf(device.read_altitude_calibration()) * 3.280839895;
                }else{
                    return Double.valueOf(device.read_altitude_calibration());
                }
            }else{
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the wait dialog is up while the
            // device is read.
            progressDialog = ProgressDialog.show(context, context.getResources().getString(R.string.please_wait), "");
        }

        @Override
        protected void onProgressUpdate(String... text) {


        }

        @Override
        protected void onPostExecute(Double altitude) {

            // Only a NullPointerException is caught. If one happens anywhere below, the stack
            // trace is printed and no picker is shown.
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                final NumberPicker np = new NumberPicker(context);

                np.setOnLongPressUpdateInterval(80);

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                // The first time, when the key is absent, 429 is stored even if a reading came
                // back. Later, a non-null reading overwrites the stored value. After either write,
                // getInt returns the stored value rather than its 430 fallback.
                if(sp.contains("defaultaltitude")) {
                    if (altitude != null)
                        sp.edit().putInt("defaultaltitude", altitude.intValue()).commit();
                }
                else {
                    sp.edit().putInt("defaultaltitude", 429).commit();
                }

                int defaultaltitude = sp.getInt("defaultaltitude", 430);
                // A null reading (no device) is replaced by the stored default. For example, with
                // 429 stored, the picker starts at 429.
                altitude = (altitude == null) ? (double)defaultaltitude : altitude;

                // The picker has no negative values, so everything is shifted by 500. Values 0 to
                // 10500 stand for -500 to 10000. For example, an altitude of 430 sets the picker
                // to 930, and the formatter shows it as "430 m".
                np.setMinValue(0);
                np.setMaxValue(10500);
                np.setValue(500 + altitude.intValue());
                try {
                    // Hides the picker's internal text field through reflection, so users can only
                    // scroll the formatted values. If the field can't be reached, the stack trace
                    // is printed and the picker keeps its text field.
                    Field f = NumberPicker.class.getDeclaredField("mInputText");
                    f.setAccessible(true);
                    EditText inputText = (EditText) f.get(np);
                    inputText.setVisibility(View.INVISIBLE);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Removes the 500 offset for display and adds the unit that matches the current
                // distance setting.
                np.setFormatter(new NumberPicker.Formatter() {
                    @Override
                    public String format(int value) {

                        if(AppPreferences.isMetricDistance()) {
                            return Integer.toString(value - 500) + " m";
                        } else {
                            return Integer.toString(value - 500) + " ft";
                        }
                    }
                });

                final SharedPreferences prefs = sp;
                screenNewSensorsMenu.newDialogBuilder()
                        .setTitle(R.string.menu_milestone_interval_title)
                        .setView(np)
                        .setNegativeButton(R.string.sensor_dialog_cancel, null)
                        .setPositiveButton(R.string.sensor_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Only hardware version 34 gets the new value. For any other
                                // version, OK closes the dialog without writing anything.
                                if (device.hardwareVersion() == 34)
                                {

                                    if(AppPreferences.isMetricDistance()) {
                                        device.begin_set_altitude_calibration(np.getValue() - 500);
                                        prefs.edit().putInt("defaultaltitude", np.getValue() - 500).commit();
                                        textView.setText(np.getValue() - 500 + " m");
                                    }else {
                                        // The picker shows feet, so the value is divided by
                                        // 3.280839895 and truncated to an int before it is sent
                                        // and stored. For example, picker 1500 stands for 1000 ft,
                                        // which becomes 304.
                                        device.begin_set_altitude_calibration((int)((np.getValue() - 500)/3.280839895));
                                        prefs.edit().putInt("defaultaltitude", (int)((np.getValue() - 500)/3.280839895)).commit();
                                        textView.setText(np.getValue() - 500 + " ft");
                                    }

                                }
                            }
                        })
                        .show();
            }catch (NullPointerException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Any exception while starting the task is printed and swallowed, so the tap then does nothing
     * visible.
     */
    private void showPressurePicker(TextView textView) {

        try {
            new PressurePickerTask().execute(textView);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private class PressurePickerTask extends AsyncTask<TextView, String, Float> {

        TextView textView;

        /**
         * Divides the device reading by 10, the reverse of the ×10 applied when the picker writes
         * a value. Returns null when no device is set.
         */
        @Override
        protected Float doInBackground(TextView... params) {

            textView = params[0];

            if (device != null)
                return Float.valueOf(device.read_pressure_calibration() / 10);
            else
                return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(context, context.getResources().getString(R.string.please_wait), "");
        }

        @Override
        protected void onProgressUpdate(String... text) {


        }

        @Override
        protected void onPostExecute(Float pressure) {

            // Dismisses the dialog shown by onPreExecute before the picker is built, so the two
            // dialogs never overlap.
            progressDialog.dismiss();

            final NumberPicker np = new NumberPicker(context);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // Same fallback scheme as altitude. The first run stores 999. Later runs store each
            // non-null reading truncated to an int, and a null reading falls back to the stored
            // value.
            if(sp.contains("defaultpressure")) {
                if (pressure != null)
                    sp.edit().putInt("defaultpressure", pressure.intValue()).commit();
            }
            else {
                sp.edit().putInt("defaultpressure", 999).commit();
            }

            int defaultpressure = sp.getInt("defaultpressure", 1000);
            pressure = (pressure == null) ? defaultpressure : pressure;

            // The range is 870 to 1100 hPa with no offset. A starting value outside that range is
            // up to NumberPicker to handle.
            np.setMinValue(870);
            np.setMaxValue(1100);
            np.setValue(pressure.intValue());
            try {
                Field f = NumberPicker.class.getDeclaredField("mInputText");
                f.setAccessible(true);
                EditText inputText = (EditText) f.get(np);
                inputText.setVisibility(View.INVISIBLE);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            np.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int value)
                {
                    return Integer.toString(value) + " hPa";
                }
            });

            final SharedPreferences prefs = sp;
            screenNewSensorsMenu.newDialogBuilder()
                    .setTitle(R.string.menu_pressure_title)
                    .setView(np)
                    .setNegativeButton(R.string.sensor_dialog_cancel, null)
                    .setPositiveButton(R.string.sensor_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The device receives tenths of a hectopascal while preferences and
                            // the row keep whole hPa. For example, picker 1013 sends 10130 and
                            // stores 1013.
                            if (device.hardwareVersion() == 34)
                            {
                                device.begin_set_pressure_calibration(np.getValue() * 10);
                                prefs.edit().putInt("defaultpressure", np.getValue()).commit();
                                textView.setText(np.getValue() + " hPa");
                            }
                        }
                    })
                    .show();

        }
    }

    /**
     * Builds the declination dialog at once from the value stored in default SharedPreferences,
     * with no device read and no progress dialog.
     */
    private void showDeclinaisontPicker(final TextView textView){

        final NumberPicker np = new NumberPicker(context);

        // Shifted by 90 because the picker can't hold negative values. Values 0 to 180 stand for
        // -90° to 90°. For example, a stored -12 puts the picker at 78.
        np.setMinValue(0);
        np.setMaxValue(180);

        np.setValue(90 + PreferenceManager.getDefaultSharedPreferences(context).getInt("declinaison", 0));

        try {
            Field f = NumberPicker.class.getDeclaredField("mInputText");
            f.setAccessible(true);
            EditText inputText = (EditText) f.get(np);
            inputText.setVisibility(View.INVISIBLE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        np.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return Integer.toString (value - 90) + (char) 0x00B0 /*DEGREE_SYMBOL*/;
            }
        });

        screenNewSensorsMenu.newDialogBuilder()
                .setTitle(R.string.menu_magnetic_declination_title)
                .setView(np)
                .setNegativeButton(R.string.sensor_dialog_cancel, null)
                .setPositiveButton(R.string.sensor_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // The preference is saved before the hardware check, so it changes on any
                        // device. Only hardware version 34 also gets the device write and the row
                        // text update. An exception from the device is printed, and the saved
                        // preference stays.
                        PreferenceManager.getDefaultSharedPreferences(context)
                                .edit()
                                .putInt("declinaison", np.getValue() - 90).commit();
                        try {
                            if (device.hardwareVersion() == 34) {
                                device.begin_set_declinaison(np.getValue() -90);
                                textView.setText(np.getValue()  -90 + "\u00b0");
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                })

                .show();
    }

}
