/*
 * Connects ItemTouchHelper to ListAdapter by forwarding drag moves to onItemMove and swipes to
 * onItemDismiss. Long-press dragging and swiping are turned off, so a drag starts only through an
 * explicit ItemTouchHelper.startDrag call.
 */
package com.valvator.applications.chronometer.list;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class ItemMoveCallback extends ItemTouchHelper.Callback {

    private final ListAdapter mAdapter;

    public ItemMoveCallback(ListAdapter listAdapter) {
        mAdapter = listAdapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled (){ return false;}

    @Override
    public int getMovementFlags(RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder) {
        // Drags go up or down; the start and end swipe directions take effect only for a swipe
        // begun explicitly, since isItemViewSwipeEnabled returns false.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        mAdapter.onItemMove(source.getAdapterPosition(),
                target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }
}
