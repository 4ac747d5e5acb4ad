/*
 * Adapts RecyclerView drag gestures for a QueueAdapter by forwarding each move to its onItemMoved,
 * and swipes to onItemSwiped with the row's adapter position. Rows can move only up or down, and
 * both swiping and long-press dragging are switched off, so a drag has to be started explicitly
 * through ItemTouchHelper.startDrag.
 */
package com.norsanor.player.free.download;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class DragCallback extends ItemTouchHelper.Callback {
    QueueAdapter adapter;
    public DragCallback(QueueAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

        // Vertical movement is allowed while idle and while dragging; the right-swipe flag has no
        // effect while isItemViewSwipeEnabled returns false.
        return makeFlag(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.UP | ItemTouchHelper.DOWN)
                | makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN)
                | makeFlag(ItemTouchHelper.ACTION_STATE_SWIPE, ItemTouchHelper.RIGHT)
        ;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder dragThis, RecyclerView.ViewHolder onTopOfThis) {

        adapter.onItemMoved( dragThis, onTopOfThis );

        // Returning true tells ItemTouchHelper the move was applied, so the drag keeps tracking
        // the row at its new place.
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        int i = viewHolder.getAdapterPosition();
        adapter.onItemSwiped( i );
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

}
