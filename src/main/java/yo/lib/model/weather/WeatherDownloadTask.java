/*
 * Downloads weather JSON for one WeatherRequest; the URL is built once, in the constructor, from
 * the ServerConfig endpoint and the request's fields. On start it logs the request and notifies
 * the WeatherManager singleton before the download begins. When the JSON arrives, it accepts it
 * only if weather/updateTime/value parses to a non-zero date. On finish it reports back to
 * WeatherManager, so the manager is told of both the start and the finish of every task.
 */
package yo.lib.model.weather;

import java.util.HashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;

import app.server.config.ServerConfig;

import rs.lib.core.Debug2;
import rs.lib.core.ErrorLogger;
import rs.lib.core.Log2;
import rs.lib.core.RsError;
import rs.lib.mp.collection.InsertionOrderMap;
import rs.lib.mp.json.JsonDownloadTask;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.time.DateUtil;
import rs.lib.util.CoreUtils;

public final class WeatherDownloadTask extends JsonDownloadTask {
	private static final String ARG_CITEM = "citem";
	private static final String ARG_REQUEST = "request";
	public static final Companion companion = new Companion();
	/**
	 * Kept so WeatherManager's start and finish handlers can read it through getRequest.
	 */
	private final WeatherRequest request;

	public WeatherDownloadTask(WeatherRequest weatherRequest) {
		super(companion.createUrl(weatherRequest));
		setManual(weatherRequest.manual);
		this.request = weatherRequest;
	}

	public static final class Companion {
		private Companion() {
		}

		/**
		 * Builds the URL in a fixed order: request, location, optional provider and station,
		 * request params plus cache flags, config extra params, version, background, citem, then
		 * output=json&format=2 and an optional manual flag. For example, request "current" at
		 * location "L" with no provider gives
		 * "<endpoint>?request=current&location=L...&output=json&format=2".
		 */
		private final String createUrl(WeatherRequest weatherRequest) {
			ServerConfig instance = ServerConfig.factory.getInstance();
			String serverEndpoint = instance.getServerEndpoint();
			String url = serverEndpoint + "?";
			String requestId = weatherRequest.getRequestId();
			url = url + "request=" + requestId;
			url = url + "&location=" + weatherRequest.getLocationId();
			if (weatherRequest.getProviderId() != null) {
				url = url + "&provider=" + weatherRequest.getProviderId();
			}
			if (weatherRequest.getStationId() != null) {
				url = url + "&station=" + weatherRequest.getStationId();
			}
			// Params are copied so that adding force_update or no_cache never changes the
			// request's own map; HashMap order decides the order of these params in the URL.
			Map<String, String> hashMap = new HashMap<>();
			hashMap.putAll(weatherRequest.params);
			if (weatherRequest.getIgnoreServerCache()) {
				hashMap.put("force_update", "true");
			}
			// ignoreHttpCache is true by default in WeatherRequest, so most URLs carry a no_cache
			// value from CoreUtils.currentTimeHex().
			if (weatherRequest.getIgnoreHttpCache()) {
				String currentTimeHex = CoreUtils.currentTimeHex();
				hashMap.put("no_cache", currentTimeHex);
			}
			for (Map.Entry<String, String> entry : hashMap.entrySet()) {
				url = url + "&" + entry.getKey() + "=" + entry.getValue();
			}
			InsertionOrderMap extraParams = instance.getExtraParams();
			// Extra params follow the config's insertion order; a key with a null value is added
			// as a bare flag such as "&key".
			for (Object key : extraParams.getOrder()) {
				Object value = extraParams.get(key);
				url = url + (value != null ? "&" + key + "=" + value : "&" + key);
			}
			int version = ServerConfig.factory.getInstance().version;
			// A version of 0 leaves the parameter out.
			if (version != 0) {
				url = url + "&version=" + version;
			}
			if (weatherRequest.background) {
				url = url + "&background";
			}
			if (weatherRequest.clientItem != null) {
				url = url + "&citem=" + weatherRequest.clientItem;
			}
			String jsonUrl = url + "&output=json&format=2";
			if (weatherRequest.manual) {
				return jsonUrl + "&manual";
			}
			return jsonUrl;
		}
	}

	@Override
	protected void doFinish(TaskEvent taskEvent) {
		super.doFinish(taskEvent);
		// Runs after the base class finishes, so the manager sees the final task state.
		WeatherManager.Companion.geti().handleWeatherDownloadTaskFinish(this);
	}

	@Override
	protected void doJsonComplete() {
		JsonElement json = getJson();
		if (json != null) {
			// Reads the "value" string of the object at path weather/updateTime.
			String str = JsonUtils.getString(JsonUtils.getByPath(JsonElementKt.getJsonObject(json), "weather/updateTime"), "value");
			// A zero date counts as missing. With Debug2 enabled the exception is thrown;
			// otherwise it is logged and the task fails with a localized "Update error".
			if (DateUtil.isZero(DateUtil.parseDateTime(str))) {
				ErrorLogger.Companion.log("updateTimeString", str);
				ErrorLogger.Companion.log("url", getUrl());
				IllegalStateException illegalStateException = new IllegalStateException("updateTime missing");
				if (!Debug2.enabled) {
					ErrorLogger.Companion.log(illegalStateException);
					errorFinish(new RsError("error", LocaleManager.getString("Update error")));
					return;
				}
				throw illegalStateException;
			}
			done();
			return;
		}
		// Reached only when the completed download holds no JSON.
		throw new IllegalStateException("Required value was null.".toString());
	}

	@Override
	protected void doStart() {
		Log2.log("WeatherDownloadTask.doStart(), request...\n" + this.request);
		// The manager is notified before super.doStart begins the download.
		WeatherManager.Companion.geti().handleWeatherDownloadTaskStart(this);
		super.doStart();
	}

	public final WeatherRequest getRequest() {
		return this.request;
	}
}
