/*
 * Runs a two-level list in one RecyclerView: the list of playlists, and the songs of one opened
 * playlist, switched by swapping adapters in showList. The fields showingSongs, playlistType and
 * playlist decide which adapter is attached and which header buttons show, so every change to them
 * is followed by showList. The adapters call back into this fragment for taps, long presses and
 * song selection. refreshPlaylists rebuilds the list and the open playlist from FavoritesManager
 * after outside changes.
 */
package com.norsanor.player.free.download;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

/**
 * The playlists tab of the main screen: the favourites and the user's playlists (FavoritesManager).
 * One opens to its songs, to be played, reordered or, for a user playlist, deleted; Back returns to
 * the list. Playlists are imported from and exported to the device's playlists here too.
 */
public class PlaylistsFragment extends Fragment
        implements BackHandler, SelectionCallback, SongActionListener, View.OnClickListener {

    RecyclerView recyclerView;
    TextView titleView;
    View importButton, exportButton, playButton, reorderButton, deleteButton;
    /** The favourites first, then the user's playlists by name. */
    SongAdapter playlistsAdapter;
    /** The songs of the open playlist. */
    final LibraryFragment.SongListAdapter songsAdapter = new LibraryFragment.SongListAdapter(2);
    /** The playlist last opened; it stays set after Back, for a selection made in it. */
    Playlist playlist;
    /**
     * True while songsAdapter is attached; onItemClicked sets it and goBack clears it.
     */
    boolean showingSongs;
    /** 1 while the favourites are open, 2 while a user playlist is, 0 otherwise. */
    int playlistType;

    static PlaylistsFragment newInstance() {
        return new PlaylistsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_playlists, container, false);
        titleView = root.findViewById(R.id.tv_playlistsTitle);
        importButton = root.findViewById(R.id.iv_importPlaylists);
        exportButton = root.findViewById(R.id.iv_exportPlaylists);
        playButton = root.findViewById(R.id.iv_playPlaylist);
        reorderButton = root.findViewById(R.id.iv_reorderPlaylist);
        deleteButton = root.findViewById(R.id.iv_deletePlaylist);
        recyclerView = root.findViewById(R.id.rv_playlists);
        titleView.setOnClickListener(this);
        importButton.setOnClickListener(this);
        exportButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        reorderButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        playlistsAdapter = new SongAdapter(getActivity(), loadPlaylists(getActivity()), 0);
        playlistsAdapter.setItemListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        showList();
        return root;
    }

    private static ArrayList<IdNamePair> loadPlaylists(Context context) {
        ArrayList<IdNamePair> items = new ArrayList<>();
        // The favourites get id 0 and the playlists 1, 2 and on, so each id equals the adapter
        // position that getPlaylist is given.
        items.add(new IdNamePair(0, FavoritesManager.getFavorites(context).name));
        ArrayList<String> names = FavoritesManager.getPlaylistNames(context);
        for (int i = 0; i < names.size(); i++)
            items.add(new IdNamePair(i + 1, names.get(i)));
        return items;
    }

    /** Shows the open playlist's songs or the list of playlists, with the buttons for each. */
    private void showList() {
        // Returns early when this is called before onCreateView has found the views.
        if (recyclerView == null) return;
        recyclerView.setAdapter(showingSongs ? songsAdapter : playlistsAdapter);
        // playlist is read here only while showingSongs, which means onItemClicked has already set
        // it.
        titleView.setText(showingSongs ? playlist.name : getString(R.string.playlists));
        importButton.setVisibility(showingSongs ? View.GONE : View.VISIBLE);
        exportButton.setVisibility(showingSongs ? View.GONE : View.VISIBLE);
        playButton.setVisibility(showingSongs ? View.VISIBLE : View.GONE);
        reorderButton.setVisibility(showingSongs ? View.VISIBLE : View.GONE);
        // Delete shows only for a user playlist, so the favourites can be played and reordered but
        // never deleted.
        deleteButton.setVisibility(playlistType == 2 ? View.VISIBLE : View.GONE);
    }

    /** Position 0 is the favourites, the others the user's playlists. */
    private Playlist getPlaylist(int position) {
        if (position == 0) return FavoritesManager.getFavorites(getActivity());
        // The name comes from the adapter item at that position, so the adapter must hold the list
        // from loadPlaylists in the same order.
        return FavoritesManager.getPlaylist(getActivity(), playlistsAdapter.items.get(position).name);
    }

    /**
     * Reads the playlists again, and the open one, which is left when it no longer exists. It may be
     * called from a background thread (LibraryUpdateTask); the views are updated on the UI thread.
     */
    public void refreshPlaylists() {
        // getActivity is called on the calling thread before posting, so the fragment must be
        // attached then; the runnable uses only the captured context.
        final Context context = getActivity().getApplicationContext();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playlistsAdapter.setItems(loadPlaylists(context));
                if (showingSongs) {
                    // The open playlist is fetched again by name, and when getPlaylist finds none
                    // the view goes back to the list.
                    playlist = playlistType == 1 ? FavoritesManager.getFavorites(context) : FavoritesManager.getPlaylist(context, playlist.name);
                    if (playlist == null) goBack();
                    else songsAdapter.setSongs(playlist.songs, playlist.name);
                }
            }
        });
    }

    /** Binds the open playlist's songs again after songs were taken out of it. */
    public void refreshPlaylist() {
        songsAdapter.refresh();
    }

    /** Whether the favourites are open. */
    public boolean isShowing() {
        return isAdded() && showingSongs && playlistType == 1;
    }

    @Override
    public boolean goBack() {
        // Returning false tells the caller that Back was not handled here.
        if (!showingSongs) return false;
        showingSongs = false;
        playlistType = 0;
        // Clearing the songs empties the song adapter while the list is shown.
        songsAdapter.setSongs(null, null);
        showList();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_playlistsTitle:
                goBack();
                break;
            case R.id.iv_playPlaylist:
                songsAdapter.play(0);
                break;
            case R.id.iv_reorderPlaylist:
                new PlaylistOrderDialog(getActivity(), playlist).show();
                break;
            case R.id.iv_deletePlaylist:
                new MaterialDialog.Builder(getActivity())
                        .title(playlist.name)
                        .content(R.string.delete_this_playlist_q)
                        .positiveText(R.string.delete)
                        .negativeText(R.string.cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // The playlist is deleted, then the songs view is left, then the
                                // list is rebuilt so the deleted name is gone.
                                FavoritesManager.deletePlaylist(getActivity(), playlist);
                                goBack();
                                refreshPlaylists();
                            }
                        })
                        .show();
                break;
            case R.id.iv_importPlaylists:
                new ImportPlaylistDialog(getActivity()).show();
                break;
            case R.id.iv_exportPlaylists:
                new PlaylistExportDialog(getActivity()).show();
                break;
        }
    }

    /** A tap on a playlist opens it. */
    @Override
    public void onItemClicked(int position) {
        playlist = getPlaylist(position);
        // Position 0 is the favourites (type 1), and every other position is a user playlist (type
        // 2).
        playlistType = position == 0 ? 1 : 2;
        showingSongs = true;
        songsAdapter.setSongs(playlist.songs, playlist.name);
        showList();
    }

    /** A long press on a playlist selects its songs. */
    @Override
    public void onItemLongClicked(ListEntry entry, int position) {
        // The mode is the one refreshSelectionMode sets while the list is shown, and it is set
        // before the songs are added.
        MusicActivity.instance.selectionBar.setMode(0);
        SongSelection.addSongs(getPlaylist(position).songs);
    }

    @Override
    public void onSongSelected(Song song) {
        // Plays from the tapped song's place in the open playlist.
        songsAdapter.play(songsAdapter.songs.indexOf(song));
    }

    @Override
    public void selectAll() {
        SongSelection.addSongs(songsAdapter.songs);
    }

    @Override
    public void deselectAll() {
        SongSelection.removeSongs(songsAdapter.songs);
    }

    @Override
    public void refreshSelectionMode() {
        MusicActivity activity = (MusicActivity) getActivity();
        // Only the fragment on the current pager page sets the bar's mode: 2 while songs are
        // shown, 0 on the list. The songs are rebound either way to show the selection marks.
        if (activity != null && activity.pagerAdapter.getItem(activity.viewPager.getCurrentItem()) == this)
            activity.selectionBar.setMode(showingSongs ? 2 : 0);
        songsAdapter.refresh();
    }
}
