/*
 * Shows one band's watch image and lets the user read and then rewrite the band's count-up and
 * count-down durations. The band is looked up lazily from the "serial" argument through Database
 * in onCreateView, onStart and each background task. Each button starts an AsyncTask that shows a
 * progress dialog and reads the current value in seconds off the UI thread. It then splits that
 * value into hours, minutes and seconds for a picker dialog, and confirming the picker sends the
 * new total back with begin_set_countup or begin_set_countdown. Band events are received only
 * between onResume and onPause, and a disconnect calls finish().
 */
package com.valvator.applications.chronometer.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.telnonex.band.Band;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.telnonex.band.Device;
import com.valvator.applications.chronometer.BandEventDispatcher;
import com.valvator.applications.chronometer.BaseScreen;
import com.valvator.applications.chronometer.WatchHelper;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.WatchModelHelper;
import com.valvator.applications.chronometer.utils.CountDownPickerDialog;
import com.valvator.applications.chronometer.utils.CountUpPickerDialog;
import com.valvator.applications.chronometer.utils.TimePicker;

import java.util.Calendar;

/**
 * Presents a screen to show the details of a band and to set its count-up and count-down timers
 */
public class BandDetailsFragment extends BaseScreen implements BandEventListener {


    /**
     * Band whose values are shown and edited; it stays null until a "serial" argument resolves it,
     * and the count tasks fall back to WatchHelper.whichWatchForMyWatch() when it is still null.
     */
    protected Band device;
    /**
     * Created once by showProgressDialog and reused, so both tasks show and dismiss the same
     * instance.
     */
    ProgressDialog progressDialog;
    /**
     * Hold the most recently shown pickers so onDestroy can dismiss one left open; each read
     * replaces the instance with a new one.
     */
    CountDownPickerDialog mTimePickerCountDownDialog;
    CountUpPickerDialog mTimePickerCountUpDialog;
    private ImageView watchImageView;

    public BandDetailsFragment() {
    }

    /**
     * param1 is not used and no arguments are set, so a fragment made here finds no "serial" and
     * relies on the tasks' fallback unless arguments are added to it.
     */
    public static BandDetailsFragment newInstance(String param1) {
        return new BandDetailsFragment();
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_band_details, container, false);
        // Arguments are optional; without them device keeps its current value and updateAll
        // returns before filling the image.
        Bundle b = getArguments();
        if (b != null) {
            String s = b.getString("serial");
            device = (Band) Database.database().deviceForSerial(s);
        }
        watchImageView = (ImageView) rootView.findViewById(R.id.iv_watch_icon_band_detail);
        Button btnCountUp = rootView.findViewById(R.id.button_get_countup);
        Button btnCountDown = rootView.findViewById(R.id.button_get_countdown);
        // Both buttons only start a background read; the picker appears once that read completes.
        btnCountUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getCountUpValue();
            }
        });
        btnCountDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getCountDownValue();
            }
        });
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle b = this.getArguments();

        // Resolves only when device is still unset, so a band already found in onCreateView or by
        // a task is kept.
        if (device == null && b != null) {
            String s = b.getString("serial");
            Database d = Database.database();
            device = (Band) d.deviceForSerial(s);
        }
        updateAll();

    }

    /**
     * Each call creates a new task because an AsyncTask instance can execute only once; the string
     * argument is not read by the task.
     */
    public void getCountUpValue() {
        CountUpTask countUpTask = new CountUpTask();
        countUpTask.execute("execute");
    }

    public void getCountDownValue() {
        CountDownTask countDownTask = new CountDownTask();
        countDownTask.execute("execute");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so DISCONNECTED is handled only while the
        // fragment is resumed.
        BandEventDispatcher.addBandEventListener(this);

        // Exact class-name comparison: when this view's direct parent is a ViewPager the title is
        // not changed; otherwise the screen sets its own title.
        final String strClassName = this.getView().getParent().getClass().getName();
        Log.i("XXClassName", strClassName);

        if (!strClassName.equals("android.support.v4.view.ViewPager")) {
            setTitle(getString(R.string.details));
        }
        updateAll();
    }


    @Override
    public void onPause() {
        super.onPause();
        BandEventDispatcher.removeBandEventListener(this);
    }

    /**
     * Closes any dialog still showing before the fragment is destroyed; each helper checks for
     * null and isShowing, so dialogs never created are skipped.
     */
    @Override
    public void onDestroy() {
        dismissProgressDialog();
        dismissCountDownDialog();
        dismissCountUpDialog();
        super.onDestroy();
    }

    /**
     * Refreshes the watch image and does nothing while no activity is attached.
     */
    private void updateAll() {
        FragmentActivity activity = getLatchedActivity();
        if (activity == null) return;

        Database d = Database.database();
        Device devices[] = d.deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);
        // With no known devices or no band this returns before device or devices[0] is read.
        if (devices.length == 0 || device == null) return;
        Log.e("ScreenBandDetails", String.format("devices = %s (length %d), device = %s", devices, (devices == null) ? -1 : devices.length, device));

        // 0 when this band is first in the PRIORITY-sorted list, otherwise 1.
        int idx_my_watch = devices[0].serialNumber().equals(device.serialNumber()) ? 0 : 1;

        final int numWatches = devices.length;

        int brandId = device.brandId();
        int modelId = device.modelId();
        Log.e("brandId", String.valueOf(brandId));
        Log.e("modelId", String.valueOf(modelId));

        // The image is chosen from the band's brand and model ids.
        WatchModelHelper.fillViewsForBrandAndModelOnlyImage(activity, brandId, modelId, watchImageView);

    }


    /**
     * Splits seconds for the picker: 3725 gives hour 1, minute (3725 % 3600) / 60 = 2 and second
     * 5; hours are not capped, so 90000 gives hour 25.
     */
    private void showCountUpPicker(int time) {
        Calendar mcurrentTime = Calendar.getInstance();
        String timef = getDurationString(time);
        Log.e("timef", timef);
        int hour = time / 3600;
        int minute = (time % 3600) / 60;
        int second = time % 60;
        // Any exception while building or showing the picker is printed, and no picker appears.
        try {
            showCountUpDialog(hour, minute, second);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showCountDownPicker(int time) {
        Calendar mcurrentTime = Calendar.getInstance();
        String timef = getDurationString(time);
        Log.e("timef", timef);
        int hour = time / 3600;
        int minute = (time % 3600) / 60;
        int second = time % 60;
        try {
            showCountDownDialog(hour, minute, second);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Formats seconds as padded parts separated by " : ", so 3725 becomes "01 : 02 : 05"; the
     * result is only logged.
     */
    private String getDurationString(int time) {
        int hours = time / 3600;
        int minutes = (time % 3600) / 60;
        int seconds = time % 60;
        return twoDigitString(hours) + " : " + twoDigitString(minutes) + " : " + twoDigitString(seconds);
    }

    /**
     * Pads to two digits: 0 gives "00" and 7 gives "07", while 42 and 125 are returned unchanged.
     */
    private String twoDigitString(int number) {
        if (number == 0) {
            return "00";
        }
        if (number / 10 == 0) {
            return "0" + number;
        }
        return String.valueOf(number);
    }


    @Override
    public void bandEvent(BandEvent ev) {
        FragmentActivity a = getLatchedActivity();

        // Only DISCONNECTED is handled, by calling finish(); every other event is ignored.
        switch (ev.event) {

            case DISCONNECTED:
                finish();
                break;
        }
    }

    private void showProgressDialog() {
        // Created on the first read and shown again on later reads; setCancelable(true) lets the
        // user dismiss it while a read is still running.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(getContext(), this.getContext().getResources().getString(R.string.capturing_timezone), "");
            progressDialog.setCancelable(true);
        }
        progressDialog.show();
    }

    /**
     * Opens the count-down picker preset to the given parts; Integer.parseInt(twoDigitString(x))
     * gives back x for non-negative x, so the preset matches the value read from the band.
     */
    private void showCountDownDialog(int hours, int minutes, int second) {
        // On confirm the fields are turned back into seconds, e.g. 1 h 2 min 5 s gives 3600 + 120
        // + 5 = 3725, and sent with begin_set_countdown.
        mTimePickerCountDownDialog = new CountDownPickerDialog(getContext(), new CountDownPickerDialog.OnCountDownSetListener() {
            @Override
            public void onTimeSet(TimePicker tp, int selectedHour, int selectedMinute, int selectedSecond) {
                Log.i("countdownsend value: ", "set countdownsend: " + selectedHour + ":" + selectedMinute + ":" + selectedSecond);
                int duration = (selectedHour * 60 * 60) + (selectedMinute * 60) + selectedSecond;
                Log.i("countdownsend value: ", "set countdownsend: " + duration);
                device.begin_set_countdown(duration);
            }
        }, Integer.parseInt(twoDigitString(hours)), Integer.parseInt(twoDigitString(minutes)), Integer.parseInt(twoDigitString(second)), true);
        mTimePickerCountDownDialog.show();
    }

    private void showCountUpDialog(int hours, int minutes, int second) {
        // Same as the count-down picker, but the total is sent with begin_set_countup.
        mTimePickerCountUpDialog = new CountUpPickerDialog(getContext(), new CountUpPickerDialog.OnCountUpSetListener() {
            @Override
            public void onTimeSet(TimePicker tp, int selectedHour, int selectedMinute, int selectedSecond) {
                Log.i("countup value: ", "set countup: " + selectedHour + ":" + selectedMinute + ":" + selectedSecond);
                int duration = (selectedHour * 60 * 60) + (selectedMinute * 60) + selectedSecond;
                Log.i("countupsend value: ", "set countupsend: " + duration);
                device.begin_set_countup(duration);
            }
        }, Integer.parseInt(twoDigitString(hours)), Integer.parseInt(twoDigitString(minutes)), Integer.parseInt(twoDigitString(second)), true);
        mTimePickerCountUpDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    private void dismissCountDownDialog() {
        if (mTimePickerCountDownDialog != null && mTimePickerCountDownDialog.isShowing()) {
            mTimePickerCountDownDialog.dismiss();
        }
    }

    private void dismissCountUpDialog() {
        if (mTimePickerCountUpDialog != null && mTimePickerCountUpDialog.isShowing()) {
            mTimePickerCountUpDialog.dismiss();
        }
    }

    /**
     * onPreExecute shows the progress dialog on the UI thread, doInBackground reads the count-down
     * value on a background thread, and onPostExecute, back on the UI thread, closes the dialog
     * and opens the picker with the returned seconds.
     */
    private class CountDownTask extends AsyncTask<String, String, Integer> {
        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Repeats the lazy lookup because the task can run before onStart has resolved a
            // device.
            Bundle b = getArguments();
            if (device == null && b != null) {
                String s = b.getString("serial");
                Database d = Database.database();
                device = (Band) d.deviceForSerial(s);
            }
            // Without a "serial", the value is read from the watch that
            // WatchHelper.whichWatchForMyWatch() returns.
            if (device == null) device = WatchHelper.whichWatchForMyWatch();
            // The returned Integer is unboxed into showCountDownPicker's int parameter in
            // onPostExecute.
            return device.begin_get_countdown();
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(Integer time) {
            dismissProgressDialog();
            showCountDownPicker(time);
        }
    }

    /**
     * Same flow as CountDownTask, reading the count-up value instead.
     */
    private class CountUpTask extends AsyncTask<String, String, Integer> {
        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected Integer doInBackground(String... params) {
            Bundle b = getArguments();
            if (device == null && b != null) {
                String s = b.getString("serial");
                Database d = Database.database();
                device = (Band) d.deviceForSerial(s);
            }
            // Without a "serial", the value is read from the watch that
            // WatchHelper.whichWatchForMyWatch() returns.
            if (device == null) device = WatchHelper.whichWatchForMyWatch();
            return device.begin_get_countup();
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(Integer time) {
            dismissProgressDialog();
            showCountUpPicker(time);
        }
    }
}
