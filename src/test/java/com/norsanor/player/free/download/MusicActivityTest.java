/*
 * Drives MusicActivity against a running MusicService and checks the results on the service, on
 * MusicService's static fields, in shared preferences and in the intents the activity starts. Each
 * test starts from a fresh AppHost that holds three songs and a saved queue at index 1. The
 * service is started before the activity is launched. The helpers idle the host before looking up
 * views, because fragments and list rows only exist after queued work has run. State is shared
 * across tests through static fields such as SongSelection and MusicService.currentPath. For that
 * reason close() finishes background work and clears the selection before it tears down the
 * activity and stops the service.
 */
package com.norsanor.player.free.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import in.jalnerex.theme.ThemeColors;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** MusicActivity as launched, with the queue [Alpha, Beta, Gamma] of a previous session at Beta. */
@RunWith(RobolectricTestRunner.class)
public class MusicActivityTest {
    /**
     * Holds the songs, the service and the pending work for one test; it is created anew in every
     * launch().
     */
    private AppHost host;
    private ActivityController<MusicActivity> controller;
    private MusicActivity activity;
    private Song alpha, beta, gamma;

    @Before
    public void launch() throws Exception {
        host = new AppHost();
        alpha = host.addSong("Alpha", "Ann", "First", 180000);
        beta = host.addSong("Beta", "Bob", "First", 200000);
        gamma = host.addSong("Gamma", "Cy", "Second", 160000);
        // The first argument is the queue position: 1 puts Beta, the second of three songs, as
        // current, which the counter later shows as "2/3".
        host.savedQueue(1, alpha, beta, gamma);
        host.startService();
        controller = host.launch();
        activity = controller.get();
    }

    @After
    public void close() throws Exception {
        // A library scan left running would work on the next test's service.
        host.finishBackgroundWork();
        SongSelection.clear();
        // The activity is taken through pause, stop and destroy before the service is stopped.
        controller.pause().stop().destroy();
        host.stopService();
    }

    private RecyclerView queueList() {
        return (RecyclerView) activity.queueFragment.getView().findViewById(R.id.rv_queueSongs);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so pending
        // layout must run first.
        host.idle();
        return queueList().findViewHolderForAdapterPosition(position).itemView;
    }

    private View player(int id) {
        // Page 1 is the player page; switching without smooth scrolling and then idling creates
        // the player fragment's views before they are looked up.
        activity.viewPager.setCurrentItem(1, false);
        host.idle();
        return activity.playerFragment.getView().findViewById(id);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** A short press as the player's prev/next buttons read it (touch down, then up). */
    private void press(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The up event comes 50 ms after the down, at the same point (1,1). The command the button
        // sends is then delivered before the caller reads the service.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        host.deliverCommands();
    }

    private String playing() {
        // Only the file name is compared, for example "Gamma.wav" for Gamma's path.
        return new File(MusicService.currentPath).getName();
    }

    @Test
    public void queueAndPlayerPagesShowTheCurrentSong() {
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertEquals("2/3", text(activity.queueFragment.getView().findViewById(R.id.tv_counter)));
        assertEquals("Selected queue: 1. " + activity.getString(R.string.play_queue) + " A. This queue is active.",
                activity.queueFragment.getView().findViewById(R.id.sp_songQueues).getContentDescription().toString());
        TextView current = row(1).findViewById(R.id.tv_title);
        assertEquals("Beta", text(current));
        // The current row's title is drawn in a different theme colour from the other rows.
        assertEquals(ThemeColors.colors[3], current.getCurrentTextColor());
        assertEquals(ThemeColors.colors[5], ((TextView) row(0).findViewById(R.id.tv_title)).getCurrentTextColor());

        assertEquals("Beta", text(player(R.id.tv_title)));
        assertEquals("Bob", text(player(R.id.tv_artist)));

        // Back on the queue page opens the player page (QueueFragment's BackHandler).
        activity.viewPager.setCurrentItem(0, false);
        activity.onBackPressed();
        // Back does not switch pages directly: it starts an intent with jump_key "jump_player".
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals("jump_player", back.getStringExtra("jump_key"));
        // The page is reset to 0 before the intent is fed back through newIntent, so the switch to
        // page 1 can only come from that intent.
        activity.viewPager.setCurrentItem(0, false);
        controller.newIntent(back);
        assertEquals(1, activity.viewPager.getCurrentItem());
    }

    @Test
    public void playerControlsChangeWhatTheServicePlays() {
        // The play button toggles: the first click starts playback and the second sets paused
        // again.
        player(R.id.iv_play).performClick();
        assertFalse(host.service.paused);
        assertTrue(MusicService.mediaPlayer.isPlaying());
        player(R.id.iv_play).performClick();
        assertTrue(host.service.paused);

        // From Beta at queue index 1, next goes to Gamma and prev back to Beta.
        press(player(R.id.iv_next));
        assertEquals("Gamma.wav", playing());
        assertEquals("Gamma", text(player(R.id.tv_title)));
        press(player(R.id.iv_prev));
        assertEquals("Beta.wav", playing());

        SeekBar seekBar = (SeekBar) player(R.id.sb_seekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        // The start and stop callbacks surround setProgress the way a user's drag would. The
        // service is checked only after the commands are delivered.
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(42000);
        drag.onStopTrackingTouch(seekBar);
        host.deliverCommands();
        // 42000 ms is compared in whole seconds, so a few milliseconds of playback after the seek
        // do not matter.
        assertEquals(42, MusicService.mediaPlayer.getCurrentPosition() / 1000);

        // Shuffle on: the next songs follow an order that visits every other song once.
        player(R.id.iv_shuffle).performClick();
        assertTrue(activity.getSharedPreferences("RPN", Context.MODE_PRIVATE).getBoolean("R_SM", false));
        HashSet<String> visited = new HashSet<>();
        // Starting from Beta with shuffle on, two nexts must reach Alpha and Gamma in some order;
        // the set ignores that order.
        press(player(R.id.iv_next));
        visited.add(playing());
        press(player(R.id.iv_next));
        visited.add(playing());
        assertEquals(new HashSet<>(Arrays.asList("Alpha.wav", "Gamma.wav")), visited);

        // Repeat the song: at its end the same song plays again.
        player(R.id.ll_repeatOptions).performClick();
        MaterialDialog repeat = (MaterialDialog) ShadowDialog.getLatestDialog();
        repeat.findViewById(R.id.rb_songRepeat).performClick();
        // 2 is only the default used if the key is missing; choosing song repeat stores 3.
        assertEquals(3, activity.getSharedPreferences("RPN", Context.MODE_PRIVATE).getInt("RSM", 2));
        String song = playing();
        // Calling onCompletion directly stands for the song reaching its end; idling then runs
        // whatever the service posted.
        host.service.onCompletion(MusicService.mediaPlayer);
        host.idle();
        assertEquals(song, playing());
        assertFalse(host.service.paused);
    }

    @Test
    public void playerOptionsUseThePlaylistQueueAndScreenshotDialogs() {
        player(R.id.iv_options).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_add_to_a_playlist).performClick();
        MaterialDialog playlists = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((TextView) playlists.findViewById(R.id.et_playlistName)).setText("Mix");
        playlists.getActionButton(DialogAction.POSITIVE).performClick();
        // The new playlist "Mix" holds only the song on the player, Beta.
        assertEquals(Arrays.asList(beta), FavoritesManager.getPlaylist(activity, "Mix").songs);

        player(R.id.iv_options).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_add_to_a_queue).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.rg_queues)).getChildAt(0).performClick();
        // The toast text is the plural resource for one song added to the queue.
        assertEquals(activity.getResources().getQuantityString(R.plurals.x_songs_add_current_queue, 1, 1), ShadowToast.getTextOfLatestToast());

        player(R.id.iv_options).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_screen_shot).performClick();
        assertNotNull(((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.iv_screenshot)).getDrawable());
    }

    @Test
    public void queueRowsPlayMoveAndRemove() {
        // Clicking the third row plays Gamma and moves the queue's position to 2.
        row(2).performClick();
        host.idle();
        assertEquals("Gamma.wav", playing());
        assertEquals(2, host.service.getCurrentQueue().position);
        assertFalse(host.service.paused);
        // choosing a queue item opens the player page (B_PF_QJTP, on by default)
        assertEquals(1, activity.viewPager.getCurrentItem());

        // Dragging Gamma above Beta: the queue's order changes and its position follows Gamma.
        QueueAdapter adapter = (QueueAdapter) queueList().getAdapter();
        DragCallback touch = new DragCallback(adapter);
        // Moving Gamma from position 2 to 1 gives [Alpha, Gamma, Beta], and the position moves
        // from 2 to 1 so it still points at Gamma.
        touch.onMove(queueList(), queueList().findViewHolderForAdapterPosition(2), queueList().findViewHolderForAdapterPosition(1));
        SongQueue queue = host.service.getCurrentQueue();
        assertEquals(Arrays.asList(alpha, gamma, beta), queue.songs);
        assertEquals(1, queue.position);

        // Swiping Alpha away removes it from the service's queue.
        host.idle();
        touch.onSwiped(queueList().findViewHolderForAdapterPosition(0), ItemTouchHelper.RIGHT);
        host.idle();
        assertEquals(Arrays.asList(gamma, beta), host.service.getCurrentQueue().songs);
        assertEquals("Gamma.wav", playing());
        // After Alpha is removed, Gamma is at position 0 of two songs, shown 1-based as "1/2".
        assertEquals("1/2", text(activity.queueFragment.getView().findViewById(R.id.tv_counter)));
    }

    @Test
    public void selectionPanelActsOnTheSelectedSongs() {
        // Select all and deselect all are offered over the queue page and act on its whole list.
        row(1).performLongClick();
        assertTrue(activity.findViewById(R.id.ll_selectAll).isShown());
        assertTrue(activity.findViewById(R.id.ll_deselectAll).isShown());
        activity.findViewById(R.id.ll_selectAll).performClick();
        // Select all takes every song in the queue list, here 3.
        assertEquals(3, SongSelection.count());
        activity.findViewById(R.id.ll_deselectAll).performClick();
        assertEquals(0, SongSelection.count());

        // Long clicks on rows 0 and 2 select Alpha and Gamma.
        row(0).performLongClick();
        row(2).performLongClick();
        assertEquals(2, SongSelection.count());
        assertEquals("2 songs selected", text(activity.findViewById(R.id.tv_noOfSongsSelected)));

        // Share: one send intent with both files.
        activity.findViewById(R.id.ll_options).performClick();
        activity.selectionBar.dialog.getCustomView().findViewById(R.id.ll_share_all).performClick();
        // The activity started is a chooser, and the send intent is wrapped in it under
        // EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // Remove from the queue (the queue page's own action).
        row(0).performLongClick();
        row(2).performLongClick();
        activity.findViewById(R.id.ll_options).performClick();
        View remove = activity.selectionBar.dialog.getCustomView().findViewById(R.id.ll_remove_from_queue);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        host.idle();
        // Removing Alpha and Gamma leaves only Beta. The selection is then emptied and its panel
        // hidden.
        assertEquals(Arrays.asList(beta), host.service.getCurrentQueue().songs);
        assertEquals(0, SongSelection.count());
        assertFalse(activity.findViewById(R.id.tv_noOfSongsSelected).isShown());
    }

    @Test
    public void menuAndSongActions() throws Exception {
        // Sleep timer on the service.
        shadowOf(activity).clickMenuItem(R.id.mi_sleepTimer);
        MaterialDialog timer = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((TextView) timer.findViewById(R.id.et_timer_mm)).setText("30");
        timer.findViewById(R.id.b_setTimer).performClick();
        // 30 minutes are entered; the end time is compared against 29 minutes from now, so the
        // time the test takes does not matter.
        assertTrue(host.service.sleepTimerEnd > System.currentTimeMillis() + 29 * 60000L);

        shadowOf(activity).clickMenuItem(R.id.mi_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Delete, once confirmed, removes the file, its MediaStore row and, by the library scan, the song from the queue.
        MusicActivity.deleteSongs(activity, new ArrayList<>(Arrays.asList(alpha)));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(new File(alpha.path).exists());
        assertEquals(0, activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.DATA + " = ?", new String[]{alpha.path}, null).getCount());
        // The song leaves the service's queue only once the library scan has run.
        host.finishBackgroundWork();
        assertEquals(Arrays.asList(beta, gamma), host.service.getCurrentQueue().songs);

        // The tag editor and the artist's page.
        activity.showTagEditor(activity, beta, 1);
        Intent tags = shadowOf(activity).getNextStartedActivity();
        assertEquals(beta.path, tags.getStringExtra("path"));
        // The tab number passed to showTagEditor goes into the intent's "tab" extra.
        assertEquals(1, tags.getIntExtra("tab", 0));
        assertNotNull(activity.artistsFragment);
        activity.openArtist(beta, beta.artist);
        // openArtist switches the pager to the index that artistsFragment has in pages.
        assertEquals(Arrays.asList(activity.pages).indexOf(activity.artistsFragment), activity.viewPager.getCurrentItem());
    }
}
