/*
 * Shows a list of FitItem rows, each a title and a switch, and keeps the switch state in two
 * places: the item's enabled flag and, for the first two positions only, a boolean in the given
 * SharedPreferences. Each holder gets its checked-change listener once at creation and is then
 * rebound by position. insert and remove change the backing list and send the matching change
 * notification.
 */
package com.valvator.applications.chronometer.records;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.valvator.applications.chronometer.R;

import java.util.Collections;
import java.util.List;

public class ToggleListAdapter extends RecyclerView.Adapter<SwitchViewHolder> implements
        View.OnClickListener {

    /**
     * The constructor replaces this empty placeholder with the caller's list, which insert and
     * remove change in place, so that list must allow adds and removes.
     */
    List<FitItem> list = Collections.emptyList();
    Context context;

    SharedPreferences preferences;


    public ToggleListAdapter(List<FitItem> list, Context context, SharedPreferences preferences) {
        this.list = list;
        this.context = context;
        this.preferences = preferences;
    }

    @Override
    public SwitchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item, parent, false);

        final SwitchViewHolder holder = new SwitchViewHolder(itemView);
        holder.switch_label.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The holder's current position picks both the item and the preference key, so one
                // listener serves whatever item the holder is later bound to; setChecked during
                // binding also fires this listener when the state changes.
                list.get(holder.getPosition()).setEnabled(isChecked);

                // position 0 stores gf_activity, position 1 stores gf_sleep
                if (holder.getPosition() == 0) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("gf_activity",isChecked);
                    // commit writes the preference synchronously on the calling thread.
                    editor.commit();
                }
                else if (holder.getPosition() == 1) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("gf_sleep",isChecked);
                    editor.commit();
                }
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(SwitchViewHolder holder, final int position) {
        holder.title.setText(list.get(position).title);
        holder.switch_label.setChecked(list.get(position).selected);
    }


    @Override
    public int getItemCount() {
        return list.size();
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Inserts the item at the given index and notifies the adapter.
     *
     * @param index index to add item on
     * @param item  item to add on specified position
     */
    public void insert(int index, FitItem item) {
        // index may range from 0 to the list size; outside that range the list throws
        // IndexOutOfBoundsException.
        list.add(index, item);
        this.notifyItemInserted(index);
    }

    /**
     * Removes the item from the list and notifies the adapter.
     *
     * @param item item to remove
     */
    public void remove(FitItem item) {
        // The item must be in the list: indexOf gives -1 for an absent item, and remove(-1)
        // throws. Only the first equal item is removed.
        final int i = list.indexOf(item);
        list.remove(i);
        this.notifyItemRemoved(i);
    }

    @Override
    public void onClick(View v) {

    }
}
