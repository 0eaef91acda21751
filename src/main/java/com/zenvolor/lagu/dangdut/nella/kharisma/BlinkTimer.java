/*
 * Repeats a task every 500 ms on the main looper through a Runnable that reposts itself. start
 * posts it, each run reposts it, and stop removes the pending post so the chain ends.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a steady beat until stopped: the screens blink their time
 * label with it while playback is paused.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The repost comes after the task, so each beat lasts 500 ms plus the task's own time.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * Runs the task now and then on every beat; a running timer starts over.
     */
    public void start() {
        // Removing first keeps at most one chain pending, so repeated start calls don't quicken
        // the beat.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
