/*
 * Builds a plain-text report about one watch each time the screen resumes, so it reflects the
 * watch's state on every return. The watch is looked up in Database by the "serial" argument, and
 * without arguments or a match the report is a warning instead. Lines are appended in a fixed
 * order: serial, firmware, battery, connection, last sync, an optional fault code and the count of
 * error log events.
 */
package com.valvator.applications.chronometer.newMenu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnonex.band.Band;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.valvator.applications.chronometer.BaseScreen;
import com.valvator.applications.chronometer.R;

import java.util.Date;

/**
 * Shows the state of the watch that argument "serial" names: connection, last sync, battery,
 * firmware, and the fault code and error log entries of the past week that the watch reported.
 */
public class Diagnostics extends BaseScreen {

    private TextView report;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.screen_diagnostics, container, false);
        report = (TextView) v.findViewById(R.id.diagnostics_text);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(getText(R.string.menu_sync_title));
        Bundle args = getArguments();
        // Missing arguments and an unknown serial both lead to the warning below.
        Band device = args == null ? null : (Band) Database.database().deviceForSerial(args.getString("serial"));
        if (device == null) {
            report.setText(R.string.warning_no_watch_selected);
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.diagnostics_serial, device.serialNumber())).append('\n');
        sb.append(getString(R.string.diagnostics_firmware, device.firmwareVersion())).append('\n');
        sb.append(getString(R.string.diagnostics_battery, device.batteryLevelPercent())).append('\n');
        sb.append(getString(device.connected() ? R.string.diagnostics_connected : R.string.diagnostics_not_connected)).append('\n');
        long lastSync = device.lastSuccessfulSyncTime();
        // lastSuccessfulSyncTime is in seconds; a value of 0 or less shows "-" instead of a date.
        sb.append(getString(R.string.diagnostics_last_sync, lastSync > 0 ? getColloquialDateShort(new Date(lastSync * 1000L)) : "-")).append('\n');
        // The fault code is read only over a live connection that has a diagnostics object;
        // otherwise its line is left out.
        if (device.connected() && device.diagnostics() != null) {
            // A one-element array receives the value that is read; the line is added only when the
            // read returns OK and filled the array.
            DataFormat.FaultCode[] fault = new DataFormat.FaultCode[1];
            if (device.diagnostics().readBandFaultCodeTo(fault) == DataFormat.ResultCode.OK && fault[0] != null) {
                sb.append(getString(R.string.diagnostics_fault, fault[0].toString())).append('\n');
            }
        }
        int now = (int) (System.currentTimeMillis() / 1000L);
        // The window is the past 7 * 24 * 3600 = 604800 seconds up to now.
        java.util.List<?> errors = device.getErrorLogEventsFromTime(now - 7 * 24 * 3600, now);
        // A null event list counts as 0; this last line has no trailing newline.
        sb.append(getString(R.string.diagnostics_errors, errors == null ? 0 : errors.size()));
        report.setText(sb.toString());
    }
}
