/*
 * Static helper class with a private constructor; its one method closes a Closeable while
 * swallowing IOException.
 */
package yo.lib.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public final class IoUtils {

    private IoUtils() {
    }

    /**
     * Closes the stream if there is one; a failure while closing is ignored.
     */
    public static void closeSilently(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            // Only IOException is caught; runtime exceptions still propagate.
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
