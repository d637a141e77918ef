package com.evrolio.cl.batteryturbocharger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Turns each ACTION_BATTERY_CHANGED into the two local broadcasts of the app: "PowerService" for
 * PowerService and "BatteryTurbo" (type "info") for MainActivity.
 */
public class BatteryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // level is sent as a percentage, templevel in whole °C (the extra is in tenths), voltage in mV.
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / scale;
        int tempLevel = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
        int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);

        // chargingMode is never null: PowerService compares it without a null check.
        String chargingMode;
        if (chargePlug == 0) {
            chargingMode = "noMode";
        } else if (chargePlug == BatteryManager.BATTERY_PLUGGED_USB) {
            chargingMode = "usbMode";
        } else if (chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
            chargingMode = "wiCharge";
        } else {
            chargingMode = "acMode";
        }

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);

        Intent powerIntent = new Intent("PowerService");
        powerIntent.putExtra("batteryStatus", status);
        powerIntent.putExtra("level", level);
        powerIntent.putExtra("chargingMode", chargingMode);
        localBroadcastManager.sendBroadcast(powerIntent);

        Intent turboIntent = new Intent("BatteryTurbo");
        turboIntent.putExtra("type", "info");
        turboIntent.putExtra("chargingMode", chargingMode);
        turboIntent.putExtra("chargePlug", chargePlug);
        turboIntent.putExtra("level", level);
        turboIntent.putExtra("templevel", tempLevel);
        turboIntent.putExtra("status", status);
        turboIntent.putExtra("voltage", voltage);
        turboIntent.putExtra("technology", technology);
        localBroadcastManager.sendBroadcast(turboIntent);
    }
}
