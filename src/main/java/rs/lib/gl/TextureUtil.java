/*
 * Reads a bitmap's pixels with getPixels as ARGB ints and repacks them for GL upload. The result
 * is either ints whose bytes in memory read R, G, B, A, or byte arrays filled one byte at a time.
 * The int path depends on the platform's byte order, fixed once when the class loads; the byte
 * path does not. Every method sizes its array as width times height pixels.
 */
package rs.lib.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteOrder;

import app.bitmap.ByteBufferPixelBuffer;
import app.bitmap.IntBufferPixelBuffer;

/**
 * Turns bitmaps into pixel buffers laid out for glTexImage2D with GL_UNSIGNED_BYTE: R, G, B, A
 * bytes per pixel with straight (not premultiplied) alpha, or one byte per pixel for alpha.
 */
public final class TextureUtil {
    public static final int FORMAT_DEFAULT = GLES20.GL_RGBA;
    public static final int FORMAT_ALPHA = GLES20.GL_ALPHA;

    /**
     * Native order decides which int layout toRgba builds, since an int stored in native order
     * puts its low byte first on little-endian devices.
     */
    private static final boolean LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;

    private TextureUtil() {
    }

    public static IntBufferPixelBuffer createPixelBuffer(Bitmap bitmap, String label) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = toRgba(pixels[i]);
        }
        return IntBufferPixelBuffer.wrap(pixels, w, h, label);
    }

    /**
     * FORMAT_ALPHA keeps only the alpha of each pixel; any other format gives RGBA bytes.
     */
    public static ByteBufferPixelBuffer createPixelBuffer(Bitmap bitmap, int format, String label) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        if (format == FORMAT_ALPHA) {
            byte[] data = new byte[w * h];
            for (int i = 0; i < pixels.length; i++) {
                // The top byte of the ARGB int is alpha, written as one byte per pixel.
                data[i] = (byte) (pixels[i] >>> 24);
            }
            return ByteBufferPixelBuffer.wrap(data, w, h, label);
        }
        byte[] data = new byte[w * h * 4];
        for (int i = 0, j = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // Casting to byte keeps the low 8 bits, so each shift selects one channel. The bytes
            // are written as R, G, B, A whatever the byte order.
            data[j++] = (byte) (c >> 16);
            data[j++] = (byte) (c >> 8);
            data[j++] = (byte) c;
            data[j++] = (byte) (c >>> 24);
        }
        return ByteBufferPixelBuffer.wrap(data, w, h, label);
    }

    /**
     * Like createPixelBuffer, but fully transparent pixels take the RGB of transparentColor, so
     * filtering at the edges of transparent areas blends toward that colour.
     */
    public static IntBufferPixelBuffer bitmapToPixelBuffer(Bitmap bitmap, String label, int transparentColor) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Alpha is masked off, so a replaced pixel stays fully transparent: 0xFFFFFFFF becomes
        // transparent white. Partly transparent pixels keep their own colour.
        int rgb = transparentColor & 0xffffff;
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            pixels[i] = toRgba((c >>> 24) == 0 ? rgb : c);
        }
        return IntBufferPixelBuffer.wrap(pixels, w, h, label);
    }

    /**
     * ARGB colour to an int whose bytes in memory read R, G, B, A.
     */
    private static int toRgba(int argb) {
        int a = argb >>> 24;
        int r = (argb >> 16) & 0xff;
        int g = (argb >> 8) & 0xff;
        int b = argb & 0xff;
        if (LITTLE_ENDIAN) {
            // Half-transparent red, 0x80FF0000, becomes 0x800000FF, which is stored low byte first
            // as FF 00 00 80.
            return (a << 24) | (b << 16) | (g << 8) | r;
        }
        return (r << 24) | (g << 16) | (b << 8) | a;
    }
}
