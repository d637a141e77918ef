/*
 * Tests MainActivity's controls the way a user drives them: button clicks, dialog buttons, and
 * taps sent as real touch events. Host stands in for the device settings, permissions, the network
 * and the bound service. State passes through TinyDB keys that a test seeds before launching and
 * reads back afterwards, such as turboMode, turboStatus, permInt, rateInt and the ad-impression
 * keys. Several tests launch MainActivity more than once to step the launch counters.
 * ShadowDialog.reset clears the latest dialog, so a later null means that launch showed none.
 */
package com.evrolio.cl.batteryturbocharger;

import static android.os.BatteryManager.BATTERY_PLUGGED_AC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.shehabic.droppy.views.DroppyMenuItemView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The main screen's controls: modes, turbo start and stop, popup, launch prompts and banner slot. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * These two package names drive the banner choice: installing either one changes which house
     * banner is visible.
     */
    private static final String PACKAGE_MB = "com.evrolio.mobilebooster";
    private static final String PACKAGE_BL = "com.evrolio.cl.batterylife";

    private TinyDB tinydb;

    @Before
    public void setUp() {
        tinydb = new TinyDB(Host.app());
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The tip's texts: Robolectric's ViewAnimator shadow does not follow which child is shown. */
    private static List<String> tipTexts(TextSwitcher tip) {
        // Both children are read, so the callers check with contains instead of relying on which
        // child is shown.
        return List.of(text(tip.getChildAt(0)), text(tip.getChildAt(1)));
    }

    private static int tint(MainActivity activity) {
        return activity.findViewById(R.id.floatButton).getBackgroundTintList().getDefaultColor();
    }

    /**
     * The phone is plugged in on AC at 50 %, because an unplugged click only asks to connect the
     * phone.
     */
    private static MainActivity pluggedMain() {
        MainActivity activity = Host.launchMain().get();
        Host.batteryChanged(Host.battery(BATTERY_PLUGGED_AC, 50, 300));
        return activity;
    }

    /**
     * The latest dialog is captured right after the click; its closing marks the end of the turbo
     * work, which runs off the main thread.
     */
    private static void clickTurbo(MainActivity activity) throws Exception {
        activity.findViewById(R.id.floatButton).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        Host.await(() -> !progress.isShowing());
    }

    /**
     * Uses the row's centre in RecyclerView coordinates (getX and getY are relative to the
     * parent). The touch goes through RecyclerItemClickListener, not performClick.
     */
    private static void tapRow(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        Host.tap(list, row.getX() + row.getWidth() / 2f, row.getY() + row.getHeight() / 2f);
    }

    /**
     * Idles after the click so the work it posts, such as dismissing the dialog, has run.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Host.idle();
    }

    // Modes

    @Test
    public void modeTappedInTheDialogIsKeptByAcceptAndUndoneByCancel() {
        MainActivity activity = Host.launchMain().get();
        View buttonModes = activity.findViewById(R.id.buttonModes);

        buttonModes.performClick();
        Host.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView modes = dialog.findViewById(R.id.rvModes);
        // There are three rows, and positions 0, 1 and 2 are the stored turboMode codes.
        assertEquals(3, modes.getChildCount());
        tapRow(modes, 1);
        // A tap stores the mode at once, before Accept is pressed.
        assertEquals(1, tinydb.getLong("turboMode", 0));
        click(dialog, AlertDialog.BUTTON_POSITIVE);

        assertEquals(activity.getString(R.string.mode_fast), text(buttonModes));
        assertTrue(tipTexts(activity.findViewById(R.id.textSwitcher)).contains(activity.getString(R.string.fast_info)));

        buttonModes.performClick();
        Host.idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        modes = dialog.findViewById(R.id.rvModes);
        tapRow(modes, 2);
        assertEquals(2, tinydb.getLong("turboMode", 0));
        // Cancel puts back the value held when the dialog opened, 1, not the default.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, tinydb.getLong("turboMode", 0));
    }

    // Start and stop turbo

    @Test
    public void turboSavesTheDefaultsAndRunsExtremeMode() throws Exception {
        Host.deviceSettingsOn();
        MainActivity activity = pluggedMain();

        activity.findViewById(R.id.floatButton).performClick();
        // The default turboMode of 0 runs extreme mode, as the progress message shows.
        assertEquals(activity.getString(R.string.pdialog_text_extreme),
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        Host.await(() -> !ShadowDialog.getLatestDialog().isShowing());

        assertTrue(tinydb.getBoolean("defstatusSync", false));
        assertTrue(tinydb.getBoolean("defstatusBluetooth", false));
        // Brightness 200 on the 0–255 scale is stored as 78 percent (200 × 100 / 255 = 78.4).
        assertEquals(78, tinydb.getInt("defaultBrightness", 0));
        assertFalse(ContentResolver.getMasterSyncAutomatically());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // 12 is about 5 % of 255. Fast's 25 and slow's 38 below fit 10 % and 15 %.
        assertEquals(12, Host.brightness());
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow records the last package passed to killBackgroundProcesses.
        assertEquals(activity.getPackageName(), shadowOf(activityManager).getBackgroundPackage());
        assertTrue(tinydb.getBoolean("turboStatus", false));
        assertEquals(activity.getColor(R.color.fab_stop), tint(activity));
        assertFalse(activity.findViewById(R.id.buttonModes).isEnabled());
    }

    @Test
    public void fastModeDimsToTenPercentAndSlowModeKeepsBluetooth() throws Exception {
        Host.deviceSettingsOn();
        MainActivity activity = pluggedMain();

        tinydb.putLong("turboMode", 1);
        clickTurbo(activity);
        assertEquals(25, Host.brightness());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());

        // This click stops turbo and restores the defaults. Only then is the mode changed and
        // turbo started again.
        clickTurbo(activity);
        tinydb.putLong("turboMode", 2);
        clickTurbo(activity);
        assertEquals(38, Host.brightness());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // Sync is off after the slow-mode start even though Bluetooth is kept.
        assertFalse(ContentResolver.getMasterSyncAutomatically());
    }

    @Test
    public void deniedBluetoothPromptsAfterTheTaskAndCountsDenialsUpToThree() throws Exception {
        Host.deviceSettingsOn();
        // Denying BLUETOOTH_CONNECT leaves Bluetooth impossible to switch off, so the prompt comes
        // once the task ends.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        MainActivity activity = pluggedMain();

        clickTurbo(activity);
        Host.idle();

        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.bluetooth_text_title), dialogText(prompt, R.id.titleText));
        click(prompt, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Four denials arrive with request code 2, but the stored count stops at 3.
        for (int denial = 0; denial < 4; denial++) {
            activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                    new int[]{PackageManager.PERMISSION_DENIED});
        }
        assertEquals(3, tinydb.getInt("bluePerm", 0));
    }

    @Test
    public void secondClickStopsTurboAndRestoresTheDefaults() throws Exception {
        Host.deviceSettingsOn();
        MainActivity activity = pluggedMain();
        clickTurbo(activity);

        clickTurbo(activity);

        assertTrue(ContentResolver.getMasterSyncAutomatically());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // The saved 78 percent is written back as 78 × 255 / 100 = 198.9, truncated to 198, not
        // the original 200.
        assertEquals(198, Host.brightness());
        assertFalse(tinydb.getBoolean("turboStatus", true));
        assertEquals(activity.getColor(R.color.fab_default), tint(activity));
        assertTrue(activity.findViewById(R.id.buttonModes).isEnabled());
    }

    @Test
    public void unpluggedClickAsksToConnectThePhone() {
        Host.deviceSettingsOn();
        MainActivity activity = Host.launchMain().get();

        // No battery broadcast was sent in this test, so the app sees no charger.
        activity.findViewById(R.id.floatButton).performClick();

        assertEquals(activity.getString(R.string.connectphone_title_text),
                dialogText(ShadowDialog.getLatestDialog(), R.id.titleText));
        assertFalse(tinydb.getBoolean("turboStatus", false));
        assertTrue(ContentResolver.getMasterSyncAutomatically());
    }

    // Overflow popup

    private static List<View> openPopup(MainActivity activity) {
        // The popup opens only after the ripple animation finishes, which is why tapRipple draws
        // frames.
        Host.tapRipple(activity.findViewById(R.id.rippleView));
        List<View> items = new ArrayList<>();
        collectItems(activity.getWindow().getDecorView(), items);
        // There are three items, used below in order: settings, share and about.
        assertEquals(3, items.size());
        return items;
    }

    private static void collectItems(View view, List<View> items) {
        if (view instanceof DroppyMenuItemView) {
            items.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectItems(((ViewGroup) view).getChildAt(i), items);
            }
        }
    }

    @Test
    public void popupOpensSettingsShareAndAbout() {
        MainActivity activity = Host.launchMain().get();

        openPopup(activity).get(0).performClick();
        assertEquals(SetupActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        openPopup(activity).get(1).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.share_main_text), share.getStringExtra(Intent.EXTRA_TEXT));

        openPopup(activity).get(2).performClick();
        assertEquals("Version 5.0.0", dialogText(ShadowDialog.getLatestDialog(), R.id.versionText));
    }

    // Launch prompts

    @Test
    public void writeSettingsPromptReturnsEveryThirdLaunchAfterLater() {
        // Without write-settings access, the prompt appears at launch.
        Host.writeSettings(false);
        MainActivity activity = Host.launchMain().get();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.perm_text_title), dialogText(prompt, R.id.titleText));
        // Choosing Later starts the counter at 1.
        click(prompt, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, tinydb.getInt("permInt", 0));

        ShadowDialog.reset();
        Host.launchMain();
        // The next launch shows no prompt. By the third the counter is back at 0, and by the
        // fourth a prompt is showing again.
        assertNull(ShadowDialog.getLatestDialog());
        Host.launchMain();
        assertEquals(0, tinydb.getInt("permInt", -1));
        Host.launchMain();
        assertNotNull(ShadowDialog.getLatestDialog());

        ShadowDialog.reset();
        // Once access is granted, no prompt appears whatever the counter reads.
        Host.writeSettings(true);
        Host.launchMain();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void ratePromptAtTheSeventhCountNeedsANetworkAndRateOpensTheStore() {
        ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        assertTrue(network.isConnected());
        // With no active network, the count of 7 shows no prompt and the counter moves on to 1.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tinydb.putInt("rateInt", 7);
        Host.launchMain();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, tinydb.getInt("rateInt", 0));

        tinydb.putInt("rateInt", 7);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        MainActivity activity = Host.launchMain().get();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // Pressing Rate sets the counter to 9 and opens the app's store page.
        click(prompt, AlertDialog.BUTTON_POSITIVE);

        assertEquals(9, tinydb.getInt("rateInt", 0));
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()),
                shadowOf(Host.app()).getNextStartedActivity().getData());
    }

    // Banner slot

    private static List<Integer> visibleBanners(MainActivity activity) {
        List<Integer> visible = new ArrayList<>();
        // These four views share one banner slot.
        for (int id : new int[]{R.id.adView, R.id.bannerMbooster, R.id.bannerBLife, R.id.bannerTips}) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                visible.add(id);
            }
        }
        return visible;
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(Host.app().getPackageManager()).installPackage(info);
    }

    @Test
    public void houseBannerShowsAnAppThatIsNotInstalled() {
        MainActivity activity = Host.launchMain().get();
        // Without a verified installer, exactly one house banner shows, and the ad view and its
        // shimmer placeholder stay hidden.
        assertEquals(1, visibleBanners(activity).size());
        assertTrue(activity.findViewById(R.id.adView).getVisibility() != View.VISIBLE);
        assertTrue(activity.findViewById(R.id.shimmerView).getVisibility() != View.VISIBLE);

        // Each app installed moves the slot to the next banner, and the tips banner shows once
        // both are installed.
        install(PACKAGE_MB);
        assertEquals(List.of(R.id.bannerBLife), visibleBanners(Host.launchMain().get()));

        install(PACKAGE_BL);
        assertEquals(List.of(R.id.bannerTips), visibleBanners(Host.launchMain().get()));
    }

    @Test
    public void bannerButtonsOpenTheStoreOrElseTheWebPage() {
        MainActivity activity = Host.launchMain().get();

        activity.findViewById(R.id.btnAdsMB).performClick();
        assertEquals(Uri.parse("market://details?id=" + PACKAGE_MB), shadowOf(activity).getNextStartedActivity().getData());

        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=" + PACKAGE_BL);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // checkActivities(true) makes startActivity throw when no activity resolves the intent.
        // The store URI then fails, and the button falls back to the web URL that the fake browser
        // resolves.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        shadowOf(Host.app()).checkActivities(true);
        activity.findViewById(R.id.btnAdsBL).performClick();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void verifiedInstallerFallsBackToMobileBoosterWhenNoAdLoads() {
        // Setting the store's installer package as the install source makes verifyInstaller true.
        shadowOf(Host.app().getPackageManager()).setInstallSourceInfo(Host.app().getPackageName(), "com.android.vending", "com.android.vending");

        MainActivity activity = Host.launchMain().get();

        assertTrue(tinydb.getBoolean("verifyInstaller", false));
        // No ad loads in the test, so the slot falls back to the first house banner.
        assertEquals(List.of(R.id.bannerMbooster), visibleBanners(activity));
    }

    @Test
    public void impressionWindowClearsAfterAnHour() {
        shadowOf(Host.app().getPackageManager()).setInstallSourceInfo(Host.app().getPackageName(), "com.android.vending", "com.android.vending");
        // Dates are written in the same pattern that the stored impression time uses.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        tinydb.putBoolean("AdImpRecently", true);
        tinydb.putInt("AdRecentlyInt", 4);
        // 59 minutes ago is still inside the hour, so the flag stays set.
        tinydb.putString("minutesImpAds", format.format(new Date(System.currentTimeMillis() - 59 * 60_000L)));

        Host.launchMain();
        assertTrue(tinydb.getBoolean("AdImpRecently", false));

        // At exactly 60 minutes the flag clears, the counter resets to 0, and the slot again falls
        // back to the house banner.
        tinydb.putString("minutesImpAds", format.format(new Date(System.currentTimeMillis() - 60 * 60_000L)));
        MainActivity activity = Host.launchMain().get();
        assertFalse(tinydb.getBoolean("AdImpRecently", true));
        assertEquals(0, tinydb.getInt("AdRecentlyInt", -1));
        assertEquals(List.of(R.id.bannerMbooster), visibleBanners(activity));
    }
}
