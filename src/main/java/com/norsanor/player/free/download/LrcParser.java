/*
 * Parses LRC lyrics text into an ordered list of display lines plus a sorted map from time in
 * milliseconds to line index. It then answers time-to-line and line-to-time lookups. The
 * constructor runs parse once; after that, lines and timeToLine are only read. Metadata tags are
 * consumed rather than shown. Only offset is kept, and it is added to playback time in
 * getLineIndex.
 */
package com.norsanor.player.free.download;

import android.text.TextUtils;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LrcParser
{
	
	private boolean hasTimedLines;
    private int offset;
    public final String songPath;
    
    private ArrayList<String> lines=new ArrayList<String>();
    /**
     * Keys are times in ms, kept ascending by SparseIntArray; values index into lines. A lyric
     * with several time tags gets one entry per tag, each pointing at its own copy in lines.
     */
    private SparseIntArray timeToLine=new SparseIntArray();
    public boolean isValid;

    LrcParser(String songPath,String lrc)
    {
    	this.songPath=songPath;
    	parse(lrc);
    }
    
    /**
     * Group 1 is the run of leading time tags, e.g. "[00:12.50][01:03]"; groups 2 and 3 are the
     * minutes and seconds of the last tag.
     */
    private static final Pattern LINE_PATTERN=Pattern.compile("((?:\\[(\\d+):(\\d{2}(?:\\.\\d+)?)\\])+)(.*)"); // Group 4 is lyrics
    private static final Pattern TIME_TAG_PATTERN=Pattern.compile("\\[(\\d+):(\\d{2}(?:\\.\\d+)?)\\]");
    /**
     * The key must contain no digits, so time tags like [01:23] never match, while metadata such
     * as [ar:...] or [offset:+200] does.
     */
    private static final Pattern TAG_PATTERN=Pattern.compile("\\[(\\D+):(.+)\\]");
    
    
	private SparseIntArray parse(String lrcStr)
    {
    	try
        {
			if(lrcStr==null||lrcStr.isEmpty())
				return null;
			
			String tokens[]=lrcStr.split("\n");
			if(tokens==null)
				return null;
			boolean hasSomeContent=false;
			for(String line:tokens)
			{
				if(line!=null)
					line=line.trim();
				if(TextUtils.isEmpty(line))
				{
					// Blank lines are kept only before the first content, which preserves leading
					// spacing; later blank lines are dropped.
					if(!hasSomeContent)
						lines.add(line);
					continue;
				}
				Matcher m1=TAG_PATTERN.matcher(line); // first checking for any tags in the line
				if(m1.find())
				{
					try
					{
						
						String k=m1.group(1).toLowerCase().trim();
						String v=m1.group(2).toLowerCase().trim();
						switch(k)
						{
							case "offset":
							// The value is in ms; a non-number is logged and offset keeps its
							// previous value.
							offset=Integer.parseInt(v);
							break;
						}	
					}
					catch(Exception e){e.printStackTrace();}
					hasSomeContent=true;
				}
				else 
				{
					Matcher m2=LINE_PATTERN.matcher(line);
					if(m2.find())
					{
						
						String times=m2.group(1);
						String lyricLine=m2.group(4);
						if(lyricLine!=null)
							lyricLine=lyricLine.trim();
						
						// A time-tagged empty lyric is stored as a blank line with no time entry.
						if(TextUtils.isEmpty(lyricLine)) // blank lines
						{
							lines.add(lyricLine);
							hasSomeContent=true;
							continue;
						}
						
						// Parsing each individual [00:00.0] tags
						Matcher m3=TIME_TAG_PATTERN.matcher(times);
						boolean success=false;
						while(m3.find())
						{
							int min=0;float sec=0;
							try
							{
								min=Integer.parseInt(m3.group(1));
								sec=Float.parseFloat(m3.group(2));
								success=true;
							}
							catch(NumberFormatException e){e.printStackTrace();}
							
							// Added once per tag, so "[00:10][00:40]Hi" puts "Hi" in lines twice,
							// with 10000 and 40000 mapped to those two indexes.
							lines.add(lyricLine);
							if(success) // once any time tag of this line was parsed
							{
								hasTimedLines=true;
								// For example, [01:02.50] gives 2.5*1000 + 1*60000 = 62500 ms.
								// append keeps the keys sorted even when tags arrive out of order,
								// and a repeated time replaces the earlier line.
								timeToLine.append((int)(sec*1000)+min*60000, lines.size()-1);
							}
						}
						hasSomeContent=true;
					}
					else // If the line did not match the LINE_PATTERN, dont know what its for
					{
						if(!TextUtils.isEmpty(line) || !hasSomeContent)
							lines.add(line);
					}
				}
			}
		}
	    catch(Throwable e)
		{
			// Any failure stops parsing but keeps the lines and times gathered so far.
			e.printStackTrace();
		}
	    return null;
    }
    /**
     * Returns the line of the latest time not after mils plus offset, or the first timed line when
     * mils is earlier than all of them. For example, with keys 1000 and 5000, mils 4000 and offset
     * 500 give 4500, which returns the line at 1000. Assumes at least one timed line, since
     * keyAt(0) is read first.
     */
    public int getLineIndex(int mils)
	{
		mils+=getOffset();
		int j=timeToLine.keyAt(0);
		for(int i=0;i<timeToLine.size();i++)
		{
			int k=timeToLine.keyAt(i);
			if(mils<k)
				break;
			j=k;
		}
		return timeToLine.get(j);
	}
    public boolean hasTimestamps()
	{
		// More than one time entry is needed, so a single tagged line counts as untimed.
		return hasTimedLines && timeToLine!=null && timeToLine.size()>1;
	}
    public int getLineCount()
	{
		return lines!=null?lines.size():0;
	}
    /**
     * Scans entries in time order and returns the earliest time mapped to lineIndex, or -1 when
     * the line has no time, such as a blank or untimed line.
     */
    public int getTimeForLine(int lineIndex)
	{
		int k=-1;
		for(int i=0;i<timeToLine.size();i++)
		{
			k=timeToLine.keyAt(i);
			if(lineIndex==timeToLine.get(k))
				return k;
		}
		return -1;
	}
    public int getOffset()
	{
		return offset;
	}
    public String getLine(int pos)
	{
		return lines.get(pos);
	}
    /**
     * Returns the line of the first time after mils, the next line to play, or the last line in
     * time order when none is later.
     */
    public int getLineAtTime(int mils)
	{
		int lineIndex=0;
		for(int i=0;i<timeToLine.size();i++)
		{
			int k=timeToLine.keyAt(i);
			lineIndex=timeToLine.get(k);
			// The index is taken before the test, so the first later key wins. With keys 0, 5000
			// and 9000, mils 6000 gives the line at 9000, and mils 10000 gives that line too.
			if(k>mils)
				break;
		}
		return lineIndex;
	}
}
