package rs.lib.mp.dispatch;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.mp.Ticker;
import rs.lib.mp.event.Signal;
import rs.lib.mp.time.NativeCalendar;

/**
 * Per-thread dispatch context: posting work, timers and the calendars used by the time utilities.
 */
public interface Controller {

	void cancelScheduled();

	/**
	 * Posts the runnable to run once.
	 */
	void postOnce(Function0<Unit> runnable);

	void postDelayed(Function0<Unit> runnable, long millis);

	void addTicker(Ticker ticker);

	Signal<?> getDispatcher();

	void postAfterFrame(Function0<Unit> runnable);

	Deferrer getDeferrer();

	/**
	 * Posts the runnable for deferred running.
	 */
	void postDeferred(Function0<Unit> runnable);

	NativeCalendar getCalendar();

	boolean isPaused();

	boolean isDisposed();

	NativeCalendar getUtcCalendar();
}
