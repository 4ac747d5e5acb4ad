package com.norsanor.player.free.download;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;

public class LyricsReader
{
	public static String getLyricist(Song s)
	{
		return getLyricist(s.path);
	}
	
	public static String getLyrics(Song s,boolean [] isFromLrcFile/*out*/)
	{
		// A null song returns null and leaves isFromLrcFile untouched.
		return s==null?null:getLyrics(s.path,isFromLrcFile);
	}
	
	
	public static String getLyricist(String path)
	{
		String l=null;
		try
		{
			AudioFile af=AudioFileIO.read((new File(path)));
			l=af.getTag().getFirst(FieldKey.LYRICIST);// reading the lyricist from the tags
			// Empty or "<unknown>" tag values count as no lyricist.
			if(l!=null && l.length()>0 && !l.equals("<unknown>"))
				return l;
			else
				return null;
		} catch(OutOfMemoryError e)
		{
			l=null;
			e.printStackTrace();
			System.gc();
		}
		catch(Throwable e)
		{
			l=null;
			e.printStackTrace();
		}
		return null;
	}
	
	/** @param 	isFromLrcFile requires an array of at least length 1, set to true if the lyrics are from a lyrics file next to the song, false if from the tags; left unchanged if none were found
	* @return null if no lyrics found*/ 
	public static String getLyrics(String path,boolean [] isFromLrcFile/*out*/)
	{
		String l=null;
		try
		{
			AudioFile af=AudioFileIO.read(new File(path));
			l=af.getTag().getFirst(FieldKey.LYRICS);// reading the lyrics from the tags
			if(l!=null && l.length()>0 && !l.equals("<unknown>"))
				;
			else
				l=null;
		} catch(OutOfMemoryError e)
		{
			l=null;
			e.printStackTrace();
			System.gc();
		}
		catch(Throwable e)
		{
			l=null;
			e.printStackTrace();
		}
		
		boolean fromLrcFile=false;
		if(l==null) // No lyrics found in the tags 
		{
			// Set before a file is known to exist. It is only reported if text is actually found.
			fromLrcFile=true;
			l=LyricsReader.readLrcFile(path); // get the lyrics from a nearby .lrc or .txt file
		}
		
		if(l!=null)
		{
			// Replaces "\r\n" before lone "\r". The other order would turn each CRLF into two
			// newlines.
			l=l.trim().replace("\r\n", "\n").replace("\r", "\n");
			// Whitespace-only lyrics count as none, and the flag is then left unchanged.
			if(l.length()==0)
				l=null;
			else
				isFromLrcFile[0]=fromLrcFile;
		}
		return l;
	}
	
	private static String readLrcFile(String path)
	{
		try
		{
			File lrcFile=findLrcFile(path);
			if(lrcFile!=null)
			{
				BufferedReader lrcReader=new BufferedReader(new FileReader(lrcFile));
				
				StringBuilder lyricsB=new StringBuilder();
				// Lines are joined with "\n" and no trailing newline. An empty file gives "",
				// which getLyrics treats as no lyrics.
				String line = lrcReader.readLine();
			  	if (line != null) 
			  	{
			  		lyricsB.append(line);
			  		while(((line = lrcReader.readLine()) != null)) 
			  		{
			  			lyricsB.append("\n").append(line);
			  		}
				}
			  	lrcReader.close();
			  	return lyricsB.toString();
			}
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Lookup order for "track.mp3": "track.lrc", then "track.mp3.lrc", then "track.txt". The first
	 * file that exists wins.
	 */
	private static File findLrcFile(String path)
	{
		File songFile=new File(path);
        File folder=songFile.getParentFile();
        String songFileName=songFile.getName();
        String songFileWoExt=Utils.removeExtension(songFileName);
        final String[] extensions = { ".lrc" , ".txt" };
        // Try both with/without extension
        File tf = new File(folder,songFileWoExt+extensions[0]);
        if (tf.exists())
            return tf;
        tf=new File(folder,songFileName+extensions[0]);
        if (tf.exists())
            return tf;
        // Also try .txt
        tf=new File(folder,songFileWoExt+extensions[1]);
       	if (tf.exists())
       			return tf;
        return null;
	}
}
