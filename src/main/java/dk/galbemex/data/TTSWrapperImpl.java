/*
 * Speaks text with Android's TextToSpeech engine. Each speak call queues its text behind any still
 * being spoken, and shutdown releases the engine. The init callback ignores its status.
 */
package dk.galbemex.data;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import alnedex.data.TTSWrapper;

/**
 * Speaks text through Android's TextToSpeech. Loaded by name in TTSWrapper.getInstance.
 */
public class TTSWrapperImpl extends TTSWrapper {
	private final TextToSpeech tts;

	public TTSWrapperImpl(Context context) {
		tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
			}
		});
	}

	@Override
	public void speak(String text) {
		tts.speak(text, TextToSpeech.QUEUE_ADD, null, null);
	}

	@Override
	public void shutdown() {
		tts.shutdown();
	}
}
