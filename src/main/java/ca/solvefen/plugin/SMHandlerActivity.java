/*
 * Handles a tap on a push notification. It restores the notification volume, stops the custom
 * player, and sets the static SM fields from each "action:idEvent" category on the intent. Unless
 * the action is "-2", it attaches the current location, then posts the action in the background.
 * When extras exist, it copies messageCmd into a new bundle, cancels the notification by id and
 * sends a read notice for the message. The activity then finishes, and starts the launch activity
 * with that bundle when SM.isActive() was false on entry.
 */
package ca.solvefen.plugin;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Set;

import rallevel.GPSService;
import rallevel.MainApp;
import rallevel.RALLEVELNotificationVolume;
import rallevel.SendReadNotification;

public class SMHandlerActivity extends Activity {
    private static String TAG = "PushHandlerActivity";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG,"onCreate");

        //Restaura o volume original e pára o player da notificação customizada quando há tratamento do push
        RALLEVELNotificationVolume.setVolumeOriginal(this);
        RALLEVELNotificationVolume.stopPlayer();

        // Read once, before anything below runs; only this value decides whether the launch
        // activity is restarted at the end.
        boolean isPushPluginActive = SM.isActive();

        Bundle extras = getIntent().getExtras();
        Bundle newextras = new Bundle();

        SM.vStopAlarm = true;

        try{
            // categories carry "action:idEvent" pairs
            Set<String> msgAction = getIntent().getCategories();
            if (msgAction != null){
                for (String sAction: msgAction){
                    // "accept:42" splits into action "accept" and id "42"; a category with no
                    // colon is skipped, and any parts after the second are ignored. Each valid
                    // pair overwrites the same static fields and posts once, so after the loop the
                    // fields hold the last pair.
                    String [] atrib = sAction.split(":");
                    if (atrib.length >= 2){
                        SM.vNotificationAction = atrib[0];
                        SM.vNotification_idEvent = atrib[1];
                        // Reset first, so a "-2" action or a failed lookup sends zero coordinates
                        // rather than a location left from an earlier pair.
                        SM.vlatitude = 0;
                        SM.vlongitude = 0;
                        if (!"-2".equals(SM.vNotificationAction)){
                            try{
                                GPSService gps = new GPSService(MainApp.getAppContext());
                                if(gps.canGetLocation()){
                                    SM.vlatitude = gps.getLatitude();
                                    SM.vlongitude = gps.getLongitude();
                                }
                                // Called whether or not a location could be read.
                                gps.stopUsingGPS();
                            }catch (Exception ex){
                                // A location failure is only logged; the action is still posted
                                // below, with zero coordinates.
                                Log.e(TAG,"GPSService exception ex= " + ex.getMessage());
                            }
                        }
                        // Runs after the action, id and coordinates fields are set for this pair.
                        new SMPostAction().execute(new String[]{"action_android"});
                    }
                }
            }
        }catch (Exception ex){

        }

        // With no extras, nothing is cancelled or reported, and any reload below gets an empty
        // bundle.
        if (extras != null) {
            // get push bundle from extras
            Bundle originalExtras = extras.getBundle("pushBundle");
            // get messageCmd value from Bundle
            String messageCmd = originalExtras.getString("messageCmd");

            if (messageCmd != null) {
                //put messageCmd into Intent extras to reload page
                newextras.putString("messageCmd", messageCmd);
                Log.v(TAG,"extras messageCmd="+ messageCmd);
            }
            else{
                Log.v(TAG,"extras messageCmd=null");
            }

            // getInt yields 0 when the key is absent, so notification id 0 is cancelled then.
            int notificationId = extras.getInt("notificationId");
            //cancel the notification
            NotificationManager notificationManager = (NotificationManager)MainApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);

            sendReadNotification(originalExtras.getString("message"));
        }
        // finish() only schedules the close, so the startActivity call below still runs.
        finish();

        if(!isPushPluginActive) {
            forceMainActivityReload(newextras);
        }
    }
    /**
     * An exception thrown while starting the task is logged, not passed to onCreate.
     */
    private void sendReadNotification(String ds_message) {
        try {
            new SendReadNotification().execute(new String[]{ds_message});
        }
        catch (Exception ex){
            Log.e(TAG,"sendReadNotification exception ex= " + ex.getMessage());
        }
    }
    /**
     * The bundle goes under "pushBundle", the key MainActivity.StartApplication reads messageCmd
     * from; onCreate always passes a non-null bundle, possibly empty.
     */
    private void forceMainActivityReload(Bundle extras) {
        PackageManager pm = getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(getApplicationContext().getPackageName());
        if (extras != null){
            Log.v(TAG,"forceMainActivityReload with extras");
            launchIntent.putExtra("pushBundle", extras);
        }
        else{
            Log.v(TAG,"forceMainActivityReload extras = null");
        }
        startActivity(launchIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


}
