/*
 * Checks RecyclerViewScrollBar against a LinearLayoutManager list of 100-pixel rows in a
 * 1000-pixel-tall frame, with the 40-pixel-wide bar laid out beside it. show builds the list and
 * attaches the bar. touch sends one event at x 20, inside the bar, and drains the main looper so
 * scrolling and layout finish before the checks.
 */
package in.jalnerex.android.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecyclerViewScrollBarTest
{
	private RecyclerView list;
	private RecyclerViewScrollBar bar;

	private void show(final int rows)
	{
		Activity activity=Robolectric.buildActivity(Activity.class).setup().get();
		list=new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
		{
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,int type)
			{
				TextView row=new TextView(parent.getContext());
				// Fixed 100-pixel rows make the sums exact: 10 rows fill the 1000-pixel list, and
				// 100 rows make 10000 pixels.
				row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,100));
				return new RecyclerView.ViewHolder(row) {};
			}
			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder,int position)
			{
				((TextView)holder.itemView).setText("Row "+position);
			}
			@Override
			public int getItemCount()
			{
				return rows;
			}
		});
		bar=new RecyclerViewScrollBar(activity);
		FrameLayout frame=new FrameLayout(activity);
		frame.addView(list,new FrameLayout.LayoutParams(400,1000));
		frame.addView(bar,new FrameLayout.LayoutParams(40,1000));
		activity.setContentView(frame);
		bar.setRecyclerView(list);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean touch(int action,float y)
	{
		boolean handled=bar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),SystemClock.uptimeMillis(),action,20,y,0));
		shadowOf(Looper.getMainLooper()).idle();
		return handled;
	}

	@Test
	public void draggingTheBarMovesTheListToTheSamePlace()
	{
		show(100);
		LinearLayoutManager lm=(LinearLayoutManager)list.getLayoutManager();
		// y 999 is the bar's bottom edge, so the list must jump to its end, row 99.
		touch(MotionEvent.ACTION_DOWN,999);
		assertEquals(99,lm.findLastVisibleItemPosition());
		// Dragging to y 0 brings the first row back to the top.
		touch(MotionEvent.ACTION_MOVE,0);
		assertEquals(0,lm.findFirstVisibleItemPosition());
	}

	@Test
	public void aListThatFitsIsNotScrolledByTheBar()
	{
		show(5);
		// 5 rows take 500 of the 1000 pixels, so there is nothing to scroll and the bar reports
		// the touch as not handled.
		assertFalse(touch(MotionEvent.ACTION_DOWN,999));
	}
}
