/*
 * Repeats a task on the main looper every 500 ms. start() posts one delayed tick, and each tick
 * runs the task and then posts itself again, so a single chain of ticks runs until stop() removes
 * it.
 */
package com.welletec.biblia.nvi.emportugues;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread from start() until stop(), to make a view
 * blink. Stopping leaves the view in whatever phase the last run left it.
 */
public class Blinker
{
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable task)
    {
        this.task = task;
    }

    /** Starts blinking; a blinker already running keeps its one schedule. */
    public void start()
    {
        // Clearing the pending tick first makes a second start() restart the delay. Without it, a
        // second chain would be added and the task would run twice as often.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop()
    {
        handler.removeCallbacks(tick);
    }
}
