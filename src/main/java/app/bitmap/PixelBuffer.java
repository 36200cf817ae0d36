/*
 * Base class for pixel storage: it holds width, height and an ownership flag, and leaves release,
 * loading and buffer access to subclasses. Static bookkeeping records a label for each tracked
 * buffer. Every update is posted to the main thread dispatcher, so the figures change only after
 * the posted work runs.
 */
package app.bitmap;

import android.content.res.AssetManager;

import java.nio.Buffer;
import java.util.ArrayList;

import app.core.SystemContext;

public abstract class PixelBuffer {
	/**
	 * Goes up by one per trackLabel and down by one per untrackLabel, so it counts tracked buffers
	 * rather than bytes.
	 */
	private static long allocatedBytes;
	/**
	 * May hold duplicates; an untrack removes only the first matching label.
	 */
	private static ArrayList<String> liveLabels = new ArrayList<>();
	
	protected boolean owned;
	protected int width;
	protected int height;

	public static void untrackLabel(String label) {
		SystemContext.getInstance().mainThreadDispatcher.post(() -> {
			allocatedBytes--;
			liveLabels.remove(label);
			return null;
		});
	}

	public static void trackLabel(String label) {
		SystemContext.getInstance().mainThreadDispatcher.post(() -> {
			allocatedBytes++;
			liveLabels.add(label);
			return null;
		});
	}
	
	public int getHeight() {
		return this.height;
	}
	
	public int getWidth() {
		return this.width;
	}
	
	public static String describeLabels() {
		StringBuffer sb = new StringBuffer();
		for (String s : liveLabels) {
			sb.append(s);
			sb.append("\n");
		}
		
		return sb.toString();
	}

	public static long getAllocatedBytes() {
		return allocatedBytes;
	}
	
	public abstract void release(String label);
	/**
	 * Package-private; BitmapManager uses it to detect buffers that were freed while still cached.
	 */
	abstract boolean isReleased();
	
	public abstract void loadFromAsset(AssetManager am, String path);
	public abstract void loadFromPath(String path);
	
	public abstract Buffer getBuffer();
}
