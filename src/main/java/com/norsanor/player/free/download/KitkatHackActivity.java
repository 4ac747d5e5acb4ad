/*
 * Finishes inside onCreate, so it never shows content; its only effect is being started.
 */
package com.norsanor.player.free.download;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by MusicService when the task is swiped away from recents: an invisible activity in a
 * task of its own that finishes at once. Starting it keeps the process, and with it playback,
 * alive on Android versions that kill it together with the removed task.
 */
public class KitkatHackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
