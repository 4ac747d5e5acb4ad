/*
 * A started Service with no work of its own: onStartCommand only returns START_NOT_STICKY, and
 * binding is refused.
 */
package com.norsanor.player.free.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Does nothing itself: MusicService starts it in onDestroy, so that a started service keeps the
 * process alive while the queues are written in the background, and stops it after the write.
 */
public class TaskSaviour extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Not restarted when the process dies anyway.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means no client can bind to this service.
		return null;
	}
}
