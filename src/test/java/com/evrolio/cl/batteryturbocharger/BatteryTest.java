/*
 * Sends battery-changed broadcasts built by Host through the app and checks the results: the main
 * screen's arc and info texts, the charger notification with id 2, the flags stored in TinyDB, and
 * the turbo restore after an unplug. Each test either keeps MainActivity in front or stops it
 * after binding PowerService, so the test chooses which part handles the broadcast. The main
 * looper is run explicitly (idle, idleFor, await) so that posted and delayed work completes before
 * the asserts. Work finished on other threads is waited for by polling.
 */
package com.evrolio.cl.batteryturbocharger;

import static android.os.BatteryManager.BATTERY_PLUGGED_AC;
import static android.os.BatteryManager.BATTERY_PLUGGED_USB;
import static android.os.BatteryManager.BATTERY_PLUGGED_WIRELESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Live battery info, charger alerts and the auto-restore on unplug. */
@RunWith(RobolectricTestRunner.class)
public class BatteryTest {

    private TinyDB tinydb;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        tinydb = new TinyDB(Host.app());
        notificationManager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String alertTitle() {
        // All charger alerts share notification id 2, so a null title means none is posted or it
        // was cancelled.
        Notification alert = shadowOf(notificationManager).getNotification(2);
        return alert == null ? null : alert.extras.getString(Notification.EXTRA_TITLE);
    }

    /** PowerService started as the app starts it, with no screen of the app in front. */
    private void serviceInBackground() {
        ActivityController<MainActivity> main = Host.launchMain();
        Host.bindPowerService();
        // After the bind, pause and stop take the screen out of front, leaving the bound service
        // to react.
        main.pause().stop();
    }

    @Test
    public void mainScreenShowsBatteryInfoAndFollowsThePlug() throws Exception {
        MainActivity activity = Host.launchMain().get();
        ArcProgress arc = activity.findViewById(R.id.arcProgress);

        // The temperature 287 is in tenths of °C and becomes 28 through integer division. The
        // voltage 4150 mV is shown as 4.15 V.
        Host.batteryChanged(Host.battery(BATTERY_PLUGGED_USB, 20, 287));
        // The first update animates the arc, one step each 14 ms, on a thread of its own.
        Thread.sleep(1500);
        // Runs the arc's updates that were posted back to the main thread during the sleep.
        Host.idle();

        assertEquals(20, arc.getProgress());
        assertEquals("28\u00b0C", text(activity, R.id.textInfo1));
        assertEquals("4.15 V ", text(activity, R.id.textInfo2));
        assertEquals("Li-ion", text(activity, R.id.textInfo3));
        assertTrue(tinydb.getBoolean("connectPower", false));

        // 28 °C is 82.4 °F, shown as 82.
        tinydb.putBoolean("switchTempUnit", true);
        Host.batteryChanged(Host.battery(0, 19, 287));

        assertEquals(19, arc.getProgress());
        assertEquals("82\u00b0F", text(activity, R.id.textInfo1));
        assertFalse(tinydb.getBoolean("connectPower", true));
    }

    @Test
    public void chargerAlertComesOncePerConnectionAndUnplugClearsIt() {
        serviceInBackground();

        Host.batteryChanged(Host.battery(BATTERY_PLUGGED_USB, 50, 300));
        assertEquals(Host.app().getString(R.string.notify_title_usb), alertTitle());
        assertTrue(tinydb.getBoolean("connectPower", false));
        assertTrue(tinydb.getBoolean("safeDisconnect", false));

        // Cancelling first means a null title after the next USB update proves no second alert
        // came for the same connection.
        notificationManager.cancel(2);
        Host.batteryChanged(Host.battery(BATTERY_PLUGGED_USB, 51, 300));
        assertNull(alertTitle());

        // The unplug clears both flags, which re-arms the alert for the next connection.
        Host.batteryChanged(Host.battery(0, 51, 300));
        assertFalse(tinydb.getBoolean("connectPower", true));
        assertFalse(tinydb.getBoolean("safeDisconnect", true));

        Host.batteryChanged(Host.battery(BATTERY_PLUGGED_AC, 51, 300));
        assertEquals(Host.app().getString(R.string.notify_title_ac), alertTitle());
        Host.batteryChanged(Host.battery(0, 51, 300));
        assertNull(alertTitle());
    }

    @Test
    public void switchedOffAlertIsNotPosted() {
        serviceInBackground();
        // Turning the AC alert off suppresses only the notification; the connection is still
        // recorded.
        tinydb.putBoolean("switchNotifyAC", false);

        Host.batteryChanged(Host.battery(BATTERY_PLUGGED_AC, 50, 300));

        assertNull(alertTitle());
        assertTrue(tinydb.getBoolean("connectPower", false));
    }

    @Test
    public void wirelessChargingIsRememberedAndOpensTheApp() {
        serviceInBackground();
        tinydb.putBoolean("switchOpen", true);

        // With switchOpen set, a wireless connection both posts the alert and starts MainActivity.
        Host.batteryChanged(Host.battery(BATTERY_PLUGGED_WIRELESS, 50, 300));

        assertTrue(tinydb.getBoolean("hasWirelessCharge", false));
        assertEquals(Host.app().getString(R.string.notify_title_wireless), alertTitle());
        assertEquals(MainActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fullBatteryAlarmsWhileItsSwitchIsOn() {
        serviceInBackground();
        tinydb.putBoolean("switchFullAlarm", true);

        // At 99 % the usual AC alert is posted. At 100, Host.battery marks the status FULL, and
        // the full alert takes id 2 in its place.
        Host.batteryChanged(Host.battery(BATTERY_PLUGGED_AC, 99, 300));
        assertEquals(Host.app().getString(R.string.notify_title_ac), alertTitle());
        Host.batteryChanged(Host.battery(BATTERY_PLUGGED_AC, 100, 300));
        assertEquals(Host.app().getString(R.string.notify_title_full), alertTitle());
    }

    private static void startTurbo(MainActivity activity) throws Exception {
        Host.batteryChanged(Host.battery(BATTERY_PLUGGED_USB, 50, 300));
        activity.findViewById(R.id.floatButton).performClick();
        // The turbo work ends off the main thread, so the helper polls until sync and Bluetooth
        // are both off.
        Host.await(() -> !ContentResolver.getMasterSyncAutomatically() && !BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(new TinyDB(activity).getBoolean("turboStatus", false));
    }

    private static void assertRestored() throws Exception {
        assertTrue(ContentResolver.getMasterSyncAutomatically());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // 200 was saved as 78 %, which writes back 198.
        assertEquals(198, Host.brightness());
    }

    @Test
    public void unplugWithTurboOnRestoresThroughTheMainScreen() throws Exception {
        Host.deviceSettingsOn();
        MainActivity activity = Host.launchMain().get();
        startTurbo(activity);

        Host.batteryChanged(Host.battery(0, 50, 300));
        // Advances the clock two seconds so the delayed restore runs. The replug test below shows
        // that a replug inside this window cancels it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertRestored();
        assertFalse(tinydb.getBoolean("turboStatus", true));
        // A restored turbo also turns the button's tint back to the default colour.
        assertEquals(activity.getColor(R.color.fab_default),
                activity.findViewById(R.id.floatButton).getBackgroundTintList().getDefaultColor());
    }

    @Test
    public void unplugWithTurboOnRestoresThroughTheServiceWhenNoScreenIsInFront() throws Exception {
        Host.deviceSettingsOn();
        ActivityController<MainActivity> main = Host.launchMain();
        Host.bindPowerService();
        startTurbo(main.get());
        // The screen is stopped only after turbo has started, so the bound service handles the
        // unplug.
        main.pause().stop();

        Host.batteryChanged(Host.battery(0, 50, 300));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The service finishes the restore on another thread, so the test waits for turboStatus to
        // clear before checking the settings.
        Host.await(() -> !tinydb.getBoolean("turboStatus", true));
        assertRestored();
    }

    @Test
    public void replugWithinTwoSecondsKeepsTurboOn() throws Exception {
        Host.deviceSettingsOn();
        MainActivity activity = Host.launchMain().get();
        Host.bindPowerService();
        startTurbo(activity);

        Host.batteryChanged(Host.battery(0, 50, 300));
        // After the unplug, one second passes, then a replug, then two more seconds. Turbo stays
        // on and sync stays off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.batteryChanged(Host.battery(BATTERY_PLUGGED_USB, 50, 300));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertTrue(tinydb.getBoolean("turboStatus", false));
        assertFalse(ContentResolver.getMasterSyncAutomatically());
    }
}
