/*
 * Lets the user browse external-storage folders and rescan one of them. showFolder fills
 * subFolders and the adapter in step, so a list position indexes both. Back climbs to the parent
 * folder until root is reached. The scan button walks the whole tree under the current folder and
 * hands every file path to the media scanner. It then finishes at once. A shared countdown detects
 * the last scan callback, which posts a library reload to the main thread.
 */
package com.norsanor.player.free.download;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import in.jalnerex.theme.ThemeColors;

/**
 * Browses the folders of the external storage; Scan has the media scanner read every file under
 * the shown folder into MediaStore, and the library is reloaded once the last file is done.
 */
public class RescanFolderActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * root is the external storage directory and the upper limit for Back; folder is the one shown
	 * now.
	 */
	File root, folder;
	/**
	 * Kept in the same order as the adapter's rows.
	 */
	final ArrayList<FileEntry> subFolders = new ArrayList<>();
	ArrayAdapter<String> adapter;
	TextView folderText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeColors.applyTheme(this, true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rescan_folder);
		folderText = findViewById(R.id.tv_currentFolder);
		ListView list = findViewById(R.id.lv_subFolders);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		findViewById(R.id.bt_scanFolder).setOnClickListener(this);
		root = Environment.getExternalStorageDirectory();
		showFolder(root);
	}

	private void showFolder(File f) {
		folder = f;
		folderText.setText(f.getPath());
		subFolders.clear();
		adapter.clear();
		// listFiles gives null when the folder cannot be read, which shows an empty list.
		File[] files = f.listFiles();
		if (files != null) {
			// Sorted by path, so the rows come in name order.
			Arrays.sort(files);
			for (File file : files)
				if (file.isDirectory() && !file.isHidden()) subFolders.add(new FileEntry(file.getPath()));
		}
		for (FileEntry entry : subFolders)
			adapter.add(entry.name);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		showFolder(new File(subFolders.get(position).path));
	}

	// Back goes up a folder until the storage root.
	@Override
	public void onBackPressed() {
		// Never climbs above root, so getParentFile is not reached on the top folder.
		if (!folder.equals(root)) showFolder(folder.getParentFile());
		else super.onBackPressed();
	}

	/**
	 * Recurses depth-first, so every file at any depth is collected. Unlike the folder list,
	 * hidden files and folders are included. Folders that cannot be read add nothing.
	 */
	private static void collectFiles(File dir, ArrayList<String> paths) {
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File file : files)
			if (file.isDirectory()) collectFiles(file, paths);
			else paths.add(file.getPath());
	}

	@Override
	public void onClick(View v) {
		ArrayList<String> paths = new ArrayList<>();
		// The tree walk runs on the main thread before the scan starts.
		collectFiles(folder, paths);
		// The application context is kept because the activity finishes before the scan callbacks
		// come.
		final Context app = getApplicationContext();
		// The reload is posted to the main thread, since the callbacks run elsewhere.
		final Handler handler = new Handler(Looper.getMainLooper());
		// A one-element array serves as a mutable counter the anonymous listener can change. It
		// starts at the path count; for example, with 3 files the third callback takes it to 0.
		final int[] left = {paths.size()};
		MediaScannerConnection.scanFile(app, paths.toArray(new String[0]), null, new MediaScannerConnection.OnScanCompletedListener() {
			@Override
			public void onScanCompleted(String path, Uri uri) {
				// Called once per file, off the main thread.
				synchronized (left) {
					// Only the callback that brings the count to zero goes past this point, so the
					// reload runs once.
					if (--left[0] > 0) return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toaster.reloadLibrary(app, null, false, false);
					}
				});
			}
		});
		Toast.makeText(this, getString(R.string.scanning_x_files, paths.size()), Toast.LENGTH_SHORT).show();
		// The screen closes straight away; the scan and reload go on without it.
		finish();
	}
}
