/*
 * Provides one shared coroutine exception handler, built once in the static initializer, that logs
 * any uncaught coroutine failure and then rethrows it wrapped in a RuntimeException.
 */
package app.errors;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

import rs.lib.core.Log2;

public final class ExceptionHandlers {
    public static final CoroutineExceptionHandler handler;

    private ExceptionHandlers() {
    }

    private static final class CoroutineErrorHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
        public CoroutineErrorHandler(CoroutineContext.Key<?> key) {
            // Registering under CoroutineExceptionHandler.Key is how a coroutine context finds
            // this element as its exception handler.
            super(key);
        }

        @Override // kotlinx.coroutines.CoroutineExceptionHandler
        public void handleException(CoroutineContext context, Throwable exception) {
            // logs the failure, then rethrows it so it is never swallowed
            Log2.error(exception);
            throw new RuntimeException(exception);
        }
    }

    static {
        new ExceptionHandlers();
        handler = new CoroutineErrorHandler(CoroutineExceptionHandler.Key);
    }
}
