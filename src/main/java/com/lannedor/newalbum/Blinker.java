/*
 * Repeats a task on the handler of the thread that created it; each run reschedules itself after
 * interval milliseconds, which is read at every run, so a change applies from the next run.
 */
package com.lannedor.newalbum;

import android.os.Handler;

/**
 * Runs a task every interval on the main thread while running; callers post the first run and
 * keep the running flag.
 */
final class Blinker {
    final Handler handler = new Handler();
    final Runnable runnable;
    long interval = 500L;
    boolean running;

    Blinker(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, interval);
            }
        };
    }
}
