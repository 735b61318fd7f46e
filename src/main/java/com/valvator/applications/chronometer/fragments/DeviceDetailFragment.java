/*
 * Shows a band's picture and a button that starts compass calibration. The band is looked up by
 * the "serial" argument. Pressing the button on a connected band starts calibration on the device
 * and adds a CompassCalibrationFragment, with the same arguments, into R.id.compassFragment on the
 * back stack; otherwise a not-connected dialog is shown. updateAll, run from both onStart and
 * onResume, fetches the priority-sorted device list and fills the picture from the band's brand
 * and model ids.
 */
package com.valvator.applications.chronometer.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;

import com.telnonex.band.Band;
import com.telnonex.band.Database;
import com.telnonex.band.Device;
import com.telnonex.band.DataFormat.SortOrder;
import com.valvator.applications.chronometer.BaseScreen;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.WatchModelHelper;

public class DeviceDetailFragment extends BaseScreen
{

    /**
     * The serial number parameter is not used. The band is read from a "serial" entry in the
     * arguments, which must be set before onCreateView runs because the arguments are dereferenced
     * there.
     */
    public static DeviceDetailFragment newInstance(String deviceSerialNumber)
    {
        return new DeviceDetailFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_device_detail, container, false);

        Bundle args = getArguments();
        String serialNum = args.getString("serial");
        device = (Band) Database.database().deviceForSerial(serialNum);

        watchImageView = v.findViewById(R.id.watch_image);
        Button compassCalibrationButton = v.findViewById(R.id.compass_calibration);
            compassCalibrationButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Calibration starts on the device before the calibration fragment exists.
                    // That fragment only registers for band events in its own onResume.
                    if (device.connected())
                    {

                        device.beginCompassCalibration();
                        Fragment fragment = new CompassCalibrationFragment();
                        // Passing the same arguments lets the calibration fragment find the same
                        // band through its "serial" entry.
                        fragment.setArguments(getArguments());
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.add(R.id.compassFragment, fragment);
                        // Putting the transaction on the back stack lets Back remove the
                        // calibration screen. The calibration screen's success path also pops the
                        // back stack.
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                    else
                    {
                        newDialogBuilder().setTitle(R.string.compass_calibration_not_connected_alert_title).setMessage(R.string.compass_calibration_not_connected_alert_body).setNegativeButton(R.string.common_cancel, null).show();

                    }

                }
            });

        return v;
    }
    @Override
    public void onStart()
    {
        super.onStart();
        Bundle args = getArguments();
        if (device==null && args!=null) {
            String serialNum = args.getString("serial");
            device = (Band) Database.database().deviceForSerial(serialNum);
        }

        updateAll();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The title is set only when this view's parent is not a ViewPager, judged by comparing
        // the parent's class name.
        ViewParent p = getView().getParent();
        String str = p.getClass().getName();
        Log.i("XXClassName",str);
        if (!str.equals("android.support.v4.view.ViewPager"))
        {
            setTitle(getString(R.string.home_title_device_screen));
        }
        updateAll();

    }


    private AlertDialog dialog;

    private ImageView watchImageView;
    protected Band device;

    /**
     * Returns early when no activity is latched. With an empty device list nothing is shown;
     * otherwise the watch picture is chosen from this band's brand and model ids.
     */
    private void updateAll()
    {
        FragmentActivity activity = getLatchedActivity();
        if (activity==null) return;

        Device[] devices = Database.database().deviceListSortedBy(SortOrder.PRIORITY, true);


        if (devices.length==0)
        {
            // no devices: nothing to show
        }
        else
        {

            Log.e("ScreenBandDetails", String.format("devices = %s (length %d), device = %s", devices, devices==null ? -1:devices.length, device));

            boolean bIsFirst = devices[0].serialNumber().equals(device.serialNumber());

            int length = devices.length;
            int brandId = device.brandId();
            int modelId = device.modelId();


            Log.e("brandId",String.valueOf(brandId));
            Log.e("modelId",String.valueOf(modelId));
            WatchModelHelper.fillViewsForBrandAndModelOnlyImage(activity, brandId, modelId, watchImageView);
        }
    }

}
