/*
 * Reorders a list of songs in place by one of eleven keys, shuffles it, or offers a dialog to pick
 * the order. sortSongs maps an index to a key and a direction. Text and duration keys compare Song
 * fields directly. Library columns go through sortByIntColumn or sortByLongColumn, which query the
 * shared music library for each path's value, and play counts come from PlayCountStore. Those
 * three pair each song with its value, sort the pairs and refill the caller's list. showSortDialog
 * lists 22 entries whose positions are the indices sortSongs accepts, and it either sorts at once
 * or only stores the chosen position.
 */
package in.jalnerex.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.norsanor.player.free.download.MyApplication;
import com.norsanor.player.free.download.PlayCountStore;
import com.norsanor.player.free.download.R;
import com.norsanor.player.free.download.Song;

import in.jalnerex.theme.ThemeColors;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Random;

public class SongSorter {

	/**
	 * Collections.sort is stable, so songs with equal titles keep their relative order.
	 */
	private static void sortByTitle(final ArrayList<Song> songs, final boolean descending) {
        if (songs == null || songs.isEmpty())
            return;

        Collections.sort(songs, new Comparator<Song>()
        {
            public int compare(Song s0, Song s1)
            {

                int c = s0.title.compareToIgnoreCase(s1.title);

                // Negating the result instead of swapping the arguments keeps ties at 0, so
                // descending order also preserves the order of equal titles.
                if (descending)
                    c = 0 - c;

                return c;
            }
        });// end Collections.sort(....)

    }

	private static void sortByFileName(final ArrayList<Song> songs, final boolean descending) {

		if (songs == null || songs.isEmpty())
            return;

		Collections.sort(songs, new Comparator<Song>()
		{
			public int compare(Song s0, Song s1)
			{
				// Only the last path segment is compared. For example, /z/alpha.mp3 sorts before
				// /a/Zed.mp3 in ascending order, even though its directory comes later.
				File f0 = new File(s0.path);
				File f1 = new File(s1.path);

				int c = f0.getName().compareToIgnoreCase(f1.getName());

				if (descending)
					c = 0 - c;

				return c;
			}
		});// end Collections.sort(....)

	}

	private static void sortByArtist(final ArrayList<Song> songs, final boolean descending) {

		if (songs == null || songs.isEmpty())
            return;

		Collections.sort(songs, new Comparator<Song>()
		{
			public int compare(Song s0, Song s1)
			{

				int c = s0.artist.compareToIgnoreCase(s1.artist);

				if (descending)
					c = 0 - c;

				return c;
			}
		});// end Collections.sort(....)

	}

	private static void sortByAlbum(final ArrayList<Song> songs, final boolean descending) {

		if (songs == null || songs.isEmpty())
            return;

		Collections.sort(songs, new Comparator<Song>()
		{
			public int compare(Song s0, Song s1)
			{

				int c = s0.album.compareToIgnoreCase(s1.album);

				if (descending)
					c = 0 - c;

				return c;
			}
		});// end Collections.sort(....)

	}

	private static void sortByDuration(final ArrayList<Song> songs, final boolean descending) {

		if (songs == null || songs.isEmpty())
            return;

		Collections.sort(songs, new Comparator<Song>()
		{
			public int compare(Song s0, Song s1)
			{

				// Only the sign of the millisecond difference matters: 180000 - 240000 is
				// negative, so the shorter song comes first.
				int c = s0.durationMils - s1.durationMils;

				if (descending)
					c = 0 - c;

				return c;
			}
		});// end Collections.sort(....)

	}

	/**
	 * These five wrappers only choose the library column name and whether its values are read as
	 * int or long.
	 */
	private static void sortByLastPlayed(Context context, ArrayList<Song> songs, boolean descending) {
		sortByLongColumn(context, songs, "COL_LAST_PLAYED", descending);
	}
	private static void sortByDateAdded(Context context, ArrayList<Song> songs, boolean descending) {
		sortByLongColumn(context, songs, "COL_DATE_ADDED", descending);
	}
	private static void sortByDateModified(Context context, ArrayList<Song> songs, boolean descending) {
		sortByLongColumn(context, songs, "COL_DATE_MODIFIED", descending);
	}
	private static void sortByTrackNo(Context context, ArrayList<Song> songs, boolean descending) {
		sortByIntColumn(context, songs, "COL_TRACK_NO", descending);
	}
	private static void sortByYear(Context context, ArrayList<Song> songs, boolean descending) {
		sortByIntColumn(context, songs, "COL_YEAR", descending);
	}

	/**
	 * Loads COL_PATH and the given column for the whole library into a map by path, then orders
	 * the songs by their looked-up values. Songs absent from the library count as 0, so ascending
	 * order puts them first. If the query returns null, the list is left untouched.
	 */
	private static void sortByIntColumn(Context context, ArrayList<Song> songs, String column, final boolean descending) {

		if (songs == null || songs.isEmpty())
			return;

		HashMap<String, Integer> valuesByPath = new HashMap<String, Integer>();
		Cursor c = MyApplication.musicLibrary.queryColumns(
		new String[] { "COL_PATH", column }
		);
		if (c != null)
		{
			while (c.moveToNext())
			{
				// Rows with a null path cannot match a song and are skipped.
				String key = c.getString(0);
				if (key != null)
					valuesByPath.put(key, c.getInt(1));
			}
			c.close();

			// Pairs are sorted instead of looking up the map inside the comparator, so each path
			// is looked up once. Arrays.sort on objects is stable, so equal values keep the list's
			// prior order.
			Pair<Song, Integer>[] store = new Pair[songs.size()];

			for (int i = 0; i < songs.size(); i++) {
				Integer s = valuesByPath.get(songs.get(i).path);

				if (s == null)
					s = 0;

				store[i] = new Pair(songs.get(i), s);
			}
			valuesByPath.clear();

			Arrays.sort(store, new Comparator<Pair<Song, Integer>> ()
			{

				public int compare (Pair<Song,Integer> o0, Pair<Song,Integer>o1)
				{
					int c = o0.second - o1.second;

					if (descending)
						c = 0 - c;

					return c;
				}

			});

			// The caller's list object is refilled rather than replaced, so every reference to it
			// sees the new order.
			songs.clear();
			for (int i = 0; i < store.length; i++) {
				songs.add(store[i].first);
			}
		}

	}

	/**
	 * Same steps as sortByIntColumn, but with long values from the column.
	 */
	private static void sortByLongColumn(Context context, ArrayList<Song> songs, String column, final boolean descending) {

		if (songs == null || songs.isEmpty())
			return;

		HashMap<String, Long> valuesByPath = new HashMap<String, Long>();
		Cursor c = MyApplication.musicLibrary.queryColumns(
		new String[] { "COL_PATH", column }
		);
		if (c != null)
		{
			while (c.moveToNext())
				valuesByPath.put(c.getString(0), c.getLong(1));
			c.close();

			Pair<Song, Long>[] store = new Pair[songs.size()];

			for (int i = 0; i < songs.size(); i++) {
				Long s = valuesByPath.get(songs.get(i).path);

				if (s == null)
					s = 0l;

				store[i] = new Pair(songs.get(i), s);
			}
			valuesByPath.clear();

			Arrays.sort(store, new Comparator<Pair<Song, Long>> ()
			{

				public int compare (Pair<Song,Long> o0, Pair<Song,Long>o1)
				{
					// Compares explicitly instead of subtracting, because a difference of two
					// longs may not fit the int return value.
					int c = o0.second < o1.second? -1 : o0.second > o1.second ? 1 : 0;

					if (descending)
						c = 0 - c;

					return c;
				}

			});

			songs.clear();
			for (int i = 0; i < store.length; i++) {
				songs.add(store[i].first);
			}
		}

	}

	/**
	 * Play counts come from PlayCountStore keyed by path, and songs with no entry count as 0. If
	 * getPlayCounts returns null, the list stays as it is.
	 */
	private static void sortByPlayCount(Context c, ArrayList<Song> songs, boolean descending) {

		if (songs == null || songs.isEmpty())
			return;

		PlayCountStore db = new PlayCountStore(c);
		HashMap<String, Integer> playCounts = db.getPlayCounts();

		if (playCounts != null) {

			Pair<Song, Integer>[] store = new Pair[songs.size()];

			for (int i = 0; i < songs.size(); i++) {
				Integer count = playCounts.get(songs.get(i).path);

				if (count == null)
					count = 0;

				store[i] = new Pair(songs.get(i), count);
			}
			playCounts.clear();

			Arrays.sort(store, new Comparator<Pair<Song, Integer>> ()
			{

				// most played first unless descending
				public int compare (Pair<Song,Integer> o0, Pair<Song,Integer>o1)
				{
					// Reversed comparison: counts 5 and 2 give -1, so 5 comes first; negating for
					// descending puts 2 first.
					int c = o0.second < o1.second ? 1 : (o0.second > o1.second ? -1 : 0);

					if (descending)
						c = 0 - c;

					return c;
				}

			});

			songs.clear();
                for (Pair<Song,Integer> pair : store) {
                    songs.add(pair.first);
                }
		}
	}

	/**
	 * Moves the song at ignoreIndex to the front, then fills the rest by repeatedly drawing a
	 * random remaining song. An out-of-range index such as -1 shuffles everything. The clone lets
	 * the caller's list be cleared and refilled in place.
	 */
	public static void shuffleSongs(ArrayList<Song> songs, int ignoreIndex) {
		if (songs == null || songs.isEmpty())
			return;
		
		ArrayList<Song> old = (ArrayList<Song>)songs.clone();
		songs.clear();
		
		if (ignoreIndex >= 0 && ignoreIndex < old.size())
			songs.add(old.remove(ignoreIndex));
		
		Random r = new Random();
		// Each draw is uniform over the songs still left, so every order of the remainder is
		// equally likely. Each remove shifts the ArrayList, so the time grows with the square of
		// the list size.
		while (!old.isEmpty())
			songs.add(old.remove(r.nextInt(old.size())));
	}

    // typeIndex / 2 selects the sort key, an odd typeIndex sorts in reverse
    public static void sortSongs(Context ctx, ArrayList<Song> songs, int typeIndex) {

        // Negative values mean no sort and return before the context is used. Values above 21
        // match no case and leave the list unchanged. For example, 13 gives 13/2 = 6 (year) and
        // 13%2 = 1, which means descending.
        if (typeIndex < 0)return;

        // Only the application context is passed on to the column and play-count sorts.
        ctx = ctx.getApplicationContext();

        switch (typeIndex/2) {
            case 0:sortByTitle(songs, typeIndex%2==1);break;
            case 1:sortByFileName(songs, typeIndex%2==1);break;
            case 2:sortByAlbum(songs, typeIndex%2==1);break;
            case 3:sortByArtist(songs, typeIndex%2==1);break;
            case 4:sortByDuration(songs, typeIndex%2==1);break;
            case 5:sortByTrackNo(ctx, songs, typeIndex%2==1);break;
            case 6:sortByYear(ctx, songs, typeIndex%2==1);break;
            case 7:sortByDateModified(ctx, songs, typeIndex%2==1);break;
            case 8:sortByDateAdded(ctx, songs, typeIndex%2==1);break;
            case 9:sortByLastPlayed(ctx, songs, typeIndex%2==1);break;
            case 10:sortByPlayCount(ctx, songs, typeIndex%2==1);break;
        }

    }

    public static void showSortDialog(Context cxt, final ArrayList<Song> songs, final String preferenceName, final Runnable onSorted, int defInd) {

        // mutate gives this dialog its own drawable state, so the color filter does not tint other
        // uses of the same icon resource.
        Drawable d = cxt.getResources().getDrawable(R.drawable.ic_action_reorder).mutate();
        d.setColorFilter(ThemeColors.colors[5], PorterDuff.Mode.SRC_ATOP);

        // The application context is used for strings and inside the callbacks, while the dialog
        // itself is built on cxt.
        final Context ctx = cxt.getApplicationContext();

        // Item order must match sortSongs: position p selects key p/2 and direction p%2. Adding or
        // moving a label therefore requires changing the switch as well.
        MaterialDialog.Builder b = new MaterialDialog.Builder(cxt)
                .theme(ThemeColors.themeMode == ThemeColors.MODE_LIGHT ? Theme.LIGHT : Theme.DARK)
                .icon(d)
                .title(R.string.sort_songs_by)
                .items(new CharSequence[]{ctx.getString(R.string.title_asc),
                        ctx.getString(R.string.title_dsc),
                        ctx.getString(R.string.filename_asc),
                        ctx.getString(R.string.file_name_dsc),
                        ctx.getString(R.string.album_asc),
                        ctx.getString(R.string.album_dsc),
                        ctx.getString(R.string.artist_asc),
                        ctx.getString(R.string.artist_dsc),
                        ctx.getString(R.string.duration_asc),
                        ctx.getString(R.string.duration_dsc),
                        ctx.getString(R.string.track_asc),
                        ctx.getString(R.string.track_dsc),
                        ctx.getString(R.string.year_asc),
                        ctx.getString(R.string.year_dsc),
                        ctx.getString(R.string.date_mod_asc),
                        ctx.getString(R.string.date_mod_dsc),
                        ctx.getString(R.string.date_add_asc),
                        ctx.getString(R.string.date_add_dsc),
                        ctx.getString(R.string.date_play_asc),
                        ctx.getString(R.string.date_play_dsc),
                        ctx.getString(R.string.most_played_first),
                        ctx.getString(R.string.least_played_first),
                });

        // Without a preference name, a tap sorts the given list at once and then runs onSorted. If
        // the list is null, a tap does nothing.
        if (preferenceName == null) {
            b.itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {

                            if (songs != null) {
                                sortSongs(ctx, songs, position);

                                if (onSorted != null)
                                    onSorted.run();
                            }

                        }
                    });
            }else
                // only stores the chosen sort order; sorting is left to onSorted
                b.itemsCallbackSingleChoice(cxt.getSharedPreferences("PP", Context.MODE_PRIVATE).getInt(preferenceName, defInd), new MaterialDialog.ListCallbackSingleChoice() {
                    // The preselected item is the position stored in the PP preferences under
                    // preferenceName, or defInd when none is saved.
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {

                        // apply writes to disk in the background but updates the in-memory value
                        // first, so onSorted reads the new position from the preferences.
                        cxt.getSharedPreferences("PP", Context.MODE_PRIVATE).edit().putInt(preferenceName, which).apply();

                        if (onSorted != null)
                           onSorted.run();

                        return false;
                    }
                });

        b.show();

    }
}
