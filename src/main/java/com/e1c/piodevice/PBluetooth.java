/*
 * Connects as an RFCOMM client to a Bluetooth device chosen by address. Incoming data is read on a
 * background thread and forwarded to native code, and outgoing data is written to the same socket.
 * open checks the state and parses the address and flags. connect then blocks on the socket, with
 * a timer that closes it after ten seconds, and setConnected wraps the socket in a
 * ConnectedThread. State 2 marks a connect in progress and state 3 a live connection. close sets
 * state 0 first, which tells the reading thread to stop rather than reconnect.
 */
package com.e1c.piodevice;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.e1c.player.PBase64;
import com.e1c.player.PLibLoader;
import com.e1c.player.PLogger;
import com.e1c.player.PParameters;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class PBluetooth extends PIODevice
{
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter mAdapter;

    private ConnectedThread mConnectedThread = null;
    /**
     * Stored only after a successful connect, so the reading thread can reconnect to the same
     * device after a read failure.
     */
    private String mAddress;

    PBluetooth(Activity i_Activity, long i_CallObj)
    {
	super(i_Activity, i_CallObj);

	PLogger.write("PBluetooth <init> start");

	mAddress = "";
	mAdapter = BluetoothAdapter.getDefaultAdapter();
	
	PLogger.write("PBluetooth <init> end");
    }

    /**
     * Builds one entry per paired device of the form address:<encoded address>#info:<encoded name,
     * newline and bracketed address>;, with all entries joined directly. Returns an empty string
     * when there are no paired devices or anything throws. Entries follow HashSet iteration order,
     * not the adapter's order.
     */
    public static String availibleDevices()
    {
	PLogger.write("PBluetooth::availibleDevices start");

	String result = "";

	try
	{
	    // get bonded devices
	    Set<BTDeviceInfo> pairedDevicesInfo = new HashSet<BTDeviceInfo>();
	    ArrayList<BTDeviceInfo> bondedDevInfoArray = new ArrayList<BTDeviceInfo>();
	    Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
	    for (BluetoothDevice pdev : pairedDevices)
	    {
		// A device that reports no name yields the text null here, through string concatenation.
		String strDeviceInfo = pdev.getName() + '\n' + '[' + pdev.getAddress() + ']';
		bondedDevInfoArray.add(new BTDeviceInfo(strDeviceInfo, pdev.getAddress()));
	    }
	    pairedDevicesInfo.addAll(bondedDevInfoArray);

	    for (BTDeviceInfo info : pairedDevicesInfo)
	    {
		result += "address:"
			+ PBase64.encodeToString(info.mStrAddress.getBytes(Charset.forName("UTF-8")), false) + "#info:"
			+ PBase64.encodeToString(info.mStrFullInfo.getBytes(Charset.forName("UTF-8")), false) + ";";
	    }

	}
	catch (Exception ex)
	{
	    PLogger.write("BTDeviceSearcher::GetPairedDevices:" + ex.getMessage());
	}
	PLogger.write("PBluetooth::availibleDevices: GetDevicesList: " + result);
	PLogger.write("PBluetooth::availibleDevices end");
	return result;
    }

    // native

    private static native void PBluetoothDataSend(long i_compCallObject, byte[] i_Data);

    /**
     * Called by the reading thread for each chunk read. The bytes reach native code only while the
     * connection is open, and any exception is logged and swallowed so the reading loop goes on.
     */
    public synchronized void sendData(byte[] i_Data)
    {
	PLogger.write("PBluetooth::sendData start: " + i_Data.length + "; base64: "
		+ PBase64.encodeToString(i_Data, false));
	try
	{
	    if (isOpen() && i_Data != null)
	    {
		PBluetoothDataSend(m_CallObject, i_Data);
	    }
	}
	catch (Exception e)
	{
	    PLogger.write("PBluetooth::sendData: " + e.getMessage());
	}
	PLogger.write("PBluetooth::sendData end");

    }

    public synchronized boolean write(byte[] i_Data)
    {
	PLogger.write("PBluetooth::write start: " + PBase64.encodeToString(i_Data, false));
	boolean res = false;

	// setConnected always creates the thread object, even when it is not started, so writes work
	// whether or not reading was enabled by the flags.
	if (mConnectedThread == null)
	{
	    setLastError(1, "No write operation handler");
	    return false;
	}
	if (getState() != 3)
	{

	    setLastError(1, "Device not connected. Write failed.");
	    return false;
	}
	res = mConnectedThread.write(i_Data);

	if (!res)
	{
	    setLastError(1, "Write operation assidentaly failed");
	}
	
	PLogger.write("PBluetooth::write end");

	return res;
    }

    @Override
    public boolean open(String i_openParams)
    {
	PLogger.write("PBluetooth::open start:" + i_openParams);

	if (!isValid())
	{
	    PLogger.write("PBluetooth::open !isValid()");
	    return false;
	}

	// An open during a connect in progress fails instead of starting a second one. An open on a
	// live connection succeeds without doing anything.
	if (getState() == 2)
	{
	    PLogger.write("PBluetooth::open we are already connectig");
	    return false;
	}

	if (getState() == 3)
	{
	    PLogger.write("PBluetooth::open we are already connected");
	    return true;
	}

	PParameters params = PParameters.fromStringList(i_openParams);

	final String btDeviceAddress = params.getValue("address").toStringVal();
	// Parsed in base 10 with 0 as the default. Absent flags therefore leave bit 0 clear, and no
	// reading thread is started.
	final long btDeviceOpenFlags = params.getValue("flags").toLong(10,0);

	if(btDeviceAddress.length() == 0)
	{
	    setLastError(100, "no address specified");
	    return false;
	}
	
	PLogger.write("PBluetooth::open: device address obtained  " + btDeviceAddress);

	return connect(btDeviceAddress, btDeviceOpenFlags);
    }

    /**
     * Ten seconds (1000 * 10 = 10000 ms) after scheduling, the timer closes the socket, which
     * makes the blocked connect throw into the catch below.
     */
    private static final long STOP_CONNECTING_TIMEOUT_MS = 1000 * 10;

    public boolean connect(String i_BTAddress, final long i_openFlags)
    {
	boolean result = false;

	PLogger.write("PPBluetooth::connect: " + i_BTAddress + " : " + i_openFlags);

	// This check also blocks a reconnect from the reading thread unless that thread first resets
	// the state to 0, which it does.
	if (isOpen() || getState() == 2) return false;

	setState(2);

	// create timer that will close socket to stop connect process
	Timer timer = new Timer();
	try
	{
	    BluetoothDevice btRemoteDevice = mAdapter.getRemoteDevice(i_BTAddress);

	    final BluetoothSocket socket = btRemoteDevice.createRfcommSocketToServiceRecord(MY_UUID);

	    TimerTask connectTimerTask = new TimerTask()
	    {
		@Override
		public void run()
		{
		    // Holding the device monitor keeps the timed close from running in the middle of
		    // setConnected.
		    synchronized (PBluetooth.this)
		    {
			try
			{
			    socket.close();
			    PLogger.write("StopConnectTimerTask: stop connecting");
			}
			catch (Exception closeEx)
			{
			    PLogger.write("StopConnectTimerTask: " + closeEx.getMessage());
			}
		    }
		}
	    };
	    // start timer
	    timer.schedule(connectTimerTask, STOP_CONNECTING_TIMEOUT_MS);

	    mAdapter.cancelDiscovery();
	    socket.connect(); // this will block until it succeeds or throws an
			      // exception
	    timer.cancel(); // stop connecting timer

	    setConnected(socket, i_openFlags);

	    PLogger.write("ConnectThread::run connected");

	}
	catch (Exception cex)
	{
	    // On failure the state returns to 0 so a later open or reconnect can try again. The
	    // exception message is kept as the last error.
	    timer.cancel();
	    setState(0);
	    setLastError(1, cex.getMessage());
	    PLogger.write("PBluetooth::connect: " + cex.getMessage());
	}

	// Only setConnected sets state 3, so this is true exactly when the socket connected and was
	// handed on.
	result = getState() == 3;

	if (result) // set device address if connected
	{
	    mAddress = i_BTAddress;
	}

	PLogger.write("PPBluetooth::connect: end");

	return result;
    }

    public synchronized void setConnected(BluetoothSocket i_socket, long i_openFlags)
    {

	// Cancelling the previous thread closes its socket, so at most one connection stays live.
	if (mConnectedThread != null)
	{
	    mConnectedThread.cancel();
	    mConnectedThread = null;
	}

	mConnectedThread = new ConnectedThread(i_socket);

	// Bit 0 of the flags enables reading. Only then is the library loaded and the thread started;
	// otherwise the thread only serves writes.
	if ((i_openFlags & 0x0000000000000001) > 0)
	{
	    PLibLoader.loadDelayed();
	    mConnectedThread.start();
	}

	// Kept so that a reconnect from the reading thread reuses the same flags.
	m_openFlags = i_openFlags;

	setState(3);
    }

    public void close()
    {
	PLogger.write("PBluetooth::close begin");
	// State 0 comes first so the reading loop stops, and its failure path, seeing 0, does not
	// reconnect.
	setState(0);

	if (mConnectedThread != null)
	{
	    // Closing the socket ends a blocked read, so join returns once run has left its catch
	    // block. An unstarted thread returns from join at once.
	    mConnectedThread.cancel();
	    try
	    {
		mConnectedThread.join();
	    }
	    catch (InterruptedException e)
	    {
		/* nothing to do here */
	    }
	    mConnectedThread = null;
	}

	PLogger.write("PBluetooth::close end");
    }

    public boolean isOpen()
    {
	return isValid() && getState() == 3;
    }

    private class ConnectedThread extends Thread
    {
	private BluetoothSocket mmSocket = null;
	private InputStream mmInStream = null;
	private OutputStream mmOutStream = null;

	public ConnectedThread(BluetoothSocket i_socket)
	{
	    PLogger.write("ConnectedThread::init start");
	    mmSocket = i_socket;

	    try
	    {
		if (mmSocket != null)
		{
		    mmInStream = mmSocket.getInputStream();
		    mmOutStream = mmSocket.getOutputStream();
		}
	    }
	    catch (Exception e)
	    {
		PLogger.write("ConnectedThread::init: streams not created " + e.getMessage());
	    }
	}

	public void run()
	{
	    PLogger.write("ConnectedThread::run start");
	    try
	    {
		if (mmInStream == null) throw new IllegalStateException();

		// this session is successfully connected so lets start read
		// procedure
		final int bufferSize = 4096;
		byte[] buffer = new byte[bufferSize];

		// A blocked read is ended by the socket close in cancel, which throws into the catch below
		// rather than rechecking this condition.
		while (!isCancelled() && PBluetooth.this.getState() != 0)
		{
		    // Read from the InputStream
		    int bytes = mmInStream.read(buffer);

		    byte[] finalBufferArray = null;

		    // a read that does not fill the buffer is passed on as a copy
		    // of the bytes read alone
		    if (bytes < buffer.length)
		    {
			// At end of stream read returns -1, for which copyOfRange throws, so the catch treats
			// it like a lost connection.
			finalBufferArray = Arrays.copyOfRange(buffer, 0, bytes);
		    }
		    else
		    {
			finalBufferArray = buffer;
		    }

		    PLogger.write("ConnectedThread::run: bluetooth data read, trying to send");

		    sendData(finalBufferArray);
		}
	    }
	    catch (Exception e)
	    {
		PLogger.write("ConnectedThread::run:exeption: " + e.getMessage() + "; disconnected;");

		cancel();

		// A state other than 0 means the link dropped without close. The state is reset to 0,
		// which connect requires, and the reconnect then runs on this same thread; setConnected
		// replaces this thread with a new one.
		if (PBluetooth.this.getState() != 0)
		{
		    PLogger.write("ConnectedThread::run:exeption: try reconnect");
		    setState(0);

		    connect(mAddress, m_openFlags);
		}
		else
		{
		    PLogger.write("ConnectedThread::run:exeption: it is closing");
		}
	    }
	}

	public boolean write(byte[] buffer)
	{
	    PLogger.write("ConnectedThread::write start");
	    try
	    {
		// With no output stream, as when the constructor could not get the streams or after
		// cancel, nothing is written, yet true is still returned.
		if (mmOutStream != null)
		{
		    mmOutStream.write(buffer);
		    PLogger.write("ConnectedThread::write data writen");
		}
	    }
	    catch (Exception e)
	    {
		PLogger.write("ConnectedThread::write::" + e.getMessage());
		return false;
	    }

	    PLogger.write("ConnectedThread::write end");

	    return true;
	}

	/**
	 * Closes the socket and drops both streams. The null socket left behind is what isCancelled
	 * reports.
	 */
	public void cancel()
	{
	    try
	    {
		if (mmSocket != null) mmSocket.close();
		mmInStream = null;
		mmOutStream = null;
		mmSocket = null;
	    }
	    catch (Exception e)
	    {
		PLogger.write("ConnectedThread::write:: of connect socket failed " + e.getMessage());
	    }
	}

	public boolean isCancelled()
	{
	    return mmSocket == null;
	}
    }
}
