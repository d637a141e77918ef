package com.evrolio.cl.batteryturbocharger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The device's and the system's part of what the app does, as the tests supply them. */
final class Host {

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A battery-changed broadcast: plug (0 for none), level of 100, temperature in tenths of °C. */
    static Intent battery(int plugged, int level, int temperature) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_STATUS, plugged == 0 ? BatteryManager.BATTERY_STATUS_DISCHARGING
                        : level == 100 ? BatteryManager.BATTERY_STATUS_FULL : BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4150)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
    }

    /** Sends a battery change to every receiver registered for it and runs what it posts. */
    static void batteryChanged(Intent battery) {
        app().sendStickyBroadcast(battery);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, in step with the clock, until the condition holds (work of other threads included). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The device before a turbo: write-settings and Bluetooth access, sync and Bluetooth on, brightness 200. */
    static void deviceSettingsOn() {
        writeSettings(true);
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        ContentResolver.setMasterSyncAutomatically(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Whether the user lets the app modify system settings (Settings.System.canWrite). */
    static void writeSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** A finger's tap on a view at (x, y) in its own coordinates. */
    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A tap on a RippleView, then the display's frames until its ripple completes. */
    static void tapRipple(View rippleView) {
        tap(rippleView, rippleView.getWidth() / 2f, rippleView.getHeight() / 2f);
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, rippleView.getWidth()), Math.max(1, rippleView.getHeight()), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            rippleView.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    static int brightness() throws Settings.SettingNotFoundException {
        return Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
    }

    /**
     * Starts MainActivity from the manifest's launcher intent. PowerService's bind stays pending
     * until bindPowerService answers it.
     */
    static ActivityController<MainActivity> launchMain() {
        shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), PowerService.class));
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /**
     * The system's part of the app's pending bind: creates PowerService, hands its binder to the
     * app's connection, then delivers the foreground start that the app asks for.
     */
    static ServiceController<PowerService> bindPowerService() {
        List<ServiceConnection> connections = shadowOf(app()).getBoundServiceConnections();
        Intent intent = new Intent(app(), PowerService.class);
        ServiceController<PowerService> controller = Robolectric.buildService(PowerService.class, intent).create();
        connections.get(connections.size() - 1).onServiceConnected(intent.getComponent(), controller.get().onBind(intent));
        assertEquals(intent.getComponent(), shadowOf(app()).getNextStartedService().getComponent());
        controller.startCommand(0, 1);
        return controller;
    }
}
