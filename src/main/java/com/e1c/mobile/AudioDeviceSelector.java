package com.e1c.mobile;

/** Selects the call's audio device (1 speaker phone, 2 wired headset, 3 earpiece, 4 bluetooth). */
public interface AudioDeviceSelector {
    void setAudioDevice(int device);
}
