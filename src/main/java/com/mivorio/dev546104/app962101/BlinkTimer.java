/*
 * Repeats a task on the main thread by having the posted Runnable re-post itself, with a running
 * flag so that start cannot begin a second chain.
 */
package com.mivorio.dev546104.app962101;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start until stop; the audio screens
 * blink the current time with it while playback is paused.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Does nothing while already running. */
    public void start() {
        if (!running) {
            running = true;
            // The first run comes one interval after start, not immediately.
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        // Removing the queued tick ends the chain, and the cleared flag lets a later start begin a
        // new one.
        handler.removeCallbacks(tick);
    }
}
