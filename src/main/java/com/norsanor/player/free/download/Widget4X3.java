package com.norsanor.player.free.download;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

/**
 * The 4x3 widget: the current song with previous, play/pause and next above the current queue.
 * WidgetService supplies the queue rows; a tap on a row plays it (ACTION_WQJTS, its position in
 * the fill-in extra E_WQSI).
 */
public class Widget4X3 extends AppWidgetProvider {

	static void updateWidget(Context con, AppWidgetManager awm, int curAppWid) {
		SharedPreferences sp = con.getSharedPreferences("PP", Context.MODE_PRIVATE);
		boolean useLight = sp.getBoolean("THMR_WT", true);
		Song song = CurrentSongFinder.getCurrentSong(con);
		RemoteViews rvMain;
		if (song != null) {
			rvMain = new RemoteViews(con.getPackageName(), useLight ? R.layout.widget_4x3 : R.layout.widget_4x3_dark);
			rvMain.setOnClickPendingIntent(R.id.iv_prev, Widget4X1Adv.servicePendingIntent(con, new Intent(con, MusicService.class).setAction("ACTION_PREV")));
			rvMain.setOnClickPendingIntent(R.id.iv_next, Widget4X1Adv.servicePendingIntent(con, new Intent(con, MusicService.class).setAction("ACTION_NEXT")));
			rvMain.setOnClickPendingIntent(R.id.iv_play, Widget4X1Adv.servicePendingIntent(con, new Intent(con, MusicService.class).setAction("ACTION_PLAY_PAUSE")));
			rvMain.setTextViewText(R.id.tv_title, Toaster.getDisplayTitle(song));
			rvMain.setTextViewText(R.id.tv_artist, song.artist);
			int artSize = (int) (con.getResources().getDimension(R.dimen.dp1) * 52f);
			rvMain.setImageViewBitmap(R.id.iv_thumbnail, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
			MyApplication.imageLoader.load(
					Toaster.getAlbumArtSource(song, useLight ? R.drawable.album_art_default_2_light : R.drawable.album_art_default_2_dark))
					.resize(artSize, artSize)
					.memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE, com.squareup.picasso.MemoryPolicy.NO_STORE)
					.noFade().into(rvMain, R.id.iv_thumbnail, new int[]{curAppWid});
			MusicService service = MusicService.instance;
			rvMain.setImageViewResource(R.id.iv_play, service != null && MusicService.prepared && !service.paused
					? R.drawable.ic_action_pause_light : R.drawable.ic_action_play_light);

			rvMain.setRemoteAdapter(R.id.lv_playQueueWidget, new Intent(con, WidgetService.class));
			rvMain.setPendingIntentTemplate(R.id.lv_playQueueWidget,
					Widget4X1Adv.servicePendingIntent(con, new Intent(con, MusicService.class).setAction("ACTION_WQJTS")));
		}
		else {
			rvMain = new RemoteViews(con.getPackageName(), useLight ? R.layout.empty_widget_41 : R.layout.empty_widget_41_dark);
		}
		rvMain.setInt(R.id.v_backgroundHack, "setAlpha", (int) (sp.getInt("I_WIDTRS", 100) / 100d * 255));
		rvMain.setOnClickPendingIntent(R.id.fl_container, Widget4X1Adv.playerPendingIntent(con));
		awm.updateAppWidget(curAppWid, rvMain);
	}

	@Override
	public void onUpdate(Context con, AppWidgetManager awm, int[] appWidgetIds) {
		for (int curAppWid : appWidgetIds) {
			updateWidget(con, awm, curAppWid);
		}
	}
}
