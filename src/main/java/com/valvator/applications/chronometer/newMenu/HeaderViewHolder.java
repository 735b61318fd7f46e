/*
 * Holds the title TextView of a section header row, looked up once when the holder is created so
 * binding only has to set its text.
 */
package com.valvator.applications.chronometer.newMenu;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valvator.applications.chronometer.R;

public class HeaderViewHolder extends RecyclerView.ViewHolder {

    public TextView headerTitle;

    public HeaderViewHolder(View itemView) {
        super(itemView);

        headerTitle = (TextView) itemView.findViewById(R.id.header_title);
    }
}
