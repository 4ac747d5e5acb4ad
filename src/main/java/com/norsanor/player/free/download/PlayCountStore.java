/*
 * Reads and writes per-song statistics in the shared database's table "stats", keyed by path.
 * Every write first makes sure a row exists through rowFor and then updates it, so callers need
 * not know whether the song was seen before.
 */
package com.norsanor.player.free.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

/**
 * Song statistics by path: the last playback position, the play count and the time last played.
 * They are kept in the table "stats" of the library database (MyApplication.musicLibrary), so they
 * outlive library reloads; MyApplication.songStats is the app's instance.
 */
public class PlayCountStore {

	private final MusicLibrary library;

	public PlayCountStore(Context context) {
		// MyApplication.musicLibrary must already be set when this runs; both stores then work on
		// the same helper and database.
		library = MyApplication.musicLibrary;
	}

	/**
	 * Makes sure the song has a row, so the update after it has one to change.
	 */
	private SQLiteDatabase rowFor(Song s) {
		SQLiteDatabase db = library.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("COL_PATH", s.path);
		// CONFLICT_IGNORE leaves an existing row and its values untouched; a new row starts with
		// position, count and last played at 0 from the column defaults.
		db.insertWithOnConflict("stats", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		return db;
	}

	public void saveLastPosition(Song s, long position) {
		ContentValues cv = new ContentValues();
		cv.put("COL_POSITION", position);
		rowFor(s).update("stats", cv, "COL_PATH = ?", new String[]{s.path});
	}

	/**
	 * 0 when no position is saved for the song.
	 */
	public long getLastPosition(Song s) {
		Cursor c = library.getReadableDatabase().rawQuery("SELECT COL_POSITION FROM stats WHERE COL_PATH = ?", new String[]{s.path});
		long position = c.moveToFirst() ? c.getLong(0) : 0;
		c.close();
		return position;
	}

	/**
	 * Counts one more play and sets the time last played to now.
	 */
	public void recordPlayed(Song s) {
		// The increment runs in SQL on the stored value, so a first play goes from the default 0
		// to 1 without reading the row.
		rowFor(s).execSQL("UPDATE stats SET COL_PLAY_COUNT = COL_PLAY_COUNT + 1, COL_LAST_PLAYED = ? WHERE COL_PATH = ?",
				new Object[]{System.currentTimeMillis(), s.path});
	}

	/**
	 * Path to play count, for the songs played at least once.
	 */
	public HashMap<String, Integer> getPlayCounts() {
		HashMap<String, Integer> counts = new HashMap<>();
		// Rows that only hold a saved position and were never counted are left out.
		Cursor c = library.getReadableDatabase().rawQuery("SELECT COL_PATH, COL_PLAY_COUNT FROM stats WHERE COL_PLAY_COUNT > 0", null);
		while (c.moveToNext())
			counts.put(c.getString(0), c.getInt(1));
		c.close();
		return counts;
	}
}
