/*
 * Pixel buffer backed by a ByteBuffer. Its only factory wraps a caller's byte array, registers the
 * label and marks the buffer not owned. Because of that, release skips freeing through
 * ByteBufferUtil and only untracks the label and drops the reference.
 */
package app.bitmap;

import android.content.res.AssetManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import rs.lib.util.ByteBufferUtil;

public class ByteBufferPixelBuffer extends PixelBuffer {
	private ByteBuffer buffer;

	private ByteBufferPixelBuffer(ByteBuffer buffer, int width, int height, boolean owned) {
		this.buffer = buffer;
		this.width = width;
		this.height = height;
		this.owned = owned;
	}
	
	public static ByteBufferPixelBuffer wrap(byte[] data, int width, int height, String label) {
		trackLabel(label);
		ByteBuffer buffer = ByteBuffer.wrap(data);
		return new ByteBufferPixelBuffer(buffer, width, height, false);
	}
	
	@Override
	public void release(String label) {
		if (this.owned) {
			if (this.buffer != null) {
				ByteBufferUtil.releaseBuffer(this.buffer);
			}
		}

		untrackLabel(label);
		// A null buffer is what isReleased reports as released, so this must stay the last step.
		this.buffer = null;
	}

	@Override
	boolean isReleased() {
		return this.buffer == null;
	}

	@Override
	public void loadFromAsset(AssetManager am, String path) {
		ByteBufferUtil.loadFromAsset(am, this.buffer, path);
	}

	@Override
	public void loadFromPath(String path) {
		ByteBufferUtil.loadFromPath(this.buffer, path);
	}
	
	@Override
	public Buffer getBuffer() {
		return this.buffer;
	}
}
