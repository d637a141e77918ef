/*
 * Provides device-level helpers for a battery-saving flow. They kill background apps, switch off
 * Wi-Fi, Bluetooth, mobile data and auto-sync, and lower screen brightness, and they also show
 * dialogs for permissions, rating, about and sharing. Each instance loads four fonts and opens a
 * TinyDB store once, and most methods read or write that store by string keys. backupParams
 * records the current radio, sync and brightness state; setDefaultParams, or its thread wrapper
 * setDefaultParamsC, later turns back on what those keys say was on, so the backup has to run
 * first. Static helpers format and compare timestamps with one shared pattern, which
 * compareImpTime uses to clear the AdImpRecently and AdRecentlyInt keys after an hour.
 */
package com.evrolio.cl.batteryturbocharger;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * setDefaultParamsC uses this instance's fields from a new thread, so the context and TinyDB store
 * held here are also used off the calling thread.
 */
public class Functions {

    /**
     * Used both for system services and for showing dialogs. bluetoothPermissions casts it to
     * Activity, so that method needs an Activity context.
     */
    private Context mContext;
    private TinyDB tinydb;
    private ActivityManager activityManager;
    /**
     * Reports whether the main activity and PowerService are running. setDefaultParamsC and
     * checkPowerService read it.
     */
    private GlobalClass globalClass;
    /**
     * Loaded once in the constructor and applied to the texts of every dialog built here.
     */
    private Typeface robotoCRegular,robotoCLight,
            robotoLight,robotoRegular;

    public Functions(Context mContext) {
        this.mContext = mContext;
        // The cast needs the application object to be a GlobalClass. Any other application class
        // makes this constructor throw ClassCastException.
        globalClass = (GlobalClass) mContext.getApplicationContext();
        tinydb = new TinyDB(this.mContext);
        activityManager = (ActivityManager) this.mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Each asset font is read once per Functions instance. A missing file makes
        // createFromAsset throw, so construction fails.
        robotoCRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        robotoCLight = Typeface.createFromAsset(mContext.getAssets(), "fonts/RobotoCondensed-Light.ttf");
        robotoLight = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Light.ttf");
        robotoRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Regular.ttf");
    }

    //---------AQUI INICIA LA FUNCION DE killProcess ----------------
    public void taskFunc() {
        // Picks one of two strategies by platform level. Below API 21 it walks the running
        // processes; from 21 on it walks the launchable installed apps instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Versiones anteriores a Lollipop (21), usar task list
            List<ActivityManager.RunningAppProcessInfo> services = activityManager.getRunningAppProcesses();
            for (int i = 0; i < services.size(); i++) {

                String processName = services.get(i).processName;
                int pid = services.get(i).pid;
                // Skips empty names and every process whose name starts with the app's own prefix,
                // so this app's processes are neither stopped by name nor killed by pid.
                if (!processName.isEmpty() && !processName.startsWith("com.evrolio")) {
                    Log.i("Task List", "Name: " + processName);
                    // Each matching process gets two calls: first by name through ActivityManager,
                    // then by pid.
                    this.activityManager.killBackgroundProcesses(processName);
                    android.os.Process.killProcess(pid);
                }
            }
        } else {
            // Linea para version Lollipop (21) y superior
            PackageManager pm = mContext.getPackageManager();
            // GET_META_DATA only adds metadata to each entry. The list still holds every installed
            // application, system ones included, until it is filtered below.
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            // Packages without a launch intent are dropped before any kill request is made.
            List<ApplicationInfo> appList = checkForLaunchIntent(packages);
            Log.i("Launcher", "appList: " + appList);

            for (ApplicationInfo packageInfo : appList) {
                Log.d("Launcher", " App: " + pm.getApplicationLabel(packageInfo) + " Package Name: " + packageInfo.packageName);
                // Targets only the background processes of each package. On this branch the app's
                // own package is not excluded by name.
                activityManager.killBackgroundProcesses(packageInfo.packageName);
            }
        }
    }

    /**
     * Keeps, in input order, the entries whose package returns a non-null launch intent. If one
     * package throws, the exception is printed, that entry is dropped and the loop goes on with
     * the rest. An empty input gives an empty list.
     */
    private List<ApplicationInfo> checkForLaunchIntent(List<ApplicationInfo> list) {
        PackageManager pm = mContext.getPackageManager();
        List<ApplicationInfo> appList = new ArrayList<ApplicationInfo>();
        for (ApplicationInfo info : list) {
            try {
                if (null != pm.getLaunchIntentForPackage(info.packageName)) {
                    appList.add(info);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return appList;
    }
    //############ AQUI TERMINA LA FUNCION DE TASK KILLER ##################

    //---------AQUI INICIA LA FUNCION DE ENCENCER/APAGAR WIFI ----------------
    public void wifiFunc(String what) {
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        //Here I need to know if the wifi is enabled or not to apply the function
        boolean is = wifi.isWifiEnabled();
        // Acts only for the exact string "OFF" while Wi-Fi is on; any other value, "ON" included,
        // does nothing. A null argument throws NullPointerException at equals.
        if (what.equals("OFF") && is) {
            wifi.setWifiEnabled(false);
            // Logs the state read before the change, so this line only ever prints true.
            Log.e("WiFi", "is: " + is);
        }
    }
    //########### TERMINA LA PRIMERA FUNCION PARA APAGAR WIFI ###################

    //##################SEGUNDA FUNCIÓN PARA APAGAR BLUETOOTH #######################
    public void btFunc(String what) {
        //Verify if bluethooth is null
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on devices without Bluetooth, which is the case logged
        // below as an adapter problem.
        if (bt != null) {
            //Here I need to know if bluethoot is enabled or not to apply the funtion
            boolean is = bt.isEnabled();
            // Same rule as wifiFunc: only "OFF" with Bluetooth currently on leads to a disable
            // attempt.
            if (what.equals("OFF") && is) {

                // if Android version is 12 o superior ask permission
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // From API 31, turning Bluetooth off needs the BLUETOOTH_CONNECT runtime
                    // grant. Without it the disable call is skipped, but the log below still runs.
                    if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED){
                        bt.disable();
                    }
                }else{
                    bt.disable();
                }

                // Prints the state read before disabling, not the outcome of the disable call.
                Log.e("Bluetooth", "is: " + is);
            }
        } else {
            Log.e("Bluetooth", "Adapter problem");
        }
    }
    //########### TERMINA LA SEGUNDA FUNCION PARA APAGAR BLUETOOTH ###################

    //##################TERCERA FUNCIÓN PARA APAGAR DATOS MOVILES #######################
    public void mdFunc(String what) {
        // Mobile data is handled only below API 21. On later levels this method does nothing at
        // all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager dataManager;
            dataManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            Method dataMtd = null;
            Method dataMtdget = null;
            try {
                // Finds the framework's non-public setter and getter by reflection.
                // getDeclaredMethod finds declared methods whatever their access level.
                dataMtd = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
                dataMtdget = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            // Making the methods accessible keeps invoke from throwing IllegalAccessException on
            // non-public members.
            dataMtd.setAccessible(true);
            dataMtdget.setAccessible(true);
            try {
                // Reads the current state first, so the setter runs only when data is on and "OFF"
                // was asked. Reflection failures are printed and leave the data state as it was.
                final boolean mobileDataEnabled = (Boolean) dataMtdget.invoke(dataManager);
                if (what.equals("OFF") && mobileDataEnabled) {
                    dataMtd.invoke(dataManager, false);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }
    //########### TERMINA LA TERCERA FUNCION PARA APAGAR DATOS MOBILES ###################

    //---------AQUI INICIA LA FUNCION DE BAJAR LA LUMINOSIDAD ----------------
    public void brightFunc(int onoff) {
        // Two branches repeat the same steps. Below API 23 the setting is written directly; from
        // 23 on it is written only when the app holds write-settings access.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            ContentResolver contentResolver = mContext.getApplicationContext().getContentResolver();

            try {
                // Converts the raw 0 to 255 setting to a percentage. For example, raw 128 gives
                // 12800 / 255 = 50.2, which rounds to 50 and is stored as saveBrightness.
                int currentBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
                float procentage = (currentBrightness * 100) / (float) 255;
                int intPercentage = Math.round(Math.abs(procentage));
                Log.i("Current Brightness", " Value-> " + intPercentage);
                tinydb.putInt("saveBrightness", intPercentage);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            // onoff is read as a percentage. For example, 30 gives 7650 / 100 = 76 by integer
            // division, abs turns -20 into 51, and 150 gives 382, which is clamped to 255.
            int brght = Math.abs((onoff * 255) / 100);
            if (brght < 0) {
                brght = 0;
            } else if (brght > 255) {
                brght = 255;
            }

            // The write comes after saveBrightness is stored, so the readback below compares the
            // new value against the old one.
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, brght);

            try {
                int currentBrightness2 = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
                float procentage2 = (currentBrightness2 * 100) / (float) 255;
                // Compares the readback with the saved percentage. For example, onoff 30 writes
                // 76, which reads back as 29.8 and rounds to 30; that differs from 50, so
                // changedBrightness becomes true. If the first read failed, saveBrightness keeps
                // its earlier value, or 1 when none was ever stored.
                if (Math.round(Math.abs(procentage2)) != tinydb.getInt("saveBrightness", 1)) {
                    tinydb.putBoolean("changedBrightness", true);
                    Log.i("Brightness", "Changed!");
                } else {
                    tinydb.putBoolean("changedBrightness", false);
                    Log.i("Brightness", "NOT Changed!");
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        } //Cierre de version anterior a Marshmallow (23)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // canWrite reflects the special write-settings grant that appPermissions asks for.
            // Without that grant nothing is read, written or flagged on this branch.
            if (Settings.System.canWrite(mContext)) {
                ContentResolver contentResolver = mContext.getApplicationContext().getContentResolver();

                try {
                    int currentBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
                    float procentage = (currentBrightness * 100) / (float) 255;
                    int intPercentage = Math.round(Math.abs(procentage));
                    Log.i("Current Brightness", " Value-> " + intPercentage);
                    tinydb.putInt("saveBrightness", intPercentage);

                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
                int brght = Math.abs((onoff * 255) / 100);
                if (brght < 0) {
                    brght = 0;
                } else if (brght > 255) {
                    brght = 255;
                }

                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, brght);

                try {
                    int currentBrightness2 = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
                    float procentage2 = (currentBrightness2 * 100) / (float) 255;
                    // Same readback check as the pre-23 branch, so changedBrightness means the
                    // same thing on every level.
                    if (Math.round(Math.abs(procentage2)) != tinydb.getInt("saveBrightness", 1)) {
                        tinydb.putBoolean("changedBrightness", true);
                        Log.i("Brightness", "Changed!");
                    } else {
                        tinydb.putBoolean("changedBrightness", false);
                        Log.i("Brightness", "NOT Changed!");
                    }
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    //############ AQUI TERMINA LA FUNCION DE LUMINOSIDAD ##################

    //---------AQUI INICIA LA FUNCION DE SINCRONIZACIÓN ----------------
    public void syncFunc(String what) {

        Log.i("Functions", "Sync Functions");
        // Master auto-sync is one global switch covering all accounts. Only the "OFF" request
        // while sync is on changes it.
        final boolean backgroundData = ContentResolver.getMasterSyncAutomatically();
        if (what.equals("OFF") && backgroundData) {
            ContentResolver.setMasterSyncAutomatically(false);
        }
    }
    //############ AQUI TERMINA LA FUNCION DE SINCRONIZACIÓN ##################

    //######################### FUNCIÓN PARA OBTENER ALTURA DE LA BARRA DE NOTIFICACIÓN
    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the framework dimension by name. getIdentifier returns 0 when the name is
        // unknown, and then the method returns 0.
        int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = mContext.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    //############################# FUNCIÓN PARA RESPALDAR LOS PARAMETROS POR DEFECTO #################33
    public void backupParams() {
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // Stored as defstatusWifi, which setDefaultParams reads to decide whether to turn Wi-Fi
        // back on.
        final boolean wifiStatus = wifi.isWifiEnabled();
        tinydb.putBoolean("defstatusWifi", wifiStatus);

        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter, defstatusBluetooth is not written, so any value stored earlier stays
        // in place.
        if (bt != null) {
            final boolean btStatus = bt.isEnabled();
            tinydb.putBoolean("defstatusBluetooth", btStatus);
        }

        final boolean backgroundData = ContentResolver.getMasterSyncAutomatically();
        tinydb.putBoolean("defstatusSync", backgroundData);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ContentResolver contentResolver = mContext.getApplicationContext().getContentResolver();
            try {
                // Uses the same percentage conversion as brightFunc; for example, raw 255 stores
                // 100 as defaultBrightness.
                int currentBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
                float procentage = (currentBrightness * 100) / (float) 255;
                int intPercentage = Math.round(Math.abs(procentage));
                tinydb.putInt("defaultBrightness", intPercentage);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

        }//Close version anterior a Marshmallow

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later without write-settings access, defaultBrightness is not
            // refreshed and keeps whatever was stored before.
            if (Settings.System.canWrite(mContext)) {
                ContentResolver contentResolver = mContext.getApplicationContext().getContentResolver();

                try {
                    int currentBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
                    float procentage = (currentBrightness * 100) / (float) 255;
                    int intPercentage = Math.round(Math.abs(procentage));
                    tinydb.putInt("defaultBrightness", intPercentage);

                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }

            }
        }

        // Mobile-data state is saved only below API 21, the same levels at which mdFunc and
        // setDefaultParams touch it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            ConnectivityManager dataManager;
            dataManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            Method dataMtd = null;
            Method dataMtdget = null;
            try {
                dataMtd = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
                dataMtdget = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            dataMtd.setAccessible(true);
            dataMtdget.setAccessible(true);
            try {
                final boolean mobileDataEnabled = (Boolean) dataMtdget.invoke(dataManager);
                tinydb.putBoolean("defstatusMobileData", mobileDataEnabled);

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        }//Cierre de version anterior a Lollipop(21)

        // These logs read back from the store, so a key that was never written shows its default
        // of false or 0.
        Log.i("DEFAULT SETTINGS", "Wifi: " + tinydb.getBoolean("defstatusWifi", false));
        Log.i("DEFAULT SETTINGS", "Bluetooth: " + tinydb.getBoolean("defstatusBluetooth", false));
        Log.i("DEFAULT SETTINGS", "Mobile Data: " + tinydb.getBoolean("defstatusMobileData", false));
        Log.i("DEFAULT SETTINGS", "Sync: " + tinydb.getBoolean("defstatusSync", false));
        Log.i("DEFAULT SETTINGS", "Brightness: " + tinydb.getInt("defaultBrightness", 0));
    }

    //######################### FUNCIÓN PARA ACTIVAR LOS PARAMETROS POR DEFECTO EN UN HILO APARTE
    public void setDefaultParamsC() {

        // A missing safeDisconnect key reads as false, so the restore runs unless the flag was
        // explicitly stored as true.
        if (!tinydb.getBoolean("safeDisconnect", false)) {

            //If safeDisconnect is true, we will not execute the funcion

            new Thread(new Runnable() {
                public void run() {
                    // Runs the restore on the new thread, so the radio and settings calls do not
                    // block the caller.
                    setDefaultParams();
                    //Verify if Main Activity is still running...
                    if (!globalClass.getmainActivityStatus()) {
                        // turboStatus is cleared only when GlobalClass reports the main activity
                        // as not running; otherwise the key is left unchanged.
                        tinydb.putBoolean("turboStatus", false);
                    }
                    Log.i("PowerService", "sin conexion a corriente");
                }
            }).start();
        }

    }
    //#####################FINALIZA LA FUNCIÓN DE DEFAULT PARAMS

    public void setDefaultParams() {

        // Only turns features on. A key stored as true re-enables its feature, while false or
        // missing leaves the feature untouched, so nothing is switched off here.
        final boolean wifiStatusResult = tinydb.getBoolean("defstatusWifi", false);
        if (wifiStatusResult) {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                wifiManager.setWifiEnabled(true);
            }
        }

        final boolean btStatusResult = tinydb.getBoolean("defstatusBluetooth", false);
        if (btStatusResult) {
            BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
            if (bt != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // From API 31, enabling needs the BLUETOOTH_CONNECT grant. Without it
                    // Bluetooth stays as it is, and no error is raised.
                    if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED){
                        bt.enable();
                    }
                }else{
                    bt.enable();
                }
            }
        }

        final boolean backgroundData = tinydb.getBoolean("defstatusSync", false);
        if (backgroundData) {
            // Restores global auto-sync only when the backup recorded it as on.
            ContentResolver.setMasterSyncAutomatically(true);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ContentResolver contentResolver = mContext.getApplicationContext().getContentResolver();
            // A missing defaultBrightness reads as 0 and writes raw brightness 0. A stored 50
            // gives 12750 / 100 = 127, which backupParams would read back as 49.8 and round to 50.
            int brght = Math.abs((tinydb.getInt("defaultBrightness", 0) * 255) / 100);
            if (brght < 0) {
                brght = 0;
            } else if (brght > 255) {
                brght = 255;
            }
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, brght);
        }//Close version anterior a Marshmallow

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without the write-settings grant on API 23 and later, brightness is not restored.
            if (Settings.System.canWrite(mContext)) {
                ContentResolver contentResolver = mContext.getApplicationContext().getContentResolver();
                int brght = Math.abs((tinydb.getInt("defaultBrightness", 0) * 255) / 100);
                if (brght < 0) {
                    brght = 0;
                } else if (brght > 255) {
                    brght = 255;
                }
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, brght);
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager dataManager;
            dataManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            Method dataMtd = null;
            Method dataMtdget = null;
            try {
                dataMtd = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
                dataMtdget = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            dataMtd.setAccessible(true);
            dataMtdget.setAccessible(true);
            try {
                // Runs only below API 21, and only when defstatusMobileData was stored as true.
                if(tinydb.getBoolean("defstatusMobileData", false)){
                    dataMtd.invoke(dataManager, true);
                }

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }//Cierre de version anterior a Lollipop(21)
    }

    //############ PERMISSION TO WRITE SETTINGS FOR BRIGHTNESS ####################33
    public void appPermissions() {

        //check if the permission is granted or not
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Nothing is shown below API 23 or when the write-settings grant already exists.
            if (!Settings.System.canWrite(mContext)) {

                LayoutInflater factory = LayoutInflater.from(mContext);
                // Inflated with no parent because the dialog supplies its own container for the
                // view.
                final View final_dialoglayout = factory.inflate(R.layout.permissons, null, false);
                final TextView mTitle = final_dialoglayout.findViewById(R.id.titleText);
                final TextView mDescTitle = final_dialoglayout.findViewById(R.id.desctTitleText);
                final TextView mDescText = final_dialoglayout.findViewById(R.id.descText);
                final TextView mSettingText = final_dialoglayout.findViewById(R.id.settingText);

                mTitle.setTypeface(robotoCRegular);
                mDescTitle.setTypeface(robotoRegular);
                mDescText.setTypeface(robotoLight);
                mSettingText.setTypeface(robotoLight);

                mTitle.setText(mContext.getResources().getString(R.string.perm_text_title));
                // Only the title and description are replaced; desctTitleText and settingText keep
                // the text from the layout.
                mDescText.setText(mContext.getResources().getString(R.string.perm_text_desc));

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setView(final_dialoglayout);

                builder.setNegativeButton(mContext.getResources().getString(R.string.perm_button_later), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.i("AlertDialog", "Omitir");
                        // Stores permInt as 1 when the user defers; this method only writes that
                        // key.
                        tinydb.putInt("permInt", 1);
                    }
                });

                builder.setPositiveButton(mContext.getResources().getString(R.string.perm_button_go), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.i("Rate App", "Yes");
                        // Opens the system page for this package's write-settings grant.
                        // FLAG_ACTIVITY_NEW_TASK lets the start work from a non-Activity context.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                });

                AlertDialog dialog = builder.create();
                // Not cancelable, so back presses and outside taps cannot close it; the user has
                // to pick a button.
                dialog.setCancelable(false);
                dialog.show();

                // The dialog creates its buttons during show, so getButton returns null before it;
                // that is why the colours are set after show.
                Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                negativeButton.setTextColor(mContext.getResources().getColor(R.color.alertdialog_negative_button));
                positiveButton.setTextColor(mContext.getResources().getColor(R.color.alertdialog_positive_button));
            }
        }
    }

    //############ REQUEST BLUETOOTH PERMISSION ####################33
    public void bluetoothPermissions(){

        // Runs only while BLUETOOTH_CONNECT is denied. The level check below limits the dialog to
        // API 31 and later, where this runtime permission applies.
        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED){

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                //this permission is just for android 12 or superior
                if(tinydb.getInt("bluePerm", 0) <= 2){
                    LayoutInflater factory = LayoutInflater.from(mContext);
                    final View final_dialoglayout = factory.inflate(R.layout.permissons, null, false);
                    final TextView mTitle = final_dialoglayout.findViewById(R.id.titleText);
                    final TextView mDescTitle = final_dialoglayout.findViewById(R.id.desctTitleText);
                    final TextView mDescText = final_dialoglayout.findViewById(R.id.descText);
                    final TextView mSettingText = final_dialoglayout.findViewById(R.id.settingText);
                    final ImageView mPermIcon = final_dialoglayout.findViewById(R.id.permIcon);

                    mTitle.setTypeface(robotoCRegular);
                    mDescTitle.setTypeface(robotoCRegular);
                    mDescText.setTypeface(robotoLight);
                    mSettingText.setTypeface(robotoLight);

                    mTitle.setText(mContext.getResources().getString(R.string.bluetooth_text_title));
                    mDescTitle.setText(mContext.getResources().getString(R.string.bluetooth_text_title_desc));
                    mDescText.setText(mContext.getResources().getString(R.string.bluetooth_text_desc));
                    mSettingText.setText(mContext.getResources().getString(R.string.bluetooth_text_setting));

                    mPermIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.mipmap.ic_action_bluetooth));

                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setView(final_dialoglayout);

                    builder.setNegativeButton(mContext.getResources().getString(R.string.bluetooth_button_later), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Log.i("Bluetooth Permission", "Later");
                        }
                    });

                    builder.setPositiveButton(mContext.getResources().getString(R.string.bluetooth_button_go), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Log.i("Bluetooth Permission", "Yes");
                            //request permission
                            ActivityCompat.requestPermissions((Activity)(mContext), new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, 2);

                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.show();

                    Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    negativeButton.setTextColor(mContext.getResources().getColor(R.color.alertdialog_negative_button));
                    positiveButton.setTextColor(mContext.getResources().getColor(R.color.alertdialog_positive_button));

                }
            }

        }

    }
    //############ REQUEST BLUETOOTH PERMISSION



    //############ FUNCIÓN APP RATE
    public void appRate() {

        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = connManager.getActiveNetworkInfo();
        // With no active network, only the disconnected log runs. An active but unconnected
        // network shows nothing and logs nothing.
        if (mNetworkInfo != null) {
            int myType = mNetworkInfo.getType();
            String mType = mNetworkInfo.getTypeName();
            final boolean isConnected = mNetworkInfo.isConnected();
            if (isConnected) {

                Log.i("Rate App", "Connected: " + myType + " Name: " + mType);
                LayoutInflater factory = LayoutInflater.from(mContext);
                final View final_dialoglayout = factory.inflate(R.layout.rate, null, false);

                final TextView mTitle = final_dialoglayout.findViewById(R.id.titleText);
                final TextView mDescTitle = final_dialoglayout.findViewById(R.id.desctTitleText);
                final TextView mDescText = final_dialoglayout.findViewById(R.id.descText);

                mTitle.setTypeface(robotoCRegular);
                mDescTitle.setTypeface(robotoCRegular);
                mDescText.setTypeface(robotoLight);

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setView(final_dialoglayout);

                builder.setNegativeButton(mContext.getResources().getString(R.string.rate_button_later), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.i("Rate App", "Later");
                        // Later stores rateInt as 0, and OK below stores it as 9.
                        tinydb.putInt("rateInt", 0);
                    }
                });

                builder.setPositiveButton(mContext.getResources().getString(R.string.rate_button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.i("Rate App", "Yes");
                        tinydb.putInt("rateInt", 9);
                        final String appPackageName = mContext.getApplicationContext().getPackageName();
                        try {
                            // Tries the store app's market URI first. If no activity handles it,
                            // ActivityNotFoundException leads to the store's web page for the same
                            // package id.
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                        }

                    }
                });
                // Create the AlertDialog object and show it
                AlertDialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.show();

                Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                negativeButton.setTextColor(mContext.getResources().getColor(R.color.alertdialog_negative_button));
                positiveButton.setTextColor(mContext.getResources().getColor(R.color.alertdialog_positive_button));
            }
        } else {
            Log.i("Rate App", "Disconnected");
        }
    }

    //############ FUNCIÓN APP ABOUT
    public void appAbout() {

        LayoutInflater factory = LayoutInflater.from(mContext);
        final View final_dialoglayout = factory.inflate(R.layout.about, null, false);
        final TextView mTitle = final_dialoglayout.findViewById(R.id.titleText);
        final TextView mAppText = final_dialoglayout.findViewById(R.id.appText);
        final TextView mVersionText = final_dialoglayout.findViewById(R.id.versionText);
        final TextView mDescText = final_dialoglayout.findViewById(R.id.descText);
        final TextView mFootText = final_dialoglayout.findViewById(R.id.footText);
        // The version label is set from a fixed string here rather than taken from the layout.
        mVersionText.setText("Version 5.0.0");
        //Set de Fonts
        mTitle.setTypeface(robotoCRegular);
        mAppText.setTypeface(robotoCRegular);
        mVersionText.setTypeface(robotoCRegular);
        mDescText.setTypeface(robotoLight);
        mFootText.setTypeface(robotoLight);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(final_dialoglayout);

        builder.create();

        // A null listener means the button only dismisses the dialog.
        builder.setPositiveButton(mContext.getResources().getString(R.string.about_button_text), null);

        // show builds a new dialog from the builder's current state, which includes the button
        // added after create.
        builder.show();
    }

    //############ FUNCIÓN APP SHARE
    public void appShare() {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, mContext.getResources().getString(R.string.share_main_text));
        mContext.startActivity(Intent.createChooser(intent, mContext.getResources().getString(R.string.share_send_to)));

    }

    //############ FUNCIÓN APP CHARGE MONITOR
    public void appChargeMonitor() {

        LayoutInflater factory = LayoutInflater.from(mContext);
        final View final_dialoglayout = factory.inflate(R.layout.charge_monitor, null, false);
        final TextView mTitle = final_dialoglayout.findViewById(R.id.titleText);
        final TextView mAppText = final_dialoglayout.findViewById(R.id.appText);
        final TextView mDescText = final_dialoglayout.findViewById(R.id.descText);

        //Set de Fonts
        mTitle.setTypeface(robotoCRegular);
        mAppText.setTypeface(robotoCRegular);
        mDescText.setTypeface(robotoLight);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(final_dialoglayout);
        // Not cancelable, so the accept button is the only way to close this dialog.
        builder.setCancelable(false);

        builder.create();

        builder.setPositiveButton(mContext.getResources().getString(R.string.monitor_button_accept), null);
        builder.show();
    }

    //############ FUNCIÓN APP CONNECT TO PHONE
    public void appConnectPhone() {

        LayoutInflater factory = LayoutInflater.from(mContext);
        // Reuses the rate layout and then replaces its icon and all three texts.
        final View final_dialoglayout = factory.inflate(R.layout.rate, null, false);

        final TextView mTitle = final_dialoglayout.findViewById(R.id.titleText);
        final TextView mDescTitle = final_dialoglayout.findViewById(R.id.desctTitleText);
        final TextView mDescText = final_dialoglayout.findViewById(R.id.descText);
        ImageView mCautionIcon = final_dialoglayout.findViewById(R.id.crossCaution);

        //Set the fonts
        mTitle.setTypeface(robotoCRegular);
        mDescTitle.setTypeface(robotoCRegular);
        mDescText.setTypeface(robotoLight);
        mCautionIcon.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_connect_phone));
        mTitle.setText(mContext.getResources().getString(R.string.connectphone_title_text));
        mDescTitle.setText(mContext.getResources().getString(R.string.connectphone_title_alert));
        mDescText.setText(mContext.getResources().getString(R.string.connectphone_title_info));

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(final_dialoglayout);
        // Unlike the charge-monitor dialog, this one can be dismissed with back or an outside tap.
        builder.setCancelable(true);

        builder.create();

        builder.setPositiveButton(mContext.getResources().getString(R.string.connectphone_button_accept), null);
        builder.show();

    }

    //FUNCION PARA MANDAR LLAMAR EL SERVICIO DE LA CLASE PowerService
    public void checkPowerService() {

        Log.i("PowerService", "Checking service for start");

        Intent mIntentService = new Intent(mContext, PowerService.class);

        // Acts only when the stored switch and GlobalClass's running flag disagree. Switch on but
        // not running binds the service; switch off but running stops it; matching states do
        // nothing.
        if (tinydb.getBoolean("switchService", false) && !globalClass.getserviceStatus()) { //Service is putted ON, and sevice is not running
            Log.i("PowerService", "Starting...");

            // BIND_AUTO_CREATE creates the service if it is not running, so this bind also serves
            // as the start.
            mContext.bindService(mIntentService, new ServiceConnection() {
                @Override
                public void onServiceConnected(
                        ComponentName componentName,
                        IBinder iBinder
                ) {

                    // change the state to foreground
                    if (iBinder instanceof PowerBinder) {
                        // Only a PowerBinder exposes the service. Any other binder type skips the
                        // foreground call and the connection just unbinds.
                        PowerBinder binder = (PowerBinder) iBinder;

                        PowerService service = binder.getService();
                        // After this call the connection unbinds itself right away, so the binding
                        // is not held beyond this callback.
                        if (service != null) {
                            service.forceForeground();
                        }
                    }

                    // release the connection to prevent leaks
                    mContext.unbindService(this);
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                }
            }, Context.BIND_AUTO_CREATE);

        } else if (!tinydb.getBoolean("switchService", false) && globalClass.getserviceStatus()) { //Service is putted OFF
            // stopService ends the started service, but a service still bound elsewhere is not
            // destroyed until those bindings are released.
            mContext.stopService(mIntentService);
        }

    }

    //FUNCION PARA VERIFICAR SI EL SERVICE ESTA CORRIENDO
    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no cap on the returned list. Matching is by fully qualified class
        // name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    //Function to check if APK is downloaded for Google Play
    public boolean verifyInstaller() {
        String myInstaller = "";
        boolean verify = false;
        final String myPackageName = mContext.getPackageName();

        PackageManager packageManager = mContext.getPackageManager();
        // From API 30 the installer name comes from InstallSourceInfo. A lookup failure leaves it
        // as the empty string, which yields false below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            /**
             * For Android 11 (API 30) and above
             */
            try {
                InstallSourceInfo sourceInfo = packageManager.getInstallSourceInfo(myPackageName);
                if (sourceInfo != null) {
                    myInstaller = sourceInfo.getInstallingPackageName();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }else{
            /**
             * For below Android 11 (API 30)
             */
            //noinspection deprecation
            myInstaller = packageManager.getInstallerPackageName(myPackageName);
        }

        // A null installer, as when none is recorded, leaves verify false. Otherwise the result is
        // true only for one of the two listed installer package names.
        if (myInstaller != null) {
            verify = "com.android.vending".equals(myInstaller) || "com.google.android.feedback".equals(myInstaller);
        }
        return verify;
    }

    public static String minNowImp(){ //Get Now minutes when impression

        Calendar cal = Calendar.getInstance();
        // Formats local time with a fixed English-locale pattern. minutesAgo parses with the same
        // pattern, so the two must change together.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
        String date = sdf.format(cal.getTime());
        Log.i("Minues NOW", "are: " + date);
        return date;

    }

    /**
     * Returns whole minutes elapsed, truncated; for example, 150000 ms gives 150 s and then 2. A
     * time in the future gives a negative count, and a string not matching the pattern throws
     * ParseException.
     */
    public static int minutesAgo(String imptime) throws ParseException { //get number in minutes ago of an impression

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
        Date d = sdf.parse(imptime);
        cal.setTime(d);
        long diff = Calendar.getInstance().getTimeInMillis() - cal.getTimeInMillis();
        long minutes = (diff / 1000) / 60; //convert timestamp to minutes
        Log.i("Minues COMPARE", "impr in: " + imptime + " minutes are: " + minutes);
        return (int) minutes;

    }

    public void compareImpTime() throws ParseException { //Function to compare impression time saved in minutes

        try {
            Log.e("Impression Time", "passed: " + Functions.minutesAgo(tinydb.getString("minutesImpAds")) + " from: " + 60);
            // Once 60 or more minutes have passed since minutesImpAds, both ad keys are reset;
            // below 60 nothing changes. A stored string that fails to parse is printed and leaves
            // the keys as they are, so the declared ParseException does not leave this method.
            if (Functions.minutesAgo(tinydb.getString("minutesImpAds")) >= 60) { //Function to cahnge boolean if the add was shown recently
                tinydb.putBoolean("AdImpRecently", false);
                tinydb.putInt("AdRecentlyInt",0);
                Log.e("Impression Time", "Reset Impression Time");
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    //Functions to verify if an app is installed
    public boolean isPackageExisted(String targetPackage){
        PackageManager pm = mContext.getPackageManager();
        try {
            // Only whether the lookup succeeds matters here. Its result is discarded, and
            // NameNotFoundException is read as not installed.
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    //Celcius to Fahrenheit
    public int convertCelsiusToFahrenheit(Float celcius) {
        // Float operands keep the fractions. For example, 36.6 gives 65.88 + 32 = 97.88, which
        // rounds to 98. A null argument throws when it is unboxed.
        float fahrenheit = ((celcius * 9) / 5) + 32;
        return Math.round(fahrenheit);
    }
}
