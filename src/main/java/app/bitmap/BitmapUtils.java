/*
 * Helpers for bitmaps: one reads a rectangle of the current OpenGL framebuffer into an ARGB_8888
 * bitmap, flipping its rows so the bottom-up GL data comes out top-down. The other rotates a
 * bitmap by a number of degrees.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.core.DebugLog;
import app.util.DeviceUtils;

import rs.lib.util.CoreUtils;

public class BitmapUtils {
	public BitmapUtils() {
	}

	public static Bitmap readPixels(int gx, int gy, int w, int h) {
		// Four bytes per RGBA pixel, e.g. 100x50 needs 20,000 bytes.
		ByteBuffer byteBuffer = ByteBuffer.allocate(w * h * 4);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		GLES20.glReadPixels(gx, gy, w, h,
				GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, byteBuffer);

		flipVertically(byteBuffer, w, h);

		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.copyPixelsFromBuffer(byteBuffer);
		byteBuffer.clear();
		return bmp;
	}

	/**
	 * Swaps rows from the two ends toward the middle: each pass reads the next top row, copies the
	 * matching bottom row over it, then writes the saved row at the bottom. For height 5, rows 0/4
	 * and 1/3 swap and row 2 stays.
	 */
	private static void flipVertically(ByteBuffer buffer, int width, int height) {
		int len = width * 4;
		byte[] dataLine = new byte[len];
		int i = 0;
		while (i++ < height / 2) {
			buffer.get(dataLine);
			System.arraycopy(buffer.array(), buffer.limit() - buffer.position(), buffer.array(), buffer.position() - len, len);
			System.arraycopy(dataLine, 0, buffer.array(), buffer.limit() - buffer.position(), len);
		}
		// Resets the position so the bitmap copy reads from the first byte.
		buffer.rewind();
	}

	/**
	 * A zero angle returns the input unchanged; otherwise the input is recycled when a new bitmap
	 * comes back, so callers must use only the returned one.
	 */
	public static Bitmap rotateBitmap2(Bitmap bm, int degrees) {
		if (degrees != 0) {
			Matrix m = new Matrix();
			m.setRotate((float) degrees);
			Bitmap resultBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, false);
			DebugLog.logInfo("rotateBitmap(), before recycle(), availableMb=" + DeviceUtils.getAvailableHeapMb() + ", width="
					+ bm.getWidth() + ", height=" + bm.getHeight());
			if (resultBm != bm) {
				bm.recycle();
			}
			DebugLog.logInfo("rotateBitmap(), after recycle(), availableMb=" + DeviceUtils.getAvailableHeapMb());

			CoreUtils.assertTrue(!resultBm.isRecycled(), "rotateBitmap: result is recycled!");
			if (resultBm.isRecycled()) {
				DebugLog.reportError("rotateBitmap: result is recycled!");
				return null;
			}
			bm = resultBm;
		}

		return bm;
	}
}
