/*
 * Row holder that adds a progress bar, looked up by id in the item view, to the activity row
 * holder.
 */
package com.valvator.applications.chronometer;

import android.view.View;
import android.widget.ProgressBar;

public class ProgressViewHolder extends ActivityViewHolder {

    public ProgressBar progressBar;

    public ProgressViewHolder(View itemView, ResponseListener listener) {
        super(itemView, listener);
        progressBar = itemView.findViewById(R.id.fragment_activity_progressbar);
    }
}
