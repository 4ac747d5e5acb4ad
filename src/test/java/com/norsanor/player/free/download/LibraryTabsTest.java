/*
 * Drives MusicActivity over three songs added through AppHost. The tests switch the pager to a
 * tab, lay out its list, tap rows and read the results from the fragments and from
 * MusicService.instance. setUp adds the songs and loads them into MyApplication.musicLibrary. It
 * clears the queue state and SongSelection, which are static and outlive a test. It starts the
 * service, launches the activity and then finishes the background work. tearDown drains background
 * work again before it destroys the activity and stops the service.
 */
package com.norsanor.player.free.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import in.jalnerex.utils.SongSerializer;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The library and playlist tabs in MusicActivity as launched, over songs put into the MediaStore
 * stand-in. Pages: 0 queue, 1 player, then the tabs in the default "IA_TABO" order.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTabsTest
{
	/**
	 * Page indices follow from the class comment's page order. The tests use only the songs,
	 * albums, folders and playlists pages.
	 */
	private static final int SONGS_PAGE=2, ALBUMS_PAGE=3, FOLDERS_PAGE=6, PLAYLISTS_PAGE=7;

	private AppHost host;
	private Application app;
	private ActivityController<MusicActivity> controller;
	private MusicActivity activity;

	@Before
	public void setUp() throws Exception
	{
		host=new AppHost();
		app=host.app;
		host.addSong("Gamma","Ann","Second",180000);
		host.addSong("Alpha","Ann","First",180000);
		host.addSong("Beta","Bob","First",180000);
		// The library is loaded after all three songs exist, so every tab starts with the same
		// three songs.
		MyApplication.musicLibrary.loadSongMap(false);
		// no queue from a previous session (nor one another test left in the static cache)
		MyApplication.setQueueState(null);
		SongSelection.clear();
		host.startService();
		controller=host.launch();
		activity=controller.get();
		// the library scan the service's start asks for
		host.finishBackgroundWork();
	}

	@After
	public void tearDown() throws Exception
	{
		// Pending work is finished while the activity and the service are still alive.
		host.finishBackgroundWork();
		SongSelection.clear();
		controller.pause().stop().destroy();
		host.stopService();
	}

	private static void idle()
	{
		// Runs every task queued on the main looper, such as the ones paging and clicks post.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void showPage(int page)
	{
		// With false the pager jumps without a smooth scroll, so the new page is current as soon
		// as the looper idles.
		activity.viewPager.setCurrentItem(page,false);
		idle();
	}

	/** The row at the position, the list laid out at a phone size first. */
	private static View row(RecyclerView list,int position)
	{
		// A RecyclerView creates view holders only for rows it has laid out, and
		// findViewHolderForAdapterPosition gives null for any other position. The position must
		// therefore fit in the 800 px height.
		list.measure(View.MeasureSpec.makeMeasureSpec(480,View.MeasureSpec.EXACTLY),View.MeasureSpec.makeMeasureSpec(800,View.MeasureSpec.EXACTLY));
		list.layout(0,0,480,800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String title(View row)
	{
		return ((TextView)row.findViewById(R.id.tv_title)).getText().toString();
	}

	@Test
	public void theSongsTabListsTheLibraryAndATapPlaysASong()
	{
		showPage(SONGS_PAGE);
		LibraryFragment songs=activity.songsFragment;

		assertEquals(3,songs.recyclerView.getAdapter().getItemCount());
		// The songs were added as Gamma, Alpha, Beta but are listed as Alpha, Beta, Gamma, so the
		// tab sorts by title.
		assertEquals("Alpha",title(row(songs.recyclerView,0)));
		View beta=row(songs.recyclerView,1);
		assertEquals("Beta",title(beta));

		beta.performClick();
		idle();

		// Tapping a row queues the whole list of 3 songs, starts the tapped one and switches the
		// pager to page 1, the player.
		assertEquals("Beta",MusicService.instance.getCurrentSong().title);
		assertEquals(3,MusicService.instance.getCurrentQueue().songs.size());
		assertEquals(1,activity.viewPager.getCurrentItem());
	}

	@Test
	public void anAlbumOpensToItsSongsAndBackReturns()
	{
		showPage(ALBUMS_PAGE);
		LibraryFragment albums=activity.albumsFragment;
		// Two albums: First, holding Alpha and Beta, and Second, holding Gamma.
		assertEquals(2,albums.adapter.getItemCount());

		// Row 0 is First, as the two songs it shows prove.
		row(albums.recyclerView,0).performClick();

		assertEquals(View.VISIBLE,albums.songsView.getVisibility());
		assertEquals(View.GONE,albums.recyclerView.getVisibility());
		assertEquals("Alpha",title(row(albums.songsView,0)));
		assertEquals("Beta",title(row(albums.songsView,1)));
		assertEquals(2,albums.songsView.getAdapter().getItemCount());

		// Back closes the album's song list and shows the album list again. It does not finish the
		// activity.
		activity.onBackPressed();
		idle();

		assertEquals(View.VISIBLE,albums.recyclerView.getVisibility());
		assertEquals(View.GONE,albums.songsView.getVisibility());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void aPlaylistMadeFromSelectedSongsCanBeReorderedAndPlayed()
	{
		showPage(SONGS_PAGE);
		LibraryFragment songs=activity.songsFragment;
		// Long clicks select without playing: rows 0 and 2 are Alpha and Gamma, so the selection
		// counts 2.
		row(songs.recyclerView,0).performLongClick();
		row(songs.recyclerView,2).performLongClick();
		assertEquals(2,SongSelection.count());
		// what AddToPlaylistDialog's callback does with a new playlist
		Playlist mix=new Playlist("Mix",new ArrayList<Song>());
		FavoritesManager.addSongsToPlaylist(mix,SongSelection.getSongs());
		FavoritesManager.savePlaylist(activity,mix);
		SongSelection.clear();
		activity.refreshPlaylists();

		showPage(PLAYLISTS_PAGE);
		PlaylistsFragment lists=activity.playlistsFragment;
		// Row 0 of the playlists list is the favourites, so row 1 is Mix.
		row(lists.recyclerView,1).performClick();
		assertTrue(lists.showingSongs);
		assertEquals(2,lists.playlistType);
		// The new playlist keeps Alpha before Gamma, the order the songs tab showed them in.
		assertEquals("Alpha",title(row(lists.recyclerView,0)));

		// drag the second song above the first: Cancel keeps the shown order, Save stores the new one
		for(DialogAction action:new DialogAction[]{DialogAction.NEGATIVE,DialogAction.POSITIVE})
		{
			lists.getView().findViewById(R.id.iv_reorderPlaylist).performClick();
			MaterialDialog order=(MaterialDialog)ShadowDialog.getLatestDialog();
			RecyclerView orderList=(RecyclerView)order.getCustomView();
			// This only lays out the dialog's list so that view holders 0 and 1 exist for the
			// drag.
			row(orderList,0);
			// ItemTouchHelper adds itself to the list as its first item decoration. Its callback
			// is read from the mCallback field so that onMove can be called directly to stand in
			// for a finger drag.
			ItemTouchHelper.Callback drag=ReflectionHelpers.getField(orderList.getItemDecorationAt(0),"mCallback");
			drag.onMove(orderList,orderList.findViewHolderForAdapterPosition(1),orderList.findViewHolderForAdapterPosition(0));
			order.getActionButton(action).performClick();
			idle();
			// Cancel leaves Alpha first in the shown playlist. After Save the loop ends, and the
			// lines below check that Gamma now leads.
			if(action==DialogAction.NEGATIVE) assertEquals("Alpha",lists.playlist.songs.get(0).title);
		}

		// The order is stored as well as shown, since the playlist read back from FavoritesManager
		// starts with Gamma.
		assertEquals("Gamma",FavoritesManager.getPlaylist(activity,"Mix").songs.get(0).title);
		assertEquals("Gamma",title(row(lists.recyclerView,0)));
		assertEquals("Alpha",title(row(lists.recyclerView,1)));

		// The play button queues the playlist under its own name, in the saved order, and starts
		// its first song.
		lists.getView().findViewById(R.id.iv_playPlaylist).performClick();
		idle();

		SongQueue queue=MusicService.instance.getCurrentQueue();
		assertEquals("Mix",queue.queueName);
		assertEquals("Gamma",queue.songs.get(0).title);
		assertEquals("Alpha",queue.songs.get(1).title);
		assertEquals("Gamma",MusicService.instance.getCurrentSong().title);
	}

	/**
	 * Folder names come first and the current folder's song titles follow, so one list checks both
	 * parts of the tab.
	 */
	private static ArrayList<String> names(LibraryFragment tab)
	{
		ArrayList<String> names=new ArrayList<>();
		for(IdNamePair item:tab.adapter.items) names.add(item.name);
		for(int i=0;i<tab.songsAdapter.getItemCount();i++) names.add(tab.songsAdapter.songs.get(i).title);
		return names;
	}

	@Test
	public void theFoldersTabIsATreeOrAFlatListAsTheSettingSays() throws Exception
	{
		// Three more songs go into nested folders, Music/Rock, Music/Rock/Live and Music/Jazz. The
		// library is then reloaded so the folders tab sees them.
		host.addSong("Music/Rock","Riff","Ann","Loud",180000);
		host.addSong("Music/Rock/Live","Encore","Ann","Loud",180000);
		host.addSong("Music/Jazz","Blue","Bob","Soft",180000);
		MyApplication.musicLibrary.loadSongMap(false);
		// With the setting at "1" the tab shows a tree. recreate() builds a new activity that
		// reads the setting, so activity must be fetched again.
		app.getSharedPreferences("PP",0).edit().putString(app.getString(R.string.key_folder_structure),"1").commit();
		controller.recreate();
		activity=controller.get();
		showPage(FOLDERS_PAGE);
		LibraryFragment folders=activity.foldersFragment;
		// The top level lists the folders Jazz and Rock, each by name, before the songs Alpha,
		// Beta and Gamma.
		assertEquals(Arrays.asList("Jazz","Rock","Alpha","Beta","Gamma"),names(folders));

		// Row 1 is Rock. It holds the subfolder Live and the song Riff.
		row(folders.recyclerView,1).performClick();
		assertEquals(Arrays.asList("Live","Riff"),names(folders));
		// Live holds only a song, so the folder list is hidden and songsView alone shows Encore.
		row(folders.recyclerView,0).performClick();
		assertEquals(Arrays.asList("Encore"),names(folders));
		assertEquals(View.GONE,folders.recyclerView.getVisibility());
		row(folders.songsView,0).performClick();
		idle();
		assertEquals("Encore",MusicService.instance.getCurrentSong().title);

		// Playing a song moved the pager to the player, so the folders page is shown again before
		// pressing back.
		showPage(FOLDERS_PAGE);
		// Back climbs a single level, from Live to Rock.
		activity.onBackPressed();
		assertEquals(Arrays.asList("Live","Riff"),names(folders));
		// Tapping the title jumps straight to the top level. goBack() then returns false because
		// there is nothing above it.
		folders.titleView.performClick();
		assertEquals(Arrays.asList("Jazz","Rock","Alpha","Beta","Gamma"),names(folders));
		assertFalse(folders.goBack());

		app.getSharedPreferences("PP",0).edit().putString(app.getString(R.string.key_folder_structure),"0").commit();
		controller.recreate();
		activity=controller.get();
		showPage(FOLDERS_PAGE);
		String music=app.getFilesDir()+"/Music";
		// With "0" the tab is flat: every folder is listed by its full path under the app's files
		// directory, sorted, including Music itself.
		assertEquals(Arrays.asList(music,music+"/Jazz",music+"/Rock",music+"/Rock/Live"),names(activity.foldersFragment));
	}

	@Test
	public void removingTheLastFavouriteLeavesTheFavouritesView()
	{
		Song alpha=null;
		// Takes the library's own Song object for Alpha, so the favourites and the service refer
		// to the same song.
		for(Song s:MyApplication.musicLibrary.getAllSongs())
			if(s.title.equals("Alpha")) alpha=s;
		FavoritesManager.getFavorites(activity).addSong(alpha);
		FavoritesManager.saveFavorites(activity);

		showPage(PLAYLISTS_PAGE);
		PlaylistsFragment lists=activity.playlistsFragment;
		// Row 0 opens the favourites, and its row 0 is Alpha, which the tap then plays.
		row(lists.recyclerView,0).performClick();
		assertTrue(lists.isShowing());
		row(lists.recyclerView,0).performClick();
		idle();
		assertEquals("Alpha",MusicService.instance.getCurrentSong().title);

		// back on the tab, the notification's favourite button takes the playing song out
		showPage(PLAYLISTS_PAGE);
		// An ACT_FAV command carrying the playing song as JSON toggles its favourite. Alpha is
		// already a favourite, so it is removed.
		MusicService.instance.onStartCommand(new Intent(app,MusicService.class).setAction("ACT_FAV")
				.putExtra("EXT_SPTH",SongSerializer.SongJson.songToJson(alpha).toString()),0,2);
		idle();

		assertTrue(FavoritesManager.getFavorites(activity).isEmpty());
		// With the favourites now empty, the tab leaves the song view and puts the playlists
		// adapter back on the list.
		assertFalse(lists.showingSongs);
		assertSame(lists.playlistsAdapter,lists.recyclerView.getAdapter());
	}
}
