/*
 * Lets the user pick a day range and which data kinds (sleep, steps, walks) to export as CSV, then
 * writes the text to a cache file and hands it to ChronometerUtils.emailFile. exportDaysIndex is
 * shared by the day dialog, which sets it, and the background export, which reads it. The same
 * index addresses both the label array and the day-count array, so those two resources must list
 * entries in the same order. The export runs in an AsyncTask behind a progress dialog; file
 * writing and mailing happen back on the UI thread.
 */
package com.valvator.applications.chronometer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import com.telnonex.band.Database;

import java.io.File;
import java.io.FileWriter;

public class HelpFragment extends BaseScreen implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    /**
     * Each box starts checked, and its state is only read when an export runs.
     */
    private CompoundButton sleep, steps, walks;
    /**
     * Position in R.array.export_days (labels) and R.array.export_days_value (day counts); 0 shows
     * and exports the first entry until the user picks another.
     */
    private int exportDaysIndex = 0;
    private Button buttonChooseExportDays;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_help, parent, false);
        buttonChooseExportDays = (Button)v.findViewById(R.id.buttonChooseExportDays);
        buttonChooseExportDays.setOnClickListener(this);
        buttonChooseExportDays.setText(getResources().getStringArray(R.array.export_days)[exportDaysIndex]);
        v.findViewById(R.id.buttonExport).setOnClickListener(this);
        
        // The listener does nothing, so only the isChecked values matter, read later in
        // doInBackground.
        sleep = findCheckBox(v, R.id.cbSleep, this, true);
        steps = findCheckBox(v, R.id.cbSteps, this, true);
        walks = findCheckBox(v, R.id.cbWalks, this, true);
        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setTitle(getString(R.string.help));
    }
    
    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.buttonChooseExportDays) {
            newDialogBuilder().setTitle(R.string.select_days).setItems(
                R.array.export_days, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int item)
                    {
                        // The list position doubles as the index into the day-count array used by
                        // the export.
                        exportDaysIndex = item;
                        buttonChooseExportDays.setText(getResources().getStringArray(R.array.export_days)[item]);
                    }
                }).setNegativeButton(R.string.cancel, null).show();

        } else if (v.getId() == R.id.buttonExport) {
            // Shown at once and dismissed first thing in onPostExecute.
            final AlertDialog d = newDialogBuilder()
                    .setTitle(R.string.loading)
                    .setView(View.inflate(getLatchedActivity(), R.layout.dialog_progress, null))
                    .show();

            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params)
                {
                    // The index is read when the task runs, so it is the selection current at the
                    // moment the export button was tapped.
                    int exportDays = getResources().getIntArray(R.array.export_days_value)[exportDaysIndex];
                    return Database.database()
                                   .exportCSVFile(sleep.isChecked(), steps.isChecked(),
                                                  walks.isChecked(), true, exportDays);
                }
                @Override
                protected void onPostExecute(String s) {
					d.dismiss();
					try {
						// A fixed name in the external cache directory, so each export overwrites
						// the previous file.
						File f = new File(getLatchedActivity().getExternalCacheDir(), "export.csv");
						FileWriter w = new FileWriter(f);
						w.write(s);
						w.close();
						// The recipient is prefilled with the user's email only for the NORMAL
						// account type; any other type passes an empty string.
						ChronometerUtils
								.emailFile(
										getLatchedActivity(),
										f,
										AppPreferences.getUserAccountType() == AppPreferences.AccountType.NORMAL ? AppPreferences.getUserEmail() : "",
												getResources().getString(R.string.csv_subject),
												getResources().getString(R.string.csv_body));
					} catch (Exception e) {
						// Any failure is only printed; the user gets no message and no mail is
						// started.
						e.printStackTrace();
					}
				}
            }.execute();

        }
    }
    
    /**
     * The initial state is set before the listener is attached, so that setChecked does not
     * trigger the callback.
     */
    private CompoundButton findCheckBox(View v, int id, CompoundButton.OnCheckedChangeListener listener, boolean checked) {
        CompoundButton cb = (CompoundButton) v.findViewById(id);
        cb.setChecked(checked);
        cb.setOnCheckedChangeListener(listener);
        return cb;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        
    }
}
