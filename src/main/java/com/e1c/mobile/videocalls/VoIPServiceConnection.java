/*
 * Service connection that unwraps a ServiceBinder into its VoIPBaseService and hands it to the
 * subclass through onServiceReady.
 */
package com.e1c.mobile.videocalls;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class VoIPServiceConnection implements ServiceConnection {

    public VoIPBaseService service;

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {

        // The service is stored before onServiceReady runs, so the subclass can also read the
        // field; a binder of any other type throws ClassCastException.
        bindService(componentName, iBinder);

        onServiceReady(service);
    }

    public abstract void onServiceReady(VoIPBaseService voIPBaseService);

    public final void bindService(ComponentName componentName, IBinder iBinder) {
        this.service = ((ServiceBinder) iBinder).service;
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Cleared on an unexpected disconnect, and onServiceReady is not called again until the
        // service reconnects.
        this.service = null;
    }
}
