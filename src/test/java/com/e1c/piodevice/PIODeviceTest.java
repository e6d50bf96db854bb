/*
 * Drives each device class of this package on Robolectric, against loopback java.net sockets or
 * Robolectric's Bluetooth, Wi-Fi, window and broadcast shadows, and checks what each one hands to
 * the engine by reading the call log that Engine's shadows fill. Every device is built with the
 * activity and the handle CALL, opened with a semicolon-separated key=value string, and may report
 * data from its own threads, so most checks poll the log through await. Where delivery happens on
 * the main looper, the test idles the looper and reads the log once through await0. setUp empties
 * the shared static log before each test so counts start from zero.
 */
package com.e1c.piodevice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Window;

import engine.Engine;

import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PIODeviceTest {
    /**
     * Handle given to every device; each recorded engine call is expected to carry it back as its
     * first argument.
     */
    static final long CALL = 77;
    static final String MAC = "00:11:22:33:44:55";
    Activity activity;

    @Before
    public void setUp() {
        // The log is static and outlives a test, so without this, earlier tests' calls would
        // inflate the counts that await and await0 assert exactly.
        Engine.calls.clear();
        // Without these grants, the Bluetooth and Wi-Fi calls made by the devices could be refused
        // under Robolectric.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_WIFI_STATE);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Polls at most 500 times, 10 ms apart, so about 5 s, until the named calls reach count. It
     * then asserts the exact count, so extra calls fail too, and returns the calls oldest first.
     */
    static List<Engine.Call> await(String name, int count) throws InterruptedException {
        for (int i = 0; i < 500 && Engine.calls(name).size() < count; i++)
            Thread.sleep(10);
        assertEquals(name, count, Engine.calls(name).size());
        return Engine.calls(name);
    }

    /**
     * Makes a shadow device named Printer at MAC and sets it as the adapter's only bonded device,
     * which the listing checks below expect to see.
     */
    static BluetoothDevice bonded() {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(device).setName("Printer");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        return device;
    }

    @Test
    public void tcpClientPassesBytesBothWaysAndReportsPeerClose() throws Exception {
        // Port 0 lets the system pick a free port; the server listens on loopback only, with a
        // backlog of one.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            PTcpSocket socket = new PTcpSocket(activity, CALL);
            assertTrue(socket.open("address=127.0.0.1;port=" + server.getLocalPort() + ";flags=1"));
            try (Socket peer = server.accept()) {
                peer.getOutputStream().write("ping".getBytes());
                Engine.Call data = await("PTcpSocketStoreData", 1).get(0);
                assertEquals(CALL, data.args.get(0));
                assertArrayEquals("ping".getBytes(), (byte[]) data.args.get(1));
                assertTrue(socket.write("pong".getBytes()));
                byte[] got = new byte[4];
                new DataInputStream(peer.getInputStream()).readFully(got);
                assertEquals("pong", new String(got));
            }
            // Closing peer at the end of the try block is expected to reach the engine as a
            // PTcpSocketStoreError carrying code 200.
            assertEquals(200, await("PTcpSocketStoreError", 1).get(0).args.get(1));
            socket.close();
        }
        // Without an address, open is expected to fail.
        assertFalse(new PTcpSocket(activity, CALL).open("port=80;flags=1"));
    }

    @Test
    public void udpBroadcastGoesToDhcpBroadcastAddressAndReceives() throws Exception {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F; // 127.0.0.1, lowest byte first
        dhcp.netmask = 0xFFFFFFFF;
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Makes receive fail after 5 s instead of hanging if nothing is sent.
            peer.setSoTimeout(5000);
            PUdpSocket socket = new PUdpSocket(activity, CALL);
            assertTrue(socket.open("address=BROADCAST;port=" + peer.getLocalPort() + ";flags=1"));
            assertTrue(socket.write("hello".getBytes()));
            DatagramPacket in = new DatagramPacket(new byte[16], 16);
            peer.receive(in);
            assertEquals("hello", new String(in.getData(), 0, in.getLength()));
            // Replies to the sender address taken from the received packet, which is the
            // PUdpSocket's own local port.
            peer.send(new DatagramPacket("back".getBytes(), 4, in.getSocketAddress()));
            assertArrayEquals("back".getBytes(), (byte[]) await("PUdpSocketStoreData", 1).get(0).args.get(1));
            socket.close();
        }
        // This string differs from the accepted one by a fixed unicast address and no flags; open
        // is expected to refuse it.
        assertFalse(new PUdpSocket(activity, CALL).open("address=10.0.0.1;port=5000"));
    }

    @Test
    public void tcpServerHandsEachClientToEngine() throws Exception {
        PTcpServer server = new PTcpServer(activity, CALL);
        // Opening with no port, or with port 0, is expected to fail.
        assertFalse(server.open("address=127.0.0.1"));
        assertFalse(server.open("address=127.0.0.1;port=0"));
        int port, other;
        // Binds two sockets on port 0 and releases them at once, to get two ports that are free at
        // this moment.
        try (ServerSocket free = new ServerSocket(0); ServerSocket free2 = new ServerSocket(0)) {
            port = free.getLocalPort();
            other = free2.getLocalPort();
        }
        assertTrue(server.open("address=127.0.0.1;port=" + port));
        // A second open while the server is already listening is expected to fail.
        assertFalse(server.open("address=127.0.0.1;port=" + port));
        try (Socket client = new Socket("127.0.0.1", port)) {
            Engine.Call call = await("IncommingConnection", 1).get(0);
            assertEquals(CALL, call.args.get(0));
            // The engine receives the server-side socket, whose remote port equals the client's
            // local port, so it is this client's connection.
            assertEquals(client.getLocalPort(), ((Socket) call.args.get(1)).getPort());
        }
        server.close();
        assertFalse(server.isListening());
        for (int i = 0; i < 10; i++) { // reopened each time before the old accepting thread ends
            // Even rounds use other and odd rounds use port. After the 20 ms sleep the server must
            // still report listening, even while the previous accepting thread may still be
            // ending.
            assertTrue(server.open("address=127.0.0.1;port=" + (i % 2 == 0 ? other : port)));
            Thread.sleep(20);
            assertTrue(server.isListening());
            server.close();
        }
    }

    @Test
    public void bluetoothClientReadsWritesAndListsBondedDevices() throws Exception {
        bonded();
        PBluetooth bluetooth = new PBluetooth(activity, CALL);
        assertFalse(bluetooth.open("flags=1"));
        assertTrue(bluetooth.open("address=" + MAC + ";flags=1"));
        // Reads the private fields mConnectedThread and mmSocket by name to reach the shadow
        // socket, so renaming either field breaks this test.
        Object thread = ReflectionHelpers.getField(bluetooth, "mConnectedThread");
        ShadowBluetoothSocket socket = shadowOf((BluetoothSocket) ReflectionHelpers.getField(thread, "mmSocket"));
        // Bytes written to the feeder appear on the socket's input stream, which the connection's
        // reader thread is expected to pass on as PBluetoothDataSend.
        socket.getInputStreamFeeder().write("abc".getBytes());
        socket.getInputStreamFeeder().flush();
        assertArrayEquals("abc".getBytes(), (byte[]) await("PBluetoothDataSend", 1).get(0).args.get(1));
        assertTrue(bluetooth.write("xyz".getBytes()));
        byte[] got = new byte[3];
        // The output sink yields exactly what write sent through the socket.
        new DataInputStream(socket.getOutputStreamSink()).readFully(got);
        assertEquals("xyz", new String(got));
        // close is expected to block until the reader thread ends, so it runs on its own thread.
        // The loop waits for getState to give 0 before the feeder is closed.
        Thread closing = new Thread(bluetooth::close);
        closing.start();
        while (bluetooth.getState() != 0)
            Thread.sleep(10);
        socket.getInputStreamFeeder().close(); // the reader's read ends as a real socket's close ends it
        closing.join(5000);
        assertFalse(closing.isAlive());
        // Each bonded device is expected as address: plus Base64 of the MAC, #info: plus Base64 of
        // name, newline and bracketed MAC, then a semicolon. NO_WRAP keeps line breaks out of long
        // values.
        assertEquals("address:" + b64(MAC) + "#info:" + b64("Printer\n[" + MAC + "]") + ";",
                PBluetooth.availibleDevices());
    }

    static String b64(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void bluetoothServerHandsAcceptedSocketToEngine() throws Exception {
        PBTServer server = new PBTServer(activity, CALL);
        // An empty config is accepted; a second open while listening is refused.
        assertTrue(server.open(""));
        assertFalse(server.open(""));
        // deviceConnected makes the shadow server socket's accept return a socket for MAC, which
        // the server is expected to hand to the engine.
        shadowOf((BluetoothServerSocket) ReflectionHelpers.getField(server, "m_serverSoc"))
                .deviceConnected(ShadowBluetoothDevice.newInstance(MAC));
        assertEquals(CALL, await("IncommingConnection", 1).get(0).args.get(0));
        server.close();
        assertFalse(server.isListening());
    }

    @Test
    public void searcherCollectsFoundDevicesUntilFinishOrTimeout() throws Exception {
        // Discovery is expected to need an enabled adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice paired = bonded();
        BTDeviceSearcher searcher = new BTDeviceSearcher();
        searcher.BTRequest_SearchDevices(activity, 60);
        // The device found before DISCOVERY_FINISHED is kept, while the same broadcast after it is
        // ignored, so one entry remains, not two.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, paired));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Idling the main looper delivers the queued broadcasts to the registered receiver.
        shadowOf(Looper.getMainLooper()).idle();
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, paired));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, searcher.mNewOnlineDevicesList.size());
        assertEquals(MAC, searcher.mNewOnlineDevicesList.get(0).mStrAddress);

        // A new search is expected to empty the earlier list. After 0.05 has run out, well within
        // the 300 ms sleep, later finds are ignored.
        searcher.BTRequest_SearchDevices(activity, 0.05);
        Thread.sleep(300);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, paired));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(searcher.mNewOnlineDevicesList.isEmpty());
        // Paired entries carry the name, a newline and the bracketed MAC as full info.
        assertEquals("Printer\n[" + MAC + "]", searcher.GetPairedDevices().get(0).mStrFullInfo);
    }

    @Test
    public void keyboardSendsTypedTextOnEndKeyAndRestoresCallback() {
        Window window = activity.getWindow();
        Window.Callback own = window.getCallback();
        PKeyboard keyboard = new PKeyboard(activity, CALL);
        // The suffix is a key code, here space, that ends the typed text; a second open is refused
        // while the first one holds the window.
        assertTrue(keyboard.open("suffix=" + KeyEvent.KEYCODE_SPACE));
        assertFalse(keyboard.open(""));
        // Keys are sent through the window's current callback, which open is expected to replace.
        // Each key goes down and then up, and "hi" arrives without the space.
        for (int key : new int[] {KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_SPACE}) {
            window.getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            window.getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals(List.of(CALL, "hi"), await0("PKeyboardDataSend").args);
        keyboard.close();
        assertSame(own, window.getCallback());
        // A suffix that is not a number is refused, and a failed open must leave the window's
        // callback untouched.
        assertFalse(new PKeyboard(activity, CALL).open("suffix=enter"));
        assertSame(own, window.getCallback());
    }

    /**
     * Reads the log once with no waiting, for calls delivered synchronously by idling the looper,
     * and asserts that exactly one call exists.
     */
    static Engine.Call await0(String name) {
        assertEquals(1, Engine.calls(name).size());
        return Engine.calls(name).get(0);
    }

    @Test
    public void broadcastReceiverSendsExtrasAsXml() {
        PBroadcastReceaver receiver = new PBroadcastReceaver(activity, CALL);
        // Each fields entry pairs an extra's key with a number. The extras sent under s, c and b
        // are a String, a char array and a byte array.
        assertTrue(receiver.open("action=test.ACTION;category=test.CAT;fields=s:9,c:65539,b:65538"));
        // An action that was not registered is expected to produce no call; await0 below asserts
        // there is exactly one.
        activity.sendBroadcast(new Intent("other.ACTION").putExtra("s", "x"));
        activity.sendBroadcast(new Intent("test.ACTION").putExtra("s", "Привет")
                .putExtra("c", new char[] {'o', 'k'}).putExtra("b", new byte[] {1, 2, 3}));
        shadowOf(Looper.getMainLooper()).idle();
        String xml = (String) await0("PBroadcastReceaverDataSend").args.get(1);
        assertTrue(xml, xml.contains("<action name=\"test.ACTION\"><category name=\"test.CAT\"/><fields>"));
        assertTrue(xml, xml.contains("<field key=\"s\" value=\"" + b64("Привет") + "\"/>"));
        assertTrue(xml, xml.contains("<field key=\"c\" value=\"" + b64("ok") + "\"/>"));
        // Bytes 01 02 03 split into the 6-bit groups 0, 16, 8 and 3, which Base64 writes as AQID.
        assertTrue(xml, xml.contains("<field key=\"b\" value=\"AQID\"/>"));
        Engine.calls.clear();
        // Each field is still listed when the extra is absent, with an empty value.
        activity.sendBroadcast(new Intent("test.ACTION")); // extras missing: empty values
        shadowOf(Looper.getMainLooper()).idle();
        xml = (String) await0("PBroadcastReceaverDataSend").args.get(1);
        for (String key : new String[] {"s", "c", "b"})
            assertTrue(xml, xml.contains("<field key=\"" + key + "\" value=\"\"/>"));
        receiver.close();
        // After close the receiver is expected to be unregistered, so the count stays at the one
        // call made after the clear above.
        activity.sendBroadcast(new Intent("test.ACTION").putExtra("s", "x"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Engine.calls("PBroadcastReceaverDataSend").size());
    }
}
