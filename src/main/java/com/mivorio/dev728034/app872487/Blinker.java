package com.mivorio.dev728034.app872487;

import android.os.Handler;

/**
 * Runs a tick on the main thread twice a second between start() and stop(), for a blinking view.
 */
public class Blinker {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler();
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.post(loop);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
