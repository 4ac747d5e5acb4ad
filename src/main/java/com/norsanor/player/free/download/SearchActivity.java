/*
 * Tracks the one open SearchActivity in instance, so that finishInstance can close it from
 * elsewhere.
 */
package com.norsanor.player.free.download;

import android.os.Bundle;

/**
 * Only what other code calls on this screen: the open instance and finishInstance (used when
 * settings restart the app's screens).
 */
public class SearchActivity extends BaseActivity {
	static SearchActivity instance;

	public static void finishInstance() {
		if (instance != null) instance.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
	}

	@Override
	protected void onDestroy() {
		// The field is cleared only if it still points here, since a newer instance may already
		// have replaced it in its onCreate.
		if (instance == this) instance = null;
		super.onDestroy();
	}
}
