package rallevel;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

/**
 * Holds one CPU wake lock and one wifi lock for the length of a background task. Each start call
 * must be paired with its stop call.
 */
public class WakeDevice {
    private static final String TAG = "WakeDevice";

    // Définition de la wakelock pour maintenir le CPU en fonctionnement pendant que le téléphone est fermé
    PowerManager.WakeLock mWakeLock=null;

    // Définition de la wifilock pour maintenir la connexion wifi active pendant que le téléphone est éteint
    WifiManager.WifiLock mWifiLock=null;

    Context mContext;

    // Constructor
    public WakeDevice(Context context) {

        mContext = context;
    }

    // Méthode qui maintient le CPU en fonctionnement même si le téléphone est éteint.
    public void startKeepCPUAlive() {

        try {

            // The wake lock is created once and reused. Each call adds one acquire on it.
            if (mWakeLock == null) {
                PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE, "WakeDevice power lock");

            }
            // There is no timeout; the lock is held until stopKeepCPUAlive.
            mWakeLock.acquire();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    public void stopKeepCPUAlive() {

        try {
            // The isHeld check turns a repeated call, or a call before start, into a no-op.
            if (mWakeLock != null  && mWakeLock.isHeld()) mWakeLock.release();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    // Méthode qui maintient la connexion wifi active.
    public void startKeepWifiAlive() {

        try {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                // Every call creates a new lock and overwrites mWifiLock. Call stopKeepWifiAlive
                // before starting again.
                mWifiLock = wifiManager.createWifiLock("WakeDevice wifi lock");
                mWifiLock.acquire();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    public void stopKeepWifiAlive() {

        try {
            if (mWifiLock != null && mWifiLock.isHeld()) mWifiLock.release();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }
    /**
     * Releases both locks. If they were already released, this does nothing.
     */
    public void Close() {

        stopKeepCPUAlive();
        stopKeepWifiAlive();

    }
    /**
     * Static, so it works on any Activity without an instance. The flags are distinct single bits,
     * so adding them equals OR-ing them.
     */
    public static void startKeepScreenAlive(Activity target) {

        try {
            // allume l'écran, le maintient allumé et l'affiche par-dessus le verrouillage
            target.getWindow().addFlags(  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON +
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED +
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON +
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }
    /**
     * Clears exactly the flag set that startKeepScreenAlive adds.
     */
    public static void stopKeepScreenAlive(Activity target) {

        try {
            // ne maintient plus l'écran allumé
            target.getWindow().clearFlags(  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON +
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED +
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON +
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }
}
