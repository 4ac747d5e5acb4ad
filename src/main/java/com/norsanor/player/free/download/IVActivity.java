/*
 * Shows the song's cover full size using loadCoverBitmap's source order, with the theme background
 * as the last fallback, and closes on any tap.
 */
package com.norsanor.player.free.download;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import in.jalnerex.theme.ThemeColors;

/**
 * Shows the full album art of the audio file at extra "path"; a tap closes it.
 */
public class IVActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeColors.applyTheme(this, false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_iv);
		ImageView image = findViewById(R.id.iv_fullArt);
		// Zero width and height leave the bitmap unscaled.
		image.setImageBitmap(AppUtils.loadCoverBitmap(this, getIntent().getStringExtra("path"), 0, 0, ThemeColors.backgroundDrawableRes));
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
