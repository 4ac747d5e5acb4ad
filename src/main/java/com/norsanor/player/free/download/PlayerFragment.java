/*
 * Drives the now-playing screen: it reads the current song and player state from MusicService,
 * then shows the title, art, progress, lyrics, favorite, repeat, shuffle, resume and A-B loop
 * state, and turns taps into service calls or service intents. onAttach must run first, because it
 * creates the handler, both preference stores and the progress updater that onCreateView and
 * onResume rely on. onResume starts the once-a-second progress loop and calls refreshSongInfo.
 * refreshSongInfo sets currentSong, which almost every click handler checks before acting. One
 * Handler runs the progress loop, the resume-prompt timeout, the hold-to-repeat rewind and forward
 * steps and the popup-dismiss guard. The fragment also acts as the lyrics view's callback,
 * supplying the playback position and speed.
 */
package com.norsanor.player.free.download;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.MemoryPolicy;

import in.jalnerex.android.widgets.LyricsView;
import in.jalnerex.android.widgets.SmartImageView;
import in.jalnerex.android.widgets.SmartTextView;
import in.jalnerex.theme.ThemeColors;

import java.util.ArrayList;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class PlayerFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, PopupWindow.OnDismissListener, LyricsView.PlaybackCallback, PlaybackControl, VolumePopup.VolumeChangeListener, BackHandler {
    /**
     * A press on next or previous shorter than this counts as a tap; holding longer starts
     * repeated rewind or forward steps, one every this many milliseconds.
     */
    private static final long LONG_CLICK_TIME_MILLIS = 700;
    SmartImageView favoriteIcon, optionsIcon, infoIcon, volumeIcon, equalizerIcon, repeatSongIcon, repeatQueueIcon,
            shuffleIcon, editLyricsIcon, closeLyricsIcon, forwardIcon, rewindIcon;
    SmartTextView titleText, artistText, albumText, currentPosText, durationText;
    DiscreteSeekBar seekBar;
    ImageView darkThumbnail, closeSnackIcon;
    SmartImageView playIcon, nextIcon, prevIcon;
    LyricsView lyricsView;
    ViewGroup extraControlsSnack, askResumeLayout, abRepeatContainer;
    TextView askResumeText, abRepeatAText, abRepeatBText;
    /**
     * Set for 300 ms after the volume popup closes, so the tap that closed it is not also handled
     * by onClick.
     */
    private boolean dismissing = false;
    /**
     * autoUpdateProgress is false while the user drags the seek bar, so the timer does not move
     * the thumb under their finger; showRemainingTime is persisted as RCPOS in prefs.
     */
    boolean autoUpdateProgress = false, showRemainingTime;
    /**
     * Cached parse of the current song's lyrics, keyed by its songPath; loadLyrics reparses only
     * when the path differs.
     */
    public LrcParser lyrics;
    MusicActivity musicActivity;
    SharedPreferences prefs;
    private SharedPreferences queuePrefs;
    Handler handler;
    Runnable progressUpdater;
    MaterialDialog optionsDialog;
    LinearLayout repeatOptionsLayout;
    VolumePopup volumePopup;
    private Song currentSong;
    /**
     * Start time of the current next or previous press, or 0 when no press is in progress; the
     * repeat runnables keep reposting only while it is above 0.
     */
    private long lastTouchTime;
    /**
     * Touch-down point and the 12 dp movement allowance used by onTouch to cancel a hold when the
     * finger drifts.
     */
    private int touchDownX, touchDownY, touchSlop;
    /**
     * Both flags and resumePosition are reset and recomputed on every updateResumeState call.
     */
    boolean showResumePrompt = false;
    boolean showAbRepeat = false;
    long resumePosition = 0;

    /**
     * Brings back the album art, hides the lyrics controls and stores B_PSWLRC as false, so the
     * next onCreateView opens with the art showing.
     */
    private void hideLyrics() {
        lyricsView.setVisibility(View.GONE);
        editLyricsIcon.setVisibility(View.GONE);
        closeLyricsIcon.setVisibility(View.GONE);
        forwardIcon.setVisibility(View.GONE);
        rewindIcon.setVisibility(View.GONE);
        darkThumbnail.setVisibility(View.VISIBLE);
        prefs.edit().putBoolean("B_PSWLRC", false).apply();
    }

    /**
     * Does nothing without a song. Otherwise it makes the lyrics controls visible and stores
     * B_PSWLRC as true, so lyrics reopen after the view is recreated.
     */
    private void showLyrics() {
        if (currentSong == null) return;
        lyricsView.setVisibility(View.VISIBLE);
        editLyricsIcon.setVisibility(View.VISIBLE);
        closeLyricsIcon.setVisibility(View.VISIBLE);
        forwardIcon.setVisibility(View.VISIBLE);
        rewindIcon.setVisibility(View.VISIBLE);
        darkThumbnail.setVisibility(View.GONE);
        // loadLyrics returns at once unless lyricsView is visible, so it has to run after the
        // visibility change above.
        if (currentSong != null) loadLyrics();
        prefs.edit().putBoolean("B_PSWLRC", true).apply();
    }

    /**
     * Only acts while lyrics are showing. When lyrics.isValid is true, the edit, forward and
     * rewind icons are hidden; otherwise they are shown.
     */
    private void updateLyricsVisibility() {
        if (lyricsView.getVisibility() == View.VISIBLE && lyrics != null) {
            if (lyrics.isValid) {
                editLyricsIcon.setVisibility(View.GONE);
                forwardIcon.setVisibility(View.GONE);
                rewindIcon.setVisibility(View.GONE);
            } else {
                editLyricsIcon.setVisibility(View.VISIBLE);
                forwardIcon.setVisibility(View.VISIBLE);
                rewindIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    void refreshLyricsView() {
        if (lyricsView != null) lyricsView.init();
    }

    void refreshPlaybackSpeed() {
        // The next lyric line was timed at the old speed; binding again times it at the new one.
        if (lyrics != null && lyricsView.getVisibility() == View.VISIBLE) lyricsView.bind(lyrics, this);
    }

    /**
     * Reads the media player position only when the activity, the service, a song and
     * MusicService.prepared are all present. Any missing piece resets the label and the seek bar
     * to 0, so a stale position is never left on screen.
     */
    void updateProgress() {
        if (musicActivity != null && musicActivity.musicService != null && currentSong != null && MusicService.prepared) {
            int progress = MusicService.mediaPlayer.getCurrentPosition();
            // The song duration is passed so that formatDuration can work from it when
            // showRemainingTime is on.
            currentPosText.setText(Toaster.formatDuration(progress, showRemainingTime, currentSong.durationMils));
            seekBar.setProgress(progress);
            return;
        }

        currentPosText.setText(Toaster.formatDuration(0, false, 0));
        seekBar.setProgress(0);
    }

    /**
     * Wires the seek bar drag cycle, and registers this fragment as click and long-click listener
     * for every control in the layout.
     */
    private void setupSeekBar() {
        seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBarObj) {
                // Pauses the timer-driven updates so that updateProgress cannot snap the thumb
                // back during a drag.
                autoUpdateProgress = false;
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBarObj, int progress, boolean fromUser) {
                // While dragging, only the label follows the thumb; the player is not sought until
                // release.
                if (fromUser)
                    currentPosText.setText(Toaster.formatDuration(progress, showRemainingTime, currentSong.durationMils));
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBarObj) {
                // The seek happens once, on release, and only when the service is bound; timer
                // updates resume either way.
                if (musicActivity.musicService != null) musicActivity.musicService.seekTo(seekBarObj.getProgress());
                autoUpdateProgress = true;
            }
        });

        repeatOptionsLayout.setOnClickListener(this);
        currentPosText.setOnClickListener(this);
        playIcon.setOnClickListener(this);
        favoriteIcon.setOnClickListener(this);
        optionsIcon.setOnClickListener(this);
        infoIcon.setOnClickListener(this);
        volumeIcon.setOnClickListener(this);
        equalizerIcon.setOnClickListener(this);
        shuffleIcon.setOnClickListener(this);
        darkThumbnail.setOnClickListener(this);
        darkThumbnail.setOnLongClickListener(this);
        closeLyricsIcon.setOnClickListener(this);
        editLyricsIcon.setOnClickListener(this);
        forwardIcon.setOnClickListener(this);
        rewindIcon.setOnClickListener(this);
        artistText.setOnClickListener(this);
        albumText.setOnClickListener(this);
        titleText.setOnClickListener(this);
        lyricsView.setOnClickListener(this);
        closeSnackIcon.setOnClickListener(this);
        abRepeatAText.setOnClickListener(this);
        abRepeatBText.setOnClickListener(this);
        askResumeText.setOnClickListener(this);
        abRepeatContainer.setOnClickListener(this);

        // Next and previous get a touch listener instead of a click listener, so that holding them
        // repeats. onTouch calls onClick itself for short taps.
        nextIcon.setOnTouchListener(this);
        prevIcon.setOnTouchListener(this);
        // A long press on play restarts the song from the beginning (see onLongClick).
        playIcon.setOnLongClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, and returned to the framework at the end.
        View root = inflater.inflate(R.layout.fragment_player, container, false);
        seekBar = root.findViewById(R.id.sb_seekBar);
        titleText = root.findViewById(R.id.tv_title);
        albumText = root.findViewById(R.id.tv_album);
        artistText = root.findViewById(R.id.tv_artist);
        optionsIcon = root.findViewById(R.id.iv_options);
        currentPosText = root.findViewById(R.id.tv_currentPos);
        durationText = root.findViewById(R.id.tv_duration);
        darkThumbnail = root.findViewById(R.id.iv_darkThumbnail);
        playIcon = root.findViewById(R.id.iv_play);
        nextIcon = root.findViewById(R.id.iv_next);
        prevIcon = root.findViewById(R.id.iv_prev);
        favoriteIcon = root.findViewById(R.id.iv_favorite);
        shuffleIcon = root.findViewById(R.id.iv_shuffle);
        infoIcon = root.findViewById(R.id.iv_info);
        volumeIcon = root.findViewById(R.id.iv_volume);
        equalizerIcon = root.findViewById(R.id.iv_equalizer);
        repeatOptionsLayout = root.findViewById(R.id.ll_repeatOptions);
        repeatSongIcon = repeatOptionsLayout.findViewById(R.id.iv_repeatSong);
        repeatQueueIcon = repeatOptionsLayout.findViewById(R.id.iv_repeatQueue);
        editLyricsIcon = root.findViewById(R.id.iv_editLyrics);
        closeLyricsIcon = root.findViewById(R.id.iv_closeLyrics);
        forwardIcon = root.findViewById(R.id.iv_foreward10);
        rewindIcon = root.findViewById(R.id.iv_rewind10);
        lyricsView = root.findViewById(R.id.lv_lyricsView);
        extraControlsSnack = root.findViewById(R.id.vg_extraControlsSnack);
        askResumeLayout = extraControlsSnack.findViewById(R.id.vg_askResume);
        abRepeatContainer = extraControlsSnack.findViewById(R.id.vg_abRepeat);
        closeSnackIcon = extraControlsSnack.findViewById(R.id.iv_closeSnack);
        askResumeText = askResumeLayout.findViewById(R.id.tv_askResumeToLastPos);
        abRepeatAText = abRepeatContainer.findViewById(R.id.tv_a);
        abRepeatBText = abRepeatContainer.findViewById(R.id.tv_b);

        lyricsView.setSeekableOn(2);
        refreshLyricsView();

        // One dp in pixels; the artist and album drawable padding becomes 5 dp.
        int p = (int) getResources().getDimension(R.dimen.dp1);
        artistText.setCompoundDrawablePadding(p * 5);
        albumText.setCompoundDrawablePadding(p * 5);

        setupSeekBar();
        // prefs was set in onAttach, which runs before onCreateView. This restores the lyrics
        // panel if it was open last time.
        if (prefs.getBoolean("B_PSWLRC", false)) showLyrics();
        return root;
    }

    /**
     * The cast means the host activity must be a MusicActivity, otherwise a ClassCastException is
     * thrown here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        handler = new Handler();

        musicActivity = (MusicActivity) context;
        // Two stores are kept apart: PP holds player display settings, and RPN holds the repeat
        // and shuffle modes that RepeatDialog and the shuffle tap share.
        prefs = context.getSharedPreferences("PP", Context.MODE_PRIVATE);
        queuePrefs = getContext().getSharedPreferences("RPN", Context.MODE_PRIVATE);
        showRemainingTime = prefs.getBoolean("RCPOS", false);

        // refreshes the seek bar progress every second unless the user is dragging it
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (autoUpdateProgress && isAdded()) updateProgress();
                // Reposts itself whether or not it updated, so the loop keeps running while a drag
                // is in progress; only removeCallbacks in onDestroy stops it.
                handler.postDelayed(progressUpdater, 1000);
            }
        };

        // Movement beyond 12 dp during a next or previous press cancels the hold.
        touchSlop = (int) (getResources().getDimension(R.dimen.dp1) * 12);
    }

    /**
     * Position source for the lyrics view. It returns 0 when there is no prepared player, or when
     * any Throwable is raised while reading it.
     */
    @Override
    public int getCurrentPosition() {
        try {
            if (MusicService.instance != null && MusicService.prepared && MusicService.mediaPlayer != null)
                return MusicService.mediaPlayer.getCurrentPosition();
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
        return 0;
    }

    /**
     * Sends the seek through a service intent with the position widened to a long in
     * EXTRA_SEEKMILL, instead of calling the bound service directly; errors are only printed.
     */
    @Override
    public void seekTo(int position) {
        try {
            getContext().startService(new Intent(getContext(), MusicService.class)
                    .setAction("ACTION_SEEK").putExtra("EXTRA_SEEKMILL", (long) position));
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Clears currentSong first, so any path without a bound, prepared service falls through to the
     * placeholder branch. The UI is then redrawn entirely from the result.
     */
    public void refreshSongInfo() {
        currentSong = null;
        if (musicActivity != null) {
            if (musicActivity.musicService != null && MusicService.instance != null && MusicService.prepared) {
                currentSong = musicActivity.musicService.getCurrentSong();
            }

            if (currentSong != null) {
                titleText.setText(Toaster.getDisplayTitle(currentSong));
                albumText.setText(currentSong.album);
                artistText.setText(currentSong.artist);
                durationText.setText(Toaster.formatDuration(currentSong.durationMils, false, 0));
                seekBar.setMax(currentSong.durationMils);

                Uri uri = Toaster.getAlbumArtSource(currentSong, ThemeColors.backgroundDrawableRes);
                // Memory caching is turned off for both read and write, so each refresh decodes
                // the art again rather than reusing a cached bitmap for this view.
                MyApplication.imageLoader.load(uri).fit()
                        .noFade().centerInside().memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .into(darkThumbnail);
                updatePlayPauseIcon();
                updateProgress();
                updateFavoriteIcon();
                // Lyrics are reloaded only when the panel is open; otherwise loading waits until
                // showLyrics.
                if (lyricsView.getVisibility() == View.VISIBLE) loadLyrics();
                updateResumeState();
            } else {
                titleText.setText(R.string.no_song_to_queue_b);
                albumText.setText(R.string.unknown_b);
                artistText.setText(R.string.unknown_b);
                durationText.setText(Toaster.formatDuration(0, false, 0));
                seekBar.setMax(0);
                favoriteIcon.setImageResource(R.drawable.ic_action_favorite_border_light);
                playIcon.setImageResource(R.drawable.ic_action_play_light);
                // Cancels any pending art load first, so that a late result cannot fill the
                // thumbnail after it has been cleared below.
                MyApplication.imageLoader.cancelRequest(darkThumbnail);
                hideLyrics();
                darkThumbnail.setImageDrawable(null);
                updateProgress();
                loadLyrics();
                updateResumeState();
            }
        }

    }

    /**
     * Recomputes the resume prompt and the A-B loop bar from scratch. Removing hideResumeRunnable
     * first means each call starts a fresh 6-second window for the prompt.
     */
    void updateResumeState() {
        showResumePrompt = false;
        showAbRepeat = false;
        resumePosition = 0;
        handler.removeCallbacks(hideResumeRunnable);

        if (currentSong != null && musicActivity != null && musicActivity.musicService != null) {

            if (musicActivity.musicService.resumePromptShown) {
                // A remembered position is looked up only while the service still marks the resume
                // prompt as pending.
                resumePosition = MyApplication.songStats.getLastPosition(currentSong);
            }

            // The prompt needs a saved position of at least 10 s and playback more than 6 s before
            // it. Example: saved 95000 ms, current 3000 ms: 3000 < 89000, so the prompt shows; at
            // a current position of 90000 ms it does not.
            if (resumePosition >= 10 * 1000 && MusicService.prepared && MusicService.mediaPlayer != null && MusicService.mediaPlayer.getCurrentPosition() < resumePosition - (6 * 1000)) {
                showResumePrompt = true;
            }

            showAbRepeat = musicActivity.musicService.isAbLoopStartSet();
        } else {
            showResumePrompt = false;
            showAbRepeat = false;
        }

        // The A-B bar takes precedence, and the resume prompt is suppressed whenever it is shown.
        if (showAbRepeat) {
            showResumePrompt = false;

            // The A label shows the loop start time once one is set, and the B label shows the end
            // time while the loop is active; otherwise the plain letters are shown in colors[6].
            if (musicActivity.musicService.hasAbLoopStart()) {
                abRepeatAText.setTextColor(ThemeColors.colors[4]);
                abRepeatAText.setText(Toaster.formatDuration((int) musicActivity.musicService.getAbLoopStart(), false, 0));
            } else {
                abRepeatAText.setTextColor(ThemeColors.colors[6]);
                abRepeatAText.setText("A");
            }

            if (musicActivity.musicService.isAbLoopActive()) {
                abRepeatBText.setTextColor(ThemeColors.colors[4]);
                abRepeatBText.setText(Toaster.formatDuration((int) musicActivity.musicService.getAbLoopEnd(), false, 0));
            } else {
                abRepeatBText.setTextColor(ThemeColors.colors[6]);
                abRepeatBText.setText("B");
            }
            abRepeatContainer.setVisibility(View.VISIBLE);
        } else {
            abRepeatContainer.setVisibility(View.GONE);
        }

        if (showResumePrompt) {
            askResumeText.setText(getString(R.string.resume_last_position_q, Toaster.formatDuration((int) resumePosition, false, 0)));
            // hideResumeRunnable clears the pending flag and hides the prompt after 6000 ms unless
            // the user acts first.
            handler.postDelayed(hideResumeRunnable, 6 * 1000);
            askResumeLayout.setVisibility(View.VISIBLE);
        } else {
            askResumeLayout.setVisibility(View.GONE);
        }

        // The snack container is visible only while at least one of its two sections is visible.
        if (showAbRepeat || showResumePrompt)
            extraControlsSnack.setVisibility(View.VISIBLE);
        else
            extraControlsSnack.setVisibility(View.GONE);
    }

    public void loadLyrics() {
        if (lyricsView.getVisibility() == View.VISIBLE) {
            if (currentSong != null) {
                // Parsed lyrics are cached by song path, which is kept in lyrics.songPath, and are
                // reparsed when the song changes or the tag editor drops them.
                if (lyrics == null || lyrics.songPath == null || !lyrics.songPath.equals(currentSong.path)) {
                    // One-element array used as an out-parameter, so that LyricsReader can report
                    // whether the text it returned counts as valid lyrics.
                    boolean[] isLrcOut = new boolean[1];
                    String l = LyricsReader.getLyrics(currentSong, isLrcOut);
                    // With no lyrics found, the fallback message itself is parsed and shown as the
                    // lyrics text.
                    if (l == null) l = getString(R.string.no_embedded_lyrics_found_this_song);
                    lyrics = new LrcParser(currentSong.path, l);
                    lyrics.isValid = isLrcOut[0];
                }
                // Binds on every call, even on a cache hit, so the view is resynced with the
                // current song.
                lyricsView.bind(lyrics, this);
                updateLyricsVisibility();
            } else {
                hideLyrics();
            }
        }
    }

    /**
     * A song in favorites gets the filled icon with tint index -1; otherwise the border icon with
     * tint index 5. Without a song, only the border icon is set.
     */
    void updateFavoriteIcon() {
        if (musicActivity != null && currentSong != null) {
            if (FavoritesManager.getFavorites(getContext()).containsSong(currentSong)) {
                favoriteIcon.setColorTintIndex(-1);
                favoriteIcon.setImageResource(R.drawable.ic_action_favorite_filled_light);
            } else {
                favoriteIcon.setColorTintIndex(5);
                favoriteIcon.setImageResource(R.drawable.ic_action_favorite_border_light);
            }
        } else {
            favoriteIcon.setImageResource(R.drawable.ic_action_favorite_border_light);
        }
    }

    /**
     * Shows play when the service is paused or not bound, and pause otherwise; any exception
     * leaves the icon unchanged.
     */
    void updatePlayPauseIcon() {
        try {
            if (musicActivity != null && musicActivity.musicService != null) {
                if (musicActivity.musicService.paused) {
                    playIcon.setImageResource(R.drawable.ic_action_play_light);
                } else {
                    playIcon.setImageResource(R.drawable.ic_action_pause_light);
                }
            } else {
                playIcon.setImageResource(R.drawable.ic_action_play_light);
            }
        } catch (Exception ignore) {
            // do nothing.
        }
    }

    /**
     * Single dispatcher for the layout controls, the rows of the options dialog, and the clicks
     * that onTouch synthesizes for next and previous. Any click first closes an open options
     * dialog, so a chosen row closes the dialog before its action runs.
     */
    @Override
    public void onClick(View v) {
        if (optionsDialog != null && optionsDialog.isShowing()) {
            optionsDialog.dismiss();
            optionsDialog = null;
        }
        // skip the tap that comes right after the volume popup was dismissed
        if (dismissing) {
            dismissing = false;
            return;
        }

        switch (v.getId()) {
            // Tapping the album art opens the lyrics panel.
            case R.id.iv_darkThumbnail:
                if (currentSong != null) showLyrics();
                break;
            case R.id.iv_play:
                if (musicActivity.musicService != null) musicActivity.musicService.togglePlayPause();
                break;
            case R.id.tv_currentPos:
                // Toggles between elapsed and remaining time and persists it as RCPOS, which
                // onResume reads again.
                showRemainingTime = !showRemainingTime;
                prefs.edit().putBoolean("RCPOS", showRemainingTime).apply();
                updateProgress();
                break;
            case R.id.iv_favorite:
                if (currentSong != null) {
                    // addSong returning false is treated as "already a favorite", so the song is
                    // removed instead; each tap toggles membership.
                    if (FavoritesManager.getFavorites(getContext()).addSong(currentSong)) {
                        favoriteIcon.setColorTintIndex(-1);
                        favoriteIcon.setImageResource(R.drawable.ic_action_favorite_filled_light);
                    } else {
                        FavoritesManager.getFavorites(getContext()).removeSong(currentSong);
                        favoriteIcon.setColorTintIndex(5);
                        favoriteIcon.setImageResource(R.drawable.ic_action_favorite_border_light);
                    }

                    // Saved after either branch, and the notification is refreshed afterwards.
                    FavoritesManager.saveFavorites(getContext());

                    // refresh the open playlist view and leave it once no favorites remain
                    if (musicActivity.playlistsFragment != null && musicActivity.playlistsFragment.isAdded() && musicActivity.playlistsFragment.showingSongs && musicActivity.playlistsFragment.playlistType == 1) {
                        musicActivity.playlistsFragment.songsAdapter.refresh();
                        if (FavoritesManager.getFavorites(getContext()).isEmpty()) musicActivity.playlistsFragment.goBack();
                    }

                    MusicService.refreshNotification();
                }
                break;
            case R.id.iv_options:
                if (currentSong != null) {
                    View layout = LayoutInflater.from(getContext()).inflate(R.layout.layout_dialog_playing_song_options, null);
                    LinearLayout vg = layout.findViewById(R.id.ll_container);
                    int count = vg.getChildCount();
                    for (int i = 0; i < count; i++) {
                        View child = vg.getChildAt(i);
                        // Children whose tag is a single space get no listener.
                        if (!" ".equals(child.getTag())) child.setOnClickListener(this);
                    }
                    // if lyrics are not active
                    // darkThumbnail is used to show album art cover
                    if (darkThumbnail.getVisibility() == View.VISIBLE)
                        ((TextView) vg.findViewById(R.id.tv_showLyrics)).setText(R.string.show_embedded_lyrics);
                    else
                        ((TextView) vg.findViewById(R.id.tv_showLyrics)).setText(R.string.hide_embedded_lyrics);

                    optionsDialog = new MaterialDialog.Builder(getContext())
                            .customView(layout, false)
                            .build();
                    optionsDialog.show();
                }
                break;
            case R.id.iv_info:
            case R.id.tv_title:
                if (currentSong != null) musicActivity.showTagEditor(getContext(), currentSong);
                break;
            case R.id.tv_artist:
                if (currentSong != null) musicActivity.openArtist(currentSong, currentSong.artist);
                break;
            case R.id.tv_album:
                if (currentSong != null) musicActivity.openAlbum(currentSong, currentSong.album);
                break;
            case R.id.ll_repeatOptions:
                // Receives this fragment as its callback, which is how updateRepeatIcons runs
                // after a repeat mode change.
                RepeatDialog repeatDialog = new RepeatDialog(getContext(), queuePrefs, this);
                repeatDialog.dialog.show();
                break;
            case R.id.iv_next:
                if (musicActivity.musicService != null) musicActivity.musicService.playNext();
                break;
            case R.id.iv_prev:
                if (musicActivity.musicService != null) musicActivity.musicService.playPrevious();
                break;
            case R.id.iv_closeSnack:
                // The remembered position is cleared before the prompt is dismissed. hideResumeRunnable
                // runs inline here rather than from its timer.
                if (showResumePrompt) {
                    musicActivity.musicService.clearSongPosition();
                    hideResumeRunnable.run();
                }
                // Stopping the loop may throw; the error is printed and the bar is redrawn anyway.
                if (showAbRepeat) {
                    try {
                        musicActivity.musicService.stopAbLoop();
                    } catch (Exception ignore) {
                        ignore.printStackTrace();
                    }
                    updateResumeState();
                }

                break;
            case R.id.iv_closeLyrics:
            case R.id.lv_lyricsView:
                hideLyrics();
                break;
            case R.id.iv_volume:
                showVolumePopup();
                break;
            case R.id.iv_equalizer:
                musicActivity.openEqualizer();
                break;
            case R.id.iv_shuffle:
                // Toggles R_SM in queuePrefs and redraws the icons at once. When shuffle is turned
                // on, the current queue is marked shuffleStale, and a missing service or queue is
                // ignored silently.
                boolean isShuffled = !queuePrefs.getBoolean("R_SM", false);
                queuePrefs.edit().putBoolean("R_SM", isShuffled).apply();
                updateRepeatIcons();

                if (isShuffled) {
                    try {
                        musicActivity.musicService.getCurrentQueue().shuffleStale = true;
                    } catch (Exception ignore) {
                    }
                    Toaster.showToast(R.string.shuffle_mode_on, Toast.LENGTH_SHORT);
                } else {
                    Toaster.showToast(R.string.shuffle_mode_off, Toast.LENGTH_SHORT);
                }
                break;
            case R.id.tv_showLyrics:
                // The thumbnail being visible means the lyrics are hidden, so this row works as a
                // show/hide toggle.
                if (darkThumbnail.getVisibility() == View.VISIBLE) {
                    showLyrics();
                } else {
                    hideLyrics();
                }
                break;
            case R.id.iv_editLyrics:
                if (currentSong != null) musicActivity.showTagEditor(getContext(), currentSong, 1);
                break;
            case R.id.ll_add_to_a_playlist:
                if (currentSong != null) {
                    new AddToPlaylistDialog(getContext(), musicActivity, null, new AddToPlaylistDialog.Callback() {
                        @Override
                        public void onPlaylistSelected(Playlist playlist) {
                            playlist.addSong(currentSong);
                            FavoritesManager.savePlaylist(getContext(), playlist);
                        }
                    }).dialog.show();
                }
                break;
            case R.id.ll_add_to_a_queue:
                if (currentSong != null) {
                    // Final so that the dialog callback can use the one-song list after the user
                    // picks a queue.
                    final ArrayList<Song> songs = new ArrayList<>(1);
                    songs.add(currentSong);
                    new AddToQueueDialog(getContext(), musicActivity.musicService.queues, musicActivity.musicService.queueIndex, new AddToQueueDialog.Callback() {
                        @Override
                        public void onQueueSelected(int queueId) {
                            musicActivity.musicService.addSongsToQueueAt(songs, queueId, false);
                        }
                    }).dialog.show();
                }
                break;
            case R.id.ll_setAsRingtone:
                musicActivity.setAsRingtone(getContext(), currentSong);
                break;

            case R.id.ll_delete:
                if (currentSong != null) {
                    ArrayList<Song> songs = new ArrayList<>(1);
                    songs.add(currentSong);
                    MusicActivity.deleteSongs(getContext(), songs);
                }
                break;
            case R.id.ll_share:
                if (currentSong != null) {
                    ArrayList<Song> songs = new ArrayList<>(1);
                    songs.add(currentSong);
                    musicActivity.shareSongs(songs);
                }
                break;
            case R.id.ll_support_developer:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-developer.example/donate"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            // Both step buttons send a bare action intent to the service, and only while a song is
            // loaded.
            case R.id.iv_foreward10:
                if (currentSong != null)
                    getContext().startService(new Intent(getContext(), MusicService.class).setAction("AF10"));
                break;
            case R.id.iv_rewind10:
                if (currentSong != null)
                    getContext().startService(new Intent(getContext(), MusicService.class).setAction("AR10"));
                break;
            case R.id.ll_screen_shot:
                Rect rectOfVisibleAreaOfActivity = new Rect();
                Rect rectOfFitSystemRootView = new Rect();
                // Both rectangles are filled in by takeScreenshot and passed to the dialog
                // unchanged. A null bitmap shows an error toast and ends the case.
                Bitmap screenShotBitmap = Toaster.takeScreenshot(musicActivity, rectOfVisibleAreaOfActivity, rectOfFitSystemRootView);
                if (screenShotBitmap == null) {
                    Toaster.showToast(R.string.error_taking_screenshot, Toast.LENGTH_SHORT);
                    break;
                }

                //also fetch album art for background thumbnail
                Bitmap bmp = AppUtils.loadCoverBitmap(getContext(), currentSong.path, 0, 0, ThemeColors.backgroundDrawableRes);
                //if null, use the default drawable
                if (bmp == null) bmp = BitmapFactory.decodeResource(getResources(), ThemeColors.backgroundDrawableRes);


                new ScreenshotDialog(getContext(), screenShotBitmap, bmp,
                        ThemeColors.colors[5], rectOfVisibleAreaOfActivity, rectOfFitSystemRootView
                ).dialog.show();
                break;
            case R.id.tv_a:
                // Asks the service to set the A point, then redraws the bar to show the new start
                // time.
                if (musicActivity != null && musicActivity.musicService != null) {
                    musicActivity.musicService.setAbLoopStart();
                    updateResumeState();
                }
                break;
            case R.id.tv_abRepeat:
                if (musicActivity != null && musicActivity.musicService != null) {
                    musicActivity.musicService.startAbLoop();
                    updateResumeState();
                }
                break;
            case R.id.tv_askResumeToLastPos:
                // Seeks to the remembered position and clears resumePromptShown, so the prompt is
                // not offered again; resumePosition is zeroed whether or not the seek ran.
                if (resumePosition > 0) {
                    if (musicActivity != null && musicActivity.musicService != null && MusicService.prepared) {
                        musicActivity.musicService.resumePromptShown = false;
                        musicActivity.musicService.seekTo((int) resumePosition);
                        updateResumeState();
                    }
                    resumePosition = 0;
                }
                if (showAbRepeat && musicActivity != null && musicActivity.musicService != null) {
                    musicActivity.musicService.stopAbLoop();
                    updateResumeState();
                }
                break;
            case R.id.tv_b:
                if (musicActivity != null && musicActivity.musicService != null) {
                    // The B label toggles: it clears the loop end while the loop is active and
                    // sets it otherwise.
                    if (musicActivity.musicService.isAbLoopActive()) {
                        musicActivity.musicService.resetAbLoopEnd();
                    } else {
                        musicActivity.musicService.setAbLoopEnd();
                    }
                    updateResumeState();
                }
                break;
        }
    }

    /**
     * Clears the pending flag on the service instance, so that the check in updateResumeState
     * fails, then redraws. A missing instance throws and is only printed.
     */
    private Runnable hideResumeRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                MusicService.instance.resumePromptShown = false;
            } catch (Throwable ignore) {
                ignore.printStackTrace();
            }
            updateResumeState();
        }
    };

    /**
     * One rewind step per run. Callbacks are removed before reposting, so at most one copy is
     * queued, and posting continues every 700 ms while lastTouchTime shows the press is still
     * down.
     */
    private Runnable rewindRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentSong != null) {
                getContext().startService(new Intent(getContext(), MusicService.class).setAction("AR10"));
                handler.removeCallbacks(rewindRunnable);
                // if still tapping, perform again
                if (lastTouchTime > 0)
                    handler.postDelayed(rewindRunnable, LONG_CLICK_TIME_MILLIS);
            }
        }
    };

    /**
     * Forward twin of rewindRunnable, with the same single-queue repost rule.
     */
    private Runnable forwardRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentSong != null) {
                getContext().startService(new Intent(getContext(), MusicService.class).setAction("AF10"));
                handler.removeCallbacks(forwardRunnable);
                if (lastTouchTime > 0)
                    handler.postDelayed(forwardRunnable, LONG_CLICK_TIME_MILLIS);
            }
        }
    };

    /**
     * Splits next and previous presses into taps and holds. Example: a 300 ms press is under 700,
     * so onClick(nextIcon) plays the next song; a 1500 ms press fires forwardRunnable at 700 and
     * 1400 ms, giving two steps and no click. Returning true consumes every event, which is why
     * the tap is forwarded to onClick by hand.
     */
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        final int action = ev.getActionMasked();
        int x = (int) ev.getX(), y = (int) ev.getY();

        boolean isRewind = v == prevIcon;
        if (v == prevIcon || v == nextIcon) {
            if (action == MotionEvent.ACTION_DOWN) {
                lastTouchTime = System.currentTimeMillis();
                handler.postDelayed(isRewind ? rewindRunnable : forwardRunnable, LONG_CLICK_TIME_MILLIS);
                touchDownX = x;
                touchDownY = y;
            } else if (action == MotionEvent.ACTION_UP) {
                handler.removeCallbacks(isRewind ? rewindRunnable : forwardRunnable);
                long difference = System.currentTimeMillis() - lastTouchTime;
                if (difference < LONG_CLICK_TIME_MILLIS) {
                    onClick(isRewind ? prevIcon : nextIcon);
                }
                // Zeroing it stops any repost already queued by the step runnables.
                lastTouchTime = 0;
            } else {
                // Any other action, including a move, cancels the hold once the finger leaves the
                // 12 dp allowance around the touch-down point.
                if (Math.abs(x - touchDownX) > touchSlop || Math.abs(y - touchDownY) > touchSlop) {
                    handler.removeCallbacks(isRewind ? rewindRunnable : forwardRunnable);
                    lastTouchTime = 0;
                }
            }
        }
        return true;
    }

    /**
     * Returns true so a long press is never also delivered as a click.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.iv_darkThumbnail:
                if (currentSong != null) {
                    new MaterialDialog.Builder(getContext())
                            .items(new CharSequence[]{getString(R.string.view_album_art), getString(R.string.change_album_art)})
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                    // Row 1 opens the tag editor; row 0 opens IVActivity with the
                                    // song path.
                                    if (position == 1)
                                        musicActivity.showTagEditor(getContext(), currentSong, 2);
                                    else if (position == 0 && currentSong != null)
                                        PlayerFragment.this.startActivity(new Intent(getContext(), IVActivity.class).putExtra("path", currentSong.path));
                                }
                            }).show();
                }
                break;
            case R.id.iv_play:
                if (currentSong != null) {
                    // Restarting pauses playback if it is running, then seeks to 0, so the song
                    // waits at the start.
                    if (MusicService.prepared) {
                        if (!musicActivity.musicService.paused) musicActivity.musicService.togglePlayPause();
                        musicActivity.musicService.seekTo(0);
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Redraws the song repeat, queue repeat and shuffle icons from queuePrefs; both repeat keys
     * default to 2, and values 1 to 3 each select their own icon.
     */
    @Override
    public void updateRepeatIcons() {
        int repeatState = queuePrefs.getInt("RSM", 2);
        int drawableId = 0;
        switch (repeatState) {
            case 1:
                drawableId = R.drawable.ic_single_song;
                break;
            case 2:
                drawableId = R.drawable.ic_next_song;
                break;
            case 3:
                drawableId = R.drawable.ic_repeat_song;
                // Both repeat icons and the shuffle icon are read from queuePrefs, the same store
                // the shuffle tap writes.
                break;
        }
        repeatSongIcon.setImageResource(drawableId);
        repeatState = queuePrefs.getInt("RQM", 2);
        drawableId = 0;
        switch (repeatState) {
            case 1:
                drawableId = R.drawable.ic_single_queue;
                break;
            case 2:
                drawableId = R.drawable.ic_next_queue;
                break;
            case 3:
                drawableId = R.drawable.ic_repeat_queue;
                break;
        }
        repeatQueueIcon.setImageResource(drawableId);

        boolean isShuffled = queuePrefs.getBoolean("R_SM", false);
        if (isShuffled)
            shuffleIcon.setImageResource(R.drawable.ic_shuffle_dark);
        else
            shuffleIcon.setImageResource(R.drawable.ic_shuffle_off);
    }

    @Override
    public void onDestroy() {
        if (volumePopup != null) {
            // The popup's own dismiss timer is cancelled before dismissing, so it cannot fire
            // after the fragment is gone.
            volumePopup.handler.removeCallbacks(volumePopup.dismissRunnable);
            volumePopup.dismiss();
        }
        handler.removeCallbacks(progressUpdater);
        // Clears every other pending runnable on this handler as well, including the resume
        // timeout, the rewind and forward repeats and the dismiss-guard reset.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        progressUpdater = null;
        musicActivity = null;

        currentPosText = null;
        titleText = null;
        durationText = null;
        artistText = null;
        albumText = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Reread on each resume so the label mode matches the stored RCPOS value.
            showRemainingTime = prefs.getBoolean("RCPOS", false);
            volumeIcon.setImageResource(Toaster.getVolumeIcon(musicActivity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                    musicActivity.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));

            // progressUpdater refreshes only while autoUpdateProgress is true, so it is set before the
            // first post. The updater then reposts itself every 1000 ms.
            autoUpdateProgress = true;
            handler.postDelayed(progressUpdater, 1000);

            refreshSongInfo();
            updateRepeatIcons();
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * With the popup open, the key adjusts the popup and is reported as consumed. Otherwise only
     * the icon is updated to the clamped next level and false is returned. Example: max 15 at 15,
     * volume up stays at 15.
     */
    public boolean onVolumeKey(int keyCode) {
        if (volumePopup != null && volumePopup.isShowing()) {
            volumePopup.adjustVolumeByKey(keyCode);
            return true;
        } else {
            int streamVolume = musicActivity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = musicActivity.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int vol = streamVolume;
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                vol++;
                if (vol > maxVolume) vol = maxVolume;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                vol--;
                if (vol < 0) vol = 0;
            }
            onVolumeChanged(vol);
        }
        return false;
    }

    @Override
    public float getPlaybackSpeed() {
        // PlaybackParams speed is read only above API level M; older devices, a missing player or
        // any error give 1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            try {
                if (MusicService.mediaPlayer != null && MusicService.instance != null)
                    return MusicService.mediaPlayer.getPlaybackParams().getSpeed();
            } catch (Throwable ignore) {
                ignore.printStackTrace();
            }
        }
        return 1f;
    }

    @Override
    public void onVolumeChanged(int volume) {
        // Updates only the icon; the stream volume itself is not changed here.
        volumeIcon.setImageResource(Toaster.getVolumeIcon(volume, musicActivity.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
    }

    @Override
    public void onBackgroundTap() {
        hideLyrics();
    }

    @Override
    public boolean isPlaying() {
        // Requires isAdded(), pager item 1 and visible lyrics all at the same time.
        return isAdded() && musicActivity.viewPager.getCurrentItem() == 1 && lyricsView.getVisibility() == View.VISIBLE;
    }

    /**
     * True only when the service exists and is prepared, has a player, and is not paused; any
     * Throwable gives false.
     */
    @Override
    public boolean isActive() {
        boolean a = false;
        try {
            MusicService v = MusicService.instance;
            a = v != null && MusicService.prepared && MusicService.mediaPlayer != null && !v.paused;
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
        return a;
    }

    /**
     * Creates the popup once and registers this fragment as its dismiss listener; each call
     * resyncs its level with the current stream volume.
     */
    public VolumePopup getVolumePopup() {
        if (volumePopup == null) {
            volumePopup = new VolumePopup(getContext(), musicActivity.audioManager, this);
            volumePopup.setOnDismissListener(this);
        }

        volumePopup.setVolumeLevel(musicActivity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                musicActivity.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

        return volumePopup;
    }

    /**
     * Positions the popup from the volume icon's on-screen rectangle, shifted 3 units left and 14
     * units up, where p is one dp5 dimension in pixels. The dismiss timer is then restarted.
     */
    private void showVolumePopup() {
        try {
            volumePopup = getVolumePopup();
            Rect rect = new Rect();
            volumeIcon.getGlobalVisibleRect(rect);
            int p = (int) getContext().getResources().getDimension(R.dimen.dp5);
            volumePopup.showAtLocation(volumeIcon, 0, rect.left - p * 3, rect.top - p * 14);

            volumePopup.resetDismissTimer();
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
    }

    /**
     * Raises the guard that onClick checks, and clears it after 300 ms in case no tap arrives to
     * consume it.
     */
    @Override
    public void onDismiss() {
        dismissing = true;
        if (handler != null)
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissing = false;
                }
            }, 300);
        if (volumePopup != null) volumePopup.cancelDismissTimer();
    }

    /**
     * The back press only closes an open volume popup; otherwise it returns false, leaving back
     * handling to the caller.
     */
    @Override
    public boolean goBack() {
        boolean handled = false;
        if (volumePopup != null && volumePopup.isShowing()) {
            volumePopup.dismiss();
            handled = true;
        }
        return handled;
    }
}
