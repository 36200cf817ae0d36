/*
 * Returns the literals "true" or "false"; the private constructor keeps the class from being
 * instantiated.
 */
package rs.lib.util;

/**
 * Formats a flag as the text analytics parameters carry.
 */
public final class BoolFormat {
    private BoolFormat() {
    }

    public static String format(boolean value) {
        return value ? "true" : "false";
    }
}
