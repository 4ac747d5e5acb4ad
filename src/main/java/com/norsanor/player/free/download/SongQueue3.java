package com.norsanor.player.free.download;

import android.support.annotation.Keep;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

/**
 * Same queue logic as SongItemQueue2 but for Song; index tracks the current song through inserts,
 * removals, sorts and shuffles.
 */
@Keep
public class SongQueue3 implements Serializable {
    public String name;
    public ArrayList<Song> songs;
    public int index;
    public int repeatMode;

    public SongQueue3(ArrayList<Song> songs, int index, String name) {
        if (songs == null) throw new IllegalArgumentException("Passed SongQueue as null!");
        // Only the list is copied; the Song objects stay shared with the caller.
        this.songs = new ArrayList<>(songs.size());
        for (Song s : songs) {
            this.songs.add(s);
        }
        this.index = index;
        this.name = name;
        repeatMode = 0;
    }

    public void addSongs(ArrayList<Song> songs, boolean playNext) {
        for (Song s : songs)
            insertSong(s, playNext);
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    /**
     * Points the index at the given song if it is in the queue.
     */
    public void selectSong(Song selectedSong) {
        if (songs != null)
            for (int i = 0; i < songs.size(); i++)
                if (songs.get(i).equals(selectedSong)) {
                    index = i;
                    break;
                }
    }

    private void insertSong(Song s, boolean playNext) {
        // These flags must be read before removeSong, which shifts positions and index.
        boolean wasLast = !isEmpty() && (songs.size() - 1) == index;
        boolean hadSelected = !isEmpty() && s.equals(songs.get(index));
        if (!playNext) removeSong(s);
        if (hadSelected && !wasLast)
            songs.add(index, s);
        else
            songs.add(s);
        // Example: [A,B,C] with index 2, insert C without playNext. Removal gives index 1, the
        // append gives [A,B,C], and index is restored to 2.
        if (hadSelected && !playNext && wasLast)
            index = songs.size() - 1;
    }

    /**
     * Removes all equal entries. Index drops for each one removed before it, and moves to the new
     * last entry (or 0 when empty) when the current last entry is removed.
     */
    public void removeSong(Song s) {
        int i = 0;
        while (i < songs.size()) {
            if (songs.get(i).equals(s)) {
                boolean removedCurrent = index == i;
                boolean removedLast = removedCurrent && i == (songs.size() - 1);
                songs.remove(i);
                if (i < index) index--;
                if (removedLast) index = songs.size() - 1;
                // Stay on i because the following element has shifted into it.
                continue;
            }
            i++;
        }
        if (isEmpty()) index = 0;
    }

    public void sortByTitle(final boolean descending) {
        if (!isEmpty()) {
            // Title must be non-null. The current song is remembered so index can be found again
            // after sorting.
            Song currentSelected = songs.get(index);
            Collections.sort(songs, new Comparator<Song>() {
                public int compareByTitle(Song o1, Song o2) {
                    int result = o1.title.compareToIgnoreCase(o2.title);
                    if (descending) return 0 - result;
                    else return result;
                }

                @Override
                public int compare(Song o1, Song o2) {
                    return compareByTitle(o1, o2);
                }
            });
            for (int i = 0; i < songs.size(); i++)
                if (songs.get(i) == currentSelected) {
                    index = i;
                    break;
                }
        }
    }

    public boolean isEmpty() {
        return songs.size() == 0;
    }

    /**
     * Marks the songs at the given positions and removes them all at once.
     * Returns whether the current song was one of them.
     */
    public boolean removeAt(ArrayList<Integer> playedOrders) {
        // Positions must be valid. Marking first avoids the shift that removing one by one would
        // cause. The mark takes each entry's place, so the song objects themselves are left as
        // they are.
        boolean removedCurrent = false;
        Song mark = new Song("delete", null, null, null, 0, 0);
        for (int i : playedOrders) {
            songs.set(i, mark);
            removedCurrent = i == index || removedCurrent;
        }
        removeSong(mark);
        return removedCurrent;
    }

    public void shuffle() {
        // The current song is moved to the front and the rest follow in uniform random order;
        // index becomes 0.
        if (!isEmpty()) {
            ArrayList<Song> newList = new ArrayList<>(songs.size()); // the new songs array
            Random rand = new Random();  //number generator
            //the current song is always the first in this queue
            newList.add(songs.remove(index));  //removing current song from old list and adding to new queue
            // Captured before the loop because songs shrinks on each pass.
            int s = songs.size();
            for (int r = 1; r <= s; r++) {  //all songs have to be removed
                newList.add(songs.remove(rand.nextInt(songs.size()))); //random song removed
            }
            songs = newList;
            index = 0;
        }
    }

    public void sortByArtist(final boolean descending) {
        if (!isEmpty()) {
            Song currentSelected = songs.get(index);
            Collections.sort(songs, new Comparator<Song>() {
                public int compareByArtist(Song o1, Song o2) {
                    int result = o1.artist.compareToIgnoreCase(o2.artist);
                    if (descending) return 0 - result;
                    else return result;
                }

                @Override
                public int compare(Song o1, Song o2) {
                    return compareByArtist(o1, o2);
                }
            });
            for (int i = 0; i < songs.size(); i++)
                if (songs.get(i) == currentSelected) {
                    index = i;
                    break;
                }
        }
    }

    public void sortByAlbum(final boolean descending) {
        if (!isEmpty()) {
            Song currentSelected = songs.get(index);
            Collections.sort(songs, new Comparator<Song>() {
                public int compareByAlbum(Song o1, Song o2) {
                    int result = o1.album.compareToIgnoreCase(o2.album);
                    if (descending) return 0 - result;
                    else return result;
                }

                @Override
                public int compare(Song o1, Song o2) {
                    return compareByAlbum(o1, o2);
                }
            });
            for (int i = 0; i < songs.size(); i++)
                if (songs.get(i) == currentSelected) {
                    index = i;
                    break;
                }
        }
    }
}
