/*
 * Drives the music service the way other apps and the system do: taps on the inflated
 * notification, direct calls into the media session's callback, a media browser service's tree of
 * items, voice searches, audio focus changes and the broadcasts the service sends. Each test
 * builds a fresh host with three 20 s songs and starts the service. It then issues a command and
 * runs host.idle() and host.deliverCommands() before checking MusicService's static current path
 * and player position, or the session's state. Every test relies on setup clearing any leftover
 * session and on teardown stopping the service and dropping the queue state.
 */
package com.norsanor.player.free.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * What reaches the service from outside the app's screens: notification, media session and media
 * browsers, audio focus, and what the service tells other apps. Library: Alpha (Ann, First), Beta
 * (Bob, First), Gamma (Ann, Second).
 */
@RunWith(RobolectricTestRunner.class)
public class OutsideControlsTest {
    private AppHost host;
    private Song alpha, beta, gamma;

    @Before
    public void library() throws Exception {
        // A session left by an earlier test's browser would send its commands to that test's app.
        MediaBrowserServiceImpl.running = false;
        MediaSessionHelper.release();
        host = new AppHost();
        alpha = host.addSong("Alpha", "Ann", "First", 20000);
        beta = host.addSong("Beta", "Bob", "First", 20000);
        gamma = host.addSong("Gamma", "Ann", "Second", 20000);
        // The song map is loaded only after all three songs are added, so the browser, searches
        // and queues below see Alpha, Beta and Gamma.
        MyApplication.musicLibrary.loadSongMap(false);
    }

    @After
    public void stop() {
        host.stopService();
        // The queue state is set statically on MyApplication rather than on the host, so it is
        // cleared here or the next test would start on this test's queue.
        MyApplication.setQueueState(null);
    }

    /**
     * The session's callback, as the system calls it for a command of a media app or car holding the
     * session's token (Robolectric carries no commands between controller and session).
     */
    private MediaSession.Callback session() {
        // The session's mCallback field holds an object whose own mCallback is the callback
        // returned here. Calling it directly stands in for the system routing a controller's
        // command, and the return is cast to MediaSession.Callback.
        Object session = MediaSessionHelper.getMediaSession(host.app).getMediaSession();
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");
    }

    /** The metadata the app last gave the session (which Robolectric's controllers don't see). */
    private String sessionTitle() {
        // Reads mMetadata from the compat session's mImpl; if no metadata has been set yet, data
        // is null and getString throws NullPointerException.
        MediaMetadataCompat data = ReflectionHelpers.getField(ReflectionHelpers.getField(MediaSessionHelper.getMediaSession(host.app), "mImpl"), "mMetadata");
        return data.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    private static List<String> titles(List<MediaBrowserCompat.MediaItem> items) {
        List<String> titles = new ArrayList<>();
        // Every item must carry a title, or toString() on it throws. The list keeps the items'
        // order, so it can be compared with a fixed List.of.
        for (MediaBrowserCompat.MediaItem item : items) titles.add(item.getDescription().getTitle().toString());
        return titles;
    }

    /**
     * The saved queue [Alpha, Beta] starts at Alpha: Next moves to Beta and starts playback, then
     * Pause pauses it. The big layout is inflated into a real view, so performClick fires each
     * button as a tap would.
     */
    @Test
    public void theNotificationButtonsCommandTheService() {
        host.savedQueue(0, alpha, beta);
        MusicService service = host.startService();
        View big = shadowOf(service).getLastForegroundNotification().bigContentView.apply(host.app, new FrameLayout(host.app));
        big.findViewById(R.id.ib_next).performClick();
        host.deliverCommands();
        assertEquals(beta.path, MusicService.currentPath);
        assertFalse(service.paused);
        big.findViewById(R.id.ib_pause).performClick();
        host.deliverCommands();
        assertTrue(service.paused);

        // the plain style with the advanced buttons skips 10 s
        service.prefs.edit().putInt("k_i_nstl", 0).commit();
        // After the style preference changes, the notification is rebuilt; the earlier inflated
        // view still holds the previous buttons, so the big view is inflated again below.
        service.updateNotification();
        big = shadowOf(service).getLastForegroundNotification().bigContentView.apply(host.app, new FrameLayout(host.app));
        big.findViewById(R.id.ib_forward).performClick();
        host.deliverCommands();
        // Starting from 0, one 10 s skip leaves the position between 10000 and 10999 ms, which
        // integer division maps to 10.
        assertEquals(10, MusicService.mediaPlayer.getCurrentPosition() / 1000);
    }

    @Test
    public void theSessionsTransportControlsReachTheService() {
        host.savedQueue(0, alpha, beta);
        MusicService service = host.startService();
        // The controller is fetched once and read after each command, since the playback state the
        // app sets on the session is visible to it, unlike the metadata.
        MediaControllerCompat controller = MediaSessionHelper.getMediaSession(host.app).getController();
        session().onSkipToNext();
        host.idle();
        host.deliverCommands();
        assertEquals(beta.path, MusicService.currentPath);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        session().onSeekTo(5000);
        host.idle();
        host.deliverCommands();
        // A seek to 5000 ms reads back as 5 through integer division.
        assertEquals(5, MusicService.mediaPlayer.getCurrentPosition() / 1000);
        session().onPause();
        host.idle();
        host.deliverCommands();
        assertTrue(service.paused);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());
    }

    /**
     * No queue is saved in this test, so the first play command starts from an empty queue.
     */
    @Test
    public void aMediaBrowserListsTheLibraryAndPlaysWhatIsChosen() {
        MusicService service = host.startService();
        // create() runs the browser service's onCreate. It is destroyed in the finally block, so
        // it never outlasts the test, even when an assertion fails.
        ServiceController<MediaBrowserServiceImpl> browserController = Robolectric.buildService(MediaBrowserServiceImpl.class).create();
        MediaBrowserServiceImpl browser = browserController.get();
        // the browser shares the playback session
        assertEquals(MediaSessionHelper.getMediaSession(host.app).getSessionToken(), browser.getSessionToken());
        try {
            List<MediaBrowserCompat.MediaItem> root = browser.getChildItems(browser.onGetRoot("com.example.car", 0, null).getRootId(), host.app.getResources());
            // The root from onGetRoot has six items; items 0 and 1 must be playable and item 3
            // must be the browsable album list.
            assertEquals(6, root.size());
            assertTrue(root.get(0).isPlayable());
            assertTrue(root.get(1).isPlayable());
            assertTrue(root.get(3).isBrowsable());
            List<MediaBrowserCompat.MediaItem> albums = browser.getChildItems(root.get(3).getMediaId(), host.app.getResources());
            // Albums come back as First then Second. Album First lists Alpha and Beta with each
            // song's artist as subtitle, so Beta shows Bob.
            assertEquals(List.of("First", "Second"), titles(albums));
            List<MediaBrowserCompat.MediaItem> first = browser.getChildItems(albums.get(0).getMediaId(), host.app.getResources());
            assertEquals(List.of("Alpha", "Beta"), titles(first));
            assertEquals("Bob", first.get(1).getDescription().getSubtitle().toString());

            // "resume" with nothing queued shuffles all songs
            session().onPlayFromMediaId(root.get(0).getMediaId(), null);
            host.idle();
            host.deliverCommands();
            assertEquals(host.app.getString(R.string.all_songs), service.getCurrentQueue().queueName);
            assertEquals(3, service.getCurrentQueue().songs.size());
            assertFalse(service.paused);

            // Choosing Beta from album First replaces the shuffled queue with one named after the
            // album, starting at the chosen song.
            session().onPlayFromMediaId(first.get(1).getMediaId(), null);
            host.idle();
            host.deliverCommands();
            assertEquals("First", service.getCurrentQueue().queueName);
            assertEquals(beta.path, MusicService.currentPath);
        } finally {
            browserController.destroy();
        }
    }

    @Test
    public void aVoiceSearchForAnArtistOrAGenrePlaysItsSongs() {
        MusicService service = host.startService();
        Bundle extras = new Bundle();
        extras.putString(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE);
        extras.putString(MediaStore.EXTRA_MEDIA_ARTIST, "Ann");
        // The artist extra "Ann" picks Alpha and Gamma in library order. The queue is named
        // "Search: " followed by the spoken query.
        session().onPlayFromSearch("songs by ann", extras);
        host.idle();
        host.deliverCommands();
        assertEquals("Search: songs by ann", service.getCurrentQueue().queueName);
        assertEquals(List.of(alpha, gamma), service.getCurrentQueue().songs);
        assertEquals(alpha.path, MusicService.currentPath);
        assertFalse(service.paused);

        ContentValues jazz = new ContentValues();
        jazz.put(MediaStore.Audio.Media.GENRE, "Jazz");
        // Beta's MediaStore row is matched by its DATA path and given the genre Jazz. The song map
        // is then reloaded with true so the new genre is read.
        host.app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, jazz, MediaStore.Audio.Media.DATA + " = ?", new String[]{beta.path});
        MyApplication.musicLibrary.loadSongMap(true);
        extras.putString(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE);
        extras.putString(MediaStore.EXTRA_MEDIA_GENRE, "Jazz");
        // The bundle still carries EXTRA_MEDIA_ARTIST "Ann" from the first search, yet only Beta
        // comes back, so the focus extra decides which field is searched.
        session().onPlayFromSearch("play jazz", extras);
        host.idle();
        host.deliverCommands();
        assertEquals(List.of(beta), service.getCurrentQueue().songs);
        assertEquals(beta.path, MusicService.currentPath);
    }

    @Test
    public void losingAudioFocusPausesAndOnlyThatPauseEndsOnRegainingIt() {
        host.savedQueue(0, alpha, beta);
        MusicService service = host.startService();
        // ACTION_PLAY goes in as a start command. The listener is then taken from the last focus
        // request the shadow AudioManager recorded.
        service.onStartCommand(new Intent(host.app, MusicService.class).setAction("ACTION_PLAY"), 0, 2);
        host.idle();
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) host.app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // The listener is called directly, and the pause is already in effect when it returns,
        // with no looper idle.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.paused);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service.paused);
        // A pause made through togglePlayPause is not undone by regaining focus; only the pause
        // caused by the transient loss is.
        service.togglePlayPause();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.paused);
    }

    @Test
    public void theSessionAndBroadcastsTellOtherAppsWhatPlays() {
        // With the saved queue at index 0, Alpha is the session's title as soon as the service has
        // started.
        host.savedQueue(0, alpha, beta);
        MusicService service = host.startService();
        assertEquals("Alpha", sessionTitle());

        service.onStartCommand(new Intent(host.app, MusicService.class).setAction("ACTION_NEXT"), 0, 2);
        host.idle();
        assertEquals("Beta", sessionTitle());
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        Intent meta = null, state = null;
        // Each loop keeps the last intent of each action among all broadcasts sent so far, so meta
        // and state hold the latest change.
        for (Intent i : sent) {
            if ("com.android.music.metachanged".equals(i.getAction())) meta = i;
            if ("com.android.music.playstatechanged".equals(i.getAction())) state = i;
        }
        assertEquals("Beta", meta.getStringExtra("track"));
        assertEquals("Bob", meta.getStringExtra("artist"));
        // Duration is read as a long extra; the default 0 makes a missing extra fail the check.
        assertEquals(20000, meta.getLongExtra("duration", 0));
        service.togglePlayPause();
        for (Intent i : shadowOf(host.app).getBroadcastIntents())
            if ("com.android.music.playstatechanged".equals(i.getAction())) state = i;
        assertEquals("Beta", state.getStringExtra("track"));
        // The default true makes a missing playing extra fail the check rather than pass it.
        assertFalse(state.getBooleanExtra("playing", true));

        // with no song left the session goes inactive
        service.removeQueue(0);
        // Queue 0 is the only queue here, so removing it leaves no song to play.
        assertFalse(MediaSessionHelper.getMediaSession(host.app).isActive());
    }
}
