/*
 * Starts MusicService the way a fresh process would, from a queue file written to disk, then
 * checks the receivers, activities and widgets that talk to it. Robolectric only records services
 * started with startService and never runs them. deliver therefore passes each recorded intent
 * addressed to MusicService back through the same ServiceController, and tests that send
 * broadcasts or click controls call it before asserting. Every test begins with the service
 * holding one queue, with Song 1 of Song 0 to 2 prepared and paused.
 */
package com.norsanor.player.free.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Stack;

import in.jalnerex.utils.SongSerializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * MusicService started as the app starts it (ACTION_INIT) on a saved queue of three songs at the
 * second, and the components around it: media buttons, alarms, widgets, lock screen, task removal.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceCompanionsTest
{
	private Application app;
	private ServiceController<MusicService> controller;
	private MusicService service;
	private final ArrayList<Song> songs=new ArrayList<>();
	private boolean destroyed;

	@Before
	public void startServiceOnSavedQueue() throws Exception
	{
		app=RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		for(int i=0;i<3;i++)
		{
			// The files are empty; MediaInfo registers each path with ShadowMediaPlayer as 180000
			// ms long, so the shadow player can prepare it.
			File f=new File(app.getFilesDir(),"song"+i+".mp3");
			new FileOutputStream(f).close();
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()),new ShadowMediaPlayer.MediaInfo(180000,0));
			songs.add(new Song(f.getPath(),"Song "+i,"Album","Artist "+i,180000,0));
		}
		Stack<SongQueue> queues=new Stack<>();
		queues.push(new SongQueue(new ArrayList<>(songs),1,"Saved queue"));
		// The queue at index 0 of a one-queue stack, at position 1, is written to 0.qstk in the
		// files dir, where ACTION_INIT reads it.
		SongSerializer.SongFileStore.writeQueueState(new SongSerializer.SongFileStore.QueueState(queues,0),new File(app.getFilesDir(),"0.qstk"));
		// as in a fresh process, the state is read from the file and no activity is started
		MyApplication.setQueueState(null);
		ReflectionHelpers.setStaticField(MyApplication.class,"startedActivities",0);
		controller=Robolectric.buildService(MusicService.class,new Intent(app,MusicService.class).setAction("ACTION_INIT"));
		// startId 1 is for the launching intent; commands that follow use 2.
		service=controller.create().startCommand(0,1).get();
		deliver();
	}

	@After
	public void destroyService()
	{
		if(!destroyed) controller.destroy();
	}

	/** Runs the main looper, then hands MusicService the intents that were started for it. */
	private void deliver()
	{
		shadowOf(Looper.getMainLooper()).idle();
		// Pops started service intents until none is left and drops those for other services; the
		// second idle runs whatever the commands posted.
		for(Intent i;(i=shadowOf(app).getNextStartedService())!=null;)
			if(MusicService.class.getName().equals(i.getComponent().getClassName()))
				controller.withIntent(i).startCommand(0,2);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void pressMediaKey(int keyCode)
	{
		// Both the down and the up event are broadcast, as a real button sends them.
		for(int action:new int[]{KeyEvent.ACTION_DOWN,KeyEvent.ACTION_UP})
			app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,new KeyEvent(action,keyCode)));
		deliver();
	}

	private static String text(View root,int id)
	{
		return ((TextView)root.findViewById(id)).getText().toString();
	}

	@Test
	public void initRestoresTheSavedQueueAndPreparesTheCurrentSongPaused()
	{
		assertEquals(1,service.queues.size());
		assertEquals("Saved queue",service.getCurrentQueue().queueName);
		assertEquals(1,service.getCurrentQueue().position);
		assertEquals(songs.get(1).path,MusicService.currentPath);
		assertTrue(MusicService.prepared);
		assertTrue(service.paused);
		assertFalse(MusicService.mediaPlayer.isPlaying());
	}

	/**
	 * The service times the presses with System.currentTimeMillis; with the app's classes
	 * instrumented that reads Robolectric's clock, so only the time the test lets pass is between
	 * the presses, however slow the machine.
	 */
	@Test
	@Config(instrumentedPackages="com.norsanor.player.free.download")
	public void headsetButtonTogglesOnOnePressAndSkipsOnTwo()
	{
		// a device has been up for longer than the 700 ms of a double press
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// From paused, the first press toggles to playing without waiting for a second one.
		pressMediaKey(KeyEvent.KEYCODE_HEADSETHOOK);
		assertFalse(service.paused);
		// The second press follows with no time passing, inside the 700 ms window, so the pair
		// counts as a double press and skips from position 1 to 2; idling 800 ms lets the window
		// pass before the checks.
		pressMediaKey(KeyEvent.KEYCODE_HEADSETHOOK);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		assertEquals(2,service.getCurrentQueue().position);
		assertFalse(service.paused);

		pressMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
		assertTrue(service.paused);
		// Previous goes from position 2 back to 1 and starts playing although the service was
		// paused.
		pressMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertEquals(1,service.getCurrentQueue().position);
		assertFalse(service.paused);
	}

	@Test
	public void autoCloseAlarmStopsTheIdleServiceThroughMyReceiver()
	{
		ShadowAlarmManager alarms=shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
		// ACTION_INIT has already scheduled the auto close alarm; firing it broadcasts its intent,
		// MyReceiver starts the service with it, and deliver runs that command, which stops the
		// paused service.
		ShadowAlarmManager.ScheduledAlarm alarm=alarms.peekNextScheduledAlarm();
		assertEquals("ACTION_AUTO_CLOSE",shadowOf(alarm.operation).getSavedIntent().getAction());
		alarms.fireAlarm(alarm);
		deliver();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void becomingNoisyPausesThroughMyReceiver()
	{
		// Playing first, since the becoming noisy broadcast is expected to turn playing into
		// paused.
		controller.withIntent(new Intent(app,MusicService.class).setAction("ACTION_PLAY")).startCommand(0,2);
		deliver();
		assertFalse(service.paused);
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		deliver();
		assertTrue(service.paused);
	}

	@Test
	public void widgetsShowTheCurrentSongAndTheQueue()
	{
		// On a device the service's update for one provider reaches that provider only; Robolectric
		// hands it to every receiver of the action, so each provider is left its own (by name).
		for(ShadowApplication.Wrapper w:new ArrayList<>(shadowOf(app).getRegisteredReceivers()))
			if(w.broadcastReceiver instanceof AppWidgetProvider)
			{
				app.unregisterReceiver(w.broadcastReceiver);
				app.registerReceiver(w.broadcastReceiver,new IntentFilter());
			}
		ShadowAppWidgetManager widgets=shadowOf(AppWidgetManager.getInstance(app));
		// Creating a widget runs its provider's update, which fills in the current song, Song 1 at
		// position 1.
		View small=widgets.getViewFor(widgets.createWidget(Widget4X1.class,R.layout.widget_4x1));
		assertEquals("Song 1",text(small,R.id.tv_title));
		View adv=widgets.getViewFor(widgets.createWidget(Widget4X1Adv.class,R.layout.widget_4x1_adv));
		assertEquals("Artist 1",text(adv,R.id.tv_artist));
		View large=widgets.getViewFor(widgets.createWidget(Widget4X3.class,R.layout.widget_4x3));
		assertEquals("Song 1",text(large,R.id.tv_title));

		RemoteViewsService.RemoteViewsFactory rows=Robolectric.buildService(WidgetService.class).create().get().onGetViewFactory(new Intent());
		rows.onDataSetChanged();
		// Row 2 of the factory is the third song, so its index reads 3, one-based.
		View row=rows.getViewAt(2).apply(app,new FrameLayout(app));
		assertEquals("3",text(row,R.id.tv_songIndex));
		assertEquals("Song 2",text(row,R.id.tv_title));

		// the service updates them when the song changes
		controller.withIntent(new Intent(app,MusicService.class).setAction("ACTION_NEXT")).startCommand(0,2);
		deliver();
		// Next moved to position 2, and the service pushed Song 2 into the same widget views
		// created above.
		assertEquals("Song 2",text(small,R.id.tv_title));
		assertEquals("Song 2",text(large,R.id.tv_title));
	}

	@Test
	public void lockScreenShowsTheSongAndControlsTheService()
	{
		// B_MLCKSN turns the lock screen on, so the screen off broadcast below starts
		// LockScreenActivity.
		app.getSharedPreferences("PP",0).edit().putBoolean("B_MLCKSN",true).putInt("I_LSNBG",1).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started=shadowOf(app).getNextStartedActivity();
		assertEquals(LockScreenActivity.class.getName(),started.getComponent().getClassName());
		ActivityController<LockScreenActivity> lock=Robolectric.buildActivity(LockScreenActivity.class,started).setup();
		LockScreenActivity activity=lock.get();
		// The activity holds itself in the static instance while alive; close finishes it and
		// destroying it clears the field again.
		assertSame(activity,LockScreenActivity.instance);
		assertEquals("Song 1",text(activity.getWindow().getDecorView(),R.id.tv_title));
		// I_LSNBG 1: black, no art
		assertNull(((ImageView)activity.findViewById(R.id.iv_lockBackground)).getDrawable());

		// The next button reaches the service through a started intent, so deliver must run before
		// the position is 2 and the title changes.
		activity.findViewById(R.id.iv_next).performClick();
		deliver();
		assertEquals(2,service.getCurrentQueue().position);
		assertEquals("Song 2",text(activity.getWindow().getDecorView(),R.id.tv_title));

		LockScreenActivity.close();
		assertTrue(activity.isFinishing());
		lock.pause().stop().destroy();
		assertNull(LockScreenActivity.instance);
	}

	@Test
	public void swipingTheTaskAwayStartsKitkatHackAndDestroyStartsTaskSaviour()
	{
		// onTaskRemoved starts KitkatHackActivity, which finishes in its own onCreate.
		service.onTaskRemoved(new Intent());
		Intent hack=shadowOf(app).getNextStartedActivity();
		assertEquals(KitkatHackActivity.class.getName(),hack.getComponent().getClassName());
		assertTrue(Robolectric.buildActivity(KitkatHackActivity.class,hack).create().get().isFinishing());

		controller.destroy();
		destroyed=true;
		// Destroying the service starts TaskSaviour as a service.
		assertEquals(TaskSaviour.class.getName(),shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
