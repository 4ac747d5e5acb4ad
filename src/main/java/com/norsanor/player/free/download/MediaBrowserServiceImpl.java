package com.norsanor.player.free.download;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.e.a_2;

import java.util.ArrayList;
import java.util.List;

public class MediaBrowserServiceImpl extends android.support.v4.e.c {
    static boolean running = false;


    private void loadAlbums(List<a_2.a> mediaItems) {
        ArrayList<IdNamePair> openAlbums = MyApplication.musicLibrary.getAlbums();
        for (int i = 0; i < openAlbums.size(); i++) {
            IdNamePair pair = openAlbums.get(i);
            android.support.v4.e.g.a builder = new android.support.v4.e.g.a().a("musicolet.media.r.4_" + i);
            builder.a((CharSequence) pair.name);
            mediaItems.add(new a_2.a(builder.a(), 1));
        }
    }

    // Item flag 1 marks a browsable entry, 2 a playable one.
    private void addRootItems(List<a_2.a> mediaItems, Resources resources) {
        {
            android.support.v4.e.g.a builder = new android.support.v4.e.g.a().a("musicolet.media.r.1");
            builder.a((CharSequence) resources.getString(R.string.resume_playback));
            mediaItems.add(new a_2.a(builder.a(), 2));
        }
        {
            android.support.v4.e.g.a builder = new android.support.v4.e.g.a().a("musicolet.media.r.2");
            builder.a((CharSequence) resources.getString(R.string.shuffle_and_play));
            mediaItems.add(new a_2.a(builder.a(), 2));
        } {
            android.support.v4.e.g.a builder = new android.support.v4.e.g.a().a("musicolet.media.r.3");
            builder.a((CharSequence) resources.getString(R.string.all_songs));
            mediaItems.add(new a_2.a(builder.a(), 1));
        } {
            android.support.v4.e.g.a builder = new android.support.v4.e.g.a().a("musicolet.media.r.4");
            builder.a((CharSequence) resources.getString(R.string.albums));
            mediaItems.add(new a_2.a(builder.a(), 1));
        } {
            android.support.v4.e.g.a builder = new android.support.v4.e.g.a().a("musicolet.media.r.5");
            builder.a((CharSequence) resources.getString(R.string.artists));
            mediaItems.add(new a_2.a(builder.a(), 1));
        } {
            android.support.v4.e.g.a builder = new android.support.v4.e.g.a().a("musicolet.media.r.6");
            builder.a((CharSequence) resources.getString(R.string.genres));
            mediaItems.add(new a_2.a(builder.a(), 1));
        }
    }

    private void loadAlbumSongs(List<a_2.a> mediaItems, String mediaId) {
        try {
            int index = Integer.parseInt(mediaId.substring("musicolet.media.r.4_".length()));
            ArrayList<IdNamePair> openAlbums = MyApplication.musicLibrary.getAlbums();
            IdNamePair pair = openAlbums.get(index);
            ArrayList<Song> songs = MyApplication.musicLibrary.getAlbumSongs(pair.name, "COL_TITLE");
            addSongItems(mediaItems, songs, "musicolet.media.r.4.s_" + index + "_");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    private void addSongItems(List<a_2.a> mediaItems, ArrayList<Song> songs, String basePrefix) {
        if (songs == null || basePrefix == null)
            return;
        // Songs listed under an artist show their album as subtitle, all others their artist.
        boolean addAlbum = basePrefix.startsWith("musicolet.media.r.5.s_");
        for (int i = 0; i < songs.size(); i++) {
            Song object = songs.get(i);
            android.support.v4.e.g.a builder = new android.support.v4.e.g.a().a(basePrefix + i);
            builder.a((CharSequence) Toaster.getDisplayTitle(object));
            builder.b(addAlbum ? object.album : object.artist);
            mediaItems.add(new a_2.a(builder.a(), 2));
        }
    }

    // Every client may browse the library.
    private boolean isAllowed(String packageName) {
        return true;
    }

    private void loadArtists(List<a_2.a> mediaItems) {
        ArrayList<IdNamePair> openAlbums = MyApplication.musicLibrary.getArtists();
        for (int i = 0; i < openAlbums.size(); i++) {
            IdNamePair pair = openAlbums.get(i);
            android.support.v4.e.g.a builder = new android.support.v4.e.g.a().a("musicolet.media.r.5_" + i);
            builder.a((CharSequence) pair.name);
            mediaItems.add(new a_2.a(builder.a(), 1));
        }
    }

    private void loadArtistSongs(List<a_2.a> mediaItems, String mediaId) {
        try {
            int index = Integer.parseInt(mediaId.substring("musicolet.media.r.5_".length()));
            ArrayList<IdNamePair> openAlbums = MyApplication.musicLibrary.getArtists();
            IdNamePair pair = openAlbums.get(index);
            ArrayList<Song> songs = MyApplication.musicLibrary.getArtistSongs(pair.name, "COL_TITLE");
            addSongItems(mediaItems, songs, "musicolet.media.r.5.s_" + index + "_");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void loadGenres(List<a_2.a> mediaItems) {
        ArrayList<IdNamePair> openAlbums = MyApplication.musicLibrary.getGenres();
        for (int i = 0; i < openAlbums.size(); i++) {
            IdNamePair pair = openAlbums.get(i);
            android.support.v4.e.g.a builder = new android.support.v4.e.g.a().a("musicolet.media.r.6_" + i);
            builder.a((CharSequence) pair.name);
            mediaItems.add(new a_2.a(builder.a(), 1));
        }
    }

    private void loadGenreSongs(List<a_2.a> mediaItems, String mediaId) {
        try {
            int index = Integer.parseInt(mediaId.substring("musicolet.media.r.6_".length()));
            ArrayList<IdNamePair> openAlbums = MyApplication.musicLibrary.getGenres();
            IdNamePair pair = openAlbums.get(index);
            ArrayList<Song> songs = MyApplication.musicLibrary.getGenreSongs(pair.name, "COL_TITLE");
            addSongItems(mediaItems, songs, "musicolet.media.r.6.s_" + index + "_");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void loadAllSongs(List<a_2.a> mediaItems) {
        ArrayList<Song> songs = MyApplication.musicLibrary.getAllSongs();
        addSongItems(mediaItems, songs, "musicolet.media.r.3.s_");
    }

    @Override
    public android.support.v4.e.c.a a(String packageName, int uid, Bundle rootHints) {
        if (isAllowed(packageName))
            return new android.support.v4.e.c.a("musicolet.media.r.0", null);
        else
            return new android.support.v4.e.c.a("musicolet.media.r.-1", null);
    }

    public List<a_2.a> getChildItems(String mediaId, Resources resources) {
        ArrayList<a_2.a> mediaItems = new ArrayList<a_2.a>();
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
    public void a(final String parentMediaId, final Bundle options, final android.support.v4.e.c.h<List<a_2.a>> result) {
        super.a(parentMediaId, options, result);
    }

    @Override
    public void a(String mediaId, android.support.v4.e.c.h<List<a_2.a>> result) {
        result.a(getChildItems(mediaId, getResources()));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        a(MediaSessionHelper.getInstance(getApplicationContext()).getSessionToken());
    }

    @Override
    public void onDestroy() {
        running = false;
        MediaSessionHelper.release();
        super.onDestroy();
    }
}
