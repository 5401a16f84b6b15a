package ca.solvefen.rallevel.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import ca.solvefen.plugin.SM;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import alnedex.AlneDex5Manager;
import alnedex.backend.AlneDexService;
import alnedex.data.AlneDex5Config;

/**
 * Does the host's part for the tests and StartApp: the user's answers to permission requests,
 * the device's speaker, Android binding AlneDexService, launching MainActivity; then calls the
 * SM plugin that Cordova's plugin manager holds, the way the page's cordova.exec does.
 */
public class AppHarness {
    public final Application app;
    public final ActivityController<MainActivity> activity;
    public final ServiceController<AlneDexService> service;
    public final SM sm;

    /** Every result the page receives, on any call's channel, as "callbackId STATUS message". */
    public final List<String> results = new ArrayList<>();
    private int calls;

    public AppHarness(String messageCmd, String... grantedPermissions) throws Exception {
        resetStatics();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(grantedPermissions);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(200, 0));
        service = Robolectric.buildService(AlneDexService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AlneDexService.class), service.get().onBind(new Intent(app, AlneDexService.class)
                        .putExtra("TeamTalk5Config", new AlneDex5Config().toString())));
        Intent launch = new Intent(app, MainActivity.class);
        if (messageCmd != null) {
            Bundle push = new Bundle();
            push.putString("messageCmd", messageCmd);
            launch.putExtra("pushBundle", push);
        }
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle(0);
        sm = (SM) webView().getPluginManager().getPlugin("SM");
    }

    public CordovaWebView webView() throws Exception {
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return (CordovaWebView) appView.get(activity.get());
    }

    /** Calls the plugin as cordova.exec(ok, err, "SM", action, args) does; returns the call's id. */
    public String call(String action, String args) throws Exception {
        final String id = "SM" + (++calls);
        CallbackContext callback = new CallbackContext(id, webView()) {
            @Override
            public void sendPluginResult(PluginResult result) {
                // A finished call's later results never reach the page
                boolean finished = isFinished();
                super.sendPluginResult(result);
                if (finished) {
                    return;
                }
                String line = id + " " + PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage();
                System.out.println("result: " + line);
                synchronized (results) {
                    results.add(line);
                }
            }
        };
        sm.execute(action, new JSONArray(args), callback);
        return id;
    }

    /** Lets replies in flight arrive, then runs the main looper ms forward on its clock. */
    public void idle(long ms) throws InterruptedException {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits, idling the main looper, until a result matches; the matching result, or null. */
    public String await(Predicate<String> match) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            synchronized (results) {
                for (String result : results) {
                    if (match.test(result)) {
                        return result;
                    }
                }
            }
            idle(0);
        }
        return null;
    }

    public void close() {
        activity.pause().stop().destroy();
        service.destroy();
    }

    /** Robolectric keeps the app's static state from one test to the next: start afresh. */
    private static void resetStatics() throws Exception {
        set(SM.class, "SMContext", null);
        set(SM.class, "gWebView", null);
        set(SM.class, "gCachedExtras", null);
        set(SM.class, "storedPluginResultList", new ArrayList<PluginResult>());
        set(SM.class, "jsonWhoTalked", new JSONArray());
        set(SM.class, "pendingJalsaVik", null);
        newManager();
        set(Class.forName("sqlite.FireQDatabaseManager"), "databaseManager", null);
    }

    /** A new AlneDex5Manager, not bound yet, in place of the app's one. */
    static void newManager() throws Exception {
        Constructor<?> manager = Class.forName("alnedex.AlneDex5Manager$1").getDeclaredConstructor();
        manager.setAccessible(true);
        set(AlneDex5Manager.class, "ourInstance", manager.newInstance());
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
