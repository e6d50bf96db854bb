/*
 * Handles the end of playback for one of two MediaPlayer uses, chosen by mode. Each mode gives up
 * the audio focus held through its own listener on the shared MultimediaToolsImpl. Mode 0 also
 * reports the final position to native code in whole seconds and deletes any temporary audio file.
 */
package com.e1c.mobile;

import android.media.MediaPlayer;

public final class MediaCompletionListener
    implements MediaPlayer.OnCompletionListener
{
    public final MultimediaToolsImpl tools;
    public final int mode;

    public MediaCompletionListener(MultimediaToolsImpl tools, int mode)
    {
        this.mode = mode;
        this.tools = tools;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        switch(mode) {
            case 0:
                tools.audioManager.abandonAudioFocus(tools.audioFocusListener);
                // Integer division truncates, so 12750 ms is reported as 12.
                MultimediaToolsImpl.NativePlayAudioComplete(tools.nativeHandle, player.getCurrentPosition() / 1000);
                if (tools.tempAudioFile != null) {
                    tools.tempAudioFile.delete();
                    // Clearing the field after deleting keeps a later completion from deleting the
                    // file again.
                    tools.tempAudioFile = null;
                }
                break;
            case 1:
            default:
                tools.audioManager.abandonAudioFocus(tools.soundFocusListener);
                break;
        }
    }
}
