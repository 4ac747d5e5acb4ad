/*
 * Runs MusicService under Robolectric, each time started by start(). start() creates empty song
 * files and registers each one with ShadowMediaPlayer, so the shadow player can open them with a
 * 180000 ms duration. It then hands one queue to MyApplication as the saved state and starts the
 * service with ACTION_INIT. Tests then call service methods or send further intents through the
 * same controller, which needs a higher start id each time. @After destroys the service unless the
 * test has already done so and cleared the controller.
 */
package com.norsanor.player.free.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.squareup.picasso.Picasso;

import in.jalnerex.utils.SongSerializer;
import in.jalnerex.utils.SongSerializer.SongFileStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Stack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest
{
	private final Application app=RuntimeEnvironment.getApplication();
	private ServiceController<MusicService> controller;

	@After
	public void stopService()
	{
		if(controller!=null) controller.destroy();
	}

	/** A started service playing from one queue of size songs at position. */
	private MusicService start(int size,int position) throws Exception
	{
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ArrayList<Song> songs=new ArrayList<>();
		for(int i=0;i<size;i++)
		{
			File f=new File(app.getFilesDir(),"song"+i+".mp3");
			f.createNewFile();
			// MediaInfo takes a 180000 ms duration and a 0 preparation delay, so preparing these
			// files takes no time.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()),new ShadowMediaPlayer.MediaInfo(180000,0));
			songs.add(new Song(f.getPath(),"Song "+i,"Album","Artist",180000,1));
		}
		Stack<SongQueue> queues=new Stack<>();
		queues.push(new SongQueue(songs,position,"Q1"));
		// One queue on the stack, with index 0 selecting it.
		MyApplication.setQueueState(new SongFileStore.QueueState(queues,0));
		// Start flags 0 and start id 1; later commands in the tests use ids 2 and 3.
		controller=Robolectric.buildService(MusicService.class,new Intent().setAction("ACTION_INIT")).create().startCommand(0,1);
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	@Test
	public void nextAndPreviousStopAtTheEndsOfTheQueueInListAndShuffleOrder() throws Exception
	{
		MusicService service=start(3,0);
		// With RQM set to 1, playNext and playPrevious report false at the ends of the queue
		// rather than moving past them.
		service.queuePrefs.edit().putInt("RQM",1).apply();
		// At position 0 there is no previous song; two nexts reach position 2 and a third fails.
		assertFalse(service.playPrevious());
		assertTrue(service.playNext());
		assertTrue(service.playNext());
		assertFalse(service.playNext());
		assertEquals(2,service.getCurrentQueue().position);

		// in shuffle every song plays once before the end of the queue
		service.queuePrefs.edit().putBoolean("R_SM",true).apply();
		service.getCurrentQueue().goToFirst(true);
		HashSet<Song> played=new HashSet<>();
		played.add(service.getCurrentSong());
		while(service.playNext()) assertTrue(played.add(service.getCurrentSong()));
		assertEquals(3,played.size());
	}

	@Test
	public void removingSongsAroundTheCurrentOneKeepsItPlaying() throws Exception
	{
		MusicService service=start(4,2);
		Song current=service.getCurrentSong();
		// From [0,1,2,3] at position 2, removing 0 and 3 leaves [1,2] with song 2 still current;
		// the call returns false.
		assertFalse(service.removeSongsAt(new ArrayList<>(Arrays.asList(0,3)),0));
		assertEquals(2,service.getCurrentQueue().songs.size());
		assertEquals(current,service.getCurrentSong());
		assertEquals(current.path,MusicService.currentPath);

		// removing the playing song loads the one left
		service.removeSongsAt(new ArrayList<>(Arrays.asList(1)),0);
		assertEquals(service.getCurrentQueue().songs.get(0).path,MusicService.currentPath);
	}

	@Test
	public void favouriteActionTogglesTheSongInFavourites() throws Exception
	{
		MusicService service=start(2,0);
		Song song=service.getCurrentSong();
		Intent fav=new Intent(app,MusicService.class).setAction("ACT_FAV").putExtra("EXT_SPTH",SongSerializer.SongJson.songToJson(song).toString());
		// The same ACT_FAV intent, sent twice with rising start ids, adds the song to favourites
		// and then removes it.
		controller.withIntent(fav).startCommand(0,2);
		assertTrue(FavoritesManager.getFavorites(app).containsSong(song));
		controller.withIntent(fav).startCommand(0,3);
		assertFalse(FavoritesManager.getFavorites(app).containsSong(song));
	}

	@Test
	public void aWidgetRowPlaysThatSongAndIsDrawnAsPlaying() throws Exception
	{
		MusicService service=start(3,0);
		// E_WQSI names the queue row: 2 moves the service's queue and the widget's factory to
		// position 2.
		controller.withIntent(new Intent(app,MusicService.class).setAction("ACTION_WQJTS").putExtra("E_WQSI",2)).startCommand(0,2);
		assertEquals(2,service.getCurrentQueue().position);
		assertEquals(2,WidgetService.getInstance(app).currentPosition);
		// choosing a queue item asks for the player page unless the setting is off
		assertTrue(service.queueItemChanged);
		assertTrue(service.autoSwitchPage);
		service.prefs.edit().putBoolean("B_PF_QJTP",false).apply();
		// With B_PF_QJTP off, playing a queue item no longer asks for the player page.
		service.playQueueItem(0,1);
		assertFalse(service.autoSwitchPage);
	}

	@Test
	public void theNotificationIsPostedOnItsChannelAndStockStyleClosesTheServiceWhenCleared() throws Exception
	{
		MusicService service=start(2,0);
		// Sets k_i_nstl to 2 before the notification is built.
		service.prefs.edit().putInt("k_i_nstl",2).apply();
		service.updateNotification();
		Notification n=shadowOf(service).getLastForegroundNotification();
		assertEquals("com.norsanor.player.free.download.nid.0",n.getChannelId());
		NotificationManager nm=(NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(NotificationManager.IMPORTANCE_LOW,nm.getNotificationChannel(n.getChannelId()).getImportance());
		// The notification's delete intent, sent when the user clears it, targets MusicService
		// with ACTION_CLOSE.
		Intent close=shadowOf(n.deleteIntent).getSavedIntent();
		assertEquals("ACTION_CLOSE",close.getAction());
		assertEquals(MusicService.class.getName(),close.getComponent().getClassName());
	}

	@Test
	public void clearingTheNotificationArtDropsTheCachedArtAndArtStillLoading() throws Exception
	{
		MusicService service=start(1,0);
		Song song=service.getCurrentSong();
		NotificationArtUpdater.ArtCache.store(song,Bitmap.createBitmap(8,8,Bitmap.Config.ARGB_8888),null,null);
		// The notifier is read before clearing, so the test can still deliver a bitmap to the load
		// that was running.
		NotificationArtUpdater loading=service.albumArtNotifier;
		service.clearNotificationArt();
		assertFalse(NotificationArtUpdater.ArtCache.isCachedFor(song));
		// art of the load that was under way when the art was cleared is not cached again
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		loading.onBitmapLoaded(Bitmap.createBitmap(8,8,Bitmap.Config.ARGB_8888),Picasso.LoadedFrom.DISK);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(NotificationArtUpdater.ArtCache.isCachedFor(song));
	}

	@Test
	public void afterTheServiceIsDestroyedTheWidgetListReadsTheSavedQueue() throws Exception
	{
		start(3,1);
		// getInstance returns the factory that is current while the service runs.
		WidgetService.QueueViewFactory whileRunning=WidgetService.getInstance(app);
		controller.destroy();
		// Cleared so @After does not destroy the service a second time.
		controller=null;
		WidgetService.QueueViewFactory afterwards=WidgetService.getInstance(app);
		assertNotSame(whileRunning,afterwards);
		// The new factory shows the queue as the service saved it: 3 songs at position 1.
		assertEquals(3,afterwards.getCount());
		assertEquals(1,afterwards.currentPosition);
	}
}
