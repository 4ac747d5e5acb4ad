/*
 * Opens three small activities on their own, each with the input it reads, and checks what it
 * shows and what it stores or starts. The web search activity takes its title and query from
 * intent extras and loads the query into a WebView. The folder excluder merges the folders of
 * songs in the media store with the excluded folders saved in "PP", and it writes the checked ones
 * back. The rescan screen browses external storage and hands every file of the shown folder to the
 * media scanner.
 */
package com.norsanor.player.free.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SecondaryScreensTest {

	@Test
	public void ghostSearchShowsTheWebSearchOfItsQuery() {
		Context ctx = RuntimeEnvironment.getApplication();
		// as LyricsEditorDialog starts it
		GhostSearchActivity search = Robolectric.buildActivity(GhostSearchActivity.class, new Intent(ctx, GhostSearchActivity.class)
				.setAction("A_OSRCHRES").putExtra("E_SRCHTY", 0).putExtra("E_SRCHTI", "Search lyrics with")
				.putExtra("E_SRCHQ", "lyrics Song Title Some Artist")).setup().get();
		assertEquals("Search lyrics with", search.getTitle().toString());
		// Spaces in the query are percent-encoded as %20, and the result is appended to
		// SEARCH_URL.
		assertEquals(GhostSearchActivity.SEARCH_URL + "lyrics%20Song%20Title%20Some%20Artist",
				shadowOf((WebView) search.findViewById(R.id.wv_search)).getLastLoadedUrl());
	}

	@Test
	public void folderExcluderListsTheMusicFoldersAndSavesTheChosenOnes() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(host.MediaStoreProvider.class, "media");
		for (String path : new String[]{"/music/rock/a.mp3", "/music/rock/b.mp3", "/music/talk/c.mp3"}) {
			ContentValues row = new ContentValues();
			row.put(MediaStore.Audio.Media.DATA, path);
			ctx.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
		}
		ctx.getSharedPreferences("PP", 0).edit().putString("S_PTH_SCN_J", "[\"/old/folder\"]").commit();

		FolderExcluderActivity excluder = Robolectric.buildActivity(FolderExcluderActivity.class).setup().get();
		ListView folders = excluder.findViewById(R.id.lv_folders);
		// Three songs in two folders give two rows, plus the one folder already excluded, for
		// three rows.
		assertEquals(3, folders.getCount());
		assertEquals("/music/rock", folders.getItemAtPosition(0));
		assertEquals("/music/talk", folders.getItemAtPosition(1));
		// an excluded folder stays listed, checked
		assertEquals("/old/folder", folders.getItemAtPosition(2));
		assertTrue(folders.isItemChecked(2));

		folders.setItemChecked(2, false);
		folders.setItemChecked(0, true);
		excluder.findViewById(R.id.bt_save).performClick();
		// Only the checked rock folder is kept, stored as a JSON array whose slashes are written
		// escaped.
		assertEquals("[\"\\/music\\/rock\"]", ctx.getSharedPreferences("PP", 0).getString("S_PTH_SCN_J", null));
		assertEquals(Activity.RESULT_OK, shadowOf(excluder).getResultCode());
		assertTrue(excluder.isFinishing());
	}

	@Test
	public void rescanBrowsesFoldersAndHasTheScannerReadEveryFileOfTheShownOne() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		File album = new File(root, "Music/Album");
		assertTrue(album.mkdirs());
		new File(album, "1.mp3").createNewFile();
		new File(album, "cover.jpg").createNewFile();
		new File(root, "Music/loose.mp3").createNewFile();
		new File(root, "Download").mkdirs();

		RescanFolderActivity rescan = Robolectric.buildActivity(RescanFolderActivity.class).setup().get();
		ListView subFolders = rescan.findViewById(R.id.lv_subFolders);
		// Subfolders are listed by name, Download before Music, so position 1 is Music.
		assertEquals("Download", subFolders.getItemAtPosition(0));
		assertEquals("Music", subFolders.getItemAtPosition(1));
		subFolders.performItemClick(null, 1, 1);
		assertEquals(new File(root, "Music").getPath(), ((TextView) rescan.findViewById(R.id.tv_currentFolder)).getText().toString());
		// back goes up again, then into Music once more
		rescan.onBackPressed();
		assertEquals(root.getPath(), ((TextView) rescan.findViewById(R.id.tv_currentFolder)).getText().toString());
		subFolders.performItemClick(null, 1, 1);

		rescan.findViewById(R.id.bt_scanFolder).performClick();
		// Scanning Music hands over three paths: 1.mp3 and cover.jpg from the Album subfolder, and
		// loose.mp3; so files inside subfolders, and files that are not audio, are included.
		assertEquals(3, ShadowMediaScannerConnection.getSavedPaths().size());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(album, "1.mp3").getPath()));
		assertTrue(rescan.isFinishing());
	}
}
