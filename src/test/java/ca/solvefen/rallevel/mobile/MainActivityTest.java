/*
 * Robolectric tests of MainActivity through AppHarness. They check which page URL it loads, with
 * and without a push command, and which permission events the SM plugin's init reports. Each test
 * builds its own harness and tearDown closes it, so the activity and service are destroyed between
 * tests.
 */
package ca.solvefen.rallevel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private AppHarness h;

    @After
    public void tearDown() {
        h.close();
    }

    private String loadedUrl() throws Exception {
        // The last URL the activity's web view loaded, read from Robolectric's WebView shadow.
        return shadowOf((WebView) h.webView().getView()).getLastLoadedUrl();
    }

    @Test
    public void loadsTheLaunchPage() throws Exception {
        h = new AppHarness(null);
        assertEquals("file:///android_asset/www/index.html", loadedUrl());
    }

    @Test
    public void pushCommandReachesThePageUrl() throws Exception {
        h = new AppHarness("reload");
        // The push command arrives on the launch page as a messagecmd query parameter.
        assertEquals("file:///android_asset/www/index.html?messagecmd=reload", loadedUrl());
        // An activity result must not reload the page or drop the parameter.
        h.activity.get().onActivityResult(0, 0, null);
        assertEquals("file:///android_asset/www/index.html?messagecmd=reload", loadedUrl());
    }

    @Test
    public void refusedPermissionIsReportedOnceInitRuns() throws Exception {
        // Only fine location is granted, so init should report storage as refused (event 67) but
        // not location. await returns null when no result matches within 50 rounds.
        h = new AppHarness(null, Manifest.permission.ACCESS_FINE_LOCATION);
        h.call("init", "[]");
        assertNotNull(h.await(r -> r.contains("\"idevent\":67") && r.contains("WRITE_EXTERNAL_STORAGE")));
        assertEquals(null, h.await(r -> r.contains("\"idevent\":67") && r.contains("ACCESS_FINE_LOCATION")));
    }

    @Test
    public void permissionAnswersAreReported() throws Exception {
        h = new AppHarness(null);
        h.call("init", "[]");
        // Delivers the user's denied answer for the microphone, which the plugin must report as
        // event 68.
        h.activity.get().onRequestPermissionsResult(0, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNotNull(h.await(r -> r.contains("\"idevent\":68") && r.contains("RECORD_AUDIO user responded Denied")));
    }
}
