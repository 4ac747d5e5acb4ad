/*
 * Base activity that wraps every context with LocaleUtils and reports start and stop to
 * MyApplication. On stop it asks a running MusicService to schedule its auto close unless music is
 * playing.
 */
package com.norsanor.player.free.download;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.app.AppCompatActivity;

import in.jalnerex.utils.LocaleUtils;

public class BaseActivity extends AppCompatActivity {
    @Override
protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(LocaleUtils.wrapContext(newBase));
}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleUtils.wrapContext(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MyApplication.activityStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyApplication.activityStopped();

        try {
            MusicService musicService = MusicService.instance;
            // Auto close is scheduled when the service exists and is not prepared, has no player,
            // or its player is not playing; only an actively playing track skips it.
            if (musicService != null && (!MusicService.prepared || MusicService.mediaPlayer == null || !MusicService.mediaPlayer.isPlaying()))
                musicService.scheduleAutoClose();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
