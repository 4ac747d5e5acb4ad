package com.norsanor.player.free.download;

import android.support.annotation.Keep;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

/**
 * Holds an ordered song list and the position of the current song; every method that changes the
 * list tries to keep index on the same song.
 */
@Keep
public class SongItemQueue2 implements Serializable {
    public String name;
    public ArrayList<SongRecord> songs;
    public int index;
    public int repeatMode;

    public SongItemQueue2(ArrayList<SongRecord> songs, int playOrder, String name) {
        if (songs == null) throw new IllegalArgumentException("Passed SongQueue as null!");
        // Only the list is copied; the SongRecord objects are shared with the caller's list.
        this.songs = new ArrayList<>(songs.size());
        for (SongRecord s : songs) {
            this.songs.add(s);
        }
        // The start position is stored as given and is not checked against the list size.
        this.index = playOrder;
        this.name = name;
        repeatMode = 0;
    }

    public void addSongs(ArrayList<SongRecord> songs, boolean playNext) {
        for (SongRecord s : songs)
            insertSong(s, playNext);
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    /**
     * Points the index at the given song if it is in the queue.
     */
    public void selectSong(SongRecord selectedSong) {
        if (songs != null)
            for (int i = 0; i < songs.size(); i++)
                if (songs.get(i).equals(selectedSong)) {
                    index = i;
                    break;
                }
    }

    private void insertSong(SongRecord s, boolean playNext) {
        // Both flags are taken before removeSong runs, because removal shifts positions and index.
        boolean wasLast = !isEmpty() && (songs.size() - 1) == index;
        boolean hadSelected = !isEmpty() && s.equals(songs.get(index));
        if (!playNext) removeSong(s);
        // A song equal to the current one is put back at the current position, unless the current
        // one was last; every other song is appended.
        if (hadSelected && !wasLast)
            songs.add(index, s);
        else
            songs.add(s);
        // Example: [A,B,C] with index 2, insert C without playNext. Removal gives [A,B] with index
        // 1, the append gives [A,B,C], and index is set to 2 again.
        if (hadSelected && !playNext && wasLast)
            index = songs.size() - 1;
    }

    /**
     * Removes every entry equal to s. Entries before the current one move index down by one.
     * Removing the current last entry moves index to the new last entry, or to 0 when the list
     * empties.
     */
    public void removeSong(SongRecord s) {
        int i = 0;
        while (i < songs.size()) {
            if (songs.get(i).equals(s)) {
                boolean removedCurrent = index == i;
                boolean removedLast = removedCurrent && i == (songs.size() - 1);
                songs.remove(i);
                if (i < index) index--;
                if (removedLast) index = songs.size() - 1;
                // i is not advanced because the next element has moved into slot i.
                continue;
            }
            i++;
        }
        if (isEmpty()) index = 0;
    }

    public void sortByTitle(final boolean descending) {
        if (!isEmpty()) {
            // Title must be non-null for every song. The current song is kept by reference so
            // index can follow it after the sort.
            SongRecord currentSelected = songs.get(index);
            Collections.sort(songs, new Comparator<SongRecord>() {
                public int compareByTitle(SongRecord o1, SongRecord o2) {
                    int result = o1.title.compareToIgnoreCase(o2.title);
                    // Negating the result reverses the order.
                    if (descending) return 0 - result;
                    else return result;
                }

                @Override
                public int compare(SongRecord o1, SongRecord o2) {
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
        // Positions must be valid. They are turned into marks first because removing entries one
        // by one would shift the later positions. The mark takes the entry's place, so the song
        // object itself is left as it is.
        boolean removedCurrent = false;
        SongRecord mark = new SongRecord("delete", null, null, null, 0, 0);
        for (int i : playedOrders) {
            songs.set(i, mark);
            // The check runs against the index from before any removal.
            removedCurrent = i == index || removedCurrent;
        }
        removeSong(mark);
        return removedCurrent;
    }

    public void shuffle() {
        if (!isEmpty()) {
            // The current song goes first. The rest are drawn uniformly from what remains, so
            // every order of them is equally likely. index ends at 0.
            ArrayList<SongRecord> newList = new ArrayList<>(songs.size()); // the new songs array
            Random rand = new Random();  //number generator
            //the current song is always the first in this queue
            newList.add(songs.remove(index));  //removing current song from old list and adding to new queue
            // The count is read once because songs shrinks inside the loop.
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
            SongRecord currentSelected = songs.get(index);
            Collections.sort(songs, new Comparator<SongRecord>() {
                public int compareByArtist(SongRecord o1, SongRecord o2) {
                    int result = o1.artist.compareToIgnoreCase(o2.artist);
                    if (descending) return 0 - result;
                    else return result;
                }

                @Override
                public int compare(SongRecord o1, SongRecord o2) {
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
            SongRecord currentSelected = songs.get(index);
            Collections.sort(songs, new Comparator<SongRecord>() {
                public int compareByAlbum(SongRecord o1, SongRecord o2) {
                    int result = o1.album.compareToIgnoreCase(o2.album);
                    if (descending) return 0 - result;
                    else return result;
                }

                @Override
                public int compare(SongRecord o1, SongRecord o2) {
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
