package com.norsanor.player.free.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import in.jalnerex.android.widgets.SmartTextView;
import in.jalnerex.utils.SongSorter;

import java.util.ArrayList;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Bottom panel listing the current selection with an options dialog. SongSelection calls
 * onSelectionChanged on every change of the selection.
 */
class SongSelectionPanel implements View.OnClickListener {

	/** the root container for the panel. <br>
	 * this is <code> null </code> until {@link #show()} is called for the first time after creating a new instance of this class.*/
	private View panelView;

	/** the recyclerView that contains a list of songs currently selected. */
	private RecyclerView songList;

	/** the adapter for {@link #songList}. <br>
	 * this variable is <code> null </code> whenever {@link #panelView} is <code> null </code> */
	private SelectedSongAdapter adapter;
	/** the TextView displaying the selected songs count.	 <br>
	 * this variable is <code> null </code> whenever {@link #panelView} is <code> null </code> */
	private SmartTextView countText;

	/**
	 * to indicate the tab the panel is shown from:
	 * <ul> <li> 1: queue
	 * <li> 2: playlist
	 * <li> anything else: no remove option is shown
	 * </ul>*/
	private int mode;

	/** the dialog showing the list of selection options available */
	MaterialDialog dialog;

	private Activity activity;
	private SelectionCallback callback;
	private View selectAllView;
	private View deselectAllView;

	/** @param activity the activity for which this panel to behave. it must implement {@link SelectionCallback}. */
	public SongSelectionPanel(Activity activity){
		this.activity=activity;
		// Throws ClassCastException if the activity does not implement SelectionCallback.
		callback=(SelectionCallback) activity;
	}

	/** Releases the listeners, views and references this panel holds.<br>
	 * this instance is no longer usable afterwards.
	 * */
	public void release(){
		// The views and their listeners exist only once createPanel has run.
		if(panelView!=null){
			panelView.findViewById(R.id.ll_selectAll).setOnClickListener(null);
			panelView.findViewById(R.id.ll_deselectAll).setOnClickListener(null);
			panelView.findViewById(R.id.ll_cancel).setOnClickListener(null);
			panelView.findViewById(R.id.ll_options).setOnClickListener(null);
			countText.setOnClickListener(null);
			panelView.setOnClickListener(null);
		}
		if(dialog!=null&&dialog.isShowing()){
			dialog.dismiss();
		}
		dialog=null;
		adapter=null;
		selectAllView=null;
		deselectAllView=null;
		activity=null;
		callback=null;
		countText=null;
		songList=null;
		panelView=null;
	}

	/**
	 * set from which mode this panel is being showed. <br>
	 * this is done to determine whether to show options for removing a song from playlist or queue depending on the current tab being showed. */
	public void setMode(int mode) {
		this.mode=mode;
	}

	/** creates and inflates {@link #panelView}, attaches it to the bottom of the activity's container and sets up its views. */
	private void createPanel(){
		// Failures are printed and swallowed, so show() carries on with whatever was set up.
		try{
			final View decorView=activity.getWindow().getDecorView();
			// The window must contain a ConstraintLayout with this id, or the cast fails.
			final ConstraintLayout parent=decorView.findViewById(R.id.rl_activityLevelContainer);

			// The parent is passed so layout params are generated, but the view is attached
			// explicitly below.
			panelView=LayoutInflater.from(activity).inflate(R.layout.rl_multiselector, parent, false);
			// It starts hidden so isPanelShowing is false and show() runs the slide-up animation.
			panelView.setVisibility(View.GONE);

			ConstraintSet constraintSet = new ConstraintSet();

			parent.addView(panelView);
			// The clone must come after addView, or the set would not contain the new child and
			// applyTo would drop its constraints.
			constraintSet.clone(parent);
			// pin the panel's bottom to the parent's bottom
			constraintSet.connect(panelView.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
			constraintSet.applyTo(parent);

			selectAllView=panelView.findViewById(R.id.ll_selectAll);
			selectAllView.setOnClickListener(this);

			deselectAllView=panelView.findViewById(R.id.ll_deselectAll);
			deselectAllView.setOnClickListener(this);

			panelView.findViewById(R.id.ll_cancel).setOnClickListener(this);

			countText=panelView.findViewById(R.id.tv_noOfSongsSelected);
			countText.setOnClickListener(this);

			panelView.findViewById(R.id.ll_options).setOnClickListener(this);

			songList=panelView.findViewById(R.id.rv_selectedSongs);

			// Before the window is laid out its height is 0, so 200 times the dp1 dimension is
			// used instead. A 2000 px window gives a 1200 px list.
			if(decorView.getHeight()>0)
				songList.getLayoutParams().height=(int) (decorView.getHeight()*0.6);
			else
				songList.getLayoutParams().height=(int) (200*activity.getResources().getDimension(R.dimen.dp1));

			songList.invalidate();

			adapter=new SelectedSongAdapter(activity);
			songList.setAdapter(adapter);
			// The adapter reads SongSelection directly and keeps no copy of the songs.
			songList.setLayoutManager(new LinearLayoutManager(activity));
		}catch(Throwable e){e.printStackTrace();}
	}

	/** Release {@link #dialog} and possibly close selection mode if {@link SongSelection#closeOnAction}. */
	private void finishOptionsDialog(){
		// The dialog is dismissed before clear(), because clear() notifies listeners, which
		// refreshes this panel and calls refreshSelectionMode.
		if(dialog!=null){
			dialog.dismiss();
			dialog=null;
		}
		if(SongSelection.closeOnAction)
			SongSelection.clear();
	}

	/**
	 * The position comes from the tapped row. removeAt notifies listeners, and that refreshes the
	 * list.
	 */
	private void removeSelectedAt(int position){
		if(SongSelection.hasSelection())
			SongSelection.removeAt(position);
	}

	/** Builds and shows {@link #dialog} with the options for the selected songs. */
	private void showOptionsDialog(){
		if(SongSelection.hasSelection())
		{
			// c is passed twice: once to pick the plural form and once as the format argument.
			final int c=SongSelection.count();
			dialog=new MaterialDialog.Builder(activity)
				.title(activity.getResources().getQuantityString(R.plurals.options_for_x_selected_songs, c, c))
				.customView(R.layout.layout_dialog_selected_songs, false).build();

			View v=dialog.getCustomView();

			// Only modes 2 and 1 reveal a remove row. Any other mode leaves both rows as the
			// layout defines them.
			if(this.mode==2) //in playlist tab (remove from playlist if mode playlist is active) 
				v.findViewById(R.id.ll_remove_from_playlist).setVisibility(View.VISIBLE);
			else if(this.mode==1) //in queue tab (remove from queue if mode queue is active)
				v.findViewById(R.id.ll_remove_from_queue).setVisibility(View.VISIBLE);


			AppCompatCheckBox closeOnActionBox=v.findViewById(R.id.cb_closeSelectionAfterOption);
			closeOnActionBox.setChecked(SongSelection.closeOnAction);
			closeOnActionBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// This is an assignment, not a comparison. It stores the new flag and then
						// branches on it.
						if(SongSelection.closeOnAction=isChecked)
							Toaster.showToast(activity.getString(R.string.nowSelecttionProcessCloseOnAction),Toast.LENGTH_LONG);
						else
							Toaster.showToast(activity.getString(R.string.nowSelecttionProcessWillNotCloseOnAction),Toast.LENGTH_LONG);
					}
				});

			// Every direct child of ll_container sends its clicks to onClick. A row's id must
			// match a case there, or the tap does nothing.
			ViewGroup g=v.findViewById(R.id.ll_container);

			for(int i=0;i<g.getChildCount();i++)
				g.getChildAt(i).setOnClickListener(this);

			dialog.show();
		}
	}

	/** Hides or shows the list of selected songs depending on its current visibility. */
	private void togglePanelList(){
		if(songList!=null){

			if(songList.getVisibility()==View.VISIBLE)
				songList.setVisibility(View.GONE);
			else
				songList.setVisibility(View.VISIBLE);

			// The refresh also flips the arrow icon to match the new list visibility.
			refreshPanel();
		}
	}

	/** @return	whether the panel is currently showing. */
	private boolean isPanelShowing(){
		// hasPanel is checked first, so a panel that was never created is not dereferenced.
		return hasPanel() && this.panelView.getVisibility()==View.VISIBLE;
	}

	/** update list of songs along with selected songs count and the arrow of the count text. */
	private void refreshPanel(){
		// Nothing is updated while the panel is hidden. show() refreshes once it is visible.
		if(this.isPanelShowing()){
			int c=SongSelection.count();
			countText.setText(activity.getResources().getQuantityString(R.plurals.x_songs_selected, c, c));

			Drawable down;
			if(songList.getVisibility()==View.VISIBLE)
				down=activity.getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_black_24dp);
			else
				down=activity.getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_black_24dp);

			countText.setCompoundDrawables(null, null, down, null);

			// getItemCount reads SongSelection live, so a full notify picks up the new count.
			if(adapter!=null)
				adapter.notifyDataSetChanged();
		}

	}

	/** Opens {@link MusicActivity} on the player. */
	public void openPlayer() {
		// After release() the activity is null and the call is ignored.
		if (activity != null)
			activity.startActivity(new Intent(activity.getApplicationContext(), MusicActivity.class).putExtra("jump_key", "jump_player"));
	}

	/** Shows the panel, creating it first if needed. */
	public void show() {
		if(!hasPanel())
			createPanel();

		// The animation runs only on the hidden-to-visible transition, so repeated show() calls do
		// not replay it.
		if(!isPanelShowing()){
			Animation mSlideUpAnim=AnimationUtils.loadAnimation(activity.getApplication(), R.anim.slide_up);
			panelView.startAnimation(mSlideUpAnim);
			panelView.setVisibility(View.VISIBLE);
		}
		// This has an effect only while the panel is showing, so it must come after the visibility
		// change above.
		this.setSelectAllVisible(false);
		refreshPanel();
	}

	/** Hides the panel and the list of selected songs. */
	public void hide() {
		if(hasPanel() && isPanelShowing()){
			Animation mSlideDownAnim=AnimationUtils.loadAnimation(activity.getApplication(), R.anim.slide_down);
			panelView.startAnimation(mSlideDownAnim);
			// The list is collapsed while the panel is still visible, so the refresh inside
			// togglePanelList still runs. The next show() starts with the list hidden.
			if(songList.getVisibility()==View.VISIBLE){
				togglePanelList();
			}
			panelView.setVisibility(View.GONE);
		}
	}

	private boolean hasPanel(){
		return this.panelView!=null;
	}

	/** Updates the panel to reflect the new selection and notifies the {@link #callback}. */
	public void onSelectionChanged() {
		// The panel is refreshed first so it shows the new count before the callback runs. After
		// release() the callback is null, and the exception is only printed.
		try{
			this.refreshPanel();
			callback.refreshSelectionMode();
		}catch(Throwable e){e.printStackTrace();}
	}

	/**
	 * Calls made while the panel is hidden are dropped.
	 */
	public void setSelectAllVisible(boolean visible){
		if(this.isPanelShowing()){
			if(visible){
				selectAllView.setVisibility(View.VISIBLE);
				deselectAllView.setVisibility(View.VISIBLE);
			}else{
				selectAllView.setVisibility(View.GONE);
				deselectAllView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Both the panel buttons and the rows of the options dialog share this handler.
		switch(v.getId()){
			case R.id.ll_selectAll:
				callback.selectAll();
				break;
			case R.id.ll_deselectAll:
				callback.deselectAll();
				break;
			case R.id.ll_cancel:
				SongSelection.clear();
				break;

			case R.id.ll_options:
				showOptionsDialog();
				break;

			case R.id.tv_noOfSongsSelected:
				togglePanelList();
				break;

			//All Options:-
			case R.id.ll_play_all:
				{
					try{
						ArrayList<Song> l; String queueName = null;
						// A copy is taken because clear() empties the live list in place. Without
						// it, finishOptionsDialog could empty the list handed to the queue.
						l = (ArrayList<Song>) SongSelection.getSongs().clone();
						MusicService.instance.addSongsToQueue(l, 0, queueName, true, false);

						finishOptionsDialog();
						openPlayer();
					}catch(Throwable e){e.printStackTrace();}
					break;
				}

			case R.id.ll_shuffle_all:
				{
					try{
						ArrayList<Song> l; String queueName = null;
						l = (ArrayList<Song>) SongSelection.getSongs().clone();
						// Only the copy is shuffled. The selection keeps its order.
						SongSorter.shuffleSongs(l, -1);
						MusicService.instance.addSongsToQueue(l, 0, queueName, true, false);

						finishOptionsDialog();
						openPlayer();
					}catch(Throwable e){e.printStackTrace();}
					break;
				}

			case R.id.ll_add_to_a_queue_all:
				{
					try{
						// The copy is captured because the callback runs after finishOptionsDialog
						// may already have cleared the selection.
						final ArrayList<Song> selected = (ArrayList<Song>) SongSelection.getSongs().clone();

						AddToQueueDialog.Callback qc=new  AddToQueueDialog.Callback(){

							@Override public void onQueueSelected(int indexToAdd) {
								MusicService.instance.addSongsToQueueAt(selected, indexToAdd, false);
							}};

						AddToQueueDialog atq=new AddToQueueDialog(activity,MusicService.instance.queues,MusicService.instance.queueIndex,qc);
						atq.dialog.show();
						// The options dialog closes at once, while the queue picker stays open.
						finishOptionsDialog();
					}
					catch(Throwable e){e.printStackTrace();}
					break;
				}

			case R.id.ll_add_to_current_queue_all:
				{
					try{
						MusicService.instance.addSongsToQueueAt((ArrayList<Song>) SongSelection.getSongs().clone(), MusicService.instance.queueIndex, false);
						finishOptionsDialog();
					}
					catch(Throwable e){e.printStackTrace();}
					break;

				}

			case R.id.ll_play_next_all:
				{
					try {
						MusicService.instance.playSongsNext((ArrayList<Song>) SongSelection.getSongs().clone(), false);
						finishOptionsDialog();
					} catch (Throwable e) {e.printStackTrace();}
					break;
				}

			case R.id.ll_add_to_a_playlist_all:
				{
					try {
						// The copy is captured for the later playlist callback for the same
						// reason.
						final ArrayList<Song> selected= (ArrayList<Song>) SongSelection.getSongs().clone();
						new AddToPlaylistDialog(activity, MusicActivity.instance, null, new AddToPlaylistDialog.Callback(){

								@Override public void onPlaylistSelected(final Playlist playlist) {
									FavoritesManager.addSongsToPlaylist(playlist, selected);
									FavoritesManager.savePlaylist(MusicActivity.instance, playlist);
									MusicActivity.instance.refreshPlaylists();
								}}).dialog.show();
						finishOptionsDialog();
					} catch (Throwable e) {e.printStackTrace();}
					break;
				}

			case R.id.ll_add_to_a_fav_all:
				{
					try{
						ArrayList<Song> selected=(ArrayList<Song>) SongSelection.getSongs().clone();

						// Songs are added one by one, and the favourites are saved once
						// afterwards.
						for(Song s:selected){
							FavoritesManager.getFavorites(MusicActivity.instance).addSong(s);
						}
						FavoritesManager.saveFavorites(MusicActivity.instance);

						// The size comes from the copy, so it stays correct after the selection is
						// cleared.
						int c=selected.size();
						Toaster.showToast( activity.getResources().getQuantityString(R.plurals.x_songs_add_fav, c, c),Toast.LENGTH_SHORT);
						finishOptionsDialog();

						// Only fragments that exist and pass isAdded() are refreshed.
						if(MusicActivity.instance.songsFragment!=null && MusicActivity.instance.songsFragment.isAdded())
							MusicActivity.instance.songsFragment.refreshSongs();

						if(MusicActivity.instance.playlistsFragment!=null && MusicActivity.instance.playlistsFragment.isAdded())
							MusicActivity.instance.playlistsFragment.songsAdapter.notifyDataSetChanged();

						MusicService.refreshNotification();

					}catch(Throwable e){e.printStackTrace();}
					break;
				}

			case R.id.ll_remove_from_fav_all:
				{
					try{
						ArrayList<Song> selected=(ArrayList<Song>) SongSelection.getSongs().clone();

						for(Song s:selected){
							FavoritesManager.getFavorites(MusicActivity.instance).removeSong(s);
						}
						FavoritesManager.saveFavorites(MusicActivity.instance);

						int c=selected.size();
						Toaster.showToast( activity.getResources().getQuantityString(R.plurals.x_song_remove_fav, c, c),Toast.LENGTH_SHORT);
						finishOptionsDialog();

						if(MusicActivity.instance.songsFragment!=null && MusicActivity.instance.songsFragment.isAdded())
							MusicActivity.instance.songsFragment.refreshSongs();

						if(MusicActivity.instance.playlistsFragment!=null && MusicActivity.instance.playlistsFragment.isAdded())
							MusicActivity.instance.playlistsFragment.songsAdapter.notifyDataSetChanged();

						MusicService.refreshNotification();

					}catch(Throwable e){e.printStackTrace();}
					break;
				}

			case R.id.ll_remove_from_playlist:
				{
					try{
						ArrayList<Song> selected=(ArrayList<Song>) SongSelection.getSongs().clone();
						// This targets the playlist shown in the playlist fragment. The row is
						// revealed only in mode 2.
						Playlist playlist=MusicActivity.instance.playlistsFragment.playlist;

						for(Song s:selected){
							playlist.removeSong(s);
						}
						FavoritesManager.savePlaylist(MusicActivity.instance, playlist);

						Toaster.showToast(R.string.done,Toast.LENGTH_SHORT);
						finishOptionsDialog();
						MusicActivity.instance.playlistsFragment.refreshPlaylist();
					}catch(Throwable e){e.printStackTrace();}
					break;
				}

			case R.id.ll_remove_from_queue:
				{
					try{
						ArrayList<Song> selected=(ArrayList<Song>) SongSelection.getSongs().clone();
						// Songs are removed from the queue shown in the queue fragment, which is
						// not necessarily the current queue.
						MusicService.instance.removeSongsFromQueue(selected, MusicActivity.instance.queueFragment.queueIndex);

						Toaster.showToast(R.string.done,Toast.LENGTH_SHORT);
						finishOptionsDialog();
						MusicActivity.instance.queueFragment.updateQueueView();
					}catch(Throwable e){e.printStackTrace();}
					break;
				}

			case R.id.ll_share_all:
				{
					try {
						MusicActivity.instance.shareSongs((ArrayList<Song>) SongSelection.getSongs().clone());
						finishOptionsDialog();
					} catch (Throwable e) {e.printStackTrace();}
					break;
				}
			case R.id.ll_delete_all:
				{
					try {
						MusicActivity.deleteSongs(activity, (ArrayList<Song>) SongSelection.getSongs().clone());
						finishOptionsDialog();
					} catch (Throwable e) {e.printStackTrace();}
					break;
				}

		}

	}

	/**
	 * Tapping a row removes that song from the selection.
	 */
	class SelectedSongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		TextView titleView;

		public SelectedSongViewHolder(View itemView) {
			super(itemView);
			titleView=itemView.findViewById(R.id.tv_title);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View p1) {

			// The holder's position from getAdapterPosition() is used as the index into SongSelection.
			SongSelectionPanel.this.removeSelectedAt(this.getAdapterPosition());

		}
	}


	/**
	 * This adapter holds no data of its own. Count and items are read live from SongSelection, so
	 * it must be notified on every change.
	 */
	class SelectedSongAdapter extends RecyclerView.Adapter {

		LayoutInflater inflater;


		SelectedSongAdapter(Context con){
			inflater=LayoutInflater.from(con);
		}

		@Override
		public int getItemCount() {
			return SongSelection.count();
		}

		public SelectedSongViewHolder createHolder(ViewGroup parent, int viewType) {
			return new SelectedSongViewHolder(inflater.inflate(R.layout.listitem_multiselected_song, parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindHolder((SelectedSongViewHolder) holder, position);
		}

		public void bindHolder(final SelectedSongViewHolder holder, final int position) {

			// position must be below SongSelection.count().
			holder.titleView.setText(Toaster.getDisplayTitle(SongSelection.getSong(position)));

		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return this.createHolder(parent, viewType);
		}

	}
}
