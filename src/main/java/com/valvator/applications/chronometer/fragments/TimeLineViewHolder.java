/*
 * Holds one timeline row: ButterKnife fills the title, message and marker fields from the row
 * view, then the marker is initialised with the view type the adapter passed in.
 */
package com.valvator.applications.chronometer.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.vipulasri.timelineview.TimelineView;
import com.valvator.applications.chronometer.R;

public class TimeLineViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.text_timeline_title)
    TextView mDate;
    @BindView(R.id.text_timeline_message)
    TextView mMessage;
    @BindView(R.id.time_marker)
    TimelineView mTimelineView;

    public TimeLineViewHolder(View itemView, int viewType) {
        super(itemView);
        ButterKnife.bind(this, itemView);

        // This must follow bind, because mTimelineView stays null until binding sets it.
        mTimelineView.initLine(viewType);
    }
}
