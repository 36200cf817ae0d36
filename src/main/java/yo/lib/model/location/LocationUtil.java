/*
 * Static helpers that convert location ids between the bare and prefixed forms and read the number
 * out of them; only ids made entirely of digits get the prefix.
 */
package yo.lib.model.location;

/**
 * Location ids: a GeoNames id is kept as "gn:" + number; other ids ("#home", "auto") stay as they are.
 */
public final class LocationUtil {
    public static final String GN_PREFIX = "gn:";

    /**
     * "2640729" and "gn:2640729" both give "gn:2640729"; null gives null.
     */
    public static String normalizeIdOrNull(String id) {
        if (id == null) return null;
        if (id.startsWith(GN_PREFIX)) return id;
        if (isNumber(id)) return GN_PREFIX + id;
        // Ids that are not all digits, such as "#home" or "auto", come back unchanged.
        return id;
    }

    /**
     * Same as normalizeIdOrNull, so null in gives null out.
     */
    public static String normalizeId(String id) {
        return normalizeIdOrNull(id);
    }

    public static String normalizeIdNotNull(String id) {
        if (id == null) throw new IllegalArgumentException("id is null");
        return normalizeIdOrNull(id);
    }

    /**
     * "gn:2640729" gives "2640729".
     */
    public static String stripGn(String id) {
        if (id != null && id.startsWith(GN_PREFIX)) return id.substring(GN_PREFIX.length());
        return id;
    }

    /**
     * The GeoNames number of the id, 0 when the id is not a number.
     */
    public static long getLong(String id) {
        String s = stripGn(id);
        // Example: "gn:abc" strips to "abc", which is not all digits, so the result is 0.
        if (!isNumber(s)) return 0;
        // All digits can still overflow a long, for example a 20-digit id; that case also gives 0.
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isNumber(String s) {
        // null counts as not a number, so it is never prefixed or parsed.
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) return false;
        }
        return true;
    }
}
