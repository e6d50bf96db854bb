/*
 * Shadows of the project's native callbacks append a Call, holding the method's name and its
 * arguments, to one static list instead of reaching native code. The list is copy-on-write, so
 * device threads can record while a test thread iterates it. calls(name) filters it in insertion
 * order. Calls stay there until a caller clears calls, as PIODeviceTest does before each test.
 */
package engine;

import android.location.Location;

import com.e1c.mobile.LocationTools;
import com.e1c.mobile.MultimediaToolsImpl;
import com.e1c.mobile.UIWeb;
import com.e1c.mobile.videocalls.CallEvent;
import com.e1c.mobile.videocalls.CallEventDispatcher;
import com.e1c.mobile.videocalls.VideoCalls;
import com.e1c.mobile.Utils;
import com.e1c.piodevice.PBTServer;
import com.e1c.piodevice.PBluetooth;
import com.e1c.piodevice.PBroadcastReceaver;
import com.e1c.piodevice.PKeyboard;
import com.e1c.piodevice.PTcpServer;
import com.e1c.piodevice.PTcpSocket;
import com.e1c.piodevice.PUdpSocket;
import com.e1c.player.PLibLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine (C++, not in this repository) under Robolectric: each shadow
 * below takes the place of the project's own {@code native} methods and records every call with
 * its arguments in one log that tests and tries read. The engine's library is not loaded.
 */
public class Engine
{
    /** One native call: the method's name and its arguments. */
    public static final class Call
    {
        public final String name;
        public final List<Object> args;

        Call(String name, Object[] args)
        {
            this.name = name;
            this.args = Arrays.asList(args);
        }

        @Override
        public String toString()
        {
            return name + args;
        }
    }

    public static final List<Call> calls = new CopyOnWriteArrayList<>();

    public static void record(String name, Object... args)
    {
        calls.add(new Call(name, args));
    }

    /** The calls of one native method, oldest first. */
    public static List<Call> calls(String name)
    {
        List<Call> found = new ArrayList<>();
        for (Call call : calls)
            if (call.name.equals(name))
                found.add(call);
        return found;
    }

    @Implements(PLibLoader.class)
    public static class ShadowPLibLoader
    {
        @Implementation
        protected static void loadDelayed()
        {
        }
    }

    @Implements(PTcpSocket.class)
    public static class ShadowPTcpSocket
    {
        @Implementation
        protected static void PTcpSocketStoreData(long callObject, byte[] data)
        {
            record("PTcpSocketStoreData", callObject, data);
        }

        @Implementation
        protected static void PTcpSocketStoreError(long callObject, int code, String message)
        {
            record("PTcpSocketStoreError", callObject, code, message);
        }
    }

    @Implements(PUdpSocket.class)
    public static class ShadowPUdpSocket
    {
        @Implementation
        protected static void PUdpSocketStoreData(long callObject, byte[] data)
        {
            record("PUdpSocketStoreData", callObject, data);
        }

        @Implementation
        protected static void PUdpSocketStoreError(long callObject, int code, String message)
        {
            record("PUdpSocketStoreError", callObject, code, message);
        }
    }

    @Implements(PTcpServer.class)
    public static class ShadowPTcpServer
    {
        @Implementation
        protected static void IncommingConnection(long callObject, java.net.Socket socket)
        {
            record("IncommingConnection", callObject, socket);
        }
    }

    @Implements(PBTServer.class)
    public static class ShadowPBTServer
    {
        @Implementation
        protected static void IncommingConnection(long callObject, android.bluetooth.BluetoothSocket socket)
        {
            record("IncommingConnection", callObject, socket);
        }
    }

    @Implements(PBluetooth.class)
    public static class ShadowPBluetooth
    {
        @Implementation
        protected static void PBluetoothDataSend(long callObject, byte[] data)
        {
            record("PBluetoothDataSend", callObject, data);
        }
    }

    @Implements(PKeyboard.class)
    public static class ShadowPKeyboard
    {
        @Implementation
        protected static void PKeyboardDataSend(long callObject, String data)
        {
            record("PKeyboardDataSend", callObject, data);
        }
    }

    @Implements(PBroadcastReceaver.class)
    public static class ShadowPBroadcastReceaver
    {
        @Implementation
        protected static void PBroadcastReceaverDataSend(long callObject, String data)
        {
            record("PBroadcastReceaverDataSend", callObject, data);
        }
    }

    @Implements(Utils.class)
    public static class ShadowUtils
    {
        /** The engine's strings are not here: the id stands for its text. */
        @Implementation
        protected static String NativeLoadString(String id)
        {
            record("NativeLoadString", id);
            return id;
        }
    }

    @Implements(LocationTools.class)
    public static class ShadowLocationTools
    {
        @Implementation
        protected static void NativeOnLocationChanged(long handle, long nativeHandle, Location location)
        {
            record("NativeOnLocationChanged", handle, nativeHandle, location);
        }

        @Implementation
        protected static void NativeOnProviderStatusChanged(long nativeHandle, String provider, boolean enabled)
        {
            record("NativeOnProviderStatusChanged", nativeHandle, provider, enabled);
        }
    }

    @Implements(MultimediaToolsImpl.class)
    public static class ShadowMultimediaToolsImpl
    {
        @Implementation
        protected static void NativePlayAudioComplete(long nativeHandle, int positionSeconds)
        {
            record("NativePlayAudioComplete", nativeHandle, positionSeconds);
        }

        @Implementation
        protected static void NativeOnPlayTextComplete(long nativeHandle)
        {
            record("NativeOnPlayTextComplete", nativeHandle);
        }
    }

    @Implements(UIWeb.class)
    public static class ShadowUIWeb
    {
        @Implementation
        protected static void NativeOnPageFinished(long nativeHandle, String url)
        {
            record("NativeOnPageFinished", nativeHandle, url);
        }
    }

    @Implements(VideoCalls.class)
    public static class ShadowVideoCalls
    {
        @Implementation
        protected static void onStartCall(String callId)
        {
            record("onStartCall", callId);
        }

        @Implementation
        protected static void onEndCall(String callId)
        {
            record("onEndCall", callId);
        }

        @Implementation
        protected static void onAnswerCall(String callId)
        {
            record("onAnswerCall", callId);
        }

        @Implementation
        protected static void onMicroEnabled(String callId, boolean enabled)
        {
            record("onMicroEnabled", callId, enabled);
        }

        @Implementation
        protected static void onTryConnectEcs(String callId)
        {
            record("onTryConnectEcs", callId);
        }
    }

    @Implements(CallEventDispatcher.class)
    public static class ShadowCallEventDispatcher
    {
        @Implementation
        protected static void onCallEvent(long nativeHandle, CallEvent event)
        {
            record("onCallEvent", nativeHandle, event);
        }

        @Implementation
        protected static void onRemoteStreamUpdated(long nativeHandle, int callId, org.webrtc.MediaStream stream, int width, int height)
        {
            record("onRemoteStreamUpdated", nativeHandle, callId, stream, width, height);
        }

        @Implementation
        protected static void onRemoteStreamRemoved(long nativeHandle, int callId)
        {
            record("onRemoteStreamRemoved", nativeHandle, callId);
        }
    }
}
