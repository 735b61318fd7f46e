/*
 * Shows a list of profile settings rows in a RecyclerView and handles taps on them. Each row comes
 * from a MenuItem, and getItemViewType turns it into a header or an item. onBindViewHolder
 * compares each row's text with localized string resources. That comparison picks what the details
 * column shows (names from AppPreferences, goals from goalRec, body data from account) and what a
 * tap does: inline name editing, opening one of the fragments by fixed index, or the logout
 * dialog. The firstName and lastName fields hold pending name edits shared by both name rows until
 * Done saves them together. The static screenNewProfileMenu supplies dialogs and the activity used
 * for hiding the keyboard.
 */
package com.valvator.applications.chronometer.newMenu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.telnonex.band.Band;
import com.telnonex.band.Database;
import com.telnonex.band.SleepConfig;
import com.telnonex.band.UserProfile;
import com.valvator.applications.chronometer.AppPreferences;
import com.valvator.applications.chronometer.BaseScreen;
import com.valvator.applications.chronometer.WatchHelper;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.ZoneOverrideDateFormat;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Row behaviour is chosen by matching displayed text against string resources, so renaming a
 * string resource changes which handler a row gets.
 */
public class ProfileMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Header rows are inflated from the header layout, and this value is returned by
     * getItemViewType when MenuItem.getIfItIsHeader() is true.
     */
    private static final int TYPE_HEADER = 0;
    /**
     * View type for every non-header row; onCreateViewHolder throws for any other value.
     */
    private static final int TYPE_ITEM = 1;
    /**
     * The constructor stores the caller's list object itself, so updateData's clear and addAll
     * change the caller's list as well.
     */
    private List<MenuItem> itemObjects;
    private final Context context;
    private SharedPreferences sharedPreferences;
    /**
     * Read by swapScreen for the serial number and by the unit dialogs; updateData replaces it.
     */
    private Band device;
    /**
     * Navigation relies on this order: 0 metrics, 1 time formats, 2 step goal, 3 sleep goal, 4
     * weight, 5 height, 6 gender, 7 birthday. A shorter list makes the matching tap throw
     * IndexOutOfBoundsException.
     */
    private ArrayList<android.support.v4.app.Fragment> fragments;
    private android.support.v4.app.FragmentManager fragmentManager;
    /**
     * Read again on every bind for weight, height, gender and birthday, so those values are
     * current each time rows are rebound.
     */
    private Database account;
    /**
     * Fetched once in the constructor and never refreshed by updateData, so the step and sleep
     * goal rows show this object's values.
     */
    private SleepConfig goalRec;
    /**
     * Static, so every adapter instance shares it and each new construction overwrites it with the
     * screen current at that moment.
     */
    private static BaseScreen screenNewProfileMenu;
    /**
     * Label outside the list that is rewritten after a first or last name is saved.
     */
    private TextView firstAndLastNameTextView;
    private static final String TAG="b";
    /**
     * Pending first name. It starts from AppPreferences, is updated by the first-name text
     * watcher, and is saved together with lastName on Done.
     */
    private String firstName;
    /**
     * Pending last name, kept the same way as firstName; saving either row writes both fields.
     */
    private String lastName;
    protected boolean deleting;


    /**
     * account must be non-null here because its goal config is read at once, and
     * BaseScreen.getCurrentScreen() should already return the hosting screen, since dialogs later
     * use it.
     */
    public ProfileMenuAdapter(List<MenuItem> itemObjects, Band device,
                              Context context, SharedPreferences sharedPreferences,
                              ArrayList<android.support.v4.app.Fragment> fragments,
                              android.support.v4.app.FragmentManager fragmentManager, Database account,
                              TextView firstAndLastNameTextView){
        this.itemObjects = itemObjects;
        this.device=device;
        this.context = context;
        this.sharedPreferences = sharedPreferences;
        this.fragments=fragments;
        this.fragmentManager=fragmentManager;
        this.account=account;
        goalRec=account.userConfig().goal();
        screenNewProfileMenu=BaseScreen.getCurrentScreen();
        this.firstAndLastNameTextView=firstAndLastNameTextView;

        firstName= AppPreferences.getUserNameFirst();
        lastName=AppPreferences.getUserNameLast();

    }

    /**
     * Swaps the device and row contents in place, then notifyDataSetChanged rebinds every row so
     * listeners and details are rebuilt.
     */
    public void updateData(List<MenuItem> viewModels,Band device) {
        this.device=device;
        itemObjects.clear();
        itemObjects.addAll(viewModels);
        notifyDataSetChanged();
    }

    /**
     * The header and item layouts must contain the views the two holder classes look up; any
     * viewType other than the two constants ends in a RuntimeException.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_my_watch_items_list_header, parent, false);
            return new HeaderViewHolder(view);
        } else if(viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_my_watch_list_item, parent, false);
            return new MenuItemViewHolder(view);
        }
        throw new RuntimeException("No match for " + viewType + ".");
    }

    /**
     * Each branch sets visibility before later branches read it: details visibility from isHasText
     * is tested again further down to decide whether details text is filled, and arrow visibility
     * decides whether a navigation listener is attached.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // Holders are not reused because listeners are attached only on some rows (logout, names,
        // arrows), so a recycled holder could otherwise keep another row's handler.
        holder.setIsRecyclable(false);
        final MenuItem item = getItem(position);
        if(holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).headerTitle.setText(item.getContents());
        } else if(holder instanceof MenuItemViewHolder) {

            ((MenuItemViewHolder)holder).itemContent.setText(item.getContents());
            // The logout row is recognised by its localized text; it is centered, recoloured,
            // loses its arrow, and the whole row opens the logout dialog.
            if(item.getContents().equals(context.getResources().getString(R.string.activity_Settings_logout))){
                ((MenuItemViewHolder)holder).itemContent.setGravity(Gravity.CENTER);
                ((MenuItemViewHolder)holder).itemContent.setTextColor(Color.parseColor("#FFE93323"));
                ((MenuItemViewHolder)holder).itemSwitchDetailsArrow.setVisibility(View.GONE);
                ((MenuItemViewHolder)holder).itemViewHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens a confirmation first; nothing is cleared until the positive button
                        // is pressed.
                        logout();
                    }
                });
            }else{
                ((MenuItemViewHolder)holder).itemContent.setGravity(Gravity.LEFT);
                ((MenuItemViewHolder)holder).itemSwitchDetailsArrow.setVisibility(View.VISIBLE);
            }

            // A row without text hides its details; otherwise it shows them and, for the two name
            // rows, wires the arrow and Done buttons for inline editing.
            if(item.isHasText()==false){
                ((MenuItemViewHolder)holder).itemDetails.setVisibility(View.GONE);
            }else{
                ((MenuItemViewHolder)holder).itemDetails.setVisibility(View.VISIBLE);
                //------- First and Last name setup of logic -------//

                if(((MenuItemViewHolder)holder).itemContent.getText().equals(context.getResources().getString(R.string.activity_Settings_firstName))){
                    ((MenuItemViewHolder)holder).itemSwitchDetailsArrow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {


                            // Enters edit mode only from display mode: details hidden, editor and
                            // Done shown, and the editor prefilled with the stored first name, not
                            // the pending one.
                            if(((MenuItemViewHolder)holder).itemDetails.getVisibility()==View.VISIBLE){
                                ((MenuItemViewHolder)holder).itemDetails.setVisibility(View.GONE);
                                ((MenuItemViewHolder)holder).itemEditDetails.setVisibility(View.VISIBLE);
                                ((MenuItemViewHolder)holder).itemEditDone.setVisibility(View.VISIBLE);
                                ((MenuItemViewHolder)holder).itemEditDetails.setText(AppPreferences.getUserNameFirst());
                            }

                            ((MenuItemViewHolder)holder).itemEditDetails.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                    // An empty field gets the name error message before and during
                                    // each change, so the error is shown as soon as the text is
                                    // cleared.
                                    if(((MenuItemViewHolder)holder).itemEditDetails.getText().toString().length() == 0 ) {
                                        ((MenuItemViewHolder)holder).itemEditDetails.setError(context.getResources().getString(R.string.activity_FirstLoginSyncMobile_name_error));
                                    }
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    if(((MenuItemViewHolder)holder).itemEditDetails.getText().toString().length() == 0 ) {
                                        ((MenuItemViewHolder)holder).itemEditDetails.setError(context.getResources().getString(R.string.activity_FirstLoginSyncMobile_name_error));
                                    }
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    if(((MenuItemViewHolder)holder).itemEditDetails.getText().toString().length() == 0 ) {
                                        ((MenuItemViewHolder)holder).itemEditDetails.setError(context.getResources().getString(R.string.activity_FirstLoginSyncMobile_name_error));
                                    } else{
                                        // Only non-empty text updates firstName, so clearing the
                                        // field keeps the last non-empty value pending.
                                        firstName=((MenuItemViewHolder)holder).itemEditDetails.getText().toString();
                                    }
                                }
                            });

                            ((MenuItemViewHolder)holder).itemEditDetails.requestFocus();
                            ((MenuItemViewHolder)holder).itemEditDetails.setFocusableInTouchMode(true);

                            // Focus is requested and the soft keyboard forced open so the user can
                            // type straight away after tapping the arrow.
                            InputMethodManager keyboard = (InputMethodManager)
                                    context.getSystemService(Context.INPUT_METHOD_SERVICE);

                            keyboard.showSoftInput(((MenuItemViewHolder)holder).itemEditDetails,InputMethodManager.SHOW_FORCED);

                        }
                    });

                    ((MenuItemViewHolder)holder).itemEditDone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Done acts only in edit mode, which is recognised by the details
                            // being GONE; it switches back to display mode.
                            if(((MenuItemViewHolder)holder).itemDetails.getVisibility()==View.GONE){
                                ((MenuItemViewHolder)holder).itemDetails.setVisibility(View.VISIBLE);
                                ((MenuItemViewHolder)holder).itemEditDetails.setVisibility(View.GONE);
                                ((MenuItemViewHolder)holder).itemEditDone.setVisibility(View.GONE);

                                // An empty editor skips saving; otherwise both pending names are
                                // written, so a pending last-name edit is saved too.
                                if(((MenuItemViewHolder)holder).itemEditDetails.getText().toString().isEmpty()==false){
                                    AppPreferences.setUserName(firstName,lastName);
                                    firstAndLastNameTextView.setText(firstName+lastName);
                                }

                                hideKeyboard();
                                // The rebind rereads names from AppPreferences into the details
                                // text and reapplies the item's edit-field flags.
                                notifyDataSetChanged();
                            }


                        }
                    });

                }else if(((MenuItemViewHolder)holder).itemContent.getText().equals(context.getResources().getString(R.string.activity_Settings_lastName))){
                    ((MenuItemViewHolder)holder).itemSwitchDetailsArrow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Same switch into edit mode as the first-name row, prefilled with the
                            // stored last name.
                            if(((MenuItemViewHolder)holder).itemDetails.getVisibility()==View.VISIBLE){
                                ((MenuItemViewHolder)holder).itemDetails.setVisibility(View.GONE);
                                ((MenuItemViewHolder)holder).itemEditDetails.setVisibility(View.VISIBLE);
                                ((MenuItemViewHolder)holder).itemEditDone.setVisibility(View.VISIBLE);
                                ((MenuItemViewHolder)holder).itemEditDetails.setText(AppPreferences.getUserNameLast());
                            }

                            ((MenuItemViewHolder)holder).itemEditDetails.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                    // Shows the name error whenever the last-name field is empty.
                                    if(((MenuItemViewHolder)holder).itemEditDetails.getText().length() == 0 ) {
                                        ((MenuItemViewHolder)holder).itemEditDetails.setError(context.getResources().getString(R.string.activity_FirstLoginSyncMobile_name_error));
                                    }
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    if(((MenuItemViewHolder)holder).itemEditDetails.getText().length() == 0 ) {
                                        ((MenuItemViewHolder)holder).itemEditDetails.setError(context.getResources().getString(R.string.activity_FirstLoginSyncMobile_name_error));
                                    }
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    if(((MenuItemViewHolder)holder).itemEditDetails.getText().toString().length() == 0 ) {
                                        ((MenuItemViewHolder)holder).itemEditDetails.setError(context.getResources().getString(R.string.activity_FirstLoginSyncMobile_name_error));
                                    } else{
                                        // Only non-empty text replaces the pending last name.
                                        lastName=((MenuItemViewHolder)holder).itemEditDetails.getText().toString();
                                    }
                                }
                            });

                            ((MenuItemViewHolder)holder).itemEditDetails.requestFocus();
                            ((MenuItemViewHolder)holder).itemEditDetails.setFocusableInTouchMode(true);

                            InputMethodManager keyboard = (InputMethodManager)
                                    context.getSystemService(Context.INPUT_METHOD_SERVICE);

                            keyboard.showSoftInput(((MenuItemViewHolder)holder).itemEditDetails,InputMethodManager.SHOW_FORCED);
                        }
                    });
                    ((MenuItemViewHolder)holder).itemEditDone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Leaves edit mode and saves both names when the editor is not empty,
                            // then hides the keyboard and rebinds.
                            if(((MenuItemViewHolder)holder).itemDetails.getVisibility()==View.GONE){
                                ((MenuItemViewHolder)holder).itemDetails.setVisibility(View.VISIBLE);
                                ((MenuItemViewHolder)holder).itemEditDetails.setVisibility(View.GONE);
                                ((MenuItemViewHolder)holder).itemEditDone.setVisibility(View.GONE);
                                if(((MenuItemViewHolder)holder).itemEditDetails.getText().toString().isEmpty()==false){
                                    AppPreferences.setUserName(firstName,lastName);
                                    firstAndLastNameTextView.setText(firstName+lastName);
                                }

                                hideKeyboard();
                                notifyDataSetChanged();
                            }



                        }
                    });
                }
                //------- END start setup of First and Last name logic -------//

            }

            // Runs after the name handling, so on each bind the editor and Done button follow the
            // item's flag, whatever state the name listeners left them in.
            if(item.isHasEditText()==false){
                ((MenuItemViewHolder)holder).itemEditDetails.setVisibility(View.GONE);
                ((MenuItemViewHolder)holder).itemEditDone.setVisibility(View.GONE);
            }else{
                ((MenuItemViewHolder)holder).itemEditDetails.setVisibility(View.VISIBLE);
                ((MenuItemViewHolder)holder).itemEditDone.setVisibility(View.VISIBLE);
            }

            // The switch is only shown or hidden here; no listener is attached to it in this
            // method.
            if(item.isHasSwipeButton()==false){
                ((MenuItemViewHolder)holder).itemSwitch.setVisibility(View.GONE);
            }else{
                ((MenuItemViewHolder)holder).itemSwitch.setVisibility(View.VISIBLE);
            }

            // Arrow visibility set here is what enables the navigation listener further down.
            if(item.isHasArrow()==false){
                ((MenuItemViewHolder)holder).itemArrow.setVisibility(View.GONE);
            }else{
                ((MenuItemViewHolder)holder).itemArrow.setVisibility(View.VISIBLE);
            }

            // Details text is filled only when details are visible; the goal rows are matched on
            // two strings joined by a single space.
            if(((MenuItemViewHolder)holder).itemDetails.getVisibility()==View.VISIBLE){
                //--------- Setup logitc for detailets side --------//

                String contents=item.getContents();

                //------- First and Last name setup of logic -------//
                if(contents.equals(context.getResources().getString(R.string.activity_Settings_firstName))){
                    ((MenuItemViewHolder)holder).itemDetails.setText(AppPreferences.getUserNameFirst());
                }
                else if(contents.equals(context.getResources().getString(R.string.activity_Settings_lastName))){
                    ((MenuItemViewHolder)holder).itemDetails.setText(AppPreferences.getUserNameLast());
                }
                else if(contents.equals(context.getResources().getString(R.string.activity_Settings_daily_goal_steps)+" "+
                        context.getResources().getString(R.string.main_cardio_activities))){//TIP---- It is setup of daily steps goal ----
                    ((MenuItemViewHolder)holder).itemDetails.setText(goalRec.completedThreshold()+" "+
                            context.getResources().getString(R.string.main_cardio_steps));
                }
                else if(contents.equals(context.getResources().getString(R.string.activity_Settings_daily_goal_sleep)+" "+
                        context.getResources().getString(R.string.main_cardio_activities))){//TIP---- It is setup of sleep goal time---
                    ((MenuItemViewHolder)holder).itemDetails.setText(returnDurationReadableFormat(goalRec.sleepSecs()));
                }

                //------- Weight, height, gender, birthday setup logic -------//
                else if (contents.equals(context.getResources().getString(R.string.activity_Settings_weight))) {
                    ((MenuItemViewHolder)holder).itemDetails.setText(returnWeightReadableFormat());
                }
                else if (contents.equals(context.getResources().getString(R.string.activity_Settings_height))) {
                    ((MenuItemViewHolder)holder).itemDetails.setText(WatchHelper.formatHeight(account.userConfig().user().heightMeters()));
                }
                else if (contents.equals(context.getResources().getString(R.string.activity_Settings_gender))) {
                    ((MenuItemViewHolder)holder).itemDetails.setText(returnGenderReadableFormat(account.userConfig().user()));
                }
                else if (contents.equals(context.getResources().getString(R.string.activity_Settings_birthday))) {
                    ((MenuItemViewHolder)holder).itemDetails.setText(returnBirthdayReadableFormat(account.userConfig().user().birthDate()));
                }
                //------- END Weight, height, gender, birthday setup logic -------//

            }

            // Only rows showing an arrow navigate; the whole row view gets the click listener,
            // using the title captured at bind time.
            if(((MenuItemViewHolder)holder).itemArrow.getVisibility()==View.VISIBLE){

                final String title=item.getContents();
                ((MenuItemViewHolder)holder).itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Log.d("ScreenNewProfileMenu","click, item: "+title);

                        android.support.v4.app.Fragment fragment=null;

                        // Each title maps to a fixed index in fragments; see the field's order.
                        if(title.equals(context.getResources().getString(R.string.menu_Metrics))){
                            fragment=fragments.get(0);
                        }
                        else if(title.equals(context.getResources().getString(R.string.menu_Time_Formats))){
                            fragment=fragments.get(1);
                        }

                        else if (title.equals(context.getResources().getString(R.string.activity_Settings_daily_goal_steps)+" "+
                                context.getResources().getString(R.string.main_cardio_activities))) {

                            fragment = fragments.get(2);
                        }

                        else if(title.equals(context.getResources().getString(R.string.activity_Settings_daily_goal_sleep)+" "+
                                context.getResources().getString(R.string.main_cardio_activities))){
                            fragment=fragments.get(3);
                        }

                        //------- Weight, height, gender, birthday go-to logic -------//

                        else if (title.equals(context.getResources().getString(R.string.activity_Settings_weight))) {
                            fragment = fragments.get(4);
                        }

                        else if (title.equals(context.getResources().getString(R.string.activity_Settings_height))) {
                            fragment = fragments.get(5);
                        }

                        else if (title.equals(context.getResources().getString(R.string.activity_Settings_gender))) {
                            fragment = fragments.get(6);
                        }

                        else if (title.equals(context.getResources().getString(R.string.activity_Settings_birthday))) {
                            fragment = fragments.get(7);
                        }

                        // Titles with an arrow but no match leave fragment null, and the tap does
                        // nothing.
                        if(fragment!=null){
                            // The chosen fragment replaces the menu content frame and is put on
                            // the back stack, so Back returns to this list.
                            android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                            fragmentTransaction.replace(R.id.content_frame_menu_flowLayoutTM, fragment);
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                        }
                    }
                });
            }
        }
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside itemObjects.
     */
    private MenuItem getItem(int position) {
        return itemObjects.get(position);
    }

    @Override
    public int getItemCount() {
        return itemObjects.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Header state comes from the MenuItem itself, so a header row is still matched against
        // resources but bound only with its title.
        return itemObjects.get(position).getIfItIsHeader() ? TYPE_HEADER : TYPE_ITEM;
    }

    // Formats a duration in seconds as HH:MM
    private String returnDurationReadableFormat(int secs) {
        // Minutes come from the remainder after whole hours, and hours are not wrapped at 24.
        // Example: 27000 gives 7.5 hours and 30 minutes, so "07:30"; 90061 gives "25:01".
        double second1=((double)secs%3600)/60;
        double second = (double) secs/3600;
        // The "00" pattern pads to two digits, e.g. 5 becomes "05".
        DecimalFormat formatter = new DecimalFormat("00");
        return formatter.format((int)second)+":"+formatter.format((int)second1);
    }

    private String returnWeightReadableFormat() {

        String units;


        // Only the unit label follows the weight preference. The number comes from
        // WatchHelper.formatWeight, given the kilogram value.
        if (AppPreferences.isMetricWeight()) {

            units = context.getResources().getString(R.string.screen_myInfo_kg);
        }
        else{

            units = context.getResources().getString(R.string.screen_myInfo_pounds);
        }
        // The unit label is appended after a single space.
        return WatchHelper.formatWeight( account.userConfig().user().weightKg()) + " "+units;
    }

    /**
     * Any profile that is not female is shown with the male label.
     */
    private String returnGenderReadableFormat(UserProfile profile) {
        String genderStr;
        if(profile.isFemale()) {
            genderStr = context.getResources().getString(R.string.screen_myInfo_female);
        }
        else {
            genderStr = context.getResources().getString(R.string.screen_myInfo_male);
        }
        return genderStr;
    }

    /**
     * birthDate is in seconds; the cast to long before multiplying by 1000 avoids int overflow,
     * since 1,000,000,000 seconds is 10^12 milliseconds.
     */
    private String returnBirthdayReadableFormat(int birthDate) {
        Calendar birthdayCalendar = Calendar.getInstance();
        birthdayCalendar.setTimeInMillis(((long)birthDate) * 1000);

        // The date and year use separate resource patterns, both in the calendar's time zone, and
        // are joined as "date, year".
        String res = context.getResources().getString(R.string.screen_myInfo_swipeButtonFormatDate);
        ZoneOverrideDateFormat dateFormat = new ZoneOverrideDateFormat(res);
        dateFormat.setTimeZone(birthdayCalendar.getTimeZone());
        String date = dateFormat.format(birthdayCalendar.getTime());

        res = context.getResources().getString(R.string.screen_myInfo_swipeButtonFormatYear);
        dateFormat = new ZoneOverrideDateFormat(res);
        dateFormat.setTimeZone(birthdayCalendar.getTimeZone());
        String year = dateFormat.format(birthdayCalendar.getTime());

        return date+", "+year;
    }

    /**
     * Cancel has no listener; confirming clears the stored email and password, sets the account
     * type to NONE, then shows MainMenuFragment through swapScreen.
     */
    private void logout() {
        screenNewProfileMenu.newDialogBuilder()
                .setTitle(R.string.logout_title)
                .setMessage(R.string.main_confirm_logout)
                .setNegativeButton(R.string.actionbarsherlock_layer_core_confirm_cancel, null)
                .setPositiveButton(R.string.activity_Settings_logout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        AppPreferences.setUserEmail("");
                        AppPreferences.setUserPassword("");
                        AppPreferences.setUserAccountType(AppPreferences.AccountType.NONE);
                        swapScreen(new MainMenuFragment());
                    }
                }).show();
    }


    /**
     * device must be non-null because its serial is put into the target's arguments under
     * "serial".
     */
    public void swapScreen(BaseScreen targetScreen) {
        Bundle args = new Bundle();
        args.putString("serial", this.device.serialNumber());
        targetScreen.setArguments(args);

        // The current top back-stack entry is popped before the new screen is committed, so Back
        // does not return to this profile menu.
        fragmentManager.popBackStack();

        android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame_menu_flowLayoutTM, targetScreen);
        // Receives the same transaction before commit, so its changes are applied together with
        // the replace.
        WatchHelper.hideHiddenFragments(fragmentManager, fragmentTransaction, R.id.content_frame_menu_flowLayoutTM);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Two-value picker: 0 is kilometres and 1 is miles, preselected from the saved preference;
     * confirming saves the choice and writes the label into the given TextView.
     */
    private void showDistanceUnits(final TextView timeFormat) {

        NumberPicker numberPicker=new NumberPicker(context);

        final NumberPicker np=numberPicker;

        np.setMinValue(0);
        np.setMaxValue(1);

        String[] hoursArray={
                context.getResources().getString(R.string.screen_metrics_distance_Kilometers),
                context.getResources().getString(R.string.screen_metrics_distance_Miles),
        };

        np.setDisplayedValues(hoursArray);

        if (AppPreferences.isMetricDistance()){
            np.setValue(0);
        }else{
            np.setValue(1);
        }

        //--- Makes a TextView in our numberPickerDialog not editable from keyboard ---//

        try {
            // Reads NumberPicker's internal input field by reflection and hides it; if the field
            // is missing or inaccessible, the exception is printed and the picker keeps its input
            // field.
            Field f = NumberPicker.class.getDeclaredField("mInputText");
            f.setAccessible(true);
            EditText inputText = (EditText)f.get(numberPicker);
            inputText.setVisibility(View.INVISIBLE);
        } catch(Exception e) {
            e.printStackTrace();
        }

        //--END Makes a TextView in our numberPickerDialog not editable from keyboard --//




        np.setFormatter(new NumberPicker.Formatter() {

            // Turns a picker value into its decimal text, e.g. 1 becomes "1".
            @Override
            public String format(int index) {
                return Integer.toString(index);
            }
        });

        screenNewProfileMenu.newDialogBuilder()
                .setTitle(R.string.screen_Settings_distance)
                .setView(np)
                .setNegativeButton(R.string.actionbarsherlock_layer_core_confirm_cancel, null)
                .setPositiveButton(R.string.confirm_positive_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        try{
                            // The unit is saved for any watch. A watch whose hardwareVersion() is
                            // 34 is then sent it; the call reads the saved units, so it comes last.
                            switch (np.getValue()) {
                                case 0:
                                    AppPreferences.setMetricDistance(true);
                                    timeFormat.setText(context.getResources().getString(R.string.screen_metrics_distance_Kilometers));
                                    break;
                                case 1:
                                    AppPreferences.setMetricDistance(false);
                                    timeFormat.setText(context.getResources().getString(R.string.screen_metrics_distance_Miles));
                                    break;
                            }
                            // The comparison with 34 runs only after the unit is saved and the
                            // label updated.
                            if (device.hardwareVersion()==34) {
                                device.begin_set_metric_temp_timeformat_watch();
                            }
                        }catch(NullPointerException e){
                            // A NullPointerException from a null device comes after the chosen
                            // unit is saved and the label updated, so only the watch call is
                            // skipped.
                            e.printStackTrace();
                        }


                    }
                }).show();
    }

    /**
     * Same picker as for distance: 0 is Celsius and 1 is Fahrenheit, preselected from the
     * temperature preference.
     */
    private void showTemperatureUnits(final TextView timeFormat) {
        NumberPicker numberPicker=new NumberPicker(context);

        final NumberPicker np=numberPicker;

        np.setMinValue(0);
        np.setMaxValue(1);

        String[] hoursArray={
                context.getResources().getString(R.string.screen_metrics_temperature_Celsius),
                context.getResources().getString(R.string.screen_metrics_temperature_Fahrenheit),
        };

        np.setDisplayedValues(hoursArray);

        if (AppPreferences.isMetricTemperature()){
            np.setValue(0);
        }else{
            np.setValue(1);
        }

        //--- Makes a TextView in our numberPickerDialog not editable from keyboard ---//

        try {
            // Hides the picker's internal input field by reflection, as in the distance dialog; on
            // failure only the stack trace is printed.
            Field f = NumberPicker.class.getDeclaredField("mInputText");
            f.setAccessible(true);
            EditText inputText = (EditText)f.get(numberPicker);
            inputText.setVisibility(View.INVISIBLE);
        } catch(Exception e) {
            e.printStackTrace();
        }

        //--END Makes a TextView in our numberPickerDialog not editable from keyboard --//




        np.setFormatter(new NumberPicker.Formatter() {

            @Override
            public String format(int index) {
                return Integer.toString(index);
            }
        });

        screenNewProfileMenu.newDialogBuilder()
                .setTitle(R.string.screen_Settings_temperature)
                .setView(np)
                .setNegativeButton(R.string.actionbarsherlock_layer_core_confirm_cancel, null)
                .setPositiveButton(R.string.confirm_positive_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        try{
                            // Same rule as for distance: the temperature unit is saved for any
                            // watch and sent after that when hardwareVersion() equals 34.
                            switch (np.getValue()) {
                                case 0:
                                    AppPreferences.setMetricTemperature(true);
                                    timeFormat.setText(context.getResources().getString(R.string.screen_metrics_temperature_Celsius));
                                    break;
                                case 1:
                                    AppPreferences.setMetricTemperature(false);
                                    timeFormat.setText(context.getResources().getString(R.string.screen_metrics_temperature_Fahrenheit));
                                    break;
                            }
                            if (device.hardwareVersion()==34) {
                                device.begin_set_metric_temp_timeformat_watch();
                            }
                        }catch(NullPointerException e){
                            // As with distance, a NullPointerException skips only the watch call.
                            e.printStackTrace();
                        }
                    }
                }).show();
    }

    /**
     * Uses the window token of the latched activity's focused view; if nothing has focus or no
     * activity is latched, the resulting exception is caught and logged, and the keyboard stays as
     * it is.
     */
    private void hideKeyboard(){
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            // RESULT_UNCHANGED_SHOWN is passed where hideSoftInputFromWindow expects flags.
            inputManager.hideSoftInputFromWindow(screenNewProfileMenu.getLatchedActivity().getCurrentFocus().getWindowToken(),
                    InputMethodManager.RESULT_UNCHANGED_SHOWN);

            Log.d("ScreenMyWatchNewApliner", "hideKeyboard");

        }catch(Exception e){
            e.printStackTrace();
            Log.d("ScreenMyWatchNewApliner", "Exception hideKeyboard");
        }

    }

}
