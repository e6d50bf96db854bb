/*
 * Plays a byte buffer through a temporary file, plays a sound file and speaks text for the engine,
 * whose handle goes with each native callback. Each player asks AudioManager for transient focus
 * through its own listener. Text is split into pieces that wait in pendingUtterances, and
 * speakNext hands them to the speech engine one at a time.
 */
package com.e1c.mobile;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;

import com.e1c.mobile.videocalls.AudioFocusListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;

/**
 * Audio playback, sounds and speech for the engine, which creates it with its handle.
 */
public class MultimediaToolsImpl {

    public final long nativeHandle;
    public final AudioManager audioManager;
    public final AudioFocusListener audioFocusListener = new AudioFocusListener();
    public final AudioFocusListener soundFocusListener = new AudioFocusListener();
    /** The file playAudio plays; deleted when playback ends. */
    public File tempAudioFile;
    /** Pieces of the text being spoken that are still to come. */
    public final ArrayDeque<String> pendingUtterances = new ArrayDeque<>();
    /** The id of the last piece of the text being spoken. */
    public int lastUtteranceId = -1;

    private int nextUtteranceId;
    private MediaPlayer audioPlayer;
    private MediaPlayer soundPlayer;
    private TextToSpeech textToSpeech;
    private boolean speechReady;

    public MultimediaToolsImpl(long nativeHandle) {
        this.nativeHandle = nativeHandle;
        // App.sActivity must already be set, because the audio service is fetched through it.
        audioManager = (AudioManager) App.sActivity.getSystemService(Context.AUDIO_SERVICE);
    }

    public void playAudio(byte[] data) throws IOException {
        // The player reads from a path, so the bytes are first written to a new file in the cache
        // directory, and the stream is closed before the player opens the file.
        tempAudioFile = File.createTempFile("audio", null, App.sActivity.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(tempAudioFile)) {
            out.write(data);
        }
        audioPlayer = new MediaPlayer();
        audioPlayer.setDataSource(tempAudioFile.getPath());
        audioPlayer.setOnCompletionListener(new MediaCompletionListener(this, 0));
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioPlayer.prepare();
        audioPlayer.start();
    }

    public void playSound(String path) throws IOException {
        soundPlayer = new MediaPlayer();
        soundPlayer.setDataSource(path);
        soundPlayer.setOnCompletionListener(new MediaCompletionListener(this, 1));
        // A notification sound asks for focus that lets other audio duck instead of stopping.
        audioManager.requestAudioFocus(soundFocusListener, AudioManager.STREAM_NOTIFICATION,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        soundPlayer.prepare();
        soundPlayer.start();
    }

    /** Speaks the text in pieces no longer than the speech engine takes at once. */
    public void playText(String text) {
        // Example with a limit of 4: a 10-character text becomes pieces of 4, 4 and 2 characters,
        // and with an empty queue and nextUtteranceId 5, lastUtteranceId becomes 5 + 3 - 1 = 7; an
        // empty text adds no pieces.
        int limit = TextToSpeech.getMaxSpeechInputLength();
        for (int start = 0; start < text.length(); start += limit)
            pendingUtterances.add(text.substring(start, Math.min(text.length(), start + limit)));
        lastUtteranceId = nextUtteranceId + pendingUtterances.size() - 1;
        // The engine starts asynchronously, so the pieces wait in the queue until its init
        // listener reports success and speaks the first one.
        if (textToSpeech == null) {
            textToSpeech = new TextToSpeech(App.sActivity, status -> {
                speechReady = status == TextToSpeech.SUCCESS;
                if (speechReady)
                    speakNext();
            });
            textToSpeech.setOnUtteranceCompletedListener(new UtteranceCompletionListener(this));
        } else if (speechReady) {
            speakNext();
        }
    }

    public void speakNext() {
        // poll gives null on an empty queue, so a call with nothing pending does nothing; each
        // piece that is spoken takes the next id as its utterance id.
        String piece = pendingUtterances.poll();
        if (piece != null)
            textToSpeech.speak(piece, TextToSpeech.QUEUE_ADD, null, String.valueOf(nextUtteranceId++));
    }

    public static native void NativePlayAudioComplete(long nativeHandle, int positionSeconds);

    public static native void NativeOnPlayTextComplete(long nativeHandle);
}
