/*
 * Pixel buffer backed by an IntBuffer, with one int per pixel. create allocates a fresh buffer
 * through ByteBufferUtil and marks it owned, so release frees it. wrap views a caller's int array
 * and is not owned, so release only untracks the label and drops the reference.
 */
package app.bitmap;

import android.content.res.AssetManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import rs.lib.util.ByteBufferUtil;

public class IntBufferPixelBuffer extends PixelBuffer {
	private IntBuffer buffer;

	private IntBufferPixelBuffer(IntBuffer buffer, int width, int height, boolean owned) {
		this.buffer = buffer;
		this.width = width;
		this.height = height;
		this.owned = owned;
	}

	public static PixelBuffer create(int width, int height, String label) {
		trackLabel(label);
		// width*height*4 bytes become one int per pixel, e.g. 256x256 gives 262,144 bytes and
		// 65,536 ints; the rewind makes the int view start at byte 0.
		IntBuffer buffer = ((ByteBuffer) ((Buffer) ByteBufferUtil
				.createBuffer(width * height * 4))
				.rewind())
				.asIntBuffer();
		return new IntBufferPixelBuffer(buffer, width, height, true);
	}

	public static IntBufferPixelBuffer wrap(int[] data, int width, int height, String label) {
		trackLabel(label);
		IntBuffer buffer = IntBuffer.wrap(data);
		return new IntBufferPixelBuffer(buffer, width, height, false);
	}
	
	@Override
	public void release(String label) {
		untrackLabel(label);

		if (this.owned) {
			if (this.buffer != null) {
				ByteBufferUtil.releaseBuffer(this.buffer);
			}
		}

		// Nulling the buffer is what isReleased checks.
		this.buffer = null;
	}

	@Override
	boolean isReleased() {
		return this.buffer == null;
	}

	@Override
	public Buffer getBuffer() {
		return this.buffer;
	}

	@Override
	public void loadFromAsset(AssetManager am, String path) {
		ByteBufferUtil.loadFromAsset(am, this.buffer, path);
	}
	
	@Override
	public void loadFromPath(String path) {
		ByteBufferUtil.loadFromPath(this.buffer, path);
	}
}
