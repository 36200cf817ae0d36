/*
 * Groups static helpers: null-tolerant equality, parsers that return 0 or NaN instead of throwing,
 * stack-trace text, assertions that throw only when Debug2 flags allow it, great-circle distance,
 * an order-keeping map copy, UTF-8 stream reading, and checks against the main-thread dispatcher.
 */
package rs.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import app.core.SystemContext;

import rs.lib.core.Debug2;
import rs.lib.mp.collection.InsertionOrderMap;
import rs.lib.mp.file.FileUtil;

public class CoreUtils {
    /**
     * Two nulls are equal and one null is not; otherwise o1.equals(o2) decides.
     */
    public static boolean areEqual(Object o1, Object o2) {
        if (o1 == null) {
            return o1 == o2;
        }

        if (o2 == null) return false;

        return o1.equals(o2);

    }

    public static boolean equal(Object o1, Object o2) {
        return areEqual(o1, o2);
    }

    public static int floorPowerOfTwo(int v) {
        // Non-positive input returns 1; otherwise the base-2 logarithm is floored, so 100 gives
        // 2^6 = 64.
        if (v <= 0) return 1;
        double lg2 = Math.log(v)/Math.log(2);
        lg2 = Math.floor(lg2);
        return (int)Math.pow(2, lg2);
    }

    public static int parseIntSafe(String s) {
        int rv = 0;
        // Null, empty and unparsable text all give 0, the same result as a real "0".
        if (s == null || "".equals(s)) return 0;
        try {
            rv = Integer.parseInt(s);
        } catch (NumberFormatException e) {
        }
        return rv;
    }

    public static String currentTimeHex() {
       return Long.toHexString(System.currentTimeMillis());
    }

    public static String stackTraceWithCauses(Throwable t, boolean includeMessage) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        String v = sw.toString();
        Throwable cause = t.getCause();
        // Each cause's own printStackTrace text is appended after ", cause...", recursing down the
        // chain; with false, only the top trace is returned.
        if (includeMessage && cause != null) {
            v += ", cause...\n" + stackTraceWithCauses(cause, includeMessage);
        }
        return v;
    }

    public static String stackTraceToString(Throwable t) {
        return stackTraceWithCauses(t, false);
    }

    public static String stackTraceElementsToString(StackTraceElement[] trace) {
        int i = 0;
        if (trace == null) return "";
        StringBuilder sb = new StringBuilder();
        for (; i < trace.length; i++) {
            sb.append(trace[i]).append("\n");
        }

        return sb.toString();
    }

    public static float parseFloatSafe(String s) {
        if (s == null) return Float.NaN;
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException e) {
        }
        return Float.NaN;
    }

    public static boolean containsString(String[] a, String s) {
        if (a.length == 0) {
            return false;
        }
        // Items must be non-null, since each one is the receiver of equals; a null s simply never
        // matches.
        for (String item : a) {
            if (item.equals(s)) return true;
        }

        return false;
    }

    public static void assertTrue(boolean v, String message) {
        if (!v && Debug2.throwOnError) throw new RuntimeException(message);
    }

    public static void assertFalse(boolean v, String message) {
        // Gated by Debug2.throwOnAssert, while the other assertions use throwOnError; with the
        // flag off, a failed check is silent.
        if (v && Debug2.throwOnAssert) throw new RuntimeException(message);
    }

    public static void assertNull(Object o, String message) {
        if (o != null && Debug2.throwOnError) throw new RuntimeException(message);
    }

    public static void assertNotNull(Object o, String message) {
        if (o == null && Debug2.throwOnError) throw new RuntimeException(message);
    }

    public static void assertEquals(int v1, int v2) {
        if (v1 != v2 && Debug2.throwOnError) {
            throw new RuntimeException(String.format("Excepted %d but was %d", v1, v2));
        }

    }

    public static int compareFloats(float v1, float v2) {
        // NaN is neither less nor greater than anything, so it compares as 0.
        if (v1 < v2) return -1;
        if (v1 > v2) return 1;
        return 0;
    }

    public static void rethrowIfDebug(Exception e) {
        if (Debug2.throwOnError) {
            throw new RuntimeException(e);
        }
    }

    public static double haversineDistance(double lat1, double lng1, double lat2, double lng2) {
        double earthRadius = 6371; //kilometers
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double sindLat = Math.sin(dLat / 2);
        double sindLng = Math.sin(dLng / 2);
        double v = sindLat * sindLat
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * sindLng * sindLng;
        double c = 2 * Math.atan2(Math.sqrt(v), Math.sqrt(1 - v));
        // The radius is in kilometres, so the result is scaled to metres; one degree of latitude
        // along a meridian gives about 111195 m.
        return (earthRadius * c) * 1000;
    }

    public static InsertionOrderMap copyMap(InsertionOrderMap map) {
        InsertionOrderMap rv = new InsertionOrderMap();
        // Walks getOrder() so that the copy keeps the source's insertion order.
        for (int i = 0; i < map.size(); i++) {
            Object key = map.getOrder().get(i);
            rv.put(key, map.get(key));
        }

        return rv;
    }

    /**
     * Decodes the whole stream as UTF-8; an IOException is printed and null is returned.
     */
    public static String readStreamToString(InputStream stream) {
        try {
            // Reads until the end of the stream.
            String str = new String(FileUtil.readAllBytes(stream), "UTF-8");

            return str;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public static void clearPending() {
        SystemContext.getInstance().mainThreadDispatcher.runPending();
    }

    public static void assertNotWorkerThread() {
        if (SystemContext.getInstance().mainThreadDispatcher.isWorkerThread()) {
            throw new RuntimeException("Not worker thread");
        }
    }
}
