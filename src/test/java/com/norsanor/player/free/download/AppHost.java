/*
 * Sets up a Robolectric application as a device would. The constructor registers the MediaStore
 * provider and grants storage access. addSong writes real WAV files together with their MediaStore
 * rows and ShadowMediaPlayer info, and savedQueue stores a queue for the service to restore. Call
 * songs and the queue first, then startService, then launch, because launch and deliverCommands
 * hand commands to the service field that startService sets. idle and finishBackgroundWork advance
 * the main looper and the AsyncTask executor between steps.
 */
package com.norsanor.player.free.download;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;

import in.jalnerex.utils.SongSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import host.MediaStoreProvider;

/**
 * What the device does for the app under Robolectric, for the tests and the start example: audio
 * files with their MediaStore rows (the media scanner's part) and their media info for Robolectric's
 * MediaPlayer, the storage permission granted, MusicService started and bound as the system starts it
 * for the activity, and the commands the app sends the service delivered to it.
 */
class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<MusicService> serviceController;
    MusicService service;

    AppHost() {
        // Registers under the "media" authority, the one MediaStore URIs use, so the app's queries
        // reach the test provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A short tone as an 8 kHz 16-bit mono WAV under files/Music, known to MediaStore and MediaPlayer. */
    Song addSong(String title, String artist, String album, int durationMs) throws Exception {
        return addSong("Music", title, artist, album, durationMs);
    }

    /** The same under files/ and the given folder path. */
    Song addSong(String folder, String title, String artist, String album, int durationMs) throws Exception {
        File file = new File(new File(app.getFilesDir(), folder), title + ".wav");
        file.getParentFile().mkdirs();
        // 8 samples per millisecond at 8000 Hz: 1000 ms gives 8000 samples, 16000 data bytes and a
        // 16044-byte file.
        int samples = 8 * durationMs;
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        // A canonical 44-byte header: the RIFF size is the file length minus 8, then PCM format 1,
        // one channel, 8000 Hz, a byte rate of 16000 (8000 × 2 bytes), block align 2 and 16 bits
        // per sample.
        wav.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * samples);
        // A 440 Hz sine at amplitude 4000, well inside the 16-bit range.
        for (int i = 0; i < samples; i++) wav.putShort((short) (4000 * Math.sin(i * 2 * Math.PI * 440 / 8000)));
        FileOutputStream out = new FileOutputStream(file);
        out.write(wav.array());
        out.close();

        ContentValues row = new ContentValues();
        row.put(MediaStore.Audio.Media.DATA, file.getPath());
        row.put(MediaStore.Audio.Media.TITLE, title);
        row.put(MediaStore.Audio.Media.ARTIST, artist);
        row.put(MediaStore.Audio.Media.ALBUM, album);
        // Ids come from the names' hash codes, so songs sharing an album or artist name share its
        // id; the returned Song uses the same album id.
        row.put(MediaStore.Audio.Media.ALBUM_ID, Math.abs(album.hashCode()));
        row.put(MediaStore.Audio.Media.ARTIST_ID, Math.abs(artist.hashCode()));
        row.put(MediaStore.Audio.Media.DURATION, durationMs);
        row.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        // MediaStore dates are in seconds, while lastModified is in milliseconds.
        row.put(MediaStore.Audio.Media.DATE_ADDED, file.lastModified() / 1000);
        row.put(MediaStore.Audio.Media.DATE_MODIFIED, file.lastModified() / 1000);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        // Robolectric's MediaPlayer accepts only data sources it has media info for; this info
        // gives the duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return new Song(file.getPath(), title, album, artist, durationMs, Math.abs(album.hashCode()));
    }

    /** The queue a previous session left, as MusicService finds it when it starts. */
    void savedQueue(int position, Song... songs) {
        Stack<SongQueue> queues = new Stack<>();
        // The queue gets nextQueueName's first choice, so a queue made later is named with " B".
        queues.push(new SongQueue(new ArrayList<>(Arrays.asList(songs)), position, app.getString(R.string.play_queue) + " A"));
        MyApplication.setQueueState(new SongSerializer.SongFileStore.QueueState(queues, 0));
    }

    /** Starts MusicService as the system does (ACTION_INIT) and gives bindService its binder. */
    MusicService startService() {
        serviceController = Robolectric.buildService(MusicService.class, new Intent(app, MusicService.class).setAction("ACTION_INIT"));
        // This command has startId 1; deliverCommands numbers later commands from 2.
        service = serviceController.create().startCommand(0, 1).get();
        // Must come before launch: the activity's bindService is answered with this instance's
        // binder only once it is registered.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.onBind(null));
        idle();
        return service;
    }

    /** Launches the app by its launcher intent. */
    ActivityController<MusicActivity> launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MusicActivity> controller = Robolectric.buildActivity(MusicActivity.class, launch).setup();
        deliverCommands();
        return controller;
    }

    /** Hands the service the commands the app started it with (seek, skip ...); Robolectric lists binds there too. */
    void deliverCommands() {
        Intent command;
        int startId = 2;
        // getNextStartedService removes each recorded intent, so a later call sees only commands
        // sent since; binds, and intents without an action or not aimed at MusicService, are
        // dropped.
        while ((command = shadowOf(app).getNextStartedService()) != null)
            if (command.getAction() != null && command.getComponent() != null
                    && MusicService.class.getName().equals(command.getComponent().getClassName()))
                service.onStartCommand(command, 0, startId++);
        idle();
    }

    /** Runs what is due on the main thread, frames included. */
    void idle() {
        // 50 ms of simulated time is enough for two 20 ms fade steps but not a whole 400 ms fade,
        // so waiting out a fade's end takes more idling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Waits for the app's background tasks (the library scan) to end and delivers their results. */
    void finishBackgroundWork() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in order, so this one runs only after the tasks
        // queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        // After 20 s the wait gives up and the method carries on.
        done.await(20, TimeUnit.SECONDS);
        // Results of finished tasks are posted to the main looper; idling delivers them.
        idle();
    }

    void stopService() {
        // Does nothing if startService was never called; destroy runs the service's onDestroy.
        if (serviceController != null) serviceController.destroy();
    }
}
