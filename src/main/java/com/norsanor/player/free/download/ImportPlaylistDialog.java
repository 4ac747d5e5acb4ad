package com.norsanor.player.free.download;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

/**
 * 
 * A dialog to present all external playlists found in the device, and options to
 * add them to regular playlists, to favorites or to delete them.
 * 
 *
 */
public class ImportPlaylistDialog extends MaterialDialog.Builder implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener
{
	Context context;
	/**
	 * Set only when at least one external playlist was found; show() checks it to choose between
	 * building the dialog and showing a toast.
	 */
	boolean hasPlaylists;
	
	public ImportPlaylistDialog(Context context)
	{
		super(context);
		this.context = context;
		
		final ArrayList<PlaylistUtils.PlaylistInfo> playlists = PlaylistUtils.getPlaylists(context.getApplicationContext());
		dismissListener(this);
		cancelListener(this);
		
		// A null or empty result leaves hasPlaylists false, so no list or callback is set up and
		// show() shows the toast instead.
		if (playlists != null && playlists.size() > 0)
		{
			hasPlaylists = true;
			title(R.string.import_playlist_dialog_title);
			// Names are added in the same order as playlists, so a selected position indexes
			// straight back into playlists.
			ArrayList<String> l = new ArrayList<>(playlists.size());
			
			for (PlaylistUtils.PlaylistInfo info: playlists)
				l.add(info.name);
			
			items(l);
			
			itemsCallback(new MaterialDialog.ListCallback()
			{
				@Override
				public void onSelection(MaterialDialog dialog, View view, int position, CharSequence text)
				{
					final PlaylistUtils.PlaylistInfo info = playlists.get(position);
					showPlaylistOptions(ImportPlaylistDialog.this.context, info);
				}
			});
			
			negativeText(R.string.close);
		}
	}

	
	/**
	 * Displays some options for what to do with this playlist. Add it to playlists, add its songs to favorites or
	 * delete it.
	 */
	private void showPlaylistOptions(Context context, final PlaylistUtils.PlaylistInfo playlistInfo)
	{
		// The song list is read once here and captured by the callback; the clicked action adds
		// this list, not a fresh read.
		final ArrayList songs = PlaylistUtils.getPlaylistSongs(context.getApplicationContext(), playlistInfo);
		int songCount = songs.size();
		String messageText = context.getResources().getQuantityString(R.plurals.x_songs_in_this_external_playlist, songCount, songCount);
		
		MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
			.title(playlistInfo.name)
			.content(messageText);
		
		// The add labels are attached only when the playlist has songs, so an empty playlist
		// offers nothing to add.
		if (songCount > 0)
		{
			builder.positiveText(R.string.add_its_songs_to_playlist)
				   .negativeText(R.string.add_its_songs_to_favorites);
		}
		
		builder.neutralText(R.string.delete_this_external_playlist);
		
		// Names with this prefix get a different delete label; the action below is the same
		// deletion by name either way.
		if (playlistInfo.name.startsWith("Musicolet_"))
			builder.neutralText(R.string.delete_this_backup);
		
		builder.onAny(new MaterialDialog.SingleButtonCallback()
		{
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which)
			{
				// NEUTRAL deletes, POSITIVE adds to a chosen playlist, NEGATIVE adds to favorites;
				// any other action does nothing.
				if (which == DialogAction.NEUTRAL)
					PlaylistUtils.deletePlaylist(dialog.getContext().getApplicationContext(), playlistInfo.name);
				else if (which == DialogAction.POSITIVE)
				{
					new AddToPlaylistDialog(dialog.getContext(), MusicActivity.instance, PlaylistUtils.removePlaylistPrefix(playlistInfo.name), new AddToPlaylistDialog.Callback()
					{
						@Override
						public void onPlaylistSelected(Playlist p) {
							FavoritesManager.addSongsToPlaylist(p, songs);
							FavoritesManager.savePlaylist(MusicActivity.instance, p);
							MusicActivity.instance.refreshPlaylists();
						}
					}).dialog.show();
				}
				else if (which == DialogAction.NEGATIVE)
				{
					Playlist fp = FavoritesManager.getFavorites(MusicActivity.instance);
					FavoritesManager.addSongsToPlaylist(fp, songs);
					FavoritesManager.saveFavorites(MusicActivity.instance);
					MusicActivity.instance.refreshPlaylists();
					// The favorites page is reloaded only when it exists and is currently showing.
					if (MusicActivity.instance.playlistsFragment != null && MusicActivity.instance.playlistsFragment.isShowing())
						MusicActivity.instance.playlistsFragment.refreshPlaylists();
				}
			}
		});
		
		builder.show();
	}

	/**
	 * Shows the dialog if external playlists were found; otherwise shows a toast and returns null.
	 */
	@Override
	public MaterialDialog show()
	{
		// Without playlists no dialog is built, so callers must handle a null return.
		if (hasPlaylists)
			return super.show();
		
		Toaster.showToast(R.string.no_external_playlist_nor_backup_found, Toast.LENGTH_LONG);
		
		return null;
	}
	
	
	/**
	 * Drops the reference to the context once the dialog is cancelled.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		context = null;
	}
	
	
	/**
	 * Drops the reference to the context once the dialog is dismissed.
	 */
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		context = null;
	}
}
