/*
 * Checks that when a song disappears from MediaStore, a LibraryUpdateTask run takes it out of the
 * service's queue, the favourites and a saved playlist while keeping the order of the songs that
 * remain. All three lists are set up before the service and activity start, and the first library
 * scan is finished before the row is deleted.
 */
package com.norsanor.player.free.download;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LibraryUpdateTaskTest
{
	@Test
	public void aSongRemovedFromMediaStoreLeavesTheQueuesFavouritesAndPlaylists() throws Exception
	{
		AppHost host=new AppHost();
		Application app=host.app;
		Song[] s=new Song[3];
		for(int i=0;i<3;i++)
			s[i]=host.addSong("Song "+i,"Artist","Album",180000);
		// A saved queue holding all three songs, in order, for the service to start with.
		host.savedQueue(0,s[0],s[1],s[2]);
		FavoritesManager.addSongsToPlaylist(FavoritesManager.getFavorites(app),new ArrayList<>(Arrays.asList(s[1],s[2])));
		FavoritesManager.saveFavorites(app);
		FavoritesManager.savePlaylist(app,new Playlist("Mix",new ArrayList<>(Arrays.asList(s[1],s[0]))));
		MusicService service=host.startService();
		ActivityController<MusicActivity> controller=host.launch();
		// the library scan the service's start asks for
		host.finishBackgroundWork();

		// Removes only s[1]'s row, matched by its file path.
		app.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,MediaStore.Audio.Media.DATA+"=?",new String[]{s[1].path});
		// Runnable::run runs the task's background part on the test thread. host.idle() then runs
		// whatever it posts back to the main looper.
		new LibraryUpdateTask(app,null,false,false).executeOnExecutor(Runnable::run);
		host.idle();

		// Each list loses only s[1]: the queue keeps s[0],s[2], the favourites keep s[2] and Mix
		// keeps s[0].
		assertEquals(Arrays.asList(s[0],s[2]),service.queues.get(0).songs);
		assertEquals(Arrays.asList(s[2]),FavoritesManager.getFavorites(app).songs);
		assertEquals(Arrays.asList(s[0]),FavoritesManager.getPlaylist(app,"Mix").songs);
		controller.pause().stop().destroy();
		host.stopService();
	}
}
