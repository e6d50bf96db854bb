package com.e1c.mobile.videocalls;

/**
 * Names of the audio devices (1..5) and Bluetooth states (1..6) of the call audio routing, for its
 * log lines.
 */
public final class AudioRouteNames {

    /** Audio device: 1 speaker phone, 2 wired headset, 3 earpiece, 4 bluetooth, 5 none. */
    public static String deviceName(int device) {
        switch (device) {
            case 1: return "SPEAKER_PHONE";
            case 2: return "WIRED_HEADSET";
            case 3: return "EARPIECE";
            case 4: return "BLUETOOTH";
            case 5: return "NONE";
            default: return "null";
        }
    }

    /**
     * Bluetooth state: 1 no headset, 2 headset connected, 3 SCO connecting, 4 SCO stopped, 5 SCO
     * connected, 6 not started.
     */
    public static String bluetoothStateName(int state) {
        switch (state) {
            case 1: return "HEADSET_UNAVAILABLE";
            case 2: return "HEADSET_AVAILABLE";
            case 3: return "SCO_CONNECTING";
            case 4: return "SCO_DISCONNECTING";
            case 5: return "SCO_CONNECTED";
            case 6: return "UNINITIALIZED";
            default: return "null";
        }
    }
}
