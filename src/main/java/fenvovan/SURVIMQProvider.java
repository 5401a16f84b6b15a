package fenvovan;

import android.content.Context;

/**
 * Process-wide singleton that owns the one RALLEVELStringReplacer shared by the senders.
 */
public class SURVIMQProvider {

    protected final String TAG = "SUIVIMQProvider";

    private RALLEVELStringReplacer stringReplacer = new RALLEVELStringReplacer();

    private static volatile SURVIMQProvider provider = null;

    private SURVIMQProvider(){}

    /**
     * Synchronized, so only one instance is created even with concurrent first callers.
     */
    public static synchronized SURVIMQProvider getProvider()
    {
        if ( provider == null )
            provider =  new SURVIMQProvider();

        return provider;
    }

    /**
     * Must run before values are read; until then get() returns null for every key.
     */
    public void Init(Context context)
    {
        stringReplacer.init();

        // After init, every listed setting holds at least "", so this equals call cannot throw on
        // null.
        if(stringReplacer.get(RALLEVELStringReplacer.TAGDEVICEISREGISTERED).equals(""))
        {
            // Le device n'est pas encore enregistré dans la centrale.
        }
    }

    public RALLEVELStringReplacer GetStringReplacer()
    {
        return stringReplacer;
    }

}
