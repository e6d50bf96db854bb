/*
 * Listens for TCP connections and hands each accepted socket to native code, together with the
 * call object given at construction. open parses an address and port, binds a fresh ServerSocket,
 * and starts a thread that blocks in accept and passes each connection through onNewConnection. It
 * then sets state 3, and it returns whether that state was reached. close is synchronized with the
 * thread's failure path; it closes the socket so the pending accept throws, and it clears the
 * bound address and port.
 */
package com.e1c.piodevice;

import android.app.Activity;

import com.e1c.player.PLibLoader;
import com.e1c.player.PLogger;
import com.e1c.player.PParameters;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PTcpServer extends PIODevice
{

    private ServerSocket m_serverSoc = null;
    private InetAddress m_bindAddr = null;
    /**
     * -1 while closed. Set to the bound port only after bind succeeds, and reset by close.
     */
    private int      m_port     = -1;
    private int      m_backlog  = -1;
    
    PTcpServer(Activity i_activity, long i_callObject)
    {
        super(i_activity, i_callObject);
        PLogger.write("PTcpServer <init> start");
        /* nothing to do here */
        PLogger.write("PTcpServer <init> end");
    }

    private void onNewConnection(Socket i_connectedSocket)
    {
        PLogger.write("TcpServer:onNewConnection:" + i_connectedSocket.toString());
        IncommingConnection(m_CallObject, i_connectedSocket);
    }

    private Thread m_acceptingThread = null;

    @Override
    public boolean open(String i_openParams)
    {
        PLogger.write("TcpServer:open:start:" + i_openParams);
        try
        {

            // A state other than 0 means a server is already running. It is left as it is and
            // false is returned.
            if (getState() != 0)
            {
                return false; // server already started
            }

            PParameters params = PParameters.fromStringList(i_openParams);

            String addr = params.getValue("address").toStringVal();

            int port = params.getValue("port").toInt();

            // A port of 0 or below throws into the catch, so open returns false and no field
            // changes.
            if (port <= 0)
            {
                throw new Exception("Port not specified");
            }
            
            InetAddress bindAddr = null;

            // An empty address leaves bindAddr null, and the socket binds on every local
            // interface. For example, port 8080 with an empty address listens on 8080 on all
            // interfaces.
            if (addr.length() > 0)
            {
                bindAddr = InetAddress.getByName(addr);
            }

            InetSocketAddress sockBindAddr = bindAddr != null ? new InetSocketAddress(bindAddr, port)
                    : new InetSocketAddress(port);

            ServerSocket newSrvSoc = new ServerSocket();

            try
            {
                newSrvSoc.bind(sockBindAddr);
            }
            catch (Exception bindErr)
            {
                // The unbound socket is closed before rethrowing, so a failed bind leaves no
                // socket open and no field changed.
                newSrvSoc.close();
                throw bindErr;
            }

            // changing related fields only when bind succeeded
            m_port      = port;
            m_bindAddr  = bindAddr;
            m_serverSoc = newSrvSoc;

            m_acceptingThread = new Thread() {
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
                                // Blocks on the captured socket rather than the field, so the
                                // thread keeps serving the socket it was started with. Closing
                                // that socket makes accept throw and ends the loop.
                                Socket connectedSocket = newSrvSoc.accept(); // blocked
                                PTcpServer.this.onNewConnection(connectedSocket);
                            }
                        }
                    }
                    catch (Exception ie)
                    {
                        // After an outside close() or a new open, m_serverSoc is no longer this
                        // thread's socket and is left alone.
                        synchronized (PTcpServer.this)
                        {
                            if (m_serverSoc == newSrvSoc)
                                PTcpServer.this.close();
                        }
                        
                        PLogger.write("TcpServer:close:" + "accepting thread: exception:" + ie.toString());
                    }
                }
            };

            // Done before the thread starts, so it has happened before the first accepted socket
            // is handed on.
            PLibLoader.loadDelayed();
            
            m_acceptingThread.start();

            setState(3);

        }
        catch (Exception i_err)
        {

            PLogger.write("TcpServer:open: err = " + i_err.toString());
        }
        PLogger.write("TcpServer:open:end:");

        return getState() == 3;
    }

    @Override
    public synchronized void close()
    {
        PLogger.write("TcpServer:close:start:");
        try
        {
            if(m_serverSoc != null)
            {
                // A socket that is already closed is not closed a second time; the field is
                // cleared either way.
                if(!m_serverSoc.isClosed())
                {
                    m_serverSoc.close();
                }
                m_serverSoc = null;
            }
            if (m_bindAddr != null) {
                m_bindAddr = null;
            }
            // Resetting the port and the state to 0 lets a later open pass its state check and
            // bind again.
            m_port = -1;
            setState(0);
        }
        catch(Exception e)
        {
            PLogger.write("TcpServer:close: err = " + e.toString());
        }
        PLogger.write("TcpServer:close:end:");
    }
    
    public synchronized boolean isListening()
    {
        // True only while a current socket is set and bound. After close the field is null, so
        // this returns false.
        return m_serverSoc != null ? m_serverSoc.isBound(): false;
    }
    
    private static native void IncommingConnection(long i_compCallObject, Socket i_connectedSocket);
}
