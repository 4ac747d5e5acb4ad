/*
 * Edits the tags of one audio file. onCreate reads title, album, artist and art with jaudiotagger
 * and the lyrics through LyricsReader. It then shows the page named by "tab". Edits stay in the
 * views and fields, with lyricsChanged and artChanged marking what save must write. Files that
 * cannot be written directly are tagged as a cache copy and copied back. If that fails, storage
 * access is requested and the whole save is rerun. After a save, refreshSong updates MediaStore,
 * drops cached lyrics and art, and reloads the library.
 */
package com.norsanor.player.free.download;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.AndroidArtwork;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.reference.PictureTypes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import in.jalnerex.storage.FileUtils;
import in.jalnerex.storage.SafHelper;
import in.jalnerex.theme.ThemeColors;

/**
 * Tag editor of the audio file at extra "path", opened on the page of extra "tab": 0 title, album
 * and artist, 1 lyrics (the editor opens at once), 2 album art. Save writes them into the file's
 * tag with jaudiotagger (lyrics in the LYRICS field, which LyricsReader reads first), updates the
 * file's MediaStore row and reloads the library, which refreshes the queues and the player.
 */
public class TagActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * The open editor, or null; finishInstance closes it from elsewhere.
	 */
	static TagActivity instance;
	static final int REQUEST_IMAGE = 1;

	String path;
	EditText titleEdit, albumEdit, artistEdit;
	TextView lyricsText;
	ImageView artView;
	View[] pages;
	String lyrics;
	/**
	 * Title, album and artist are always written on save; lyrics and art only when these flags are
	 * set.
	 */
	boolean lyricsChanged, artChanged;
	/** The chosen album art, or null when the art is to be removed. */
	byte[] newArt;
	/**
	 * Set from the content resolver when a picture is picked.
	 */
	String newArtMime;

	public static void finishInstance() {
		if (instance != null) instance.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeColors.applyTheme(this, true);
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_tag);
		path = getIntent().getStringExtra("path");

		titleEdit = findViewById(R.id.et_title);
		albumEdit = findViewById(R.id.et_album);
		artistEdit = findViewById(R.id.et_artist);
		lyricsText = findViewById(R.id.tv_lyrics);
		artView = findViewById(R.id.iv_albumArt);
		pages = new View[]{findViewById(R.id.ll_tagsPage), findViewById(R.id.ll_lyricsPage), findViewById(R.id.ll_artPage)};
		for (int id : new int[]{R.id.tv_tabTags, R.id.tv_tabLyrics, R.id.tv_tabArt, R.id.tv_lyrics, R.id.bt_changeArt, R.id.bt_removeArt, R.id.bt_save})
			findViewById(id).setOnClickListener(this);

		try {
			// getTagOrCreateDefault gives an empty default tag for a file with none, so the fields
			// show empty text.
			Tag tag = AudioFileIO.read(new File(path)).getTagOrCreateDefault();
			titleEdit.setText(tag.getFirst(FieldKey.TITLE));
			albumEdit.setText(tag.getFirst(FieldKey.ALBUM));
			artistEdit.setText(tag.getFirst(FieldKey.ARTIST));
			Artwork art = tag.getFirstArtwork();
			// With no artwork, showArt falls back to the theme's background drawable.
			showArt(art == null ? null : art.getBinaryData());
		} catch (Throwable e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.cannot_read_tags, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// The result may be null; editLyrics hands the editor empty text in that case.
		lyrics = LyricsReader.getLyrics(path, new boolean[1]);
		lyricsText.setText(lyrics);

		int tab = getIntent().getIntExtra("tab", 0);
		showPage(tab);
		// Opening on the lyrics page goes straight into the editor.
		if (tab == 1) editLyrics();
	}

	@Override
	protected void onDestroy() {
		if (instance == this) instance = null;
		super.onDestroy();
	}

	private void showPage(int page) {
		// Page index 0, 1 or 2 matches the tab numbers used by the "tab" extra.
		for (int i = 0; i < pages.length; i++)
			pages[i].setVisibility(i == page ? View.VISIBLE : View.GONE);
	}

	private void showArt(byte[] data) {
		Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		// Data that cannot be decoded also shows the fallback drawable.
		if (bitmap != null) artView.setImageBitmap(bitmap);
		else artView.setImageResource(ThemeColors.backgroundDrawableRes);
	}

	private void editLyrics() {
		// The editor gets the field values as currently typed, not the ones stored in the file.
		new LyricsEditorDialog(this, lyrics == null ? "" : lyrics, titleEdit.getText().toString(),
				artistEdit.getText().toString(), albumEdit.getText().toString(), new LyricsEditorDialog.LyricsSaveListener() {
			@Override
			public void onSave(String newLyrics) {
				lyrics = newLyrics;
				// Only the in-memory copy changes here; nothing is written until save.
				lyricsChanged = true;
				lyricsText.setText(newLyrics);
			}
		}).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_tabTags:
				showPage(0);
				break;
			case R.id.tv_tabLyrics:
				showPage(1);
				break;
			case R.id.tv_tabArt:
				showPage(2);
				break;
			case R.id.tv_lyrics:
				editLyrics();
				break;
			case R.id.bt_changeArt:
				try {
					startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_IMAGE);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.bt_removeArt:
				// A null newArt with artChanged set makes save delete the art without adding any.
				newArt = null;
				artChanged = true;
				showArt(null);
				break;
			case R.id.bt_save:
				save();
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results of that request are handed to SafHelper; only the image request is handled here.
		if (requestCode == 7295) SafHelper.handleSafResult(this, resultCode, data);
		else if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			try {
				InputStream in = getContentResolver().openInputStream(data.getData());
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The whole picture is read into memory, 64 KiB at a time.
				byte[] buffer = new byte[65536];
				for (int n; (n = in.read(buffer)) != -1; )
					out.write(buffer, 0, n);
				in.close();
				newArt = out.toByteArray();
				newArtMime = getContentResolver().getType(data.getData());
				// The MIME type falls back to JPEG when the provider reports none.
				if (newArtMime == null) newArtMime = "image/jpeg";
				artChanged = true;
				showArt(newArt);
			} catch (Throwable e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** Empty text removes the field. */
	private static void setField(Tag tag, FieldKey key, String value) throws Exception {
		// Callers pass trimmed text for title, album and artist, so a field of spaces also removes
		// the tag. Lyrics are passed as the editor returned them.
		if (value.isEmpty()) tag.deleteField(key);
		else tag.setField(key, value);
	}

	void save() {
		File file = new File(path);
		// A file the app cannot write directly (on a removable card) is tagged as a copy in the
		// cache, which is then copied back through the storage access the user granted.
		boolean direct = FileUtils.canWriteFile(file);
		// The cache copy keeps the file's name.
		File target = direct ? file : new File(getCacheDir(), file.getName());
		try {
			// A failed read copy aborts the save with the "not saved" toast.
			if (!direct && !FileUtils.copyFile(file, target, this)) throw new IOException("can't read " + path);
			AudioFile audioFile = AudioFileIO.read(target);
			// Unlike the read in onCreate, this also attaches a new default tag to a file with
			// none, so commit writes it.
			Tag tag = audioFile.getTagOrCreateAndSetDefault();
			setField(tag, FieldKey.TITLE, titleEdit.getText().toString().trim());
			setField(tag, FieldKey.ALBUM, albumEdit.getText().toString().trim());
			setField(tag, FieldKey.ARTIST, artistEdit.getText().toString().trim());
			if (lyricsChanged) setField(tag, FieldKey.LYRICS, lyrics);
			if (artChanged) {
				// All existing artwork is removed first, so the file ends with at most the one
				// chosen picture.
				tag.deleteArtworkField();
				if (newArt != null) {
					AndroidArtwork art = new AndroidArtwork();
					art.setBinaryData(newArt);
					art.setMimeType(newArtMime);
					// The new picture is marked with the default picture type.
					art.setPictureType(PictureTypes.DEFAULT_ID);
					tag.setField(art);
				}
			}
			// Writes the tag into target, which is the cache copy when the file is not directly
			// writable.
			audioFile.commit();
			// The edited copy is copied back over the original; a failed copy means the access is
			// missing.
			if (!direct && !FileUtils.copyFile(target, file, this)) {
				// No access to the card yet: ask for it, then save again.
				SafHelper.showSafExplanation(this, getString(R.string.saf_needed_to_save_tags), null, new Runnable() {
					@Override
					public void run() {
						// The retry runs save again from the start, re-reading the original file,
						// with the edits still held by the views and fields.
						save();
					}
				});
				// Neither the success steps nor the reload run until the retried save succeeds.
				return;
			}
		} catch (Throwable e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.tags_not_saved, Toast.LENGTH_SHORT).show();
			return;
		} finally {
			// The cache copy is deleted on every path out, including the returns above.
			if (!direct) target.delete();
		}
		Toast.makeText(this, R.string.tags_saved, Toast.LENGTH_SHORT).show();
		// The player keeps parsed lyrics by song path; dropped, they are read again from the tag.
		if (lyricsChanged && MusicActivity.instance != null) MusicActivity.instance.playerFragment.lyrics = null;
		refreshSong(file);
		finish();
	}

	/**
	 * The library is read from MediaStore: the row of the file gets the new tags (and the scanner is
	 * asked to read the file again where apps may not write the row), then a full library reload
	 * puts them into the library, the queues, favourites and playlists, and refreshes the player.
	 */
	private void refreshSong(File file) {
		try {
			ContentValues values = new ContentValues();
			String title = titleEdit.getText().toString().trim(), album = albumEdit.getText().toString().trim(),
					artist = artistEdit.getText().toString().trim();
			// Empty fields are stored the way missing tags would be: the title falls back to the
			// file name without its extension, album and artist to MediaStore's unknown value.
			values.put(MediaStore.Audio.Media.TITLE, title.isEmpty() ? Utils.removeExtension(file.getName()) : title);
			values.put(MediaStore.Audio.Media.ALBUM, album.isEmpty() ? MediaStore.UNKNOWN_STRING : album);
			values.put(MediaStore.Audio.Media.ARTIST, artist.isEmpty() ? MediaStore.UNKNOWN_STRING : artist);
			// MediaStore keeps this column in seconds, while lastModified is in milliseconds.
			values.put(MediaStore.Audio.Media.DATE_MODIFIED, file.lastModified() / 1000);
			// The row is matched by the file path in the DATA column.
			getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
					MediaStore.Audio.Media.DATA + " = ?", new String[]{path});
			// The rescan covers the case where the update above changes no row.
			MediaScannerConnection.scanFile(getApplicationContext(), new String[]{path}, null, null);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (artChanged) {
			// Cached covers of this file are dropped, so the new art is loaded.
			Song song = new Song(path, null, null, null, 0, 0);
			// Covers of both default-art variants are dropped, so the new art shows whichever one
			// is in use.
			MyApplication.imageLoader.invalidate(Toaster.getAlbumArtSource(song, R.drawable.album_art_default_2_dark));
			MyApplication.imageLoader.invalidate(Toaster.getAlbumArtSource(song, R.drawable.album_art_default_2_light));
			if (MusicActivity.instance != null) {
				MusicActivity.instance.artCache.clear();
				MusicActivity.instance.lastArt = null;
			}
		}
		// Reloading from MediaStore spreads the new tags to the library, queues and player.
		Toaster.reloadLibrary(getApplicationContext(), null, false, true);
	}
}
