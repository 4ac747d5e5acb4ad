/*
 * Keeps an SQLite copy of the device's music from MediaStore and answers the app's list, group,
 * search and statistics queries from it. loadSongMap brings the table "songs" in line with
 * MediaStore inside one transaction and then reads the table back. Every other method only reads,
 * so each shows whatever the last load wrote. Group lists come from a GROUP BY over one column,
 * and the songs of a group come from querySongs with an equality filter on that same column. The
 * view "library" is the one place where song rows meet the statistics rows that PlayCountStore
 * writes.
 */
package com.norsanor.player.free.download;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.provider.MediaStore;

import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The song library: the audio files MediaStore knows, less those the scan settings exclude, kept in
 * the table "songs" of library.db. Its columns are named COL_* (SongSorter asks for them by name).
 * The same database holds the song statistics (PlayCountStore) in the table "stats"; the view
 * "library" joins both, so queryColumns can give COL_LAST_PLAYED next to the song columns.
 */
public class MusicLibrary extends SQLiteOpenHelper {

	/**
	 * Order matters: querySongs reads these by index 0 to 5 into the Song constructor as path,
	 * title, album, artist, duration and album id.
	 */
	private static final String SONG_COLUMNS = "COL_PATH, COL_TITLE, COL_ALBUM, COL_ARTIST, COL_DURATION, COL_ALBUM_ID";

	private final Context context;

	public MusicLibrary(Context context) {
		super(context, "library.db", null, 1);
		// The application context is kept because MyApplication holds this helper for the app's
		// whole life, so no activity is held with it.
		this.context = context.getApplicationContext();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// COL_PATH is the key of both tables and ties a stats row to a song row by file path, so a
		// song at a new path is a new song with no statistics.
		db.execSQL("CREATE TABLE songs (COL_PATH TEXT PRIMARY KEY, COL_TITLE TEXT, COL_ALBUM TEXT, COL_ARTIST TEXT,"
				+ " COL_ALBUM_ID INTEGER, COL_ARTIST_ID INTEGER, COL_GENRE TEXT, COL_GENRE_ID INTEGER, COL_FOLDER TEXT,"
				+ " COL_DURATION INTEGER, COL_TRACK_NO INTEGER, COL_YEAR INTEGER, COL_DATE_MODIFIED INTEGER, COL_DATE_ADDED INTEGER)");
		db.execSQL("CREATE TABLE stats (COL_PATH TEXT PRIMARY KEY, COL_POSITION INTEGER DEFAULT 0,"
				+ " COL_PLAY_COUNT INTEGER DEFAULT 0, COL_LAST_PLAYED INTEGER DEFAULT 0)");
		// LEFT JOIN keeps every song; a song without a stats row gets NULL, not the column
		// defaults, for COL_POSITION, COL_PLAY_COUNT and COL_LAST_PLAYED.
		db.execSQL("CREATE VIEW library AS SELECT * FROM songs LEFT JOIN stats USING (COL_PATH)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Reads MediaStore.Audio.Media into the table and returns the library by path. Songs shorter
	 * than PP/I_E_D_SEC_SCN seconds and songs under a folder of the JSON array PP/S_PTH_SCN_J are
	 * left out. Without forceReload, a song whose date modified is unchanged keeps the row it has;
	 * with it, every row is written anew from MediaStore.
	 */
	public HashMap<String, Song> loadSongMap(boolean forceReload) {
		SharedPreferences prefs = context.getSharedPreferences("PP", Context.MODE_PRIVATE);
		// The setting is in seconds and the MediaStore duration is in milliseconds: 30 gives
		// 30000, and 0 lets every length through.
		long minDuration = prefs.getInt("I_E_D_SEC_SCN", 0) * 1000L;
		ArrayList<String> excludedFolders = new ArrayList<>();
		try {
			JSONArray folders = new JSONArray(prefs.getString("S_PTH_SCN_J", "[]"));
			for (int i = 0; i < folders.length(); i++) {
				String folder = folders.getString(i);
				// The trailing slash keeps "/music/a" from also excluding "/music/ab/x.mp3", since
				// isExcluded matches by prefix.
				excludedFolders.add(folder.endsWith("/") ? folder : folder + "/");
			}
		} catch (Throwable e) { e.printStackTrace(); }

		boolean hasGenreColumn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
		HashMap<Long, String[]> genres = hasGenreColumn ? null : readGenres();
		String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.TRACK,
				MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.DATE_ADDED,
				MediaStore.Audio.Media.GENRE, MediaStore.Audio.Media.GENRE_ID};
		// Keeps indices 0 to 11 and drops GENRE and GENRE_ID, which are read at 12 and 13 only
		// when hasGenreColumn is true.
		if (!hasGenreColumn) projection = Arrays.copyOf(projection, 12);

		SQLiteDatabase db = getWritableDatabase();
		HashMap<String, Long> stored = new HashMap<>();
		// Each path seen in MediaStore is removed from this map, so whatever remains after the
		// loop is a row to delete.
		Cursor c = db.rawQuery("SELECT COL_PATH, COL_DATE_MODIFIED FROM songs", null);
		while (c.moveToNext()) stored.put(c.getString(0), c.getLong(1));
		c.close();

		c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
				MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " + MediaStore.Audio.Media.DURATION + " >= ?",
				new String[]{String.valueOf(minDuration)}, null);
		// All inserts and deletes commit together; if anything throws, endTransaction runs without
		// setTransactionSuccessful, rolls back, and the table keeps its previous content.
		db.beginTransaction();
		try {
			if (forceReload) db.delete("songs", null, null);
			ContentValues cv = new ContentValues();
			while (c != null && c.moveToNext()) {
				String path = c.getString(1);
				if (path == null || isExcluded(path, excludedFolders)) continue;
				// Removing the path before the skip check is what keeps an unchanged song out of
				// the delete loop.
				Long lastModified = stored.remove(path);
				if (!forceReload && lastModified != null && lastModified == c.getLong(10)) continue;

				File file = new File(path);
				String title = c.getString(2);
				if (title == null) title = file.getName();
				String album = c.getString(3);
				String artist = c.getString(4);
				// cv is reused for every row, so without clear a genre from an earlier song would
				// stay on a song that has none.
				cv.clear();
				cv.put("COL_PATH", path);
				cv.put("COL_TITLE", title);
				cv.put("COL_ALBUM", album == null ? MediaStore.UNKNOWN_STRING : album);
				cv.put("COL_ARTIST", artist == null ? MediaStore.UNKNOWN_STRING : artist);
				cv.put("COL_ALBUM_ID", c.getLong(5));
				cv.put("COL_ARTIST_ID", c.getLong(6));
				cv.put("COL_DURATION", c.getLong(7));
				cv.put("COL_TRACK_NO", c.getInt(8));
				cv.put("COL_YEAR", c.getInt(9));
				cv.put("COL_DATE_MODIFIED", c.getLong(10));
				cv.put("COL_DATE_ADDED", c.getLong(11));
				cv.put("COL_FOLDER", file.getParent());
				// Both branches give {name, id}. Before API 30 the song's _ID at index 0 is the
				// key into readGenres' map, and a song in no genre gets null.
				String[] genre = hasGenreColumn ? new String[]{c.getString(12), c.getString(13)} : genres.get(c.getLong(0));
				// Without a genre name both genre columns are left out, so the row stores NULL and
				// the song falls into no group of getGenres.
				if (genre != null && genre[0] != null) {
					cv.put("COL_GENRE", genre[0]);
					cv.put("COL_GENRE_ID", genre[1]);
				}
				// REPLACE deletes the old row with the same COL_PATH and inserts this one whole,
				// so no column of the old row survives.
				db.insertWithOnConflict("songs", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			}
			// what is left of the stored paths is no longer in MediaStore, or is excluded now
			for (String path : stored.keySet())
				db.delete("songs", "COL_PATH = ?", new String[]{path});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			// If the provider returned no cursor, no song is read and every stored row was deleted
			// above.
			if (c != null) c.close();
		}

		HashMap<String, Song> songMap = new HashMap<>();
		for (Song s : querySongs(null, null, null))
			songMap.put(s.path, s);
		return songMap;
	}

	private static boolean isExcluded(String path, ArrayList<String> excludedFolders) {
		for (String folder : excludedFolders)
			if (path.startsWith(folder)) return true;
		return false;
	}

	/**
	 * Before API 30 MediaStore.Audio.Media has no genre column: the genre of each audio id comes
	 * from the members of MediaStore.Audio.Genres. Returns audio id to {name, genre id}.
	 */
	private HashMap<Long, String[]> readGenres() {
		// Each genre costs one more query for its members; a song in several genres ends with the
		// last genre read, because put overwrites.
		HashMap<Long, String[]> genres = new HashMap<>();
		Cursor g = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME}, null, null, null);
		while (g != null && g.moveToNext()) {
			Cursor m = context.getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external", g.getLong(0)),
					new String[]{MediaStore.Audio.Genres.Members.AUDIO_ID}, null, null, null);
			while (m != null && m.moveToNext())
				genres.put(m.getLong(0), new String[]{g.getString(1), g.getString(0)});
			if (m != null) m.close();
		}
		if (g != null) g.close();
		return genres;
	}

	private ArrayList<Song> querySongs(String selection, String[] args, String sortColumn) {
		ArrayList<Song> songs = new ArrayList<>();
		// selection and sortColumn become SQL text as given, so sortColumn must be a column of
		// songs, while values go through args. COLLATE NOCASE puts "abba" and "ABBA" together.
		Cursor c = getReadableDatabase().rawQuery("SELECT " + SONG_COLUMNS + " FROM songs"
				+ (selection == null ? "" : " WHERE " + selection)
				+ " ORDER BY " + (sortColumn == null ? "COL_TITLE" : sortColumn) + " COLLATE NOCASE", args);
		while (c.moveToNext())
			songs.add(new Song(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4), c.getLong(5)));
		c.close();
		return songs;
	}

	/**
	 * One entry per distinct value of the column, in name order: id is the MediaStore id of the
	 * album, artist or genre; folders, which have none, are numbered by their place in the list.
	 */
	private ArrayList<IdNamePair> queryGroups(String nameColumn, String idColumn) {
		ArrayList<IdNamePair> groups = new ArrayList<>();
		// Without an id column a constant 0 keeps the second column in place. MIN picks one id
		// when a name has several: two albums both named "Hits" show as one group with the lower
		// album id.
		Cursor c = getReadableDatabase().rawQuery("SELECT " + nameColumn + ", " + (idColumn == null ? "0" : "MIN(" + idColumn + ")")
				+ " FROM songs WHERE " + nameColumn + " IS NOT NULL GROUP BY " + nameColumn
				+ " ORDER BY " + nameColumn + " COLLATE NOCASE", null);
		while (c.moveToNext())
			groups.add(new IdNamePair(idColumn == null ? c.getPosition() : c.getLong(1), c.getString(0)));
		c.close();
		return groups;
	}

	public ArrayList<Song> getAllSongs() {
		return querySongs(null, null, null);
	}

	public ArrayList<IdNamePair> getAlbums() {
		return queryGroups("COL_ALBUM", "COL_ALBUM_ID");
	}

	public ArrayList<IdNamePair> getArtists() {
		return queryGroups("COL_ARTIST", "COL_ARTIST_ID");
	}

	public ArrayList<IdNamePair> getGenres() {
		return queryGroups("COL_GENRE", "COL_GENRE_ID");
	}

	public ArrayList<IdNamePair> getFolders() {
		return queryGroups("COL_FOLDER", null);
	}

	/**
	 * The songs of a group, ordered by the given column (e.g. "COL_TITLE").
	 */
	public ArrayList<Song> getAlbumSongs(String album, String sortColumn) {
		// MediaStore.UNKNOWN_STRING is stored for songs without an album or artist, so those songs
		// form one group under that value.
		return querySongs("COL_ALBUM = ?", new String[]{album}, sortColumn);
	}

	public ArrayList<Song> getArtistSongs(String artist, String sortColumn) {
		return querySongs("COL_ARTIST = ?", new String[]{artist}, sortColumn);
	}

	public ArrayList<Song> getGenreSongs(String genre, String sortColumn) {
		return querySongs("COL_GENRE = ?", new String[]{genre}, sortColumn);
	}

	public ArrayList<Song> getFolderSongs(String folder, String sortColumn) {
		return querySongs("COL_FOLDER = ?", new String[]{folder}, sortColumn);
	}

	/**
	 * Songs whose title, artist or album contains the query, ignoring case.
	 */
	public ArrayList<Song> searchSongs(String query) {
		// SQLite LIKE ignores case only for ASCII letters, and a % or _ in the query acts as a
		// wildcard.
		String like = "%" + query + "%";
		return querySongs("COL_TITLE LIKE ? OR COL_ARTIST LIKE ? OR COL_ALBUM LIKE ?", new String[]{like, like, like}, null);
	}

	/**
	 * A cursor over every song with the given columns of the view "library" (song columns and
	 * statistics); the caller closes it.
	 */
	public Cursor queryColumns(String[] columns) {
		return getReadableDatabase().query("library", columns, null, null, null, null, null);
	}

	/**
	 * The path of a song of the album with this name (the "a" parameter of a
	 * cover-by-id URI), or null.
	 */
	public String resolvePath(String album) {
		// LIMIT 1 without ORDER BY returns one song of the album, and SQLite decides which one.
		Cursor c = getReadableDatabase().rawQuery("SELECT COL_PATH FROM songs WHERE COL_ALBUM = ? LIMIT 1", new String[]{album});
		String path = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return path;
	}

	public LibraryInfo getLibraryInfo() {
		// COUNT(DISTINCT) skips NULL, so songs without a genre add nothing to the genre count.
		Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*), COUNT(DISTINCT COL_ALBUM), COUNT(DISTINCT COL_ARTIST),"
				+ " COUNT(DISTINCT COL_GENRE), COUNT(DISTINCT COL_FOLDER) FROM songs", null);
		// An aggregate without GROUP BY always yields one row, so on an empty table this gives all
		// zeros.
		c.moveToFirst();
		LibraryInfo info = new LibraryInfo(c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getInt(4));
		c.close();
		return info;
	}

	/**
	 * The size of the library after a load: the number of songs and of each kind of group.
	 */
	public static class LibraryInfo {
		public final int songs, albums, artists, genres, folders;

		LibraryInfo(int songs, int albums, int artists, int genres, int folders) {
			this.songs = songs;
			this.albums = albums;
			this.artists = artists;
			this.genres = genres;
			this.folders = folders;
		}
	}
}
