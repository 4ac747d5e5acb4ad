/*
 * Robolectric tests of the equalizer screen against MusicService's static effects, run with a
 * shadow equalizer that answers as a device does. The first test stores two user presets, builds
 * the service's effects, picks a preset, turns the equalizer on and moves bass boost on the
 * screen. It then checks both the "PP" settings and the live effects, and that effects built
 * afresh read the same settings. The second starts with nothing stored, moves a band, saves it as
 * a named preset and deletes it again, checking the selection and the stored JSON at each step.
 */
package com.norsanor.player.free.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EqualizerActivityTest.DeviceEqualizer.class)
public class EqualizerActivityTest {

	/**
	 * Robolectric's equalizer answers reads of values it was not given (the current preset, a
	 * band's level: shorts) with four bytes and fails, and its bands have no level range. Like a
	 * device, this one has preset 0 current, bands at 0 and levels from -15 to +15 dB; its five
	 * bands and no presets stay Robolectric's.
	 */
	@Implements(Equalizer.class)
	public static class DeviceEqualizer extends ShadowEqualizer {
		@Override
		protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
			// The parameter id is the first int of the request buffer, read in native byte order.
			int id = parameter.order(ByteOrder.nativeOrder()).getInt(0);
			ByteBuffer value = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
			if (id == Equalizer.PARAM_CURRENT_PRESET || id == Equalizer.PARAM_BAND_LEVEL)
				return Optional.of(ByteBuffer.wrap(value.array(), 0, 2));
			if (id == Equalizer.PARAM_LEVEL_RANGE)
				return Optional.of(ByteBuffer.wrap(value.putShort((short) -1500).putShort((short) 1500).array()));
			return super.getDefaultParameter(parameter);
		}
	}

	@After
	public void releaseEffects() {
		// the effects are static in MusicService and would outlive the test
		if (MusicService.equalizer != null) MusicService.equalizer.release();
		if (MusicService.bassBoost != null) MusicService.bassBoost.release();
		if (MusicService.virtualizer != null) MusicService.virtualizer.release();
		MusicService.equalizer = null;
		MusicService.bassBoost = null;
		MusicService.virtualizer = null;
		// mediaPlayer is cleared too, so a later setupEffects runs only against a player the test
		// sets.
		MusicService.mediaPlayer = null;
	}

	@Test
	public void presetChosenOnTheScreenIsTheOneTheServiceApplies() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		SharedPreferences pp = ctx.getSharedPreferences("PP", 0);
		// Robolectric's equalizer has five bands and no presets of its own
		short[] mine = {300, -200, 0, 100, 500};
		// Index 0 holds all-zero levels and index 1 holds mine, each as an EqPreset string in a
		// JSON array.
		pp.edit().putString("EQUPJA", new JSONArray().put(new EqPreset(new short[5], "Flat").toString())
				.put(new EqPreset(mine, "Mine").toString()).toString()).commit();
		// The service is only created, not started; setupEffects comes after mediaPlayer is set,
		// because the effects are built for that player.
		MusicService service = Robolectric.buildService(MusicService.class).create().get();
		MusicService.mediaPlayer = new VolumeMediaPlayer();
		service.setupEffects();
		Equalizer playing = MusicService.equalizer;

		EqualizerActivity screen = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
		Spinner presets = screen.findViewById(R.id.sp_eqPreset);
		// device presets, "Custom", then the user presets
		assertEquals(3, presets.getCount());
		assertEquals("Mine", presets.getItemAtPosition(2));
		presets.setSelection(2);
		// The spinner reports its selection through the main looper, so the looper must be idled
		// before the screen has applied the preset.
		shadowOf(Looper.getMainLooper()).idle();
		((SwitchCompat) screen.findViewById(R.id.sw_equalizer)).setChecked(true);
		SeekBar bass = screen.findViewById(R.id.sb_bassBoost);
		// One key press moves the bar by its key increment; the test needs only a strength above
		// 0.
		bass.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));

		int strength = bass.getProgress();
		assertTrue(strength > 0);
		// The asserts show EQSELP holding the spinner position, IEQON the switch and EQBBS the
		// bass strength.
		assertEquals(2, pp.getInt("EQSELP", -1));
		assertTrue(pp.getBoolean("IEQON", false));
		assertEquals(strength, pp.getInt("EQBBS", 0));
		// the playing effects follow at once
		for (short b = 0; b < mine.length; b++)
			assertEquals(mine[b], playing.getBandLevel(b));
		assertEquals(strength, MusicService.bassBoost.getRoundedStrength());

		// effects made for a new player come from the stored settings alone
		releaseEffects();
		// A new player brings new effects; assertNotSame proves the equalizer was rebuilt, so its
		// levels can only have come from "PP".
		MusicService.mediaPlayer = new VolumeMediaPlayer();
		service.setupEffects();
		assertNotSame(playing, MusicService.equalizer);
		for (short b = 0; b < mine.length; b++)
			assertEquals(mine[b], MusicService.equalizer.getBandLevel(b));
		assertEquals(strength, MusicService.bassBoost.getRoundedStrength());
		// The switch runnable applies the stored on state to the new equalizer, as the next line
		// checks.
		service.equalizerSwitchRunnable.run();
		assertTrue(MusicService.equalizer.getEnabled());
	}

	@Test
	public void movedBandsBecomeCustomLevelsAndUserPresetsAreSavedAndDeleted() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		SharedPreferences pp = ctx.getSharedPreferences("PP", 0);
		EqualizerActivity screen = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
		Spinner presets = screen.findViewById(R.id.sp_eqPreset);
		// with nothing stored the custom levels are selected
		assertEquals(0, presets.getSelectedItemPosition());
		SeekBar firstBand = (SeekBar) ((android.view.ViewGroup) screen.findViewById(R.id.ll_bands)).getChildAt(0).findViewById(R.id.sb_bandLevel);
		// 3000 is the range -1500 to +1500 from DeviceEqualizer, with progress 1500 standing for
		// 0.
		assertEquals(3000, firstBand.getMax());
		firstBand.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		// Progress minus 1500 gives the level in millibels; CEQPR holds the custom levels, first
		// band first.
		int level = firstBand.getProgress() - 1500;
		assertTrue(level > 0);
		assertEquals(level, new JSONArray(pp.getString("CEQPR", "[]")).getInt(0));
		// Moving a band keeps the custom selection at position 0.
		assertEquals(0, pp.getInt("EQSELP", -1));

		screen.findViewById(R.id.bt_savePreset).performClick();
		// The save button opens a MaterialDialog asking for the name, which is the latest dialog
		// shown.
		com.afollestad.materialdialogs.MaterialDialog name =
				(com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		name.getInputEditText().setText("Evening");
		name.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After saving, the new preset is selected: Custom at 0, Evening at 1.
		assertEquals(1, pp.getInt("EQSELP", -1));
		EqPreset saved = new EqPreset(new JSONArray(pp.getString("EQUPJA", "[]")).getString(0));
		assertEquals("Evening", saved.presetName);
		assertEquals(level, saved.levels[0]);
		assertEquals("Evening", presets.getSelectedItem());

		screen.findViewById(R.id.bt_deletePreset).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Deleting removes the only user preset, leaving an empty array, and the selection falls
		// back to Custom, the one item left.
		assertEquals("[]", pp.getString("EQUPJA", null));
		assertEquals(0, pp.getInt("EQSELP", -1));
		assertEquals(1, presets.getCount());
	}
}
