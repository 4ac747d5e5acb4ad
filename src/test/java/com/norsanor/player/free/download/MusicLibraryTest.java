/*
 * Checks how MusicLibrary loads songs from MediaStore, groups them and keeps play statistics.
 * setUp registers MediaStoreProvider under the "media" authority that MediaStore's content URIs
 * use, so putSong's rows are what the library reads. Exclusion settings are written to the "PP"
 * preferences before each load, and each loadSongMap call rebuilds the map and all the lists
 * derived from it.
 */
package com.norsanor.player.free.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import host.MediaStoreProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MusicLibraryTest
{
	private Context ctx;

	@Before
	public void setUp()
	{
		ctx=RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(MediaStoreProvider.class,"media");
	}

	/** What the media scanner would put into MediaStore for an audio file. */
	static void putSong(Context ctx,String path,String title,String album,long albumId,String artist,String genre,int durationMils)
	{
		ContentValues cv=new ContentValues();
		cv.put(MediaStore.Audio.Media.DATA,path);
		cv.put(MediaStore.Audio.Media.TITLE,title);
		cv.put(MediaStore.Audio.Media.ALBUM,album);
		cv.put(MediaStore.Audio.Media.ALBUM_ID,albumId);
		cv.put(MediaStore.Audio.Media.ARTIST,artist);
		cv.put(MediaStore.Audio.Media.GENRE,genre);
		cv.put(MediaStore.Audio.Media.DURATION,durationMils);
		cv.put(MediaStore.Audio.Media.DATE_MODIFIED,1000);
		ctx.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,cv);
	}

	private static List<String> names(ArrayList<IdNamePair> groups)
	{
		List<String> names=new ArrayList<>();
		for(IdNamePair g:groups) names.add(g.name);
		return names;
	}

	private static List<String> titles(ArrayList<Song> songs)
	{
		List<String> titles=new ArrayList<>();
		for(Song s:songs) titles.add(s.title);
		return titles;
	}

	@Test
	public void loadsTheSongsAndGroupsThemLeavingOutExcludedOnes()
	{
		putSong(ctx,"/music/rock/b.mp3","Beta","Rocks",7,"Ann","Rock",200000);
		putSong(ctx,"/music/rock/a.mp3","alpha","Rocks",7,"Ann","Rock",180000);
		putSong(ctx,"/music/jazz/c.mp3","Gamma","Blue",9,"Bob","Jazz",240000);
		putSong(ctx,"/music/jazz/jingle.mp3","Jingle","Blue",9,"Bob","Jazz",20000);
		putSong(ctx,"/music/podcasts/p.mp3","Talk","Show",11,"Cid",null,900000);
		// The minimum length is 30 s and one folder is excluded, passed as a JSON array of paths.
		ctx.getSharedPreferences("PP",0).edit().putInt("I_E_D_SEC_SCN",30).putString("S_PTH_SCN_J","[\"/music/podcasts\"]").commit();

		MusicLibrary library=MyApplication.musicLibrary;
		HashMap<String,Song> songs=library.loadSongMap(false);

		// the 20-s jingle is shorter than 30 s and the podcast folder is excluded
		assertEquals(new HashSet<>(Arrays.asList("/music/rock/a.mp3","/music/rock/b.mp3","/music/jazz/c.mp3")),songs.keySet());
		assertEquals("Gamma",songs.get("/music/jazz/c.mp3").title);
		// The order is "alpha", "Beta", "Gamma" although "alpha" is lower case, so titles sort
		// without regard to case.
		assertEquals(Arrays.asList("alpha","Beta","Gamma"),titles(library.getAllSongs()));
		assertEquals(Arrays.asList("Blue","Rocks"),names(library.getAlbums()));
		// "Rocks" sorts after "Blue", so index 1 is the album with id 7.
		assertEquals(7,library.getAlbums().get(1).id);
		assertEquals(Arrays.asList("alpha","Beta"),titles(library.getAlbumSongs("Rocks","COL_TITLE")));
		assertEquals(Arrays.asList("Ann","Bob"),names(library.getArtists()));
		assertEquals(Arrays.asList("Gamma"),titles(library.getArtistSongs("Bob","COL_TITLE")));
		assertEquals(Arrays.asList("Jazz","Rock"),names(library.getGenres()));
		// Titles within a group follow the same case-blind order.
		assertEquals(Arrays.asList("alpha","Beta"),titles(library.getGenreSongs("Rock","COL_TITLE")));
		// Folders are the parent folders of the songs kept; the excluded podcast folder is absent.
		assertEquals(Arrays.asList("/music/jazz","/music/rock"),names(library.getFolders()));
		assertEquals(Arrays.asList("Gamma"),titles(library.getFolderSongs("/music/jazz","COL_TITLE")));
		// The search "ANN" matches the artist "Ann", so the search ignores case and covers
		// artists.
		assertEquals(Arrays.asList("alpha","Beta"),titles(library.searchSongs("ANN")));
		// With the jingle left out, c.mp3 is the only song of album "Blue".
		assertEquals("/music/jazz/c.mp3",library.resolvePath("Blue"));
		assertEquals(3,library.getLibraryInfo().songs);

		// on the next load: b is gone from MediaStore, the jingle is long enough now
		ctx.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,MediaStore.Audio.Media.DATA+"=?",new String[]{"/music/rock/b.mp3"});
		// Lowering the minimum to 10 s lets the 20 s jingle in on the next load.
		ctx.getSharedPreferences("PP",0).edit().putInt("I_E_D_SEC_SCN",10).commit();
		songs=library.loadSongMap(false);

		// b.mp3 is gone because it was deleted from MediaStore; the podcast stays excluded because
		// the folder setting is unchanged.
		assertEquals(new HashSet<>(Arrays.asList("/music/rock/a.mp3","/music/jazz/c.mp3","/music/jazz/jingle.mp3")),songs.keySet());
		assertEquals(Arrays.asList("alpha"),titles(library.getAlbumSongs("Rocks","COL_TITLE")));
		assertEquals(Arrays.asList("Gamma","Jingle"),titles(library.getAlbumSongs("Blue","COL_TITLE")));
	}

	@Test
	public void keepsPlayCountsAndPositionsAcrossReloads()
	{
		putSong(ctx,"/music/a.mp3","A","X",1,"Y",null,100000);
		putSong(ctx,"/music/c.mp3","C","X",1,"Y",null,100000);
		HashMap<String,Song> songs=MyApplication.musicLibrary.loadSongMap(false);
		Song a=songs.get("/music/a.mp3"),c=songs.get("/music/c.mp3");

		MyApplication.songStats.recordPlayed(a);
		MyApplication.songStats.recordPlayed(c);
		// The plays are a, c, a, so a has 2 plays and c has 1.
		MyApplication.songStats.recordPlayed(a);
		MyApplication.songStats.saveLastPosition(c,42000);
		// Reloads so the values below must survive a rebuild of the library.
		MyApplication.musicLibrary.loadSongMap(true);

		// A new PlayCountStore reads the counts, so they must have been saved, not only held by
		// songStats.
		HashMap<String,Integer> counts=new PlayCountStore(ctx).getPlayCounts();
		assertEquals(2,(int)counts.get(a.path));
		assertEquals(1,(int)counts.get(c.path));
		assertEquals(42000,MyApplication.songStats.getLastPosition(c));
		// a never had a position saved, so 0 comes back.
		assertEquals(0,MyApplication.songStats.getLastPosition(a));
		// SongSorter reads the time last played beside the path
		Cursor cursor=MyApplication.musicLibrary.queryColumns(new String[]{"COL_PATH","COL_LAST_PLAYED"});
		assertEquals(2,cursor.getCount());
		while(cursor.moveToNext()) assertTrue(cursor.getLong(1)>0);
		cursor.close();
	}
}
