/*
 * Wraps one queued function with a done flag; Deferrer.cancel sets the flag on actions already
 * swapped into its pending list, and flushQueue skips flagged ones instead of running them.
 */
package rs.lib.mp.dispatch;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class DeferredAction {
	private final Function0<Unit> action;
	private boolean done;

	public DeferredAction(Function0<Unit> lambda, String name) {
		Intrinsics.checkParameterIsNotNull(lambda, "lambda");
		Intrinsics.checkParameterIsNotNull(name, "name");
		this.action = lambda;
	}

	public final Function0<Unit> getAction() {
		return this.action;
	}

	public final boolean getDone() {
		return this.done;
	}

	public final void setDone(boolean value) {
		this.done = value;
	}
}
