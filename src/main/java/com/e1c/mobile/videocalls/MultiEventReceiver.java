/*
 * One broadcast receiver type serving four roles chosen by kind. Kind 0 tracks wired headset
 * plugging for an AudioDeviceManager, and 1 tracks Bluetooth headset connection and SCO audio for
 * a BluetoothScoManager. Kind 2 hands the intent to an IntentHandler, and any other value reports
 * charger plug state to a PowerStateListener. The target is cast to the type its kind expects, so
 * a mismatched pair throws ClassCastException on the first broadcast. The receiver keeps no state
 * of its own; each branch acts on its target.
 */
package com.e1c.mobile.videocalls;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

import checks.ParameterChecks;
import intents.IntentHandler;
import power.PowerStateListener;

public final class MultiEventReceiver extends BroadcastReceiver {

  /**
   * Selects the branch in onReceive; negatives and values above 2 both fall to the power branch.
   */
  public final int kind;
  public final Object target;

  public MultiEventReceiver(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    switch (this.kind) {
      case 0: {
        String action = intent.getAction();
        if (action != null && action.equals(Intent.ACTION_HEADSET_PLUG)) {
          // A missing state extra reads as 0 and counts as unplugged, and only 1 marks the headset
          // connected. The flag is set before updateDevice so the route choice sees it.
          int state = intent.getIntExtra("state", 0);
          int microphone = intent.getIntExtra("microphone", 0);
          String name = intent.getStringExtra("name");
          ((AudioDeviceManager) this.target).wiredHeadsetOn = (state == 1);
          ((AudioDeviceManager)this.target).updateDevice();
          Log.d("RTCAudioManager", "ACTION_HEADSET state:" + state + ", micro: " + microphone + ", name: " + name);
          return;
        }
        return;
      }
      case 1: {
        BluetoothScoManager manager = (BluetoothScoManager) this.target;

        AudioDeviceManager audioDeviceManager = manager.audioDeviceManager;
        String action = intent.getAction();
        if (action != null) {

          if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            int prevState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothProfile.STATE_DISCONNECTED);
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // The intermediate states only log.
            if (state == BluetoothProfile.STATE_CONNECTED) {
              // A fresh headset connection resets the SCO attempt counter before the route is
              // recomputed.
              manager.scoAttempts = 0;
              audioDeviceManager.updateDevice();
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
              // SCO audio is stopped before the route is recomputed.
              manager.stopScoAudio();
              audioDeviceManager.updateDevice();
            }

            Log.d("RTCBluetoothManager", "ACTION_HEADSET name:" + device.getName() + ", state: " + state + ", prevState:" + prevState);
          } else if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
            // A missing extra is treated as disconnected.
            int audioState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
            // SCO audio is acted on only when the manager is in state 3. It then moves to state 5
            // and clears the attempt counter; a connect in any other state is ignored.
            if (audioState == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
              if (manager.state == 3) {
                Log.d("RTCBluetoothManager", "bluetooth audio is CONNECTED");
                manager.scoAttempts = 0;
                manager.state = 5;
                audioDeviceManager.updateDevice();
              }
            } else if (audioState == BluetoothHeadset.STATE_AUDIO_CONNECTING) {
              Log.d("RTCBluetoothManager", "bluetooth audio is CONNECTING NOW");
            } else if (audioState == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
              Log.d("RTCBluetoothManager", "bluetooth audio is DISCONNECTED");
              // A disconnect only re-routes and leaves the manager's state as it is.
              audioDeviceManager.updateDevice();
            }
          }
        }

        return;
      }
      case 2: {
        // Both arguments go through ParameterChecks.checkNotNull before the handler sees the
        // intent.
        ParameterChecks.checkNotNull(context, "context");
        ParameterChecks.checkNotNull(intent, "intent");
        ((IntentHandler) this.target).handleIntent(intent);
        return;
      }
      default:
      {
        PowerStateListener listener = (PowerStateListener) this.target;
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
          // EXTRA_PLUGGED is 0 on battery and positive for a power source, and a missing extra
          // reads as -1. So 0 or -1 reports disconnected, while 1 or 2 reports connected. Other
          // actions are ignored.
          int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
          if (plugged <= 0) {
            listener.onPowerDisconnected();
          } else {
            listener.onPowerConnected();
          }
        }
      }
    }
  }
}
