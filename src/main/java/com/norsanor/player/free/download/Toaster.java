/*
 * Holds static UI and playback helpers shared across the app, with no instance state. The fade
 * methods share fadeHandler and pendingFade. Each fadeIn or fadeOut first cancels any fade still
 * queued, then posts a runnable to the main looper that steps the player's volume level until it
 * reaches 100 or 0. A fade-out pauses the player and runs its callback only at the end. The
 * settings fields are written by Utils.notifyPrefsChanged and read here and elsewhere, so they
 * match the stored preferences only after that call has run.
 */
package com.norsanor.player.free.download;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.Stack;

import in.jalnerex.theme.ThemeColors;

/**
 * Static helpers of the app: toasts, time and title text, cover URIs, the fades that start and
 * pause playback, and a few settings kept in memory.
 */
public class Toaster {
	/** "PP" B_PF_FILNMIOTTL: titles are shown as file names. */
	public static boolean showFileNames = false;
	/** "PP" k_b_fldjpg: a folder image is used when a song has no embedded art. */
	public static boolean artSourceOption = false;
	/** "PP" k_b_lgfscr. */
	public static boolean displayOption = true;
	/** Raised by MusicService whenever a new song is loaded. */
	public static boolean currentSongChanged, currentSongUpdated;
	/** "PP" k_b_fdi and k_b_fdo, loaded by Utils.notifyPrefsChanged; both default to on. */
	static boolean fadeInEnabled = true, fadeOutEnabled = true;

	/** A fade moves the volume level (0..100) by FADE_STEP every FADE_STEP_MS, so a full fade takes 400 ms. */
	static final int FADE_STEP = 5, FADE_STEP_MS = 20;
	/**
	 * Created on the first fade and bound to the main looper, so every fade step runs on the main
	 * thread, whichever thread started the fade.
	 */
	private static Handler fadeHandler;
	/**
	 * The fade runnable currently posted, or null when none is queued; at most one fade is
	 * pending, because both fade methods cancel it first.
	 */
	private static Runnable pendingFade;

	public static void showToast(int resId, int duration) {
		Toast.makeText(MyApplication.getAppContext(), resId, duration).show();
	}

	public static void showToast(String text, int duration) {
		Toast.makeText(MyApplication.getAppContext(), text, duration).show();
	}

	/**
	 * m:ss, e.g. 65000 gives "1:05". With remaining set, the time left until totalMs is shown
	 * with a leading minus, e.g. 65000 of 200000 gives "-2:15".
	 */
	public static String formatDuration(int ms, boolean remaining, int totalMs) {
		// The remainder is formatted without the flag; if ms passes totalMs, the negative
		// difference is clamped to 0 below, giving "-0:00".
		if (remaining) return "-" + formatDuration(totalMs - ms, false, 0);
		// Integer division drops the milliseconds: 65999 still gives 65 seconds, shown as 1:05.
		int seconds = Math.max(ms, 0) / 1000;
		// Seconds under ten get a leading zero; minutes are neither padded nor wrapped into hours,
		// so 3725000 ms gives "62:05".
		return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
	}

	/** The tag title, or the file name when showFileNames is set. */
	public static String getDisplayTitle(Song song) {
		// getName keeps the extension, e.g. "/x/Song.mp3" gives "Song.mp3".
		return showFileNames ? new File(song.path).getName() : song.title;
	}

	/** A cover URI read by CoverRequestHandler: art of the file at the song's path, else the drawable fallbackRes. */
	public static Uri getAlbumArtSource(Song song, int fallbackRes) {
		// Both values go in as query parameters, so Uri.Builder encodes the path and it may hold
		// any characters.
		return new Uri.Builder().scheme(AppUtils.COVER_SCHEME_BY_PATH).authority("cover")
				.appendQueryParameter("p", song.path)
				.appendQueryParameter("fa", String.valueOf(fallbackRes)).build();
	}

	/** A cover URI read by CoverRequestHandler: art of a song of the album named by the item, else the theme's default art. */
	public static Uri getThumbnailUri(IdNamePair item) {
		return new Uri.Builder().scheme(AppUtils.COVER_SCHEME_BY_ID).authority("cover")
				.appendQueryParameter("a", item.name)
				.appendQueryParameter("fa", String.valueOf(ThemeColors.backgroundDrawableRes)).build();
	}

	public static int getVolumeIcon(int volume, int maxVolume) {
		// Zero or below is muted; below half of maxVolume gives the low icon, half and above the
		// high one: with maxVolume 15, 7 gives down since 14 < 15, and 8 gives up.
		if (volume <= 0) return R.drawable.ic_volume_off;
		return volume * 2 < maxVolume ? R.drawable.ic_volume_down : R.drawable.ic_volume_up;
	}

	/** A PendingIntent that starts MusicService, as a foreground service from API 26. */
	public static PendingIntent getServicePendingIntent(Context context, int requestCode, Intent intent, int flags) {
		// getForegroundService exists only from API 26, so older releases get a plain service
		// PendingIntent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			return PendingIntent.getForegroundService(context, requestCode, intent, flags);
		return PendingIntent.getService(context, requestCode, intent, flags);
	}

	/** True when black text contrasts more with the colour than white text does. */
	public static boolean isLightColor(int color) {
		double l = ColorUtils.calculateLuminance(color);
		// Compares the contrast ratio of black text, (L + 0.05) / 0.05, with that of white, 1.05 /
		// (L + 0.05); for a grey with L of 0.2 these are 5 and 4.2, so black wins and the colour
		// counts as light.
		return (l + 0.05) / 0.05 > 1.05 / (l + 0.05);
	}

	/** The first of "<play queue> A", "B" ... "Z", "AA", "AB" ... that no queue is named. */
	public static String nextQueueName(Context context, Stack<SongQueue> queues) {
		String prefix = context.getString(R.string.play_queue) + " ";
		// The loop has no bound, but the names never repeat, so a free one comes within
		// queues.size() + 1 tries.
		for (int i = 0; ; i++) {
			String letters = "";
			// Builds a bijective base-26 name from i: 0 gives A, 25 gives Z, 26 gives AA (26 % 26
			// takes A, then 26 / 26 - 1 = 0 takes A), 27 gives AB; the loop ends once n goes
			// negative.
			for (int n = i; n >= 0; n = n / 26 - 1) letters = (char) ('A' + n % 26) + letters;
			if (!Utils.hasQueueNamed(prefix + letters, queues)) return prefix + letters;
		}
	}

	/**
	 * Starts the player, then runs onStarted. With fade-in on, a player that is not playing starts
	 * silent and its volume rises to 100; otherwise it plays at 100 at once. A fade-out still
	 * running is dropped, so its pause and callback never happen.
	 */
	public static void fadeIn(VolumeMediaPlayer player, Runnable onStarted) {
		cancelFade();
		if (fadeInEnabled) {
			// A player already playing keeps its current level, and the fade rises from there,
			// since each step reads getVolume().
			if (!player.isPlaying()) player.setVolumeLevel(0);
			player.start();
			startFade(player, true, null);
		} else {
			player.setVolumeLevel(100);
			player.start();
		}
		// onStarted runs at once, before the fade-in finishes, unlike fadeOut's callback, which
		// waits for the end of the fade.
		if (onStarted != null) onStarted.run();
	}

	/**
	 * Pauses the player, then runs onPaused. With fade-out on, the volume first falls to 0 and
	 * the pause follows; otherwise it pauses at once. The volume is left at 0 either way, so the
	 * next fade-in starts from silence.
	 */
	public static void fadeOut(VolumeMediaPlayer player, Runnable onPaused) {
		// Cancelling first means an interrupted fade-in leaves the volume where it was, and the
		// fade-out steps down from that level.
		cancelFade();
		if (fadeOutEnabled) startFade(player, false, onPaused);
		else {
			player.setVolumeLevel(0);
			player.pause();
			if (onPaused != null) onPaused.run();
		}
	}

	private static void cancelFade() {
		// Only a step still queued is removed; with no handler yet, no fade can have been posted.
		if (fadeHandler != null && pendingFade != null) fadeHandler.removeCallbacks(pendingFade);
		pendingFade = null;
	}

	private static void startFade(final VolumeMediaPlayer player, final boolean up, final Runnable onPaused) {
		if (fadeHandler == null) fadeHandler = new Handler(Looper.getMainLooper());
		pendingFade = new Runnable() {
			@Override
			public void run() {
				// Each step reads the player's current level, so from 100 a fade-out sets 95, 90
				// ... 5 and then finishes at 0.
				int level = player.getVolume() + (up ? FADE_STEP : -FADE_STEP);
				if (up ? level < 100 : level > 0) {
					player.setVolumeLevel(level);
					fadeHandler.postDelayed(this, FADE_STEP_MS);
					return;
				}
				// Cleared before the callback runs, so a fade that onPaused starts is not wiped
				// afterwards by this runnable.
				pendingFade = null;
				// The last step snaps to the exact end level, so a start level that is not a
				// multiple of FADE_STEP still ends at 100 or 0.
				player.setVolumeLevel(up ? 100 : 0);
				if (!up) {
					// The player may have been released while fading.
					try {
						player.pause();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
					if (onPaused != null) onPaused.run();
				}
			}
		};
		// The first step comes after one interval, not at once.
		fadeHandler.postDelayed(pendingFade, FADE_STEP_MS);
	}

	/** Whether the playback position of this song is remembered: the "PP" setting k_b_rlpis (on by default). */
	public static boolean canRememberPosition(SharedPreferences prefs, Song song) {
		// A null song is never remembered, whatever the setting.
		return song != null && prefs.getBoolean("k_b_rlpis", true);
	}

	public static void reloadLibrary(Context context, Activity activity, boolean showProgressDialog, boolean forceReload) {
		new LibraryUpdateTask(context, activity, showProgressDialog, forceReload).execute();
	}

	/**
	 * Draws the activity's window into a bitmap. visibleOut receives the visible display frame and
	 * fitSystemRootOut the content root's place in the window. Returns null on failure.
	 */
	public static Bitmap takeScreenshot(Activity activity, Rect visibleOut, Rect fitSystemRootOut) {
		try {
			View decor = activity.getWindow().getDecorView();
			decor.getWindowVisibleDisplayFrame(visibleOut);
			View root = activity.findViewById(android.R.id.content);
			int[] location = new int[2];
			root.getLocationInWindow(location);
			// The location in the window plus the view's size gives the content root's rectangle,
			// in the same coordinates as the bitmap.
			fitSystemRootOut.set(location[0], location[1], location[0] + root.getWidth(), location[1] + root.getHeight());
			// A decor of zero width or height makes createBitmap throw, and a large one may run
			// out of memory; both end in the catch below and give null.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			return bitmap;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void tintDrawable(int color, Drawable drawable) {
		// SRC_IN keeps the drawable's alpha and replaces its colours with color, so an icon keeps
		// its shape and is filled with one colour.
		drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/** Smooth scroll to the row; LyricsView's CenterLayoutManager brings it to the centre. */
	public static void scrollToPosition(RecyclerView list, int position) {
		list.smoothScrollToPosition(position);
	}
}
