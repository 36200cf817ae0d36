/*
 * Creates, decodes, PNG-encodes and recycles bitmaps, and logs a process-wide count of live
 * bitmaps. Blank creation and decodeBitmap raise the count, recycleBitmap lowers it, and
 * compressToPng leaves it unchanged. The count is only logged. It matches reality only if every
 * bitmap obtained here is released through recycleBitmap and not by calling recycle directly.
 */
package yo.valdero.core.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

import app.valdero.utils.AppLog;

public class BitmapAllocationHelper {
    /**
     * Shared by all callers. Every helper here reads it only to build a debug log line.
     */
    private static volatile int allocationCounter = 0;

    public static Bitmap createBlankBitmapLike(Bitmap bitmap) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888); // mutable is default
        // Sets every pixel to transparent, so callers get an empty ARGB layer of the same size as
        // the source to draw on.
        result.eraseColor(Color.TRANSPARENT);

        incrementCounter();
        return result;
    }

    public static Bitmap createBlankBitmap(int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); // mutable is default
        result.eraseColor(Color.TRANSPARENT);

        incrementCounter();
        return result;
    }

    public static void recycleBitmap(Bitmap bitmap) {
        // A null bitmap is ignored, and the counter is left unchanged.
        if(bitmap != null) {
            bitmap.recycle();
            decrementCounter();
        }
    }

    private static void decrementCounter() {
        allocationCounter--;
        AppLog.debug("BitmapAllocationHelper", "recycle: counter %d", allocationCounter);
    }

    public static Bitmap decodeBitmap(byte[] data) {
        AppLog.info("BitmapAllocationHelper", "decode: started");
        long t = System.currentTimeMillis();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Requests a mutable result so it can be edited in place, like the blank bitmaps above.
        options.inMutable = true;
        Bitmap result = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        AppLog.info("BitmapAllocationHelper", "decode: finished in %d ms", System.currentTimeMillis() - t);

        incrementDecodeCounter();
        return result;
    }

    private static void incrementDecodeCounter() {
        allocationCounter++;
        AppLog.debug("BitmapAllocationHelper", "allocation: (decode) counter %d", allocationCounter);
    }

    public static byte[] compressToPng(Bitmap bitmap) {
        AppLog.info("BitmapAllocationHelper", "compress: compressing ...");
        long t = System.currentTimeMillis();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the output. The whole encoded
        // image is buffered in memory before being returned.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] result = baos.toByteArray();
        AppLog.info("BitmapAllocationHelper", "compress: compressing finished in %d ms", System.currentTimeMillis() - t);
        return result;
    }

    private static void incrementCounter() {
        allocationCounter++;
        AppLog.debug("BitmapAllocationHelper", "allocation: counter %d", allocationCounter);
    }
}
