/*
 * Keeps a row view and the callback for the base holder, and looks up the progress bar inside that
 * view once, at construction.
 */
package com.valvator.applications.chronometer.history;

import android.view.View;
import android.widget.ProgressBar;

import com.valvator.applications.chronometer.R;

public class ProgressViewHolder2 extends BaseViewHolder {

    public ProgressBar progressBar;

    public ProgressViewHolder2(View v, ChartDataCallback chartDataCallback) {
        super(v, chartDataCallback);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBarHolder);
    }
}
