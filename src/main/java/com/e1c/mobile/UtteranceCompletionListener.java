/*
 * Text-to-speech completion handler. When the finished utterance id matches the owner's last id,
 * compared as text, it clears the pending queue and tells native code that playback ended. Any
 * other id triggers speakNext.
 */
package com.e1c.mobile;

import android.speech.tts.TextToSpeech;

public final class UtteranceCompletionListener
	implements TextToSpeech.OnUtteranceCompletedListener
{
	public final MultimediaToolsImpl owner;

	public UtteranceCompletionListener(MultimediaToolsImpl owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onUtteranceCompleted(String utteranceId)
	{
		if(utteranceId.equals(String.valueOf(owner.lastUtteranceId)))
		{
			owner.pendingUtterances.clear();
			MultimediaToolsImpl.NativeOnPlayTextComplete(owner.nativeHandle);
		} else
		{
			owner.speakNext();
		}
	}
}
