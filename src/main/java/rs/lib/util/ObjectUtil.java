/*
 * equal treats two nulls as equal and otherwise defers to a.equals(b); areEqual is the same test
 * under another name.
 */
package rs.lib.util;

/**
 * Null-safe equality.
 */
public final class ObjectUtil {

    private ObjectUtil() {
    }

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean areEqual(Object a, Object b) {
        return equal(a, b);
    }
}
