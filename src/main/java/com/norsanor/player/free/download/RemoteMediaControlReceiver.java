/*
 * Turns media-button broadcasts into MusicService commands. onReceive handles only
 * ACTION_MEDIA_BUTTON broadcasts and passes them to handleMediaButton. That method maps the key
 * code to an action and starts the service with it. When the key is one of the handled media keys
 * and the broadcast is ordered, onReceive aborts it so that later receivers do not act on it as
 * well.
 */
package com.norsanor.player.free.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * The media-button receiver of the media session: turns media-button key events into the
 * MusicService actions they stand for.
 */
public class RemoteMediaControlReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The abort needs all three conditions, so an unknown key, or an intent with no key event,
		// is left to the receivers after this one.
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) && handleMediaButton(context, intent) && isOrderedBroadcast())
			abortBroadcast();
	}

	/**
	 * Sends the service the action of the key in the intent's EXTRA_KEY_EVENT. The headset and
	 * play/pause keys go as ACTION_HSH with the key action in EXTRA_KA (down and up), so the
	 * service can count single, double and triple presses; the other keys act on key down.
	 * @return whether the key is one of the media keys handled here
	 */
	static boolean handleMediaButton(Context context, Intent mediaButtonIntent) {
		KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		// With no key event there is nothing to map, and the broadcast counts as not handled.
		if (event == null) return false;
		Intent intent = new Intent(context, MusicService.class);
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				// The raw key action (down or up) goes with the intent, since the service needs
				// both edges of the press.
				intent.setAction("ACTION_HSH").putExtra("EXTRA_KA", event.getAction());
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				intent.setAction("ACTION_NEXT");
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				intent.setAction("ACTION_PREV");
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				intent.setAction("ACTION_PLAY");
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				intent.setAction("ACTION_PAUSE");
				break;
			default:
				// Any other key, such as a volume or stop key, starts nothing and returns false,
				// so the broadcast is not aborted.
				return false;
		}
		// Keys other than headset and play/pause start the service only on key down, so one press
		// (down then up) sends one command, for example a single ACTION_NEXT.
		if (event.getAction() == KeyEvent.ACTION_DOWN || "ACTION_HSH".equals(intent.getAction()))
			AppUtils.startServiceCompat(context, intent);
		return true;
	}
}
