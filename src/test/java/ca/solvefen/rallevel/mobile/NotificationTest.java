/*
 * Drives the app's push-notification, acknowledgement, GPS, text-to-speech, file-provider and
 * wake-lock code under Robolectric and checks what it sends out. Each test gets a new AppHarness
 * and a local AlertServer, and setUp points the app's config at that server, so the app's HTTP
 * posts land in server.requests. received() searches those requests while letting the harness run.
 * h.await() watches the results handed to the page instead. Location tests seed the shadow
 * LocationManager before the notification is handled, and the expected coordinates are those of
 * the seeded fix.
 */
package ca.solvefen.rallevel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import ca.solvefen.plugin.SM;
import ca.solvefen.plugin.SMHandlerActivity;

import java.io.File;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import alnedex.data.TTSWrapper;
import rallevel.GpsLocationReceiver;
import rallevel.RALLEVEL_notification_acknowledge;
import rallevel.WakeDevice;
import stubserver.AlertServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private AppHarness h;
    private AlertServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed and the real port is read back with getPort(), which setUp writes into
        // the server URL.
        server = new AlertServer(0);
        // The second argument lists the permissions granted, as StartApp's grant property shows,
        // so fine location is granted for every test here.
        h = new AppHarness(null, Manifest.permission.ACCESS_FINE_LOCATION);
        // The phone set here comes back in the posts, whose data parameters are expected to start
        // with "phone":"+15551234".
        h.call("setconfig", "[{\"phone\":\"+15551234\",\"server\":\"http://127.0.0.1:" + server.getPort() + "/\",\"deviceIsRegistered\":1}]");
    }

    @After
    public void tearDown() {
        h.close();
        server.stop();
    }

    /**
     * Polls for up to 50 rounds. Each round tests every request the server has recorded, then
     * calls h.idle(0) so queued app work can go on. It gives the first match, or null after the
     * 50th round, which the callers' assertNotNull turns into a failure.
     */
    private String received(Predicate<String> match) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            for (String request : server.requests) {
                if (match.test(request)) {
                    return request;
                }
            }
            h.idle(0);
        }
        return null;
    }

    private void handleNotification(String category) {
        Bundle push = new Bundle();
        // Fields are pipe-separated. The read receipt checked in the first test takes external_no
        // from the third field (123), message from the fourth ("Café +1", accent kept) and
        // external_message_id from the fifth (77).
        push.putString("message", "a|b|123|Café +1|77");
        // The category holds action and event id: "3:125" is expected to give "action":"3" and
        // "idevent":"125" in the responders post.
        Intent intent = new Intent(h.app, SMHandlerActivity.class).addCategory(category).putExtra("pushBundle", push);
        Robolectric.buildActivity(SMHandlerActivity.class, intent).setup();
    }

    @Test
    public void notificationActionPostsWithLocationAndReadReceipt() throws Exception {
        LocationManager locations = (LocationManager) h.app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.5);
        fix.setLongitude(-71.25);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        handleNotification("3:125");

        // One notification gives two posts: the action to the responders endpoint and the read
        // receipt to mobile_application. Each is found by its own predicate, so their order does
        // not matter.
        String action = received(r -> r.contains("endpoint=responders"));
        assertNotNull(action);
        assertTrue(action, action.contains("action=action_android&data="));
        assertTrue(action, action.contains("\"idevent\":\"125\"") && action.contains("\"action\":\"3\""));
        assertTrue(action, action.contains("\"latitude\":46.5") && action.contains("\"longitude\":-71.25"));
        assertTrue(action, action.contains("&data={\"phone\":\"+15551234\""));

        String read = received(r -> r.contains("endpoint=mobile_application"));
        assertNotNull(read);
        assertTrue(read, read.contains("action=mobile_send_read_notification"));
        assertTrue(read, read.contains("\"external_no\":\"123\"") && read.contains("\"external_message_id\":\"77\""));
        assertTrue(read, read.contains("\"message\":\"Café +1\""));
    }

    @Test
    public void actionMinusTwoTakesNoLocation() throws Exception {
        LocationManager locations = (LocationManager) h.app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.5);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        // A GPS fix is available here too, yet action -2 must send latitude 0. The trailing comma
        // in the check makes it match a value of exactly 0.
        handleNotification("-2:9");

        String action = received(r -> r.contains("endpoint=responders"));
        assertNotNull(action);
        assertTrue(action, action.contains("\"idevent\":\"9\"") && action.contains("\"latitude\":0,"));
    }

    @Test
    public void acknowledgePosts() throws Exception {
        // The event id comes from this static SM field, while the argument 42 becomes
        // idmessage_recipient.
        SM.vNotification_idEvent = "88";
        new RALLEVEL_notification_acknowledge().execute("42");
        String ack = received(r -> r.contains("action=acknowledge_native"));
        assertNotNull(ack);
        assertTrue(ack, ack.contains("\"idmessage_recipient\":\"42\"") && ack.contains("\"idevent\":\"88\""));
        // The phone appears twice: inside the body as mobile and again as the data parameter.
        assertTrue(ack, ack.contains("mobile: {\"phone\":\"+15551234\"") && ack.contains("&data={\"phone\":\"+15551234\""));
    }

    @Test
    public void gpsSwitchReachesThePage() throws Exception {
        // init comes first. As extrasAreCachedUntilInit shows, results meant for the page are held
        // back until init.
        h.call("init", "[]");
        LocationManager locations = (LocationManager) h.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        new GpsLocationReceiver().onReceive(h.app, new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertNotNull(h.await(r -> r.contains("{\"gps_activated\":true}")));
    }

    @Test
    public void extrasAreCachedUntilInit() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("message", "Fire at 12 Main St");
        extras.putString("payload", "{\"id\":7}");
        SM.sendExtras(extras);
        // await gives null when its wait ends with no match, so this proves nothing reached the
        // page before init.
        assertNull(h.await(r -> r.contains("Fire at")));
        h.call("init", "[]");
        String sent = h.await(r -> r.contains("Fire at"));
        assertNotNull(sent);
        // The payload string is expected as a parsed JSON object under additionalData, with
        // message kept outside it.
        assertTrue(sent, sent.contains("\"additionalData\":{\"payload\":{\"id\":7}}"));
    }

    @Test
    public void textIsSpoken() {
        TTSWrapper tts = TTSWrapper.getInstance(h.app);
        tts.speak("Radio check");
        assertEquals("Radio check", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        tts.shutdown();
    }

    @Test
    public void fileProviderGivesContentUris() {
        Uri uri = com.talmetra.plugin.FileProvider.getUriForFile(h.app, "ca.solvefen.survimobile.fileprovider",
                new File(h.app.getFilesDir(), "report.txt"));
        // A file under getFilesDir() maps to the files segment of the content URI, after the
        // authority.
        assertEquals("content://ca.solvefen.survimobile.fileprovider/files/report.txt", uri.toString());
    }

    @Test
    public void wakeDeviceHoldsTheCpuAndScreen() {
        WakeDevice wake = new WakeDevice(h.app);
        wake.startKeepCPUAlive();
        wake.startKeepWifiAlive();
        // Only the latest wake lock is checked, so this shows that the lock taken by the start
        // calls is held and that Close() releases it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        wake.Close();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Keeping the screen on works through the FLAG_KEEP_SCREEN_ON bit of the given activity's
        // window. Only that bit is tested, so other flags may stay set.
        WakeDevice.startKeepScreenAlive(h.activity.get());
        int flags = h.activity.get().getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        WakeDevice.stopKeepScreenAlive(h.activity.get());
        assertEquals(0, h.activity.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
