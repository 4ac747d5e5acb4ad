/*
 * Checks what the settings screen does at once when a setting changes while MusicService runs with
 * a one-song saved queue. Each test gets a fresh AppHost from startService, opens SettingsActivity
 * through openSettings and presses preferences through click. It then reads the summary, dialog,
 * toast, stored preference or service state that follows. restore tears everything down in a fixed
 * order and resets the static queue state, the "PP" preferences and the loaded theme, so the next
 * test starts from defaults.
 */
package com.norsanor.player.free.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.preference.ListPreference;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import in.jalnerex.theme.ThemeColors;

/** What the settings screen does at once when a setting changes, with the service (and the main screen) running. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsActivityTest.DeviceWallpaper.class)
public class SettingsReactionsTest {
	AppHost host;
	Context ctx;
	/**
	 * The "PP" preferences the screen writes to; the tests read them back to see what a control
	 * stored, and restore clears them.
	 */
	SharedPreferences pp;
	Song song;
	ActivityController<MusicActivity> main;
	ActivityController<SettingsActivity> screen;
	SettingsFragment fragment;

	@Before
	public void startService() throws Exception {
		host = new AppHost();
		ctx = host.app;
		pp = ctx.getSharedPreferences("PP", 0);
		song = host.addSong("Beta", "Bob", "First", 200000);
		// The song is queued at position 0 before the service starts, so the service comes up with
		// it as the current song.
		host.savedQueue(0, song);
		host.startService();
	}

	@After
	public void restore() throws Exception {
		// Background work is finished before anything is destroyed, so no task still running
		// touches the activities or the service after they are gone.
		host.finishBackgroundWork();
		if (screen != null) screen.pause().stop().destroy();
		if (main != null) main.pause().stop().destroy();
		host.stopService();
		// The queue state is set through a static method on MyApplication, so it is reset here or
		// the next test would begin with this test's queue.
		MyApplication.setQueueState(null);
		pp.edit().clear().commit();
		// Clearing alone leaves what the app already read from the old values; notifying and
		// reloading ThemeColors makes it read the emptied preferences again.
		Utils.notifyPrefsChanged(ctx);
		ThemeColors.loadTheme(ctx);
	}

	private void openSettings() {
		// setup() takes the activity through create, start, resume and visible, so the fragment in
		// R.id.fl_settings exists and can be clicked at once.
		screen = Robolectric.buildActivity(SettingsActivity.class).setup();
		fragment = (SettingsFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.fl_settings);
	}

	private MaterialDialog click(String key) {
		fragment.findPreference(key).performClick();
		// A dialog opened by a click may be posted to the main looper, so the looper is idled
		// before reading; if the click opens no dialog, the result is the last dialog shown
		// before, or null.
		shadowOf(Looper.getMainLooper()).idle();
		return (MaterialDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void listSettingsAndTheThemeShowTheChosenEntryAsSummary() {
		String albums = ctx.getString(R.string.key_album_display_mode), triple = ctx.getString(R.string.key_earphone_triple_press_behavior);
		// Values are stored before the screen opens, so the summaries come from saved values: "1"
		// is expected to show entry 1 of options_album_display_mode and "2" entry 2 of
		// option_base_theme.
		pp.edit().putString(albums, "1").putString("THMR_BT", "2").commit();
		openSettings();
		String[] albumModes = ctx.getResources().getStringArray(R.array.options_album_display_mode);
		assertEquals(albumModes[1], fragment.findPreference(albums).getSummary().toString());
		assertEquals(ctx.getResources().getStringArray(R.array.option_base_theme)[2], fragment.findPreference("THMR_BT").getSummary().toString());
		((ListPreference) fragment.findPreference(triple)).setValue("0");
		assertEquals(ctx.getResources().getStringArray(R.array.options_earphone_press_behavior)[0],
				fragment.findPreference(triple).getSummary().toString());
	}

	@Test
	public void widgetLookChosenInTheDialogIsPreviewedAndRedrawsTheWidget() {
		// On a device the service's update for one provider reaches that provider only; Robolectric
		// hands it to every receiver of the action, so each provider is left its own (by name).
		for (ShadowApplication.Wrapper w : new ArrayList<>(shadowOf(host.app).getRegisteredReceivers()))
			if (w.broadcastReceiver instanceof AppWidgetProvider) {
				// The loop walks a copy of the receiver list because its body unregisters and
				// registers receivers.
				ctx.unregisterReceiver(w.broadcastReceiver);
				ctx.registerReceiver(w.broadcastReceiver, new IntentFilter());
			}
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
		// A bound 4x1 widget gives the service something to redraw, and getViewFor returns what it
		// last drew.
		int widget = widgets.createWidget(Widget4X1.class, R.layout.widget_4x1);
		openSettings();
		MaterialDialog dialog = click(ctx.getString(R.string.key_widget_settings));

		// the user drags the transparency to 8 steps of 5 %
		SeekBar bar = (SeekBar) dialog.findViewById(R.id.sb_widgetTransparency);
		bar.setProgress(8);
		// After setProgress the dialog's listener is called directly, with fromUser true and then
		// the end of tracking, as a real drag would call it.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 8, true);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		// Worked through: 8 steps of 5 % shows 40 %, 100 - 40 = 60 is stored under I_WIDTRS, and
		// the preview alpha is 60 % of 255, which is 153.
		assertEquals(60, pp.getInt("I_WIDTRS", 100));
		assertEquals("40%", ((TextView) dialog.findViewById(R.id.tv_widgetTransparencyPercentage)).getText().toString());
		assertEquals(153, ((ImageView) dialog.findViewById(R.id.fl_widgetContainer).findViewById(R.id.v_backgroundHack)).getImageAlpha());

		// Picking the dark look stores false under THMR_WT and, once the looper runs, redraws the
		// bound widget with white text and the alpha of 153 chosen above.
		dialog.findViewById(R.id.rb_widgetDark).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(pp.getBoolean("THMR_WT", true));
		View shown = widgets.getViewFor(widget);
		assertEquals(0xFFFFFFFF, ((TextView) shown.findViewById(R.id.tv_title)).getCurrentTextColor());
		assertEquals(153, ((ImageView) shown.findViewById(R.id.v_backgroundHack)).getImageAlpha());
	}

	@Test
	public void refreshingSongInfoRereadsTheTagsOfQueuedSongs() throws Exception {
		host.finishBackgroundWork();
		// the file's tags changed, the date MediaStore keeps did not
		ContentValues row = new ContentValues();
		row.put(MediaStore.Audio.Media.TITLE, "Beta (live)");
		// Only TITLE changes, in the row whose DATA matches the song's file path.
		ctx.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row, MediaStore.Audio.Media.DATA + " = ?", new String[]{song.path});
		openSettings();
		MaterialDialog warning = click(ctx.getString(R.string.key_refresh_songs_info_now));
		// Confirming the warning starts the refresh; idling shows the progress dialog, which
		// becomes the latest dialog.
		warning.getActionButton(DialogAction.POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals(ctx.getString(R.string.updating_library), progress.getContentView().getText().toString());

		// When the background refresh ends, the service's current song carries the new title, the
		// progress dialog is closed and a success toast has appeared.
		host.finishBackgroundWork();
		assertEquals("Beta (live)", host.service.getCurrentSong().title);
		assertFalse(progress.isShowing());
		assertEquals(ctx.getString(R.string.song_lib_updated_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void turningAudioFocusOffWarnsAndOnAgainAsksForFocusAnew() {
		host.service.togglePlayPause();
		// A second of main looper time lets the player actually begin playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(MusicService.mediaPlayer.isPlaying());
		openSettings();

		MaterialDialog warning = click("B_R_AF");
		assertEquals(ctx.getString(R.string.respect_audio_focus_desable_alert), warning.getContentView().getText().toString());
		warning.dismiss();
		ShadowAudioManager audio = shadowOf((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE));
		Object before = audio.getLastAudioFocusRequest();

		// Turning the setting on again stores true and pauses at once; a second later playback has
		// resumed under a different focus request from the one saved above.
		click("B_R_AF");
		assertTrue(pp.getBoolean("B_R_AF", false));
		assertTrue(host.service.paused);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(host.service.paused);
		assertTrue(MusicService.mediaPlayer.isPlaying());
		assertNotSame(before, audio.getLastAudioFocusRequest());
	}

	@Test
	public void showingFileNamesChangesTheTitlesOnTheMainScreen() {
		main = host.launch();
		openSettings();
		click("B_PF_FILNMIOTTL");
		assertEquals(ctx.getString(R.string.now_showing_filenames), ShadowToast.getTextOfLatestToast());
		// The pager moves to page 1 and the host idles before the title is read; the song added as
		// Beta is expected to show as its file name, Beta.wav.
		main.get().viewPager.setCurrentItem(1, false);
		host.idle();
		assertEquals("Beta.wav", ((TextView) main.get().playerFragment.getView().findViewById(R.id.tv_title)).getText().toString());
	}
}
