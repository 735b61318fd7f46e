/*
 * Lets the list adapter ask its owner to begin dragging a row when the row's title is touched.
 */
package com.valvator.applications.chronometer.list;

import android.support.v7.widget.RecyclerView;

public interface DragStartListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
