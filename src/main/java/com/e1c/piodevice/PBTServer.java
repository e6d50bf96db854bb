/*
 * Listens for incoming Bluetooth RFCOMM connections and hands each accepted socket to native code,
 * together with the call object given at construction. open creates the server socket and starts a
 * background thread that blocks in accept and passes every connection through onNewConnection. It
 * then sets state 3, and it returns whether that state was reached. close is synchronized with the
 * thread's failure path; it closes the socket so the pending accept throws, and it resets the
 * state to 0.
 */
package com.e1c.piodevice;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.e1c.player.PLibLoader;
import com.e1c.player.PLogger;
import com.e1c.player.PParameters;

import java.util.UUID;

public class PBTServer extends PIODevice
{

    /**
     * Set by open and cleared by close. isListening reports whether it is set, and the accepting
     * thread compares it with its own socket to decide whether to close the device.
     */
    private BluetoothServerSocket m_serverSoc = null;
    
    PBTServer(Activity i_activity, long i_callObject)
    {
        super(i_activity, i_callObject);
        PLogger.write("PBTServer <init> start");
        /* nothing to do here */
        PLogger.write("PBTServer <init> end");
    }

    private void onNewConnection(BluetoothSocket i_connectedSocket)
    {
        PLogger.write("TcpServer:onNewConnection:" + i_connectedSocket.toString());
        // Passes the accepted socket to native code, tagged with the call object, so the owning
        // component takes over the connection.
        IncommingConnection(m_CallObject, i_connectedSocket);
    }

    private Thread m_acceptingThread = null;
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @Override
    public boolean open(String i_openParams)
    {
        PLogger.write("PBTServer:open:start:" + i_openParams);
        try
        {

            // A state other than 0 means a server is already open. The running one is left
            // untouched and the call reports failure.
            if (getState() != 0)
            {
                return false; // server
                                                               // already
                                                               // started
            }

            PParameters.fromStringList(i_openParams);

            m_serverSoc = BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord("PBTServer", MY_UUID);

            if (m_serverSoc == null)
            {
                throw new Exception("Failed to obtain bt server socket.");
            }
            // Captured so the thread keeps accepting on the socket it was created for, even after
            // the field is cleared or replaced.
            final BluetoothServerSocket newSrvSoc = m_serverSoc;

            m_acceptingThread = new Thread(){
                @Override
                public void run()
                {
                    super.run();
                    try
                    {
                        if (m_serverSoc != null)
                        {
                            for(;;)
                            {
                                // Blocks until a client connects. Closing the socket makes this
                                // call throw, which is the only way out of the loop.
                                BluetoothSocket connectedSocket = newSrvSoc.accept(); // blocked
                                PBTServer.this.onNewConnection(connectedSocket);
                            }
                        }
                    }
                    catch (Exception ie)
                    {
                        // After an outside close() or a new open, m_serverSoc is no longer this
                        // thread's socket and is left alone.
                        synchronized (PBTServer.this)
                        {
                            if (m_serverSoc == newSrvSoc)
                                PBTServer.this.close();
                        }
                        
                        PLogger.write("PBTServer:close:" + "accepting thread: exception:" + ie.toString());
                    }
                }
            };

            // Done before the thread starts, so it has happened before the first accepted socket
            // is handed on.
            PLibLoader.loadDelayed();

            m_acceptingThread.start();

            // Reached only when every step above succeeded. Any exception skips it, and open then
            // returns false.
            setState(3);

        }
        catch (Exception i_err)
        {

            PLogger.write("PBTServer:open: err = " + i_err.toString());
        }
        PLogger.write("PBTServer:open:end:");

        return getState() == 3;
    }

    @Override
    public synchronized void close()
    {
        PLogger.write("PBTServer:close:start:");
        try
        {
            if(m_serverSoc != null)
            {
                // Closing unblocks the accept call in the accepting thread, which then ends
                // through its catch block.
                m_serverSoc.close();
                m_serverSoc = null;
            }
            setState(0);
        }
        catch (Exception e)
        {
            PLogger.write("PBTServer:close: err = " + e.toString());
        }
        PLogger.write("PBTServer:close:end:");
    }

    public synchronized boolean isListening()
    {
        return m_serverSoc != null;
    }
    
    private static native void IncommingConnection(long i_compCallObject, BluetoothSocket i_connectedSocket);
}
