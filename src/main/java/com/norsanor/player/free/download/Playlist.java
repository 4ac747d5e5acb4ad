/*
 * Serializable named song list that refuses duplicate songs by Song.equals and can drop songs
 * whose files no longer exist.
 */
package com.norsanor.player.free.download;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class Playlist implements Serializable
{
	String name;
	ArrayList<Song> songs;

	public Playlist(String name, ArrayList<Song> songs)
	{
		this.name = name;
		this.songs = songs;
	}

	boolean removeMissingSongs()
	{
		boolean changed = false;
		// The index advances only when a song is kept, because a removal shifts the next song into
		// slot i.
		for(int i = 0; i < songs.size(); )
		{
			Song s = songs.get(i);
			if(! new File(s.path).exists())
			{
				removeSong(s);
				changed = true;
			}
			else
			{
				i++;
			}
		}
		return changed;
	}
	
	boolean containsSong(Song s)
	{
		for(Song song : songs)
		{
			if(s.equals(song)) return true;
		}
		return false;
	}

	boolean isEmpty()
	{
		// Treats a null list as empty, unlike the other methods, which use songs directly.
		return songs == null || songs.size() == 0;
	}

	// returns true if succesfully added, false if the song was already exists in playlist and didnt add it.
	boolean addSong(Song s)
	{
		if(s == null) throw new IllegalArgumentException("Cant add null song to a playlist");

		boolean success = false;
		if(! containsSong(s))
		{
			songs.add(s);
			success = true;
		}

		return success;
	}

	void removeSong(Song s)
	{
		songs.remove(s);
	}
}
