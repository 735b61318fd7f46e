/*
 * Row holder that adds a progress bar to ActivityViewHolder; it passes the item view and the data
 * callback to the base unchanged.
 */
package com.valvator.applications.chronometer.history;

import android.view.View;
import android.widget.ProgressBar;

import com.valvator.applications.chronometer.R;

public class ProgressViewHolder extends com.valvator.applications.chronometer.history.ActivityViewHolder {

    public ProgressBar progressBar;

    public ProgressViewHolder(View itemView, com.valvator.applications.chronometer.history.DataCallback callback) {
        super(itemView, callback);
        this.progressBar = (ProgressBar) itemView.findViewById(R.id.wearable_fragment_progess_bar);
    }

}
