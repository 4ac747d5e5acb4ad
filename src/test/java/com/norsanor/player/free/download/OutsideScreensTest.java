/*
 * Checks what the app shows outside its own activities. The 4x1 widget is drawn from the saved
 * queue with no service running, and the lock screen shows its text, clock and darkened background
 * art. BlurUtils' single pass and full blur are run on a three-pixel line. Native graphics mode
 * gives decoded and blurred bitmaps real pixel values that the assertions read back.
 */
package com.norsanor.player.free.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import in.jalnerex.utils.BlurUtils;

import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The lock screen and the home-screen widget, and the art work behind the lock screen's background. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OutsideScreensTest
{
	/**
	 * JUnit creates a new instance for each test, so each test gets its own host.
	 */
	private final AppHost host=new AppHost();

	@After
	public void tearDown()
	{
		host.stopService();
		MyApplication.setQueueState(null);
	}

	@Test
	public void withoutTheServiceTheWidgetShowsTheSongTheSavedQueueIsAt() throws Exception
	{
		Song alpha=host.addSong("Alpha","Ann","First",180000);
		// The saved queue points at index 1, so the widget shows Beta's title although the service
		// never starts.
		host.savedQueue(1,alpha,host.addSong("Beta","Bob","First",180000));
		ShadowAppWidgetManager widgets=shadowOf(AppWidgetManager.getInstance(host.app));
		int widget=widgets.createWidget(Widget4X1.class,R.layout.widget_4x1);
		assertEquals("Beta",((TextView)widgets.getViewFor(widget).findViewById(R.id.tv_title)).getText().toString());

		// no queue saved (no 0.qstk either): the empty widget
		MyApplication.setQueueState(null);
		widget=widgets.createWidget(Widget4X1.class,R.layout.widget_4x1);
		// The empty layout has no tv_title view, so the lookup gives null.
		assertNull(widgets.getViewFor(widget).findViewById(R.id.tv_title));
	}

	@Test
	public void theLockScreenShowsTheSongOnItsArtBlurredAndDarkenedUnderATickingClock() throws Exception
	{
		host.savedQueue(0,host.addSong("Alpha","Ann","First",180000));
		host.startService();
		DateFormat time=android.text.format.DateFormat.getTimeFormat(host.app);
		String before=time.format(new Date());
		ActivityController<LockScreenActivity> lock=Robolectric.buildActivity(LockScreenActivity.class,
				new Intent(host.app,LockScreenActivity.class)).setup();
		LockScreenActivity activity=lock.get();
		TextView clock=activity.findViewById(R.id.tv_clock);
		String shown=clock.getText().toString();
		// The time is formatted before launch and again after it, so a minute turning over during
		// setup still passes.
		assertTrue(shown,shown.equals(before)||shown.equals(time.format(new Date())));

		// the song has no art of its own: the fallback, darkened by 0x99000000 (60 % black)
		ImageView background=activity.findViewById(R.id.iv_lockBackground);
		// Picasso loads on its threads and delivers its batch 200 ms later by the shadow clock
		for(int i=0;i<200&&!(background.getDrawable() instanceof BitmapDrawable);i++)
		{
			// The loop runs at most 200 rounds of 25 ms real sleep and 100 ms shadow time, about 5
			// s and 20 s, and ends as soon as a BitmapDrawable is set.
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		Bitmap art=((BitmapDrawable)background.getDrawable()).getBitmap();
		assertEquals(240,art.getWidth());
		int plain=BitmapFactory.decodeResource(activity.getResources(),R.drawable.album_art_default_2_dark).getPixel(128,128);
		int darkened=art.getPixel(120,120);
		// Each channel keeps 102 of 255, so a red of 200 is expected near 80, within 2 either way.
		assertEquals(Color.red(plain)*102/255,Color.red(darkened),2);
		assertEquals(Color.green(plain)*102/255,Color.green(darkened),2);
		assertEquals(Color.blue(plain)*102/255,Color.blue(darkened),2);

		// the clock ticks while shown, and stops once taken off the screen
		clock.setText("");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNotEquals("",clock.getText().toString());
		((ViewGroup)clock.getParent()).removeView(clock);
		clock.setText("");
		// Once the clock is detached from its parent it is no longer updated, so its text stays
		// empty through 2 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("",clock.getText().toString());
		lock.pause().stop().destroy();
	}

	@Test
	public void aBlurPassAveragesEachPixelWithItsNeighboursAndTheEdgeRepeats()
	{
		Bitmap line=Bitmap.createBitmap(new int[]{Color.BLACK,Color.WHITE,0x00000000},3,1,Bitmap.Config.ARGB_8888);
		int grey=Color.rgb(85,85,85);
		int[] pixels=new int[3];
		// With radius 1 and the edge pixel repeated, each output averages three inputs. The first
		// pixel averages black, black and white, the middle black, white and transparent, and the
		// last white, transparent and transparent; each sums to 255 per channel and gives 85.
		BlurUtils.blurPass(line,1).getPixels(pixels,0,3,0,0,3,1);
		// the transparent black comes out opaque
		assertArrayEquals(new int[]{grey,grey,grey},pixels);
		BlurUtils.blur(line,1).getPixels(pixels,0,3,0,0,3,1);
		assertArrayEquals(new int[]{grey,grey,grey},pixels);
		// the input is left as it was
		assertEquals(Color.WHITE,line.getPixel(1,0));
	}
}
