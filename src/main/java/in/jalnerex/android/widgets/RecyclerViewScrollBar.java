/*
 * Draws a scroll thumb from the followed RecyclerView's vertical scroll range, extent and offset.
 * It redraws whenever that list scrolls, through the listener that setRecyclerView adds. A touch
 * maps the touched height to an adapter position and jumps there with scrollToPosition.
 */
package in.jalnerex.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import in.jalnerex.theme.ThemeColors;

/**
 * A fast-scroll bar beside a RecyclerView. Its thumb follows the list's scroll offset and is drawn
 * only while the list is longer than its view; touching or dragging the bar jumps the list to the
 * row at the same fraction of its length.
 */
public class RecyclerViewScrollBar extends View
{
	private RecyclerView recyclerView;
	private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * A single listener instance, so setRecyclerView can remove exactly the one it added.
	 */
	private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(RecyclerView rv, int dx, int dy) {
			invalidate();
		}
	};

	public RecyclerViewScrollBar(Context context) {
		super(context);
	}

	public RecyclerViewScrollBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Follows the given list, leaving the one followed before. Called again after every adapter or
	 * queue change.
	 */
	public void setRecyclerView(RecyclerView rv) {
		if (recyclerView != null) recyclerView.removeOnScrollListener(scrollListener);
		recyclerView = rv;
		if (rv != null) rv.addOnScrollListener(scrollListener);
		invalidate();
	}

	private boolean canScroll() {
		return recyclerView != null && recyclerView.computeVerticalScrollRange() > recyclerView.computeVerticalScrollExtent();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// canScroll also ensures range > extent, so range - extent below is never zero.
		if (!canScroll()) return;
		int range = recyclerView.computeVerticalScrollRange();
		int extent = recyclerView.computeVerticalScrollExtent();
		int offset = recyclerView.computeVerticalScrollOffset();
		// The thumb is as long as the visible share of the list, but never shorter than the bar is
		// wide; it fills the right third of the bar.
		int thumb = Math.max(getHeight() * extent / range, getWidth());
		// Thumb travel is the bar's height minus the thumb, scaled by the offset's share of the
		// scrollable distance: height 1000, extent 500, range 5000 and width 24 give a 100 px
		// thumb, and an offset of 2250 out of 4500 puts its top at 450. The long keeps the product
		// from overflowing.
		int top = (int) ((long) (getHeight() - thumb) * offset / (range - extent));
		thumbPaint.setColor(ThemeColors.colors[3]);
		canvas.drawRect(getWidth() * 2 / 3f, top, getWidth(), top + thumb, thumbPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false when there is nothing to scroll leaves the touch to the views around the
		// bar.
		if (!canScroll() || recyclerView.getAdapter() == null) return false;
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			// The drag stays with the bar, not with the pager around the list.
			getParent().requestDisallowInterceptTouchEvent(true);
			// The touch is clamped to the bar, then mapped onto positions 0 to count - 1: with 101
			// rows, a touch a quarter of the way down goes to row 25.
			float fraction = Math.min(1f, Math.max(0f, event.getY() / getHeight()));
			recyclerView.scrollToPosition(Math.round(fraction * (recyclerView.getAdapter().getItemCount() - 1)));
			invalidate();
		}
		// Consuming every event keeps the MOVE events coming after DOWN.
		return true;
	}
}
