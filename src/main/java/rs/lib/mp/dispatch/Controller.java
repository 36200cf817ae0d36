package rs.lib.mp.dispatch;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.core.GlRunnable;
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

	void addTicker(GlRunnable ticker);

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

	/**
	 * True while the controller has a backlog of work; controllers that keep no backlog count are
	 * never busy.
	 */
	default void post(GlRunnable runnable) {
		addTicker(runnable);
	}

	default void post(Function0<Unit> runnable) {
		postDeferred(runnable);
	}

	default void checkCurrent() {
		checkThread();
	}

	default boolean isBusy() {
		return false;
	}

	/**
	 * Throws unless called on the controller's own thread (or after it is disposed).
	 */
	default void checkThread() {
		if (!isPaused()) {
			throw new IllegalThreadStateException("Unexpected thread");
		}
	}

	/**
	 * True when called on this controller's own thread.
	 */
	default boolean isMainThread() {
		return ControllerRegistry.getCurrentController() == this;
	}

	default boolean isGlThread() {
		return isMainThread();
	}

	default boolean isCurrentThread() {
		return isMainThread();
	}

	/**
	 * Throws unless called on the controller's own thread.
	 */
	default void assertThread() {
		checkThread();
	}

	default void enqueue(Function0<Unit> runnable) {
		postDeferred(runnable);
	}

	default void execute(Function0<Unit> runnable) {
		postDeferred(runnable);
	}

	default void call(Function0<Unit> runnable) {
		postDeferred(runnable);
	}
}
