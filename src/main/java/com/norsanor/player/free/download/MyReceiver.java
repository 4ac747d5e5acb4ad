/*
 * Forwards each broadcast it receives to MusicService as a service start carrying only the
 * broadcast's action, so alarms and noisy-audio events are handled in the service.
 */
package com.norsanor.player.free.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands what it receives to MusicService under the same action: the alarms ACTION_AUTO_CLOSE and
 * ACTION_SLEEP_TIMER_CLOSE that the service sets, and the system's AUDIO_BECOMING_NOISY.
 */
public class MyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AppUtils.startServiceCompat(context, new Intent(context, MusicService.class).setAction(intent.getAction()));
	}
}
