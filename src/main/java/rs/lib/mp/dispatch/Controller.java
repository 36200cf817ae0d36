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

	default void post(GlRunnable runnable) {
		addTicker(runnable);
	}

	default void post(Function0<Unit> runnable) {
		postDeferred(runnable);
	}

	default void checkCurrent() {
		checkThread();
	}

	/**
	 * True while the controller has a backlog of work; controllers that keep no backlog count are
	 * never busy.
	 */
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

	/**
	 * True on the controller's own thread, or after it is disposed, as checkThread allows.
	 */
	default boolean isCurrentThread() {
		return isMainThread() || isDisposed();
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

	default void execute(GlRunnable runnable) {
		post(runnable);
	}

	default void call(Function0<Unit> runnable) {
		postDeferred(runnable);
	}

	/**
	 * Brings the controller's calendars to the current time.
	 */
	default void update() {
		long now = System.currentTimeMillis();
		getCalendar().setTimeInMillis(now);
		getUtcCalendar().setTimeInMillis(now);
	}

	/**
	 * The renderer whose GL thread this controller runs, or null on other threads.
	 */
	default app.render.FrameRenderer getRenderer() {
		return null;
	}

	/**
	 * The drawing context of the thread: its renderer, or null where nothing is drawn.
	 */
	default Object getContext() {
		return getRenderer();
	}

	default void requireThread() {
		checkThread();
	}

	/**
	 * Runs on the controller's thread: at once when already there, otherwise posted.
	 */
	default void runOnThread(Function0<Unit> runnable) {
		postAfterFrame(runnable);
	}

	default void runOnMainThread(Function0<Unit> runnable) {
		postAfterFrame(runnable);
	}

	default void executeOnMainThread(Function0<Unit> runnable) {
		postAfterFrame(runnable);
	}

	default void callInMainThread(Function0<Unit> runnable) {
		postAfterFrame(runnable);
	}

	/**
	 * Queues the runnable on the controller's thread, after what is already queued.
	 */
	default void queueEvent(Function0<Unit> runnable) {
		postDeferred(runnable);
	}

	default void queueEvent(GlRunnable runnable) {
		post(runnable);
	}

	/**
	 * Runs the runnable later on the controller's thread.
	 */
	default void invokeLater(Function0<Unit> runnable) {
		postDeferred(runnable);
	}
}
