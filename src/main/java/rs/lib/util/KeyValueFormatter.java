/*
 * Joins arguments in pairs, with key and value run together and pairs separated by ", ": ("a=",
 * "1", "b=", "2") gives "a=1, b=2". The argument count must be even.
 */
package rs.lib.util;

public class KeyValueFormatter {
    public static String formatPairs(String... args) {
        StringBuilder b = new StringBuilder();
        int n = args.length;
        int i = 0;
        while (i < n) {
            b.append(args[i]);
            b.append(args[i + 1]);
            i += 2;
            if (i < n) {
                b.append(", ");
            }
        }

        return b.toString();
    }
}
