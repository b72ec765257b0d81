// Stand-in for the device's service manager under Robolectric: starts the services that the app
// asked for with startService / startForegroundService / a service PendingIntent, one instance per
// class as on a device, and lets their worker threads and the main looper run until all is quiet.
package com.mivorio.stubs;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

public final class ServicePump {

    private static final Map<String, ServiceController<? extends Service>> RUNNING = new HashMap<>();
    private static int startId;

    private ServicePump() {
    }

    /** Runs every pending start, and the starts those cause, until nothing moves for a while. */
    public static void run() throws Exception {
        ShadowApplication app = Shadows.shadowOf((Application) RuntimeEnvironment.getApplication());
        int quiet = 0;
        long end = System.currentTimeMillis() + 15000;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Intent intent = app.getNextStartedService();
            if (intent == null) {
                quiet++;
                Thread.sleep(40);
                continue;
            }
            quiet = 0;
            start(intent);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The running instance of a service class, or null when none was started. */
    public static <T extends Service> T get(Class<T> type) {
        ServiceController<? extends Service> controller = RUNNING.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    /** Forgets every instance (Robolectric makes a new application for each test). */
    public static void reset() {
        RUNNING.clear();
    }

    @SuppressWarnings("unchecked")
    private static void start(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = RUNNING.get(name);
        if (controller == null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
            controller = Robolectric.buildService(type, intent).create();
            RUNNING.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }
}
