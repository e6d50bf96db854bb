package com.e1c.mobile.videocalls;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

public final class BluetoothServiceListener implements BluetoothProfile.ServiceListener {
  public final BluetoothScoManager owner;

  @Override
  public final void onServiceConnected(int i, BluetoothProfile bluetoothProfile) {
    BluetoothScoManager manager = this.owner;
    // Callbacks are ignored while the manager is in state 6.
    if (manager.state != 6) {
      // Other profiles are ignored.
      if (i == BluetoothProfile.HEADSET) {
        Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceConnected");
        manager.headset = (BluetoothHeadset) bluetoothProfile;
        // The headset proxy is stored before updateDevice so the device list can use it.
        manager.audioDeviceManager.updateDevice();
        String message = "BluetoothServiceListener.onServiceConnected DONE state: "
            + "" + AudioRouteNames.bluetoothStateName(manager.state);
        Log.d("RTCBluetoothManager", message);
      }
    }
  }

  @Override
  public final void onServiceDisconnected(int i) {
    BluetoothScoManager manager = this.owner;
    if (manager.state != 6) {
      if (i == BluetoothProfile.HEADSET) {
        Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceDisconnected");
        // Stopped before the proxy is cleared, then the state is reset to 1 and the device list is
        // refreshed without a headset.
        manager.stopScoAudio();
        manager.headset = null;
        manager.state = 1;
        manager.audioDeviceManager.updateDevice();
        String message = "BluetoothServiceListener.onServiceDisconnected DONE state: "
            + "" + AudioRouteNames.bluetoothStateName(manager.state);
        Log.d("RTCBluetoothManager", message);
      }
    }
  }

  public BluetoothServiceListener(BluetoothScoManager owner) {
    this.owner = owner;
  }
}
