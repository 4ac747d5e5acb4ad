package com.norsanor.player.free.download;

import android.support.annotation.Keep;

import java.io.Serializable;

@Keep
public class SongRecord implements Serializable {
    public String path, album, title, artist;
    public int duration;
    boolean selected;
    public long dateAdded;

    public SongRecord(String p, String t, String al, String ar, int d, long da) {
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
        // Records are equal when their paths match, whatever the other fields hold. A record with
        // a null path throws here instead of comparing.
        if (obj == this) return true;
        if (obj instanceof SongRecord) {
            return path.equals(((SongRecord) obj).path);
        } else return false;
    }
}
