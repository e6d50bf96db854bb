/*
 * Tracks a Bluetooth headset and its SCO audio link through a small integer state machine that
 * AudioDeviceManager also reads and writes. start() requests the headset profile proxy and
 * registers a receiver for headset connection and audio-state broadcasts, moving from 6 to 1.
 * AudioDeviceManager.updateDevice() later starts SCO and posts the timeout, and stopScoAudio()
 * ends the link and cancels that timeout.
 */
package com.e1c.mobile.videocalls;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class BluetoothScoManager {
    public final VoIPService service;
    /**
     * Bound to the main looper, so scoTimeout runs on the main thread.
     */
    public final Handler handler;
    public final BluetoothServiceListener profileListener = new BluetoothServiceListener(this);
    /**
     * AudioDeviceManager posts this for each SCO attempt; stopScoAudio() is the only place that
     * removes it.
     */
    public final AudioRoutingTask scoTimeout = new AudioRoutingTask(3, this);
    public final AudioDeviceManager audioDeviceManager;
    public final AudioManager audioManager;
    public int scoAttempts = 0;
    public BluetoothAdapter adapter;
    public BluetoothHeadset headset;
    public MultiEventReceiver scoReceiver;
    // 6: not started, 1: no headset, 2: headset connected, 3/5: SCO connecting/connected, 4: SCO stopped
    public int state = 6;

    public BluetoothScoManager(VoIPService service, AudioDeviceManager audioDeviceManager) {
        this.service = service;
        handler = new Handler(Looper.getMainLooper());
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        this.audioDeviceManager = audioDeviceManager;
    }

    public void start() {
        // Only a manager still in state 6 can start, so a second call logs and returns; each early
        // exit below also leaves the state at 6 and registers no receiver.
        if (state != 6) {
            Log.w("RTCBluetoothManager", "Invalid BT state: ".concat(AudioRouteNames.bluetoothStateName(state)));
            return;
        }
        headset = null;
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Resetting here gives each start() call two fresh SCO attempts in updateDevice().
        scoAttempts = 0;
        if (adapter == null) {
            Log.w("RTCBluetoothManager", "Bluetooth ISN'T SUPPORTED");
            return;
        }
        if (!audioManager.isBluetoothScoAvailableOffCall()) {
            Log.e("RTCBluetoothManager", "Bluetooth SCO is NOT AVAILABLE OFF CALL");
            return;
        }
        // The proxy is delivered to profileListener rather than returned here, and this method
        // leaves headset null.
        if (!adapter.getProfileProxy(service, profileListener, BluetoothProfile.HEADSET)) {
            Log.e("RTCBluetoothManager", "bluetooth.getAdapterProxy FAILED");
            return;
        }
        IntentFilter filter = new IntentFilter();
        // Register receivers for BluetoothHeadset change notifications.
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        // Register receivers for BluetoothHeadset audio (SCO) connection state changes.
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);

        scoReceiver = new MultiEventReceiver(1, this);
        service.registerReceiver(scoReceiver, filter);

        state = 1;
    }

    public void stopScoAudio() {
        Log.d("RTCBluetoothManager", "stopScoAudio state: " + AudioRouteNames.bluetoothStateName(state) + ", scoIsOn:" + audioManager.isBluetoothScoOn());
        // Only a pending or active link (3 or 5) is stopped; other states return without touching
        // AudioManager.
        if (state != 3 && state != 5) {
            Log.d("RTCBluetoothManager", "startSco ISN'T DONE: Sco is not Connected/Connecting");
            return;
        }
        Log.d("RTCBluetoothManager", "cancelTimer");
        // The timer is cancelled first so a pending timeout cannot act after the link is stopped.
        handler.removeCallbacks(scoTimeout);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        state = 4;
        Log.d("RTCBluetoothManager", "stopScoAudio is DONE, state: " + AudioRouteNames.bluetoothStateName(state) + ", scoIsOn:" + audioManager.isBluetoothScoOn());
    }
}
