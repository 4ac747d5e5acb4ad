/*
 * Shows the settings screen stored in the "PP" preferences file and turns setting changes into
 * live effects on the running player. onCreatePreferences loads the XML and attaches click
 * listeners that open dialogs or activities. onResume fills list summaries from the stored values
 * and then registers the fragment as change listener, and onDetach unregisters it. Each change
 * goes through onSharedPreferenceChanged, which picks one branch per key and pushes the new value
 * into static flags, the main activity or the music service. restartMusicActivity relaunches the
 * main screen, and the settings screen if it is open, for changes that alter the whole layout.
 */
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
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Map;

import in.jalnerex.theme.ThemeColors;

/**
 * Both this change handler and the loop in onResume() use the same list of keys whose summary comes from
 * a ListPreference. Keep the two lists in sync.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Hosting activity, set in onAttach and passed as the second argument of both
	 * Toaster.reloadLibrary calls.
	 */
	SettingsActivity settingsActivity;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast throws ClassCastException if the fragment is attached to any activity other
		// than SettingsActivity.
		settingsActivity=(SettingsActivity)context;
		setHasOptionsMenu(false);
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Must run before the XML is inflated so every preference reads and writes the "PP" file,
		// the same file that onResume and Widget4X1 open with getSharedPreferences("PP").
		getPreferenceManager().setSharedPreferencesName("PP");
		addPreferencesFromResource(R.xml.default_preference);

		// The metadata reload asks for confirmation first; only the positive button reloads,
		// passing true for both flags, whereas the scan-settings reload in
		// onSharedPreferenceChanged passes true, false.
		findPreference(getResources().getString(R.string.key_refresh_songs_info_now)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				new MaterialDialog.Builder(getActivity()).content(R.string.waring_reloading_metadata)
						.positiveText(R.string.i_understand_this).neutralText(R.string.cancel).onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
								Toaster.reloadLibrary(
										getActivity(), settingsActivity, true,
										true);
							}
						}).show();
				// Every click listener returns false, so the click is not reported as handled and
				// the preference's own click handling still runs.
				return false;
			}
		});

		findPreference(getResources().getString(R.string.key_widget_settings)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				new WidgetSettingsDialog(getActivity()).show();
				return false;
			}
		});

		findPreference(getString(R.string.key_lockscreen_settings)).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						new LockScreenDialog(getActivity()).show();
						return false;
					}
				});

		findPreference(getResources().getString(R.string.key_exclude_folders_for_scan))
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						Intent intent = new Intent(getActivity(), FolderExcluderActivity.class);
						startActivityForResult(intent, 0);
						return false;
					}
				});

		findPreference(getResources().getString(R.string.key_exclude_duration_for_scan))
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						new ExcludeDurationDialog(getActivity()).show();
						return false;
					}
				});

		findPreference(getResources().getString(R.string.key_lyrics_settings))
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						new LyricsPrefDialog(getActivity()).show();
						return false;
					}
				});

		findPreference("IA_TABO")
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						new TabOrderDialog(getActivity()).show();
						return false;
					}
				});

		findPreference("k_delayInfo")
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Newlines in the string resource are replaced with <br/> because
						// Html.fromHtml would otherwise fold them into spaces.
						new MaterialDialog.Builder(getActivity())
								.title(R.string.allowed_delays_title)
								.content(
										Html.fromHtml(getString(R.string.allowed_delay_explain)
												.replace("\n", "<br/>"))
								).positiveText(R.string.ok).show();
						return false;
					}
				});

		findPreference("k_note1")
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						new MaterialDialog.Builder(getActivity())
								.content(R.string.earphone_button_descaimer_explain)
								.positiveText(R.string.ok).show();
						return false;
					}
				});

		/* FORCE SCAN */
		Preference forceRescan = findPreference(this.getString(R.string.key_force_rescan));
		forceRescan.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), RescanFolderActivity.class);
				startActivity(intent);
				return false;
			}
		});

		findPreference("THMR_BT").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				new ThemePrefDialog(getActivity()).show();
				return false;
			}
		});

		findPreference("k_s_lng").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				new LanguageDialog(getActivity()).show();
				return false;
			}
		});

		findPreference("k_b_fdi").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				new FadeEffectsDialog(getActivity()).show();
				return false;
			}
		});

		// Below Honeycomb (API 11) the notification entry is only disabled and gets no click
		// listener.
		Preference preference = findPreference("k_ntfa");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			preference.setEnabled(false);
		else
			preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					new NotificationPrefsDialog(getActivity()).show();
					return false;
				}
			});

		preference = findPreference("k_f_plyspd");
		// Below Android M (API 23) playback speed is disabled; otherwise the stored percent
		// becomes the summary, e.g. 125 gives "x1.25" and the default 100 gives "x1.00", formatted
		// in the default locale.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			preference.setEnabled(false);
		}
		else {
			preference.setSummary(String.format("x%.2f", getPreferenceScreen().getSharedPreferences().getInt("k_f_plyspd", 100) / 100.0));
			preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					new PlaySpeedDialog(getActivity()).show();
					return false;
				}
			});
		}


		findPreference("k_b_rlpis").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				new ResumePlaybackDialog(getActivity()).show();
				return false;
			}
		});
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Looked up from the changed key and used only by the branches that set a summary.
		Preference preference = findPreference(key);

		if (key.equals(getResources().getString(R.string.key_equalizer_to_use))
				|| key.equals(getResources().getString(R.string.key_earphone_double_press_behavior))
				|| key.equals(getResources().getString(R.string.key_earphone_triple_press_behavior))
				|| key.equals(getResources().getString(R.string.key_album_display_mode))
				|| key.equals(getResources().getString(R.string.key_folder_structure))) {
			// A list preference stores a value, so its summary is set to the matching
			// human-readable entry instead.
			preference.setSummary(((ListPreference) preference).getEntry());
		}

		// The theme only needs its colours reloaded here; only one branch of this chain runs for a
		// given key.
		if (key.equals("THMR_BT")) {

			// ThemePrefDialog's Save, which wrote the theme, restarts the screens.
			ThemeColors.loadTheme(getActivity());
		}
		else if (key.equals(getResources().getString(R.string.key_album_display_mode))) {
			// The main activity is reached through its static instance; nothing happens when it is
			// not running or its albums fragment is not attached.
			if (MusicActivity.instance != null) {
				MusicActivity ma = MusicActivity.instance;
				if (ma.albumsFragment != null && ma.albumsFragment.isAdded()) {

					// The ListPreference stores the mode as a string: "2" selects the grid and any
					// other value the list, with "2" used when the key is missing.
					int newValue = Integer.parseInt(sharedPreferences.getString(key, "2"));
					ma.albumsFragment.adapter.layoutType = newValue;

					// reload library layout with new values
					Parcelable savedState = ma.albumsFragment.recyclerView.getLayoutManager().onSaveInstanceState(); // - save
					// list layout current state
					// (scroll position)
					if (newValue == 2) {
						DisplayMetrics metrics = new DisplayMetrics();
						ma.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
						int widthPixels = metrics.widthPixels;
						// pixels per dp
						float density = getResources().getDimension(R.dimen.dp1);
						// one column per 150dp of screen width
						int spanCount = (int) (widthPixels / (150 * density));
						// E.g. 1080 px wide with dp1 at 3 px gives 1080 / 450 = 2.4, truncated to
						// 2 columns; a screen narrower than 150 dp would give 0, which is raised
						// to 1.
						if (spanCount <= 0)
							spanCount = 1;
						GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), spanCount);
						gridLayoutManager.setMeasurementCacheEnabled(true);
						ma.albumsFragment.recyclerView.setLayoutManager(gridLayoutManager);
					}
					else {// if list mode
						ma.albumsFragment.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
					}
					// The saved state is restored onto the newly set manager, and only when the
					// old one produced a state.
					if (savedState != null)
						ma.albumsFragment.recyclerView.getLayoutManager().onRestoreInstanceState(savedState); // - restore
					// saved state
				}

			}
		}

		else if (key.equals(getResources().getString(R.string.key_equalizer_to_use))) {
			// Only switching to value "0" shows a non-cancelable progress dialog, which a
			// main-thread handler dismisses after 3.5 seconds; any other value shows nothing.
			if (sharedPreferences.getString(getResources().getString(R.string.key_equalizer_to_use), "0").equals("0")) {
				final MaterialDialog equalizing = new MaterialDialog.Builder(getActivity())
						.content(R.string.switching_to_musicolet_eq)
						.cancelable(false)
						.progress(true, 0)
						.show();

				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						// Any Throwable from the delayed dismiss, for example when the window is
						// gone by then, is printed and ignored.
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
			// Everything is inside the try, so any failure, including no running main activity,
			// stops the remaining refreshes and the toast and is only printed; the static flag is
			// set first and keeps the new value.
			try {
				Toaster.showFileNames = sharedPreferences.getBoolean(key, false);
				MusicActivity m = MusicActivity.instance;
				m.refreshLists();
				m.refreshPlayer();
				m.songsFragment.reloadItems();
				m.songsFragment.refresh();
				if (Toaster.showFileNames)
					Toaster.showToast(R.string.now_showing_filenames, Toast.LENGTH_LONG);
				else
					Toaster.showToast(R.string.now_showing_titles, Toast.LENGTH_LONG);


			}
			catch (Throwable e) {
				e.printStackTrace();
			}
		}
		else if (key.equals(getString(R.string.key_folder_structure)) || key.equals("IA_TABO")) {
			// Folder structure and tab order change the main screen's layout, so it is restarted
			// rather than refreshed.
			restartMusicActivity(getActivity());
		}
		else if (key.equals("S_PTH_SCN_J") || key.equals("I_E_D_SEC_SCN")) {
			// Changing the scan path or the minimum duration reloads the library, with the second
			// flag false.
			Toaster.reloadLibrary(getActivity(), settingsActivity, true, false);
		}
		else if (key.equals("B_R_AF")) {
			// B_R_AF defaults to true. Turning it off only shows a warning; turning it on during
			// playback pauses and, 500 ms later on the service's handler, resumes playback.
			if (!sharedPreferences.getBoolean(key, true)) {
				new MaterialDialog.Builder(getActivity())
						.title(R.string.attention_e)
						.content(R.string.respect_audio_focus_desable_alert)
						.positiveText(R.string.got_it).show();
			}
			else if (MusicService.instance != null
					&& MusicService.prepared && !MusicService.instance.paused) {
				MusicService.instance.togglePlayPause();
				MusicService.instance.handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Checked again because within the 500 ms the service may have stopped or
						// playback may already have resumed.
						if (MusicService.instance != null
								&& MusicService.prepared && MusicService.instance.paused) {
							MusicService.instance.togglePlayPause();
						}
					}
				}, 500);
			}
		}

		else if ("B_SYSLCSBG".equals(key)) {
			// Notification art is cleared only when the service is running; any error is printed
			// and ignored.
			try {
				if (MusicService.instance != null)
					MusicService.instance.clearNotificationArt();
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
		}
		else if ("THMR_BT".equals(key)) {
			preference.setSummary(getResources().getStringArray(R.array.option_base_theme)[
					Integer.parseInt(sharedPreferences.getString("THMR_BT", "0"))
					]);

		}

		else if (key.equals("k_b_fldjpg")) {
			try {
				// Clearing the activity's art cache, its lastArt and NotificationArtUpdater's
				// cache makes art load again from the newly chosen source; as with the filename
				// toggle, any failure ends the remaining steps.
				Toaster.artSourceOption = sharedPreferences.getBoolean(key, false);
				MusicActivity m = MusicActivity.instance;
				m.refreshLists();
				m.artCache.clear();
				m.lastArt = null;
				m.songsFragment.reloadItems();
				NotificationArtUpdater.ArtCache.clear();
				m.songsFragment.refresh();
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
		}
		else if ("k_b_lgfscr".equals(key)) {
			// Only the static flag changes; nothing is refreshed here.
			Toaster.displayOption = sharedPreferences.getBoolean(key, true);
		}
		else if (key.equals("k_f_plyspd")) {
			// Same "x%.2f" summary as onCreatePreferences. The service applies the new speed, the
			// player fragment is refreshed only while attached, and seekAbLoop runs last; any
			// failure, including no running service, is printed.
			preference.setSummary(String.format("x%.2f", sharedPreferences.getInt("k_f_plyspd", 100) / 100.0));
			try {
				MusicService.instance.applyPlaybackSpeed(true);
				if (MusicActivity.instance != null && MusicActivity.instance.playerFragment != null
						&& MusicActivity.instance.playerFragment.isAdded())
					MusicActivity.instance.playerFragment.refreshPlaybackSpeed();
				MusicService.instance.seekAbLoop();
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Opens the same "PP" file as the preference screen; used below for the theme summary.
		SharedPreferences sp = getActivity().getSharedPreferences("PP", Context.MODE_PRIVATE);
		// Iterates stored values only, so a preference that has never been saved gets no summary
		// from this loop.
		Map<String, ?> map = getPreferenceScreen().getSharedPreferences().getAll();
		Preference preference;
		String key;
		for (Map.Entry<String, ?> s : map.entrySet()) {
			preference = findPreference(s.getKey());
			// Stored keys that have no preference on this screen are skipped.
			if (preference == null)
				continue;

			key = preference.getKey();
			if (key.equals(getResources().getString(R.string.key_equalizer_to_use))
					|| key.equals(getResources().getString(R.string.key_earphone_double_press_behavior))
					|| key.equals(getResources().getString(R.string.key_earphone_triple_press_behavior))
					|| key.equals(getResources().getString(R.string.key_album_display_mode))
					|| key.equals(getResources().getString(R.string.key_folder_structure))) {
				preference.setSummary(((ListPreference) preference).getEntry());
			}
			else if (key.equals("THMR_BT")) {
				// The stored theme string is parsed as an index into option_base_theme, e.g. "1"
				// picks the second entry, with "0" as default.
				preference.setSummary(getResources().getStringArray(R.array.option_base_theme)[
						Integer.parseInt(sp.getString("THMR_BT", "0"))
						]);
			}
			else if (key.equals("k_f_plyspd"))
				;
		}

		// The listener is registered after the summaries are set. It is unregistered again in onDetach().
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDetach() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDetach();
	}

	/**
	 * Finishes the main activity and starts a fresh one without animation. If the settings screen
	 * is open, it is finished too and started again after the main activity so it stays on top.
	 * The search, equalizer, tag and about screens are then finished.
	 */
	static void restartMusicActivity(final Context context) {
		// Read before anything is finished so the branch below reflects the state at call time.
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
			// Posting delays the settings launch until after the main activity launch; new
			// Handler() binds to the calling thread's looper, so the caller must run on a looper
			// thread.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					SettingsActivity.instance.startActivity(launchSettingsActivityIntent);
				}
			});
		}
		else {
			// Without a settings screen, the finishing main activity launches its own replacement
			// and sets a fade transition.
			MusicActivity.instance.startActivity(launchMainActivityIntent);
			MusicActivity.instance.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
		SearchActivity.finishInstance();
		EqualizerActivity.finishInstance();

		TagActivity.finishInstance();

		AboutActivity.finishInstance();
	}
}
