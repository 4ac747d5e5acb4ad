/*
 * Edits notification appearance settings kept in a private SharedPreferences file and shows them
 * in a custom dialog view. The constructor looks up the views, loads the int arrays that back the
 * two spinners and calls refreshState. refreshState reads every setting, sets the widgets and
 * which sections are visible, then asks the music service to redraw its notification. Each spinner
 * and checkbox listener writes its one changed value and calls refreshState again, so the widgets
 * are always rebuilt from the stored values rather than from each other.
 */
package com.norsanor.player.free.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

public class NotificationPrefsDialog extends MaterialDialog.Builder implements View.OnClickListener,AdapterView.OnItemSelectedListener,CompoundButton.OnCheckedChangeListener {

	SharedPreferences prefs;

	/**
	 * Each spinner position indexes one of these arrays to get the int that is stored;
	 * refreshState searches the same array to turn a stored int back into a position.
	 */
	int[] notifStyleValues, bgValues;

	Spinner notifStyleSpinner;
	Spinner bgSpinner;
	ViewGroup musicoletNotifLayout, expandableNotifLayout, stockNotifLayout;
	CheckBox adaptiveColorCheck, expandableCheck, advancedControlsCheck, showFavouriteCheck, stockFavoriteCheck;
	TextView bgLabel;
	TextView notifWarningText;

	public NotificationPrefsDialog(Context context) {
		super(context);

		title(R.string.notif_appear);

		customView(R.layout.dialog_notif_pref, true);

		notifStyleValues = getContext().getResources().getIntArray(R.array.values_notification_style);
		bgValues = getContext().getResources().getIntArray(R.array.values_musicolet_notif_bg);



		// Every key read or written in this class lives in this one file.
		prefs = context.getSharedPreferences("PP", Context.MODE_PRIVATE);

		notifStyleSpinner = customView.findViewById(R.id.sp_notificationStyle);
		bgSpinner = customView.findViewById(R.id.sp_mn_bg);

		musicoletNotifLayout = customView.findViewById(R.id.vg_musicoletNotifStyle);
		expandableNotifLayout = customView.findViewById(R.id.vg_expandableNotif);
		stockNotifLayout = customView.findViewById(R.id.vg_StockNotifStyle);

		adaptiveColorCheck = customView.findViewById(R.id.cb_mn_adaptiveColorControls);
		expandableCheck = customView.findViewById(R.id.cb_mn_expandableNotif);
		advancedControlsCheck = customView.findViewById(R.id.cb_mn_advanceControls);
		showFavouriteCheck = customView.findViewById(R.id.cb_mn_showFavourite);
		stockFavoriteCheck = customView.findViewById(R.id.cb_st_showFavorite);

		bgLabel = customView.findViewById(R.id.tv_bg);
		notifWarningText = customView.findViewById(R.id.tv_notifWarning);

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context, R.layout.simple_spinner_dropdown_item, R.id.text1,
																	  context.getResources().getStringArray(R.array.options_musicolet_notif_bg));
		spinnerArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

		bgSpinner.setAdapter(spinnerArrayAdapter);


		refreshState();
	}

	private void refreshState() {
		// Listeners are detached while widgets are set from prefs, so the setChecked calls below
		// do not reach onCheckedChanged, which would write back and call refreshState again.
		unbindListeners();

		int nstl = prefs.getInt( "k_i_nstl", 1);

		musicoletNotifLayout.setVisibility(View.GONE);
		stockNotifLayout.setVisibility(View.GONE);

		// When the stored style matches no array entry, the spinner keeps its current position.
		for (int i=0; i < notifStyleValues.length; i++) {
			if (notifStyleValues[i] == nstl) {
				notifStyleSpinner.setSelection(i);
				break;
			}
		}

		// Styles 0 and 1 share one section and differ in the background choice, which is shown
		// only for 0; style 2 shows the stock section, and any other value leaves both hidden.
		if (nstl == 0 || nstl == 1) {
			musicoletNotifLayout.setVisibility(View.VISIBLE);

			if (nstl == 1) {
				bgLabel.setVisibility(View.GONE);
				bgSpinner.setVisibility(View.GONE);
			} else {
				bgLabel.setVisibility(View.VISIBLE);
				bgSpinner.setVisibility(View.VISIBLE);
			}

			int mn_bg = prefs.getInt( "k_i_mn_bg", 1);
			for (int i=0; i < bgValues.length; i++) {
				if (bgValues[i] == mn_bg) {
					bgSpinner.setSelection(i);
					break;
				}
			}

			adaptiveColorCheck.setChecked(prefs.getBoolean( "k_b_mn_acc", true));

			boolean mn_exChecked = prefs.getBoolean( "k_b_mn_ex", true);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { //Expandable notifications doesn't exist on API 15 and earlier.
				expandableCheck.setVisibility(View.GONE);
				// Forcing false here hides the expandable section on these versions without
				// changing the stored value.
				mn_exChecked = false;
			}
			expandableCheck.setChecked(mn_exChecked);

			if (mn_exChecked) {
				expandableNotifLayout.setVisibility(View.VISIBLE);

				// With style 1, advanced controls are set unchecked and then hidden below,
				// whatever k_b_mn_adv holds; the stored value is kept.
				boolean mn_advControls = false;
				if (nstl != 1)
					mn_advControls = prefs.getBoolean( "k_b_mn_adv", true);
				advancedControlsCheck.setVisibility(View.VISIBLE);
				advancedControlsCheck.setChecked(mn_advControls);

				// Advanced controls force the favourite box checked and disabled; because
				// listeners are detached, k_b_mn_sfav keeps its stored value.
				if (mn_advControls) {
					showFavouriteCheck.setChecked(true);
					showFavouriteCheck.setEnabled(false);
				} else {
					showFavouriteCheck.setEnabled(true);
					showFavouriteCheck.setChecked(
						prefs.getBoolean( "k_b_mn_sfav", false));
				}

				if (nstl == 1)
					advancedControlsCheck.setVisibility(View.GONE);

			} else {
				expandableNotifLayout.setVisibility(View.GONE);
			}
		} else if (nstl == 2) {
			stockNotifLayout.setVisibility(View.VISIBLE);
			stockFavoriteCheck.setChecked(
				prefs.getBoolean( "k_b_stn_sfav", false));
		}

		bindListeners();

		// Any exception from the cache clear or the update, including one from a null service
		// instance, is only printed, so the dialog still works without a running service.
		try {
			NotificationArtUpdater.ArtCache.clear();
			MusicService.instance.updateNotification();
		}
		catch (Throwable e) {e.printStackTrace();}
	}

	public void bindListeners() {

		notifStyleSpinner.setOnItemSelectedListener(this);
		bgSpinner.setOnItemSelectedListener(this);

		adaptiveColorCheck.setOnCheckedChangeListener(this);
		expandableCheck.setOnCheckedChangeListener(this);
		advancedControlsCheck.setOnCheckedChangeListener(this);
		showFavouriteCheck.setOnCheckedChangeListener(this);
		stockFavoriteCheck.setOnCheckedChangeListener(this);
		notifWarningText.setOnClickListener(this);
	}

	public void unbindListeners()
	{
		notifStyleSpinner.setOnItemSelectedListener(null);
		bgSpinner.setOnItemSelectedListener(null);

		adaptiveColorCheck.setOnCheckedChangeListener(null);
		expandableCheck.setOnCheckedChangeListener(null);
		advancedControlsCheck.setOnCheckedChangeListener(null);
		showFavouriteCheck.setOnCheckedChangeListener(null);
		stockFavoriteCheck.setOnCheckedChangeListener(null);
	}

	@Override
	public void onCheckedChanged(CompoundButton p1, boolean p2) {

		// Each checkbox maps to one boolean key; refreshState then rebuilds the view, so
		// unchecking expandableCheck, for example, hides the expandable section.
		if (p1 == adaptiveColorCheck) {
			prefs.edit().putBoolean( "k_b_mn_acc", p2).apply();
		}
		else if (p1 == expandableCheck) {
			prefs.edit().putBoolean( "k_b_mn_ex", p2).apply();
		}
		else if (p1 == advancedControlsCheck) {
			prefs.edit().putBoolean( "k_b_mn_adv", p2).apply();
		}
		else if (p1 == showFavouriteCheck) {
			prefs.edit().putBoolean( "k_b_mn_sfav", p2).apply();
		}
		else if (p1 == stockFavoriteCheck) {
			prefs.edit().putBoolean( "k_b_stn_sfav", p2).apply();
		}

		refreshState();
	}

	@Override
	public void onClick(View p1) {

		switch(p1.getId()){
			case R.id.tv_notifWarning:

				new MaterialDialog.Builder(getContext()).content(R.string.notif_warning)
					.positiveText(R.string.ok)
					.show();

				break;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> p1, View p2, int p3, long p4) {

		// Position p3 indexes the matching value array, so choosing the second style entry stores
		// notifStyleValues[1]; refreshState then switches the visible sections.
		if (p1 == notifStyleSpinner) {
			prefs.edit().putInt( "k_i_nstl",
								 this.notifStyleValues[p3]).apply();
		}
		else if (p1 == bgSpinner) {
			prefs.edit().putInt( "k_i_mn_bg",
								 this.bgValues[p3]).apply();
		}

		refreshState();

	}

	/**
	 * No selection leaves the stored values unchanged.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> p1)
	{}


}
