/*
 * Formats a map for logs, with entries in the map's own iteration order.
 */
package rs.lib.mp;

import java.util.Map;

/**
 * Map helpers.
 */
public final class MapUtil {
    private MapUtil() {
    }

    /**
     * One "key=value" line per entry, "" for an empty or null map.
     */
    public static String toLogString(Map<?, ?> map) {
        StringBuilder b = new StringBuilder();
        if (map == null) return "";
        for (Map.Entry<?, ?> e : map.entrySet()) {
            // A newline goes only before the entries after the first, so {a=1, b=2} gives
            // "a=1\nb=2" with no trailing newline.
            if (b.length() != 0) b.append('\n');
            b.append(e.getKey()).append('=').append(e.getValue());
        }
        return b.toString();
    }
}
