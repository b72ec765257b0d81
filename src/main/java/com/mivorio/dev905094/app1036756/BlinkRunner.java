/*
 * Repeats a runnable on the main thread at a fixed interval between start and stop, using one
 * self-reposting tick that checks the running flag before each run.
 */
package com.mivorio.dev905094.app1036756;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every 500 ms from start() until stop(). The screens use it
 * to make the time label blink while playback is paused.
 */
public class BlinkRunner {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The flag ends the chain if a tick runs after stop.
            if (running) {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkRunner(Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * The first run comes one interval after the call. Calling start while running changes
     * nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        // Safe to call when not running; it also drops a tick already queued.
        running = false;
        handler.removeCallbacks(tick);
    }
}
