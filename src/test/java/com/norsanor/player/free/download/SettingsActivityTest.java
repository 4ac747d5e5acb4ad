/*
 * Opens SettingsActivity with its SettingsFragment and drives each preference's dialog. It then
 * checks the keys written to "PP" and the parts of the app that read them: theme, locale,
 * MusicActivity's tabs, the service's player and notification, the lyrics view and the library.
 * open clicks a preference and asserts that a new dialog is showing. Settings that need a restart
 * are checked with assertRestarted, and tests that touch playback first call startServiceWithSong.
 * restore tears everything down before clearing "PP", so later tests start from defaults.
 */
package com.norsanor.player.free.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.ColorChooserDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import in.jalnerex.android.widgets.LyricsView;
import in.jalnerex.theme.ThemeColors;
import in.jalnerex.utils.LocaleUtils;
import in.jalnerex.utils.SongSerializer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsActivityTest.DeviceWallpaper.class)
public class SettingsActivityTest {
	/**
	 * Robolectric's wallpaper manager names a class SDK 35 lacks and fails to load. Like a device's,
	 * this one hands out the home screen wallpaper, which the widget settings preview.
	 */
	@Implements(WallpaperManager.class)
	public static class DeviceWallpaper {
		@Implementation
		protected Drawable getDrawable() {
			// Returns an empty 108 by 192 ARGB bitmap, enough for the widget settings preview to
			// draw over.
			return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), Bitmap.createBitmap(108, 192, Bitmap.Config.ARGB_8888));
		}
	}

	Context ctx;
	SharedPreferences pp;
	ActivityController<SettingsActivity> screen;
	SettingsActivity settings;
	SettingsFragment fragment;
	/**
	 * Set only by startServiceWithSong and null otherwise, which restore checks before destroying
	 * it.
	 */
	ServiceController<MusicService> service;

	@Before
	public void openSettings() {
		ctx = RuntimeEnvironment.getApplication();
		pp = ctx.getSharedPreferences("PP", 0);
		screen = Robolectric.buildActivity(SettingsActivity.class).setup();
		settings = screen.get();
		fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.fl_settings);
	}

	@After
	public void restore() {
		if (service != null) service.destroy();
		// closed first: the settings screen would be told of the cleared keys
		screen.pause().stop().destroy();
		MyApplication.setQueueState(null);
		// settings the app keeps in static fields go back to their defaults for later tests
		pp.edit().clear().commit();
		Utils.notifyPrefsChanged(ctx);
		ThemeColors.loadTheme(ctx);
		LocaleUtils.wrapContext(ctx);
	}

	/** Clicks the preference and returns the dialog it opened. */
	private MaterialDialog open(String key) {
		// Remembered so the assertNotSame below fails when the click opened no dialog and the
		// latest is still an older one.
		Dialog before = ShadowDialog.getLatestDialog();
		fragment.findPreference(key).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The key is the assertion message, so a failure names the preference.
		assertNotSame(key, before, dialog);
		assertTrue(key, dialog.isShowing());
		return (MaterialDialog) dialog;
	}

	private String nextStartedActivity() {
		return shadowOf(settings).getNextStartedActivity().getComponent().getClassName();
	}

	/** The activities started so far, oldest first. */
	private List<String> startedActivities() {
		LinkedList<String> started = new LinkedList<>();
		// Each call returns and removes the most recently started activity, so adding at the front
		// leaves the list oldest first.
		for (Intent intent; (intent = shadowOf(settings).getNextStartedActivity()) != null; )
			started.addFirst(intent.getComponent().getClassName());
		return started;
	}

	/** MusicActivity was started again, and settings after it, on top. */
	private void assertRestarted() {
		assertTrue(settings.isFinishing());
		// The list must match exactly, so any other activity started by the change fails the
		// check.
		assertEquals(Arrays.asList(MusicActivity.class.getName(), SettingsActivity.class.getName()), startedActivities());
	}

	/** The service playing queue "Queue A" of one generated song, as ACTION_INIT restores it. */
	private MusicService startServiceWithSong() throws Exception {
		shadowOf((Application) ctx).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Write permission is granted because without it the service stops itself at start;
		// MediaInfo gives the file a length of 60000 ms for the shadow player.
		File file = TagActivityTest.writeMp3(new File(ctx.getFilesDir(), "one.mp3"));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		Stack<SongQueue> queues = new Stack<>();
		queues.push(new SongQueue(new ArrayList<>(Arrays.asList(new Song(file.getPath(), "One", "Album", "Artist", 60000, 0))), 0, "Queue A"));
		// Set in memory, so ACTION_INIT restores Queue A without reading a file.
		MyApplication.setQueueState(new SongSerializer.SongFileStore.QueueState(queues, 0));
		service = Robolectric.buildService(MusicService.class, new Intent(ctx, MusicService.class).setAction("ACTION_INIT"))
				.create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return service.get();
	}

	@Test
	public void everyPreferenceOpensWhatItIsWiredTo() {
		// Each entry pairs a preference key with the string of its dialog's title; 0 marks dialogs
		// whose title is not checked.
		Object[][] dialogs = {
				{"THMR_BT", R.string.theme}, {"k_s_lng", R.string.choose_lang}, {"k_ntfa", R.string.notif_appear},
				{ctx.getString(R.string.key_widget_settings), R.string.homescrenn_widget_settings},
				{ctx.getString(R.string.key_lyrics_settings), R.string.embedded_lyrics_appearance},
				{"IA_TABO", R.string.pref_title_tab_order}, {"k_b_fdi", R.string.fade_vol_effects_title},
				{"k_f_plyspd", R.string.play_speed}, {"k_b_rlpis", R.string.pref_title_resume_position},
				{"k_delayInfo", R.string.allowed_delays_title},
				// dialogs without a title
				{ctx.getString(R.string.key_lockscreen_settings), 0}, {ctx.getString(R.string.key_exclude_duration_for_scan), 0},
				{"k_note1", 0}, {ctx.getString(R.string.key_refresh_songs_info_now), 0}};
		for (Object[] entry : dialogs) {
			MaterialDialog dialog = open((String) entry[0]);
			if ((Integer) entry[1] != 0)
				assertEquals(ctx.getString((Integer) entry[1]), dialog.getTitleView().getText().toString());
			dialog.dismiss();
		}
		// These two preferences start activities instead of opening dialogs.
		fragment.findPreference(ctx.getString(R.string.key_exclude_folders_for_scan)).performClick();
		assertEquals(FolderExcluderActivity.class.getName(), nextStartedActivity());
		fragment.findPreference(ctx.getString(R.string.key_force_rescan)).performClick();
		assertEquals(RescanFolderActivity.class.getName(), nextStartedActivity());
	}

	@Test
	public void themeAndAccentChosenInTheDialogAreAppliedAndTheScreensRestart() {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// the accent chooser reports to SettingsActivity, which hands the colour to the dialog
		MaterialDialog theme = open("THMR_BT");
		theme.findViewById(R.id.ll_accent).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ColorChooserDialog chooser = ColorChooserDialog.findVisible(settings.getSupportFragmentManager(), ColorChooserDialog.TAG_CUSTOM);
		assertNotNull(chooser);
		MaterialDialog colours = (MaterialDialog) chooser.getDialog();
		((GridView) colours.findViewById(R.id.md_grid)).getChildAt(4).performClick();
		colours.getActionButton(DialogAction.POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		int[] accents = ThemeColors.getAccentColors(ctx);

		theme.getActionButton(DialogAction.POSITIVE).performClick();
		// Idling 150 ms of looper time, rather than only the pending tasks, also runs work the
		// apply posts with a short delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		// The grid cell at index 4 is stored as k_si_acc 4, and ThemeColors takes accents[4] into
		// colors[3].
		assertEquals(4, pp.getInt("k_si_acc", -1));
		assertEquals(accents[4], ThemeColors.colors[3]);
		assertRestarted();

		theme = open("THMR_BT");
		// The dark theme button stores "1" under THMR_BT, and applying it switches
		// ThemeColors.themeMode to MODE_DARK.
		theme.findViewById(R.id.rb_darkTheme).performClick();
		theme.getActionButton(DialogAction.POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		assertEquals("1", pp.getString("THMR_BT", null));
		assertEquals(ThemeColors.MODE_DARK, ThemeColors.themeMode);
		assertRestarted();
		// the other screens close
		assertTrue(search.isFinishing());
	}

	@Test
	public void languageChosenInTheDialogIsStoredAndAppliedAndTheScreensRestart() {
		MaterialDialog languages = open("k_s_lng");
		// the first listed language that is not the one in use
		int pick = LocaleUtils.getSupportedLocales().get(0).equals(LocaleUtils.resolveLocale(ctx)) ? 1 : 0;
		Locale chosen = LocaleUtils.getSupportedLocales().get(pick);
		RecyclerView list = languages.getRecyclerView();
		list.findViewHolderForAdapterPosition(pick).itemView.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		if (ShadowDialog.getLatestDialog() != languages) {
			// a language without a full translation is confirmed first
			((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The stored JSON decodes back to the chosen locale, and resolving the context's locale
		// now gives it too.
		assertEquals(chosen, LocaleUtils.localeFromJson(pp.getString("k_s_lng", null)));
		assertEquals(chosen, LocaleUtils.resolveLocale(ctx));
		assertRestarted();
	}

	@Test
	public void tabOrderAndResumeDialogsWriteWhatMusicActivityAndTheServiceRead() {
		MaterialDialog resume = open("k_b_rlpis");
		// Remember position starts checked; rb_resumeAutomatically stores 2 under k_i_rsb.
		assertTrue(((CheckBox) resume.findViewById(R.id.cb_rememberPosition)).isChecked());
		resume.findViewById(R.id.rb_resumeAutomatically).performClick();
		assertEquals(2, pp.getInt("k_i_rsb", 1));
		Song song = new Song("/music/a.mp3", "A", "Al", "Ar", 180000, 0);
		// A 180 s song can have its position remembered while the box is checked, and not after it
		// is cleared.
		assertTrue(Toaster.canRememberPosition(pp, song));
		resume.findViewById(R.id.cb_rememberPosition).performClick();
		assertFalse(Toaster.canRememberPosition(pp, song));
		resume.dismiss();

		MaterialDialog tabs = open("IA_TABO");
		LinearLayout rows = (LinearLayout) tabs.findViewById(R.id.ll_tabOrder);
		assertEquals(6, rows.getChildCount());
		// albums before songs, playlists before folders
		rows.getChildAt(1).findViewById(R.id.iv_moveUp).performClick();
		rows.getChildAt(5).findViewById(R.id.iv_moveUp).performClick();
		assertEquals(ctx.getString(R.string.albums), ((TextView) rows.getChildAt(0).findViewById(R.id.tv_tabName)).getText().toString());
		tabs.getActionButton(DialogAction.POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Rows start as tabs 0 to 5; moving row 1 up swaps the first two, giving [1,0,2,3,4,5],
		// and moving row 5 up swaps the last two, giving [1,0,2,3,5,4], which is stored as it is.
		assertEquals("[1,0,2,3,5,4]", pp.getString("IA_TABO", null));
		// MusicActivity shows a new tab order after a restart
		assertRestarted();
	}

	@Test
	public void speedAndFadeSettingsReachThePlayer() throws Exception {
		MusicService playing = startServiceWithSong();
		MaterialDialog speed = open("k_f_plyspd");
		((SeekBar) speed.findViewById(R.id.sb_playSpeed)).setProgress(22);
		speed.getActionButton(DialogAction.POSITIVE).performClick();
		// Progress 22 is stored as 125 and shown as x1.25, so the stored value is the speed in
		// hundredths.
		assertEquals(125, pp.getInt("k_f_plyspd", 100));
		assertEquals(String.format("x%.2f", 1.25), fragment.findPreference("k_f_plyspd").getSummary().toString());

		// with fade-out off a pause is immediate
		playing.togglePlayPause();
		// ACTION_INIT leaves the service paused, so the toggle above starts playback; a second of
		// looper time later it is still playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(MusicService.mediaPlayer.isPlaying());
		MaterialDialog fades = open("k_b_fdi");
		// Clearing the fade-out box stores false under k_b_fdo at once, with no button press.
		fades.findViewById(R.id.cb_fadeOut).performClick();
		assertFalse(pp.getBoolean("k_b_fdo", true));
		// With fade-out off, this toggle leaves the player stopped at once.
		playing.togglePlayPause();
		assertFalse(MusicService.mediaPlayer.isPlaying());
	}

	@Test
	public void notificationAndLockScreenSettingsReachTheService() throws Exception {
		MusicService playing = startServiceWithSong();
		MaterialDialog notification = open("k_ntfa");
		// the box for colouring the controls from the art keeps what was chosen
		CheckBox adaptive = (CheckBox) notification.findViewById(R.id.cb_mn_adaptiveColorControls);
		boolean adaptiveBefore = adaptive.isChecked();
		adaptive.performClick();
		notification.dismiss();
		notification = open("k_ntfa");
		assertEquals(!adaptiveBefore, ((CheckBox) notification.findViewById(R.id.cb_mn_adaptiveColorControls)).isChecked());
		// Finds the spinner position whose value is 2, the stock style, since a position and its
		// value need not match.
		int[] styles = ctx.getResources().getIntArray(R.array.values_notification_style);
		int stock = 0;
		while (styles[stock] != 2) stock++;
		((Spinner) notification.findViewById(R.id.sp_notificationStyle)).setSelection(stock);
		shadowOf(Looper.getMainLooper()).idle();
		// Selecting it stores 2 under k_i_nstl, and the service rebuilds its foreground
		// notification in that style.
		assertEquals(2, pp.getInt("k_i_nstl", 1));
		// the stock media notification with previous, play/pause, next and close
		Notification shown = shadowOf(playing).getLastForegroundNotification();
		assertTrue(shown.actions.length >= 4);
		notification.dismiss();

		MaterialDialog lockScreen = open(ctx.getString(R.string.key_lockscreen_settings));
		// The switch stores true under B_MLCKSN at once.
		lockScreen.findViewById(R.id.sw_lockScreen).performClick();
		// LockScreenReceiver reads it at screen-off (ServiceCompanionsTest covers that part)
		assertTrue(pp.getBoolean("B_MLCKSN", false));
	}

	@Test
	public void lyricsAndExcludeDurationSettingsReachTheLyricsViewAndTheLibrary() {
		MaterialDialog lyrics = open(ctx.getString(R.string.key_lyrics_settings));
		// The big font box takes the lyrics size from its default of 16 dp to 24 dp.
		lyrics.findViewById(R.id.cb_useBigFonts).performClick();
		lyrics.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(24, pp.getInt("I_FS_LYCS_DP", 16));
		// rows of the player's lyrics made from now on use the big font
		LyricsView view = new LyricsView(settings);
		view.bind(new LrcParser("song", "A line"), null);
		TextView row = (TextView) view.getAdapter().createViewHolder(view, 0).itemView;
		// getTextSize is in pixels, so the expected value is 24 dp times the display density,
		// within 0.01.
		assertEquals(24 * ctx.getResources().getDisplayMetrics().density, row.getTextSize(), 0.01);

		MaterialDialog duration = open(ctx.getString(R.string.key_exclude_duration_for_scan));
		((EditText) duration.findViewById(R.id.et_durationMM)).setText("1");
		((EditText) duration.findViewById(R.id.et_durationSS)).setText("30");
		// 1 minute and 30 seconds are stored as 90 seconds.
		duration.getActionButton(DialogAction.POSITIVE).performClick();
		assertEquals(90, pp.getInt("I_E_D_SEC_SCN", 0));
		// the library is reloaded under its progress dialog
		MaterialDialog reload = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals(ctx.getString(R.string.updating_library), reload.getContentView().getText().toString());
	}
}
