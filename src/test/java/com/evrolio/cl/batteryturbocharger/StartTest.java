/*
 * Launches MainActivity and checks that startup marks it in front and stores the first-run
 * defaults in TinyDB. It then binds PowerService and checks that the service reports itself
 * running and posts its foreground notification on channel BTC1 with id 1.
 */
package com.evrolio.cl.batteryturbocharger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsMainUnderGlobalClassWithDefaultsAndForegroundService() {
        MainActivity activity = Host.launchMain().get();
        GlobalClass globalClass = (GlobalClass) activity.getApplication();
        TinyDB tinydb = new TinyDB(activity);

        assertTrue(globalClass.getmainActivityStatus());
        // Fix51 and firstConfig are read with a default of true, so the assertions pass only if
        // startup wrote them as false.
        assertFalse(tinydb.getBoolean("Fix51", true));
        assertFalse(tinydb.getBoolean("firstConfig", true));
        assertTrue(tinydb.getBoolean("switchService", false));
        assertTrue(tinydb.getBoolean("switchNotifyUSB", false));
        // The restart alarm is set below API 31 only.
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());

        // The service is bound only after main has launched.
        PowerService service = Host.bindPowerService().get();

        // Set once the service is running, alongside its foreground notification.
        assertTrue(globalClass.getserviceStatus());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("BTC1", notification.getChannelId());
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
    }
}
