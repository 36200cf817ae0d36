/*
 * Runnable that invokes a Kotlin function; MainThreadDispatcher uses this type to tell delayed
 * posts apart.
 */
package app.eventloop;

import kotlin.jvm.functions.Function0;

final class DelayedRunnable implements Runnable {
    final Function0 lambda;

    @Override
    public final void run() {
        this.lambda.invoke();
    }

    DelayedRunnable(Function0 lambda) {
        super();
        this.lambda = lambda;
    }
}
