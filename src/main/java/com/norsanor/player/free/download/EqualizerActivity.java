/*
 * Equalizer screen. onCreate takes the player's equalizer or makes its own, builds one seek bar
 * per band, and shows the stored selection and switch values before attaching listeners. The
 * spinner index selected is the shared state: applySelection moves band levels to match it, while
 * a band drag, a save or a delete change it and write it back. Each change goes to the live
 * effects at once and to preferences for the service's next setup.
 */
package com.norsanor.player.free.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONArray;

import java.util.ArrayList;

import in.jalnerex.theme.ThemeColors;

/**
 * The built-in equalizer: on/off, presets, band levels, bass boost, virtualizer and user presets,
 * kept in the "PP" keys MusicService.setupEffects reads: IEQON, EQSELP (device presets first, then
 * the custom levels CEQPR at the preset count, then the user presets EQUPJA), EQBBS and EQVS.
 * Changes also go at once to the player's effects when they exist; otherwise the screen reads the
 * device's bands and presets from an equalizer of its own.
 */
public class EqualizerActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener,
		AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	static EqualizerActivity instance;

	SharedPreferences prefs;
	Equalizer equalizer;
	/**
	 * True only when the equalizer was created here rather than taken from MusicService. Only such
	 * an equalizer is released in onDestroy, so the player's own effect is never released by this
	 * screen.
	 */
	boolean ownEqualizer;
	/**
	 * minLevel shifts band levels to bar progress: progress = level - minLevel. With a range of
	 * -1500..1500, a bar's max is 3000 and level 0 shows as progress 1500.
	 */
	short presetCount, minLevel;
	SeekBar[] bandBars;
	SeekBar bassBar, virtualizerBar;
	SwitchCompat onSwitch;
	Spinner presetSpinner;
	View deleteButton;
	JSONArray userPresets;
	/**
	 * Index in the spinner list. Below presetCount it is a device preset; equal to presetCount it
	 * is Custom; above it, it is the user preset at selected - presetCount - 1 in userPresets.
	 */
	int selected;

	public static void finishInstance() {
		if (instance != null) instance.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeColors.applyTheme(this, true);
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_equalizer);
		prefs = getSharedPreferences("PP", Context.MODE_PRIVATE);
		onSwitch = findViewById(R.id.sw_equalizer);
		presetSpinner = findViewById(R.id.sp_eqPreset);
		bassBar = findViewById(R.id.sb_bassBoost);
		virtualizerBar = findViewById(R.id.sb_virtualizer);
		deleteButton = findViewById(R.id.bt_deletePreset);

		try {
			equalizer = MusicService.equalizer;
			if (equalizer == null) {
				// An equalizer on audio session 0, used when the player has none, only to read the
				// device's bands, range and presets.
				equalizer = new Equalizer(0, 0);
				ownEqualizer = true;
			}
			presetCount = equalizer.getNumberOfPresets();
			short[] range = equalizer.getBandLevelRange();
			minLevel = range[0];
			LinearLayout bands = findViewById(R.id.ll_bands);
			bandBars = new SeekBar[equalizer.getNumberOfBands()];
			for (short b = 0; b < bandBars.length; b++) {
				View row = getLayoutInflater().inflate(R.layout.layout_item_eq_band, bands, false);
				// Center frequencies are in milliHertz and are truncated by integer division:
				// 60000 shows "60 Hz", and 3600000 shows "3 kHz".
				int milliHertz = equalizer.getCenterFreq(b);
				((TextView) row.findViewById(R.id.tv_bandFrequency)).setText(milliHertz < 1000000
						? milliHertz / 1000 + " Hz" : milliHertz / 1000000 + " kHz");
				bandBars[b] = row.findViewById(R.id.sb_bandLevel);
				bandBars[b].setMax(range[1] - range[0]);
				bands.addView(row);
			}
			userPresets = new JSONArray(prefs.getString("EQUPJA", "[]"));
		} catch (Throwable e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.equalizer_not_available, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Without a stored choice, the device's current preset is the default.
		selected = prefs.getInt("EQSELP", equalizer.getCurrentPreset());
		// The device reports -1 while its levels match no preset.
		if (selected < 0 || selected > presetCount + userPresets.length()) selected = presetCount;
		// The levels are applied before the spinner is filled. showPresets selects the entry at
		// selected, so the first onItemSelected call matches it and returns.
		applySelection();
		showPresets();
		onSwitch.setChecked(prefs.getBoolean("IEQON", false));
		bassBar.setProgress(prefs.getInt("EQBBS", 0));
		virtualizerBar.setProgress(prefs.getInt("EQVS", 0));

		// Attached after the stored values are shown, so showing them writes nothing.
		onSwitch.setOnCheckedChangeListener(this);
		presetSpinner.setOnItemSelectedListener(this);
		bassBar.setOnSeekBarChangeListener(this);
		virtualizerBar.setOnSeekBarChangeListener(this);
		for (SeekBar bar : bandBars)
			bar.setOnSeekBarChangeListener(this);
		findViewById(R.id.bt_savePreset).setOnClickListener(this);
		deleteButton.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		if (ownEqualizer && equalizer != null) equalizer.release();
		if (instance == this) instance = null;
		super.onDestroy();
	}

	/** Puts the levels of the selected entry on the equalizer and shows them. */
	private void applySelection() {
		try {
			// Device presets are applied by index. The cast is safe because selected is below
			// presetCount, which is a short.
			if (selected < presetCount) equalizer.usePreset((short) selected);
			else if (selected == presetCount) {
				JSONArray levels = new JSONArray(prefs.getString("CEQPR", "[]"));
				// Stored custom levels are applied only when their count matches the bands.
				// Otherwise the equalizer keeps its current levels.
				if (levels.length() == bandBars.length)
					for (short b = 0; b < bandBars.length; b++)
						equalizer.setBandLevel(b, (short) levels.getInt(b));
			} else {
				EqPreset preset = new EqPreset(userPresets.getString(selected - presetCount - 1));
				if (preset.levels.length == bandBars.length)
					for (short b = 0; b < bandBars.length; b++)
						equalizer.setBandLevel(b, preset.levels[b]);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// The bars show what the equalizer now holds, even if applying failed. These setProgress
		// calls come from code, so onProgressChanged ignores them.
		for (short b = 0; b < bandBars.length; b++)
			bandBars[b].setProgress(equalizer.getBandLevel(b) - minLevel);
	}

	/** The device presets, then "Custom", then the user presets; Delete only for a user preset. */
	private void showPresets() {
		ArrayList<String> names = new ArrayList<>();
		for (short p = 0; p < presetCount; p++)
			names.add(equalizer.getPresetName(p));
		names.add(getString(R.string.eq_custom));
		for (int i = 0; i < userPresets.length(); i++)
			names.add(new EqPreset(userPresets.optString(i)).presetName);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		presetSpinner.setAdapter(adapter);
		presetSpinner.setSelection(selected);
		// Only a user preset can be deleted; device presets and Custom hide the button.
		deleteButton.setVisibility(selected > presetCount ? View.VISIBLE : View.GONE);
	}

	private JSONArray currentLevels() {
		JSONArray levels = new JSONArray();
		for (short b = 0; b < bandBars.length; b++)
			levels.put(equalizer.getBandLevel(b));
		return levels;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Also called for the entry shown at start and after a band moved to "Custom".
		if (position == selected) return;
		selected = position;
		applySelection();
		// The selection is stored even though the switch may be off, so MusicService.setupEffects
		// picks it up later.
		prefs.edit().putInt("EQSELP", selected).apply();
		deleteButton.setVisibility(selected > presetCount ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Skipping changes made from code keeps applySelection and the start-up setProgress calls
		// from turning the selection into Custom.
		if (!fromUser) return;
		if (seekBar == bassBar || seekBar == virtualizerBar) {
			// The raw bar progress is stored and passed as the effect strength, so the bar's max
			// in the layout sets the strength range.
			prefs.edit().putInt(seekBar == bassBar ? "EQBBS" : "EQVS", progress).apply();
			// As in MusicService.setupEffects, a device without the effect only logs.
			try {
				if (seekBar == bassBar && MusicService.bassBoost != null) MusicService.bassBoost.setStrength((short) progress);
				if (seekBar == virtualizerBar && MusicService.virtualizer != null) MusicService.virtualizer.setStrength((short) progress);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else {
			// Moving a band turns the selection into the custom levels.
			for (short b = 0; b < bandBars.length; b++)
				if (bandBars[b] == seekBar) equalizer.setBandLevel(b, (short) (progress + minLevel));
			selected = presetCount;
			// All current band levels are stored as the custom levels, not just the band that
			// moved, so Custom reproduces the whole curve.
			prefs.edit().putString("CEQPR", currentLevels().toString()).putInt("EQSELP", selected).apply();
			// selected already equals presetCount, so the onItemSelected that this call may
			// trigger returns at once.
			presetSpinner.setSelection(selected);
			deleteButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The switch is stored first, so the service's switch runnable reads the new value.
		prefs.edit().putBoolean("IEQON", isChecked).apply();
		// A playing service switches its effects now; a paused one does on its next start.
		if (MusicService.instance != null && !MusicService.instance.paused)
			MusicService.instance.equalizerSwitchRunnable.run();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bt_savePreset) {
			new MaterialDialog.Builder(this).title(R.string.save_preset)
					.input(getString(R.string.preset_name), "", false, new MaterialDialog.InputCallback() {
						@Override
						public void onInput(MaterialDialog dialog, CharSequence input) {
							// Snapshot of the equalizer's current levels, whatever entry they came
							// from.
							short[] levels = new short[bandBars.length];
							for (short b = 0; b < bandBars.length; b++)
								levels[b] = equalizer.getBandLevel(b);
							userPresets.put(new EqPreset(levels, input.toString().trim()).toString());
							// After the put, the new preset is the last user entry: with 10 device
							// presets and one user preset it is index 11.
							selected = presetCount + userPresets.length();
							prefs.edit().putString("EQUPJA", userPresets.toString()).putInt("EQSELP", selected).apply();
							// Rebuilding the spinner selects the new preset and shows Delete.
							showPresets();
						}
					}).positiveText(R.string.save).negativeText(R.string.cancel).show();
		} else if (v.getId() == R.id.bt_deletePreset) {
			// The levels stay on as the custom levels.
			JSONArray kept = new JSONArray();
			// The preset at selected - presetCount - 1 is dropped by copying every other entry
			// into a new array.
			for (int i = 0; i < userPresets.length(); i++)
				if (i != selected - presetCount - 1) kept.put(userPresets.optString(i));
			userPresets = kept;
			selected = presetCount;
			// The levels of the deleted preset are saved as Custom, so the selection Custom still
			// matches what is playing.
			prefs.edit().putString("EQUPJA", userPresets.toString()).putString("CEQPR", currentLevels().toString())
					.putInt("EQSELP", selected).apply();
			showPresets();
		}
	}
}
