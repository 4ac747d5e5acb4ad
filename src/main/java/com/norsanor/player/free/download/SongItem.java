/*
 * Serializable song record whose identity is its file path alone: equals compares only path, so
 * two items with different tags but the same path count as the same song.
 */
package com.norsanor.player.free.download;

import android.support.annotation.Keep;

import java.io.Serializable;

@Keep
public class SongItem implements Serializable {
    public String path, album, title, artist;
    public int duration;
    boolean selected;
    public long dateAdded;

    /**
     * Arguments come as path, title, album, artist, duration, date added, so title comes before
     * album here.
     */
    public SongItem(String p, String t, String al, String ar, int d, long da) {
        path = p;
        album = al;
        artist = ar;
        title = t;
        selected = false;
        duration = d;
        dateAdded = da;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj instanceof SongItem) {
            return path.equals(((SongItem) obj).path);
        } else return false;
    }
}
