/*
 * Passes model error text straight to Log2.error.
 */
package common.util;

import rs.lib.core.Log2;

/**
 * Error lines of the model code, written to the app log.
 */
public final class Logger {
    private Logger() {
    }

    public static void error(String text) {
        Log2.error(text);
    }
}
