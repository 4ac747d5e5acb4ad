/*
 * Lets the user tick folders to leave out of the library scan. onCreate unions the stored
 * exclusions with every folder that holds a MediaStore music file, sorts them, and pre-checks the
 * stored ones. Save writes the checked paths back, replacing the old list, and returns RESULT_OK.
 */
package com.norsanor.player.free.download;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeSet;

import in.jalnerex.theme.ThemeColors;

/**
 * Chooses the folders the library scan leaves out, among the folders MediaStore has music in.
 * Save writes them to "PP" S_PTH_SCN_J as a JSON array of folder paths; SettingsFragment then
 * reloads the library.
 */
public class FolderExcluderActivity extends BaseActivity implements View.OnClickListener {
	ListView folderList;
	ArrayList<String> folders;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeColors.applyTheme(this, true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_folder_excluder);

		HashSet<String> excluded = new HashSet<>();
		try {
			JSONArray stored = new JSONArray(getSharedPreferences("PP", Context.MODE_PRIVATE).getString("S_PTH_SCN_J", "[]"));
			for (int i = 0; i < stored.length(); i++)
				excluded.add(stored.getString(i));
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Starting from the stored exclusions keeps an excluded folder listed, and so removable,
		// even when MediaStore no longer reports music in it. TreeSet sorts the paths and drops
		// duplicate folders.
		TreeSet<String> found = new TreeSet<>(excluded);
		// Only rows flagged as music are read, so folders with only other audio are not offered.
		Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.DATA},
				MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
		while (c != null && c.moveToNext())
			if (c.getString(0) != null) found.add(new File(c.getString(0)).getParent());
		if (c != null) c.close();
		folders = new ArrayList<>(found);

		folderList = findViewById(R.id.lv_folders);
		folderList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		folderList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, folders));
		for (int i = 0; i < folders.size(); i++)
			folderList.setItemChecked(i, excluded.contains(folders.get(i)));
		findViewById(R.id.bt_save).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		JSONArray chosen = new JSONArray();
		// Unchecked folders are simply not written, so unticking a folder brings it back into the
		// scan.
		for (int i = 0; i < folders.size(); i++)
			if (folderList.isItemChecked(i)) chosen.put(folders.get(i));
		getSharedPreferences("PP", Context.MODE_PRIVATE).edit().putString("S_PTH_SCN_J", chosen.toString()).apply();
		setResult(RESULT_OK);
		finish();
	}
}
