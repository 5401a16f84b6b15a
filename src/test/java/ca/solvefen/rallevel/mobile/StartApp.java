package ca.solvefen.rallevel.mobile;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example: mvn -q test -Dtest=StartApp -Dcalls=FILE [-DmessageCmd=reload]
 * [-Dgrant=android.permission.RECORD_AUDIO,...]. Each line of FILE is {"action": ..., "args": [...]}
 * or {"wait": ms}; every result the page would receive is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        String grant = System.getProperty("grant", "");
        AppHarness h = new AppHarness(System.getProperty("messageCmd"),
                grant.isEmpty() ? new String[0] : grant.split(","));
        System.out.println("loaded: " + shadowOf((android.webkit.WebView) h.webView().getView()).getLastLoadedUrl());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            JSONObject call = new JSONObject(line);
            if (call.has("wait")) {
                h.idle(call.getLong("wait"));
            } else {
                System.out.println("call: " + line);
                h.call(call.getString("action"), call.optJSONArray("args") == null ? "[]" : call.getJSONArray("args").toString());
            }
        }
        h.idle(0);
        h.close();
    }
}
