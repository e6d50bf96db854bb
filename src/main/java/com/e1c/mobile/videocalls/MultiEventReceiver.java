package com.e1c.mobile.videocalls;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import checks.ParameterChecks;
import intents.IntentHandler;
import power.PowerStateListener;

public final class MultiEventReceiver extends BroadcastReceiver {

  /**
   * Selects the handler in onReceive, and target must have the matching type. For example, 0 is
   * AudioDeviceManager and 1 is BluetoothScoManager.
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
        if (action != null && action.equals("android.intent.action.HEADSET_PLUG")) {
          // state 1 means a headset is plugged in. A missing extra counts as unplugged.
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

          if (action.equals("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")) {
            int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0);
            int prevState = intent.getIntExtra("android.bluetooth.profile.extra.PREVIOUS_STATE", 0);
            BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            // 2 and 0 are the Android profile states connected and disconnected. The intermediate
            // states only log.
            if (state == 2) {
              // A fresh connection resets the SCO retry count.
              manager.scoAttempts = 0;
              audioDeviceManager.updateDevice();
            } else if (state == 0) {
              manager.stopScoAudio();
              audioDeviceManager.updateDevice();
            }

            Log.d("RTCBluetoothManager", "ACTION_HEADSET name:" + device.getName() + ", state: " + state + ", prevState:" + prevState);
          } else if (action.equals("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED")) {
            // A missing extra defaults to 10, so it is treated as disconnected.
            int audioState = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 10);
            if (audioState == 12) {
              // Moves to state 5 only from state 3. In any other state a connected report is
              // ignored.
              if (manager.state == 3) {
                Log.d("RTCBluetoothManager", "bluetooth audio is CONNECTED");
                manager.scoAttempts = 0;
                manager.state = 5;
                audioDeviceManager.updateDevice();
              }
            } else if (audioState == 11) {
              Log.d("RTCBluetoothManager", "bluetooth audio is CONNECTING NOW");
            } else if (audioState == 10) {
              Log.d("RTCBluetoothManager", "bluetooth audio is DISCONNECTED");
              audioDeviceManager.updateDevice();
            }
          }
        }

        return;
      }
      case 2: {
        // Both arguments are checked before the intent is passed to the handler.
        ParameterChecks.checkNotNull(context, "context");
        ParameterChecks.checkNotNull(intent, "intent");
        ((IntentHandler) this.target).handleIntent(intent);
        return;
      }
      default:
      {
        // Any kind other than 0, 1 or 2 is treated as a power listener.
        PowerStateListener listener = (PowerStateListener) this.target;
        if ("android.intent.action.BATTERY_CHANGED".equals(intent.getAction())) {
          // The default of -1 and a value of 0 both mean no charger, so a missing extra reports
          // disconnected.
          int plugged = intent.getIntExtra("plugged", -1);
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
