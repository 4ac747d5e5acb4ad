/*
 * Song record that is serializable and identified by its file path: equals compares only path, and
 * hashCode follows it. cloneSelf builds a new instance from the current fields, while
 * loadValuesFrom overwrites this instance's path, title, album, artist and duration from another
 * song.
 */
package com.norsanor.player.free.download;

import android.support.annotation.Keep;

import java.io.Serializable;

@Keep
public class Song implements Serializable {
	public String path;
	public String album;
	public String artist;
	public String title;
	public int durationMils;
	public long albumID;
	/**
	 * Set false by the constructor, so a copy from cloneSelf always starts with played false.
	 */
	boolean played;

	public Song cloneSelf() {
		return new Song(path, title, album, artist, durationMils, albumID);
	}

	public void loadValuesFrom(Song otherSong) {
		this.path = otherSong.path;
		this.title = otherSong.title;
		this.album = otherSong.album;
		this.artist = otherSong.artist;
		this.durationMils = otherSong.durationMils;
	}

	public Song(String path, String title, String album, String artist, int duration, long albumID) {
		super();
		this.path = path;
		this.album = album;
		this.artist = artist;
		this.title = title;
		played = false;
		this.durationMils = duration;
		this.albumID = albumID;

	}

	@Override
	public boolean equals(Object other) {

		if (other == this)
			return true;
		if (!(other instanceof Song))
			return false;
		// Only the path decides equality; two songs with the same path but different titles or
		// durations are equal.
		if (this.path.equals(((Song) other).path))
			return true;
		return false;
	}

	/** From the path, as equals is. */
	@Override
	public int hashCode() {
		return path.hashCode();
	}

}
