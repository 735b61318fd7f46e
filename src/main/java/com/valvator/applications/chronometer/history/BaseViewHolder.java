/*
 * A RecyclerView row holder that also carries the ChartDataCallback its adapter passes in,
 * reachable from row code through mComminicator.
 */
package com.valvator.applications.chronometer.history;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A history row that keeps the chart callback of its list.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {
    public ChartDataCallback mComminicator;

    public BaseViewHolder(View itemView, ChartDataCallback chartDataCallback) {
        super(itemView);
        mComminicator = chartDataCallback;
    }
}
