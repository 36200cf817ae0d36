/*
 * Wraps a Kotlin zero-argument function as a Runnable whose run invokes it and ignores the Unit
 * result.
 */
package rs.lib.gl;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

final class FunctionRunnable implements Runnable {

    @Override
    public final void run() {
        this.function.invoke();
    }

    FunctionRunnable(Function0<Unit> lambda) {
        this.function = lambda;
    }

    final Function0<Unit> function;
}
