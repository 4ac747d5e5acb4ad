/*
 * Creates the app-wide singletons once in onCreate and exposes them as static fields, so code
 * running after Application.onCreate reaches them without a context. Activities report start and
 * stop to a shared counter that tells whether the app is visible. The playback queue state is
 * cached here after a first lazy read from a file.
 */
package com.norsanor.player.free.download;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.squareup.picasso.Picasso;

import java.io.File;

import in.jalnerex.theme.ThemeColors;
import in.jalnerex.utils.LocaleUtils;
import in.jalnerex.utils.SongSerializer;

/**
 * Sets up what the whole app shares: the image loader, the song library with its statistics, the
 * favourites, the theme and the system locale as found at start.
 */
public class MyApplication extends Application {

	private static MyApplication instance;
	/**
	 * Holds started minus stopped activities, and stays right only if every activity calls
	 * activityStarted and activityStopped in pairs.
	 */
	private static int startedActivities;
	private static SongSerializer.SongFileStore.QueueState queueState;

	/** Picasso, with CoverRequestHandler for the cover URIs. */
	public static Picasso imageLoader;
	public static MusicLibrary musicLibrary;
	public static PlayCountStore songStats;
	/** The system locale at start, in LocaleUtils.localeToJson form. */
	public static String systemLocaleJson;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, because getAppContext and getQueueState read instance, and getQueueState
		// throws if it runs before this.
		instance = this;
		systemLocaleJson = LocaleUtils.localeToJson(Resources.getSystem().getConfiguration().locale);
		ThemeColors.loadTheme(this);
		imageLoader = new Picasso.Builder(this).addRequestHandler(new CoverRequestHandler(this)).build();
		// musicLibrary must exist before PlayCountStore is built, since that constructor takes
		// MyApplication.musicLibrary.
		musicLibrary = new MusicLibrary(this);
		songStats = new PlayCountStore(this);
		FavoritesManager.load(this);
	}

	public static Context getAppContext() {
		return instance;
	}

	public static void activityStarted() {
		startedActivities++;
	}

	public static void activityStopped() {
		startedActivities--;
	}

	/**
	 * True while any activity of the app is started.
	 */
	public static boolean isAppVisible() {
		return startedActivities > 0;
	}

	/**
	 * The queue state last given to setQueueState, or else the one MusicService saved in 0.qstk;
	 * null if there is none.
	 */
	public static synchronized SongSerializer.SongFileStore.QueueState getQueueState() {
		// The file is read once while it yields a state; if it yields null, every later call reads
		// it again.
		if (queueState == null)
			queueState = SongSerializer.SongFileStore.readQueueState(new File(instance.getFilesDir(), "0.qstk"));
		return queueState;
	}

	public static synchronized void setQueueState(SongSerializer.SongFileStore.QueueState state) {
		queueState = state;
	}
}
