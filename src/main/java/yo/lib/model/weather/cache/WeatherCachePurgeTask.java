/*
 * Deletes cached weather ".json" files whose last-modified time is older than MS_TO_LIVE. The
 * files are taken from the directory returned by WeatherCache.getCacheDir, using the app Context
 * that SystemContext provides.
 */
package yo.lib.model.weather.cache;

import android.content.Context;

import java.io.File;

import app.core.SystemContext;

import rs.lib.core.Log2;
import rs.lib.mp.file.RunnableTask;

public final class WeatherCachePurgeTask extends RunnableTask<Object> {
	public static final Companion Companion = new Companion();
	private static final String LOG_TAG = "WeatherCachePurgeTask";
	/**
	 * 604800000 ms is seven days, measured against each file's last-modified time.
	 */
	public static final long MS_TO_LIVE = 604800000;
	private final Context myContext;

	public static final class Companion {
		private Companion() {
		}
	}

	public WeatherCachePurgeTask() {
		SystemContext instance = SystemContext.getInstance();
		this.myContext = instance.getContext();
	}

	@Override
	protected void doRun() {
		Log2.debug(LOG_TAG, "doRun");
		File cacheDir = WeatherCache.Companion.getCacheDir(this.myContext);
		// With no cache directory there is nothing to purge.
		if (!cacheDir.exists()) {
			return;
		}
		File[] files = cacheDir.listFiles(file -> file.getName().endsWith(".json"));
		// File.listFiles returns null on an I/O error, so that case is skipped.
		if (files != null) {
			Log2.info(LOG_TAG, "run: " + files.length + " files found");
			for (File file : files) {
				// expired files are logged and deleted here
				if (System.currentTimeMillis() - file.lastModified() > MS_TO_LIVE) {
					Log2.info(LOG_TAG, "run: removing " + file.getName());
					file.delete();
				}
			}
		}
	}
}
