/*
 * Builds the RemoteViews of the advanced 4x1 widget for one widget id and pushes them to
 * AppWidgetManager. updateWidget reads the theme and transparency settings from "PP" and looks up
 * the current song. It then either fills the song layout through bindSong and adds the advanced
 * buttons, or falls back to the empty layout; the container tap and the background alpha are set
 * in both cases. bindSong, servicePendingIntent and playerPendingIntent are package-level, so
 * Widget4X3 builds its views the same way. Every button sends an action Intent to MusicService.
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

import in.jalnerex.utils.SongSerializer;

import com.squareup.picasso.MemoryPolicy;

/**
 * The advanced 4x1 widget: Widget4X1 with the notification's advanced controls, 10 s back and
 * forward and the favourite toggle of the current song.
 */
public class Widget4X1Adv extends AppWidgetProvider {

	static void updateWidget(Context con, AppWidgetManager awm, int curAppWid) {
		SharedPreferences sp = con.getSharedPreferences("PP", Context.MODE_PRIVATE);
		// THMR_WT picks the light layouts when it is on or missing.
		boolean useLight = sp.getBoolean("THMR_WT", true);
		Song song = CurrentSongFinder.getCurrentSong(con);
		RemoteViews rvMain;
		if (song != null) {
			rvMain = new RemoteViews(con.getPackageName(), useLight ? R.layout.widget_4x1_adv : R.layout.widget_4x1_adv_dark);
			bindSong(con, rvMain, song, useLight, curAppWid);
			rvMain.setOnClickPendingIntent(R.id.iv_rewind10, servicePendingIntent(con, new Intent(con, MusicService.class).setAction("AR10")));
			rvMain.setOnClickPendingIntent(R.id.iv_foreward10, servicePendingIntent(con, new Intent(con, MusicService.class).setAction("AF10")));
			// The song travels as JSON in the extra; FLAG_UPDATE_CURRENT replaces the extra of the
			// existing PendingIntent, so the button names the song of the latest update.
			rvMain.setOnClickPendingIntent(R.id.iv_favorite, servicePendingIntent(con, new Intent(con, MusicService.class).setAction("ACT_FAV")
					.putExtra("EXT_SPTH", SongSerializer.SongJson.songToJson(song).toString())));
			// The icon shows the favourite state as of this update; it changes only when the
			// widget is built again.
			rvMain.setImageViewResource(R.id.iv_favorite, FavoritesManager.getFavorites(con).containsSong(song)
					? R.drawable.ic_action_favorite_filled_light : R.drawable.ic_action_favorite_border_light);

		}
		else {
			rvMain = new RemoteViews(con.getPackageName(), useLight ? R.layout.empty_widget_41 : R.layout.empty_widget_41_dark);
		}
		// I_WIDTRS is a percentage scaled to an alpha byte: 100 gives 255, 60 gives 153, and 0
		// makes the background clear.
		rvMain.setInt(R.id.v_backgroundHack, "setAlpha", (int) (sp.getInt("I_WIDTRS", 100) / 100d * 255));
		rvMain.setOnClickPendingIntent(R.id.fl_container, playerPendingIntent(con));
		// Replaces the widget's whole view with these RemoteViews.
		awm.updateAppWidget(curAppWid, rvMain);
	}

	/**
	 * The song part that the widgets of this family share: previous, play/pause and next, the
	 * title, the artist, the art and the play/pause icon.
	 */
	static void bindSong(Context con, RemoteViews rvMain, Song song, boolean useLight, int curAppWid) {
		// Request code 0 for all: the actions keep the PendingIntents apart.
		rvMain.setOnClickPendingIntent(R.id.iv_prev, servicePendingIntent(con, new Intent(con, MusicService.class).setAction("ACTION_PREV")));
		rvMain.setOnClickPendingIntent(R.id.iv_next, servicePendingIntent(con, new Intent(con, MusicService.class).setAction("ACTION_NEXT")));
		rvMain.setOnClickPendingIntent(R.id.iv_play, servicePendingIntent(con, new Intent(con, MusicService.class).setAction("ACTION_PLAY_PAUSE")));
		rvMain.setTextViewText(R.id.tv_title, Toaster.getDisplayTitle(song));
		rvMain.setTextViewText(R.id.tv_artist, song.artist);
		// 52 times the dp1 dimension in pixels; with dp1 at 3 px, the art is decoded at 156 x 156.
		int artSize = (int) (con.getResources().getDimension(R.dimen.dp1) * 52f);
		// A blank 1x1 bitmap fills the image until the loader, which updates the widget with id
		// curAppWid itself, delivers the art.
		rvMain.setImageViewBitmap(R.id.iv_thumbnail, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		// NO_CACHE and NO_STORE make the art be decoded again on every update and never kept in
		// the loader's memory cache.
		MyApplication.imageLoader.load(
				Toaster.getAlbumArtSource(song, useLight ? R.drawable.album_art_default_2_light : R.drawable.album_art_default_2_dark))
				.resize(artSize, artSize)
				.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
				.noFade().into(rvMain, R.id.iv_thumbnail, new int[]{curAppWid});
		MusicService service = MusicService.instance;
		// The pause icon shows only when a service instance exists, is prepared and is not paused;
		// before the service runs, the play icon is shown.
		rvMain.setImageViewResource(R.id.iv_play, service != null && MusicService.prepared && !service.paused
				? R.drawable.ic_action_pause_light : R.drawable.ic_action_play_light);
	}

	static PendingIntent servicePendingIntent(Context con, Intent intent) {
		// With FLAG_UPDATE_CURRENT, intents that differ only in their extras share one
		// PendingIntent, which takes the newest extras.
		return Toaster.getServicePendingIntent(con, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/** Opens the player page of MusicActivity, as Widget4X1's tap does. */
	static PendingIntent playerPendingIntent(Context con) {
		// CLEAR_TOP returns to an existing MusicActivity rather than stacking a new one on top of
		// it.
		return PendingIntent.getActivity(con, 0,
				new Intent(con, MusicActivity.class)
						.setAction(Intent.ACTION_MAIN)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
						.putExtra("jump_key", "jump_player")
						.putExtra("smooth", false),
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onUpdate(Context con, AppWidgetManager awm, int[] appWidgetIds) {
		// Each id is built separately because the art load is tied to one widget id.
		for (int curAppWid : appWidgetIds) {
			updateWidget(con, awm, curAppWid);
		}
	}
}
