/*
 * Checks that LrcParser splits LRC text into display lines, keeps the offset tag and each line's
 * time, and maps a playback position to the line being sung. The input holds metadata tags, a line
 * with two timestamps, an untimed line, blank lines and a timestamp with no text.
 */
package com.norsanor.player.free.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LrcParserTest
{
	private static final String LRC="\n[ti:Song]\n[offset:500]\n[00:01.00]First\n[00:05.00][00:20.00]Chorus\n"
			+"untimed text\n[00:10.50]Second\n\n[00:12]\n";

	@Test
	public void keepsLinesAndTimesAndFindsTheCurrentLine()
	{
		LrcParser lrc=new LrcParser("song",LRC);
		// The ti and offset tags produce no lines. The two-timestamp line is kept twice as
		// "Chorus", and the second copy carries 20000 ms.
		assertEquals(7,lrc.getLineCount());
		assertEquals("",lrc.getLine(0));
		assertEquals("First",lrc.getLine(1));
		assertEquals("Chorus",lrc.getLine(2));
		assertEquals("Chorus",lrc.getLine(3));
		assertEquals("untimed text",lrc.getLine(4));
		assertEquals("Second",lrc.getLine(5));
		assertEquals("",lrc.getLine(6));
		assertTrue(lrc.hasTimestamps());
		assertEquals(500,lrc.getOffset());
		assertEquals(20000,lrc.getTimeForLine(3));
		assertEquals(10500,lrc.getTimeForLine(5));
		// A line with no timestamp reports -1.
		assertEquals(-1,lrc.getTimeForLine(4));
		// the offset moves every position 500 ms later
		assertEquals(1,lrc.getLineIndex(0));
		assertEquals(1,lrc.getLineIndex(4400));
		assertEquals(2,lrc.getLineIndex(4600));
		assertEquals(5,lrc.getLineIndex(10000));
		assertEquals(3,lrc.getLineIndex(19600));
	}
}
