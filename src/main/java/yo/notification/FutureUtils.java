/*
 * Blocks until a ListenableFuture finishes and returns its value; on cancellation, execution
 * failure or interruption it records the exception with the error logger and returns null.
 */
package yo.notification;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import rs.lib.core.ErrorLogger;

public final class FutureUtils {
    public static final <V> V safeGet(ListenableFuture<V> future) {
        V result = null;

        try {
            // Blocks the calling thread until the future completes.
            result = future.get();
        } catch (CancellationException e) {
            ErrorLogger.instance.recordException(e);
        } catch (ExecutionException e) {
            ErrorLogger.instance.recordException(e);
        } catch (InterruptedException e) {
            ErrorLogger.instance.recordException(e);
        }

        return result;
    }
}
