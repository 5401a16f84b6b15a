/*
 * On each broadcast it receives, it asks the location service whether the GPS provider is enabled.
 * It then sends the page an event holding that boolean under gps_activated, for example
 * {"gps_activated":false} after GPS is turned off. A JSON failure is only logged.
 */
package rallevel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

import ca.solvefen.plugin.SM;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the page when the GPS is switched on or off.
 */
public class GpsLocationReceiver extends BroadcastReceiver {
    private static final String TAG = "GpsLocationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            SM.sendEvent(new JSONObject().put("gps_activated", manager.isProviderEnabled(LocationManager.GPS_PROVIDER)));
        } catch (JSONException e) {
            Log.e(TAG, "onReceive: " + e.getMessage());
        }
    }
}
