/*
 * Runs a task repeatedly on the main looper. start() posts the first tick one period later. Each
 * tick runs the task and then posts itself again while running is set. stop() clears the flag and
 * drops the pending tick.
 */
package com.mivorio.dev603083.app975210;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop().
 */
public class BlinkTimer {

    static final long PERIOD_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        public void run() {
            if (running) {
                task.run();
                // The next tick is posted after the task returns, so a slow task pushes every
                // later run back.
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starts the ticks; does nothing while they run. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, PERIOD_MILLIS);
        }
    }

    public void stop() {
        running = false;
        // With the pending tick removed, a later start() begins a new chain whose first run is a
        // full period away.
        handler.removeCallbacks(tick);
    }
}
