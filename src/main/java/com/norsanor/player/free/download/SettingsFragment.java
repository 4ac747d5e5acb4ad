package com.norsanor.player.free.download;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Html;
import android.util.DisplayMetrics;

import com.afollestad.materialdialogs.b_2;

import java.util.Map;

/**
 * Both this change handler and the loop in s() use the same list of keys whose summary comes from
 * a ListPreference. Keep the two lists in sync.
 */
public class SettingsFragment extends android.support.v7.preference.e implements SharedPreferences.OnSharedPreferenceChangeListener {
	SettingsActivity settingsActivity;

	@Override
	public void a(Context context) {
		super.a(context);
		// The host context must be a SettingsActivity. Any other host fails here with a
		// ClassCastException.
		settingsActivity=(SettingsActivity)context;
		c(false);
	}

	@Override
	public void a(Bundle savedInstanceState, String rootKey) {
		a().a("PP");
		e(R.xml.default_preference);

		a(m().getString(R.string.key_refresh_songs_info_now)).a(new Preference.d() {

			@Override
			public boolean a(android.support.v7.preference.Preference preference) {
				new com.afollestad.materialdialogs.f.a(SettingsFragment.this.k()).b(R.string.waring_reloading_metadata)
						.c(R.string.i_understand_this).d(R.string.cancel).a(new com.afollestad.materialdialogs.f.j() {
							@Override
							public void a(com.afollestad.materialdialogs.f materialDialog, b_2 dialogAction) {
								Toaster.reloadLibrary(
										SettingsFragment.this.k(), settingsActivity, true,
										true);
							}
						}).c();
				return false;
			}
		});

		a(m().getString(R.string.key_widget_settings)).a(new Preference.d() {

			@Override
			public boolean a(android.support.v7.preference.Preference preference) {
				new WidgetSettingsDialog(SettingsFragment.this.k()).c();
				return false;
			}
		});

		a(a(R.string.key_lockscreen_settings)).a(
				new Preference.d() {

					@Override
					public boolean a(android.support.v7.preference.Preference preference) {
						new LockScreenDialog(SettingsFragment.this.k()).c();
						return false;
					}
				});

		a(m().getString(R.string.key_exclude_folders_for_scan))
				.a(new Preference.d() {

					@Override
					public boolean a(android.support.v7.preference.Preference preference) {

						Intent intent = new Intent(SettingsFragment.this.k(), FolderExcluderActivity.class);
						SettingsFragment.this.a(intent, 0);
						return false;
					}
				});

		a(m().getString(R.string.key_exclude_duration_for_scan))
				.a(new Preference.d() {

					@Override
					public boolean a(android.support.v7.preference.Preference preference) {
						new ExcludeDurationDialog(SettingsFragment.this.k()).c();
						return false;
					}
				});

		a(m().getString(R.string.key_lyrics_settings))
				.a(new Preference.d() {

					@Override
					public boolean a(android.support.v7.preference.Preference preference) {
						new LyricsPrefDialog(SettingsFragment.this.k()).c();
						return false;
					}
				});

		a("IA_TABO")
				.a(new Preference.d() {

					@Override
					public boolean a(android.support.v7.preference.Preference preference) {
						new TabOrderDialog(SettingsFragment.this.k()).c();
						return false;
					}
				});

		a("k_delayInfo")
				.a(new Preference.d() {

					@Override
					public boolean a(android.support.v7.preference.Preference preference) {
						new com.afollestad.materialdialogs.f.a(SettingsFragment.this.k())
								.a(R.string.allowed_delays_title)
								.b(
										Html.fromHtml(SettingsFragment.this.a(R.string.allowed_delay_explain)
												.replace("\n", "<br/>"))
								).c(R.string.ok).c();
						return false;
					}
				});

		a("k_note1")
				.a(new Preference.d() {

					@Override
					public boolean a(android.support.v7.preference.Preference preference) {
						new com.afollestad.materialdialogs.f.a(SettingsFragment.this.k())
								.b(R.string.earphone_button_descaimer_explain)
								.c(R.string.ok).c();
						return false;
					}
				});

		/* FORCE SCAN */
		Preference forceRescan = a(this.a(R.string.key_force_rescan));
		forceRescan.a(new Preference.d() {

			@Override
			public boolean a(android.support.v7.preference.Preference preference) {
				Intent intent = new Intent(SettingsFragment.this.k(), RescanFolderActivity.class);
				SettingsFragment.this.a(intent);
				return false;
			}
		});

		a("THMR_BT").a(new Preference.d() {

			@Override
			public boolean a(Preference preference) {
				new ThemePrefDialog(SettingsFragment.this.k()).c();
				return false;
			}
		});

		a("k_s_lng").a(new Preference.d() {

			@Override
			public boolean a(Preference preference) {
				new LanguageDialog(SettingsFragment.this.k()).c();
				return false;
			}
		});

		a("k_b_fdi").a(new Preference.d() {

			@Override
			public boolean a(Preference preference) {
				new FadeEffectsDialog(SettingsFragment.this.k()).c();
				return false;
			}
		});

		Preference preference = a("k_ntfa");
		// The notification dialog is only attached on API 11 and later.
		if (Build.VERSION.SDK_INT < 11)
			preference.a(false);
		else
			preference.a(new Preference.d() {

				@Override
				public boolean a(Preference preference) {
					new NotificationPrefsDialog(SettingsFragment.this.k()).c();
					return false;
				}
			});

		preference = a("k_f_plyspd");
		// The playback speed summary and dialog are only set up on API 23 and later.
		if (Build.VERSION.SDK_INT < 23) {
			preference.a(false);
		}
		else {
			// The stored int is the speed times 100. For example, 125 shows as "x1.25" and the
			// default 100 as "x1.00". String.format uses the default locale, so the separator may
			// be a comma.
			preference.a(String.format("x%.2f", b().H().getInt("k_f_plyspd", 100) / 100.0));
			preference.a(new Preference.d() {

				@Override
				public boolean a(Preference preference) {
					new PlaySpeedDialog(SettingsFragment.this.k()).c();
					return false;
				}
			});
		}


		a("k_b_rlpis").a(new Preference.d() {

			@Override
			public boolean a(Preference preference) {
				new ResumePlaybackDialog(SettingsFragment.this.k()).c();
				return false;
			}
		});
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// This is null for keys not on this screen. The branches that use it assume the key is
		// shown here.
		Preference preference = a(key);

		if (key.equals(m().getString(R.string.key_equalizer_to_use))
				|| key.equals(m().getString(R.string.key_earphone_double_press_behavior))
				|| key.equals(m().getString(R.string.key_earphone_triple_press_behavior))
				|| key.equals(m().getString(R.string.key_album_display_mode))
				|| key.equals(m().getString(R.string.key_folder_structure))) {
			// This cast requires every key in the list above to belong to a ListPreference.
			preference.a(((ListPreference) preference).p());
		}

		if (key.equals("THMR_BT")) {

			in.jalnerex.theme.ThemeHelper.applyBaseTheme(k());
			restartMusicActivity(k());
		}
		else if (key.equals(m().getString(R.string.key_album_display_mode))) {
			if (MusicActivity.instance != null) {
				MusicActivity ma = MusicActivity.instance;
				if (ma.albumsFragment != null && ma.albumsFragment.p()) {

					// The stored value must parse as an int, otherwise NumberFormatException is
					// thrown. "2" selects the grid and any other number the list.
					int newValue = Integer.parseInt(sharedPreferences.getString(key, "2"));
					ma.albumsFragment.adapter.displayMode = newValue;

					// reload library layout with new values
					Parcelable savedState = ma.albumsFragment.recyclerView.getLayoutManager().d(); // - save
					// list layout current state
					// (scroll position)
					if (newValue == 2) {
						DisplayMetrics metrics = new DisplayMetrics();
						ma.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
						int widthPixels = metrics.widthPixels;
						// pixels per dp
						float density = m().getDimension(R.dimen.dp1);
						// one column per 150dp of screen width
						int spanCount = (int) (widthPixels / (150 * density));
						// Screens narrower than 150dp would give 0 columns, and GridLayoutManager
						// rejects a span count below 1.
						if (spanCount <= 0)
							spanCount = 1;
						GridLayoutManager gridLayoutManager = new GridLayoutManager(k(), spanCount);
						gridLayoutManager.c(true);
						ma.albumsFragment.recyclerView.setLayoutManager(gridLayoutManager);
					}
					else {// if list mode
						ma.albumsFragment.recyclerView.setLayoutManager(new LinearLayoutManager(k()));
					}
					if (savedState != null)
						ma.albumsFragment.recyclerView.getLayoutManager().a(savedState); // - restore
					// saved state
				}

			}
		}

		else if (key.equals(m().getString(R.string.key_equalizer_to_use))) {
			// The progress dialog appears only when the value is "0" or missing. It is dismissed
			// 3.5 s later.
			if (sharedPreferences.getString(m().getString(R.string.key_equalizer_to_use), "0").equals("0")) {
				final com.afollestad.materialdialogs.f equalizing = new com.afollestad.materialdialogs.f.a(k())
						.b(R.string.switching_to_musicolet_eq)
						.a(false)
						.a(true, 0)
						.c();

				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						// Any failure while dismissing after the delay is only logged.
						try {
							equalizing.dismiss();
						}
						catch (Throwable ignore) {
							ignore.printStackTrace();
						}
					}
				}, 3500);

			}
		}
		else if (key.equals("B_PF_FILNMIOTTL")) {
			try {
				// The flag is stored before MusicActivity.instance is touched, so it takes effect
				// even when there is no activity to refresh and the code below throws.
				Toaster.showFileNames = sharedPreferences.getBoolean(key, false);
				MusicActivity m = MusicActivity.instance;
				m.refreshLists();
				m.refreshPlayer();
				m.listsFragment.reloadItems();
				m.listsFragment.refresh();
				if (Toaster.showFileNames)
					Toaster.showToast(R.string.now_showing_filenames, 1);
				else
					Toaster.showToast(R.string.now_showing_titles, 1);


			}
			catch (Throwable e) {
				e.printStackTrace();
			}
		}
		else if (key.equals(a(R.string.key_folder_structure)) || key.equals("IA_TABO")) {
			// A change to either of these keys is applied by restarting MusicActivity.
			restartMusicActivity(k());
		}
		else if (key.equals("S_PTH_SCN_J") || key.equals("I_E_D_SEC_SCN")) {
			// These keys reload the library with the flags true, false. The metadata reload in the
			// first click handler passes true, true.
			Toaster.reloadLibrary(k(), settingsActivity, true, false);
		}
		else if (key.equals("B_R_AF")) {
			// Turning this off only shows a warning. Turning it on while playing pauses at once
			// and resumes 500 ms later.
			if (!sharedPreferences.getBoolean(key, true)) {
				new com.afollestad.materialdialogs.f.a(k())
						.a(R.string.attention_e)
						.b(R.string.respect_audio_focus_desable_alert)
						.c(R.string.got_it).c();
			}
			else if (MusicService.instance != null
					&& MusicService.initialized && !MusicService.instance.paused) {
				// This is an empty varargs array, so no extra argument is passed.
				MusicService.instance.togglePlayPause(new Integer[0]);
				MusicService.instance.handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The service may have gone away or been resumed during the delay, so its
						// state is checked again before toggling.
						if (MusicService.instance != null
								&& MusicService.initialized && MusicService.instance.paused) {
							MusicService.instance.togglePlayPause(new Integer[0]);
						}
					}
				}, 500);
			}
		}

		else if ("B_SYSLCSBG".equals(key)) {
			try {
				if (MusicService.instance != null)
					MusicService.instance.clearNotificationArt();
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
		}
		else if ("THMR_BT".equals(key)) {
			preference.a(m().getStringArray(R.array.option_base_theme)[
					Integer.parseInt(sharedPreferences.getString("THMR_BT", "0"))
					]);

		}

		else if (key.equals("k_b_fldjpg")) {
			try {
				// As with the file name flag, the option is stored first. The art caches and
				// lastArt are then cleared so art is loaded again under the new source.
				Toaster.artSourceOption = sharedPreferences.getBoolean(key, false);
				MusicActivity m = MusicActivity.instance;
				m.refreshLists();
				m.artCache.clear();
				m.lastArt = null;
				m.listsFragment.reloadItems();
				NotificationArtUpdater.ArtCache.clear();
				m.listsFragment.refresh();
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
		}
		else if ("k_b_lgfscr".equals(key)) {
			Toaster.displayOption = sharedPreferences.getBoolean(key, true);
		}
		else if (key.equals("k_f_plyspd")) {
			preference.a(String.format("x%.2f", sharedPreferences.getInt("k_f_plyspd", 100) / 100.0));
			try {
				// MusicService.instance may be null here. The resulting exception is caught and
				// only logged.
				MusicService.instance.applyPlaybackSpeed(true);
				if (MusicActivity.instance != null && MusicActivity.instance.playerFragment != null
						&& MusicActivity.instance.playerFragment.p())
					MusicActivity.instance.playerFragment.refreshPlaybackSpeed();
				MusicService.instance.seekAbLoop();
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void s() {
		super.s();

		SharedPreferences sp = k().getSharedPreferences("PP", 0);
		Map<String, ?> map = b().H().getAll();
		Preference preference;
		String key;
		// Only preferences that have a stored value and exist on this screen get their summary
		// set. Others keep the summary from the XML.
		for (Map.Entry<String, ?> s : map.entrySet()) {
			preference = a(s.getKey());
			if (preference == null)
				continue;

			key = preference.B();
			if (key.equals(m().getString(R.string.key_equalizer_to_use))
					|| key.equals(m().getString(R.string.key_earphone_double_press_behavior))
					|| key.equals(m().getString(R.string.key_earphone_triple_press_behavior))
					|| key.equals(m().getString(R.string.key_album_display_mode))
					|| key.equals(m().getString(R.string.key_folder_structure))) {
				preference.a(((ListPreference) preference).p());
			}
			else if (key.equals("THMR_BT")) {
				// The stored theme value is an index into option_base_theme. A non-numeric value
				// or one out of range throws.
				preference.a(m().getStringArray(R.array.option_base_theme)[
						Integer.parseInt(sp.getString("THMR_BT", "0"))
						]);
			}
			else if (key.equals("k_f_plyspd"))
				;
		}

		// The listener is registered after the summaries are set. It is unregistered again in d().
		b().H().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void d() {
		b().H().unregisterOnSharedPreferenceChangeListener(this);
		super.d();
	}

	/**
	 * Finishes MusicActivity and starts it again. When settings are open, they are finished and
	 * reopened so settings end up on top. new Handler() uses the calling thread's Looper, so call
	 * this from a thread that has one.
	 */
	static void restartMusicActivity(final Context context) {
		final boolean isSettingsActivityOpened = SettingsActivity.instance != null;
		final Intent launchMainActivityIntent = new Intent(context, MusicActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		if (MusicActivity.instance != null)
			MusicActivity.instance.finish();

		if (isSettingsActivityOpened) {
			final Intent launchSettingsActivityIntent = new Intent(context, SettingsActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			SettingsActivity.instance.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			SettingsActivity.instance.finish();
			SettingsActivity.instance.startActivity(launchMainActivityIntent);
			// Posting defers the settings launch until after MusicActivity has been started.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					SettingsActivity.instance.startActivity(launchSettingsActivityIntent);
				}
			});
		}
		else {
			// This branch needs MusicActivity.instance to be non-null. The just-finished instance
			// is still used to start the new one.
			MusicActivity.instance.startActivity(launchMainActivityIntent);
			MusicActivity.instance.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
		// The remaining screens are closed, so none stays open across the restart.
		SearchActivity.finishInstance();
		EqualizerActivity.finishInstance();

		TagActivity.finishInstance();

		AboutActivity.finishInstance();
	}
}
