/*
 * Holds placeholder values and mirrors the listed device settings into the private "AppPreference"
 * SharedPreferences file. init loads each setting from that file through put, creating a lasting
 * random UUID on first use; after that, any put that changes a listed setting writes it back at
 * once.
 */
package fenvovan;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

import rallevel.MainApp;

public class RALLEVELStringReplacer extends StringReplacer {

    public static final String TAG = "RALLEVELStringReplacer";

    /**
     * Each tag is a regex with escaped brackets, so as a replacer key it matches literal text such
     * as "[uuid]"; the same escaped string is also the preference key.
     */
    public static final String TAGUUID = "\\[uuid\\]";
    public static final String TAGMQCONNECTIONURI = "\\[mqconnectionuri\\]";
    public static final String TAGSERVER = "\\[server\\]";
    public static final String TAGPHONE = "\\[phone\\]";
    public static final String TAGSERVERALPHA = "\\[serveralpha\\]";
    public static final String TAGDEVICEISREGISTERED = "\\[deviceIsRegistered\\]";

    private final String[] settingsList = { TAGPHONE, TAGUUID, TAGMQCONNECTIONURI , TAGDEVICEISREGISTERED , TAGSERVER};

    @Override
    public boolean put(String varName, String varValue) {
        boolean isNewValue = false;
        // The base put reports a value differing from the stored one, so only a changed listed
        // key is written through.
        if(super.put(varName, varValue))
        {
            isNewValue = true;
            if(Arrays.asList(settingsList).contains(varName))
            {
                SharedPreferences sharedpreferences = MainApp.getAppContext().getSharedPreferences("AppPreference", Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = sharedpreferences.edit();

                editor.putString(varName, varValue);
                // commit writes synchronously, so the value is stored before put returns.
                editor.commit();
            }
        }
        return isNewValue;
    }
    public void init() {

        Context context = MainApp.getAppContext();

        SharedPreferences sharedpreferences = context.getSharedPreferences("AppPreference", Context.MODE_PRIVATE);
        for (int i=0; i<settingsList.length; i++)
        {
            String varName = settingsList[i];
            if (varName.equals(TAGUUID)) {
                //Generate the uuid

                String uuid = UUID.randomUUID().toString();

                // A fresh UUID is kept only when none is stored yet; otherwise the stored one
                // replaces it and the new one is dropped.
                if (!sharedpreferences.contains(varName)) {
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString(varName, uuid);
                    editor.commit();
                    Log.v(TAG,"commit "+varName);
                }
                else {
                    uuid = sharedpreferences.getString(varName, uuid);
                }

                put(varName,uuid);
            }

            else
            {
                // A missing setting loads as "", and put then stores that "" in the file, so after
                // init every listed name has a non-null value.
                put(varName, sharedpreferences.getString(varName,""));
            }
        }

    }
}
