/*
 * Holds a serializable play queue made of a song list, the index of the current song, its playback
 * progress and a queue name. Songs are stored as the results of cloneSelf. Movement has two modes
 * chosen by a shuffle flag: linear index steps, or steps through a cached shuffle order of indices
 * that starts at the current song. Inserts, removals and reorders adjust position so it keeps
 * pointing at the same song where they can, and removals reset it to 0 when the queue becomes
 * empty.
 */
package com.norsanor.player.free.download;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import in.jalnerex.utils.SongSorter;

public class SongQueue implements Serializable {

    public ArrayList<Song> songs;
    /**
     * Index of the current song in songs; the constructor and the removal methods clamp it.
     */
    public int position;

    /**
     * Playback offset in milliseconds within the current song; setProgress turns out-of-range
     * values into 0.
     */
    public int progressMils;

    public String queueName;

    /**
     * A position past the end is clamped to the last index: with 3 songs and position 5, position
     * becomes 2.
     */
    public SongQueue(ArrayList<Song> songs, int position, String queueName) {
        if(songs ==null)
            throw new IllegalArgumentException("Passed SongQueue as null!");

        if (songs == null)
            songs = new ArrayList<>();

        this.songs = new ArrayList<>(songs.size());
        for (Song s : songs) {
            this.songs.add(s.cloneSelf());
        }

        if (isEmpty())
            position = 0;
        else if (this.songs.size() <= position)
            position = (this.songs.size() - 1); // index out of bounds

        this.position = position;
        this.queueName = queueName;
        this.progressMils = 0;
    }

    /**
     * Adds one song at the end, unless it equals the current song and that song is not last. In
     * that case it goes in at the current index, so position points at the new copy. Without
     * preserveDuplicates, equal entries are removed first, so the song appears only once.
     */
    private void insertSong(Song song, boolean preserveDuplicates) {
        if (song == null)
            return;
        song = song.cloneSelf();

        // Both flags are taken before removeSong changes the list and position.
        boolean isCurrentLast = !isEmpty() && (songs.size() - 1 == position);
        boolean isPlayingCurr = !isEmpty() && song.equals(songs.get(position));

        if(!preserveDuplicates)
            removeSong(song);

        if(!isPlayingCurr || isCurrentLast)
            songs.add(song);
        else
            songs.add(position, song);

        // When the current song was last, removeSong moved position back one; this points it at
        // the copy just appended.
        if(isPlayingCurr && !preserveDuplicates) {
            if (isCurrentLast)
                position = songs.size() - 1;
        }
    }

    /**
     * Returns the slot in the shuffle order that holds the current position, or 0 when it is not
     * found or an error occurs.
     */
    private int findShufflePosition() {
        try {
            ArrayList<Integer> s = getShuffleOrder();
            for (int i = 0; i < s.size(); i++) {
                if (s.get(i) == position)
                    return i;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Any value on an empty queue, or a value beyond the current song's duration, becomes 0:
     * 200000 on a 180000 ms song stores 0.
     */
    public void setProgress(int p) {
        try {
            if (isEmpty())
                p = 0;
            else if (p > songs.get(position).durationMils)
                p = 0;
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            p = 0;
        }
        progressMils = p;
    }

    /**
     * @param moveSortIndex 0 = shuffle,
     *                      1 = reverse,
     *                      otherwise a sort order, passed on reduced by 2
     */
    public void reorder(Context c, int moveSortIndex) {
        moveSortIndex -= 2;

        if(isEmpty()) return;
        if(moveSortIndex == -2) {
            // shuffle
            SongSorter.shuffleSongs(songs,position);
            position = 0;
        }else{
            if(moveSortIndex == -1) {
                // reverse
                Collections.reverse(songs);
                // Reversal mirrors the index: in 5 songs, position 1 becomes 3.
                if(songs.size()>0)
                    position = songs.size() - 1 - position;
            }else{
                // sort, then find the current song again
                Song s = songs.get(position);
                SongSorter.sortSongs(c, songs, moveSortIndex);
                for(int i=0;i<songs.size();i++) {
                    // Identity comparison finds the very object that was current, so an equal
                    // duplicate elsewhere in the list is not chosen.
                    if (s == songs.get(i)) {
                        position = i;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Removes every entry equal to s and keeps position on the same song when an earlier entry
     * goes. For A, B, C with position 2, removing A leaves position 1, still on C. If the current
     * entry is last and is removed, position moves to the new last entry.
     */
    public void removeSong(Song s) {

        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).equals(s)) {
                boolean shift = (position == i) && ((i == songs.size() - 1));
                songs.remove(i);

                // if the removed song is before, then shift back the position
                if(i<position)
                    position--;

                if (shift)
                    position = songs.size() - 1;

                // check again the song that moved into this index
                i--;
            }
        }

        if (isEmpty())
            position = 0;
    }

    public void insertSongs(ArrayList<Song> ss, boolean preserveDuplicates) {
        if (ss == null) return;
        for (Song s : ss) {
            insertSong(s,preserveDuplicates);
        }
    }

    public boolean isEmpty() {
        return (songs == null) || (songs.size() == 0);
    }

    /**
     * Returns true when the current index was among those deleted, and then resets progress. A
     * duplicate index only marks the same slot twice.
     */
    public boolean deleteIndices(ArrayList<Integer> indices) {
        boolean curPlayingRemoved = false;
        Song mark = new Song("delete", null, null, null, 0, 0L);
        for(int i:indices) {
            // All indices are marked before one removal pass, so no removal shifts an index still
            // to be read. The mark replaces the entry, so the song object itself is left as it is.
            songs.set(i, mark);
            curPlayingRemoved |= (i==position);
        }
        removeSong(mark);
        if (curPlayingRemoved) this.progressMils = 0;
        return curPlayingRemoved;
    }

    /**
     * In shuffle mode, reports whether the current song is last in the shuffle order; otherwise
     * whether position is the last index.
     */
    public boolean isAtLast(boolean shuffle) {
        if (shuffle)
            return findShufflePosition() + 1 == getShuffleOrder().size();
        else
            return this.position + 1 == songs.size();
    }

    /**
     * Cached list of song indices in shuffle order. getShuffleOrder rebuilds it when it is
     * missing, when its size no longer matches songs, or when shuffleStale is set.
     */
    private ArrayList<Integer> shuffleOrder;
    boolean shuffleStale;

    /**
     * A rebuilt order puts the current position first and the other indices after it in random
     * order: with 4 songs and position 2, it could be [2, 0, 3, 1]. If removing the current index
     * fails, as on an empty queue, the remaining indices are appended unshuffled and shuffleStale
     * is set, so the next call rebuilds.
     */
    public ArrayList<Integer> getShuffleOrder() {
        if(shuffleOrder == null || shuffleOrder.size() != songs.size() || shuffleStale) {
            shuffleStale = false;
            ArrayList<Integer> order = new ArrayList<>(songs.size());
            for(int i=0;i<songs.size();i++)
                order.add(i);
            shuffleOrder = new ArrayList<>(order.size());
            try {
                shuffleOrder.add(order.remove(position));
                Random r = new Random();
                while (!order.isEmpty()) {
                    shuffleOrder.add(order.remove(r.nextInt(order.size())));
                }
            } catch (Throwable e) {
                shuffleStale = true;
                shuffleOrder.addAll(order);
                e.printStackTrace();
            }
        }
        return shuffleOrder;
    }

    /**
     * Moves position to the first entry equal to s; nothing changes when no entry matches.
     */
    public void selectSong(Song s) {
        if (songs == null)
            return;
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).equals(s)) {
                this.position = i;
                return;
            }
        }
    }

    /**
     * Each song is compared with the current one just before it is removed. The result is true if
     * any song matched; progress is then reset.
     */
    public boolean removeSongs(ArrayList<Song> songs) {
        boolean curPlayingRemoved = false;
        for (Song s : songs) {
            if (!isEmpty() && s.equals(this.songs.get(position))) {
                curPlayingRemoved = true;
            }
            removeSong(s);
        }
        if(curPlayingRemoved) this.progressMils = 0;
        return curPlayingRemoved;
    }

    public boolean isAtFirst(boolean shuffle) {
        if (shuffle)
            return findShufflePosition() - 1 < 0;
        else
            return position - 1 < 0;
    }

    /**
     * In shuffle mode, marks the order stale so it is rebuilt, then takes the rebuilt order's
     * first entry.
     */
    public void goToFirst(boolean shuffle) {
        if (shuffle) {
            shuffleStale = true;

            try {
                position = getShuffleOrder().get(0);
            } catch (Throwable e) {
                e.printStackTrace();
                position = 0;
            }
        } else {
            position = 0;
        }
    }

    public void goToLast(boolean shuffle) {
        if (shuffle) {
            shuffleStale = true;

            try {
                ArrayList<Integer> so = getShuffleOrder();
                position = so.get(so.size() - 1);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Marking the order stale again means the next shuffle step builds a fresh order that
            // starts from the song just selected.
            shuffleStale = true;
        } else {
            position = this.songs.size() - 1;
        }
    }

    /**
     * No bound is applied here. At the end, linear mode steps past the last index, and shuffle
     * mode throws IndexOutOfBoundsException from get, so isAtLast should be checked first.
     */
    public void next(boolean shuffle) {
        if (shuffle) {
            position = getShuffleOrder().get(findShufflePosition() + 1);
        } else {
            position++;
        }
    }

    /**
     * Mirrors next with the same lack of bounds, so isAtFirst should be checked first.
     */
    public void previous(boolean shuffle) {
        if (shuffle) {
            position = getShuffleOrder().get(findShufflePosition() - 1);
        } else {
            position--;
        }
    }
}
