/*
 * Holds an ordered list of SongItem entries and the index of the current one, and each mutator
 * keeps that index on the same song. insertSong and removeIndices go through removeSong, which
 * shifts currentIndex as earlier entries vanish; the sorts find the current item again by
 * identity, and shuffle moves it to the front. Entries with the same path count as one song. The
 * sorts and insertSong read songs.get(currentIndex) unchecked, so a non-empty queue needs an index
 * inside it.
 */
package com.norsanor.player.free.download;

import android.support.annotation.Keep;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

@Keep
public class SongItemQueue implements Serializable {

    public String name;
    public ArrayList<SongItem> songs;
    public int currentIndex;
    public int repeatMode;

    /**
     * Copies the list so later edits here leave the caller's list alone; the SongItem objects are
     * shared. Repeat mode starts at 0.
     */
    public SongItemQueue(ArrayList<SongItem> songs, int currentSong, String name) {
        if (songs == null) throw new IllegalArgumentException("Passed SongQueue as null!");
        this.songs = new ArrayList<>(songs.size());
        for (SongItem s : songs) this.songs.add(s);
        this.currentIndex = currentSong;
        this.name = name;
        repeatMode = 0;
    }
    
    /**
     * With doReset false an equal entry is removed first, so the song moves instead of doubling.
     * Example: [A,B,C] with B current, inserting B removes it ([A,C], index 1) and adds it back at
     * 1, so B stays current in place.
     */
    private void insertSong(SongItem song, boolean doReset) {
        boolean wasEnd = (!isEmpty() && songs.size() - 1 == currentIndex);
        boolean isCurrent = (!isEmpty() && song.equals(songs.get(currentIndex)));
        if (!doReset) removeSong(song);
        if (isCurrent && !wasEnd) songs.add(currentIndex, song);
        else songs.add(song);
        // Example: [A,B,C] with C current, inserting C: removeSong sets index 1, the append gives
        // [A,B,C], and the index follows C to 2.
        if (isCurrent && !doReset && wasEnd) {
            currentIndex = songs.size() - 1;
        }
    }

    public void setRepeatMode(int mode) {
        repeatMode = mode;
    }

    public void removeSong(SongItem song) {
        // i advances only when nothing is removed, so adjacent duplicates are all dropped.
        // Removing the last entry while it is current moves the index to the new last; an emptied
        // queue starts again at 0.
        for (int i = 0; i < songs.size(); ) {
            if (songs.get(i).equals(song)) {
                boolean wasEnd = (currentIndex == i && i == songs.size() - 1);
                songs.remove(i);
                if (i < currentIndex) currentIndex--;
                if (wasEnd) {
                    currentIndex = songs.size() - 1;
                }
            } else i++;
        }
        if (isEmpty()) currentIndex = 0;
    }

    /**
     * Songs go in one by one in list order; with doReset false a song listed twice ends up once,
     * where it was last appended.
     */
    public void addSongs(ArrayList<SongItem> songs, boolean doReset) {
        for (SongItem s : songs) {
            insertSong(s, doReset);
        }
    }

    public void sortByTitle(final boolean desc) {
        if (isEmpty()) return;
        // Held by reference so the loop after the sort finds this exact object, even when other
        // entries share its path.
        SongItem currentSong = songs.get(currentIndex);
        Collections.sort(songs, new Comparator<SongItem>() {

            @Override
            public int compare(SongItem p1, SongItem p2) {
                int ret = p1.title.compareToIgnoreCase(p2.title);
                // Descending order negates the case-insensitive result; Collections.sort is
                // stable, so equal titles keep their order.
                return desc ? 0 - ret : ret;
            }

        });
        for (int i = 0; i < songs.size(); i++) {
            SongItem s = songs.get(i);
            if (s == currentSong) {
                currentIndex = i;
                break;
            }
        }
    }

    public boolean isEmpty() {
        return songs.size() == 0;
    }

    /**
     * Returns true when any given index was the current entry.
     */
    public boolean removeIndices(ArrayList<Integer> idxs) {
        boolean isPlayingRem = false;
        SongItem mark = new SongItem("delete", null, null, null, 0, 0);
        for (int ind : idxs) {
            // Entries are replaced by a mark first and dropped in one pass, so the given indices
            // stay valid while marking. The items themselves are left as they are.
            songs.set(ind, mark);
            if (ind == currentIndex) isPlayingRem = true;
        }
        removeSong(mark);
        return isPlayingRem;
    }

    public void shuffle() {
        if (isEmpty()) return;
        ArrayList<SongItem> shuffled = new ArrayList<>(songs.size());
        Random rand = new Random();
        // The current song becomes entry 0; the rest are drawn at random from the shrinking old
        // list, which is left empty.
        shuffled.add(songs.remove(currentIndex));
        int siz = songs.size();
        for (int i = 1; i <= siz; i++) shuffled.add(songs.remove(rand.nextInt(songs.size())));
        songs = shuffled;
        currentIndex = 0;
    }

    /**
     * The first entry with an equal path becomes current; with no match the index is unchanged.
     */
    public void selectSong(SongItem s) {
        if (songs == null) return;
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).equals(s)) {
                currentIndex = i;
                break;
            }
        }
    }

    public void sortByArtist(final boolean desc) {
        if (isEmpty()) return;
        SongItem currentSong = songs.get(currentIndex);
        Collections.sort(songs, new Comparator<SongItem>() {

            @Override
            public int compare(SongItem p1, SongItem p2) {
                int ret = p1.artist.compareToIgnoreCase(p2.artist);
                return desc ? 0 - ret : ret;
            }

        });
        for (int i = 0; i < songs.size(); i++) {
            SongItem s = songs.get(i);
            if (s == currentSong) {
                currentIndex = i;
                break;
            }
        }
    }

    public void sortByAlbum(final boolean desc) {
        if (isEmpty()) return;
        SongItem currentSong = songs.get(currentIndex);
        Collections.sort(songs, new Comparator<SongItem>() {

            @Override
            public int compare(SongItem p1, SongItem p2) {
                int ret = p1.album.compareToIgnoreCase(p2.album);
                return desc ? 0 - ret : ret;
            }

        });
        for (int i = 0; i < songs.size(); i++) {
            SongItem s = songs.get(i);
            if (s == currentSong) {
                currentIndex = i;
                break;
            }
        }
    }
}
