/*
 * Drives the player page of MusicActivity by clicking, long-pressing and touching its views. It
 * then checks the service's state, MusicService's static media player, preferences in "PP",
 * broadcasts and the activities started. Setup starts the service on the saved queue at Beta,
 * launches the activity and selects page 1. player() idles the host before every view lookup, so
 * each view reflects the commands already given. Timed steps advance the main looper's shadow
 * clock, and two tests run with Robolectric settings that change how time or the player's position
 * is read.
 */
package com.norsanor.player.free.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import in.jalnerex.android.widgets.LyricsView;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The player page of MusicActivity as launched, the queue [Alpha, Beta, Gamma] of a previous session at Beta. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private AppHost host;
    private ActivityController<MusicActivity> controller;
    private MusicActivity activity;
    private Song beta;

    @Before
    public void launch() throws Exception {
        host = new AppHost();
        Song alpha = host.addSong("Alpha", "Ann", "First", 180000);
        beta = host.addSong("Beta", "Bob", "First", 200000);
        Song gamma = host.addSong("Gamma", "Cy", "Second", 160000);
        host.savedQueue(1, alpha, beta, gamma);
        host.startService();
        controller = host.launch();
        activity = controller.get();
        // With smoothScroll false the pager switches at once, so no scroll animation has to run
        // before the first lookup.
        activity.viewPager.setCurrentItem(1, false);
        host.idle();
    }

    @After
    public void close() throws Exception {
        // Background work is finished before the activity is taken down and the service stopped.
        host.finishBackgroundWork();
        controller.pause().stop().destroy();
        host.stopService();
    }

    private View player(int id) {
        host.idle();
        return activity.playerFragment.getView().findViewById(id);
    }

    private static int seconds() {
        return MusicService.mediaPlayer.getCurrentPosition() / 1000;
    }

    private static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and the point (1, 1) lies inside any view
        // larger than one pixel.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
    }

    @Test
    public void longPressOnPlayStopsAndRewinds() {
        // The first click starts playback of Beta, so the long press acts on a playing song at 30
        // s.
        player(R.id.iv_play).performClick();
        host.service.seekTo(30000);
        assertFalse(host.service.paused);
        player(R.id.iv_play).performLongClick();
        // paused is set at once, while the player keeps playing as its volume fades.
        assertTrue(host.service.paused);
        // the pause comes once the volume has faded out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(MusicService.mediaPlayer.isPlaying());
        assertEquals(0, seconds());
    }

    /** The press is timed with System.currentTimeMillis, Robolectric's clock once the app's classes are instrumented. */
    @Test
    @Config(instrumentedPackages = "com.norsanor.player.free.download")
    public void holdingNextSkipsForward10sEvery700msAndReleasingDoesNotChangeSong() {
        View next = player(R.id.iv_next);
        touch(next, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        host.deliverCommands();
        // The first 10 s skip lands 700 ms after the press.
        assertEquals(10, seconds());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        host.deliverCommands();
        // By 1350 ms after the press, the second skip has landed too.
        assertEquals(20, seconds());
        touch(next, MotionEvent.ACTION_UP);
        host.deliverCommands();
        // Releasing after the held skips leaves Beta playing at 20 s.
        assertEquals(beta, host.service.getCurrentSong());
        assertEquals(20, seconds());
    }

    @Test
    public void heartFavouritesTheCurrentSongAndTapsAgainRemoveIt() {
        player(R.id.iv_favorite).performClick();
        // Each click toggles the current song, Beta, in the favorites.
        assertTrue(FavoritesManager.getFavorites(activity).containsSong(beta));
        player(R.id.iv_favorite).performClick();
        assertFalse(FavoritesManager.getFavorites(activity).containsSong(beta));
    }

    @Test
    public void equalizerButtonOpensTheAppsOrTheSystemsEqualizerAsChosen() {
        player(R.id.iv_equalizer).performClick();
        // With the equalizer preference not yet set, the app's own EqualizerActivity is started.
        assertEquals(EqualizerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        String key = activity.getString(R.string.key_equalizer_to_use);
        activity.getSharedPreferences("PP", 0).edit().putString(key, "1").commit();
        int session = MusicService.mediaPlayer.getAudioSessionId();
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // The commit alone sends the open-session broadcast with the current player's audio
        // session id, read as the latest broadcast before any further click.
        Intent open = sent.get(sent.size() - 1);
        assertEquals(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION, open.getAction());
        // The default -1 makes a missing session extra fail the check.
        assertEquals(session, open.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));
        player(R.id.iv_equalizer).performClick();
        Intent panel = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, panel.getAction());
        assertEquals(session, panel.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));

        // back to the app's own while playing: a new player goes on 3 s later
        player(R.id.iv_play).performClick();
        MediaPlayer old = MusicService.mediaPlayer;
        activity.getSharedPreferences("PP", 0).edit().putString(key, "0").commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Switching back while playing replaces MusicService.mediaPlayer with a new instance that
        // is playing 3 s of shadow time later.
        assertNotSame(old, MusicService.mediaPlayer);
        assertTrue(MusicService.mediaPlayer.isPlaying());
    }

    @Test
    public void volumePopupTakesTheVolumeKeysAndClosesAfter3500ms() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        player(R.id.iv_volume).performClick();
        VolumePopup popup = activity.playerFragment.volumePopup;
        assertTrue(popup.isShowing());
        // onKeyDown returns true while the popup is open, so the key is consumed. The volume goes
        // from 5 to 6 and the popup's label follows.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("6", ((TextView) popup.getContentView().findViewById(R.id.tv_volume)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        // 3500 ms of shadow time later, the popup is no longer showing.
        assertFalse(popup.isShowing());
    }

    @Test
    public void lyricsOfTheSideFileShowOnTheArtAndALineTapSeeksToIt() throws Exception {
        // The .lrc file sits in the same folder as Beta's audio file and shares its base name.
        FileWriter lrc = new FileWriter(new File(new File(beta.path).getParentFile(), "Beta.lrc"));
        // Three timed lines, at 1 s, 3 s and 5 s.
        lrc.write("[00:01.00]one\n[00:03.00]two\n[00:05.00]three\n");
        lrc.close();
        player(R.id.iv_darkThumbnail).performClick();
        LyricsView lyrics = (LyricsView) player(R.id.lv_lyricsView);
        assertEquals(View.VISIBLE, lyrics.getVisibility());
        // Showing lyrics is stored as true under B_PSWLRC in "PP", and closing them stores false.
        assertTrue(activity.getSharedPreferences("PP", 0).getBoolean("B_PSWLRC", false));
        assertEquals(3, lyrics.getAdapter().getItemCount());

        // RecyclerView creates view holders only for laid-out items, so the view is given a 480 by
        // 800 size before position 2 is looked up.
        lyrics.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lyrics.layout(0, 0, 480, 800);
        lyrics.findViewHolderForAdapterPosition(2).itemView.performClick();
        host.deliverCommands();
        // Position 2 is the line "three" at 00:05.00, so the tap seeks to 5 s.
        assertEquals(5, seconds());

        player(R.id.iv_closeLyrics).performClick();
        assertEquals(View.VISIBLE, player(R.id.iv_darkThumbnail).getVisibility());
        assertFalse(activity.getSharedPreferences("PP", 0).getBoolean("B_PSWLRC", true));
    }

    @Test
    public void lyricsEditedFromThePlayerShowRightAfterSave() {
        player(R.id.iv_darkThumbnail).performClick();
        LyricsView lyrics = (LyricsView) player(R.id.lv_lyricsView);
        // With no lyrics for Beta yet, the adapter holds a single item.
        assertEquals(1, lyrics.getAdapter().getItemCount());
        player(R.id.iv_editLyrics).performClick();
        // The player activity is paused while TagActivity is set up, used and destroyed. The three
        // lines show once it is resumed.
        controller.pause();
        ActivityController<TagActivity> tags = Robolectric.buildActivity(TagActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // The lyrics editor is the latest dialog shown after TagActivity's setup.
        MaterialDialog editor = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.et_lyrics)).setText("[00:01.00]one\n[00:03.00]two\n[00:05.00]three");
        editor.getActionButton(DialogAction.POSITIVE).performClick();
        tags.get().findViewById(R.id.bt_save).performClick();
        tags.pause().stop().destroy();
        controller.resume();
        assertEquals(3, lyrics.getAdapter().getItemCount());
    }

    @Test
    public void albumOpensItsLibraryPageAndTitleTheTagEditor() throws Exception {
        host.finishBackgroundWork();
        player(R.id.tv_album).performClick();
        host.idle();
        assertEquals(activity.albumsFragment, activity.pages[activity.viewPager.getCurrentItem()]);
        // Album First holds Alpha and Beta, so the opened album's song list has two items.
        assertEquals(2, activity.albumsFragment.songsView.getAdapter().getItemCount());

        // Page 1 is selected again before the title lookup, since tapping the album moved the
        // pager away from it.
        activity.viewPager.setCurrentItem(1, false);
        player(R.id.tv_title).performClick();
        Intent tags = shadowOf(activity).getNextStartedActivity();
        assertEquals(TagActivity.class.getName(), tags.getComponent().getClassName());
        assertEquals(beta.path, tags.getStringExtra("path"));
    }

    @Test
    public void longPressOnTheArtOffersToViewItFullSize() {
        player(R.id.iv_darkThumbnail).performLongClick();
        // The long press opens a list dialog; idling before the lookup lets its RecyclerView lay
        // out item 0.
        RecyclerView items = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        host.idle();
        items.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(IVActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer is given Beta's path, the song whose art was pressed.
        assertEquals(beta.path, viewer.getStringExtra("path"));
    }

    @Test
    public void thePositionLeftIsRememberedAndOfferedWhenTheSongComesBack() {
        host.service.seekTo(50000);
        host.idle();
        // Moving to the next song from 50 s stores 50000 as Beta's last position.
        host.service.playNext();
        assertEquals(50000, MyApplication.songStats.getLastPosition(beta));
        host.service.playPrevious();
        host.idle();
        // Coming back starts Beta at 0 and shows the prompt instead of resuming on its own.
        assertEquals(0, seconds());
        View prompt = player(R.id.tv_askResumeToLastPos);
        assertTrue(prompt.isShown());
        prompt.performClick();
        host.idle();
        // Tapping the prompt seeks to the stored 50000 ms and hides the prompt.
        assertEquals(50, seconds());
        assertFalse(prompt.isShown());
    }

    /** Like a device's, this player reports a position sought at once (Robolectric's only once the seek is done). */
    @Implements(MediaPlayer.class)
    public static class DevicePlayer extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected int getCurrentPosition() {
            // pendingSeek is read by reflection from ShadowMediaPlayer. A value of 0 or more is
            // returned as the position at once; a negative one falls back to the shadow's own
            // position.
            int sought = ReflectionHelpers.getField(this, "pendingSeek");
            return sought >= 0 ? sought : super.getCurrentPosition();
        }
    }

    @Test
    @Config(shadows = DevicePlayer.class)
    public void abRepeatJumpsBackFromBToA() {
        // Playback is started so that the position moves with the shadow clock and B can be
        // reached.
        player(R.id.iv_play).performClick();
        player(R.id.iv_options).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_abRepeat).performClick();
        assertTrue(player(R.id.vg_abRepeat).isShown());

        host.service.seekTo(10000);
        player(R.id.tv_a).performClick();
        host.service.seekTo(20000);
        player(R.id.tv_b).performClick();
        assertTrue(host.service.isAbLoopActive());
        // B is marked at 20000 ms, which shows as 0:20.
        assertEquals("0:20", ((TextView) player(R.id.tv_b)).getText().toString());
        // B was marked where playback is, so it goes back to A at once, and again on reaching B
        assertEquals(10, seconds());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
        // 9 s after jumping back to A at 10 s, the position reads 19. 1.5 s more passes B at 20 s
        // and sends it back to 10.
        assertEquals(19, seconds());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(10, seconds());
    }
}
