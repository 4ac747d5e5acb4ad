/*
 * Checks how LyricsReader finds lyrics for an mp3 with no lyrics of its own, using files beside it
 * that share its name. Each file added in the test has higher priority than the one before, so the
 * returned text switches to the newest file every time. The boolean array is an out parameter that
 * reports whether the lyrics came from such a file.
 */
package com.norsanor.player.free.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LyricsFilesTest
{
	private static void write(File file,String text) throws Exception
	{
		FileWriter out=new FileWriter(file);
		out.write(text);
		out.close();
	}

	@Test
	public void lyricsOfAnUntaggedSongComeFromTheFileBesideItFirstSongLrcThenSongMp3LrcThenSongTxt() throws Exception
	{
		File dir=RuntimeEnvironment.getApplication().getFilesDir();
		// Writes an mp3 into the files directory and takes its path, so the lyrics files can be
		// put next to it.
		String song=TagActivityTest.writeMp3(new File(dir,"song.mp3")).getPath();
		boolean[] fromFile={false};
		// With no lyrics file beside the song, the result is null and the flag stays false.
		assertNull(LyricsReader.getLyrics(song,fromFile));
		assertFalse(fromFile[0]);

		write(new File(dir,"song.txt"),"\n  plain\r\ntext \n\n");
		// Text from the .txt file has its outer blank lines and spaces removed, and "\r\n" becomes
		// "\n".
		assertEquals("plain\ntext",LyricsReader.getLyrics(song,fromFile));
		assertTrue(fromFile[0]);
		write(new File(dir,"song.mp3.lrc"),"[00:01.00]second");
		// song.mp3.lrc now takes priority over song.txt, and its text comes back as written.
		assertEquals("[00:01.00]second",LyricsReader.getLyrics(song,fromFile));
		write(new File(dir,"song.lrc"),"[00:01.00]first");
		assertEquals("[00:01.00]first",LyricsReader.getLyrics(song,fromFile));
	}
}
