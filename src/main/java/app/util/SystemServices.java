/*
 * Wraps runtime and URI permission checks, persisted URI grants and the widget manager lookup,
 * branching on the running API level where the platform API differs.
 */
package app.util;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;

public class SystemServices {
    public static boolean hasPermission(Context context, String permissionName) {
        // Before Android 6.0, permissions are granted at install time, so every permission is
        // reported as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return context.checkSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasReadUriPermission(Context context, Uri uri) {
        // Checks the process that sent the current binder call; outside a binder call, these
        // return this process's own ids.
        int pid = Binder.getCallingPid();
        int uid = Binder.getCallingUid();
        int perm = context.checkUriPermission(uri, pid, uid, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return perm == PackageManager.PERMISSION_GRANTED;
    }

    public static void takePersistableUriPermission2(Context context, Uri uri) {
        // Persists both read and write access across restarts; this succeeds only if the grant was
        // offered as persistable.
        context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    public static AppWidgetManager getAppWidgetManager(Context context) {
        int sdkInt = Build.VERSION.SDK_INT;
        // Below Lollipop, the manager is obtained through getInstance rather than as a system
        // service.
        if (sdkInt < Build.VERSION_CODES.LOLLIPOP) {
            return AppWidgetManager.getInstance(context);
        }
        return (AppWidgetManager) context.getSystemService(Context.APPWIDGET_SERVICE);
    }

    public static boolean hasReadWriteUriPermission(Context context, Uri uri) {
        int pid = Binder.getCallingPid();
        int uid = Binder.getCallingUid();
        // Returns true only when both flags are granted; a read-only grant fails the check.
        int perm = context.checkUriPermission(uri, pid, uid, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return perm == PackageManager.PERMISSION_GRANTED;
    }
}
