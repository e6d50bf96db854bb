package com.e1c.mobile;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound by LocationTools while requests allow the foreground; LocationTools puts it in the
 * foreground while the app is paused, so location updates keep arriving.
 */
public class LocationForegroundService extends Service {

    public class LocalBinder extends Binder {
        public LocationForegroundService getService() {
            return LocationForegroundService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
