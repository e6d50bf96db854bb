/*
 * Chooses and applies the call's audio route, either through the telecom connection or by driving
 * AudioManager directly. When there is no connection-service route, start() saves the current
 * audio settings, detects a wired headset, takes audio focus and switches to communication mode.
 * In every case it then starts the BluetoothScoManager, picks a device with updateDevice() and
 * listens for headset plug broadcasts. updateDevice() reads and advances the SCO state held by
 * bluetoothManager, so both classes share that state field and its handler, and it ends by calling
 * setAudioDevice().
 */
package com.e1c.mobile.videocalls;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.e1c.mobile.AudioDeviceSelector;
import com.e1c.mobile.CallConnection;
import com.e1c.mobile.CallSupportHelper;

public final class AudioDeviceManager implements AudioDeviceSelector {
    public final CallConnection connection;
    public final VoIPService service;
    public final BluetoothScoManager bluetoothManager;
    public final AudioManager audioManager;
    /**
     * Makes start() run its setup once per instance; it is set only at the end of start().
     */
    public boolean started = false;
    /**
     * Last device value passed to setAudioDevice(), compared there to skip repeats on the direct
     * AudioManager path.
     */
    public int selectedDevice = 0;
    /**
     * Third choice in updateDevice(), after connected SCO and a wired headset; it is not assigned
     * anywhere in this class.
     */
    public boolean bluetoothOn = false;
    public MultiEventReceiver wiredReceiver;
    /**
     * Set in start() from the current devices, and ranked above Bluetooth in updateDevice().
     */
    public boolean wiredHeadsetOn;
    /**
     * Captured in start() before the mode change and the mic unmute alter them, and only on the
     * direct AudioManager path.
     */
    public int savedMode;
    public boolean savedMicMute;
    public boolean savedSpeakerphone;
    /**
     * Listener passed to requestAudioFocus; it is created only on the direct path.
     */
    public AudioFocusListener focusListener;

    public AudioDeviceManager(VoIPService service, CallConnection connection) {
        this.service = service;
        this.connection = connection;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        // The Bluetooth manager gets this instance as a back-reference while it is still being
        // built; audioManager is already assigned at this point.
        bluetoothManager = new BluetoothScoManager(service, this);
    }

    /**
     * With the connection service and a connection, routing goes through the connection every time.
     * Otherwise a repeated device is skipped and only the speakerphone flag is toggled.
     */
    @Override
    public void setAudioDevice(int device) {
        Log.d("RTCAudioManager", "setAudioDevice device:".concat(AudioRouteNames.deviceName(device)));
        if (VoIPService.CONNECTION_SERVICE_AVAILABLE && connection != null) {
            // OrdinalMapper turns the device value into a case index; an index outside 0 to 3
            // routes nothing here but is still stored in selectedDevice.
            switch (enums.OrdinalMapper.ordinal(device)) {
                case 0:
                    CallSupportHelper.routeToSpeaker(connection);
                    break;
                case 1:
                    CallSupportHelper.routeToWiredHeadset(connection);
                    break;
                case 2:
                    CallSupportHelper.routeToEarpiece(connection);
                    break;
                case 3:
                    CallSupportHelper.routeToBluetooth(connection);
                    break;
            }
        } else {
            if (selectedDevice == device) {
                return;
            }
            // Only the speakerphone flag is toggled here: case 0 turns it on and cases 1 to 3 turn
            // it off, each reading the flag first so a correct state is left alone; case 4 only
            // logs, yet selectedDevice is still updated below.
            switch (enums.OrdinalMapper.ordinal(device)) {
                case 0:
                    if (!audioManager.isSpeakerphoneOn()) {
                        audioManager.setSpeakerphoneOn(true);
                    }
                    break;
                case 1:
                case 2:
                case 3:
                    if (audioManager.isSpeakerphoneOn()) {
                        audioManager.setSpeakerphoneOn(false);
                    }
                    break;
                case 4:
                    Log.d("RTCAudioManager", "setAudioDevice INVALID DEVICE");
                    break;
            }
        }
        selectedDevice = device;
    }

    public void start() {
        if (started) {
            return;
        }
        // Audio state is saved and changed only when routing does not go through the connection;
        // otherwise this block is skipped and no focus is requested.
        if (!VoIPService.CONNECTION_SERVICE_AVAILABLE || connection == null) {
            savedMode = audioManager.getMode();
            savedMicMute = audioManager.isMicrophoneMute();
            savedSpeakerphone = audioManager.isSpeakerphoneOn();
            // From Android M the wired state comes from scanning current devices, where any USB
            // device, wired headset or wired headphones counts; earlier releases ask AudioManager
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean stateOfWired = false;
                for (AudioDeviceInfo info : TelecomHelper.getAudioDevices(audioManager)) {
                    int type = info.getType();
                    if (type == AudioDeviceInfo.TYPE_USB_DEVICE || type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                        stateOfWired = true;
                        break;
                    }
                }

                wiredHeadsetOn = stateOfWired;

            } else {
                wiredHeadsetOn = audioManager.isWiredHeadsetOn();
            }
            focusListener = new AudioFocusListener();
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
            // Communication mode is set after the focus request, and the mic is unmuted so the
            // call starts live; savedMicMute still holds the earlier value.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (audioManager.isMicrophoneMute()) {
                audioManager.setMicrophoneMute(false);
            }
        }
        // updateDevice() only passes 1 to 4, so the value 5 ensures its first call below never
        // hits the same-device early return in setAudioDevice().
        selectedDevice = 5;

        // Bluetooth starts only below Android S or when the connect permission check returns
        // granted; otherwise the manager stays in state 6 and updateDevice() falls through to
        // wired, bluetoothOn or device 1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || TelecomHelper.checkBluetoothConnectPermission(service) == PackageManager.PERMISSION_GRANTED) {
            bluetoothManager.start();
        }

        // The first device is chosen before the plug receiver is registered, so it uses the wired
        // state captured above.
        updateDevice();

        IntentFilter filter = new IntentFilter();
        // Register receiver for change in wired headset plug state.
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        wiredReceiver = new MultiEventReceiver(0, this);
        service.registerReceiver(wiredReceiver, filter);

        started = true;
    }

    public void updateDevice() {
        int bluetoothState = bluetoothManager.state;
        Log.d("RTCAudioManager", "updateAudioDevice wired: " + wiredHeadsetOn + ", state:" + AudioRouteNames.bluetoothStateName(bluetoothState));
        // The refresh needs a headset proxy and applies only to states 1, 2 and 4: no connected
        // devices gives 1, otherwise 2; states 3, 5 and 6 are left alone.
        if ((bluetoothState == 4
                || bluetoothState == 2
                || bluetoothState == 1) && bluetoothManager.state != 6 && bluetoothManager.headset != null) {
            Log.d("RTCBluetoothManager", "bluetoothDeviceState UPDATING");
            bluetoothManager.state = bluetoothManager.headset.getConnectedDevices().isEmpty()
                    ? 1
                    : 2;
            Log.d("RTCBluetoothManager", "bluetoothDeviceState UPDATED state: ".concat(AudioRouteNames.bluetoothStateName(bluetoothManager.state)));
        }
        if (bluetoothManager.state == 2) {
            Log.d("RTCBluetoothManager", "startScoAudio state: " + AudioRouteNames.bluetoothStateName(bluetoothManager.state) + ", scoIsOn:" + bluetoothManager.audioManager.isBluetoothScoOn());
            // scoAttempts is reset only in BluetoothScoManager.start(), so at most two SCO
            // attempts run per Bluetooth start: attempts 0 and then 1 proceed, and at 2 it only
            // logs.
            if (bluetoothManager.scoAttempts >= 2) {
                Log.d("RTCBluetoothManager", "TOO MANY ATTEMPS");
            } else if (bluetoothManager.state != 2) {
                Log.d("RTCBluetoothManager", "startSco failed: Headset is unavailable");
            } else {
                // State 3 is set before SCO is started, and scoTimeout is posted on the
                // main-looper handler for 4000 ms; stopScoAudio() removes it.
                bluetoothManager.state = 3;
                bluetoothManager.audioManager.startBluetoothSco();
                bluetoothManager.audioManager.setBluetoothScoOn(true);
                bluetoothManager.scoAttempts++;
                Log.d("RTCBluetoothManager", "startTimer");
                bluetoothManager.handler.postDelayed(bluetoothManager.scoTimeout, 4000L);
                Log.d("RTCBluetoothManager", "startScoAudio is DONE, state: " + AudioRouteNames.bluetoothStateName(bluetoothManager.state) + ", scoIsOn:" + bluetoothManager.audioManager.isBluetoothScoOn());
            }
        }
        // State 3 set just above is not 5, so an SCO attempt begun in this call does not select
        // Bluetooth yet; that needs a later call after the state reaches 5.
        if (bluetoothManager.state == 5) {
            setAudioDevice(4);
        } else if (wiredHeadsetOn) {
            setAudioDevice(2);
        } else if (bluetoothOn) {
            setAudioDevice(3);
        } else {
            setAudioDevice(1);
        }
        Log.d("RTCAudioManager", "new selected device: ".concat(AudioRouteNames.deviceName(selectedDevice)));
    }


}
