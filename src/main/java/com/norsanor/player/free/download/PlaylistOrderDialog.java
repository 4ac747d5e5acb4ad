/*
 * Shows a playlist's songs in a draggable list and lets the user reorder them on a separate copy
 * of the song list, so Cancel leaves the playlist unchanged. A drag starts on long press or on
 * touching an item's drag handle; each move swaps the two songs in the copy and tells the adapter.
 * Save writes the copied order back into the original playlist, persists it through
 * FavoritesManager, shows a toast and refreshes the playlists fragment of MusicActivity.instance.
 */
package com.norsanor.player.free.download;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Collections;

public class PlaylistOrderDialog extends MaterialDialog.Builder
{
	RecyclerView recyclerView;
	Playlist playlistCopy;
	ItemTouchHelper itemTouchHelper;
	public PlaylistOrderDialog(final Context context, final Playlist playlist)
	{
		super(context);
		recyclerView = new RecyclerView(context);
		// A new ArrayList holding the same Song objects, so reordering it does not touch
		// playlist.songs until Save.
		playlistCopy  = new Playlist(playlist.name, new ArrayList<Song>(playlist.songs));
		customView(recyclerView, false);
		
		title(context.getString(R.string.customize_song_order_playlist_x, playlist.name));
		
		positiveText(R.string.save_order);
		negativeText(R.string.cancel);
		
		onPositive(new MaterialDialog.SingleButtonCallback()
			{

				@Override
				public void onClick(MaterialDialog dialog, DialogAction which)
				{
					try
					{
						// The new order goes into the playlist itself, so the favourites stay the favourites.
						playlist.songs.clear();
						playlist.songs.addAll(playlistCopy.songs);
						// The list is refilled in place, so the same Playlist object, now in the
						// new order, is what gets saved; any failure in these steps is only
						// printed.
						FavoritesManager.savePlaylist(MusicActivity.instance, playlist);
						Toaster.showToast(context.getString(R.string.playlist_order_saved), Toast.LENGTH_SHORT);
						MusicActivity.instance.playlistsFragment.refreshPlaylists();
					}
					catch(Throwable e)
					{
						e.printStackTrace();
					}
				}
			});
		
		recyclerView.setAdapter(new SongAdapter());
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		
		itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback()
			{
				@Override
				public boolean isLongPressDragEnabled()
				{
					return true;
				}
				
				@Override
				public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
				{
					int f = viewHolder.getAdapterPosition();
					int t = target.getAdapterPosition();
					// Swapping f and t in the copy and calling notifyItemMoved with the same
					// positions keeps the list data and the shown order in step during a drag.
					Collections.swap(playlistCopy.songs, f, t);
					PlaylistOrderDialog.this.recyclerView.getAdapter().notifyItemMoved(f, t);
					return true;
				}
				
				@Override
				public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
				{
				}
				
				@Override
				public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
				{
					// Only up and down are allowed, for both the idle and drag states; no swipe
					// directions are set.
					return makeFlag(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.UP | ItemTouchHelper.DOWN) | makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
				}
			});
		itemTouchHelper.attachToRecyclerView(recyclerView);
	}
	
	class SongAdapter extends RecyclerView.Adapter
	{
		LayoutInflater inflater;
		public SongAdapter()
		{
			inflater = LayoutInflater.from(PlaylistOrderDialog.this.getContext());
		}
		
		@Override
		public int getItemCount()
		{
			return playlistCopy.songs.size();
		}

		/**
		 * The holder is created through this typed helper, so onBindViewHolder can cast it back to
		 * SongViewHolder.
		 */
		public SongViewHolder createSongViewHolder(ViewGroup parent, int viewType)
		{
			return new SongViewHolder(inflater.inflate(R.layout.layout_item_song, parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			SongViewHolder h = (SongViewHolder) holder;
			bindSong(h, position);
		}

		public void bindSong(SongViewHolder holder, int position)
		{
			Song song = playlistCopy.songs.get(position);

			holder.titleView.setText(song.title);
			holder.albumView.setText(song.album);
			holder.artistView.setText(song.artist);
			holder.durationView.setText(Toaster.formatDuration(song.durationMils, false, 0));
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return createSongViewHolder(parent, viewType);
		}
	}
	
	class SongViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener
	{
		TextView titleView,albumView,artistView, durationView;
		public SongViewHolder(View view)
		{	
			super(view);
			titleView = view.findViewById(R.id.tv_title);
			albumView = view.findViewById(R.id.tv_album);
			artistView = view.findViewById(R.id.tv_artist);
			ImageView options = view.findViewById(R.id.iv_options);
			durationView = view.findViewById(R.id.tv_duration);
			ImageView dragger = view.findViewById(R.id.iv_dragger);
			// The options icon is hidden with INVISIBLE, so it still takes up its space in the row
			// layout.
			options.setVisibility(View.INVISIBLE);
			dragger.setOnTouchListener(this);
		}
		@Override
		public boolean onTouch(View view, MotionEvent event)
		{
			// Any touch event on the handle starts a drag at once and is consumed, without waiting
			// for a long press.
			itemTouchHelper.startDrag(this);
			return true;
		}
	}
	
}
