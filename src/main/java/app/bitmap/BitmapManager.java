/*
 * Keeps a reference-counted cache of pixel buffers, keyed by string, so that callers needing the
 * same resource or file share one load and one buffer. Each key maps to an entry holding its
 * number of outstanding requests, the load task in progress and the loaded buffer. Request calls
 * create the entry and raise its count, and release calls lower it. The last release cancels any
 * pending load on the main thread dispatcher, frees the buffer and drops the entry. Load tasks
 * report back through onLoadTaskStart and onLoadTaskFinish, which store the finished buffer, or
 * free it when nobody still holds the key.
 */
package app.bitmap;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.core.DebugLog;
import app.core.SystemContext;

import rs.lib.core.ErrorLogger;

public class BitmapManager {
	/**
	 * Stays null until init runs, so getInstance returns null before that.
	 */
	private static BitmapManager instance = null;
	
	/**
	 * One entry per key; requestCount counts request calls not yet matched by a release, task is
	 * the load in progress and bitmap is its result once stored.
	 */
	private static class CacheItem {
		public BitmapLoadTask task = null;
		public PixelBuffer bitmap = null;
		public int requestCount = 0;
	}
	private Context context;
	private Map<String, CacheItem> cache = new HashMap<String, CacheItem>();

	private BitmapManager(Context context) {
		this.context = context;
	}
	
	public static void init(Context context) {
		instance = new BitmapManager(context);
	}
	
	/**
	 * The entry must already exist, created by a request call; if it does not, a failure is
	 * reported and the task is not attached.
	 */
	synchronized void onLoadTaskStart(BitmapLoadTask task) {
		String key = task.getKey();
		if (DebugLog.frameLogEnabled) {
			DebugLog.logInfo("BitmapManager.onLoadTaskStart(), key=" + key);
		}
		CacheItem item = (CacheItem) this.cache.get(key);
		if (item == null) {
			DebugLog.failWithStack("BitmapManager.onLoadTaskStart(), task not found, path=" + task.getPath());
			return;
		}

		item.task = task;
	}

	/**
	 * A cancelled or failed task only detaches itself; a success with no buffer is logged and
	 * dropped; a buffer already released throws; otherwise the buffer is freed if no requester
	 * remains, or stored in the entry.
	 */
	synchronized void onLoadTaskFinish(BitmapLoadTask task) {
		String key = task.getKey();
		if (DebugLog.frameLogEnabled) {
			DebugLog.logInfo("BitmapManager.onLoadTaskFinish(), key=" + key + ", task.cancelled=" + task.isCancelled());
		}
		CacheItem item = (CacheItem) this.cache.get(key);
		PixelBuffer pixelBuffer = task.getPixelBuffer();
		// Cancelled or failed loads leave the entry in place but detach the finished task from it.
		if (task.isCancelled() || (task.getError() != null)) {
			// The task is cleared only while the entry still points at it, so another task
			// attached under the same key is left alone.
			if (item != null && item.task == task) {
				item.task = null;
			}
			return;
		}

		if (pixelBuffer == null) {
			ErrorLogger.setValue("key", key);
			ErrorLogger.logException(new IllegalStateException("bitmap is null, but BitmapLoadTask finished with no error"));
			return;
		}

		if (pixelBuffer.isReleased()) {
			ErrorLogger.setValue("key", key);
			throw new IllegalStateException("bitmap is released");
		}
		// The entry was removed by the last release while the load ran, so the finished buffer has
		// no owner and is freed here.
		if (item == null) {
			pixelBuffer.release(key);
			return;
		}
		
		item.task = null;
		
		if (item.requestCount == 0) {
			pixelBuffer.release(key);
			if (DebugLog.frameLogEnabled) {
				DebugLog.logInfo("bitmap released " + item.bitmap.getWidth() + "x" + item.bitmap.getHeight() + ", " + item.bitmap.getWidth() *  item.bitmap.getHeight() * 4 / 1000 / 1000 + " MB, key=" + key);
			}
			this.cache.remove(key);
		} else {
			item.bitmap = pixelBuffer;
		}
	}
	
	/**
	 * Each call raises the count and must be matched by one releaseByResource; the result is null
	 * until the load has stored a buffer.
	 */
	synchronized public PixelBuffer requestBitmapByResource(Context context, int resourceId) {
		String key = resourceKey(resourceId);
		CacheItem item = (CacheItem) this.cache.get(key);
		if (item == null) {
			item = new CacheItem();
			this.cache.put(key, item);
		} 
		
		item.requestCount++;
		if (DebugLog.frameLogEnabled) {
			DebugLog.logInfo("requestBitmap(), resourceId=" + resourceId + ", counter=" + item.requestCount);
		}
		return item.bitmap;
	}
	
	synchronized public BitmapLoadTask getTaskByResource(Context context, int resourceId) {
		String key = resourceKey(resourceId);
		CacheItem item = (CacheItem) this.cache.get(key);
		if (item != null) {
			return item.task;
		}
		
		return null;
	}
	
	/**
	 * Reads without counting a request, and throws if the stored buffer has already been released.
	 */
	synchronized public PixelBuffer getBitmapByResource(Context context, int resourceId) {
		String key = resourceKey(resourceId);
		CacheItem item = (CacheItem) this.cache.get(key);
		if (item == null) { 
			return null;
		}
		
		PixelBuffer pixelBuffer = item.bitmap;
		if (pixelBuffer != null && pixelBuffer.isReleased()) {
			ErrorLogger.setValue("key", key);
			throw new IllegalStateException("PixelBuffer released");
		}
		
		return pixelBuffer;
	}
	
	synchronized public void releaseByResource(Context context, int resourceId) {
		String key = resourceKey(resourceId);
		this.releaseItem(key);
	}

	synchronized public PixelBuffer requestBitmapByPath(String path, boolean fromAssets) {
		String key = cacheKey(path, fromAssets);
		CacheItem item = (CacheItem) this.cache.get(key);
		if (item == null) {
			item = new CacheItem();
			this.cache.put(key, item);
		} 
		
		item.requestCount++;
		if (DebugLog.frameLogEnabled) {
			DebugLog.logInfo("requestBitmap(), path=" + path + ", counter=" + item.requestCount);
		}
		return item.bitmap;
	}
	
	synchronized public BitmapLoadTask getTaskByPath(String path, boolean fromAssets) {
		String key = cacheKey(path, fromAssets);
		CacheItem item = (CacheItem) this.cache.get(key);
		if (item != null) {
			return item.task;
		}
		
		return null;
	}
	
	synchronized public PixelBuffer getBitmapByPath(String path, boolean fromAssets) {
		String key = cacheKey(path, fromAssets);
		CacheItem item = (CacheItem) this.cache.get(key);
		if (item == null) {
			return null;
		}
		return item.bitmap;
	}
	
	synchronized public void releaseByPath(String path, boolean fromAssets) {
		String key = cacheKey(path, fromAssets);
		this.releaseItem(key);
	}

	public boolean hasItems() {
		return this.cache.size() != 0;
	}
	
	/**
	 * Unknown keys and zero counts are logged and ignored; only the release that brings the count
	 * to zero tears the entry down.
	 */
	private void releaseItem(String key) {
		CacheItem item = (CacheItem) this.cache.get(key);
		if (item == null) {
			DebugLog.logSevere("item is null, key=" + key);
			return;
		}
		if (item.requestCount < 1) {
			DebugLog.logSevere("BitmapManager.releaseBitmap(), unexpected requestCount=" + item.requestCount + ", key=" + key);
			return;
		}
		
		item.requestCount--;
		if (DebugLog.frameLogEnabled) {
			DebugLog.logInfo("releaseBitmap(), key=" + key + ", counter=" + item.requestCount + ", item.task=" + item.task + ", item.bitmap=" + item.bitmap);
		}
		if (item.requestCount != 0) {
			return;
		}
		
		// The cancel runs later on the main thread, after this entry is gone; a load that still
		// finishes normally then finds no entry and frees its result.
		if (item.task != null) {
			DebugLog.logInfo("BitmapManager.releaseBitmap(), releasing bitmap that is being loaded, key=" + key);
			BitmapLoadTask task = item.task;
			SystemContext.getInstance().mainThreadDispatcher.post(() -> {
				DebugLog.logInfo("BitmapManager.releaseBitmap(), before taskCopy.cancel(), key=" + key + ", task.isRunning()=" + task.isRunning());
				if (task.isRunning()) {
					task.cancel();
				}
				return null;
			});
		}
		PixelBuffer bitmap = item.bitmap;
		if (bitmap != null) {
			boolean logRelease = DebugLog.frameLogEnabled;
			bitmap.release(key);
			if (DebugLog.frameLogEnabled) {
				// Size assumes 4 bytes per pixel and truncates, e.g. 1024x512 gives 2,097,152
				// bytes, logged as 2 MB.
				DebugLog.logInfo("bitmap released " + item.bitmap.getWidth() + "x" + item.bitmap.getHeight() + ", " + item.bitmap.getWidth() *  item.bitmap.getHeight() * 4 / 1000 / 1000 + " MB, key=" + key);
			}
			item.bitmap = null;
		}
		// Removing the entry means the next request for this key starts from scratch.
		this.cache.remove(key);
	}
	
	public String describeCache() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String,CacheItem> pair : cache.entrySet()) {
			CacheItem item = pair.getValue();
			sb.append(pair.getKey() + "(" + item.requestCount + ") ");
		}
		return sb.toString();
	}
	
	public static BitmapManager getInstance() {
		return instance;
	}
	
	public Context getContext() {
		return this.context;
	}

	/**
	 * Resource 42 gives "res:42".
	 */
	public static String resourceKey(int resourceId) {
		return "res:" + resourceId;
	}
	
	/**
	 * Asset paths get an "assets:" prefix and file paths are used as-is, so the same path from
	 * assets and from the file system are kept apart.
	 */
	public static String cacheKey(String path, boolean fromAssets) {
		if (fromAssets) {
			return "assets:" + path;
		}
		return path;
	}
}
