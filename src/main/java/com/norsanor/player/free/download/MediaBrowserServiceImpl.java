/*
 * Exposes the music library to media browser clients as a tree addressed by string media IDs: the
 * root lists fixed entries, category nodes list albums, artists or genres by position, and each of
 * those expands into its songs. getChildItems is the single dispatcher that onLoadChildren calls.
 * Each loader appends to the list it is handed and resolves positional IDs by fetching the library
 * list again. onCreate publishes the shared media session's token and raises the static running
 * flag, and onDestroy clears the flag and releases the session helper.
 */
package com.norsanor.player.free.download;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;

import java.util.ArrayList;
import java.util.List;

public class MediaBrowserServiceImpl extends MediaBrowserServiceCompat {
    /**
     * Static flag readable from other classes, true from onCreate until onDestroy of this service.
     */
    static boolean running = false;


    /**
     * Appends one browsable node per album, whose ID is the category ID plus its list position,
     * e.g. the third album gets musicolet.media.r.4_2; loadAlbumSongs resolves that same position.
     */
    private void loadAlbums(List<MediaBrowserCompat.MediaItem> mediaItems) {
        ArrayList<IdNamePair> openAlbums = MyApplication.musicLibrary.getAlbums();
        for (int i = 0; i < openAlbums.size(); i++) {
            IdNamePair pair = openAlbums.get(i);
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder().setMediaId("musicolet.media.r.4_" + i);
            builder.setTitle(pair.name);
            mediaItems.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
    }

    // Item flag 1 marks a browsable entry, 2 a playable one.
    private void addRootItems(List<MediaBrowserCompat.MediaItem> mediaItems, Resources resources) {
        {
            // Resume and shuffle are playable leaves, and getChildItems has no branch for them.
            // The four library categories below are browsable and match the exact IDs that
            // getChildItems dispatches on.
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder().setMediaId("musicolet.media.r.1");
            builder.setTitle(resources.getString(R.string.resume_playback));
            mediaItems.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        {
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder().setMediaId("musicolet.media.r.2");
            builder.setTitle(resources.getString(R.string.shuffle_and_play));
            mediaItems.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        } {
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder().setMediaId("musicolet.media.r.3");
            builder.setTitle(resources.getString(R.string.all_songs));
            mediaItems.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        } {
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder().setMediaId("musicolet.media.r.4");
            builder.setTitle(resources.getString(R.string.albums));
            mediaItems.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        } {
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder().setMediaId("musicolet.media.r.5");
            builder.setTitle(resources.getString(R.string.artists));
            mediaItems.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        } {
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder().setMediaId("musicolet.media.r.6");
            builder.setTitle(resources.getString(R.string.genres));
            mediaItems.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
    }

    /**
     * Recovers the album position from the text after the prefix, e.g. musicolet.media.r.4_2 gives
     * 2, and looks it up in a fresh getAlbums() result, so the ID names whichever album holds that
     * position now. A non-numeric suffix or an out-of-range position throws, and the throw is
     * printed and caught, leaving mediaItems unchanged.
     */
    private void loadAlbumSongs(List<MediaBrowserCompat.MediaItem> mediaItems, String mediaId) {
        try {
            int index = Integer.parseInt(mediaId.substring("musicolet.media.r.4_".length()));
            ArrayList<IdNamePair> openAlbums = MyApplication.musicLibrary.getAlbums();
            IdNamePair pair = openAlbums.get(index);
            ArrayList<Song> songs = MyApplication.musicLibrary.getAlbumSongs(pair.name, "COL_TITLE");
            // Song IDs carry both positions, e.g. musicolet.media.r.4.s_2_0 for the first song of
            // album 2; getChildItems has no branch for such IDs, so they have no children.
            addSongItems(mediaItems, songs, "musicolet.media.r.4.s_" + index + "_");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Appends one playable item per song, with the ID formed from basePrefix plus the song's
     * index, e.g. musicolet.media.r.3.s_ plus 5; a null list or null prefix adds nothing.
     */
    private void addSongItems(List<MediaBrowserCompat.MediaItem> mediaItems, ArrayList<Song> songs, String basePrefix) {
        if (songs == null || basePrefix == null)
            return;
        // Songs listed under an artist show their album as subtitle, all others their artist.
        boolean addAlbum = basePrefix.startsWith("musicolet.media.r.5.s_");
        for (int i = 0; i < songs.size(); i++) {
            Song song = songs.get(i);
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder().setMediaId(basePrefix + i);
            builder.setTitle(Toaster.getDisplayTitle(song));
            builder.setSubtitle(addAlbum ? song.album : song.artist);
            mediaItems.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
    }

    // Every client may browse the library.
    private boolean isAllowed(String packageName) {
        return true;
    }

    /**
     * Same positional scheme as loadAlbums, with IDs under musicolet.media.r.5_.
     */
    private void loadArtists(List<MediaBrowserCompat.MediaItem> mediaItems) {
        ArrayList<IdNamePair> artists = MyApplication.musicLibrary.getArtists();
        for (int i = 0; i < artists.size(); i++) {
            IdNamePair pair = artists.get(i);
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder().setMediaId("musicolet.media.r.5_" + i);
            builder.setTitle(pair.name);
            mediaItems.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
    }

    /**
     * Mirrors loadAlbumSongs for artists. Its song prefix begins with musicolet.media.r.5.s_,
     * which is the case where addSongItems shows the album as subtitle instead of the artist.
     */
    private void loadArtistSongs(List<MediaBrowserCompat.MediaItem> mediaItems, String mediaId) {
        try {
            int index = Integer.parseInt(mediaId.substring("musicolet.media.r.5_".length()));
            ArrayList<IdNamePair> artists = MyApplication.musicLibrary.getArtists();
            IdNamePair pair = artists.get(index);
            ArrayList<Song> songs = MyApplication.musicLibrary.getArtistSongs(pair.name, "COL_TITLE");
            addSongItems(mediaItems, songs, "musicolet.media.r.5.s_" + index + "_");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Same positional scheme as loadAlbums, with IDs under musicolet.media.r.6_.
     */
    private void loadGenres(List<MediaBrowserCompat.MediaItem> mediaItems) {
        ArrayList<IdNamePair> genres = MyApplication.musicLibrary.getGenres();
        for (int i = 0; i < genres.size(); i++) {
            IdNamePair pair = genres.get(i);
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder().setMediaId("musicolet.media.r.6_" + i);
            builder.setTitle(pair.name);
            mediaItems.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
    }

    /**
     * Mirrors loadAlbumSongs for genres; any parse or lookup failure leaves the list empty.
     */
    private void loadGenreSongs(List<MediaBrowserCompat.MediaItem> mediaItems, String mediaId) {
        try {
            int index = Integer.parseInt(mediaId.substring("musicolet.media.r.6_".length()));
            ArrayList<IdNamePair> genres = MyApplication.musicLibrary.getGenres();
            IdNamePair pair = genres.get(index);
            ArrayList<Song> songs = MyApplication.musicLibrary.getGenreSongs(pair.name, "COL_TITLE");
            addSongItems(mediaItems, songs, "musicolet.media.r.6.s_" + index + "_");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * All songs share one flat prefix with no category position, so each ID is
     * musicolet.media.r.3.s_ plus the song's index in getAllSongs().
     */
    private void loadAllSongs(List<MediaBrowserCompat.MediaItem> mediaItems) {
        ArrayList<Song> songs = MyApplication.musicLibrary.getAllSongs();
        addSongItems(mediaItems, songs, "musicolet.media.r.3.s_");
    }

    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String packageName, int uid, Bundle rootHints) {
        // getChildItems expands musicolet.media.r.0 into the root entries. The other root ID
        // matches no branch there, so a refused client would see an empty tree.
        if (isAllowed(packageName))
            return new MediaBrowserServiceCompat.BrowserRoot("musicolet.media.r.0", null);
        else
            return new MediaBrowserServiceCompat.BrowserRoot("musicolet.media.r.-1", null);
    }

    /**
     * Exact category IDs are tested before the underscore prefixes; none of the exact IDs begins
     * with one of those prefixes, so the order does not change the outcome. A null or unrecognised
     * ID, including playable song IDs, returns an empty list rather than null.
     */
    public List<MediaBrowserCompat.MediaItem> getChildItems(String mediaId, Resources resources) {
        ArrayList<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<MediaBrowserCompat.MediaItem>();
        if (mediaId != null) {
            if ("musicolet.media.r.0".equals(mediaId)) {
                addRootItems(mediaItems, resources);
            } else if ("musicolet.media.r.3".equals(mediaId)) {
                loadAllSongs(mediaItems);
            } else if ("musicolet.media.r.4".equals(mediaId)) {
                loadAlbums(mediaItems);
            } else if ("musicolet.media.r.5".equals(mediaId)) {
                loadArtists(mediaItems);
            } else if ("musicolet.media.r.6".equals(mediaId)) {
                loadGenres(mediaItems);
            } else if (mediaId.startsWith("musicolet.media.r.4_")) {
                loadAlbumSongs(mediaItems, mediaId);
            } else if (mediaId.startsWith("musicolet.media.r.5_")) {
                loadArtistSongs(mediaItems, mediaId);
            } else if (mediaId.startsWith("musicolet.media.r.6_")) {
                loadGenreSongs(mediaItems, mediaId);
            }
        }
        return mediaItems;
    }

    @Override
    public void onSearch(final String parentMediaId, final Bundle options, final MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Delegates to the base class; this service adds no search of its own.
        super.onSearch(parentMediaId, options, result);
    }

    @Override
    public void onLoadChildren(String mediaId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Children are built on the calling thread and sent at once, without detaching the result.
        result.sendResult(getChildItems(mediaId, getResources()));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        // The browser publishes the token of the session obtained through MediaSessionHelper, so
        // clients that connect here control that same session.
        setSessionToken(MediaSessionHelper.getMediaSession(getApplicationContext()).getSessionToken());
    }

    @Override
    public void onDestroy() {
        // Reverses onCreate: running drops, and MediaSessionHelper releases the session whose
        // token was published there.
        running = false;
        MediaSessionHelper.release();
        super.onDestroy();
    }
}
