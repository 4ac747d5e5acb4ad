package com.norsanor.player.free.download;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The app's own lock screen, opened by LockScreenReceiver when the screen goes off or on: the
 * clock, the current song on its album art (or on black, PP key I_LSNBG = 1), and previous,
 * play/pause and next. Back closes it.
 */
public class LockScreenActivity extends BaseActivity implements View.OnClickListener {

	static LockScreenActivity instance;

	private ImageView backgroundView, playView;
	private TextView titleView, artistView;
	// The song path whose art the background shows, so a refresh for play/pause does not reload it.
	private String artPath;

	/** Finishes the lock screen if it is open. */
	static void close() {
		if (instance != null) instance.finish();
	}

	/** Shows the current song and play state on the lock screen if it is open. */
	static void update() {
		if (instance != null) instance.refresh();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_lock_screen);
		backgroundView = findViewById(R.id.iv_lockBackground);
		titleView = findViewById(R.id.tv_title);
		artistView = findViewById(R.id.tv_artist);
		playView = findViewById(R.id.iv_play);
		playView.setOnClickListener(this);
		findViewById(R.id.iv_prev).setOnClickListener(this);
		findViewById(R.id.iv_next).setOnClickListener(this);
		refresh();
	}

	/** With no current song there is nothing to show, and the lock screen closes. */
	void refresh() {
		Song song = CurrentSongFinder.getCurrentSong(this);
		if (song == null) {
			finish();
			return;
		}
		titleView.setText(Toaster.getDisplayTitle(song));
		artistView.setText(song.artist);
		MusicService service = MusicService.instance;
		boolean playing = service != null && MusicService.prepared && !service.paused;
		playView.setImageResource(playing ? R.drawable.ic_action_pause_light : R.drawable.ic_action_play_light);

		if (getSharedPreferences("PP", MODE_PRIVATE).getInt("I_LSNBG", 0) == 1) {
			MyApplication.imageLoader.cancelRequest(backgroundView);
			backgroundView.setImageDrawable(null);
			artPath = null;
		} else if (!song.path.equals(artPath)) {
			artPath = song.path;
			// A small blurred copy, darkened so the white text stays readable.
			MyApplication.imageLoader.load(Toaster.getAlbumArtSource(song, R.drawable.album_art_default_2_dark))
					.resize(240, 240).centerCrop()
					.transform(new BitmapFilterTransform(8)).transform(new ColorOverlayTransform(0x99000000))
					.into(backgroundView);
		}
	}

	@Override
	public void onClick(View v) {
		String action;
		switch (v.getId()) {
			case R.id.iv_prev:
				action = "ACTION_PREV";
				break;
			case R.id.iv_next:
				action = "ACTION_NEXT";
				break;
			default:
				action = "ACTION_PLAY_PAUSE";
		}
		startService(new Intent(this, MusicService.class).setAction(action));
	}

	@Override
	protected void onDestroy() {
		if (instance == this) instance = null;
		MyApplication.imageLoader.cancelRequest(backgroundView);
		super.onDestroy();
	}
}
