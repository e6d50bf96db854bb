/*
 * Provides a UDP endpoint over a native bridge, using state codes 0 idle, 2 connecting and 3
 * connected. open reads address, flags and port from a setup string and passes them to connect.
 * connect only handles the address BROADCAST, which it resolves to the Wi-Fi subnet broadcast
 * address. setConnected wraps the socket in a ConnectedThread and starts its receive loop only
 * when bit 0 of the open flags is set. Received datagrams go through storeData to the native
 * PUdpSocketStoreData, and receive failures reach native code through setLastError. write sends
 * through the thread's socket to the remembered address, and close sets the state to idle, closes
 * the socket and waits for the thread.
 */
package com.e1c.piodevice;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.e1c.player.PBase64;
import com.e1c.player.PLibLoader;
import com.e1c.player.PLogger;
import com.e1c.player.PParameters;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;

public class PUdpSocket extends PIODevice
{
	private static final int STOP_CONNECTING_TIMEOUT_MS = 10000;
	private DatagramSocket m_socket = null;
	private InetSocketAddress m_ActualAddress = null;
	private ConnectedThread m_ConnectedThread;
	private String m_Address = "";
	private int m_port = 0;
	@Override
	public synchronized void setLastError(int errorCode, String errorInfo){
		super.setLastError(errorCode, errorInfo);
		PLogger.write("PUdpSocket setLastError start");
		if (isValid())
		{
			PLibLoader.loadDelayed();
			PUdpSocketStoreError(m_CallObject, errorCode, errorInfo);
		}
		PLogger.write("PUdpSocket setLastError end");
	}
    private static native void PUdpSocketStoreData(long callObject, byte[] data);
    private static native void PUdpSocketStoreError(long callObject, int errorCode, String errorInfo);
	// --------------------------------------------------------------
    public boolean isOpen(){
    	// Open means a valid device in state 3; write and storeData both depend on this check.
    	return ((isValid()) && (getState() == 3 /*connected*/));
    }
	// --------------------------------------------------------------
	public synchronized void storeData(byte[]  data){
		if (data == null)
			return;
        PLogger.write("PUdpSocket::storeData start: data size=" + data.length + "; base64 = " + PBase64.encodeToString(data, /*addNull =*/false));

		try
		{
			if (isOpen())
			{
				if (data.length > 0){  
					PUdpSocketStoreData( m_CallObject,   data);				
				}
			}
		}
		catch(Exception ex)
		{
			PLogger.write("PUdpSocket::sendData: " +  ex.getMessage());
		}
        PLogger.write("PUdpSocket::sendData end");
	}
	// --------------------------------------------------------------
	public synchronized void setConnected(DatagramSocket   socket, InetSocketAddress remoteAddress)	 {
		if (m_ConnectedThread != null){
			m_ConnectedThread.cancel();
			m_ConnectedThread = null;
		}
		
		m_ConnectedThread = new ConnectedThread(socket, this);
		if ((m_openFlags & 1L) > 0)
		{
			PLibLoader.loadDelayed();
			m_ConnectedThread.start();
		}
		m_ActualAddress = remoteAddress;
		setState(3 /*connected*/);
	}
	// --------------------------------------------------------------
	private class ConnectedThread extends Thread {
		    private DatagramSocket   mmSocket = null;
		    private PUdpSocket mOwner = null;
		    public ConnectedThread(DatagramSocket   socket, PUdpSocket owner) {
		        mOwner = owner;
		        mmSocket  = socket;
		    }
		    public void run() {
		    	PLogger.write("ConnectedThread::run start");
			    try{
			    	if (mmSocket == null) throw new IllegalStateException();
					// The receive buffer is 4 KB; per DatagramSocket behaviour, a longer datagram
					// is cut to this size.
					int maxBufSize = 4*1024;
					byte[] buf_new = new byte[maxBufSize];				
					DatagramPacket pkt = new DatagramPacket(buf_new, maxBufSize);					

					while(!isCancelled()) {
						
					 	// receive blocks, so this check alone cannot stop the loop; close ends it
					 	// by closing the socket, which makes receive throw.
					 	if (mOwner.getState() == 0 /*idle*/)
					 		break;
					 	
					 	mmSocket.receive(pkt);
					 	
					 	byte[] packetData = pkt.getData();					 	
					 	int codeReadCount = pkt.getLength();
					 	if (codeReadCount > 0)
					 	{						 	
						 	 byte[] data;
						 	 // Exactly the received bytes are copied, e.g. a 10-byte datagram
						 	 // gives a 10-byte array; a full 4096-byte datagram passes the buffer
						 	 // itself.
						 	 if (codeReadCount < maxBufSize){
						 		 data = Arrays.copyOfRange(packetData, 0, codeReadCount);
						 	 }
						 	 else{
						 		 data = packetData;
						 	 }
						 	 storeData(data);
					 	}
					 	else if (codeReadCount < 0){
							 	 throw new Exception("io eroor - possible connection lost");
					 	}
					 }
			    }
			    catch (Exception e) {
			    	PLogger.write("ConnectedThread::run:exeption: " + e.getMessage() + "; disconnected;");			    	
			    	// close sets the state to idle before closing the socket, so the exception
			    	// that follows is not reported; any other failure reports error 200 and marks
			    	// the device idle.
			    	if (mOwner.getState() != 0 /*idle*/){
				    	PLogger.write("ConnectedThread::run: report and set error state");
			    		mOwner.setState(0 /*idle*/);
			    		mOwner.setLastError(200, e.getMessage());
			    	}
			    }
		    }
		    /**
		     * Returns false only when building or sending the packet throws.
		     */
		    public boolean write(byte[] bytes, SocketAddress address) {
		        try {
		            if (mmSocket  != null){
				       DatagramPacket pkt = new DatagramPacket(bytes, bytes.length, address);
				       mmSocket.send(pkt);
		            	PLogger.write("ConnectedThread::write data writen");
		            }
		        } catch (Exception e) {
		        	PLogger.write("ConnectedThread::write::" + e.getMessage());
		        	return false;
		        }
		        return true;
		    }
		    /**
		     * Nulling the socket is what isCancelled reports, so the receive loop stops at its
		     * next check.
		     */
		    public void cancel() {
		        try {
		        	if (mmSocket   != null){
		        		mmSocket.close();
		        		mmSocket  = null;
		        	}		        
		        } catch (Exception e) { PLogger.write("ConnectedThread::write:: of connect socket failed " + e.getMessage()); }
		    }
		    public boolean isCancelled() {
		    	return(mmSocket == null);
		    }
	}
	// --------------------------------------------------------------	
	public boolean write(byte[] data){
		PLogger.write("PUdpSocket::write start: " + PBase64.encodeToString(data, /*addNull =*/false));

		if (!isOpen())
			return false;
		if (m_ConnectedThread == null)
			return false;
		
		boolean writeResult = m_ConnectedThread.write(data, m_ActualAddress);
		PLogger.write("PUdpSocket::write end");
		return writeResult;
	}
	// --------------------------------------------------------------
	public boolean open(String IOSetupString){
		PLogger.write("PUdpSocket::open start: " + IOSetupString);
		if (!isValid())
		{
			PLogger.write("PUdpSocket::open !isValid()");
			return false;
		}
		
		// A second open while connecting is refused, while an open on a connected device returns
		// true without reconnecting.
		if (getState() == 2 /*connecting*/)
		{
			PLogger.write("PUdpSocket::open we are already connecting");
			return false;
		}
		if (getState() == 3 /*connected*/){
			PLogger.write("PUdpSocket::open we are already connected");
			return true;
		}
		
        PParameters params = PParameters.fromStringList(IOSetupString);        
        String addr = params.getValue("address").toStringVal(); 
        // Stored before connect because setConnected reads bit 0 of these flags to decide whether
        // to receive.
        m_openFlags = params.getValue("flags").toLong(10, 0);
        int port = params.getValue("port").toInt(10, 0);
        if (addr.length() == 0){
			PLogger.write("PUdpSocket::open: address not set");
        	return false;
        }
		PLogger.write("PUdpSocket::open: device address obtained  " + addr + ":" + port);
		
        return connect(addr, port);
	}
	// --------------------------------------------------------------
	InetAddress getBroadcastAddress() throws IOException {
		WifiManager manager = (WifiManager)m_Activity.getSystemService(Context.WIFI_SERVICE);
		if (manager == null) {
		    throw new IOException("Failed to get Android Wi-Fi manager");
		}

		DhcpInfo dhcp = manager.getDhcpInfo();
		if (dhcp == null) {
		    throw new IOException("Failed to get DHCP info");
		}

		int broadcastAddressInt = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;

		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++)
		    quads[k] = (byte)((broadcastAddressInt >> k * 8) & 0xFF);

		return InetAddress.getByAddress(quads);
	}
	// --------------------------------------------------------------
	public boolean connect(String addr, int port)  {
		PLogger.write("PPUdpSocket::connect: " + addr);
		
		boolean connectedResult = false;
		// Unlike open, this returns false when already connected as well as when connecting.
		if ((isOpen()) || (getState() == 2 /*connecting*/)){// already connected
	        return false;
		}
		// Entering state 2 first makes concurrent open or connect calls refuse while the socket is
		// being set up.
		setState(2 /*connecting*/); 		
			try
			{		
			    DatagramSocket socket = null;
			    try {
				
				      // The socket is bound to any free local port.
				      socket  = new DatagramSocket();
				    
				      // The address is compared case-insensitively; any other address throws, so
				      // the catch closes the socket and connect returns false. setBroadcast is
				      // needed before datagrams can be sent to a broadcast address.
				      if (addr.equalsIgnoreCase("BROADCAST")){
							socket.setReuseAddress(true);
							socket.setBroadcast(true);
							
								setConnected(socket, new InetSocketAddress(getBroadcastAddress(), port));
								PLogger.write("PUdpSocket::connect:run connected");
				              }
				      else{
				    	  throw new Exception("Not yeat implemented");
				      }			      
			    } catch (Exception e) {
			    	// Resetting to idle here makes the finally block see a state other than 3, so
			    	// the result stays false.
			    	if (socket != null) socket.close();
			    	setState(0 /*idle*/);
			    	PLogger.write("PUdpSocket::connect: " + e.getMessage());
			    }		
			}
			finally
			{
				// Success is read from the state that setConnected sets; the address is stored
				// upper-case, e.g. "broadcast" becomes "BROADCAST".
				if (getState() == 3 /*connected*/){
					connectedResult = true;
					m_Address = addr.toUpperCase();
					m_port = port;
				}
				PLogger.write("PPUdpSocket::connect: end");
			}
		return connectedResult;
	}
	// --------------------------------------------------------------
	void close() {
		// The order matters: idle first so the receive thread's exception is not reported as an
		// error, then cancel to close the socket and unblock receive, then join to wait for the
		// thread. If the thread was never started, join returns at once.
		PLogger.write("PUdpSocket::close begin");
		setState(0 /*idle*/);
		
		if (m_ConnectedThread != null ){
			m_ConnectedThread.cancel();			
			try {
				m_ConnectedThread.join();
			} catch (InterruptedException e) {				
			}
			m_ConnectedThread = null;
		}
		PLogger.write("PUdpSocket::close end");
	}
	// --------------------------------------------------------------
	public InetSocketAddress getEndpointAddress()
	{
		return m_ActualAddress;
	}
	// --------------------------------------------------------------
	public PUdpSocket(Activity activity, long callObject)
	{
		super(activity, callObject);
		
        PLogger.write("PUdpSocket <init> start");
        // Wi-Fi state access is used by getBroadcastAddress to read the DHCP address and netmask.
        PIODevice.actualizePermissions(activity, Manifest.permission.INTERNET);
        PIODevice.actualizePermissions(activity, Manifest.permission.ACCESS_WIFI_STATE); 
        PIODevice.actualizePermissions(activity, Manifest.permission.ACCESS_NETWORK_STATE); 

        PLogger.write("PUdpSocket <init> end");
	}
}
