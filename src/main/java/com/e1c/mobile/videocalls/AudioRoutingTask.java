package com.e1c.mobile.videocalls;

/**
 * A delayed task of the call audio routing. Kind 3 is the SCO timeout of BluetoothScoManager: a
 * link still connecting is stopped and the audio device chosen again.
 */
public final class AudioRoutingTask implements Runnable {
    public final int kind;
    public final Object target;

    public AudioRoutingTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 3) {
            BluetoothScoManager manager = (BluetoothScoManager) target;
            if (manager.state == 3) {
                manager.stopScoAudio();
                manager.audioDeviceManager.updateDevice();
            }
        }
    }
}
