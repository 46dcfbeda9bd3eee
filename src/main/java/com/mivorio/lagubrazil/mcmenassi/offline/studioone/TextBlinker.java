/*
 * start posts the tick half a second ahead; each tick runs the runnable and posts itself again, so
 * the chain goes on until stop removes the pending post.
 */
package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its runnable on the main thread twice a second, from start until stop.
 */
public class TextBlinker {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public TextBlinker(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Clearing first keeps a repeated start from running two chains.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
