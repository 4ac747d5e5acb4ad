/*
 * Drives MusicActivity over three songs and a saved playlist Mix of Gamma then Alpha. The setUp
 * and tearDown order matches LibraryTabsTest. pick() taps a toolbar button of the playlists tab,
 * taps an item in the list dialog that opens and returns whichever dialog is shown next.
 * deviceMixTitles() reads the exported Mix back from MediaStore in play order, or gives null when
 * no such device playlist exists. The two tests cover sorting the songs tab and a full export,
 * import and delete round trip.
 */
package com.norsanor.player.free.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The tools of the library tabs in MusicActivity as launched: sorting the songs tab, and backing
 * playlists up as device (MediaStore) playlists and bringing them back. Pages: 0 queue, 1 player,
 * then the tabs in the default "IA_TABO" order.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryToolsTest
{
	private static final int SONGS_PAGE=2, PLAYLISTS_PAGE=7;

	private AppHost host;
	private ActivityController<MusicActivity> controller;
	private MusicActivity activity;
	/**
	 * The Song objects returned by addSong are kept so the adapter contents and the saved lists
	 * can be compared with them directly.
	 */
	private Song alpha, beta, gamma;

	@Before
	public void setUp() throws Exception
	{
		host=new AppHost();
		alpha=host.addSong("Alpha","Ann","First",180000);
		beta=host.addSong("Beta","Bob","First",180000);
		gamma=host.addSong("Gamma","Ann","Second",180000);
		MyApplication.musicLibrary.loadSongMap(false);
		// Mix is saved before the service and the activity start, so the playlists tab has it from
		// the first load.
		FavoritesManager.savePlaylist(host.app,new Playlist("Mix",new ArrayList<>(Arrays.asList(gamma,alpha))));
		MyApplication.setQueueState(null);
		host.startService();
		controller=host.launch();
		activity=controller.get();
		host.finishBackgroundWork();
	}

	@After
	public void tearDown() throws Exception
	{
		host.finishBackgroundWork();
		controller.pause().stop().destroy();
		host.stopService();
	}

	private void showPage(int page)
	{
		activity.viewPager.setCurrentItem(page,false);
		host.idle();
	}

	/** The row at the position, the list scrolled to it and laid out at a phone size first. */
	private static View row(RecyclerView list,int position)
	{
		// Scrolls first because an item such as the sort dialog's position 20 lies below 800 px
		// and would have no view holder otherwise.
		list.scrollToPosition(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(480,View.MeasureSpec.EXACTLY),View.MeasureSpec.makeMeasureSpec(800,View.MeasureSpec.EXACTLY));
		list.layout(0,0,480,800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Taps the list item of the dialog the button opened and returns the dialog that follows. */
	private MaterialDialog pick(int button,int item)
	{
		activity.playlistsFragment.getView().findViewById(button).performClick();
		host.idle();
		row(((MaterialDialog)ShadowDialog.getLatestDialog()).getRecyclerView(),item).performClick();
		host.idle();
		return (MaterialDialog)ShadowDialog.getLatestDialog();
	}

	private List<String> deviceMixTitles()
	{
		Cursor lists=activity.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,new String[]{"_id"},
				MediaStore.Audio.Playlists.NAME+" = ?",new String[]{PlaylistUtils.addPlaylistPrefix("Mix")},null);
		if(!lists.moveToNext()) return null;
		Cursor members=activity.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external",lists.getLong(0)),
				new String[]{MediaStore.Audio.Playlists.Members.TITLE},null,null,MediaStore.Audio.Playlists.Members.PLAY_ORDER);
		List<String> titles=new ArrayList<>();
		while(members.moveToNext()) titles.add(members.getString(0));
		return titles;
	}

	@Test
	public void theSongsTabSortsByTheChosenOrderAndKeepsIt()
	{
		// Play counts become Gamma 2, Beta 1 and Alpha 0, so "most played first" must give Gamma,
		// Beta, Alpha.
		MyApplication.songStats.recordPlayed(gamma);
		MyApplication.songStats.recordPlayed(gamma);
		MyApplication.songStats.recordPlayed(beta);
		showPage(SONGS_PAGE);
		RecyclerView songs=activity.songsFragment.recyclerView;
		activity.songsFragment.getView().findViewById(R.id.iv_sortSongs).performClick();
		host.idle();
		MaterialDialog orders=(MaterialDialog)ShadowDialog.getLatestDialog();
		// Position 20 of the sort dialog is the "most played first" order, as the title check on
		// the next line confirms.
		View mostPlayed=row(orders.getRecyclerView(),20);
		assertEquals(activity.getString(R.string.most_played_first),((TextView)mostPlayed.findViewById(R.id.md_title)).getText().toString());
		mostPlayed.performClick();
		host.idle();

		// The chosen position is stored under "I_SRT_0" in "PP", which is how the order is kept.
		assertEquals(20,activity.getSharedPreferences("PP",0).getInt("I_SRT_0",0));
		assertEquals(Arrays.asList(gamma,beta,alpha),activity.songsFragment.songsAdapter.songs);
		assertEquals("Gamma",((TextView)row(songs,0).findViewById(R.id.tv_title)).getText().toString());
	}

	@Test
	public void aPlaylistBackedUpToTheDeviceCanBeAddedToFavouritesAndDeleted()
	{
		showPage(PLAYLISTS_PAGE);
		// items: favourites, then Mix
		pick(R.id.iv_exportPlaylists,1);
		assertEquals(Arrays.asList("Gamma","Alpha"),deviceMixTitles());
		assertEquals(activity.getString(R.string.playlist_exported_Success),ShadowToast.getTextOfLatestToast());

		// Import item 0 is the exported device playlist. Its options dialog shows the prefixed
		// name and the count 2 formatted through the plural resource.
		MaterialDialog options=pick(R.id.iv_importPlaylists,0);
		assertEquals(PlaylistUtils.addPlaylistPrefix("Mix"),options.getTitleView().getText().toString());
		assertEquals(activity.getResources().getQuantityString(R.plurals.x_songs_in_this_external_playlist,2,2),options.getContentView().getText().toString());
		// The negative button adds the device playlist's songs to the favourites in their play
		// order.
		options.getActionButton(DialogAction.NEGATIVE).performClick();
		assertEquals(Arrays.asList(gamma,alpha),FavoritesManager.getFavorites(activity).songs);

		// another device playlist, whose name differs only in case, stays
		ContentValues other=new ContentValues();
		other.put(MediaStore.Audio.Playlists.NAME,"musicolet_mix");
		// A second device playlist is added so the delete can be shown to remove only the listed
		// one.
		activity.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,other);
		// The neutral button deletes the device playlist that was picked.
		pick(R.id.iv_importPlaylists,0).getActionButton(DialogAction.NEUTRAL).performClick();
		assertNull(deviceMixTitles());
		assertEquals(activity.getString(R.string.external_playlist_deleted),ShadowToast.getTextOfLatestToast());
		// Only the second device playlist is left as item 0, and it is deleted in turn.
		MaterialDialog left=pick(R.id.iv_importPlaylists,0);
		assertEquals("musicolet_mix",left.getTitleView().getText().toString());
		left.getActionButton(DialogAction.NEUTRAL).performClick();
		// nothing left to import
		Dialog last=ShadowDialog.getLatestDialog();
		// With nothing to import, the button only shows a toast, so the latest dialog stays the
		// same object.
		activity.playlistsFragment.getView().findViewById(R.id.iv_importPlaylists).performClick();
		assertSame(last,ShadowDialog.getLatestDialog());
		assertEquals(activity.getString(R.string.no_external_playlist_nor_backup_found),ShadowToast.getTextOfLatestToast());
	}
}
