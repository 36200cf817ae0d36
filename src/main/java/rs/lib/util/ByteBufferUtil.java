/*
 * createBuffer and the releaseBuffer overloads keep a running byte count in usedMemory, all
 * synchronized on the class. Release only lowers the count; the buffer's memory is freed when it
 * is garbage collected. loadFromAsset and loadFromPath decode an image and hand it to copyBitmap,
 * which picks the layout from the buffer's type and capacity.
 */
package rs.lib.util;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * Direct buffers for pixel data, and image files decoded into them. A buffer of 4 bytes per pixel
 * gets the RGBA bytes of the image; a buffer of 1 byte per pixel gets its red channel (luminance).
 */
public final class ByteBufferUtil {
	private static long usedMemory;

	private ByteBufferUtil() {
	}

	public static synchronized ByteBuffer createBuffer(int size) {
		// The count rises by the requested size and falls again only when the same buffer is
		// passed to releaseBuffer.
		usedMemory += size;
		return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
	}

	public static synchronized void releaseBuffer(ByteBuffer buffer) {
		usedMemory -= buffer.capacity();
	}

	public static synchronized void releaseBuffer(IntBuffer buffer) {
		// An IntBuffer's capacity counts ints, so it is turned into bytes at 4 each: 256 ints
		// count as 1024 bytes.
		usedMemory -= buffer.capacity() * 4L;
	}

	public static synchronized long getUsedMemory() {
		return usedMemory;
	}

	public static void loadFromAsset(AssetManager am, Buffer buffer, String path) {
		Bitmap bitmap;
		// The image is decoded while the stream is open, and the stream is closed before copying.
		// A read failure becomes an IllegalStateException naming the path.
		try (InputStream in = am.open(path)) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			throw new IllegalStateException("asset not loaded, path=" + path, e);
		}
		copyBitmap(bitmap, buffer, path);
	}

	public static void loadFromPath(Buffer buffer, String path) {
		copyBitmap(BitmapFactory.decodeFile(path), buffer, path);
	}

	private static void copyBitmap(Bitmap bitmap, Buffer buffer, String path) {
		if (bitmap == null) {
			throw new IllegalStateException("image not decoded, path=" + path);
		}
		int pixelCount = bitmap.getWidth() * bitmap.getHeight();
		// Rewound before writing so the pixels start at position 0, and again afterwards so
		// readers start there too.
		buffer.rewind();
		// A ByteBuffer with exactly one byte per pixel takes bits 16 to 23 of each ARGB pixel:
		// 0xFF336699 gives 0x33. Any other buffer gets the bitmap's raw pixels and must be large
		// enough to hold them.
		if (buffer instanceof ByteBuffer && buffer.capacity() == pixelCount) {
			int[] pixels = new int[pixelCount];
			bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
			ByteBuffer bytes = (ByteBuffer) buffer;
			for (int pixel : pixels) {
				bytes.put((byte) ((pixel >> 16) & 0xff));
			}
		} else {
			bitmap.copyPixelsToBuffer(buffer);
		}
		buffer.rewind();
		// Recycled at once, as its pixels now live in the buffer.
		bitmap.recycle();
	}
}
