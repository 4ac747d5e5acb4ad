/*
 * Stand-in for the device's MediaStore provider (authority "media"). Robolectric has none; on a
 * device the media scanner fills MediaStore with the audio files it finds, here a test or the start
 * example puts the rows in. It answers what the app asks of MediaStore: Audio.Media (the library
 * scan, path to id), Audio.Playlists and their Members (import, export, delete) and Files (row for a
 * path), backed by an in-memory SQLite database. Register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;

public class MediaStoreProvider extends ContentProvider {

	private static final int AUDIO = 1, PLAYLISTS = 3, MEMBERS = 5, FILES = 6, FILE_ID = 7;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI("media", "*/audio/media", AUDIO);
		MATCHER.addURI("media", "*/audio/playlists", PLAYLISTS);
		MATCHER.addURI("media", "*/audio/playlists/#/members", MEMBERS);
		MATCHER.addURI("media", "*/file", FILES);
		MATCHER.addURI("media", "*/file/#", FILE_ID);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// Unlike the device's MediaStore, which keeps its rows on disk, this in-memory database
		// starts empty with each provider instance.
		db = SQLiteDatabase.create(null);
		// As in MediaStore, audio rows are the rows of "files" with media_type 2 (MEDIA_TYPE_AUDIO).
		db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT, album TEXT,"
				+ " artist TEXT, album_id INTEGER, artist_id INTEGER, genre TEXT, genre_id INTEGER, duration INTEGER,"
				+ " track INTEGER, year INTEGER, date_added INTEGER, date_modified INTEGER, is_music INTEGER DEFAULT 1,"
				+ " media_type INTEGER DEFAULT 0)");
		db.execSQL("CREATE VIEW audio AS SELECT * FROM files WHERE media_type = 2");
		db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
				+ " date_added INTEGER, date_modified INTEGER)");
		db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
				+ " audio_id INTEGER, play_order INTEGER)");
		// Members are read with the columns of their audio rows.
		db.execSQL("CREATE VIEW members AS SELECT m._id AS _id, m.playlist_id AS playlist_id, m.audio_id AS audio_id,"
				+ " m.play_order AS play_order, a._data AS _data, a.title AS title, a.album AS album, a.artist AS artist,"
				+ " a.duration AS duration FROM playlist_members m JOIN audio a ON a._id = m.audio_id");
		return true;
	}

	/**
	 * The table, the condition the URI itself sets (file row id, playlist, audio rows) and its
	 * argument, for reading or for writing.
	 */
	private String[] target(Uri uri, boolean write) {
		switch (MATCHER.match(uri)) {
			case AUDIO: return write ? new String[]{"files", "media_type = 2", null} : new String[]{"audio", null, null};
			case PLAYLISTS: return new String[]{"playlists", null, null};
			case MEMBERS: return new String[]{write ? "playlist_members" : "members", "playlist_id = ?", uri.getPathSegments().get(3)};
			case FILES: return new String[]{"files", null, null};
			case FILE_ID: return new String[]{"files", "_id = ?", uri.getLastPathSegment()};
			default: throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static String where(String[] target, String selection) {
		if (target[1] == null) return selection;
		return selection == null ? target[1] : target[1] + " AND (" + selection + ")";
	}

	private static String[] whereArgs(String[] target, String[] selectionArgs) {
		ArrayList<String> args = new ArrayList<>();
		if (target[2] != null) args.add(target[2]);
		if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
		return args.toArray(new String[0]);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] t = target(uri, false);
		Cursor c = db.query(t[0], projection, where(t, selection), whereArgs(t, selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String[] t = target(uri, true);
		values = new ContentValues(values);
		if (MATCHER.match(uri) == AUDIO) values.put("media_type", 2);
		if (MATCHER.match(uri) == MEMBERS) values.put("playlist_id", t[2]);
		long id = db.insert(t[0], null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] t = target(uri, true);
		int count = db.delete(t[0], where(t, selection), whereArgs(t, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] t = target(uri, true);
		int count = db.update(t[0], values, where(t, selection), whereArgs(t, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// MediaStore reports MIME types for its URIs, but this stub always gives null.
		return null;
	}
}
