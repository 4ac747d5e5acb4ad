/*
 * Stores the favourites and user playlists as song files, and the ordered playlist names in
 * preferences. load fills the two static caches lazily on first use; the getters hand them out
 * live, so callers change them in place and then call a save method. Individual playlists are
 * never cached: getPlaylist reads the file each time, and savePlaylist writes it and adds a new
 * name to the list.
 */
package com.norsanor.player.free.download;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;

import in.jalnerex.utils.SongSerializer;

/**
 * The favourites and the user's playlists, kept in the app's files dir: the favourites in "fav",
 * each playlist in "pl_" + its encoded name (SongSerializer.SongFileStore song files), and the
 * names of the playlists, in the user's order, as a JSON array in the preferences "PLS".
 * The favourites and the name list are held in memory and handed out live: callers change them,
 * then save.
 */
public class FavoritesManager {

	static final String FAVORITES_NAME = "Favourites";

	/**
	 * Both caches stay null until the first getter call triggers load.
	 */
	private static Playlist favorites;
	private static ArrayList<String> playlistNames;

	/**
	 * (Re)reads the favourites and the playlist names from storage.
	 */
	static synchronized void load(Context context) {
		// readSongs returns null when there is no favourites file yet; the favourites then start
		// empty.
		ArrayList<Song> songs = SongSerializer.SongFileStore.readSongs(new File(context.getFilesDir(), "fav"));
		favorites = new Playlist(FAVORITES_NAME, songs == null ? new ArrayList<Song>() : songs);
		playlistNames = new ArrayList<>();
		try {
			// A parse failure leaves the names read so far, or none, and the playlist files
			// themselves are kept.
			JSONArray names = new JSONArray(context.getSharedPreferences("PLS", Context.MODE_PRIVATE).getString("NAMES", "[]"));
			for (int i = 0; i < names.length(); i++)
				playlistNames.add(names.getString(i));
		} catch (Throwable e) { e.printStackTrace(); }
	}

	public static synchronized Playlist getFavorites(Context context) {
		if (favorites == null) load(context);
		return favorites;
	}

	public static synchronized ArrayList<String> getPlaylistNames(Context context) {
		if (playlistNames == null) load(context);
		return playlistNames;
	}

	private static File playlistFile(Context context, String name) {
		// The name is URI-encoded so any playlist name is a usable file name, for example
		// "Road/Trip" becomes "pl_Road%2FTrip".
		return new File(context.getFilesDir(), "pl_" + Uri.encode(name));
	}

	/**
	 * Read from storage on every call; null if there is no such playlist.
	 */
	public static Playlist getPlaylist(Context context, String name) {
		ArrayList<Song> songs = SongSerializer.SongFileStore.readSongs(playlistFile(context, name));
		return songs == null ? null : new Playlist(name, songs);
	}

	/**
	 * Saves the playlist and adds its name to the list if it is new. The favourites, or a playlist
	 * that shares their song list, are saved as the favourites.
	 */
	public static void savePlaylist(Context context, Playlist playlist) {
		// Reference comparison: a playlist wrapping the favourites' list is written to "fav" and
		// never added to the names.
		if (playlist.songs == getFavorites(context).songs) {
			saveFavorites(context);
			return;
		}
		SongSerializer.SongFileStore.writeSongs(playlist.songs, playlistFile(context, playlist.name));
		// A name already listed keeps its place in the user's order; only a new name is appended
		// and saved.
		if (!getPlaylistNames(context).contains(playlist.name)) {
			playlistNames.add(playlist.name);
			savePlaylistNames(context);
		}
	}

	public static void deletePlaylist(Context context, Playlist playlist) {
		// The file deletion result is not checked; the name is removed and saved either way.
		playlistFile(context, playlist.name).delete();
		getPlaylistNames(context).remove(playlist.name);
		savePlaylistNames(context);
	}

	public static void savePlaylistNames(Context context) {
		// The whole list is rewritten as one JSON array in its current order.
		context.getSharedPreferences("PLS", Context.MODE_PRIVATE).edit().putString("NAMES", new JSONArray(getPlaylistNames(context)).toString()).apply();
	}

	public static void saveFavorites(Context context) {
		SongSerializer.SongFileStore.writeSongs(getFavorites(context).songs, new File(context.getFilesDir(), "fav"));
	}

	/**
	 * Adds the songs the playlist doesn't have yet, in their order.
	 */
	public static void addSongsToPlaylist(Playlist playlist, ArrayList<Song> songs) {
		for (Song s : songs)
			playlist.addSong(s);
	}
}
