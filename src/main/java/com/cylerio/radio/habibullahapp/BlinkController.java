/*
 * Calls the given toggle repeatedly on the main looper: start posts a tick that reposts itself,
 * and stop removes it.
 */
package com.cylerio.radio.habibullahapp;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle every 500 ms on the main thread between start() and stop().
 */
public class BlinkController {
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            // Reposting is what repeats the toggle, so the first call comes right after start and
            // later ones every INTERVAL.
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkController(Runnable toggle) {
        this.toggle = toggle;
    }

    public void start() {
        // The flag stops a second start from queuing another tick chain, which would double the
        // toggle rate.
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
