/*
 * Queue-name lookup, loading of the in-memory settings, and file-name trimming, used by Toaster
 * and others.
 */
package com.norsanor.player.free.download;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Stack;

public class Utils {

	public static boolean hasQueueNamed(String name, Stack<SongQueue> queues) {
		for (SongQueue queue : queues) {
			// Compares with name.equals, so the match is case-sensitive and a queue whose name is
			// null never matches.
			if (name.equals(queue.queueName)) return true;
		}
		return false;
	}

	/**
	 * Loads the "PP" settings the helpers keep in memory: file names as titles, the art source,
	 * the display option and the two fades. Run at start and after any of them is written.
	 */
	public static void notifyPrefsChanged(Context context) {
		// Each key's default matches the field's initial value in Toaster, so a missing key leaves
		// the behaviour as it was before the first load.
		SharedPreferences prefs = context.getSharedPreferences("PP", Context.MODE_PRIVATE);
		Toaster.showFileNames = prefs.getBoolean("B_PF_FILNMIOTTL", false);
		Toaster.artSourceOption = prefs.getBoolean("k_b_fldjpg", false);
		Toaster.displayOption = prefs.getBoolean("k_b_lgfscr", true);
		Toaster.fadeInEnabled = prefs.getBoolean("k_b_fdi", true);
		Toaster.fadeOutEnabled = prefs.getBoolean("k_b_fdo", true);
	}

	/** "track.mp3" gives "track"; a name without a dot, or with one only in front, is kept. */
	public static String removeExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		// Only the last dot counts, so "a.b.mp3" gives "a.b".
		return dot > 0 ? fileName.substring(0, dot) : fileName;
	}
}
