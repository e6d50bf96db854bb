/*
 * Holds what every device shares: the engine's activity and call object, a state that other
 * threads read, and the last error. Subclasses set state 3 when open and 0 on close. They check
 * isValid and the state before they pass the call object to native code.
 */
package com.e1c.piodevice;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.e1c.player.PLogger;

/**
 * Base of the devices that the engine creates with its activity and a call object. State 0 is
 * closed, 2 connecting and 3 open.
 */
public abstract class PIODevice
{
    protected Activity m_Activity = null;
    protected long m_CallObject = 0;
    protected long m_openFlags = 0;

    /**
     * Volatile because the state is written and read on different threads without a lock.
     */
    private volatile int m_state = 0;
    private int m_lastErrorCode = 0;
    private String m_lastErrorText = "";

    PIODevice(Activity i_activity, long i_callObject)
    {
        m_Activity = i_activity;
        m_CallObject = i_callObject;
    }

    public boolean isValid()
    {
        return m_Activity != null && m_CallObject != 0;
    }

    public int getState()
    {
        return m_state;
    }

    public void setState(int i_state)
    {
        m_state = i_state;
    }

    public synchronized void setLastError(int i_code, String i_message)
    {
        PLogger.write("PIODevice::setLastError: " + i_code + " " + i_message);
        m_lastErrorCode = i_code;
        m_lastErrorText = i_message;
    }

    public abstract boolean open(String i_openParams);

    abstract void close();

    /**
     * Runtime permissions exist only from API 23, so below that nothing is requested. The request
     * is asynchronous with request code 0, and the method returns without waiting for the user's
     * answer.
     */
    static void actualizePermissions(Activity i_activity, String i_permission)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && i_activity.checkSelfPermission(i_permission) != PackageManager.PERMISSION_GRANTED)
        {
            PLogger.write("PIODevice::actualizePermissions: request " + i_permission);
            i_activity.requestPermissions(new String[] { i_permission }, 0);
        }
    }
}
