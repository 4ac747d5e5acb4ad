/*
 * Reloads the song map from MyApplication.musicLibrary on a background thread, then removes songs
 * whose paths are missing from it from the MusicService queues, the favorites and each saved
 * playlist. With forceReload, songs that remain take fresh values from the new map. A static
 * runningTask lets each newly started task cancel the previous one in onPreExecute. onPostExecute
 * refreshes the attached MusicActivity fragments and, when queues changed, the notification;
 * onCancelled only dismisses the dialog with a toast. Both paths end in reset.
 */
package com.norsanor.player.free.download;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/**
 * Reloads the song library and removes songs that no longer exist from the queues, favorites and playlists.
 */
public class LibraryUpdateTask extends AsyncTask<String, Integer, String> {
    /**
     * Set when doInBackground starts, not at construction, so a task cancelled before it runs
     * never takes the slot.
     */
    static LibraryUpdateTask runningTask; //only this task can be running at a time
    Context context;
    MusicService musicService;
    MaterialDialog progressDialog;
    boolean forceReload;
    /**
     * Set when any queue was empty or lost songs; onPostExecute then refreshes the queues and
     * rebuilds the notification.
     */
    boolean needsRefresh;
    boolean favoritesChanged;
    boolean playlistsChanged;

    /**
     * @param activity           used for the progress dialog. Can be null if no dialog is shown.
     * @param showProgressDialog
     * @param forceReload
     */
    public LibraryUpdateTask(Context context, Activity activity, boolean showProgressDialog, boolean forceReload) {
        // Only the application context is kept, so the task holds no reference to the caller's
        // context.
        this.context = context.getApplicationContext();

        try {
            // With no context, or when a dialog was requested but there is no activity to show it,
            // the task cancels itself before any dialog is built.
            if (this.context == null || (showProgressDialog && activity == null)) {
                cancel(true);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (showProgressDialog && activity != null)
            progressDialog = new MaterialDialog.Builder(activity)
                    .content(R.string.updating_library).cancelable(false).progress(true, 0)
                    .positiveText(R.string.do_in_background)
                    .build();
        musicService = MusicService.instance;
        this.forceReload = forceReload;
        // With forceReload every flag starts true, so favorites, playlist names, queues and the
        // notification are saved or refreshed even if no song is removed.
        favoritesChanged = playlistsChanged = needsRefresh = forceReload;
    }

    /**
     * Runs on both the finished and the cancelled path and drops every reference held; runningTask
     * is cleared only while it is still this task.
     */
    private void reset() {
        needsRefresh = false;
        if (runningTask == this) runningTask = null;
        musicService = null;
        context = null;
        progressDialog = null;
    }

    @Override
    protected String doInBackground(String... params) {
        // Read once at the start; when it is null, favorites and playlists are skipped and only
        // the queues are checked.
        MusicActivity activityRef = MusicActivity.instance;

        // Also covers a MusicService.instance that was null when the constructor ran.
        if (musicService == null || context == null) {
            cancel(true);
            return null;
        }

        runningTask = this;

        HashMap<String, Song> updatedSongMap = null;
        try {
            musicService.getCurrentSong();

            // The map is keyed by path, which is the key every lookup below uses.
            updatedSongMap = MyApplication.musicLibrary.loadSongMap(forceReload);

            //Checking valid songs in queue(s)
            Stack<SongQueue> songQueues = musicService.queues;
            int qpos = 0;
            // qpos advances only after removeQueue returns true or removeSongsAt returns false;
            // otherwise the same index is examined again.
            while (qpos < songQueues.size()) {
                SongQueue currentSongQueue = songQueues.get(qpos);
                if (currentSongQueue.isEmpty()) {
                    needsRefresh = true;
                    if (musicService.removeQueue(qpos)) qpos++;
                    continue;
                }

                // Positions are collected first and removed in one call, so the indexes stay valid
                // while the queue is scanned.
                ArrayList<Integer> invalidSongPos = new ArrayList<>();
                ArrayList<Song> cSongs = currentSongQueue.songs;

                for (int i = 0; i < cSongs.size(); i++) {
                    Song s = cSongs.get(i);
                    Song newRefSong = updatedSongMap.get(s.path);
                    if (newRefSong == null) {
                        needsRefresh = true;
                        invalidSongPos.add(i);
                    } else if (forceReload)
                        s.loadValuesFrom(newRefSong);
                }

                if (!musicService.removeSongsAt(invalidSongPos, qpos)) qpos++;
            }

            // Cancellation is checked only between phases; once a phase starts it runs to its end.
            if (isCancelled()) return null;

            //Checking valid songs in favorites after checking songs in queue
            if (activityRef != null) {
                Playlist favoritesList = FavoritesManager.getFavorites(context);
                // Cloned because the loop below removes names from the live list while it runs over
                // them.
                ArrayList<String> playlistNames = (ArrayList<String>) FavoritesManager.getPlaylistNames(context).clone();

                // The activity gets the new library info before favorites and playlists are
                // checked.
                activityRef.libraryInfo = MyApplication.musicLibrary.getLibraryInfo();
                activityRef.onLibraryUpdated();

                //checking valid songs in fav
                int t = 0;
                // t advances only when the song stays, because remove(t) shifts the next song into
                // slot t. For example, in [a, b, c] with b missing, t=1 removes b, c moves to 1
                // and is checked on the next pass.
                while (t < favoritesList.songs.size()) {
                    Song s = favoritesList.songs.get(t);
                    Song newRefSong = updatedSongMap.get(s.path);
                    if (newRefSong == null) {
                        favoritesList.songs.remove(t);
                        favoritesChanged = true; //to update it at the end
                    } else {
                        if (forceReload) {
                            favoritesChanged = true;
                            s.loadValuesFrom(newRefSong);
                        }
                        t++;
                    }
                }

                // The favorites are saved here, inside the background work; onPostExecute
                // refreshes playlistsFragment once more.
                if (favoritesChanged) {
                    FavoritesManager.saveFavorites(context);
                    if (activityRef.playlistsFragment != null && activityRef.playlistsFragment.isAdded())
                        activityRef.playlistsFragment.refreshPlaylists();
                }

                if (isCancelled()) return null;

                //checking valid songs in all other Playlists after checking in fav
                for (String playlistName : playlistNames) {
                    Playlist currentList = FavoritesManager.getPlaylist(context, playlistName);
                    // A name whose playlist cannot be loaded is removed from the live name list,
                    // which is saved after the loop.
                    if (currentList == null) {
                        playlistsChanged = true;
                        FavoritesManager.getPlaylistNames(context).remove(playlistName);
                    } else {
                        t = 0;
                        ArrayList<Song> listSongs = currentList.songs;
                        boolean currentListChanged = false;

                        while (t < listSongs.size()) {
                            Song s = listSongs.get(t);
                            Song newRefSong = updatedSongMap.get(s.path);
                            if (newRefSong == null) {
                                listSongs.remove(t);
                                currentListChanged = true; //to update it at the end
                            } else {
                                if (forceReload) {
                                    currentListChanged = true;
                                    s.loadValuesFrom(newRefSong);
                                }
                                t++;
                            }
                        }

                        if (currentListChanged) {
                            playlistsChanged = true;
                            // A playlist left empty is deleted instead of saved.
                            if (currentList.isEmpty()) FavoritesManager.deletePlaylist(context, currentList);
                            else FavoritesManager.savePlaylist(context, currentList);
                        }
                    }
                }
                // The names are saved once, after all playlists, if any playlist or name changed.
                if (playlistsChanged) FavoritesManager.savePlaylistNames(context);

                if (isCancelled()) return null;
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            cancel(true);
        } catch (Throwable e) {
            e.printStackTrace();
            cancel(true);
        } finally {
            // Runs on every exit, including the early returns on cancellation.
            if (updatedSongMap != null)
                updatedSongMap.clear();
            System.gc();
        }

        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            Toaster.showToast(R.string.library_not_updated_completely, Toast.LENGTH_SHORT);
        }
        reset();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressDialog != null)
            progressDialog.show();
        // Cancelling the previous task keeps at most one update doing work; the new one takes
        // runningTask when its background work starts.
        if (runningTask != null) runningTask.cancel(true);

    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // This also skips the refresh when doInBackground cancelled itself after an error.
        if (!isCancelled()) {
            try {
                MusicActivity activityRef = MusicActivity.instance;
                if (activityRef != null) {
                    if (activityRef.songsFragment != null && activityRef.songsFragment.isAdded())
                        activityRef.songsFragment.reloadItems(false);
                    if (activityRef.foldersFragment != null && activityRef.foldersFragment.isAdded())
                        activityRef.foldersFragment.reloadItems(false);
                    if (activityRef.albumsFragment != null && activityRef.albumsFragment.isAdded())
                        activityRef.albumsFragment.refreshList();
                    if (activityRef.artistsFragment != null && activityRef.artistsFragment.isAdded())
                        activityRef.artistsFragment.refreshList();
                    if (activityRef.genresFragment != null && activityRef.genresFragment.isAdded())
                        activityRef.genresFragment.refreshList();
                    if (activityRef.playlistsFragment != null && activityRef.playlistsFragment.isAdded())
                        activityRef.playlistsFragment.refreshPlaylists();

                    if (needsRefresh)
                        activityRef.onQueuesUpdated();
                }

                // Both the service's notification art and NotificationArtUpdater's cache are
                // cleared before the notification is rebuilt.
                if (needsRefresh) {
                    musicService.clearNotificationArt();
                    NotificationArtUpdater.ArtCache.clear();
                    musicService.updateNotification();
                }

                if (progressDialog != null) {
                    try {
                        progressDialog.dismiss();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    Toaster.showToast(R.string.song_lib_updated_success, Toast.LENGTH_SHORT);
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // reset runs even when a refresh above threw, so the references are dropped either way.
        reset();
    }
}
