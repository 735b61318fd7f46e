package com.valvator.applications.chronometer;

import java.util.Calendar;

/**
 * Click callback for ActivityViewHolder2.
 *
 */

public interface OnActivityClickListener {

    /**
     * Called when an activity item is clicked.
     *
     * @param position the adapter position of the viewholder
     * @param time the time of the viewholder
     * @param cal the Calendar of the viewholder
     * @param thereAreData whether there is data for this item
     * */

    public void respond(int position, String time, Calendar cal, int thereAreData);

}
