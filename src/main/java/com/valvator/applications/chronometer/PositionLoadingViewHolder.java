/*
 * Adds a progress bar to ItemViewHolder, looked up by the same id that LoadingViewHolder uses. The
 * view and the OnPositionClickListener are passed straight to the ItemViewHolder constructor
 * first.
 */
package com.valvator.applications.chronometer;

import android.view.View;
import android.widget.ProgressBar;

/**
 * This class will display an animated progressbar
 * to load more statviews.
 *
 */

public class PositionLoadingViewHolder extends ItemViewHolder {

    /**
     * An animated progressbar to show that
     * more position data is being loaded.
     */

    public ProgressBar progressBar;

    public PositionLoadingViewHolder(View view, OnPositionClickListener comminicator) {

        super(view, comminicator);

        progressBar = (ProgressBar)view.findViewById(R.id.list_item_stat_progressbar);

    }

}
