/*
 * Executor that posts each command to a single Handler, held as one process-wide instance that
 * Companion.init sets and getInstance reads. Companion and companion are the same object. Calling
 * getInstance before init throws IllegalStateException.
 */
package yo.host.worker;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runs work on the main thread through its handler; workers use it for their future listeners.
 * HostLoadTask initializes it before any worker runs.
 */
public final class MainThreadExecutor implements Executor {
	public static final Companion Companion = new Companion();
	public static final Companion companion = Companion;
	private static MainThreadExecutor instance;
	private final Handler handler;

	private MainThreadExecutor(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void execute(Runnable command) {
		// Handler.post returns false when the looper is quitting and the command would never run,
		// so it is refused with RejectedExecutionException, as the Executor contract asks.
		if (!handler.post(command)) {
			throw new RejectedExecutionException(handler + " is shutting down");
		}
	}

	public static final class Companion {
		private Companion() {
		}

		public void init(Handler handler) {
			instance = new MainThreadExecutor(handler);
		}

		public MainThreadExecutor getInstance() {
			if (instance == null) {
				throw new IllegalStateException("MainThreadExecutor is not initialized");
			}
			return instance;
		}
	}
}
