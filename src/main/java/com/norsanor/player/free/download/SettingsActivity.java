/*
 * Hosts SettingsFragment and keeps a static reference to the open screen. The fragment is added on
 * the first creation only. Colour-chooser results arrive at this activity and are passed on to
 * colorCallback when one is set.
 */
package com.norsanor.player.free.download;

import android.os.Bundle;

import com.afollestad.materialdialogs.color.ColorChooserDialog;

import in.jalnerex.theme.ThemeColors;

/**
 * Hosts SettingsFragment. The accent colour chooser of ThemePrefDialog reports to this activity,
 * which hands the result on to colorCallback.
 */
public class SettingsActivity extends BaseActivity implements ColorChooserDialog.ColorCallback {
	/** The open settings screen, or null; SettingsFragment.restartMusicActivity reopens it. */
	static SettingsActivity instance;
	/** Set by ThemePrefDialog before it shows the colour chooser. */
	ColorChooserDialog.ColorCallback colorCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeColors.applyTheme(this, true);
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_settings);
		// After a recreation the fragment manager restores the existing fragment, so adding it
		// again would stack a second copy.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().replace(R.id.fl_settings, new SettingsFragment()).commit();
	}

	@Override
	protected void onDestroy() {
		// A restarted settings screen may already have replaced this one.
		if (instance == this) instance = null;
		super.onDestroy();
	}

	@Override
	public void onColorSelection(ColorChooserDialog dialog, int color) {
		// With no callback set, the chosen colour is dropped.
		if (colorCallback != null) colorCallback.onColorSelection(dialog, color);
	}

	@Override
	public void onColorChooserDismissed(ColorChooserDialog dialog) {
		if (colorCallback != null) colorCallback.onColorChooserDismissed(dialog);
	}
}
