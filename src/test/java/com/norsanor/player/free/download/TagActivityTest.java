/*
 * Drives TagActivity end to end on a generated, untagged MP3. Lyrics typed in the editor dialog, a
 * title and artist typed on the tags page and art picked through ACTION_GET_CONTENT are saved
 * together by bt_save. They are then read back with jaudiotagger, LyricsReader and IVActivity. The
 * second test gives the editor a file jaudiotagger can't parse and expects the activity to finish
 * with a toast.
 */
package com.norsanor.player.free.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class TagActivityTest {
	/** A 1x1 PNG. */
	static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0);

	/** 40 silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz), about a second, untagged. */
	static File writeMp3(File file) throws IOException {
		// 417 bytes is the length of one unpadded frame at these settings: 144 × 128000 / 44100
		// rounds down to 417. The body after the four header bytes stays zero.
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		frame[3] = (byte) 0x64;
		FileOutputStream out = new FileOutputStream(file);
		// 40 frames of 1152 samples at 44100 Hz come to about 1.04 seconds.
		for (int i = 0; i < 40; i++)
			out.write(frame);
		out.close();
		return file;
	}

	@Test
	public void savesTitleLyricsAndArtThatLyricsReaderAndTheArtViewerReadBack() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		File song = writeMp3(new File(ctx.getFilesDir(), "song.mp3"));
		File image = new File(ctx.getFilesDir(), "cover.png");
		FileOutputStream out = new FileOutputStream(image);
		out.write(PNG);
		out.close();

		// opened on the lyrics page, as by the player's "edit lyrics": the editor shows at once
		TagActivity tags = Robolectric.buildActivity(TagActivity.class,
				new Intent(ctx, TagActivity.class).putExtra("path", song.getPath()).putExtra("tab", 1)).setup().get();
		assertEquals(View.VISIBLE, tags.findViewById(R.id.ll_lyricsPage).getVisibility());
		assertEquals(View.GONE, tags.findViewById(R.id.ll_tagsPage).getVisibility());
		MaterialDialog editor = (MaterialDialog) ShadowDialog.getLatestDialog();
		((EditText) editor.findViewById(R.id.et_lyrics)).setText("  [00:01.00]First line\n[00:02.00]Second line\n");
		editor.getActionButton(DialogAction.POSITIVE).performClick();

		// Tags and art are edited after the lyrics, on other pages of the same activity, and
		// nothing is checked until bt_save has been clicked.
		tags.findViewById(R.id.tv_tabTags).performClick();
		((EditText) tags.findViewById(R.id.et_title)).setText("New title");
		((EditText) tags.findViewById(R.id.et_artist)).setText("Someone");
		tags.findViewById(R.id.tv_tabArt).performClick();
		tags.findViewById(R.id.bt_changeArt).performClick();
		Intent pick = shadowOf(tags).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The picked image comes back as a file URI, as a file picker would return it.
		shadowOf(tags).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		tags.findViewById(R.id.bt_save).performClick();
		// Saving closes the editor.
		assertTrue(tags.isFinishing());

		Tag tag = AudioFileIO.read(song).getTag();
		assertEquals("New title", tag.getFirst(FieldKey.TITLE));
		assertEquals("Someone", tag.getFirst(FieldKey.ARTIST));
		// Album was never filled in and the untagged file had none, so the save must not add an
		// empty album field.
		assertFalse(tag.hasField(FieldKey.ALBUM));
		// The flag is preset to true, so the check after the call shows that LyricsReader set it
		// to false: the lyrics came from the tag, not from an .lrc file.
		boolean[] fromLrcFile = {true};
		assertEquals("[00:01.00]First line\n[00:02.00]Second line", LyricsReader.getLyrics(song.getPath(), fromLrcFile));
		assertFalse(fromLrcFile[0]);
		// The stored artwork has exactly the picked PNG's length.
		assertEquals(PNG.length, tag.getFirstArtwork().getBinaryData().length);

		// "view album art" of the player shows the new art
		IVActivity viewer = Robolectric.buildActivity(IVActivity.class,
				new Intent(ctx, IVActivity.class).putExtra("path", song.getPath())).setup().get();
		ImageView art = viewer.findViewById(R.id.iv_fullArt);
		// Width 1 matches the 1x1 PNG, so the viewer shows the art just saved.
		assertEquals(1, ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth());
		// A tap on the full art closes the viewer.
		art.performClick();
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void aFileWithoutReadableTagsClosesTheEditor() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		File notAudio = new File(ctx.getFilesDir(), "notes.mp3");
		FileOutputStream out = new FileOutputStream(notAudio);
		out.write("not audio".getBytes());
		out.close();
		TagActivity tags = Robolectric.buildActivity(TagActivity.class,
				new Intent(ctx, TagActivity.class).putExtra("path", notAudio.getPath())).setup().get();
		// Idling the main looper lets work posted during setup run, so the finish and the toast
		// can be checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tags.isFinishing());
		assertNotNull(org.robolectric.shadows.ShadowToast.getLatestToast());
	}
}
