/*
 * Binds workout summaries to rows. Each non-null ActivitySummary becomes a row with its start date
 * and time and a text built from its steps and whole minutes. Each null entry becomes a loading
 * row. The public loading, totalItemCount and lastVisibleItem fields are left open to the screen
 * that drives paging, and setLoaded only clears the loading flag.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnonex.band.ActivitySummary;

import java.util.Date;
import java.util.List;

/**
 * The list of workout recordings under the workout screen. A null item is the "loading more" row; the
 * screen asks for more through OnLoadMoreListener when the list end comes within visibleThreshold rows.
 */
public class WorkoutListAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private static final int VIEW_ITEM = 0;
    private static final int VIEW_LOADING = 1;

    private final Context context;
    /**
     * The caller's list itself: the caller changes it and then notifies the adapter, and each call
     * here reads it afresh.
     */
    private final List<ActivitySummary> items;
    private final OnPositionClickListener communicator;

    public OnLoadMoreListener onLoadMoreListener;
    public boolean loading;
    public int visibleThreshold = 2;
    public int totalItemCount;
    /**
     * Starts at -1 so the first bound row, position 0, raises it.
     */
    public int lastVisibleItem = -1;

    public WorkoutListAdapter(Context context, List<ActivitySummary> items, RecyclerView recyclerView,
                              OnPositionClickListener communicator) {
        this.context = context;
        this.items = items;
        this.communicator = communicator;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    public void setLoaded() {
        loading = false;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type follows the item alone, so a null entry always gets the loading layout.
        return items.get(position) == null ? VIEW_LOADING : VIEW_ITEM;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == VIEW_LOADING) {
            return new PositionLoadingViewHolder(inflater.inflate(R.layout.list_item_loading, parent, false), communicator);
        }
        return new ItemViewHolder(inflater.inflate(R.layout.list_item_workout, parent, false), communicator);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // The list sits in a scroll view that binds every row, so the bound rows tell how far it reaches.
        totalItemCount = getItemCount();
        // Keeps the largest position bound so far and never goes back down, e.g. binding 0, 1, 2
        // and then 1 again leaves 2.
        lastVisibleItem = Math.max(lastVisibleItem, position);
        ActivitySummary rec = items.get(position);
        // The loading row has no text to fill.
        if (rec == null || holder instanceof PositionLoadingViewHolder) {
            return;
        }
        // startDateGMT is in seconds; multiplying by 1000L gives milliseconds in long arithmetic,
        // e.g. 1000 s becomes 1000000 ms.
        Date start = new Date(rec.startDateGMT() * 1000L);
        holder.itemDate.setText(DateFormat.getMediumDateFormat(context).format(start) + " "
                + DateFormat.getTimeFormat(context).format(start));
        // The minutes come from integer division, e.g. 150 s shows as 2.
        holder.itemValue.setText(context.getString(R.string.workout_list_value, rec.steps(),
                rec.durationSecs() / 60));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
