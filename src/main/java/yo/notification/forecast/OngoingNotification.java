/*
 * Keeps an ongoing foreground notification showing weather for the home location, built by
 * ForecastNotification. show() creates the moment holder and registers a broadcast receiver,
 * screen and option listeners, a moment listener and a remote-config listener. It then configures
 * weather auto-update, posts the notification and starts the service in the foreground under id
 * 30. Each later change calls updateNotification(), which builds a new ForecastNotification and
 * reposts it. A forecast-item tap moves the moment, and a one-shot five-minute timer returns it to
 * live. hide() cancels the notification and removes all of these registrations.
 */
package yo.notification.forecast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import app.core.DebugLog;
import app.core.DisplayInfo;
import app.core.SystemContext;
import app.events.ValueEvent;
import app.util.DeviceUtils;

import rs.lib.core.ErrorLogger;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.time.DateUtil;
import rs.lib.mp.time.Timer;
import rs.lib.time.Moment;
import rs.lib.util.CoreUtils;

import yo.host.YoHost;
import yo.host.options.NotificationOptions;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.service.OngoingNotificationService;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.repository.Options;
import yo.lib.model.weather.WeatherUpdater;

public class OngoingNotification {
	/**
	 * Non-null exactly while the notification is shown; show() throws if it is already set, and
	 * hide() uses null to mean nothing to undo.
	 */
	private NotificationMomentHolder locationState;
	private OngoingNotificationService service;
	/**
	 * Created in show() but started only by handleIntent() when the moment leaves live time.
	 */
	private Timer refreshTimer;
	private Notification notification;
	/**
	 * Registered in show() on the application context, so hide() must unregister it on that same
	 * context.
	 */
	private BroadcastReceiver intentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			log("onReceive: intent=%s", intent);
			handleIntent(intent);
		}
	};
	/**
	 * Index of the selected forecast cell; 0 is restored when the timer returns the moment to
	 * live.
	 */
	private int selectedItemId = 0;
	/**
	 * Created once on API 26+ and reused, so the channel is registered only on the first build.
	 */
	private android.app.NotificationChannel channel;


	public OngoingNotification(OngoingNotificationService service) {
		this.service = service;
	}


	/**
	 * Rebuilds on any options change. A failed build is only logged, so the old notification stays
	 * posted.
	 */
	private Listener<Event> optionsListener = (e) -> {
		try {
			updateNotification();
		} catch(NotificationBuildException e2) {
			ErrorLogger.recordException(e2);
		}
	};




	/**
	 * Reapplies the auto-update rule when remote config changes. Auto-update stays on unless
	 * aggressive background download is allowed and the foreground-service scheduling flag is set;
	 * forecast auto-update also needs forecast enabled.
	 */
	private Listener<Event> weatherUpdateListener = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {

			RemoteConfigController appSettings = YoHost.getInstance().getAppSettings();
			LocationWeather lw = locationState.getLocation().weather;
			CurrentWeather cw = lw.current;
			ForecastWeather fw = lw.forecast;
			boolean autoUpdate = appSettings.isAggressiveBackgroundDownloadForbidden() || !appSettings.getConfigBoolean("schedule_downloads_when_foreground_service_2");
			cw.setAutoUpdate(autoUpdate);
			fw.setAutoUpdate(autoUpdate && NotificationOptions.isEnableForecast());
		}
	};


	/**
	 * Builds and posts the notification under id 30 and returns it. It returns null and posts
	 * nothing when SystemContext.versionName is non-null. A NullPointerException from build()
	 * becomes NotificationBuildException.
	 */
	private Notification updateNotification() throws NotificationBuildException {
		if (SystemContext.versionName != null) return null;

		long t = System.currentTimeMillis();

		Context context = SystemContext.getInstance().getContext();
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "prima");
		// Priority 1 is PRIORITY_HIGH; with the temperature disabled, -2 (PRIORITY_MIN) pushes it
		// down the shade.
		int priority = 1;
		if (!NotificationOptions.isTemperatureEnabled()) {
			priority = -2;
		}
		if (Build.VERSION.SDK_INT >= 16) {
			builder.setPriority(priority);
		}

		builder.setCategory("status");

		// 1 is VISIBILITY_PUBLIC and -1 is VISIBILITY_SECRET; below API 21 it is always public.
		int visibility = NotificationOptions.isEnableOnLockScreen() ? 1 : -1;
		if (Build.VERSION.SDK_INT < 21 || visibility == 1) {
			visibility = NotificationCompat.VISIBILITY_PUBLIC;
		}
		builder.setVisibility(visibility);

		// A new ForecastNotification each time, so it reads the holder's current moment and
		// weather, plus the latest selection.
		ForecastNotification fn = new ForecastNotification(locationState);
		fn.setShowCurrent(NotificationOptions.isEnableForecast());
		fn.setSelectedItem(selectedItemId);
		fn.applyTo(builder);
		builder.setAutoCancel(false);
		builder.setShowWhen(false);
		builder.setOngoing(true);


		if (Build.VERSION.SDK_INT >= 26) {
			if (channel == null) {
				String channelName = LocaleManager.getString("Ongoing notification");
				channel = new NotificationChannel("prima", channelName, NotificationManager.IMPORTANCE_LOW);
				channel.setShowBadge(false);
				notificationManager.createNotificationChannel(channel);
			}

			builder.setChannelId("prima");
		}

		Notification notification = null;
		try {
			notification = builder.build();
		} catch (NullPointerException e) {


			throw new NotificationBuildException();
		}

		// Any reflection failure inside is swallowed, so posting always continues.
		addMiuiCustomIcon(notification);

		if (DebugLog.memoryLogEnabled) DebugLog.logDebugFormat("OngoingNotificationController", "updateNotification: finished in %d ms",System.currentTimeMillis() - t);

		long t2 = System.currentTimeMillis();
		DebugLog.logInfo("Ongoing notification posted");
		// Same id as startForeground() and hide()'s cancel(), so each rebuild replaces the
		// foreground notification in place.
		notificationManager.notify(30, notification);
		if (DebugLog.memoryLogEnabled) DebugLog.logDebugFormat("OngoingNotificationController", "notificationManager.notify() finished in %d ms",System.currentTimeMillis() - t2);

		return notification;
	}


	/**
	 * Starts the notification once; a second call before hide() throws. The listeners are
	 * registered before the first build, and the timer and option listeners after it.
	 */
	public void show() {
		if (OngoingNotificationService.debugEnabled)  DebugLog.logInfo("OngoingNotificationController.start()");

		if (SystemContext.versionName != null) return;


		if (locationState != null) {
			throw new RuntimeException("OngoingNotificationController already started");
		}
		locationState = new NotificationMomentHolder();

		Context appContext = SystemContext.getInstance().getContext();
		Location location = locationState.getLocation();
		LocationWeather weather = location.weather;
		CurrentWeather current = weather.current;
		ForecastWeather forecast = weather.forecast;

		MomentModel momentModel = locationState.getMomentModel();


		// Receives the item-selected broadcasts from ForecastNotification's pending intents and
		// routes them to handleIntent().
		appContext.getApplicationContext().registerReceiver(intentReceiver, new IntentFilter("yo.notification.ACTION_FORECAST_ITEM_SELECTED"));

		// Screen on forces an immediate download; screen off applies the remote-config download
		// delay.
		YoHost.getInstance().screenOnSignal.add(forceLoadListener);
		YoHost.getInstance().screenOffSignal.add(limitedDelayListener);
		momentModel.onChange.add(momentListener);

		location.select("#home");

		RemoteConfigController source = YoHost.getInstance().getAppSettings();

		boolean backgroundWorkDelegatedToForegroundService = false;
		boolean isLollipop = DeviceUtils.hasLollipop;

		if (isLollipop) {
			backgroundWorkDelegatedToForegroundService = source.getConfigBoolean("schedule_downloads_when_foreground_service_2");
		}
		// In silent mode no cache load or auto-update setup happens, so weather updates only
		// through the listeners.
		if (!DebugLog.silentMode) {

			// When downloads are scheduled elsewhere, cached current and forecast weather are
			// loaded first so the first build has data.
			if (backgroundWorkDelegatedToForegroundService) {

				LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
				locationManager.updateWeatherFromCache(location.getId(), "current");
				locationManager.updateWeatherFromCache(location.getId(), "forecast");
			}
			boolean autoUpdate = true;
			if(!source.isAggressiveBackgroundDownloadForbidden() && source.getConfigBoolean("schedule_downloads_when_foreground_service_2")) {
				autoUpdate = false;
			}
			WeatherUpdater updater = current.getAutoUpdater();
			updater.setServerRetryIntervals(WeatherUpdater.LONG_CURRENT_RETRY_INTERVALS);
			updater.background = true;
			current.setAutoUpdate(autoUpdate);
			updater = forecast.getAutoUpdater();
			updater.background = true;
			updater.setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS);
			forecast.setAutoUpdate(autoUpdate && NotificationOptions.isEnableForecast());
		}


		// A build failure is logged and startForeground() is then skipped.
		try {
			notification = updateNotification();
			if (OngoingNotificationService.debugEnabled) DebugLog.logInfo("OngoingNotificationController, Before myService.startForeground()");

			service.startForeground(30, notification);
		} catch(NotificationBuildException e) {
			ErrorLogger.recordException(e);
		}


		// Returns the notification to live time 5 minutes after an item was selected
		refreshTimer = new Timer(1000 * 60 * 5, 1);
		// The timer fires resetToLiveListener once, when it completes.
		refreshTimer.getTickEvent().add(resetToLiveListener);



		Options.getRead().onChange.add(optionsListener);

		source.remoteConfigSignal.add(weatherUpdateListener);
	}



	/**
	 * Does nothing if show() never ran or hide() already ran. It cancels notification 30, stops
	 * auto-update, disposes the holder and removes every registration made in show().
	 */
	public void hide() {
		if (locationState == null) return;

		Context androidContext = SystemContext.getInstance().getContext();


		NotificationManager nm = (NotificationManager)androidContext.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(30);


		notification = null;

		Location location = locationState.getLocation();
		LocationWeather weather = location.weather;
		CurrentWeather current = weather.current;
		ForecastWeather forecast = weather.forecast;

		MomentModel momentModel = locationState.getMomentModel();

		momentModel.onChange.remove(momentListener);

		// Turned off before the holder is disposed, so no download targets a disposed location.
		current.setAutoUpdate(false);
		forecast.setAutoUpdate(false);


		locationState.dispose();
		locationState = null;

		androidContext.getApplicationContext().unregisterReceiver(intentReceiver);
		intentReceiver = null;

		YoHost.getInstance().screenOnSignal.remove(forceLoadListener);
		YoHost.getInstance().screenOffSignal.remove(limitedDelayListener);

		Options.getRead().onChange.remove(optionsListener);

		YoHost.getInstance().getAppSettings().remoteConfigSignal.remove(weatherUpdateListener);

		refreshTimer.getTickEvent().remove(resetToLiveListener);
		refreshTimer.stop();
		refreshTimer = null;
	}


	// MIUI only: calls MiuiNotification.setCustomizedIcon(true) through reflection
	private void addMiuiCustomIcon(Notification notification) {
		if (!DisplayInfo.isXiaomi) return;
		try {
			Field miuiNotification = notification.getClass().getDeclaredField("extraNotification");
			Class classExtraNotification = Class.forName("android.app.MiuiNotification");
			Method setCustomizedIcon = classExtraNotification.getMethod("setCustomizedIcon", boolean.class);
			Object extraNotification = miuiNotification.get(notification);
			setCustomizedIcon.invoke(extraNotification, true);
		} catch (Exception e) {}
	}


	/**
	 * On screen on, clears the download delay and loads current weather, and forecast when
	 * enabled, but only if background weather is allowed for the provider of the last response.
	 */
	private Listener<Event> forceLoadListener = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			RemoteConfigController remoteConfig = YoHost.getInstance().getAppSettings();
			CurrentWeather cw = locationState.getLocation().weather.current;
			cw.setDownloadDelay(0);

			String providerId = cw.getLastResponseProviderId();
			if (remoteConfig.isBackgroundWeatherAllowed(providerId)) {
				cw.loadWeather(false);
			}




			if (NotificationOptions.isEnableForecast()) {
				ForecastWeather fw = locationState.getLocation().weather.forecast;
				fw.setDownloadDelay(0);
				providerId = fw.getLastResponseProviderId();
				if (remoteConfig.isBackgroundWeatherAllowed(providerId)) {
					fw.loadWeather(false);
				}
			}
		}

	};


	/**
	 * On screen off, sets the remote-config delay on each weather part whose last provider allows
	 * background weather; parts that are not allowed keep their delay.
	 */
	private Listener<Event> limitedDelayListener = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			RemoteConfigController remoteConfig = YoHost.getInstance().getAppSettings();
			long delay = remoteConfig.getConfigLong("limit_background_weather_delay_ms");
			CurrentWeather cw = locationState.getLocation().weather.current;
			String providerId = cw.getLastResponseProviderId();
			if (remoteConfig.isBackgroundWeatherAllowed(providerId)) {
				cw.setDownloadDelay(delay);
			}

			if (NotificationOptions.isEnableForecast()) {
				ForecastWeather fw = locationState.getLocation().weather.forecast;
				providerId = fw.getLastResponseProviderId();
				if (remoteConfig.isBackgroundWeatherAllowed(providerId)) {
					fw.setDownloadDelay(delay);
				}
			}
		}
	};

	/**
	 * Rebuilds only for changes that affect the notification: all, weather, day or location.
	 */
	private Listener<Event> momentListener = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			MomentModelDelta delta = (MomentModelDelta)((ValueEvent)e).value;
			if (delta.all || delta.weather || delta.day || delta.location != null) {

				// Copies the model's time zone to the holder's moment before notifying, so the
				// forecast cells are dated in the location's zone.
				Moment moment = locationState.getMoment();
				moment.setTimeZone(locationState.getMomentModel().moment.getTimeZone());
				moment.notifyChanged();

				try {
					updateNotification();
				} catch(NotificationBuildException e2) {
					ErrorLogger.recordException(e2);
				}
			}
		}
	};


	/**
	 * Applies a forecast-item tap. A non-zero "date" moves the moment to that day, except when it
	 * is already the same day with day part "day". Otherwise a non-zero "time" sets the exact
	 * time, and with neither the moment goes live. The selected item is then stored, and the reset
	 * timer is restarted or stopped before the rebuild.
	 */
	private void handleIntent(Intent i) {
		long t = System.currentTimeMillis();
		String locationId = i.getStringExtra("locationId");
		CoreUtils.assertNotNull(locationId, "Ouch!");
		// Without a location id the intent is only logged and ignored.
		if (locationId == null){
			ErrorLogger.recordException(new IllegalArgumentException("location id NOT set"));
			return;
		}
		String dateText = i.getStringExtra("date");
		long moment = DateUtil.parseDate(dateText);
		String timeText = i.getStringExtra("time");
		long time = DateUtil.parseDateTime(timeText);

		Moment current = locationState.getMoment();
		if (moment != 0) {
			if (DateUtil.diffDays(current.getLocalTime(), moment) == 0 && "day".equals(current.getDayPart())) {

			} else {
				current.setLocalDay(moment);
			}
		} else if(time != 0) {
			if (current.getLocalTimeMs() != time) {
				current.setLocalTime(time);
			}
		} else {
			if (!current.isLive()) {
				current.goLive();
			}
		}
		CoreUtils.assertTrue(i.hasExtra("extra_item_id"), "Ouch!");
		// A missing item id returns here after the moment may already have changed, without
		// notifying or rebuilding.
		if (!i.hasExtra("extra_item_id")) {
			ErrorLogger.recordException(new IllegalArgumentException("onIntent: selected item id missing"));
			return;
		}
		selectedItemId = i.getIntExtra("extra_item_id", -1);
		CoreUtils.assertFalse(selectedItemId == -1, "Ouch!");
		current.notifyChanged();

		if (DebugLog.memoryLogEnabled) DebugLog.logDebugFormat("OngoingNotificationController", "onIntent: finished in %d ms",System.currentTimeMillis() - t);

		// Each tap on a non-live item restarts the full five minutes; going live stops any pending
		// reset.
		if (!current.isLive()) {
			refreshTimer.reset();
			refreshTimer.start();
		} else if(refreshTimer.isRunning()) {
			refreshTimer.stop();
		}
		try {
			updateNotification();
		} catch(NotificationBuildException e) {
			ErrorLogger.recordException(e);
		}
	}

	/**
	 * Timer tick: clears the selection, returns the moment to live and rebuilds.
	 */
	private final Listener<Event> resetToLiveListener = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			log("onResetToLiveTick: ");
			selectedItemId = 0;
			Moment current = locationState.getMoment();
			current.goLive();
			current.notifyChanged();

			try {
				updateNotification();
			} catch(NotificationBuildException e2) {
				ErrorLogger.recordException(e2);
			}
		}
	};

	/**
	 * Formats with String.format, so a message containing '%' needs matching args.
	 */
	private void log(String message, Object... args) {
		String logMessage = "OngoingNotificationController::" + (String.format(message, args));
		DebugLog.logInfo(logMessage);
	}

	/**
	 * Checked signal that Notification building failed; every caller catches it and records it.
	 */
	private class NotificationBuildException extends Exception {}
}
