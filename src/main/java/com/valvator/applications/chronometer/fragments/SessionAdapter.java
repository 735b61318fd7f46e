/*
 * Binds RecordingSpan sessions to rows that show the start date and time and the length from start
 * to stop. Each null item becomes an indeterminate progress row. getItemViewType and
 * onCreateViewHolder pair every null item with a ProgressViewHolder, and onBindViewHolder relies
 * on that pairing when it casts. Taps go from each session row's click listener to the
 * ResponseListener with the row's current adapter position. The public paging fields are open to
 * the screen, and setLoaded only clears loading.
 */
package com.valvator.applications.chronometer.fragments;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnonex.data.RecordingSpan;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.WatchHelper;

import java.util.Date;
import java.util.List;

/**
 * The list of heart-rate sessions under the heart-rate screens. A null item is the progress row; the
 * screen asks for more through OnLoadMoreListener. A tap hands the row position to the listener. The
 * user's age that the screens pass is not needed by the rows (the session screen draws the zones).
 */
public class SessionAdapter extends RecyclerView.Adapter<ViewHolderBase> {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private static final int VIEW_ITEM = 0;
    private static final int VIEW_PROGRESS = 1;

    private final Context context;
    /**
     * The caller's list itself; the adapter reads it on every call and never changes it.
     */
    private final List<RecordingSpan> items;
    private final ResponseListener communicator;

    public OnLoadMoreListener onLoadMoreListener;
    public boolean loading;
    public int visibleThreshold = 2;
    public int totalItemCount;
    /**
     * Starts at -1 so that position 0 counts as the first bound row.
     */
    public int lastVisibleItem = -1;

    public SessionAdapter(Context context, List<RecordingSpan> items, RecyclerView recyclerView,
                          ResponseListener communicator, int age) {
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
        return items.get(position) == null ? VIEW_PROGRESS : VIEW_ITEM;
    }

    @Override
    public ViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == VIEW_PROGRESS) {
            return new ProgressViewHolder(inflater.inflate(R.layout.list_item_session_progress, parent, false), communicator);
        }
        final ViewHolderBase holder = new ViewHolderBase(inflater.inflate(R.layout.list_item_hrm_session, parent, false), communicator);
        // The listener is set once per holder, not on every bind. It reads the position at tap
        // time, so it stays correct after the holder is rebound to another row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition gives NO_POSITION while the row is being removed or the data
                // has changed without a new layout; such taps are dropped.
                if (communicator != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    communicator.respond(holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolderBase holder, int position) {
        // The list sits in a scroll view that binds every row, so the bound rows tell how far it reaches.
        totalItemCount = getItemCount();
        // Keeps the highest position bound so far, e.g. binding 0, 1, 2 and then 0 leaves 2.
        lastVisibleItem = Math.max(lastVisibleItem, position);
        RecordingSpan session = items.get(position);
        // The cast holds because onCreateViewHolder makes a ProgressViewHolder for every null
        // item.
        if (session == null) {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
            return;
        }
        // Timestamps are in seconds, and 1000L keeps the millisecond product in long arithmetic.
        // The length is stop minus start, e.g. 5400 - 1800 = 3600 s, passed to the formatter as an
        // int.
        Date start = new Date(session.timestampStart * 1000L);
        ((TextView) holder.itemView.findViewById(R.id.list_item_stat_date)).setText(
                DateFormat.getMediumDateFormat(context).format(start) + " " + DateFormat.getTimeFormat(context).format(start));
        ((TextView) holder.itemView.findViewById(R.id.list_item_stat)).setText(
                WatchHelper.formatDurationSecondsAsHoursColonMinutes((int) (session.timestampStop - session.timestampStart)));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
