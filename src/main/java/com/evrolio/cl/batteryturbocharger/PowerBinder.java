package com.evrolio.cl.batteryturbocharger;

import android.os.Binder;

/**
 * PowerService's binder. onBind keeps the service, so whoever binds can reach it through
 * getService.
 */
public class PowerBinder extends Binder {

    private PowerService service;

    public void onBind(PowerService service) {
        this.service = service;
    }

    public PowerService getService() {
        return service;
    }
}
