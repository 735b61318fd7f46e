/*
 * Holds the two text views of a list row and registers itself as the row's click handler. A click
 * forwards the row's current adapter position to the OnPositionClickListener given at
 * construction.
 */
package com.valvator.applications.chronometer;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

/**
 * One row of a position list (WorkoutListAdapter): a click hands the row position to the listener.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * May be null, in which case clicks are ignored.
     */
    public OnPositionClickListener mComminicator;

    /** The workout's date and start time. */
    public TextView itemDate;

    /** The workout's steps and duration. */
    public TextView itemValue;

    public ItemViewHolder(View view, OnPositionClickListener comminicator) {
        super(view);
        mComminicator = comminicator;
        view.setOnClickListener(this);
        itemDate = (TextView) view.findViewById(R.id.list_item_stat_date);
        itemValue = (TextView) view.findViewById(R.id.list_item_stat);
    }

    @Override
    public void onClick(View v) {
        if (mComminicator != null) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed or laid out, and that value is passed on unchanged.
            mComminicator.respond(getAdapterPosition());
        }
    }
}
