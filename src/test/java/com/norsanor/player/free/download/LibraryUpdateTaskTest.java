package com.norsanor.player.free.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;

import host.MediaStoreProvider;

import in.jalnerex.utils.SongSerializer.SongFileStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LibraryUpdateTaskTest
{
	@Test
	public void aSongRemovedFromMediaStoreLeavesTheQueuesFavouritesAndPlaylists() throws Exception
	{
		Application app=RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(MediaStoreProvider.class,"media");
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Song[] s=new Song[3];
		for(int i=0;i<3;i++)
		{
			File f=new File(app.getFilesDir(),"song"+i+".mp3");
			f.createNewFile();
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()),new ShadowMediaPlayer.MediaInfo(180000,0));
			MusicLibraryTest.putSong(app,f.getPath(),"Song "+i,"Album",1,"Artist",null,180000);
			s[i]=new Song(f.getPath(),"Song "+i,"Album","Artist",180000,1);
		}
		Stack<SongQueue> queues=new Stack<>();
		queues.push(new SongQueue(new ArrayList<>(Arrays.asList(s[0],s[1],s[2])),0,"Q1"));
		SongFileStore.writeQueueState(new SongFileStore.QueueState(queues,0),new File(app.getFilesDir(),"0.qstk"));
		MyApplication.setQueueState(null);
		FavoritesManager.addSongsToPlaylist(FavoritesManager.getFavorites(app),new ArrayList<>(Arrays.asList(s[1],s[2])));
		FavoritesManager.saveFavorites(app);
		FavoritesManager.savePlaylist(app,new Playlist("Mix",new ArrayList<>(Arrays.asList(s[1],s[0]))));
		MusicService service=Robolectric.buildService(MusicService.class,new Intent().setAction("ACTION_INIT")).create().startCommand(0,1).get();
		Robolectric.buildActivity(MusicActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();

		app.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,MediaStore.Audio.Media.DATA+"=?",new String[]{s[1].path});
		new LibraryUpdateTask(app,null,false,false).executeOnExecutor(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList(s[0],s[2]),service.queues.get(0).songs);
		assertEquals(Arrays.asList(s[2]),FavoritesManager.getFavorites(app).songs);
		assertEquals(Arrays.asList(s[0]),FavoritesManager.getPlaylist(app,"Mix").songs);
	}
}
