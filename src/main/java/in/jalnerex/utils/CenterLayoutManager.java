/*
 * Replaces only the smooth scroll: a LinearSmoothScroller whose distance to fit centres the row,
 * so the usual scroll animation carries it to the middle.
 */
package in.jalnerex.utils;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

/**
 * Vertical LinearLayoutManager whose smooth scroll stops with the target row in the middle of the
 * list, as the current lyric line is shown.
 */
public class CenterLayoutManager extends LinearLayoutManager {

	public CenterLayoutManager(Context context) {
		super(context);
	}

	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
		// For a list box of 0..1000 and a row at 1200..1300, the distance is 500 - 1250 = -750;
		// snapPreference is ignored, so the scroll direction never changes the end point.
		LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
			@Override
			public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
				// Moves the row's centre onto the list's centre.
				return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
			}
		};
		scroller.setTargetPosition(position);
		startSmoothScroll(scroller);
	}
}
