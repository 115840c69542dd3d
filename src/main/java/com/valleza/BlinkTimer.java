/*
 * Calls a task repeatedly on the main looper. start() schedules the first tick after 500 ms, and
 * each tick runs the task and then schedules itself again until stop() removes the pending tick.
 */
package com.valleza;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task on the main thread every half second from start() until stop().
 */
public class BlinkTimer
{
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task)
    {
        this.task = task;
    }

    public void start()
    {
        // The running flag keeps a second start() from queuing another tick chain, which would
        // double the rate.
        if (!running)
        {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
}
