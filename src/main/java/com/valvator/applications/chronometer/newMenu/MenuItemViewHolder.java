/*
 * Holds the child views of one menu row, so that a RecyclerView adapter can fill a recycled row
 * without looking up its children again.
 */
package com.valvator.applications.chronometer.newMenu;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.valvator.applications.chronometer.R;

public class MenuItemViewHolder extends RecyclerView.ViewHolder {
    /**
     * Refers to the same object as the inherited itemView field, which is the whole row.
     */
    public View itemViewHolder;
    public TextView itemContent;
    public TextView itemDetails;
    public EditText itemEditDetails;
    public ImageView itemEditDone;
    public Switch itemSwitch;
    public ImageView itemArrow;
    public RelativeLayout itemSwitchDetailsArrow;
    public ProgressBar itemProgressbar;


    /**
     * Each child is looked up once per inflated row. A field stays null if the row's layout has no
     * view with that id, so check for null before using it.
     */
    public MenuItemViewHolder(View itemView) {
        super(itemView);
        itemViewHolder = itemView;
        itemContent = itemView.findViewById(R.id.item_content);
        itemDetails = itemView.findViewById(R.id.item_details);
        itemProgressbar = itemView.findViewById(R.id.item_progressBar);
        itemEditDetails = itemView.findViewById(R.id.item_edit_details);
        itemEditDone = itemView.findViewById(R.id.item_edit_details_done);
        itemSwitch = itemView.findViewById(R.id.item_switch);
        itemArrow = itemView.findViewById(R.id.item_arrow);
        itemSwitchDetailsArrow = itemView.findViewById(R.id.item_switch_details_arrow);

    }
}
