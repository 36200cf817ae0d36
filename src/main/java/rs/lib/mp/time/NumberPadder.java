/*
 * Only 0..9 get a leading zero: -5 gives "-5" and 123 gives "123".
 */
package rs.lib.mp.time;

/**
 * Two-digit padding for clock and date fields: 5 gives "05", 12 gives "12".
 */
public final class NumberPadder {
    public static String pad(int value) {
        return value >= 0 && value < 10 ? "0" + value : String.valueOf(value);
    }
}
