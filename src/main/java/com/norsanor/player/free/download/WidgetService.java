/*
 * Supplies the rows of a home-screen widget's queue list through RemoteViewsService. The service
 * and getInstance share one QueueViewFactory held in a static field. The factory snapshots the
 * current queue's songs and playing position from the running MusicService, falling back to the
 * saved queue state. onDataSetChanged reloads that snapshot. reset, or the factory's own
 * onDestroy, clears the shared instance so the next request builds a fresh one.
 */
package com.norsanor.player.free.download;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;

import in.jalnerex.utils.SongSerializer.SongFileStore;

@TargetApi(Build.VERSION_CODES.HONEYCOMB) public class WidgetService extends RemoteViewsService
{
	/**
	 * Assigned only in onCreate; getViewAt reads it, so rows can be built only after the service
	 * has been created.
	 */
	private static SharedPreferences prefs;
	private static QueueViewFactory factory;
	
	public static QueueViewFactory getInstance(Context ctx)
	{
		if(factory==null)
			factory=new QueueViewFactory(ctx);
		return factory;
	}
	
	public static void reset()
	{
		factory=null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		if(factory==null)
			factory=new QueueViewFactory(this);
		prefs = getSharedPreferences("PP", Context.MODE_PRIVATE);
	}	
	
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent)
	{
		if(factory==null)
			factory=new QueueViewFactory(this);
		return factory;
	}
	
	static class QueueViewFactory implements RemoteViewsFactory
	{
		ArrayList<Song> songs;
		Context context;
		int currentPosition;
		Intent fillInIntent=new Intent();
		
		QueueViewFactory(Context ctx)
		{
			context=ctx;
			reloadSongs();
		}
		
		private void reloadSongs()
		{
			// Cleared first, so a queue missing from both sources leaves an empty list and
			// position 0.
			songs=null;
			currentPosition=0;
			
			if(MusicService.instance!=null)
			{
				SongQueue q=MusicService.instance.getCurrentQueue();
				if(q!=null)
				{	
					songs=q.songs;
					currentPosition=q.position;
				}
			}
			// fall back to the saved queue state when the service has no queue
			if(songs==null)
				try
				{
					SongFileStore.QueueState state=MyApplication.getQueueState();
					// Takes the queue at the saved index; a missing state or a bad index throws
					// and is caught, leaving songs null.
					SongQueue q=state.queue.get(state.index);
					songs=q.songs;
					currentPosition=q.position;
				}
				catch(Throwable e)
				{
					e.printStackTrace();
				}
		}
		
		@Override
		public int getCount()
		{
			return songs!=null?songs.size():0;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public RemoteViews getLoadingView()
		{
			return null;
		}

		@Override
		public RemoteViews getViewAt(int position)
		{
			// Picks the light or dark row layout from the "THMR_WT" preference, with light as the
			// default.
			final boolean isLight=prefs.getBoolean("THMR_WT",true);
			RemoteViews v=null;
			// The playing row uses its own layout and shows no index number; other rows show a
			// 1-based index, so position 0 shows "1".
			if(position==currentPosition)
			{
				v=new RemoteViews("com.norsanor.player.free.download",isLight?R.layout.remote_item_queue_song_playing:R.layout.remote_item_queue_song_playing_dark);
			}
			else
			{
				v=new RemoteViews("com.norsanor.player.free.download",isLight?R.layout.remote_item_queue_song:R.layout.remote_item_queue_song_dark);
				v.setTextViewText(R.id.tv_songIndex,""+(position+1));
			}
			try
			{
				Song song=songs.get(position);
				v.setTextViewText(R.id.tv_title,Toaster.getDisplayTitle(song));
				v.setTextViewText(R.id.tv_artist,song.artist);
				v.setTextViewText(R.id.tv_duration,Toaster.formatDuration(song.durationMils,false,0));
				// One intent is reused for every row, with only its "E_WQSI" extra set to this
				// row's position; the widget's click template supplies the rest.
				v.setOnClickFillInIntent(R.id.ll_container,fillInIntent.putExtra("E_WQSI", position));
			}
			catch(Throwable e)
			{
				// A bad position or a missing song yields a null row rather than a partly filled
				// view.
				v=null;
				e.printStackTrace();
			}
			return v;
		}

		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		@Override
		public void onCreate()
		{
		}

		@Override
		public void onDataSetChanged()
		{
			reloadSongs();
		}

		@Override
		public void onDestroy()
		{
			songs=null;context=null;currentPosition=0; fillInIntent=null;
			// Clears the shared static instance so getInstance or onGetViewFactory builds a new
			// factory next time.
			factory=null;
		}
	}
}
