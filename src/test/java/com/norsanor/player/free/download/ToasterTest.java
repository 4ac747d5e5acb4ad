/*
 * Tests static helpers of Toaster: time formatting, naming of new play queues, fades on a
 * VolumeMediaPlayer, the remember-position setting, and the album art URIs that
 * CoverRequestHandler loads. The fade tests first write preferences to "PP" and call
 * Utils.notifyPrefsChanged. They then use a player from preparedPlayer against ShadowMediaPlayer
 * and move the main looper's clock so the fades can finish. Toaster's static settings are put back
 * after every test.
 */
package com.norsanor.player.free.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.squareup.picasso.Request;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Stack;

import javax.imageio.ImageIO;

import in.jalnerex.theme.ThemeColors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ToasterTest
{
	@Rule
	public TemporaryFolder tmp=new TemporaryFolder();

	private final Context context=RuntimeEnvironment.getApplication();

	@After
	public void restoreSettings()
	{
		// These static fields outlive a test, so after each one art source is switched back off
		// and both fades back on, whatever the test set.
		Toaster.artSourceOption=false;
		Toaster.fadeInEnabled=Toaster.fadeOutEnabled=true;
	}

	@Test
	public void formatsDurationAndRemainingTime()
	{
		assertEquals("0:00",Toaster.formatDuration(0,false,0));
		assertEquals("1:05",Toaster.formatDuration(65000,false,0));
		// 3661000 ms is 61 min 1 s; minutes keep counting past 60 instead of rolling into hours.
		assertEquals("61:01",Toaster.formatDuration(3661000,false,0));
		// 65 s played of 200 s leaves 2:15
		assertEquals("-2:15",Toaster.formatDuration(65000,true,200000));
		// When the played time equals the total, nothing is left, and it is still shown with the
		// minus sign.
		assertEquals("-0:00",Toaster.formatDuration(200000,true,200000));
	}

	@Test
	public void nextQueueNameSkipsNamesInUse()
	{
		String prefix=context.getString(R.string.play_queue)+" ";
		Stack<SongQueue> queues=new Stack<>();
		assertEquals(prefix+"A",Toaster.nextQueueName(context,queues));
		for(String n:new String[]{"A","B","D"}) queues.add(new SongQueue(new ArrayList<Song>(),0,prefix+n));
		// A, B and D are taken, so the first free letter, C, is chosen rather than the one after
		// the last.
		assertEquals(prefix+"C",Toaster.nextQueueName(context,queues));
		queues.clear();
		for(char c='A';c<='Z';c++) queues.add(new SongQueue(new ArrayList<Song>(),0,prefix+c));
		// With all 26 single letters taken, the name goes on to two letters, starting at AA.
		assertEquals(prefix+"AA",Toaster.nextQueueName(context,queues));
		// hasQueueNamed matches the whole name: Q is among A to Z, while AA is not.
		assertTrue(Utils.hasQueueNamed(prefix+"Q",queues));
		assertFalse(Utils.hasQueueNamed(prefix+"AA",queues));
	}

	private static VolumeMediaPlayer preparedPlayer() throws Exception
	{
		// ShadowMediaPlayer needs info registered for a data source before it can be prepared;
		// MediaInfo(200000,0) gives a 200 s duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/song.mp3"),new ShadowMediaPlayer.MediaInfo(200000,0));
		VolumeMediaPlayer player=new VolumeMediaPlayer();
		player.setDataSource("/music/song.mp3");
		player.prepare();
		// Starting from volume 0 lets fadeIn be seen rising, and lets fadeOut be checked landing
		// back at 0.
		player.setVolumeLevel(0);
		return player;
	}

	@Test
	public void fadeInStartsAndFadeOutPausesThePlayer() throws Exception
	{
		context.getSharedPreferences("PP",0).edit().putBoolean("k_b_fdi",true).putBoolean("k_b_fdo",true).commit();
		// In both fade tests the keys are committed and then notifyPrefsChanged is called, before
		// any fade starts.
		Utils.notifyPrefsChanged(context);
		VolumeMediaPlayer player=preparedPlayer();
		final int[] runs=new int[2];

		// With fade in on, playback and the callback start at once while the volume is still below
		// 100; one second of looper time brings it to full.
		Toaster.fadeIn(player,new Runnable(){public void run(){runs[0]++;}});
		assertTrue(player.isPlaying());
		assertEquals(1,runs[0]);
		assertTrue(player.getVolume()<100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(100,player.getVolume());

		// Fading out keeps playing and holds back the callback until the volume reaches 0; it then
		// pauses and runs the callback once.
		Toaster.fadeOut(player,new Runnable(){public void run(){runs[1]++;}});
		// the pause waits for the volume to fall
		assertTrue(player.isPlaying());
		assertEquals(0,runs[1]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(player.isPlaying());
		assertEquals(0,player.getVolume());
		assertEquals(1,runs[1]);
	}

	@Test
	public void withoutFadesPlaybackStartsAndPausesAtOnce() throws Exception
	{
		context.getSharedPreferences("PP",0).edit().putBoolean("k_b_fdi",false).putBoolean("k_b_fdo",false).commit();
		Utils.notifyPrefsChanged(context);
		VolumeMediaPlayer player=preparedPlayer();

		// With fades off, the volume jumps to 100 on start and to 0 on pause with no looper time,
		// and null callbacks are accepted.
		Toaster.fadeIn(player,null);
		assertTrue(player.isPlaying());
		assertEquals(100,player.getVolume());
		Toaster.fadeOut(player,null);
		assertFalse(player.isPlaying());
		assertEquals(0,player.getVolume());
	}

	@Test
	public void positionIsRememberedWhileTheSettingIsOn()
	{
		SharedPreferences prefs=context.getSharedPreferences("PP",0);
		Song song=new Song("/music/song.mp3","Title","Album","Artist",200000,1);
		// With no k_b_rlpis key stored, the position is remembered; for a null song it never is.
		assertTrue(Toaster.canRememberPosition(prefs,song));
		prefs.edit().putBoolean("k_b_rlpis",false).commit();
		assertFalse(Toaster.canRememberPosition(prefs,song));
		prefs.edit().putBoolean("k_b_rlpis",true).commit();
		assertTrue(Toaster.canRememberPosition(prefs,song));
		assertFalse(Toaster.canRememberPosition(prefs,null));
	}

	@Test
	public void coverUrisAreReadBackByCoverRequestHandler() throws Exception
	{
		File dir=tmp.newFolder("album");
		File audio=new File(dir,"track.mp3");
		try(FileOutputStream out=new FileOutputStream(audio)){out.write(new byte[64]);}
		// A 7x5 Folder.jpg sits beside a file of 64 zero bytes that carries no art, so the size of
		// the loaded bitmap proves the folder image was used.
		ImageIO.write(new BufferedImage(7,5,BufferedImage.TYPE_INT_RGB),"jpg",new File(dir,"Folder.jpg"));
		Toaster.artSourceOption=true;
		CoverRequestHandler handler=new CoverRequestHandler(context);

		// the file has no embedded art, so the folder image beside it is loaded
		Uri byPath=Toaster.getAlbumArtSource(new Song(audio.getPath(),"Title","Album","Artist",1000,1),0);
		Request request=new Request.Builder(byPath).build();
		assertTrue(handler.canHandleRequest(request));
		Bitmap art=handler.load(request,0).getBitmap();
		assertEquals(7,art.getWidth());
		assertEquals(5,art.getHeight());

		// The ampersand in the album name must survive as one query value, and fa carries the
		// theme's background drawable resource id as a decimal string.
		Uri byAlbum=Toaster.getThumbnailUri(new IdNamePair(4,"Album & Co"));
		assertTrue(handler.canHandleRequest(new Request.Builder(byAlbum).build()));
		assertEquals("Album & Co",byAlbum.getQueryParameter("a"));
		assertEquals(String.valueOf(ThemeColors.backgroundDrawableRes),byAlbum.getQueryParameter("fa"));
		// A plain file URI is not taken by this handler.
		assertFalse(handler.canHandleRequest(new Request.Builder(Uri.fromFile(audio)).build()));
	}
}
