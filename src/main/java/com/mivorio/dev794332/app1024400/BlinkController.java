/*
 * Repeats a caller-supplied Runnable on the main looper every 500 ms. start runs it at once, then
 * the repeater reposts itself after each run until stop removes it.
 */
package com.mivorio.dev794332.app1024400;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread about twice a second until stopped; the screens use it to
 * blink the current time while playback is paused.
 */
final class BlinkController {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkController(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // Clearing any pending post first keeps repeated start calls from running two loops at
        // double the rate.
        handler.removeCallbacks(repeater);
        handler.post(repeater);
    }

    void stop() {
        handler.removeCallbacks(repeater);
    }
}
