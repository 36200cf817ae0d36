/*
 * Integer.toString never groups digits and ignores the locale, so -1234 gives "-1234". Callers use
 * the single Companion instance, since the constructor is private.
 */
package rs.lib.util;

/**
 * Writes whole numbers in plain digits, with no grouping, whatever the locale: 12345 gives
 * "12345".
 */
public final class IntFormatter {
    public static final IntFormatter Companion = new IntFormatter();

    private IntFormatter() {
    }

    public CharSequence format(int value) {
        return Integer.toString(value);
    }
}
