/*
 * Checks that the auto-close alarm stops MusicService only when no screen is shown. Firing the
 * alarm while MusicActivity is visible leaves the service running and schedules nothing. Stopping
 * the last screen sets the alarm again, and firing it then stops the service.
 */
package com.norsanor.player.free.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    /** Fires the next alarm and hands MusicService the command MyReceiver starts it with. */
    private static void fireAutoClose(AppHost host, ShadowAlarmManager alarms) {
        // If nothing is scheduled the peek gives null, and the test fails on the next line.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals("ACTION_AUTO_CLOSE", shadowOf(alarm.operation).getSavedIntent().getAction());
        alarms.fireAlarm(alarm);
        host.deliverCommands();
    }

    @Test
    public void theAutoCloseWaitsWhileAScreenIsShownAndIsSetAgainWhenTheLastStopsIdle() throws Exception {
        // as in a fresh process
        ReflectionHelpers.setStaticField(MyApplication.class, "startedActivities", 0);
        AppHost host = new AppHost();
        host.savedQueue(0, host.addSong("Alpha", "Ann", "First", 180000));
        host.startService();
        ActivityController<MusicActivity> controller = host.launch();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));

        assertTrue(MyApplication.isAppVisible());
        fireAutoClose(host, alarms);
        assertFalse(shadowOf(host.service).isStoppedBySelf());
        assertEquals(null, alarms.peekNextScheduledAlarm());

        // Pausing and stopping the only screen makes the app invisible and schedules the
        // auto-close again, which the peek in fireAutoClose requires.
        controller.pause().stop();
        assertFalse(MyApplication.isAppVisible());
        fireAutoClose(host, alarms);
        assertTrue(shadowOf(host.service).isStoppedBySelf());
        controller.destroy();
        host.stopService();
    }
}
