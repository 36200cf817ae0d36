/*
 * Fires the ticks signal once a minute, half a second after each minute boundary, on the
 * SystemContext handler. start sets the running flag and queues the first tick, and each tick
 * dispatches and then queues the next one. stop clears the flag and removes the pending callback.
 * Both methods assert that they alternate and return without effect when called twice in a row.
 */
package yo.host.ui.location.organizer.ticker;

import android.os.Handler;

import app.core.DebugLog;
import app.core.SystemContext;
import app.events.Signal;

import rs.lib.mp.time.DateUtil;
import rs.lib.util.CoreUtils;

public final class TimeTicker {

	private final Handler handler;
	private boolean running;
	public final Signal<Object> ticks = new Signal<>();
	private final TickRunnable tickTask = new TickRunnable();

	public TimeTicker() {
		this.handler = SystemContext.getInstance().getHandler();
	}

	private final class TickRunnable implements Runnable {
		@Override
		public void run() {
			DebugLog.logDebugFormatIfEnabled("TimeTicker", "onTick", new Object[0]);
			// Drops a tick that reaches this point after stop has cleared the flag.
			if (!running) {
				return;
			}
			ticks.dispatch(null);
			queueNextTick();
		}
	}

	private void queueNextTick() {
		long now = System.currentTimeMillis();
		// Half a second after the start of the next minute
		long millis = DateUtil.toMinutes(now) + 60000L + 500L - now;
		DebugLog.logDebugFormatIfEnabled("TimeTicker", "queueNextTick: next after " + millis + " ms", new Object[0]);
		this.handler.postDelayed(this.tickTask, millis);
	}

	public final void stop() {
		DebugLog.logDebugFormatIfEnabled("TimeTicker", "stop", new Object[0]);
		CoreUtils.assertTrue(this.running, "Ouch!");
		if (!this.running) {
			return;
		}
		this.running = false;
		this.handler.removeCallbacks(this.tickTask);
	}

	public final boolean isRunning() {
		return this.running;
	}

	public final void start() {
		DebugLog.logDebugFormatIfEnabled("TimeTicker", "start", new Object[0]);
		CoreUtils.assertFalse(this.running, "Ouch!");
		if (this.running) {
			return;
		}
		this.running = true;
		queueNextTick();
	}

}
