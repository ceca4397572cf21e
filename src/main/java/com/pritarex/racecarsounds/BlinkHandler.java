package com.pritarex.racecarsounds;

import android.os.Handler;

/**
 * Runs the given action every intervalMillis while running is set; the caller posts runnable to
 * start and removes it to stop.
 */
public class BlinkHandler {
    public final Handler handler = new Handler();
    public final int intervalMillis = 500;
    public final Runnable runnable;
    public boolean running;

    public BlinkHandler(final Runnable action) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
