/*
 * Receives the periodic alarm broadcast and, below Android 12, restarts PowerService when
 * Functions reports it is not running and the switchService key is on. Binding with
 * BIND_AUTO_CREATE creates the service. Once connected, it calls forceForeground through
 * PowerBinder and then unbinds.
 */
package com.evrolio.cl.batteryturbocharger;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class ServiceReceiver extends BroadcastReceiver {

    /**
     * ServiceHandler uses the same request code, so every scheduling call targets one alarm.
     */
    public static final int ALARM_REQUEST_CODE = 7;

    private Functions functions; //Turbo charging functionality
    private TinyDB tinydb;
    private String BATT = "BATTERY TURBO";

    @Override
    public void onReceive(final Context context, Intent intent) {

        tinydb = new TinyDB(context);
        //Instantiate Functions
        functions = new Functions(context);

        // Start service, if nor running
        if (!functions.isMyServiceRunning(PowerService.class) && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {

            Log.i(BATT, "Service Receiver: Inactive! -> Starting...");
            //Start FOREGROUND, if set

            if (tinydb.getBoolean("switchService",false)) {

                // The application context is used because a manifest-registered receiver's own
                // context may not bind services. This connection also outlives onReceive, which
                // returns before onServiceConnected runs.
                final Context applicationContext = context.getApplicationContext();

                // NOTE: this method is asynchronous
                applicationContext.bindService(new Intent(context, PowerService.class), new ServiceConnection() {

                    @Override
                    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

                        if (iBinder instanceof PowerBinder) {
                            PowerService service = ((PowerBinder) iBinder).getService();
                            if (service != null) service.forceForeground();
                        }
                        // forceForeground has also started the service, so it keeps running after
                        // this last binding is released.
                        applicationContext.unbindService(this);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName componentName) {

                    }
                }, Context.BIND_AUTO_CREATE);

            }
        }
        Log.i(BATT, "Verifying...");
    }
}
