/*
 * Gives the last known location and keeps it current. The constructor registers this object for
 * updates on the GPS provider, then on the network provider if no fix was known yet, and each
 * update replaces the stored location. Callers check canGetLocation before reading coordinates and
 * call stopUsingGPS to end the updates.
 */
package rallevel;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * The location from the GPS or the network provider, whichever is enabled: the last known fix,
 * with updates requested while in use.
 */
public class GPSService implements LocationListener {
    private static final String TAG = "GPSService";
    private final LocationManager locationManager;
    private Location location;

    public GPSService(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            // The network provider is tried only when GPS gave no last known fix, so both
            // providers may end up sending updates.
            if (location == null && locationManager.isProviderEnabled(provider)) {
                try {
                    // Asks for updates at most every second with no minimum distance, delivered on
                    // the main looper. A missing permission is logged and that provider is
                    // skipped.
                    locationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
                    location = locationManager.getLastKnownLocation(provider);
                } catch (SecurityException e) {
                    Log.e(TAG, "location permission refused: " + e.getMessage());
                }
            }
        }
    }

    public boolean canGetLocation() {
        return location != null;
    }

    public double getLatitude() {
        // Throws NullPointerException while no fix is known; check canGetLocation first.
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public void stopUsingGPS() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        location = newLocation;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
