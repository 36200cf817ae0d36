/*
 * Debug-only helpers: one checks the package name case-insensitively against a fixed sample id,
 * and the other writes the last landscape name to a private preferences file with apply(), which
 * saves asynchronously.
 */
package app.valdero.utils;

import android.content.Context;

public class DebugUtils {
    public static boolean isSampleApp(Context context) {
        return context.getPackageName().equalsIgnoreCase("yo.valdero.sample");
    }

    public static void saveLastLandscape(Context context, String name) {
        context.getSharedPreferences("sky_eraser_debug_preferences", Context.MODE_PRIVATE).edit().putString("last_landscape", name).apply();
    }
}
