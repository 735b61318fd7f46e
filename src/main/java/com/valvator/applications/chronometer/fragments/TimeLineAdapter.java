/*
 * Shows a list of TimelineItem steps, one row each, with the title, the message (hidden when
 * empty) and full or reduced opacity by state. The adapter keeps its own copy of the items, and
 * updateList swaps the whole copy and rebinds every row. The view type comes from TimelineView and
 * depends on both the position and the count, marking the first, last, middle or only row.
 */
package com.valvator.applications.chronometer.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.vipulasri.timelineview.TimelineView;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.fragments.common.Orientation;
import com.valvator.applications.chronometer.fragments.common.SessionState2;
import com.valvator.applications.chronometer.fragments.common.TimelineItem;

import java.util.ArrayList;
import java.util.List;

/** Shows timeline steps, one row each; inactive steps are dimmed. */
public class TimeLineAdapter extends RecyclerView.Adapter<TimeLineViewHolder>
{
	/**
	 * A private copy: changes to the caller's list show only after they are passed in through
	 * updateList.
	 */
	private final List<TimelineItem> items = new ArrayList<TimelineItem>();
	private final Orientation orientation;
	private final boolean withLinePadding;

	public TimeLineAdapter(List<TimelineItem> items, Orientation orientation, boolean withLinePadding)
	{
		this.items.addAll(items);
		this.orientation = orientation;
		this.withLinePadding = withLinePadding;
	}

	public void updateList(List<TimelineItem> newItems)
	{
		items.clear();
		items.addAll(newItems);
		// A full refresh is needed because a change in count also changes the view type of the old
		// first and last rows.
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position)
	{
		return TimelineView.getTimeLineViewType(position, getItemCount());
	}

	@Override
	public TimeLineViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timeline, parent, false);
		return new TimeLineViewHolder(view, viewType);
	}

	@Override
	public void onBindViewHolder(TimeLineViewHolder holder, int position)
	{
		TimelineItem item = items.get(position);
		holder.mDate.setText(item.getTitle());
		holder.mMessage.setText(item.getMessage());
		// The message must be non-null; an empty one removes the line from the layout, so the row
		// shrinks.
		holder.mMessage.setVisibility(item.getMessage().isEmpty() ? View.GONE : View.VISIBLE);
		// Inactive steps show at 40% opacity.
		holder.itemView.setAlpha(item.getState() == SessionState2.INACTIVE ? 0.4f : 1f);
	}

	@Override
	public int getItemCount()
	{
		return items.size();
	}
}
