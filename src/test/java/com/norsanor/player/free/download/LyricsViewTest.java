/*
 * Checks how LyricsView scrolls and highlights lyrics under Robolectric. showPlaying puts a
 * 400x800 view into a fresh activity and binds it to the lyrics. Its playback callback always
 * reports playing at speed 1 and takes its position from the supplier it is given. Each test
 * therefore controls the song position through that supplier and lets time pass by idling the main
 * looper.
 */
package com.norsanor.player.free.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import in.jalnerex.android.widgets.LyricsView;

import java.time.Duration;
import java.util.function.IntSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LyricsViewTest
{
	/** A lyrics view of a phone's size that shows the lyrics, playing at the position given. */
	private static LyricsView showPlaying(LrcParser lyrics,final IntSupplier position)
	{
		Activity activity=Robolectric.buildActivity(Activity.class).setup().get();
		LyricsView view=new LyricsView(activity);
		activity.setContentView(view,new ViewGroup.LayoutParams(400,800));
		// Runs the layout pass that setContentView queued, so the view has its size before the
		// lyrics are bound to it.
		shadowOf(Looper.getMainLooper()).idle();
		view.bind(lyrics,new LyricsView.PlaybackCallback()
		{
			@Override public boolean isPlaying() { return true; }
			@Override public int getCurrentPosition() { return position.getAsInt(); }
			@Override public void seekTo(int p) {}
			@Override public boolean isActive() { return true; }
			@Override public void onBackgroundTap() {}
			@Override public float getPlaybackSpeed() { return 1; }
		});
		return view;
	}

	@Test
	public void thePlayingLineIsScrolledToTheMiddleOfTheView()
	{
		StringBuilder text=new StringBuilder();
		for(int i=0;i<60;i++) text.append(String.format("[%02d:%02d.00]Line %d\n",i*5/60,i*5%60,i));
		final LrcParser lyrics=new LrcParser("song",text.toString());
		final int position=150100;
		LyricsView view=showPlaying(lyrics,new IntSupplier() { @Override public int getAsInt() { return position; } });
		// Moves the looper clock on so that scrolling the view posted has finished before the row
		// is measured.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		View line=view.getLayoutManager().findViewByPosition(lyrics.getLineIndex(position));
		assertEquals("Line 30",((android.widget.TextView)line).getText().toString());
		// The row's centre must lie within 1 pixel of the view's centre; the tolerance allows for
		// the integer halving on both sides.
		assertEquals(view.getHeight()/2,(line.getTop()+line.getBottom())/2,1);
	}

	@Test
	public void theHighlightMovesOnWhenTheNextLineInTimeStarts()
	{
		// the chorus, sung at 10 s and 30 s, comes before the verse at 20 s in the file
		LrcParser lyrics=new LrcParser("song","[00:01.00]A\n[00:10.00][00:30.00]Chorus\n[00:20.00]Verse\n[00:40.00]End\n");
		final long start=SystemClock.uptimeMillis();
		// Robolectric's uptime only advances as the looper is idled, so after idleFor(31 s) this
		// position reads about 31000 ms. That is past the 30 s chorus and before End at 40 s.
		LyricsView view=showPlaying(lyrics,new IntSupplier() { @Override public int getAsInt() { return (int)(SystemClock.uptimeMillis()-start); } });
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		// A measure and layout at the size used in showPlaying makes sure view holders exist for
		// the adapter positions read below.
		view.measure(View.MeasureSpec.makeMeasureSpec(400,View.MeasureSpec.EXACTLY),View.MeasureSpec.makeMeasureSpec(800,View.MeasureSpec.EXACTLY));
		view.layout(0,0,400,800);
		// view type 1 is the highlighted line: the chorus' second copy at 30 s
		assertEquals(1,view.findViewHolderForAdapterPosition(2).getItemViewType());
		// The row after the highlighted one must get view type 2, not the highlighted type.
		assertEquals(2,view.findViewHolderForAdapterPosition(3).getItemViewType());
	}
}
