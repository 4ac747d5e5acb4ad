/*
 * Runs PaletteTask on a fixed image and checks the two palettes it hands to its callback, or, with
 * a preset cancel flag, that nothing is delivered. Native graphics mode is needed so that Canvas
 * drawing really sets the bitmap's pixels.
 */
package in.jalnerex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.graphics.Palette;

import com.norsanor.player.free.download.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaletteTaskTest
{
	private final Song song=new Song("/music/a.mp3","A","Album","Artist",180000,1);
	private final Palette[] delivered=new Palette[2];

	/** Mostly black art with a red band. */
	private static Bitmap art()
	{
		Bitmap b=Bitmap.createBitmap(100,100,Bitmap.Config.ARGB_8888);
		Canvas c=new Canvas(b);
		c.drawColor(Color.BLACK);
		// Red covers the top 30 of the 100 rows and black the other 70.
		c.clipRect(0,0,100,30);
		c.drawColor(Color.rgb(230,20,20));
		return b;
	}

	private void run(boolean[] cancelled)
	{
		// Background work runs on the calling thread, and idling the main looper then delivers the
		// result, so the callback has run by the time run returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		new PaletteTask(song,cancelled,new PaletteTask.PaletteCallback()
		{
			@Override
			public void onPalettesReady(Palette primary,Palette secondary)
			{
				delivered[0]=primary;
				delivered[1]=secondary;
			}
		}).execute(art());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theBackgroundComesFromAllColoursAndTheTextFromTheFilteredOnes()
	{
		run(new boolean[1]);
		assertNotNull(delivered[0]);
		// black dominates the art, so it is the background; the filtered palette leaves it out
		assertEquals(Color.BLACK,delivered[0].getDominantSwatch().getRgb());
		assertNotNull(delivered[1].getVibrantSwatch());
		assertFalse(delivered[1].getDominantSwatch().getRgb()==Color.BLACK);
	}

	@Test
	public void aCancelledTaskDeliversNothing()
	{
		// The flag is already set when the task starts, and the callback must never receive a
		// palette.
		boolean[] cancelled={true};
		run(cancelled);
		assertEquals(null,delivered[0]);
	}
}
