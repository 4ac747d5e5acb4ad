package com.norsanor.player.free.download;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.b_2;

import java.util.Collections;

public class PlaylistOrderDialog extends com.afollestad.materialdialogs.f.a
{
	RecyclerView recyclerView;
	Playlist playlistCopy;
	android.support.v7.widget.a.a itemTouchHelper;
	public PlaylistOrderDialog(final Context context, Playlist playlist)
	{
		super(context);
		recyclerView = new RecyclerView(context);
		playlistCopy  = new Playlist(playlist.name, playlist.songs);
		a(recyclerView, false);
		
		a(context.getString(R.string.customize_song_order_playlist_x, playlist.name));
		
		c(R.string.save_order);
		e(R.string.cancel);
		
		a(new com.afollestad.materialdialogs.f.j()
			{

				@Override
				public void a(com.afollestad.materialdialogs.f dialog, b_2 which)
				{
					// Any failure is printed and swallowed. If saving throws, the toast and the
					// refresh are skipped.
					try
					{
						FavoritesManager.savePlaylist(MusicActivity.instance, playlistCopy);
						Toaster.showToast(context.getString(R.string.playlist_order_saved), 0);
						MusicActivity.instance.playlistsView.refresh();
					}
					catch(Throwable e)
					{
						e.printStackTrace();
					}
				}
			});
		
		recyclerView.setAdapter(new SongAdapter());
		recyclerView.setLayoutManager(new LinearLayoutManager(a()));
		
		itemTouchHelper = new android.support.v7.widget.a.a(new android.support.v7.widget.a.a.a_2()
			{
				@Override
				public boolean a()
				{
					return true;
				}
				
				@Override
				public boolean b(RecyclerView recyclerView, RecyclerView.w viewHolder, RecyclerView.w target)
				{
					int f = viewHolder.g();
					int t = target.g();
					// The list is swapped on every move so playlistCopy.songs matches the order
					// shown; that list is what gets saved.
					Collections.swap(playlistCopy.songs, f, t);
					PlaylistOrderDialog.this.recyclerView.getAdapter().a(f, t);
					return true;
				}
				
				@Override
				public void a(RecyclerView.w viewHolder, int direction)
				{
				}
				
				@Override
				public int a(RecyclerView recyclerView, RecyclerView.w viewHolder)
				{
					return b(0, 3) | b(2, 3);
				}
			});
		itemTouchHelper.a(recyclerView);
	}
	
	class SongAdapter extends RecyclerView.a
	{
		LayoutInflater inflater;
		public SongAdapter()
		{
			inflater = LayoutInflater.from(PlaylistOrderDialog.this.a());
		}
		
		@Override
		public int a()
		{
			return playlistCopy.songs.size();
		}

		public SongViewHolder createViewHolder(ViewGroup parent, int viewType)
		{
			return new SongViewHolder(inflater.inflate(R.layout.layout_item_song, parent, false));
		}

		@Override
		public void a(RecyclerView.w holder, int position)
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
		public RecyclerView.w b(ViewGroup parent, int viewType)
		{
			return createViewHolder(parent, viewType);
		}
	}
	
	class SongViewHolder extends RecyclerView.w implements View.OnTouchListener
	{
		TextView titleView,albumView,artistView, durationView;
		public SongViewHolder(View view)
		{	
			super(view);
			titleView = (TextView) view.findViewById(R.id.tv_title);
			albumView = (TextView) view.findViewById(R.id.tv_album);
			artistView = (TextView) view.findViewById(R.id.tv_artist);
			ImageView options = (ImageView) view.findViewById(R.id.iv_options);
			durationView = (TextView) view.findViewById(R.id.tv_duration);
			ImageView dragger = (ImageView) view.findViewById(R.id.iv_dragger);
			// INVISIBLE rather than GONE, so the options icon keeps its space and the row layout
			// does not shift.
			options.setVisibility(View.INVISIBLE);
			dragger.setOnTouchListener(this);
		}
		@Override
		public boolean onTouch(View view, MotionEvent event)
		{
			// Returning true consumes every touch on the handle, so it does not also reach the
			// row.
			itemTouchHelper.b(this);
			return true;
		}
	}
	
}
