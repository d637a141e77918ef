/*
 * Starts the app inside Robolectric as a device launcher would and reports what the main screen
 * shows. A sticky battery broadcast is placed before launch, so a receiver registered during
 * startup gets it at once. The activity class is resolved from the manifest's launcher intent, not
 * named in code. The run waits for the arc animation, prints every visible non-empty text, and
 * writes a PNG of the whole window. The fixed 360×640 dp qualifiers keep the screenshot's size
 * stable, and native graphics mode makes draw produce real pixels.
 */
package com.evrolio.cl.batteryturbocharger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric (not a test: surefire runs it only when named, see
 * README). The device supplies a sticky battery broadcast; MainActivity starts from the manifest's
 * launcher intent; the texts that the main screen shows are printed and a screenshot is saved.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launcher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast reports 80 % on AC with a temperature of 312 tenths, which shows as 31 °C.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4150)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the manifest's launcher class is not an
        // Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // The arc rises one step every 14 ms on a thread of its own.
        ArcProgress arc = activity.findViewById(R.id.arcProgress);
        // Waits at most 200 × 20 ms, that is 4 s. It stops early once the arc reaches the 80 %
        // that was sent.
        for (int i = 0; i < 200 && arc.getProgress() < 80; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("Arc: " + arc.getProgress() + " %");
        printTexts(activity.getWindow().getDecorView());

        View decor = activity.getWindow().getDecorView();
        // The decor's size comes from the layout pass done by setup. A zero width or height would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target folder must
        // already exist.
        File screenshot = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + screenshot.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Views without an id print their text bare; the others print it prefixed by their
            // resource entry name.
            String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
            System.out.println(name + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
