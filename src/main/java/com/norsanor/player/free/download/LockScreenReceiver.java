/*
 * Brings up LockScreenActivity on screen-on and screen-off broadcasts, but only while a stored
 * preference allows it and MusicService has a live instance that was not paused by focus loss and
 * whose AudioManager reports normal mode. An existing live activity instance is refreshed instead
 * of being launched again.
 */
package com.norsanor.player.free.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public class LockScreenReceiver extends BroadcastReceiver {

    private void startLockScreen(Context context) {
        Intent intent = new Intent(context, LockScreenActivity.class);
        if (LockScreenActivity.instance == null) {
            // A receiver's context has no activity task of its own, so NEW_TASK is needed for
            // startActivity to succeed here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            context.startActivity(intent);
        } else {
            LockScreenActivity.instance.refresh();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any Throwable from the checks or the launch is printed and swallowed, so the broadcast
        // then has no effect.
        try {
            boolean lockScreenEnabled = context.getSharedPreferences("PP", Context.MODE_PRIVATE).getBoolean("B_MLCKSN", false);
            if (MusicService.instance != null && lockScreenEnabled && !MusicService.instance.pausedByFocusLoss && MusicService.instance.audioManager != null
                    && MusicService.instance.audioManager.getMode() == AudioManager.MODE_NORMAL &&
                    (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) || Intent.ACTION_SCREEN_ON.equals(intent.getAction()))) {
                startLockScreen(context);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
