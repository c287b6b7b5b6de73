/*
 * Test helper that plays the Android host around Robolectric. It keeps one instance per service
 * class, answers bindService with that instance's binder, and runs started services itself. Tests
 * build one AppHost per simulated process and launch activities through it. They then call pump or
 * pumpUntil, which alternate main-looper work with pending start commands, and finish to end the
 * services. A shared local server on port 8000 supplies the http media, and the MediaPlayer shadow
 * is told each source's duration, with no media info for http sources that do not answer.
 */
package com.cylerio.radio.habibullahapp;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import shoutcast.ShoutcastStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part that Robolectric leaves out: runs the services the app starts and binds, and gives
 * MediaPlayer a source that answers when the stand-in serves it.
 */
final class AppHost {
    /**
     * Shared by all hosts and tests: started once and never stopped by this class.
     */
    static ShoutcastStandIn standIn;
    /**
     * Keyed by class name. Each entry has already had onCreate run, and finish empties the map.
     */
    final Map<String, Service> services = new HashMap<>();
    // every service intent the app started, in order
    final List<Intent> started = new ArrayList<>();
    final Application app = RuntimeEnvironment.getApplication();

    AppHost() {
        // A new process has a new LocalBroadcastManager: what earlier tests left registered hears nothing of this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String uri = ReflectionHelpers.getField(source, "dataSource"); // DataSource has no accessor and no toString
            if (uri.startsWith("http") && !reachable(uri)) return null;
            // A .mp3 or non-http source plays for 10000 ms. Any other http source counts as a
            // stream lasting Integer.MAX_VALUE / 2 = 1073741823 ms, so it does not end during a
            // test. Preparation takes 0 ms.
            return new ShadowMediaPlayer.MediaInfo(uri.startsWith("http") && !uri.endsWith(".mp3") ? Integer.MAX_VALUE / 2 : 10000, 0);
        });
        // Both services are created and bound here in the constructor, so a screen that binds
        // later gets their binders. The audio service also answers its START action intent, not
        // only the plain one.
        bindable(AudioService.class, "com.cylerio.radio.habibullahapp.audio.action.START");
        bindable(AudioCacheService.class, null);
    }

    static synchronized ShoutcastStandIn startStandIn() throws IOException {
        if (standIn == null) {
            try {
                // If the port is taken, the BindException leaves the field null and null is
                // returned, so the next call tries again.
                standIn = new ShoutcastStandIn(8000).start();
            } catch (BindException alreadyRunning) {
                standIn = null;
            }
        }
        return standIn;
    }

    static boolean reachable(String uri) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            int code = connection.getResponseCode();
            connection.disconnect();
            // Only a 200 counts. Connect and read each wait at most 2 s, and any IOException,
            // timeouts included, gives false.
            return code == 200;
        } catch (IOException e) {
            return false;
        }
    }

    /** The one running instance of a service class, created on first use as Android does. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            // create() runs onCreate, as the first start or bind would on a device.
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    /** Ends the services this host ran, as Android does when the process goes, so none hears a later test's broadcasts. */
    void finish() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
        // what they started as they ended does not run
        shadowOf(app).clearStartedServices();
    }

    void bindable(Class<? extends Service> type, String action) {
        IBinder binder = service(type).onBind(new Intent(app, type));
        ShadowApplication shadowApp = shadowOf(app);
        ComponentName name = new ComponentName(app, type);
        // A later bindService with an equal intent for this component then connects to the
        // instance held in services.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), name, binder);
        if (action != null) {
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type), name, binder);
        }
    }

    /** The activity that the manifest names as the launcher, started as the launcher starts it. */
    ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first match; if the manifest names no launcher activity, get(0) throws.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return launch(type, new Intent(main).setClassName(app, info.activityInfo.name));
    }

    <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume. The pump then runs whatever
        // services it started.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        pump();
        return controller;
    }

    /** Runs what the app has started and what its threads have posted back, once. */
    void pump() {
        ShadowApplication shadowApp = shadowOf(app);
        // Idling first runs work that is already posted, which may start services that the loop
        // below then runs.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = shadowApp.getNextStartedService(); intent != null; intent = shadowApp.getNextStartedService()) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                started.add(intent);
                // Each start is delivered with flags 0 and start id 1, in the order the app
                // requested them, and is also recorded in started.
                service(type).onStartCommand(intent, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // A start command may post work or start further services; idling here lets the loop
            // pick those up before it ends.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Pumps, letting the main thread's clock run on, until the condition holds, or fails after the timeout. */
    void pumpUntil(String what, long timeoutMillis, Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time; the looper's simulated clock advances separately, by 50
        // ms each round.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            pump();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The condition is checked before the deadline, so a condition that holds on the last
            // round still passes.
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // A real-time pause gives background threads, such as downloads, time to post their
            // results back.
            Thread.sleep(20);
        }
    }
}
