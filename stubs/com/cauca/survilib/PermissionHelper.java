package com.cauca.survilib;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's helper library (not served by any registry): asks Android for
 * runtime permissions and reads their grant state.
 */
public class PermissionHelper {

    /**
     * Asks for those of perms not granted yet. Where Android says a rationale should be shown,
     * the rationale is shown first as a toast.
     */
    public static void requestPermissions(Activity activity, String[] perms, String rationale, int requestCode) {
        List<String> missing = new ArrayList<String>();
        boolean showRationale = false;
        for (String perm : perms) {
            if (ActivityCompat.checkSelfPermission(activity, perm) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                missing.add(perm);
                showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, perm);
            }
        }
        if (missing.isEmpty()) {
            return;
        }
        if (showRationale) {
            Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
    }

    /**
     * The grant state of each permission, in the order given.
     */
    public static int[] checkPermissions(Activity activity, String[] perms) {
        int[] results = new int[perms.length];
        for (int i = 0; i < perms.length; i++) {
            results[i] = ActivityCompat.checkSelfPermission(activity, perms[i]);
        }
        return results;
    }
}
