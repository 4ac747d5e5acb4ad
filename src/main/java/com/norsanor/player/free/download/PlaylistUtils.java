/*
 * Bridges the app's playlists and the device MediaStore playlist tables: it reads playlist rows
 * and their member tracks, writes a playlist out by name and deletes one. Exported names carry a
 * fixed prefix, added by addPlaylistPrefix and stripped by removePlaylistPrefix. Export and delete
 * find a playlist id by exact name through findPlaylistId. Export also maps each song's file path
 * to a MediaStore audio id through getAudioPathIds before it writes member rows. The readers catch
 * and print query failures, so callers get whatever was collected, possibly an empty list.
 */
package com.norsanor.player.free.download;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class PlaylistUtils {

    /**
     * Adds the prefix only when it is missing, so calling it twice gives the same result: "Road"
     * gains the prefix, and an already prefixed name comes back unchanged. A null name throws
     * NullPointerException.
     */
    public static String addPlaylistPrefix(String playlistName) {
        return (!playlistName.startsWith("Musicolet_"))
                ? "Musicolet_" + playlistName
                : playlistName;
    }

    /**
     * Returns playlists sorted by name and skips rows whose name is null. Any failure, including a
     * null cursor, is caught, and the list is returned as filled so far.
     */
    public static ArrayList<PlaylistInfo> getPlaylists(Context c) {
        ArrayList<PlaylistInfo> playlists = new ArrayList<>();

        try {
            Cursor cursor = c.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME, MediaStore.Audio.Playlists.DATA},
                    null,
                    null,
                    MediaStore.Audio.Playlists.NAME);

            String playlistName;

            while (cursor.moveToNext()) {
                playlistName = cursor.getString(1);
                if (playlistName != null) {
                    // Column 0 is the id and column 1 is the name, following the projection order.
                    playlists.add(new PlaylistInfo(cursor.getLong(0), playlistName));
                }
            }

            cursor.close();

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return playlists;
    }

    /**
     * Lists a playlist's members in play order. A row is kept only when its path is non-empty, not
     * seen before and names an existing file, so a path listed twice appears once, at its first
     * position.
     */
    public static ArrayList<Song> getPlaylistSongs(Context c, PlaylistInfo pl) {
        ArrayList<Song> songs = new ArrayList<>();
        HashSet<String> set = new HashSet<>();
        try {
            Cursor cursor = c.getContentResolver().query(
                    MediaStore.Audio.Playlists.Members.getContentUri("external", pl.playlistId),
                    new String[]{MediaStore.Audio.Playlists.Members.DATA, MediaStore.Audio.Playlists.Members.TITLE, MediaStore.Audio.Playlists.Members.ALBUM, MediaStore.Audio.Playlists.Members.ARTIST, MediaStore.Audio.Playlists.Members.DURATION},
                    null,
                    null,
                    MediaStore.Audio.Playlists.Members.PLAY_ORDER);

            String absPath, title, artist, album;
            int duration;
            Song s;

            while (cursor.moveToNext()) {
                absPath = cursor.getString(0);
                title = cursor.getString(1);
                album = cursor.getString(2);
                artist = cursor.getString(3);
                // Columns are read by position and must match the projection order: path, title,
                // album, artist, duration.
                duration = cursor.getInt(4);
                if (absPath != null && absPath.length()!=0 && !set.contains(absPath) && new File(absPath)
                        .exists()) {
                    s = new Song(absPath, title, album, artist, duration, 0L);
                    set.add(absPath);
                    songs.add(s);
                }
            }

            cursor.close();

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return songs;
    }

    /**
     * Maps the file path of every audio row with a non-null path to its MediaStore id; if two rows
     * share a path, the later row's id wins. On failure the partial map is returned, and the
     * cursor is closed in finally either way.
     */
    private static HashMap<String, Long> getAudioPathIds(ContentResolver cr){
        HashMap<String, Long> pathIds = new HashMap<>();
        Cursor c = null;

        try {
            c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA},
                    null,
                    null,
                    null);
            while (c.moveToNext()) {
                long audioId = c.getLong(0);
                final String path = c.getString(1);
                if (path != null) {
                    pathIds.put(path, audioId);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                if (c != null)
                    c.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return pathIds;
    }

    /**
     * Writes the songs of exportPl into a device playlist under the prefixed name, creating it
     * when no playlist has that name. Songs whose path has no MediaStore audio id are dropped, and
     * play order counts only the kept ones: with songs A, B, C where B is unknown, A gets order 1
     * and C gets order 2.
     */
    public static void exportPlaylist(Context c, Playlist exportPl) {
        // Works on a shallow copy of the list, so changes to exportPl.songs during the export do
        // not affect the loop.
        ArrayList<Song> p = (ArrayList<Song>) exportPl.songs.clone();

        ContentResolver cr = c.getContentResolver();
        final String plName = addPlaylistPrefix(exportPl.name);

        long playlistId = findPlaylistId(cr, plName);
        if (playlistId < 0) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Audio.Playlists.NAME, plName);

            cr.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, cv);

            // The insert result is not used; the id is read back by name, and the export stops
            // quietly if the row still cannot be found.
            playlistId = findPlaylistId(cr, plName);
            if (playlistId < 0)
                return;
        }

        Uri playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        HashMap<String,Long> audioIdsMap = getAudioPathIds(cr);

        ArrayList<ContentValues> cvs = new ArrayList<>(p.size());

        int playOrder=1;
        for (int i = 0; i < p.size(); i++) {
            Long audioId = audioIdsMap.get(p.get(i).path);
            if (audioId != null) {
                ContentValues values = new ContentValues(2);
                values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
                values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playOrder);
                cvs.add(values);
                playOrder++;
            }
        }

        // The array is sized to the list, so toArray fills it rather than allocating a new one.
        ContentValues[] contentValues = new ContentValues[cvs.size()];

        // Clearing every member with a positive audio id first makes a repeated export replace the
        // members rather than append to them.
        cr.delete(playlistUri, MediaStore.Audio.Playlists.Members.AUDIO_ID +">0", null);
        cr.bulkInsert((playlistUri),cvs.toArray(contentValues));

        // The success toast appears even when no member rows were written.
        Toaster.showToast(R.string.playlist_exported_Success,Toast.LENGTH_SHORT);
    }

    /**
     * Returns the id of the first playlist with exactly this name, or -1.
     */
    private static long findPlaylistId(ContentResolver cr,String plName) {
        // The name is bound as a selection argument, so quotes in it need no escaping.
        Cursor c = cr.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID},
                MediaStore.Audio.Playlists.NAME + " = ? ",
                new String[]{plName},
                null);

        long playlistId = -1;

        if (c.moveToNext()) { // Choose one
            playlistId = c.getLong(0);
        }

        c.close();

        return playlistId;
    }

    /**
     * Matches the stored name exactly, so an app-side name needs addPlaylistPrefix first.
     */
    public static void deletePlaylist(Context c , String plName) {
        ContentResolver cr = c.getContentResolver();
        long plId = findPlaylistId(cr,plName);
        // Members are removed before the playlist row, which is deleted by its id; the toast
        // appears only when that row was deleted.
        if(plId>=0)
            cr.delete(MediaStore.Audio.Playlists.Members.getContentUri("external", plId), MediaStore.Audio.Playlists.Members.AUDIO_ID +">0", null);
        if(cr.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Playlists._ID + " = ? ",
                new String[]{String.valueOf(plId)})==1){
            Toaster.showToast(R.string.external_playlist_deleted,Toast.LENGTH_SHORT);
        }
    }

    /**
     * Inverse of addPlaylistPrefix for names that carry the prefix; other names pass through
     * unchanged.
     */
    public static String removePlaylistPrefix(String p) {
        return (p.startsWith("Musicolet_")) ?
                p.substring("Musicolet_".length()) :
                p;
    }

    /**
     * Holds the MediaStore id and display name of one playlist, as built by getPlaylists and
     * passed to getPlaylistSongs.
     */
    static class PlaylistInfo {
        String name;
        long playlistId;

        public PlaylistInfo(long playlistId, String name) {
            this.name = name;
            this.playlistId = playlistId;
        }
    }

}
