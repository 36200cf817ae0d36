package yo.lib.model.weather.cache;

import android.content.Context;

import kotlinx.serialization.json.JsonObject;

import app.core.SystemContext;
import app.jsonload.JsonDiskLoad;
import app.eventloop.ThreadController;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.Task2;

import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;

public final class WeatherCacheRecordLoadTask extends Task2 {
	public static final Companion Companion = new Companion();
	private final Context myContext;
	private final WeatherRequest request;
	private WeatherCacheRecord record;

	public static final class Companion {
		private Companion() {
		}

		/**
		 * Maps the request kind to a record class: "current" gives CurrentWeatherRecord, while
		 * "forecast" and "nowcasting" both give ForecastWeatherRecord; any other kind throws
		 * IllegalArgumentException.
		 */
		public final WeatherCacheRecord buildCacheRecord(WeatherRequest weatherRequest) {
			String locationId = weatherRequest.getLocationId();
			String requestId = weatherRequest.getRequestId();
			String resolveServerProviderId = weatherRequest.resolveServerProviderId();
			String requestId2 = weatherRequest.getRequestId();
			int hashCode = requestId2.hashCode();
			// The hash values only narrow the choice; each branch still confirms with equals, so
			// an id that merely shares a hash falls through to the exception.
			if (hashCode != -1409255251) {
				if (hashCode != 466733563) {
					if (hashCode == 1126940025 && requestId2.equals(WeatherRequest.CURRENT)) {
						return new CurrentWeatherRecord(locationId, requestId, resolveServerProviderId);
					}
				} else if (requestId2.equals(WeatherRequest.FORECAST)) {
					return new ForecastWeatherRecord(locationId, requestId, resolveServerProviderId);
				}
			} else if (requestId2.equals(WeatherRequest.NOWCASTING)) {
				return new ForecastWeatherRecord(locationId, requestId, resolveServerProviderId);
			}
			throw new IllegalArgumentException("Unknown request id " + weatherRequest.getRequestId());
		}
	}

	public WeatherCacheRecordLoadTask(WeatherRequest weatherRequest) {
		SystemContext instance = SystemContext.getInstance();
		this.myContext = instance.getContext();
		ThreadController mainThreadController = SystemContext.getInstance().getMainThreadController();
		// Task events and the disk-load listener run on the main thread controller.
		setThreadController(mainThreadController);
		StringBuilder sb = new StringBuilder();
		sb.append("WeatherLoadFromCacheTask, request=");
		sb.append(weatherRequest.getRequestId());
		setName(sb.toString());
		setLabel("Updating weather");
		this.request = weatherRequest;
		// A lookup at construction lets doNeed answer before start; a hit means nothing has to be
		// loaded.
		this.record = WeatherManager.Companion.geti().getCache().getRecord(this.request, false);
	}

	public final WeatherCacheRecord getRecord() {
		return this.record;
	}

	public final WeatherRequest getRequest() {
		return this.request;
	}

	private final void onRecordTaskFinish() {
		// A cancelled task is not marked done, even after the load finished.
		if (!isCancelled()) {
			done();
		}
	}

	@Override
	protected boolean doNeed() {
		return this.record == null;
	}

	@Override
	protected void doStart() {
		WeatherCache cache = WeatherManager.Companion.geti().getCache();
		// Looked up again because another load may have filled the cache since construction.
		this.record = cache.getRecord(this.request, false);
		if (this.record != null) {
			done();
			return;
		}
		// The file name depends on location, kind and resolved provider, so a request without an
		// explicit provider reads the file of the location's default provider.
		String createCacheFileName = WeatherCache.Companion.createCacheFileName(this.request.getLocationId(), this.request.getRequestId(), this.request.resolveServerProviderId());
		JsonDiskLoad jsonDiskLoad = new JsonDiskLoad("cache://weather/" + createCacheFileName);
		jsonDiskLoad.setEnabled(true);
		jsonDiskLoad.onFinishSignal.add(new Listener<Event>() {
			@Override
			public void onEvent(Event event) {
				JsonObject json = jsonDiskLoad.getJson();
				// No JSON (for example, no cache file) ends the task with record still null.
				if (json == null) {
					onRecordTaskFinish();
					return;
				}
				WeatherCacheRecord loadedRecord = WeatherCacheRecordLoadTask.Companion.buildCacheRecord(getRequest());
				loadedRecord.readJson(json);
				// Stored in memory so later tasks for the same request hit the cache in their
				// constructor.
				cache.putRecord(loadedRecord);
				WeatherCacheRecordLoadTask.this.record = loadedRecord;
				onRecordTaskFinish();
			}
		});
		jsonDiskLoad.start();
	}

	public static WeatherCacheRecord buildCacheRecord(WeatherRequest weatherRequest) {
		return Companion.buildCacheRecord(weatherRequest);
	}
}
