/*
 * Each test starts MusicService through AppHost on a saved queue of songs a and b, sends it
 * commands, and checks its state, broadcasts, alarms, notification and saved file. command calls
 * onStartCommand directly rather than through a started intent, then idles so that posted work
 * runs. @After stops the service and clears the in-memory queue state, so nothing carries into the
 * next test.
 */
package com.norsanor.player.free.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import in.jalnerex.utils.SongSerializer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** MusicService's life from start to close, with the songs a and b of 60 s each in the saved queue. */
@RunWith(RobolectricTestRunner.class)
public class ServiceLifecycleTest {
    private AppHost host;
    private Song a, b;

    @Before
    public void songs() throws Exception {
        host = new AppHost();
        a = host.addSong("Song A", "Ann", "Album", 60000);
        b = host.addSong("Song B", "Bob", "Album", 60000);
        // Position 0, so Song A is current.
        host.savedQueue(0, a, b);
    }

    @After
    public void stop() {
        host.stopService();
        MyApplication.setQueueState(null);
    }

    private void command(String action) {
        // startId 2 follows the launching command's.
        host.service.onStartCommand(new Intent(host.app, MusicService.class).setAction(action), 0, 2);
        host.idle();
    }

    /**
     * Counts the "com.android.music.playstatechanged" broadcasts sent so far, the signal these
     * tests use for a change of play state.
     */
    private int playStateBroadcasts() {
        int n = 0;
        for (Intent i : shadowOf(host.app).getBroadcastIntents())
            if ("com.android.music.playstatechanged".equals(i.getAction())) n++;
        return n;
    }

    @Test
    public void playAndPauseCommandsOnlyChangeTheOtherState() {
        MusicService service = host.startService();
        // The service starts paused, so this pause changes nothing and sends no broadcast; of the
        // two plays only the first changes the state, which gives one broadcast.
        command("ACTION_PAUSE");
        assertTrue(service.paused);
        assertEquals(0, playStateBroadcasts());
        command("ACTION_PLAY");
        command("ACTION_PLAY");
        assertFalse(service.paused);
        assertTrue(MusicService.mediaPlayer.isPlaying());
        assertEquals(1, playStateBroadcasts());
    }

    @Test
    public void aPlayerErrorMovesOnToTheNextSongExceptError38() {
        MusicService service = host.startService();
        command("ACTION_PLAY");
        // Error -38 leaves Song A in place; any other error, here 1, moves on to Song B at
        // position 1.
        shadowOf(MusicService.mediaPlayer).invokeErrorListener(-38, 0);
        assertEquals(a.path, MusicService.currentPath);
        shadowOf(MusicService.mediaPlayer).invokeErrorListener(1, 0);
        host.idle();
        assertEquals(b.path, MusicService.currentPath);
        assertEquals(1, service.getCurrentQueue().position);
    }

    @Test
    public void sleepTimerClosesTheAppWhilePlaying() {
        MusicService service = host.startService();
        command("ACTION_PLAY");
        // setSleepTimer returns the trigger time of the alarm it schedules for 60000 ms ahead.
        long end = service.setSleepTimer(60000);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(end, alarm.triggerAtTime);
        assertEquals("ACTION_SLEEP_TIMER_CLOSE", shadowOf(alarm.operation).getSavedIntent().getAction());
        alarms.fireAlarm(alarm);
        // MyReceiver gets the broadcast on the main thread and starts the service with it
        host.idle();
        host.deliverCommands();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(host.app.getString(R.string.app_closed_because_of_sleep_timer), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closingTellsTheAppAndSavesTheQueueWithItsPosition() throws Exception {
        MusicService service = host.startService();
        final boolean[] told = new boolean[1];
        service.setCallback(new MusicService.QueueCallback() {
            public void onQueueChanged() {}
            public void onServiceClose() { told[0] = true; }
        });
        command("ACTION_PLAY");
        // 42000 ms in; the saved queue keeps this and is read back as 42000 / 1000 = 42 s.
        service.seekTo(42000);
        command("ACTION_CLOSE");
        assertTrue(told[0]);
        assertTrue(shadowOf(service).isStoppedBySelf());

        host.stopService();
        host.serviceController = null;
        host.finishBackgroundWork();
        // After destroy and background work, the static instance and path are cleared, no
        // notification is left, and 0.qstk holds the queue.
        assertNull(MusicService.instance);
        assertNull(MusicService.currentPath);
        assertEquals(0, shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        SongSerializer.SongFileStore.QueueState saved = SongSerializer.SongFileStore.readQueueState(new File(host.app.getFilesDir(), "0.qstk"));
        assertEquals(42, saved.queue.get(0).progressMils / 1000);
    }

    @Test
    public void unbindingStopsTheServiceOnlyWithNothingToPlay() {
        MusicService service = host.startService();
        // Unbinding while there is a queue to play leaves the service running; once removeQueue(0)
        // removes the only queue, the same unbind stops it.
        host.serviceController.unbind();
        assertFalse(shadowOf(service).isStoppedBySelf());
        service.removeQueue(0);
        host.serviceController.unbind();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void withoutStoragePermissionTheServiceStopsAndOpensTheApp() {
        // Without storage permission the service stops itself at start, reopens MusicActivity with
        // FLAG_ACTIVITY_CLEAR_TASK and shows a toast saying why.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MusicService service = host.startService();
        assertTrue(shadowOf(service).isStoppedBySelf());
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MusicActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(host.app.getString(R.string.app_reqiures_permissions_to_run), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMediaStoreChangeHasTheAppReadTheLibraryAgain() throws Exception {
        MusicService service = host.startService();
        ActivityController<MusicActivity> controller = host.launch();
        host.finishBackgroundWork();
        assertFalse(service.contentChanged);

        // Adding a song to the media store sets contentChanged; pausing and resuming the activity
        // reloads the library, now three songs, and clears the flag.
        host.addSong("Song C", "Cy", "Later", 60000);
        host.idle();
        assertTrue(service.contentChanged);
        controller.pause().resume();
        host.finishBackgroundWork();
        assertFalse(service.contentChanged);
        assertEquals(3, MyApplication.musicLibrary.getAllSongs().size());
        controller.pause().stop().destroy();
    }
}
