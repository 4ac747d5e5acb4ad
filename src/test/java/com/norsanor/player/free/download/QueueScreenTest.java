/*
 * Drives MusicActivity's queue page and its dialogs against a running MusicService, then checks
 * both the page's views and the service's queue state after each click. launch builds two queues
 * as a stack and hands them to MyApplication before the service starts, then opens the activity,
 * so every test begins viewing and playing "Mine". Page views are looked up fresh through
 * queuePage, which idles first. RecyclerView rows are reached through row, which lays the list out
 * so its holders exist. Teardown runs opposite to setup: background work first, then the activity,
 * then the service.
 */
package com.norsanor.player.free.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import in.jalnerex.utils.SongSerializer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The queue page of MusicActivity as launched, on the queues a previous session left:
 * "Later" = [Gamma] left at 30 s, then "Mine" = [Alpha, Beta, Gamma] playing Beta.
 */
@RunWith(RobolectricTestRunner.class)
public class QueueScreenTest {
    private AppHost host;
    private ActivityController<MusicActivity> controller;
    private MusicActivity activity;
    private Song alpha, beta, gamma;
    private SongQueue later, mine;

    @Before
    public void launch() throws Exception {
        host = new AppHost();
        alpha = host.addSong("Alpha", "Ann", "First", 180000);
        beta = host.addSong("Beta", "Bob", "First", 200000);
        gamma = host.addSong("Gamma", "Cy", "Second", 160000);
        // "Later" is pushed first, so it sits at stack index 0 and shows as queue 1, while "Mine"
        // on top is index 1 and shows as "2. Mine"; its progress of 30000 ms is where a resume of
        // Later starts, at 30 s.
        later = new SongQueue(new ArrayList<>(Arrays.asList(gamma)), 0, "Later");
        later.setProgress(30000);
        // Position 1 makes Beta the playing song; the 1 given to QueueState below matches the
        // queueIndex the tests expect the service to report for Mine.
        mine = new SongQueue(new ArrayList<>(Arrays.asList(alpha, beta, gamma)), 1, "Mine");
        Stack<SongQueue> queues = new Stack<>();
        queues.push(later);
        queues.push(mine);
        // Set before startService so the service starts on these two queues.
        MyApplication.setQueueState(new SongSerializer.SongFileStore.QueueState(queues, 1));
        host.startService();
        controller = host.launch();
        activity = controller.get();
    }

    @After
    public void close() throws Exception {
        host.finishBackgroundWork();
        controller.pause().stop().destroy();
        host.stopService();
    }

    /**
     * Idles first so updates posted by the last click have reached the page before the view is
     * read.
     */
    private View queuePage(int id) {
        host.idle();
        return activity.queueFragment.getView().findViewById(id);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static View row(RecyclerView list, int position) {
        // RecyclerView creates view holders only during layout, so the list is measured and laid
        // out at a fixed 480 by 800 px; without this findViewHolderForAdapterPosition returns null
        // and the chained itemView throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private MaterialDialog latestDialog() {
        host.idle();
        // Idles so a dialog opened by the preceding click is already shown and is the latest one.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theQueueDialogRenamesUniquelyAndChoosesTheQueueViewedNotPlayed() {
        assertEquals("2. Mine", text(queuePage(R.id.sp_songQueues)));
        queuePage(R.id.sp_songQueues).performClick();
        RecyclerView rows = (RecyclerView) latestDialog().getCustomView();

        row(rows, 0).findViewById(R.id.iv_rename).performClick();
        MaterialDialog rename = latestDialog();
        // The typed name is trimmed before the uniqueness check, so " Mine " collides with the
        // existing "Mine": a toast names it and Later keeps its name, while " Soon " below is
        // accepted as "Soon".
        rename.getInputEditText().setText(" Mine ");
        rename.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(activity.getString(R.string.already_a_queue_with_name_x, "Mine"), ShadowToast.getTextOfLatestToast());
        assertEquals("Later", later.queueName);
        row(rows, 0).findViewById(R.id.iv_rename).performClick();
        rename = latestDialog();
        rename.getInputEditText().setText(" Soon ");
        rename.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Soon", later.queueName);

        // Choosing row 0 changes only the viewed queue: the page shows "1. Soon" with counter 1/1
        // (position 0 of one song, shown one-based), while the service stays on queue index 1 and
        // keeps playing Beta.
        row(rows, 0).performClick();
        assertEquals("1. Soon", text(queuePage(R.id.sp_songQueues)));
        assertEquals("1/1", text(queuePage(R.id.tv_counter)));
        assertEquals(1, host.service.queueIndex);
        assertEquals(beta, host.service.getCurrentSong());
    }

    @Test
    public void deletingQueuesInTheDialogKeepsTheViewedQueueOrShowsTheOneInItsPlace() {
        // Adds a third queue, "Third", so the dialog lists Later, Mine and Third with Mine still
        // viewed.
        host.service.addSongsToQueue(new ArrayList<>(Arrays.asList(alpha)), 0, "Third", false, false);
        queuePage(R.id.sp_songQueues).performClick();
        RecyclerView rows = (RecyclerView) latestDialog().getCustomView();
        row(rows, 0).findViewById(R.id.iv_queue_delete).performClick();
        // Deleting Later, row 0, keeps Mine viewed and renumbers it from 2 to 1.
        assertEquals("1. Mine", text(queuePage(R.id.sp_songQueues)));
        row(rows, 0).findViewById(R.id.iv_queue_delete).performClick();
        // Row 0 is now Mine, the viewed queue; once it is deleted Third moves into row 0 with its
        // radio button checked, and the page shows it after the dialog closes.
        assertTrue(((CompoundButton) row(rows, 0).findViewById(R.id.rb_radioButton)).isChecked());
        latestDialog().dismiss();
        assertEquals("1. Third", text(queuePage(R.id.sp_songQueues)));
    }

    @Test
    public void theQueuePageRestoredOffScreenIsSavedAgain() {
        // Page 4 moves the queue page, item 0, off screen; the first recreate restores it there
        // unshown, the second saves that restored state again, and the page must still get an
        // adapter once it is shown.
        activity.viewPager.setCurrentItem(4, false);
        host.idle();
        controller.recreate();
        controller.recreate();
        activity = controller.get();
        activity.viewPager.setCurrentItem(0, false);
        host.idle();
        assertNotNull(activity.queueFragment.queueAdapter);
    }

    @Test
    public void nextAtTheEndOfTheLastQueueGoesToTheFirstQueueOnlyWhenSet() {
        // Mine is at Beta, position 1 of 3, so the first next reaches Gamma; at the end of the
        // last queue the second next returns false, toasts and stays on Mine.
        assertTrue(host.service.playNext());
        assertEquals(gamma, host.service.getCurrentSong());
        assertFalse(host.service.playNext());
        assertEquals(activity.getString(R.string.end_of_last_queue), ShadowToast.getTextOfLatestToast());
        assertSame(mine, host.service.getCurrentQueue());

        // With R_SFFQ set true in "RPN", the same next moves on to the first queue, Later.
        activity.getSharedPreferences("RPN", 0).edit().putBoolean("R_SFFQ", true).commit();
        assertTrue(host.service.playNext());
        assertSame(later, host.service.getCurrentQueue());
        // the queue page follows, and the first queue starts over
        assertEquals("1. Later", text(queuePage(R.id.sp_songQueues)));
        assertEquals(0, MusicService.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void playNextFromASongsOptionsPutsItAfterTheCurrentSong() {
        // Row 0 is Alpha, before the current Beta at position 1; play next moves it right after
        // Beta, giving Beta, Alpha, Gamma, with Beta still current and a toast counting one song.
        row((RecyclerView) queuePage(R.id.rv_queueSongs), 0).findViewById(R.id.iv_options).performClick();
        latestDialog().findViewById(R.id.ll_play_next).performClick();
        assertEquals(Arrays.asList(beta, alpha, gamma), mine.songs);
        assertEquals(beta, host.service.getCurrentSong());
        assertEquals(activity.getResources().getQuantityString(R.plurals.x_songs_added_after_current, 1, 1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sortingByDurationKeepsTheCurrentSong() {
        queuePage(R.id.iv_reorder).performClick();
        RecyclerView items = latestDialog().getRecyclerView();
        // 10: duration ascending
        row(items, 10).performClick();
        // Durations of 160 s, 180 s and 200 s order the songs Gamma, Alpha, Beta; Beta stays
        // current but is now third, so the counter reads 3/3.
        assertEquals(Arrays.asList(gamma, alpha, beta), mine.songs);
        assertEquals(beta, host.service.getCurrentSong());
        assertEquals("3/3", text(queuePage(R.id.tv_counter)));
    }

    @Test
    public void savingTheQueueMakesAPlaylistOfItsSongsNamedAfterIt() {
        queuePage(R.id.iv_save).performClick();
        MaterialDialog dialog = latestDialog();
        // The playlist name field starts with the queue's own name.
        assertEquals("Mine", text(dialog.findViewById(R.id.et_playlistName)));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Arrays.asList(alpha, beta, gamma), FavoritesManager.getPlaylist(activity, "Mine").songs);
    }

    @Test
    public void aResumedQueueGoesOnTopAndPlaysWhereItWasLeftAndDeletingTheOtherLeavesIt() {
        queuePage(R.id.sp_songQueues).performClick();
        // Picks Later, row 0, to view; resume then moves it above Mine in the service's list and
        // makes it current.
        row((RecyclerView) latestDialog().getCustomView(), 0).performClick();
        queuePage(R.id.iv_queueResume).performClick();
        host.idle();
        // Later is now at index 1 as the current queue and plays Gamma from its saved 30000 ms,
        // which gives 30000 / 1000 = 30 s.
        assertEquals(Arrays.asList(mine, later), host.service.queues);
        assertEquals(1, host.service.queueIndex);
        assertEquals(gamma.path, MusicService.currentPath);
        assertEquals(30, MusicService.mediaPlayer.getCurrentPosition() / 1000);
        assertEquals(activity.getString(R.string.this_queue_is_resumed), ShadowToast.getTextOfLatestToast());
        assertEquals("2. Later", text(queuePage(R.id.sp_songQueues)));

        queuePage(R.id.sp_songQueues).performClick();
        // After the resume Mine is row 0; deleting it with the page's button while Later plays
        // leaves Later alone, still current and playing Gamma, and renumbered to 1.
        row((RecyclerView) latestDialog().getCustomView(), 0).performClick();
        queuePage(R.id.iv_queue_delete).performClick();
        assertEquals(Arrays.asList(later), host.service.queues);
        assertSame(later, host.service.getCurrentQueue());
        assertEquals(gamma.path, MusicService.currentPath);
        assertEquals("1. Later", text(queuePage(R.id.sp_songQueues)));
    }
}
