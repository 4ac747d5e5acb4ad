/*
 * Same queue logic as SongItemQueue, over Song objects: a list plus the index of the current
 * entry, which removeSong shifts as earlier entries go, the sorts relocate by identity and shuffle
 * resets to 0. Equality is whatever Song.equals decides. insertSong and the sorts read
 * songs.get(currentIndex) without checks, so a non-empty queue must start with an index inside its
 * range.
 */
package com.norsanor.player.free.download;

import android.support.annotation.Keep;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

@Keep
public class SongQueue2 implements Serializable {

    public String name;
    public ArrayList<Song> songs;
    public int currentIndex;
    public int repeatMode;

    /**
     * The list is copied but the Song objects are shared with the caller; a null list throws
     * IllegalArgumentException.
     */
    public SongQueue2(ArrayList<Song> songs, int currentSong, String name) {
        if (songs == null) throw new IllegalArgumentException("Passed SongQueue as null!");
        this.songs = new ArrayList<>(songs.size());
        for (Song s : songs) this.songs.add(s);
        this.currentIndex = currentSong;
        this.name = name;
        repeatMode = 0;
    }
    
    /**
     * doReset false removes an equal entry first, so re-adding moves a song; doReset true adds a
     * further copy. The current song goes back to currentIndex unless it was last, in which case
     * it is appended.
     */
    private void insertSong(Song song, boolean doReset) {
        boolean wasEnd = (!isEmpty() && songs.size() - 1 == currentIndex);
        boolean isCurrent = (!isEmpty() && song.equals(songs.get(currentIndex)));
        if (!doReset) removeSong(song);
        if (isCurrent && !wasEnd) songs.add(currentIndex, song);
        else songs.add(song);
        // Example: [A,B,C] with C current, re-adding C: removal leaves [A,B] with index 1, the
        // append restores C, and the index moves to 2.
        if (isCurrent && !doReset && wasEnd) {
            currentIndex = songs.size() - 1;
        }
    }

    public void setRepeatMode(int mode) {
        repeatMode = mode;
    }

    /**
     * The index advances only when nothing was removed, so adjacent equal entries are all dropped;
     * an emptied queue resets the index to 0.
     */
    public void removeSong(Song song) {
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

    public void addSongs(ArrayList<Song> songs, boolean doReset) {
        for (Song s : songs) {
            insertSong(s, doReset);
        }
    }

    public void sortByTitle(final boolean desc) {
        if (isEmpty()) return;
        // Kept by reference so the loop after sorting finds this object and not another equal one.
        Song currentSong = songs.get(currentIndex);
        Collections.sort(songs, new Comparator<Song>() {

            @Override
            public int compare(Song p1, Song p2) {
                int ret = p1.title.compareToIgnoreCase(p2.title);
                // Negating the comparison gives descending order.
                return desc ? 0 - ret : ret;
            }

        });
        for (int i = 0; i < songs.size(); i++) {
            Song s = songs.get(i);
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
     * The result tells the caller whether the current entry was among the removed indices.
     */
    public boolean removeIndices(ArrayList<Integer> idxs) {
        boolean isPlayingRem = false;
        Song mark = new Song("delete", null, null, null, 0, 0);
        for (int ind : idxs) {
            // Putting a mark in each entry's place lets one removeSong call drop them all without
            // index shifts during marking, and leaves the shared Song objects as they are.
            songs.set(ind, mark);
            if (ind == currentIndex) isPlayingRem = true;
        }
        removeSong(mark);
        return isPlayingRem;
    }

    public void shuffle() {
        if (isEmpty()) return;
        ArrayList<Song> shuffled = new ArrayList<>(songs.size());
        Random rand = new Random();
        // The current song is removed first and put at the front, so it stays current at index 0
        // after the shuffle.
        shuffled.add(songs.remove(currentIndex));
        int siz = songs.size();
        for (int i = 1; i <= siz; i++) shuffled.add(songs.remove(rand.nextInt(songs.size())));
        songs = shuffled;
        currentIndex = 0;
    }

    /**
     * Picks the first equal entry; if none matches, the current index stays as it was.
     */
    public void selectSong(Song s) {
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
        Song currentSong = songs.get(currentIndex);
        Collections.sort(songs, new Comparator<Song>() {

            @Override
            public int compare(Song p1, Song p2) {
                int ret = p1.artist.compareToIgnoreCase(p2.artist);
                return desc ? 0 - ret : ret;
            }

        });
        for (int i = 0; i < songs.size(); i++) {
            Song s = songs.get(i);
            if (s == currentSong) {
                currentIndex = i;
                break;
            }
        }
    }

    public void sortByAlbum(final boolean desc) {
        if (isEmpty()) return;
        Song currentSong = songs.get(currentIndex);
        Collections.sort(songs, new Comparator<Song>() {

            @Override
            public int compare(Song p1, Song p2) {
                int ret = p1.album.compareToIgnoreCase(p2.album);
                return desc ? 0 - ret : ret;
            }

        });
        for (int i = 0; i < songs.size(); i++) {
            Song s = songs.get(i);
            if (s == currentSong) {
                currentIndex = i;
                break;
            }
        }
    }
}
