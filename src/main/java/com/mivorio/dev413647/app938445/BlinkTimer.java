/*
 * Repeating main-thread timer built on one Runnable that posts itself again. start and stop both
 * remove any pending post of that Runnable first, so at most one chain is ever scheduled.
 */
package com.mivorio.dev413647.app938445;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped; the pages flip the time label's
 * visibility with it while the player is paused.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposts only after the tick has run, so a tick that throws ends the chain. The gap
            // between ticks is 500 ms plus the time the tick itself takes.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking, or keeps the one run going when already started. */
    public void start() {
        handler.removeCallbacks(repeat);
        // The first tick comes after a full interval, not right away.
        handler.postDelayed(repeat, INTERVAL_MILLIS);
    }

    /** Stops ticking; what the last tick showed stays as it is. */
    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
