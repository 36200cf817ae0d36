/*
 * Runnable that calls a Kotlin zero-argument function and ignores its result, so the function can
 * be queued on the GL thread.
 */
package rs.lib.gl;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

final class InvokeRunnable implements Runnable {

    @Override
    public final void run() {
        this.function.invoke();
    }

    InvokeRunnable(Function0<Unit> function) {
        this.function = function;
    }

    private final Function0<Unit> function;
}
