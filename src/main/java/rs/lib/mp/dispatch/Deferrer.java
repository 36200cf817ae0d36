package rs.lib.mp.dispatch;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import rs.lib.core.ErrorLogger;
import rs.lib.core.Log2;

/**
 * Runs enqueued actions later, in batches, on the controller's deferred post; actions enqueued
 * while running are picked up by further passes.
 */
public final class Deferrer {
	/**
	 * Maximum number of recursive passes of work queue.
	 */
	private static final int MAX_STEPS = 120;
	private List<DeferredAction> queue;
	private final Function0<Unit> applyAction;
	private List<DeferredAction> pending;
	private Controller controller;
	private boolean disposed;
	private boolean applying;
	private boolean scheduled;

	public Deferrer(Controller controller) {
		this.controller = controller;
		final class ApplyLambda extends Lambda implements Function0 {
			@Override
			public Object invoke() {
				runScheduled();
				return Unit.INSTANCE;
			}

			public final void runScheduled() {
				scheduled = false;
				runUntilIdle();
			}

			ApplyLambda() {
				super(0);
			}
		}
		this.applyAction = new ApplyLambda();
		this.queue = new ArrayList();
		this.pending = new ArrayList();
	}

	/**
	 * Swaps the queue for a new list, so actions added meanwhile go into a separate container,
	 * then runs the swapped actions that were not cancelled.
	 */
	private final void flushQueue() {
		// The swap lets actions enqueued during this flush land in a fresh queue, while cancel can
		// still mark entries of the running batch through pending.
		List<DeferredAction> q = this.queue;
		this.queue = new ArrayList();
		this.pending = q;
		List<DeferredAction> list = this.pending;
		if (list == null) {
			Intrinsics.throwNpe();
			throw null;
		}
		for (DeferredAction x : list) {
			if (x.getDone()) {
				continue;
			}
			// An action may enqueue or cancel others; cancelled ones in this batch are skipped
			// through their done flag.
			x.getAction().invoke();
		}
		this.pending = new ArrayList();
	}

	/**
	 * Executes actions in the queue until there is no one left. Limits number of recursive passes in the while queue working.
	 * Some actions may produce other actions pretty endlessly, the purpose of method is to catch such endless cycles limiting number of passes.
	 */
	private final void runUntilIdle() {
		// While applying is set, enqueue adds to the queue without posting another run, since this
		// loop will drain it.
		this.applying = true;
		int n = 0;
		while (true) {
			List list = this.queue;
			if (list == null) {
				Intrinsics.throwNpe();
				throw null;
			}
			if (list.size() == 0) {
				break;
			}
			n++;
			flushQueue();
			// Stops after 121 passes so actions that keep enqueuing each other cannot loop
			// forever.
			if (n > Deferrer.MAX_STEPS) {
				break;
			}
		}
		this.applying = false;
		List queue = this.queue;
		if (queue == null) {
			Intrinsics.throwNpe();
			throw null;
		}
		// Only reached when the pass limit stopped the loop; one more flush is run and whatever
		// remains stays queued.
		if (queue.size() != 0) {
			ErrorLogger.Companion.report(new IllegalStateException("Deferrer.apply(), myQueue is not empty in the end, myQueue.length=" + this.queue.size()));
			flushQueue();
			Log2.log("after fix, myQueue.length=" + this.queue.size());
		}
		if (n > Deferrer.MAX_STEPS) {
			ErrorLogger.Companion.report(new IllegalStateException("Deferrer.apply(), too many steps, program is unstable, n=" + n));
		} else if (n > 5) {
			ErrorLogger.Companion.report(new IllegalStateException("Deferrer.apply(), many steps, be careful, n=" + n));
		}
	}

	/**
	 * Drops the queued actions without running them.
	 */
	public final void clear() {
		if (this.queue != null) {
			this.queue.clear();
		}
	}

	/**
	 * True while the function waits in the queue; clear() drops it without running it.
	 */
	public final boolean isQueued(Function0<Unit> f) {
		if (this.queue == null) return false;
		for (DeferredAction x : this.queue) {
			if (x.getAction() == f) return true;
		}
		return false;
	}

	/**
	 * Runs the queued actions now.
	 */
	public final void flush() {
		runUntilIdle();
	}

	public final void dispose() {
		this.disposed = true;
		List list = this.queue;
		if (list == null) {
			Intrinsics.throwNpe();
			throw null;
		}
		list.clear();
		// After this, enqueue, postToController and schedule throw, since they need the queue or
		// controller.
		this.queue = null;
		this.pending = null;
		this.controller = null;
	}

	/**
	 * The first enqueue while idle posts one run; later ones only add to the queue until that run
	 * clears scheduled.
	 */
	public final void enqueue(Function0<Unit> runnable, String name) {
		Intrinsics.checkParameterIsNotNull(runnable, "runnable");
		Intrinsics.checkParameterIsNotNull(name, "name");
		Controller controller_ = this.controller;
		if (controller_ != null) {
			controller_.cancelScheduled();
		}
		DeferredAction action = new DeferredAction(runnable, name);
		List list = this.queue;
		if (list == null) {
			Intrinsics.throwNpe();
			throw null;
		}
		list.add(action);
		if (this.scheduled || this.applying) {
			return;
		}
		this.scheduled = true;
		Controller controller__ = this.controller;
		if (controller__ == null) {
			Intrinsics.throwNpe();
			throw null;
		}
		controller__.postDeferred(this.applyAction);
	}

	/**
	 * Queues the runnable for the next deferred round.
	 */
	public final void defer(Function0<Unit> runnable) {
		enqueue(runnable, "defer");
	}

	public final void postToController(Function0<Unit> lambda) {
		Intrinsics.checkParameterIsNotNull(lambda, "lambda");
		Controller controller_ = this.controller;
		if (controller_ == null) {
			Intrinsics.throwNpe();
			throw null;
		}
		controller_.postDeferred(lambda);
	}

	/**
	 * Matches by reference to the exact function passed to enqueue; only the first match in each
	 * list is affected.
	 */
	public final void cancel(Function0<Unit> f) {
		Intrinsics.checkParameterIsNotNull(f, "f");
		Controller main = this.controller;
		if (main != null) {
			main.cancelScheduled();
		}
		if (this.disposed) {
			return;
		}
		List<DeferredAction> list = this.pending;
		if (list == null) {
			Intrinsics.throwNpe();
			throw null;
		}
		for (DeferredAction x : list) {
			if (f != x.getAction()) {
				continue;
			}
			// Marking rather than removing keeps the running batch's iteration intact.
			x.setDone(true);
			break;
		}
		List queue = this.queue;
		if (queue == null) {
			Intrinsics.throwNpe();
			throw null;
		}
		int n = queue.size();
		int i = 0;
		while (true) {
			if (i >= n) {
				i = -1;
				break;
			} else if (f == ((DeferredAction)queue.get(i)).getAction()) {
				break;
			} else {
				i++;
				continue;
			}
		}
		if (i == -1) {
			return;
		}
		queue.remove(i);
	}

	/**
	 * Posts a run without setting scheduled, so a following enqueue may post another.
	 */
	public final void schedule() {
		Controller controller_ = this.controller;
		if (controller_ != null) {
			controller_.postDeferred(this.applyAction);
		}
		else {
			Intrinsics.throwNpe();
			throw null;
		}
	}

	public static void setScheduled$p(rs.lib.mp.dispatch.Deferrer $this, boolean l__set_flag) {
		$this.scheduled = l__set_flag;
	}

	public static void runUntilIdle$p(rs.lib.mp.dispatch.Deferrer $this) {
		$this.runUntilIdle();
	}
}
