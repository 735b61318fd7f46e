/*
 * Extends the activity row holder with a progress bar found in the item view. The superclass
 * constructor still wires click forwarding and looks up every chart and label, configuring only
 * the charts that exist.
 */
package com.valvator.applications.chronometer;

import android.view.View;
import android.widget.ProgressBar;

/**
 * This class will display an animated progressbar
 * to load more statviews.
 *
 */

public class LoadingViewHolder extends ActivityViewHolder2 {

    /**
     * An animated progressbar to show that
     * more activity data is being loaded.
     */

    public ProgressBar progressBar;

    public LoadingViewHolder(View itemView, OnActivityClickListener comminicator) {

        super(itemView, comminicator);

        progressBar = (ProgressBar)itemView.findViewById(R.id.list_item_stat_progressbar);

    }

}
