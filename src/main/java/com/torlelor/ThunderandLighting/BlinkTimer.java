package com.torlelor.ThunderandLighting;

import android.os.Handler;

/**
 * Runs an action every interval while running. The owner posts tick once and sets running; the
 * tick then keeps itself going until stop().
 */
final class BlinkTimer {
	volatile boolean running;
	final Handler handler = new Handler();
	long interval = 500;
	final Runnable tick;

	BlinkTimer(final Runnable action) {
		tick = new Runnable() {
			@Override
			public final void run() {
				if (running) {
					action.run();
					handler.postDelayed(this, interval);
				}
			}
		};
	}

	void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
