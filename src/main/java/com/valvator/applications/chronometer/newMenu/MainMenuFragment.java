/*
 * Builds the "more" menu screen for one watch, found by the "serial" argument: a header with
 * either the signed-in profile or a login prompt, the watch's model, serial, firmware, image and
 * sync lines, and a list of menu rows backed by child screens. onCreate resolves the device, and
 * onCreateView finds the views before it calls getDataSource, which also fills the watch views.
 * The row list and the fragment list go to MenuAdapter together. While the screen is resumed it
 * listens for band events and rewrites the Bluetooth sync line as connection and sync state
 * change.
 */
package com.valvator.applications.chronometer.newMenu;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnonex.band.Band;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.valvator.applications.chronometer.AboutScreen;
import com.valvator.applications.chronometer.AccountChooseNewScreen;
import com.valvator.applications.chronometer.AlarmListFragment;
import com.valvator.applications.chronometer.AppPreferences;
import com.valvator.applications.chronometer.BandEventDispatcher;
import com.valvator.applications.chronometer.BaseScreen;
import com.valvator.applications.chronometer.DashboardFragment2;
import com.valvator.applications.chronometer.GeneralSettingsScreen;
import com.valvator.applications.chronometer.HelpFragment;
import com.valvator.applications.chronometer.MenuAdapter;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.WatchModelHelper;
import com.valvator.applications.chronometer.utils.DividerItemDecoration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainMenuFragment extends BaseScreen implements View.OnClickListener, BandEventListener {

    private View root;
    protected TextView settingsLogin;

    private RecyclerView myRecycler;
    /**
     * Resolved once in onCreate and read by every later step (firmware, model, serial, hardware
     * checks), so it must be set before onCreateView runs.
     */
    protected Band device;

    //Custom Adapter Object
    private MenuAdapter customAdapter;

    protected ImageView watchImageView;
    protected TextView modelNumberTextView;
    protected TextView serialNumberTextView;

    protected TextView firmwareVersionTextView;
    protected TextView settingsBluetoothSyncTextView;
    protected TextView settingsAccountSyncTextView;

    protected LinearLayout settingsProfile;
    protected LinearLayout watchInfo;

    /**
     * Child screens for the menu rows, rebuilt on each onCreateView and passed whole to
     * MenuAdapter.
     */
    private ArrayList<Fragment> fragments;

    protected ImageView profileImageView;
    protected TextView profileNameTextView;
    protected TextView profileEmailTextView;
    /**
     * Holds the profile picture between loading it and building the rounded drawable.
     */
    private Bitmap mBitmap;

    public MainMenuFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null and should carry "serial"; the same Bundle is later
        // handed on to every child screen.
        String serial = getArguments().getString("serial");

        // The lookup result is cast to Band, so whatever the database stores for this serial must
        // be a Band.
        device = (Band) Database.database().deviceForSerial(serial);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        super.onCreateView(inflater, container, savedInstanceState);
        root = inflater.inflate(R.layout.menu_fragment_new_layout, container, false);

        settingsLogin=(TextView)root.findViewById(R.id.settingsLogin);
        settingsLogin.setOnClickListener(this);

        settingsProfile=(LinearLayout)root.findViewById(R.id.settingsProfile);
        settingsProfile.setOnClickListener(this);

        profileImageView=(ImageView)root.findViewById(R.id.profileImageView);
        profileNameTextView=(TextView)root.findViewById(R.id.profileNameTextView);
        profileEmailTextView=(TextView)root.findViewById(R.id.profileEmailTextView);

        watchInfo=(LinearLayout)root.findViewById(R.id.watchInfo);
        watchInfo.setOnClickListener(this);

        // The header shows exactly one of two views: the profile block for a NORMAL account, or
        // the login text for any other account type. The visibility set here is read again further
        // down to choose the account screen.
        if (AppPreferences.getUserAccountType() == AppPreferences.AccountType.NORMAL) {

            if(settingsLogin.getVisibility()==View.VISIBLE)
            {
                settingsLogin.setVisibility(View.GONE);
            }

            if(settingsProfile.getVisibility()==View.GONE)
            {
                settingsProfile.setVisibility(View.VISIBLE);
            }

            // The picture is read from the app's private files directory under a fixed name, so
            // only a file saved there under that name is shown.
            String picturePath = getContext().getFilesDir().toString()+"/"+"photo_profile_picture.jpg";

            boolean fileExist = returnsIfAFileExist(picturePath);

            if(fileExist){
                Uri selectedImage = Uri.fromFile(new File(picturePath));
                try {
                    mBitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), selectedImage);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }else{
                // No saved picture means the bundled placeholder is used.
                mBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.watch_placeholder);
            }
            // Also covers getBitmap returning null, so the rounding step below gets a bitmap.
            if(mBitmap == null){
                mBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.watch_placeholder);
            }

            profileImageView.setImageBitmap(mBitmap);


            profileImageView.setImageBitmap(mBitmap);

            // The rounded drawable replaces the plain bitmap set just above, so the drawable is
            // what the user ends up seeing.
            RoundedBitmapDrawable img = createRoundedBitmapImageDrawableWithBorder(mBitmap);
            profileImageView.setImageDrawable(img);

            // Shows "first last" joined by a single space; if either name is empty the space is
            // still there.
            profileNameTextView.setText(AppPreferences.getUserNameFirst()+" "+AppPreferences.getUserNameLast());
            profileEmailTextView.setText(AppPreferences.getUserEmail());
        } else {
            if(settingsProfile.getVisibility()==View.VISIBLE)
            {
                settingsProfile.setVisibility(View.GONE);
            }

            if(settingsLogin.getVisibility()==View.GONE)
            {
                settingsLogin.setVisibility(View.VISIBLE);
            }
            // Built as "<login>/<create account>" from two string resources joined with a slash.
            settingsLogin.setText(getContext().getResources().getString(R.string.menu_option_login)+"/"+getContext().getResources().getString(R.string.menu_option_create_account));
        }


        watchImageView = (ImageView)root.findViewById(R.id.watchImageView);
        modelNumberTextView = (TextView)root.findViewById(R.id.modelNumber);
        serialNumberTextView = (TextView)root.findViewById(R.id.serialNumber);

        firmwareVersionTextView = (TextView)root.findViewById(R.id.firmwareVersion);

        settingsBluetoothSyncTextView = (TextView) root.findViewById(R.id.settingsBluetoothSync);
        settingsAccountSyncTextView = (TextView) root.findViewById(R.id.settingsAccountSync);

        // Comes straight from the device resolved in onCreate, so that device must not be null
        // here.
        firmwareVersionTextView.setText(device.firmwareVersion());

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The last cloud sync is read as epoch milliseconds, and the default of 0 marks a sync
        // that never happened.
        long lastTime = settings.getLong("lastcloudsync", 0);
        if(lastTime==0)
        {
            settingsAccountSyncTextView.setText(R.string.accounts_never_synced);
        }
        else
        {
            Date lastDate = new Date(lastTime);
            // For example, a stored value of 86400000 becomes the Date one day after the epoch,
            // and it is shown through the short colloquial format in the "last synced" message.
            String dateString = getColloquialDateShort(lastDate);
            settingsAccountSyncTextView.setText(getString(R.string.message_syncing_last_time, dateString));
        }

        myRecycler = (RecyclerView) root.findViewById(R.id.screen_menu_new_layout_recycler_view);
        // Nested scrolling is off and the size is fixed, so the list moves with its enclosing
        // scroll container and does not scroll on its own.
        myRecycler.setNestedScrollingEnabled(false);
        myRecycler.addItemDecoration(new DividerItemDecoration(getContext()));
        LinearLayoutManager recyclerViewLayoutManager = new LinearLayoutManager(getContext());
        myRecycler.setLayoutManager(recyclerViewLayoutManager);
        myRecycler.setHasFixedSize(true);

        // Each child fragment is given this fragment's arguments, so they all resolve the same
        // serial. MenuAdapter receives them in this order: alarms, sleep mode, dashboard, about,
        // account (what the header above opens), watch details, watch information, dates and
        // units, help.
        fragments = new ArrayList<>();

        final AlarmListFragment alarmListFragment = new AlarmListFragment();
        alarmListFragment.setArguments(getArguments());
        fragments.add(alarmListFragment);


        Fragment sleepModeFragment = new SleepModeScreen();
        sleepModeFragment.setArguments(getArguments());
        fragments.add(sleepModeFragment);

        Fragment dashboardFragment = new DashboardFragment2();
        dashboardFragment.setArguments(getArguments());
        fragments.add(dashboardFragment);

        Fragment aboutFragment = new AboutScreen();
        aboutFragment.setArguments(getArguments());
        fragments.add(aboutFragment);

        // Depends on the header branch above having run first: a NORMAL account opens the profile
        // screen, and any other account type opens the login/account chooser.
        Fragment accountFragment = settingsProfile.getVisibility() == View.VISIBLE ? new NewProfileMenuFragment() : new AccountChooseNewScreen();
        accountFragment.setArguments(getArguments());
        fragments.add(accountFragment);

        Fragment watchFragment = new WatchDetailFragment();
        watchFragment.setArguments(getArguments());
        fragments.add(watchFragment);

        Fragment watchInformationFragment = new Diagnostics();
        watchInformationFragment.setArguments(getArguments());
        fragments.add(watchInformationFragment);

        Fragment datesUnitsFragment = new GeneralSettingsScreen();
        datesUnitsFragment.setArguments(getArguments());
        fragments.add(datesUnitsFragment);

        Fragment helpFragment = new HelpFragment();
        helpFragment.setArguments(getArguments());
        fragments.add(helpFragment);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // getDataSource is called only here, after the watch image, model and serial views have
        // been found, because it writes to them as a side effect.
        customAdapter = new MenuAdapter(getDataSource(), device, getContext(), preferences, fragments, getFragmentManager());
        myRecycler.setAdapter(customAdapter);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and removing in onPause means band events reach this screen only while
        // it is resumed.
        setTitle(getText(R.string.menu_more));
        BandEventDispatcher.addBandEventListener(this);
        // Sets the starting sync text; showBandEvent then keeps it up to date with the same rules,
        // so the two places must stay in step.
        if(!bluetoothEnabled()) {
            settingsBluetoothSyncTextView.setText(R.string.device_bluetooth_off);
        } else {
            // A hardware version of 31 gets the "connect watch" prompt, and any other version gets
            // the "press button" prompt.
            if(device.hardwareVersion()== 31) {
                settingsBluetoothSyncTextView.setText(R.string.text_connect_watch);
            }else{
                settingsBluetoothSyncTextView.setText(R.string.text_press_button);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BandEventDispatcher.removeBandEventListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Builds the menu rows and also fills the header's model, image and serial views for the
     * current device. Any exception is logged and the rows added so far are returned, so a failure
     * can give a short or empty list.
     */
    private List<MenuItem> getDataSource() {
        List<MenuItem> data = new ArrayList<>();

        try {

            String model = null;

            // The model-number lookup runs only when both ids are non-negative; otherwise, or when
            // it finds nothing, a generic label is built below.
            if (device.brandId() >= 0 && device.modelId() >= 0) {
                model = WatchModelHelper.modelNumberForBrandAndModel(getContext(), device.brandId(), device.modelId());
            }
            if (model == null) {
                // Each id is masked to 16 bits before formatting, so brandId -1 and modelId 7 give
                // "AX-65535.7".
                model = String.format( "AX-%d.%d", device.brandId() & 0xFFFF, device.modelId() & 0xFFFF );
            }
            if (model != null && modelNumberTextView != null) {
                modelNumberTextView.setText(model);
            }

            WatchModelHelper.fillViewsForBrandAndModelOnlyImage(getContext(), device.brandId(), device.modelId(), watchImageView);

            serialNumberTextView.setText(device.serialNumber());




            if("newFc".equals("AlpinerX"))
            {
                data.add(new MenuItem(getResources().getString(R.string.menu_option_goals), true ,false,false,false,false, false));
                data.add(new MenuItem(getResources().getString(R.string.navigation_title_items_accounts), false ,false,false,false,false, true));
                data.add(new MenuItem(getResources().getString(R.string.menu_option_about_watch), false ,false,false,false,false, true));
                data.add(new MenuItem(getResources().getString(R.string.menu_option_dates_units), false ,true,false,false,false, false));
                data.add(new MenuItem(getResources().getString(R.string.menu_option_settings), false ,true,false,false,false, false));
                data.add(new MenuItem(getResources().getString(R.string.menu_support), true ,false,false,false,false, false));
                data.add(new MenuItem(getResources().getString(R.string.menu_option_watch_information), false ,false,false,false,false, true));
                data.add(new MenuItem(getResources().getString(R.string.menu_sync_phone), false ,false,false,false,false, true));
                data.add(new MenuItem(getResources().getString(R.string.menu_help_support), false ,false,false,false,false, true));
                data.add(new MenuItem(getResources().getString(R.string.menu_info), false ,false,false,false,false, true));
                data.add(new MenuItem(getResources().getString(R.string.menu_option_troubleshoot),false,true,false,false,false, false));

            }else if("newFc".equals("newFc"))
            {
                // The accounts row is added only for hardware versions 30 and 34, so this list has
                // ten rows on those devices and nine on all others.
                data.add(new MenuItem(getResources().getString(R.string.menu_option_goals), true, false,false,false,false, false));
                if(device.hardwareVersion() == 30 || device.hardwareVersion() == 34) {
                    data.add(new MenuItem(getResources().getString(R.string.navigation_title_items_accounts), false, false, false, false, false, true));
                }
                data.add(new MenuItem(getResources().getString(R.string.menu_option_about_watch), false, false,false,false,false, true));
                data.add(new MenuItem(getResources().getString(R.string.menu_option_dates_units), false, true,false,false,false, false));
                data.add(new MenuItem(getResources().getString(R.string.menu_support), true, false,false,false,false, false));
                data.add(new MenuItem(getResources().getString(R.string.menu_option_watch_information), false, false,false,false,false, true));
                data.add(new MenuItem(getResources().getString(R.string.menu_sync_phone), false, false,false,false,false, true));
                data.add(new MenuItem(getResources().getString(R.string.menu_help_support), false, false,false,false,false, true));
                data.add(new MenuItem(getResources().getString(R.string.menu_info), false, false,false,false,false, true));
                data.add(new MenuItem(getResources().getString(R.string.menu_option_troubleshoot),false, true,false,false,false, false));

            }


        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    @Override
    public void onClick(View view) {

        // Stays null for any view id not matched below, and then nothing is opened.
        Fragment destinationFragment=null;

        if(view.getId()==R.id.settingsLogin)
        {
            // Opened with no arguments, unlike the two screens below, which get a new Bundle
            // holding only the serial.
            destinationFragment=new AccountChooseNewScreen();

        }
        else if(view.getId()==R.id.settingsProfile)
        {
            destinationFragment= new NewProfileMenuFragment();
            Bundle args = new Bundle();
            args.putString("serial", device.serialNumber());
            destinationFragment.setArguments(args);
        }
        else if(view.getId()==R.id.watchInfo)
        {
            destinationFragment= new WatchDetailFragment();
            Bundle args = new Bundle();
            args.putString("serial", device.serialNumber());
            destinationFragment.setArguments(args);
        }


        if(destinationFragment!=null)
        {
            // The screen is added on top of the drawer content rather than replacing it, and it
            // goes onto the back stack so Back returns to this menu.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.screen_main_drawer_content, destinationFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }

    }

    @Override
    public void bandEvent(final BandEvent bandEvent) {
        // Band events arrive on the sync's own thread, so the status text is changed on the UI thread.
        getLatchedActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showBandEvent(bandEvent);
            }
        });
    }

    /**
     * Maps each band event to a status line: CONNECTED and SYNC_END_OK show "connected",
     * SYNC_START and SYNC_PROGRESS show "syncing", CONNECTING and DISCONNECTED fall back to the
     * same prompts as onResume, and any other event leaves the text as it is.
     */
    private void showBandEvent(BandEvent bandEvent) {
        Log.d("ScreenNewMainMenu", "event: " + bandEvent.toString());

        if (bandEvent.event == DataFormat.BandNotification.CONNECTED) {
            settingsBluetoothSyncTextView.setText(R.string.main_screen_connected);
        }
        else if(bandEvent.event == DataFormat.BandNotification.SYNC_END_OK) {
            settingsBluetoothSyncTextView.setText(R.string.main_screen_connected);
        }
        else if(bandEvent.event == DataFormat.BandNotification.CONNECTING) {
            if(device.hardwareVersion()== 31) {
                settingsBluetoothSyncTextView.setText(R.string.text_connect_watch);
            }else{
                settingsBluetoothSyncTextView.setText(R.string.text_press_button);
            }
        } else if (bandEvent.event == DataFormat.BandNotification.DISCONNECTED) {
            // On a disconnect the Bluetooth adapter is checked again, so a radio that was switched
            // off shows "Bluetooth off" instead of a connect prompt.
            if(!bluetoothEnabled()) {
                settingsBluetoothSyncTextView.setText(R.string.device_bluetooth_off);
            } else {
                if(device.hardwareVersion()== 31) {
                    settingsBluetoothSyncTextView.setText(R.string.text_connect_watch);
                }else{
                    settingsBluetoothSyncTextView.setText(R.string.text_press_button);
                }
            }
        }
        else if (bandEvent.event == DataFormat.BandNotification.SYNC_PROGRESS || bandEvent.event == DataFormat.BandNotification.SYNC_START) {
            settingsBluetoothSyncTextView.setText(R.string.syncing);
        }
    }

    private boolean returnsIfAFileExist(String fullImagePath){
        File file = new File(fullImagePath);
        if(file.exists()){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Copies the picture onto a square canvas that is 4 px larger than its shorter side, draws a
     * gray 8 px ring around it and rounds the corners. For example, a 100x100 bitmap gives a
     * 104x104 canvas with the image drawn at (4, 4), a circle centred at 52 with radius 52, and a
     * corner radius of 50.
     */
    private RoundedBitmapDrawable createRoundedBitmapImageDrawableWithBorder(Bitmap bitmap){
        int widthm = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bitmapRadius = Math.min(widthm, height) / 2;
        int xy = Math.min(widthm, height) + 4;

        // RGB_565 has no alpha channel, so the area outside the picture is filled with the red
        // background instead of being transparent.
        Bitmap bitmaptest = Bitmap.createBitmap(xy, xy, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmaptest);
        canvas.drawColor(Color.RED);

        canvas.drawBitmap(bitmap, xy-widthm, xy-height, null);
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(8);
        p.setColor(Color.GRAY);

        // Draw your circle with stroke
        canvas.drawCircle(canvas.getWidth()/2, canvas.getWidth()/2, xy/2, p);

        RoundedBitmapDrawable roundedImage = RoundedBitmapDrawableFactory.create(getResources(),bitmaptest );
        // The radius comes from the source bitmap's shorter side, not from the larger canvas.
        roundedImage.setCornerRadius(bitmapRadius);
        roundedImage.setAntiAlias(true);

        return roundedImage;
    }
}
