/*
 * Receives headset-profile proxy connect and disconnect callbacks for one BluetoothScoManager. It
 * stores or drops the manager's headset proxy and asks the manager's AudioDeviceManager to re-pick
 * the audio route. Both callbacks do nothing while the manager's state is 6 or when the profile is
 * not HEADSET.
 */
package com.e1c.mobile.videocalls;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

public final class BluetoothServiceListener implements BluetoothProfile.ServiceListener {
  public final BluetoothScoManager owner;

  @Override
  public final void onServiceConnected(int profile, BluetoothProfile proxy) {
    BluetoothScoManager manager = this.owner;
    // State 6 short-circuits both callbacks, so a proxy arriving then is never stored.
    if (manager.state != 6) {
      // Other profiles are ignored.
      if (profile == BluetoothProfile.HEADSET) {
        Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceConnected");
        manager.headset = (BluetoothHeadset) proxy;
        // The route is re-evaluated only after the proxy is stored, so updateDevice sees the new
        // headset.
        manager.audioDeviceManager.updateDevice();
        Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceConnected DONE state: "
            + AudioRouteNames.bluetoothStateName(manager.state));
      }
    }
  }

  @Override
  public final void onServiceDisconnected(int profile) {
    BluetoothScoManager manager = this.owner;
    if (manager.state != 6) {
      if (profile == BluetoothProfile.HEADSET) {
        Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceDisconnected");
        // SCO audio is stopped before the proxy is cleared and the state is reset to 1; only then
        // is the route recomputed from that reset state.
        manager.stopScoAudio();
        manager.headset = null;
        manager.state = 1;
        manager.audioDeviceManager.updateDevice();
        Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceDisconnected DONE state: "
            + AudioRouteNames.bluetoothStateName(manager.state));
      }
    }
  }

  public BluetoothServiceListener(BluetoothScoManager owner) {
    this.owner = owner;
  }
}
