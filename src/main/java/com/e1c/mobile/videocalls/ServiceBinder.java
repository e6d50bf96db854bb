/*
 * Binder that carries a direct reference to the VoIPBaseService that created it, for clients in
 * the same process.
 */
package com.e1c.mobile.videocalls;

import android.os.Binder;

public final class ServiceBinder extends Binder {
    public ServiceBinder(VoIPBaseService service) {
        this.service = service;
    }
    public final VoIPBaseService service;
}
