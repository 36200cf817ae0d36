/*
 * Gives the storage permission string and the content URI of the primary shared storage as fixed
 * values that do not depend on device state.
 */
package app.core.system.util;

import android.content.Context;
import android.net.Uri;

/**
 * The shared storage the app keeps its folder on.
 */
public final class StorageUtils {
    private StorageUtils() {
    }

    public static String getStoragePermission() {
        return "android.permission.WRITE_EXTERNAL_STORAGE";
    }

    /**
     * The primary shared storage in the root form of the external storage documents provider.
     */
    public static Uri getStorageUri(Context context) {
        return Uri.parse("content://com.android.externalstorage.documents/root/primary");
    }
}
