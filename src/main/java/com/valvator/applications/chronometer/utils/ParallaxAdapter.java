/*
 * Adds an optional header row in front of a subclass's rows and moves it with the list's vertical
 * scroll. Once setParallaxHeader has run, headerCount is 1. Every position from the list is then
 * shifted by one before it reaches the Impl methods or the click listener. A scroll listener sums
 * dy into scrolled and repositions the header. Subclasses supply row creation, binding and count,
 * and all their rows get view type 0.
 */
package com.valvator.applications.chronometer.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.valvator.applications.chronometer.R;

import java.util.List;

/**
 * A list whose first row is a header that scrolls at half the speed of the rows below it.
 * Subclasses bind and count the rows; positions handed to them and to the click listener
 * count rows from 0, without the header.
 */
public abstract class ParallaxAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_HEADER = -1;
    /**
     * Header translation per pixel scrolled; 0.5 makes the header move up at half the list's
     * speed.
     */
    private static final float SCROLL_MULTIPLIER = 0.5f;

    public interface ItemClickListener {
        void onClick(View view, int position);
    }

    public interface ParallaxScrollListener {
        void onParallaxScroll(float percentage, float offset, View parallax);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public View notifier;

        public ItemViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            notifier = itemView.findViewById(R.id.notifier);
        }
    }

    protected final JsonArray data;
    protected final List<T> items;
    private final ItemClickListener clickListener;
    private View header;
    private FrameLayout headerHolder;
    private ParallaxScrollListener scrollListener;
    /**
     * Total vertical scroll in pixels since the header was set.
     */
    private int scrolled;

    public ParallaxAdapter(JsonArray data, List<T> items, ItemClickListener clickListener) {
        this.data = data;
        this.items = items;
        this.clickListener = clickListener;
    }

    public abstract void onBindViewHolderImpl(RecyclerView.ViewHolder holder, ParallaxAdapter<T> adapter, int position);

    public abstract RecyclerView.ViewHolder onCreateViewHolderImpl(ViewGroup parent, ParallaxAdapter<T> adapter, int viewType);

    public abstract int getItemCountImpl(ParallaxAdapter<T> adapter);

    public void setOnParallaxScroll(ParallaxScrollListener listener) {
        this.scrollListener = listener;
    }

    /**
     * Shows the header as the list's first row and moves it with the list's scrolling.
     */
    public void setParallaxHeader(View header, RecyclerView view) {
        this.header = header;
        headerHolder = new FrameLayout(view.getContext());
        headerHolder.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        headerHolder.addView(header);
        // Offsets count from the list's scroll position at the time of this call.
        scrolled = 0;
        view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                scrolled += dy;
                translateHeader();
            }
        });
        // The count and the view types change with the new header, so every row is rebound.
        notifyDataSetChanged();
    }

    private void translateHeader() {
        if (header == null) {
            return;
        }
        float offset = scrolled * SCROLL_MULTIPLIER;
        // The list moves the header row up by scrolled pixels, and this pushes it back down by
        // half. For example, 300 px of scroll leaves the header 150 px higher while the rows move
        // up 300 px.
        header.setTranslationY(offset);
        if (scrollListener != null) {
            int height = header.getHeight();
            // The share of the header's height scrolled, capped at 1, e.g. 200 of 400 px gives
            // 0.5; a header not yet laid out reports 0.
            float percentage = height == 0 ? 0 : Math.min(1f, scrolled / (float) height);
            scrollListener.onParallaxScroll(percentage, offset, header);
        }
    }

    private int headerCount() {
        return header == null ? 0 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The header takes position 0 only when there is one; all other rows share view type 0.
        return position < headerCount() ? VIEW_TYPE_HEADER : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            // A view can have only one parent, so the holder is detached from any list it was in
            // before it is used again.
            if (headerHolder.getParent() != null) {
                ((ViewGroup) headerHolder.getParent()).removeView(headerHolder);
            }
            return new RecyclerView.ViewHolder(headerHolder) {
            };
        }
        final RecyclerView.ViewHolder holder = onCreateViewHolderImpl(parent, this, viewType);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time and shifted past the header; NO_POSITION (-1)
                // or the header itself give a negative value and are ignored.
                int position = holder.getAdapterPosition() - headerCount();
                if (clickListener != null && position >= 0) {
                    clickListener.onClick(v, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header row needs no binding; its content is the view handed to setParallaxHeader.
        if (position >= headerCount()) {
            onBindViewHolderImpl(holder, this, position - headerCount());
        }
    }

    @Override
    public int getItemCount() {
        return getItemCountImpl(this) + headerCount();
    }
}
