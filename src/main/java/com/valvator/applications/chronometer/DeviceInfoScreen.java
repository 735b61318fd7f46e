/*
 * Shows information for one band, chosen from the "serial" argument or otherwise from
 * WatchHelper.whichWatchForMyWatch, and resolves it each time the screen resumes. Tapping the ANCS
 * control opens ScreenNotificationANCS above this screen, and the back control pops the top
 * back-stack entry immediately.
 */
package com.valvator.applications.chronometer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DeviceInfoScreen extends BaseScreen implements View.OnClickListener{

    private com.telnonex.band.Band device;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.screen_device_info, container, false);

        root.findViewById(R.id.ancs).setOnClickListener(this);
        root.findViewById(R.id.info_back_btn).setOnClickListener(this);

        return root;

    }

    @Override
    public void onResume() {
        super.onResume();

       setTitle(getString(R.string.device_info));

        updateAll();
    }

    /**
     * The lookup runs only while device is null, so later resumes reuse the band already found;
     * the database result is cast to a Band.
     */
    private void updateAll() {
        Bundle arguments = getArguments();

        if (device == null && arguments != null) {
            String serial = arguments.getString("serial");
            device = (com.telnonex.band.Band) com.telnonex.band.Database.database().deviceForSerial(serial);
        }

        if (device == null) device = WatchHelper.whichWatchForMyWatch();
        Log.i("TTESTTXXX", String.valueOf(device.hardwareVersion()));
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.ancs) {
            Fragment fragment = new ScreenNotificationANCS();
            // The same arguments are passed on so the next screen receives the same serial.
            fragment.setArguments(getArguments());

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

             fragmentTransaction.add(R.id.frame_container, fragment);
            fragmentTransaction.addToBackStack(null);


            fragmentTransaction.commit();
        }


        else if (v.getId() == R.id.info_back_btn) {
            getLatchedActivity().getSupportFragmentManager().popBackStackImmediate();
        }



    }
}
