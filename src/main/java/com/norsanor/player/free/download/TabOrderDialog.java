/*
 * Lets the user reorder the library tabs and saves the order as a JSON array. The constructor
 * reads the stored order into tabs and builds one row per tab. Each row has up and down arrows
 * whose tags hold the row's position. A click swaps two entries and rebuilds all rows, so the tags
 * always match the list. Buttons decide what is written: Save writes the list, Reset writes
 * DEFAULT_ORDER, and Cancel writes nothing.
 */
package com.norsanor.player.free.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Orders the library tabs of MusicActivity. "PP" IA_TABO holds the tab ids as a JSON int array,
 * by default "[0,1,2,3,4,5]": 0 songs, 1 albums, 2 artists, 3 genres, 4 folders, 5 playlists.
 * Save writes the shown order, Reset the default one; a changed value restarts MusicActivity
 * (SettingsFragment).
 */
public class TabOrderDialog extends MaterialDialog.Builder implements View.OnClickListener {
	static final String DEFAULT_ORDER = "[0,1,2,3,4,5]";
	/**
	 * Indexed by tab id, not by position: TAB_NAMES[tabs.get(i)] is the label of row i.
	 */
	static final int[] TAB_NAMES = {R.string.tab_name_songs, R.string.albums, R.string.artists, R.string.genres,
			R.string.tab_name_folders, R.string.tab_name_playlists};

	final SharedPreferences prefs;
	/**
	 * The working order; it is changed only by the arrows and saved only by Save.
	 */
	final ArrayList<Integer> tabs = new ArrayList<>();
	LinearLayout tabList;

	public TabOrderDialog(Context c) {
		super(c);
		prefs = c.getSharedPreferences("PP", Context.MODE_PRIVATE);
		title(R.string.pref_title_tab_order);
		customView(R.layout.dialog_tab_order, true);
		tabList = customView.findViewById(R.id.ll_tabOrder);

		// If the stored value fails to parse, the ids read before the failure are kept (possibly
		// none), and only those rows are shown.
		try {
			JSONArray order = new JSONArray(prefs.getString("IA_TABO", DEFAULT_ORDER));
			for (int i = 0; i < order.length(); i++)
				tabs.add(order.getInt(i));
		} catch (Throwable e) {
			e.printStackTrace();
		}
		showTabs();

		positiveText(R.string.save);
		negativeText(R.string.cancel);
		neutralText(R.string.reset);
		onAny(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				// Reset ignores the order on screen and stores the default.
				if (which == DialogAction.POSITIVE)
					prefs.edit().putString("IA_TABO", new JSONArray(tabs).toString()).apply();
				else if (which == DialogAction.NEUTRAL)
					prefs.edit().putString("IA_TABO", DEFAULT_ORDER).apply();
			}
		});
	}

	/** One row per tab in the current order; the first row cannot move up, the last not down. */
	private void showTabs() {
		tabList.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < tabs.size(); i++) {
			View row = inflater.inflate(R.layout.layout_item_tab_order, tabList, false);
			((TextView) row.findViewById(R.id.tv_tabName)).setText(TAB_NAMES[tabs.get(i)]);
			View up = row.findViewById(R.id.iv_moveUp), down = row.findViewById(R.id.iv_moveDown);
			// The tag is the row's position at build time; showTabs rebuilds after every swap, so
			// it never goes stale.
			up.setTag(i);
			down.setTag(i);
			up.setOnClickListener(this);
			down.setOnClickListener(this);
			// INVISIBLE rather than GONE keeps the hidden arrow's space, so rows stay aligned.
			up.setVisibility(i > 0 ? View.VISIBLE : View.INVISIBLE);
			down.setVisibility(i < tabs.size() - 1 ? View.VISIBLE : View.INVISIBLE);
			tabList.addView(row);
		}
	}

	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag();
		// For example, with [0,1,2,3,4,5], the down arrow of row 1 swaps positions 1 and 2 and
		// gives [0,2,1,3,4,5].
		Collections.swap(tabs, position, v.getId() == R.id.iv_moveUp ? position - 1 : position + 1);
		showTabs();
	}
}
