/*
 * Shows one library tab. onCreateView wires a group list (recyclerView with SongAdapter) above a
 * song list (songsView with songsAdapter); the songs tab instead puts songsAdapter in
 * recyclerView. groupName drives the whole display: openGroup sets it, goBack clears it or moves
 * it up, and reloadItems, refreshList and refreshSongs read the library again for it before
 * showList picks the visible lists, sort button and title. Until the view exists the refresh
 * methods do nothing, so a group opened early is shown when onCreateView calls reloadItems.
 */
package com.norsanor.player.free.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.jalnerex.utils.SongSorter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * One library tab of the main screen, by the tab ids of "IA_TABO": 0 all songs, 1 albums,
 * 2 artists, 3 genres, 4 folders. A group tab lists its groups and opens one to its songs; Back
 * returns to the groups. With key_folder_structure "1" the folders tab is a tree: it starts at the
 * deepest folder that holds all song folders, and a folder shows its subfolders that hold songs
 * and its own songs; Back goes one level up.
 */
public class LibraryFragment extends Fragment
        implements BackHandler, SelectionCallback, SongActionListener, View.OnClickListener {

    /**
     * Indexed by tabId for the title shown while no group is open.
     */
    private static final int[] TITLES = {R.string.all_songs, R.string.albums, R.string.artists, R.string.genres, R.string.folders};

    int tabId;
    SharedPreferences prefs;
    TextView titleView;
    View sortButton;
    /** The groups of a group tab, or the songs of the songs tab. */
    RecyclerView recyclerView;
    /** The songs of the open group. */
    RecyclerView songsView;
    /** The groups of a group tab; null on the songs tab. */
    SongAdapter adapter;
    /**
     * Panel mode 0 is used for songs selected in any library tab.
     */
    final SongListAdapter songsAdapter = new SongListAdapter(0);
    /** The name of the open group; null while the groups are shown. In the folder tree, the open folder's path; null at the top. */
    String groupName;
    /**
     * Fixed when the fragment is created, so a changed preference takes effect only in a new
     * fragment.
     */
    boolean folderTree;

    static LibraryFragment newInstance(int tabId) {
        LibraryFragment fragment = new LibraryFragment();
        Bundle args = new Bundle();
        args.putInt("tab", tabId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabId = getArguments().getInt("tab");
        prefs = getActivity().getSharedPreferences("PP", Context.MODE_PRIVATE);
        // Only the folders tab can become a tree; other tabs ignore the preference.
        folderTree = tabId == 4 && prefs.getString(getString(R.string.key_folder_structure), "0").equals("1");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_library, container, false);
        titleView = root.findViewById(R.id.tv_libraryTitle);
        sortButton = root.findViewById(R.id.iv_sortSongs);
        recyclerView = root.findViewById(R.id.rv_libraryItems);
        songsView = root.findViewById(R.id.rv_librarySongs);
        titleView.setOnClickListener(this);
        sortButton.setOnClickListener(this);
        if (tabId == 0) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(songsAdapter);
        } else {
            // Albums show as key_album_display_mode says (2 grid, 1 list with art, 0 plain list),
            // the other groups as a plain list. The grid has one column per 150dp.
            int layoutType = tabId == 1 ? Integer.parseInt(prefs.getString(getString(R.string.key_album_display_mode), "2")) : 0;
            adapter = new SongAdapter(getActivity(), new ArrayList<IdNamePair>(), layoutType);
            adapter.setItemListener(this);
            int width = getResources().getDisplayMetrics().widthPixels;
            // One column per 150dp, at least one: a 1080px-wide screen with dp1 = 3px gives 1080 /
            // 450 = 2.4, so 2 columns and thumbnails 540px high.
            int spanCount = Math.max(1, (int) (width / (150 * getResources().getDimension(R.dimen.dp1))));
            adapter.setThumbnailHeight(width / spanCount);
            if (layoutType == 2)
                recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), spanCount));
            else
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(adapter);
            songsView.setLayoutManager(new LinearLayoutManager(getActivity()));
            songsView.setAdapter(songsAdapter);
        }
        reloadItems(false);
        return root;
    }

    /** Shows the open group's songs, or the tab's own list while no group is open. */
    private void showList() {
        // Called before onCreateView, there are no views to change yet.
        if (recyclerView == null) return;
        boolean groupShown = groupName != null;
        // In the folder tree the subfolders show above the folder's songs, each list while it has rows.
        recyclerView.setVisibility(folderTree ? (adapter.getItemCount() > 0 ? View.VISIBLE : View.GONE) : groupShown ? View.GONE : View.VISIBLE);
        // Outside the tree the two lists swap: groups while none is open, songs while one is.
        songsView.setVisibility(folderTree ? (songsAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE) : groupShown ? View.VISIBLE : View.GONE);
        // Sorting applies to song lists, so the button shows wherever songs can be listed.
        sortButton.setVisibility(tabId == 0 || groupShown || folderTree ? View.VISIBLE : View.GONE);
        // In the tree the title is the folder's last path part: "/sdcard/Music/Rock" shows "Rock".
        titleView.setText(groupShown ? (folderTree ? new File(groupName).getName() : groupName) : getString(TITLES[tabId]));
    }

    private ArrayList<IdNamePair> loadGroups() {
        switch (tabId) {
            case 1: return MyApplication.musicLibrary.getAlbums();
            case 2: return MyApplication.musicLibrary.getArtists();
            case 3: return MyApplication.musicLibrary.getGenres();
            // Tab 4 and any unknown id fall here.
            default: return folderTree ? subfolders() : MyApplication.musicLibrary.getFolders();
        }
    }

    /** The folder the tree shows: the open one, or at the top the deepest folder that holds all song folders. */
    private String currentFolder() {
        if (groupName != null) return groupName;
        // Starts at the first folder and climbs until each later folder lies inside it: for /a/b/c
        // then /a/b/d, top goes from /a/b/c to /a/b. With no folders it stays null.
        String top = null;
        for (IdNamePair folder : MyApplication.musicLibrary.getFolders()) {
            if (top == null) top = folder.name;
            while (!isIn(folder.name, top)) top = new File(top).getParent();
        }
        return top;
    }

    private static boolean isIn(String path, String folder) {
        // The slash check keeps "/music2" from counting as inside "/music", and keeps the root "/"
        // from becoming "//".
        return path.equals(folder) || path.startsWith(folder.endsWith("/") ? folder : folder + "/");
    }

    /** The subfolders of the current folder that hold songs, by name. */
    private ArrayList<IdNamePair> subfolders() {
        String parent = currentFolder();
        ArrayList<String> names = new ArrayList<>();
        for (IdNamePair folder : MyApplication.musicLibrary.getFolders())
            if (!folder.name.equals(parent) && isIn(folder.name, parent)) {
                // Only the first path part below the parent is kept: parent /a/b and folder
                // /a/b/c/d give "c", so deeper folders surface as their top subfolder, once.
                String name = folder.name.substring(parent.length()).replaceFirst("^/", "").split("/")[0];
                if (!names.contains(name)) names.add(name);
            }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        ArrayList<IdNamePair> subfolders = new ArrayList<>();
        // Ids are just positions in the sorted list.
        for (String name : names) subfolders.add(new IdNamePair(subfolders.size(), name));
        return subfolders;
    }

    /** The group of a row: in the folder tree the subfolder's path. */
    private String groupAt(int position) {
        String name = adapter.items.get(position).name;
        // A tree row holds only the subfolder name, so its path is joined onto the current folder.
        return folderTree ? new File(currentFolder(), name).getPath() : name;
    }

    /** The songs of the tab (group is ignored on the songs tab), in the order chosen with the sort button. */
    private ArrayList<Song> loadSongs(String group) {
        ArrayList<Song> songs;
        switch (tabId) {
            case 0: songs = MyApplication.musicLibrary.getAllSongs(); break;
            // Group songs are read by title, then sorted again below by the tab's stored sort
            // choice.
            case 1: songs = MyApplication.musicLibrary.getAlbumSongs(group, "COL_TITLE"); break;
            case 2: songs = MyApplication.musicLibrary.getArtistSongs(group, "COL_TITLE"); break;
            case 3: songs = MyApplication.musicLibrary.getGenreSongs(group, "COL_TITLE"); break;
            default: songs = MyApplication.musicLibrary.getFolderSongs(group, "COL_TITLE");
        }
        SongSorter.sortSongs(getActivity(), songs, prefs.getInt("I_SRT_" + tabId, 0));
        return songs;
    }

    /** Reads everything the tab shows from the library again; before the view exists, onCreateView does. */
    public void reloadItems(boolean scrollToTop) {
        if (recyclerView == null) return;
        refreshList();
        // On the songs tab, refreshList already loads the songs.
        if (tabId != 0) refreshSongs();
        showList();
    }

    public void reloadItems() {
        reloadItems(false);
    }

    /** Reads the tab's list again: the groups, or all songs on the songs tab. */
    public void refreshList() {
        if (tabId == 0) refreshSongs();
        else adapter.setItems(loadGroups());
    }

    /** Reads the songs shown again: all songs, or those of the open group, which is left when it has none any more. */
    public void refreshSongs() {
        if (tabId == 0) {
            songsAdapter.setSongs(loadSongs(null), getString(R.string.all_songs));
        } else if (folderTree) {
            String folder = currentFolder();
            // A null folder means the library has no folders; the tree then shows no songs.
            ArrayList<Song> songs = folder == null ? new ArrayList<Song>() : loadSongs(folder);
            // A tree folder with neither songs nor subfolders is left. goBack calls reloadItems,
            // which comes back here, so empty levels are left one after another. refreshList runs
            // before this, so the subfolder count is current.
            if (groupName != null && songs.isEmpty() && adapter.getItemCount() == 0) goBack();
            else songsAdapter.setSongs(songs, folder);
        } else if (groupName != null) {
            ArrayList<Song> songs = loadSongs(groupName);
            // A group with no songs left after a library change closes back to the groups.
            if (songs.isEmpty()) goBack();
            else songsAdapter.setSongs(songs, groupName);
        }
    }

    /** Binds the rows again, for a change in how songs are shown (file names, art). */
    public void refresh() {
        if (adapter != null) adapter.notifyDataSetChanged();
        songsAdapter.refresh();
    }

    /** Opens the group of this name to its songs, now or, before the view exists, when it is made. */
    public void openGroup(String name) {
        groupName = name;
        if (recyclerView != null) {
            // In the tree the subfolder list depends on the open folder, so it is read again.
            if (folderTree) refreshList();
            refreshSongs();
            showList();
            songsView.scrollToPosition(0);
        }
    }

    @Override
    public boolean goBack() {
        if (groupName == null) return false;
        if (folderTree) {
            // The parent is taken before groupName is cleared, since clearing it changes what
            // currentFolder returns.
            String parent = new File(groupName).getParent();
            groupName = null;
            // With groupName null this is the tree's top folder.
            String top = currentFolder();
            // one level up, or the top once the parent holds the tree's top
            if (parent != null && top != null && !isIn(top, parent)) groupName = parent;
            reloadItems();
            return true;
        }
        groupName = null;
        // The open group's songs are dropped, so a later open starts from a fresh list.
        songsAdapter.setSongs(null, null);
        showList();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_libraryTitle:
                // The title doubles as a back button while a group is open; with none open goBack
                // does nothing.
                goBack();
                break;
            case R.id.iv_sortSongs:
                // The choice is kept in PP under the tab's key; the songs are then read again in that order.
                SongSorter.showSortDialog(getActivity(), songsAdapter.songs, "I_SRT_" + tabId, new Runnable() {
                    @Override
                    public void run() {
                        refreshSongs();
                    }
                }, 0);
                break;
        }
    }

    /** A tap on a group opens it. */
    @Override
    public void onItemClicked(int position) {
        openGroup(groupAt(position));
    }

    /** A long press on a group selects its songs. */
    @Override
    public void onItemLongClicked(ListEntry entry, int position) {
        // Group rows select into panel mode 0, the same mode as library songs.
        MusicActivity.instance.selectionBar.setMode(0);
        // The whole group's songs, in the tab's sort order, join the selection.
        SongSelection.addSongs(loadSongs(groupAt(position)));
    }

    @Override
    public void onSongSelected(Song song) {
        // indexOf finds the song's first position in the current list, and play starts the queue
        // there.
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
        // Only the page on screen sets the selection bar's mode; every page still rebinds its
        // rows.
        if (activity != null && activity.pagerAdapter.getItem(activity.viewPager.getCurrentItem()) == this)
            activity.selectionBar.setMode(0);
        songsAdapter.refresh();
    }

    /**
     * The rows of a song list (SongViewHolder): a tap plays the list from that song, or while songs
     * are selected selects or deselects it, as a long press or the options button do.
     */
    static class SongListAdapter extends RecyclerView.Adapter<SongViewHolder> implements PositionListener {
        ArrayList<Song> songs;
        /** The queue the songs are played in: the name of their list. */
        String queueName;
        /** The selection panel's mode for songs selected here: 0, or 2 in a playlist. */
        final int panelMode;

        SongListAdapter(int panelMode) {
            this.panelMode = panelMode;
        }

        /** The list is kept by reference, so rows follow changes made to it in place after refresh(). */
        void setSongs(ArrayList<Song> songs, String queueName) {
            // No copy is made, and the rows only update when refresh or setSongs is called.
            this.songs = songs;
            this.queueName = queueName;
            notifyDataSetChanged();
        }

        void refresh() {
            notifyDataSetChanged();
        }

        /** Plays the list from the song at the position, in the queue named after the list, and shows the player. */
        void play(int position) {
            // The whole list goes to the queue and playback starts at the tapped position.
            MusicService.instance.addSongsToQueue(songs, position, queueName, true, false);
            // Page 1 of the activity's pager is the player.
            MusicActivity.instance.viewPager.setCurrentItem(1);
        }

        void toggleSelection(int position) {
            // The bar's mode is set before the toggle, so it shows the right actions for this
            // list.
            MusicActivity.instance.selectionBar.setMode(panelMode);
            SongSelection.toggleSong(songs.get(position));
            // Only this row is rebound, to show or hide its check mark.
            notifyItemChanged(position);
        }

        @Override
        public int getItemCount() {
            return songs == null ? 0 : songs.size();
        }

        @Override
        public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SongViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_library_song, parent, false), this, false);
        }

        @Override
        public void onBindViewHolder(SongViewHolder holder, int position) {
            Song song = songs.get(position);
            holder.title.setText(Toaster.getDisplayTitle(song));
            holder.albumOrArtist.setText(song.artist + " - " + song.album);
            holder.duration.setText(Toaster.formatDuration(song.durationMils, false, 0));
            // The check mark follows SongSelection by path, so a song selected in another list
            // shows as selected here too.
            holder.checkbox.setVisibility(SongSelection.containsPath(song.path) ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onPositionSelected(int position) {
            // Once any song is selected, taps toggle selection instead of playing.
            if (SongSelection.hasSelection()) toggleSelection(position);
            else play(position);
        }

        @Override
        public void onOptionsClicked(int position) {
            toggleSelection(position);
        }

        @Override
        public void onPositionLongClicked(int position) {
            toggleSelection(position);
        }
    }
}
