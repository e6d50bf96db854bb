package com.e1c.mobile.videocalls;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

public final class BluetoothServiceListener implements BluetoothProfile.ServiceListener {
  public final BluetoothScoManager owner;

  @Override
  public final void onServiceConnected(int profile, BluetoothProfile proxy) {
    // Callbacks are ignored while the manager is in state 6.
    if (owner.state != 6) {
      // Other profiles are ignored.
      if (profile == BluetoothProfile.HEADSET) {
        Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceConnected");
        owner.headset = (BluetoothHeadset) proxy;
        // The headset proxy is stored before updateDevice so the device list can use it.
        owner.audioDeviceManager.updateDevice();
        Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceConnected DONE state: "
            + AudioRouteNames.bluetoothStateName(owner.state));
      }
    }
  }

  @Override
  public final void onServiceDisconnected(int profile) {
    if (owner.state != 6) {
      if (profile == BluetoothProfile.HEADSET) {
        Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceDisconnected");
        // Stopped before the proxy is cleared, then the state is reset to 1 and the device list is
        // refreshed without a headset.
        owner.stopScoAudio();
        owner.headset = null;
        owner.state = 1;
        owner.audioDeviceManager.updateDevice();
        Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceDisconnected DONE state: "
            + AudioRouteNames.bluetoothStateName(owner.state));
      }
    }
  }

  public BluetoothServiceListener(BluetoothScoManager owner) {
    this.owner = owner;
  }
}
