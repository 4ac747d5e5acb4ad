/*
 * Exercises MusicService's stack of named queues and its play counting, through direct service
 * calls and start commands. Each test starts on the saved queue [A, B, C] at A, with songs of 10
 * s. Assertions read the queue list, the current queue and song, MusicService.currentPath and the
 * play counts in MyApplication.songStats.
 */
package com.norsanor.player.free.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The service's stack of queues and its play counting, started on the saved queue [a, b, c] at a. */
@RunWith(RobolectricTestRunner.class)
public class QueueEngineTest {
    private AppHost host;
    private MusicService service;
    private Song a, b, c;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        a = host.addSong("A", "Ann", "One", 10000);
        b = host.addSong("B", "Bob", "One", 10000);
        c = host.addSong("C", "Cy", "Two", 10000);
        host.savedQueue(0, a, b, c);
        service = host.startService();
    }

    @After
    public void stop() {
        host.stopService();
        MyApplication.setQueueState(null);
    }

    private static ArrayList<Song> list(Song... songs) {
        // A mutable ArrayList is built, since Arrays.asList alone gives a fixed-size list.
        return new ArrayList<>(Arrays.asList(songs));
    }

    @Test
    public void aNamedQueueIsReusedTheStackKeepsTwentyAndMissingFilesAreSkipped() {
        // Starting at index 1 of [B, C] makes C play in a new queue named Album X, the second on
        // the stack.
        service.addSongsToQueue(list(b, c), 1, "Album X", true, false);
        assertEquals(2, service.queues.size());
        assertEquals("Album X", service.getCurrentQueue().queueName);
        assertEquals(c.path, MusicService.currentPath);
        assertFalse(service.paused);

        // the same name again: that queue, without a second b, b playing
        service.addSongsToQueue(list(b), 0, "Album X", true, false);
        assertEquals(2, service.queues.size());
        // The earlier B is dropped and the new one appended, so [B, C] becomes [C, B], with B
        // playing.
        assertEquals(list(c, b), service.getCurrentQueue().songs);
        assertEquals(b.path, MusicService.currentPath);

        // the oldest queue goes when a 21st comes; the playing one stays current
        String first = service.queues.get(0).queueName;
        // 19 more queues would bring the count to 21, so the oldest, the saved queue, is removed
        // to keep 20.
        for (int i = 0; i < 19; i++) service.addSongsToQueue(list(a), 0, "N" + i, false, false);
        assertEquals(20, service.queues.size());
        assertEquals(-1, service.indexOfQueue(first));
        assertEquals("Album X", service.getCurrentQueue().queueName);
        assertEquals(b.path, MusicService.currentPath);

        // a song whose file is gone is dropped and the next one plays
        new File(c.path).delete();
        // Item 0 of [C, B] is C, whose file was deleted, so C is removed from the queue and B
        // plays.
        service.playQueueItem(service.queueIndex, 0);
        assertEquals(list(b), service.getCurrentQueue().songs);
        assertEquals(b.path, MusicService.currentPath);

        // songs added to a queue below the playing one, without going to it: that queue goes on
        // top, and the playing queue and song stay
        service.playQueueItem(19, 0);
        service.addSongsToQueue(list(b), 0, "Album X", false, false);
        // peek shows Album X on top of the stack while the current queue stays N18 at A.
        assertEquals("Album X", service.queues.peek().queueName);
        assertEquals("N18", service.getCurrentQueue().queueName);
        assertEquals(a, service.getCurrentSong());
    }

    @Test
    public void songsToPlayNextFollowTheCurrentOneInTheirOrder() {
        service.playSongsNext(list(c, b), false);
        // C and B go right after A in the order given, and the position stays on A.
        assertEquals(list(a, c, b), service.getCurrentQueue().songs);
        assertEquals(0, service.getCurrentQueue().position);
        assertEquals(host.app.getResources().getQuantityString(R.plurals.x_songs_added_after_current, 2, 2), ShadowToast.getTextOfLatestToast());
    }

    /** The app's classes read the time from Robolectric's clock, so only the time let pass has played. */
    @Test
    @Config(instrumentedPackages = "com.norsanor.player.free.download")
    public void aSongCountsAsPlayedOnceItsShareOfTimeHasPlayed() {
        service.onStartCommand(new Intent(host.app, MusicService.class).setAction("ACTION_PLAY"), 0, 2);
        // 4 s of 10 s is more than the 30 % asked for, 2 s is not
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        service.onStartCommand(new Intent(host.app, MusicService.class).setAction("ACTION_NEXT"), 0, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        service.onStartCommand(new Intent(host.app, MusicService.class).setAction("ACTION_NEXT"), 0, 4);
        HashMap<String, Integer> counts = MyApplication.songStats.getPlayCounts();
        // A played 4 s of 10 s, which is 40 %, and counts once. B played 2 s, which is 20 %, and
        // has no entry.
        assertEquals(Integer.valueOf(1), counts.get(a.path));
        assertNull(counts.get(b.path));

        // a share out of range is set back to 30 %
        String key = host.app.getString(R.string.key_min_playback_req);
        service.prefs.edit().putString(key, "150").commit();
        service.playPrevious();
        // The out-of-range 150 has been replaced by 30 in the preferences by the time playPrevious
        // returns.
        assertEquals("30", service.prefs.getString(key, null));
    }
}
