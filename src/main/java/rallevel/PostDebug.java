package rallevel;

import android.util.Log;

/**
 * Writes failure reports to the Android log.
 */
public class PostDebug {
    private static final String TAG = "PostDebug";

    public static void post(String message) {
        Log.e(TAG, message);
    }

    public static void post(String message, Exception e) {
        Log.e(TAG, message, e);
    }
}
