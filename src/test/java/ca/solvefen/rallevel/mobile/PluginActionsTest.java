/*
 * Calls plugin actions the way the page does and checks each reply and the state the action leaves
 * behind: a toast, the vibrator, the notification volume, SM's static fields or the message
 * database. h.call returns the call's id. result() waits for the page result line that starts with
 * that id and a space, and returns the rest: a status, then the payload as JSON, such as "OK
 * \"OK\"". Tests that need the payload drop the three characters of "OK " and parse what follows.
 */
package ca.solvefen.rallevel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

import ca.solvefen.plugin.SM;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import fenvovan.RALLEVELStringReplacer;
import fenvovan.SURVIMQProvider;
import sqlite.FireQDBHelper;

@RunWith(RobolectricTestRunner.class)
public class PluginActionsTest {
    private AppHarness h;

    @Before
    public void setUp() throws Exception {
        // No permission is granted, which is why getNativeSetting is expected to report
        // gps_permission_activated false.
        h = new AppHarness(null);
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** The one result of that call, "STATUS message" */
    private String result(String id) throws Exception {
        // Adding the space keeps id 1 from matching the results of ids 10 or 12.
        String line = h.await(r -> r.startsWith(id + " "));
        assertNotNull("no result for " + id, line);
        // For the id "7" and the line "7 OK \"OK\"", this returns "OK \"OK\"".
        return line.substring(id.length() + 1);
    }

    private String call(String action, String args) throws Exception {
        return result(h.call(action, args));
    }

    @Test
    public void configIsKeptAcrossAProviderLoad() throws Exception {
        // The payload is an array of one object. A uuid already exists before any setconfig, and
        // the last line checks that it is unchanged.
        String uuid = new JSONArray(call("getconfig", "[]").substring(3)).getJSONObject(0).getString("uuid");
        assertFalse(uuid.isEmpty());
        assertEquals("OK \"OK\"", call("setconfig", "[{\"phone\":\"5551234\",\"server\":\"http://127.0.0.1:1/$app/\",\"deviceIsRegistered\":true}]"));

        // Setting the private static provider to null through reflection before getProvider() and
        // Init, so the values asserted next are read after a reload.
        Field provider = SURVIMQProvider.class.getDeclaredField("provider");
        provider.setAccessible(true);
        provider.set(null, null);
        SURVIMQProvider.getProvider().Init(h.app);
        RALLEVELStringReplacer settings = SURVIMQProvider.getProvider().GetStringReplacer();
        assertEquals("5551234", settings.get(RALLEVELStringReplacer.TAGPHONE));
        // The JSON true given to setconfig is read back as the string "true".
        assertEquals("true", settings.get(RALLEVELStringReplacer.TAGDEVICEISREGISTERED));
        assertEquals("http://127.0.0.1:1/$app/", SM.getUrlServer());
        // Each bracketed tag is replaced by its setting, so "[phone] [server]" becomes the phone
        // and the server URL with the space kept between them.
        assertEquals("5551234 http://127.0.0.1:1/$app/", settings.getReplacedString("[phone] [server]"));
        assertTrue(call("getconfig", "[]").contains(uuid));
    }

    @Test
    public void sqlRequestReadsTheMessageStore() throws Exception {
        // The parts are passed as an array, and the query expects the second part, "p1", as Part1.
        // A new row has isread "0", returned as a string.
        FireQDBHelper.AddMessageToDb("alert", new String[]{"p0", "p1"});
        String rows = call("sqliterequest", "[{\"request\":\"SELECT message, Part1, isread FROM gcmMessage\"}]");
        assertEquals("OK [{\"message\":\"alert\",\"Part1\":\"p1\",\"isread\":\"0\"}]", rows);

        JSONArray unread = FireQDBHelper.GetUnreadMessageFromDb();
        assertEquals(1, unread.length());
        // Once the row is flagged, none is unread, yet GetLastMessageFromDb still returns it.
        // Asking for 5 gives 1 because only one row exists.
        FireQDBHelper.FlagMessageIsReadToDb(unread);
        assertEquals(0, FireQDBHelper.GetUnreadMessageFromDb().length());
        assertEquals(1, FireQDBHelper.GetLastMessageFromDb(5).length());
        FireQDBHelper.AddMessageToDb("second alert", new String[]{});
        // With a limit of 1 the newest row is expected, so this call orders newest first.
        assertEquals("second alert", FireQDBHelper.GetLastMessageFromDb(1).getJSONObject(0).getString("message"));
    }

    @Test
    public void badSqlIsAnError() throws Exception {
        assertTrue(call("sqliterequest", "[{\"request\":\"SELECT nothing FROM nowhere\"}]").startsWith("Error"));
    }

    @Test
    public void simpleActions() throws Exception {
        assertEquals("OK \"1.0.0\"", call("getVersionNumber", "[]"));
        assertEquals("OK \"OK\"", call("fireqmsg", "[{\"message\":\"m\"}]"));
        assertEquals("OK \"execNativeLogger\"", call("execNativeLogger", "[\"hello\"]"));

        // toast, vibrate and playSound reply with their action name as the payload. fireqmsg,
        // unregister and finish reply "OK".
        assertEquals("OK \"toast\"", call("toast", "[{\"msg\":\"Hi there\"}]"));
        assertEquals("Hi there", ShadowToast.getTextOfLatestToast());

        assertEquals("OK \"vibrate\"", call("vibrate", "[{\"duration\":\"300\"}]"));
        Vibrator vibrator = (Vibrator) h.app.getSystemService(Context.VIBRATOR_SERVICE);
        // The duration arrives as the string "300" and is expected on the vibrator as 300 ms.
        assertEquals(300, shadowOf(vibrator).getMilliseconds());

        assertEquals("OK \"OK\"", call("unregister", "[]"));
        assertEquals("OK \"OK\"", call("finish", "[]"));
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        // An unknown action gives the status "Invalid action" with the same text as the payload.
        assertEquals("Invalid action \"Invalid action\"", call("noSuchAction", "[]"));
    }

    @Test
    public void soundsPlayAtFullNotificationVolume() throws Exception {
        AudioManager audio = (AudioManager) h.app.getSystemService(Context.AUDIO_SERVICE);
        // Starting at volume 1 makes both effects visible: playSound raises the notification
        // stream to its maximum, and setVolumeOriginal brings it back to 1.
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 1, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);

        assertEquals("OK \"playSound\"", call("playSound", "[{\"sound\":\"confirmation\"}]"));
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals("OK \"playSound\"", call("playSound", "[{\"sound\":\"radio_single_beep\"}]"));
        rallevel.RALLEVELNotificationVolume.setVolumeOriginal(h.app);
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));

        // radio_single_beep plays above, although getSounds lists only confirmation and ptt_beep.
        assertEquals("OK [{\"sound\":\"confirmation\",\"path\":\"raw\",\"extension\":\"AndroidExt\"},"
                + "{\"sound\":\"ptt_beep\",\"path\":\"raw\",\"extension\":\"AndroidExt\"}]", call("getSounds", "[]"));
    }

    @Test
    public void nativeSettings() throws Exception {
        SM.vNotificationCard = "card";
        SM.vNotificationAction = "3";
        JSONObject settings = new JSONArray(call("getNativeSetting", "[]").substring(3)).getJSONObject(0);
        assertEquals("card", settings.getString("NotificationCard"));
        assertEquals("3", settings.getString("NotificationAction"));
        assertFalse(settings.getBoolean("gps_permission_activated"));
        assertTrue(settings.has("maxNotificationVolume"));

        // vNotification "1" clears both the card and the action that were read above.
        assertEquals("OK \"OK\"", call("setNativeSetting", "[{\"vNotification\":\"1\"}]"));
        assertEquals("", SM.vNotificationCard);
        assertEquals("", SM.vNotificationAction);
    }

    @Test
    public void alarmSettings() throws Exception {
        assertEquals("OK \"NbBeepAlarm\"", call("setNbBeepAlarm", "[{\"NbBeepAlarm\":\"5\"}]"));
        assertEquals(5, SM.vNbBeepAlarm);
        assertEquals("OK \"setIntervalBeepAlarm\"", call("setIntervalBeepAlarm", "[{\"IntervalBeepAlarm\":\"250\"}]"));
        assertEquals(250, SM.vIntervalBeepAlarm);
        // A non-numeric count gives an Error reply and leaves the earlier 5 in place.
        assertTrue(call("setNbBeepAlarm", "[{\"NbBeepAlarm\":\"many\"}]").startsWith("Error"));
        assertEquals(5, SM.vNbBeepAlarm);

        SM.vStopAlarm = false;
        assertEquals("OK \"Alarm isStopped\"", call("stopAlarm", "[]"));
        assertTrue(SM.vStopAlarm);
    }

    @Test
    public void whoTalkedGivesTheNewestTenFirst() throws Exception {
        // Twelve XMIT texts, from user1 to user12, go straight to the plugin's event callback.
        for (int i = 1; i <= 12; i++) {
            h.sm.onJalsaVikEventCallback(new JSONObject().put("callbackName", "onCmdUserTextMessage")
                    .put("szMessage", "XMIT|1|user" + i + "|"));
        }
        JSONArray talked = new JSONArray(call("getWhoTalked", "[]").substring(3));
        // Ten are kept, newest first: index 0 is user12 and index 9 is user3, so user1 and user2
        // are dropped.
        assertEquals(10, talked.length());
        assertEquals("user12", talked.getJSONObject(0).getString("user"));
        assertEquals("user3", talked.getJSONObject(9).getString("user"));
    }
}
