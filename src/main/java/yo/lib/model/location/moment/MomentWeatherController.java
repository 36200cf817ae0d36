/*
 * Keeps a moment model's weather object in step with its location's current report and forecast,
 * recomputing only after an invalidation. Listeners on the location, the moment and an optional
 * debug weather call invalidate, which clears the valid flag and flags weather in the host's
 * delta. The next apply then runs validate: it re-wires the live-timer listener, picks a source
 * for the moment and applies the result. The source is the current report, a forecast interval, a
 * blend toward the next interval, or a cleared weather, with any debug values laid on top. While
 * the moment is live and current weather comes from "foreca-nowcasting", timer ticks on the
 * location thread can switch the display to a forecast interval once the report ages. Nulling the
 * weather marks disposal, after which events are reported as errors instead of processed.
 */
package yo.lib.model.location.moment;

import app.core.DebugLog;
import app.core.SystemContext;

import rs.lib.core.ErrorLogger;
import rs.lib.core.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.DateUtil;
import rs.lib.mp.time.Timer;
import rs.lib.util.CoreUtils;

import yo.lib.model.location.Location;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.MomentWeatherOriginal;

public class MomentWeatherController {
	public static final String MAIN_ACTIVITY_LOCATION_NAME = "main moment model";	
	/**
	 * 15 * 60 * 1000 = 900000 ms; a nowcasting current report younger than this is shown as-is
	 * rather than replaced by a forecast interval.
	 */
	private static final long NOWCASTING_EXPIRATION_AGE_MS = 15 * 60 * 1000;
	private MomentModel myHost;
	private MomentWeather myWeather;
	/**
	 * Cleared by invalidate and set by apply after validate, so repeated apply calls between
	 * changes do no work.
	 */
	private boolean myIsValid = false;
	private boolean myIsEnabled = false;
	/**
	 * Holds -1 until setLimitedDaysCount stores another value; only a changed value triggers an
	 * invalidation.
	 */
	private int myLimitedDaysCount = -1;
	private MomentWeather myDebugWeather;
	/**
	 * onLiveTick compares the interval it finds against this by reference and stops early when
	 * they are the same object.
	 */
	private WeatherInterval myLastLiveNowcastingInterval;
	private Listener<Event> onLocationChange = (event) -> invalidate();
	private Listener<Event> onMomentChange = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			// After dispose myWeather is null, so a late event is reported and dropped instead of
			// reaching invalidate.
			if (isDisposed()) {
				ErrorLogger.report(new IllegalStateException("MomentWeatherController already disposed"));
				return;
			}

			// a moment change marks both the moment and the weather as changed
			myHost.requestDelta().moment = true;
			invalidate();
		}
	};
	private Listener<Event> onLiveTick = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			// this code handles displaying now-casting
			if (MAIN_ACTIVITY_LOCATION_NAME.equals(myHost.getName())) {
				DebugLog.logInfo("MomentWeatherController.onLiveTick(), name=" + myHost.getName());
			}
			// The work runs later on the location's thread controller, where invalidate's thread
			// check passes, so disposal is checked again inside the posted task.
			myHost.location.getThreadController().post(() -> {
				if (isDisposed()) return null;
				String providerId = myHost.location.weather.current.getLastResponseProviderId();
				// Only a live moment whose current report came from the nowcasting provider is
				// eligible; other ticks change nothing.
				boolean canBeUsed = myHost.moment.isLive() && "foreca-nowcasting".equals(providerId);
				if (!canBeUsed) return null;
				WeatherInterval findings = findLiveNowcastingInterval();
				if (myLastLiveNowcastingInterval == findings) return null;
				reflectLiveNowcasting(findings);
				return null;
			});
		}
	};
	private Listener onDebugWeatherChange = new Listener() {
		@Override
		public void onEvent(Object event) {
			// Posted so that invalidate runs on the location thread regardless of which thread
			// changed the debug weather.
			myHost.location.getThreadController().post(() -> {
				invalidate();
				return null;
			});
		}
	};

	private boolean isDisposed() {
		return myWeather == null;
	}

	public MomentWeatherController(MomentModel host, MomentWeather weather) {
		myHost = host;
		myWeather = weather;
	}

	/**
	 * Runs after updateWeather so that each provided debug field overwrites the computed value.
	 * Provided precipitation also clears visibility. A provided thunderstorm sets the description,
	 * and when present it forces overcast clouds.
	 */
	private void debugOverrideWeather() {
		if (myDebugWeather == null) {
			return;
		}
		MomentWeather weather = myWeather;
		MomentWeather debug = myDebugWeather;
		if (debug.have) {
			weather.have = true;
		}

		if (debug.temperature.isProvided()) {
			weather.temperature.setNumber(debug.temperature);
		}

		if (debug.sky.clouds.getValue() != null) {
			weather.sky.clouds.setString(debug.sky.clouds);
		}

		if (debug.sky.precipitation.isProvided()) {
			weather.sky.precipitation.setContent(debug.sky.precipitation);
			weather.visibility.clear();
		}

		if (debug.sky.thunderstorm.isProvided()) {
			weather.sky.thunderstorm.setContent(debug.sky.thunderstorm);
			weather.sky.description.setValue("Thunderstorm");
			if (debug.sky.thunderstorm.have()) {
				weather.sky.clouds.setValue("overcast");
			}
		}

		if (debug.wind.speed.isProvided()) {
			weather.wind.speed.setNumber(debug.wind.speed);
			weather.wind.speed.calm = debug.wind.speed.calm;
			weather.wind.gustsSpeed.setNumber(debug.wind.gustsSpeed);
		}

		if (debug.wind.direction.isProvided()) {
			weather.wind.direction.setNumber(debug.wind.direction);
			weather.wind.direction.variable = debug.wind.direction.variable;
		}

		if (debug.visibility.isProvided()) {
			weather.visibility.set(debug.visibility);
		}

		if (debug.humidity.isProvided()) {
			weather.humidity.setNumber(debug.humidity);
		}
	}

	/**
	 * Records the current report's error, presence, expiry and update time when a forecast
	 * interval is shown instead, so the report's own state stays visible.
	 */
	private void fillOriginal(CurrentWeather w) {
		MomentWeatherOriginal o = myWeather.originalWeather;
		o.source = "current";
		o.error = w.weather.getError();
		o.have = w.have();
		o.expired = w.isExpired();
		o.updateTime = w.getUpdateTime();
	}

	/**
	 * Returns the forecast interval covering now once the current report is too old, otherwise
	 * null. With a "foreca" forecast, a 20-minute-old report and a 60-minute interval return null,
	 * because the age is under an hour and the interval is longer than 30 minutes. The same
	 * interval is returned at 70 minutes of age, and a 30-minute interval is returned at 20.
	 */
	private WeatherInterval findLiveNowcastingInterval() {
		LocationWeather weather = myHost.location.weather;
		CurrentWeather current = weather.current;
		long nowGMT = DateUtil.now();
		long currentAge = nowGMT - current.getUpdateTime();

		if (MAIN_ACTIVITY_LOCATION_NAME.equals(myHost.getName())) {
			DebugLog.logInfo("live-nowcasting, current.min=" + (currentAge / 60000));
		}

		// An update time ahead of the local clock gives a negative age; clamping to 0 treats such
		// a report as fresh.
		if (currentAge < 0) {
			currentAge = 0;
		}

		if (currentAge < NOWCASTING_EXPIRATION_AGE_MS) {
			// current weather is fresh enough
			return null;
		}

		// current weather is expired
		// try to use the forecast interval for now if it is nowcasted
		ForecastWeather forecast = weather.forecast;
		String providerId = forecast.getLastResponseProviderId();
		boolean canBeUsed = "foreca".equals(providerId);
		if (!canBeUsed) return null;
		WeatherInterval findings = forecast.findForecastIntervalForGmt(nowGMT);
		if (findings == null) return null;
		long duration = findings.getEnd() - findings.getStart();
		if (currentAge < 60 * 60 * 1000 && duration > 30 * 60 * 1000) return null;
		return findings;
	}

	/**
	 * Fills myWeather from live data first, then blends its numeric fields toward the next
	 * interval by k.
	 */
	private void interpolateBetweenCurrentAndForecast(float k, WeatherInterval next, long duration) {
		updateLiveWeather();
		MomentWeather nextWeather = next.getWeather();
		long durationMin = duration;
		interpolateWeather(k, myWeather, nextWeather, durationMin);
	}

	/**
	 * k is the fraction (0 to 1) of the way through the interval, and the numeric fields are
	 * interpolated linearly by it. Visibility and clouds change only in the last 40 minutes. With
	 * durationMin 180 and k 0.9, kk = (162 - 140) / 40 = 0.55. With k 0.5, kk = (90 - 140) / 40 is
	 * negative, so those fields are left alone.
	 */
	private void interpolateWeather(float k, MomentWeather weather, MomentWeather nextWeather, long durationMin) {
		weather.temperature.interpolate(nextWeather.temperature, k);
		weather.wind.speed.interpolate(nextWeather.wind.speed, k);
		weather.wind.gustsSpeed.interpolate(nextWeather.wind.gustsSpeed, k);
		weather.wind.direction.interpolate(nextWeather.wind.direction, k);
		weather.pressure.interpolate(nextWeather.pressure, k);
		weather.humidity.interpolate(nextWeather.humidity, k);

		float transitionPeriod = 40;
		// The cast truncates k * durationMin to whole minutes before the transition offset is
		// subtracted.
		float kk = ((long)(k * durationMin) - (durationMin - transitionPeriod)) / transitionPeriod;
		if (kk > 1) kk = 1;
		if (kk >= 0) {
			weather.visibility.interpolate(nextWeather.visibility, kk);
			// The transition phase and next clouds are set only when the cloud value actually
			// changes between the two weathers.
			if (!CoreUtils.areEqual(weather.sky.clouds.getValue(), nextWeather.sky.clouds.getValue())) {
				weather.sky.setCloudsTransitionPhase(kk);
				weather.sky.cloudsNext.setString(nextWeather.sky.clouds);
			}
		}
	}

	/**
	 * Copies the current report together with its expiry flag, the source "current", the provider
	 * id and the link.
	 */
	private void reflectCurrent() {
		MomentWeather weather = myWeather;

		CurrentWeather current = myHost.location.weather.current;
		weather.setContent(current.weather);
		weather.setExpired(current.isExpired());
		weather.setSource("current");
		weather.providerId = current.getLastResponseProviderId();
		weather.link = current.getWeatherLink();
	}

	/**
	 * Shows the interval's weather as not expired, stamped with its update time and request id.
	 * When a following interval exists, it then blends toward it by position in time. For an
	 * interval from 12:00 to 15:00 and a time of 13:30, k = 0.5 and durationMin = 180.
	 */
	private void reflectForecast(long time, WeatherInterval current) {
		MomentWeather weather = myWeather;

		ForecastWeather forecast = myHost.location.weather.forecast;
		RsError error = forecast.error;
		if (error != null) {
			weather.setError(error);
		}

		WeatherInterval next = current;
		weather.setContent(next.getWeather());
		weather.apply();
		weather.setExpired(false);
		long updateTime = next.updateTime;
		// A zero update time is reported and replaced with the long-term forecast's update time.
		if (DateUtil.isZero(updateTime)) {
			// fall back to the long-term forecast update time
			ErrorLogger.report(new IllegalStateException("updateTime missing"));
			updateTime = forecast.getLongtermUpdateTime();
		}
		weather.updateTime.value = updateTime;
		if (next.requestId == null) {
			ErrorLogger.report(new IllegalStateException("requestId missing"));
		}
		weather.setSource(next.requestId);
		weather.providerId = forecast.getLastResponseProviderId();
		weather.link = forecast.getWeatherLink();

		next = current.next;
		// For the last interval there is nothing to blend toward, so its weather stays constant
		// until its end.
		if (next == null) {
			return;
		}
		long duration = current.getEnd() - current.getStart();
		double durationMin = duration / (60.0 * 1000);
		float k = (float)(time - current.getStart()) / duration;
		MomentWeather nextWeather = next.getWeather();
		interpolateWeather(k, weather, nextWeather, (long) durationMin);
	}

	private void reflectLiveNowcasting(WeatherInterval next) {
		fillOriginal(myHost.location.weather.current);
		reflectForecast(DateUtil.now(), next);
	}

	/**
	 * shouldListen is computed on the calling thread, while the add or remove is posted to the
	 * main thread. The hasListener comparison means the posted task changes the subscription only
	 * when it differs from what is wanted.
	 */
	private void updateLiveTimer() {
		String providerId = myHost.location.weather.current.getLastResponseProviderId();
		boolean shouldListen = myHost.moment.isLive() && "foreca-nowcasting".equals(providerId);
		SystemContext.getInstance().mainThreadDispatcher.post(() -> {
			if (isDisposed()) return null;

			Timer timer = myHost.location.getLocationManager().getLiveTimer();
			if (shouldListen == timer.getDispatcher().hasListener(onLiveTick)) return null;
			if (shouldListen) {
				timer.getDispatcher().addListener(onLiveTick);
			} else {
				timer.getDispatcher().removeListener(onLiveTick);
			}
			return null;
		});
	}

	/**
	 * Checked in order: an expired report defers to the forecast; a nowcasting report with an
	 * interval found shows that interval; otherwise the current report is shown.
	 */
	private void updateLiveWeather() {
		CurrentWeather current = myHost.location.weather.current;
		if (current.isExpired()) {
			updateLiveWeatherFromForecast();
			return;
		}
		String providerId = current.getLastResponseProviderId();
		if ("foreca-nowcasting".equals(providerId)) {
			WeatherInterval findings = findLiveNowcastingInterval();
			if (findings != null) {
				reflectLiveNowcasting(findings);
				return;
			}
		}
		reflectCurrent();
	}

	/**
	 * When no forecast interval covers now, the current report is shown even though it is expired.
	 */
	private void updateLiveWeatherFromForecast() {
		long nowGMT = DateUtil.now();
		LocationWeather weather = myHost.location.weather;
		CurrentWeather current = weather.current;
		ForecastWeather forecast = weather.forecast;
		WeatherInterval currentForecast = forecast.findForecastIntervalForGmt(nowGMT);

		if (currentForecast == null) {
			reflectCurrent();
		} else {
			fillOriginal(current);
			reflectForecast(nowGMT, currentForecast);
		}
	}

	/**
	 * A live moment uses live data. For other moments, a time within half an hour in the past
	 * shows the current report, and an earlier time clears the weather. A time less than half an
	 * hour ahead is blended from live data, and a later time uses its forecast interval.
	 */
	private void updateWeather() {
		myWeather.originalWeather.clear();
		if (myHost.moment.isLive()) {
			updateLiveWeather();
			return;
		}

		MomentModel c = myHost;
		LocationWeather weather = c.location.weather;
		long target = c.moment.getTime();
		long nowGMT = DateUtil.now();

		// Kept as a float so deltaHours keeps its fraction; a target 90 minutes ahead gives 1.5.
		float hour = 3600 * 1000;
		c.moment.refresh();

		float deltaHours = (target - nowGMT) / hour;
		if (deltaHours <= 0) {
			
			// moment is in the past
			if (Math.abs(deltaHours) < 0.5f) {
				reflectCurrent();
			} else {
				// no weather data available
				myWeather.clear();
			}
			return;
		}

		// forecast case
		ForecastWeather forecast = weather.forecast;
		WeatherInterval future = forecast.findForecastIntervalForGmt(target);
		if (Math.abs(deltaHours) < 0.5f) {
			if (future == null) {
				// no weather data available
				updateLiveWeather();
				return;
			}
			// The blend runs from now over 30 minutes, with k = (target - now) / 30 min. A target
			// 12 minutes ahead gives k = 0.4 and durationMin 30, so interpolateWeather computes kk
			// = (12 + 10) / 40 = 0.55.
			long transitionPeriod = 30 * 60 * 1000;
			String providerId = forecast.getLastResponseProviderId();
			boolean isForeca = "foreca".equals(providerId);
			float nowFloat = nowGMT;
			long start = (long) (nowFloat + 0);
			long end = (long) (nowFloat + transitionPeriod);
			if (isForeca) {
				if (deltaHours > 0.5) {
					reflectForecast(target, future);
					return;
				} else {
					end = (long) (nowFloat + transitionPeriod);
				}
			} else {
				if (deltaHours < 0) {
					updateLiveWeather();
					return;
				} else {
					nowGMT = start;
				}
			}

			long duration = end - nowGMT;
			double durationMin = duration / (60.0 * 1000);
			float k = (float)(target - nowGMT) / duration;
			interpolateBetweenCurrentAndForecast(k, future, (long) durationMin);
		} else {
			WeatherInterval firstInterval = null;
			if (forecast.getForecastIntervals().size() != 0) {
				firstInterval = forecast.getForecastIntervals().get(0);
			}
			// When no interval covers the target and the target precedes the first interval, live
			// weather is shown instead of clearing.
			boolean correctPastCurrentWeather = future == null && firstInterval != null && target < firstInterval.getStart();
			if (correctPastCurrentWeather) {
				// moment is before the first forecast interval
				updateLiveWeather();
				return;
			}

			if (!forecast.have()) {
				// no weather data in forecast
				myWeather.clear();
				return;
			}

			if (future == null) {
				// no weather data available
				myWeather.clear();
				return;
			}

			reflectForecast(target, future);
		}
	}

	/**
	 * The timer is updated first; the debug overlay follows the computation so that it wins, and
	 * apply publishes the final values.
	 */
	private void validate() {
		updateLiveTimer();
		updateWeather();
		debugOverrideWeather();
		myWeather.apply();
	}

	public void apply() {
		if (myIsValid) return;
		validate();
		myIsValid = true;
	}

	/**
	 * Listeners are detached before myWeather is nulled, which marks disposal for tasks that are
	 * already posted. Timer removal is posted to the main thread, the same thread on which
	 * updateLiveTimer changes that subscription.
	 */
	public void dispose() {
		setEnabled(false);
		myWeather = null;
		if (myDebugWeather != null) {
			myDebugWeather.onChange.removeListener(onDebugWeatherChange);
			myDebugWeather = null;
		}

		SystemContext.getInstance().mainThreadDispatcher.post(() -> {
			Timer timer = myHost.location.getLocationManager().getLiveTimer();
			if (timer.getDispatcher().hasListener(onLiveTick)) {
				timer.getDispatcher().removeListener(onLiveTick);
			}
			return null;
		});

		myLastLiveNowcastingInterval = null;
	}

	/**
	 * This code aims for debugging purposes only.
	 */
	public MomentWeather getDebugWeather() {
		// Created on first request and subscribed so that edits to it trigger an invalidation.
		if (myDebugWeather == null) {
			myDebugWeather = new MomentWeather();
			myDebugWeather.onChange.addListener(onDebugWeatherChange);
		}
		return myDebugWeather;
	}

	/**
	 * Must be called on the location's thread, which checkThread enforces. A null delta is logged
	 * after the valid flag has already been cleared.
	 */
	public void invalidate() {
		if (isDisposed()) {
			ErrorLogger.report(new IllegalStateException("MomentWeatherController already disposed"));
			return;
		}

		myHost.location.getThreadController().checkThread();

		myIsValid = false;

		MomentModelDelta delta = myHost.requestDelta();
		if (delta == null) {
			DebugLog.logSevere("MomentWeatherController, delta is null");
			return;
		}

		delta.weather = true;
	}

	/**
	 * This code aims for debugging purposes only.
	 * The values of the debug weather override the content of the moment weather.
	 *
	 * @param weather - debug weather, or null
	 */
	public void setDebugWeather(MomentWeather weather) {
		// Subscribes to the new weather's changes so later edits trigger an invalidation, then
		// invalidates at once so the override shows.
		myDebugWeather = weather;
		if (weather != null) {
			weather.onChange.addListener(onDebugWeatherChange);
		}
		invalidate();
	}

	/**
	 * Enables or disables the location and moment listeners.
	 *
	 * @param isEnabled - true - to turn this adapter on, false - to turn off.
	 */
	public void setEnabled(boolean isEnabled) {
		// Repeated calls with the same value return here, so listeners are never added twice.
		if (myIsEnabled == isEnabled) {
			return;
		}
		myIsEnabled = isEnabled;
		Location location = myHost.location;
		if (location.weather == null) throw new RuntimeException("myHost.location.weather is null");
		if (!isEnabled) {
			location.onChange.removeListener(onLocationChange);
			myHost.moment.onChange.removeListener(onMomentChange);
		} else {
			location.onChange.addListener(onLocationChange);
			myHost.moment.onChange.addListener(onMomentChange);
			// Enabling invalidates so the next apply recomputes for the present state; disabling
			// leaves the last weather in place.
			invalidate();
		}
	}

	/**
	 * Sets the limited days count and invalidates the weather.
	 * @param count - limit in days.
	 */
	public void setLimitedDaysCount(int count) {
		if (myLimitedDaysCount == count) {
			return;
		}
		myLimitedDaysCount = count;
		// Posted because invalidate requires the location's thread.
		myHost.location.getThreadController().post(() -> {
			invalidate();
			return null;
		});
	}
}
