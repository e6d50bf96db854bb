/*
 * Connects a TCP socket to an address and port read from a parameter string, then may hand the
 * connection to a background reader thread that forwards received bytes to native code through the
 * call object. The integer state drives the flow. Connect sets 2 while connecting, setConnected
 * sets 3 once the socket is up, and close or a read failure sets 0, which ends the reader loop.
 * Writes go to the socket's output stream on the caller's thread. Errors reach native code through
 * setLastError while the object is valid.
 */
package com.e1c.piodevice;

import android.app.Activity;

import com.e1c.player.PBase64;
import com.e1c.player.PLibLoader;
import com.e1c.player.PLogger;
import com.e1c.player.PParameters;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class PTcpSocket extends PIODevice {
	
	/**
	 * Upper bound passed to Socket.connect; an attempt that takes longer throws and the state
	 * returns to 0.
	 */
	private final static int STOP_CONNECTING_TIMEOUT_MS = 10000; //10 c

	private Socket m_socket = null;
	private ConnectedThread m_ConnectedThread;
	private String m_Address = "";
	private int m_port = 0;
	
	/**
	 * Owns the socket's streams; run reads in 4096-byte chunks on its own thread, while write and
	 * cancel are called from other threads.
	 */
	private class ConnectedThread extends Thread {
		
		private PTcpSocket mOwner = null;
	    
		private Socket mmSocket = null;
	    private InputStream mmInStream = null;
	    private OutputStream mmOutStream = null;
		
		public ConnectedThread(Socket soket, PTcpSocket owner) {
			PLogger.write("PTcpSocket ConnectedThread start");

        	mOwner = owner;
        	
        	mmSocket = soket;

            try {
            	if( mmSocket != null ){
	                mmInStream = mmSocket.getInputStream();
	                mmOutStream = mmSocket.getOutputStream();
            	}
            } catch (Exception e) {            	
            	PLogger.write("ConnectedThread::init: streams not created "+e.getMessage());
            }
            
            PLogger.write("PTcpSocket ConnectedThread end");
        }

		public void run() {
	    	PLogger.write("ConnectedThread::run start");
	    	byte[] buf = null;
            
            try{
            	if(mmInStream == null){
            		
            		throw new IllegalStateException();            		    		
            	}
            	
            	buf = new byte [4096];
            	
            	// state 0 - closed
            	while(!isCancelled()  && (mOwner.getState() != 0) ){            		
        			
        			int cnt = mmInStream.read(buf);
        			
        			if( cnt > 0){
        				
        				byte[] data = null;
        				
        				// A partial read is copied so native code gets exactly cnt bytes, e.g. 100
        				// bytes read gives a 100-byte array; a full read passes buf itself, which
        				// the next read reuses.
        				if( cnt < buf.length ){
        					
        					data = Arrays.copyOfRange(buf, 0, cnt);
        				}else{
        					
        					data = buf;
        				}
    					
    					PTcpSocket.this.storeData( data );
        			}else if( cnt < 0){
        				
        				// read returns -1 at end of stream, when the peer has closed the
        				// connection; a zero count just loops again.
        				throw new Exception("io eroor - possible connection lost");
        			}        			
            	}
            
	        } catch (Exception e) {
	        	//report error
	        	PLogger.write("ConnectedThread::run:exeption: "+e.getMessage()+"; disconnected;");
	        	// Only a failure while the owner is not closed reports error 200; after close has
	        	// set state 0, the exception from the closed socket is only logged.
	        	if(mOwner.getState() != 0){
	        		PLogger.write("ConnectedThread::run: report and set error state");
	        		mOwner.setState( 0 );
	        		mOwner.setLastError(200, e.getMessage());
	        	}
	        }	        
		}
		
		/**
		 * Returns false only when the stream write throws; with no output stream it writes nothing
		 * and still returns true.
		 */
		public boolean write(byte[] buffer) {
			
			try {				
				if( mmOutStream != null){
				
				mmOutStream.write(buffer);
				
				PLogger.write("ConnectedThread::write data writen");
				}
			} catch (Exception e) {
				PLogger.write("ConnectedThread::write::"+e.getMessage());				
				return false;
			}
			return true;
		}

		/**
		 * Nulling the socket is what isCancelled checks, so after this the run loop will not start
		 * another read.
		 */
		public void cancel() {
			try {
				if( mmSocket !=null ){
				
					mmSocket.close();
					mmSocket = null;
				}
			} catch (Exception e) {
				PLogger.write("ConnectedThread::write:: of connect socket failed "+e.getMessage());
			}
		}
		
		public boolean isCancelled(){
			
			return( mmSocket == null );
		}		
	}
	
    PTcpSocket(Activity aActivity, long aCallObject){
    	super(aActivity, aCallObject);
        
    	PLogger.write("PTcpSocket <init> start");
    	
    	PLogger.write("PTcpSocket <init> end");
    }
    
	public synchronized void setLastError( int aCode, String aMessage ){
		super.setLastError(aCode, aMessage);
		
		PLogger.write("PTcpSocket setLastError start");

		// When the object is not valid, the superclass still records the error but native code is
		// not told.
		if(isValid()){
			  
			PLibLoader.loadDelayed();
			
			PTcpSocketStoreError(m_CallObject, aCode, aMessage );			
  	  	} 
		
		PLogger.write("PTcpSocket setLastError end");
	}
	
	public boolean isOpen(){
		
		// state 3 - connected
		return( isValid() &&  getState() == 3 );
	}

	
	/**
	 * Called from the reader thread; data is forwarded only while state is 3 and non-empty, so
	 * bytes arriving after close are dropped.
	 */
	public synchronized void storeData(byte[] aData){
		
		if( aData == null){
			
			return;
		}

		PLogger.write("PTcpSocket::storeData start: data size="+aData.length+"; base64 = "+PBase64.encodeToString(aData, false));
		
		try{
			
			if( isOpen() && aData.length > 0 ){
				
				PTcpSocketStoreData(m_CallObject, aData );				
			}
			
        } catch (Exception e) {
        	
        	PLogger.write("PTcpSocket::sendData: "+e.getMessage());        	
        }
		
		PLogger.write("PTcpSocket::sendData end");;
	}
	
	/**
	 * Any previous reader is cancelled first, which closes its socket. Bit 1 of aFlags decides
	 * whether the reader starts: flags 1 or 3 start it, 0 or 2 do not, and then incoming data is
	 * never read though writes still work.
	 */
	public synchronized void setConnected(Socket socket, long aFlags){
		
		PLogger.write("PTcpSocket setConnected start");
		
		if (m_ConnectedThread != null) {
        	m_ConnectedThread.cancel();
        	m_ConnectedThread = null;
        }
		
		m_socket = socket; 
	
        // Start the thread to manage the connection and perform transmissions
        m_ConnectedThread = new ConnectedThread(m_socket, this);        
        if( (1L & aFlags) > 0 ){
        	PLibLoader.loadDelayed();                	
        	m_ConnectedThread.start();
        }
        m_openFlags = aFlags;
        setState(3);
        
		PLogger.write("PTcpSocket setConnected end");
	}
	
	public boolean write(byte[] aData){
		
		PLogger.write("PTcpSocket::write start: "+PBase64.encodeToString(aData, false));
		
		if( !isOpen() ){
			
			return false;
		}
		
        // Guards the case where state is 3 but no reader object exists.
        if (m_ConnectedThread == null) return false;
    	
        boolean result = m_ConnectedThread.write( aData );
        
        PLogger.write("PTcpSocket::write end");
        
        return result;
	}
	
	public boolean open(String aParametersString){
		
		PLogger.write("PTcpSocket::open start: "+aParametersString);
		
		if( !isValid() ){
			PLogger.write("PTcpSocket::open !isValid()");
			return false;
		}
		
		// state 2 - connecting
		if( getState() == 2){
			PLogger.write("PTcpSocket::open we are already connecting");
			return false;
		}
		
		if( getState() == 3){
			PLogger.write("PTcpSocket::open we are already connected");
			return true;
		}
		
		PParameters params = PParameters.fromStringList(aParametersString);
		
		String address = params.getValue("address").toStringVal();
		// Missing flags or port fall back to the 0 defaults given here; only an empty address
		// stops the open.
		long flags = params.getValue("flags").toLong(10, 0L);
		int port = params.getValue("port").toInt(10, 0);		

		if(address.length() == 0 ){
			PLogger.write("PTcpSocket::open: address not set");
			return false;
		}else{
			PLogger.write("PTcpSocket::open: device address obtained  "+address+":"+port);
		}			
		
		return connect(address, port, flags);		
	}
	
	/**
	 * Blocks the caller for up to the timeout. State 2 is set before connecting so another open or
	 * connect is refused meanwhile; address and port are kept only when the state ends as 3.
	 */
	public boolean connect( final String address, final int port, long aFlags ) {
		
		PLogger.write("PPTcpSocket::connect: "+address+":"+port+" "+aFlags);
        
        if( (isOpen()) || (getState() == 2) ) {
            return false;
        }
               
        setState(2);
        
        Socket soket = null;
        
        try {
        	
	    	soket = new Socket();
			soket.connect(new InetSocketAddress(address, port), STOP_CONNECTING_TIMEOUT_MS);
            
            setConnected( soket, aFlags );            
            
            PLogger.write("PTcpSocket::connect:run connected");
        } catch (Exception e) {
        	
        	setState(0);
        	
        	PLogger.write("PTcpSocket::connect: "+e.getMessage());        	
		
        }
                
		boolean result = (getState() == 3);
		
		if(result){
			
			m_Address = address;
			m_port = port;
		}
		
		PLogger.write("PPTcpSocket::connect: end");
        
        return result;
    }
	
	void close() {
		
		PLogger.write("PTcpSocket::close begin");
        
        // State goes to 0 before cancelling so the reader loop exits and its catch does not report
        // the close as an error; join then waits for run to finish.
        setState(0);
		
    	// Cancel any thread currently running a connection
        if (m_ConnectedThread != null) {
        	m_ConnectedThread.cancel();
        	try {
        		m_ConnectedThread.join();
        	} catch (InterruptedException e) {
                // ignore
            }
        	m_ConnectedThread = null;
        }
        
        PLogger.write("PTcpSocket::close end");
    }
	
	/**
	 * Native entry points receive the call object given at construction, identifying the owner on
	 * the native side.
	 */
	private native static void PTcpSocketStoreData(long aCallObject, byte[] aData);
	private native static void PTcpSocketStoreError(long aCallObject, int aCode, String aMessage);

}
