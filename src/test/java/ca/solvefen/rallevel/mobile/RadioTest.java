/*
 * Runs the app's radio against a local RadioServer over TCP and checks both what reaches the page
 * and what another client sees. Each test must call start() first: it starts the server with the
 * password "secret", builds the harness with the given permissions and calls init. Commands go to
 * the plugin's jalsaVik action as an eventName plus fields, and h.await reads the results back.
 * Peer logs in as a second user and reads the server's lines directly. forget() clears the shared
 * result list so a later wait or count sees only new results, and it and count() lock h.results
 * while using it.
 */
package ca.solvefen.rallevel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import alnedex.AlneDex5Manager;
import alnedex.gui.MediaButtonEventReceiver;
import ca.solvefen.plugin.SM;
import stubserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    private AppHarness h;
    private RadioServer server;
    private Peer alice;

    /** A second radio user, speaking the stand-in server's line protocol. */
    private static class Peer {
        final Socket socket;
        final BufferedReader in;
        final PrintWriter out;

        /**
         * Logs in with command id 1 and then joins with id 2. The empty channel name means the
         * root channel to the client code in the document. Peer numbers its commands itself, while
         * the app's client counts its own.
         */
        Peer(int port, String nickname) throws IOException {
            socket = new Socket("127.0.0.1", port);
            // With the 5-second timeout, readLine throws instead of blocking forever, so a waitFor
            // whose text never comes fails the test.
            socket.setSoTimeout(5000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new PrintWriter(socket.getOutputStream(), true);
            send("LOGIN", "1", nickname, nickname, "secret");
            send("JOIN", "2", "", "");
        }

        void send(String... fields) {
            StringBuilder line = new StringBuilder();
            for (String field : fields) {
                // URL encoding turns a tab inside a field into %09, so only the separators stay
                // raw tabs.
                line.append(line.length() == 0 ? "" : "\t").append(URLEncoder.encode(field, StandardCharsets.UTF_8));
            }
            out.println(line);
        }

        /** Reads until a line holds text; that line, decoded. */
        String waitFor(String text) throws IOException {
            String line;
            while ((line = in.readLine()) != null) {
                // Decoding the whole line keeps the raw tabs, so searched text puts tabs between
                // fields, as in "LOGOUT\t1\tbob", where 1 is bob's user id.
                line = URLDecoder.decode(line, StandardCharsets.UTF_8);
                if (line.contains(text)) {
                    return line;
                }
            }
            // null means the server closed the connection before the text came.
            return null;
        }
    }

    @After
    public void tearDown() throws IOException {
        // h is built in start(), which every test calls. alice and server are checked because a
        // test may end before creating them.
        h.close();
        if (alice != null) {
            alice.socket.close();
        }
        if (server != null) {
            server.stop();
        }
    }

    private void start(String... granted) throws Exception {
        server = new RadioServer(0, "secret");
        h = new AppHarness(null, granted);
        h.call("init", "[]");
    }

    private void radio(String event) throws Exception {
        // The caller passes the quoted event name followed by any further fields, all of which go
        // into the same JSON object.
        h.call("jalsaVik", "[{\"eventName\":" + event + "}]");
    }

    private void connect(int port, String password, int expiration) throws Exception {
        // TCP and UDP use the same port. Expiration counts minutes, as sessionExpires shows: with
        // 2, expiry comes after 120 000 ms of idle time.
        radio("\"Connect\",\"ipaddr\":\"127.0.0.1\",\"tcpport\":" + port + ",\"udpport\":" + port
                + ",\"encrypted\":false,\"userName\":\"bob\",\"password\":\"" + password
                + "\",\"nickName\":\"bob\",\"expiration\":" + expiration);
    }

    private String event(String text) throws Exception {
        return h.await(r -> r.contains(text));
    }

    private long count(String text) throws Exception {
        // idle(0) first, so results already queued are delivered before counting.
        h.idle(0);
        synchronized (h.results) {
            return h.results.stream().filter(r -> r.contains(text)).count();
        }
    }

    private void forget() {
        synchronized (h.results) {
            h.results.clear();
        }
    }

    @Test
    public void roundTrip() throws Exception {
        start(Manifest.permission.RECORD_AUDIO);
        connect(server.getPort(), "secret", 5);
        assertNotNull(event("\"connectionState\":true"));
        assertNotNull(event("\"loginState\":true"));
        // bob logs in first and gets user id 1. alice, the second login, gets 2.
        assertNotNull(event("\"isLoggedIn\":true,\"nUserID\":1,\"szNickname\":\"bob\""));
        assertNotNull(event("\"isJoinChannelIn\":true,\"nUserID\":1"));

        alice = new Peer(server.getPort(), "alice");
        assertNotNull(event("\"isLoggedIn\":true,\"nUserID\":2,\"szNickname\":\"alice\""));
        // After command id 3 come message type 2, target user 0, the text and the sender's name.
        // The app's client sends its texts in this same order.
        alice.send("TEXT", "3", "2", "0", "XMIT|1|alice|", "alice");
        assertNotNull(event("\"szMessage\":\"XMIT|1|alice|\""));
        String whoTalked = h.call("getWhoTalked", "[]");
        // whoTalked holds the call's id, so this waits for that call's own reply, with alice at
        // the head of the list.
        assertNotNull(h.await(r -> r.startsWith(whoTalked + " OK [{\"user\":\"alice\"")));

        radio("\"SendTextMessage\",\"nMsgType\":1,\"szFromUsername\":\"bob\",\"szMessage\":\"hello alice\",\"szToUsername\":\"alice\"");
        assertNotNull(alice.waitFor("hello alice"));

        radio("\"EnableVoiceTransmission\",\"tx\":true");
        assertNotNull(event("\"voiceTransmissionEnabled\":true"));
        // Clearing first means the next wait can only be met by a result sent after the headset
        // button press.
        forget();
        h.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(h.app, MediaButtonEventReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        assertNotNull(event("\"voiceTransmissionEnabled\":false"));

        radio("\"dosubscribe\",\"nUserID\":2,\"subscribeFlag\":6");
        radio("\"doUnsubscribe\",\"nUserID\":2,\"unsubscribeFlag\":2");
        // Subscribing with 6 and then unsubscribing 2 leaves 6 & ~2 = 4 on alice's entry, user 2.
        assertEquals(4, h.service.get().getUsers().get(2).uLocalSubscriptions);
        radio("\"SetSpeakerVolume\",\"volume\":4321");
        assertEquals(4321, h.service.get().getTTInstance().getSoundOutputVolume());

        forget();
        radio("\"Disconnect\"");
        assertNotNull(event("\"loginState\":false"));
        assertNotNull(event("\"connectionState\":false"));
        // alice must see the logout of bob, user 1.
        assertNotNull(alice.waitFor("LOGOUT\t1\tbob"));
    }

    @Test
    public void transmissionNeedsTheMicrophonePermission() throws Exception {
        start();
        connect(server.getPort(), "secret", 5);
        assertNotNull(event("\"loginState\":true"));
        radio("\"EnableVoiceTransmission\",\"tx\":true");
        // Without RECORD_AUDIO the page is told that the permission is missing. The null wait
        // shows that no transmission result came before the grant.
        assertNotNull(event("RECORD_AUDIO not granted"));
        assertNull(event("voiceTransmissionEnabled"));

        // The user grants the microphone: the held command goes through
        shadowOf(h.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Request code 0 with a granted result makes the activity carry out the held command.
        h.activity.get().onRequestPermissionsResult(0, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(event("\"voiceTransmissionEnabled\":true"));
    }

    @Test
    public void connectBeforeTheServiceIsBound() throws Exception {
        start();
        // The plugin loaded again, its manager's binding still under way, and the page connects at once
        AppHarness.newManager();
        new SM().initialize(h.sm.cordova, h.sm.webView);
        connect(server.getPort(), "secret", 5);
        assertNotNull(event("\"loginState\":true"));
    }

    @Test
    public void connectionErrors() throws Exception {
        start();
        int closedPort;
        // The port is taken and released at once, so nothing listens on closedPort and the connect
        // fails.
        try (ServerSocket probe = new ServerSocket(0)) {
            closedPort = probe.getLocalPort();
        }
        connect(closedPort, "secret", 5);
        assertNotNull(event("\"description\":\"Failed to connect to the radio server.\""));
        assertNotNull(event("\"connectionState\":false"));

        forget();
        connect(server.getPort(), "wrong", 5);
        // The error arrives as a JSON string inside the result, so its quotes are escaped.
        assertNotNull(event("\\\"nErrorNo\\\":\\\"2002\\\""));
        assertNotNull(event("\"log\":\"Error\",\"iderror\":201608111459"));
        assertNull(event("\"loginState\":true"));

        // Retried without a Disconnect: each event reaches the page once
        forget();
        connect(server.getPort(), "secret", 5);
        assertNotNull(event("\"loginState\":true"));
        alice = new Peer(server.getPort(), "alice");
        alice.send("TEXT", "3", "2", "0", "hi bob", "alice");
        assertNotNull(event("\"szMessage\":\"hi bob\""));
        // Counting once the message has arrived shows that each result was sent only once after
        // three connect attempts on this harness.
        assertEquals(1, count("\"loginState\":true"));
        assertEquals(1, count("\"szMessage\":\"hi bob\""));
        // Stopping the server ends bob's connection from the far side, which must reach the page
        // as onConnectionLost.
        server.stop();
        assertNotNull(event("\"callbackName\":\"onConnectionLost\""));
        assertNotNull(event("\"connectionState\":false"));
    }

    @Test
    public void sessionExpires() throws Exception {
        start();
        connect(server.getPort(), "secret", 2);
        assertNotNull(event("\"loginState\":true"));
        // Taken while logged in. After one idle minute this player must be in the END state.
        MediaPlayer firstBeep = beep();
        h.idle(60_000);
        assertNull(event("onConnectionExpired"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(firstBeep).getState());

        // Connecting again starts a new two minutes
        connect(server.getPort(), "secret", 2);
        // The second connect is expected to restart the count, so one more minute gives no expiry.
        h.idle(60_000);
        assertNull(event("onConnectionExpired"));
        h.idle(60_000);
        // 60 s plus 60 s after the second connect make the two minutes. The expired session is
        // user 2, the second login.
        assertNotNull(event("\"callbackName\":\"onConnectionExpired\",\"connectionState\":false,\"nUserID\":2"));
        assertNotNull(event("\"connectionState\":false"));
    }

    @Test
    public void phoneCallMutesTheRadio() throws Exception {
        start();
        connect(server.getPort(), "secret", 5);
        assertNotNull(event("\"loginState\":true"));
        alice = new Peer(server.getPort(), "alice");
        // alice's stream includes bob's login as user 1 before the call starts.
        assertNotNull(alice.waitFor("LOGIN\t1\tbob"));

        h.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        h.idle(0);
        // A ringing phone is expected to log bob out.
        assertNotNull(alice.waitFor("LOGOUT\t1\tbob"));
        h.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        h.idle(0);
        // Going idle logs bob in again with the next user id, 3, after bob's 1 and alice's 2, and
        // he rejoins the channel.
        assertNotNull(alice.waitFor("LOGIN\t3\tbob"));
        assertNotNull(event("\"isJoinChannelIn\":true,\"nUserID\":3"));
    }

    private MediaPlayer beep() throws Exception {
        // Reads the private mMediaPlayer of the AlneDex5Manager singleton through reflection.
        Field player = AlneDex5Manager.class.getDeclaredField("mMediaPlayer");
        player.setAccessible(true);
        return (MediaPlayer) player.get(AlneDex5Manager.getInstance());
    }
}
