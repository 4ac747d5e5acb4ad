/*
 * Runs the background music player. It keeps a stack of song queues with an index for the playing
 * one, and drives one static MediaPlayer through reset, setDataSource and a synchronous prepare in
 * playCurrent. onPrepared then seeks to the saved progress, requests audio focus and fades
 * playback in. Commands arrive as Intent actions in onStartCommand, including those sent by the
 * notification's buttons, and most of them call initService first so the queues and player exist.
 * Track and play-state changes flow into updateNotification, the media session and the widgets.
 * saveQueues writes a snapshot of the queue stack on a background task.
 */
package com.norsanor.player.free.download;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.app.NotificationCompat.MediaStyle;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.graphics.Palette;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

import in.jalnerex.utils.NotificationBuilder;
import in.jalnerex.utils.SongSerializer;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Creates a {@link MediaPlayer} and extends {@link Service}.
 */
public class MusicService extends Service implements AudioManager.OnAudioFocusChangeListener,
											         MediaPlayer.OnCompletionListener,
                                                     MediaPlayer.OnErrorListener,
												  	 MediaPlayer.OnPreparedListener
{
	private static final String TAG="JSTMUSIC2";
	/**
	 * The one player instance, shared with other classes. createPlayer replaces it, and onDestroy
	 * releases it and sets it to null, so readers check both this field and prepared before using
	 * it.
	 */
	static VolumeMediaPlayer mediaPlayer;
    /**
     * Listening-time bookkeeping. playStartTime marks when playback last resumed, and playedMillis
     * sums the spans actually played. recordPlayTime compares that sum with a share of the song
     * duration and then resets both fields.
     */
    private long playStartTime,playedMillis;
	/**
	 * Set in onPrepared and cleared at the start of playCurrent, and wherever the player is
	 * released or about to move to another song. Position reads, seeks and A-B loop updates are
	 * guarded by it.
	 */
	static boolean prepared=false;
    /**
     * Set once createPlayer has configured a new player. openEffectSession broadcasts only while
     * it is set, and onDestroy releases the player only when it is set.
     */
    static boolean playerReady=false;
    /**
     * Path of the song playCurrent last tried to load, set before the file-exists check and
     * cleared in onDestroy.
     */
    public static String currentPath;
	/**
	 * Set whenever the playing queue switches or receives inserted songs, with lastQueueIndex
	 * holding the queue that was current at that moment. Neither field is cleared in this class.
	 */
	static boolean queueChanged;
	static int lastQueueIndex;
    /**
     * Set by playQueueItem when a song is picked directly from a queue.
     */
    boolean queueItemChanged;
    // Whether choosing a queue item also moves the pager from the queue to the player page (PP key
    // B_PF_QJTP); read when the item is chosen.
    boolean autoSwitchPage;
	/**
	 * Set on creation and by the media observer for changes not flagged as self changes. It is not
	 * cleared in this class.
	 */
	boolean contentChanged=false;
    /**
     * Queue stack: index 0 is the oldest and new queues are pushed on top. addQueue and
     * addSongsToQueueAt drop index 0 once the size passes 20, shifting queueIndex down to keep it
     * on the same queue.
     */
    Stack<SongQueue> queues;
    /**
     * Index into queues of the queue being played. getCurrentQueue clamps it to the last index
     * when it runs past the end.
     */
    int queueIndex;
    /**
     * The bound UI's listener, set through setCallback and cleared in onUnbind and onDestroy.
     * Every use checks it for null.
     */
    QueueCallback callback;
    /**
     * Built-in effects attached with priority 0 to the player's audio session. setupEffects
     * creates each only when it is null, and releaseEffects releases and nulls all three so the
     * next player gets fresh ones.
     */
    static Equalizer equalizer;
    static BassBoost bassBoost;
    static Virtualizer virtualizer;

    /**
     * Set by initService and cleared first in onDestroy. refreshNotification reaches the running
     * service through it.
     */
    static MusicService instance;
    /**
     * Time of the most recent saveQueues request. Each background write compares its own request
     * time with it and skips itself when a newer request exists.
     */
    public static long lastSaveTime;

    /**
     * Static entry point for other classes to redraw the notification. It does nothing before
     * initService has run, and any error is only printed.
     */
    public static void refreshNotification() {
        try {
            if(instance != null) instance.updateNotification();
        } catch (Throwable e) {e.printStackTrace();}
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE directly to the Widget4X1 provider with the ids of all its
     * placed widgets, so each one redraws from the current service state.
     */
    private void updateWidget4X1() {
    	AppWidgetManager awMan=AppWidgetManager.getInstance(getApplication());
        Intent intent=new Intent(this,Widget4X1.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        //Update specific
        int[] widgetIDs=awMan.getAppWidgetIds(new ComponentName(this,Widget4X1.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,widgetIDs);
        sendBroadcast(intent);
    }
    /**
     * Same explicit update broadcast as updateWidget4X1, aimed at the Widget4X1Adv provider.
     */
    private void updateWidget4X1Adv() {
    	AppWidgetManager awMan=AppWidgetManager.getInstance(getApplication());
        Intent intent=new Intent(this,Widget4X1Adv.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        //Update specific
        int[] widgetIDs=awMan.getAppWidgetIds(new ComponentName(this,Widget4X1Adv.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,widgetIDs);
        sendBroadcast(intent);
    }
    /**
     * Besides the update broadcast, tells the widget manager that the play-queue list data changed
     * so the list is refilled. It is limited to Honeycomb and later, where collection widgets
     * exist.
     */
    void updateWidget4X3() {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
        	AppWidgetManager awMan=AppWidgetManager.getInstance(getApplication());
            Intent intent=new Intent(this,Widget4X3.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            //Update specific
            int[] widgetIDs=awMan.getAppWidgetIds(new ComponentName(this,Widget4X3.class));
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,widgetIDs);
            sendBroadcast(intent);
            //Update ListView
            awMan.notifyAppWidgetViewDataChanged(widgetIDs,R.id.lv_playQueueWidget);
        }
    }

	/**
	 * When the service was never started, it only stops TaskSaviour. Otherwise it stores the
	 * player's position into the current queue, hands the live stack to MyApplication's cache, and
	 * writes a snapshot from an AsyncTask. Example: requests at t=100 and t=105 set lastSaveTime
	 * to 105, so the task stamped 100 skips and only the later snapshot is written. Two requests
	 * in the same millisecond both write.
	 */
	public void saveQueues() {
	    try {
	        if(!serviceStarted) stopService(new Intent(this, TaskSaviour.class));
		    else {
                final long now=lastSaveTime=System.currentTimeMillis();
                // The stack and index are captured now, and the background write gets a copy of
                // each queue, so it writes the values from the moment of the request.
                final Stack<SongQueue> queue=queues;
                final Stack<SongQueue> copy=new Stack<>();
                final int index=queueIndex;
                if(queue!=null) {
                    try {
                        // The position is read only while prepared, because the player holds no
                        // usable position during reset or prepare.
                        if(mediaPlayer != null && prepared)
                            getCurrentQueue().setProgress(mediaPlayer.getCurrentPosition());
                    } catch (Throwable e) { e.printStackTrace(); }
                    // The cache receives the live stack and index, not the copy, so it keeps
                    // changing with later edits until the next save.
                    MyApplication.setQueueState(new SongSerializer.SongFileStore.QueueState(queue,index));// update cached queue
                    for(SongQueue q:queue) {
                        // Each copy keeps the queue's songs, position, name and progressMils as
                        // they were at request time.
                        SongQueue c=new SongQueue(q.songs,q.position,q.queueName);
                        c.progressMils=q.progressMils;
                        copy.add(c);
                    }

                    // only the most recent save request writes the file
                    new AsyncTask<Void,Void,Void>() {
                        @Override
                        protected Void doInBackground(Void[] params) {
                            if(lastSaveTime<=now)
                                saveQueueState(copy,index);
                            return null;
                        }
                    }.execute();
                }
            }
        } catch (Throwable e) { e.printStackTrace(); }
    }
    /**
     * Stops the service only when initService never ran. A started service stays alive.
     */
    private void stopIfIdle() {
        if(!serviceStarted) stopSelf();
    }
    /**
     * Last sampled output state. onHeadsetChanged compares it with the new state to tell connects
     * from disconnects.
     */
    boolean headsetConnected;
    private BroadcastReceiver headsetReceiver;

    /**
     * Creates the receiver once and samples the current output state before registering, so the
     * first broadcast is compared against the real state. It listens for wired plug events and
     * Bluetooth ACL connect and disconnect, at the highest priority.
     */
    private void registerHeadsetReceiver() {
		if(headsetReceiver==null) headsetReceiver=new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				MusicService.this.onHeadsetChanged();
			}
		};
		headsetConnected=MusicService.this.audioManager.isBluetoothA2dpOn()|| MusicService.this.audioManager.isWiredHeadsetOn();
		IntentFilter intentFilter=new IntentFilter();
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
			else intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);//audio connect/disconnect
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);//audio connect/disconnect
		intentFilter.setPriority(Integer.MAX_VALUE);
		registerReceiver(headsetReceiver,intentFilter);
	}
	
	/**
	 * Nulls the field after unregistering, so a second call does nothing.
	 */
	public void unregisterHeadsetReceiver() {
		if(headsetReceiver!=null) unregisterReceiver(headsetReceiver);
		headsetReceiver=null;
	}
	
	/**
	 * Either Bluetooth A2DP output or a wired headset counts as connected.
	 */
	public static boolean isHeadsetConnected(AudioManager audioManager) {
		return audioManager.isBluetoothA2dpOn()||audioManager.isWiredHeadsetOn();
	}

	/**
	 * Builds a fresh player and reloads the current song. The preference listener posts it 3 s
	 * after releasing the old player when the built-in equalizer is chosen.
	 */
	private Runnable recreatePlayerRunnable=new Runnable() {public void run() {createPlayer();playCurrent();}};
	
	/**
	 * Any gain resumes playback only when pausedByFocusLoss shows this listener did the pausing.
	 * Any other change (loss, transient loss or duck) pauses when B_R_AF (default true) allows and
	 * sets the flag. Example: a call arrives while playing, focus is lost, playback pauses and the
	 * flag is set; the call ends, focus returns, the flag clears and togglePlayPause resumes.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		try {
			if(focusChange==AudioManager.AUDIOFOCUS_GAIN) {
				if(pausedByFocusLoss) {
					pausedByFocusLoss=false;
					if(paused) togglePlayPause();
				}
			} else {
				boolean q=prefs.getBoolean("B_R_AF",true);
				if(!paused&&q) {
					pausedByFocusLoss=true;
					togglePlayPause();
				}
				// The lock screen is closed on every non-gain change, even when B_R_AF stops the
				// pause.
				LockScreenActivity.close();
			}
		} catch(Throwable e) { e.printStackTrace(); }
	}
    /**
     * paused is true whenever playback is not meant to run. pausedByFocusLoss marks a pause caused
     * by focus loss; it is cleared on focus gain or when output becomes noisy.
     */
    boolean paused,pausedByFocusLoss;
	@Override
	public IBinder onBind(Intent intent) {return new ServiceBinder(this);}
    //region OnCompletionListener
	@Override
	public void onCompletion(MediaPlayer mp) {
	    // On Marshmallow and later, a missing storage permission stops the service here.
	    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) checkPermissions();
		// The finished song's remembered position is reset so it is not offered for resume next
		// time.
		clearSongPosition();
        int rsm=queuePrefs.getInt("RSM",2);
        if(rsm==2) {
            boolean b=playNext();
            if(!b&&(!prepared||!mediaPlayer.isPlaying())) {
                // Play time is recorded while the finished song is still current, so the full
                // listen counts toward its play statistics.
                recordPlayTime();
                getCurrentQueue().setProgress(0);
                paused=true;
                playCurrent();
            }
        } else if(rsm==1) {
            recordPlayTime();
            getCurrentQueue().setProgress(0);
            paused=true;
            playCurrent();
        } else if(rsm==3) {
            recordPlayTime();
            getCurrentQueue().setProgress(0);
            paused=false;
            playCurrent();
        }
	}
    //endregion
	@Override
	public void onCreate() {
		super.onCreate();
        handler=new Handler(getMainLooper());
		prefs=getSharedPreferences("PP",MODE_PRIVATE);
		// FLAG_UPDATE_CURRENT with a fixed request code and action gives scheduleAutoClose and
		// onDestroy the same PendingIntent, so alarmManager.cancel matches the pending alarm.
		Intent intent=new Intent(getApplicationContext(),MyReceiver.class).setAction("ACTION_AUTO_CLOSE");
	    autoCloseIntent=PendingIntent.getBroadcast(getApplicationContext(),0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager=(AlarmManager)getSystemService(ALARM_SERVICE);
	    audioManager=(AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE);
	    headsetConnected=isHeadsetConnected(audioManager);
		contentChanged=true;
		registerMediaObserver();
	}
	/**
	 * A connected-to-disconnected change calls onBecomingNoisy, which may pause. A
	 * disconnected-to-connected change stops a never-started service, and so does an event with no
	 * change. The new state is stored afterwards for the next comparison.
	 */
	public void onHeadsetChanged() {
		boolean connected=isHeadsetConnected(audioManager);
		if(headsetConnected && !connected) onBecomingNoisy();
		else if(!headsetConnected&&connected) stopIfIdle();
		else if(!serviceStarted) stopSelf();
		headsetConnected=connected;
	}
	
	/**
	 * Reacts only to the equalizer choice key. "0" selects the built-in effects: playback pauses
	 * at once, the system session is closed, effects are released, queues saved, and the player
	 * released and rebuilt after 3 s. Any other value disables and releases the built-in effects,
	 * opens a system effect session and shows a toast.
	 */
	class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		@Override
		public void onSharedPreferenceChanged(final SharedPreferences preferences, String key) {
            if(key.equals(getResources().getString(R.string.key_equalizer_to_use))) {
                if(preferences.getString(getResources().getString(R.string.key_equalizer_to_use),"0").equals("0")) {
	                if(MusicService.prepared && MusicService.mediaPlayer!=null && !paused) {
		                togglePlayPause(1);
		                // paused is set back to false so that, once the rebuilt player is
		                // prepared, onPrepared sees it as playing and fades it back in.
		                paused = false;
	                }
                    closeEffectSession();
                    releaseEffects();
                    saveQueues();
                    // prepared is cleared before release so no caller reads the position of the
                    // released player.
                    MusicService.prepared = false;
                    mediaPlayer.release();
                    // Removing pending runs first means repeated switches within 3 s rebuild the
                    // player only once.
                    handler.removeCallbacks(recreatePlayerRunnable);
                    handler.postDelayed(recreatePlayerRunnable,3000);
                } else {
                    disableEffects();
                    releaseEffects();
                    openEffectSession();
                    Toast.makeText(MusicService.this,R.string.not_all_device_support_system_eq,Toast.LENGTH_SHORT).show();
                }
            }
		}
	}
	private PreferenceListener preferenceListener;
	
	/**
	 * False until initService runs. Many command handlers call initService when it is false, and
	 * several paths stop an unstarted service instead of acting.
	 */
	boolean serviceStarted=false;
	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		if(intent!=null) {
			String act=intent.getAction();
            if(act.equals("ACTION_INIT")) {
                initService();
			} else if(act.equals("ACTION_NEXT")) {
                playNextTrack();
			} else if(act.equals("ACTION_PREV")) {
                playPreviousTrack();
			} else if(act.equals("ACTION_PLAY_PAUSE")) {
                togglePlayPause();
			} else if(act.equals("ACTION_PLAY")) {
                // ACTION_PLAY and ACTION_PAUSE toggle only when the state differs, so repeating
                // either has no effect, unlike ACTION_PLAY_PAUSE.
                if(!serviceStarted) initService();
                if (paused) togglePlayPause();
            } else if(act.equals("ACTION_PAUSE")) {
                if(!serviceStarted) initService();
                if (!paused) togglePlayPause();
			} else if(act.equals("ACTION_SEEK")) {
				long ms=intent.getLongExtra("EXTRA_SEEKMILL",-1);
				// Positions from 0 on are sought. A missing extra is ignored.
				if(ms>=0) seekTo((int)ms);
			} else if(act.equals("ACTION_WQJTS")) {
				// A missing E_WQSI gives -1, which selectQueueFromWidget ignores after starting
				// the service.
				int i=intent.getIntExtra("E_WQSI",-1);
				selectQueueFromWidget(i);
			} else if(act.equals("ACTION_HSH")) {
                // EXTRA_KA carries a KeyEvent action. A missing extra gives -1, which
                // handleHeadsetKey ignores because it reacts only to ACTION_DOWN.
                handleHeadsetKey(intent.getIntExtra("EXTRA_KA",-1));
            } else if(act.equals("ACTION_CLOSE")) {
				if(callback!=null) callback.onServiceClose();
				stopSelf();
			} else if(act.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				onBecomingNoisy();
			} else if(act.equals("ACTION_AUTO_CLOSE")) {
                // The auto-close alarm is ignored while the app is visible or a prepared song is
                // playing.
                if(MyApplication.isAppVisible() || (prepared && mediaPlayer!=null && !paused)) return super.onStartCommand(intent,flags,startId);
                if(callback!=null) callback.onServiceClose();
				stopSelf();
			} else if(act.equals("ACTION_SLEEP_TIMER_CLOSE")) {
                // The sleep timer closes the service unconditionally after a toast and telling the
                // bound UI.
                Toast.makeText(this,R.string.app_closed_because_of_sleep_timer,Toast.LENGTH_LONG).show();
                if(callback!=null) callback.onServiceClose();
				stopSelf();
			} else if(act.equals("AF10")) {
			    if(!serviceStarted) initService();
				seekForward10s();
			} else if(act.equals("AR10")) {
                if(!serviceStarted) initService();
				seekBack10s();
			} else if("musicolet.media.r.1".equals(act)) {
			    if(!serviceStarted) initService();
			    if(getCurrentQueue().isEmpty())
			        MediaSessionHelper.playFromMediaId(this, "musicolet.media.r.2");
			    else {
                    if(paused) {
                        paused = false;
                        playCurrent();
                    }
                }
			} else if("ACT_MID".equals(act)) {
                if(!serviceStarted) initService();
			    String mid=intent.getStringExtra("EXT_MID");
			    MediaSessionHelper.playFromMediaId(this,mid);
			} else if("ACT_S_P".equals(act)) {
                if(!serviceStarted) initService();
                MediaSessionHelper.playFromSearch(this,intent.getStringExtra("EXT_S_Q"),intent.getBundleExtra("EXT_S_E"));
			} else if("ACT_FAV".equals(act)) {
				try {
					final Context ct=MusicService.this;
					String songJson=intent.getStringExtra("EXT_SPTH");
					Song s=SongSerializer.SongJson.songFromJson(new JSONObject(songJson));
					if(s!=null) {
						if(FavoritesManager.getFavorites(ct).containsSong(s)) FavoritesManager.getFavorites(ct).removeSong(s);
						else FavoritesManager.getFavorites(ct).addSong(s);
						FavoritesManager.saveFavorites(getApplicationContext());

						MusicActivity mact=MusicActivity.instance;
						Song ss=getCurrentSong();
						if(s.equals(ss)) {
							if(mact!=null) {
								if(mact.playerFragment != null && mact.playerFragment.isAdded()) mact.playerFragment.updateFavoriteIcon();
								if(mact.playlistsFragment!=null && mact.playlistsFragment.isAdded() && mact.playlistsFragment.showingSongs && mact.playlistsFragment.playlistType==1) {
									mact.playlistsFragment.songsAdapter.refresh();
									if(FavoritesManager.getFavorites(MyApplication.getAppContext()).isEmpty()) mact.playlistsFragment.goBack();
								}
							}
							updateNotification();
						}
					}
				} catch(Throwable e) {e.printStackTrace();}
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}

    /**
     * One-time setup on the first command. It takes the queue state cached by MyApplication,
     * clamps the index, makes sure one queue exists, and starts paused with auto-close scheduled.
     * It then builds the player, loads the current song without playing it, and registers the
     * screen and headset receivers. serviceStarted and instance are set even on repeat calls.
     */
    private void initService() {
        if(!serviceStarted) {
            queuePrefs=getSharedPreferences("RPN",MODE_PRIVATE);
            preferenceListener=new PreferenceListener();
            prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
            // Starting from null means a failed load falls into the fresh-queue branch below.
            queues=null;
            NotificationArtUpdater.ArtCache.clear();
            try {
                SongSerializer.SongFileStore.QueueState qs=MyApplication.getQueueState();
                queues=qs.queue;
                queueIndex=qs.index;
                // Example: a saved index 3 with only 2 queues becomes 1.
                if(queueIndex>=queues.size()) queueIndex=queues.size()-1;
            } catch(Throwable e) { e.printStackTrace(); }
            if(queues==null||queues.size()==0) {
                queues=new Stack<>();
                // With an empty stack, addQueue's single-empty-queue check is false, so it only
                // pushes the new empty queue.
                addQueue(new ArrayList<Song>(),0,Toaster.nextQueueName(getApplicationContext(),queues));
                queueIndex=0;
            }
            // paused is set before playCurrent so the first prepare does not start playback.
            // firstPrepare makes onPrepared skip saving for this initial load.
            paused=true;
            scheduleAutoClose();
            sleepTimerEnd=-1;
            firstPrepare=true;
            createPlayer();
            playCurrent();
            registerScreenReceiver();
            registerHeadsetReceiver();
        }
        serviceStarted=true;
        instance=this;
    }

    /**
     * i is a song position in the current queue. It is also stored in WidgetService before that
     * song is played; negative values do nothing.
     */
    private void selectQueueFromWidget(int i) {
        if(!serviceStarted) initService();
        if(i>=0) {
            WidgetService.getInstance(getApplicationContext()).currentPosition = i;
            playQueueItem(queueIndex,i);
        }
    }

	/**
	 * Each call registers a new LockScreenReceiver for screen on and off; unregisterScreenReceiver
	 * removes it in onDestroy.
	 */
	private void registerScreenReceiver() {
		IntentFilter intentFilter=new IntentFilter(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenReceiver=new LockScreenReceiver();
		registerReceiver(screenReceiver,intentFilter);
	}
	
	private void unregisterScreenReceiver() {
		if(screenReceiver!=null) {
			unregisterReceiver(screenReceiver);
			screenReceiver=null;
		}
	}
	
	private BroadcastReceiver screenReceiver;

	/**
	 * Cancels any pending image loads into both targets and drops the references.
	 */
	private void unregisterAlbumArt() {
		if(MyApplication.imageLoader!=null) {
            MyApplication.imageLoader.cancelRequest(albumArtNotifier);
            MyApplication.imageLoader.cancelRequest(artworkTarget);
		}
		artworkTarget=null;
		albumArtNotifier=null;
	}

	/**
	 * Drops the cached notification art and any art still loading for it, then sends the session
	 * metadata again, which carries album art only while B_SYSLCSBG is set.
	 */
	void clearNotificationArt() {
		// The updater is marked cancelled through its shared flag as well as having its request
		// cancelled. The session metadata is then rebuilt through refreshMediaSession.
		if(albumArtNotifier!=null) {
			albumArtNotifier.cancelledFlag[0]=true;
			MyApplication.imageLoader.cancelRequest(albumArtNotifier);
			albumArtNotifier=null;
		}
		NotificationArtUpdater.ArtCache.clear();
		refreshMediaSession();
	}
    //region SONG OPERATIONS
	public boolean playNext() {
        if(!serviceStarted) initService();

		saveCurrentPosition();
		// prepared is cleared for the move but saved first, so every false return restores it and
		// the still-loaded song stays usable.
		boolean prepare=prepared;
		prepared=false;
        int repeatMode=queuePrefs.getInt("RQM",2);
        boolean repeatShuffleMode=queuePrefs.getBoolean("R_SM",false);

		if(!getCurrentQueue().isEmpty()&&!getCurrentQueue().isAtLast(repeatShuffleMode)) {
            recordPlayTime();
			getCurrentQueue().next(repeatShuffleMode);
		} else if(repeatMode==2) {
			// Both flags describe the layout before an empty queue is dropped. Example: 3 queues
			// with index 1 moving to an empty queue 2; removeQueue clamps the index to 1, now the
			// last, so the end-of-last-queue rule applies again. With 4 queues, index 0 moving to
			// an empty queue 1, removal leaves index 1 on the former queue 2, so no extra step is
			// needed.
			boolean atLast=queueIndex==queues.size()-1;
            boolean beforeLast=queueIndex==queues.size()-2;
			if(atLast) {
			    boolean n=queuePrefs.getBoolean("R_SFFQ",false);
			    if(n) {
			        recordPlayTime();
					queueIndex=0;
                    queueChanged=true;
                    lastQueueIndex=queueIndex;
				} else {
				    Toaster.showToast(repeatShuffleMode?getString(R.string.end_of_last_queue_shuffle):getString(R.string.end_of_last_queue),Toast.LENGTH_SHORT);
                    prepared=prepare;
                    return false;
                }
            } else {
                recordPlayTime();
                queueIndex++;
                queueChanged=true;
                lastQueueIndex=queueIndex;
            }
            // an empty queue is dropped and playback moves on to the following one
            if(getCurrentQueue().isEmpty()) {
                removeQueue(queueIndex);
                if(beforeLast) {
                    if(queueIndex==queues.size()-1) {
						boolean n=queuePrefs.getBoolean("R_SFFQ",false);
						if(n) {
							recordPlayTime();
							queueIndex=0;
							queueChanged=true;
							lastQueueIndex=queueIndex;
						} else {
							Toaster.showToast(repeatShuffleMode?getString(R.string.end_of_last_queue_shuffle):getString(R.string.end_of_last_queue),Toast.LENGTH_SHORT);
							prepared=prepare;
							return false;
						}
                    } else {
                        recordPlayTime();
                        queueIndex++;
                        queueChanged=true;
                        lastQueueIndex=queueIndex;
                    }
                }
            }
            // The new queue starts at its first song, taken in shuffle order when R_SM is set.
            getCurrentQueue().goToFirst(repeatShuffleMode);
		} else {
            if(repeatMode==1) {
                prepared=prepare;
                Toaster.showToast(repeatShuffleMode?getString(R.string.end_of_current_queue_shuffle):getString(R.string.end_of_current_queue),Toast.LENGTH_SHORT);
                return false;
            } else if(repeatMode==3) {
                recordPlayTime();
				getCurrentQueue().goToFirst(repeatShuffleMode);
            }
        }
		// Progress 0 keeps onPrepared from seeking into the new song.
		getCurrentQueue().setProgress(0);
		playCurrent();
        return true;
	}
	/**
	 * With key_previous_button_behaviour 1 and more than 10 s played, it restarts the song instead
	 * of going back. When paused, it reloads the song at 0 and returns true; when playing, it only
	 * seeks and returns false. Example: at 10,500 ms it restarts; at 9,000 ms it goes to the
	 * previous song. Shuffle forces repeat mode 3, so previous wraps within the queue.
	 */
	public boolean playPrevious() {
        if(!serviceStarted) initService();
        saveCurrentPosition();
        try {
            int c=Integer.parseInt(prefs.getString(getResources().getString(R.string.key_previous_button_behaviour),"0"));
            if(c==1 && prepared && mediaPlayer!=null && mediaPlayer.getCurrentPosition()>10000) {//restart the song instead of going back
                recordPlayTime();
                mediaPlayer.seekTo(0);
                if(paused) {
                    getCurrentQueue().setProgress(0);
                    playCurrent();
                    return true;
                }
                return false;
            }
        }catch(Exception e){e.printStackTrace();}
		boolean prepare=prepared;
		prepared=false;
        int repeatMode=queuePrefs.getInt("RQM",2);
        boolean repeatShuffleMode=queuePrefs.getBoolean("R_SM",false);
        if(repeatShuffleMode) repeatMode=3;

		if(!getCurrentQueue().isEmpty()&&!getCurrentQueue().isAtFirst(repeatShuffleMode)) {
            recordPlayTime();
			getCurrentQueue().previous(repeatShuffleMode);
		} else if(repeatMode==2) {
			// Mirrors playNext's queue step using atFirst from before any removal. Example: index
			// 2 steps to an empty queue 1; removeQueue(1) leaves index 1 on the queue just left,
			// so it steps down once more to 0. When the index lands on 0 instead, the first-queue
			// rule runs: wrap to the last queue with R_SFFQ, or stop with a toast.
			boolean atFirst=queueIndex==0;
			if(atFirst) {
			    boolean n=queuePrefs.getBoolean("R_SFFQ",false);
				if(n) {
				    recordPlayTime();
					queueIndex=queues.size()-1;
                    queueChanged=true;
                    lastQueueIndex=queueIndex;
				} else {
                    Toaster.showToast(R.string.end_of_first_queue,Toast.LENGTH_SHORT);
                    prepared=prepare;
                    return false;
                }
            } else {
                recordPlayTime();
                queueIndex--;
                queueChanged=true;
                lastQueueIndex=queueIndex;
            }
			if(getCurrentQueue().isEmpty()) {
                removeQueue(queueIndex);
                if(!atFirst) {
                    if(queueIndex==0) {
						boolean n=queuePrefs.getBoolean("R_SFFQ",false);
						if(n) {
							recordPlayTime();
							queueIndex=queues.size()-1;
							queueChanged=true;
							lastQueueIndex=queueIndex;
						} else {
							Toaster.showToast(R.string.end_of_first_queue,Toast.LENGTH_SHORT);
							prepared=prepare;
							return false;
						}
                    } else {
                        recordPlayTime();
                        queueIndex--;
                        queueChanged=true;
                        lastQueueIndex=queueIndex;
                    }
                }
			}
			// The queue reached by stepping back starts at its last song, in shuffle order when
			// set.
			getCurrentQueue().goToLast(repeatShuffleMode);
		} else {
            if(repeatMode==1) {
                prepared=prepare;
                Toaster.showToast(R.string.end_of_current_queue,Toast.LENGTH_SHORT);
                return false;
            } else if(repeatMode==3) {
                recordPlayTime();
				getCurrentQueue().goToLast(repeatShuffleMode);
            }
        }
		getCurrentQueue().setProgress(0);
		playCurrent();
        return true;
	}

    /**
     * Moves the chosen queue to the top of the stack and plays it from its saved progress. A queue
     * that is already playing is refused with a toast. An empty queue is still moved to the top
     * but not played.
     */
    public void resumeQueue(int pos) {
        if(pos==queueIndex&&mediaPlayer.isPlaying()) {
            Toaster.showToast(R.string.this_queue_is_already_playing,Toast.LENGTH_SHORT);
            return;
        }
        saveCurrentPosition();
        // Progress is saved before the stack is rearranged, since getCurrentQueue resolves through
        // queueIndex.
        if(prepared) getCurrentQueue().setProgress(mediaPlayer.getCurrentPosition());
        SongQueue q=queues.remove(pos);
        queues.push(q);
        if(q.isEmpty()) Toaster.showToast(R.string.empty_queue_cannt_resume,Toast.LENGTH_SHORT);
        else {
            queueIndex=queues.size()-1;
            paused=false;
            queueChanged=true;
            lastQueueIndex=queues.size()-1;
            playCurrent();
            Toaster.showToast(R.string.this_queue_is_resumed,Toast.LENGTH_SHORT);
        }
    }
    /**
     * Records play time and saves the position first, then switches to the given queue and song.
     * An out-of-range queue index returns after that bookkeeping. An empty target queue is removed
     * instead of played. The song index is clamped: -3 becomes 0, and 12 in a 10-song queue
     * becomes 9.
     */
    public void playQueueItem(int queueIndex,int songIndex) {
		recordPlayTime();
		saveCurrentPosition();
        try {
            // Progress is stored only when switching queues, because the target song's progress is
            // reset to 0 below anyway.
            if(queueIndex!=this.queueIndex&&prepared&&mediaPlayer!=null) getCurrentQueue().setProgress(mediaPlayer.getCurrentPosition());
        } catch(Throwable e) { e.printStackTrace(); }
		if(queueIndex<0||queueIndex>=queues.size()) return;
		this.queueIndex=queueIndex;
		SongQueue q=getCurrentQueue();
		if(q!=null) {
			if(q.isEmpty()) {
				removeQueue(this.queueIndex);
			} else {
			    songIndex=songIndex<0?0:(songIndex>=q.songs.size()?q.songs.size()-1:songIndex);
				q.position=songIndex;
				q.setProgress(0);
				paused=false;
				playCurrent();
                queueItemChanged=true;
                autoSwitchPage=prefs.getBoolean("B_PF_QJTP",true);
			}
		}
    }
    /**
     * k_f_plyspd stores a percentage, so 125 gives 1.25x. Speed is applied only when forced or not
     * 1, which leaves the player's parameters untouched at the default 100. It needs Marshmallow,
     * and errors are only printed.
     */
    public void applyPlaybackSpeed(boolean force) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            try {
                float speed = prefs.getInt("k_f_plyspd", 100) / 100.0f;
                boolean set = force || speed != 1;
                if(set) MusicService.mediaPlayer.setPlaybackParams(MusicService.mediaPlayer.getPlaybackParams().setSpeed(speed));
            }catch(Throwable e){e.printStackTrace();}
        }
    }
    /**
     * Falls back to 1 below Marshmallow or when the player cannot report its parameters.
     */
    public float getPlaybackSpeed() {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            try {
               return mediaPlayer.getPlaybackParams().getSpeed();
            }catch(Throwable e){e.printStackTrace();}
        }
        return 1f;
    }
    /**
     * Jumps back 10 s, clamped at the start. Example: at 4,000 ms the target is -6,000, which
     * becomes 0.
     */
    private void seekBack10s() {
	    if(prepared) {
		    int pos = mediaPlayer.getCurrentPosition(), dur = mediaPlayer.getDuration();
			int newPos = (int) (pos - 10000L);
			if(newPos < 0) newPos = 0;
		    if(newPos < 0 || newPos >= dur) return;
		    seekTo(newPos);
	    }
    }
    /**
     * Moves ahead only when the target lands before the end. Example: in a 180,000 ms song,
     * 175,000 ms gives 185,000, so nothing happens.
     */
    private void seekForward10s() {
	    if(prepared) {
		    int pos=mediaPlayer.getCurrentPosition(),dur=mediaPlayer.getDuration();
		    int newPos=(int)(pos+10000L);
		    if(newPos>0 && newPos<dur) seekTo(newPos);
	    }
    }
    /**
     * Passing 1 pauses at once without a fade. Resuming asks for audio focus when B_R_AF is set,
     * and changes nothing if focus is denied. Either way, the player UI, session state,
     * notification and play-state broadcast are refreshed. An empty current queue does nothing.
     */
    public void togglePlayPause(Integer...pause) {
        if(!serviceStarted) initService();
        if(!getCurrentQueue().isEmpty()) {
            if(paused) {
                // Treated as granted by default, so resume goes ahead when focus requests are
                // turned off.
                int i=AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                if(prefs.getBoolean("B_R_AF",true))
                    i=audioManager.requestAudioFocus(this,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
                if(i==AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    applyPlaybackSpeed(false);
                    // The fade helper also receives equalizerSwitchRunnable, which enables
                    // whichever effect mode is selected.
                    Toaster.fadeIn(mediaPlayer, equalizerSwitchRunnable);
                    paused=false;
                    // Auto-close is cancelled while playing and scheduled again on pause.
                    alarmManager.cancel(autoCloseIntent);
                    playStartTime=System.currentTimeMillis();
                }
            } else {
                if(pause!=null&&pause.length>0&&pause[0]==1) {//pause at once, without fading out
                    mediaPlayer.setVolumeLevel(0);
                    mediaPlayer.pause();
                    // An immediate pause runs the effect-disabling runnable directly, since no
                    // fade is there to run it.
                    equalizerEffectRunnable.run();
                } else Toaster.fadeOut(mediaPlayer,equalizerEffectRunnable);

                paused=true;
                // Adds the span since the last resume to the listening total.
                playedMillis+=System.currentTimeMillis()-playStartTime;
                scheduleAutoClose();
            }
            if(MusicActivity.instance!=null && MusicActivity.instance.playerFragment!=null && MusicActivity.instance.playerFragment.isAdded()) {
                MusicActivity.instance.playerFragment.updatePlayPauseIcon();
                MusicActivity.instance.playerFragment.updateProgress();
            }
            PlaybackStateCompat state=new PlaybackStateCompat.Builder().setActions(MediaSessionHelper.playbackActions).setState(paused?PlaybackStateCompat.STATE_PAUSED:PlaybackStateCompat.STATE_PLAYING,mediaPlayer.getCurrentPosition(),getPlaybackSpeed()).build();
            MediaSessionHelper.getMediaSession(getApplicationContext()).setPlaybackState(state);
            try {
                updateNotification();
            } catch(Throwable e) {e.printStackTrace();}

			Song song=getCurrentSong();
			if(song!=null) {
				// Broadcasts title, artist, album, duration, position and playing state under the
				// com.android.music.playstatechanged action.
				Intent intent=new Intent("com.android.music.playstatechanged");
				Bundle bundle=new Bundle();
				bundle.putString("track", song.title);
				bundle.putString("artist", song.artist);
				bundle.putString("album", song.album);
				bundle.putLong("duration", song.durationMils);
				bundle.putLong("position", mediaPlayer.getCurrentPosition());
				bundle.putBoolean("playing",!paused);
				bundle.putString("scrobbling_source","com.example.musicplayer");
				intent.putExtras(bundle);
				sendBroadcast(intent);
			}
        }
    }
    /**
     * Returns the first queue with an exactly equal name, or -1 if none has it.
     */
    public int indexOfQueue(String queueName) {
		for(int i=0;i<queues.size();i++) {
		    if(queues.get(i).queueName.equals(queueName)) return i;
        }
        return -1;
    }
    /**
     * Returns true when the only queue was emptied rather than removed. Removing a queue below the
     * playing one shifts the index down: with 4 queues, current 2, removing 0 makes current 1. If
     * the playing queue went and a song was prepared, the new current one is loaded; otherwise the
     * widget list and UI are notified.
     */
    public boolean removeQueue(int queueIndexToDel) {
        saveCurrentPosition();
        boolean cleared=false,removingCurrent=queueIndexToDel==queueIndex;
        if(queues.size()>1) try {queues.remove(queueIndexToDel);} catch(IndexOutOfBoundsException e) {Log.e(TAG,e.toString());}
        else {
            queues.get(0).songs.clear();
            queues.get(0).position=0;queues.get(0).progressMils=0;
            // An emptied lone queue keeps the default play-queue name ending in " A"; any other
            // name is replaced by the next generated one.
            if(queues.size()==1&&getCurrentQueue().isEmpty()&&getCurrentQueue().queueName.equals(getResources().getString(R.string.play_queue)+" A")) {
                queues.get(0).queueName=getCurrentQueue().queueName;
				queueIndexToDel=0;
				cleared=true;
            } else {
                queues.get(0).queueName=Toaster.nextQueueName(getApplicationContext(),queues);
				queueIndexToDel=0;
				cleared=true;
            }
        }
        // The clamp afterwards covers removing the top queue while it was current.
        if(queueIndexToDel<queueIndex) queueIndex--;
        if(queueIndex>=queues.size()) queueIndex=queues.size()-1;
        if(removingCurrent) {
            if(prepared) {try {playCurrent();}catch(Throwable e){e.printStackTrace();}}
            else if(callback != null) {
            	updateWidget4X3();
            	callback.onQueueChanged();
            }
        } else if(callback != null) {
        	updateWidget4X3();
        	callback.onQueueChanged();
        }
		return cleared;
    }
    //endregion

	Runnable equalizerSwitchRunnable=new Runnable() {
		@Override
		public void run() {
            if(prefs.getString(getResources().getString(R.string.key_equalizer_to_use),"0").equals("0")) applyEqualizer();
            else openEffectSession();
		}
	};
    /**
     * The counterpart run on pause: disables the built-in effects or closes the system session.
     */
    private Runnable equalizerEffectRunnable=new Runnable() {
        @Override
        public void run() {
            if(prefs.getString(getResources().getString(R.string.key_equalizer_to_use),"0").equals("0")) disableEffects();
            else closeEffectSession();
        }
    };

	/**
	 * A never-started service just stops. Otherwise a playing prepared song pauses at once when
	 * key_disconnect_pause (default true) allows. pausedByFocusLoss is cleared so a later focus
	 * gain does not restart playback through the disconnected output.
	 */
	public void onBecomingNoisy() {
        if(!serviceStarted) stopSelf();
		else {
            if(prepared) {
                if(!paused && prefs.getBoolean(getResources().getString(R.string.key_disconnect_pause),true)) {
                    togglePlayPause(1);
                }
            }
			if(pausedByFocusLoss) pausedByFocusLoss=false;
		}
	}

	/**
	 * A-B states: -1/-1 is off. startAbLoop sets 0/0, meaning armed with no points. setAbLoopStart
	 * stores position + 1 so a start at 0 ms still reads as set. The loop is active only when
	 * start > 0 and end > start, e.g. 30,001 to 45,000.
	 */
	void startAbLoop() {
		abLoopEnd=abLoopStart=0;
	}
	void stopAbLoop() {
		abLoopStart=abLoopEnd=-1;
		if(handler!=null) handler.removeCallbacks(abLoopSeekRunnable);
	}
	boolean isAbLoopActive() {
		return abLoopStart>0&&abLoopEnd>abLoopStart;
	}
    /**
     * True also in the armed 0/0 state, unlike hasAbLoopStart, which needs a chosen point.
     */
    boolean isAbLoopStartSet() {
        return abLoopStart>=0;
    }
	boolean hasAbLoopStart() {
		return abLoopStart>0;
	}
	public long getAbLoopStart() {
		return abLoopStart;
	}
	public long getAbLoopEnd() {
		return abLoopEnd;
	}
	void setAbLoopStart() {
		if(prepared&&mediaPlayer!=null) {
			try {
				abLoopStart=mediaPlayer.getCurrentPosition()+1;
			} catch(Exception e) {
				e.printStackTrace();
				stopAbLoop();
			}
		}
	}
	/**
	 * Setting the end to 0 makes the loop inactive while keeping the start, so the following check
	 * does not call seekAbLoop.
	 */
	void resetAbLoopEnd() {
		if(prepared&&mediaPlayer!=null) {
			try {
				abLoopEnd=0;
				if(isAbLoopActive()) seekAbLoop();
			} catch(Exception e) {
				e.printStackTrace();
				stopAbLoop();
			}
		}
	}
	/**
	 * Takes the current position as the end and starts watching when that makes the loop active.
	 */
	void setAbLoopEnd() {
		if(prepared&&mediaPlayer!=null) {
			try {
				abLoopEnd=mediaPlayer.getCurrentPosition();
				if(isAbLoopActive()) seekAbLoop();
			} catch(Exception e) {
				e.printStackTrace();
				stopAbLoop();
			}
		}
	}
	private int abLoopStart=-1,abLoopEnd=-1;
	/**
	 * Cancels any pending check first. Before the start or with the loop inactive, it throws and
	 * the catch swallows it, leaving nothing scheduled. At or past the end it seeks to the start,
	 * and seekTo calls back in to schedule the next wrap. Example: at 40,000 with end 45,000 and
	 * speed 1.25, it waits 5,000/1.25 + 150 = 4,150 ms.
	 */
	void seekAbLoop() {
		try {
			handler.removeCallbacks(abLoopSeekRunnable);
			int cur=mediaPlayer.getCurrentPosition();
			if(cur<abLoopStart) throw new IllegalStateException("a < currentpos");
			if(!isAbLoopActive()) throw new IllegalStateException("a B not enabled");
			if(cur >= abLoopEnd) seekTo(abLoopStart);
			else {
				// wait until playback reaches the loop end, scaled by playback speed
				long wait=(long) ((abLoopEnd-cur)/mediaPlayer.getPlaybackSpeed())+150;
				handler.postDelayed(abLoopSeekRunnable,wait);
			}
		} catch(Throwable e) {}
	}
	private Runnable abLoopSeekRunnable=new Runnable() {
		@Override
		public void run() {
			seekAbLoop();
		}
	};
	/**
	 * For songs Toaster allows to remember, saves the position only when it is at least 10 s and
	 * not in the final 6 s. Example: in a 200,000 ms song, 196,000 counts as 0 and is not saved,
	 * 5,000 is not saved, and 60,000 is saved. Any error, such as an empty queue, is swallowed.
	 */
	void saveCurrentPosition() {
		try {
			SongQueue q=queues.get(queueIndex);
			Song s=q.songs.get(q.position);
			if(s!=null&&Toaster.canRememberPosition(prefs,s)&&prepared) {
				int seek=mediaPlayer.getCurrentPosition();
				if(seek>s.durationMils-6000) seek=0;
				if(seek>=10000) MyApplication.songStats.saveLastPosition(s,seek);
			}
		} catch(Throwable e) {}
	}
	/**
	 * Stores 0 as the remembered position so the next load starts from the beginning.
	 */
	void clearSongPosition() {
        try {
            Song s=getCurrentSong();
            if(s!=null&&Toaster.canRememberPosition(prefs,s)) MyApplication.songStats.saveLastPosition(s,0L);
		} catch(Throwable e) { e.printStackTrace(); }
	}
	/**
	 * Counts the current song as played when the time listened reaches key_min_playback_req
	 * percent (default 30) of its length. An out-of-range setting is reset to 30 and written back.
	 * Example: a 240,000 ms song needs 72,000 ms. It must run before the current song changes,
	 * because it reads getCurrentSong, and it resets both counters afterwards.
	 */
	void recordPlayTime() {
		Song s=getCurrentSong();
		// Adds the open span only while playing; when paused, the total already includes it.
		if(!paused) playedMillis+=System.currentTimeMillis()-playStartTime;
		if(s!=null) {
			try {
                int percent=Integer.parseInt(prefs.getString(getResources().getString(R.string.key_min_playback_req),"30"));
				if(percent < 0 || percent > 100) {
					percent=30;
					prefs.edit().putString(getResources().getString(R.string.key_min_playback_req),"30").apply();
				}
				long duration=(long)(percent*s.durationMils/100.0);
				if(playedMillis>=duration) {
					MyApplication.songStats.recordPlayed(s);
				}
			} catch(Throwable e) {e.printStackTrace();}
		}
		playStartTime=System.currentTimeMillis();
		playedMillis=0;
	}
	private AlarmManager alarmManager;
	/**
	 * True from initService until the first onPrepared, which then skips saving the queues it just
	 * loaded.
	 */
	private boolean firstPrepare;

    /**
     * Headset-button press tracking: the time of the last press and the count of quick follow-up
     * presses, cleared by pressCountResetRunnable.
     */
    private long lastPressTime=0;
    private int pressCount=0;
    /**
     * key_earphone_double_press_behavior (default "1"): 1 plays next, 2 plays previous, and
     * anything else, including an unparsable value read as 0, does nothing.
     */
    private Runnable doublePressRunnable = new Runnable() {
        @Override
        public void run() {
            int b=0;
            try{b=Integer.parseInt(prefs.getString(getResources().getString(R.string.key_earphone_double_press_behavior),"1"));}catch(NumberFormatException e){}
            if(b==1) playNextTrack();
            else if(b==2) playPreviousTrack();
        }
    };
    /**
     * Same mapping as doublePressRunnable, read from key_earphone_triple_press_behavior with
     * default "2".
     */
    private Runnable triplePressRunnable=new Runnable(){
        @Override
        public void run() {
            int b=0;
            try{b=Integer.parseInt(prefs.getString(getResources().getString(R.string.key_earphone_triple_press_behavior),"2"));}catch(NumberFormatException e){}
            if(b==1) playNextTrack();
            else if(b==2) playPreviousTrack();
        }
    };
	/**
	 * paused is cleared first so the song reached starts playing. When nothing moved and it had
	 * been paused, the current song is reloaded to play.
	 */
	public void playPreviousTrack() {
        boolean paused=this.paused;
		this.paused=false;
		boolean b=playPrevious();
		if(paused && !b) {
            this.paused=false;
            playCurrent();
        }
	}
	/**
	 * Same as playPreviousTrack, moving forward through playNext.
	 */
	public void playNextTrack() {
        boolean paused=this.paused;
		this.paused=false;
		boolean b=playNext();
		if(paused && !b) {
            this.paused=false;
            playCurrent();
        }
	}
	/**
	 * Seeking before the loop start resets the start to 0, which ends the loop. Landing within 150
	 * ms of the end, or past it, clears the end. Example: with a loop of 30,001 to 45,000, a seek
	 * to 20,000 drops the start, and a seek to 44,900 gives 45,050 > 45,000, so the end is
	 * cleared. The UI and play-state broadcast are updated even when not prepared.
	 */
	public void seekTo(int millis) {
        if(!serviceStarted) initService();
		if(mediaPlayer!=null&&prepared) {
			mediaPlayer.seekTo(millis);
			PlaybackStateCompat state=new PlaybackStateCompat.Builder().setActions(MediaSessionHelper.playbackActions).setState(!paused?PlaybackStateCompat.STATE_PLAYING:PlaybackStateCompat.STATE_PAUSED,mediaPlayer.getCurrentPosition(),getPlaybackSpeed()).build();
			MediaSessionHelper.getMediaSession(getApplicationContext()).setPlaybackState(state);
			if(hasAbLoopStart() && millis<abLoopStart) abLoopStart = 0;
            if(isAbLoopActive() && (millis+150)>abLoopEnd) abLoopEnd = 0;
            seekAbLoop();
		}
		if(MusicActivity.instance != null && MusicActivity.instance.playerFragment != null && MusicActivity.instance.playerFragment.isAdded()) {
			MusicActivity.instance.playerFragment.updateProgress();
		}
		Song song=getCurrentSong();
		if(song!=null) {
			Intent intent=new Intent("com.android.music.playstatechanged");
			Bundle bundle=new Bundle();
			bundle.putString("track", song.title);
			bundle.putString("artist", song.artist);
			bundle.putString("album", song.album);
			bundle.putLong("duration", song.durationMils);
			bundle.putLong("position", mediaPlayer.getCurrentPosition());
			bundle.putBoolean("playing",!paused);
			bundle.putString("scrobbling_source","com.example.musicplayer");
			intent.putExtras(bundle);
			sendBroadcast(intent);
		}
	}
	public void setCallback(QueueCallback callback) {this.callback=callback;}
	/**
	 * Inserts a clone just after the current song; keepCurrentPos false removes earlier copies
	 * first. Example: [A,B,C] at position 0 with C enqueued becomes [A,B] and then [A,C,B]. Into
	 * an empty queue the song goes to index 0, and if that is the only queue, playback starts.
	 */
	public void enqueueSong(Song song,boolean keepCurrentPos) {
		if(song==null||song.path==null) return;
		song=song.cloneSelf();
		boolean atThisSong=song.equals(getCurrentSong());
		// notAtLast is computed before any removal. When enqueueing the current song before the
		// end, it takes the current index instead of the next one.
		boolean notAtLast=getCurrentQueue().isEmpty()||getCurrentQueue().songs.size()-1!=getCurrentQueue().position;
		if(!keepCurrentPos) getCurrentQueue().removeSong(song);
		boolean hasSongs=!getCurrentQueue().isEmpty();
		int newPos;
		if(hasSongs) {
            newPos=(atThisSong&&notAtLast)?getCurrentQueue().position:getCurrentQueue().position+1;
		} else {
			newPos=getCurrentQueue().position=0;
		}
		getCurrentQueue().songs.add(newPos,song);
		if(atThisSong&&!keepCurrentPos) getCurrentQueue().position=newPos;
		queueChanged=true;
        lastQueueIndex=queueIndex;
        if(!hasSongs && queues.size()==1) {
			paused=false;
			playCurrent();
		}
		if(callback!=null) callback.onQueueChanged();
		Toaster.showToast(getResources().getQuantityString(R.plurals.x_songs_added_after_current, 1, 1),Toast.LENGTH_SHORT);
	}
	/**
	 * Inserts a copy of the list into queue number queue, passing afterCurrent on to insertSongs.
	 * With more than 20 queues the oldest is dropped and both indices shift down. If that oldest
	 * was the playing queue, the new bottom one loads with a toast. The count toast is skipped
	 * once when queueAddedFlag is set, and the flag is cleared after every call.
	 */
	public void addSongsToQueueAt(final ArrayList<Song> s,int queue,boolean afterCurrent) {
		if(s!=null&&s.size()!=0) {
		    final ArrayList<Song> toAdd=(ArrayList<Song>)s.clone();
		    SongQueue q=queues.get(queue);
			boolean is0=q.isEmpty();
            if(is0) q.position=0;
			q.insertSongs(toAdd,afterCurrent);
            if(queues.size()>20) {
                queues.remove(0);
                if(queueIndex==0) {
                    playCurrent();
                    Toast.makeText(this,getString(R.string.max_queue_limit_reached_1st_deleted,20),Toast.LENGTH_LONG).show();
                }else queueIndex--;
                queue--;
            }
            // The first songs added to the only queue load it straight away.
            if(is0 && queues.size()==1) {
				playCurrent();
			}
			if(callback!=null) callback.onQueueChanged();
			if(!queueAddedFlag) {
			    int len=toAdd.size();
				// The other-queue message shows queue + 1, a 1-based queue number.
				if(queue==queueIndex) Toaster.showToast(getResources().getQuantityString(R.plurals.x_songs_add_current_queue, len, len),Toast.LENGTH_SHORT);
				else Toaster.showToast(getResources().getQuantityString(R.plurals.x_song_add_queue_no, len, len, queue+1),Toast.LENGTH_SHORT);
			}
			queueAddedFlag=false;
		}
	}

    /**
     * Set by addSongsToQueue and read and cleared by addSongsToQueueAt.
     */
    private boolean queueAddedFlag;
    /**
	 * Adds songs to the queue with the given name, or to a new queue if none has that name.
	 */
	public void addSongsToQueue(final ArrayList<Song> songs,int songPosition,final String queueName,boolean goToAddedQueue,boolean keepCurrentPos) {
		// songPosition indexes songs to find the song to select. With keepCurrentPos, earlier
		// copies stay and the selection is by offset: a queue of 5 songs with songPosition 2
		// selects position 7. Without it, copies are removed and the clicked song is found by
		// value. When the queue is not opened, the playing queue re-selects the song that was
		// playing, since insertion may shift it.
		if(songs!=null&&songs.size()>0) {
		    final ArrayList<Song> toAdd=(ArrayList<Song>)songs.clone();
		    saveCurrentPosition();
			// This local shadows the field, so this.queueIndex is used below for the playing
			// queue.
			final int queueIndex=indexOfQueue(queueName);
            try {
                if(prepared&&mediaPlayer!=null) getCurrentQueue().setProgress(mediaPlayer.getCurrentPosition());
            } catch(Throwable e) { e.printStackTrace(); }
            try {
                if(queueIndex>=0) {
                    Song clickedSong=toAdd.get(songPosition).cloneSelf();
                    Song currentSong=getCurrentSong();
                    // An existing queue with this name is moved to the top of the stack, and the
                    // playing queue's index follows it: to the top if it is this queue, one down
                    // if it lay above it.
                    SongQueue q=queues.remove(queueIndex);// move the queue to the top
                    queues.push(q);
                    if(this.queueIndex==queueIndex) this.queueIndex=queues.size()-1;
                    else if(this.queueIndex>queueIndex) this.queueIndex--;
                    int q0sz=q.songs.size();
                    if(!keepCurrentPos) for(int ii=0;ii<toAdd.size();ii++) q.removeSong(toAdd.get(ii).cloneSelf());
                    queueAddedFlag=true;
                    q.insertSongs(toAdd,false);
                    if(goToAddedQueue) {
                        recordPlayTime();
                        if(!keepCurrentPos) q.selectSong(clickedSong);
                        else q.position=q0sz+songPosition;
                        q.setProgress(0);
                        this.queueIndex=queues.size()-1;
                        paused=false;lastQueueIndex=this.queueIndex;queueChanged=true;

                        playCurrent();
                    } else {
                        getCurrentQueue().selectSong(currentSong);
                    }
                } else {
                    // No queue has this name, so addQueue pushes a new one that starts at
                    // songPosition.
                    addQueue(toAdd,songPosition,queueName);
                    if(goToAddedQueue) {
                        this.queueIndex=queues.size()-1;
                        paused=false;
                        lastQueueIndex=this.queueIndex;
                        queueChanged=true;
                        playCurrent();
                    }
                }
            } catch(Throwable e) { e.printStackTrace(); }
		}
	}

    /**
     * Returns true only when the emptied queue was really removed from the stack. Example:
     * emptying the only queue makes removeQueue clear it and return true, so this returns false.
     * The current queue reloads when deleteIndices reports true and the queue is the playing one.
     * Otherwise the widget and UI refresh is posted to the main handler.
     */
    public boolean removeSongsAt(ArrayList<Integer> positions,int queueIndex) {
        boolean del=false;
        if(positions!=null && positions.size()!=0) {
            saveCurrentPosition();
            SongQueue q=queues.get(queueIndex);
            boolean isc=q.deleteIndices(positions) && queueIndex==this.queueIndex;
            if(q.isEmpty()) del=!removeQueue(queueIndex);
            if(isc) playCurrent();
            else if(callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateWidget4X3();
                        if(callback != null) callback.onQueueChanged();
                    }
                });
            }
        }
        return del;
    }

    /**
     * Same flow as removeSongsAt, removing by song value through removeSongs instead of by index.
     */
    public boolean removeSongsFromQueue(ArrayList<Song> toRemove,int queueIndex) {
        if(toRemove == null || toRemove.size() == 0) return false;
        boolean del=false;
        saveCurrentPosition();
        SongQueue q=queues.get(queueIndex);
        boolean isc=q.removeSongs(toRemove) && queueIndex==this.queueIndex;
        if(q.isEmpty()) del=!removeQueue(queueIndex);
        if(isc) playCurrent();
        else if(callback != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					updateWidget4X3();
					if(callback != null) callback.onQueueChanged();
				}
			});
        }
		return del;
    }
    /**
     * Inserts from last to first, each after the current song, so the songs end up in their given
     * order. Example: [A,X] with [B,C] becomes [A,C,X] and then [A,B,C,X]. With selectCurrent
     * false, existing copies are removed first.
     */
    public void playSongsNext(final ArrayList<Song> songs,final boolean selectCurrent) {
        if(songs!=null&&!songs.isEmpty()) {
			ArrayList<Song> s=(ArrayList<Song>)songs.clone();
			boolean isEmpty=false;
            for(int i=s.size()-1;i>=0;i--) {
				Song song=s.get(i).cloneSelf();
				boolean atThisSong=song.equals(getCurrentSong());
				boolean notAtLast=getCurrentQueue().isEmpty()||getCurrentQueue().songs.size()-1!=getCurrentQueue().position;
				if(!selectCurrent) getCurrentQueue().removeSong(song);
				int newPos;
				if(!getCurrentQueue().isEmpty()) {
					newPos=(atThisSong&&notAtLast)?getCurrentQueue().position:getCurrentQueue().position+1;
				} else {
					newPos=getCurrentQueue().position=0;
					isEmpty=true;
				}
				getCurrentQueue().songs.add(newPos,song);
				if(atThisSong&&!selectCurrent) getCurrentQueue().position=newPos;
			}

			queueChanged=true;
			lastQueueIndex=queueIndex;
			if(isEmpty&&queues.size()==1) {
				paused=false;
				playCurrent();
			}
			if(callback!=null) callback.onQueueChanged();
			int len=s.size();
			Toaster.showToast(getResources().getQuantityString(R.plurals.x_songs_added_after_current, len, len),Toast.LENGTH_SHORT);
		}
	}
    /* ADD OR REMOVES SONG QUEUES*/

	private void addQueue(ArrayList<Song> songs,int songIndex,String queueName) {
		// A lone empty queue is replaced rather than kept under the new one, and a null name
		// receives the next generated name.
		if(queues.size()==1&&getCurrentQueue().isEmpty()) queues.clear();
		queueName=queueName==null?Toaster.nextQueueName(getApplicationContext(),queues):queueName;
		SongQueue q=new SongQueue(songs,songIndex,queueName);
	    queues.push(q);
        // Keeps at most 20 queues by dropping the oldest. When that was the playing queue, index 0
        // now points at the next one, which is loaded; otherwise the index shifts down with the
        // stack.
        if(queues.size()>20) {
            queues.remove(0);
            if(queueIndex==0) {
                playCurrent();
				Toast.makeText(getApplicationContext(),getString(R.string.max_queue_limit_reached_1st_deleted,20),Toast.LENGTH_LONG).show();
			}else queueIndex--;
        }
	}
	/**
	 * Called from saveQueues' background task. It writes the state to 0.qstk in the app's files
	 * dir, sleeps 2 s when onDestroy requested TaskSaviour, and then stops TaskSaviour, even after
	 * a failed write.
	 */
	public void saveQueueState(Stack<SongQueue> queues,int queueIndex) {
		File dir=getFilesDir();
		File f=new File(dir,"0.qstk");
		try {
			SongSerializer.SongFileStore.writeQueueState(new SongSerializer.SongFileStore.QueueState(queues,queueIndex), f);
			if(taskSaveRequested)
			    Thread.sleep(2000);

		} catch(Throwable e) {e.printStackTrace();}
        stopService(new Intent(this, TaskSaviour.class));
	}
	/**
	 * Ends a press sequence once no press arrives within the window.
	 */
	private Runnable pressCountResetRunnable=new Runnable(){
		@Override
		public void run() {
			pressCount=0;
			lastPressTime=0;
		}
	};
    /**
     * Set only in onDestroy; it makes saveQueueState wait 2 s before stopping TaskSaviour.
     */
    private boolean taskSaveRequested;
    
    // counts quick successive presses to trigger the double and triple press actions
	private void handleHeadsetKey(int ka) {
        if(!serviceStarted) initService();
        // Only key-down events count. The first press in a series toggles play or pause, or plays
        // the fixed media id when the queue is empty. A second press within 700 ms pauses and
        // schedules the double action. A third schedules the triple action instead. A fourth or
        // later one, with the window grown to 3,500 ms, plays if paused and skips 10 s ahead.
        if(ka!=KeyEvent.ACTION_UP && ka==KeyEvent.ACTION_DOWN) {
            long timeGap=700;
            // The window is chosen from the count before this press, so it widens only from the
            // fourth press on.
            if(pressCount>=2) timeGap=3500;
            long currentTime = System.currentTimeMillis();
            if(currentTime - lastPressTime < timeGap) {
                handler.removeCallbacks(triplePressRunnable);
                handler.removeCallbacks(doublePressRunnable);
                handler.removeCallbacks(pressCountResetRunnable);
                pressCount++;
                if(pressCount==2) {
                    int b=0;
                    try{b=Integer.parseInt(prefs.getString(getResources().getString(R.string.key_earphone_triple_press_behavior),"2"));}catch(NumberFormatException e){}
                    if(b!=0) {
                        if(!paused) togglePlayPause();
                        handler.postDelayed(triplePressRunnable,timeGap);
                    }
                } else if(pressCount==1) {
                    int b=0;
                    try{b=Integer.parseInt(prefs.getString(getResources().getString(R.string.key_earphone_double_press_behavior),"1"));}catch(NumberFormatException e){}
                    if(b!=0) {
                        if(!paused) togglePlayPause();
                        handler.postDelayed(doublePressRunnable, timeGap);
                    }
                } else if(pressCount>=3) {
                    if(paused) togglePlayPause();
                    seekForward10s();
                }
                handler.postDelayed(pressCountResetRunnable,timeGap);
            } else {
                if(getCurrentQueue().isEmpty()) {
                    MediaSessionHelper.playFromMediaId(this,"musicolet.media.r.2");
                    return;
                }
                togglePlayPause();
            }
            lastPressTime=currentTime;
        }
	}
	/**
	 * Loads album art for the notification, for the song it was built with. updateNotification
	 * replaces it whenever the art cache does not hold that song.
	 */
	NotificationArtUpdater albumArtNotifier;

    /**
     * Redraws the notification; artworkTarget posts it 500 ms after the session receives its art.
     */
    Runnable sessionUpdateRunnable=new Runnable() {
        @Override public void run() {
            try {
                updateNotification();
                if(handler!=null) handler.removeCallbacks(this);
            } catch(Exception e) {e.printStackTrace();}
        }
	};

	/**
	 * Receives art for the session metadata. It applies only while a song is prepared, and a
	 * failed load leaves the metadata without art.
	 */
	Target artworkTarget=new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap,Picasso.LoadedFrom loadedFrom) {
            try {
                if(prepared&&mediaPlayer!=null) {
                    updateMediaSession(bitmap,true);
                    handler.postDelayed(sessionUpdateRunnable, 500);
                }
            } catch(Throwable e) { e.printStackTrace(); }
        }
        @Override
        public void onBitmapFailed(Drawable drawable) {}
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {}
    };
	/**
	 * Works in two passes. A call with refreshAlbumArt false sets the text metadata, starts an art
	 * load and sends a metachanged broadcast. When art arrives, artworkTarget calls again with
	 * true to add the bitmap without a new load or broadcast. With no current song the session is
	 * made inactive.
	 */
	@SuppressLint("NewApi")
	void updateMediaSession(Bitmap bitmap,boolean refreshAlbumArt) {
	    MediaSessionCompat session=MediaSessionHelper.getMediaSession(getApplicationContext());

	    MediaMetadataCompat.Builder data=new MediaMetadataCompat.Builder();
        Song s=getCurrentSong();
        if(s!=null) {
            data.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, s.album);
            data.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, s.artist);
            data.putString(MediaMetadataCompat.METADATA_KEY_TITLE, Toaster.getDisplayTitle(s));
            data.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, s.durationMils);

            // With B_SYSLCSBG off, the metadata never carries art and no load is started.
            if(prefs.getBoolean("B_SYSLCSBG", true)) {
                MyApplication.imageLoader.cancelRequest(artworkTarget);
                if(!refreshAlbumArt) {
                    // NO_CACHE and NO_STORE make the load skip the image loader's memory cache,
                    // both reading and writing.
                    MyApplication.imageLoader.load(Toaster.getAlbumArtSource(s, R.drawable.album_art_default_2_dark))
                            .memoryPolicy(MemoryPolicy.NO_CACHE,MemoryPolicy.NO_STORE)
                            .noFade()
                            .into(artworkTarget);
                } else try { data.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,bitmap); } catch(Throwable e){e.printStackTrace();}
            }
            boolean metadataSet=true;
            // on API 19 and 20 the metadata is only set once the album art is loaded
            try {
                if((Build.VERSION.SDK_INT==Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT==Build.VERSION_CODES.KITKAT_WATCH) && !refreshAlbumArt) {
                    metadataSet=false;
                } else session.setMetadata(data.build());
	        } catch(Throwable e) { e.printStackTrace(); }
            // Until the metadata is set, the state reads as buffering instead of playing or
            // paused.
            int playState=!paused?PlaybackStateCompat.STATE_PLAYING:PlaybackStateCompat.STATE_PAUSED;
            PlaybackStateCompat pbstate=new PlaybackStateCompat.Builder().setActions(MediaSessionHelper.playbackActions)
		            .setState(!metadataSet?PlaybackStateCompat.STATE_BUFFERING:playState,mediaPlayer.getCurrentPosition(),getPlaybackSpeed()).build();
            session.setPlaybackState(pbstate);
	        session.setActive(true);
	        if(!refreshAlbumArt) {
	            Intent intent=new Intent("com.android.music.metachanged");
				Bundle bundle=new Bundle();
				bundle.putString("track", s.title);
				bundle.putString("artist", s.artist);
				bundle.putString("album", s.album);
				bundle.putLong("duration", s.durationMils);
				bundle.putLong("position", mediaPlayer.getCurrentPosition());
				bundle.putBoolean("playing",!paused);
				bundle.putString("scrobbling_source","com.example.musicplayer");
				intent.putExtras(bundle);
				sendBroadcast(intent);
            }
        } else session.setActive(false);
    }

    /**
     * Starts the first pass of updateMediaSession for the current song.
     */
    void refreshMediaSession() {
        updateMediaSession(null,false);
    }

    //region setupEffects()
    void setupEffects() {
        // Disables the current effects, then creates any missing ones on the player's session.
        // EQSELP picks the setting: below the preset count a built-in preset, equal to it the
        // custom levels in CEQPR, above it user preset EQSELP - presets - 1 from EQUPJA. Example:
        // with 5 presets, 7 selects user preset 1. Level arrays apply only when their length
        // equals the band count.
        disableEffects();
        try {
            if(equalizer==null) try {
                equalizer=new Equalizer(0,mediaPlayer.getAudioSessionId());
                int i=prefs.getInt("EQSELP",equalizer.getCurrentPreset());
                short presets=equalizer.getNumberOfPresets();
                if(i<presets) equalizer.usePreset((short)i);
                else if(i==presets) {//custom levels
                    JSONArray currentLevels=new JSONArray(prefs.getString("CEQPR","[]"));
                    if(equalizer.getNumberOfBands()==currentLevels.length()) {
                        for(short ii=0;ii<currentLevels.length();ii++)
                            equalizer.setBandLevel(ii,(short)currentLevels.getInt(ii));
                    }
                } else {//user presets
                    int n=i-presets-1;
                    JSONArray userPresets=new JSONArray(prefs.getString("EQUPJA","[]"));
                    if(n<userPresets.length()) {
                        JSONObject preset=new JSONObject(userPresets.getString(n));
                        JSONArray levels=preset.getJSONArray("levels");
                        if(equalizer.getNumberOfBands()==levels.length()) {
                            for(short ii=0;ii<levels.length();ii++)
                                equalizer.setBandLevel(ii,(short)levels.getInt(ii));
                        }
                    }
                }
            }catch(Throwable e){e.printStackTrace();}
            if(bassBoost==null) try {
                bassBoost=new BassBoost(0,mediaPlayer.getAudioSessionId());
                // Strengths come from EQBBS and EQVS, default 0. None of the effects is enabled
                // here; applyEqualizer does that when playback starts.
                bassBoost.setStrength((short)prefs.getInt("EQBBS",0));
            }catch(Throwable e){e.printStackTrace();}
            if(virtualizer==null) try {
                virtualizer=new Virtualizer(0,mediaPlayer.getAudioSessionId());
                virtualizer.setStrength((short)prefs.getInt("EQVS",0));
            }catch(Throwable e){e.printStackTrace();}
        } catch(Exception e){e.printStackTrace();}

    }
    //endregion
    private void disableEffects() {
        // Each effect sits in its own try, so one failing does not stop the others.
        if(equalizer!=null) try {equalizer.setEnabled(false);} catch(Throwable e) { e.printStackTrace(); }
        if(bassBoost!=null) try {bassBoost.setEnabled(false);} catch(Throwable e) { e.printStackTrace(); }
        if(virtualizer!=null) try {virtualizer.setEnabled(false);} catch(Throwable e) { e.printStackTrace(); }
    }
    private void releaseEffects() {
        // Nulling the fields makes setupEffects build new effects on the next player's session.
        disableEffects();
        if(equalizer!=null) try {equalizer.release();} catch(Throwable e) { e.printStackTrace(); }
        equalizer=null;
        if(bassBoost!=null) try {bassBoost.release();} catch(Throwable e) { e.printStackTrace(); }
        bassBoost=null;
        if(virtualizer!=null) try {virtualizer.release();} catch(Throwable e) { e.printStackTrace(); }
        virtualizer=null;
    }
    /**
     * All three effects follow IEQON. The first exception, such as a null effect, skips those
     * after it.
     */
    private void applyEqualizer() {
        try {
            equalizer.setEnabled(prefs.getBoolean("IEQON",false));

            bassBoost.setEnabled(prefs.getBoolean("IEQON",false));

            virtualizer.setEnabled(prefs.getBoolean("IEQON",false));
        } catch(Exception e) { e.printStackTrace(); }
    }
	//region send EQ Session
	private void openEffectSession() {
        // Broadcasts the platform's open-session intent with the session id, package and music
        // content type, only once a player is configured.
        if(mediaPlayer!=null&&playerReady) {
            Intent intent=new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION,mediaPlayer.getAudioSessionId());
            intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME,getPackageName());
            intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
			sendBroadcast(intent);
        }
	}
	/**
	 * Counterpart of openEffectSession for the same session id.
	 */
	private void closeEffectSession() {
	    if(mediaPlayer!=null) {
		    Intent intent=new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
		    intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION,mediaPlayer.getAudioSessionId());
		    intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME,getPackageName());
		    intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
		    sendBroadcast(intent);
	    }
    }
	//endregion
    //region Method : createPlayer()
    private void createPlayer() {
        // playerReady stays false while the new player is configured. The partial wake lock keeps
        // the CPU running during playback. Audio attributes are used from Lollipop on, and the
        // legacy stream type before it. Effects are then attached to the new session.
        playerReady=false;
        mediaPlayer=new VolumeMediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setLegacyStreamType(AudioManager.STREAM_MUSIC).build());
        else mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        playerReady = true;
        setupEffects();
    }

	/**
	 * Without storage write permission, it shows a toast, stops the service and relaunches the
	 * main activity in a cleared task.
	 */
	private void checkPermissions() {
		if(ContextCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
			Toast.makeText(this,R.string.app_reqiures_permissions_to_run,Toast.LENGTH_LONG).show();
			stopSelf();
			startActivity(new Intent(this,MusicActivity.class).setAction(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}
    //endregion

	boolean resumePromptShown;
	/**
	 * Starts from the queue's saved progress. If a remembered position differs from it in whole
	 * seconds, is at least 10 s, and lies before the last 6 s, k_i_rsb 2 jumps there. Otherwise
	 * resumePromptShown is set for the UI. Example: progress 0 with 95,000 remembered in a 300,000
	 * ms song gives 95 ≠ 0, so it resumes. Playing songs get focus and fade in; paused ones
	 * schedule auto-close and disable effects.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared=true;
		int seekTo=getCurrentQueue().progressMils;
        try {
			resumePromptShown=false;
			Song currentSong=getCurrentSong();
            if(Toaster.canRememberPosition(prefs,currentSong)) {
                int lastSeek=(int)MyApplication.songStats.getLastPosition(currentSong);
                if(lastSeek/1000!=seekTo/1000 && lastSeek>=10000 && lastSeek<currentSong.durationMils-6000) {
	                if(prefs.getInt("k_i_rsb",1)==2) {
		                mediaPlayer.seekTo(lastSeek);
		                seekTo = 0;
		                Toaster.showToast(R.string.resumed_from_last_rem,Toast.LENGTH_SHORT);
	                }else resumePromptShown=true;
                }
            }
        } catch(Throwable e) { e.printStackTrace(); }
        if(seekTo>0) mediaPlayer.seekTo(seekTo);
		if(firstPrepare) firstPrepare=false;
		else saveQueues();

        boolean requestFocus=prefs.getBoolean("B_R_AF",true);
		// Volume starts at 0 so the fade begins from silence. A paused song stays silent until
		// togglePlayPause fades it in.
		mediaPlayer.setVolumeLevel(0);
		if(!paused) {
			int i=AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
			if(requestFocus) i=audioManager.requestAudioFocus(this,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
			if(i==AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				applyPlaybackSpeed(false);
				Toaster.fadeIn(mediaPlayer, equalizerSwitchRunnable);
			}
			alarmManager.cancel(autoCloseIntent);
		} else {
			scheduleAutoClose();
            equalizerEffectRunnable.run();
		}
        if(callback!=null) callback.onQueueChanged();
		refreshMediaSession();
        updateNotification();
        try {
            // Resumes image requests tagged "s", which playCurrent paused during the prepare.
            MyApplication.imageLoader.resumeTag("s");
        } catch(Throwable e){e.printStackTrace();}
    }
	/**
	 * key_auto_close_app_time is in milliseconds, default 300,000 (5 minutes), and 0 or less means
	 * no timer. The previous alarm is cancelled first so only one is pending. Marshmallow and
	 * later use an exact alarm allowed while idle, KitKat and later an exact alarm.
	 */
	public void scheduleAutoClose() {
	    try {
		    alarmManager.cancel(autoCloseIntent);
		    int t=Integer.parseInt(prefs.getString(getResources().getString(R.string.key_auto_close_app_time),"300000"));
		    if(t>0) {
				long b=t+System.currentTimeMillis();
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,b,autoCloseIntent);
				else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) alarmManager.setExact(AlarmManager.RTC_WAKEUP,b,autoCloseIntent);
				else alarmManager.set(AlarmManager.RTC_WAKEUP,b,autoCloseIntent);
			}
	    }catch(Throwable ex){ex.printStackTrace();}
	}

	/**
	 * Schedules closing the app after the given delay; a delay of 0 or less cancels the timer.
	 * @return the time the app will close at, or -1 if no timer is set
	 */
	public long setSleepTimer(long delay) {
		long endTime=-1;
		// The PendingIntent is built once and reused so cancel finds the earlier alarm. Its action
		// differs from auto-close, so the shared request code 0 does not merge the two.
		if(sleepTimerIntent==null) {
			sleepTimerIntent=PendingIntent.getBroadcast(this,0,new Intent(this,MyReceiver.class).setAction("ACTION_SLEEP_TIMER_CLOSE"),PendingIntent.FLAG_UPDATE_CURRENT);
		}
		alarmManager.cancel(sleepTimerIntent);
		if(delay>0) {
			endTime=System.currentTimeMillis()+delay;
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,endTime,sleepTimerIntent);
			else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) alarmManager.setExact(AlarmManager.RTC_WAKEUP,endTime,sleepTimerIntent);
			else alarmManager.set(AlarmManager.RTC_WAKEUP,endTime,sleepTimerIntent);
			// sleepTimerEnd is -1 when no timer is set, and the end time in milliseconds
			// otherwise.
			sleepTimerEnd=endTime;
		} else {
			sleepTimerEnd=-1;
		}
		return endTime;
	}

    ContentObserver mediaObserver;
	private void registerMediaObserver() {
		// Callbacks run on the main handler. The two-argument onChange calls its super, which
		// ContentObserver forwards to the one-argument form, so both paths reach the flag.
		mediaObserver=new ContentObserver(handler) {
			@Override
			public boolean deliverSelfNotifications() {
				return super.deliverSelfNotifications();
			}
			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				if(!selfChange) contentChanged=true;
			}
			@Override
			public void onChange(boolean selfChange,Uri uri) {
				super.onChange(selfChange,uri);
			}
		};
		// notifyForDescendants is false, so only notifications on the base audio URI itself are
		// delivered.
		getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,false,mediaObserver);
	}
	private void unregisterMediaObserver() {
		if(mediaObserver!=null) getContentResolver().unregisterContentObserver(mediaObserver);
		mediaObserver=null;
	}
    Handler handler;
    AudioManager audioManager;
    private PendingIntent sleepTimerIntent;
    private PendingIntent autoCloseIntent;
    SharedPreferences queuePrefs;
    SharedPreferences prefs;
    public long sleepTimerEnd;

    /**
     * A started service pauses at once, then records play time and saves the position before
     * releasing the player, since both read it. Afterwards it releases the effects, clears
     * callbacks, focus, alarms, notifications and the session, and refreshes the widgets. On ICS
     * and later it requests TaskSaviour so the write waits 2 s, then saves the queues while
     * serviceStarted is still true.
     */
    @Override
    public void onDestroy() {
        instance=null;
        // A service that was never started has only the media observer from onCreate to release.
        if(!serviceStarted) {
            unregisterMediaObserver();
            super.onDestroy();
            return;
        }
        if(prepared&&!paused&&mediaPlayer!=null) togglePlayPause(1);// pause on service destroy
        unregisterScreenReceiver();
        if(playerReady) {
			recordPlayTime();
			if(prepared) {
				saveCurrentPosition();
				getCurrentQueue().setProgress(mediaPlayer.getCurrentPosition());
			}
			mediaPlayer.release();
	        mediaPlayer=null;
        }
        releaseEffects();
        closeEffectSession();
        playerReady=false;
        prepared=false;
        if(handler!=null) {
            handler.removeCallbacksAndMessages(null);
        }
        if(callback!=null) {
            callback.onServiceClose();
            callback=null;
        }
        if(audioManager!=null) {
            audioManager.abandonAudioFocus(this);
            audioManager=null;
        }
	    MediaSessionHelper.release();
        if(alarmManager != null) {
            if(autoCloseIntent != null) alarmManager.cancel(autoCloseIntent);
            if(sleepTimerIntent != null) alarmManager.cancel(sleepTimerIntent);
            alarmManager=null;
        }
        if(prefs!=null) {
            prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
            preferenceListener=null;
        }
        NotificationManagerCompat.from(getApplicationContext()).cancelAll();
        updateWidgets();
	    LockScreenActivity.close();

	    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            taskSaveRequested=true;
            startService(new Intent(this,TaskSaviour.class));
        }
	    // The player is already null here, so saveQueues does not read the position again and uses
	    // the progress stored above.
	    saveQueues();
		unregisterAlbumArt();
	    ServiceCleanup.onServiceDestroyed();
        unregisterMediaObserver();
        unregisterHeadsetReceiver();
        NotificationArtUpdater.ArtCache.clear();
        currentPath=null;
        prefs=null;
        handler=null;
        triplePressRunnable=null;
        doublePressRunnable=null;
        pressCountResetRunnable=null;
        recreatePlayerRunnable=null;
        queues=null;
	    super.onDestroy();
    }

    /**
     * what == -38 is reported as handled. Any other error stops a prepared player and returns
     * false, and MediaPlayer then calls onCompletion, so the song-end rules apply.
     */
    @Override
    public boolean onError(MediaPlayer mp,int what,int extra) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) checkPermissions();
        boolean handled;
        if(what==-38) {
            handled=true;
        } else {
            try {
                if(mediaPlayer!=null&&prepared) mediaPlayer.stop();
            } catch(Throwable e) {e.printStackTrace();}
            handled=false;
        }
        return handled;
    }

    /**
     * With B_PF_EXOSWP set, removing the task closes the service through ACTION_CLOSE. Otherwise
     * KitkatHackActivity is started in a new task.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            if(prefs.getBoolean("B_PF_EXOSWP",false)) startService(new Intent(this,MusicService.class).setAction("ACTION_CLOSE"));
            else startActivity(new Intent(this,KitkatHackActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch(Exception e) {e.printStackTrace();}
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again. The service stops
     * when it has no current song.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        callback=null;
        if(getCurrentSong()==null) stopSelf();
        return true;
    }
    
    /**
     * Creates a queue when none exists and clamps the index, so it returns an element for any
     * non-negative index. When a UI is bound, either correction also reloads the current song.
     */
    public SongQueue getCurrentQueue() {
        if(queues==null) queues=new Stack<>();
		if(queues.size()==0) {
			queues.add(new SongQueue(new ArrayList<Song>(),0,Toaster.nextQueueName(getApplicationContext(),queues)));
			if(callback != null) {
	            playCurrent();
            }
		}
        if(queueIndex>=queues.size()) {
            queueIndex=queues.size()-1;
            if(callback != null) {
	            playCurrent();
            }
        }
        return queues.get(queueIndex);
    }
    /**
     * Returns null for an empty queue, and a position outside the song list is logged and also
     * gives null.
     */
    public Song getCurrentSong() {
        try {
            if(getCurrentQueue().isEmpty()) return null;
            try {
                return getCurrentQueue().songs.get(getCurrentQueue().position);
            } catch(IndexOutOfBoundsException e) {Log.e(TAG,e.toString());}
        } catch(Throwable e) {e.printStackTrace();}
        return null;
    }

    /**
     * Resets the player and cancels the A-B loop and any pending session refresh. A missing file
     * is removed and the call repeats: [A,B,C] at position 2 with C missing becomes [A,B] at
     * position 1, and B is tried. On success it returns after the synchronous prepare. With an
     * empty queue or a failure, the UI, session and notification refresh and auto-close is
     * scheduled.
     */
    synchronized void playCurrent() {
	    prepared=false;
	    Toaster.currentSongChanged=true;
	    Toaster.currentSongUpdated=true;
        stopAbLoop();
        if(handler!=null) handler.removeCallbacks(sessionUpdateRunnable);
		// The image request is cancelled only on the main thread.
		if(MyApplication.imageLoader != null && albumArtNotifier != null && Looper.myLooper() == Looper.getMainLooper()) {
			MyApplication.imageLoader.cancelRequest(albumArtNotifier);
		}
		mediaPlayer.reset();
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) checkPermissions();
        if(!getCurrentQueue().isEmpty()) {
            Song s=getCurrentSong();
            if(s != null) {
	            try {
	                String path=s.path;
	                currentPath=path;
		            // a missing file is dropped from the queue and the next song is tried
		            if(!new File(path).exists()) {
				        getCurrentQueue().setProgress(0);getCurrentQueue().songs.remove(getCurrentQueue().position);
				        if(getCurrentQueue().position>=getCurrentQueue().songs.size()) getCurrentQueue().position=getCurrentQueue().songs.size()-1;
				        playCurrent();return;
			        }
		            mediaPlayer.setDataSource(path);
		            // Image requests tagged "s" are paused only on the main thread while the file
		            // prepares; onPrepared resumes them.
		            if(Looper.myLooper() == Looper.getMainLooper()) try {MyApplication.imageLoader.pauseTag("s");} catch(Throwable e) {e.printStackTrace();}
		            mediaPlayer.prepare();
		            return;
	            } catch(Throwable t) {
					t.printStackTrace();
	            }
            }
        }
        if(callback!=null) callback.onQueueChanged();
        refreshMediaSession();
        updateNotification();
        scheduleAutoClose();
    }

    /**
     * Builds the foreground notification for the current song. k_i_nstl 0 and 1 use custom
     * layouts, 2 uses MediaStyle actions, and other values get only the common fields. Colours
     * come from cached palettes, and art not cached for this song is loaded afterwards through a
     * new NotificationArtUpdater. With no song, foreground and notification 1 are removed.
     */
    void updateNotification() {
        NotificationBuilder nb=new NotificationBuilder(getApplicationContext(),"com.norsanor.player.free.download.nid.0");
        Song song=getCurrentSong();
        if(song!=null) {
            float density=getResources().getDimension(R.dimen.dp1);
            // 120 dp, converted through the dp1 dimension.
            int albumArtSize=(int)(120.0F*density);
            int notifStyle=prefs.getInt("k_i_nstl",1);
	        // The expanded view needs Jelly Bean and k_b_mn_ex. The advanced layout needs a style
	        // other than 1 and k_b_mn_adv, and it forces the favorite button on.
	        boolean exp=Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN && prefs.getBoolean("k_b_mn_ex",true);
	        boolean adv=notifStyle!=1 && prefs.getBoolean("k_b_mn_adv",true);
            boolean buttonFavourite=adv||prefs.getBoolean("k_b_mn_sfav",false);
	        int bgStyle=prefs.getInt("k_i_mn_bg",1);
	        Bitmap artwork=NotificationArtUpdater.ArtCache.getCachedArt(song);
            Palette pp=NotificationArtUpdater.ArtCache.getPrimaryPalette(song);
            Palette sp=NotificationArtUpdater.ArtCache.getSecondaryPalette(song);
            // The secondary palette falls back to the primary one.
            if(sp == null) sp = pp;
            Palette.Swatch vsd;
	        Palette.Swatch tsd;
	        Palette.Swatch bd;
            int bgc;
            if(pp!=null) {
                bd=pp.getDominantSwatch();
                if(bd!=null) {
                    bgc=bd.getRgb()|0xff000000;
                    vsd=sp.getVibrantSwatch();
                    tsd=sp.getMutedSwatch();
                    // The vibrant swatch needs contrast 3.5 and the muted one 3.0 against the
                    // background. If either fails, its light or dark variant is taken to suit the
                    // background's lightness.
                    if(vsd == null || ColorUtils.calculateContrast(vsd.getRgb(),bgc) < 3.5) {
                        vsd = Toaster.isLightColor(bgc) ? sp.getLightVibrantSwatch() : sp.getDarkVibrantSwatch();
                    }
                    if(tsd == null || ColorUtils.calculateContrast(tsd.getRgb(), bgc) < 3.0) {
                        tsd = Toaster.isLightColor(bgc) ? sp.getLightMutedSwatch() : sp.getDarkMutedSwatch();
                    }
                } else {
                    vsd=null;
                    tsd=null;
                    // Dark grey is used when the palette has no dominant swatch.
                    bgc=0xff212121;
                }
            } else {
                bd=null;
                vsd=null;
                tsd=null;
                bgc=0xff212121;
            }
            if(bd==null) pp=null;
            boolean lightBg;
            int arc,txc;
            // Only style 0 takes its background from k_i_mn_bg: 0 white, 2 transparent white, 3
            // fully transparent, others the palette colour. txc is the primary text colour and arc
            // the secondary one.
            if(notifStyle==0) {
                if(bgStyle==0) {
                    lightBg=true;
                    bgc=0xffffffff;
                    arc=0x89000000;
                    txc=0xff000000;
                } else if(bgStyle==2) {
                    lightBg=true;
                    bgc=0x00ffffff;
                    arc=0x89000000;
                    txc=0xff000000;
                } else if(bgStyle==3) {
                    lightBg=false;
                    bgc=0;
                    txc=0xffffffff;
                    arc=0xb2ffffff;
                } else {
                    lightBg=false;
                    txc=0xffffffff;
                    arc=0xb2ffffff;
                }
            } else {
                lightBg=false;
                txc=0xffffffff;
                arc=0xb2ffffff;
            }

            // pick title and artist colours with enough contrast to the background
            if(pp!=null&&bd!=null) {
                // The candidates are the vibrant (title) and muted (artist) colours. They keep
                // their roles only if title ≥ 3.5, artist ≥ 3.0 and artist beats title by 2;
                // otherwise they swap. A failing contrast is replaced by the dominant swatch's
                // text colour, and every passing or replaced value counts as maximum. Example:
                // title 4.0 and artist 6.5 both become maximum, so the final else makes the artist
                // colour the main text.
                int titleColor=vsd!=null?(0xff000000|vsd.getRgb()):(0xff000000|bd.getBodyTextColor());
                int artistColor=tsd!=null?tsd.getRgb():bd.getTitleTextColor();

                double titleContrast=ColorUtils.calculateContrast(titleColor,bgc);
                double artistContrast=ColorUtils.calculateContrast(artistColor,bgc);

				if(titleContrast>=3.5 && artistContrast>=3.0 && artistContrast-titleContrast >= 2.0) {
					arc = artistColor|0xff000000;
				} else {
					double tmp=artistContrast;
					artistContrast=titleContrast;
					titleContrast=tmp;
					arc=titleColor;
					titleColor=artistColor;
				}
				if(artistContrast>=3.5) artistContrast=Integer.MAX_VALUE;
				if(titleContrast>=3.0) titleContrast=Integer.MAX_VALUE;
				if(artistContrast<3.5) {
					arc = (bd.getBodyTextColor()|0xff000000);
					artistContrast = Integer.MAX_VALUE;
				}
				if(titleContrast<3.0) {
					titleColor=bd.getTitleTextColor();
					titleContrast = Integer.MAX_VALUE;
				}
				if(artistContrast<titleContrast) {
					txc=titleColor|0xff000000;
				} else {
					txc=arc;
					arc=titleColor;
				}
            }
	        // Each button targets the service with its own action; the distinct actions keep the
	        // request-code-0 PendingIntents separate.
	        Intent iNext=new Intent(this, MusicService.class).setAction("ACTION_NEXT");
	        Intent iPrev=new Intent(this, MusicService.class).setAction("ACTION_PREV");
	        Intent iClose=new Intent(this, MusicService.class).setAction("ACTION_CLOSE");
	        Intent iPlayPause=new Intent(this, MusicService.class).setAction("ACTION_PLAY_PAUSE");
	        Intent iForward10=new Intent(this, MusicService.class).setAction("AF10");
	        Intent iBackward10=new Intent(this, MusicService.class).setAction("AR10");
            // The song goes as JSON so ACT_FAV can rebuild it without the queue.
            Intent iFav=new Intent(this, MusicService.class).setAction("ACT_FAV").putExtra("EXT_SPTH",SongSerializer.SongJson.songToJson(song).toString());

            if(notifStyle!=0&&notifStyle!=1) {
                if(notifStyle==2) {
	                // Before Jelly Bean the large icon shrinks to 64 dp.
	                albumArtSize=Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN?(int)(64.0F*density):albumArtSize;
					nb.attach(this);
					boolean showFavorite=prefs.getBoolean("k_b_stn_sfav", false);
					if(showFavorite) nb.addAction(FavoritesManager.getFavorites(this).containsSong(song)?R.drawable.ic_action_favorite_filled_light:R.drawable.ic_action_favorite_border_light,getString(R.string.toggle_favorite),Toaster.getServicePendingIntent(getApplicationContext(),0,iFav,PendingIntent.FLAG_UPDATE_CURRENT));
					nb.addAction(R.drawable.ic_action_prev_light,getString(R.string.previous_song),Toaster.getServicePendingIntent(getApplicationContext(),0,iPrev,PendingIntent.FLAG_UPDATE_CURRENT));
					nb.addAction(paused?R.drawable.ic_action_play_light:R.drawable.ic_action_pause_light,getString(R.string.play_or_pause),Toaster.getServicePendingIntent(getApplicationContext(),0,iPlayPause,PendingIntent.FLAG_UPDATE_CURRENT));
					nb.addAction(R.drawable.ic_action_next_dark,getString(R.string.next_song),Toaster.getServicePendingIntent(getApplicationContext(),0,iNext,PendingIntent.FLAG_UPDATE_CURRENT));
					nb.addAction(R.drawable.ic_clear,getString(R.string.close_app),Toaster.getServicePendingIntent(getApplicationContext(),0,iClose,PendingIntent.FLAG_UPDATE_CURRENT));

					// A 2×2 blank bitmap stands in until the art loads.
					nb.setLargeIcon(artwork != null ? artwork : Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));

					if(pp != null) {
						NotificationArtUpdater.updateSongArt(pp, artwork, nb);
					}

					MediaStyle mstyle=new MediaStyle();
					mstyle.setMediaSession(MediaSessionHelper.getMediaSession(getApplicationContext()).getSessionToken());
					// With favorite first, the actions are fav, prev, play, next, close, so 2,3,4
					// give play, next, close. Without it, 1,2,3 give the same three buttons.
					if(showFavorite) mstyle.setShowActionsInCompactView(2,3,4);
						else mstyle.setShowActionsInCompactView(1,2,3);

					nb.setStyle(mstyle);
				}
            } else {
                // Styles 0 and 1 build RemoteViews. Style 1 uses its own layouts and tints
                // mo_tint_hack with the background colour.
                int layout = notifStyle==1?R.layout.layout_mo_notification_small:R.layout.layout_notification_small;

                RemoteViews small=new RemoteViews("com.norsanor.player.free.download",layout);
                small.setInt(R.id.vg_notification,"setBackgroundColor",bgc);

                small.setInt(R.id.tv_titleTicker,"setTextColor",txc);

                small.setInt(R.id.ib_prev,"setColorFilter",txc);
                small.setInt(R.id.ib_pause,"setColorFilter",txc);
                small.setInt(R.id.ib_next,"setColorFilter",txc);
                small.setInt(R.id.ib_close,"setColorFilter",txc);

                if(paused) small.setImageViewResource(R.id.ib_pause,R.drawable.ic_action_play_light);
				else small.setImageViewResource(R.id.ib_pause,R.drawable.ic_action_pause_light);

				small.setImageViewBitmap(R.id.iv_thumbnail,artwork!=null?artwork:Bitmap.createBitmap(2,2,Bitmap.Config.ARGB_8888));

				small.setOnClickPendingIntent(R.id.ib_prev, Toaster.getServicePendingIntent(this,0,iPrev,PendingIntent.FLAG_UPDATE_CURRENT));
				small.setOnClickPendingIntent(R.id.ib_pause,Toaster.getServicePendingIntent(this,0,iPlayPause,PendingIntent.FLAG_UPDATE_CURRENT));
				small.setOnClickPendingIntent(R.id.ib_next,Toaster.getServicePendingIntent(this,0,iNext,PendingIntent.FLAG_UPDATE_CURRENT));
				small.setOnClickPendingIntent(R.id.ib_close,Toaster.getServicePendingIntent(this,0,iClose,PendingIntent.FLAG_UPDATE_CURRENT));
				small.setTextViewText(R.id.tv_titleTicker,Toaster.getDisplayTitle(song));

                if(notifStyle==1) small.setInt(R.id.mo_tint_hack,"setColorFilter",bgc);

                MediaStyle style=new MediaStyle();
                style.setMediaSession(MediaSessionHelper.getMediaSession(getApplicationContext()).getSessionToken());

				nb.setStyle(style);

                if(exp) {
                    // The expanded layout is the style-1 simple one, otherwise the advanced or
                    // simple layout depending on adv.
                    int bigLayout = notifStyle==1?R.layout.layout_mo_notification_big_simple:(!adv?R.layout.layout_notification_big_simple:R.layout.layout_notification_big_advance);
					RemoteViews big=new RemoteViews(getPackageName(),bigLayout);

				    big.setInt(R.id.vg_notification,"setBackgroundColor",bgc);

                    big.setInt(R.id.tv_title,"setTextColor",txc);
                    big.setInt(R.id.tv_artist,"setTextColor",arc);
                    big.setInt(R.id.tv_album,"setTextColor",arc);

				    big.setInt(R.id.ib_prev,"setColorFilter",txc);
				    big.setInt(R.id.ib_pause,"setColorFilter",txc);
				    big.setInt(R.id.ib_next,"setColorFilter",txc);
				    big.setInt(R.id.ib_close,"setColorFilter",txc);

                    big.setImageViewBitmap(R.id.iv_thumbnail,artwork==null?Bitmap.createBitmap(2,2,Bitmap.Config.ARGB_8888):artwork);

                    if(paused) big.setImageViewResource(R.id.ib_pause,R.drawable.ic_action_play_light); else big.setImageViewResource(R.id.ib_pause,R.drawable.ic_action_pause_light);

                    if(buttonFavourite) {
                        big.setViewVisibility(R.id.ib_fav,View.VISIBLE);
	                    big.setInt(R.id.ib_fav,"setColorFilter",txc);

	                    if(FavoritesManager.getFavorites(this).containsSong(song))
                            big.setImageViewResource(R.id.ib_fav,R.drawable.ic_action_favorite_filled_light);
                         else
                            big.setImageViewResource(R.id.ib_fav,R.drawable.ic_action_favorite_border_light);
                        
                        big.setOnClickPendingIntent(R.id.ib_fav, Toaster.getServicePendingIntent(this,0,iFav,PendingIntent.FLAG_UPDATE_CURRENT));
                    } else big.setViewVisibility(R.id.ib_fav,View.GONE);

				    big.setOnClickPendingIntent(R.id.ib_prev, Toaster.getServicePendingIntent(this,0,iPrev,PendingIntent.FLAG_UPDATE_CURRENT));
				    big.setOnClickPendingIntent(R.id.ib_pause,Toaster.getServicePendingIntent(this,0,iPlayPause,PendingIntent.FLAG_UPDATE_CURRENT));
				    big.setOnClickPendingIntent(R.id.ib_next,Toaster.getServicePendingIntent(this,0,iNext,PendingIntent.FLAG_UPDATE_CURRENT));
				    big.setOnClickPendingIntent(R.id.ib_close,Toaster.getServicePendingIntent(this,0,iClose,PendingIntent.FLAG_UPDATE_CURRENT));

					// Only the advanced layout has the 10-second rewind and forward buttons.
					if(adv) {
						big.setInt(R.id.ib_forward,"setColorFilter",txc);
						big.setInt(R.id.ib_rewind,"setColorFilter",txc);

						big.setOnClickPendingIntent(R.id.ib_forward,Toaster.getServicePendingIntent(getApplicationContext(),0,iForward10,PendingIntent.FLAG_UPDATE_CURRENT));
						big.setOnClickPendingIntent(R.id.ib_rewind,Toaster.getServicePendingIntent(getApplicationContext(),0,iBackward10,PendingIntent.FLAG_UPDATE_CURRENT));
					}

					big.setTextViewText(R.id.tv_artist,song.artist);
					big.setTextViewText(R.id.tv_title,Toaster.getDisplayTitle(song));
					big.setTextViewText(R.id.tv_album,song.album);

                    if(notifStyle==1) big.setInt(R.id.mo_tint_hack,"setColorFilter",bgc);

					nb.setCustomBigContentView(big);
				}

				nb.setCustomContentView(small);
			}

			// These common fields are set for every style, so styles other than 0, 1 and 2 still
			// show the title, artist and album.
			nb.setContentTitle(Toaster.getDisplayTitle(song));
			nb.setContentText(song.artist);
			nb.setSubText(song.album);
			nb.setShowWhen(false);
			nb.setSmallIcon(R.drawable.ic_jst_notification);
			nb.setOngoing(true);
			nb.setPriority(NotificationCompat.PRIORITY_MAX);
			nb.setOnlyAlertOnce(true);
			nb.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this,MusicActivity.class).putExtra("jump_key","jump_player").putExtra("smooth",false).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT));
			nb.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

			Notification notification=nb.build();

			// Notification id 1 is reused, so each call replaces the previous notification.
			startForeground(1,notification);

		    // For uncached art, the previous updater is cancelled, the cache cleared, and the art
		    // loaded resized to albumArtSize. The default image follows lightBg.
		    if(!NotificationArtUpdater.ArtCache.isCachedFor(song)) {
                if(albumArtNotifier != null) {
			        albumArtNotifier.cancelledFlag[0] = true;
					MyApplication.imageLoader.cancelRequest(albumArtNotifier);
                }
				NotificationArtUpdater.ArtCache.clear();
				albumArtNotifier=new NotificationArtUpdater(getApplicationContext(),notification,nb,1,song);

				MyApplication.imageLoader.load(Toaster.getAlbumArtSource(song
	                    ,lightBg ?R.drawable.album_art_default_2_light :R.drawable.album_art_default_2_dark)).memoryPolicy(MemoryPolicy.NO_CACHE,MemoryPolicy.NO_STORE).resize(albumArtSize,albumArtSize).noFade().into(albumArtNotifier);
			}
        } else {
            stopForeground(true);
            NotificationManagerCompat.from(getApplicationContext()).cancel(1);
        }
		// Widgets and the lock screen are refreshed on every call, including when no song remains.
		updateWidgets();
		LockScreenActivity.update();
    }

    public void updateWidgets() {
        updateWidget4X1();
		updateWidget4X1Adv();
		updateWidget4X3();
	}

    /**
     * Holds the service only weakly, so a client keeping the binder does not keep a destroyed
     * service reachable. getService can therefore return null.
     */
    public static class ServiceBinder extends Binder {
		WeakReference<MusicService> service;
        ServiceBinder(MusicService service) {
            this.service=new WeakReference<>(service);
        }
        MusicService getService() {
            return service.get();
        }
    }

    /**
     * onQueueChanged is called after queue contents or the current song change; onServiceClose
     * before the service stops or is destroyed.
     */
    public interface QueueCallback {
        void onQueueChanged();
        void onServiceClose();
    }
}
