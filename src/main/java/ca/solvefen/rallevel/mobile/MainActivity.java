/*
 * A Cordova host activity. On create, it requests location and storage permissions, logs each one
 * not granted at that moment, loads the start page, and listens for location provider changes
 * until destroy. StartApplication appends "?messagecmd=" to launchUrl when the launching intent
 * carries a "pushBundle" holding messageCmd, the bundle SMHandlerActivity adds on relaunch.
 * Permission answers are logged and forwarded one by one.
 */
package ca.solvefen.rallevel.mobile;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import ca.solvefen.plugin.SM;

import com.cauca.survilib.PermissionHelper;

import org.apache.cordova.CordovaActivity;

import rallevel.GpsLocationReceiver;

public class MainActivity extends CordovaActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private PowerManager.WakeLock wl;
    public static final String TAG = "MainActivity";
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    GpsLocationReceiver m_gpsLocationReceiver = new GpsLocationReceiver();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request and result codes are ignored, so any returning activity reloads the start URL.
        StartApplication();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        Log.v(TAG, " MainActivity onCreate");
        String perms[] = {android.Manifest.permission.ACCESS_FINE_LOCATION,android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        String rationale = getResources().getString(R.string.permissionExternalStorage);
        int p;
        PermissionHelper.requestPermissions(this, perms, rationale, 0);
        // Read right after the request, with request code 0; each entry not granted then is logged
        // as event 67, and later answers reach onRequestPermissionsResult.
        int[] grantResults = PermissionHelper.checkPermissions(this, perms);
        for (p = 0; p < grantResults.length; p++){
            // Indexes perms with p, so results must come back in the same order and count as
            // perms.
            if (grantResults[p] != PackageManager.PERMISSION_GRANTED)
                SM.logEvent(67,TAG, "android permission " + perms[p] + " not granted");
        }
        // The page loads without waiting for the user's permission answers.
        this.StartApplication();

        registerReceiver(m_gpsLocationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

    }
    protected void StartApplication(){
        String messageCmd = null;


        Bundle extras = this.getIntent().getExtras();

        if (extras != null) {
            // get push bundle from extras
            Bundle originalExtras = extras.getBundle("pushBundle");

            if (originalExtras != null){
                Log.v(TAG,"extras pushBundle found");
                // get messageCmd value from Bundle
                messageCmd = originalExtras.getString("messageCmd");
                if (messageCmd != null){
                    Log.v(TAG,"extras messageCmd=" + messageCmd);
                }
                else{
                    Log.v(TAG,"extras messageCmd= null");
                }
            }
            else
                Log.v(TAG,"extras pushBundle not found");
        }
        else
            Log.v(TAG,"no extras");


        // For launchUrl "index.html" and messageCmd "reload", this gives
        // "index.html?messagecmd=reload"; with no messageCmd, launchUrl is used as is.
        String url = launchUrl;
        if (messageCmd != null) {
            url = launchUrl + "?messagecmd=" + messageCmd;
        }


        Log.v(TAG, "loadUrl="+url);
        super.loadUrl(url);

    }

    @Override
    public void onDestroy() {
        // Must match the registerReceiver in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(m_gpsLocationReceiver);

        Log.v(TAG, "onDestroy()");
        super.onDestroy();

    }

    /**
     * This logs each answer and passes it to the plugin. The application was already started in
     * onCreate.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // requestCode is ignored; an empty grantResults array logs and forwards nothing.
        int p;
        for (p = 0; p < grantResults.length; p++){
            String strResult = "Denied";
            if (grantResults[p] == PackageManager.PERMISSION_GRANTED)
                strResult = "Granted";
            SM.logEvent(68,TAG, "android permission " + permissions[p] + " user responded " + strResult);
            SM.onPermissionAnswered(permissions[p], grantResults[p] == PackageManager.PERMISSION_GRANTED);
        }

    }
}
