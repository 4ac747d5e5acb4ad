package com.norsanor.player.free.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import in.jalnerex.android.widgets.LyricsView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LyricsViewTest
{
	@Test
	public void thePlayingLineIsScrolledToTheMiddleOfTheView()
	{
		Activity activity=Robolectric.buildActivity(Activity.class).setup().get();
		LyricsView view=new LyricsView(activity);
		activity.setContentView(view,new ViewGroup.LayoutParams(400,800));
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder text=new StringBuilder();
		for(int i=0;i<60;i++) text.append(String.format("[%02d:%02d.00]Line %d\n",i*5/60,i*5%60,i));
		final LrcParser lyrics=new LrcParser("song",text.toString());
		final int position=150100;
		view.bind(lyrics,new LyricsView.PlaybackCallback()
		{
			@Override public boolean isPlaying() { return true; }
			@Override public int getCurrentPosition() { return position; }
			@Override public void seekTo(int p) {}
			@Override public boolean isActive() { return true; }
			@Override public void onBackgroundTap() {}
			@Override public float getPlaybackSpeed() { return 1; }
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		View line=view.getLayoutManager().findViewByPosition(lyrics.getLineIndex(position));
		assertEquals("Line 30",((android.widget.TextView)line).getText().toString());
		assertEquals(view.getHeight()/2,(line.getTop()+line.getBottom())/2,1);
	}
}
