/*
 * Robolectric tests for SetupActivity and TestActivity, checking that each switch on the settings
 * screen shows and writes its TinyDB value, and how the screen's controls affect PowerService, the
 * system write-settings page, the wireless switch's visibility and the foreground flag in
 * GlobalClass. Each test seeds TinyDB before building an activity, because the screen reads those
 * values when it is set up. TestActivity's button is checked against the connectPower flag,
 * turning turboStatus on and off.
 */
package com.evrolio.cl.batteryturbocharger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen and TestActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Rebuilt for each test over the application context, so values written here before setup()
     * are the ones the screen sees.
     */
    private TinyDB tinydb;

    @Before
    public void setUp() {
        tinydb = new TinyDB(Host.app());
    }

    /**
     * Runs the activity through create, start and resume, so its views are bound and filled from
     * TinyDB before a test looks them up.
     */
    private static ActivityController<SetupActivity> setup() {
        return Robolectric.buildActivity(SetupActivity.class).setup();
    }

    @Test
    public void eachSwitchShowsAndWritesItsStoredValue() {
        // The ids and keys arrays are parallel: the switch at index i is expected to store under
        // keys[i].
        int[] ids = {R.id.switchOpen, R.id.switchTempUnit, R.id.switchFull, R.id.switchAC, R.id.switchUSB, R.id.switchWireless};
        String[] keys = {"switchOpen", "switchTempUnit", "switchFullAlarm", "switchNotifyAC", "switchNotifyUSB", "switchNotifyWireless"};
        for (int i = 0; i < keys.length; i++) {
            // Seeds alternating values, with even indexes true and odd ones false, so a switch
            // wired to the wrong key shows up as a wrong state.
            tinydb.putBoolean(keys[i], i % 2 == 0);
        }
        SetupActivity activity = setup().get();

        for (int i = 0; i < keys.length; i++) {
            SwitchCompat toggle = activity.findViewById(ids[i]);
            assertEquals(keys[i], i % 2 == 0, toggle.isChecked());
            toggle.toggle();
            // The fallback is the seeded value, so only a real write of the inverse passes. For
            // example, switchOpen at index 0 is seeded true and must read false after its toggle.
            assertEquals(keys[i], i % 2 != 0, tinydb.getBoolean(keys[i], i % 2 == 0));
        }
    }

    @Test
    public void serviceSwitchStopsPowerServiceWithTheMonitorDialogAndStartsItAgain() {
        // Main is launched first so the service is bound in the same state the app starts it in.
        Host.launchMain();
        ServiceController<PowerService> service = Host.bindPowerService();
        SwitchCompat switchService = setup().get().findViewById(R.id.switchService);
        // Starts checked because launching main stores switchService as true.
        assertTrue(switchService.isChecked());

        switchService.toggle();
        assertFalse(tinydb.getBoolean("switchService", true));
        assertEquals(PowerService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(Host.app().getString(R.string.monitor_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.titleText)).getText().toString());
        // The first service instance is destroyed before the switch is turned back on.
        service.destroy();

        switchService.toggle();
        // A fresh bind after re-enabling must reach the foreground with notification id 1.
        PowerService started = Host.bindPowerService().get();
        assertEquals(1, shadowOf(started).getLastForegroundNotificationId());
    }

    @Test
    public void writeSettingsSwitchOpensTheSystemPageAndShowsCanWrite() {
        // Denying the write-settings permission first means the switch must appear visible but
        // unchecked.
        Host.writeSettings(false);
        ActivityController<SetupActivity> controller = setup();
        SwitchCompat switchWriteSettings = controller.get().findViewById(R.id.switchWriteSettings);
        assertEquals(View.VISIBLE, switchWriteSettings.getVisibility());
        assertFalse(switchWriteSettings.isChecked());

        switchWriteSettings.performClick();
        Intent page = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.getAction());
        // The page is opened for this package only, through a package: URI.
        assertEquals(Uri.parse("package:" + Host.app().getPackageName()), page.getData());

        Host.writeSettings(true);
        // The checked state follows the permission only after the screen passes through pause and
        // resume.
        controller.pause().resume();
        assertTrue(switchWriteSettings.isChecked());
    }

    @Test
    public void wirelessSwitchShowsOnlyOnceWirelessChargingWasSeen() {
        // Each setup() builds a new activity, so the second one sees the hasWirelessCharge flag
        // written in between.
        assertEquals(View.GONE, setup().get().findViewById(R.id.switchWireless).getVisibility());
        tinydb.putBoolean("hasWirelessCharge", true);
        assertEquals(View.VISIBLE, setup().get().findViewById(R.id.switchWireless).getVisibility());
    }

    @Test
    public void screenMarksItselfInFrontAndItsRippleClosesIt() {
        ActivityController<SetupActivity> controller = setup();
        GlobalClass globalClass = (GlobalClass) Host.app();
        assertTrue(globalClass.getmainActivityStatus());

        Host.tapRipple(controller.get().findViewById(R.id.rippleView));
        assertTrue(controller.get().isFinishing());
        // Finishing alone does not clear the flag; it is false only once the screen has paused.
        controller.pause();
        assertFalse(globalClass.getmainActivityStatus());
    }

    @Test
    public void testScreenTogglesTurboWhilePoweredElseShowsTheConnectMessage() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        View floatButton = activity.findViewById(R.id.floatButton);

        floatButton.performClick();
        // Runs pending main-thread work so the snackbar is in the view tree before its text is
        // looked up.
        Host.idle();
        TextView message = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.toast_connect), message.getText().toString());
        assertFalse(tinydb.getBoolean("turboStatus", false));

        // With connectPower set, each click flips turboStatus and switches the button tint between
        // fab_stop when on and fab_default when off.
        tinydb.putBoolean("connectPower", true);
        floatButton.performClick();
        assertTrue(tinydb.getBoolean("turboStatus", false));
        assertEquals(activity.getColor(R.color.fab_stop), floatButton.getBackgroundTintList().getDefaultColor());
        floatButton.performClick();
        assertFalse(tinydb.getBoolean("turboStatus", true));
        assertEquals(activity.getColor(R.color.fab_default), floatButton.getBackgroundTintList().getDefaultColor());
    }
}
