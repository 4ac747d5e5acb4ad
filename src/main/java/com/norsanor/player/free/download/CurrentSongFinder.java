/*
 * Returns the song now playing: the running MusicService is asked when an instance exists,
 * otherwise the saved queue state is read (active queue, then that queue's position), and any
 * failure there gives null.
 */
package com.norsanor.player.free.download;

import android.content.Context;

import in.jalnerex.utils.SongSerializer.SongFileStore;

public class CurrentSongFinder {
    static Song getCurrentSong(Context ctx) {
        Song song=null;
        MusicService mps= MusicService.instance;
        if (mps!=null) {
            song=mps.getCurrentSong();
        }
        else {
            try {
                SongFileStore.QueueState sqs= MyApplication.getQueueState();
                SongQueue sq= sqs.queue.get(sqs.index);
                song=sq.songs.get(sq.position);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return song;
    }
}
