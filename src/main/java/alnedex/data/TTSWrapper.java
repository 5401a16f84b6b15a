/*
 * Factory returns a text-to-speech implementation loaded by reflection. It returns null when the
 * platform TextToSpeech class, the named implementation class or its Context constructor is
 * unavailable or fails, because every exception falls to the empty catch.
 */
package alnedex.data;

import android.content.Context;

import java.lang.reflect.Constructor;

public abstract class TTSWrapper {

    public static TTSWrapper getInstance(Context context)
    {
        try
        {
            // check whether class exists before attempting to load it
            Class.forName("android.speech.tts.TextToSpeech");
            Class<?> dynamicClass = Class.forName("dk.galbemex.data.TTSWrapperImpl");
            Constructor<?> constr = dynamicClass.getConstructor(Context.class);
            return (TTSWrapper) constr.newInstance(context);
        }
        catch(Exception e)
        {
        }
        return null;
    }

    abstract public void speak(String text);
    abstract public void shutdown();
}
