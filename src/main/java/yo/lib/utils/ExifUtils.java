/*
 * Static helper, never instantiated, that turns an image stream's EXIF orientation tag into a
 * rotation angle.
 */
package yo.lib.utils;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the EXIF orientation of an image.
 */
public final class ExifUtils {

    private ExifUtils() {
    }

    /**
     * Returns the clockwise rotation in degrees (0, 90, 180 or 270) that the EXIF orientation asks
     * for; 0 when there is none. A stream that can't be read throws a RuntimeException.
     */
    public static int getRotation(InputStream inputStream) {
        int orientation;
        try {
            // A missing tag defaults to ORIENTATION_NORMAL, which falls to the default case and
            // yields 0.
            orientation = new ExifInterface(inputStream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            throw new IllegalStateException("exif not read", e);
        }
        switch (orientation) {
            // Each mirrored orientation is grouped with one rotation and returns only that angle;
            // the mirroring itself is not reported, and any unknown value returns 0.
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return 270;
            default:
                return 0;
        }
    }
}
