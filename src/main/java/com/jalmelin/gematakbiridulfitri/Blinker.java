package com.jalmelin.gematakbiridulfitri;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second between start() and stop(). */
class Blinker {

    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable repeat;

    Blinker(final Runnable task) {
        repeat = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    void start() {
        stop();
        handler.postDelayed(repeat, PERIOD_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(repeat);
    }
}
