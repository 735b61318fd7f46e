/*
 * Caches the title text and the switch of one toggle-list row, looked up once by id when the row
 * view is created, so binding can set them without searching the view again.
 */
package com.valvator.applications.chronometer.records;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.valvator.applications.chronometer.R;

public class SwitchViewHolder extends RecyclerView.ViewHolder {

    TextView title;
    Switch switch_label;

    SwitchViewHolder(View view) {
        super(view);
        title = (TextView) view.findViewById(R.id.title);
        switch_label = (Switch) view.findViewById(R.id.switch_label);
    }
}
