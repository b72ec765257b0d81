// Stand-in for the device's service manager under Robolectric: starts the services that the app
// asked for with startService / startForegroundService / a service PendingIntent, one instance per
// class as on a device (the bound one too), and lets their worker threads and the main looper run
// until all is quiet. A service that stopped itself and that nothing binds is destroyed, so its next
// start creates a new instance. reset() gives the next test a fresh process: the app's static state
// is cleared.
package com.mivorio.stubs;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class ServicePump {

    private static final String APP = "com.mivorio.dev905094.app1036756.";
    /** Static fields that a new process of the app starts without. */
    private static final String[][] PROCESS_STATE = {
            {"android.support.v4.content.LocalBroadcastManager", "mInstance"},
            {APP + "AudioCacheService", "cacheRegistry"},
            {APP + "AudioService", "runningService"},
            {APP + "Audio596876_PlaylistManager", "currentPlaylist"},
            {APP + "Audio596930_PlaylistManager", "currentPlaylist"},
            {APP + "Audio596932_PlaylistManager", "currentPlaylist"},
            {APP + "Audio596935_PlaylistManager", "currentPlaylist"},
    };

    private static final Map<String, ServiceController<? extends Service>> RUNNING = new HashMap<>();
    private static final List<Intent> BIND_ONLY = new ArrayList<>();
    /** The start id of each running service's latest start. */
    private static final Map<String, Integer> LAST_START = new HashMap<>();
    private static int startId;

    private ServicePump() {
    }

    /** A fresh process: no services, no static state, external storage mounted. */
    public static void reset() {
        RUNNING.clear();
        BIND_ONLY.clear();
        LAST_START.clear();
        // On a device, a new process starts with every static field at its initial value; here
        // only the fields listed in PROCESS_STATE are set to null, so any other static state
        // carries over between tests.
        for (String[] field : PROCESS_STATE) {
            ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(
                    ServicePump.class.getClassLoader(), field[0]), field[1], null);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Hands bindService(intent) the binder of the service's one instance. Robolectric also lists a
     * bind among the started services; run() leaves those out, as a device does not start them.
     */
    public static void bind(Class<? extends Service> type, String action) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action, null, app, type);
        BIND_ONLY.add(intent);
        Service service = controller(intent).get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, type), service.onBind(intent));
    }

    /** Runs every pending start, and the starts those cause, until nothing moves for a while. */
    public static void run() throws Exception {
        ShadowApplication app = Shadows.shadowOf((Application) RuntimeEnvironment.getApplication());
        int quiet = 0;
        long end = System.currentTimeMillis() + 15000;
        // Starts are handled only while run() loops, until five idle rounds in a row or 15 s have
        // passed. A device delivers a start whenever it is requested, so a start sent after run()
        // returns waits here for the next call.
        while (quiet < 5 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Intent intent = app.getNextStartedService();
            if (intent == null) {
                quiet++;
                destroyStopped();
                Thread.sleep(40);
            } else if (!isBindOnly(intent)) {
                quiet = 0;
                ServiceController<? extends Service> controller = controller(intent);
                ShadowService shadow = Shadows.shadowOf(controller.get());
                ReflectionHelpers.setField(shadow, "selfStopped", false);
                ReflectionHelpers.setField(shadow, "stopSelfId", 0);
                ReflectionHelpers.setField(shadow, "stopSelfResultId", 0);
                LAST_START.put(intent.getComponent().getClassName(), ++startId);
                controller.withIntent(intent).startCommand(0, startId);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The running instance of a service class, or null when none was started. */
    public static <T extends Service> T get(Class<T> type) {
        ServiceController<? extends Service> controller = RUNNING.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    /**
     * Destroys each service that nothing binds and that stopped itself since its latest start, as
     * a device does: by stopSelf(), or by stopSelf(id) or stopSelfResult(id) with that start's id.
     */
    private static void destroyStopped() {
        Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = RUNNING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
            ShadowService shadow = Shadows.shadowOf(entry.getValue().get());
            int last = LAST_START.getOrDefault(entry.getKey(), 0);
            boolean stopped = shadow.isStoppedBySelf() && ((shadow.getStopSelfId() == 0 && shadow.getStopSelfResultId() == 0)
                    || shadow.getStopSelfId() == last || shadow.getStopSelfResultId() == last);
            if (stopped && !isBound(entry.getKey())) {
                it.remove();
                entry.getValue().destroy();
            }
        }
    }

    private static boolean isBound(String name) {
        for (Intent bound : BIND_ONLY) {
            if (bound.getComponent().getClassName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isBindOnly(Intent intent) {
        for (Intent bound : BIND_ONLY) {
            if (bound.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> controller(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = RUNNING.get(name);
        if (controller == null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                controller = Robolectric.buildService(type, intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(name, e);
            }
            RUNNING.put(name, controller);
        }
        return controller;
    }
}
