/*
 * MediaPlayer subclass that keeps a volume percentage and turns it into channel gains, reports
 * playback speed with a fallback of 1, and lets reset through only once a data source has been
 * set. Each setDataSource overload calls the parent first, so the flag is set only when that
 * returns without throwing; nothing clears it later.
 */
package com.norsanor.player.free.download;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.HttpCookie;
import java.util.List;
import java.util.Map;

public class VolumeMediaPlayer extends MediaPlayer {
    /**
     * Per-channel divisors for the percentage; at 100 each, a level of 100 gives gain 1.0 and 50
     * gives 0.5.
     */
    private int leftScale = 100;
    private int rightScale = 100;
    private int volume = 100;
    private boolean sourceSet =false;

    public int getVolume() {
        return volume;
    }

    /**
     * The percentage is stored even when setVolume then throws; the failure is only printed.
     */
    public void setVolumeLevel(int percent) {
        volume = percent;
        float left = volume / (float) leftScale;
        float right = volume / (float) rightScale;
        try {
            this.setVolume(left, right);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * PlaybackParams exist only from API 23; older devices and any failure while reading them
     * report normal speed 1.
     */
    public float getPlaybackSpeed() {
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M) return 1;
        try {
            return this.getPlaybackParams().getSpeed();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 1;
    }

    // Resetting is skipped until a data source has been set.
    @Override
    public void reset() {
        if (sourceSet) super.reset();
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        super.setDataSource(context, uri);
        sourceSet =true;
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        super.setDataSource(context, uri, headers);
        sourceSet =true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers, List<HttpCookie> cookies) throws IOException {
        super.setDataSource(context, uri, headers, cookies);
        sourceSet =true;
    }

    @Override
    public void setDataSource(AssetFileDescriptor afd) throws IOException {
        super.setDataSource(afd);
        sourceSet =true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void setDataSource(MediaDataSource dataSource) {
        super.setDataSource(dataSource);
        sourceSet =true;
    }

    @Override
    public void setDataSource(FileDescriptor fd) throws IOException {
        super.setDataSource(fd);
        sourceSet =true;
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        super.setDataSource(fd, offset, length);
        sourceSet =true;
    }

    @Override
    public void setDataSource(String path) throws IOException {
        super.setDataSource(path);
        sourceSet =true;
    }
}
