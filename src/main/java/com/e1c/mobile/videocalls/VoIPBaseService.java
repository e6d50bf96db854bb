/*
 * Base for the call services. Each instance owns one ServiceBinder pointing at itself, returned
 * from every bind. It reports START_NOT_STICKY, so the system does not recreate it after killing
 * it.
 */
package com.e1c.mobile.videocalls;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class VoIPBaseService extends Service {

    private final IBinder mBinder = new ServiceBinder(this);

    public VoIPBaseService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
