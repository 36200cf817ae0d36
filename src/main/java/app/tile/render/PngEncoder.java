/*
 * Encodes an Android Bitmap to PNG bytes through an in-memory stream. The quality argument of 100
 * has no effect because Android ignores quality for lossless PNG.
 */
package app.tile.render;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

final public class PngEncoder {

    public static final byte[] toPng(Bitmap bitmap) {
        return compressPng(bitmap);
    }

    private static byte[] compressPng(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        boolean isSuccess = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        // A false return from compress is raised as an IllegalStateException instead of returning
        // partial bytes.
        if (!isSuccess) {
            throw new IllegalStateException("Check failed.");
        }
        return outputStream.toByteArray();
    }
}
