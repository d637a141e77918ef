/*
 * Schedules a repeating wake-up alarm that broadcasts to ServiceReceiver about every six hours,
 * giving it a chance to restart PowerService. setAlarm does nothing on Android 12 (API S) and
 * later, which matches ServiceReceiver's own version check.
 */
package com.evrolio.cl.batteryturbocharger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

public class ServiceHandler {

    private Context context;
    private static final long ALARM_CYCLE_TIME = DateUtils.HOUR_IN_MILLIS * 6; // Wake up every 6h
    private String BATT = "BATTERY TURBO";

    public ServiceHandler(Context context){
        this.context = context;
    }

    public void setAlarm() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            Intent service = new Intent(context,ServiceReceiver.class);
            service.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Reuses ServiceReceiver.ALARM_REQUEST_CODE with FLAG_UPDATE_CURRENT. Calling setAlarm
            // again therefore yields a matching PendingIntent, and AlarmManager replaces the
            // earlier alarm instead of adding a second one.
            PendingIntent servicePending = PendingIntent.getBroadcast(context, ServiceReceiver.ALARM_REQUEST_CODE ,service, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // The first firing comes about 6 h after the call and later ones roughly every 6 h,
            // waking the device if it is asleep. Being inexact, each firing may be shifted by the
            // system.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ALARM_CYCLE_TIME, ALARM_CYCLE_TIME, servicePending);
            Log.i(BATT,"Service Handler: Setting Alarm for service start");
        }
    }
}
