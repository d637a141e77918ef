package com.evrolio.cl.batteryturbocharger;

import android.app.Application;

/**
 * The application. It holds the in-memory state that the screens and PowerService share: whether
 * the service runs, whether a screen of the app is in front, and the turbo state.
 */
public class GlobalClass extends Application {

    private boolean serviceStatus;
    private boolean mainActivityStatus;
    private boolean turboStatus;

    public boolean getserviceStatus() {
        return serviceStatus;
    }

    public void setserviceStatus(boolean serviceStatus) {
        this.serviceStatus = serviceStatus;
    }

    public boolean getmainActivityStatus() {
        return mainActivityStatus;
    }

    public void setmainActivityStatus(boolean mainActivityStatus) {
        this.mainActivityStatus = mainActivityStatus;
    }

    public void setturboStatus(boolean turboStatus) {
        this.turboStatus = turboStatus;
    }
}
