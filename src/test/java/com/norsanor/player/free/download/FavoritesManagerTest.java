/*
 * Checks that FavoritesManager writes favourites and a named playlist to storage and reads them
 * back after load(), and that a deleted playlist is gone after the next load. Every change is
 * saved before load() runs, so the assertions see only what reached storage.
 */
package com.norsanor.player.free.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoritesManagerTest
{
	@Test
	public void favouritesAndAPlaylistSurviveAReloadFromStorage()
	{
		Context ctx=RuntimeEnvironment.getApplication();
		Song a=new Song("/music/a.mp3","A","Al","Ar",1000,0);
		Song b=new Song("/music/b.mp3","B","Al","Ar",2000,0);
		Song c=new Song("/music/c.mp3","C","Al","Ar",3000,0);

		FavoritesManager.getFavorites(ctx).addSong(a);
		FavoritesManager.saveFavorites(ctx);
		Playlist mix=new Playlist("Rock / Mix",new ArrayList<Song>());
		// The playlist comes back as c,b and not c,b,c, so adding skips a song the playlist
		// already holds and keeps the first copy's place.
		FavoritesManager.addSongsToPlaylist(mix,new ArrayList<>(Arrays.asList(c,b,c)));
		FavoritesManager.savePlaylist(ctx,mix);
		// a reordered copy of the favourites (PlaylistOrderDialog) is saved as the favourites
		Playlist favorites=FavoritesManager.getFavorites(ctx);
		favorites.addSong(b);
		// A Playlist carrying the favourites' name replaces the favourites: after the reload they
		// hold a,b, and getPlaylistNames still lists only the mix.
		FavoritesManager.savePlaylist(ctx,new Playlist(favorites.name,favorites.songs));

		FavoritesManager.load(ctx);

		assertEquals(Arrays.asList(a,b),FavoritesManager.getFavorites(ctx).songs);
		// The name keeps its slash and spaces unchanged through saving and loading.
		assertEquals(Arrays.asList("Rock / Mix"),FavoritesManager.getPlaylistNames(ctx));
		assertEquals(Arrays.asList(c,b),FavoritesManager.getPlaylist(ctx,"Rock / Mix").songs);

		FavoritesManager.deletePlaylist(ctx,mix);
		// Reloading after the delete shows the removal reached storage and did not just change
		// what is held in memory.
		FavoritesManager.load(ctx);
		assertEquals(0,FavoritesManager.getPlaylistNames(ctx).size());
		assertNull(FavoritesManager.getPlaylist(ctx,"Rock / Mix"));
	}
}
