/*
 * A list row holder that keeps the row's progress bar, found by id, beside the listener passed to
 * ViewHolderBase.
 */
package com.valvator.applications.chronometer.fragments;

import android.view.View;
import android.widget.ProgressBar;

import com.valvator.applications.chronometer.R;

public class ProgressViewHolder extends ViewHolderBase {
    public ProgressBar progressBar;
    public ProgressViewHolder(View v, ResponseListener listener) {
        super(v, listener);
        progressBar = (ProgressBar)v.findViewById(R.id.atlasProgress);
    }
}
