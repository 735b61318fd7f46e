package com.valvator.applications.chronometer.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.vipulasri.timelineview.TimelineView;

public class TimeLineViewHolder extends RecyclerView.ViewHolder {

    @BindView
    TextView mDate;
    @BindView
    TextView mMessage;
    @BindView
    TimelineView mTimelineView;

    /**
     * ButterKnife.bind must come first, because mTimelineView stays null until it is bound.
     */
    public TimeLineViewHolder(View itemView, int viewType) {
        super(itemView);
        ButterKnife.bind(this, itemView);

        mTimelineView.initLine(viewType);
    }
}
