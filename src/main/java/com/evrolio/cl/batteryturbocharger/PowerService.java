/*
 * Runs as a long-lived Android service that turns charging-state messages into alerts, an optional
 * launch of MainActivity and a delayed reset when power is removed. onCreate marks the service as
 * running in GlobalClass and registers a BatteryReceiver for system battery broadcasts.
 * onStartCommand subscribes PowerReceiver to local broadcasts with action "PowerService", which
 * carry batteryStatus, level and chargingMode extras. PowerReceiver keeps per-connection state in
 * TinyDB under connectPower and safeDisconnect, so that each alert and the auto-open fire once per
 * plug-in, and it clears that state on noMode. forceForeground is reached through PowerBinder and
 * promotes the service to the foreground with a persistent notification.
 */
package com.evrolio.cl.batteryturbocharger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PowerService extends Service {

    /**
     * Kept in a field so onDestroy can unregister the same instance that registerBatteryReceiver
     * registered.
     */
    private BroadcastReceiver batteryReceiver;
    /**
     * A single binder returned from every onBind call; onBind hands it this service before
     * returning it.
     */
    private final PowerBinder powerBinder = new PowerBinder();

    private NotificationManager notificationManager;
    /**
     * Holds the last notification builder; each turboNotify call replaces it with a new one.
     */
    private NotificationCompat.Builder buildNotify;

    private Functions functions;
    private TinyDB tinydb;
    private GlobalClass globalClass;

    @Override
    public void onCreate() {

        super.onCreate();

        // The cast only works if GlobalClass is the app's Application class. That shared object is
        // where the service and the activities publish whether they are running or visible.
        globalClass = (GlobalClass) getApplicationContext();
        tinydb = new TinyDB(this);
        functions = new Functions(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        //Mark the service as running
       globalClass.setserviceStatus(true);

        // Registered once per onCreate and matched by the unregister in onDestroy, so the battery
        // receiver lives exactly as long as this service instance.
        registerBatteryReceiver();
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //Instantiate LocalBroadcast Receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(PowerReceiver);
        // Unregistering first stops a repeated start from leaving PowerReceiver registered twice,
        // which would run every alert twice per broadcast. LocalBroadcastManager ignores an
        // unregister for a receiver it does not hold.
        LocalBroadcastManager.getInstance(this).registerReceiver(PowerReceiver,
                new IntentFilter("PowerService"));
        // START_STICKY asks the system to recreate the service after it is killed. Such a restart
        // may pass a null intent, which this method never reads.
        return START_STICKY;
    }

    //Receiver for charge mode
    private BroadcastReceiver PowerReceiver = new BroadcastReceiver() {

        // Runs on the main thread for each local "PowerService" broadcast. The blocks below are
        // independent ifs, so one message can fire more than one: a full battery reported with
        // acMode raises the full alarm and then runs the AC block.
        @Override
        public void onReceive (Context context, Intent intent) {

            // Missing extras fall back to 1, which is BATTERY_STATUS_UNKNOWN for the status. A
            // message without them therefore never passes the charging/full test, and its level of
            // 1 is far below 100.
            int batteryStatus = intent.getIntExtra("batteryStatus", 1);
            int batteryLevel = intent.getIntExtra("level", 1);
            String CHARGE_MODE = intent.getStringExtra ("chargingMode");

            // Full Alarm. -> Active only for this mode:  ( BatteryManager.BATTERY_STATUS_CHARGING  BatteryManager.BATTERY_STATUS_FULL)
            if (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING || batteryStatus == BatteryManager.BATTERY_STATUS_FULL) {

                    if (tinydb.getBoolean("switchFullAlarm",false)){
                        // The status alone is not enough. FULL with a level of 99 posts nothing;
                        // only a level of 100 or more fires.
                        if (batteryLevel >= 100){
                            Log.e( "ALERT!: ", " Battery Level is Full "+batteryStatus ,null);
                            // turboNotify always posts with id 2, so this alert replaces any
                            // connection alert still on screen.
                            turboNotify(2,getResources().getString(R.string.app_name),getResources().getString(R.string.notify_title_full),getResources().getString(R.string.notify_msg_full),new Intent(context, MainActivity.class));

                        }
                    }
                }

            //USB Alarm. Active for all modes...
            if (CHARGE_MODE.equals("usbMode")){

                Log.i( "Service Receiver: ", " usbMode ACTIVE " ,null);
                    // connectPower is tested here before the end of this block sets it. The alert
                    // therefore fires on the first usbMode message after a disconnect and is
                    // skipped on every later one until noMode clears the flag; turboStatus being
                    // true also suppresses it. The acMode and wiCharge blocks follow the same
                    // rule.
                    if (tinydb.getBoolean("switchNotifyUSB",false) && batteryLevel <= 100 && !tinydb.getBoolean("connectPower",false) && !tinydb.getBoolean("turboStatus",false)
                    ){
                        turboNotify(1,getResources().getString(R.string.app_name),getResources().getString(R.string.notify_title_usb),getResources().getString(R.string.notify_msg_speedup),new Intent(context, MainActivity.class));
                    }
                    // OPEN APP
                    if (tinydb.getBoolean("switchOpen",false) && !globalClass.getmainActivityStatus() && !tinydb.getBoolean("connectPower",false))
                    {
                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service,
                        // which has no task of its own.
                        Intent mainIntent = new Intent(PowerService.this, MainActivity.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(mainIntent);
                    }
                    // These writes must stay after both checks above. Moving them earlier would
                    // make connectPower true before it is tested and suppress both the alert and
                    // the auto-open.
                    tinydb.putBoolean ("connectPower", true);
                    tinydb.putBoolean ("safeDisconnect", true);
                }

            //AC Alarm. Active for all modes...
            if (CHARGE_MODE.equals("acMode")){

                Log.e( "Service Receiver: ", " acMode ACTIVE " ,null);
                // This is the same once-per-connection rule as usbMode, gated by the
                // switchNotifyAC key.
                if (tinydb.getBoolean("switchNotifyAC",false) && batteryLevel <= 100 && !tinydb.getBoolean("connectPower",false) && !tinydb.getBoolean("turboStatus",false)
                ){
                    turboNotify(1,getResources().getString(R.string.app_name),getResources().getString(R.string.notify_title_ac),getResources().getString(R.string.notify_msg_speedup),new Intent(context, MainActivity.class));
                }
                // OPEN APP
                if (tinydb.getBoolean("switchOpen",false) && !globalClass.getmainActivityStatus() && !tinydb.getBoolean("connectPower",false))
                {
                    Intent mainIntent = new Intent(PowerService.this, MainActivity.class);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mainIntent);
                }
                tinydb.putBoolean ("connectPower", true);
                tinydb.putBoolean ("safeDisconnect", true);
            }

            //WIRELESS Alarm. Active for all modes...
            if (CHARGE_MODE.equals("wiCharge")){

                // This block records that wireless charging was seen. SetupActivity shows its
                // wireless switch only when hasWirelessCharge is true, and nothing in this service
                // sets it back to false.
                Log.e("Service Receiver: ", " wiCharge ACTIVE ", null);

                //Enable setup switchWireless visibility
                tinydb.putBoolean ("hasWirelessCharge", true);

                if (tinydb.getBoolean("switchNotifyWireless", false) && batteryLevel <= 100 && !tinydb.getBoolean("connectPower", false) && !tinydb.getBoolean("turboStatus", false)) {
                    turboNotify(1, getResources().getString(R.string.app_name), getResources().getString(R.string.notify_title_wireless), getResources().getString(R.string.notify_msg_speedup), new Intent(context, MainActivity.class));
                }
                // OPEN APP
                if (tinydb.getBoolean("switchOpen", false) && !globalClass.getmainActivityStatus() && !tinydb.getBoolean("connectPower", false)) {
                    Intent mainIntent = new Intent(PowerService.this, MainActivity.class);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mainIntent);
                }
                tinydb.putBoolean("connectPower", true);
                tinydb.putBoolean("safeDisconnect", true);
            }

            // Not connected: reset flags and clear notifications...
            if (CHARGE_MODE.equals("noMode")){
                // Resetting both flags makes the next usbMode, acMode or wiCharge message count as
                // a fresh connection again.
                tinydb.putBoolean ("safeDisconnect", false);
                tinydb.putBoolean ("connectPower", false);
                // The reset is scheduled only when turboStatus is set and no screen has marked
                // itself visible through GlobalClass. SetupActivity sets that visibility flag in
                // onResume and clears it in onPause.
                if (!globalClass.getmainActivityStatus() && tinydb.getBoolean("turboStatus", false)) {
                    //  Auto-disconnect Turbo & ResetValues...
                    final Handler autoDisconnect = new Handler();

                    // The Handler is created on the thread running onReceive, the main looper, so
                    // setDefaultParamsC runs there about 2000 ms later.
                    autoDisconnect.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            functions.setDefaultParamsC();
                        }
                    }, 2000);
                }
                // cancelAll removes the notifications this app has posted, including the alerts
                // from turboNotify.
                if (notificationManager != null) {
                    notificationManager.cancelAll();
                }
            }

        }
    };

    //Notify on Charge Mode Detection
    private void turboNotify(int REQUEST_CODE, String AppName, String Title, String Message, Intent intent) {

        // Builds and posts a high-priority alert whose tap opens the given intent. The
        // notification id is fixed at 2, so each alert replaces the previous one instead of
        // stacking.
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O. Submitting BTC2 again on each call does not reset an
        // existing channel, and on O+ the builder's channel id must name a created channel or
        // nothing is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channelID = "BTC2";
            NotificationChannel notificationChanel2 = new NotificationChannel(channelID, "BTN2", NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(notificationChanel2);

        }

        // On O and later the channel's IMPORTANCE_HIGH decides how intrusive the alert is;
        // setPriority, setVibrate and setSound take effect on older versions. The vibration
        // pattern waits 1 s, vibrates 1 s, then pauses 1 s.
        buildNotify = new NotificationCompat.Builder(this, "BTC2")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVibrate(new long[]{1000, 1000, 1000})
            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
            .setSmallIcon(R.drawable.ic_logo)
            .setContentTitle(Title)
            .setContentText(Message);

        // TaskStackBuilder wraps the intent so that tapping the alert launches MainActivity as a
        // new task stack.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(intent);

        // Creates a Pending Intent
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every alert share one PendingIntent whose
        // extras are refreshed. A mutability flag such as FLAG_IMMUTABLE is required when
        // targeting Android 12 and later.
        buildNotify.setContentIntent(resultPendingIntent);
        manager.notify(2, buildNotify.build());
    }

    private void registerBatteryReceiver(){

        IntentFilter intentBatteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryReceiver();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state to the receiver right away.
        registerReceiver(batteryReceiver, intentBatteryFilter);
    }

    @Override
    public void onDestroy() {

        // These two calls pair with the registrations in onCreate and onStartCommand.
        // unregisterReceiver throws for a receiver that was never registered.
        unregisterReceiver(batteryReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(PowerReceiver);

        globalClass.setserviceStatus(false);
        // stopForeground(true) also removes the persistent notification posted by forceForeground.
        stopForeground(true);
        stopSelf();

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Passes this instance to the binder before returning it; ServiceReceiver reads it back
        // with getService() and calls forceForeground.
        powerBinder.onBind(this);
        return powerBinder;
    }

    /**
     * ServiceReceiver calls this right after binding. On O and later, startForegroundService must
     * be followed by startForeground within a few seconds, and both happen inside this call. Older
     * versions just start the service with startService.
     */
    public void forceForeground(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            //Service from Version ANDROID O
            ContextCompat.startForegroundService(this,new Intent(this, PowerService.class));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                String NOTIFICATION_CHANNEL_ID = "BTC1";
                String channelName = "BTN1";

                // The persistent notification gets its own channel, BTC1, apart from the BTC2
                // alert channel, so each can be configured separately in system settings.
                NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                chan.enableLights(true);
                chan.setLightColor(Color.RED);
                chan.setShowBadge(true);
                chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(chan);
                Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
                Notification notification = notificationBuilder.setContentTitle(getResources().getString(R.string.service_foreground_title))
                    .setContentText(getResources().getString(R.string.service_foreground_text))
                    .setSmallIcon(R.drawable.ic_logo)
                    .build();

                //Creates an explicit intent for an Activity in your app
                Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                //Returns you to MainActivity
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                //Creates a Pedning Intent for notification
                notification.contentIntent = PendingIntent.getActivity(getApplicationContext(),0, mainIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                chan.setImportance(NotificationManager.IMPORTANCE_UNSPECIFIED);
                manager.createNotificationChannel(chan);
                // Id 1 keeps the persistent notification apart from the id 2 used by turboNotify,
                // so alerts never replace it.
                startForeground(1, notification);

            }

        } else {

            //Service for Versions Lowers then ANDROID O
            startService(new Intent(getApplicationContext(), PowerService.class));
        }
    }
}
