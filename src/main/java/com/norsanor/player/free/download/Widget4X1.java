/*
 * Draws every instance of the 4x1 home-screen widget. For each widget id, updateWidget builds
 * RemoteViews showing the current song with previous, next and play-pause buttons that send
 * actions to MusicService, or an empty layout when there is no current song. Light or dark layouts
 * follow THMR_WT in the "PP" file. Background transparency and a tap that opens the player are
 * applied in both cases, and the views are then pushed to the AppWidgetManager. Album art is
 * loaded asynchronously by the shared Picasso instance directly into the widget.
 */
package com.norsanor.player.free.download;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

public class Widget4X1 extends AppWidgetProvider {

	/**
	 * The context is not used; the app-wide loader is returned.
	 */
	private static Picasso getImageLoader(Context ctx) {
		return MyApplication.imageLoader;
	}

	static void updateWidget(Context con, AppWidgetManager awm, int curAppWid) {
		SharedPreferences sp = con.getSharedPreferences("PP", Context.MODE_PRIVATE);
		// THMR_WT defaults to true, which selects the light layouts and light default art.
		boolean useLight = sp.getBoolean("THMR_WT", true);
		Song song = CurrentSongFinder.getCurrentSong(con);
		RemoteViews rvMain;
		if (song != null) {
			rvMain = new RemoteViews(con.getPackageName(), useLight ? R.layout.widget_4x1 : R.layout.widget_4x1_dark);
			Intent nextIntent = new Intent(con, MusicService.class).setAction("ACTION_NEXT");
			Intent prevIntent = new Intent(con, MusicService.class).setAction("ACTION_PREV");
			Intent playPauseIntent = new Intent(con, MusicService.class).setAction("ACTION_PLAY_PAUSE");

			// All three use request code 0 but different actions, so they remain separate
			// PendingIntents; FLAG_UPDATE_CURRENT refreshes an existing one in place.
			rvMain.setOnClickPendingIntent(R.id.iv_prev, Toaster.getServicePendingIntent(con, 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			rvMain.setOnClickPendingIntent(R.id.iv_next, Toaster.getServicePendingIntent(con, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			rvMain.setOnClickPendingIntent(R.id.iv_play, Toaster.getServicePendingIntent(con, 0, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT));

			rvMain.setTextViewText(R.id.tv_title, Toaster.getDisplayTitle(song));
			rvMain.setTextViewText(R.id.tv_artist, song.artist);
			// 52 dp in pixels, e.g. with dp1 at 2 px the art is resized to 104 x 104.
			int mdpiArtSize = (int) (con.getResources().getDimension(R.dimen.dp1) * 52f);
			// A 1 x 1 bitmap replaces the previous song's art until the asynchronous load delivers
			// the new one.
			rvMain
					.setImageViewBitmap(R.id.iv_thumbnail, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

			// Picasso updates only this widget id, and skips both reading and writing its memory
			// cache.
			getImageLoader(con).load(
					Toaster.getAlbumArtSource(song, useLight ? R.drawable.album_art_default_2_light : R.drawable.album_art_default_2_dark))
					.resize(mdpiArtSize, mdpiArtSize)
					.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
					.noFade().into(rvMain, R.id.iv_thumbnail, new int[]{curAppWid});


			// The pause icon shows only when the player exists, is prepared and the service is not
			// paused; any exception here leaves the icon as the layout defines it.
			try {
				if (MusicService.mediaPlayer != null && MusicService.prepared && !MusicService.instance.paused) {
					rvMain.setImageViewResource(R.id.iv_play, R.drawable.ic_action_pause_light);
				}
				else {
					rvMain.setImageViewResource(R.id.iv_play, R.drawable.ic_action_play_light);
				}
			}
			catch (Exception e) {}

		}
		else {
			rvMain = new RemoteViews(con.getPackageName(),
					useLight ? R.layout.empty_widget_41 : R.layout.empty_widget_41_dark);
		}

		// The stored percent is scaled to an alpha of 0 to 255, e.g. 100 gives 255 and 50 gives
		// 127 (127.5 truncated).
		rvMain.setInt(R.id.v_backgroundHack, "setAlpha", (int) (sp.getInt("I_WIDTRS", 100) / 100d * 255));

		// Tapping the widget opens MusicActivity with extras asking it to jump to the player;
		// CLEAR_TOP reuses an existing instance by clearing activities above it.
		rvMain.setOnClickPendingIntent(R.id.fl_container,
				PendingIntent.getActivity(con,
						0,
						new Intent(con, MusicActivity.class)
								.setAction(Intent.ACTION_MAIN)
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
								.putExtra("jump_key", "jump_player")
								.putExtra("smooth", false),
						PendingIntent.FLAG_UPDATE_CURRENT));

		// Ask the appWidgetManager to update the widget
		awm.updateAppWidget(curAppWid, rvMain);
	}

	@Override
	public void onEnabled(Context context) {
	}

	@Override
	public void onDisabled(Context context) {
	}

	@Override
	public void onUpdate(Context con, AppWidgetManager awm, int[] appWidgetIds) {
		// Each widget id is rebuilt separately with the same current song and settings.
		for (int curAppWid : appWidgetIds) {
			updateWidget(con, awm, curAppWid);
		}
	}
}
