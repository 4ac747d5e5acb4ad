package com.norsanor.player.free.download;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A queue row that QueueFragment.startDrag and startSwipe hand to the ItemTouchHelper, so the row
 * can be dragged to a new place or swiped away.
 */
public class DragTarget extends RecyclerView.ViewHolder {
	public DragTarget(View itemView) {
		super(itemView);
	}
}
