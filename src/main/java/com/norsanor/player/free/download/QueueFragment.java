/*
 * Shows one of the music service's song queues in a list, with header controls to switch, resume,
 * save, share, delete or sort it, and an options dialog for each song. onAttach keeps the host
 * MusicActivity, onCreateView inflates the views and calls initQueueView only if the service is
 * already bound, and initQueueView chooses the queue, builds the QueueAdapter and ItemTouchHelper
 * and sets the scroll position. Later changes go through updateQueueView, which rebinds that same
 * adapter. MusicService.queueChanged, skipNextRefresh, the service's queueItemChanged flag and the
 * saved Bundle are one-shot values, cleared once acted on. onDetach drops the view and helper
 * references.
 */
package com.norsanor.player.free.download;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import in.jalnerex.android.widgets.RecyclerViewScrollBar;
import in.jalnerex.android.widgets.SmartImageView;
import in.jalnerex.theme.ThemeColors;

import java.util.ArrayList;

public class QueueFragment extends Fragment
        implements View.OnClickListener, SelectionCallback,BackHandler {
    // When set, the next updateQueueView() call is skipped once
    static boolean skipNextRefresh=false;
    /**
     * Set in onAttach and nulled in onDetach; initQueueView and updateQueueView return early when
     * it is null, while most other methods dereference it directly.
     */
    MusicActivity activity;

    TextView queueSpinnerText;

    RecyclerView queueList;
    RecyclerViewScrollBar scrollBar;
    ImageView shareButton;
    ImageView deleteButton;
    ImageView reorderButton;
    ImageView saveButton;
    ImageView resumeButton;

    View controlsView;

    /**
     * Index into activity.musicService.queues of the queue on screen, which can differ from the
     * service's own queueIndex; init and update clamp it to the last queue before use.
     */
    int queueIndex;

    QueueDialog queueSwitcherDialog;
    QueueAdapter queueAdapter;

    private long lastQueueChange;
    TextView counterView;
    MaterialDialog optionsDialog;
    /**
     * Song and list position whose options dialog was opened last; showSongOptions sets them and
     * the dialog-row cases in onClick read them.
     */
    Song selectedSong;
    int selectedIndex;

    /**
     * Bundle from onCreateView, kept until initQueueView (queue index and scroll) or
     * updateQueueView (scroll) applies it; both null it afterwards, so it takes effect once.
     */
    Bundle savedState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(savedInstanceState!=null){
            savedState=savedInstanceState;
        }
        View root= inflater.inflate(R.layout.fragment_queue, container, false);
        queueSpinnerText=root.findViewById(R.id.sp_songQueues);
        resumeButton=root.findViewById(R.id.iv_queueResume);
        deleteButton=root.findViewById(R.id.iv_queue_delete);
        reorderButton=root.findViewById(R.id.iv_reorder);
        saveButton=root.findViewById(R.id.iv_save);
        controlsView=root.findViewById(R.id.vg_queueControls);
        shareButton=root.findViewById(R.id.iv_queueShare);
        scrollBar=root.findViewById(R.id.rsb_queue);
        counterView=root.findViewById(R.id.tv_counter);
        queueList=root.findViewById(R.id.rv_queueSongs);
        // activity must already be set by onAttach(Context), or this throws.
        queueList.addOnScrollListener(activity.scrollListener);
        queueList.setLayoutManager(new LinearLayoutManager(getContext()));
        bindClickListeners();
        // With no bound service yet, the list gets no adapter and queueAdapter stays null here.
        if (activity.musicService!=null)
            initQueueView();
        // Baseline for refreshSelectionMode, which refreshes only when SongSelection.lastModified
        // differs from this.
        lastQueueChange=SongSelection.lastModified;


        return root;
    }
    public void initQueueView() {
        // Does nothing until the fragment is attached and the service is both bound and running,
        // since everything below reads activity.musicService.
        if (activity==null||activity.musicService==null||MusicService.instance==null)return;
        boolean queueChanged=false;
        // The queue to show is chosen in this order: the index MusicService recorded after a queue
        // change (clearing that flag), then the saved spinnerPos, then the service's active queue.
        // For example, after a rotation with no queue change, a saved spinnerPos of 2 reopens the
        // third queue.
        if (savedState!=null) {
            if (MusicService.queueChanged){
                queueChanged=true;
                queueIndex=MusicService.lastQueueIndex;
                MusicService.queueChanged=false;
            }else {
                queueIndex= savedState.getInt("spinnerPos");
            }

            // Clamps an index that outgrew the queue list; a saved 4 with three queues becomes 2.
            if (queueIndex >= activity.musicService.queues.size())
                queueIndex = activity.musicService.queues.size() - 1;
            // The label is 1-based: index 0 shows as "1. " followed by the queue name.
            queueSpinnerText.setText((queueIndex + 1) + ". " + activity.musicService.queues.get(queueIndex).queueName);
            queueSpinnerText.setContentDescription(getString(R.string.current_select_queue_eq)+ queueSpinnerText.getText() + ".");
            // The third argument is true only when the restored queue is also the service's active
            // queue.
            queueAdapter = new QueueAdapter(getContext(), activity.musicService.queues.get(queueIndex), activity.musicService.queueIndex == queueIndex, this);
        }else {
            if (MusicService.queueChanged){
                queueChanged=true;
                queueIndex=MusicService.lastQueueIndex;
                MusicService.queueChanged=false;
            }else {
                queueIndex = activity.musicService.queueIndex;
            }

            if (queueIndex >= activity.musicService.queues.size())
                queueIndex = activity.musicService.queues.size() - 1;
            queueSpinnerText.setText((queueIndex + 1) + ". " + activity.musicService.getCurrentQueue().queueName);
            queueSpinnerText.setContentDescription(getString(R.string.current_select_queue_eq)+ queueSpinnerText.getText() + ".");
            // Without saved state the adapter always gets the service's current queue, with the
            // active flag set to true.
            queueAdapter = new QueueAdapter(getContext(), activity.musicService.getCurrentQueue(), true, this);
        }
        // The active queue gets a bold label on colors[1] with the controls on colors[0]; any
        // other queue gets a normal label on colors[0] with controls on colors[2]. A matching
        // active or not-active suffix is appended to the content description set above.
        if (queueIndex == activity.musicService.queueIndex) {
            queueSpinnerText.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
            controlsView.setBackgroundColor(ThemeColors.colors[0]);
            queueSpinnerText.setBackgroundColor(ThemeColors.colors[1]);
            queueSpinnerText.setContentDescription(queueSpinnerText.getContentDescription()+ getString(R.string.this_queue_is_active));
        }else {
            queueSpinnerText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            controlsView.setBackgroundColor(ThemeColors.colors[2]);
            queueSpinnerText.setBackgroundColor(ThemeColors.colors[0]);
            queueSpinnerText.setContentDescription(queueSpinnerText.getContentDescription()+ getString(R.string.this_queue_is_not_active));
        }
        queueList.setAdapter(queueAdapter);
        // A new ItemTouchHelper wraps the adapter in a DragCallback; startDrag and startSwipe hand
        // rows to it.
        touchHelper=new ItemTouchHelper(new DragCallback(queueAdapter));
        touchHelper.attachToRecyclerView(queueList);

        // After a queue change the list jumps to the queue's current song; otherwise it restores
        // the saved list state if there is one, and failing that also jumps to the current song.
        if (queueChanged){
            queueList.getLayoutManager().scrollToPosition(queueAdapter.queue.position);
        }else {
            if (savedState != null) {
                queueList.getLayoutManager().onRestoreInstanceState(savedState.getParcelable("rv"));
            } else {
                queueList.getLayoutManager().scrollToPosition(queueAdapter.queue.position);
            }
        }

        // Clearing the bundle here keeps a later updateQueueView from restoring a stale scroll
        // position.
        savedState=null;
        scrollBar.setRecyclerView(queueList);
        updateCounter();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException if the host is not a MusicActivity.
        this.activity =(MusicActivity) activity;
    }
    private ItemTouchHelper touchHelper;
    /**
     * touchHelper exists only between initQueueView and onDetach(), and a call outside that span hits
     * null.
     */
    public void startDrag(RecyclerView.ViewHolder holder) {
        touchHelper.startDrag(holder);
    }
    /**
     * Has the same precondition as startDrag: touchHelper must be non-null.
     */
    public void startSwipe(RecyclerView.ViewHolder holder) {
        touchHelper.startSwipe(holder);
    }
    /**
     * Every header control routes to onClick, which tells them apart by view id.
     */
    private void bindClickListeners() {
        deleteButton.setOnClickListener(this);
        resumeButton.setOnClickListener(this);
        reorderButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        queueSpinnerText.setOnClickListener(this);
        counterView.setOnClickListener(this);
    }
    @Override
    public void refreshSelectionMode() {
        try{
            // The selection bar is shown in mode 1 only when this fragment is the pager's current
            // page; the refresh check below runs on any page.
            if (activity.pagerAdapter.getItem(activity.viewPager.getCurrentItem())==this) {
                activity.selectionBar.show();
                activity.selectionBar.setMode(1);
            }
            // Refresh the list only if the selection changed since the last check
            if(lastQueueChange==SongSelection.lastModified)return;
            queueAdapter.notifyDataSetChanged();
        }catch (Throwable e){e.printStackTrace();}
        lastQueueChange=SongSelection.lastModified;
    }

    @Override
    public void selectAll() {
        // Select and deselect act on the queue on screen, not on the one the service is playing.
        SongSelection.addSongs(queueAdapter.queue.songs);
    }

    @Override
    public void deselectAll() {
        SongSelection.removeSongs(queueAdapter.queue.songs);
    }

    public void playQueueItem(int pos) {
        // Passes the on-screen queue's index, not the service's active one, together with pos.
        activity.musicService.playQueueItem(queueIndex, pos);
    }

    public void showSongOptions(int pos) {
        // The song and position are recorded first because the dialog rows are handled later in
        // onClick, which reads these fields.
        selectedSong=queueAdapter.queue.songs.get(pos);
        selectedIndex=pos;
        MaterialDialog.Builder dialogBuilder=new MaterialDialog.Builder(getContext());
        View root= LayoutInflater.from(getContext()).inflate(R.layout.layout_dailog_queue_song_options,null);
        final TextView songTitle=root.findViewById(R.id.tv_songTitleForOptions);
        final ImageView favoriteIcon=root.findViewById(R.id.iv_favoriteToggleOptions);
        songTitle.setText(selectedSong.title);
        // The heart starts filled with tint index -1 only if the song is already a favorite;
        // otherwise the layout's own icon stays.
        if (FavoritesManager.getFavorites(getContext()).containsSong(selectedSong)) {
            ((SmartImageView)favoriteIcon).setColorTintIndex(-1);
            favoriteIcon.setImageResource(R.drawable.ic_action_favorite_filled_light);
        }
        favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If adding fails the song was already a favorite, so it gets removed
                if (!FavoritesManager.getFavorites(getContext()).addSong(selectedSong)){
                    FavoritesManager.getFavorites(getContext()).removeSong(selectedSong);
                    ((SmartImageView)favoriteIcon).setColorTintIndex(5);
                    favoriteIcon.setImageResource(R.drawable.ic_action_favorite_border_light);
                }else {
                    ((SmartImageView)favoriteIcon).setColorTintIndex(-1);
                    favoriteIcon.setImageResource(R.drawable.ic_action_favorite_filled_light);
                }
                // After either toggle the favorites are saved, the songs list is refreshed, an
                // open favorites list on the playlists page (playlistType 1) is refreshed or left
                // once it becomes empty, and the notification is refreshed.
                FavoritesManager.saveFavorites(getContext());
                if (activity.songsFragment!=null&&activity.songsFragment.isAdded()){
                    activity.songsFragment.refreshSongs();
                }
                if (activity.playlistsFragment!=null&&activity.playlistsFragment.isAdded()&&activity.playlistsFragment.showingSongs
                        &&activity.playlistsFragment.playlistType==1) {
                    activity.playlistsFragment.songsAdapter.notifyDataSetChanged();
                    if (FavoritesManager.getFavorites(getContext()).isEmpty()){
                        activity.playlistsFragment.goBack();
                    }
                }
                MusicService.refreshNotification();
            }
        });

        LinearLayout controlsContainer=root.findViewById(R.id.ll_container);
        // Every child row of the container routes to onClick, whose ll_ cases act on selectedSong.
        for (int i=0,size=controlsContainer.getChildCount(); i <size; i++) {
            controlsContainer.getChildAt(i).setOnClickListener(this);
        }

        dialogBuilder.customView(root,false);
        // Dismisses any options dialog still open, so optionsDialog holds at most one.
        if (optionsDialog!=null&&optionsDialog.isShowing())optionsDialog.dismiss();
        optionsDialog=dialogBuilder.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("spinnerPos", queueIndex);
        // Both keys are read back by initQueueView and updateQueueView through savedState. A page
        // restored off screen has no list yet, and then no scroll state.
        if(queueList!=null) outState.putParcelable("rv",queueList.getLayoutManager().onSaveInstanceState());
    }

    @Override
    public boolean goBack() {
        // Handles back by starting MusicActivity with a jump_key extra of jump_player, and returns
        // true to report it handled.
        startActivity(
                new Intent(getContext(),MusicActivity.class)
                .putExtra("jump_key","jump_player")
        );
        return true;
    }

    @Override
    public void onClick(View v) {
        // One handler serves both the header controls and the option-dialog rows. Apart from the
        // early returns in the queue switcher case, every path ends by dismissing an open options
        // dialog.
        switch(v.getId()){
            case R.id.tv_counter:
                try{
                    // Tapping the counter scrolls to the queue's current song, or shows a toast
                    // when the queue is empty; any failure, such as a null adapter, is silently
                    // ignored.
                    if(queueAdapter.queue.songs.size()>0) {
                        queueList.scrollToPosition(queueAdapter.queue.position);
                        Toaster.showToast(R.string.scrolled_to_current_song, Toast.LENGTH_SHORT);
                    }else Toaster.showToast(R.string.empty_queue_cannt_scroll_to_current_song, Toast.LENGTH_SHORT);
                }catch (Throwable e){}
                break;
            case R.id.sp_songQueues:
                // Ignores the tap while a switcher dialog is already showing or the service is
                // gone.
                if (queueSwitcherDialog!=null&&queueSwitcherDialog.dialog!=null&&queueSwitcherDialog.dialog.isShowing())return;
                if (activity==null||activity.musicService==null)return;
                queueSwitcherDialog=new QueueDialog(getContext(), activity.musicService,queueIndex, new QueueDialog.QueueCallback() {
                    @Override
                    public void onQueueSelected(int pos) {
                        // A picked queue becomes the one shown, and the list jumps to its current
                        // song.
                        queueIndex = pos;
                        updateQueueView();
                        queueList.getLayoutManager().scrollToPosition(queueAdapter.queue.position);
                        queueSwitcherDialog=null;
                    }

                    @Override
                    public void onDismissed() {
                        updateQueueView();
                        queueSwitcherDialog=null;
                    }
                });
                if (queueSwitcherDialog!=null&&queueSwitcherDialog.dialog!=null) {
                    queueSwitcherDialog.dialog.show();
                    // Scrolls the switcher's list to the shown queue 300 ms after the dialog is
                    // shown; an exception, for example when the field was nulled by then, is only
                    // logged.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                queueSwitcherDialog.recyclerView.scrollToPosition(queueIndex);
                            }catch (Throwable e){e.printStackTrace();}
                        }
                    }, 300);
                }

                break;

            case R.id.iv_save:
                final SongQueue queue=activity.musicService.queues.get(queueIndex);
                // Saving does nothing for a null or empty queue; otherwise all its songs go into
                // the chosen playlist, which is saved, and the playlists page is refreshed.
                if (queue.songs==null||queue.songs.size()<=0)break;
                new AddToPlaylistDialog(getContext(),activity,queue.queueName, new AddToPlaylistDialog.Callback() {
                    @Override
                    public void onPlaylistSelected(Playlist p) {
                        FavoritesManager.addSongsToPlaylist(p ,queue.songs);
                        FavoritesManager.savePlaylist(getContext(),p);
                        activity.refreshPlaylists();
                    }
                }).dialog.show();

                break;
            case R.id.iv_queueShare:
                if (activity.musicService!=null) {
                    ArrayList<Song> selSongs = activity.musicService.queues.get(queueIndex).songs;
                    activity.shareSongs(selSongs);
                }
                break;
            case R.id.iv_queue_delete:
                deleteQueue();
                break;
            case R.id.iv_queueResume:
                activity.musicService.resumeQueue(queueIndex);
                break;
            case R.id.iv_reorder:
                if (activity.musicService!=null){
                    final SongQueue queue1=activity.musicService.queues.get(queueIndex);
                    // mutate() gives this drawable its own state, so the color filter does not
                    // tint other users of the same icon resource.
                    Drawable icon=getContext().getResources().getDrawable(R.drawable.ic_action_reorder).mutate();
                    icon.setColorFilter(ThemeColors.colors[5], PorterDuff.Mode.SRC_ATOP);
                    new MaterialDialog.Builder(getContext())
                            .theme(ThemeColors.themeMode == ThemeColors.MODE_LIGHT ? Theme.LIGHT : Theme.DARK)
                            .icon(icon)
                            .title(R.string.sort_this_queue)
                            .items(new CharSequence[]{
                                    getString(R.string.randomize),
                                    getString(R.string.reverse),
                                    getString(R.string.title_asc),
                                    getString(R.string.title_dsc),
                                    getString(R.string.filename_asc),
                                    getString(R.string.file_name_dsc),
                                    getString(R.string.album_asc),
                                    getString(R.string.album_dsc),
                                    getString(R.string.artist_asc),
                                    getString(R.string.artist_dsc),
                                    getString(R.string.duration_asc),
                                    getString(R.string.duration_dsc),
                                    getString(R.string.track_asc),
                                    getString(R.string.track_dsc),
                                    getString(R.string.year_asc),
                                    getString(R.string.year_dsc),
                                    getString(R.string.date_mod_asc),
                                    getString(R.string.date_mod_dsc),
                                    getString(R.string.date_add_asc),
                                    getString(R.string.date_add_dsc),
                                    getString(R.string.date_play_asc),
                                    getString(R.string.date_play_dsc),
                                    getString(R.string.most_played_first),
                                    getString(R.string.least_played_first)
                            })
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View v, int which, CharSequence text) {
                                    // After sorting, the view is rebuilt and scrolled to
                                    // queue1.position in the new order.
                                    queue1.reorder(getContext(), which);

                                    updateQueueView();
                                    queueList.scrollToPosition(queue1.position);
                                }
                            }).show();
                }
                break;
            case R.id.ll_add_to_a_playlist:
                // Wraps the single selected song in a list because the playlist helpers take
                // lists.
                final ArrayList<Song> list2=new ArrayList<Song>(1);
                list2.add(selectedSong);
                new AddToPlaylistDialog(getContext(), activity, null, new AddToPlaylistDialog.Callback() {
                    @Override
                    public void onPlaylistSelected(Playlist p) {
                        FavoritesManager.addSongsToPlaylist(p, list2);
                        FavoritesManager.savePlaylist(getContext(),p);
                        activity.refreshPlaylists();
                    }
                }).dialog.show();
                break;
            case R.id.ll_song_info:
                activity.showSongInfo(getContext(), selectedSong, new int[0]);
                // selectedSong is cleared after the info opens, so a later row tap before a new
                // showSongOptions passes null.
                selectedSong=null;
                break;
            case R.id.ll_setAsRingtone:
                activity.setAsRingtone(getContext(), selectedSong);
                break;
            case R.id.ll_copy_to_a_queue:
                if (activity.musicService!=null){
                    final ArrayList<Song> list=new ArrayList<Song>(1);
                    list.add(selectedSong);
                    new AddToQueueDialog(getContext(), activity.musicService.queues, activity.musicService.queueIndex, new AddToQueueDialog.Callback() {
                        @Override
                        public void onQueueSelected(int pos) {
                            // Copies the song into the chosen queue; the dialog starts at the
                            // service's active queue, not the one on screen.
                            activity.musicService.addSongsToQueueAt(list,pos,false);
                        }
                    }).dialog.show();
                }
                break;
            case R.id.ll_delete:
                final ArrayList<Song> list1=new ArrayList<Song>(1);
                list1.add(selectedSong);
                MusicActivity.deleteSongs(getContext(), list1);
                break;
            case R.id.ll_remove_from_queue:
                if (activity.musicService!=null) {
                    // Removes, through the adapter, the row at the position recorded when the
                    // options dialog opened.
                    int index=selectedIndex;
                    queueAdapter.removeItem(index);
                }
                break;
            case R.id.ll_play_next:
                if (activity.musicService!=null) {
                    activity.musicService.enqueueSong(selectedSong,false);
                    selectedSong=null;
                }
                break;
            case R.id.ll_share:
                ArrayList<Song> list3=new ArrayList<Song>(1);
                list3.add(selectedSong);
                activity.shareSongs(list3);
                break;
        }

        if (optionsDialog!=null&&optionsDialog.isShowing()) {
            optionsDialog.dismiss();
            optionsDialog=null;
        }
    }

    /**
     * Rebinds the existing adapter to the chosen queue and restyles the header. Unlike
     * initQueueView, it never reads spinnerPos; it uses only the index recorded after a queue
     * change or the current queueIndex.
     */
    public void updateQueueView() {
        if (activity==null||activity.musicService==null||MusicService.instance==null)return;
        if(skipNextRefresh){
            skipNextRefresh=false;
            return;
        }
        boolean queueChanged=false;
        if (MusicService.queueChanged){
            queueChanged=true;
            queueIndex=MusicService.lastQueueIndex;
            MusicService.queueChanged=false;
        }
        try{
            if (queueIndex >= activity.musicService.queues.size())
                queueIndex = activity.musicService.queues.size() - 1;
            queueSpinnerText.setText((queueIndex + 1) + ". " + activity.musicService.queues.get(queueIndex).queueName);
            queueSpinnerText.setContentDescription(getString(R.string.current_select_queue_eq)+ queueSpinnerText.getText() + ".");
            queueAdapter.setQueue(activity.musicService.queues.get(queueIndex),queueIndex==activity.musicService.queueIndex);
        }catch (Throwable e){e.printStackTrace();return;}
        if (queueIndex == activity.musicService.queueIndex) {
            queueSpinnerText.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
            controlsView.setBackgroundColor(ThemeColors.colors[0]);
            queueSpinnerText.setBackgroundColor(ThemeColors.colors[1]);
            queueSpinnerText.setContentDescription(queueSpinnerText.getContentDescription() + getString(R.string.this_queue_is_active));
        }else {
            queueSpinnerText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            controlsView.setBackgroundColor(ThemeColors.colors[2]);
            queueSpinnerText.setBackgroundColor(ThemeColors.colors[0]);
            queueSpinnerText.setContentDescription(queueSpinnerText.getContentDescription()+ getString(R.string.this_queue_is_not_active));
        }
        queueAdapter.notifyDataSetChanged();


        // Follows the same scroll rule as initQueueView, except that the jump to the current song
        // without a queue change happens only when the pager is not on page 0.
        if(queueChanged){
            queueList.getLayoutManager().scrollToPosition(queueAdapter.queue.position);
        }else if (savedState != null) {
            queueList.getLayoutManager().onRestoreInstanceState(savedState.getParcelable("rv"));
        }else if(activity.viewPager.getCurrentItem()!=0) {
            queueList.getLayoutManager().scrollToPosition(queueAdapter.queue.position);
        }


        scrollBar.setRecyclerView(queueList);

        // The switcher's list is refreshed only when it is open and a queue change was just
        // consumed.
        if (queueSwitcherDialog!=null&&queueSwitcherDialog.dialog.isShowing()&&queueChanged){
            queueSwitcherDialog.adapter.notifyDataSetChanged();
        }

        savedState=null;
        updateCounter();
        try {
            // queueItemChanged is a one-shot flag from the service; when it is set and
            // autoSwitchPage is on, the pager moves from page 0 to page 1.
            if (!activity.musicService.queueItemChanged)return;
            activity.musicService.queueItemChanged=false;
            if(activity.musicService.autoSwitchPage&& activity.viewPager.getCurrentItem()==0)
                activity.viewPager.setCurrentItem(1);

        }catch (Throwable e){e.printStackTrace();}
    }

    /**
     * Shows "current/total" with the current number in bold and 1-based: 10 songs at position 3
     * give 4/10, while an empty queue or a null adapter gives 0/0.
     */
    void updateCounter(){
        int c;
        int cpos=0;
        try{
            c=queueAdapter.queue.songs.size();
            if(c>0)cpos=queueAdapter.queue.position+1;
        }catch (Throwable e){c=0;}
        counterView.setText(Html.fromHtml("<b>"+cpos+"</b>/"+c));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Closes the options dialog on pause so it does not stay open past the visible fragment.
        if(optionsDialog!=null) {
            optionsDialog.dismiss();
            optionsDialog=null;
        }
        super.onPause();
    }



    @Override
    public void onDetach() {
        // Detaches the touch helper from the list before the references are dropped; after this,
        // initQueueView and updateQueueView stop at their null checks.
        if(touchHelper!=null)
            touchHelper.attachToRecyclerView(null);
        activity=null;
        queueSwitcherDialog=null;
        queueAdapter=null;
        queueList=null;
        queueSpinnerText=null;
        shareButton=null;
        saveButton=null;
        reorderButton=null;
        resumeButton=null;
        deleteButton=null;
        controlsView=null;
        scrollBar=null;
        touchHelper=null;
        optionsDialog=null;
        counterView=null;
        super.onDetach();
    }

    private void deleteQueue() {
        // Removes the queue on screen by index, whichever queue is active.
        activity.musicService.removeQueue(queueIndex);
    }

}
