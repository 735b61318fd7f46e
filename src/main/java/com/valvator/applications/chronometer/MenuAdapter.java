/*
 * Binds a list of MenuItem objects into a RecyclerView, using a header layout or an item layout
 * depending on each item's header flag. Binding shows or hides each row's detail text, edit field,
 * switch and arrow from the item's flags. It then picks a click action by comparing the row's
 * label with string resources: open a fragment from the list passed in, open a unit picker, or
 * open a legal or reset dialog. Every dialog is built through a BaseScreen held in a static field
 * shared by all instances. Unit choices go to AppPreferences and, for one hardware version, are
 * also sent to the band.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.telnonex.actrack.ActrackClient;
import com.telnonex.band.Band;
import com.telnonex.band.BuildInfo;
import com.telnonex.band.Database;
import com.valvator.applications.chronometer.history.BottomNavFragment;
import com.valvator.applications.chronometer.history.StatusBarFragment;
import com.valvator.applications.chronometer.newMenu.HeaderViewHolder;
import com.valvator.applications.chronometer.newMenu.MainMenuFragment;
import com.valvator.applications.chronometer.newMenu.MenuItem;
import com.valvator.applications.chronometer.newMenu.MenuItemViewHolder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private static final String TAG = "a";
    private final Context context;

    /**
     * Kept by reference, not copied. updateData clears and refills this same list object, so the
     * list the caller passed in changes with it.
     */
    private List<MenuItem> itemObjects;
    private SharedPreferences sharedPreferences;
    /**
     * Replaced by updateData and read only when a unit dialog is confirmed, so a confirmation uses
     * the device current at that moment.
     */
    private Band device;
    /**
     * Click handlers read this list at fixed positions 0 through 8. Its order must match the menu
     * rows, and it needs at least nine entries before every row can be clicked without an
     * IndexOutOfBoundsException.
     */
    private ArrayList<Fragment> fragments;
    private FragmentManager fragmentManager;
    /**
     * Values returned by getItemViewType and matched again in onCreateViewHolder to pick a layout.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * Static and assigned in every constructor, so the adapter built most recently decides which
     * screen shows the dialogs for all instances.
     */
    private static BaseScreen screenNewMainMenu;
    protected boolean deleting;


    public MenuAdapter(List<MenuItem> itemObjects, Band device,
                       Context context, SharedPreferences sharedPreferences, ArrayList<Fragment> fragments,FragmentManager fragmentManager) {
        this.itemObjects = itemObjects;
        this.device = device;
        this.context = context; 
        this.sharedPreferences = sharedPreferences;
        this.fragments = fragments;
        this.fragmentManager = fragmentManager;
        // Captured once, here. Dialogs opened later still go through this screen even if
        // MainMenuFragment reports a different current screen by then.
        screenNewMainMenu = MainMenuFragment.getCurrentScreen();
    }
    /**
     * Swaps in the new device and replaces the list contents in place, then redraws every row. The
     * header title and subtitle are not stored.
     */
    public void updateData(List<MenuItem> data, Band device, String headerTitle, String headerSubtitle) {
        this.device = device;
        itemObjects.clear();
        itemObjects.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Any view type other than the two constants ends in the RuntimeException below.
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_header, parent, false);
            return new HeaderViewHolder(view);
        } else if(viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_item, parent, false);
            return new MenuItemViewHolder(view);
        }

        throw new RuntimeException("No match for " + viewType + ".");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // With recycling off, RecyclerView does not reuse this holder for another position while
        // the flag is set.
        holder.setIsRecyclable(false);
        MenuItem item = getItem(position);
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder vh = (HeaderViewHolder) holder;
            // A header row shows the item's contents as its title and gets no click listener.
            vh.headerTitle.setText(item.getContents());
        } else if(holder instanceof MenuItemViewHolder){
            MenuItemViewHolder vh = (MenuItemViewHolder) holder;
            vh.itemContent.setText(item.getContents());
            // Each flag sets visibility in both branches, so what a row shows depends only on the
            // item now bound to it.
            if(!item.isHasText()){
                vh.itemDetails.setVisibility(View.GONE);
            }else{
                vh.itemDetails.setVisibility(View.VISIBLE);
            }
            if(!item.isHasEditText()){
                vh.itemEditDetails.setVisibility(View.GONE);
                vh.itemEditDone.setVisibility(View.GONE);
            }else{
                vh.itemEditDetails.setVisibility(View.VISIBLE);
                vh.itemEditDone.setVisibility(View.VISIBLE);
            }
            if(!item.isHasSwipeButton()){
                vh.itemSwitch.setVisibility(View.GONE);
            }else{
                vh.itemSwitch.setVisibility(View.VISIBLE);
            }
            if(!item.isHasArrow()){
                vh.itemArrow.setVisibility(View.GONE);
            }else{
                vh.itemArrow.setVisibility(View.VISIBLE);
                }

            // Rows that show detail text are matched by their label, using exact string equality
            // with resources. A row whose label matches none of the branches gets no listener from
            // this block.
            if (vh.itemDetails.getVisibility() == View.VISIBLE) {
                final String contents = item.getContents();
                // The detail text shows the stored distance unit, and a click opens the picker,
                // which rewrites this same detail view on Done.
                if (contents.equals(context.getResources().getString(R.string.MainActivity_82))) {
                    if (AppPreferences.isMetricDistance()) {
                        vh.itemDetails.setText(context.getResources().getString(R.string.MainActivity_distance_kilometers));
                    } else {
                        vh.itemDetails.setText(context.getResources().getString(R.string.MainActivity_distance_miles));
                    }
                    vh.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDistanceUnits(((MenuItemViewHolder) holder).itemDetails);
                        }
                    });
                } else if (contents.equals(context.getResources().getString(R.string.MainActivity_90))) {
                    if (AppPreferences.isMetricTemperature()) {
                        vh.itemDetails.setText(context.getResources().getString(R.string.AnyTemperatureC));
                    } else {
                        vh.itemDetails.setText(context.getResources().getString(R.string.AnyTemperatureF));
                    }
                    vh.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showTemperatureUnits(((MenuItemViewHolder) holder).itemDetails);
                        }
                    });
                } else if (contents.equals(context.getResources().getString(R.string.MainActivity_112))) {
                    // Shown as the app version, a dash, then the library version. This row gets no
                    // click listener.
                    vh.itemDetails.setText(Version.getVersionString()+"-"+BuildInfo.getVersionString());
                } else if (contents.equals(context.getResources().getString(R.string.menu_option_dates_units))) {
                    vh.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Adds the fragment at index 7 on top of the menu and records it on
                            // the back stack, so Back returns to the menu.
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            ft.add(R.id.main_content_container, fragments.get(7));
                            ft.addToBackStack(null);
                            ft.commit();
                        }
                    });
                } else if (contents.equals(context.getResources().getString(R.string.menu_option_troubleshoot))) {
                    vh.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showResetOption();
                        }
                    });
                }
            }
            // Runs after the detail block. View keeps only one click listener, so on a row with
            // both detail text and an arrow, this listener replaces the one set above.
            if (vh.itemArrow.getVisibility() == View.VISIBLE) {
                final String itemText = item.getContents();
                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fragment fragment = null;
                        // The label is compared at click time, not at bind time. A branch that
                        // sets no fragment leaves it null, so the common commit below is skipped.
                        if (itemText.equals(context.getResources().getString(R.string.MainActivity_67))) {
                            fragment = fragments.get(0);
                        } else if (itemText.equals(context.getResources().getString(R.string.MainActivity_107))) {
                            fragment = fragments.get(1);
                        } else if(itemText.equals(context.getResources().getString(R.string.ScreenMainMenu_settingsUI))) {
                            // One transaction adds the status bar, the bottom navigation and the
                            // fragment at index 2. commitAllowingStateLoss lets it commit even
                            // after the activity's state has been saved, but the transaction can
                            // then be lost if that state is restored.
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            ft.add(R.id.main_content_container_upper, new StatusBarFragment());
                            ft.add(R.id.main_layout, new BottomNavFragment());
                            ft.add(R.id.main_content_container, fragments.get(2));
                            ft.addToBackStack(null);
                            ft.commitAllowingStateLoss();

                        } else if (itemText.equals(context.getResources().getString(R.string.MainActivity_33))) {
                            fragment = fragments.get(3);
                        } else if (itemText.equals(context.getResources().getString(R.string.MainActivity_139))) {
                            showLegalNotice();
                        } else if(itemText.equals(context.getResources().getString(R.string.MainActivity_7))){
                            showResetOption();
                        } else if (itemText.equals(context.getResources().getString(R.string.navigation_title_items_accounts))) {
                            fragment = fragments.get(4);
                        } else if (itemText.equals(context.getResources().getString(R.string.menu_option_about_watch))) {
                            fragment = fragments.get(5);
                        } else if (itemText.equals(context.getResources().getString(R.string.menu_option_watch_information))) {
                            fragment = fragments.get(6);
                        } else if (itemText.equals(context.getResources().getString(R.string.menu_help_support))) {
                            fragment = fragments.get(8);
                        }
                        // Adds the chosen fragment over the menu with a back-stack entry, the same
                        // way as the dates row.
                        if(fragment!=null){
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            ft.add(R.id.main_content_container, fragment);
                            ft.addToBackStack(null);
                            ft.commit();
                        }
                    }
                });
            }
        }

    }

    /**
     * Builds a two-value picker: 0 is kilometers and 1 is miles. It starts on the stored unit, so
     * metric distance opens on 0. The TextView passed in is the row's detail view, which is
     * updated on confirmation.
     */
    private void showDistanceUnits(final TextView timeFormat) {
        final NumberPicker np = new NumberPicker(context);
        np.setMinValue(0);
        np.setMaxValue(1);
        String[] timeFormatNumPad = {context.getResources().getString(R.string.MainActivity_distance_kilometers), context.getResources().getString(R.string.MainActivity_distance_miles)};

        np.setDisplayedValues(timeFormatNumPad);

        if(AppPreferences.isMetricDistance()){
            np.setValue(0);
        } else {
            np.setValue(1);
        }

        // Hide the picker's editable text field
        try {
            // Looks up the picker's private input field by reflection. Any failure, such as the
            // field being absent, is printed and leaves the field visible; the dialog still opens.
            final Field temp = NumberPicker.class.getDeclaredField("mInputText");
            temp.setAccessible(true);
            EditText mInputText = (EditText) temp.get(np);
            mInputText.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        np.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return Integer.toString(value);
            }
        });

        // Cancel has no listener, so it closes the dialog and changes nothing.
        screenNewMainMenu.newDialogBuilder()
                .setTitle(R.string.MainActivity_82)
                .setView(np)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Writes the preference and sets the row's text directly, so the row
                            // shows the new unit without a rebind. For example, picking 1 stores
                            // non-metric and shows miles.
                            switch (np.getValue()) {
                                case 0:
                                    AppPreferences.setMetricDistance(true);
                                    timeFormat.setText(context.getResources().getString(R.string.MainActivity_distance_kilometers));
                                    break;
                                case 1:
                                    AppPreferences.setMetricDistance(false);
                                    timeFormat.setText(context.getResources().getString(R.string.MainActivity_distance_miles));
                                    break;
                            }
                            // The setting is sent to the band only when hardwareVersion() returns
                            // 34; for any other value the change stays in the app.
                            if (device.hardwareVersion() == 34) {
                                device.begin_set_metric_temp_timeformat_watch();
                            }
                        } catch (NullPointerException npe) {
                            // No device: the preference is stored above, nothing is sent
                            npe.printStackTrace();
                        }
                    }
                }).show();
    }

    private MenuItem getItem(int position) {
        // A position outside the list throws IndexOutOfBoundsException from List.get.
        return itemObjects.get(position);
    }

    @Override
    public int getItemCount() {
        return itemObjects.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Header items map to TYPE_HEADER and all other items to TYPE_ITEM, which is what
        // onCreateViewHolder switches on.
        boolean ifHeader = itemObjects.get(position).getIfItIsHeader();
        if(ifHeader==true){
            return TYPE_HEADER;
        } else {
            return TYPE_ITEM;
        }
    }

    /**
     * Follows the same pattern as showDistanceUnits: 0 is Celsius and 1 is Fahrenheit, and the
     * picker starts on the stored temperature unit.
     */
    private void showTemperatureUnits(final TextView timeFormat) {
        final NumberPicker np = new NumberPicker(context);
        np.setMinValue(0);
        np.setMaxValue(1);
        String[] timeFormatNumPad = {context.getResources().getString(R.string.AnyTemperatureC), context.getResources().getString(R.string.AnyTemperatureF)};

        np.setDisplayedValues(timeFormatNumPad);

        if(AppPreferences.isMetricTemperature()){
            np.setValue(0);
        } else {
            np.setValue(1);
        }

        // Hide the picker's editable text field
        try {
            final Field temp = NumberPicker.class.getDeclaredField("mInputText");
            temp.setAccessible(true);
            EditText mInputText = (EditText) temp.get(np);
            mInputText.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        np.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return Integer.toString(value);
            }
        });

        screenNewMainMenu.newDialogBuilder()
                .setTitle(R.string.MainActivity_90)
                .setView(np)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            switch (np.getValue()) {
                                case 0:
                                    AppPreferences.setMetricTemperature(true);
                                    timeFormat.setText(context.getResources().getString(R.string.AnyTemperatureC));
                                    break;
                                case 1:
                                    AppPreferences.setMetricTemperature(false);
                                    timeFormat.setText(context.getResources().getString(R.string.AnyTemperatureF));
                                    break;
                            }
                            // As with distance, the band is told only when hardwareVersion()
                            // returns 34.
                            if (device.hardwareVersion() == 34) {
                                device.begin_set_metric_temp_timeformat_watch();
                            }
                        } catch (NullPointerException npe) {
                            // No device: the preference is stored above, nothing is sent
                            npe.printStackTrace();
                        }
                    }
                }).show();
    }

    /**
     * Offers two documents: 0 for terms and conditions, 1 for the privacy policy. No initial value
     * is set, so the picker starts on 0.
     */
    private void showLegalNotice() {

            final NumberPicker np = new NumberPicker(context);
            np.setMinValue(0);
            np.setMaxValue(1);
            String[] timeFormatNumPad = {context.getResources().getString(R.string.MainActivity_TC), context.getResources().getString(R.string.MainActivity_PP)};

            np.setDisplayedValues(timeFormatNumPad);
            // Hide the picker's editable text field
            try {
                final Field temp = NumberPicker.class.getDeclaredField("mInputText");
                temp.setAccessible(true);
                EditText mInputText = (EditText) temp.get(np);
                mInputText.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            np.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    return Integer.toString(value);
                }
            });

            screenNewMainMenu.newDialogBuilder()
                    .setTitle(R.string.MainActivity_139)
                    .setView(np)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // WebViewScreen receives the pages under the "urls" key as a String
                            // array. Terms pass a one-element array built from a resource; the
                            // privacy choice passes whatever array AppConfig returns.
                            Bundle bundle = new Bundle();
                                switch (np.getValue()) {
                                    case 0:
                                        bundle.putStringArray("urls", new String[]{context.getResources().getString(R.string.TermsAndConditionsUrl)});
                                        screenNewMainMenu.showScreen(new WebViewScreen(),bundle);
                                        break;
                                    case 1:
                                        bundle.putStringArray("urls",AppConfig.getUrlsPrivacyPolicy());
                                        screenNewMainMenu.showScreen(new WebViewScreen(),bundle);
                                        break;
                                }
                        }
                    }).show();
        }

    /**
     * A list dialog picks by index: 0 resets calibration, 1 resets app data, 2 resets the band.
     * Each choice asks for a second confirmation before acting, except a band reset with no device
     * connected, which only shows a notice.
     */
    private void showResetOption() {

        String[] arrReset = {context.getResources().getString(R.string.Reset_cwtcalibration), context.getResources().getString(R.string.Reset_appdata), context.getResources().getString(R.string.MainActivity_120)};

        screenNewMainMenu.newDialogBuilder()
                .setTitle(R.string.Reset_title)
                .setItems(arrReset, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                screenNewMainMenu.newDialogBuilder()
                                        .setTitle(R.string.OK_are_you_sure)
                                        .setMessage(R.string.MainActivity_160)
                                        .setPositiveButton(R.string.MainActivity_156, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Clears the user calibration in the database. If no
                                                // device is connected, a reset-calibration tip is
                                                // queued for display.
                                                Database.database().resetUserCalibration();
                                                if (!screenNewMainMenu.isAnyDeviceConnected()) {
                                                    AppPreferences.setShowToast(AppPreferences.TipType.CWT_RESET_CALIBRATION);
                                                }
                                            }
                                        }).setNegativeButton(R.string.cancel, null).show();
                                break;
                            case 1:
                                screenNewMainMenu.newDialogBuilder()
                                        .setTitle(R.string.OK_are_you_sure)
                                        .setMessage(R.string.MainActivity_159)
                                        .setPositiveButton(R.string.MainActivity_156, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                performApplicationReset();
                                            }
                                        }).setNegativeButton(R.string.cancel, null).show();
                                break;
                            case 2:
                                // The connected devices are read when the list item is chosen, not
                                // when the reset is confirmed. An empty list shows a notice and
                                // resets nothing.
                                final List devs = screenNewMainMenu.getConnectedDevices();
                                if (devs.size() == 0) {
                                    screenNewMainMenu.newDialogBuilder()
                                            .setTitle(R.string.UNextToDevice)
                                            .setMessage(R.string.MainActivity_180)
                                            .setNegativeButton(R.string.ok, null)
                                            .show();
                                } else {
                                    screenNewMainMenu.newDialogBuilder()
                                            .setTitle(R.string.OK_are_you_sure)
                                            .setMessage(R.string.MainActivity_162)
                                            .setPositiveButton(R.string.MainActivity_156, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Only the first connected device is reset, cast to
                                                    // Band.
                                                    Band cwt = (Band) devs.get(0);
                                                    cwt.resetBand();
                                                }
                                            }).setNegativeButton(R.string.cancel, null).show();
                                }
                                break;
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void performApplicationReset() {

            // A non-cancelable progress dialog on the latched activity blocks the UI while the
            // reset runs on a new thread.
            final Activity activity = screenNewMainMenu.getLatchedActivity();
            final ProgressDialog waitDialog = new ProgressDialog(activity, R.style.ProgressDialogSolid);
            waitDialog.setIndeterminate(true);
            waitDialog.setTitle(R.string.Reset_title);
            waitDialog.setMessage(context.getResources().getString(R.string.MainActivity_148));
            waitDialog.setCancelable(false);
            waitDialog.show();

            new Thread() {
                public void run() {

                    // Before the database and preferences are cleared, the app is marked as
                    // resetting, band events are muted, and sync is disabled and any running sync
                    // awaited, so the clearing steps run with sync stopped.
                    ChronometerApplication.getApplication().resetInProgress(true);
                    BandEventDispatcher.mute();
                    ServerSyncManager sync = ServerSyncManager.getInstance();
                    sync.disable();
                    sync.stopInProgressAndWait();

                    ActrackClient.clearBackupRestoreStatusLite();
                    Database.database().reset();
                    AppPreferences.reset();
                    // Hardware personality and the world timer are set up again after the
                    // preferences reset, from the cleared state.
                    ChronometerApplication.initHardwarePersonality(activity);
                    ChronometerApplication.initWorldTimer();

                    // The earlier steps are undone in reverse order: events are unmuted, sync
                    // re-enabled and the reset flag cleared.
                    BandEventDispatcher.unmute();
                    sync.enable();
                    ChronometerApplication.getApplication().resetInProgress(false);

                    // The splash activity is started and the current activity finished, so the app
                    // starts again from its entry screen.
                    waitDialog.dismiss();
                    activity.startActivity( new Intent(activity, ScreenSplash.class));
                    activity.finish();

                }
            }.start();
        }

    }
