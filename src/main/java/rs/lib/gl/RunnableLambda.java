/*
 * Adapts a GlRunnable to a Kotlin zero-argument function: invoke runs it and returns Unit, and
 * super(0) gives the lambda arity zero.
 */
package rs.lib.gl;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import rs.lib.core.GlRunnable;

final class RunnableLambda extends Lambda<Unit> implements Function0<Unit> {

    @Override
    public Unit invoke() {
        this.invokeRunnable();
        return Unit.INSTANCE;
    }

    public final void invokeRunnable() {
        this.runnable.run();
    }

    RunnableLambda(GlRunnable runnable) {
        super(0);
        this.runnable = runnable;
    }

    final GlRunnable runnable;
}
