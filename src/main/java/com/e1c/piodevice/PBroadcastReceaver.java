/*
 * Registers a broadcast receiver on the device's activity for the action, and the optional
 * category, given to open, and forwards each broadcast to native code as XML through sendData.
 * open parses the parameters and builds the field map for the wrapper. It then loads the native
 * library and only after that registers the receiver and sets state 3. sendData passes data on
 * only in state 3. close unregisters the receiver and returns the device to state 0.
 */
package com.e1c.piodevice;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.e1c.player.PLibLoader;
import com.e1c.player.PLogger;
import com.e1c.player.PParameters;

import java.util.HashMap;

/**
 * Receives the broadcasts of one action and category and passes each, with the extras named in
 * "fields" ("name:type" pairs, comma-separated), to native code as XML.
 */
public class PBroadcastReceaver extends PIODevice
{
    private PBroadcastReceaverWraper m_Receiver = null;
    private String m_actionName = "";
    private String m_actionCategoryName = "";

    PBroadcastReceaver(Activity i_activity, long i_callObject)
    {
        super(i_activity, i_callObject);
        PLogger.write("PBroadcastReceaver <init>");
    }

    @Override
    public boolean open(String i_openParams)
    {
        PLogger.write("PBroadcastReceaver::open start: " + i_openParams);
        // A second open is refused because the state must be 0, so the device has to be closed
        // before it is opened again.
        if (!isValid() || getState() != 0)
        {
            PLogger.write("PBroadcastReceaver::open: invalid or already open");
            return false;
        }

        PParameters params = PParameters.fromStringList(i_openParams);
        m_actionName = params.getValue("action").toStringVal();
        m_actionCategoryName = params.getValue("category").toStringVal();
        if (m_actionName.length() == 0)
        {
            PLogger.write("PBroadcastReceaver::open: action not set");
            return false;
        }

        HashMap<String, PBroadcastReceaverDataField> fields = new HashMap<String, PBroadcastReceaverDataField>();
        // Each "name:type" entry becomes a field keyed by its name, and a later entry with the
        // same name replaces the earlier one. An entry without ':' or with a non-numeric type
        // throws, and the catch only logs it, so one bad entry does not stop the others. An empty
        // "fields" value splits into one empty entry, which is skipped in the same way.
        for (String field : params.getValue("fields").toStringVal().split(","))
        {
            String[] nameAndType = field.split(":");
            try
            {
                fields.put(nameAndType[0], new PBroadcastReceaverDataField(nameAndType[0],
                        Integer.parseInt(nameAndType[1].trim())));
            }
            catch (RuntimeException e)
            {
                PLogger.write("PBroadcastReceaver::open: bad field " + field);
            }
        }

        IntentFilter filter = new IntentFilter(m_actionName);
        if (m_actionCategoryName.length() > 0)
        {
            filter.addCategory(m_actionCategoryName);
        }
        m_Receiver = new PBroadcastReceaverWraper(this, fields);
        // The library is loaded before registering, so the native method behind sendData exists
        // when the first broadcast arrives.
        PLibLoader.loadDelayed();
        // From API 33 the overload with flags is used, and RECEIVER_EXPORTED lets broadcasts sent
        // by other apps reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            m_Activity.registerReceiver(m_Receiver, filter, Context.RECEIVER_EXPORTED);
        }
        else
        {
            m_Activity.registerReceiver(m_Receiver, filter);
        }
        setState(3);
        PLogger.write("PBroadcastReceaver::open end");
        return true;
    }

    public String actionName()
    {
        return m_actionName;
    }

    public String actionCategoryName()
    {
        return m_actionCategoryName;
    }

    /**
     * Data is dropped unless the device is open (state 3). The method is synchronized, so
     * concurrent callers reach native code one at a time.
     */
    public synchronized void sendData(String i_xml)
    {
        if (isValid() && getState() == 3)
        {
            PBroadcastReceaverDataSend(m_CallObject, i_xml);
        }
    }

    @Override
    void close()
    {
        PLogger.write("PBroadcastReceaver::close");
        if (m_Receiver != null)
        {
            // Setting the receiver to null after unregistering makes a second close skip the
            // unregister call.
            m_Activity.unregisterReceiver(m_Receiver);
            m_Receiver = null;
        }
        setState(0);
    }

    private static native void PBroadcastReceaverDataSend(long i_compCallObject, String i_Data);
}
