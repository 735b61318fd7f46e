/*
 * Callback that receives only the clicked item's position, with no other row data.
 */
package com.valvator.applications.chronometer;

/**
 * Interface for ItemViewHolder
 *
 */

public interface OnPositionClickListener {

    public void respond(int position);

}
