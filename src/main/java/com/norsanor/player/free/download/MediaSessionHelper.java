/*
 * Owns one process-wide media session, turns system transport commands into intents for
 * MusicService, and resolves browse media ids and voice searches into song lists queued on a
 * running service. getMediaSession creates and configures the session lazily on first use and
 * afterwards returns the same object. release tears the session down only once neither the music
 * service nor the browser service is alive, so either can call it freely. Session callbacks only
 * start the service with an action; playFromMediaId and playFromSearch build a song list and hand
 * it to addSongsToQueue on the given service.
 */
package com.norsanor.player.free.download;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import java.util.ArrayList;

import in.jalnerex.utils.SongSorter;

public class MediaSessionHelper {

    /**
     * Each flag is one bit, ORed together; the mask is published once, in the session's first
     * playback state.
     */
    public static long playbackActions = PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_REWIND
            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_FAST_FORWARD
            | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
            | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;

    /**
     * Shared lazily created session; null before first use and again after release.
     */
    private static MediaSessionCompat mediaSession;

    /**
     * The context passed on the first call is captured by the callback and used for every later
     * command; later calls ignore their argument.
     */
    public static MediaSessionCompat getMediaSession(final Context context) {
        if (mediaSession == null) {
            mediaSession = new MediaSessionCompat(context, "JSTMUSIC2", null, null);
            // Before Lollipop the session is flagged to handle media buttons itself; from Lollipop
            // on, buttons are routed instead through a broadcast PendingIntent to
            // RemoteMediaControlReceiver, with request code 0 and FLAG_UPDATE_CURRENT so an
            // existing matching pending intent is updated rather than duplicated.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            } else {
                mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

                Intent in = new Intent(context, RemoteMediaControlReceiver.class);
                mediaSession.setMediaButtonReceiver(PendingIntent.getBroadcast(context, 0, in, PendingIntent.FLAG_UPDATE_CURRENT));
            }

            // Only the allowed actions are set; no state or position is given, so the initial
            // state keeps the builder's defaults.
            PlaybackStateCompat mediaSessionState =
                    new PlaybackStateCompat.Builder().setActions(playbackActions).build();
            mediaSession.setPlaybackState(mediaSessionState);
            mediaSession.setCallback(new MediaSessionCompat.Callback() {

                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    // On Android O and later, the raw button intent goes straight to the
                    // receiver's handler and is reported as consumed, so the default mapping to
                    // onPlay, onPause and the rest is skipped; on older versions that default
                    // mapping runs.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        RemoteMediaControlReceiver.handleMediaButton(context, mediaButtonEvent);
                        return true;
                    }
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }

                @Override
                public void onPlay() {
                    // Both onPlay() and onPause() send the same toggle action, so the service decides whether
                    // to play or pause.
                    AppUtils.startServiceCompat(context, new Intent(context, MusicService.class).setAction("ACTION_PLAY_PAUSE"));
                }

                @Override
                public void onPause() {
                    AppUtils.startServiceCompat(context, new Intent(context, MusicService.class).setAction("ACTION_PLAY_PAUSE"));
                }

                @Override
                public void onSkipToNext() {
                    AppUtils.startServiceCompat(context, new Intent(context, MusicService.class).setAction("ACTION_NEXT"));
                }

                @Override
                public void onSkipToPrevious() {
                    AppUtils.startServiceCompat(context, new Intent(context, MusicService.class).setAction("ACTION_PREV"));
                }

                @Override
                public void onSeekTo(long pos) {
                    // The seek position in milliseconds travels as an extra; the service performs
                    // the actual seek.
                    AppUtils.startServiceCompat(context, new Intent(context, MusicService.class).setAction("ACTION_SEEK").putExtra("EXTRA_SEEKMILL", pos));
                }

                @Override
                public void onPlayFromMediaId(String mediaId, Bundle extras) {
                    // One reserved id is passed through unchanged as the service action; any other
                    // non-null id is wrapped in a generic action with the id as an extra, and a
                    // null id is dropped.
                    if ("musicolet.media.r.1".equals(mediaId)) {
                        AppUtils.startServiceCompat(context, new Intent(context, MusicService.class).setAction(mediaId));
                    } else if (mediaId != null) {
                        AppUtils.startServiceCompat(context, new Intent(context, MusicService.class).setAction("ACT_MID").putExtra("EXT_MID", mediaId));
                    }
                }

                @Override
                public void onPlayFromSearch(String query, Bundle extras) {
                    // Query and extras are forwarded as they are, including null values, for the
                    // service to resolve.
                    AppUtils.startServiceCompat(context,
                            new Intent(context, MusicService.class).setAction("ACT_S_P")
                                    .putExtra("EXT_S_Q", query).putExtra("EXT_S_E", extras));
                }

                @Override
                public void onFastForward() {
                    // Fast-forward and rewind each send a fixed action; the step size is left to
                    // the service.
                    AppUtils.startServiceCompat(context, new Intent(context, MusicService.class).setAction("AF10"));
                }

                @Override
                public void onRewind() {
                    AppUtils.startServiceCompat(context, new Intent(context, MusicService.class).setAction("AR10"));
                }
            });
        }
        return mediaSession;
    }

    /**
     * Returns the songs of the genre named by the argument, in title order.
     */
    private static ArrayList<Song> songsByGenre(String genre) {
        return MyApplication.musicLibrary.getGenreSongs(genre, "COL_TITLE");
    }

    public static void release() {
        // Does nothing while the music service instance or the browser service still exists, so
        // the session outlives whichever of them stops first; clearing the field lets the next
        // getMediaSession build a fresh session.
        if (MusicService.instance == null && !MediaBrowserServiceImpl.running && mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.setCallback(null);
            mediaSession.release();
            mediaSession = null;
        }
    }

    public static void playFromMediaId(MusicService x, String mediaId) {
        // Returns silently for a null or not yet started service or a null id; ids matching no
        // prefix below also do nothing.
        if (x == null || !x.serviceStarted || mediaId == null)
            return;

        Context context = x.getApplicationContext();
        // All parsing and list lookups sit in one try, so a malformed number, an id with too few
        // parts or an index outside its list is logged and nothing is queued.
        try {
            if (mediaId.equals("musicolet.media.r.2")) {
                //ALL SONGS, shuffled
                ArrayList<Song> songs = MyApplication.musicLibrary.getAllSongs();
                // Shuffles the fetched list in place and then starts from its first song.
                SongSorter.shuffleSongs(songs, -1);
                playSongs(x, songs, 0, context.getResources().getString(R.string.all_songs));
            }//single media id
            else if (mediaId.startsWith("musicolet.media.r.3.s_")) {
                String code = mediaId.substring("musicolet.media.r.3.s_".length());
                // The suffix is a position in the full song list as getAllSongs returns it, so the
                // id only points at the intended song while that list keeps its order.
                int indexInAllSongs = Integer.parseInt(code);
                ArrayList<Song> songsToPlay = MyApplication.musicLibrary.getAllSongs();
                playSongs(x, songsToPlay, indexInAllSongs, context.getResources().getString(R.string.all_songs));
            }
            /**
             * format = <prefix>.s_GROUP_SONG
             * GROUP is the index in the list of all groups
             * SONG is the index in the songs of that group*/
            else if (mediaId.startsWith("musicolet.media.r.4.s_")) {
                String code = mediaId.substring("musicolet.media.r.4.s_".length());
                // Example: the album prefix followed by 3_7 splits into 3 and 7, picks the fourth
                // album from getAlbums and starts at the eighth of its songs sorted by title; any
                // further underscore parts are ignored.
                String[] album_song = code.split("_");
                int indexInAllAlbums = Integer.parseInt(album_song[0]);
                int indexInAlbumSongs = Integer.parseInt(album_song[1]);
                IdNamePair album = MyApplication.musicLibrary.getAlbums().get(indexInAllAlbums);

                ArrayList<Song> songsToPlay;
                songsToPlay = MyApplication.musicLibrary.getAlbumSongs(album.name, "COL_TITLE");
                playSongs(x, songsToPlay, indexInAlbumSongs, album.name);
            }//single track
            else if (mediaId.startsWith("musicolet.media.r.5.s_")) {
                String code = mediaId.substring("musicolet.media.r.5.s_".length());
                // Same two-index scheme as for albums, applied to the artist list and that
                // artist's songs.
                String[] artist_song = code.split("_");
                int indexInAllArtists = Integer.parseInt(artist_song[0]);
                int indexInArtistSongs = Integer.parseInt(artist_song[1]);
                IdNamePair artist = MyApplication.musicLibrary.getArtists().get(indexInAllArtists);

                ArrayList<Song> songsToPlay;
                songsToPlay = MyApplication.musicLibrary.getArtistSongs(artist.name, "COL_TITLE");
                playSongs(x, songsToPlay, indexInArtistSongs, artist.name);
            }//single track
            else if (mediaId.startsWith("musicolet.media.r.6.s_")) {
                String code = mediaId.substring("musicolet.media.r.6.s_".length());
                // Same scheme again for genres: the genre is found by index, then its songs are
                // fetched by its name.
                String[] genre_song = code.split("_");
                int indexInAllGenres = Integer.parseInt(genre_song[0]);
                int indexInGenreSongs = Integer.parseInt(genre_song[1]);
                IdNamePair genre = MyApplication.musicLibrary.getGenres().get(indexInAllGenres);

                ArrayList<Song> songsToPlay;
                songsToPlay = MyApplication.musicLibrary.getGenreSongs(genre.name, "COL_TITLE");
                playSongs(x, songsToPlay, indexInGenreSongs, genre.name);
            }//single track
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Focus hints are read from extras, so extras must be non-null whenever the query is
     * non-empty.
     */
    public static void playFromSearch(MusicService x, String query, Bundle extras) {

        Logger.info("VSearch: " + query + ", extra=" + extras);
        ArrayList<Song> tracks = null;
        // An empty or null query sends the same reserved action that onPlayFromMediaId forwards,
        // and no song list is built.
        if (TextUtils.isEmpty(query)) {
            // The user provided generic string e.g. 'Play music'
            x.startService(
                    new Intent(x.getApplicationContext(), MusicService.class)
                            .setAction("musicolet.media.r.1"));
        } else {

            String queryToSearch = query;

            boolean isArtistFocused = false;
            boolean isAlbumFocused = false;
            boolean isGenreFocused = false;

            // We do have search something, so look for media based on info provided
            // Check if its artist focused search
            String focus = extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);

            // At most one focus applies, and the matching artist, album or genre name from extras
            // picks the song list.
            if (TextUtils.equals(focus, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE)) {
                isArtistFocused = true;
            } else if (TextUtils.equals(focus, MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE)) {
                isAlbumFocused = true;
            } else if (TextUtils.equals(focus, MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE)) {
                isGenreFocused = true;
            }

            if (isArtistFocused) {
                tracks = songsByArtist(extras.getString(MediaStore.EXTRA_MEDIA_ARTIST));
            } else if (isAlbumFocused) {
                tracks = songsByAlbum(extras.getString(MediaStore.EXTRA_MEDIA_ALBUM));
            } else if (isGenreFocused) {
                tracks = songsByGenre(extras.getString(MediaStore.EXTRA_MEDIA_GENRE));
            }

            // A focused lookup that yields nothing, or a search with no recognized focus, falls
            // back to searching songs by the full query text.
            if (tracks == null || tracks.isEmpty()) {
                // Generic media search
                tracks = songsMatchingQuery(queryToSearch);
            }

            // Queues from the first match under a playlist name prefixed with "Search:"; when
            // nothing matches, nothing is queued.
            if (tracks != null && !tracks.isEmpty()) {
                // We have a list of songs based on search query. Build up a queue with all songs
                // matching specific query
                playSongs(x, tracks, 0, "Search: " + query);
            }
        }
    }


    /**
     * Every path that starts a list funnels through here, with the same two boolean flags for all
     * of them.
     */
    private static void playSongs(MusicService x, ArrayList<Song> songs, int startPosition, String plName) {
        x.addSongsToQueue(songs, startPosition, plName, true, false);
    }

    private static ArrayList<Song> songsMatchingQuery(String query) {
        return MyApplication.musicLibrary.searchSongs(query);
    }

    private static ArrayList<Song> songsByAlbum(String album) {
        return MyApplication.musicLibrary.getAlbumSongs(album, "COL_TITLE");
    }

    private static ArrayList<Song> songsByArtist(String artist) {
        return MyApplication.musicLibrary.getArtistSongs(artist, "COL_TITLE");
    }

}
