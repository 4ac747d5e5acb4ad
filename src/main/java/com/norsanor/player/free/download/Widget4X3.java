/*
 * Builds the RemoteViews of the 4x3 widget for each id, reusing Widget4X1Adv's song binding and
 * intents and adding the queue list. The list rows come from WidgetService through
 * setRemoteAdapter. Each row's fill-in intent is merged into the single template PendingIntent
 * that sends ACTION_WQJTS to MusicService.
 */
package com.norsanor.player.free.download;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
			Widget4X1Adv.bindSong(con, rvMain, song, useLight, curAppWid);
			rvMain.setRemoteAdapter(R.id.lv_playQueueWidget, new Intent(con, WidgetService.class));
			// A collection can't hold a PendingIntent per row, so the template carries the action
			// and each row adds only its position.
			rvMain.setPendingIntentTemplate(R.id.lv_playQueueWidget,
					Widget4X1Adv.servicePendingIntent(con, new Intent(con, MusicService.class).setAction("ACTION_WQJTS")));
		}
		else {
			// With no song, the 4x1 empty layout is used, so no list adapter or template is set.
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
